/*
 * Contract for a feed split into month windows: items by window start, items around a time, window
 * count and start by index, plus a listener that receives old/new item pairs.
 */
package hu.meldalio.futotars.collection;

import android.support.v4.util.Pair;

import hu.meldalio.futotars.collection.model.FeedItem;

import java.util.List;

public interface Timeline {

  public interface Listener {
    void onChanged(List<Pair<FeedItem, FeedItem>> pairs);
  }

  List<FeedItem> getItemsAt(long firstDay);
  List<FeedItem> getItemsAround(long month);
  int getWindowCount();
  long getWindowStart(int index);
  boolean containsTime(long time);

}
