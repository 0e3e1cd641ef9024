/*
 * Puts one line into every widget of this provider: the appointment from getWidgetAppointment,
 * honoring the tag filter setting, or the no-appointment text. The system's onUpdate and
 * updateWidgets, which runs after a data refresh, both go through show.
 */
package de.torvorio;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * The home-screen widget: shows the running or next appointment.
 */
public class WidgetUpdateService extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
		show(context, manager, widgetIds);
	}

	static void updateWidgets(Context context) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// With no widget placed the id array is empty and show updates nothing.
		show(context, manager, manager.getAppWidgetIds(new ComponentName(context, WidgetUpdateService.class)));
	}

	private static void show(Context context, AppWidgetManager manager, int[] widgetIds) {
		Appointment appointment = AppointmentStore.getInstance(context)
				.getWidgetAppointment(AppSettings.getInstance(context).isTagFilterEnabled());
		// One RemoteViews is built and shared by all widgets, so they always show the same text.
		RemoteViews views = new RemoteViews(context.getPackageName(), LayoutIds.widget);
		views.setTextViewText(ViewIds.widgetText,
				appointment != null ? appointment.toString() : context.getString(StringIds.noAppointment));
		for (int id : widgetIds) {
			manager.updateAppWidget(id, views);
		}
	}
}
