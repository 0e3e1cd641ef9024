/*
 * Gives the main, detail, multi-choice dialog and widget layouts short constant names.
 */
package de.torvorio;

/**
 * Names the layout resources that the code uses.
 */
final class LayoutIds {
	static final int main = R.layout.main;
	static final int detail = R.layout.detail;
	static final int dialogMultiChoice = R.layout.dialog_multi_choice;
	static final int widget = R.layout.widget;

	private LayoutIds() {
	}
}
