/*
 * Shows a GPS alert with two buttons: the negative one calls onCancel and the positive one calls
 * onInstantStart on the hosting context. onAttach requires that context to implement
 * GpsAlertListener and throws ClassCastException if it does not.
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

import hdopen.vivicitta.R;

public class GpsAlertDialog extends DialogFragment {

	public interface GpsAlertListener {
		void onCancel();
		void onInstantStart();
	}

	private GpsAlertListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View rootView = inflater.inflate(R.layout.dialog_gps, null);

		final View cancelButton = rootView.findViewById(R.id.negative);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCancel();
				}
			}
		});
		final View instantStartButton = rootView.findViewById(R.id.positive);
		instantStartButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onInstantStart();
				}
			}
		});

		builder.setView(rootView);

		return builder.create();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			listener = (GpsAlertListener) context;
		} catch (ClassCastException e) {
			// The new exception replaces the cast error with a message that names the context.
			throw new ClassCastException(context.toString()
					+ " must implement GPSAlertDialogEventListener");
		}
	}

	@Override
	public void dismissAllowingStateLoss() {
		if (getFragmentManager() != null) {
			super.dismissAllowingStateLoss();
		}
	}
}
