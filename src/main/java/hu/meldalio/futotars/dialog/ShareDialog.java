/*
 * Shows a titled list of share targets, taken from one of two string arrays depending on the
 * fbActive argument, and maps a tapped index to one of the three ShareListener callbacks on the
 * host. newInstance stores the flag and the title resource in the arguments, so both are kept when
 * the fragment is recreated. onAttach requires the host to implement ShareListener. With the flag
 * set, tapping index 0 or 1 while the checked package is not installed opens its store page
 * instead of a callback.
 */
package hu.meldalio.futotars.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.util.UiHelper;

public class ShareDialog extends DialogFragment {

	public interface ShareListener {
		void onSecondSourceSelected();
		void onThirdSourceSelected();
		void onFirstSourceSelected();
	}

	/**
	 * Package-visible and set only in onAttach.
	 */
	ShareListener listener;

	public static ShareDialog newInstance(boolean fbActive, int titleResId) {
		ShareDialog f = new ShareDialog();

		Bundle args = new Bundle();
		args.putBoolean("FB_IS_ACTIVE", fbActive);
		args.putInt("TITLE_RES_ID", titleResId);
		f.setArguments(args);

		return f;
	}

	/**
	 * A fragment that is recreated needs this public no-argument constructor, which is why its
	 * state is passed through arguments.
	 */
	public ShareDialog() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A missing flag counts as true and selects share_sources_fb; a missing title id reads as
		// 0.
		final boolean fbIsActive = getArguments().getBoolean("FB_IS_ACTIVE", true);
		final int titleResId = getArguments().getInt("TITLE_RES_ID");

		final String[] items = getResources().getStringArray(
				fbIsActive ? R.array.share_sources_fb : R.array.share_sources);

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_Futotars_AlertDialog);
		builder.setTitle(titleResId);

		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				if (listener != null) {
					// The check runs on every tap, even when fbIsActive is false, but its result
					// is used only together with that flag.
					boolean fbInstalled = UiHelper.isPackageEnabled(getContext(), "com.facebook.katana");
					// Facebook sources need the app; send the user to the store otherwise
					if (fbIsActive && (which == 0 || which == 1) && !fbInstalled) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.katana"));
						getContext().startActivity(i);
						// Returning here skips the switch, so no listener method is called for
						// this tap.
						return;
					}

					// 0 calls onFirstSourceSelected and 1 the second source. 2 calls the third source
					// only when fbIsActive. Other indices just dismiss.
					switch (which) {
						case 0:
							listener.onFirstSourceSelected();
							break;
						case 1:
							listener.onSecondSourceSelected();
							break;
						case 2:
							if (fbIsActive) {
								listener.onThirdSourceSelected();
							}
							else {
								d.dismiss();
							}
							break;
						default:
							d.dismiss();
					}
				}
			}
		});

		return builder.create();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			listener = (ShareListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement PickerDialogEventListener");
		}
	}
}
