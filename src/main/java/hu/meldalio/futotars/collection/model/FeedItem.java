/*
 * Common accessors that race, workout session and plan day items implement for one shared feed.
 */
package hu.meldalio.futotars.collection.model;

import java.util.Date;

public interface FeedItem {

    long getItemId();

    int getItemType();

    String getSummary();

    Date getDate();

    String getSubtitle2();

    String getTitle();

    long getSortValue();

}
