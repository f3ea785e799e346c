/*
 * Builds a sign-in form with email and password fields, a show-password checkbox and a forward
 * button that is enabled only while both fields hold text. Pressing forward runs a LoginTask with
 * the entered credentials. On success, the returned session, settings and user are stored through
 * UserManager on a background thread while a progress dialog shows, and the host activity then
 * switches to MainActivity. On failure the sign-in error is shown through SignInActivity. The
 * dialog lives in one field that the show and dismiss helpers guard, so a second show does not
 * stack a dialog and a second dismiss does nothing.
 */
package hu.meldalio.futotars.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.activities.BaseActivity;
import hu.meldalio.futotars.activities.MainActivity;
import hu.meldalio.futotars.activities.SignInActivity;
import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.tasks.LoginTask;
import hu.meldalio.futotars.util.UiHelper;
import hu.meldalio.futotarsbackend.model.LoginResponse;
import hu.meldalio.futotarsbackend.model.Settings;
import hu.meldalio.futotarsbackend.model.User;

import java.lang.ref.WeakReference;

public class SignInTelekomFragment extends Fragment{
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only between showProgress and dismissProgress.
     */
    private ProgressDialog progressDialog;

    /**
     * All listeners close over the three views found here, so they read the live field contents at
     * event time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_telekom_signin, container, false);

        final EditText password = (EditText)view.findViewById(R.id.password);
        final EditText email   = (EditText)view.findViewById(R.id.email);
        final Button forward  = (Button)view.findViewById(R.id.forward);

        // One watcher is shared by both fields, and any edit in either recomputes the state from
        // both; e.g. email "a@b" with an empty password leaves forward disabled.
        TextWatcher onEnableWatcher = (new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                forward.setEnabled(!password.getText().toString().isEmpty() && !email.getText().toString().isEmpty());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        password.addTextChangedListener(onEnableWatcher);
        email.addTextChangedListener(onEnableWatcher);

        CheckBox cb = (CheckBox)view.findViewById(R.id.cbShowPassword);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking restores the password variation, which masks the text.
                if(isChecked) {
                    password.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Moves the cursor to the end of the text after the input type changes.
                password.setSelection(password.getText().length());
            }
        });

        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are rechecked here, so a click does nothing if either is empty.
                if (!TextUtils.isEmpty(email.getText().toString()) && !TextUtils.isEmpty(password.getText().toString())) {
                    // The application context is captured rather than the activity, so the
                    // background save can still use it after the fragment leaves its activity.
                    final Context ctx = getActivity().getApplicationContext();
                    // Passed to LoginTask with the credentials; onSuccess receives an account type
                    // that it forwards to saveUser.
                    final int ACCOUNT_TYPE = 2;
                    final LoginTask logMeIn = new LoginTask(email.getText().toString(), password.getText().toString(), ACCOUNT_TYPE, new LoginTask.LoginCallback() {
                        @Override
                        public void onSuccess(final LoginResponse result, final int accountType) {
                            final User newUser = result.getUser();
                            final Settings newSettings = result.getSettings();

                            // Saves off the main thread; onPostExecute then runs on the UI thread,
                            // so navigation happens only after the save returns.
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    if (ctx != null) {
                                        UserManager.getInstance().saveUser(ctx, accountType, result.getSessionId(), newSettings, newUser, new User());
                                    }
                                    return null;
                                }

                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    // Posted through the main-thread handler, so the dialog is
                                    // created on the UI thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showProgress();
                                        }
                                    });
                                };
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    // Null once the fragment is detached; navigation is then
                                    // skipped, but the dialog is still dismissed.
                                    if (getActivity() != null) {
                                        ((BaseActivity) getActivity()).replaceScreen(MainActivity.class);
                                    }
                                    dismissProgress();
                                }

                            }.execute();
                        }

                        @Override
                        public void onError(int errorCode, int errorDescription) {
                            // The activity is wrapped in a WeakReference before being handed on.
                            SignInActivity.showSignInError(new WeakReference<BaseActivity>((BaseActivity) getActivity()));
                        }
                    });
                    logMeIn.login();
                }
            }
        });

        return view;
    }


    /**
     * Synchronized with showProgress; clearing the field lets a later show create a fresh dialog
     * and makes a repeated dismiss do nothing.
     */
    private synchronized void dismissProgress(){
        if(progressDialog != null){
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Creates a dialog only when none is held, so repeated calls do not stack dialogs.
     */
    private synchronized void showProgress(){
        if(progressDialog == null){
            progressDialog = UiHelper.showProgressDialog(getActivity(), R.string.action_loading_trainings);
        }
    }
}
