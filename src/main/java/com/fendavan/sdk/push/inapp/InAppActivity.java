/*
 * Full-screen activity that fetches an overlay or a promo campaign by id from the API and renders
 * it into one shared layout. onCreate reads the id and type extras and binds the views. It then
 * calls loadInAppData for TYPE_OVERLAY or loadPromoCampaignData for anything else. Each success
 * callback logs an Opened event and posts the matching updateInAppUI overload to the UI thread.
 * That overload stores the data in inAppData, which the share and navigation click handlers read
 * later. Share clicks go by channel type to RokoIntentUtil helpers, whose RokoShareAction
 * callbacks log a Shared event.
 */
package com.fendavan.sdk.push.inapp;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.base.BaseObject;
import com.fendavan.sdk.base.JustifiedTextView;
import com.fendavan.sdk.base.RokoShareChannel;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.http.imageloader.DiskCache;
import com.fendavan.sdk.http.imageloader.RokoImageLoader;
import com.fendavan.sdk.http.imageloader.RokoImageRequestBuilder;
import com.fendavan.sdk.json.Json;
import com.fendavan.sdk.push.InAppResponse;
import com.fendavan.sdk.share.RokoShareAction;
import com.fendavan.sdk.tools.RokoIntentUtil;
import com.fendavan.sdk.tools.RokoTools;

public class InAppActivity extends Activity {

	/**
	 * Intent extra keys: InApp.show writes both and onCreate reads them back.
	 */
	public static final String EXTRA_ID = "_id";
	public static final String EXTRA_TYPE = "data_type";

	/**
	 * TYPE_OVERLAY selects the overlay endpoint, UI and content type; any other value, including
	 * null, is treated as a promo campaign.
	 */
	private InAppType dataType;
	private String inAppID;
	/**
	 * Set by either updateInAppUI overload; the share callbacks read objectId from it and
	 * navClickListener casts it, so they expect data to have loaded.
	 */
	private BaseObject inAppData;

	private View view;
	private View contentView;
	private JustifiedTextView previewMsg;
	private ImageView previewImg;
	private ImageView navLeft;
	private ImageView navRight;
	private TextView shareTitle;
	private GridView shareChannels;

	/**
	 * System.nanoTime() taken when overlay data was rendered; it stays null until then and is
	 * never set for promo campaigns.
	 */
	private Long startTime;

	/**
	 * Disk-cached image loader shared by the preview image, the navigation buttons and the share
	 * channel adapter.
	 */
	private RokoImageRequestBuilder imageLoader;

	/**
	 *
	 * @Deprecated Use InApp#show(String, InAppType)
	 *
	 * @param context
	 * @param _id - id of in-app.
	 * @param data_type - InAppType, what in-app will open.
	 */
	@Deprecated
	public static void show(Context context, String _id, InAppType data_type) {
		// The context argument is ignored; InApp.show uses the RokoMobi instance instead.
		InApp.show(_id, data_type);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inapp_layout);

		// If the extra is missing, dataType is null and the check below falls through to the promo
		// path.
		dataType = (InAppType) getIntent().getSerializableExtra(EXTRA_TYPE);
		inAppID = getIntent().getStringExtra(EXTRA_ID);

		view            = findViewById(R.id.root_warp);
		contentView     = findViewById(R.id.content_wrap);
		previewMsg      = (JustifiedTextView)findViewById(R.id.preview_message);
		previewImg      = (ImageView)findViewById(R.id.preview_img);
		navLeft         = (ImageView)findViewById(R.id.navigation_left);
		navRight        = (ImageView)findViewById(R.id.navigation_right);
		shareTitle      = (TextView)findViewById(R.id.share_title);
		shareChannels   = (GridView) findViewById(R.id.share_channels);
		shareChannels.setOnItemClickListener(shareClickListener);

		ImageButton closeButton = (ImageButton)findViewById(R.id.close);
		// The close button is optional in the layout; without it, no close listener is set.
		if(closeButton != null)
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setTheme(android.R.style.Theme_Translucent_NoTitleBar);

		// Only the overlay path sets startTime, so only overlays produce a Closed event in onStop.
		if(InAppType.TYPE_OVERLAY.equals(dataType)) loadInAppData();
		else                                        loadPromoCampaignData();

