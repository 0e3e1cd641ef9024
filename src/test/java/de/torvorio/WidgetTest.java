/*
 * Places a widget through Robolectric's AppWidgetManager shadow before any data exists. It then
 * serves the fixtures, starts MainActivity, and checks that the widget text moves from the
 * no-appointment message to the first appointment, Opening talk.
 */
package de.torvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Test
    public void downloadingDataUpdatesThePlacedWidgetToTheNextAppointment() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Fixtures.reset();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(WidgetUpdateService.class, LayoutIds.widget);
        // text is read again after the download from this same view, so later widget updates must
        // reach it.
        TextView text = (TextView) widgets.getViewFor(id).findViewById(ViewIds.widgetText);
        assertEquals(context.getString(StringIds.noAppointment), text.getText().toString());

        Fixtures.serveAll();
        Fixtures.start();
        // The downloaded list is cached and the widget refreshed on a background thread.
        for (int i = 0; i < 100 && !text.getText().toString().contains("Opening talk"); i++) {
            Thread.sleep(50);
        }
        // endsWith lets other text come before the summary.
        assertTrue(text.getText().toString().endsWith("Opening talk"));
    }
}
