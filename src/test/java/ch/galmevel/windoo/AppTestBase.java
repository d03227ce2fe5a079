/*
 * Base of the Robolectric tests of the app. Before each test it starts a MeasuresServer at the
 * app's server URL and clears the static state that singletons keep between tests. After each test
 * it closes every activity opened through start, unplugs the dongle if the test made one, resets
 * the dongle manager, stops the server and restores the default time zone. Subclasses open screens
 * with launch or start so that teardown can close them, seed the database with saved, and drive
 * the UI thread with waitFor and pick.
 */
package ch.galmevel.windoo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.galmevel.windoo.activity.main.MainActivity;
import ch.galmevel.windoo.activity.map.WindMapFragment;
import ch.galmevel.windoo.model.DataManager;
import ch.galmevel.windoo.model.Measure;
import ch.galmevel.windoo.model.MeasuresDataSource;
import ch.galmevel.windoo.standins.Dongle;
import ch.galmevel.windoo.standins.MeasuresServer;
import ch.galmevel.windoo.utils.Converter;
import ch.galmevel.windoo.utils.GPSTracker;
import ch.galmevel.windoo.utils.WindooDongleManager;
import ch.galmevel.windoo.utils.WindooDongleManager.WindooType;
import ch.galmevel.windoo.utils.WindooFileManager;

import java.io.File;
import java.io.FileOutputStream;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The app with the measures server stand-in running; the singletons start each test afresh. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;
	protected MeasuresServer server;
	protected Dongle dongle;
	/**
	 * Every controller built by start, closed in stopServer so that no activity outlives its test.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
	/**
	 * Read when the test instance is built, before any test changes the default zone, and put back
	 * in stopServer so that a zone set by one test does not reach the next.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new MeasuresServer(app.getString(R.string.url_server));
		server.start();
		// Runs both before and after each test, since static fields outlive the test instance.
		forget();
	}

	@After
	public void stopServer() {
		for (ActivityController<?> activity : opened) {
			activity.close();
		}
		// Only subclasses set dongle, so it stays null in tests that never plug one.
		if (dongle != null) {
			dongle.unplug(app);
		}
		// The dongle manager is a singleton, so its sound and its detected type are reset for the
		// next test.
		WindooDongleManager.getInstance().stopAll();
		WindooDongleManager.getInstance().setDongleType(WindooType.UNKNOWN);
		server.stop();
		forget();
		TimeZone.setDefault(zone);
	}

	/** The converter keeps the settings of the application it first met, GPSTracker its fix. */
	private static void forget() {
		// Nulling these static fields drops what an earlier test left in them.
		ReflectionHelpers.setStaticField(Converter.class, "instance", null);
		ReflectionHelpers.setStaticField(GPSTracker.class, "bestLocation", null);
		ReflectionHelpers.setStaticField(GPSTracker.class, "lastAltitude", null);
		DataManager data = DataManager.getInstance();
		// Null is DataManager's "not measured yet", the state of a fresh start.
		data.setWindMeasure(null);
		data.setTempMeasure(null);
		data.setHumidityMeasure(null);
		data.setPressureMeasure(null);
	}

	/** The phone is at this place; the app starts from its launcher intent. */
	protected MainActivity launch() {
		Location place = new Location(LocationManager.GPS_PROVIDER);
		place.setLatitude(46.2);
		place.setLongitude(6.1);
		place.setAltitude(470);
		place.setTime(System.currentTimeMillis());
		// Given to the shadow LocationManager as the last known GPS fix, at the same place and
		// altitude that saved gives its measures.
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation(
				LocationManager.GPS_PROVIDER, place);
		return start(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	protected <T extends Activity> T start(Class<T> activity, Intent intent) {
		// setup takes the activity through create, start and resume, so its views and options menu
		// exist when the test reads them.
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	/** Runs the UI thread until the condition holds (10 s at most). */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds with a 50 ms sleep give the 10 s ceiling; the sleeps are real time, so
		// background tasks such as the HTTP post can finish meanwhile.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				break;
			}
			Thread.sleep(50);
		}
		// A last idle runs what was posted after the condition held or time ran out; waitFor never
		// fails on its own, the caller's assertions do.
		ShadowLooper.idleMainLooper();
	}

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** A measure the user saved, minutes ago, with a photo in the pictures folder if guid is given. */
	protected Measure saved(double wind, double temperature, int minutesAgo, String guid) throws Exception {
		Measure measure = new Measure();
		measure.setWind(wind);
		measure.setTemperature(temperature);
		measure.setHumidity(50.0);
		measure.setPressure(960.0);
		measure.setAltitude(470.0);
		measure.setLatitude(46.2);
		measure.setLongitude(6.1);
		measure.setOrientation(90f);
		measure.setNickname("Ann");
		// The long literal keeps the product in long arithmetic; 5 minutes gives 300000 ms before
		// now.
		measure.setCreatedAt(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
		if (guid != null) {
			measure.setPictureGuid(guid);
			// An 80 x 60 PNG is written at the path the file manager gives for a new picture of
			// this guid.
			png(new File(WindooFileManager.getInstance().getNewFilePath(guid)), 80, 60);
		}
		MeasuresDataSource db = new MeasuresDataSource(app);
		db.open();
		// Returns the measure as createMeasure stored it; in the fresh database of a test the
		// first row gets id 1.
		return db.createMeasure(measure);
	}

	protected static ListView drawer(MainActivity activity) {
		return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
	}

	/** Picks a drawer row, then lets the screen settle: the drawer closes and a map ends its loading. */
	protected static void pick(MainActivity activity, int row) throws InterruptedException {
		// The click goes to the drawer fragment's listener, which checks the row, closes the
		// drawer and tells MainActivity the position.
		drawer(activity).performItemClick(null, row, row);
		// the frames of the drawer's closing
		DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		// computeScroll steps the drawer's closing animation; 30 rounds of 20 ms of looper time
		// let it end.
		for (int i = 0; i < 30; i++) {
			layout.computeScroll();
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
		// Waits up to 200 rounds of 20 ms only while a dialog is showing over a WindMapFragment
		// screen.
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& screen(activity) instanceof WindMapFragment; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	protected static Fragment screen(Activity activity) {
		// Screens sit in the framework fragment manager under R.id.container, while the drawer
		// sits in the support one.
		return activity.getFragmentManager().findFragmentById(R.id.container);
	}

	protected static int icon(ImageView view) {
		// The resource id the drawable was made from, to compare with R.drawable ids.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	protected static void png(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** An app of this package that takes the intent. */
	protected void install(Intent intent, String pkg) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		// Resolving the intent then yields this package with the activity name pkg + ".Share".
		info.activityInfo.name = pkg + ".Share";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	protected List<Measure> rows() {
		// A fresh data source on each call, reading the whole table.
		MeasuresDataSource db = new MeasuresDataSource(app);
		db.open();
		return db.getAllMeasures();
	}
}
