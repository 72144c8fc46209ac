// Replacement for JSON-java's (org.json.douglascrockford) JSONException: the checked error that
// JSONObject and JSONArray throw when a value is missing, of the wrong type, or the text is not JSON
// (the app catches or declares it wherever it calls them).
package org.json.douglascrockford;

public class JSONException extends Exception {

	public JSONException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
