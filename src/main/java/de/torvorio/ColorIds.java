/*
 * Gives the button tint color resource a short constant name.
 */
package de.torvorio;

/**
 * Names the color resources that the code uses.
 */
final class ColorIds {
	static final int buttonTint = R.color.buttonTint;

	private ColorIds() {
	}
}
