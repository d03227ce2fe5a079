package ch.galmevel.windoo.activity.main;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import ch.galmevel.windoo.R;
import ch.galmevel.windoo.activity.dev.DevFragment;
import ch.galmevel.windoo.activity.history.HistoryFragment;
import ch.galmevel.windoo.activity.live.LiveFragment;
import ch.galmevel.windoo.activity.map.WindMapFragment;
import ch.galmevel.windoo.activity.settings.SettingsFragment;
import ch.galmevel.windoo.utils.GPSTracker;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Main Activity acting as the main controller of the application. it is called
 * when the app is launched and get all the different fragments and nagation
 * menu
 * 
 */
public class MainActivity extends ActionBarActivity implements
		MainNavigationDrawerFragment.NavigationDrawerCallbacks {

	// **** Different positions of menu items
	final static int LIVE = 0;
	final static int HISTORY = 1;
	final static int MAP = 2;
	final static int PARAMETERS = 3;
	final static int DEV = 4;
	static final String TAG = "MainActivity";

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private MainNavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Used to store the last screen title.
	 */
	private CharSequence mTitle;

	/**
	 * Used to store the current position
	 */
	private Integer position;

	/**
	 * Used to get the location
	 */
	private GPSTracker gps = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_activity);

		mNavigationDrawerFragment = (MainNavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		// Title used before any drawer item is selected.
		mTitle = getString(R.string.title_section1);

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));

		// // for ImageLoader instance (for map icons)
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(false).cacheOnDisc(false).build();

		// Map icons are cached neither in memory nor on disc.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).defaultDisplayImageOptions(
				defaultOptions).build();

		ImageLoader.getInstance().init(config);

	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// Check if it is really a change of fragment then instantiate the
		// corresponding one depending on selcted menu
		if ((this.position == null) || (this.position != position)) {
			// Reselecting the current item does nothing. The null check makes the first selection
			// always build a fragment.
			this.position = position;

			// update the main content by replacing fragments
			Fragment fragment;
			// Content fragments are platform fragments replaced through getFragmentManager, while
			// the drawer lives in the support fragment manager.
			if (position == LIVE) {
				fragment = new LiveFragment();
				mTitle = getString(R.string.title_section1);
			}
			// if parameters selected, opens settingsFragment in a specific mode
			// to show all possible parameters
			else if (position == PARAMETERS) {
				fragment = new SettingsFragment();
				Bundle args = new Bundle();
				args.putInt("mode", 1);
				fragment.setArguments(args);

				mTitle = getString(R.string.title_section3);
			} else if (position == HISTORY) {
				fragment = new HistoryFragment();
				mTitle = getString(R.string.title_section2);
			} else if (position == MAP) {
				fragment = new WindMapFragment();
				mTitle = getString(R.string.title_section4);
			} else if (position == DEV) {
				fragment = new DevFragment();
				mTitle = getString(R.string.title_section5);
			} else {
				// An unknown position shows an empty fragment and keeps the previous title.
				fragment = new Fragment();
			}

			// Instantiate the new fragment.
			getFragmentManager().beginTransaction()
					.replace(R.id.container, fragment).commit();

		}
	}

	/**
	 * Changes the title of the action bar according to the selected drawer menu
	 */
	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		// enable full action bar
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		// set actionbar title depending on current screen
		actionBar.setTitle(mTitle);
	}

	/**
	 * Displays different options menu depending on current fragment displayed
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// restore the action bar to initial state
		restoreActionBar();
		// if live screen is active
		if (!mNavigationDrawerFragment.isDrawerOpen()
				&& position.intValue() == LIVE) {
			// Only show items live menu.
			getMenuInflater().inflate(R.menu.live_menu, menu);
			// Returning true makes the inflated menu visible.
			return true;
		}
		// if map screen is active
		else if (!mNavigationDrawerFragment.isDrawerOpen()
				&& position.intValue() == MAP) {
			// Only show items map menu.
			getMenuInflater().inflate(R.menu.map_menu, menu);
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * called when item of the option menu is selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Location is tracked only while this activity is in the foreground; onPause stops it.
		gps = GPSTracker.getInstance(MainActivity.this);
		gps.startLocation();
	}

	@Override
	public void onPause() {
		super.onPause();
		gps.stopLocation();
	}

	/**
	 * When back button is clicked, if the view is the live fragment, go back to
	 * default intent, if not, go back to livefragment
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back leaves the app only from Live. Elsewhere it returns to Live and reports the key
			// as not handled.
			if (position.intValue() == LIVE) {
				result = super.onKeyDown(keyCode, event);
			} else {
				// The drawer highlight is moved first so it matches the fragment shown next.
				mNavigationDrawerFragment.setPositionItemChecked(LIVE);
				onNavigationDrawerItemSelected(LIVE);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
