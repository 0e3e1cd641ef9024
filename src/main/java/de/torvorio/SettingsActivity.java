/*
 * Hosts a preference fragment built from the preferences resource and fills its choices from
 * AppointmentStore. Categories and locations go into CustomPreference lists, tags are loaded and
 * put into the MultiSelectListPreference as ids and names, and a tap on a CustomPreference opens a
 * MultiChoiceDialog for that key.
 */
package de.torvorio;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import java.io.IOException;

/**
 * The settings screen: the filters of the main list and the reminder options.
 */
public class SettingsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on a fresh start; after recreation the fragment manager restores the fragment
		// itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}

	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			AppointmentStore store = AppointmentStore.getInstance(getActivity());
			((CustomPreference) findPreference(AppSettings.KEY_CATEGORIES)).allValues.addAll(store.getCategories());
			((CustomPreference) findPreference(AppSettings.KEY_LOCATIONS)).allValues.addAll(store.getLocations());
			// Without saved tags the failure is only logged and the tag lists are built from
			// whatever the store still holds.
			try {
				store.loadTags();
			} catch (IOException exc) {
				CachedLog.getInstance().logErrorWithException("Planner-Settings", "No tags", exc);
			}
			MultiSelectListPreference tags = (MultiSelectListPreference) findPreference(AppSettings.KEY_TAGS);
			// Values first: setEntries sizes the checked states by them.
			tags.setEntryValues((CharSequence[]) store.getTagIds().toArray(new CharSequence[0]));
			// Names are shown in the same order as the ids set above, pair by pair.
			tags.setEntries((CharSequence[]) store.getTagNames().toArray(new CharSequence[0]));
		}

		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
			// The dialog is keyed by the preference key and targets this fragment so it can report
			// the choice back; returning true marks the click as handled.
			if (preference instanceof CustomPreference) {
				MultiChoiceDialog dialog = MultiChoiceDialog.newInstance(preference.getKey());
				dialog.setTargetFragment(this, 0);
				dialog.show(getFragmentManager(), preference.getKey());
				return true;
			}
			return super.onPreferenceTreeClick(screen, preference);
		}
	}
}
