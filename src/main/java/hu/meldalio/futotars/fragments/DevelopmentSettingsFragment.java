/*
 * Developer screen that edits sensor and location tuning values stored through SensorSettings,
 * using seek bars and one Kalman checkbox. It also has a button that shares the app log file and
 * one that opens TrainingStageActivity. A single seek-bar listener branches on view id, writes a
 * value back only for user drags, and always refreshes that bar's label. Each stored value is read
 * and applied after the listeners are attached, so the labels are filled through the same code
 * path.
 */
package hu.meldalio.futotars.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.activities.TrainingStageActivity;
import hu.meldalio.futotars.collection.model.workout.sensor.SensorSettings;
import hu.meldalio.futotars.util.AppLogger;

import java.io.File;
import java.util.ArrayList;

public class DevelopmentSettingsFragment extends Fragment
{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        final Context context = getContext();
        final View rootView = inflater.inflate(R.layout.content_development_settings, container, false);

        // Shared by every seek bar. The write is guarded by fromUser, so the programmatic
        // setProgress calls during setup only update the labels.
        SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                switch (seekBar.getId()) {
                    case R.id.locationInterval :
                        if (fromUser) {
                            // Stores progress times 1000, for example progress 5 stores 5000. The
                            // initial setProgress divides by 1000 with integer division, so a
                            // stored 5500 shows as 5.
                            SensorSettings.setLocationInterval(getContext(),
                                    1, 1000 * progress);
                        }
                        ((TextView)rootView.findViewById(R.id.locationIntervalLabel)).setText(getString(R.string.settings_dev_location, progress));
                        break;
                    case R.id.maxAcceptableAccuracy :
                        if (fromUser) {
                            // The value is stored as a float, and reading it back casts to int,
                            // which drops the fraction.
                            SensorSettings.setAccuracy(getContext(), 1, (float) progress);
                        }
                        ((TextView)rootView.findViewById(R.id.maxAcceptableAccuracyLabel)).setText(getString(R.string.settings_dev_accuracy, progress));
                        break;
                    case R.id.maxAcceptableSpeed :
                        if (fromUser) {
                            SensorSettings.setSpeed(getContext(), 1, progress);
                        }
                        ((TextView)rootView.findViewById(R.id.maxAcceptableSpeedLabel)).setText(getString(R.string.settings_dev_speed, progress));
                        break;
                    case R.id.maxAcceptableElevation :
                        if (fromUser) {
                            SensorSettings.setElevation(getContext(), 1, progress);
                        }
                        ((TextView)rootView.findViewById(R.id.maxAcceptableElevationLabel)).setText(getString(R.string.settings_dev_elevation, progress));
                        break;
                    case R.id.stepSensitivity :
                        if (fromUser) {
                            SensorSettings.setStepSensitivity(getContext(), 1, progress);
                        }
                        ((TextView)rootView.findViewById(R.id.stepSensitivityLabel)).setText(getString(R.string.settings_dev_step, progress));
                        break;
                    case R.id.kalmanSensitivity :
                        if (fromUser) {
                            SensorSettings.setKalmanSensitivity(getContext(), 1, progress);
                        }
                        ((TextView)rootView.findViewById(R.id.kalmanSensitivityLabel)).setText(getString(R.string.settings_dev_kalman_sensitivity, progress));
                        break;
                    case R.id.gpsDistanceMultiplyer :
                        if (fromUser) {
                            SensorSettings.setDistanceSensitivity(getContext(), 1, progress);
                        }
                        ((TextView)rootView.findViewById(R.id.distanceMultiplyerLabel)).setText(getString(R.string.settings_dev_distance_sensitivity, progress));
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };

        // Only the Kalman checkbox is handled, and it writes on every change.
        CheckBox.OnCheckedChangeListener checkedListener = new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch (buttonView.getId()) {
                    case R.id.cbKalmanFilter :
                        SensorSettings.setKalmanEnabled(getContext(), 1, isChecked);
                        break;
                }
            }
        };

        // The listener is attached before setProgress, so the stored value reaches the label
        // through onProgressChanged. If the value equals the bar's current progress, no callback
        // fires and the label keeps its layout text.
        SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.locationInterval);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        seekBar.setProgress(SensorSettings.getLocationInterval(context, 1) / 1000);

        seekBar = (SeekBar) rootView.findViewById(R.id.maxAcceptableAccuracy);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        seekBar.setProgress((int) SensorSettings.getAccuracy(context, 1));

        seekBar= (SeekBar) rootView.findViewById(R.id.maxAcceptableSpeed);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        seekBar.setProgress((int) SensorSettings.getSpeed(context, 1));

        seekBar = (SeekBar) rootView.findViewById(R.id.maxAcceptableElevation);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        seekBar.setProgress((int) SensorSettings.getElevation(context, 1));

        seekBar = (SeekBar) rootView.findViewById(R.id.stepSensitivity);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        seekBar.setProgress((int) SensorSettings.getStepSensitivity(context, 1));

        seekBar = (SeekBar) rootView.findViewById(R.id.kalmanSensitivity);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        seekBar.setProgress((int) SensorSettings.getKalmanSensitivity(context, 1));

        seekBar = (SeekBar) rootView.findViewById(R.id.gpsDistanceMultiplyer);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        seekBar.setProgress((int) SensorSettings.getDistanceSensitivity(context, 1));

        // setChecked calls the listener only when the stored value differs from the layout
        // default, and it then writes the same value back.
        CheckBox cbChecked = (CheckBox) rootView.findViewById(R.id.cbKalmanFilter);
        cbChecked.setOnCheckedChangeListener(checkedListener);
        cbChecked.setChecked(SensorSettings.isKalmanEnabled(context, 1));


        rootView.findViewById(R.id.sendBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logInfo("Settings->Log send");

                // SEND_MULTIPLE is used so the file can be passed as an EXTRA_STREAM list, which
                // here holds one URI.
                Intent intentShareFile = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intentShareFile.setType("text/plain");

                intentShareFile.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{"logs@example.com"});

                intentShareFile.putExtra(Intent.EXTRA_SUBJECT,
                        "Futotars Log");
                intentShareFile.putExtra(Intent.EXTRA_TEXT, "Android");

                // The log lives in the app's internal files directory, so it is shared through a
                // FileProvider content URI rather than a file path.
                File fileWithinMyDir = new File(getActivity().getApplicationContext().getFilesDir(), AppLogger.logFileName);

                // The authority must match a provider declared in the manifest, otherwise
                // getUriForFile throws IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(getActivity().getApplicationContext(),
                            "hu.meldalio.futotars.fileprovider", fileWithinMyDir);

                ArrayList<Uri> fileUris = new ArrayList<>();
                fileUris.add(uri);

                intentShareFile.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                // Lets the user pick the target app; the chooser title is empty.
                startActivity(Intent.createChooser(intentShareFile, ""));
            }
        });


        // Opens TrainingStageActivity directly, with no extras.
        rootView.findViewById(R.id.loginTest).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), TrainingStageActivity.class);
                startActivity(i);

            }
        });
        return rootView;
    }
}
