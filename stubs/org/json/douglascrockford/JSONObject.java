// Replacement for JSON-java's (org.json.douglascrockford) JSONObject: the members the app calls,
// handing parsing and writing to Android's own org.json.JSONObject, which holds the data. Nested
// objects and arrays are Android's; they are handed out wrapped in this package's classes.
package org.json.douglascrockford;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JSONObject {

	/** The JSON null value, the same object as Android's. */
	public static final Object NULL = org.json.JSONObject.NULL;

	final org.json.JSONObject json;

	JSONObject(org.json.JSONObject json) {
		this.json = json;
	}

	public JSONObject() {
		this(new org.json.JSONObject());
	}

	public JSONObject(String source) throws JSONException {
		try {
			json = new org.json.JSONObject(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject(Map<?, ?> map) {
		this((org.json.JSONObject) toAndroid(map));
	}

	public static String quote(String string) {
		return text(org.json.JSONObject.quote(string));
	}

	public Object get(String key) throws JSONException {
		try {
			return fromAndroid(json.get(key));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public Object opt(String key) {
		return fromAndroid(json.opt(key));
	}

	public boolean has(String key) {
		return json.has(key);
	}

	public boolean isNull(String key) {
		return json.isNull(key);
	}

	public int length() {
		return json.length();
	}

	public boolean getBoolean(String key) throws JSONException {
		try {
			return json.getBoolean(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public int getInt(String key) throws JSONException {
		try {
			return json.getInt(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public int optInt(String key) {
		return json.optInt(key);
	}

	/** Any value but null is given as its text (a number too). */
	public String getString(String key) throws JSONException {
		try {
			return json.getString(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	/** The value as text, or "" when there is none or it is null. */
	public String optString(String key) {
		Object value = json.opt(key);
		return NULL.equals(value) ? "" : value.toString();
	}

	public JSONObject getJSONObject(String key) throws JSONException {
		try {
			return new JSONObject(json.getJSONObject(key));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject optJSONObject(String key) {
		org.json.JSONObject value = json.optJSONObject(key);
		return value == null ? null : new JSONObject(value);
	}

	public JSONArray getJSONArray(String key) throws JSONException {
		try {
			return new JSONArray(json.getJSONArray(key));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONArray optJSONArray(String key) {
		org.json.JSONArray value = json.optJSONArray(key);
		return value == null ? null : new JSONArray(value);
	}

	public JSONObject put(String key, boolean value) throws JSONException {
		try {
			json.put(key, value);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
		return this;
	}

	public JSONObject put(String key, int value) throws JSONException {
		try {
			json.put(key, value);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
		return this;
	}

	/** Puts the value (a Collection as an array, a Map as an object); a null value removes the key. */
	public JSONObject put(String key, Object value) throws JSONException {
		try {
			json.put(key, toAndroid(value));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
		return this;
	}

	public Object remove(String key) {
		return fromAndroid(json.remove(key));
	}

	public Iterator<String> keys() {
		return json.keys();
	}

	public Set<String> keySet() {
		Set<String> keys = new LinkedHashSet<String>();
		for (Iterator<String> it = keys(); it.hasNext();) {
			keys.add(it.next());
		}
		return keys;
	}

	/** The keys as an array, or null when there is none. */
	public JSONArray names() {
		org.json.JSONArray names = json.names();
		return names == null ? null : new JSONArray(names);
	}

	public Writer write(Writer writer) throws JSONException {
		try {
			writer.write(toString());
		} catch (IOException e) {
			throw new JSONException(e);
		}
		return writer;
	}

	@Override
	public String toString() {
		return text(json.toString());
	}

	/** Android's JSON text as JSON-java writes it: a '/' is escaped only after a '<'. */
	static String text(String androidText) {
		return androidText == null ? null : androidText.replaceAll("(?<!<)\\\\/", "/");
	}

	/** This package's values as Android's: our objects and arrays, and Collections and Maps of values, become Android's. */
	static Object toAndroid(Object value) {
		if (value instanceof JSONObject) {
			return ((JSONObject) value).json;
		}
		if (value instanceof JSONArray) {
			return ((JSONArray) value).json;
		}
		if (value instanceof Collection) {
			List<Object> values = new ArrayList<Object>();
			for (Object item : (Collection<?>) value) {
				values.add(toAndroid(item));
			}
			return new org.json.JSONArray(values);
		}
		if (value instanceof Map) {
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				if (entry.getValue() != null) {
					values.put(String.valueOf(entry.getKey()), toAndroid(entry.getValue()));
				}
			}
			return new org.json.JSONObject(values);
		}
		return value;
	}

	/** Android's objects and arrays as this package's. */
	static Object fromAndroid(Object value) {
		if (value instanceof org.json.JSONObject) {
			return new JSONObject((org.json.JSONObject) value);
		}
		if (value instanceof org.json.JSONArray) {
			return new JSONArray((org.json.JSONArray) value);
		}
		return value;
	}
}
