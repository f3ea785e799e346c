/*
 * Adapts a backend race to the feed item interface. Title, subtitle and date come from the race,
 * the summary is empty and the sort value is 0. A theme background is picked from the race id.
 */
package hu.meldalio.futotars.collection.model;

import android.content.Context;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.util.UiHelper;
import hu.meldalio.futotarsbackend.model.Race;

import java.util.Date;

public class RaceItem extends Race implements FeedItem {

    private static final int[] EVENT_BACKGROUNDS = {R.attr.eventFirstBg, R.attr.eventSecondBg, R.attr.eventThirdBg, R.attr.eventFourthBg, R.attr.eventFifthBg};

    private long priority;

    @Override
    public long getItemId() {
        return getId();
    }

    @Override
    public int getItemType() {
        // supported races get their own item type
        return getIsSupported() ? 8 : 4;
    }

    @Override
    public String getSummary() {
        return "";
    }

    @Override
    public Date getDate() {
        return new Date(getStartDate());
    }

    @Override
    public String getSubtitle2() {
        return getSubtitle();
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public long getSortValue() {
        return 0;
    }

    public void setPriority(long priority) {
        this.priority = priority;
    }

    public int getColor(Context context) {
        // Ids cycle through the five background attributes by remainder, so id 12 uses index 2,
        // the third. The attribute is resolved against the given context's theme.
        return UiHelper.resolveThemeResourceId(context, EVENT_BACKGROUNDS[(int) (getId() % EVENT_BACKGROUNDS.length)]);
    }

}
