/*
 * Describes the phone to the server as an id, an OS type and a list of Channel properties. The
 * no-argument constructor snapshots current values from PushConfig: app version, SDK version,
 * model, time zone and, if known, last location. The map constructor rebuilds a device from the
 * shape toMap produces, so the two directions round-trip.
 */
package hu.meldalio.push.model;

import android.location.Location;
import android.support.v4.util.ArrayMap;

import hu.meldalio.push.support.PushConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Device implements Serializable {
	private String deviceId;
	private String osType;
	private List<Channel> properties;

	/**
	 * deviceId and osType are converted with toString, so a map missing either key throws
	 * NullPointerException.
	 */
	public Device(Map map) {
		this.setDeviceId(map.get("deviceId"));
		this.setOsType(map.get("osType"));
		this.setProperties(map.get("properties"));
	}

	public Device() {
		this.setDeviceId(PushConfig.peekInstance().getDeviceId());
		this.setOsType(PushConfig.getPlatform());
		this.setProperties(new ArrayList());
		this.addAppVersion();
		this.addOsVersion();
		this.addModel();
		this.addTimeZone();
		this.addLocation();
	}

	private void addProperty(Channel channel) {
		// indexOf relies on Channel.equals (name and type), so a second "appVersion" E channel
		// overwrites the first instead of being added twice.
		int i = this.properties.indexOf(channel);
		if (i < 0) {
			this.properties.add(channel);
		} else {
			this.properties.set(i, channel);
		}
	}

	private void addAppVersion() {
		String appVersion = PushConfig.peekInstance().getAppVersion();
		this.addProperty(new Channel("appVersion", Collections.singletonList(appVersion), Channel.ChannelType.E));
	}

	private void addOsVersion() {
		// Concatenating with "" turns the SDK number into a string, matching the string values
		// used by the other properties.
		String sdkVersion = "" + PushConfig.getSdkVersion();
		this.addProperty(new Channel("osVersion", Collections.singletonList(sdkVersion), Channel.ChannelType.E));
	}

	private void addModel() {
		this.addProperty(
				new Channel("model", Collections.singletonList(PushConfig.getDeviceModel()), Channel.ChannelType.E));
	}

	private void addTimeZone() {
		this.addProperty(
				new Channel("timeZone", Collections.singletonList(PushConfig.getTimeZoneId()), Channel.ChannelType.E));
	}

	private void addLocation() {
		Location location = PushConfig.peekInstance().getLastKnownLocation();
		if (location != null) {
			// Encoded as "latitude,longitude" with default double formatting, for example
			// "47.5,19.04". When no location is known the property is left out entirely.
			String locationEncoded = location.getLatitude() + "," + location.getLongitude();
			this.addProperty(new Channel("location", Collections.singletonList(locationEncoded), Channel.ChannelType.E));
		}
	}

	/**
	 * The constructor does not call this, so the platform channel is only present when a caller
	 * adds it explicitly.
	 */
	public void addPlatform() {
		this.addProperty(new Channel("platform", Collections.singletonList(this.osType), Channel.ChannelType.E));
	}

	public String getDeviceId() {
		return this.deviceId;
	}

	private void setDeviceId(Object deviceId) {
		this.deviceId = deviceId.toString();
	}

	private String getOsType() {
		return this.osType;
	}

	private void setOsType(Object osType) {
		this.osType = osType.toString();
	}

	public List<Channel> getProperties() {
		return this.properties;
	}

	/**
	 * Accepts a list mixing Channel objects and their map form. Other element types are dropped
	 * silently, and anything that is not a List yields an empty property list.
	 */
	private void setProperties(Object properties) {
		List theProperties = new ArrayList();
		Iterator iterator;
		if (properties instanceof List) {
			iterator = ((List) properties).iterator();

			while (iterator.hasNext()) {
				Object property = iterator.next();
				if (property instanceof Map) {
					theProperties.add(new Channel((Map) property));
				} else if (property instanceof Channel) {
					theProperties.add((Channel) property);
				}
			}
		}

		this.properties = theProperties;
	}

	/**
	 * Each Channel is turned into its map, so the result holds only maps, lists and strings, the
	 * same form the map constructor reads back.
	 */
	public Map toMap() {
		Map props = new ArrayMap();
		props.put("deviceId", this.getDeviceId());
		props.put("osType", this.getOsType());
		List theProperties = new ArrayList();
		Iterator iterator = this.getProperties().iterator();

		while (iterator.hasNext()) {
			Channel property = (Channel) iterator.next();
			theProperties.add(property.toMap());
		}

		props.put("properties", theProperties);
		return props;
	}

	public String toString() {
		return "Device:" + this.toMap().toString();
	}
}
