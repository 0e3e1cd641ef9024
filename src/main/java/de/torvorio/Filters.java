/*
 * Case-insensitive string matching used by the category, location and tag filters.
 */
package de.torvorio;

import java.util.Collection;
import java.util.Comparator;

/**
 * String matching shared by the category, location and tag filters; case is ignored.
 */
final class Filters {
	private Filters() {
	}

	/**
	 * A linear scan; every element must be a String, otherwise the cast throws ClassCastException.
	 */
	static boolean containsString(Collection values, String s) {
		for (Object v : values) {
			if (((String) v).equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True on the first candidate found; an empty candidates array gives false.
	 */
	static boolean containsAny(Collection values, String[] candidates) {
		for (String s : candidates) {
			if (containsString(values, s)) {
				return true;
			}
		}
		return false;
	}

	static Comparator<String> stringComparator() {
		return String.CASE_INSENSITIVE_ORDER;
	}
}
