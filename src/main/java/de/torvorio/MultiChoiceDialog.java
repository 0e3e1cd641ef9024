/*
 * Shows a CustomPreference's values as a checkable list with a text filter and a toggle that shows
 * only selected values. It works on three lists on the preference: allValues, visibleValues
 * rebuilt on each filter change, and selectedValues edited in place on every click. Each filter
 * change builds a new adapter from visibleValues and re-checks rows by value, since row positions
 * shift with filtering. Closing with OK persists the selection as a string set if the change
 * listener accepts it; cancelling reloads the persisted set.
 */
package de.torvorio;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MultiChoiceDialog extends PreferenceDialogFragmentCompat implements AdapterView.OnItemClickListener, TextWatcher {
    private CustomPreference preference;
    private LinearLayout layout;
    private ListView listView;
    private ArrayAdapter adapter;
    private EditText searchField;
    private ImageButton selectedOnlyButton;
    /**
     * Toggled by selectedOnlyButton; applyFilter reads it so the toggle combines with the text
     * filter.
     */
    private boolean showSelectedOnly = false;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every keystroke refilters and rebuilds the whole list.
        applyFilter(searchField.getText().toString());
        refreshList();
    }

    private void applyFilter(String p_Filter) {
        getPreference().visibleValues = new ArrayList<String>();
        // The literal text "Filter" counts as empty, so it matches every value.
        if (p_Filter.equals("Filter")) {
            p_Filter = "";
        }
        for (String value : (ArrayList<String>) getPreference().allValues) {
            // Case-insensitive substring match: filter "ber" keeps "Berlin" and "Oberhausen".
            if (p_Filter.length() == 0 || value.toLowerCase().contains(p_Filter.toLowerCase())) {
                // In selected-only mode a value must also already be selected to stay visible.
                if (!showSelectedOnly || (showSelectedOnly && getPreference().selectedValues.contains(value))) {
                    getPreference().visibleValues.add(value);
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public static MultiChoiceDialog newInstance(String key) {
        final MultiChoiceDialog
                fragment = new MultiChoiceDialog();
        // PreferenceDialogFragmentCompat reads the "key" argument to find its preference.
        final Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    private void refreshList() {
        // Rows are checked by matching values rather than positions, so selections survive
        // filtering.
        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_multiple_choice, getPreference().visibleValues);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (getPreference().selectedValues.contains(adapter.getItem(i))) {
                listView.setItemChecked(i, true);
            }
        }
    }

    @Override
    protected View onCreateDialogView(Context context) {
        // The dialog must be hosted by an Activity, since its context is cast to one for the
        // inflater.
        layout = (LinearLayout) ((Activity) this.getContext()).getLayoutInflater().inflate(LayoutIds.dialogMultiChoice, null);
        listView = (ListView) layout.findViewById(ViewIds.choiceList);
        listView.setOnItemClickListener(this);

        searchField = (EditText) layout.findViewById(ViewIds.filterInput);
        searchField.addTextChangedListener(this);

        selectedOnlyButton = (ImageButton) layout.findViewById(ViewIds.selectedOnlyButton);
        selectedOnlyButton.setColorFilter(getContext().getResources().getColor(ColorIds.buttonTint), PorterDuff.Mode.MULTIPLY);
        // Hidden while nothing is selected; onItemClick shows it once a value is picked, and
        // nothing here hides it again.
        if (getPreference().selectedValues.isEmpty()) {
            selectedOnlyButton.setVisibility(View.INVISIBLE);
        }
        selectedOnlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showSelectedOnly) {
                    selectedOnlyButton.setImageResource(DrawableIds.filterOff);
                    selectedOnlyButton.setColorFilter(getContext().getResources().getColor(ColorIds.buttonTint), PorterDuff.Mode.MULTIPLY);
                    showSelectedOnly = false;
                } else {
                    selectedOnlyButton.setImageResource(DrawableIds.filterOn);
                    selectedOnlyButton.setColorFilter(getContext().getResources().getColor(ColorIds.buttonTint), PorterDuff.Mode.MULTIPLY);
                    showSelectedOnly = true;
                }
                // The current search text is reapplied, so both filters stay in effect after the
                // toggle.
                applyFilter(searchField.getText().toString());
                refreshList();
            }
        });

        refreshList();

        return layout;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // The live selection list goes to the listener; a copy into a set is persisted only if
            // it returns true.
            ArrayList entryValues = getPreference().selectedValues;
            if (getPreference().callChangeListener(entryValues)) {
                HashSet hs = new HashSet();
                hs.addAll(entryValues);
                getPreference().persistStringSet(hs);
            }
        } else {
            // Cancelling undoes the in-place edits by reloading the stored set, or an empty list
            // when nothing was stored.
            Set oldValues = getPreference().getPersistedStringSet(null);
            if (oldValues != null) {
                getPreference().selectedValues =
                        new ArrayList<String>(oldValues);
            } else {
                getPreference().selectedValues =
                        new ArrayList<String>();
            }
        }
        // visibleValues then refers to the same list as allValues; applyFilter assigns a new list
        // rather than editing it, so allValues is not changed.
        getPreference().visibleValues = getPreference().allValues; //restore filter
    }

    public CustomPreference getPreference() {
        // Cached after the first lookup; returns null when the dialog's preference is not a
        // CustomPreference.
        if (this.preference == null) {
            final DialogPreference preference = super.getPreference();

            if (preference instanceof CustomPreference) {
                this.preference = (CustomPreference) preference;
            }
        }
        return this.preference;
    }

    @Override
    public void onItemClick(final AdapterView parent, final View view, final int position,
                            final long id) {
        // Checked positions refer to the current filtered adapter and are mapped back to values
        // through it. Selected values hidden by the filter are not in this array, so they stay
        // selected.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            int checkedPosition = checked.keyAt(i); //get the position from SparseBooleanArray
            if (checked.valueAt(i)) { //if the item on that position is checked add its value to the selection
                String value = (String) adapter.getItem(checkedPosition);
                if (getPreference().selectedValues.contains(value) == false) {
                    getPreference().selectedValues.add(value);
                }
            } else { //if the item is not checked remove its value from the selection
                String value = (String) adapter.getItem(checkedPosition);
                getPreference().selectedValues.remove(value);
            }
            if (!getPreference().selectedValues.isEmpty()) {
                selectedOnlyButton.setVisibility(View.VISIBLE); //show the button if at least one value is selected
            }
        }
    }
}
