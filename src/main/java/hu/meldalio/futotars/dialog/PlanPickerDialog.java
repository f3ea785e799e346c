/*
 * Shows a titled wheel of PlanItem labels with an icon and hands the chosen PlanItem to the host,
 * with its wheel index written into position. setData must run before the dialog is created; it
 * keeps the caller's list itself and an optional selected item whose position preselects the
 * wheel. onCreateDialog recolours the wheel's divider from the softHighlight theme attribute,
 * fills the views through populate and wires the button. onAttach requires the host context to
 * implement PlanPickerListener.
 */
package hu.meldalio.futotars.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.NumberPicker;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.model.plan.TrainingPlanPartEntry;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.util.UiHelper;

import java.lang.reflect.Field;
import java.util.List;

public class PlanPickerDialog extends DialogFragment {

	/**
	 * A wheel entry wrapping either a TrainingPlanPartEntry or a numeric id, plus the text to
	 * display; each constructor fills only one of entry and longId and leaves the other null.
	 */
	public static class PlanItem {

		/**
		 * Stays 0 until the item is picked; the button handler then writes the wheel index here.
		 */
		public int position;

		public TrainingPlanPartEntry entry;

		public Long longId;

		public String label;

		public PlanItem(TrainingPlanPartEntry entry, String label) {
			this.entry = entry;
			this.label = label;
		}

		public PlanItem(long longId, String label) {
			this.longId = longId;
			this.label = label;
		}

	}

	public interface PlanPickerListener {
		void onItemSelected(PlanItem label);
	}

	String title;

	int imageRes;

	String buttonText;

	/**
	 * The same list object passed to setData, not a copy, so position writes made on pick are
	 * visible in the caller's items.
	 */
	List<PlanItem> items;

	private AppCompatTextView buttonView;
	private AppCompatTextView titleView;
	private AppCompatImageView iconView;
	private NumberPicker picker;

	private PlanPickerListener listener;

	private PlanItem selectedItem;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View rootView = inflater.inflate(R.layout.dialog_picker, null);

		titleView = (AppCompatTextView) rootView.findViewById(R.id.titleTV);
		iconView = (AppCompatImageView) rootView.findViewById(R.id.titleIV);
		buttonView = (AppCompatTextView) rootView.findViewById(R.id.buttonTV);
		picker = (NumberPicker) rootView.findViewById(R.id.numberPicker);
		// The recolouring is attempted before the wheel is filled; if it fails, the default
		// divider remains and the dialog still works.
		setDividerColor(picker, UiHelper.resolveThemeColor(getActivity(), R.attr.softHighlight));
		if (items != null) {
			populate(title, imageRes, buttonText, items);
		}

		rootView.findViewById(R.id.button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							int index = picker.getValue();
							final PlanItem planItem = items.get(index);
							planItem.position = index;
							listener.onItemSelected(planItem);
						}
						dismissAllowingStateLoss();
					}
				});

		// Runs after populate has set the range; an item that was never picked has position 0 and
		// selects the first entry.
		if (selectedItem != null) {
			picker.setValue(selectedItem.position);
		}

		builder.setView(rootView);

		return builder.create();
	}

	public void setData(String title, int icon, String buttonText, PlanItem selectedItem, List<PlanItem> items) {
		this.title = title;
		this.imageRes = icon;
		this.buttonText = buttonText;
		this.items = items;
		this.selectedItem = selectedItem;
	}

	public void populate(String title, int icon, String buttonText, List<PlanItem> items) {
		titleView.setText(title);
		iconView.setImageResource(icon);
		buttonView.setText(buttonText);

		picker.setMinValue(0);
		picker.setMaxValue(items.size() - 1);

		final String[] displayedValues = new String[items.size()];
		for (int i = 0; i < items.size(); ++i) {
			// Labels longer than 30 characters are shortened for display only; the PlanItem keeps
			// the full label.
			displayedValues[i] = truncate(items.get(i).label, 30);
		}
		picker.setDisplayedValues(displayedValues);
		picker.setWrapSelectorWheel(false);
	}

	private String truncate(String value, int length) {
		// A longer string becomes exactly length characters, the first length - 3 plus three dots:
		// a 40-character label with length 30 becomes 27 characters plus "...". value must not be
		// null.
		if (value.length() > length) {
			return value.substring(0, length - 3) + "...";
		}
		return value;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			listener = (PlanPickerListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement PickerDialogEventListener");
		}
	}

	// Recolors the picker's selection divider through its private field
	public static boolean setDividerColor(NumberPicker picker, int color) {
		// Returns true when the field was found and replaced; on any of the caught failures it
		// logs and returns false. getDeclaredField on picker.getClass() finds the field only when
		// the picker's runtime class declares it itself.
		try {
			Field dividerField = picker.getClass().getDeclaredField("mSelectionDivider");
			dividerField.setAccessible(true);
			ColorDrawable colorDrawable = new ColorDrawable(color);
			dividerField.set(picker, colorDrawable);
			return true;
		} catch (NoSuchFieldException e) {
			AppLogger.logInfo("setNumberPickerTextColor", e);
		} catch (IllegalAccessException e) {
			AppLogger.logInfo("setNumberPickerTextColor", e);
		} catch (IllegalArgumentException e) {
			AppLogger.logInfo("setNumberPickerTextColor", e);
		}
		return false;
	}
}
