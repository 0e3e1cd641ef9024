/*
 * Receives the results of the categories, locations, tags and appointment downloads, stores each
 * in AppointmentStore and saves it to disk. Each kind has a pending flag set by the downloader
 * before its task starts and cleared when its callback arrives. After every callback
 * requestSyncIfNeeded checks all flags, and once none is pending the SyncScheduler is told, with
 * forceUpdate true if the appointment download returned nothing. The callbacks run on the main
 * thread from AsyncTask.onPostExecute, which serializes the flag updates.
 */
package de.torvorio;

import android.content.Context;

import java.io.IOException;
import java.util.List;

public class DownloadCoordinator implements ChangeListener {
    private final Context context;
    private boolean dataPending = false;
    private boolean categoriesPending = false;
    private boolean locationsPending = false;
    private boolean tagsPending = false;
    /**
     * Set by an empty or null appointment result and never reset in this class, so it stays true
     * for this instance's later rounds.
     */
    private boolean forceUpdate = false;
    private final SyncScheduler scheduler;

    /**
     * Only the callback that clears the last flag notifies the scheduler. Example: data and tags
     * started; onTags arrives first while data is still pending, so nothing happens;
     * onAppointments then triggers the notification.
     */
    private void requestSyncIfNeeded() {
        if (!hasPendingWork()) {
            scheduler.onDownloadsFinished(forceUpdate);
        }
    }

    /**
     * Runs on a background thread; the local cache is written even for an empty result, but the
     * refresh is skipped when forceUpdate is set.
     */
    private void persistAndNotify(List data) {
        LocalCacheWriter.cacheData(context, data);
        if (!forceUpdate) {
            LocalCacheWriter.refresh(context);
        }
    }

    @Override
    public void onLocations(List result) {
        locationsPending = false;
        AppointmentStore store = AppointmentStore.getInstance(context);
        store.setLocations(result);
        try {
            store.saveLocations();
        } catch (IOException exc) {
            CachedLog.getInstance().logErrorWithException("Planner-DownloadListener", "Save locations failed", exc);
        }
        requestSyncIfNeeded();
    }

    @Override
    public void onAppointments(List result) {
        dataPending = false;
        // Only a non-empty result replaces stored appointments; if saving fails markDataUpdated is
        // skipped, so the update is not recorded.
        if (result != null && !result.isEmpty()) {
            //save to file
            AppointmentStore store = AppointmentStore.getInstance(context);
            store.setAppointments(result);
            try {
                store.saveAppointments();
                AppSettings.getInstance(context).markDataUpdated();
            } catch (IOException exc) {
                CachedLog.getInstance().logErrorWithException("Planner-DownloadListener", "Save data failed", exc);
            }
        } else {
            forceUpdate = true;
        }
        // Caching runs at low priority without blocking the main thread, and the scheduler is
        // notified without waiting for it.
        Thread cacheThread = new Thread(() -> {
            persistAndNotify(result);
        });
        cacheThread.setPriority(Thread.MIN_PRIORITY);
        cacheThread.start();
        requestSyncIfNeeded();
    }

    @Override
    public void onTags(List result) {
        tagsPending = false;
        AppointmentStore store = AppointmentStore.getInstance(context);
        store.setTags(result);
        try {
            store.saveTags();
        } catch (IOException exc) {
            CachedLog.getInstance().logErrorWithException("Planner-DownloadListener", "Save tags failed", exc);
        }
        requestSyncIfNeeded();
    }

    @Override
    public void onCategories(List result) {
        categoriesPending = false;
        AppointmentStore store = AppointmentStore.getInstance(context);
        store.setCategories(result);
        try {
            store.saveCategories();
        } catch (IOException exc) {
            CachedLog.getInstance().logErrorWithException("Planner-DownloadListener", "Save cats failed", exc);
        }
        requestSyncIfNeeded();
    }

    public void markDataPending() {
        this.dataPending = true;
    }

    public void markCategoriesPending() {
        this.categoriesPending = true;
    }

    public void markLocationsPending() {
        this.locationsPending = true;
    }

    public void markTagsPending() {
        this.tagsPending = true;
    }

    public Context getContext() {
        return context;
    }

    public DownloadCoordinator(Context context, SyncScheduler scheduler) {
        this.context = context;
        this.scheduler = scheduler;
    }

    /**
     * True while any started download has not delivered its callback.
     */
    public boolean hasPendingWork() {
        return dataPending || categoriesPending || locationsPending || tagsPending;
    }
}
