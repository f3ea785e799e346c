/*
 * Receives a refreshed Firebase instance-ID token and stores it under "deviceToken" in the private
 * "_RokoMobi" preferences. It then passes the token to RokoPush.register on the UI thread, but
 * only when RokoMobi.getInstance() returns an instance.
 */
package com.fendavan.sdk.push.fcm;

import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.push.RokoPush;
import com.fendavan.sdk.tools.ThreadUtils;

public class FCMInstanceIdService extends FirebaseInstanceIdService {
	@Override
	public void onTokenRefresh() {
		// Get updated InstanceID token.
		final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		Log.d("ROKO_PUSH", "Refreshed token: " + refreshedToken);

		getApplicationContext().getSharedPreferences("_RokoMobi", Context.MODE_PRIVATE).edit()
				.putString("deviceToken", refreshedToken)
				.apply();

		final Context context = getApplicationContext();
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// If the SDK has not been started yet, registration is skipped, though the token
				// saved above stays in preferences.
				if(RokoMobi.getInstance() == null) return;
				RokoPush.register(context, refreshedToken);
			}
		});
	}

}
