/*
 * Schedules and cancels appointment reminders through AlarmManager; each alarm fires a broadcast
 * to NotificationPublisher that carries a prebuilt notification. The public static methods keep
 * the AppSettings list of notified ids in step with the alarms, and most of them also start this
 * service and refresh the widgets. When the service is started with the "readd" extra set, it
 * reads the stored ids back, loads those appointments from AppointmentStore and schedules them
 * again. Alarms and their click intents are keyed by appointment id, so cancelling works by
 * building the same PendingIntent again.
 */
package de.torvorio;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/*
 *  Creates and removes appointment notifications 
 */

public class Notifier extends Service {
  
  /**
   * Set in onStartCommand to the application context; schedule and unschedule use it in place of a
   * null context.
   */
  private static Context appContext;
  
  /**  Dismiss a notification
   * @param appt_id   - the appointment id
   * @param context   - the context */
  static public void dismiss(int appt_id, Context context) {
    // Removing the id keeps a later rescheduleAll from restoring this alarm; the alarm itself is
    // not cancelled here.
    Notifier.startNotifierService(context, false);
    AppSettings.getInstance(context).markDismissed(appt_id);
    AppSettings.getInstance(context).removeNotifiedId(appt_id);
    WidgetUpdateService.updateWidgets(context);
  }
  
  
  /**  Schedules appointment alarms again */
  static public void readd(Context context) {
    Notifier.startNotifierService(context, true);
  }

  /**
   * With readd true, onStartCommand calls rescheduleAll; with false, the call only makes sure the
   * service is running. A null context does nothing.
   */
  static public void startNotifierService(Context context, boolean readd) {
    if (context != null) {
      Intent intent = new Intent(context, Notifier.class);
      intent.putExtra("readd", readd);
      context.startService(intent);
    }
  }

  /**  Add a new appointment to notifications.
   * @param appt    - the appointment
   * @param context - the context */
  static public void add(Appointment appt, Context context) {
    // Stored before scheduling so that a later readd restores this alarm as well.
    AppSettings.getInstance(context).addNotifiedId(appt.getId());
    scheduleOne(appt, context);
    WidgetUpdateService.updateWidgets(context);
  }

