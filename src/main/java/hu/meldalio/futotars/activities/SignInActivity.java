/*
 * Signs the user in with a Google account or a Facebook profile and then with the app's own
 * backend. Both paths end in a LoginTask keyed by an email-like identifier. Its success callback
 * goes to loginWithServer, which builds a User from the provider's name, picture, gender and birth
 * year. That user is saved with the server's session, settings and user on a background thread,
 * and then MainActivity replaces this screen. A single progress dialog covers each step and is
 * closed on failure, cancel or completion, with failures showing a shared error alert; the Google
 * client stays connected between onStart and onStop.
 */
package hu.meldalio.futotars.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.collection.model.user.UserProfileModel;
import hu.meldalio.futotars.fragments.SignInFragment;
import hu.meldalio.futotars.tasks.LoginTask;
import hu.meldalio.futotars.util.AnalyticsTracker;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.util.UiHelper;
import hu.meldalio.futotarsbackend.model.LoginResponse;
import hu.meldalio.futotarsbackend.model.Settings;
import hu.meldalio.futotarsbackend.model.User;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends BaseActivity implements FacebookCallback<LoginResult>, GoogleApiClient.OnConnectionFailedListener,
        SignInFragment.SignInEvents {

    /**
     * Built in onCreate with email and profile requested; connected in onStart and disconnected in
     * onStop.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Receives the results forwarded from onActivityResult, so Facebook login outcomes reach
     * onSuccess, onCancel or onError of this class.
     */
    private CallbackManager facebookCallbackManager;
    /**
     * At most one dialog at a time: showProgress creates it only when the field is null, and
     * dismissProgress cancels it and clears the field.
     */
    private ProgressDialog progressDialog;
    private SignInFragment signInFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSubScreen = true;
        hideToolbar = true;

        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .build();

        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbackManager, this);

        setContentView(R.layout.activity_base);
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        signInFragment = new SignInFragment();
        trans.replace(R.id.content, signInFragment, "SignInFragment");
        trans.commit();
        AnalyticsTracker.getInstance().trackScreen("login");
    }

    @Override
    protected void onStart() {
        super.onStart();
        googleApiClient.connect(2);
    }

    @Override
    protected void onStop() {
        super.onStop();
        googleApiClient.disconnect();
    }

    /**
     * Does nothing when no dialog is shown, so every failure path can call it without checking.
     */
    private synchronized void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }


    /**
     * A call made while a dialog is already up keeps the existing one, so handleGoogleResult
     * calling it twice still shows a single dialog.
     */
    private synchronized void showProgress(int id) {
        if (progressDialog == null) {
            progressDialog = UiHelper.showProgressDialog(this, id);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the Facebook manager first; only request code 9001, the code used
        // by onGoogleSignInClicked, is read as a Google result, and a non-OK result just closes
        // the progress dialog opened at the button press.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9001) {
            if (resultCode == RESULT_OK) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleGoogleResult(result);
            } else {
                dismissProgress();
            }
        }
    }

    /**
     * A failed result, or a success without an email, only closes the progress dialog. With an
     * email a LoginTask of type 1 runs, and on success it passes the display name, a fixed gender
     * of "other", no birthdate and the photo URL to loginWithServer.
     */
    private void handleGoogleResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            showProgress(R.string.action_loading);
            String email = null;
            String name = null;
            String picture = null;
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                email = acct.getEmail();
                name = acct.getDisplayName();
                if (acct.getPhotoUrl() != null) {
                    picture = acct.getPhotoUrl().toString();
                }
            }
            if (email != null) {
                showProgress(R.string.action_loading);
                final String finalName = name;
                final String finalPicture = picture;
                new LoginTask(email, 1, new LoginTask.LoginCallback() {
                    @Override
                    public void onSuccess(LoginResponse response, int loginType) {
                        loginWithServer(response, finalName, "other", null, finalPicture, loginType);
                    }

                    @Override
                    public void onError(int errorCode, int loginType) {
                        dismissProgress();
                        // The weak reference lets showSignInError skip the alert when the activity
                        // is gone or finishing.
                        showSignInError(new WeakReference<BaseActivity>(SignInActivity.this));
                    }
                }).login();

            } else {
                dismissProgress();
            }
        } else {
            AppLogger.logInfo(getClass().getName(), "Google signed out");
            dismissProgress();
        }
    }

    /**
     * The picture is downloaded and decoded within this method, before the AsyncTask starts;
     * authType is passed through unchanged to saveUser.
     */
    private void loginWithServer(final LoginResponse response, String name, String gender, Date birthdate, String profilePicture, int authType) {
        AppLogger.logInfo(getClass().getName(), response.toString());
        try {
            final User user = response.getUser();
            final Settings settings = response.getSettings();
            // userToSet collects only the profile values from the sign-in provider and is saved
            // next to the server's own user and settings.
            final User userToSet = new User();
            if (!TextUtils.isEmpty(name)) {
                userToSet.setName(name);
            }
            if (profilePicture != null) {
                // A picture that fails to load is logged and skipped, and sign-in goes on without
                // it; a decoded image is scaled to 256 by 256 pixels without filtering before it
                // is encoded.
                try {

                    InputStream in = new URL(profilePicture).openConnection().getInputStream();
                    Bitmap source;
                    try {
                        source = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                    if (source != null) {
                        Bitmap bitmap = Bitmap.createScaledBitmap(source, 256, 256, false);
                        userToSet.setProfilePicture(UserProfileModel.encodeBitmap(bitmap));
                    }
                } catch (IOException e) {
                    AppLogger.logException(e);
                }
            }
            // Only the exact strings "male" and "female" set a gender; anything else, including
            // the "other" sent by the Google path, leaves it unset.
            if (!TextUtils.isEmpty(gender)) {
                if (gender.equals("male")) {
                    userToSet.setGenderEnum(User.GenderEnumEnum.MALE);
                } else if (gender.equals("female")) {
                    userToSet.setGenderEnum(User.GenderEnumEnum.FEMALE);
                }
            }
            // Only the year of the birthdate is kept; for example, 03/15/1990 gives 1990.
            if (birthdate != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(birthdate);
                userToSet.setBirthYear(cal.get(Calendar.YEAR));
            }

            final int loginType = authType;
            // The save runs off the UI thread; onPostExecute then opens MainActivity and closes
            // the progress dialog.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    UserManager.getInstance().saveUser(getApplicationContext(),
                            loginType, response.getSessionId(), settings, user, userToSet);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    replaceScreen(MainActivity.class);
                    dismissProgress();
                }
            }.execute();
        } catch (Exception e) {
            // Any exception before the task starts only closes the progress dialog, with no error
            // alert.
            dismissProgress();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppLogger.logInfo("google api client", connectionResult);
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // Keeps the progress dialog up while the profile request runs.
        showProgress(R.string.action_loading);
        requestFacebookProfile(loginResult.getAccessToken());
    }

    /**
     * Requests id, name, gender, birthday and a large picture for the token's user. Each field is
     * read in its own try, so a missing or malformed field is logged and left null without losing
     * the others.
     */
    private void requestFacebookProfile(AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        String id = null;
                        String name = null;
                        String gender = null;
                        Date birthdate = null;
                        String profilePicture = null;
                        if (object != null) {

                            AppLogger.logInfo(SignInFragment.class.getName(), response.toString());
                            try {
                                id = object.getString("id");
                            } catch (JSONException e) {
                                AppLogger.logInfo(SignInFragment.class.getName(), response.toString(), e);
                            }
                            try {
                                name = object.getString("name");
                            } catch (JSONException e) {
                                AppLogger.logInfo(SignInFragment.class.getName(), response.toString(), e);
                            }
                            try {
                                gender = object.getString("gender");
                            } catch (JSONException e) {
                                AppLogger.logInfo(SignInFragment.class.getName(), response.toString(), e);
                            }
                            try {
                                // The birthday is parsed as month/day/year in the US locale, for
                                // example 03/15/1990.
                                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                                birthdate = formatter.parse(object.getString("birthday"));
                            } catch (JSONException | ParseException e) {
                                AppLogger.logInfo(SignInFragment.class.getName(), response.toString(), e);
                            }
                            try {
                                // The picture URL sits under picture, then data, then url.
                                profilePicture = object.getJSONObject("picture")
                                        .getJSONObject("data")
                                        .getString("url");
                            } catch (JSONException e) {
                                AppLogger.logInfo(SignInFragment.class.getName(), response.toString(), e);
                            }
                        }

                        // Only the id is required: it becomes the login identifier by appending
                        // "@users.example", and the task runs with type 0. A missing id goes to
                        // onError, which closes the progress dialog and shows the alert.
                        if (!TextUtils.isEmpty(id)) {
                            final String finalName = name;
                            final String finalGender = gender;
                            final Date finalBirthdate = birthdate;
                            final String finalProfilePicture = profilePicture;
                            new LoginTask(id + "@users.example", 0, new LoginTask.LoginCallback() {
                                @Override
                                public void onSuccess(LoginResponse response, int loginType) {
                                    loginWithServer(response, finalName, finalGender, finalBirthdate, finalProfilePicture, loginType);
                                }

                                @Override
                                public void onError(int errorCode, int loginType) {
                                    dismissProgress();
                                    showSignInError(new WeakReference<BaseActivity>(SignInActivity.this));
                                }
                            }).login();
                        } else {
                            SignInActivity.this.onError(new FacebookException("JSONObject does not contains id"));
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id, name, gender, birthday, picture.type(large)");
        request.setParameters(parameters);
        request.executeAsync();

    }

    @Override
    public void onCancel() {
        dismissProgress();
    }

    @Override
    public void onError(FacebookException error) {
        dismissProgress();
        showSignInError(new WeakReference<BaseActivity>(this));
        AppLogger.logInfo(getClass().getName(), error.getMessage(), error);
    }

    /**
     * Static so any BaseActivity can show the same alert from a weak reference; nothing is shown
     * when the activity is gone or finishing, and the dialog is built through runOnUiThread, so
     * the caller's thread does not matter.
     */
    public static void showSignInError(WeakReference<BaseActivity> activityReference) {
        final BaseActivity activity = activityReference.get();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(activity, R.style.Theme_Futotars_AlertDialog)
                            .setTitle(activity.getString(R.string.signin_error_title))
                            .setMessage(activity.getString(R.string.signin_error_text))
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            });
        }
    }

    @Override
    public void onGoogleSignInClicked() {
        showProgress(R.string.action_loading);
        // Request code 9001 ties this intent's result to the check in onActivityResult.
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), 9001);
    }

    @Override
    public void onFacebookSignInClicked() {
        showProgress(R.string.action_loading);
        // With a cached Facebook token the profile is fetched directly; otherwise the login flow
        // starts and its result arrives at onSuccess.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            AppLogger.logInfo(SignInFragment.class.getName(), "Facebook login");
            LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList("public_profile, user_birthday"));
        } else {
            requestFacebookProfile(accessToken);
        }
    }

    @Override
    public void onBackPressed() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }
}
