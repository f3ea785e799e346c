/*
 * Runs a sync against the push server in three steps: delete, then channel update, then login.
 * Each step first claims a stored registration in a transaction by marking it "progress" and
 * remembering its old status. It then sends the request outside that transaction, and in a second
 * transaction maps the response code to a new status or restores the old one, broadcasting the
 * outcome.
 */
package hu.meldalio.push.model;

import android.content.Context;

import hu.meldalio.push.PushFcmTaskService;
import hu.meldalio.push.PushReceiver;
import hu.meldalio.push.storage.PushDatabase;
import hu.meldalio.push.storage.SetupDao;
import hu.meldalio.push.support.PushConfig;
import hu.meldalio.push.support.PushUtils;

import java.util.Map;

public class PushJob {

	public static boolean run(Context context, PushDatabase db) {
		// && short-circuits, so being offline or a false result from delete stops the channel and
		// login steps for this run.
		return deleteJob(context, db) && channelJob(context, db) && loginJob(context, db);
	}

	private static boolean loginJob(Context context, PushDatabase db) {
		boolean result = PushFcmTaskService.isNetworkAvailable(context);
		if (!result) return false;
		Registration model = null;
		String oldStatus = "";
		try {
			db.beginTransaction();
			SetupDao dao = db.getSetupDao();
			// The record comes from deleteById with the id taken from
			// PushConfig.getBackgroundReload. When nothing comes back, no request is sent and true
			// is returned.
			model = dao.deleteById(Long.valueOf(PushConfig.getBackgroundReload(context).intValue()));
			if (model != null) {
				PushReceiver.broadcast(context, "hu.meldalio.push.LOGIN_STARTED", model);
			    oldStatus = model.getStatus();
				// Marking the row "progress" here and keeping oldStatus lets every failure path
				// below put the row back as it was.
				dao.updateValue(model, "progress");
			}
		} catch (Exception e) {
			PushReceiver.broadcast(context, "hu.meldalio.push.ERROR_OCCURRED", e);
		} finally {
			db.endTransaction();
		}
		if (model != null) {
			PushUtils.logInfo("[JOB]Login job started");
			// The device snapshot is rebuilt so the login request carries current app version, OS
			// version, model, time zone and location. The push identifier is replaced only when a
			// token is available.
			model.resetDevice();
			final String theToken = PushUtils.getPushToken();
			if (theToken != null) {
				model.setPushIdentifier(theToken);
			}
			final String theUrl = PushConfig.peekInstance().getLoginUrl();
			final Map<String, Object> response = PushUtils.sendRequest(theUrl, model.toMap());
			PushUtils.logInfo("[NETWORK]Login response", response);
			try {
				db.beginTransaction();
				final SetupDao dao = db.getSetupDao();
				// data is read before the switch. If a 201 reply has no data map, the channel
				// lookup throws and lands in the catch, which restores oldStatus.
				final Map<String, Object> data = (Map) response.get("data");
				switch ((Integer)response.get("code")) {
					// Only 201 counts as success: the channels returned by the server replace the
					// local list, the row becomes "clean" and is inserted again.
					case 201: {
						model.touchUpdated();
						model.setChannels(data.get("channels"));		
						model.setStatus("clean");
						dao.insert(model);
						PushReceiver.broadcast(context, "hu.meldalio.push.LOGIN_SUCCEEDED", model);
						break;
					}
					case 400: {
						dao.updateValue(model, "invalid");
						PushReceiver.broadcast(context, "hu.meldalio.push.LOGIN_FAILED", model);
						break;
					}
					// Any other code restores the old status, and false is returned.
					default: {
						PushUtils.logError("[JOB]Login job failed");
						dao.updateValue(model, oldStatus);
						PushReceiver.broadcast(context, "hu.meldalio.push.LOGIN_FAILED", model);
						result = false;
					}					
				}				
			} catch (final Exception e) {
				PushUtils.logError("[JOB]Login job failed" + e);
				result = false;
				// The restore has its own try, so a second failure is only logged and the first
				// error is still broadcast.
				try {
					db.getSetupDao().updateValue(model, oldStatus);
				} catch (final Exception restoreError) {
					PushUtils.logError("[JOB]Login job failed" + restoreError);
				}
				PushReceiver.broadcast(context, "hu.meldalio.push.ERROR_OCCURRED", e);
			} finally {
				db.endTransaction();
			}
			PushUtils.logInfo("[JOB]Login job finished");
		}
		return result;
	}

