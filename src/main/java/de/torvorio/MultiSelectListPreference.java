package de.torvorio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class MultiSelectListPreference extends ListPreference {
	private AlertDialog.Builder dialogBuilder;
	private boolean[] checkedStates;

	/**
	 * splits values into elements of a multi-select list preference
	 *
	 * @param value values to be splitted
	 * @return elements in an array
	 */
	static String[] splitValues(String value) {
		if (value == null || value.length() == 0) {
			return new String[0];
		}
		// The pattern is quoted so each pipe is matched literally rather than as regex
		// alternation; "a|||b" splits into ["a", "b"], and trailing empty parts are dropped.
		return value.split("\\Q|||\\E");
	}

	/**
	 * joins values of a multi-select list preference
	 *
	 * @param values multiple values to be joined
	 * @return joined values in single string
	 */
	static String joinValues(CharSequence... values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			sb.append(values[i]);
			if (i < values.length - 1) {
				// The separator goes only between values, so zero values join to "", which
				// splitValues reads back as no values.
				sb.append("|||");
			}
		}

		return sb.toString();
	}

	/**
	 * initialize the checked state of each list item from the current value
	 */
	private void refreshCheckedStates() {
		CharSequence[] values = getEntryValues();
		if (values == null) {
			return;
		}

		// Sized by entry values, not entries; getSelectedEntries and onDialogClosed index this
		// array, so both lists need the same length.
		checkedStates = new boolean[values.length];
		String value = getValue();
		// With no stored value, every item stays unchecked.
		if (value == null) {
			return;
		}

		HashSet<String> set = new HashSet<String>(Arrays
				.asList(splitValues(value)));
		for (int i = 0; i < values.length; i++) {
			checkedStates[i] = set.contains(values[i]);
		}
	}

	/**
	 * get the entries of the checked items of the multi-select list
	 *
	 * @return selected entries
	 */
	CharSequence[] getSelectedEntries() {
		CharSequence[] entries = getEntries();
		if (entries == null) {
			return null;
		}

		ArrayList<CharSequence> selected = new ArrayList<CharSequence>();
		for (int i = 0; i < entries.length; i++) {
			if (checkedStates[i]) {
				selected.add(entries[i]);
			}
		}

		return selected.toArray(new CharSequence[0]);
	}

	public MultiSelectListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiSelectListPreference(Context context) {
		super(context);
	}

	/**
	 * Called when the dialog is closed, if the dialog's result was positive,
	 * persist the multi-select list's setting.
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			CharSequence[] values = getEntryValues();

			ArrayList<CharSequence> selected = new ArrayList<CharSequence>();
			for (int i = 0; i < values.length; i++) {
				if (checkedStates[i]) {
					selected.add(values[i]);
				}
			}

			String result = joinValues(selected.toArray(new CharSequence[0]));
			// The value is stored only if the change listener accepts it.
			if (callChangeListener(result)) {
				setValue(result);
			}
		}
	}

	/**
	 * Override onPrepareDialogBuilder() to show a multi-select list. All items
	 * are shown in a multi-select list, and default checked status is set to
	 * those items that have been selected previously
	 */
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		refreshCheckedStates();

		dialogBuilder = builder;
		// The click listener writes each toggle into checkedStates, which onDialogClosed reads to
		// build the new value.
		builder.setMultiChoiceItems(getEntries(), checkedStates,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
										boolean isChecked) {
						checkedStates[which] = isChecked;
					}
				});
	}

	@Override
	public void setEntries(CharSequence[] entries) {
		super.setEntries(entries);
		refreshCheckedStates();
	}

	/**
	 * Override setValue() to refresh the checked states after the value changes
	 */
	@Override
	public void setValue(String value) {
		super.setValue(value);
		// Recomputed so the checked items always match the stored value.
		refreshCheckedStates();
	}
}
