/*
 * Shows the details of a single race, loaded by the id that newInstance stores in the fragment
 * arguments. onCreateView fetches the race from the workout DAO and fills the type icon and tint,
 * the background, the title, the subtitle, the start and end date-times, and any description and
 * details. It also wires the info view to open the race's web link. If no race is found for the
 * id, the host activity is finished and the unfilled view is returned.
 */
package hu.meldalio.futotars.fragments;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.model.RaceItem;
import hu.meldalio.futotars.util.AnalyticsTracker;
import hu.meldalio.futotars.util.FormatUtils;
import hu.meldalio.futotars.util.TrainingCalendarUtils;

import java.util.Map;

/**
 * Fragment, which contains a specific raceItem's elements
 */
public class RaceFragment extends Fragment {


    /**
     * The id is stored under the "race" key, which onCreateView reads back.
     */
    public static RaceFragment newInstance(long id) {

        RaceFragment fragment = new RaceFragment();
        Bundle args = new Bundle();
        args.putLong("race", id);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.content_race, container, false);

        // Both maps are keyed by the race item type and supply its icon and tint.
        final Map<Integer, Integer> icons = TrainingCalendarUtils.getDayIcons();
        final Map<Integer, ColorStateList> colors = TrainingCalendarUtils.getDayColors(getActivity());

        final RaceItem race = DataManager.getInstance().getWorkoutDao().getRace(getArguments().getLong("race"));
        // Closes the whole host activity rather than only this fragment, but still returns the
        // inflated view so the framework gets a non-null view.
        if (race == null) {
            getActivity().finish();
            return view;
        }

        AppCompatImageView sportIcon = view.findViewById(R.id.icon);
        sportIcon.setSupportBackgroundTintList(colors.get(race.getItemType()));
        sportIcon.setImageResource(icons.get(race.getItemType()));
        ImageView imageBg = view.findViewById(R.id.bg);
        imageBg.setImageResource(race.getColor(getActivity()));

        TextView name = view.findViewById(R.id.title);
        name.setText(race.getName());

        TextView subtitle = view.findViewById(R.id.subtitle);
        subtitle.setText(race.getSubtitle());

        TextView startDate = view.findViewById(R.id.start);
        startDate.setText(FormatUtils.getDateTimeFormat().format(race.getStartDate()));

        TextView endDate = view.findViewById(R.id.end);
        endDate.setText(FormatUtils.getDateTimeFormat().format(race.getEndDate()));

        // When the text is null, the view keeps whatever text its layout defines.
        if(race.getHighlightedDescription()!=null) {
            TextView descriptionHightlitedTV = view.findViewById(R.id.description);
            descriptionHightlitedTV.setText(race.getHighlightedDescription());
        }

        if(race.getDetails()!=null) {
            TextView detailsTV = view.findViewById(R.id.details);
            detailsTV.setText(race.getDetails());
        }

        // The click handler is attached only for a non-empty link; otherwise the info view has no
        // listener. On a click, the link is logged to analytics and then opened with ACTION_VIEW.
        if (!TextUtils.isEmpty(race.getLink())) {
            view.findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().trackEventWithLabel("link", "open", race.getLink());
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(race.getLink())));
                }
            });
        }

        return view;
    }
}
