/*
 * Lets the user pick a goal for a new training: a free session, a distance, a duration, an energy
 * amount or a day of the active training plan. onCreateView builds the fixed option lists, binds
 * one row per goal type and shows the plan card when a plan exists. Each selection goes through
 * setRowSelected, which keeps exactly one row highlighted, and is then passed to the host
 * activity's PlanPickerListener. When the picker dialog returns, the host calls selectOption with
 * the chosen item. setNoticeDialog must be called before any value text is tapped, because those
 * handlers use the dialog directly.
 */
package hu.meldalio.futotars.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.adapter.SportTypeAdapter;
import hu.meldalio.futotars.adapter.StageAdapter;
import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.model.PlannedMovementItem;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanDayDetails;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanPartEntry;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanUnit;
import hu.meldalio.futotars.dialog.PlanPickerDialog;
import hu.meldalio.futotars.util.FormatUtils;
import hu.meldalio.futotars.util.TrainingCalendarUtils;
import hu.meldalio.futotars.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment holds the current choice of each row type, so reopening a row shows the value last
 * picked for it rather than the first list entry.
 */
public class TrainingStartFragment extends Fragment {
    /**
     * The picker dialog shared by every row; it is supplied from outside through setNoticeDialog
     * and never created here.
     */
    private PlanPickerDialog noticeDialog;
    private List<PlanPickerDialog.PlanItem> distanceOptions;
    private List<PlanPickerDialog.PlanItem> calorieOptions;
    private List<PlanPickerDialog.PlanItem> timeOptions;
    private Spinner sportSelector;
    private PlanPickerDialog.PlanPickerListener listener;
    /**
     * The row that is currently highlighted, or null until the first selection; setRowSelected
     * uses it to clear the previous row.
     */
    private View selectedView;
    /**
     * The plan day offered by the plan row; it starts as the first open day of the week and
     * changes when a plan item comes back through selectOption.
     */
    private PlanPickerDialog.PlanItem selectedPlan;
    private PlanPickerDialog.PlanItem selectedDistance;
    private PlanPickerDialog.PlanItem selectedTime;
    private PlanPickerDialog.PlanItem selectedCalorie;

    public TrainingStartFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The lists are rebuilt and the defaults reset to each list's first entry every time the
        // view is created.
        View root = inflater.inflate(R.layout.content_training_start, container, false);

        // Distances run in steps of 500, from 500 to 100000; only the first argument of the entry
        // is set, e.g. i = 3 gives 1500 formatted by formatPreciseKm.
        distanceOptions = new ArrayList<>(200);
        for (int i = 1; i <= 200; i++) {
            float distance = i * 500;
            distanceOptions.add(
                    new PlanPickerDialog.PlanItem(new TrainingPlanPartEntry(distance, 0L, 0f), FormatUtils.formatPreciseKm(distance)));
        }
        selectedDistance = distanceOptions.get(0);

        // Energy values run in steps of 25, from 25 to 5000, and only the third argument of the
        // entry is set.
        calorieOptions = new ArrayList<>(200);
        for (int i = 1; i <= 200; i++) {
            float energy = i * 25;
            calorieOptions.add(
                    new PlanPickerDialog.PlanItem(new TrainingPlanPartEntry(0, 0L, energy), FormatUtils.formatKcal(energy)));
        }
        selectedCalorie = calorieOptions.get(0);

        // Durations run in steps of 300 seconds, from 300 to 36000, and are stored in the entry in
        // milliseconds, e.g. i = 2 gives 600 s, stored as 600000, while the label is formatted
        // from the seconds value.
        timeOptions = new ArrayList<>(120);
        for (int i = 1; i <= 120; i++) {
            long duration = i * 300;
            timeOptions.add(
                    new PlanPickerDialog.PlanItem(new TrainingPlanPartEntry(0, duration * 1000, 0f), FormatUtils.formatSignedElapsed(duration)));
        }
        selectedTime = timeOptions.get(0);

        sportSelector = root.findViewById(R.id.sport_selector);
        sportSelector.setAdapter(SportTypeAdapter.create(getActivity(), sportSelector));

        // Remains null when there is no plan, or when the plan week has no open day; the spinner
        // listener then falls back to the free row.
        PlanPickerDialog.PlanItem selected = null;

        View free = root.findViewById(R.id.freeContainer);
        bindOptionRow(free, R.drawable.directions_run, getString(R.string.training_custom_free), null, null, false);

