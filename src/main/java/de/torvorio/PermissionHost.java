package de.torvorio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

/// <summary>
/// Defines what a host of <see cref="NotificationPermissionHelper"/> has to provide.
/// </summary>
interface PermissionHost {
    /// <summary>
    /// Used to observe the permission request result
    /// </summary>
    Application getApplication();

    /// <summary>
    /// Used to open the system settings
    /// </summary>
    void startActivityForResult(Intent i, int req);

    /// <summary>
    /// Required to determine permission state. Also used to open app settings when permissions are insufficient.
    /// </summary>
    Context getContext();

    /// <summary>
    /// Used to request the notification permission
    /// </summary>
    Activity getActivity();

    /// <summary>
    /// Flow end
    /// </summary>
    void onFlowDone();
    NotificationPermissionHelper getPermissionHelper();
}
