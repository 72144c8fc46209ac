package com.garlalix.defaultapp.util;

/**
 * Groups of constants that the app's classes implement. Each class declares the
 * handler codes and bundle keys it uses itself, so the groups hold no constant.
 */
public class Constants {

	/** Codes of the handler messages (implemented by the web view classes). */
	public interface HandlerConstants {
	}

	/** Keys of the bundles handed between pages and activities. */
	public interface BundleKeys {
	}

	/** Keys of the ads settings. */
	public interface AdsKeys {
	}

	/** Constants of the share flows. */
	public interface ShareConstants {
	}

	/** States of the JSON files being written. */
	public interface JsonFileWritingState {
	}
}