		imageLoader = RokoImageLoader.with(this).cache(DiskCache.getInstance());
	}

	@Override
	public void onStop() {
		super.onStop();
		// startTime is only set once overlay data has been shown
		if(inAppData != null && startTime != null){
			Event event = new Event("_ROKO.Notifications.Closed")
					.set("messageId", inAppData.objectId);

			// The nanosecond difference divided by 1,000,000,000 gives whole seconds, truncated;
			// for example 2,500,000,000 ns logs 2. onStop runs each time the activity stops, and
			// startTime is not reset, so leaving again logs another event measured from the same
			// start.
			event.set("timeInApp", (System.nanoTime() - startTime) / (1000000000L));
			RokoLogger.addEvents(event);
		}
	}

	private void loadPromoCampaignData() {
		// Fetches apiUrl + "/promo/campaigns/" + inAppID, logs Promo.Opened with the campaign id
		// and the current ISO time, then renders on the UI thread. A failure response is ignored
		// and the activity stays open with an unfilled layout.
		RokoHttp.GET(RokoMobi.getSettings().apiUrl + "/promo/campaigns/" + inAppID, null, new ResponseCallback() {
			@Override
			public void success(Response response) {
				final RespPromoCampaign promoCampaign = Json.parse(response.body, RespPromoCampaign.class);

				RokoLogger.addEvents(new Event("_ROKO.Promo.Opened")
						.set("promoCampaignId", Long.valueOf(promoCampaign.data.objectId))
						.set("openDate", RokoTools.currentTimeISO()));

				Log.i("InAppActivity", "loadPromoCampaignData response:\n" + response);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateInAppUI(promoCampaign.data);
					}
				});
			}
			@Override
			public void failure(Response response) {}
		});
	}

	private void loadInAppData() {
		// Fetches apiUrl + "/overlays/" + inAppID. A null body or a null parse result closes the
		// activity. Otherwise Notifications.Opened is logged and the data is rendered on the UI
		// thread. An HTTP failure is only logged and leaves the activity open.
		RokoHttp.GET(RokoMobi.getSettings().apiUrl + "/overlays/" + inAppID, null, new ResponseCallback() {
			@Override
			public void success(Response response) {
				if(response.body == null) {
					finish();
					return;
				}
				final InAppResponse resp = Json.parse(response.body, InAppResponse.class);

				Log.i("InAppActivity", "loadInAppData response:\n" + resp);
				if(resp != null) {
					RokoLogger.addEvents(new Event("_ROKO.Notifications.Opened")
							.set("messageId", Long.valueOf(resp.data.objectId))
							.set("openDate", RokoTools.currentTimeISO()));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateInAppUI(resp.data);
						}
					});
				} else {
					finish();
				}
			}

			@Override
			public void failure(Response response) {
				Log.i("InAppActivity", "failure code: " + response.code);
			}
		});
	}

	/**
	 *  only InAppData!
	 */
	private void updateInAppUI(final InAppResponse.InAppData inAppData) {
		// With a null preview, only the background colour is applied; navigation and share are
		// handled inside the preview block, so they keep their layout defaults.
		this.inAppData = inAppData;

		view.setBackgroundColor(inAppData.getBackgroundColor());
		String url;

		if(inAppData.preview != null) {
			previewMsg.setText(inAppData.preview.messageText);

			// 7 means justified text, which JustifiedTextView handles by scaling
			if(inAppData.preview.getMessageTextAlignment() == 7) {
				previewMsg.doScale = true;
				previewMsg.invalidate();
			} else {
				// Any other value goes straight to setGravity, so it must be a Gravity flag
				// combination.
				previewMsg.setGravity(inAppData.preview.getMessageTextAlignment());
			}
			previewMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)inAppData.preview.messageTextFont.size);
			previewMsg.setTextColor(inAppData.preview.messageTextFont.getColor());

			if(inAppData.preview.showImage) {
				// When showImage is true, imageFileGroup is read without a null check, so it must
				// be present.
				url = inAppData.preview.imageFileGroup.getFirstUrl();
				imageLoader.load(url).into(previewImg);
			} else {
				previewImg.setVisibility(View.GONE);
			}

			// set navigation button
			if(inAppData.navigation != null) {
				// Left
				if(inAppData.navigation.leftButton != null && inAppData.navigation.leftButton.enabled) {
					// The button image is optional; an enabled button without one is still shown
					// and clickable.
					if(inAppData.navigation.leftButton.imageFileGroup != null){
						url = inAppData.navigation.leftButton.imageFileGroup.getFirstUrl();
						imageLoader.load(url).into(navLeft);
					}
					// The button object is kept as the view tag so navClickListener can read its
					// action.
					navLeft.setTag(inAppData.navigation.leftButton);
					navLeft.setOnClickListener(navClickListener);
					navLeft.setVisibility(View.VISIBLE);
				} else {
					navLeft.setVisibility(View.GONE);
				}
				// Right
				if(inAppData.navigation.rightButton != null && inAppData.navigation.rightButton.enabled) {
					if(inAppData.navigation.rightButton.imageFileGroup != null){
						url = inAppData.navigation.rightButton.imageFileGroup.getFirstUrl();
						imageLoader.load(url).into(navRight);
					}
					navRight.setTag(inAppData.navigation.rightButton);
					navRight.setOnClickListener(navClickListener);
					navRight.setVisibility(View.VISIBLE);
				} else {
					navRight.setVisibility(View.GONE);
				}
			}
			// set Share
			if(inAppData.share.enabled) {
				shareTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)inAppData.share.promptTextFont.size);
				shareTitle.setTextColor(inAppData.share.promptTextFont.getColor());
				shareTitle.setText(inAppData.share.promptText);
				contentView.findViewById(R.id.share_wrap).setVisibility(View.VISIBLE);

				InAppChannelAdapter adapter = new InAppChannelAdapter(getBaseContext(), imageLoader);

				adapter.addAll(inAppData.share.getEnabledChannels());
				// One column per enabled channel lays the channels out in a single row.
				shareChannels.setNumColumns(adapter.getCount());

				final ViewGroup.LayoutParams params = shareChannels.getLayoutParams();
				// Width per channel is 80dp converted to pixels plus 50px. At density 2.0 that is
				// 160 + 50 = 210px, so 4 channels need 840px. The grid is narrowed to 840px only
				// if 840 * 1.1 = 924 fits the screen width; otherwise the layout width is kept.
				final int itemWidth = (int) (80 * getResources().getDisplayMetrics().density) + 50;
				if ((double) (itemWidth * adapter.getCount()) * 1.1D <= (double) getResources().getDisplayMetrics().widthPixels) {
					params.width = itemWidth * adapter.getCount();
					shareChannels.setLayoutParams(params);
				}
				shareChannels.setAdapter(adapter);

			} else {
				contentView.findViewById(R.id.share_wrap).setVisibility(View.GONE);
			}
		}
		// Stamped after rendering, even when preview is null, so onStop measures time on screen
		// from this point.
		startTime = System.nanoTime();
	}
	/**
	 *  only PromoCampaign!
	 */
	private void updateInAppUI(final RespPromoCampaign.PromoCampaign inAppData) {
		// Promo counterpart: it has no justified-text case and never sets startTime, so promos get
		// no Closed event.
		this.inAppData = inAppData;

		TextView promoCode = (TextView)contentView.findViewById(R.id.promo_code);
		promoCode.setText(inAppData.promoCode);
		// The promo code view is made visible even when preview is null, although its font is only
		// styled inside the preview block.
		promoCode.setVisibility(View.VISIBLE);

		String url;
		if(inAppData.preview != null) {
			view.setBackgroundColor(inAppData.preview.getBackgroundColor());

			promoCode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)inAppData.preview.promoCodeFont.size);
			promoCode.setTextColor(inAppData.preview.promoCodeFont.getColor());

			previewMsg.setText(inAppData.preview.messageText);
			// Unlike overlays, the value 7 gets no special handling here and is passed to
			// setGravity like any other.
			previewMsg.setGravity(inAppData.preview.getMessageTextAlignment());
			previewMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)inAppData.preview.messageTextFont.size);
			previewMsg.setTextColor(inAppData.preview.messageTextFont.getColor());

			if(inAppData.preview.showImage) {
				// As with overlays, imageFileGroup must be present when showImage is true.
				url = inAppData.preview.imageFileGroup.getFirstUrl();
				imageLoader.load(url).into(previewImg);
			} else {
				previewImg.setVisibility(View.GONE);
			}
			// set navigation button
			if(inAppData.preview.navigation != null) {
				// Left
				if(inAppData.preview.navigation.leftButton != null && inAppData.preview.navigation.leftButton.enabled) {
					if(inAppData.preview.navigation.leftButton.imageFileGroup != null){
						url = inAppData.preview.navigation.leftButton.imageFileGroup.getFirstUrl();
						imageLoader.load(url).into(navLeft);
					}
					navLeft.setTag(inAppData.preview.navigation.leftButton);
					navLeft.setOnClickListener(navClickListener);
					navLeft.setVisibility(View.VISIBLE);
				} else {
					navLeft.setVisibility(View.GONE);
				}
				// Right
				if(inAppData.preview.navigation.rightButton != null && inAppData.preview.navigation.rightButton.enabled) {
					if(inAppData.preview.navigation.rightButton.imageFileGroup != null){
						url = inAppData.preview.navigation.rightButton.imageFileGroup.getFirstUrl();
						imageLoader.load(url).into(navRight);
					}
					navRight.setTag(inAppData.preview.navigation.rightButton);
					navRight.setOnClickListener(navClickListener);
					navRight.setVisibility(View.VISIBLE);
				} else {
					navRight.setVisibility(View.GONE);
				}
			}
			// set Share
			if(inAppData.preview.share != null && inAppData.preview.share.channels != null) {
				shareTitle.setVisibility(View.GONE);
				contentView.findViewById(R.id.share_wrap).setVisibility(View.VISIBLE);
				InAppChannelAdapter adapter = new InAppChannelAdapter(this, imageLoader);
				adapter.addAll(inAppData.preview.share.getEnabledChannels());

				final ViewGroup.LayoutParams params = shareChannels.getLayoutParams();
				// Promo cells use plain 80dp without the extra 50px, and setNumColumns is not
				// called, so the grid keeps its existing column count.
				final int itemWidth = (int) (80 * getResources().getDisplayMetrics().density);
				if ((double) (itemWidth * adapter.getCount()) * 1.1D <= (double) getResources().getDisplayMetrics().widthPixels) {
					params.width = itemWidth * adapter.getCount();
					shareChannels.setLayoutParams(params);
				}
				shareChannels.setAdapter(adapter);
			} else {
				contentView.findViewById(R.id.share_wrap).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Replaces the clipboard content with plain text labelled "text".
	 */
	private void copyToClipboard(String textToClipboard) {
		ClipboardManager clipboard = (ClipboardManager)this
				.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = ClipData.newPlainText("text", textToClipboard);
		clipboard.setPrimaryClip(clipData);
	}

	/**
	 * The email text joins header, body and footer; for example "Hi", "Code X" and "Bye" give
	 * "Hi\n\nCode X\n\nBye". The Shared event is logged only when RokoIntentUtil invokes the
	 * action callback.
	 */
	private void sendMail(final RokoShareChannel channel) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		intent.putExtra(Intent.EXTRA_SUBJECT, channel.subjectText);
		// "\n\n" leaves a blank line around bodyText, between header and footer. bodyText is also
		// logged as contentTitle.
		intent.putExtra(Intent.EXTRA_TEXT, channel.headerText + "\n\n" + channel.bodyText + "\n\n" + channel.footerText);
		RokoIntentUtil.shareViaEmail(this, getResources()
				.getString(R.string.sendMailTitle), intent, new RokoShareAction() {
			@Override
			public void doAction() {
				RokoLogger.addEvents(new Event("_ROKO.Share.Shared")
						.set("contentId", Long.valueOf(inAppData.objectId))
						.set("contentTitle", channel.bodyText)
						.set("contentType", getContentType())
						.set("channelName", "Email"));
			}
		});
	}

	private void sendSMS(final RokoShareChannel channel) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		intent.putExtra(Intent.EXTRA_TEXT, channel.bodyText);
		// The body goes under both EXTRA_TEXT and "sms_body", with an empty "subject", so an app
		// that reads either key gets the text.
		intent.putExtra("sms_body", channel.bodyText);
		intent.putExtra("subject", "");

		RokoIntentUtil.shareViaSms(this, "Share on SMS", intent, new RokoShareAction() {
			@Override
			public void doAction() {
				RokoLogger.addEvents(new Event("_ROKO.Share.Shared")
						.set("contentId", Long.valueOf(inAppData.objectId))
						.set("contentTitle", channel.bodyText)
						.set("contentType", getContentType())
						.set("channelName", "SMS"));
			}
		});
	}

	private void sendFacebook(final RokoShareChannel channel) {
		Intent share = new Intent();
		share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// For Facebook, the body is sent only as EXTRA_SUBJECT, and the helper is given
		// "text/plain" as the type.
		share.putExtra(Intent.EXTRA_SUBJECT, channel.bodyText);
		RokoIntentUtil.shareViaFaceBook(this, getResources().getString(R.string.sendFaceBookTitle),
				share, "text/plain", new RokoShareAction() {
			@Override
			public void doAction() {
				RokoLogger.addEvents(new Event("_ROKO.Share.Shared")
						.set("contentId", Long.valueOf(inAppData.objectId))
						.set("contentTitle", channel.bodyText)
						.set("contentType", getContentType())
						.set("channelName", "Facebook"));
			}
		});
	}

	private String getContentType() {
		// A null dataType also maps to "_ROKO.Promo", matching the promo path that onCreate chose.
		return InAppType.TYPE_OVERLAY.equals(dataType) ? "_ROKO.Overlay" : "_ROKO.Promo";
	}

	private void sendTwitter(final RokoShareChannel channel) {
		Intent share = new Intent();
		share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		share.putExtra(Intent.EXTRA_SUBJECT, channel.bodyText);
		// For Twitter, the body is sent as both the subject and the text.
		share.putExtra(Intent.EXTRA_TEXT, channel.bodyText);

		RokoIntentUtil.shareViaTwitter(this, getResources()
				.getString(R.string.sendTwitterTitle), share, new RokoShareAction() {
					@Override
					public void doAction() {
						RokoLogger.addEvents(new Event("_ROKO.Share.Shared")
								.set("contentId", Long.valueOf(inAppData.objectId))
								.set("contentTitle", channel.bodyText)
								.set("contentType", getContentType())
								.set("channelName", "Twitter"));
					}
				});
	}

	/**
	 * Reads the channel from the ViewHolder that InAppChannelAdapter.getView stores in each cell's
	 * tag. It then dispatches on channelType with case-sensitive matches; any other type does
	 * nothing.
	 */
	AdapterView.OnItemClickListener shareClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			InAppChannelAdapter.ViewHolder holder = (InAppChannelAdapter.ViewHolder) view.getTag();
			final RokoShareChannel channel = holder.channel;

			if("email".equals(channel.channelType)) {
				sendMail(channel);
			} else if("sms".equals(channel.channelType)) {
				sendSMS(channel);
			} else if("twitter".equals(channel.channelType)) {
				sendTwitter(channel);
			} else if("facebook".equals(channel.channelType)) {
				sendFacebook(channel);
			}
		}
	};

	/**
	 * Reads the NaviButton stored as the view tag. "copyToClipboard" copies the overlay message
	 * text or the promo code, depending on dataType, and "openPage" just closes the activity.
	 * Other actions do nothing.
	 */
	View.OnClickListener navClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			InAppResponse.NaviButton button = (InAppResponse.NaviButton) v.getTag();
			if("copyToClipboard".equals(button.action)) {
				// The cast matches the stored object because dataType also chose which loader and
				// which updateInAppUI overload ran.
				if(InAppType.TYPE_OVERLAY.equals(dataType)) {
					InAppResponse.InAppData inAppData = (InAppResponse.InAppData)InAppActivity.this.inAppData;
					copyToClipboard(inAppData.preview.messageText);
				} else {
					RespPromoCampaign.PromoCampaign inAppData = (RespPromoCampaign.PromoCampaign)InAppActivity.this.inAppData;
					copyToClipboard(inAppData.promoCode);
				}
			}
			if("openPage".equals(button.action)) {
				InAppActivity.this.finish();
			}
		}
	};

}
