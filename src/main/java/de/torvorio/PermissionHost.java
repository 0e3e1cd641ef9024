/*
 * Defines what a host gives NotificationPermissionHelper: a context and activity for permission
 * checks and requests, the application for registering the lifecycle observer, a way to launch
 * system settings for a result, and a callback when the flow ends with notifications disabled.
 */
package de.torvorio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

/**
 * Defines what a host of {@link NotificationPermissionHelper} has to provide.
 */
interface PermissionHost {
    /**
     * Used to observe the permission request result
     */
    Application getApplication();

    /**
     * Used to open the system settings
     */
    void startActivityForResult(Intent i, int req);

    /**
     * Required to determine permission state. Also used to open app settings when permissions are insufficient.
     */
    Context getContext();

    /**
     * Used to request the notification permission
     */
    Activity getActivity();

    /**
     * Flow end
     */
    void onFlowDone();
    /**
     * Gives access to the host's NotificationPermissionHelper instance.
     */
    NotificationPermissionHelper getPermissionHelper();
}
