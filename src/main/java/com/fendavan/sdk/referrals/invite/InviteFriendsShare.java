/*
 * Shows a full-screen dialog where the logged-in user shares a referral invite by email, SMS,
 * Facebook or Twitter, or copies their referral code. If no share scheme has been assigned,
 * onCreateView fetches one from the settings endpoint and applies it on the UI thread.
 * setShareScheme then styles the prompt, preview, close and done controls and fills a one-row
 * channel grid. Tapping a channel maps it to InviteFriendsShareChannelType; send hands it to a
 * per-channel sender and the dialog dismisses. Each sender requests a referral link, builds the
 * message in the link callback, starts the share intent and passes an action that logs a share
 * event.
 */
package com.fendavan.sdk.referrals.invite;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendavan.sdk.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.base.Navigation;
import com.fendavan.sdk.base.Preview;
import com.fendavan.sdk.base.RokoReferralsChannel;
import com.fendavan.sdk.http.ImageDownloadManager;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.json.Json;
import com.fendavan.sdk.links.ResponseCreateLink;
import com.fendavan.sdk.links.RokoLinkType;
import com.fendavan.sdk.links.RokoLinks;
import com.fendavan.sdk.referrals.RokoReferrals;
import com.fendavan.sdk.share.RokoShareAction;
import com.fendavan.sdk.share.RokoShareChannelType;
import com.fendavan.sdk.tools.RokoColorUtils;
import com.fendavan.sdk.tools.RokoIntentUtil;
import com.fendavan.sdk.tools.RokoTools;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InviteFriendsShare extends DialogFragment {
    /**
     * Used by addLink: when non-empty, it is appended after the created link in every link-based
     * message.
     */
    public String contentURL;
    public RokoReferrals referralsManager;
    /**
     * Extra message text. When non-empty, it is inserted after the scheme's body text and followed
     * by a newline in each link-based channel's message.
     */
    public String text;
    public String displayMessage;
    public Bitmap backgroundImage;
    public InviteFriendsScheme inviteFriendsScheme;
    /**
     * Attached as the email stream. It is put after the preview file under the same extra key, so
     * it replaces that attachment.
     */
    public Uri image;

    /**
     * If this is still null when onCreateView runs, loadShareSchemeFromPortal fetches it and
     * stores it here. send and the email, Facebook and Twitter senders read it, so it must be set
     * before any of them runs.
     */
    public InviteFriendsShareScheme referralsShareScheme;
    protected boolean shouldLoadSchemeFromPortal = false;

    protected View view;
    protected ImageButton mClose;
    protected ImageButton mCancelImg;
    protected TextView mCloseTxt;
    protected Button mCancel;
    protected LinearLayout mBackground;
    protected TextView mPrompt;
    protected ImageView mMessageViewthumbnail;
    protected TextView mMessageViewText;
    protected LinearLayout mDoneLayout;

    protected GridView mChannelGridView;
    private InviteFriendsShareChannelAdapter adapter;

    /**
     * Shared with the channel adapter, so grid icons and button images load through one
     * downloader.
     */
    private ImageDownloadManager fetcher;

    /**
     * This is the application context, not the hosting activity. Intents, resources and the
     * clipboard therefore stay usable from the link callbacks after the dialog is dismissed.
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The frameless translucent style makes the inflated layout the whole dialog, with no
        // system title bar.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
        fetcher = new ImageDownloadManager(3);
        context = RokoMobi.getInstance().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.referrals_share_layout, null);

        mClose = (ImageButton)view.findViewById(R.id.share_close);
        mCloseTxt = (TextView)view.findViewById(R.id.share_close_text);
        mDoneLayout = (LinearLayout)view.findViewById(R.id.share_cancel_layout);
        mCancel = (Button)view.findViewById(R.id.share_cancel);
        mCancelImg = (ImageButton)view.findViewById(R.id.share_cancel_img);
        mBackground = (LinearLayout)view.findViewById(R.id.share_bg);
        mMessageViewthumbnail = (ImageView)view.findViewById(R.id.message_view_thumbnail);
        mMessageViewText = (TextView)view.findViewById(R.id.message_view_text);
        mPrompt = (TextView)view.findViewById(R.id.prompt_view_text);
        mChannelGridView = (GridView)view.findViewById(R.id.share_channel);

        // All four close and cancel controls share one listener, which only dismisses the dialog.
        mClose.setOnClickListener(onClick);
        mCancel.setOnClickListener(onClick);
        mCancelImg.setOnClickListener(onClick);
        mCloseTxt.setOnClickListener(onClick);

        // A preset scheme is applied right away. Otherwise the view is returned unstyled, and the
        // scheme is applied when the request completes.
        if (referralsShareScheme == null) {
            loadShareSchemeFromPortal(new ShareSchemeCallback() {
                @Override
                public void success(final InviteFriendsShareScheme shareScheme) {
                    // The response can arrive after the fragment has detached. In that case the
                    // fetched scheme is stored but never applied to this view.
                    if (getActivity() != null) {
                        // setShareScheme touches views, so it is posted to the UI thread because
                        // the HTTP callback may not run there.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setShareScheme(shareScheme);
                            }
                        });
                    }
                }
            });
        } else {
            setShareScheme(referralsShareScheme);
        }

        return view;
    }

    /**
     * Fetches the share settings JSON, unwraps its data member into referralsShareScheme and
     * passes it to the callback. On failure it only logs the status code and never calls the
     * callback, so setShareScheme never runs and the dialog keeps its inflated defaults.
     */
    void loadShareSchemeFromPortal(final ShareSchemeCallback callback) {
        RokoHttp.GET(RokoMobi.getSettings().apiUrl + SHARE_PAGE_SETTINGS, null, new ResponseCallback() {
            @Override
            public void success(Response response) {
                Log.i("loadShareSchemeFromPortal", "success: " + response.body);
                ReferralsShareSettingsWithApiStatus result = Json.parse(response.body, ReferralsShareSettingsWithApiStatus.class);
                // Stored before the callback runs, so send can use it even when applying it to the
                // view is skipped.
                referralsShareScheme = result.data;

                callback.success(referralsShareScheme);
            }

            @Override
            public void failure(Response response) {
                Log.i("loadShareSchemeFromPortal", "failure: " + response.code);
            }
        });
    }

    /**
     * Applies a scheme to the views bound in onCreateView and must run on the UI thread. A null
     * scheme skips all styling but still makes the background visible.
     */
    protected void setShareScheme(InviteFriendsShareScheme scheme) {
        if (scheme != null) {
            if (scheme.backgroundColor != null) {
                mBackground.setBackgroundColor(RokoColorUtils.getColor(scheme.backgroundColor));
            }
            Preview preview = scheme.preview;
            if (preview != null) {
                // set prompt
                mPrompt.setText(preview.promptText);
                // Sizes are given in scaled pixels, so they follow the user's system text-size
                // setting.
                if (preview.promptTextFont != null) {
                    mPrompt.setTextSize(TypedValue.COMPLEX_UNIT_SP, preview.promptTextFont.size);
                    mPrompt.setTextColor(RokoColorUtils.getColor(preview.promptTextFont.color));
                }
                // set message
                mMessageViewText.setText(preview.staticText);
                if (preview.staticTextFont != null) {
                    mMessageViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, preview.staticTextFont.size);
                    mMessageViewText.setTextColor(RokoColorUtils.getColor(preview.staticTextFont.color));
                }
                // set image
                if (preview.useStaticMode && preview.staticImageFileGroup != null &&
                        preview.staticImageFileGroup.files != null && preview.staticImageFileGroup.files.size() > 0) {
                    mMessageViewthumbnail.setVisibility(View.VISIBLE);
                    fetcher.loadImage(preview.staticImageFileGroup.getFirstUrl(), mMessageViewthumbnail);
                } else if (preview.previewUri != null) {
                    mMessageViewthumbnail.setVisibility(View.VISIBLE);
                    mMessageViewthumbnail.setImageBitmap(RokoTools.createImageThumb(preview.previewUri, 240, 400, context));
                }
            }

            Navigation navigation = scheme.navigation;
            if (navigation != null){
                // set close button
                if (navigation.closeButtonEnabled) {
                    if (navigation.useTextForCloseButton) {
                        mClose.setVisibility(View.GONE);
                        mCloseTxt.setVisibility(View.VISIBLE);
                        mCloseTxt.setText(navigation.closeButtonText);
                        mCloseTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, navigation.closeButtonTextFont.size);
                        mCloseTxt.setTextColor(RokoColorUtils.getColor(navigation.closeButtonTextFont.color));
                    } else {
                        mClose.setVisibility(View.VISIBLE);
                        mCloseTxt.setVisibility(View.GONE);
                        if (navigation.closeButtonDrawable != null) {
                            // A drawable set in code wins over downloading the first URL of the
                            // file group.
                            mClose.setImageDrawable(navigation.closeButtonDrawable);
                        } else {
                            fetcher.loadImage(navigation.closeButtonImageFileGroup.getFirstUrl(), mClose);
                        }
                    }
                } else {
                    mClose.setVisibility(View.GONE);
                    mCloseTxt.setVisibility(View.GONE);
                }

                // set Cancel button
                if (navigation.doneButtonEnabled){
                    mDoneLayout.setVisibility(View.VISIBLE);
                    if (navigation.useTextForDoneButton) {
                        mCancelImg.setVisibility(View.GONE);
                        mCancel.setVisibility(View.VISIBLE);
                        mCancel.setText(navigation.doneButtonText);
                        mCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, navigation.doneButtonTextFont.size);
                        mCancel.setTextColor(RokoColorUtils.getColor(navigation.doneButtonTextFont.color));
                    } else {
                        mCancel.setVisibility(View.GONE);
                        mCancelImg.setVisibility(View.VISIBLE);
                        fetcher.loadImage(navigation.doneButtonImageFileGroup.getFirstUrl(), mCancelImg);
                    }
                } else {
                    mDoneLayout.setVisibility(View.GONE);
                }
            }

            List<RokoReferralsChannel> enabledChannels = scheme.getEnabledChannels();

            // With no enabled channels, the grid gets no adapter and shows no items.
            if (enabledChannels != null && enabledChannels.size() > 0){
                adapter = new InviteFriendsShareChannelAdapter(fetcher);
                adapter.addAll(enabledChannels);
                mChannelGridView.setAdapter(adapter);
                mChannelGridView.setOnItemClickListener(new RokoReferralsChannelItemClickListener());
                // One column per channel puts every channel in a single row; for example, four
                // enabled channels give four columns.
                mChannelGridView.setNumColumns(adapter.getCount());
            }
        }

        // This runs even for a null scheme, so the background appears whenever this method
        // finishes.
        mBackground.setVisibility(View.VISIBLE);
    }

    private View.OnClickListener onClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * A fresh instance has no scheme, so showing the dialog this way always triggers the settings
     * request.
     */
    public static void show(Activity activity) {
        new InviteFriendsShare().show(activity.getFragmentManager(), "roko_referrals_share");
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    /**
     * Returns null when the channel's type string matches no enum constant, and send then ignores
     * it.
     */
    private InviteFriendsShareChannelType getChannelType(RokoReferralsChannel channel){
        String channelTypeAsString = channel.channelType;
        return InviteFriendsShareChannelType.getByString(channelTypeAsString);
    }

    /**
     * Requires referralsShareScheme to be loaded. A null channel is ignored. COPY needs no scheme
     * channel and copies only the referral code.
     */
    public void send (InviteFriendsShareChannelType channel){
        if (channel == null) {
            return;
        }
        // The lookup uses the channel's type string; for example, SMS looks up "sms". Every
        // channel except COPY needs a matching channel in the scheme, because the senders read its
        // texts without null checks.
        RokoReferralsChannel rokoChannel = referralsShareScheme.getChannel(channel.getTypeAsString());

        switch (channel){
            case EMAIL: {
                sendMail(rokoChannel);
                break;
            }

            case COPY: {
                copyToClipboard();
                break;
            }

            case FACEBOOK: {
                sendFacebook(rokoChannel);
                break;
            }

            case SMS: {
                sendSMS(rokoChannel);
                break;
            }

            case TWITTER: {
                sendTwitter(rokoChannel);
                break;
            }
        }
    }

    /**
     * Creates a referral link for the logged-in user's referral code on the email channel. If the
     * request fails or the response is unsuccessful, nothing else happens.
     */
    private void sendMail(final RokoReferralsChannel rokoChannel) {
        RokoLinks.CallbackCreateLink callbackCreateLink = new RokoLinks.CallbackCreateLink() {
            @Override
            public void success(final ResponseCreateLink response) {
                if (response.isSuccess()) {

                    final Intent emailIntent = new Intent();
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, rokoChannel.subjectText);
                    // The message is built in this order: header plus newline, HTML-rendered body,
                    // extra text plus newline, the created link, addLink's wrapping, a newline,
                    // then the footer plus newline.
                    CharSequence emailText = "";
                    if (rokoChannel.headerText != null){
                        emailText = TextUtils.concat(emailText, rokoChannel.headerText + "\n");
                    }
                    if (rokoChannel.bodyText != null){
                        emailText = TextUtils.concat(emailText, Html.fromHtml(rokoChannel.bodyText));
                    }
                    if (!TextUtils.isEmpty(text)) {
                        emailText = TextUtils.concat(emailText, text, "\n");
                    }
                    if (response.data != null) {
                        emailText = emailText + response.data.link;
                    }
                    emailText = TextUtils.concat(addLink(emailText, getChannelType(rokoChannel)), "\n");
                    if (rokoChannel.footerText != null) {
                        emailText = TextUtils.concat(emailText, rokoChannel.footerText + "\n");
                    }
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
                    if (referralsShareScheme.preview != null && referralsShareScheme.preview.fileUri != null){
                        emailIntent.putExtra(Intent.EXTRA_STREAM, referralsShareScheme.preview.fileUri);
                    }

                    if (image != null){
                        // Putting this after the preview file makes an explicit image replace the
                        // scheme's attachment.
                        emailIntent.putExtra(Intent.EXTRA_STREAM, image);
                    }

                    String title = context.getResources().getString(R.string.sendMailTitle);
                    RokoIntentUtil.shareViaEmail(context, title, emailIntent, new RokoShareAction() {
                        @Override
                        public void doAction() {
                            // Logs the share against the objectId of the link created above.
                            shareCompleteForChannel(getChannelType(rokoChannel), response.data.objectId);
                        }
                    });
                }
            }

            @Override
            public void failure(String error) {}
        };

        // Link creation is asynchronous. The message is built only in the callback above because
        // it must contain the returned link.
        RokoLinks.createLinkWithName(null, RokoLinkType.REFERRAL, null, RokoShareChannelType.EMAIL, RokoAccount.getLoginUser(context).referralCode, null, callbackCreateLink);
    }

    /**
     * Follows the same flow as email, but the header and body are plain text, each followed by a
     * newline. For example, header "Hi", body "Join", no extra text, link "L" and contentURL "U"
     * give "\nHi\nJoin\nLU\n".
     */
    private void sendSMS(final RokoReferralsChannel channel) {
        RokoLinks.CallbackCreateLink callbackCreateLink = new RokoLinks.CallbackCreateLink() {
            @Override
            public void success(final ResponseCreateLink response) {
                if (response.isSuccess()) {
                    final Intent smsIntent = new Intent();
                    smsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    CharSequence smsBody = "";
                    if (channel.headerText != null){
                        smsBody = smsBody + channel.headerText + "\n";
                    }
                    if (channel.bodyText != null){
                        smsBody = smsBody + channel.bodyText + "\n";
                    }
                    if (!TextUtils.isEmpty(text)) {
                        smsBody = TextUtils.concat(smsBody, text, "\n");
                    }
                    if (response.data != null) {
                        smsBody = smsBody + response.data.link;
                    }
                    smsBody = addLink(smsBody, getChannelType(channel));

                    smsIntent.putExtra(android.content.Intent.EXTRA_TEXT, smsBody);
                    // The message goes under EXTRA_TEXT and also under the "sms_body" key used by
                    // messaging apps, with an empty "subject".
                    smsIntent.putExtra("sms_body", smsBody);
                    smsIntent.putExtra("subject", "");

                    String title = "Share on SMS";
                    RokoIntentUtil.shareViaSms(context, title, smsIntent, new RokoShareAction() {
                        @Override
                        public void doAction() {
                            shareCompleteForChannel(getChannelType(channel), response.data.objectId);
                        }
                    });
                }
            }

            @Override
            public void failure(String error) {}
        };

        RokoLinks.createLinkWithName(null, RokoLinkType.REFERRAL, null, RokoShareChannelType.SMS, RokoAccount.getLoginUser(context).referralCode, null, callbackCreateLink);
    }

    private void sendFacebook(final RokoReferralsChannel channel) {
        RokoLinks.CallbackCreateLink callbackCreateLink = new RokoLinks.CallbackCreateLink() {
            @Override
            public void success(final ResponseCreateLink response) {
                if (response.isSuccess()) {
                    final Intent facebookIntent = new Intent();
                    facebookIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    String mimeType = "text/plain";
                    if (referralsShareScheme.preview != null && referralsShareScheme.preview.fileUri != null){
                        facebookIntent.putExtra(Intent.EXTRA_STREAM, referralsShareScheme.preview.fileUri);
                        mimeType = "image/*";
                    } else {
                        CharSequence text;
                        if (channel.bodyText == null){
                            text = "";
                        } else {
                            text = new String(channel.bodyText);
                        }
                        // The qualified name is needed because the local variable text shadows the
                        // field.
                        if (!TextUtils.isEmpty(InviteFriendsShare.this.text)){
                            text = TextUtils.concat(text, InviteFriendsShare.this.text, "\n");
                        }
                        if (response.data != null) {
                            text = text + response.data.link;
                        }
                        text = addLink(text, getChannelType(channel));
                        facebookIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }

                    String title = context.getResources().getString(R.string.sendFaceBookTitle);
                    RokoIntentUtil.shareViaFaceBook(context, title, facebookIntent, mimeType, new RokoShareAction() {
                        @Override
                        public void doAction() {
                            shareCompleteForChannel(getChannelType(channel), response.data.objectId);
                        }
                    });
                }
            }

            @Override
            public void failure(String error) {}
        };

        RokoLinks.createLinkWithName(null, RokoLinkType.REFERRAL, null, RokoShareChannelType.FACEBOOK, RokoAccount.getLoginUser(context).referralCode, null, callbackCreateLink);
    }

    /**
     * The body text is also set as the subject. The message is the body plus a newline, the extra
     * text, the link and addLink's content URL. The preview file is attached as a stream when
     * present.
     */
    private void sendTwitter(final RokoReferralsChannel channel) {
        RokoLinks.CallbackCreateLink callbackCreateLink = new RokoLinks.CallbackCreateLink() {
            @Override
            public void success(final ResponseCreateLink response) {
                if (response.isSuccess()) {
                    final Intent twitterIntent = new Intent();
                    twitterIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    twitterIntent.putExtra(Intent.EXTRA_SUBJECT, channel.bodyText);
                    CharSequence text;

                    if (channel.bodyText == null){
                        text = "";
                    } else {
                        text = new String(channel.bodyText) + "\n";
                    }

                    if (!TextUtils.isEmpty(InviteFriendsShare.this.text)) {
                        text = TextUtils.concat(text, InviteFriendsShare.this.text, "\n");
                    }
                    if (response.data != null) {
                        text = text + response.data.link;
                    }
                    text = addLink(text, getChannelType(channel));
                    twitterIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    if (referralsShareScheme.preview != null && referralsShareScheme.preview.fileUri != null){
                        twitterIntent.putExtra(Intent.EXTRA_STREAM, referralsShareScheme.preview.fileUri);
                    }

                    String title = context.getResources().getString(R.string.sendTwitterTitle);
                    RokoIntentUtil.shareViaTwitter(context, title, twitterIntent, new RokoShareAction() {
                        @Override
                        public void doAction() {
                            shareCompleteForChannel(getChannelType(channel), response.data.objectId);
                        }
                    });
                }
            }

            @Override
            public void failure(String error) {}
        };

        RokoLinks.createLinkWithName(null, RokoLinkType.REFERRAL, null, RokoShareChannelType.TWITTER, RokoAccount.getLoginUser(context).referralCode, null, callbackCreateLink);
    }

    /**
     * With a non-empty contentURL, returns a leading newline, the message, the URL and a trailing
     * newline; for example, "Join" with "U" gives "\nJoinU\n". With a null or empty contentURL,
     * the message is returned unchanged.
     */
    private CharSequence addLink (CharSequence message, InviteFriendsShareChannelType channel){
        if (!TextUtils.isEmpty(contentURL)){
            if (!excludeChanelLink.contains(channel)){
                return TextUtils.concat("\n", message, contentURL, "\n");
            }
            return TextUtils.concat("\n", message, contentURL, "\n");
        }
        return message;
    }

    /**
     * Copies only the logged-in user's referral code, with no link creation and no share event,
     * then confirms with a short toast.
     */
    private void copyToClipboard(){
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("roko_referral_code", RokoAccount.getLoginUser(context).referralCode);
        clipboard.setPrimaryClip(clip);

        Toast toast = Toast.makeText(context, R.string.toast_on_share_copy, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Maps the tapped grid item to a channel type, starts send and dismisses at once. Link-based
     * sends carry on in their callbacks using the application context.
     */
    private class RokoReferralsChannelItemClickListener implements GridView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            RokoReferralsChannel channel = (RokoReferralsChannel)parent.getItemAtPosition(position);

            send(getChannelType(channel));

            dismiss();
        }
    }

    /**
     * Records a shared event: the content id is the user's referral code and the deep link id is
     * the created link's objectId. channelType must be non-null because its type string is read.
     */
    protected void shareCompleteForChannel(InviteFriendsShareChannelType channelType, String objectId) {
        RokoLogger.addEvents(new Event("_ROKO.Share.Shared")
                .set("contentId", RokoAccount.getLoginUser(context).referralCode)
                .set("contentType", "_ROKO.Referral")
                .set("channelName", channelType.getTypeAsString())
                .set("deepLinkId", objectId));
    }

    /**
     * Appended to the configured API base URL to build the settings request.
     */
    private static final String SHARE_PAGE_SETTINGS = "/referrals/settings/share";

    interface ShareSchemeCallback {
        void success(InviteFriendsShareScheme scheme);
    }

    /**
     * JSON envelope of the settings response; loadShareSchemeFromPortal reads only its data
     * member.
     */
    static class ReferralsShareSettingsWithApiStatus implements Serializable {
        public String apiStatusCode;
        public InviteFriendsShareScheme data;
    }

    private Set<InviteFriendsShareChannelType> excludeChanelLink = new HashSet<InviteFriendsShareChannelType>();
}
