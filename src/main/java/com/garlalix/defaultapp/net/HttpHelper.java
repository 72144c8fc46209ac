package com.garlalix.defaultapp.net;

import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Connection settings and headers of HttpTask's requests.
 */
public class HttpHelper {

	/** Headers sent with every POST request, besides the request's own. */
	public static String[][] headers = { { "Accept", "application/json" } };

	/**
	 * Parameters of a client whose connect and read time outs are the given ms.
	 */
	public static HttpParams setConnectionParams(int timeout) {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		HttpConnectionParams.setSoTimeout(httpParams, timeout);
		return httpParams;
	}

	/**
	 * Sets on the request each {name, value} pair of the given header lists, in
	 * order (a later one replaces an earlier header of the same name).
	 */
	public static void setHeaders(AbstractHttpMessage httpMessage, String[][]... headerLists) {
		for (String[][] headerList : headerLists) {
			for (String[] header : headerList) {
				httpMessage.setHeader(header[0], header[1]);
			}
		}
	}
}
