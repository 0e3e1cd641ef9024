/*
 * Checks that a logged entry survives a flush to the preferences and a second init on the same
 * preferences.
 */
package de.torvorio;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CachedLogTest {
    @Test
    public void entriesAreFlushedToThePreferencesAndReadBackAfterInit() throws Exception {
        Fixtures.forget();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        CachedLog.init(prefs);
        CachedLog.getInstance().logWarning("Planner-Test", "disk nearly full");
        CachedLog.getInstance().flushToSettings();

        // The second init runs on the same preferences, so the text checked below has to come back
        // through what flushToSettings stored.
        Fixtures.forget();
        CachedLog.init(prefs);
        // Tag and message appear separated by "\r\n".
        assertTrue(CachedLog.getInstance().getText().contains("Planner-Test\r\ndisk nearly full"));
    }
}
