/*
 * Shows a referral invite dialog whose texts, fonts, colours and close control come from an invite
 * scheme. If no scheme is held yet, onCreateView fetches it with an HTTP GET on the configured API
 * URL plus the invite settings path. The response is parsed, stored in referralsScheme, and
 * applied on the UI thread through setReferralsScheme. The invite button opens
 * InviteFriendsContacts, passing along the scheme's SMS text when there is one, and the share
 * button opens InviteFriendsShare; both dismiss this dialog first. Showing is gated twice: the
 * static show rejects anonymous accounts, and the overridden show also requires the logged-in user
 * to have a referral code.
 */
package com.fendavan.sdk.referrals.invite;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.http.ImageDownloadManager;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.json.Json;
import com.fendavan.sdk.tools.RokoColorUtils;

import java.io.Serializable;

public class RokoInviteFriends extends DialogFragment {
    private static final String INVITE_PAGE_SETTINGS = "/referrals/settings/invite";
    /**
     * Created in onCreate, before onCreateView can call setReferralsScheme, which uses it to load
     * the close-button image.
     */
    private ImageDownloadManager fetcher;

    TextView closeText;
    TextView headlineText;
    TextView bannerText;
    Button shareButton;
    Button inviteButton;
    ImageButton closeButton;
    View view;

    /**
     * Stays null until the settings request succeeds and stores the parsed data here, so a later
     * onCreateView on the same instance applies it without fetching again; the invite button also
     * reads its SMS text.
     */
    private InviteFriendsScheme referralsScheme;

    /**
     * Shared by the close image button and the close text, so whichever of the two the scheme
     * makes visible simply dismisses the dialog.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RokoInviteFriends.this.dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame and a translucent theme, so the inflated layout and the scheme's background
        // colour supply all of the dialog's visuals.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
        fetcher = new ImageDownloadManager(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.referrals_layout, container);
        closeButton = (ImageButton) view.findViewById(R.id.close_image_button);
        closeText = (TextView) view.findViewById(R.id.close_text);
        bannerText = (TextView) view.findViewById(R.id.banner_text);
        headlineText = (TextView) view.findViewById(R.id.headline_text);
        inviteButton = (Button) view.findViewById(R.id.invite_button);
        shareButton = (Button) view.findViewById(R.id.share_button);

        //add event listeners
        closeButton.setOnClickListener(onClick);
        closeText.setOnClickListener(onClick);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RokoInviteFriends.this.dismiss();
                InviteFriendsContacts dialogFragment = new InviteFriendsContacts();
                // Arguments are set only when the whole chain down to smsText is non-null;
                // otherwise the contacts dialog is shown with no arguments at all.
                if (referralsScheme != null && referralsScheme.inviteMessage != null && referralsScheme.inviteMessage.smsText != null) {
                    Bundle arg = new Bundle();
                    arg.putString("inviteMessage", referralsScheme.inviteMessage.smsText);
                    dialogFragment.setArguments(arg);
                }
                dialogFragment.show(RokoInviteFriends.this.getActivity().getFragmentManager(), "roko_referrals_share");
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RokoInviteFriends.this.dismiss();
                InviteFriendsShare.show(RokoInviteFriends.this.getActivity());
            }
        });

        // The view can only be styled after the scheme has arrived, so a missing scheme triggers a
        // fetch and a held one is applied at once.
        if (referralsScheme == null) {
            loadInviteSchemeFromPortal(new InviteSchemeCallback() {
                @Override
                public void success(final InviteFriendsScheme referralsScheme) {
                    // The views are touched only on the UI thread. The null check skips the update
                    // when the fragment is no longer attached to an activity by the time the
                    // response arrives.
                    if (RokoInviteFriends.this.getActivity() != null) {
                        RokoInviteFriends.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setReferralsScheme(referralsScheme);
                            }
                        });
                    }
                }
            });
        } else {
            setReferralsScheme(referralsScheme);
        }

        return view;
    }

    protected interface InviteSchemeCallback {
        void success(InviteFriendsScheme scheme);
    }

    protected void loadInviteSchemeFromPortal(final InviteSchemeCallback callback) {
        // On failure only the status code is logged and the callback is never called, so
        // setReferralsScheme does not run and the view keeps its inflated state.
        RokoHttp.GET(RokoMobi.getSettings().apiUrl + INVITE_PAGE_SETTINGS, null, new ResponseCallback() {
            @Override
            public void success(Response response) {
                Log.i("loadInviteSchemeFromPortal", "success: " + response.body);
                ReferralsInviteSettingsWithApiStatus stored = Json.parse(response.body, ReferralsInviteSettingsWithApiStatus.class);
                // The field is written before the callback runs, so the scheme is kept even when
                // the UI update is skipped because the fragment is detached.
                referralsScheme = stored.data;
                callback.success(referralsScheme);
            }

            @Override
            public void failure(Response response) {
                Log.i("loadInviteSchemeFromPortal", "failure: " + response.code);
            }
        });
    }

    /**
     * Mirrors the response envelope: the scheme sits under data next to an API status code, which
     * nothing here reads.
     */
    static class ReferralsInviteSettingsWithApiStatus implements Serializable {
        public InviteFriendsScheme data;
        public String apiStatusCode;
    }

