/*
 * Starts InAppActivity for one in-app item, passing its id as a string and its InAppType as
 * extras, with the RokoMobi instance as the starting context.
 */
package com.fendavan.sdk.push.inapp;

import android.content.Intent;
import android.util.Log;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.tools.ActivityUtils;

public class InApp {

	public static void show(long _id, InAppType type) {
		// A numeric id becomes its decimal string, for example 42 becomes "42".
		show(String.valueOf(_id), type);
	}

	public static void show(String _id, InAppType type) {
		Intent intent = new Intent(RokoMobi.getInstance(), InAppActivity.class);
		intent.putExtra(InAppActivity.EXTRA_ID, _id);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		intent.putExtra(InAppActivity.EXTRA_TYPE, type);
		// Any exception from starting the activity, such as the activity being absent from the
		// manifest, is logged and swallowed, so callers never see it.
		try{
			ActivityUtils.safeStartActivity(RokoMobi.getInstance(), intent);
		}catch (Exception e){
			Log.e("InAppActivity", "show: activity haven't been added to manifest");
			e.printStackTrace();
		}
	}
}
