/*
 * Gives the choice list, filter input, selected-only button and widget text views short constant
 * names.
 */
package de.torvorio;

/**
 * Names the id resources that the code uses.
 */
final class ViewIds {
	static final int choiceList = R.id.choiceList;
	static final int filterInput = R.id.filterInput;
	static final int selectedOnlyButton = R.id.selectedOnlyButton;
	static final int widgetText = R.id.widgetText;

	private ViewIds() {
	}
}