    /**
     * A null scheme skips all styling, but the root view is still made visible at the end. With
     * the close button enabled, text mode hides the image button and styles the text; otherwise it
     * hides the text and loads the first URL of the image file group into the button.
     */
    protected void setReferralsScheme(InviteFriendsScheme scheme) {
        if (scheme != null) {
            if (scheme.backgroundColor != null) {
                view.setBackgroundColor(RokoColorUtils.getColor(scheme.backgroundColor));
            }
            if (scheme.actionButtons.closeButtonEnabled) {
                if (scheme.actionButtons.useTextForCloseButton) {
                    closeButton.setVisibility(View.GONE);
                    closeText.setVisibility(View.VISIBLE);
                    closeText.setText(scheme.actionButtons.closeButtonText);
                    closeText.setTextSize(scheme.actionButtons.closeButtonTextFont.size);
                    closeText.setTextColor(RokoColorUtils.getColor(scheme.actionButtons.closeButtonTextFont.color));
                } else {
                    closeText.setVisibility(View.GONE);
                    closeButton.setVisibility(View.VISIBLE);
                    fetcher.loadImage(scheme.actionButtons.closeButtonImageFileGroup.getFirstUrl(), closeButton);
                }
            }

            //set Banner
            bannerText.setText(scheme.navigation.bannerText);
            bannerText.setTextSize(scheme.navigation.bannerTextFont.size);
            bannerText.setTextColor(RokoColorUtils.getColor(scheme.navigation.bannerTextFont.color));

            //set Headline
            headlineText.setText(scheme.headline.headlineText);
            headlineText.setTextSize(scheme.headline.headlineTextFont.size);
            headlineText.setTextColor(RokoColorUtils.getColor(scheme.headline.headlineTextFont.color));

            //set Invite Button
            inviteButton.setText(scheme.actionButtons.inviteButtonText);
            inviteButton.setBackgroundColor(RokoColorUtils.getColor(scheme.actionButtons.inviteButtonColor));
            inviteButton.setTextSize(scheme.actionButtons.inviteButtonTextFont.size);
            inviteButton.setTextColor(RokoColorUtils.getColor(scheme.actionButtons.inviteButtonTextFont.color));

            //set Share Button
            if (scheme.actionButtons.shareButtonEnabled) {
                shareButton.setText(scheme.actionButtons.shareButtonText);
                shareButton.setBackgroundColor(RokoColorUtils.getColor(scheme.actionButtons.shareButtonColor));
                shareButton.setTextSize(scheme.actionButtons.shareButtonTextFont.size);
                shareButton.setTextColor(RokoColorUtils.getColor(scheme.actionButtons.shareButtonTextFont.color));
                shareButton.setVisibility(View.VISIBLE);
            }
        }
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Entry point for callers. Anonymous accounts only get an error log and no dialog is created.
     */
    public static void show(Activity activity) {
        if (!RokoAccount.anonymous()) {
            RokoInviteFriends dialogFragment = new RokoInviteFriends();
            dialogFragment.show(activity.getFragmentManager(), "roko_referrals_invite");
        } else {
            Log.e("RokoInviteFriends.show", "current user is anonymous");
        }
    }

    /**
     * Every show goes through this check, including the static helper. For example, a logged-in
     * user whose referralCode is null gets an info log under the given tag, and nothing is
     * displayed.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        if (RokoAccount.getLoginUser(RokoMobi.getInstance().getApplicationContext()).referralCode != null) {
            super.show(manager, tag);
        } else {
            Log.i(tag, "current user doesn't have referral code");
        }
    }
}
