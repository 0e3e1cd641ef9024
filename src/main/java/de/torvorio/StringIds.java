/*
 * Gives the string resources used in code short constant names, from data keys to the load-failed,
 * rationale and no-appointment texts.
 */
package de.torvorio;

/**
 * Names the string resources that the code uses.
 */
final class StringIds {
	static final int cloudKey = R.string.cloudKey;
	static final int dataKey = R.string.dataKey;
	static final int loadFailed = R.string.loadFailed;
	static final int notificationRationale = R.string.notificationRationale;
	static final int openSettingsMessage = R.string.openSettingsMessage;
	static final int rationaleCancel = R.string.rationaleCancel;
	static final int settingsCancel = R.string.settingsCancel;
	static final int noAppointment = R.string.noAppointment;

	private StringIds() {
	}
}
