/*
 * Feeds the share dialog's channel grid with one icon cell per channel, filled once through
 * addAll. Cells are recycled through a ViewHolder tag. Each icon comes from the channel's
 * in-memory drawable, or is downloaded through the ImageDownloadManager shared with the dialog.
 */
package com.fendavan.sdk.referrals.invite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.base.RokoReferralsChannel;
import com.fendavan.sdk.http.ImageDownloadManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class InviteFriendsShareChannelAdapter extends BaseAdapter {

    private List<RokoReferralsChannel> mList;
    private LayoutInflater inflater;
    private ImageDownloadManager fetcher;

    public InviteFriendsShareChannelAdapter(ImageDownloadManager fetcher){
        mList = new ArrayList<RokoReferralsChannel>();
        inflater = (LayoutInflater)RokoMobi.getInstance().getApplicationContext().getSystemService ( Context.LAYOUT_INFLATER_SERVICE );
        this.fetcher = fetcher;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id is stable only while the list does not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        if (v == null){
            holder = new ViewHolder();
            v = inflater.inflate(R.layout.channel_item_referrals, parent, false);
            holder.image = (ImageView)v.findViewById(R.id.referrals_item_id);
            v.setTag(holder);
        } else {
            // Every recycled view was inflated above, so its tag is always a ViewHolder.
            holder = (ViewHolder)convertView.getTag();
        }
        RokoReferralsChannel item = mList.get(position);
        // Clears a recycled cell's old icon, so it does not linger while the new image downloads
        // or when the channel has no image.
        holder.image.setImageDrawable(null);
        // An in-memory drawable takes precedence over downloading the first URL of the channel's
        // file group.
        if (item.imageDrawable != null) {
            holder.image.setImageDrawable(item.imageDrawable);
        } else if (item.imageFileGroup != null && item.imageFileGroup.files != null && item.imageFileGroup.files.size() > 0){
            String url = item.imageFileGroup.getFirstUrl();
            if (url != null) {
                fetcher.loadImage(url, holder.image);
            }
        }
        return v;
    }

    class ViewHolder {
        ImageView image;
    }

    /**
     * Appends to the list; the dialog fills it before setting it on the grid.
     */
    public void addAll (Collection<RokoReferralsChannel> channels){
        mList.addAll(channels);
    }
}
