/*
 * Reads the appointment serialized into the launching intent under the app_id string plus
 * ".Appointment" and shows its list line and details.
 */
package de.torvorio;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows one appointment, as handed in by a reminder.
 */
public class DetailActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.detail);
		Appointment appointment = (Appointment) getIntent().getSerializableExtra(getString(R.string.app_id) + ".Appointment");
		// Without that extra the text view keeps its layout text.
		if (appointment != null) {
			((TextView) findViewById(R.id.detail_fragment)).setText(appointment + "\n\n" + appointment.getDetails());
		}
	}
}
