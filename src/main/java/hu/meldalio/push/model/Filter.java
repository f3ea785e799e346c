/*
 * Evaluates targeting filters against a device's channels. Each Filter names a channel, an
 * operator and candidate values, and matchAll requires every filter to match. How values are
 * compared depends on the channel type: B as booleans, D and N as longs, and anything else as
 * strings.
 */
package hu.meldalio.push.model;

import android.support.v4.util.ArrayMap;

import hu.meldalio.push.support.PushUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Filter implements Serializable {
	private final String name;
	private final String op;
	private final List values;

	public Filter(Map map) {
		this((String) map.get("name"), (String) map.get("op"), (List) map.get("values"));
	}

	public Filter(String name, String op, List values) {
		this.name = name;
		this.op = op;
		this.values = values;
	}

	public Map toMap() {
		Map map = new ArrayMap();
		map.put("name", this.name);
		map.put("op", this.op);
		map.put("values", this.values);
		return map;
	}

	/**
	 * Stops at the first filter that fails; an empty filter list matches.
	 */
	public static boolean matchAll(List<Filter> filters, List<Channel> channels) {
		boolean result = true;
		int length = filters.size();

		for (int i = 0; i < length && result; ++i) {
			Filter filter = (Filter) filters.get(i);
			result = filter.matches(channels);
		}

		return result;
	}

	/**
	 * Every value of every channel whose name equals this filter's name (ignoring case) is
	 * compared with every filter value. For NIN the result starts true and any equal pair returns
	 * false at once. For the other operators the first satisfied pair returns true; otherwise the
	 * result is false, as it also is when no channel has this name.
	 */
	public boolean matches(List<Channel> channels) {
		boolean result = "NIN".equals(this.op);
		int channelCount = channels.size();

		for (int j = 0; j < channelCount; ++j) {
			Channel channel = (Channel) channels.get(j);
			Iterator itValues = channel.getValues().iterator();

			while (itValues.hasNext()) {
				Object itFilterValues = itValues.next();
				for (Object iterator : this.values) {
					if (channel.getName().equalsIgnoreCase(this.name)) {
						int comparedTo = 0;
						if (channel.getType() == Channel.ChannelType.B) {
							Boolean filterValue = PushUtils.toBoolean(iterator, Boolean.valueOf(false));
							Boolean value = PushUtils.toBoolean(itFilterValues, Boolean.valueOf(false));
							comparedTo = value.compareTo(filterValue);
						} else if (channel.getType() == Channel.ChannelType.D || channel.getType() == Channel.ChannelType.N) {
							Long filterValue = PushUtils.toLong(iterator, Long.valueOf(0L));
							Long value = PushUtils.toLong(itFilterValues, Long.valueOf(0L));
							comparedTo = value.compareTo(filterValue);
						} else {
							// Strings compare character by character, so under GT, "23" against
							// "20" gives a positive comparison and matches.
							String filterValue = iterator.toString();
							String value = itFilterValues.toString();
							comparedTo = value.compareTo(filterValue);
						}

						if ("NIN".equals(this.op)) {
							result = comparedTo != 0;
							if (!result) {
								return result;
							}
						} else {
							// Each case label is paired with the op string it then checks with
							// equals, so only those exact uppercase operator names take effect. An
							// unknown op leaves result false.
							switch (this.op.hashCode()) {
								case 2220:
									if (this.op.equals("EQ")) {
										result = comparedTo == 0;
									}
									break;
								case 2285:
									if (this.op.equals("GT")) {
										result = comparedTo > 0;
									}
									break;
								case 2341:
									if (this.op.equals("IN")) {
										result = comparedTo == 0;
									}
									break;
								case 2440:
									if (this.op.equals("LT")) {
										result = comparedTo < 0;
									}
									break;
								case 70904:
									if (this.op.equals("GTE")) {
										result = comparedTo >= 0;
									}
									break;
								case 75709:
									if (this.op.equals("LTE")) {
										result = comparedTo <= 0;
									}
									break;
								case 77178:
									if (this.op.equals("NEQ")) {
										result = comparedTo != 0;
									}
							}

							if (result) {
								return result;
							}
						}
					}
				}
			}
		}
		return result;
	}
}
