/*
 * Converts between JSON text and plain Java containers. parse turns text whose trimmed form starts
 * with "{" or "[" into nested ArrayMap and ArrayList values, and toJsonString turns a Map or
 * Collection back into JSON text. Decoding recurses through toMap and toList, which replace every
 * nested JSONObject and JSONArray with a Map or List and keep other values as org.json returned
 * them. Encoding recurses through wrapValue, which chooses a JSON form for each value and turns
 * what it cannot convert into null. All members are static and share no state.
 */
package hu.meldalio.push.support;

import android.support.v4.util.ArrayMap;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON arrays are converted to Collections
 * JSON objects are converted to Maps
 */

public class JsonConverter {

    /**
     * Returns the Map or Collection interpretation of the parsed string
     */
    public static Object parse(String jsonString) throws JSONException {
        // Null input, and text that starts with neither brace nor bracket (for example "42" or
        // ""), falls through to return null instead of throwing. Malformed text that does start
        // with one throws JSONException from the org.json constructor.
        if (jsonString != null) {
            if (jsonString.trim().startsWith("{")) {
                return parseObject(jsonString);
            } else if (jsonString.trim().startsWith("[")) {
                return parseArray(jsonString);
            }
        }
        return null;
    }

    /**
     * Takes either a ready JSONObject or any value whose toString gives JSON object text; null
     * input yields an empty map.
     */
    private static Map<String, Object> parseObject(Object json) throws JSONException {
        if (json != null) {
            JSONObject jsonObject;
            if (json instanceof JSONObject) {
                jsonObject = (JSONObject) json;
            } else {
                jsonObject = new JSONObject(json.toString());
            }
            if (jsonObject != JSONObject.NULL) {
                return toMap(jsonObject);
            }
        }
        return new ArrayMap<>();
    }

    /**
     * Array counterpart of parseObject, taking a JSONArray or JSON array text; null input yields
     * an empty ArrayList.
     */
    public static Collection<Object> parseArray(Object json) throws JSONException {
        if (json != null) {
            JSONArray jsonArray;
            if (json instanceof JSONArray) {
                jsonArray = (JSONArray) json;
            } else {
                jsonArray = new JSONArray(json.toString());
            }
            if (jsonArray != JSONObject.NULL) {
                return toList(jsonArray);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Copies keys one by one and recurses into nested containers, so the result holds Maps and
     * Lists at every depth. JSON nulls arrive from get as JSONObject.NULL and are stored
     * unchanged.
     */
    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new ArrayMap<>();
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Walks by index, so element order is kept; each nested container is converted recursively, as
     * in toMap.
     */
    private static List<Object> toList(JSONArray json) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            Object value = json.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Only a Map or a Collection produces JSON; null, a bare Java array or any other value gives
     * the empty string.
     */
    public static String toJsonString(Object data) {
        if (data instanceof Map) {
            return toJsonObject((Map<?, ?>) data).toString();
        } else if (data instanceof Collection) {
            return toJsonArray((Collection<?>) data).toString();
        }
        return "";
    }

    private static JSONObject toJsonObject(Map<?, ?> map) {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys are cast to String, so a non-String key throws ClassCastException, and a null
            // key throws NullPointerException before put is tried.
            String key = (String) entry.getKey();
            if (key == null) {
                throw new NullPointerException("key == null");
            }
            // A value that put rejects, such as a NaN double, is logged and its entry left out,
            // while the rest of the map is still written.
            try {
                jsonObject.put(key, wrapValue(entry.getValue()));
            } catch (JSONException e) {
                PushUtils.logException(e);
            }
        }
        return jsonObject;
    }

    private static JSONArray toJsonArray(Collection<?> collection) {
        JSONArray jsonArray = new JSONArray();
        if (collection != null) {
            for (Object elem : collection) {
                jsonArray.put(wrapValue(elem));
            }
        }
        return jsonArray;
    }

    /**
     * Works through reflection for any Java array, primitive or object; for example int[]{1, 2}
     * becomes [1,2], with each boxed element passed back through wrapValue.
     */
    private static JSONArray primitiveArrayToJson(Object data) throws JSONException {
        if (!data.getClass().isArray()) {
            throw new JSONException("Not a primitive data: " + data.getClass());
        }
        int length = Array.getLength(data);
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < length; ++i) {
            jsonArray.put(wrapValue(Array.get(data, i)));
        }
        return jsonArray;
    }

    /**
     * Tried in order: null, values already in JSON form, Collection, Java array, Map, boxed
     * primitives and String (returned as is), then any other java.* type such as a Date, written
     * as its toString. Other classes, and any exception raised during conversion, end as null.
     */
    private static Object wrapValue(Object openValue) {
        if (openValue == null) {
            return null;
        }
        if (openValue instanceof JSONArray || openValue instanceof JSONObject) {
            return openValue;
        }
        try {
            if (openValue instanceof Collection) {
                return toJsonArray((Collection<?>)openValue);
            } else if (openValue.getClass().isArray()) {
                return primitiveArrayToJson(openValue);
            } else if (openValue instanceof Map) {
                return toJsonObject((Map<?,?>)openValue);
            } else if (openValue instanceof Boolean ||
                    openValue instanceof Byte ||
                    openValue instanceof Character ||
                    openValue instanceof Double ||
                    openValue instanceof Float ||
                    openValue instanceof Integer ||
                    openValue instanceof Long ||
                    openValue instanceof Short ||
                    openValue instanceof String) {
                return openValue;
            } else if (openValue.getClass().getPackage().getName().startsWith("java.")) {
                return openValue.toString();
            }
        } catch (Exception e) {
            PushUtils.logException(e);
        }
        return null;
    }
}
