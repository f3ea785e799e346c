/*
 * Attaches the current push token to stored registrations. When network is available and at least
 * one registration exists, it fetches the token and writes it into each row returned by
 * getSelectColumns. Along the way it broadcasts started, succeeded, failed or error events.
 */
package hu.meldalio.push.job;

import android.content.Context;

import hu.meldalio.push.PushFcmTaskService;
import hu.meldalio.push.PushReceiver;
import hu.meldalio.push.model.Registration;
import hu.meldalio.push.storage.PushDatabase;
import hu.meldalio.push.storage.SetupDao;
import hu.meldalio.push.support.PushUtils;

public class RegistrationJob {
	
	/**
	 * Returns false when offline or when no push token is available. A storage error is only
	 * logged and broadcast, so true is still returned in that case.
	 */
	public static boolean register(final Context context, final PushDatabase db) {
		boolean result = PushFcmTaskService.isNetworkAvailable(context);
		if (!result) return false;
		Registration model = null;
		try {
			db.beginTransaction();
			SetupDao dao = db.getSetupDao();
			// findFirst only decides whether there is work to do; the rows actually updated come
			// from getSelectColumns below.
			model = dao.findFirst();
		} finally {
			db.endTransaction();
		}
		if (model != null) {
			PushUtils.logInfo("[BASE]Device register for remote notification");

			PushReceiver.broadcast(context, "hu.meldalio.push.REGISTRATION_STARTED");

			final String theToken = PushUtils.getPushToken();
			if (theToken == null) {
				PushReceiver.broadcast(context, "hu.meldalio.push.REGISTRATION_FAILED");
				result = false;
			} else {
				PushUtils.logInfo("[BASE]FCM registration regId:", theToken);
				try {
					PushUtils.logInfo("[DB] Save GCM registration token operation started");
					db.beginTransaction();
					final SetupDao dao = db.getSetupDao();
					for (Registration registration : dao.getSelectColumns()) {
						registration.setPushIdentifier(theToken);
						// A registration whose loginEnd is 0, meaning its login is still open, is
						// set to status "login" before being inserted again with the new token.
						if (registration.isLoginOpen()) {
							registration.setStatus("login");
						}
						dao.insert(registration);
					}
					PushReceiver.broadcast(context, "hu.meldalio.push.REGISTRATION_SUCCEEDED");
				} catch (final Exception e) {
					PushUtils.logException(e);
					PushReceiver.broadcast(context, "hu.meldalio.push.ERROR_OCCURRED", e);
				} finally {
					db.endTransaction();
					PushUtils.logInfo("[DB] Save GCM registration token operation finished");
				}
			}
		}
		return result;
	}
	
}
