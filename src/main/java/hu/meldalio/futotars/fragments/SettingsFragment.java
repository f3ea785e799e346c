/*
 * Shows the run-announcement and audio settings screen, fills its switches, text fields, spinner
 * and seek bar from the UserSession passed in the fragment arguments, and writes the edited values
 * back into that session's settings when the fragment pauses. Tapping a frequency or countdown
 * field opens a ListPickerDialog over one of three static option lists, and setOptionText later
 * writes the picked option's label into that field. saveSettings parses the field text back into
 * backend enums. The time-based and distance-based announcement switches turn each other off
 * through one shared listener, and the main announcement switch shows or hides the other setting
 * cards. When saving changes any value, the host Activity, which must implement
 * SettingsChangeListener, is notified.
 */
package hu.meldalio.futotars.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.adapter.ArraySpinnerAdapter;
import hu.meldalio.futotars.collection.model.user.settings.AnnouncementKmsSettings;
import hu.meldalio.futotars.collection.model.user.settings.AnnouncementMinutesSettings;
import hu.meldalio.futotars.collection.model.user.settings.CountdownSettings;
import hu.meldalio.futotars.collection.model.user.settings.RangeSettings;
import hu.meldalio.futotars.collection.model.user.UserSession;
import hu.meldalio.futotars.collection.model.user.UserSettings;
import hu.meldalio.futotars.dialog.ListPickerDialog;

import hu.meldalio.futotarsbackend.model.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen state lives in the view fields below and is pushed into or read from userEntity's
 * settings only by loadSettings and saveSettings.
 */
public class SettingsFragment extends Fragment
{
    /**
     * Suppresses the snackbar for the first spinner selection event; reset to true in onCreateView
     * before loadSettings installs the spinner listener.
     */
    private boolean firstSpinnerSelection = true;

    private CharSequence[] announcementOptionLabels;

    /**
     * The three option lists are static, built once when the class loads and shared by every
     * instance; list order defines the indices used by findOptionIndex, the dialog and
     * setOptionText.
     */
    private static ArrayList<AnnouncementKmsSettings> distanceOptions = new ArrayList<>();

    private static ArrayList<AnnouncementMinutesSettings> minuteOptions;

    private static ArrayList<CountdownSettings> countdownOptions;

    /**
     * Assigned in onAttach from the host context; saveSettings calls it without a null check, so
     * onAttach must run first.
     */
    private SettingsChangeListener settingsListener;

    private SwitchCompat announcementSwitch;
    private SwitchCompat paceChangeSwitch;
    private AppCompatImageView keyboardTab;
    private Spinner musicPlaybackSpinner;
    private SwitchCompat countdownSwitch;
    private EditText countdownInput;

    private EditText actualTimeInput;
    private EditText distanceInput;
    private EditText selectedInput = null;
    private SeekBar volumeSeekBar;

    private SwitchCompat actualTimeSwitch;
    private SwitchCompat distanceSwitch;

    private AppCompatImageView stopperIcon;
    private AppCompatImageView turnIcon;

    /**
     * A fresh dialog is created on every field tap; this field only holds the most recent one.
     */
    private ListPickerDialog optionDialog;

    private View rootView;

    /**
     * Deserialized from the "USRENTITY" argument in onCreateView; loadSettings does nothing while
     * it is null.
     */
    private UserSession userEntity;

