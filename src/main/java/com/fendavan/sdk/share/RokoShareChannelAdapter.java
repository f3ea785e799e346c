/*
 * Backs a list view of share channels and shows one image per channel. getView reuses rows through
 * a ViewHolder kept in the view's tag. It takes the icon from a drawable set on the channel, or
 * else downloads the first URL of the channel's image group through the supplied
 * ImageDownloadManager. Channels are appended with addAll.
 */
package com.fendavan.sdk.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.base.RokoShareChannel;
import com.fendavan.sdk.http.ImageDownloadManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class RokoShareChannelAdapter extends BaseAdapter {

    private List<RokoShareChannel> mList;
    private LayoutInflater inflater;
    private ImageDownloadManager fetcher;

    public RokoShareChannelAdapter(Context context, ImageDownloadManager fetcher) {
        mList = new ArrayList<RokoShareChannel>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // The position is also used as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.channel_item, parent, false);

            holder.image = (ImageView) convertView.findViewById(R.id.share_item_id);

            convertView.setTag(holder);
        }else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        

        RokoShareChannel channel = mList.get(position);
        // Clearing first stops a recycled row from showing the previous channel's icon while a new
        // one loads, or when none is set.
        holder.image.setImageDrawable(null);
        if (channel.imageDrawable != null) {
            holder.image.setImageDrawable(channel.imageDrawable);
        } else if (channel.imageFileGroup != null && channel.imageFileGroup.files != null && channel.imageFileGroup.files.size() > 0) {
            String url = channel.imageFileGroup.getFirstUrl();
            if (url != null) {
                fetcher.loadImage(url, holder.image);                
            }
        }

        return convertView;
    }
    
    /**
     * Appends to the list; the view shows the new rows once the adapter is notified of the change.
     */
    public void addAll(Collection<RokoShareChannel> channels){
        mList.addAll(channels);
    }

    class ViewHolder{
        ImageView image;
    }
}
