/*
 * A tag with an id, name and value; appointments refer to it by id.
 */
package de.torvorio;

import java.io.Serializable;

/**
 * A tag that appointments refer to by id; ordered by name.
 */
class Tag implements Serializable, Comparable<Tag> {
	private static final long serialVersionUID = 1L;
	private final int id;
	private final String name;
	private final String value;

	Tag(int id, String name, String value) {
		this.id = id;
		this.name = name;
		this.value = value;
	}

	@Override
	public int compareTo(Tag other) {
		// Case-insensitive, so "art" sorts before "Blues".
		return Filters.stringComparator().compare(name, other.name);
	}

	int getId() {
		return id;
	}

	String getName() {
		return name;
	}

	String getValue() {
		return value;
	}
}
