/*
 * Turns an incoming FCM data message into a Bundle and routes it once the SDK has started. The
 * data map gets the sender, the collapse key and a JSON copy of itself added, and every entry is
 * copied into a Bundle. RokoMobi.start is then called on the UI thread, and its callback picks
 * overlay, Instabot or default notification handling.
 */
package com.fendavan.sdk.push.fcm;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.json.Json;
import com.fendavan.sdk.push.PushNotificationHelper;
import com.fendavan.sdk.tools.ThreadUtils;

import java.util.Map;

public class FCMMessagingService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Messages with no data payload are dropped here; nothing is logged or shown for them.
		if(remoteMessage.getData().isEmpty()) return;

		Log.d("ROKO_PUSH", "From: " + remoteMessage.getFrom());

		final Map<String, String> data = remoteMessage.getData();

		data.put("from", remoteMessage.getFrom());
		data.put("collapse_key", remoteMessage.getCollapseKey());
		// The payload is serialized after "from" and "collapse_key" are added, so the JSON
		// contains those two keys but not "payload" itself.
		data.put("payload", Json.serialize(data));

		final Bundle bundle  = new Bundle();
		for(Map.Entry<String, String> entry : data.entrySet()) {
			bundle.putString(entry.getKey(), entry.getValue());
		}

		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RokoMobi.start(FCMMessagingService.this, new RokoMobi.CallbackStart() {
					@Override
					public void start() {
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// overlayId wins over conversationId, so a message carrying both
								// is handled as an overlay and also shown as a default
								// notification.
								if(bundle.containsKey("overlayId")) {
									PushNotificationHelper.pushNotificationSent(data.get("overlayId"));
									PushNotificationHelper.showDefaultNotification(FCMMessagingService.this, bundle);
								} else if(bundle.containsKey("conversationId")) {
									PushNotificationHelper.showInstabot(bundle.getString("conversationId"));
								} else {
									PushNotificationHelper.showDefaultNotification(FCMMessagingService.this, bundle);
								}
							}
						});
					}
				});
			}
		});
	}
}
