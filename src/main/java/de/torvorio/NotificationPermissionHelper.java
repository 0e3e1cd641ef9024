/*
 * Runs a permission check before an appointment is opened: attach stores the appointment and
 * checks whether notifications and exact alarms are allowed. When the platform needs no
 * exact-alarm permission, or everything is granted, onPermissionsResolved opens the appointment
 * via FlowNavigator. Missing exact-alarm permission shows a rationale dialog that leads to system
 * settings. If only notifications are missing, a runtime request is made and the lifecycle
 * observer is told to wait for the result. Declining ends the flow through markHandled, which
 * disables notifications in AppSettings and calls host.onFlowDone.
 */
package de.torvorio;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import permissions.PermissionRequester;

/**
 * Helper class for Notification Permissions
 */
class NotificationPermissionHelper {
    private final PermissionHost host;
    private final Context context;
    private final Activity activity;
    private final NotificationPermissionLifecycleObserver lifecycleObserver;
    private Appointment appointment;
    /**
     * Set by retry; until then declining the rationale leaves the flow open instead of disabling
     * notifications.
     */
    private boolean retryRequested = false;


    private void onRationalePositive(DialogInterface dialog, int id) {
        openSettings(host);
    }

    private void onRationaleNegative(DialogInterface dialog, int id) {
        if (retryRequested) {
            markHandled(host);
        }
    }

    private void onSettingsPositive(DialogInterface dialog, int id) {
        openSettings(host);
    }

    private void onSettingsNegative(DialogInterface dialog, int id) {
        AppSettings.getInstance(host.getContext()).declineNotificationSettings();
        markHandled(host);
    }

    /**
     * Checks if notifications are allowed
     */
    private boolean isNotificationAllowed() {
        if (MainActivity.requiresNotificationPermission) {
            return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            //notifications generally allowed
            return true;
        }
    }

    /**
     * Entry point to require permissions
     */
    private void checkPermissions() {
        // With no exact-alarm requirement the flow continues straight away, without checking
        // notification permission.
        if (!MainActivity.requiresExactAlarmPermission || isAllGranted()) {
            //everything ok. Continue with life cycle:
            onPermissionsResolved();
        } else if (hasExactAlarmPermission() == false) {
            showRationaleDialog();
        } else {
            // Reached only when exact alarms are allowed but notifications are not.
            PermissionRequester.request(activity, Manifest.permission.POST_NOTIFICATIONS);
            lifecycleObserver.awaitResult(this);
        }
    }

    /**
     * Disables notifications and ends the flow.
     */
    protected static void markHandled(PermissionHost host) {
        AppSettings.getInstance(host.getContext()).setNotificationsEnabled(false);
        host.onFlowDone();
    }

    private boolean hasExactAlarmPermission() {
        if (MainActivity.requiresExactAlarmPermission) {
            // AlarmManager.canScheduleExactAlarms reports whether this app may set exact alarms.
            return ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
        } else {
            return true; // exact alarms are allowed by default
        }
    }

    public boolean isAllGranted() {
        if (!isNotificationAllowed()) {
            return false;
        } else {
            return hasExactAlarmPermission();
        }
    }

    /**
     * Open system settings for app in order to change notification permissions.
     */
    protected void openSettings(PermissionHost host) {
        if (MainActivity.supportsAppNotificationSettings) {
            Intent i = new Intent();
            // The notification settings screen takes precedence; the exact-alarm screen opens only
            // once notifications are allowed.
            if (!isNotificationAllowed()) {
                i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            } else if (MainActivity.requiresExactAlarmPermission) {
                i.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            i.putExtra(Settings.EXTRA_APP_PACKAGE, host.getContext().getPackageName());
            // The appointment's request code lets the host match the result to it; -1 is used when
            // no appointment is attached.
            host.startActivityForResult(i, appointment != null ? appointment.getRequestCode() : -1);
        } else {
            CachedLog.getInstance().logError("Planner-NotificationPermissionHandler", "Version too low to open permission settings");
        }
    }

    /**
     * Shown when exact alarms can't be scheduled
     */
    protected void showRationaleDialog() {
        new AlertDialog.Builder(host.getContext()).setMessage(StringIds.notificationRationale).setCancelable(true).setPositiveButton("OK", (dialog, id) -> {
            onRationalePositive(dialog, id);
        }).setNegativeButton(StringIds.rationaleCancel, (dialog, id) -> {
            onRationaleNegative(dialog, id);
        }).show();
    }

    /**
     * Asks the user to open the system settings; declining disables notifications.
     */
    protected void showSettingsDialog() {
        new AlertDialog.Builder(host.getContext()).setMessage(StringIds.openSettingsMessage).setCancelable(true).setPositiveButton("OK", (dialog, id) -> {
            onSettingsPositive(dialog, id);
        }).setNegativeButton(StringIds.settingsCancel, (dialog, id) -> {
            onSettingsNegative(dialog, id);
        }).show();
    }

    /**
     * Flow entry point
     */
    public void attach(Appointment appointment) {
        this.appointment = appointment;
        checkPermissions();
    }

    /**
     * Checks the permissions again; declining the rationale then ends the flow
     */
    public void retry() {
        retryRequested = true;
        checkPermissions();
    }

    /**
     * Flow end
     */
    public void onPermissionsResolved() {
        // With no appointment attached nothing opens, and host.onFlowDone is not called here.
        if (appointment != null) {
            FlowNavigator.open(appointment, host.getContext());
        }
    }

    public NotificationPermissionHelper(PermissionHost host) {
        this.host = host;
        context = host.getContext();
        activity = host.getActivity();
        // The observer is registered on the application, so it receives lifecycle callbacks for
        // all activities.
        lifecycleObserver = new NotificationPermissionLifecycleObserver(activity);
        host.getApplication().registerActivityLifecycleCallbacks(lifecycleObserver);
    }
}
