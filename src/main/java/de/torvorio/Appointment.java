/*
 * Holds one parsed appointment as final fields plus a cached list line; it is serialized into the
 * cache and into intents and sorted by start. The line is built once, so refresh must run again
 * after a time zone or locale change.
 */
package de.torvorio;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.GregorianCalendar;

/**
 * One appointment as the cloud delivers it; ordered by start.
 */
class Appointment implements Serializable, Comparable<Appointment> {
	private static final long serialVersionUID = 1L;
	private final int id;
	private final GregorianCalendar start;
	private final GregorianCalendar end;
	private final String summary;
	private final String details;
	private final String category;
	private final String[] locations;
	private final String[] tagIds;
	private final boolean starred;
	/**
	 * Not final because refresh rebuilds it; toString returns it to the list adapter, the widget
	 * and the detail screen.
	 */
	private String text;

	Appointment(int id, GregorianCalendar start, GregorianCalendar end, String summary, String details,
			String category, String[] locations, String[] tagIds, boolean starred) {
		this.id = id;
		this.start = start;
		this.end = end;
		this.summary = summary;
		this.details = details;
		this.category = category;
		this.locations = locations;
		this.tagIds = tagIds;
		this.starred = starred;
		refresh();
	}

	// Rebuilds the list text in the current time zone.
	void refresh() {
		// start must be non-null here; the line is the short date and time, two spaces, then the
		// summary.
		text = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(start.getTime())
				+ "  " + summary;
	}

	@Override
	public String toString() {
		return text;
	}

	@Override
	public int compareTo(Appointment other) {
		// Only the start is compared, so two appointments with the same start compare as 0
		// whatever their ids.
		return start.compareTo(other.start);
	}

	int getId() {
		return id;
	}

	/**
	 * The id doubles as the request code, so appointments with different ids never share one.
	 */
	int getRequestCode() {
		return id;
	}

	GregorianCalendar getStart() {
		return start;
	}

	GregorianCalendar getEnd() {
		return end;
	}

	String getSummary() {
		return summary;
	}

	String getDetails() {
		return details;
	}

	String getCategory() {
		return category;
	}

	String[] getLocations() {
		return locations;
	}

	String[] getTagIds() {
		return tagIds;
	}

	boolean isStarred() {
		return starred;
	}
}
