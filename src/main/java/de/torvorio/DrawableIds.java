/*
 * Gives the filter on and off drawables short constant names.
 */
package de.torvorio;

/**
 * Names the drawable resources that the code uses.
 */
final class DrawableIds {
	static final int filterOn = R.drawable.filter_on;
	static final int filterOff = R.drawable.filter_off;

	private DrawableIds() {
	}
}
