package ch.galmevel.windoo.activity.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import ch.galmevel.windoo.R;

/**
 * Edits the default SharedPreferences. With the argument "mode" set to 1 it shows every
 * preference (name, e-mail, units and sharing); without it only the name and e-mail.
 */
public class SettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_light);
		if (getArguments() != null && getArguments().getInt("mode") == 1) {
			addPreferencesFromResource(R.xml.preferences);
		}
	}
}