        bindOptionRow(root.findViewById(R.id.distanceContainer), R.drawable.directions,
                getString(R.string.unit_length), getString(R.string.unit_length_km), distanceOptions, false);

        bindOptionRow(root.findViewById(R.id.timeContainer), R.drawable.timer,
                getString(R.string.unit_time), FormatUtils.formatHms(new int[]{0, 0, 0}), timeOptions, false);

        bindOptionRow(root.findViewById(R.id.calorieContainer), R.drawable.calories_trending,
                getString(R.string.unit_energy), getString(R.string.unit_energy_kcal), calorieOptions, true);

        // The plan is loaded once here; days finished later are not picked up until the view is
        // rebuilt.
        PlannedMovementItem plannedMovementItem =
                DataManager.getInstance().getProfileDao().loadActiveTrainingPlan();
        boolean planAvailable =
                plannedMovementItem != null && plannedMovementItem.hasTrainingPlan();

        View planCard = root.findViewById(R.id.planCard);
        View planContainer = root.findViewById(R.id.planContainer);
        if (planAvailable) {
            planCard.setVisibility(View.VISIBLE);
            selected = bindPlanCard(planContainer, plannedMovementItem);
        }
        // Copied into a final local so that the anonymous spinner listener can read it.
        final PlanPickerDialog.PlanItem post = selected;

