/*
 * Checks what tapping an appointment in the main list does about reminder permissions. With
 * notification and exact-alarm permission it schedules an alarm at once. Otherwise it asks for
 * what is missing and schedules only after that comes back. The ActivityController is kept so
 * tests can pause and resume MainActivity, which is where a newly granted or refused notification
 * permission is expected to be noticed. Alarms and permission requests are read from Robolectric's
 * shadows of AlarmManager, the application and the activity.
 */
package de.torvorio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        Fixtures.serveAll();
        // setup runs create, start and resume; settle then lets the served data fill the list so
        // there is a row to tap.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Fixtures.settle();
        main = controller.get();
    }

    // Taps the first row, "Opening talk" (id 1).
    private void tap() {
        ListView list = (ListView) main.findViewById(R.id.main_fragment);
        // Position 0 is the earliest appointment, Opening talk.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // Null when no alarm is scheduled, which the tests use to show that nothing was set yet.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    private void click(int button) {
        // Always the most recent dialog, so each test must click in the order the dialogs appear.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void allGrantedSetsTheReminder() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        tap();
        // The PendingIntent's request code is the appointment id, so 1 ties the alarm to the
        // tapped talk.
        assertEquals(1, shadowOf(alarm().operation).getRequestCode());
    }

    @Test
    public void missingExactAlarmsOpenTheirSettingsAndTheReturnRetries() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        tap();
        // This test never allows exact alarms before the tap, so the rationale dialog is expected
        // first.
        assertEquals(main.getString(StringIds.notificationRationale), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);

        // OK is expected to start the exact-alarm settings screen for a result, with request code
        // 1, and to schedule nothing yet.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, request.intent.getAction());
        assertEquals(1, request.requestCode);
        assertNull(alarm());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The result code passed is 0, RESULT_CANCELED, so the retry has to depend on the
        // permission now being allowed, not on the result.
        shadowOf(main).receiveResult(request.intent, 0, null);
        assertEquals(1, shadowOf(alarm().operation).getRequestCode());
    }

    @Test
    public void notificationPermissionIsRequestedAndGrantedOnResume() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        tap();
        // With notifications not granted, a runtime request for POST_NOTIFICATIONS alone is
        // expected, and no alarm is set until it is answered.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertNull(alarm());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // No permission result is delivered; granting and then resuming must be enough for the
        // alarm to be set.
        controller.pause().resume();
        assertEquals(1, shadowOf(alarm().operation).getRequestCode());
    }

    @Test
    public void refusedNotificationsAskForSettingsAndDecliningDisablesThem() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        tap();
        controller.pause().resume();
        // Resuming with the permission still denied must lead to the dialog that offers the app's
        // settings.
        assertEquals(main.getString(StringIds.openSettingsMessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Cancel is the decline; the asserts check both the notifications setting and the stored
        // notificationSettingsDeclined flag, with no alarm set.
        click(AlertDialog.BUTTON_NEGATIVE);

        assertFalse(AppSettings.getInstance(app).isNotificationsEnabled());
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notificationSettingsDeclined", false));
        assertNull(alarm());
    }
}
