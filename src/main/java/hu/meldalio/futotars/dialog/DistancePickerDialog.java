/*
 * Lets the user pick a distance on two wheels, whole kilometres 0 to 999 and hundreds of metres 0
 * to 900, and reports the total in metres. newInstance stores the listener on the fragment and the
 * starting distance in the arguments. onCreateDialog splits that distance with
 * FormatUtils.splitKilometers to set the wheel positions, and the button handler recombines the
 * wheels before dismissing.
 */
package hu.meldalio.futotars.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.NumberPicker;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.util.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class DistancePickerDialog extends DialogFragment {

	public interface DistanceListener {
		void onDistanceSet(int meters);
	}

	/**
	 * Set only through setListener and not kept in the arguments, so a fragment the system
	 * recreates has no listener and its button only dismisses.
	 */
	private DistanceListener listener;

	private NumberPicker kilometerPicker;
	private NumberPicker meterPicker;

	public static DistancePickerDialog newInstance(DistanceListener listener, int meters) {
		DistancePickerDialog f = new DistancePickerDialog();
		f.setListener(listener);
		Bundle args = new Bundle();
		args.putInt("distance_in_meters", meters);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View rootView = inflater.inflate(R.layout.dialog_distance_picker, null);

		kilometerPicker = (NumberPicker) rootView.findViewById(R.id.kilometerPicker);
		meterPicker = (NumberPicker) rootView.findViewById(R.id.meterPicker);

		// A missing argument reads as 0; the second element is later divided by 100 in setupPicker
		// to get a wheel index.
		int[] digits = FormatUtils.splitKilometers((float) getArguments().getInt("distance_in_meters", 0));

		setupPicker(kilometerPicker, 999, 1, digits[0]);
		setupPicker(meterPicker, 900, 100, digits[1]);

		rootView.findViewById(R.id.button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							// Wheel values are indices, and each index is scaled back to the
							// number it shows: kilometre index 3 and metre index 5 give 3 * 1000 +
							// 5 * 100 = 3500 metres.
							int meters = kilometerPicker.getValue() * 1000 + meterPicker.getValue() * 100;
							listener.onDistanceSet(meters);
						}
						dismissAllowingStateLoss();
					}
				});

		builder.setView(rootView);

		return builder.create();
	}

	/**
	 * Builds the labels 0, step, 2 * step and so on up to max, so index times step is the number
	 * shown; max 900 with step 100 gives ten entries, indices 0 to 9. current becomes an index by
	 * integer division, so 750 selects index 7, which shows 700.
	 */
	private void setupPicker(NumberPicker picker, int max, int step, int current) {
		List<String> valueList = new ArrayList<String>();
		for (int i = 0; i <= max; i += step) {
			valueList.add(String.valueOf(i));
		}

		picker.setMinValue(0);
		picker.setMaxValue(valueList.size() - 1);
		picker.setDisplayedValues(valueList.toArray(new String[valueList.size()]));
		picker.setWrapSelectorWheel(false);

		picker.setValue(current / step);
	}

	public void setListener(DistanceListener listener) {
		this.listener = listener;
	}
}
