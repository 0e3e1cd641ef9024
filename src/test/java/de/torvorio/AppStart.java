/*
 * Resets the fixtures, serves all files, starts MainActivity and prints its rows; it asserts
 * nothing and fails only if the start throws.
 */
package de.torvorio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start under Robolectric: serves a few appointments, launches MainActivity and prints its list. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Fixtures.reset();
        Fixtures.serveAll();
        MainActivity main = Fixtures.start();
        System.out.println(Fixtures.rows(main));
    }
}
