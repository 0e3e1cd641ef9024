/*
 * Writes the downloaded appointments to a cache file and refreshes the store, widgets and
 * reminders that depend on them.
 */
package de.torvorio;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a copy of the downloaded appointments in the cache folder and refreshes what shows them.
 */
final class LocalCacheWriter {
	private LocalCacheWriter() {
	}

	static void cacheData(Context context, List data) {
		// Null or empty data returns without writing, so an earlier cache file is left unchanged.
		if (data == null || data.isEmpty()) {
			return;
		}
		File file = new File(context.getCacheDir(), "appointments.cache");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			// Written as one ArrayList, so every element must be Serializable or writeObject fails
			// and only the error is logged.
			out.writeObject(new ArrayList(data));
		} catch (IOException exc) {
			CachedLog.getInstance().logErrorWithException("Planner-Cache", "Caching data failed", exc);
		}
	}

	/**
	 * The store is refreshed first so the widget and the re-added reminders read the new data.
	 */
	static void refresh(Context context) {
		AppointmentStore.getInstance(context).refreshAll();
		WidgetUpdateService.updateWidgets(context);
		Notifier.readd(context);
	}
}
