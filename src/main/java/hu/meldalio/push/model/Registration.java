/*
 * Holds one push registration as stored locally and sent to the server: external id, role, token,
 * status, login window, timestamps, a Device snapshot and its Channel list. Loosely typed map
 * values are normalised by the setters called from the private constructor, so loaded records and
 * newly created ones share the same shape. toMap gives the server-facing subset, and toFullMap
 * adds the local bookkeeping fields.
 */
package hu.meldalio.push.model;

import hu.meldalio.push.support.PushConfig;
import hu.meldalio.push.support.PushUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Registration implements Serializable {
	private final String externalId;
	private Integer pushVersion;
	private String pushIdentifier;
	private List<Channel> channels;
	private Device device;

	private Long loginStart;
	private Long loginEnd;
	private Long created;
	private Long updated;

	private final String token;
	private String status;
	private final String role;

	/**
	 * Numeric and nested fields arrive as Object and are converted by the setters, so the same
	 * constructor serves both map input and typed arguments.
	 */
	private Registration(String externalId, Object pushVersion, String pushIdentifier, Object channels, Object device,
			String role, Object loginStart, Object loginEnd, String token, String status, Object created, Object updated) {
		this.externalId = externalId;
		this.setPushVersion(pushVersion);
		this.pushIdentifier = pushIdentifier;
		this.setChannels(channels);
		this.setDevice(device);
		this.role = role;
		this.setLoginStart(loginStart);
		this.setLoginEnd(loginEnd);
		this.token = token;
		this.status = status;
		this.setCreated(created);
		this.setUpdated(updated);
	}

	public Registration(Map map) {
		this((String) map.get("externalId"), map.get("pushVersion"), (String) map.get("pushIdentifier"), map.get("channels"),
				map.get("device"), (String) map.get("role"), map.get("loginStart"), map.get("loginEnd"), (String) map.get("token"),
				(String) map.get("status"), map.get("created"), map.get("updated"));
	}

	public Registration(String externalId, String token, String role, Long loginStart) {
		// The second argument is stored as pushIdentifier, while the token field is set to "".
		// loginEnd 0 marks the login as open, status starts as "login", the Device is created
		// fresh, and created and updated are set to now.
		this(externalId, (Object) null, token, (Object) null, new Device(), role, loginStart, Integer.valueOf(0), "", "login",
				PushUtils.currentTimeMillis(), PushUtils.currentTimeMillis());
	}

	public String getExternalId() {
		return this.externalId;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getToken() {
		return this.token;
	}

	public boolean isLoginOpen() {
		return this.loginEnd.longValue() == 0L;
	}

	public long getLoginEnd() {
		return this.loginEnd.longValue();
	}

	public void setLoginEnd(Object loginEnd) {
		this.loginEnd = PushUtils.toLong(loginEnd, (Long) null);
	}

	public long getLoginStart() {
		return this.loginStart.longValue();
	}

	public void setLoginStart(Object loginStart) {
		this.loginStart = PushUtils.toLong(loginStart, (Long) null);
	}

	public void resetDevice() {
		this.device = new Device();
	}

	public Device getDevice() {
		return this.device;
	}

	private void setDevice(Object device) {
		if (device instanceof Device) {
			this.device = (Device) device;
		} else if (device instanceof Map) {
			this.device = new Device((Map) device);
		}

	}

	public List<Channel> getChannels() {
		return this.channels;
	}

	public void setChannels(Object channels) {
		this.channels = new ArrayList();
		// Only the first element decides the form. A list starting with a Channel is kept as the
		// same list object, not a copy. A list starting with a map is converted element by
		// element, and null, empty or any other input leaves an empty list.
		if (channels instanceof List && ((List) channels).size() > 0
				&& ((List) channels).get(0) instanceof Channel) {
			this.channels = (List)channels;
		} else if (channels instanceof List && ((List) channels).size() > 0
				&& ((List) channels).get(0) instanceof Map) {
			Iterator iterator = ((List) channels).iterator();
			while (iterator.hasNext()) {
				Object channel = iterator.next();
				this.channels.add(new Channel((Map) channel));
			}
		}
	}

	private String getPushIdentifier() {
		return this.pushIdentifier;
	}

	public void setPushIdentifier(String pushIdentifier) {
		this.pushIdentifier = pushIdentifier;
	}

	private int getPushVersion() {
		return this.pushVersion.intValue();
	}

	private void setPushVersion(Object pushVersion) {
		// PushConfig.getLibraryVersion() is passed to toInteger as its fallback.
		this.pushVersion = PushUtils.toInteger(pushVersion, PushConfig.getLibraryVersion());
	}

	public long getUpdated() {
		return this.updated.longValue();
	}

	private void setUpdated(Object updated) {
		// The current time is passed as the fallback, as it is for created below.
		this.updated = PushUtils.toLong(updated, PushUtils.currentTimeMillis());
	}

	public void touchUpdated() {
		// Called by the login job after a 201 reply, just before the row is inserted again.
		this.updated = PushUtils.currentTimeMillis();
	}

	private long getCreated() {
		return this.created.longValue();
	}

	private void setCreated(Object created) {
		this.created = PushUtils.toLong(created, PushUtils.currentTimeMillis());
	}

	public String toString() {
		return this.toFullMap().toString();
	}

	/**
	 * Holds only the fields sent to the server; role, login window, token, status and timestamps
	 * are added by toFullMap. A null device is written as an explicit null entry.
	 */
	public Map toMap() {
		Map map = new HashMap();
		map.put("externalId", this.getExternalId());
		map.put("pushVersion", Integer.valueOf(this.getPushVersion()));
		map.put("pushIdentifier", this.getPushIdentifier());
		List channels = new LinkedList();
		Iterator iterator = this.channels.iterator();

		while (iterator.hasNext()) {
			Channel channel = (Channel) iterator.next();
			channels.add(channel.toMap());
		}

		map.put("channels", channels);
		if (this.getDevice() != null) {
			map.put("device", this.getDevice().toMap());
		} else {
			map.put("device", (Object) null);
		}

		return map;
	}

	/**
	 * Used by toString; the extra fields are added to the same new map that toMap returns.
	 */
	public Map toFullMap() {
		Map map = this.toMap();
		map.put("role", this.getRole());
		map.put("loginStart", this.getLoginStart());
		map.put("loginEnd", this.getLoginEnd());
		map.put("token", this.getToken());
		map.put("status", this.getStatus());
		map.put("created", this.getCreated());
		map.put("updated", this.getUpdated());
		return map;
	}

	private String getRole() {
		return this.role;
	}
}
