/*
 * A card that displays one race item: its type icon and tint, name, subtitle, start time,
 * description, a background image and an info label. setRace fills every view from the item each
 * time it is called. The icon and tint tables are static, loaded once and shared by all cards.
 */
package hu.meldalio.futotars.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.activities.BaseActivity;
import hu.meldalio.futotars.activities.RaceActivity;
import hu.meldalio.futotars.collection.model.RaceItem;
import hu.meldalio.futotars.util.FormatUtils;
import hu.meldalio.futotars.util.TrainingCalendarUtils;
import hu.meldalio.futotars.util.UiHelper;

import java.util.Map;

public class RaceCardView extends CardView {

    private static Map<Integer, Integer> raceIcons;
    private static Map<Integer, ColorStateList> raceTints;
    Context context;

    public RaceCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        View.inflate(context, R.layout.widget_race_card_view, this);
        // Both tables are keyed by item type and are kept for the life of the process once filled.
        if (raceIcons == null) {
            raceIcons = TrainingCalendarUtils.getDayIcons();
        }
        if (raceTints == null) {
            raceTints = TrainingCalendarUtils.getDayColors(this.context);
        }
    }

    public void setRace(final RaceItem item) {

        AppCompatImageView icon = (AppCompatImageView) findViewById(R.id.icon);
        icon.setSupportBackgroundTintList(raceTints.get(item.getItemType()));
        // The icon map's Integer value is unboxed here, so every item type passed in must have an
        // entry.
        icon.setImageResource(raceIcons.get(item.getItemType()));

        // The title and info ids come from com.fendavan.sdk's R class, so the inflated layout must
        // use those ids.
        TextView name = (TextView) findViewById(com.fendavan.sdk.R.id.title);
        name.setText(item.getName());

        name = (TextView) findViewById(R.id.subtitle);
        name.setText(item.getSubtitle());

        name = (TextView) findViewById(R.id.start);
        // The start date is shown in the shared date-time format from FormatUtils.
        name.setText(FormatUtils.getDateTimeFormat().format(item.getStartDate()));

        name = (TextView) findViewById(R.id.description);
        name.setText(item.getHighlightedDescription());

        ImageView bg = (ImageView) findViewById(R.id.bg);
        bg.setImageResource(item.getColor(context));

        TextView info = (TextView) findViewById(com.fendavan.sdk.R.id.info);
        // Supported items get accent colours on the info label; for other items the label keeps
        // its current colours.
        if (item.getIsSupported()) {
            info.setTextColor(UiHelper.resolveThemeColor(context, R.attr.textAccent));
            info.setBackgroundColor(UiHelper.resolveThemeColor(context, com.fendavan.sdk.R.attr.colorAccent));
        }

        // The info label opens the race screen only when the item has a link, and it passes just
        // the item id under the "race" key.
        if (!TextUtils.isEmpty(item.getLink())) {
            info.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putLong("race", item.getItemId());
                    BaseActivity.launchActivity(context, RaceActivity.class, args);
                }
            });
        }
    }
}
