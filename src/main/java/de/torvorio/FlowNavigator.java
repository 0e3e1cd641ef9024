/*
 * Ends the permission flow by setting the appointment's reminder through Notifier.add.
 */
package de.torvorio;

import android.content.Context;

/**
 * The end of the permission flow: sets the appointment's reminder.
 */
final class FlowNavigator {
	private FlowNavigator() {
	}

	static void open(Appointment appointment, Context context) {
		Notifier.add(appointment, context);
	}
}
