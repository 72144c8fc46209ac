// Replacement for JSON-java's (org.json.douglascrockford) JSONArray: the members the app calls,
// handing parsing and writing to Android's own org.json.JSONArray, which holds the data.
package org.json.douglascrockford;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

public class JSONArray {

	final org.json.JSONArray json;

	JSONArray(org.json.JSONArray json) {
		this.json = json;
	}

	public JSONArray() {
		this(new org.json.JSONArray());
	}

	public JSONArray(String source) throws JSONException {
		try {
			json = new org.json.JSONArray(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	/** An array of the collection's values (its objects, Maps and Collections as JSON ones). */
	public JSONArray(Collection<?> collection) {
		this((org.json.JSONArray) JSONObject.toAndroid(collection));
	}

	public int length() {
		return json.length();
	}

	public Object get(int index) throws JSONException {
		try {
			return JSONObject.fromAndroid(json.get(index));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public String getString(int index) throws JSONException {
		try {
			return json.getString(index);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	/** The value as text, or "" when there is none or it is null. */
	public String optString(int index) {
		Object value = json.opt(index);
		return JSONObject.NULL.equals(value) ? "" : value.toString();
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		try {
			return new JSONObject(json.getJSONObject(index));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject optJSONObject(int index) {
		org.json.JSONObject value = json.optJSONObject(index);
		return value == null ? null : new JSONObject(value);
	}

	public JSONArray put(Object value) {
		json.put(JSONObject.toAndroid(value));
		return this;
	}

	public JSONArray put(int index, Object value) throws JSONException {
		try {
			// A negative index throws Android's IndexOutOfBoundsException here, not a
			// JSONException as JSON-java does.
			json.put(index, JSONObject.toAndroid(value));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
		return this;
	}

	public Object remove(int index) {
		return JSONObject.fromAndroid(json.remove(index));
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
		return JSONObject.text(json.toString());
	}
}
