/*
 * Shared setup for the Robolectric tests. It clears the app's static singletons, writes planner
 * XML files into a temporary folder served by CloudServer, and lets tests start MainActivity and
 * drain its work. Background AsyncTasks go to a PausedExecutorService that runs nothing until
 * settle, so a test decides when downloads and saves happen. reset must come before serveAll,
 * because put writes under the root that reset creates. It must also come before start, because
 * settle drains the executor that reset installs.
 */
package de.torvorio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import cloud.CloudServer;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/** Test helper: a fresh app state and a cloud folder served by the cloud stand-in. */
final class Fixtures {
    /**
     * Folder of the current test; null until the first reset.
     */
    static File root;
    private static PausedExecutorService executor;

    private Fixtures() {
    }

    /** Forgets the app's singletons, serves a new empty folder and runs background tasks on demand. */
    static void reset() throws Exception {
        forget();
        // Static, so it would otherwise carry over from the previous test in the same JVM.
        MainActivity.loadingData = false;
        // A new folder per test, so files written by earlier tests are never served.
        root = Files.createTempDirectory("cloud").toFile();
        CloudServer.serve(root);
        executor = new PausedExecutorService();
        // AsyncTasks queued from now on wait in this executor until settle runs them.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    /** Forgets the app's singletons, as a new process would. */
    static void forget() throws Exception {
        // Only static fields named instance or settings are cleared; other static fields keep
        // their values. Stored files and preferences are kept too, so only in-memory state is
        // lost.
        for (Class<?> c : new Class<?>[]{AppointmentStore.class, AppSettings.class, CachedLog.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && (f.getName().equals("instance") || f.getName().equals("settings"))) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Local time in the cloud's format, days from today at the given hour. */
    static String at(int days, int hour) {
        GregorianCalendar c = new GregorianCalendar();
        // add carries into the month and year, so at(40, 20) gives a valid time in any month.
        c.add(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        // Seconds are not zeroed but the pattern drops them. The default time zone is used and no
        // offset is written, so at(1, 14) gives tomorrow's date followed by T14:00.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(c.getTime());
    }

    static File put(String folder, String name, String xml) throws Exception {
        // For example, put("data", "Appointments", ...) writes data/planner-Appointments.xml under
        // root, which CloudServer serves at that same path.
        File file = new File(root, folder + "/planner-" + name + ".xml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String appointment(int id, String start, String end, String category, String summary, String location, String tag) {
        // Values are pasted in without XML escaping, so callers must not pass <, & or quote
        // characters.
        return "<appointment id=\"" + id + "\" start=\"" + start + "\" end=\"" + end + "\" category=\"" + category
                + "\"><summary>" + summary + "</summary><details>About " + summary + "</details><location>"
                + location + "</location><tag>" + tag + "</tag></appointment>";
    }

    /** Three appointments from today, two of them within four weeks, and their lists. */
    static void serveAll() throws Exception {
        // Appointment 3 is the one past four weeks and has an empty end; only appointment 1
        // carries tag 3.
        put("data", "Appointments", "<appointments>"
                + appointment(1, at(1, 14), at(1, 15), "Talks", "Opening talk", "Hall A", "3")
                + appointment(2, at(2, 10), at(2, 12), "Workshops", "Kids workshop", "Room B", "4")
                + appointment(3, at(40, 20), "", "Concerts", "Late concert", "Hall A", "4") + "</appointments>");
        put("data", "Categories", "<categories><category>Talks</category><category>Workshops</category>"
                + "<category>Concerts</category></categories>");
        put("data", "Locations", "<locations><location>Hall A</location><location>Room B</location></locations>");
        put("data", "TagsFull", "<tags><tag id=\"3\" name=\"Talk\" value=\"t\"/><tag id=\"4\" name=\"Kids\" value=\"k\"/></tags>");
        put("data", "Impressum", "<impressum>Planner team</impressum>");
    }

    static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /** Runs the queued background tasks and the main looper until both are idle. */
    static void settle() {
        // The loop repeats because a finished task may post to the main looper, which may queue
        // further tasks. It stops once a pass of the executor runs none.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
    }

    static String rows(MainActivity main) {
        // The main list is looked up by R.id.main_fragment and must be a ListView.
        ListView list = (ListView) main.findViewById(R.id.main_fragment);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is its adapter item's toString, one per line; tests search these lines for
            // summaries.
            rows.add(list.getItemAtPosition(i).toString());
        }
        return String.join("\n", rows);
    }
}
