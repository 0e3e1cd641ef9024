/*
 * Exercises Notifier under Robolectric: adding a reminder schedules an exact alarm, and firing the
 * scheduled alarms should post a notification. Dismissing, cancelling or removing reminders must
 * leave nothing to post. setUp starts MainActivity on the served fixture data so the store holds
 * appointments 1 to 3. fireAll fires every pending alarm and returns all notifications the
 * NotificationManager shadow holds. The service test covers rebuilding alarms from stored ids
 * after the singletons are cleared.
 */
package de.torvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private AppointmentStore store;

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        Fixtures.serveAll();
        main = Fixtures.start();
        // Taken after start, so it holds the appointments loaded from the served files.
        store = AppointmentStore.getInstance(context);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Idling after firing lets work the alarms posted finish before notifications are read; the
     * list returned holds every notification posted so far, not only this call's.
     */
    private List<Notification> fireAll() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            alarms().fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void addedReminderPostsANotificationThatOpensTheAppointment() {
        Appointment talk = store.getAppointmentById(1);
        Notifier.add(talk, main);

        // Ten minutes before the start, and Notifier's exact alarm one minute earlier still.
        assertEquals(talk.getStart().getTimeInMillis() - 11 * 60_000, alarms().peekNextScheduledAlarm().triggerAtTime);
        // Worked case: Opening talk starts tomorrow at 14:00, so the alarm is at 13:49 that day.
        List<Notification> posted = fireAll();
        assertEquals(1, posted.size());
        assertEquals("reminders", posted.get(0).getChannelId());

        Intent[] opened = shadowOf(posted.get(0).contentIntent).getSavedIntents();
        // The last saved intent is the one DetailActivity is built from.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, opened[opened.length - 1]).setup().get();
        String shown = ((TextView) detail.findViewById(R.id.detail_fragment)).getText().toString();
        // The fixtures give details as About followed by the summary, so both texts show that the
        // right appointment opened.
        assertTrue(shown, shown.contains("Opening talk") && shown.contains("About Opening talk"));
    }

    @Test
    public void dismissedCancelledOrRemovedRemindersAreNeitherPostedNorRescheduled() {
        Notifier.add(store.getAppointmentById(1), main);
        Notifier.add(store.getAppointmentById(2), main);
        Notifier.add(store.getAppointmentById(3), main);
        // Each reminder is dropped a different way: by id, by appointment, and by the background
        // RemoveTask, which settle then runs.
        Notifier.dismiss(1, main);
        Notifier.cancelAppointment(store.getAppointmentById(2), main);
        new Notifier.RemoveTask(Arrays.asList(store.getAppointmentById(3)), main).execute();
        Fixtures.settle();

        // All ids leave the stored list, yet one alarm stays scheduled; firing it must still post
        // nothing.
        assertEquals(0, AppSettings.getInstance(context).getNotifiedIds().length);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertTrue(fireAll().isEmpty());
    }

    @Test
    public void serviceStartReschedulesStoredIdsFromTheSavedFile() throws Exception {
        AppSettings.getInstance(context).addNotifiedId(2);
        AppSettings.getInstance(context).addNotifiedId(99);
        // Clearing the singletons means the service cannot rely on in-memory appointments and must
        // load them from what was saved.
        Fixtures.forget();

        // The readd extra asks for the stored ids to be rescheduled; startCommand delivers it with
        // start id 1.
        Robolectric.buildService(Notifier.class, new Intent().putExtra("readd", true)).create().startCommand(0, 1);

        // Only id 2 exists, so one alarm is set for it and the unknown 99 is only logged.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(2, shadowOf(alarms().peekNextScheduledAlarm().operation).getRequestCode());
        assertTrue(CachedLog.getInstance().getText().contains("Didn't find appointment with id 99"));
    }

    @Test
    public void nothingIsPostedWhileNotificationsAreDisabled() {
        AppSettings.getInstance(context).setNotificationsEnabled(false);
        Notifier.add(store.getAppointmentById(1), main);
        // The alarm is still scheduled; the disabled setting takes effect only when it fires.
        assertFalse(alarms().getScheduledAlarms().isEmpty());
        assertTrue(fireAll().isEmpty());
    }
}
