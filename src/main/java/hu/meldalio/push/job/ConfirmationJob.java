/*
 * Confirms the most recently stored registration with the server. It reads the last row in a short
 * transaction, then posts a SHA-512 hash of the token joined with the device id to the
 * confirmation URL. On any reply other than 500 it deletes stored setup rows and broadcasts either
 * success or failure.
 */
package hu.meldalio.push.job;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import hu.meldalio.push.PushFcmTaskService;
import hu.meldalio.push.PushReceiver;
import hu.meldalio.push.model.Registration;
import hu.meldalio.push.storage.PushDatabase;
import hu.meldalio.push.storage.SetupDao;
import hu.meldalio.push.support.PushConfig;
import hu.meldalio.push.support.PushUtils;

import java.util.Map;

public class ConfirmationJob {
	
	/**
	 * Returns false only when offline or when the server answers 500. With no stored registration
	 * nothing is sent and true is returned.
	 */
	public static boolean confirm(Context context, PushDatabase db) {
		boolean result = PushFcmTaskService.isNetworkAvailable(context);
		if (!result) return false;
		Registration model = null;
		try {
			db.beginTransaction();
			SetupDao dao = db.getSetupDao();
			model = dao.findLast();
		} finally {
			db.endTransaction();
		}
		if (model != null) {
			PushUtils.logInfo("[JOB]Confirmation job started");
			final String theUrl = String.format(
					PushConfig.peekInstance().getConfirmationUrl(),
					model.getDevice().getDeviceId());
			final Map<String, Object> theParams = new ArrayMap<String, Object>();
			// For example, token "abc" and device id "d1" give "abc:d1"; only its SHA-512 hash
			// goes into the request body.
			String hashParam = model.getToken() + ":"
					+ model.getDevice().getDeviceId();					
			theParams.put("hashedToken", PushUtils.sha512(hashParam));
			final Map<String, Object> response = PushUtils.sendRequest(theUrl, theParams);
			PushUtils.logInfo("[NETWORK]Confirmation response", response);
			final Integer code = (Integer)response.get("code");
			// A 500 leaves the stored rows untouched. Any other code deletes them first, and after
			// that only the broadcast differs: 200 means success, anything else means failure.
			if (code == 500) {
				PushUtils.logError("[JOB]Confirmation job failed");
				result = false;
			} else {
				try {
					db.beginTransaction();
					SetupDao dao = db.getSetupDao();
					dao.deleteByName(null);
				} finally {
					db.endTransaction();
				}
				if (code == 200) {
					PushReceiver.broadcast(context, "hu.meldalio.push.CONFIRMATION_SUCCEEDED");
				} else {
					PushUtils.logError("[JOB]Confirmation job failed");
					PushReceiver.broadcast(context, "hu.meldalio.push.CONFIRMATION_FAILED");
				}			
			}	
			PushUtils.logInfo("[JOB]Confirmation job finished");
		}
		return result;
	}
	
}
