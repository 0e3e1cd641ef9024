/*
 * Wraps the app's default SharedPreferences in one shared instance with typed getters and setters
 * for filters, reminders, display and download state. String sets are always read through copyOf,
 * so every caller gets its own HashSet and the stored set is never changed in place. Notified and
 * dismissed appointment ids are kept as decimal strings in string sets, and changeIds reads, edits
 * and writes them back under the instance lock. Every write uses apply, which updates the
 * in-memory values at once and writes to disk in the background.
 */
package de.torvorio;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings in the default SharedPreferences, under the keys of res/xml/preferences.xml.
 */
class AppSettings {
	static final String KEY_CATEGORIES = "includedCategories";
	static final String KEY_LOCATIONS = "includedLocations";
	static final String KEY_TAGS = "selectedTags";
	static final String KEY_TAG_FILTER = "tagFilter";
	static final String KEY_ALL_DATES = "showAllDates";
	static final String KEY_NOTIFICATIONS = "notifications";
	static final String KEY_REMINDER_MINUTES = "reminderMinutes";
	static final String KEY_LAST_UPDATE = "lastUpdate";
	static final String KEY_IMPRESSUM = "impressum";
	private static final String KEY_NOTIFIED = "notifiedIds";
	private static final String KEY_DISMISSED = "dismissedIds";
	private static final String KEY_DECLINED = "notificationSettingsDeclined";
	private static final String KEY_LARGE_VIEW = "largeView";

	/**
	 * Created by the first getInstance call; the context of any later call is ignored.
	 */
	private static AppSettings instance;
	private final SharedPreferences prefs;

	private AppSettings(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	static synchronized AppSettings getInstance(Context context) {
		if (instance == null) {
			instance = new AppSettings(context);
		}
		return instance;
	}

	// Forgets the last update so that the next start downloads everything again.
	void onLoadError() {
		prefs.edit().remove(KEY_LAST_UPDATE).apply();
	}

	void markDataUpdated() {
		// Stored in whole seconds, so it can be compared with the server's time in
		// MainActivity.onLastUpdateLoaded; for example, 12_345 ms is stored as 12.
		prefs.edit().putLong(KEY_LAST_UPDATE, System.currentTimeMillis() / 1000).apply();
	}

	long getLastUpdate() {
		// Stays 0 until the first successful update and again after onLoadError, so any positive
		// server time counts as newer.
		return prefs.getLong(KEY_LAST_UPDATE, 0);
	}

	void setImpressum(String text) {
		prefs.edit().putString(KEY_IMPRESSUM, text).apply();
	}

	boolean showAllDates() {
		return prefs.getBoolean(KEY_ALL_DATES, false);
	}

	boolean isTagFilterEnabled() {
		return prefs.getBoolean(KEY_TAG_FILTER, false);
	}

	boolean isNotificationsEnabled() {
		// Defaults to true, so reminders are posted until the user turns them off.
		return prefs.getBoolean(KEY_NOTIFICATIONS, true);
	}

	void setNotificationsEnabled(boolean enabled) {
		prefs.edit().putBoolean(KEY_NOTIFICATIONS, enabled).apply();
	}

	void declineNotificationSettings() {
		prefs.edit().putBoolean(KEY_DECLINED, true).apply();
	}

	String getReminderMinutes() {
		// Kept as text because the preference stores a string; "10" while never set.
		return prefs.getString(KEY_REMINDER_MINUTES, "10");
	}

	boolean isLargeView() {
		return prefs.getBoolean(KEY_LARGE_VIEW, false);
	}

	void setLargeView(boolean large) {
		prefs.edit().putBoolean(KEY_LARGE_VIEW, large).apply();
	}

	// Copies, so that callers may change them.
	Set getIncludedCategories() {
		return copyOf(KEY_CATEGORIES);
	}

	void setIncludedCategories(Set categories) {
		prefs.edit().putStringSet(KEY_CATEGORIES, categories).apply();
	}

	Set getIncludedLocations() {
		return copyOf(KEY_LOCATIONS);
	}

	void setIncludedLocations(Set locations) {
		prefs.edit().putStringSet(KEY_LOCATIONS, locations).apply();
	}

	// The tag ids stored by the MultiSelectListPreference; null while never set.
	Set getSelectedTags() {
		// The selection is stored as one string and split by
		// MultiSelectListPreference.splitValues; returning null lets callers tell "never set" from
		// an empty selection.
		String value = prefs.getString(KEY_TAGS, null);
		if (value == null) {
			return null;
		}
		return new HashSet(Arrays.asList(MultiSelectListPreference.splitValues(value)));
	}

	// An appointment with a reminder is always shown.
	boolean isAlwaysShown(int id) {
		// True exactly while the id is in the notified set, that is, between addNotifiedId and
		// removeNotifiedId.
		return copyOf(KEY_NOTIFIED).contains(Integer.toString(id));
	}

	void addNotifiedId(int id) {
		changeIds(KEY_NOTIFIED, id, true);
	}

	void removeNotifiedId(int id) {
		changeIds(KEY_NOTIFIED, id, false);
	}

	int[] getNotifiedIds() {
		// Reads its own copy, so the array may be built while ids change elsewhere; the order
		// follows HashSet iteration, not insertion.
		Set<String> ids = copyOf(KEY_NOTIFIED);
		int[] result = new int[ids.size()];
		int i = 0;
		for (String id : ids) {
			// Entries round-trip because changeIds only writes values made by Integer.toString.
			result[i++] = Integer.parseInt(id);
		}
		return result;
	}

	void markDismissed(int id) {
		changeIds(KEY_DISMISSED, id, true);
	}

	boolean isDismissed(int id) {
		return copyOf(KEY_DISMISSED).contains(Integer.toString(id));
	}

	// A copy of a stored string set, empty while never set.
	private Set<String> copyOf(String key) {
		// The set that getStringSet returns must not be changed, so each reader gets a fresh copy;
		// a never-set key yields an empty set.
		return new HashSet<String>(prefs.getStringSet(key, new HashSet<String>()));
	}

	/**
	 * Synchronized so that two concurrent changes cannot both read the old set and lose one
	 * update; adding an existing id or removing a missing one still rewrites the same set.
	 */
	private synchronized void changeIds(String key, int id, boolean add) {
		Set<String> ids = copyOf(key);
		if (add) {
			ids.add(Integer.toString(id));
		} else {
			ids.remove(Integer.toString(id));
		}
		prefs.edit().putStringSet(key, ids).apply();
	}
}
