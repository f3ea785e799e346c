/*
 * Shows a table of laps: the SummaryDistance array passed in the "laps" argument is listed in a
 * RecyclerView through LapAdapter. The header cells are restyled and given upper-cased unit
 * labels.
 */
package hu.meldalio.futotars.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.adapter.LapAdapter;
import hu.meldalio.futotars.collection.model.workout.summary.SummaryDistance;

public class TrainingLapFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_training_lap, container, false);

        // Requires a "laps" argument. The stored array is copied into a SummaryDistance[], as after
        // recreation its runtime type may be a plain Parcelable[].
        final Parcelable[] storedLaps = getArguments().getParcelableArray("laps");
        final SummaryDistance[] laps = Arrays.copyOf(storedLaps, storedLaps.length, SummaryDistance[].class);

        RecyclerView listView = (RecyclerView)view.findViewById(R.id.lapList);
        // A linear layout manager lists the laps vertically, one row per array element.
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter receives the converted array, so its elements are typed as SummaryDistance.
        listView.setAdapter(new LapAdapter(getActivity(), laps));

        // The lap-number header cell loses its background resource and is aligned to the start
        // edge. The pace, time and speed headers below take their unit strings through
        // toUpperCase, which uses the device's default locale.
        AppCompatTextView lapNo = (AppCompatTextView) view.findViewById(R.id.lapNoTV);
        lapNo.setBackgroundResource(0);
        lapNo.setGravity(Gravity.START);

        ((AppCompatTextView) view.findViewById(R.id.lapPaceTV)).setText(getText(R.string.unit_pace).toString().toUpperCase());
        ((AppCompatTextView) view.findViewById(R.id.lapTimeTV)).setText(getText(R.string.unit_time_ellapsed).toString().toUpperCase());
        ((AppCompatTextView) view.findViewById(R.id.lapSpeedTV)).setText(getText(R.string.unit_speed).toString().toUpperCase());

        return view;
    }
}
