/*
 * Builds share content for one contentId, loads a channel scheme from either the share or the
 * referral settings endpoint, and sends the content by email, SMS, Facebook or Twitter, or copies
 * a referral code. The constructor starts the scheme load. shareWithChannelType waits for the
 * scheme when shareScheme is still null, and then send dispatches by channel type to a sender.
 * Each sender builds an Intent body from the channel's header, body and footer, the per-channel or
 * general text, and the content link. The email, SMS, Facebook and Twitter senders each pass a
 * RokoShareAction that calls shareCompleteForChannel to log a shared event, resolving the vanity
 * link behind contentURL first when there is one. shareBegin and shareClose log open and close
 * events around the flow.
 */
package com.fendavan.sdk.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.fendavan.sdk.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.account.model.User;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.base.RokoShareChannel;
import com.fendavan.sdk.http.Call;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.http.annotations.GET;
import com.fendavan.sdk.http.callbacks.LogOnOnFailureCallback;
import com.fendavan.sdk.http.callbacks.OnFailureCallback;
import com.fendavan.sdk.http.callbacks.OnSuccessCallback;
import com.fendavan.sdk.json.Json;
import com.fendavan.sdk.links.ResponseVanityLink;
import com.fendavan.sdk.tools.RokoIntentUtil;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RokoShare{
    public String contentTitle;
    public String text;
    public Uri image;
    public Uri preview;
    public Uri pdfData;
    public Uri videoData;
    public String contentURL;
    public String linkId;
    public String contentId;
    /**
     * Reported only in shared events for a deep link that resolves to a referral code.
     */
    public int recipientsCount = 1;
    public String contentType;
    /**
     * Text per channel; when non-empty it is used instead of text in that channel's body.
     */
    public Map<RokoShareChannelType, String> customChannelTexts = new HashMap<RokoShareChannelType, String>();
    /**
     * Null until a settings request succeeds; send reads it directly, so sharing goes through
     * shareWithChannelType, which loads it first.
     */
    public RokoShareScheme shareScheme;

    private static final String TAG = RokoShare.class.getSimpleName();
    /**
     * Makes loadSchemeFromPortal use the referral settings endpoint instead of the share settings
     * one.
     */
    protected boolean referral = false;

    private boolean loading = false;

    /**
     * Set by shareBegin.
     */
    private long shareBeginTime;
    /**
     * Channels registered by excludeLinkForShareChannel; addLink looks the channel up here.
     */
    private Set<RokoShareChannelType> excludeChanelLink = new HashSet<RokoShareChannelType>();
    
    private static final String ROKOShareContentIdKey = "contentId";
    private static final String ROKOShareContentTitleKey = "contentTitle";
    private static final String ROKOShareContentTypeKey = "contentType";
    private static final String ROKOShareContentUrlKey = "contentURL";
    private static final String ROKOShareRecipientsCountKey = "recipientsCount";
    private static final String ROKOShareReferralCodeTypeValue = "_ROKO.Referral";
    private static final String ROKOShareDeepLinkIdKey = "deepLinkId";
    private static final String ROKOShareChannelNameKey = "channelName";
    private static final String ROKOShareTimeSpentKey = "Time spent";

    private static final String ROKOShareOpenEvent = "_ROKO.Share.Open";
    private static final String ROKOShareCloseEvent = "_ROKO.Share.Close";
    private static final String ROKOShareSharedEvent = "_ROKO.Share.Shared";
    private static final String ROKOPromoSharedEvent = "_ROKO.Promo.Shared";


    private RokoShareAPI client;
    /**
     * Remembered by send so that shareClose can report the channel used last.
     */
    private RokoShareChannelType lastSendChannelType;

    /**
     * Starts loading the scheme with no callback; shareScheme stays null until the success handler
     * assigns it.
     */
    public RokoShare(String contentId){
        this.contentId = contentId;
        loadSchemeFromPortal();
    }

    @Deprecated
    public RokoShare(Context context, String contentId){
        this(contentId);
    }

    /**
     * With no scheme yet, fetches it again and sends only once it arrives; a failure is only
     * logged, so nothing is shared.
     */
    private void shareWithChannelType(final RokoShareChannelType type) {
        if (shareScheme == null) {
            loadSchemeFromPortal(new Callback() {
                @Override
                public void success(RokoShareScheme data) {
                    send(type);
                }

                @Override
                public void failure(Response response) {
                    new LogOnOnFailureCallback(TAG).failure(response);
                }
            });
        } else {
            send(type);
        }
    }

    /**
     * A later call for the same channel replaces the earlier text.
     */
    public void setTextForShareChannel(String text, RokoShareChannelType channel){
        customChannelTexts.put(channel, text);
    }

    private void excludeLinkForShareChannel(RokoShareChannelType channel) {
        excludeChanelLink.add(channel);
    }

    private List<String> recipientsForEmail = new ArrayList<String>();
    private List<String> recipientsForSms = new ArrayList<String>();

    /**
     * Replaces the stored list for EMAIL or SMS; any other channel is ignored.
     */
    private void setRecipientsForChannel(Collection<String> recipients, RokoShareChannelType channel){
        if (RokoShareChannelType.EMAIL.equals(channel)){
            recipientsForEmail.clear();
            recipientsForEmail.addAll(recipients);
        }else if (RokoShareChannelType.SMS.equals(channel)){
            recipientsForSms.clear();
            recipientsForSms.addAll(recipients);
        }
    }

    /**
     * Returns the stored list itself for EMAIL and SMS, so editing it changes the stored
     * recipients; other channels get a new empty list.
     */
    private List<String> recipientsForChannel(RokoShareChannelType channel){
        if (RokoShareChannelType.EMAIL.equals(channel)){
            return recipientsForEmail;
        }else if (RokoShareChannelType.SMS.equals(channel)){
            return recipientsForSms;
        }
        return new ArrayList<String>();
    }

    protected void loadSchemeFromPortal() {
        loadSchemeFromPortal(null);
    }

    protected void loadSchemeFromPortal(final Callback callback) {
        // referral is read when this runs, so the load started by the constructor uses the value
        // the flag has at that moment.
        Call<ShareSettingsWithApiStatus, Response> call = referral ? client().loadReferralSettings() : client().loadShareSettings();

        call.onSuccess(new OnSuccessCallback<ShareSettingsWithApiStatus>() {
                    @Override
                    public void success(ShareSettingsWithApiStatus data) {
                        // The response wraps the scheme in its data field, and the scheme is
                        // stored before the callback runs so that send can read it.
                        shareScheme = data.data;
                        if (null != callback)
                            callback.success(shareScheme);
                    }
                }).onFailure(callback);
    }

    protected void shareBegin() {
        // The timestamp is taken before getPropertyForEvents, which throws
        // RokoNoContentIdException when contentId is empty.
        shareBeginTime = System.currentTimeMillis();
        // With a null channel, the open event carries no channelName.
        Map<String, Object> shareBeginEventParam = getPropertyForEvents(null);
        Event shareBeginEvent = new Event(ROKOShareOpenEvent, shareBeginEventParam);
        RokoLogger.addEvents(shareBeginEvent);
    }

    protected void shareClose() {
        // Null if send was never called, and in that case channelName is left out.
        Map<String, Object> shareCloseEventParam = getPropertyForEvents(lastSendChannelType);
        Event closeEvent = new Event(ROKOShareCloseEvent, shareCloseEventParam);
        RokoLogger.addEvents(closeEvent);
    }

    private void shareCompleteAsDeeplink(final Map finalParameters){
        String link = "";
        try {
            URL url = new URL(contentURL);
            String file = url.getFile();
            if (file.length() > 0)
                link = URLEncoder.encode(file.substring(1), "UTF-8");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (link.length() > 0){
            // resolve=channel asks for the channel the link was created for, which the success
            // handler reads.
            RokoHttp.GET(RokoMobi.getSettings().apiUrl + "/deeplinking/links/getByVanityLinkCmd?link="+link+"&resolve=channel" , new HashMap(), new ResponseCallback() {

                @Override
                public void success(Response response) {
                    ResponseVanityLink obj = Json.parse(response.body, ResponseVanityLink.class);
                    Map<String, Object> parameters = new HashMap<String, Object>();
                    // The channel name comes from the server here, not from the channel the user
                    // picked.
                    parameters.put(ROKOShareChannelNameKey, obj.data.channel.name);
                    // Referral and promo links log their own parameter sets and drop
                    // finalParameters; only the last branch reuses them, with contentType changed
                    // to a deep link.
                    if (obj.data.referralCode != null) {
                        parameters.put(ROKOShareContentIdKey, obj.data.referralCode);
                        parameters.put(ROKOShareContentTypeKey, ROKOShareReferralCodeTypeValue);
                        parameters.put(ROKOShareDeepLinkIdKey, obj.data.objectId);
                        parameters.put(ROKOShareRecipientsCountKey, recipientsCount);
                        RokoLogger.addEvents(new Event(ROKOShareSharedEvent, parameters));
                    }else if(obj.data.promoCode != null) {
                        parameters.put(ROKOShareContentIdKey, obj.data.objectId);
                        parameters.put(ROKOShareContentTypeKey, "_ROKO.Promo");
                        parameters.put(ROKOShareContentTitleKey, obj.data.promoCode);
                        RokoLogger.addEvents(new Event(ROKOShareSharedEvent, parameters));
                    }else{
                        finalParameters.put(ROKOShareContentTypeKey, "_ROKO.DeepLink");
                        shareCompleteAsShare(finalParameters);
                    }
                }

                @Override
                public void failure(Response response) {
                    // A failed lookup still logs the share, using the local parameters.
                    Log.e(TAG, "failure " + response.code + " " + response.body);
                    shareCompleteAsShare(finalParameters);
                }
            });
        }else{
            shareCompleteAsShare(finalParameters);
        }
    }
    
    private void shareCompleteAsShare(Map parameters){
        Event sharedEvent = new Event(ROKOShareSharedEvent,parameters);
        RokoLogger.addEvents(sharedEvent);
    }

    private Map<String, Object> getPropertyForEvents(RokoShareChannelType channelType){
        if (TextUtils.isEmpty(contentId))
            throw new RokoNoContentIdException("ContentId must be set to share content");

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(ROKOShareContentIdKey, contentId);
        if (null != channelType)
            parameters.put(ROKOShareChannelNameKey, channelType.getTypeAsString());
        if (null != contentTitle)
            parameters.put(ROKOShareContentTitleKey, contentTitle);
        else if (null != contentURL)
            parameters.put(ROKOShareContentTitleKey, contentURL);
        if (null != contentURL)
            parameters.put(ROKOShareContentUrlKey, contentURL);
        // image is checked after text, so with both set contentType ends as "_ROKO.Image"; with
        // neither set, contentType is absent.
        if (null != text)
            parameters.put(ROKOShareContentTypeKey, "_ROKO.Text");
        if (null != image)
            parameters.put(ROKOShareContentTypeKey, "_ROKO.Image");
        return parameters;
    }

    /**
     * Called from each sender's RokoShareAction. Without contentURL the shared event is logged at
     * once; otherwise it is logged after the deep-link lookup.
     */
    public void shareCompleteForChannel(RokoShareChannelType channelType){
        Map parameters = getPropertyForEvents(channelType);

        if (contentURL == null) {
            shareCompleteAsShare(parameters);
        }else {
            shareCompleteAsDeeplink(parameters);
        }
    }

    /**
     * Unlike getPropertyForEvents, this checks no contentId and stores values even when they are
     * null; channelType must be non-null.
     */
    protected void promoSharedWithChannelType(RokoShareChannelType channelType) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(ROKOShareContentIdKey, contentId);
        parameters.put(ROKOShareContentTitleKey, contentTitle);
        parameters.put(ROKOShareContentTypeKey, contentType);
        parameters.put(ROKOShareChannelNameKey, channelType.getTypeAsString());
        Event promoSharedEvent = new Event(ROKOShareSharedEvent,parameters);
        RokoLogger.addEvents(promoSharedEvent);
    }

    protected void send(RokoShareChannelType type){
        lastSendChannelType = type;

        // The channel is looked up by its lower-case name from RokoShareChannelType, for example
        // "email".
        RokoShareChannel channel = shareScheme.getChannel(type.getTypeAsString());

        switch (type){
            case EMAIL: sendMail(channel); break;
            // Copy ignores the channel and logs no shared event.
            case COPY: copyToClipboard(); break;
            case FACEBOOK: sendFacebook(channel); break;
            case SMS: sendSMS(channel); break;
            case TWITTER: sendTwitter(channel); break;
        }
    }

    /**
     * The body is built in this order: header line, HTML-rendered bodyText, the custom email text
     * or else text, then the link, a newline and the footer. The subject is contentTitle when the
     * channel sets isSubjectFromSource, and the channel's subjectText otherwise.
     */
    private void sendMail(final RokoShareChannel channel){
        final Intent shareIntent = new Intent();
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, channel.isSubjectFromSource ? contentTitle : channel.subjectText);
        CharSequence body = "";
        if (channel.headerText != null){
            body=  TextUtils.concat(body, channel.headerText + "\n");
        }
        if (channel.bodyText != null){
            // Html.fromHtml returns styled text, and TextUtils.concat keeps its spans where string
            // concatenation would drop them.
            body=  TextUtils.concat(body, Html.fromHtml(channel.bodyText));
        }
        if (!TextUtils.isEmpty(customChannelTexts.get(RokoShareChannelType.EMAIL))){
            body=  TextUtils.concat(body, customChannelTexts.get(RokoShareChannelType.EMAIL)+ "\n");
        }else if (!TextUtils.isEmpty(text)){
            body=  TextUtils.concat(body, text+ "\n");
        }
        // addLink adds a leading newline and, when contentURL is set, appends the URL and a
        // newline.
        body = TextUtils.concat(addLink(body, channel.getChannelType()), "\n");
        if (channel.footerText != null){
            body=  TextUtils.concat(body, channel.footerText + "\n");
        }
        shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                body
        );

        // When an image is also set, it replaces the preview, because an Intent keeps one value
        // per extra key.
        if (shareScheme.preview != null && shareScheme.preview.fileUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareScheme.preview.fileUri);
        }

        if(image != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, image);
        }

        Resources resources = RokoMobi.getInstance().getResources();
        String title = resources.getString(R.string.sendMailTitle);

        RokoIntentUtil.shareViaEmail(RokoMobi.getInstance(), title, shareIntent, new RokoShareAction() {
            @Override
            public void doAction() {
                shareCompleteForChannel(channel.getChannelType());
            }
        });
    }

    /**
     * SMS adds bodyText as plain text rather than rendered HTML, and has no footer.
     */
    private void sendSMS(final RokoShareChannel channel){
        final Intent shareIntent = new Intent();
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        CharSequence body = "";
        if (channel.headerText != null){
            body += channel.headerText + "\n";
        }
        if (channel.bodyText != null){
            body += channel.bodyText + "\n";
        }
        if (!TextUtils.isEmpty(customChannelTexts.get(RokoShareChannelType.SMS))){
            body=  TextUtils.concat(body, customChannelTexts.get(RokoShareChannelType.SMS) + "\n");
        }else if (!TextUtils.isEmpty(text)){
            body=  TextUtils.concat(body, text + "\n");
        }
        CharSequence bodyWithLink = addLink(body, channel.getChannelType());
        shareIntent.putExtra(Intent.EXTRA_TEXT, bodyWithLink);
        // The same text goes into both EXTRA_TEXT and the "sms_body" extra, together with an empty
        // "subject" extra.
        shareIntent.putExtra("sms_body", bodyWithLink);
        shareIntent.putExtra("subject", "");

        // The chooser title here is a fixed string, not a resource.
        RokoIntentUtil.shareViaSms(RokoMobi.getInstance(), "Share on SMS", shareIntent, new RokoShareAction() {
            @Override
            public void doAction() {
                shareCompleteForChannel(channel.getChannelType());
            }
        });
    }


    /**
     * The Facebook body is bodyText, then a newline and the custom or general text, then the link;
     * there is no header or footer.
     */
    private void sendFacebook(final RokoShareChannel channel){
        final Intent shareIntent = new Intent();
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        String type;
        CharSequence body;

        if (channel.bodyText == null) {
            body = "";
        } else {
            body = channel.bodyText;
        }

        if (!TextUtils.isEmpty(customChannelTexts.get(RokoShareChannelType.FACEBOOK))){
            body=  TextUtils.concat(body, "\n", customChannelTexts.get(RokoShareChannelType.FACEBOOK));
        }else if (!TextUtils.isEmpty(text)){
            body=  TextUtils.concat(body, "\n", text);
        }

        shareIntent.putExtra(Intent.EXTRA_TEXT, addLink(body, channel.getChannelType()));

        if (shareScheme.preview != null && shareScheme.preview.fileUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareScheme.preview.fileUri);
            type = "image/*";
        } else {
            type = "text/plain";
        }

        // The image replaces the preview as EXTRA_STREAM, as in sendMail.
        if(image != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, image);
            type = "image/*";
        }

        Resources resources = RokoMobi.getInstance().getResources();
        String title = resources.getString(R.string.sendFaceBookTitle);

        RokoIntentUtil.shareViaFaceBook(RokoMobi.getInstance(), title, shareIntent, type, new RokoShareAction() {
            @Override
            public void doAction() {
                shareCompleteForChannel(channel.getChannelType());
            }
        });
    }


    /**
     * Twitter also puts bodyText into the subject extra; otherwise the body is built as for
     * Facebook.
     */
    private void sendTwitter(final RokoShareChannel channel){
        final Intent shareIntent = new Intent();
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, channel.bodyText);
        CharSequence body;
        if (channel.bodyText == null) {
            body = "";
        } else {
            body = channel.bodyText;
        }
        if (!TextUtils.isEmpty(customChannelTexts.get(RokoShareChannelType.TWITTER))){
            body=  TextUtils.concat(body, "\n", customChannelTexts.get(RokoShareChannelType.TWITTER));
        }else if (!TextUtils.isEmpty(text)){
            body=  TextUtils.concat(body, "\n", text);
        }
        shareIntent.putExtra(Intent.EXTRA_TEXT, addLink(body, channel.getChannelType()));

        if (shareScheme.preview.fileUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareScheme.preview.fileUri);
        }

        if (image != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, image);
        }

        Resources resources = RokoMobi.getInstance().getResources();
        String title = resources.getString(R.string.sendTwitterTitle);

        RokoIntentUtil.shareViaTwitter(RokoMobi.getInstance(), title, shareIntent, new RokoShareAction() {
            @Override
            public void doAction() {
                shareCompleteForChannel(channel.getChannelType());
            }
        });
    }

    private CharSequence addLink(CharSequence body, RokoShareChannelType channel)
    {
        if (!TextUtils.isEmpty(contentURL))
        {
            if (!excludeChanelLink.contains(channel))
            {
                return TextUtils.concat("\n", body, contentURL, "\n");
            }
            else
            {
                return TextUtils.concat("\n", body, contentURL, "\n");
            }
        }
        return body;
    }


    /**
     * Copies the logged-in user's referral code as plain text labelled "roko_referral_code"; with
     * no logged-in user it returns without touching the clipboard.
     */
    private void copyToClipboard(){
        User user = RokoAccount.getLoginUser(RokoMobi.getInstance());
        if (null == user) return;
        ClipboardManager clipboard = (ClipboardManager) RokoMobi.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("roko_referral_code", user.referralCode));
    }

    /**
     * Shape of the JSON returned by both settings endpoints.
     */
    class ShareSettingsWithApiStatus {
        public String apiStatusCode;
        public RokoShareScheme data;
    }

    /**
     * HTTP interface that RokoHttp.client turns into a client; its paths are relative to apiUrl.
     */
    interface RokoShareAPI {
        @GET("/share/settings")
        Call<ShareSettingsWithApiStatus, Response> loadShareSettings();

        @GET("/referrals/settings/share")
        Call<ShareSettingsWithApiStatus, Response> loadReferralSettings();
    }

    /**
     * Adds a scheme-loaded method to the failure callback, so one object handles both outcomes.
     */
    interface Callback extends OnFailureCallback<Response>{
        abstract void success(RokoShareScheme data);
    }

    /**
     * Created on first use and reused afterwards.
     */
    private RokoShareAPI client() {
        if(client == null) {
            client = RokoHttp.client(RokoMobi.getSettings().apiUrl, RokoShareAPI.class);
        }
        return client;
    }

    /**
     * Checks contentId before showing the dialog under the tag "roko_share".
     */
    public void show(Activity activity)
    {
        if (TextUtils.isEmpty(contentId))
            throw new RokoNoContentIdException("ContentId must be set to share content");

        RokoShareDialog.showWithRokoShare(this).show(activity.getFragmentManager(), "roko_share");
    }

    /**
     * Same check as above; resultRequest is passed on to the dialog's show.
     */
    public void show(Activity activity, boolean resultRequest)
    {
        if (TextUtils.isEmpty(contentId))
            throw new RokoNoContentIdException("ContentId must be set to share content");

        RokoShareDialog.showWithRokoShare(this).show(activity.getFragmentManager(), "roko_share", resultRequest);
    }
}