        // A Spinner normally reports its first selection once it is laid out, so this listener
        // also sets the initial highlight and sends the first item to the host.
        sportSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItem, int position, long id) {
                PlanPickerDialog.PlanItem selected;
                // Sport type 1 is the only one that shows the plan card; with any other type the
                // card is hidden and the free row is selected.
                if (getSportId() == 1) {
                    if (planAvailable) planCard.findViewById(R.id.planCard).setVisibility(View.VISIBLE);
                    if (post != null) {
                        selected = post;
                        setRowSelected(planContainer, true, post);
                    } else {
                        // The free choice is an item with no entry and an empty label, so
                        // rememberSelection ignores it and the free row's value text stays hidden.
                        selected = new PlanPickerDialog.PlanItem(null, "");
                        setRowSelected(free, true, selected);
                        root.findViewById(R.id.weekCompleted).setVisibility(View.VISIBLE);
                    }
                } else {
                    planCard.findViewById(R.id.planCard).setVisibility(View.GONE);
                    selected = new PlanPickerDialog.PlanItem(null, "");
                    setRowSelected(free, true, selected);
                }

                // The host is told about every spinner change, even when the chosen item is the
                // same as before.
                listener.onItemSelected(selected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        return root;
    }

    /**
     * Loads the plan day, then its units and its session, from the stats DAO, and fills the
     * instruction and unit texts of the given container; the day found for planDayId is used
     * without a null check.
     */
    private void bindPlanDay(View container, long planDayId) {
        TrainingPlanDayDetails planDay = DataManager.getInstance().getStatsDao().findPlanDayById(planDayId);
        planDay.setUnits(DataManager.getInstance().getStatsDao().findUnitsByDay(planDayId));
        planDay.setSession(DataManager.getInstance().getStatsDao().getSession(planDay.getId()));

        TextView unitText = container.findViewById(R.id.dayUnit);
        TextView commentText = container.findViewById(R.id.instruction);
        commentText.setText(planDay.getInstructions());

        List<TrainingPlanUnit> units = planDay.getUnits();
        String[] unitTexts = new String[units.size()];

        int i = 0;
        for (TrainingPlanUnit unit : units) {
            // Each unit is described by StageAdapter followed by its sport unit type name; two
            // units give something like "desc1 name1, desc2 name2".
            unitTexts[i] = StageAdapter.describeStage(getActivity(), unit) + " " + unit.getSportUnitType().getName();
            i++;
        }

        unitText.setText(TextUtils.join(", ", unitTexts));
    }

    /**
     * Fills the plan row with the plan name and the week's open days, binds the details of the
     * first open day and returns that day's item, or null if no day is open.
     */
    private PlanPickerDialog.PlanItem bindPlanCard(View bindView, PlannedMovementItem plannedMovementItem) {
        TextView titleText = bindView.findViewById(R.id.title);
        titleText.setText(plannedMovementItem.getTrainingPlan().getName());

        TextView dataText = bindView.findViewById(R.id.data);

        List<PlanPickerDialog.PlanItem> selections = new ArrayList<>();
        TrainingPlanDayDetails[] planDays = plannedMovementItem.getWeekDays();
        PlanPickerDialog.PlanItem post = null;
        for (TrainingPlanDayDetails planDay : planDays) {
            // Rest days and days that already have a result are not offered
            if (planDay.getIsRestDay() || planDay.getSession() != null) {
                continue;
            }
            // The first two keys of the day fill the two placeholders of the label string.
            int[] planDayKeys = TrainingCalendarUtils.getPlanDayKeys(planDay);
            PlanPickerDialog.PlanItem selection = new PlanPickerDialog.PlanItem(planDay.getId().longValue(),
                    getString(R.string.training_plan_week_training, planDayKeys[0], planDayKeys[1]));
            // Only the first open day is bound to the card details; later days only appear in the
            // dialog list.
            if (post == null) {
                post = selection;
                bindPlanDay(bindView, planDay.getId());
            }
            selections.add(selection);
        }

        // selectedPlan is replaced only when at least one open day exists; otherwise it keeps its
        // earlier value.
        String caption = null;
        if (selections.size() > 0) {
            selectedPlan = selections.get(0);
            caption = selectedPlan.label;
        }

        if (caption != null) {
            dataText.setText(caption);
            dataText.setTag(caption);
            bindView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View target) {
                    setRowSelected(target, true, selectedPlan);
                    listener.onItemSelected(selectedPlan);
                }
            });
            dataText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Prevents a second show call while the dialog is already attached.
                    if (noticeDialog != null && noticeDialog.isAdded()) {
                        return;
                    }
                    noticeDialog.setData(getString(R.string.training_plan_days), R.drawable.beenhere,
                            getString(R.string.action_done), selectedPlan, selections);
                    noticeDialog.show(getActivity().getSupportFragmentManager(), "NoticeDialogFragment");
                }
            });
        } else {
            // With no open day, the message depends on why: the week has days that are all rest
            // days or done, the week has no days and the plan's end time is past, or neither.
            TextView weekCompleted = bindView.findViewById(R.id.weekCompleted);
            if (planDays.length > 0) {
                weekCompleted.setText(R.string.training_plan_completed);
            } else if (plannedMovementItem.getEndTime() < System.currentTimeMillis()) {
                weekCompleted.setText(R.string.training_plan_finished);
            } else {
                weekCompleted.setText(R.string.training_plan_none);
            }
        }

        // The value text starts hidden; setRowSelected shows it when the row is highlighted.
        dataText.setVisibility(View.GONE);
        bindView.findViewById(R.id.data_container).setVisibility(View.GONE);

        return post;
    }

    /**
     * Assumes the spinner holds SportType items, as set by the adapter in onCreateView.
     */
    public Integer getSportId() {
        return ((SportTypeAdapter.SportType) sportSelector.getSelectedItem()).getTypeId();
    }

    /**
     * Sets up one goal row; selections is null for a row with no picker (the free row), and isLast
     * hides the separator under the final row.
     */
    private void bindOptionRow(View bindView, int iconResource, String title, String data, final List<PlanPickerDialog.PlanItem> selections, boolean isLast) {
        AppCompatImageView iconImage = bindView.findViewById(R.id.image);
        iconImage.setImageResource(iconResource);

        TextView titleText = bindView.findViewById(R.id.title);
        titleText.setText(title);

        TextView dataText = bindView.findViewById(R.id.data);
        if (data != null) {
            dataText.setText(data);
            dataText.setTag(data);
        } else {
            dataText.setText("");
        }
        // Like the plan row, the value text is hidden until the row is selected, and the tag keeps
        // the original text so it can be restored when the row is deselected.
        dataText.setVisibility(View.GONE);
        bindView.findViewById(R.id.data_container).setVisibility(View.GONE);

        if (isLast) {
            // INVISIBLE rather than GONE, so the last row keeps the same height as the others.
            bindView.findViewById(R.id.separator).setVisibility(View.INVISIBLE);
        }

        bindView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item is chosen by the clicked view's id; the free row matches no case, so
                // selected stays null and the host receives null.
                PlanPickerDialog.PlanItem selected = null;
                switch (view.getId()) {
                    case R.id.distanceContainer:
                        selected = selectedDistance;
                        break;
                    case R.id.calorieContainer:
                        selected = selectedCalorie;
                        break;
                    case R.id.timeContainer:
                        selected = selectedTime;
                }
                setRowSelected(view, true, selected);
                listener.onItemSelected(selected);
            }
        });

        // Only rows with an option list open the picker when their value text is tapped.
        if (selections != null) {
            dataText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (noticeDialog != null && noticeDialog.isAdded()) {
                        return;
                    }

                    PlanPickerDialog.PlanItem selected = null;
                    // The row's current choice is passed as the dialog's preselected item, so the
                    // dialog opens on the value last picked.
                    switch (bindView.getId()) {
                        case R.id.distanceContainer:
                            selected = selectedDistance;
                            break;
                        case R.id.calorieContainer:
                            selected = selectedCalorie;
                            break;
                        case R.id.timeContainer:
                            selected = selectedTime;
                    }
                    noticeDialog.setData(title, iconResource, getString(R.string.action_done), selected, selections);
                    noticeDialog.show(getActivity().getSupportFragmentManager(), "NoticeDialogFragment");
                }
            });
        }
    }

    /**
     * Highlights or clears one row, then clears the previously highlighted row, which keeps a
     * single row active.
     */
    private void setRowSelected(View view, boolean selected, PlanPickerDialog.PlanItem selectedContent) {
        int accentColor = UiHelper.resolveThemeColor(getActivity(), R.attr.colorAccent);
        int primaryTextColor = UiHelper.resolveThemeColor(getActivity(), R.attr.primaryText);
        int secondaryTextColor = UiHelper.resolveThemeColor(getActivity(), R.attr.secondaryText);

        if (selected) {
            view.setBackgroundColor(UiHelper.resolveThemeColor(getActivity(), R.attr.softHighlight));
        } else {
            view.setBackgroundResource(android.R.color.transparent);
        }

        AppCompatImageView iconImage = view.findViewById(R.id.image);
        TextView titleText = view.findViewById(R.id.title);
        TextView dataText = view.findViewById(R.id.data);
        View daraContainer = view.findViewById(R.id.data_container);

        if (selected) {
            dataText.setVisibility(View.VISIBLE);
            daraContainer.setVisibility(View.VISIBLE);
            iconImage.setImageDrawable(UiHelper.tintDrawable(iconImage.getDrawable(), accentColor));
            titleText.setTextColor(accentColor);
        } else {
            dataText.setVisibility(View.GONE);
            daraContainer.setVisibility(View.GONE);
            iconImage.setImageDrawable(UiHelper.tintDrawable(iconImage.getDrawable(), secondaryTextColor));
            titleText.setTextColor(primaryTextColor);
        }

        iconImage.requestLayout();

        // An empty value text, as on the free row, stays hidden even when the row is selected.
        if (TextUtils.isEmpty(dataText.getText())) {
            dataText.setVisibility(View.GONE);
        } else if (selectedContent == null) {
            if (!selected) {
                dataText.setTextColor(primaryTextColor);
                dataText.setText((String) dataText.getTag());
            }
        } else {
            dataText.setText(selectedContent.label);
            dataText.setTextColor(accentColor);
        }

        // Only one row is highlighted at a time
        if (selectedView != null && selectedView != view) {
            // The nested call runs with view equal to selectedView, so it does not recurse again;
            // it briefly sets selectedView to the old row, and the assignment below then
            // overwrites it with the new row.
            setRowSelected(selectedView, false, null);
        }

        selectedView = view;
    }

    // Stores the item as the current choice of the row type it belongs to
    private void rememberSelection(PlanPickerDialog.PlanItem item) {
        // The checks run in order and the first match wins; an item with neither an entry nor an
        // id, such as the free choice, changes nothing.
        if (item != null) {
            if (item.entry == null && item.longId != null) {
                selectedPlan = item;
            } else if (item.entry != null && item.entry.hasElevationGain()) {
                selectedCalorie = item;
            } else if (item.entry != null && item.entry.hasDuration()) {
                selectedTime = item;
            } else if (item.entry != null && item.entry.hasDistance()) {
                selectedDistance = item;
            }
        }
    }

    /**
     * Called with the item the picker dialog returned. It requires a row to be highlighted already
     * and item to be non-null, because both selectedView and item.longId are used without checks.
     */
    public void selectOption(PlanPickerDialog.PlanItem item) {
        rememberSelection(item);
        setRowSelected(selectedView, true, item);
        // A non-zero id marks a plan day, so the highlighted row's instruction and unit texts are
        // reloaded for that day.
        if (item.longId != null && item.longId != 0L) {
            bindPlanDay(selectedView, item.longId);
        }
    }

    public void setNoticeDialog(PlanPickerDialog dialog) {
        noticeDialog = dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement the picker listener; otherwise attaching fails at once
        // rather than at the first selection.
        try {
            listener = (PlanPickerDialog.PlanPickerListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PickerDialogEventListener");
        }
    }
}
