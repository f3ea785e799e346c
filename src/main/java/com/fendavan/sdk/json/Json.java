/*
 * Keeps a string-keyed map built from JSON text, from a serializable object by a JSON round trip,
 * or by put, and serializes it with one shared Gson. Subclass fields that are neither private nor
 * transient are copied into the map before each toString or as call, using a per-class field list
 * found by reflection and cached.
 */
package com.fendavan.sdk.json;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Json {

	private final static Gson gson = new Gson();
	private final static Type
			paramsType = new TypeToken<LinkedTreeMap<String, Object>>() {
			}.getType();
	/**
	 * Shared by all instances and threads and keyed by runtime class; filled lazily on the first
	 * asMap call for that class.
	 */
	private final static Map<Class, Field[]> fields = new ConcurrentHashMap<>();

	private Map<String, Serializable> params = new LinkedTreeMap<>();

	public Json() {
	}

	/**
	 * The round trip leaves Gson's view of the object in params, so nested objects become maps and
	 * numbers become Double.
	 */
	public Json(Serializable object) {
		String json = gson.toJson(object);
		this.params = gson.fromJson(json, paramsType);
	}

	public Json(String json) {
		params = gson.fromJson(json, paramsType);
	}

	public Json put(String key, Serializable value) {
		params.put(key, value);
		return this;
	}

	@Override
	public String toString() {
		return gson.toJson(asMap());
	}

	private void loadDeclaredFields() {
		// Only the runtime class's own fields are seen, so fields declared in an intermediate
		// superclass are not copied.
		Field[] declaredFields = getClass().getDeclaredFields();
		ArrayList<Field> well_fields = new ArrayList<>();
		for (Field field : declaredFields) {
			int modifiers = field.getModifiers();
			if (Modifier.isPrivate(modifiers) || Modifier.isTransient(modifiers))
				continue;
			String name = field.getName();
			// Skips the synthetic fields Java gives inner and anonymous classes for the enclosing
			// instance and captured locals.
			if (name.startsWith("this$") || name.startsWith("val$"))
				continue;
			field.setAccessible(true);
			well_fields.add(field);
		}
		Field[] array = new Field[well_fields.size()];
		fields.put(getClass(), well_fields.toArray(array));
	}

	private void popularizeParamsFromFields() {
		if (!fields.containsKey(getClass())) loadDeclaredFields();
		Field[] source_fields = fields.get(getClass());
		for (Field field : source_fields) {
			String name = field.getName();
			try {
				// Overwrites any same-named key from put or parsed JSON; a field value that is not
				// Serializable throws ClassCastException here.
				put(name, (Serializable) field.get(this));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public Map<String, Serializable> asMap() {
		popularizeParamsFromFields();
		return params;
	}

	public <T extends Serializable> T as(Class<T> type) {
		return gson.fromJson(toString(), type);
	}

	public static Json from(String jsonData) {
		return new Json(jsonData);
	}

	public static String serialize(Object source) {
		return gson.toJson(source);
	}

	public static <T> T parse(String json, Class<T> classOfT) {
		return gson.fromJson(json, classOfT);
	}
}
