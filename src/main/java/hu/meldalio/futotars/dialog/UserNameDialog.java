/*
 * Lets the user edit a name, prefilled from the name argument, and reports it to the host only
 * when it has changed. onAttach picks up the host context if it implements UserNameListener, and
 * onDetach clears it. Both buttons dismiss the dialog.
 */
package hu.meldalio.futotars.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import hdopen.vivicitta.R;

public class UserNameDialog extends DialogFragment {

	public interface UserNameListener {
		void onNameEntered(String name);
	}

	private UserNameListener listener;

	private EditText usernameField;

	public static UserNameDialog newInstance(String name) {
		UserNameDialog userNameDialog = new UserNameDialog();

		Bundle args = new Bundle();
		args.putString("name", name);
		userNameDialog.setArguments(args);

		return userNameDialog;
	}

	/**
	 * A fragment that is recreated needs this public no-argument constructor; the name travels in
	 * the arguments.
	 */
	public UserNameDialog() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View rootView = inflater.inflate(R.layout.dialog_user_name, null);

		usernameField = (EditText) rootView.findViewById(R.id.username);

		final String name = getArguments().getString("name");
		usernameField.setText(name);

		rootView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
			}
		});

		rootView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String usernameFieldText = usernameField.getText().toString();
				// The listener is skipped for empty text and for text equal to the starting name;
				// the comparison is exact, so a change only in case or trailing spaces still
				// counts as a new name.
				if (listener != null
						&& !TextUtils.isEmpty(usernameFieldText)
						&& !usernameFieldText.equals(name)) {
					listener.onNameEntered(usernameField.getText().toString());
				}
				dismissAllowingStateLoss();
			}
		});

		builder.setView(rootView);

		return builder.create();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host without the interface leaves listener null, and ok then only dismisses.
		if (context instanceof UserNameListener) {
			listener = (UserNameListener) context;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the reference on detach means a later click cannot reach a host the fragment
		// has left.
		listener = null;
	}
}