	/**
	 * Sends the newest registration, as built by toMap, to the channel URL formatted with its
	 * device id. It broadcasts the same LOGIN_* events as the login step.
	 */
	private static boolean channelJob(Context context, PushDatabase db) {
		boolean result = PushFcmTaskService.isNetworkAvailable(context);
		if (!result) return false;
		Registration model = null;
		String oldStatus = "";
		try {
			db.beginTransaction();
			SetupDao dao = db.getSetupDao();
			model = dao.findNewest();
			if (model != null) {
				PushReceiver.broadcast(context, "hu.meldalio.push.LOGIN_STARTED", model);
			    oldStatus = model.getStatus();
				dao.updateValue(model, "progress");
			}
		} catch (Exception e) {
			PushReceiver.broadcast(context, "hu.meldalio.push.ERROR_OCCURRED", e);
		} finally {
			db.endTransaction();
		}
		if (model != null) {
			PushUtils.logInfo("[JOB]Channel job started");
			final String theUrl = String.format(
					PushConfig.peekInstance().getChannelUrl(),
					model.getDevice().getDeviceId());

			final Map<String, Object> response = PushUtils.sendRequest(theUrl,
					model.toMap());
			PushUtils.logInfo("[NETWORK]Channel response", response);
			try {
				db.beginTransaction();
				SetupDao dao = db.getSetupDao();
				switch ((Integer)response.get("code")) {
					case 200: {
						dao.updateValue(model, "clean");
						PushReceiver.broadcast(context,
								"hu.meldalio.push.LOGIN_SUCCEEDED", model);
						break;
					}
					case 400: {
						dao.updateValue(model, "invalid");
						PushReceiver.broadcast(context,
								"hu.meldalio.push.LOGIN_FAILED", model);
						break;
					}
					case 404: {
						// A 404 puts a registration with an open login (loginEnd 0) back to
						// "login"; otherwise its previous status is kept.
						if (model.isLoginOpen()) {
							dao.updateValue(model, "login");
						} else {
							dao.updateValue(model, oldStatus);
						}
						PushReceiver.broadcast(context,
								"hu.meldalio.push.LOGIN_FAILED", model);
						break;
					}
					default: {
						PushUtils.logError("[JOB]Channel job failed");
						result = false;
						dao.updateValue(model, oldStatus);
						PushReceiver.broadcast(context,
								"hu.meldalio.push.LOGIN_FAILED", model);
						result = false;
					}					
				}				
			} catch (final Exception e) {
				PushUtils.logError("[JOB]Channel job failed" + e);
				PushReceiver.broadcast(context, "hu.meldalio.push.ERROR_OCCURRED", e);
			} finally {
				db.endTransaction();
			}
			PushUtils.logInfo("[JOB]Channel job finished");
		}
		return result;
	}

	/**
	 * Sends a request with empty parameters to the delete URL for the oldest registration.
	 */
	private static boolean deleteJob(Context context, PushDatabase db) {
		boolean result = PushFcmTaskService.isNetworkAvailable(context);
		if (!result) return false;
		Registration model = null;
		String oldStatus = "";
		try {
			db.beginTransaction();
			SetupDao dao = db.getSetupDao();
			model = dao.findOldest();
			if (model != null) {
				oldStatus = model.getStatus();
				dao.updateValue(model, "progress");
			}
		} catch (Exception e) {
			PushReceiver.broadcast(context, "hu.meldalio.push.ERROR_OCCURRED", e);
		} finally {
			db.endTransaction();
		}
		if (model != null) {
			PushUtils.logInfo("[JOB]Delete job started");
			final String theUrl = String.format(
					PushConfig.peekInstance().getDeleteUrl(),
					model.getDevice().getDeviceId());
			final Map<String, Object> response = PushUtils.sendRequest(theUrl, new java.util.HashMap<String, Object>());
			PushUtils.logInfo("[NETWORK]Delete response", response);
			try {
				db.beginTransaction();
				switch ((Integer)response.get("code")) {
					// Both 200 and 404 are handled alike, by calling db.open(context); the claimed
					// row's status is not restored on this path.
					case 200:
					case 404: {
						db.open(context);
						break;
					}
					// Any other code restores the previous status, and false keeps run from
					// reaching the channel and login steps.
					default: {
						PushUtils.logError("[JOB]Delete job failed");
						SetupDao dao = db.getSetupDao();
						dao.updateValue(model, oldStatus);
						result = false;
					}					
				}				
			} catch (final Exception e) {
				PushUtils.logError("[JOB]Delete job failed" + e);
				PushReceiver.broadcast(context, "hu.meldalio.push.ERROR_OCCURRED", e);
			} finally {
				db.endTransaction();
			}
			PushUtils.logInfo("[JOB]Delete job finished");
		}
		return result;
	}
}
