/*
 * The single callback a download run reports its end to.
 */
package de.torvorio;

/**
 * Told by the DownloadCoordinator when no download is pending any more.
 */
interface SyncScheduler {
	void onDownloadsFinished(boolean forceUpdate);
}
