/*
 * Cursor adapter that renders each contact row as a name and a checkbox and records which contact
 * ids the user has ticked. Column indexes for DISPLAY_NAME and _ID are looked up once in the
 * constructor, and getView moves the shared cursor to the row's position before reading them.
 * Selection is kept in selectedIds keyed by contact id, not row position, so recycled row views
 * show the right state; getSelected hands that set to the dialog.
 */
package com.fendavan.sdk.referrals.invite;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.fendavan.invite_friend_module.R;

import java.util.HashSet;
import java.util.Set;

class InviteFriendsCursorAdapter extends SimpleCursorAdapter{
    private int contactIdId, nameId;
    private Set<String> selectedIds = new HashSet<String>();
    private Context context;

    public InviteFriendsCursorAdapter(Context context, Cursor cursor, String[] from, int[] to, int flags) {
        // The row layout is fixed here; from and to are passed through unchanged.
        super(context, R.layout.invite_friends_item_view, cursor, from, to, flags);
        this.context = context;

        this.nameId = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        this.contactIdId = cursor.getColumnIndex(ContactsContract.Contacts._ID);
        cursor.moveToFirst();

    }



    /**
     * Caches the row's two child views so findViewById runs only when a row view is first created.
     */
    private class ViewHolder{
        TextView friendInfo;
        CheckBox friendSelected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Must come before any read, since every row shares this one cursor.
        getCursor().moveToPosition(position);
        ViewHolder holder;
        final String contactId;
        if(convertView == null){
            convertView = newView(context, getCursor() , parent);
            holder = new ViewHolder();
            holder.friendSelected = (CheckBox)convertView.findViewById(R.id.friend_selected);
            holder.friendInfo = (TextView) convertView.findViewById(R.id.friend_info);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        holder.friendInfo.setText(String.format("%s", getCursor().getString(nameId)));
        contactId = getCursor().getString(contactIdId);
        // A recycled view may still show the previous row's tick, so the state is always reset
        // from the set.
        holder.friendSelected.setChecked(selectedIds.contains(contactId));

        // Both the checkbox and the whole row toggle selection; listeners are replaced on each
        // bind so they capture this row's contactId.
        holder.friendSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedIds.contains(contactId)){
                    selectedIds.remove(contactId);
                    // The checkbox has already toggled itself on click; this keeps it in line with
                    // the set.
                    holder.friendSelected.setChecked(false);
                }else{
                    selectedIds.add(contactId);
                    holder.friendSelected.setChecked(true);
                }
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedIds.contains(contactId)){
                    selectedIds.remove(contactId);
                    holder.friendSelected.setChecked(false);
                }else{
                    selectedIds.add(contactId);
                    holder.friendSelected.setChecked(true);
                }
            }
        });


        return convertView;
    }

    public Set<String> getSelected() {
        // Returns the live set, not a copy, so later ticks change what the caller holds.
        return selectedIds;
    }
}
