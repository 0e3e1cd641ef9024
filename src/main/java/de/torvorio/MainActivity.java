/*
 * On create it restores the log, loads the saved appointments and shows them, then fetches the
 * impressum and either checks the server's last update time when data exists or downloads all four
 * files. The downloads share one DownloadCoordinator, which calls onDownloadsFinished once none is
 * pending; a newer server time in onLastUpdateLoaded starts them again. Tapping a row hands its
 * appointment to the NotificationPermissionHelper through the host adapter, and coming back from
 * system settings resumes that flow through retry.
 */
package de.torvorio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The launcher: lists the visible appointments, keeps the data up to date and sets a reminder for
 * a tapped appointment.
 */
public class MainActivity extends Activity implements SyncScheduler {
	/**
	 * True from Android 13 (API 33) on.
	 */
	static final boolean requiresNotificationPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
	/**
	 * True from Android 12 (API 31) on.
	 */
	static final boolean requiresExactAlarmPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
	/**
	 * True from Android 8 (API 26) on.
	 */
	static final boolean supportsAppNotificationSettings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	/**
	 * Static and shared: true from startDownloads until onDownloadsFinished.
	 */
	static boolean loadingData = false;

	private ListView list;
	private NotificationPermissionHelper permissionHelper;

	// The permission flow's host: hands each call on to this activity.
	private final PermissionHost host = new PermissionHost() {
		@Override
		public Application getApplication() {
			return MainActivity.this.getApplication();
		}

		@Override
		public void startActivityForResult(Intent i, int req) {
			MainActivity.this.startActivityForResult(i, req);
		}

		@Override
		public Context getContext() {
			return MainActivity.this;
		}

		@Override
		public Activity getActivity() {
			return MainActivity.this;
		}

		@Override
		public void onFlowDone() {
			showAppointments();
		}

		@Override
		public NotificationPermissionHelper getPermissionHelper() {
			return permissionHelper;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CachedLog.init(PreferenceManager.getDefaultSharedPreferences(this));
		setContentView(LayoutIds.main);
		list = (ListView) findViewById(R.id.main_fragment);
		// The listener is set before permissionHelper exists but only runs on a tap, by which time
		// it has been assigned.
		list.setOnItemClickListener((parent, view, position, id) ->
				permissionHelper.attach((Appointment) parent.getItemAtPosition(position)));
		permissionHelper = new NotificationPermissionHelper(host);

		AppointmentStore store = AppointmentStore.getInstance(getApplicationContext());
		try {
			// An IOException means nothing is saved yet; the list then starts empty and
			// hasAppointments sends the start into a full download.
			store.loadAppointments();
		} catch (IOException exc) {
			CachedLog.getInstance().logWarning("Planner-Main", "No saved appointments");
		}
		showAppointments();
		CloudDataDownloader.startImpressumLoad(this);
		// With saved data only the server time is fetched; the four files are downloaded only if
		// it turns out newer.
		if (store.hasAppointments()) {
			CloudDataDownloader.startLastUpdateCheck(this);
		} else {
			startDownloads();
		}
	}

	private void startDownloads() {
		loadingData = true;
		// The activity serves both as the context and as the SyncScheduler that the coordinator
		// notifies.
		DownloadCoordinator coordinator = new DownloadCoordinator(this, this);
		CloudDataDownloader.startDataLoad(coordinator);
		CloudDataDownloader.startCategoriesLoad(coordinator);
		CloudDataDownloader.startLocationsLoad(coordinator);
		CloudDataDownloader.startTagsLoad(coordinator);
	}

	// Downloads again when the server's file is newer than the last update.
	void onLastUpdateLoaded(long seconds) {
		// Both values are in seconds; with a stored 1000, a server time of 1500 starts the
		// downloads and 900 does nothing.
		if (seconds > AppSettings.getInstance(this).getLastUpdate()) {
			startDownloads();
		}
	}

	@Override
	public void onDownloadsFinished(boolean forceUpdate) {
		loadingData = false;
		showAppointments();
		if (forceUpdate) {
			// The list is refreshed first, so whatever the store still holds stays visible under
			// the load-failed toast.
			Toast.makeText(this, StringIds.loadFailed, Toast.LENGTH_LONG).show();
		}
	}

	private void showAppointments() {
		// A new adapter each time, so the list always reflects the store's current visible
		// appointments.
		list.setAdapter(new ArrayAdapter<Appointment>(this, android.R.layout.simple_list_item_1,
				AppointmentStore.getInstance(getApplicationContext()).getVisibleAppointments(true)));
	}

	// Back from the system settings that the permission flow opened.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Called for every result whatever the request code, so the helper decides whether it has
		// anything to resume.
		permissionHelper.retry();
	}
}
