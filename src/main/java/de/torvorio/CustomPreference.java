/*
 * A dialog preference holding its candidate values and current selection as plain lists, loaded on
 * start from the persisted string set.
 */
package de.torvorio;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A set of strings chosen in a MultiChoiceDialog; persisted as a string set.
 */
public class CustomPreference extends DialogPreference {
	ArrayList allValues = new ArrayList();
	/**
	 * Starts as the same list object as allValues, so values added to one show up in the other
	 * until it is reassigned.
	 */
	ArrayList visibleValues = allValues;
	ArrayList selectedValues = new ArrayList();

	public CustomPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// Both arguments are ignored; when nothing is persisted the selection starts empty.
		selectedValues = new ArrayList(getPersistedStringSet(new HashSet()));
	}
}
