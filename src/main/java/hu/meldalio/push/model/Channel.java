/*
 * Immutable name, type and values triple describing one device property. It converts to and from a
 * map with "name", "values" and "type" keys so it can travel inside Device and Registration maps.
 */
package hu.meldalio.push.model;

import android.support.v4.util.ArrayMap;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class Channel implements Serializable {

	// constant names are matched against the "type" value of the map
	public static enum ChannelType {
		D, E, N, B
	}

	private final String name;
	private final List values;
	private final Channel.ChannelType type;

	public Channel(Map map) {
		// valueOf throws if "type" is missing or is not one of the four constant names, so a
		// malformed map fails construction instead of yielding a channel without a type.
		this((String) map.get("name"), (List) map.get("values"), Channel.ChannelType.valueOf((String) map.get("type")));
	}

	public Channel(String name, List values, Channel.ChannelType type) {
		this.name = name;
		this.values = values;
		this.type = type;
	}

	public Channel.ChannelType getType() {
		return this.type;
	}

	public String getName() {
		return this.name;
	}

	public List getValues() {
		return this.values;
	}

	public Map toMap() {
		Map map = new ArrayMap();
		map.put("name", this.getName());
		map.put("values", this.getValues());
		map.put("type", this.getType().toString());
		return map;
	}

	/**
	 * Equality is name plus type; values are ignored, which lets Device.addProperty replace a
	 * property by name and type. When this name is null, any channel with a null name is equal
	 * regardless of type.
	 */
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null && obj instanceof Channel) {
			Channel other = (Channel) obj;
			if (this.name == null) {
				result = other.name == null;
			} else {
				result = this.name.equals(other.name) && this.type == other.type;
			}
		}
		return result;
	}

	public int hashCode() {
		// The name hash, or 0 for a null name, is multiplied by 31 and added to the type hash,
		// which agrees with equals for non-null names.
		byte result = 0;
		return (this.name != null ? this.name.hashCode() : result) * 31 + this.type.hashCode();
	}

	public String toString() {
		return "Channel:" + this.toMap().toString();
	}
}