  static public void schedule(List<Appointment> appts, Context context) {
    
    if (context == null) {
      CachedLog.getInstance().logWarning("Torvorio-Notifier", "No context available to set notifications");
      context = appContext;
    }
    
    Notifier.startNotifierService(context, false);
    
    // Keeps the default of 10 when the stored setting is not a number.
    int MRT = 10; // MRT: Minutes To Remind Before Appointment
    try {
      MRT = Integer.parseInt(AppSettings.getInstance(context).getReminderMinutes());
    } catch (NumberFormatException e) {
      CachedLog.getInstance().logErrorWithException("Torvorio-Notifier", "Couldn't get prefs", e);
    }
    
    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
    for (Appointment appt : appts) {
      // Cloned so the appointment's own start time is not shifted; for example, a start of 14:00
      // with MRT 10 gives an alarm at 13:50.
      Calendar calendar = (Calendar)appt.getStart().clone();
      calendar.add(Calendar.MINUTE, -MRT);
      PendingIntent pIntent = Notifier.createPendingIntent(appt, context);  
      // set alarm
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);
      else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
        // From KitKat up to but not including M, the alarm is exact only for lead times of up to
        // 360 minutes; longer leads use set, which the system may delay or batch.
        if (MRT <= 360)
          manager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);
        else
          manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // On M and later, short leads get an exact alarm that also fires in idle mode, one minute
        // earlier than computed: 14:00 with MRT 10 rings at 13:49. Longer leads use the inexact
        // idle variant.
        if (MRT <= 360)
          manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis()-DateUtils.MINUTE_IN_MILLIS, pIntent);
        else
          manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);
      }
    }
  }

  
  /** Read a list of appointment ids from prefs and call schedule with it. */
  static private void rescheduleAll(Context context) {
    // With no stored ids there is nothing to restore, and the store is never opened.
    int[] ids = AppSettings.getInstance(context).getNotifiedIds();
    if (ids == null || ids.length==0) return;
    AppointmentStore db = AppointmentStore.getInstance(context);
    try {
      // The appointments are loaded only when the store is empty.
      if (!db.hasAppointments()) db.loadAppointments(); // try to open
      List<Appointment> appts = new ArrayList<Appointment>();
      for (int i : ids) {
        try {
          // Each id is looked up on its own, so a missing or failing one is logged and skipped
          // while the rest still get scheduled.
          Appointment appt = db.getAppointmentById(i);
          if (appt == null) CachedLog.getInstance().logError("Torvorio-Notifier",
            "Didn't find appointment with id "+i);
          else appts.add(appt);
        } catch (Exception e) { CachedLog.getInstance().logError("Torvorio-Notifier", e.toString());
          e.printStackTrace();
        }
      }
      // schedule starts the service with readd false, so this call does not loop back into
      // rescheduleAll.
      schedule(appts, context);
    } catch (Exception e) { CachedLog.getInstance().logError("Torvorio-Notifier", e.toString());
      e.printStackTrace(); }
      
  }
  
  
  /**  Set a notification for an appointment.
   * @param appt    - the appointment
   * @param context - the context */
  static public void scheduleOne(Appointment appt, Context context) {
    ArrayList<Appointment> list = new ArrayList<Appointment>();
    list.add(appt);
    schedule(list, context);
  }
  
  
  static public void unschedule(List<Appointment> appts, Context context) {
    
    if (context == null) {
      CachedLog.getInstance().logWarning("Torvorio-Notifier", "No context available to remove notifications");
      context = appContext;
    }
    
    Notifier.startNotifierService(context, false);

    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Returns before any id is removed when no alarm service is available.
    if (manager == null) return;

    for (Appointment appt : appts) {
      // The rebuilt PendingIntent matches the scheduled one because both use the appointment id as
      // request code and the same target; extras do not take part in the match.
      AppSettings.getInstance(context).removeNotifiedId(appt.getId());
      PendingIntent pIntent = Notifier.createPendingIntent(appt, context);
      manager.cancel(pIntent);
    }
  }
  
  
  /**  Removes the notification for an appointment.
   * @param appt    - the appointment
   * @param context - the context */
  static public void cancelAppointment(Appointment appt, Context context) {
    // This method has no fallback to appContext for a null context.
    Notifier.startNotifierService(context, false);
    AppSettings.getInstance(context).removeNotifiedId(appt.getId());
    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (manager != null) {
      PendingIntent pIntent = Notifier.createPendingIntent(appt, context);
      manager.cancel(pIntent);
    }
    WidgetUpdateService.updateWidgets(context);
  }

  
  /**  Builds the notification for an appointment and wraps it in a broadcast
   * intent to the NotificationPublisher. When the view size can be found out,
   * it is stored in the preferences.
   * @param appt    - the appointment
   * @param context - the context */
  static private PendingIntent createPendingIntent(Appointment appt, Context context) {    
    // Starts from the stored preference. When the context is not an Activity, the cast below
    // throws, and the stored value stays as it is.
    boolean large = AppSettings.getInstance(context).isLargeView();
    try {
      // determine if we could show the large appt info
      View mainView = ((Activity)context).findViewById(R.id.main_fragment);
      if (mainView != null) {
        // A main fragment tagged "large-view" means the large layout; the result is saved only
        // when it differs from the stored value.
        large = mainView.getTag().equals("large-view");
        if (large != AppSettings.getInstance(context).isLargeView()) AppSettings.getInstance(context).setLargeView(large);
      } else {
        View detailView = ((Activity)context).findViewById(R.id.detail_fragment);
        if (detailView != null) {
          large = detailView.getTag().equals("large-view");
        } else {
          // With neither fragment in the layout, the large view is assumed.
          large = true;
        }
        if (large != AppSettings.getInstance(context).isLargeView()) AppSettings.getInstance(context).setLargeView(large);
      }
    } catch (ClassCastException e) {
      Log.w("Torvorio-Notifier", "Can't find out view size: Wrong class");
    } catch (Exception e) {
      Log.e("Torvorio-Notifier", "Can't find out view size", e);
    }

    Notification.Builder builder = new Notification.Builder(context);
    builder.setContentTitle(context.getString(R.string.app_name));
    builder.setContentText(appt.getSummary());
    builder.setSubText(appt.getDetails());
    builder.setSmallIcon(R.drawable.notification);
    // Pattern of off and on times in milliseconds: wait 1 s, vibrate 1 s, pause 1 s.
    builder.setVibrate(new long[]{1000, 1000, 1000});
    // The shown time is the appointment start, not the earlier alarm time.
    builder.setWhen(appt.getStart().getTimeInMillis());
    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    builder.setPriority(Notification.PRIORITY_MAX);
    // define intent which is used when notification is clicked:
    Intent nIntent;
    // The large layout opens MainActivity with only the id; otherwise DetailActivity receives the
    // whole appointment as an extra.
    if (large)
      nIntent = new Intent(context, MainActivity.class);
    else
      nIntent = new Intent(context, DetailActivity.class);
    if (large) 
      nIntent.putExtra(context.getString(R.string.app_id)+".AppointmentId", appt.getId());
    else
      nIntent.putExtra(context.getString(R.string.app_id)+".Appointment", appt);
    // create stack builder:
    TaskStackBuilder sBuilder = TaskStackBuilder.create(context);
    if (large)
      sBuilder.addParentStack(MainActivity.class);
    else
      sBuilder.addParentStack(DetailActivity.class);
    sBuilder.addNextIntent(nIntent);
    // The appointment id as request code gives each appointment its own click intent;
    // FLAG_UPDATE_CURRENT replaces the extras of an existing one.
    builder.setContentIntent(sBuilder.getPendingIntent(appt.getId(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    // build
    Notification notification = builder.build();
    // Removes the notification once it is tapped.
    notification.flags |= Notification.FLAG_AUTO_CANCEL;

    Intent intent = new Intent(context, NotificationPublisher.class);
    intent.putExtra(NotificationPublisher.NOTIFICATION_ID, appt.getId());
    intent.putExtra(NotificationPublisher.NOTIFICATION, notification);
    
    // The same id and target are used by unschedule and cancelAppointment to find and cancel this
    // alarm.
    PendingIntent pIntent = PendingIntent.getBroadcast(context,
        appt.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    return pIntent;
  }

  
  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means the service can only be started, not bound.
    return null;
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    appContext = getApplicationContext();
    boolean readd = false;
    // A null intent, as on a sticky restart, leaves readd false; an intent without the extra
    // defaults to true.
    if (intent != null) readd = intent.getBooleanExtra("readd", true);
    if (readd) rescheduleAll(appContext);
    // Asks the system to recreate the service after it is killed; the recreated service receives a
    // null intent.
    return Service.START_STICKY;
  };

  /**
   * Runs unschedule off the main thread; if the weakly held context has been cleared, unschedule
   * falls back to appContext.
   */
  static class RemoveTask extends AsyncTask<Void, Void, Void> {
    private WeakReference<Context> contextRef;
    private List<Appointment> appts; // the appts to be removed

    RemoveTask(List<Appointment> appts, Context context) {
      this.contextRef = new WeakReference<Context>(context);
      this.appts = appts;
    }

    protected Void doInBackground(Void... unused) {
      Notifier.unschedule(appts, contextRef.get());
      return null;
    }
  }
  
  
  /**
   * Runs schedule off the main thread, with the same fallback to appContext when the context has
   * been cleared.
   */
  static class ScheduleTask extends AsyncTask<Void, Void, Void> {
    private WeakReference<Context> contextRef;
    private List<Appointment> appts; // the appts to be scheduled

    ScheduleTask(List<Appointment> appts, Context context) {
      this.contextRef = new WeakReference<Context>(context);
      this.appts = appts;
    }

    protected Void doInBackground(Void... unused) {
      Notifier.schedule(appts, contextRef.get());
      return null;
    }
  }
}
