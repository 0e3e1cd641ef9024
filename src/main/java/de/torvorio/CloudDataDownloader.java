/*
 * Fetches XML resources named from the cloudKey string resource plus a suffix and parses them with
 * XmlDataParser. Each start method builds an AsyncTask that downloads and parses in doInBackground
 * and hands the list to a DownloadCoordinator callback in onPostExecute on the main thread. The
 * coordinator's pending flag for that kind is set before the task starts, so hasPendingWork stays
 * true until the callback clears it. Failed downloads and parse errors are logged and usually
 * yield an empty list; a HEAD request separately reports the data file's modification time to
 * MainActivity.
 */
package de.torvorio;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.xmlpull.v1.XmlPullParserException;

abstract class CloudDataDownloader {
    /**
     * Used only to build the fallback server URL in fetchContent.
     */
    private static String scheme = "https://";

    /**
     * Joins all lines without line breaks; an empty line becomes the XML character reference
     * "&#10;", so blank lines survive as newlines after parsing. Example: lines "a", "", "b" give
     * "a&#10;b", while "a" followed by "b" gives "ab".
     */
    private static String fetchText(final URL url) throws IOException {
        StringBuilder sb = new StringBuilder();
        final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // Opened before the try block, so a connection failure throws to the caller without
        // reaching disconnect.
        BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    line = "&#10;";
                }
                sb.append(line);
            }
        } finally {
            urlConnection.disconnect();
        }
        String s = sb.toString();
        // A leading byte order mark is removed so the parser sees the XML declaration first.
        if (s.startsWith("\uFEFF")) {
            s = s.substring(1);
        }
        return s;
    }

    static void startDataLoad(DownloadCoordinator coordinator)
    {
        AsyncTask<Void, Float, List> dataLoader = new DataTask(coordinator);
        // Marking before execute guarantees the flag is set before onPostExecute can clear it.
        coordinator.markDataPending();
        dataLoader.execute(null, null);
    }
    static void startCategoriesLoad(DownloadCoordinator coordinator)
    {
        AsyncTask<Void, Float, List> categoriesTask = new CategoriesTask(coordinator);
        coordinator.markCategoriesPending();
        categoriesTask.execute(null, null);
    }

    static void startImpressumLoad(Context context)
    {
        AsyncTask<Void, Float, Void> impressumTask = new ImpressumTask(context);
        impressumTask.execute(null, null);
    }

    /**
     * Not tracked by the coordinator; the result goes straight to MainActivity.
     */
    static void startLastUpdateCheck(MainActivity main)
    {
        AsyncTask<Void, Float, Long> updateTask = new LastUpdateTask(main);
        updateTask.execute(null, null);
    }

    static void startLocationsLoad(DownloadCoordinator coordinator) {
        AsyncTask<Void, Float, List> task = new LocationsTask(coordinator);
        coordinator.markLocationsPending();
        task.execute(null, null);
    }

    static void startTagsLoad(DownloadCoordinator coordinator) {
        AsyncTask<Void, Float, List> task = new TagsTask(coordinator);
        coordinator.markTagsPending();
        task.execute(null, null);
    }

    /**
     * Returns an empty list both when the download fails and when parsing fails, so the callback
     * never receives null from here.
     */
    private static List fetchCategories(String cloudKey) {
        List categories = new ArrayList<>();
        final String contents = fetchContent(cloudKey + "-Categories");
        if (contents == null) {
            CachedLog.getInstance().logInfo("Planner-Downloader", "Couldn't get categories");
        } else {
            try {
                categories = XmlDataParser.parseCategories(contents);
            } catch (XmlPullParserException | IOException exc) {
                CachedLog.getInstance().logErrorWithException("Planner-Downloader", "getCategories", exc);
            }
        }
        return categories;
    }

    private static List fetchData(String cloudKey, String dataKey) {
        List data = new ArrayList<>();
        final String contents = fetchContent(cloudKey + "-" + dataKey);
        if (contents == null) {
            CachedLog.getInstance().logWarning("Planner-Downloader", "Couldn't get data");
        } else {
            try {
                data = XmlDataParser.parseData(contents);
            } catch (XmlPullParserException | IOException exc) {
                CachedLog.getInstance().logErrorWithException("Planner-Downloader", "getData", exc);
            }
        }
        return data;
    }

    /**
     * HEAD fetches only headers from the primary host, for the same file as the data download when
     * dataKey is the suffix. getLastModified gives milliseconds or 0 when the header is missing,
     * so the result is seconds or 0.
     */
    private static long fetchLastModified(String cloudKey, String dataKey) throws IOException {
        final URL url = new URL("https://planner-cloud.example/data/" + cloudKey + "-" + dataKey + ".xml");
        final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("HEAD");
        long lastModifDate = urlConnection.getLastModified() / 1000;
        urlConnection.disconnect();
        return lastModifDate;
    }

    private static List fetchLocations(String cloudKey) {
        List locations = new ArrayList<>();
        final String content = fetchContent(cloudKey + "-Locations");
        if (content == null) {
            CachedLog.getInstance().logInfo("Planner-Downloader", "Couldn't get locations");
        } else {
            try {
                locations = XmlDataParser.parseLocations(content);
            } catch (XmlPullParserException | IOException exc) {
                CachedLog.getInstance().logErrorWithException("Planner-Downloader", "getLocations", exc);
            }
        }
        return locations;
    }

    private static List fetchTags(String cloudKey) {
        List tags = new ArrayList<>();
        final String contents = fetchContent(cloudKey + "-TagsFull");
        if (contents == null) {
            CachedLog.getInstance().logInfo("Planner-Downloader", "Couldn't get tags");
        } else {
            try {
                tags = XmlDataParser.parseTags(contents);
            } catch (XmlPullParserException | IOException exc) {
                CachedLog.getInstance().logErrorWithException("Planner-Downloader", "getTags", exc);
            }
        }
        return tags;
    }

    /**
     * Parsed values go into AppSettings via parseImpressum; nothing is returned.
     */
    private static void fetchImpressum(String cloudKey, AppSettings settings) {
        final String contents = fetchContent(cloudKey + "-Impressum");
        if (contents == null) {
            CachedLog.getInstance().logInfo("Planner-Downloader", "Couldn't get impressum");
        } else {
            try {
                XmlDataParser.parseImpressum(contents, settings);
            } catch (IOException | XmlPullParserException exc) {
                CachedLog.getInstance().logErrorWithException("Planner-Downloader", "Impressum", exc);
            }
        }
    }

    /**
     * Fetches cloud content via HTTPS.
     * Falls back to the own server, over https too: an SSL error there is not retried over http.
     */
    private static String fetchContent(String resourceName) {
        // Any IOException on the primary URL is logged and the fallback server is tried. If both
        // fail, null is returned.
        final String spec = "https://planner-cloud.example/data/" + resourceName + ".xml";
        String contents = null;
        try {
            contents = fetchText(new URL(spec));
        } catch (IOException e) {
            CachedLog.getInstance().logErrorWithException("Planner-Downloader", "Cloud Url not available", e);
            try {
                final String fallbackSpec = scheme + "planner-site.example/rss2a/" + resourceName + ".xml";
                try {
                    contents = fetchText(new URL(fallbackSpec));
                } catch (SSLPeerUnverifiedException ueEx) {
                    CachedLog.getInstance().logInfo("Planner-Downloader", "SSL exception, not trying http");
                    throw ueEx;
                }
            } catch (IOException ioEx) {
                CachedLog.getInstance().logErrorWithException("Planner-Downloader", "IOException ", ioEx);
            }
        }
        return contents;
    }

    private static class CategoriesTask extends AsyncTask<Void, Float, List> {
        private final String cloudKey;
        private final String failMessage;
        private final ChangeListener callback;

        @Override
        protected List doInBackground(Void... voids) {
            // Runs on the background thread; network and parsing happen here.
            return fetchCategories(cloudKey);
        }

        @Override
        protected void onPostExecute(List categories) {
            // Runs on the main thread and clears the coordinator's categories flag via
            // onCategories.
            callback.onCategories(categories);
        }

        CategoriesTask(DownloadCoordinator callback) {
            this.callback = callback;
            Context context = callback.getContext();
            // Strings are read in the constructor, on the thread that starts the task, before any
            // background work.
            cloudKey = context.getString(StringIds.cloudKey);
            failMessage = context.getString(StringIds.loadFailed);
        }
    }




    private static class LocationsTask extends AsyncTask<Void, Float, List> {
        private final String cloudKey;
        private final String failMessage;
        private final ChangeListener callback;

        @Override
        protected List doInBackground(Void... voids) {
            return fetchLocations(cloudKey);
        }

        @Override
        protected void onPostExecute(List locations) {
            // Delivers a possibly empty list; the coordinator stores it as is.
            callback.onLocations(locations);
        }

        LocationsTask(DownloadCoordinator callback) {
            this.callback = callback;
            Context context = callback.getContext();
            cloudKey = context.getString(StringIds.cloudKey);
            failMessage = context.getString(StringIds.loadFailed);
        }
    }


    private static class TagsTask extends AsyncTask<Void, Float, List> {
        private final String cloudKey;
        private final ChangeListener callback;

        @Override

        protected List doInBackground(Void... voids) {
            return fetchTags(cloudKey);
        }

        @Override
        protected void onPostExecute(List tags) {
            callback.onTags(tags);
        }

        TagsTask(DownloadCoordinator callback) {
            this.callback = callback;
            Context context = callback.getContext();
            cloudKey = context.getString(StringIds.cloudKey);
        }
    }


    private static class ImpressumTask extends AsyncTask<Void, Float, Void> {
        private final String cloudKey;
        /**
         * Held weakly so the pending download does not keep the context alive.
         */
        private final WeakReference<Context> contextRef;

        @Override

        protected Void doInBackground(Void... voids) {
            // The context is resolved here in the background; there is no onPostExecute, so nobody
            // is told when it finishes.
            fetchImpressum(cloudKey, AppSettings.getInstance(contextRef.get()));
            return null;
        }

        ImpressumTask(Context context) {
            contextRef = new WeakReference<>(context);
            cloudKey = context.getString(StringIds.cloudKey);
        }
    }

    private static class DataTask extends AsyncTask<Void, Float, List> {
        private final String cloudKey;
        private final String dataKey;
        private final String errorMessage;
        private final ChangeListener callback;

        @Override

        protected List doInBackground(Void... voids) {
            // Stays null only when fetchData throws an unchecked exception; its stack trace is
            // logged as text and onAppointments then receives null.
            List result = null;
            try {
                result = fetchData(cloudKey, dataKey);
            } catch (Exception exc) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                exc.printStackTrace(pw);
                CachedLog.getInstance().logError("Planner-Downloader", sw.toString());
            }
            return result;

        }

        @Override
        protected void onCancelled(List result) {
            // Only the static MainActivity flag is reset on cancellation; no callback reaches the
            // coordinator.
            MainActivity.loadingData = false;
        }

        @Override
        protected void onPostExecute(List appointments) {
            callback.onAppointments(appointments);
        }

        DataTask(DownloadCoordinator callback) {
            this.callback = callback;
            Context context = callback.getContext();
            cloudKey = context.getString(StringIds.cloudKey);
            dataKey = context.getString(StringIds.dataKey);
            errorMessage = context.getString(StringIds.loadFailed);
        }
    }


    private static class LastUpdateTask extends AsyncTask<Void, Float, Long> {
        private final MainActivity activity;
        private final String cloudKey;
        private final String lastUpdateKey;

        @Override
        protected Long doInBackground(Void... voids) {
            // -1 marks a failed request, distinct from 0, which means the server sent no
            // Last-Modified header.
            Long result = -1L;
            try {
                result = fetchLastModified(cloudKey, lastUpdateKey);
            } catch (IOException e) {
                e.printStackTrace();
                CachedLog.getInstance().logErrorWithException("Planner-Downloader", "DownloadLastUpdateTask", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Long lastModified) {
            activity.onLastUpdateLoaded(lastModified);
        }

        LastUpdateTask(MainActivity main) {
            activity = main;
            cloudKey = activity.getString(StringIds.cloudKey);
            // Uses the dataKey resource, so the check targets the same file DataTask downloads.
            lastUpdateKey = activity.getString(StringIds.dataKey);


        }
    }
}
