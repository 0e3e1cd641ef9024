/*
 * Waits for the watched activity's next resume after a permission request, then lets the waiting
 * helper finish the flow or show the settings dialog.
 */
package de.torvorio;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Hears the activity's next resume after a permission request and lets the helper go on.
 */
class NotificationPermissionLifecycleObserver implements Application.ActivityLifecycleCallbacks {
	private final Activity activity;
	private NotificationPermissionHelper waiting;

	NotificationPermissionLifecycleObserver(Activity activity) {
		this.activity = activity;
	}

	void awaitResult(NotificationPermissionHelper helper) {
		waiting = helper;
	}

	@Override
	public void onActivityResumed(Activity resumed) {
		// Read into a local before clearing, so only the first matching resume acts and later ones
		// return early.
		NotificationPermissionHelper helper = waiting;
		if (resumed != activity || helper == null) {
			return;
		}
		// Cleared before calling the helper, so an awaitResult made from inside those calls is
		// kept.
		waiting = null;
		if (helper.isAllGranted()) {
			helper.onPermissionsResolved();
		} else {
			helper.showSettingsDialog();
		}
	}

	@Override
	public void onActivityCreated(Activity a, Bundle state) {
	}

	@Override
	public void onActivityStarted(Activity a) {
	}

	@Override
	public void onActivityPaused(Activity a) {
	}

	@Override
	public void onActivityStopped(Activity a) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity a, Bundle state) {
	}

	@Override
	public void onActivityDestroyed(Activity a) {
	}
}
