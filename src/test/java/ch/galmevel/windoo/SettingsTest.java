/*
 * Opens Settings from the drawer, checks its preference keys and defaults, then picks knots,
 * Fahrenheit and inches of mercury. It goes back to Live and checks that the chosen unit labels
 * show on Live, on a History row and on that row's detail screen. choose() acts like a user: it
 * taps the preference's row, then the unit in the dialog.
 */
package ch.galmevel.windoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import ch.galmevel.windoo.activity.main.MainActivity;
import ch.galmevel.windoo.activity.shared.CaptureViewActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class SettingsTest extends AppTestBase {

	@Test
	public void drawerShowsEveryPreferenceAndChosenUnitsShowEverywhere() throws Exception {
		saved(36, -5, 5, null);
		MainActivity main = launch();
		pick(main, 3);
		// The drawer's Settings is a framework PreferenceFragment in the activity's fragment
		// manager, found by the container id.
		PreferenceFragment settings = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.container);
		for (String key : new String[] { "username", "email", "metric" }) {
			assertEquals(key, settings.findPreference(key).getKey());
		}
		for (String key : new String[] { "shareOnWindoo", "shareOnFacebook", "shareOnTwitter" }) {
			assertTrue(((CheckBoxPreference) settings.findPreference(key)).isChecked());
		}
		ListPreference speed = (ListPreference) settings.findPreference("speed");
		assertEquals("kmh", speed.getValue());
		// The dialog position of a unit follows this order, which findIndexOfValue reads in
		// choose().
		assertEquals("[ms, knots, kmh, mph, fps, bft]", Arrays.toString(speed.getEntryValues()));
		choose(settings, "speed", "knots");
		choose(settings, "temperature", "fahrenheit");
		choose(settings, "pressure", "inch");
		// Back returns to Live, and idling lets that screen's views be rebuilt with the new units.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		View live = main.getWindow().getDecorView();
		assertEquals("knots", text(live, R.id.windUnit));
		assertEquals("°F", text(live, R.id.tempUnit));
		assertEquals("inHg", text(live, R.id.pressureUnit));
		pick(main, 1);
		ListView history = (ListView) main.findViewById(android.R.id.list);
		View row = history.getAdapter().getView(0, null, history);
		assertEquals("23.0 °F / 19.4 knots", text(row, R.id.historyTitle));
		// A click on the first History row starts CaptureViewActivity, whose intent the test takes
		// and starts by hand.
		history.performItemClick(row, 0, 0);
		View details = start(CaptureViewActivity.class, shadowOf(main).getNextStartedActivity()).getWindow().getDecorView();
		assertEquals("23.0 °F / 19.4 knots / 28.3 inHg", text(details, R.id.capture_view_temp) + " " + text(details, R.id.tempUnit) + " / "
				+ text(details, R.id.capture_view_wind) + " " + text(details, R.id.windUnit) + " / "
				+ text(details, R.id.capture_view_pressure) + " " + text(details, R.id.pressureUnit));
	}

	/** The user taps the unit list, then picks a unit. */
	private static void choose(PreferenceFragment settings, String key, String value) {
		ListPreference unit = (ListPreference) settings.findPreference(key);
		ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			// Rows of the preference list are the Preference objects themselves, so an identity
			// test finds the row of the key and clicks it to open its dialog.
			if (list.getItemAtPosition(i) == unit) {
				list.performItemClick(null, i, i);
			}
		}
		// findIndexOfValue turns the unit name into its position in the dialog's list.
		shadowOf(dialog()).clickOnItem(unit.findIndexOfValue(value));
		// the pick closes the list (posted to the dialog's next drawing, which does not come here)
		dialog().dismiss();
		// Runs the posted work so that the choice is applied before the next one or the back key.
		ShadowLooper.idleMainLooper();
	}
}
