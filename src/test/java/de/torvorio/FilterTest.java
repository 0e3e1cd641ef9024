/*
 * Drives the settings screen under Robolectric against the served fixture data. It checks that
 * category and tag choices made in its dialogs are stored in AppSettings and narrow the main list.
 * click and toggleCategory press preferences and dialog buttons, idling the main looper after each
 * so listeners have run before the asserts.
 */
package de.torvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PreferenceFragment settings;

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        Fixtures.serveAll();
        // Starting MainActivity first, with its background tasks settled, lets the served
        // categories and tags reach the app before the settings screen reads them.
        Fixtures.start();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // SettingsActivity is expected to put its PreferenceFragment in the content container; any
        // other container leaves settings null and every test fails on its first click.
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private void click(String key) {
        Preference preference = settings.findPreference(key);
        preference.performClick(settings.getPreferenceScreen());
        // Idling runs the work the click posted, such as committing a dialog fragment, before the
        // caller looks the dialog up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Opens the categories dialog, narrows it with the filter field and toggles the first row.
    private void toggleCategory(String filter, int button) {
        click(AppSettings.KEY_CATEGORIES);
        // The categories dialog is a MultiChoiceDialog fragment tagged with the preference key, so
        // it is found by that tag rather than as the latest AlertDialog.
        AlertDialog dialog = (AlertDialog) ((MultiChoiceDialog) settings.getFragmentManager()
                .findFragmentByTag(AppSettings.KEY_CATEGORIES)).getDialog();
        ((EditText) dialog.findViewById(ViewIds.filterInput)).setText(filter);
        ListView choices = (ListView) dialog.findViewById(ViewIds.choiceList);
        // The filter must leave exactly one row, so position 0 in the next click is the category
        // the filter names.
        assertEquals(1, choices.getCount());
        choices.performItemClick(null, 0, 0);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenCategoriesNarrowTheMainListAndCancelKeepsTheStoredChoice() {
        // Worked case: all three categories start included, shop leaves only Workshops, and
        // unchecking it with OK stores Talks and Concerts.
        toggleCategory("shop", AlertDialog.BUTTON_POSITIVE);
        assertEquals(new HashSet<>(Arrays.asList("Talks", "Concerts")), AppSettings.getInstance(context).getIncludedCategories());
        // Fixtures.start builds a new MainActivity, so the list is read afresh with the stored
        // choice; Kids workshop is the Workshops appointment.
        assertFalse(Fixtures.rows(Fixtures.start()).contains("Kids workshop"));

        // The filter talk must find Talks, so matching ignores case; unchecking it and pressing
        // Cancel must leave the stored set unchanged.
        toggleCategory("talk", AlertDialog.BUTTON_NEGATIVE);
        assertEquals(new HashSet<>(Arrays.asList("Talks", "Concerts")), AppSettings.getInstance(context).getIncludedCategories());
    }

    @Test
    public void chosenTagsWithTagFilterOnShowOnlyTaggedAppointments() {
        // The tag filter switch is turned on before tags are chosen.
        click(AppSettings.KEY_TAG_FILTER);
        click(AppSettings.KEY_TAGS);
        // The tags preference shows a plain AlertDialog, not a tagged fragment, so the latest
        // dialog is taken.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Entries are sorted by name: Kids (4), Talk (3).
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Tags are stored by id, not name: choosing Talk stores 3.
        assertEquals(new HashSet<>(Arrays.asList("3")), AppSettings.getInstance(context).getSelectedTags());
        // Only appointment 1 carries tag 3. Since . stops at line ends, the regex trims each row
        // up to its last double space, so a second row would stay as its own line and fail the
        // check.
        assertEquals("Opening talk", Fixtures.rows(Fixtures.start()).replaceAll(".*  ", ""));
    }
}
