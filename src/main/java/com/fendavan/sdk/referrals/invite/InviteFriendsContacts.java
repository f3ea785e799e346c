/*
 * Shows a full-screen dialog that lists contacts with a phone number, lets the user tick some, and
 * opens an SMS app addressed to them with a referral invite. onCreateView fills the list once
 * READ_CONTACTS is held; otherwise it requests it, and onRequestPermissionsResult retries. The
 * contacts cursor is kept in a field so onDestroyView can close it. The invite button passes the
 * adapter's selected contact ids to sendSms, which looks up their numbers, builds an smsto: URI,
 * then asks RokoLinks for a referral link and starts the SMS activity from that callback.
 */
package com.fendavan.sdk.referrals.invite;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fendavan.invite_friend_module.R;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.links.ResponseCreateLink;
import com.fendavan.sdk.links.RokoLinkType;
import com.fendavan.sdk.links.RokoLinks;
import com.fendavan.sdk.share.RokoShareChannelType;
import com.fendavan.sdk.tools.RokoTools;

import java.util.List;
import java.util.Set;

public class InviteFriendsContacts extends DialogFragment {

    public String inviteMessage;
    private View view;
    private ListView friendsList;
    private Cursor contactsCursor;
    private static List<InviteFriendsContactModel> contactList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frameless style with a theme chosen by API level: Material from Lollipop, Holo below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Material_NoActionBar);
        } else {
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_NoActionBar);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.invite_friends_layout, container, false);
        friendsList = (ListView) view.findViewById(R.id.invite_friends_list);

        // Below API 23 without the permission, no request is made and the list is left without an
        // adapter.
        if (RokoTools.hasReadContactsPermission(getActivity())) {
            setAdapterToFriendList(view, friendsList);
        } else if(Build.VERSION.SDK_INT >= 23){
            // Request code 1 is not checked on return; the callback re-tests the permission itself
            // instead.
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
        }
        return view;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Defaults to null when the key is absent, in which case the sent message holds only the
        // link.
        inviteMessage = args.getString("inviteMessage", null);
    }


    private void setAdapterToFriendList(View view, ListView friendsList){
        // Selects contacts whose HAS_PHONE_NUMBER is above 0, sorted by display name, with all
        // columns so the adapter can read _ID and DISPLAY_NAME.
        Cursor cursor = getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts.HAS_PHONE_NUMBER + " > ?", new String[]{"0"}, ContactsContract.Contacts.DISPLAY_NAME);
        contactsCursor = cursor;
        // Empty from/to arrays turn off automatic column binding; the adapter's getView fills each
        // row itself.
        final InviteFriendsCursorAdapter adapter = new InviteFriendsCursorAdapter(getActivity(), cursor, new String[]{}, new int[]{}, 0);
        friendsList.setAdapter(adapter);
        view.findViewById(R.id.invite_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss runs right after sendSms starts the link request, so the callback must
                // not depend on the fragment being attached.
                sendSms(adapter.getSelected());
                dismiss();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (RokoTools.hasReadContactsPermission(getActivity())) {
            setAdapterToFriendList(view, friendsList);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null when the list was never filled; reset to null so a later call does not close it
        // twice.
        if (contactsCursor != null) {
            contactsCursor.close();
            contactsCursor = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void sendSms(Set<String> matching) {
        // Builds one placeholder per id: for 3 ids the loop appends "?," twice, then "?" on the
        // last pass, giving "?,?,?".
        StringBuilder unknown = new StringBuilder();
        for (int i = 0; i < matching.size(); i++) {
            if (i == matching.size() - 1) {
                unknown.append("?");
                break;
            }
            unknown.append("?,");
        }

        String contactIdColumn = "contact_id";
        // For 3 ids this reads "contact_id in(?,?,?)", with the ids bound as selection arguments
        // rather than written into the SQL.
        String whereClause = contactIdColumn + " in(" + unknown + ")";



        // Phone rows are one per number, so a contact with two numbers adds both to the recipient
        // list.
        Cursor cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, whereClause,
                matching.toArray(new String[0]), null);

        // Numbers are appended with a trailing ';' each, e.g. "smsto:555;777;". This URI is used
        // on both the KitKat and pre-KitKat paths.
        final StringBuilder uriBuilder = new StringBuilder("smsto:");

        int phoneColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

        while (cursor.moveToNext()) {
            uriBuilder.append(cursor.getString(phoneColumn));
            uriBuilder.append(";");
        }
        cursor.close();

        final Intent share = new Intent(Intent.ACTION_VIEW);
        // This intent is only started on the pre-KitKat path below.
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The callback uses this captured Activity because getActivity() can return null once the
        // dismissed fragment is detached.
        final Activity activity = getActivity();


        // Requests a referral link for the SMS channel, tagged with the logged-in user's referral
        // code.
        RokoLinks.createLinkWithName(null,  RokoLinkType.REFERRAL, null, RokoShareChannelType.SMS,
                RokoAccount.getLoginUser(getActivity()).referralCode, null,  new RokoLinks.CallbackCreateLink() {
            @Override
            public void success(ResponseCreateLink responseCreateLink) {
                // Nothing is opened when the response reports no success, and failures are
                // ignored.
                if(responseCreateLink.isSuccess()) {
                    // With inviteMessage "Join me" and code "ABC" the message becomes "Join me
                    // ABC" then a newline and the link; without inviteMessage it starts with the
                    // newline.
                    String message = "";
                    if(inviteMessage != null) {
                        message = inviteMessage + " " + RokoAccount.getLoginUser(activity).referralCode;
                    }
                    if(responseCreateLink.data != null) {
                        message += "\n" + responseCreateLink.data.link;
                    }

                    // From KitKat the default SMS app is targeted with ACTION_SENDTO, which carries
                    // the text and the recipient numbers.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(activity);


                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                        sendIntent.setData(Uri.parse(uriBuilder.toString()));
                        sendIntent.putExtra("sms_body", message);
                        // The text goes under both "sms_body" and EXTRA_TEXT so SMS apps reading
                        // either key receive it.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, message);

                        if (defaultSmsPackageName != null)// Can be null in case that there is no default, then the user would be able to choose  any app that support this intent.
                        {
                            sendIntent.setPackage(defaultSmsPackageName);
                        }

                        activity.startActivity(sendIntent);
                    }else{
                        // Before KitKat an ACTION_VIEW on the smsto: URI carries the body only as
                        // "sms_body".
                        share.putExtra("sms_body", message);
                        share.setData(Uri.parse(uriBuilder.toString()));
                        activity.startActivity(share);
                    }

                }
            }

            @Override
            public void failure(String error) {

            }
        });


    }
}
