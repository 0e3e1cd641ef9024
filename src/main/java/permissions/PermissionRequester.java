package permissions;

import android.app.Activity;

import androidx.fragment.app.e_2;

/**
 * Asks the system for a runtime permission on the activity of a fragment manager.
 */
public final class PermissionRequester {
	private static final int REQUEST_CODE = 1;

	private PermissionRequester() {
	}

	public static void request(e_2 fragment, String permission) {
		Activity activity = fragment.h();
		activity.requestPermissions(new String[]{permission}, REQUEST_CODE);
	}
}
