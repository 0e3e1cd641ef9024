/*
 * Robolectric tests of MainActivity's download path against files served by Fixtures: a first
 * start, a restart gated by the server file's time, the fallback host, failed or empty data, and
 * broken XML. Every test starts from Fixtures.reset, so no saved data or settings carry over.
 */
package de.torvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
    }

    @Test
    public void firstStartListsServedAppointmentsAndSavesThem() throws Exception {
        Fixtures.serveAll();
        MainActivity main = Fixtures.start();

        // The coordinator must have reported the end of all downloads.
        assertFalse(MainActivity.loadingData);
        // The greedy match stops at line ends, so each row loses everything up to its last double
        // space; "<date time>  Opening talk" becomes "Opening talk", in start order.
        assertEquals(Arrays.asList("Opening talk", "Kids workshop"), Arrays.asList(Fixtures.rows(main).replaceAll(".*  ", "").split("\n")));
        // All four downloads must have been saved to the files folder.
        for (String name : new String[]{"appointments2.dat", "categories.dat", "locations.dat", "tags.dat"}) {
            assertTrue(name, new File(context.getFilesDir(), name).exists());
        }
        assertTrue(AppSettings.getInstance(context).getLastUpdate() > 0);
        assertEquals("Planner team", PreferenceManager.getDefaultSharedPreferences(context).getString(AppSettings.KEY_IMPRESSUM, null));
        // Expected in the store's order, not numeric order.
        assertEquals(Arrays.asList("4", "3"), AppointmentStore.getInstance(context).getTagIds());
    }

    @Test
    public void laterStartDownloadsOnlyWhenTheServerFileIsNewer() throws Exception {
        Fixtures.serveAll();
        Fixtures.start();
        // put returns the served file, so its modification time can be set below.
        File data = Fixtures.put("data", "Appointments", "<appointments>"
                + Fixtures.appointment(5, Fixtures.at(3, 9), "", "Talks", "Added talk", "Hall A", "3") + "</appointments>");

        // An hour back is older than the recorded last update, so the next start keeps the saved
        // list; an hour ahead is newer and makes the start download it.
        data.setLastModified(System.currentTimeMillis() - 3600_000);
        assertFalse(Fixtures.rows(Fixtures.start()).contains("Added talk"));

        data.setLastModified(System.currentTimeMillis() + 3600_000);
        assertTrue(Fixtures.rows(Fixtures.start()).contains("Added talk"));
    }

    @Test
    public void fallbackHostServesWhatTheCloudLacks() throws Exception {
        Fixtures.serveAll();
        // With the categories gone from the primary path, only the file put under "rss2a" can
        // supply them.
        new File(Fixtures.root, "data/planner-Categories.xml").delete();
        Fixtures.put("rss2a", "Categories", "<categories><category>Talks</category><category>Concerts</category></categories>");
        Fixtures.start();

        // Served as Talks then Concerts but expected sorted.
        assertEquals(Arrays.asList("Concerts", "Talks"), AppointmentStore.getInstance(context).getCategories());
    }

    @Test
    public void missingOrEmptyDataShowsLoadFailedAndKeepsOldData() throws Exception {
        // With nothing served the start shows the load-failed toast, lists nothing and saves no
        // appointments file.
        MainActivity main = Fixtures.start();
        assertEquals(context.getString(StringIds.loadFailed), ShadowToast.getTextOfLatestToast());
        assertEquals("", Fixtures.rows(main));
        assertFalse(new File(context.getFilesDir(), "appointments2.dat").exists());

        Fixtures.serveAll();
        Fixtures.start();
        ShadowToast.reset();
        // An empty data file with a newer time must fail the load but keep the rows saved before.
        Fixtures.put("data", "Appointments", "").setLastModified(System.currentTimeMillis() + 3600_000);
        main = Fixtures.start();

        assertEquals(context.getString(StringIds.loadFailed), ShadowToast.getTextOfLatestToast());
        assertTrue(Fixtures.rows(main).contains("Opening talk"));
    }

    @Test
    public void brokenFileThrowsAndLeavesItsListEmpty() throws Exception {
        // An unclosed appointment hits END_DOCUMENT inside the inner loop and throws.
        assertThrows(XmlPullParserException.class, () -> XmlDataParser.parseData("<appointments><appointment id=\"1\">"));
        Fixtures.serveAll();
        // The location element is never closed, so that parse fails and the store ends up with no
        // locations while the start still completes.
        Fixtures.put("data", "Locations", "<locations><location>Hall A</locations>");
        Fixtures.start();

        assertTrue(AppointmentStore.getInstance(context).getLocations().isEmpty());
    }
}