    static {
        // Distance options are KM1, KM5, KM10 at indices 0, 1 and 2; each entry pairs a backend
        // enum with a label resource (getLower) and a unit resource.
        AnnouncementKmsSettings announcementSettings = new AnnouncementKmsSettings(Settings.AnnouncementFrequencyKmsEnumEnum.KM1, R.string.number_one, R.string.by_distance);
        distanceOptions.add(announcementSettings);
        announcementSettings = new AnnouncementKmsSettings(Settings.AnnouncementFrequencyKmsEnumEnum.KM5, R.string.number_five, R.string.by_distance);
        distanceOptions.add(announcementSettings);
        announcementSettings = new AnnouncementKmsSettings(Settings.AnnouncementFrequencyKmsEnumEnum.KM10, R.string.number_ten, R.string.by_distance);
        distanceOptions.add(announcementSettings);

        // Minute options: M1..M10 take indices 0 to 9, COOPER index 10, M15 index 11 and M30 index
        // 12, so picking index 10 in the dialog writes the Cooper label into the time field.
        minuteOptions = new ArrayList<>();
        AnnouncementMinutesSettings minuteSettings = new AnnouncementMinutesSettings(Settings.AnnouncementFrequencyMinutesEnumEnum.M1, R.string.number_one, R.string.by_minute);
        minuteOptions.add(minuteSettings);
        minuteSettings = new AnnouncementMinutesSettings(Settings.AnnouncementFrequencyMinutesEnumEnum.M2, R.string.number_two, R.string.by_minute);
        minuteOptions.add(minuteSettings);
        minuteSettings = new AnnouncementMinutesSettings(Settings.AnnouncementFrequencyMinutesEnumEnum.M3, R.string.number_three, R.string.by_minute);
        minuteOptions.add(minuteSettings);
        minuteSettings = new AnnouncementMinutesSettings(Settings.AnnouncementFrequencyMinutesEnumEnum.M4, R.string.number_four, R.string.by_minute);
        minuteOptions.add(minuteSettings);
        minuteSettings = new AnnouncementMinutesSettings(Settings.AnnouncementFrequencyMinutesEnumEnum.M5, R.string.number_five, R.string.by_minute);
        minuteOptions.add(minuteSettings);
        minuteSettings = new AnnouncementMinutesSettings(Settings.AnnouncementFrequencyMinutesEnumEnum.M6, R.string.number_six, R.string.by_minute);
        minuteOptions.add(minuteSettings);
        minuteSettings = new AnnouncementMinutesSettings(Settings.AnnouncementFrequencyMinutesEnumEnum.M7, R.string.number_seven, R.string.by_minute);
        minuteOptions.add(minuteSettings);
        minuteSettings = new AnnouncementMinutesSettings(Settings.AnnouncementFrequencyMinutesEnumEnum.M8, R.string.number_eight, R.string.by_minute);
        minuteOptions.add(minuteSettings);
        minuteSettings = new AnnouncementMinutesSettings(Settings.AnnouncementFrequencyMinutesEnumEnum.M9, R.string.number_nine, R.string.by_minute);
        minuteOptions.add(minuteSettings);
        minuteSettings = new AnnouncementMinutesSettings(Settings.AnnouncementFrequencyMinutesEnumEnum.M10, R.string.number_ten, R.string.by_minute);
        minuteOptions.add(minuteSettings);
        minuteSettings = new AnnouncementMinutesSettings(Settings.AnnouncementFrequencyMinutesEnumEnum.COOPER, R.string.number_cooper, R.string.by_time);
        minuteOptions.add(minuteSettings);
        minuteSettings = new AnnouncementMinutesSettings(Settings.AnnouncementFrequencyMinutesEnumEnum.M15, R.string.number_fifteen, R.string.by_minute);
        minuteOptions.add(minuteSettings);
        minuteSettings = new AnnouncementMinutesSettings(Settings.AnnouncementFrequencyMinutesEnumEnum.M30, R.string.number_thirteen, R.string.by_minute);
        minuteOptions.add(minuteSettings);

        // Countdown options S5 to S30 take indices 0 to 5.
        countdownOptions = new ArrayList<>();
        CountdownSettings countDownOption = new CountdownSettings(Settings.CountdownEnumEnum.S5, R.string.number_five, R.string.by_second);
        countdownOptions.add(countDownOption);
        countDownOption = new CountdownSettings(Settings.CountdownEnumEnum.S10, R.string.number_ten, R.string.by_second);
        countdownOptions.add(countDownOption);
        countDownOption = new CountdownSettings(Settings.CountdownEnumEnum.S15, R.string.number_fifteen, R.string.by_second);
        countdownOptions.add(countDownOption);
        countDownOption = new CountdownSettings(Settings.CountdownEnumEnum.S20, R.string.number_twenty, R.string.by_second);
        countdownOptions.add(countDownOption);
        countDownOption = new CountdownSettings(Settings.CountdownEnumEnum.S25, R.string.number_twentyfive, R.string.by_second);
        countdownOptions.add(countDownOption);
        countDownOption = new CountdownSettings(Settings.CountdownEnumEnum.S30, R.string.number_thirteen, R.string.by_second);
        countdownOptions.add(countDownOption);
    }

