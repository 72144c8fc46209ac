/*
 * Declares a one-method callback interface through which implementers receive an Android Bundle.
 */
package com.garlalix.defaultapp.io;

import android.os.Bundle;

public interface ObserverCallback {
	
	void handleCallback(Bundle bundle);
}
