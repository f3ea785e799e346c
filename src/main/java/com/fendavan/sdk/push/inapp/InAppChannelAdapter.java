/*
 * Grid adapter for the share channels shown by InAppActivity. Each cell inflates channel_item and
 * keeps a ViewHolder in its view tag for reuse. The holder also records the bound channel, so the
 * activity's click listener can read it back from the clicked view. A cell's image comes from the
 * channel's local drawable, or else is loaded by URL through the shared image request builder.
 */
package com.fendavan.sdk.push.inapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.base.RokoShareChannel;
import com.fendavan.sdk.http.imageloader.RokoImageRequestBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class InAppChannelAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private RokoImageRequestBuilder imageRequestBuilder;
    /**
     * Items are only ever appended, and addAll does not call notifyDataSetChanged, so channels
     * must be added before the adapter is attached.
     */
    private List<RokoShareChannel> mList = new ArrayList<RokoShareChannel>();

    public InAppChannelAdapter(Context context, RokoImageRequestBuilder imageRequestBuilder) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageRequestBuilder = imageRequestBuilder;
    }

    public void addAll(Collection<RokoShareChannel> channels) {
        mList.addAll(channels);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View vi;
        if (convertView == null) {
            holder = new ViewHolder();
            vi = inflater.inflate(R.layout.channel_item, parent, false);
            holder.image = (ImageView)vi.findViewById(R.id.share_item_id);
			vi.setTag(holder);
        } else {
            vi = convertView;
            holder = (ViewHolder)convertView.getTag();
        }
	
        RokoShareChannel item = mList.get(position);
        // The channel is rebound on every call so a recycled cell's tag always points at its
        // current item.
        holder.channel = item;
        // A local drawable is preferred over a remote image. With neither, the image view is left
        // empty.
        holder.image.setImageDrawable(null);
        if(item.imageDrawable != null){
            holder.image.setImageDrawable(item.imageDrawable);
        } else if(item.imageFileGroup != null && item.imageFileGroup.files != null && item.imageFileGroup.files.size() > 0){

            String url = item.imageFileGroup.getFirstUrl();
            // The image null check covers a channel_item layout that lacks share_item_id; a null
            // URL also leaves the cell blank.
            if(url != null && holder.image != null){
                imageRequestBuilder.load(url).into(holder.image);
            }
        }
        return vi;
    }

    protected class ViewHolder {
        RokoShareChannel channel;
        ImageView image;
    }
}
