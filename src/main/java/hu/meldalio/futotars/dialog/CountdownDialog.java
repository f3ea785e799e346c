/*
 * Shows a countdown dialog that cannot be dismissed by the user; its number starts at the active
 * user's countdown setting and the host then refreshes it through updateCount. onAttach picks up
 * the hosting context as CountdownListener, and the cancel and instant-start buttons forward to
 * it.
 */
package hu.meldalio.futotars.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.UserManager;

public class CountdownDialog extends DialogFragment {

	private TextView countView;
	private CountdownListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View rootView = inflater.inflate(R.layout.dialog_countdown, null);

		countView = (TextView) rootView.findViewById(R.id.count);
		// If the setting is null, the layout's default text stays until updateCount is called.
		Integer countdown = UserManager.getInstance().getActiveUser().getSettings().getCountdownSeconds();
		if (countdown != null) {
			countView.setText(String.valueOf(countdown));
		}

		final View cancelButton = rootView.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// Clicks are disabled before notifying, so repeated taps reach onCancel only
					// once; without a listener the button stays enabled and does nothing.
					cancelButton.setClickable(false);
					listener.onCancel();
				}
			}
		});
		final View instantStartButton = rootView.findViewById(R.id.instantStart);
		instantStartButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					instantStartButton.setClickable(false);
					listener.onInstantStart();
				}
			}
		});

		builder.setView(rootView);
		// Back and outside touches do not dismiss the dialog, so the host has to close it.
		setCancelable(false);
		return builder.create();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A context that does not implement the interface leaves listener null, so both buttons do
		// nothing.
		if (context instanceof CountdownListener) {
			listener = (CountdownListener) context;
		}
	}

	public void updateCount(int count) {
		// Before onCreateDialog has run, countView is null and the count is not shown.
		if (countView != null) {
			countView.setText(String.valueOf(count));
		}
	}

	public interface CountdownListener {
		void onCancel();
		void onInstantStart();
	}
}
