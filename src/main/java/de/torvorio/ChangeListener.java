/*
 * Receives new appointment, category, location or tag lists, one callback each.
 */
package de.torvorio;

import java.util.List;

interface ChangeListener {
	void onAppointments(List appointments);

	void onCategories(List categories);

	void onLocations(List locations);

	void onTags(List tags);
}
