/*
 * Shows one number-picker wheel over a list of RangeSettings, each displayed as its lower and
 * upper string resources joined, and reports the chosen index, that item's lower label and a
 * caller-given code. setData must run before the dialog is created: it copies the items and stores
 * the title, button text, code and initial index. onCreateDialog passes them to populate once the
 * views exist. onAttach requires the host context to implement PickerDialogEventListener.
 */
package hu.meldalio.futotars.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.NumberPicker;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.model.user.settings.RangeSettings;

import java.util.ArrayList;
import java.util.List;

public class ListPickerDialog extends DialogFragment {

	public interface PickerDialogEventListener {
		void onItemPicked(int position, String label, int requestCode);
	}

	/**
	 * These three are set only by setData and are not saved in the arguments.
	 */
	String title;
	String buttonText;
	List<RangeSettings> items;
	private AppCompatTextView buttonView;
	private AppCompatTextView titleView;
	private NumberPicker numberPicker;
	private PickerDialogEventListener listener;
	/**
	 * Returned unchanged in onItemPicked, so the listener can tell which setData call a pick
	 * belongs to.
	 */
	private int requestCode;
	private int initialValue;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View rootView = inflater.inflate(R.layout.dialog_picker_simplified, null);

		buttonView = (AppCompatTextView) rootView.findViewById(R.id.buttonTV);
		titleView = (AppCompatTextView) rootView.findViewById(R.id.titleTV);
		numberPicker = (NumberPicker) rootView.findViewById(R.id.numberPicker);

		if (items != null) {
			populate(title, buttonText, items);
		}

		rootView.findViewById(R.id.button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							int value = numberPicker.getValue();
							// The reported label is only the item's lower resource, not the joined
							// text shown on the wheel.
							String label = getResources().getString(items.get(value).getLower());
							listener.onItemPicked(value, label, requestCode);
						}
						dismissAllowingStateLoss();
					}
				});

		builder.setView(rootView);

		return builder.create();
	}

	/**
	 * Copies the list into a new ArrayList of the base type, so a list of any subtype is accepted
	 * and later changes to the caller's list do not reach the dialog.
	 */
	public <T extends RangeSettings> void setData(String title, String buttonText, List<T> items, int category,
			int initialValue) {
		this.title = title;
		this.buttonText = buttonText;
		this.items = new ArrayList<RangeSettings>();

		this.items.addAll(items);

		this.requestCode = category;
		this.initialValue = initialValue;

	}

	public void populate(String title, String buttonText, List<RangeSettings> items) {
		buttonView.setText(buttonText);
		titleView.setText(title);

		numberPicker.setMinValue(0);
		// Indices run from 0 to size - 1, so the picker value is the chosen item's index in items.
		numberPicker.setMaxValue(items.size() - 1);

		final String[] displayedValues = new String[items.size()];
		for (int i = 0; i < items.size(); ++i) {
			// The %s%s format joins the two strings with nothing between them, so any separator
			// has to be part of the resource text.
			displayedValues[i] = String.format("%s%s", getResources().getString(items.get(i).getLower()),
					getResources().getString(items.get(i).getUpper()));
		}

		// initialValue is a list index and is set after the range above, so it is meant to lie
		// between 0 and size - 1.
		numberPicker.setValue(initialValue);
		numberPicker.setDisplayedValues(displayedValues);
		numberPicker.setWrapSelectorWheel(false);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			listener = (PickerDialogEventListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement PickerDialogEventListener");
		}
	}

}
