/*
 * Holds one shared, lazily created store of appointments, tags, categories and locations, and
 * saves each collection by Java serialization to its own private app file. Appointments sit in a
 * TreeMap keyed by id. Loading drops appointments that started more than 36 hours earlier, and
 * saving skips empty collections. Queries build on each other: getUpcoming limits results to a
 * 28-day window unless all dates are shown. getFilteredAppointments then applies the category and
 * location selections from AppSettings, and getAppointmentsByTags also requires a selected tag.
 * Ids marked always-shown bypass the category, location and tag checks.
 */
package de.torvorio;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class AppointmentStore {
	/**
	 * Returned by getFirstStarredId when no visible appointment is starred.
	 */
	private final int defaultId = -1;
	/**
	 * Stays null until loaded or set, and hasAppointments tells null apart from empty.
	 */
	private TreeMap appointments;
	private ArrayList tags = new ArrayList();
	/**
	 * Cache for getSortedTagNames; it is set back to null whenever tags is replaced.
	 */
	private ArrayList tagNames;
	/**
	 * Filled on first use by getCategories, from the file or as an empty list, so it is non-null
	 * after that call.
	 */
	private ArrayList categories;
	private ArrayList locations;
	private final Context context;
	/**
	 * The Context from the first getInstance call is kept for the life of the process.
	 */
	private static AppointmentStore instance;

	private AppointmentStore(Context ctx) {
		context = ctx;
	}

	// Drops appointments that started more than 36 hours ago.
	private synchronized void removeExpired(TreeMap map) {
		if (map == null) {
			return;
		}
		GregorianCalendar cutoff = new GregorianCalendar();
		// Example: an appointment that starts at 8:00 is removed once the current time passes
		// 20:00 on the next day.
		cutoff.add(Calendar.HOUR_OF_DAY, -36);
		Iterator it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			Appointment a = (Appointment) entry.getValue();
			if (a.getStart().before(cutoff)) {
				// Removing through the iterator avoids a ConcurrentModificationException on the
				// map.
				it.remove();
			}

		}
	}

	private boolean matchesCategory(Appointment appointment, ArrayList selectedCategories) {
		// Matches when there is no selection, when the category is selected, when the category is
		// empty, or when the category is not among the known categories, so unknown categories
		// stay visible. getCategories may load the list from the file here.
		return (selectedCategories == null)
				|| Filters.containsString(selectedCategories, appointment
						.getCategory())
				|| appointment.getCategory().length() == 0
				|| (!getCategories().isEmpty()
						&& !Filters.containsString(getCategories(), appointment
								.getCategory()));
	}

	private boolean matchesLocation(Appointment appointment, ArrayList selectedLocations) {
		// Uses the same rule as matchesCategory: the appointment matches if any of its locations
		// is selected.
		return (selectedLocations == null)
				|| Filters.containsAny(selectedLocations, appointment
						.getLocations())
				|| appointment.getLocations().length == 0
				|| (!getLocations().isEmpty()
						&& !Filters.containsAny(getLocations(), appointment
								.getLocations()));
	}

	private boolean matchesTag(Appointment appointment, ArrayList selectedTags) {
		if (selectedTags == null) {
			// A null selection matches nothing here, while a null selection for categories or
			// locations matches everything.
			return false;
		}
		String[] tagIds = appointment.getTagIds();
		for (String t : tagIds) {
			// Tag ids are compared as strings against the selected-tag entries.
			if (selectedTags.contains(t)) {
				return true;
			}
		}
		return false;
	}

	static synchronized AppointmentStore getInstance(Context ctx) {
		if (instance == null) {
			instance = new AppointmentStore(ctx);
		}

		return instance;
	}

	synchronized void loadLocations() throws IOException {
		// If the file is absent, openFileInput throws FileNotFoundException, and getLocations
		// turns that into an empty list.
		FileInputStream fis = context.openFileInput("locations.dat");
		ObjectInputStream in = new ObjectInputStream(fis);
		try {
			locations = (ArrayList) in.readObject();
		} catch (Exception e) {
			CachedLog.getInstance().logErrorWithException("Torvorio-Calendar", e.getMessage(), e);
			AppSettings.getInstance(context).onLoadError();
			// A read or cast failure leaves the previous list in place, reports through
			// onLoadError and is rethrown without its cause.
			throw new IOException();
		} finally {
			// Closing the ObjectInputStream also closes the underlying file stream.
			in.close();
		}

	}

	synchronized void loadTags() throws IOException {
		FileInputStream fis = context.openFileInput("tags.dat");
		ObjectInputStream in = new ObjectInputStream(fis);

		try {
			// noinspection unchecked
			tags = (ArrayList) in.readObject();
			// Invalidates the sorted-name cache so it is rebuilt from the new tags.
			tagNames = null;
		} catch (Exception e) {
			e.printStackTrace();
			CachedLog.getInstance().logErrorWithException("Torvorio-Calendar", e.getMessage(), e);
			AppSettings.getInstance(context).onLoadError();
			throw new IOException();
		} finally {
			in.close();
		}

	}

	/**
	 * Returns the number of appointments beyond the 28-day window, or 0 when all dates are shown,
	 * because getUpcoming then returns every appointment.
	 */
	int countHidden() {
		if (AppSettings.getInstance(context).showAllDates()) {
			return 0;
		}
		return getAllAppointments(false).size() - getUpcoming(false)
				.size();
	}

	synchronized void saveAppointments() throws IOException {
		// Nothing is written for a null or empty map, so the file keeps its previous content.
		if (appointments == null || appointments.isEmpty()) {
			return;
		}
		FileOutputStream fos = context.openFileOutput("appointments2.dat", Context.MODE_PRIVATE);
		ObjectOutputStream out = new ObjectOutputStream(fos);

		try {
			out.writeObject(appointments);
		} finally {
			out.close();
		}
	}

	synchronized void saveCategories() throws IOException {
		if (getCategories() == null || getCategories().isEmpty()) {
			return;
		}
		// Sorts the live list in place, so the saved order and the in-memory order match.
		Collections.sort(getCategories(), Filters.stringComparator());
		FileOutputStream fos = context.openFileOutput("categories.dat", Context.MODE_PRIVATE);
		ObjectOutputStream out = new ObjectOutputStream(fos);
		try {
			out.writeObject(getCategories());
		} finally {
			out.close();
		}
	}

	synchronized void saveLocations() throws IOException {
		if (getLocations() == null || getLocations().isEmpty()) {
			return;
		}
		Collections.sort(getLocations(), Filters.stringComparator());
		FileOutputStream fos = context.openFileOutput("locations.dat", Context.MODE_PRIVATE);
		ObjectOutputStream out = new ObjectOutputStream(fos);
		try {
			out.writeObject(getLocations());
		} finally {
			out.close();
		}
	}

	synchronized void saveTags() throws IOException {
		if (tags == null || tags.isEmpty()) {
			return;
		}
		FileOutputStream fos = context.openFileOutput("tags.dat", Context.MODE_PRIVATE);
		ObjectOutputStream out = new ObjectOutputStream(fos);
		try {
			out.writeObject(tags);
		} finally {
			out.close();
		}
	}

	void setAppointments(List apps) {
		// Replaces the whole map; if two appointments share an id, the later one wins.
		appointments = new TreeMap();

		for (Appointment a : (List<Appointment>) apps) {
			appointments.put(a.getId(), a);
		}

		onAppointmentsChanged();
	}

	void setCategories(List cats) {
		if (cats == null) {
			return;
		}
		// Categories seen for the first time are added to the included set, so they start out
		// selected.
		Set cs = AppSettings.getInstance(context).getIncludedCategories();
		for (String s : (List<String>) cats) {
			if (!getCategories().contains(s)) {
				getCategories().add(s);
				cs.add(s);
			}
		}

		// Known categories missing from cats are removed unless cats is empty. Example: known
		// [A,B] and cats [B,C] give [B,C], with C newly included.
		if (!cats.isEmpty()) {
			for (ListIterator iter = getCategories().listIterator(); iter.hasNext(); ) {
				if (!cats.contains(iter.next())) {
					iter.remove();
				}
			}
		}
		AppSettings.getInstance(context).setIncludedCategories(cs);
	}

	void setLocations(List locs) {
		if (locs == null) {
			return;
		}
		Set ls = AppSettings.getInstance(context).getIncludedLocations();
		for (String s : (List<String>) locs) {
			if (!getLocations().contains(s)) {
				getLocations().add(s);
				// A location is added to the included set only if that set does not already hold
				// it.
				if (!Filters.containsString(ls, s)) {
					ls.add(s);
				}
			}
		}

		if (!locs.isEmpty()) {
			for (ListIterator iter = getLocations().listIterator(); iter.hasNext(); ) {
				if (!locs.contains(iter.next())) {
					iter.remove();
				}
			}
		}

		AppSettings.getInstance(context).setIncludedLocations(ls);
	}

	void setTags(List tag) {
		// A null or empty list keeps the existing tags.
		if (tag == null || tag.isEmpty()) {
			return;
		}
		tags = new ArrayList(tag);
		// Relies on the natural ordering of Tag.
		Collections.sort(tags);
		tagNames = null;

	}

	/**
	 * Called after setAppointments and loadAppointments replace the map; it does nothing here.
	 */
	void onAppointmentsChanged() {

	}

	boolean hasAppointments() {
		// True even for an empty map, unlike hasAppointmentsLoaded.
		return appointments != null;
	}

	void refreshAll() {
		for (Appointment a : (List<Appointment>) getAllAppointments(false)) {
			a.refresh();
		}
	}

	List getUpcoming(boolean byStart) {
		if (AppSettings.getInstance(context).showAllDates()) {
			return getAllAppointments(byStart);
		}

		GregorianCalendar cutoff = new GregorianCalendar();
		// There is no lower bound, so past appointments still in the map are included.
		cutoff.add(Calendar.DAY_OF_YEAR, 28);

		List apps = getAllAppointments(byStart);

		List upcoming = new ArrayList();

		for (Appointment a : (List<Appointment>) apps) {
			if (a.getStart().before(cutoff)) {
				upcoming.add(a);
			}
		}

		return upcoming;
	}

	Appointment getAppointmentById(int id) {
		if (appointments == null) {
			return null;
		}
		// The int id is boxed to match the map keys; an unknown id gives null.
		return (Appointment) appointments.get(id);
	}

	List getAllAppointments(boolean byStart) {
		if (appointments == null) {
			return Collections.emptyList();
		}

		// Returns a copy in id order, or sorted by the natural ordering of Appointment when
		// byStart is true.
		List apps = new ArrayList(appointments.values());
		if (byStart) {
			Collections.sort(apps);
		}

		return apps;
	}

	ArrayList getSortedTagNames() {
		// Built from tags and cached until the tags change; a name shared by several tags appears once.
		if (tagNames == null) {
			tagNames = new ArrayList();
			for (Tag tag : (ArrayList<Tag>) tags) {

				if (!tagNames.contains(tag.getName())) {
					tagNames.add(tag.getName());
				}
			}
			Collections.sort(tagNames, Filters.stringComparator());
		}
		return tagNames;
	}

	ArrayList getCategories() {
		if (categories == null) {
			try {
				// Any IOException, including a missing file, is ignored, and the empty list below
				// is used.
				loadCategories();
			} catch (IOException e) {

			}
			if (categories == null) {
				categories = new ArrayList();
			}
		}

		return categories;
	}

	List getVisibleAppointments(boolean byStart) {
		if (AppSettings.getInstance(context).isTagFilterEnabled()) {
			return getAppointmentsByTags(byStart);
		} else {
			return getFilteredAppointments(byStart);
		}
	}

	List getAppointmentsByTags(boolean byStart) {
		List apps = getFilteredAppointments(byStart);

		List filtered = new ArrayList();

		ArrayList selectedTags = null;
		// When the set is null, selectedTags stays null and only always-shown appointments pass.
		Set inc = AppSettings.getInstance(context).getSelectedTags();
		if (inc != null) {
			selectedTags = new ArrayList(inc);

		} else {
			CachedLog.getInstance().logWarning("Torvorio-Calendar", "selected Tags is null");

		}

		for (Appointment a : (List<Appointment>) apps) {
			if (AppSettings.getInstance(context).isAlwaysShown(a.getId()) || matchesTag(a, selectedTags)) {
				filtered.add(a);
			}
		}

		return filtered;
	}

	List getFilteredAppointments(boolean byStart) {
		if (appointments == null) {
			return Collections.emptyList();
		}

		Set inc = AppSettings.getInstance(context).getIncludedCategories();
		ArrayList selectedCategories = null;
		// An empty included set means no selection, so matchesCategory accepts every appointment.
		if (!inc.isEmpty()) {
			selectedCategories = new ArrayList(inc);

		} else {
			// Just for logging
			CachedLog.getInstance().logWarning("Torvorio-Calendar", "included cats is null");

		}

		Set ilocs = AppSettings.getInstance(context).getIncludedLocations();
		ArrayList selectedLocations = null;
		if (!ilocs.isEmpty()) {
			selectedLocations = new ArrayList(ilocs);

		} else {
			// Just for logging
			CachedLog.getInstance().logWarning("Torvorio-Calendar", "included locs is null");
		}


		// Always-shown appointments still have to fall inside the upcoming window.
		List apps = getUpcoming(byStart);

		List filtered = new ArrayList();

		for (Appointment a : (List<Appointment>) apps) {
			if ((matchesCategory(a, selectedCategories) && matchesLocation(a,
					selectedLocations))
					|| AppSettings.getInstance(context).isAlwaysShown(a.getId())
					) {
				filtered.add(a);
			}
		}

		return filtered;
	}

	/**
	 * Returns the appointment after current in start order, or null if current is last or absent.
	 * Example: for [A,B,C] with current B, it returns C.
	 */
	Appointment getNextAppointment(boolean byTags, Appointment current) {
		List apps;
		if (byTags) {
			apps = getAppointmentsByTags(true);
		} else {
			apps = getFilteredAppointments(true);
		}

		if (apps == null) {
			CachedLog.getInstance().logWarning("Torvorio-Calendar", "no app following");
			return null;
		}

		boolean next = false;

		for (Appointment a : (List<Appointment>) apps) {
			if (next) {
				return a;
			}

			if (a.equals(current)) {
				next = true;
			}
		}

		return null;
	}

	List getStarredAppointments(boolean byStart) {
		List apps = getFilteredAppointments(byStart);

		List filtered = new ArrayList();

		ArrayList selectedTags = null;
		Set inc = AppSettings.getInstance(context).getSelectedTags();
		if (inc != null) {
			selectedTags = new ArrayList(inc);

		} else {
			CachedLog.getInstance().logWarning("Torvorio-Calendar", "selected Tags is null");
		}

		for (Appointment a : (List<Appointment>) apps) {
			// Requires both a selected tag and a star; always-shown ids get no exemption here.
			if (matchesTag(a, selectedTags) && a.isStarred()) {
				filtered.add(a);
			}
		}

		return filtered;
	}

	ArrayList getLocations() {
		if (locations == null) {
			try {
				loadLocations();
			} catch (IOException e) {

			}
			if (locations == null) {
				locations = new ArrayList();
			}
		}

		return locations;
	}

	/**
	 * Returns the id of the earliest-starting starred appointment that is visible.
	 */
	int getFirstStarredId() {
		List apps = getVisibleAppointments(true);

		for (Appointment a : (List<Appointment>) apps) {
			if (a.isStarred()) {
				return a.getId();
			}
		}

		return defaultId;
	}

	ArrayList getTagNames() {
		// getTagNames, getTagIds and getTagValues keep the order of tags, so index i refers to the
		// same tag in each list; duplicates are kept.
		ArrayList tagstrings = new ArrayList(tags.size());

		for (Tag t : (ArrayList<Tag>) tags) {
			tagstrings.add(t.getName());
		}
		return tagstrings;
	}

	ArrayList getTagIds() {
		ArrayList tagids = new ArrayList(tags.size());

		for (Tag t : (ArrayList<Tag>) tags) {
			tagids.add(Integer.toString(t.getId()));
		}
		return tagids;
	}

	ArrayList getTagValues() {
		ArrayList tagvalues = new ArrayList(tags.size());

		for (Tag t : (ArrayList<Tag>) tags) {
			tagvalues.add(t.getValue());
		}
		return tagvalues;
	}

	/**
	 * Walks the list in start order. Among appointments that have started but not ended, it keeps
	 * the one with the latest start. At the first one not yet started, it returns the kept one, or
	 * that upcoming one if none was kept. Example: at 10:00, with A 9:00–11:00, B 9:30–10:30 and C
	 * 12:00, it returns B.
	 */
	Appointment getWidgetAppointment(boolean byTags) {
		List apps;
		if (byTags) {
			apps = getAppointmentsByTags(true);
		} else {
			apps = getFilteredAppointments(true);
		}

		if (apps == null) {
			CachedLog.getInstance().logWarning("Torvorio-Calendar", "no app for widget");
			return null;
		}

		GregorianCalendar now = new GregorianCalendar();
		Appointment nearest = null;

		for (Appointment app : (List<Appointment>) apps) {
			// Appointments without a start are skipped.
			if (app.getStart() == null) {
				continue;
			}

			if (!(app.getStart().before(now))) {
				return (nearest != null ? nearest : app);

			}
			if (app.getEnd() != null) {
				if (!app.getEnd().before(now) && (nearest == null || app
						.getStart().after(nearest.getStart()))) {
					nearest = app;
				}
			}
		}

		// If tag mode found nothing, it retries once without tags; the inner call passes false, so
		// there is no further recursion.
		if (nearest == null && byTags) {
			return getWidgetAppointment(false);
		}

		return nearest;

	}

	boolean hasAppointmentsLoaded() {
		if (appointments == null) {
			return false;
		}

		return !appointments.isEmpty();
	}

	boolean hasFilteredOut() {
		if (appointments == null) {
			return false;
		}

		// True when the category, location or tag filters hide at least one upcoming appointment.
		return getVisibleAppointments(false).size() < getUpcoming(false)
				.size();
	}

	synchronized void loadAppointments() throws IOException {
		FileInputStream fis = context.openFileInput("appointments2.dat");
		ObjectInputStream in = new ObjectInputStream(fis);
		try {
			// noinspection unchecked
			TreeMap apps = (TreeMap) in.readObject();
			// Expired entries are pruned before the map is assigned, so the store never holds them
			// after a load.
			removeExpired(apps);

			appointments = apps;
			onAppointmentsChanged();
		} catch (Exception e) {
			CachedLog.getInstance().logErrorWithException("Torvorio-Calendar", e.getMessage(), e);
			AppSettings.getInstance(context).onLoadError();
			// Unlike the other loaders, this one keeps the cause.
			throw new IOException(e);
		} finally {
			in.close();
		}

	}

	synchronized void loadCategories() throws IOException {
		FileInputStream fis = context.openFileInput("categories.dat");
		ObjectInputStream in = new ObjectInputStream(fis);

		try {
			categories = (ArrayList) in.readObject();
		} catch (Exception e) {
			CachedLog.getInstance().logErrorWithException("Torvorio-Calendar", e.getMessage(), e);
			AppSettings.getInstance(context).onLoadError();
			throw new IOException();
		} finally {
			in.close();
		}
	}
}
