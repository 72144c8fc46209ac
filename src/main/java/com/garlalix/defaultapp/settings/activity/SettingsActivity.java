/*
 * Hosts one of two preference fragments, picked from the ":android:show_fragment" extra, and acts
 * on preference changes and clicks as the activity itself. The preference listener is attached
 * only between onResume and onPause. Turning "preview_mode" on starts LoginOrEmailActivity for a
 * result. A failed result clears the flag and reopens the screen on the developer fragment, while
 * a success calls Utility.resetApp. Clicking "send_logs" collects the existing log files into a
 * multi-attachment send chooser.
 */
package com.garlalix.defaultapp.settings.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.dto.ApplicationInfo;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.util.Utility;

import java.io.File;
import java.util.ArrayList;

public class SettingsActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing or unknown extra falls back to AboutFragment, so only an exact class-name
		// match opens DeveloperFragment.
		getFragmentManager().beginTransaction().replace(android.R.id.content,
				DeveloperFragment.class.getName().equals(getIntent().getStringExtra(":android:show_fragment"))
						? new DeveloperFragment() : new AboutFragment()).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause limits preference callbacks to while the
		// activity is in the foreground.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Unregister the preference change listener
	 */
	@Override
	protected void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Request codes used to tell apart results in onActivityResult.
	 */
	private static final int AUTHORIZE = 1, EMAIL = 2;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// onActivityResult runs before onResume, so the listener is not registered yet, and
		// writing "preview_mode" false here does not re-enter onSharedPreferenceChanged or trigger
		// resetApp.
		if (requestCode == AUTHORIZE && resultCode != Activity.RESULT_OK) {
			//Authorization Failure
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("preview_mode", false).apply();
			refreshDeveloperFragment();
		} else if (requestCode == AUTHORIZE) {
			Utility.resetApp(this, false);
		} else if (requestCode == EMAIL) {
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("send_logs", false).apply();
			refreshDeveloperFragment();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Starts a fresh instance with the developer extra and finishes this one, so the new onCreate
	 * shows DeveloperFragment with the updated preference values.
	 */
	private void refreshDeveloperFragment() {
		Intent settings = new Intent(this, SettingsActivity.class);
		settings.putExtra(":android:show_fragment", DeveloperFragment.class.getName());
		settings.putExtra(":android:no_headers", true);
		startActivity(settings);
		finish();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys are compared case-insensitively. "reset_app" passes true to resetApp, while preview
		// toggles pass false.
		if (key.equalsIgnoreCase("preview_mode")) {
			boolean isPreviewMode = sharedPreferences.getBoolean("preview_mode", false);
			if (isPreviewMode) {
				Intent loginIntent = new Intent(this, LoginOrEmailActivity.class);
				startActivityForResult(loginIntent, AUTHORIZE);
			} else {
				Utility.resetApp(this, false);
			}
		} else if (key.equalsIgnoreCase("reset_app")) {
			Utility.resetApp(this, true);
		}
		
	}
	
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals("send_logs")) {
			sendLog();
		}
		// Returning false leaves the preference's default click handling in place.
		return false;
	}
	
	/**
	 * Utility.getDeviceLog may return null or a file that does not exist, and only files that
	 * exist are attached. If neither exists, the chooser still opens with an empty attachment
	 * list.
	 */
	private void sendLog() {
		File deviceLogs = new File(FileManager.getBaseDirectory(this) + "/last_log.log");
		deviceLogs = Utility.getDeviceLog(this, deviceLogs);
		File crashLogs = new File(FileManager.getBaseDirectory(this) + "/carsh_log.log");
		ArrayList<Uri> uris = new ArrayList<Uri>();
		if (deviceLogs != null && deviceLogs.exists()) {
			uris.add(Uri.fromFile(deviceLogs));
		}
		if (crashLogs != null && crashLogs.exists()) {
			uris.add(Uri.fromFile(crashLogs));
		}

		Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
		// The rfc822 type narrows the chooser to apps that handle email messages.
		email.setType("message/rfc822");

		email.putExtra(Intent.EXTRA_SUBJECT, Utility.getAppLable(this) + " Logs");
		email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		startActivity(Intent.createChooser(email, "Send logs"));
	}
	
	
	public static class AboutFragment extends PreferenceFragment {
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.about_settings);
			populateMenuAbout();
		}
		
		public void populateMenuAbout() {
			ApplicationInfo applicationInfo = Utility.getApplicationInfo(getActivity());
			
			setText("garlalix_about_install", applicationInfo.installDate);
			setText("garlalix_about_version", applicationInfo.installId);
			setText("garlalix_about_package", applicationInfo.packageName);
			setText("garlalix_about_package_no", applicationInfo.packageNetId);
			setText("garlalix_about_package_major_no", applicationInfo.majorVersion);
			setText("garlalix_about_package_minor_no", applicationInfo.minorVersion);
			setText("garlalix_about_legal", getString(R.string.app_copyright));
			setText("send_logs", getString(R.string.preference_log_msg));
		}
		
		/**
		 * Assumes the key exists in the inflated XML and that the host activity implements
		 * OnPreferenceClickListener; otherwise this throws. Every about entry gets the listener,
		 * but only "send_logs" is acted on. Entries whose view is set to disable are removed from
		 * "preference_screen1" after their summary is set.
		 */
		private void setText(String key, String text) {
			Preference pref = findPreference(key);
			pref.setSummary(text);
			pref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
			if (pref.getShouldDisableView()) {
				PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preference_screen1");
				preferenceScreen.removePreference(pref);
			}
		}
	}
	
	public static class DeveloperFragment extends PreferenceFragment {
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.developer_settings);
		}
	}
	
}
