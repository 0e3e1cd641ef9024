/*
 * Asks the system for a single runtime permission on the given activity.
 */
package permissions;

import android.app.Activity;

/**
 * Asks the system for a runtime permission on an activity.
 */
public final class PermissionRequester {
	/**
	 * Every request uses this same code, so results cannot be told apart by it.
	 */
	private static final int REQUEST_CODE = 1;

	private PermissionRequester() {
	}

	public static void request(Activity activity, String permission) {
		activity.requestPermissions(new String[]{permission}, REQUEST_CODE);
	}
}
