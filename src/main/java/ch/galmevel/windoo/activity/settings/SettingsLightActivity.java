package ch.galmevel.windoo.activity.settings;

import android.app.Activity;
import android.os.Bundle;

/**
 * Asks for the name and e-mail on the first capture. Back returns to the capture, which reads
 * them again.
 */
public class SettingsLightActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the "mode" argument the fragment shows the light form
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment()).commit();
	}
}
