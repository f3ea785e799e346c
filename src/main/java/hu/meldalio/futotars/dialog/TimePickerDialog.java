/*
 * Lets the user pick a duration as hours 0 to 99, minutes 0 to 59 and seconds 0 to 59, and reports
 * it as a total of seconds. newInstance keeps the listener on the fragment and the start time in
 * the arguments. onCreateDialog splits that time through FormatUtils.splitHms into the three wheel
 * values, and the button recombines them before dismissing.
 */
package hu.meldalio.futotars.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.NumberPicker;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.util.FormatUtils;

public class TimePickerDialog extends DialogFragment {

	public interface TimeListener {
		void onTimeSet(long seconds);
	}

	/**
	 * Set only through setListener and not kept in the arguments, so a fragment the system
	 * recreates has no listener and its button only dismisses.
	 */
	private TimeListener listener;

	private AppCompatTextView buttonView;
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	private NumberPicker secondPicker;

	public static TimePickerDialog newInstance(TimeListener listener, long timeInSec) {
		TimePickerDialog f = new TimePickerDialog();
		f.setListener(listener);
		Bundle args = new Bundle();
		args.putLong("time_in_sec", timeInSec);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View rootView = inflater.inflate(R.layout.dialog_time_picker, null);

		buttonView = (AppCompatTextView) rootView.findViewById(R.id.buttonTV);
		hourPicker = (NumberPicker) rootView.findViewById(R.id.hourPicker);
		minutePicker = (NumberPicker) rootView.findViewById(R.id.minutePicker);
		secondPicker = (NumberPicker) rootView.findViewById(R.id.secondPicker);

		// The elements are used as hours, minutes and seconds in that order; a missing argument
		// reads as 0.
		int[] time = FormatUtils.splitHms(getArguments().getLong("time_in_sec", 0));

		setupPicker(hourPicker, 99, time[0]);
		setupPicker(minutePicker, 59, time[1]);
		setupPicker(secondPicker, 59, time[2]);

		rootView.findViewById(R.id.button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							// Computed in int and then widened to long: 1 h 2 min 3 s gives 3600 +
							// 120 + 3 = 3723; the largest choice, 99:59:59, is 359999 seconds.
							long time = hourPicker.getValue() * 60 * 60 + minutePicker.getValue() * 60 + secondPicker.getValue();
							listener.onTimeSet(time);
						}
						dismissAllowingStateLoss();
					}
				});

		builder.setView(rootView);

		return builder.create();
	}

	/**
	 * Labels are zero-padded to two digits, so index 5 shows 05; because index equals value,
	 * getValue returns the number shown. The value is set last, once the range exists.
	 */
	private void setupPicker(NumberPicker picker, int maxValue, int value) {
		picker.setMinValue(0);
		picker.setMaxValue(maxValue);
		final String[] displayedValues = new String[maxValue + 1];
		for (int j = 0; j <= maxValue; ++j) {
			displayedValues[j] = String.format("%02d", j);
		}
		picker.setDisplayedValues(displayedValues);
		picker.setWrapSelectorWheel(false);

		picker.setValue(value);
	}

	public void setListener(TimeListener listener) {
		this.listener = listener;
	}
}