    /**
     * Implemented by the host Activity; receives the settings object only when saveSettings
     * detects a difference from the values before saving.
     */
    public interface SettingsChangeListener {
        public void onSettingsChanged(UserSettings userSettings);
    }

    /**
     * Shared click handler for the three option fields; it picks the option list and dialog title
     * by the clicked view's id.
     */
    private View.OnClickListener onInputClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            optionDialog = new ListPickerDialog();

            switch (view.getId()) {
                case R.id.freq_distance: {
                    // A field whose switch is off ignores taps, so no dialog opens for a disabled
                    // option.
                    if (!distanceSwitch.isChecked()) {
                        return;
                    }

                    selectedInput = distanceInput;
                    announcementOptionLabels = getResources().getStringArray(R.array.settings_announcement_freq_distances);
                    // The view id passed as the dialog's key is one of the three ids setOptionText
                    // switches on; the last argument preselects the option matching the field's
                    // current text.
                    optionDialog.setData(getString(R.string.settings_announcement), getString(R.string.action_done), distanceOptions, R.id.freq_distance,
                            findOptionIndex(distanceOptions, distanceInput.getText().toString()));

                    // Needs an attached Activity, since getActivity() supplies the fragment
                    // manager.
                    optionDialog.show(getActivity().getSupportFragmentManager(), "NoticeDialogFragment");

                    break;
                }
                case R.id.act_time_minute: {
                    if (!actualTimeSwitch.isChecked()) {
                        return;
                    }

                    selectedInput = actualTimeInput;
                    announcementOptionLabels = getResources().getStringArray(R.array.settings_announcement_freq_times);

                    optionDialog.setData(getString(R.string.settings_announcement), getString(R.string.action_done), minuteOptions, R.id.act_time_minute,
                            findOptionIndex(minuteOptions, actualTimeInput.getText().toString()));
                    optionDialog.show(getActivity().getSupportFragmentManager(), "NoticeDialogFragment");
                    break;
                }
                case R.id.countdownsec:
                    if (!countdownSwitch.isChecked()) {
                        return;
                    }
                    selectedInput = countdownInput;
                    announcementOptionLabels = getResources().getStringArray(R.array.settings_announcement_nums);
                    optionDialog.setData(getString(R.string.settings_announcement_countdown), getString(R.string.action_done), countdownOptions, R.id.countdownsec,
                            findOptionIndex(countdownOptions, countdownInput.getText().toString()));
                    optionDialog.show(getActivity().getSupportFragmentManager(), "NoticeDialogFragment");
                    break;
            }
        }
    };

    /**
     * Returns the index of the first option whose getLower string, trimmed, equals the trimmed
     * field text; comparing resource text keeps the match in step with the labels setOptionText
     * writes.
     */
    private <T extends RangeSettings> int findOptionIndex(List<T> options, String text) {

        for (int optionIdx = 0; optionIdx < options.size(); optionIdx++) {
            if (text.trim().equals(getResources().getString(options.get(optionIdx).getLower()).trim())) {
                return optionIdx;
            }
        }

        // No match falls back to index 0, so the dialog then preselects the first option of the
        // list.
        return 0;
    }

    /**
     * Keeps the time and distance announcements mutually exclusive: turning one switch on turns
     * the other switch off and disables the other's input field.
     */
    private CompoundButton.OnCheckedChangeListener onAnnouncementCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean mode) {
            SwitchCompat optionSwitch;
            AppCompatImageView optionIcon;
            TextView inputField;
            // Here optionSwitch and inputField refer to the other option, while the toggled
            // option's own input is enabled or disabled by mode directly.
            if (compoundButton.getId() == R.id.announcement_actual_time) {
                optionSwitch = distanceSwitch;
                optionIcon = stopperIcon;
                actualTimeInput.setEnabled(mode);
                inputField = distanceInput;
            } else {
                optionSwitch = actualTimeSwitch;
                optionIcon = turnIcon;
                inputField = actualTimeInput;
                distanceInput.setEnabled(mode);
            }
            // setChecked(false) re-enters this listener for the other switch only when its state
            // actually changes; with mode false that nested call disables the other's input and
            // icon.
            if(mode) {
                optionSwitch.setChecked(false);
                inputField.setEnabled(false);
            }

            // The time switch drives stopperIcon and the distance switch drives turnIcon.
            optionIcon.setEnabled(mode);

        }
    };

    /**
     * Writes the getLower label of the option at itemIndex into the field named by inputViewId; an
     * unknown id changes nothing, and an index outside the list size throws
     * IndexOutOfBoundsException from get.
     */
    public void setOptionText(int inputViewId, int itemIndex) {
        switch (inputViewId) {
            case R.id.freq_distance:
                // The written label is what saveSettings later parses with Integer.parseInt and
                // what findOptionIndex matches on the next tap.
                distanceInput.setText(getResources().getString(distanceOptions.get(itemIndex).getLower()));
                break;
            case R.id.act_time_minute:
                actualTimeInput.setText(getResources().getString(minuteOptions.get(itemIndex).getLower()));
                break;
            case R.id.countdownsec:
                countdownInput.setText(getResources().getString(countdownOptions.get(itemIndex).getLower()));
                break;
        }
    }

    /**
     * Binds every view, attaches all listeners, then calls loadSettings; because listeners are
     * attached first, the setChecked calls in loadSettings run them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootV = inflater.inflate(R.layout.content_settings, container, false);

        // Stored before any listener can fire, since onCardsToggleListener looks up the cards
        // through rootView.
        rootView = rootV;

        // Precondition: the fragment must be created with an arguments Bundle holding the session
        // under "USRENTITY".
        userEntity = (UserSession) getArguments().getSerializable("USRENTITY");

        announcementSwitch = (SwitchCompat) rootV.findViewById(R.id.announcementswitch_compat);

        announcementSwitch.setOnCheckedChangeListener(onCardsToggleListener);

        actualTimeSwitch = (SwitchCompat) rootV.findViewById(R.id.announcement_actual_time);
        stopperIcon = (AppCompatImageView) rootV.findViewById(R.id.stoppericon);
        // Both icons start disabled and are enabled only by onAnnouncementCheckedListener when
        // their switch turns on.
        stopperIcon.setEnabled(false);
        actualTimeSwitch.setOnCheckedChangeListener(onAnnouncementCheckedListener);

        distanceSwitch = (SwitchCompat) rootV.findViewById(R.id.announce_distance);
        turnIcon = (AppCompatImageView) rootV.findViewById(R.id.turnicon);
        turnIcon.setEnabled(false);
        distanceSwitch.setOnCheckedChangeListener(onAnnouncementCheckedListener);

        actualTimeInput = (EditText) rootV.findViewById(R.id.act_time_minute);
        actualTimeInput.setOnClickListener(onInputClickListener);

        distanceInput = (EditText) rootV.findViewById(R.id.freq_distance);
        distanceInput.setOnClickListener(onInputClickListener);

        countdownInput = (EditText) rootV.findViewById(R.id.countdownsec);
        countdownInput.setOnClickListener(onInputClickListener);

        paceChangeSwitch = (SwitchCompat) rootV.findViewById(R.id.pace_change);
        keyboardTab = (AppCompatImageView) rootV.findViewById(R.id.keyboard_tab);

        paceChangeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                keyboardTab.setEnabled(isChecked);
            }
        });

        musicPlaybackSpinner = (Spinner) rootV.findViewById(R.id.music_playback);
        ArraySpinnerAdapter spinnerAdapter = new ArraySpinnerAdapter(getContext(), getResources().getStringArray(R.array.settings_audio_musicactions));
        musicPlaybackSpinner.setAdapter(spinnerAdapter);

        countdownSwitch = (SwitchCompat) rootV.findViewById(R.id.countwodnswitch_compat);
        countdownSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                countdownInput.setEnabled(isChecked);
            }
        });

        volumeSeekBar = (SeekBar) rootV.findViewById(R.id.music_volume);

        // Reset here so each newly created view swallows exactly one initial spinner selection
        // event.
        firstSpinnerSelection = true;

        loadSettings();

        return rootV;
    }

    /**
     * Every pause persists the screen, so leaving the screen by any route saves the edited values.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveSettings();
    }

    /**
     * Shows the audio action, countdown, volume and upper settings cards when announcements are on
     * and removes them from the layout (GONE) when off.
     */
    private CompoundButton.OnCheckedChangeListener onCardsToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Cards are looked up on each toggle rather than cached; this first runs from
            // loadSettings, after rootView has been set.
            CardView audioActionCardView = (CardView) rootView.findViewById(R.id.music_action_cardview);
            CardView countdownCardView = (CardView) rootView.findViewById(R.id.countdown_cardview);
            CardView volumeCardView = (CardView) rootView.findViewById(R.id.music_volume_cardview);
            CardView settingsCardView = (CardView) rootView.findViewById(R.id.upper_settings_cv);
            if (isChecked) {
                audioActionCardView.setVisibility(View.VISIBLE);
                countdownCardView.setVisibility(View.VISIBLE);
                volumeCardView.setVisibility(View.VISIBLE);
                settingsCardView.setVisibility(View.VISIBLE);
            } else {
                audioActionCardView.setVisibility(View.GONE);
                countdownCardView.setVisibility(View.GONE);
                volumeCardView.setVisibility(View.GONE);
                settingsCardView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Reads every control into the session's UserSettings, then notifies the listener only if
     * something differs from a copy taken before writing.
     */
    private void saveSettings()
    {
        // The copy must be made before any setter runs, otherwise the equalsSettings comparison
        // below would compare the new values with themselves.
        UserSettings origSet = new UserSettings(userEntity.getSettings());
        UserSettings userSettings = userEntity.getSettings();

        // The switch means sounds on, so its value is stored inverted.
        userSettings.setSoundsOff(!announcementSwitch.isChecked());

        if (actualTimeSwitch.isChecked()) {
            String actTime = actualTimeInput.getText().toString();

            try {
                // A number with no case, such as 11, leaves the stored minute frequency unchanged;
                // "Cooper", as written by loadSettings, fails parseInt and goes to the catch.
                switch (Integer.parseInt(actTime)) {
                    case 1:
                        userSettings.setAnnouncementFrequencyMinutesEnum(Settings.AnnouncementFrequencyMinutesEnumEnum.M1);
                        break;
                    case 2:
                        userSettings.setAnnouncementFrequencyMinutesEnum(Settings.AnnouncementFrequencyMinutesEnumEnum.M2);
                        break;
                    case 3:
                        userSettings.setAnnouncementFrequencyMinutesEnum(Settings.AnnouncementFrequencyMinutesEnumEnum.M3);
                        break;
                    case 4:
                        userSettings.setAnnouncementFrequencyMinutesEnum(Settings.AnnouncementFrequencyMinutesEnumEnum.M4);
                        break;
                    case 5:
                        userSettings.setAnnouncementFrequencyMinutesEnum(Settings.AnnouncementFrequencyMinutesEnumEnum.M5);
                        break;
                    case 6:
                        userSettings.setAnnouncementFrequencyMinutesEnum(Settings.AnnouncementFrequencyMinutesEnumEnum.M6);
                        break;
                    case 7:
                        userSettings.setAnnouncementFrequencyMinutesEnum(Settings.AnnouncementFrequencyMinutesEnumEnum.M7);
                        break;
                    case 8:
                        userSettings.setAnnouncementFrequencyMinutesEnum(Settings.AnnouncementFrequencyMinutesEnumEnum.M8);
                        break;
                    case 9:
                        userSettings.setAnnouncementFrequencyMinutesEnum(Settings.AnnouncementFrequencyMinutesEnumEnum.M9);
                        break;
                    case 10:
                        userSettings.setAnnouncementFrequencyMinutesEnum(Settings.AnnouncementFrequencyMinutesEnumEnum.M10);
                        break;
                    case 15:
                        userSettings.setAnnouncementFrequencyMinutesEnum(Settings.AnnouncementFrequencyMinutesEnumEnum.M15);
                        break;
                    case 30:
                        userSettings.setAnnouncementFrequencyMinutesEnum(Settings.AnnouncementFrequencyMinutesEnumEnum.M30);
                        break;
                }
            } catch (NumberFormatException e) {
                // a non-numeric value means the Cooper test option
                userSettings.setAnnouncementFrequencyMinutesEnum(Settings.AnnouncementFrequencyMinutesEnumEnum.COOPER);
            }
        } else {
            userSettings.setAnnouncementFrequencyMinutesEnum(Settings.AnnouncementFrequencyMinutesEnumEnum.OFF);

        }

        // Mirrors the minute block but only 1, 5 and 10 map to values; non-numeric text stores OFF
        // here rather than a special option.
        if (distanceSwitch.isChecked()) {
            String actTime = distanceInput.getText().toString();

            try {
                int minuteToShow = Integer.parseInt(actTime);

                switch (minuteToShow) {
                    case 1:
                        userSettings.setAnnouncementFrequencyKmsEnum(Settings.AnnouncementFrequencyKmsEnumEnum.KM1);
                        break;
                    case 5:
                        userSettings.setAnnouncementFrequencyKmsEnum(Settings.AnnouncementFrequencyKmsEnumEnum.KM5);
                        break;
                    case 10:
                        userSettings.setAnnouncementFrequencyKmsEnum(Settings.AnnouncementFrequencyKmsEnumEnum.KM10);
                        break;
                }

            } catch (NumberFormatException e) {
                userSettings.setAnnouncementFrequencyKmsEnum(Settings.AnnouncementFrequencyKmsEnumEnum.OFF);
            }
        } else {
            userSettings.setAnnouncementFrequencyKmsEnum(Settings.AnnouncementFrequencyKmsEnumEnum.OFF);
        }

        userSettings.setAnnouncePaceChange(paceChangeSwitch.isChecked());

        // Position 0 maps to SUSPEND and any other position to TURNDOWN, the reverse of the
        // mapping in loadSettings.
        if (musicPlaybackSpinner.getSelectedItemPosition() == 0) {
            userSettings.setAudioPlaybackWhenDuckingEnum(Settings.AudioPlaybackWhenDuckingEnumEnum.SUSPEND);
        } else {
            userSettings.setAudioPlaybackWhenDuckingEnum(Settings.AudioPlaybackWhenDuckingEnumEnum.TURNDOWN);
        }

        if (!countdownSwitch.isChecked()) {
            userSettings.setCountdownEnum(Settings.CountdownEnumEnum.OFF);
        } else {
            // The field holds one of the numeric labels written by loadSettings or setOptionText,
            // or nothing when no value was picked. A number with no case, or an empty field, leaves
            // the stored countdown unchanged (off, when no value was picked).
            int countDownSeconds;
            try {
                countDownSeconds = Integer.parseInt(countdownInput.getText().toString());
            } catch (NumberFormatException e) {
                countDownSeconds = 0;
            }

            switch (countDownSeconds) {
                case 5:
                    userSettings.setCountdownEnum(Settings.CountdownEnumEnum.S5);
                    break;
                case 10:
                    userSettings.setCountdownEnum(Settings.CountdownEnumEnum.S10);
                    break;
                case 15:
                    userSettings.setCountdownEnum(Settings.CountdownEnumEnum.S15);
                    break;
                case 20:
                    userSettings.setCountdownEnum(Settings.CountdownEnumEnum.S20);
                    break;
                case 25:
                    userSettings.setCountdownEnum(Settings.CountdownEnumEnum.S25);
                    break;
                case 30:
                    userSettings.setCountdownEnum(Settings.CountdownEnumEnum.S30);
                    break;

            }
        }
        // Stored as the raw seek bar progress; loadSettings clamps the stored value to 0..100 when
        // reading it back.
        userSettings.setAnnouncementVolume(volumeSeekBar.getProgress());

        // Skipping the callback when nothing changed means a plain pause with no edits does not
        // notify the host Activity.
        if(!origSet.equalsSettings(userSettings)) {
            settingsListener.onSettingsChanged(userSettings);
        }
    }


    /**
     * Pushes stored settings into the controls; a null setting leaves its control at its current
     * state, with the exceptions noted below.
     */
    public void loadSettings() {
        if (userEntity == null) {
            return;
        }

        UserSettings userSettings = userEntity.getSettings();

        // Stored as soundsOff, so true leaves the switch off; this setChecked runs
        // onCardsToggleListener when the state changes.
        if (userSettings.getSoundsOff() != null) {
            announcementSwitch.setChecked(!userSettings.getSoundsOff());
        }

        boolean actTimeChecked = false;

        // Each minute enum writes the label saveSettings can parse back, e.g. M15 writes "15"
        // which parses to 15 and maps back to M15.
        if(userSettings.getAnnouncementFrequencyMinutesEnum() != null) {
            switch (userSettings.getAnnouncementFrequencyMinutesEnum()) {
                case M1:
                    actualTimeInput.setText("1");
                    actTimeChecked = true;
                    break;
                case M2:
                    actualTimeInput.setText("2");
                    actTimeChecked = true;
                    break;
                case M3:
                    actualTimeInput.setText("3");
                    actTimeChecked = true;
                    break;
                case M4:
                    actualTimeInput.setText("4");
                    actTimeChecked = true;
                    break;
                case M5:
                    actualTimeInput.setText("5");
                    actTimeChecked = true;
                    break;
                case M6:
                    actualTimeInput.setText("6");
                    actTimeChecked = true;
                    break;
                case M7:
                    actualTimeInput.setText("7");
                    actTimeChecked = true;
                    break;
                case M8:
                    actualTimeInput.setText("8");
                    actTimeChecked = true;
                    break;
                case M9:
                    actualTimeInput.setText("9");
                    actTimeChecked = true;
                    break;
                case M10:
                    actualTimeInput.setText("10");
                    actTimeChecked = true;
                    break;
                case M15:
                    actualTimeInput.setText("15");
                    actTimeChecked = true;
                    break;
                case M30:
                    actualTimeInput.setText("30");
                    actTimeChecked = true;
                    break;
                case COOPER:
                    actualTimeInput.setText("Cooper");
                    actTimeChecked = true;
                    break;
                case OFF:
                    break;
                // A value not named in the cases still turns the switch on but leaves the field
                // text as it was.
                default:
                    actTimeChecked = true;
                    break;
            }
        }

        // A null or OFF frequency turns the switch off. Order matters: with both frequencies
        // stored, checking the time switch here and then the distance switch below makes the
        // listener uncheck the time switch, so distance wins and only distanceInput stays enabled.
        actualTimeSwitch.setChecked(actTimeChecked);
        actualTimeInput.setEnabled(actTimeChecked);

        boolean distanceChecked = false;
        if(userSettings.getAnnouncementFrequencyKmsEnum() != null) {
            switch (userSettings.getAnnouncementFrequencyKmsEnum()) {
                case KM1:
                    distanceInput.setText("1");
                    distanceChecked = true;
                    break;
                case KM5:
                    distanceInput.setText("5");
                    distanceChecked = true;
                    break;
                case KM10:
                    distanceInput.setText("10");
                    distanceChecked = true;
                    break;
                case OFF:
                    break;
                default:
                    distanceChecked = true;
                    break;
            }
        }

        // Runs after the time switch, so this call's listener can turn the time switch back off.
        distanceSwitch.setChecked(distanceChecked);
        distanceInput.setEnabled(distanceChecked);

        if (userSettings.getAnnouncePaceChange() != null) {
            paceChangeSwitch.setChecked(userSettings.getAnnouncePaceChange());
        }

        if (userSettings.getAudioPlaybackWhenDuckingEnum() != null) {
            if (userSettings.getAudioPlaybackWhenDuckingEnum().equals(Settings.AudioPlaybackWhenDuckingEnumEnum.SUSPEND)) {
                musicPlaybackSpinner.setSelection(0);
            } else {
                musicPlaybackSpinner.setSelection(1);
            }

        }

        // Installed after setSelection so that the selection events from loading are the ones
        // swallowed by firstSpinnerSelection; later user choices show a warning snackbar.
        musicPlaybackSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                // the first selection event comes from the initial setup and shows no warning
                if (!firstSpinnerSelection) {
                    Snackbar.make(view, R.string.settings_audio_musicaction_warning, Snackbar.LENGTH_LONG).show();
                } else {
                    firstSpinnerSelection = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // OFF has no case, so an OFF countdown leaves the field text as it was.
        if (userSettings.getCountdownEnum() != null) {
            switch (userSettings.getCountdownEnum()) {
                case S5:
                    countdownInput.setText("5");
                    break;
                case S10:
                    countdownInput.setText("10");
                    break;
                case S15:
                    countdownInput.setText("15");
                    break;
                case S20:
                    countdownInput.setText("20");
                    break;
                case S25:
                    countdownInput.setText("25");
                    break;
                case S30:
                    countdownInput.setText("30");
                    break;
            }
        }

        // Unlike the announcement switches, a null countdown leaves the switch and field at their
        // current state instead of turning them off.
        if (userSettings.getCountdownEnum() != null) {
            if (userSettings.getCountdownEnum().equals(Settings.CountdownEnumEnum.OFF)) {
                countdownSwitch.setChecked(false);
                countdownInput.setEnabled(false);
            } else {
                countdownSwitch.setChecked(true);
                countdownInput.setEnabled(true);
            }
        }

        // Clamps the stored volume to 0..100 before showing it, e.g. 120 shows as 100, -5 as 0,
        // and a null value as 0.
        int volume = 0;

        if (userSettings.getAnnouncementVolume() != null) {
            if (userSettings.getAnnouncementVolume() > 100) {
                volume = 100;
            } else if (userSettings.getAnnouncementVolume() < 0) {
                volume = 0;
            } else {
                volume = userSettings.getAnnouncementVolume();
            }
        }

        volumeSeekBar.setProgress(volume);

    }

    /**
     * Requires the host Activity to implement SettingsChangeListener; any other host makes the
     * cast fail and a ClassCastException is rethrown with the context in its message.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            settingsListener = (SettingsChangeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnArticleSelectedListener");
        }
    }

}
