/*
 * Mirrors each log call into Android's Log and also into an in-memory text buffer, so recent log
 * history can be read back later and kept across restarts. init must get a non-null
 * SharedPreferences to enable persistence: it loads the stored text under key "log" and starts a
 * timer that writes the buffer back every 10 seconds. getInstance called before init makes a
 * buffer-only instance, which a later init adopts. A static dirty flag links writers and the
 * timer: appendEntry sets it and flushToSettings writes only when it is set.
 */
package de.torvorio;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class CachedLog {
    private final StringBuilder logBuffer = new StringBuilder();

    private static CachedLog instance;
    private static SharedPreferences settings;
    /**
     * Set by every successful appendEntry and cleared after a write, so the timer skips the write
     * while nothing new was logged.
     */
    private static boolean dirty;

    private synchronized void appendEntry(int p_Priority, String tag, String p_Msg, Throwable p_Tr) {
        try {
            //keep log buffer small
            if(logBuffer.length() > 16384) {
                logBuffer.delete(0, logBuffer.length() - 16384);
            }
            // The separator goes only between entries, so an empty buffer never starts with a line
            // break.
            if (logBuffer.length() > 0) {
                logBuffer.append("\r\n");
            }

            Calendar c = new GregorianCalendar();
            // Header line is "# yyyy-MM-dd HH:mm:ss lv <priority> <tag>", with the numeric Log
            // level (Log.ERROR is 6), then the message on the next line.
            logBuffer.append("# ").append(formatTimestamp(c)).append(" lv ").append(p_Priority)
                    .append(" ").append(tag).append("\r\n").append(p_Msg);

            if (p_Tr != null) {
                logBuffer.append("\r\n").append(Log.getStackTraceString(p_Tr));
            }

            dirty = true;
        } catch (Exception ex) {
            getInstance().logErrorWithException("Planner-CachedLog", "caching error", ex);
        }
    }

    public static synchronized CachedLog getInstance() {
        // Without init no settings are attached and no timer runs, so entries stay in memory only.
        if (instance == null) {
            Log.w("Planner-CachedLog", "Log instance was null, logging without saving");
            instance = new CachedLog();
        }
        return instance;
    }

    private synchronized void loadSettings(SharedPreferences p_Settings) {
        if(p_Settings == null) {
            Log.e("Planner-CachedLog", "No init since settings null.");
            return;
        }
        // Only the first non-null settings object is taken; later init calls neither reload the
        // stored text nor start a second timer.
        if (settings == null) {
            settings = p_Settings;
            if (logBuffer.length() == 0) {
                logBuffer.append(settings.getString("log", ""));
            } else {
                // Entries logged before init are kept after the stored history, so the buffer
                // stays in chronological order.
                logBuffer.insert(0, settings.getString("log", ""));
            }
            TimerTask t = new TimerTask() {
                public void run() {
                    flushToSettings();
                }
            };

            // First run after 10 seconds, then every 10 seconds on the Timer's own thread;
            // flushToSettings is synchronized against appendEntry.
            new Timer().schedule(t, 10000, 10000);
        }
    }
    public static synchronized void init(SharedPreferences p_Settings) {
        if(instance==null) {
            instance = new CachedLog();
        }
        instance.loadSettings(p_Settings);
    }

    /**
     * Zero-pads a single digit for the timestamp: 7 gives "07", 12 gives "12".
     */
    private String twoDigits(int p_Number) {
        if (p_Number < 10) {
            return "0" + p_Number;
        } else {
            return String.valueOf(p_Number);
        }
    }

    public int logError(String tag, String p_Msg) {
        appendEntry(Log.ERROR, tag, p_Msg, null);
        return Log.e(tag, p_Msg);
    }

    public int logErrorWithException(String tag, String p_Msg, Throwable p_Tr) {
        appendEntry(Log.ERROR, tag, p_Msg, p_Tr);
        return Log.e(tag, p_Msg, p_Tr);
    }

    int getLength() {
        return logBuffer.length();
    }

    String getText() {
        return logBuffer.toString();
    }

    public int logInfo(String tag, String p_Msg) {
        appendEntry(Log.INFO, tag, p_Msg, null);
        return Log.i(tag, p_Msg);
    }

    /**
     * Relies on settings being set, which holds for the timer started in loadSettings; commit
     * writes synchronously on the calling thread.
     */
    synchronized void flushToSettings() {
        if (dirty) {
            SharedPreferences.Editor edit = settings.edit();
            edit.putString("log", logBuffer.toString());
            edit.commit();
            dirty = false;
        }
    }

    public int logWarning(String tag, String p_Msg) {
        appendEntry(Log.WARN, tag, p_Msg, null);
        return Log.w(tag, p_Msg);
    }

    private StringBuilder formatTimestamp(Calendar p_Time) {
        // Calendar.MONTH is zero-based, hence the +1 before padding.
        return new StringBuilder().append(p_Time.get(Calendar.YEAR)).append('-').
                append(twoDigits(p_Time.get(Calendar.MONTH) + 1)).append('-').
                append(twoDigits(p_Time.get(Calendar.DAY_OF_MONTH))).append(' ').
                append(twoDigits(p_Time.get(Calendar.HOUR_OF_DAY))).append(':').
                append(twoDigits(p_Time.get(Calendar.MINUTE))).append(':').
                append(twoDigits(p_Time.get(Calendar.SECOND)));
    }

    private CachedLog() {
    }
}
