/*
 * Drives MainActivity under Robolectric as the launcher would start it. Each test begins with
 * start(), then moves through the drawer, the back key or the capture menu. The first test checks
 * the Live screen and the five drawer rows. The second checks that each row shows its screen, that
 * back returns to Live, and that back on Live finishes the activity. The third checks the order of
 * the hits kept by the application's tracker, where start() itself produces the first Live screen
 * view.
 */
package ch.galmevel.windoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.galmevel.windoo.activity.dev.DevFragment;
import ch.galmevel.windoo.activity.history.HistoryFragment;
import ch.galmevel.windoo.activity.live.LiveFragment;
import ch.galmevel.windoo.activity.live.LiveSaveMeasuresActivity;
import ch.galmevel.windoo.activity.main.MainActivity;
import ch.galmevel.windoo.activity.main.MyApplication;
import ch.galmevel.windoo.activity.map.WindMapFragment;
import ch.galmevel.windoo.activity.settings.SettingsFragment;
import ch.galmevel.windoo.model.DataManager;
import ch.galmevel.windoo.utils.WindooDongleManager;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The launcher's screen, the drawer, the back key and the hits reaching Analytics. */
public class NavigationTest extends AppTestBase {

	/** MainActivity as the launcher starts it, its first frames drawn. */
	static MainActivity start() {
		Context c = RuntimeEnvironment.getApplication();
		// The launch intent is resolved from the manifest, and the next line asserts that it names
		// MainActivity, so this fails if the launcher entry points to another activity.
		Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so the drawer and the first
		// fragment exist when this returns.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// Runs the tasks posted during setup, such as fragment transactions and menu rebuilds,
		// before any test inspects the screen.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void launcherShowsLiveAndTheFiveDrawerRows() {
		MainActivity activity = start();
		assertTrue(screen(activity) instanceof LiveFragment);
		assertEquals("Live", activity.getSupportActionBar().getTitle());
		assertNotNull(activity.findViewById(R.id.capture));
		ListView list = drawer(activity);
		// Position 0 is the Live row, which is checked at launch without any pick.
		assertEquals(0, list.getCheckedItemPosition());
		String[] titles = { "LIVE", "HISTORY", "MAP", "SETTINGS", "DEV" };
		int[] icons = { R.drawable.live, R.drawable.history, R.drawable.map, R.drawable.settings, R.drawable.dev };
		assertEquals(5, list.getAdapter().getCount());
		for (int i = 0; i < 5; i++) {
			// A null convert view makes the adapter build a fresh row for each position, so labels
			// and icons are read from that row only.
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.menu_item_row_label)).getText().toString());
			assertEquals(icons[i], icon((ImageView) row.findViewById(R.id.menu_item_row_image)));
		}
		// the open drawer hides the screen's menu; closed, it shows again
		DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		// Passing false skips the animation so the drawer is open at once; idling then lets the
		// menu be rebuilt before the capture view is looked up.
		layout.openDrawer(GravityCompat.START, false);
		ShadowLooper.idleMainLooper();
		assertNull(activity.findViewById(R.id.capture));
		layout.closeDrawer(GravityCompat.START, false);
		ShadowLooper.idleMainLooper();
		assertNotNull(activity.findViewById(R.id.capture));
	}

	@Test
	public void eachRowShowsItsScreenBackReturnsToLiveAndLeavesFromLive() throws Exception {
		MainActivity activity = start();
		DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		// Rows 1 to 4 map to these arrays at row - 1, because row 0 is Live and serves as the
		// screen back returns to.
		Class<?>[] screens = { HistoryFragment.class, WindMapFragment.class, SettingsFragment.class, DevFragment.class };
		String[] titles = { "History", "Map", "Settings", "Dev" };
		for (int row = 1; row <= 4; row++) {
			layout.openDrawer(GravityCompat.START, false);
			pick(activity, row);
			assertFalse(layout.isDrawerOpen(GravityCompat.START));
			assertEquals(screens[row - 1], screen(activity).getClass());
			assertEquals(titles[row - 1], activity.getSupportActionBar().getTitle());
			assertEquals(row, drawer(activity).getCheckedItemPosition());
			assertNull(activity.findViewById(R.id.capture));
			// Only the Map row (row 2) shows the type and scale views; every other screen must
			// leave them out.
			assertEquals(row == 2, activity.findViewById(R.id.type) != null);
			assertEquals(row == 2, activity.findViewById(R.id.scale) != null);
			if (row == 3) {
				// the drawer's Settings shows every preference, not only name and e-mail
				assertNotNull(((PreferenceFragment) screen(activity)).findPreference("speed"));
			}
			// The test expects onKeyDown to return false while the activity still switches back to
			// Live once the looper runs, and not to finish.
			assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			ShadowLooper.idleMainLooper();
			assertTrue(screen(activity) instanceof LiveFragment);
			assertEquals("Live", activity.getSupportActionBar().getTitle());
			assertEquals(0, drawer(activity).getCheckedItemPosition());
			assertNotNull(activity.findViewById(R.id.capture));
			assertFalse(activity.isFinishing());
		}
		// From Live, a full down-and-up back pair sent through dispatchKeyEvent is what finishes
		// the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void screenViewsAndMeasureEventsReachTheTracker() throws Exception {
		MainActivity activity = start();
		// Together with the Live view from start(), these picks give the four screen views
		// expected in order at index 0 to 3.
		pick(activity, 1);
		pick(activity, 2);
		pick(activity, 0);
		// a wind and a temperature from a known dongle: capture opens the save screen, where the user cancels
		WindooDongleManager.getInstance().setDongleType(WindooDongleManager.WindooType.WINDOO1);
		DataManager data = DataManager.getInstance();
		data.setWindMeasure(3.5);
		data.setTempMeasure(21.0);
		// Humidity and pressure are null, so the event label holds only the wind and the
		// temperature, each with two decimals.
		data.setHumidityMeasure(null);
		data.setPressureMeasure(null);
		activity.findViewById(R.id.capture).performClick();
		// Robolectric queues the started intent instead of launching it, so the save screen is
		// built by hand on the next lines.
		Intent save = shadowOf(activity).getNextStartedActivity();
		assertEquals(LiveSaveMeasuresActivity.class.getName(), save.getComponent().getClassName());
		Robolectric.buildActivity(LiveSaveMeasuresActivity.class, save).setup();
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Item 3 of the save dialog is cancel, the same index SaveMeasureTest uses to leave
		// without saving.
		choices.performItemClick(null, 3, 3);
		List<Map<String, String>> hits = ((MyApplication) activity.getApplication()).getTracker().getHits();
		String[] screens = { "Live View", "History View", "Map View", "Live View" };
		for (int i = 0; i < 4; i++) {
			assertEquals("screenview", hits.get(i).get("type"));
			assertEquals(screens[i], hits.get(i).get("screen"));
		}
		// Index 4 directly follows the four screen views, so the capture and the save screen must
		// add no hit before the canceled event.
		Map<String, String> event = hits.get(4);
		assertEquals("event", event.get("type"));
		assertEquals("Measurements", event.get("category"));
		assertEquals("canceled", event.get("action"));
		assertEquals("W:3.50|T:21.00", event.get("label"));
	}
}
