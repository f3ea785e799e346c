/*
 * Shows a GPS-off dialog whose retry button calls onRetry and whose back key is routed to onBack,
 * and which an outside touch does not close. onAttach requires the hosting context to implement
 * GpsOffListener and throws ClassCastException if it does not.
 */
package hu.meldalio.futotars.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;

import hdopen.vivicitta.R;

public class GpsOffDialog extends DialogFragment {

	public interface GpsOffListener {

		void onRetry();

		void onBack();
	}

	/**
	 * Package-visible and set only in onAttach; the handlers call it without a null check.
	 */
	GpsOffListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View rootView = inflater.inflate(R.layout.dialog_gps_off, null);

		rootView.findViewById(R.id.positive).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onRetry();
					}
				});

		builder.setView(rootView);
		// Consumes every key; back is forwarded to the listener
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent KEvent) {
				// onKey receives both the down and the up event; only the up event reaches
				// onBack.
				if (keyCode == KeyEvent.KEYCODE_BACK && KEvent.getAction() == KeyEvent.ACTION_UP) {
					// Because every key is consumed, back does not close the dialog by itself, and
					// what happens next is up to the host's onBack.
					listener.onBack();
				}
				return true;
			}
		});

		Dialog dialog = builder.create();
		// Together with the key listener, this leaves the retry button and onBack as the only ways
		// the user can act on the dialog.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			listener = (GpsOffListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement GPSAlertDialogEventListener");
		}
	}

}
