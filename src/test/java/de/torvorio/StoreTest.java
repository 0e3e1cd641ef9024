/*
 * Tests AppointmentStore directly, without network or activities. It covers saving and loading its
 * lists and the rules by which getVisibleAppointments, getWidgetAppointment and getNextAppointment
 * pick appointments. at builds appointments relative to now. Settings change either through
 * AppSettings or by committing to the default SharedPreferences, and the store must see either
 * change on its next call without being rebuilt. setUp clears the singletons and sets the known
 * categories and locations that the filters compare against.
 */
package de.torvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private AppointmentStore store;

    @Before
    public void setUp() throws Exception {
        Fixtures.forget();
        store = AppointmentStore.getInstance(context);
        store.setCategories(Arrays.asList("Talks", "Workshops"));
        store.setLocations(Arrays.asList("Hall A", "Room B"));
    }

    private static Appointment at(int id, int hours, String category, String location, String tag) {
        GregorianCalendar start = new GregorianCalendar();
        // For example, at(1, 24, ...) starts 24 hours from now and ends two hours later.
        start.add(GregorianCalendar.HOUR_OF_DAY, hours);
        // The end is a clone, so adding to it leaves the start unchanged.
        GregorianCalendar end = (GregorianCalendar) start.clone();
        end.add(GregorianCalendar.HOUR_OF_DAY, 2);
        return new Appointment(id, start, end, "Appointment " + id, "", category,
                location.isEmpty() ? new String[0] : new String[]{location}, new String[]{tag}, false);
    }

    private List<Integer> visible() {
        List<Integer> ids = new ArrayList<Integer>();
        for (Object a : store.getVisibleAppointments(true)) {
            // getVisibleAppointments yields Objects, so each is cast to read its id.
            ids.add(((Appointment) a).getId());
        }
        return ids;
    }

    @Test
    public void savedListsLoadBackAndIncludedCategoriesFilterTheVisibleList() throws Exception {
        store.setAppointments(Arrays.asList(at(1, 24, "Talks", "Hall A", "3"), at(2, 48, "Workshops", "Room B", "4")));
        // Tags are set out of name order; getTagNames is expected to sort them, giving Kids before
        // Talk.
        store.setTags(Arrays.asList(new Tag(4, "Kids", "k"), new Tag(3, "Talk", "t")));
        store.saveAppointments();
        store.saveCategories();
        store.saveLocations();
        store.saveTags();

        // After forget, the new instance has only what was saved. Categories and locations come
        // back without a load call of their own.
        Fixtures.forget();
        store = AppointmentStore.getInstance(context);
        store.loadAppointments();
        store.loadTags();
        assertEquals(Arrays.asList("Talks", "Workshops"), store.getCategories());
        assertEquals(Arrays.asList("Hall A", "Room B"), store.getLocations());
        assertEquals(Arrays.asList("Kids", "Talk"), store.getTagNames());
        assertEquals(Arrays.asList(1, 2), visible());

        // Including only Talks hides appointment 2, the Workshops one.
        AppSettings.getInstance(context).setIncludedCategories(new HashSet(Collections.singleton("Talks")));
        assertEquals(Arrays.asList(1), visible());
    }

    @Test
    public void onlyTheNext28DaysAreShownUnlessAllDatesAre() {
        // Appointment 2 starts 30 days out, past the 28-day window.
        store.setAppointments(Arrays.asList(at(1, 24, "Talks", "Hall A", "3"), at(2, 24 * 30, "Talks", "Hall A", "3")));
        assertEquals(Arrays.asList(1), visible());
        // The date-hidden one counts in countHidden, but hasFilteredOut stays false because no
        // category, location or tag filter removed anything.
        assertEquals(1, store.countHidden());
        assertFalse(store.hasFilteredOut());

        // commit writes at once, so the next call sees the all-dates switch.
        prefs.edit().putBoolean(AppSettings.KEY_ALL_DATES, true).commit();
        assertEquals(Arrays.asList(1, 2), visible());
        assertEquals(0, store.countHidden());
    }

    @Test
    public void categoryAndLocationFiltersPassUnknownEmptyAndAlwaysShownAppointments() {
        AppSettings settings = AppSettings.getInstance(context);
        // Lower-case talks still includes Talks, so category matching must ignore case.
        settings.setIncludedCategories(new HashSet(Collections.singleton("talks")));
        settings.setIncludedLocations(new HashSet(Collections.singleton("Hall A")));
        store.setAppointments(Arrays.asList(at(1, 1, "Talks", "Hall A", "3"), at(2, 2, "Workshops", "Hall A", "3"),
                at(3, 3, "", "Hall A", "3"), at(4, 4, "Games", "Hall A", "3"), at(5, 5, "Talks", "Room B", "3"),
                at(6, 6, "Talks", "", "3"), at(7, 7, "Talks", "Garden", "3"), at(8, 8, "Workshops", "Room B", "3")));
        settings.addNotifiedId(8);

        // Trace: 2 is a known category not included and 5 a known location not included, so both
        // go. 3 has no category, 4 the unknown Games, 6 no location and 7 the unknown Garden, so
        // all four pass. 8 fails both filters yet shows because its id is notified.
        assertEquals(Arrays.asList(1, 3, 4, 6, 7, 8), visible());
        // True here because appointments 2 and 5 were removed by filters.
        assertTrue(store.hasFilteredOut());
    }

    @Test
    public void tagFilterMatchesNothingWithoutSelectionButAlwaysShownAppointments() {
        prefs.edit().putBoolean(AppSettings.KEY_TAG_FILTER, true).commit();
        store.setAppointments(Arrays.asList(at(1, 1, "Talks", "Hall A", "3"), at(2, 2, "Talks", "Hall A", "4"),
                at(3, 3, "Talks", "Hall A", "5")));
        AppSettings.getInstance(context).addNotifiedId(3);
        // Tag filter on with no tags chosen: only appointment 3, whose id is notified, is shown.
        assertEquals(Arrays.asList(3), visible());

        // joinValues builds the stored multi-select string; 7 matches no appointment, and
        // appointment 2, tagged 4, now shows beside 3.
        prefs.edit().putString(AppSettings.KEY_TAGS, MultiSelectListPreference.joinValues("4", "7")).commit();
        assertEquals(Arrays.asList(2, 3), visible());
    }

    @Test
    public void loadingDropsAppointmentsThatStartedMoreThan36HoursAgo() throws Exception {
        // Starts 37 and 35 hours ago lie on either side of the 36-hour cutoff that loading
        // applies.
        store.setAppointments(Arrays.asList(at(1, -37, "Talks", "Hall A", "3"), at(2, -35, "Talks", "Hall A", "3")));
        store.saveAppointments();
        store.loadAppointments();
        assertNull(store.getAppointmentById(1));
        assertEquals(2, store.getAppointmentById(2).getId());
    }

    @Test
    public void widgetShowsTheRunningOrElseTheNextAppointmentAndNextFollowsCurrent() {
        store.setAppointments(Arrays.asList(at(1, -3, "Talks", "Hall A", "3"), at(2, -1, "Talks", "Hall A", "3"),
                at(3, 2, "Talks", "Hall A", "4"), at(4, 5, "Talks", "Hall A", "4")));
        // Appointment 1 ran from three to one hours ago and is over, while 2 started an hour ago
        // and runs one more hour. So the running 2 is picked over the upcoming 3.
        assertEquals(2, store.getWidgetAppointment(false).getId());
        // No tag is selected: the tag filter finds nothing and falls back to the other filters.
        assertEquals(2, store.getWidgetAppointment(true).getId());

        Appointment third = store.getAppointmentById(3);
        // The appointment after 3 is 4, and after the last one there is none.
        assertSame(store.getAppointmentById(4), store.getNextAppointment(false, third));
        assertNull(store.getNextAppointment(false, store.getAppointmentById(4)));

        store.setAppointments(Arrays.asList(at(3, 2, "Talks", "Hall A", "4"), at(4, 5, "Talks", "Hall A", "4")));
        // Nothing is running, so the next upcoming, 3, is picked.
        assertEquals(3, store.getWidgetAppointment(false).getId());
        // Only a running appointment is left.
        store.setAppointments(Arrays.asList(at(1, -3, "Talks", "Hall A", "3"), at(2, -1, "Talks", "Hall A", "3")));
        // 1 has ended and 2 is still running, so 2 is picked.
        assertEquals(2, store.getWidgetAppointment(false).getId());
    }
}
