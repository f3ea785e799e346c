/*
 * Builds the Google Play Services error dialog for a status code and tries to replace it with an
 * appcompat dialog in the app's alert theme that has the same title, message and positive button.
 * The original dialog's private fields are read by reflection through findField. If any step on
 * that path throws, the unstyled dialog is returned unchanged.
 */
package hu.meldalio.futotars.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Message;

import com.google.android.gms.common.GoogleApiAvailability;

import hdopen.vivicitta.R;

import java.lang.reflect.Field;

public class AlertDialogHelper {

	// Rebuilds the Play Services error dialog with the app theme by reading its contents via reflection
	public static Dialog createStyledDialog(Activity activity, int statusCode,
			int errorDialogRequestcode) {
		Dialog d = GoogleApiAvailability.getInstance().getErrorDialog(activity,
				statusCode, errorDialogRequestcode);
		try {
			// The field is looked up on the framework AlertDialog class, so reading it from d
			// works only when d is such a dialog; any other result goes to the catch and d is
			// returned as is.
			Field alertField = findField(AlertDialog.class, "mAlert");
			Object alert = alertField.get(d);
			Class<?> alertClass = alert.getClass();
			Field titleField = findField(alertClass, "mTitle");
			Field messageField = findField(alertClass, "mMessage");
			Field buttonTextField = findField(alertClass, "mButtonPositiveText");
			Field buttonMessageField = findField(alertClass,
					"mButtonPositiveMessage");
			CharSequence title = (CharSequence) titleField.get(alert);
			CharSequence message = (CharSequence) messageField.get(alert);
			CharSequence buttonText = (CharSequence) buttonTextField.get(alert);
			// The positive button's click handler is stored as a Message whose obj is the
			// listener, so reusing obj keeps the original button's behaviour in the rebuilt
			// dialog.
			DialogInterface.OnClickListener buttonMessage = (DialogInterface.OnClickListener) ((Message) buttonMessageField
					.get(alert)).obj;

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
					activity, R.style.Theme_Futotars_AlertDialog);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(buttonText, buttonMessage);
			return builder.create();
		} catch (Throwable e) {
			//fail to alter
		}

		// Reached whenever any reflective read or cast above throws, including when d is null.
		return d;
	}

	private static Field findField(Class<?> from, String name)
			throws NoSuchFieldException {
		// getDeclaredField sees only fields declared on that exact class, not inherited ones;
		// setAccessible lets the private field be read.
		Field field = from.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

}
