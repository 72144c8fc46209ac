// Stand-in for Google Play Services' ConnectionResult: handed to
// GooglePlayServicesClient.OnConnectionFailedListener when a client (LocationClient) could not
// connect; the stand-in fails for one reason only, a device with no location service.
package com.google.android.gms.common;

public final class ConnectionResult {

	public ConnectionResult() {
	}
}
