/*
 * Runs the Map screen over measures stored on the server through seed, opened from the drawer
 * after NavigationTest.start. The tests cover marker icons and rotations against the ScaleActivity
 * thresholds, the camera's fit and target, and taps on lone and overlapping markers. They also
 * cover a stopped server, measures missing a place or date, and leaving while loading, and the
 * scale legend in the user's units. tap turns a marker's position into screen pixels and sends a
 * touch there, and opened reads which measure's details were started.
 */
package ch.galmevel.windoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.galmevel.windoo.activity.main.MainActivity;
import ch.galmevel.windoo.activity.map.ScaleActivity;
import ch.galmevel.windoo.activity.map.WindMapFragment;
import ch.galmevel.windoo.activity.shared.CaptureViewActivity;
import ch.galmevel.windoo.model.Measure;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Map screen on the measures server stand-in, and its scale legend. */
public class MapTest extends AppTestBase {

	/**
	 * Set by openMap or by the test itself; fragment, tap, opened and toggle all find the map
	 * screen through it.
	 */
	private MainActivity activity;

	/**
	 * Stores a measure dated now, at the given place, wind, temperature and heading, as JSON on
	 * the server.
	 */
	private void seed(double lat, double lng, double wind, double temp, float heading) throws Exception {
		Measure m = new Measure();
		m.setLatitude(lat);
		m.setLongitude(lng);
		m.setWind(wind);
		m.setTemperature(temp);
		m.setOrientation(heading);
		m.setCreatedAt(new Date());
		server.store(m.toJson(), null);
	}

	/** Opens the Map from the drawer and returns its map once the measures are loaded. */
	private GoogleMap openMap() throws Exception {
		activity = NavigationTest.start();
		pick(activity, 2);
		return fragment().getMap();
	}

	private MapFragment fragment() {
		return (MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapwhere);
	}

	private void tap(Marker marker) {
		// The map's projection turns the marker's position into view pixels, so the touch lands on
		// the marker.
		Point p = fragment().getMap().getProjection().toScreenLocation(marker.getPosition());
		// A single ACTION_UP at that point is sent as the tap.
		fragment().getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0));
	}

	/** The server's id of the measure whose details were opened. */
	private int opened() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CaptureViewActivity.class.getName(), intent.getComponent().getClassName());
		// Server ids follow seeding order from 1: the second marker seeded opens id 2.
		return ((Measure) intent.getParcelableExtra("measure")).getId();
	}

	private void assertIcons(GoogleMap map, int... icons) {
		// Markers are compared in the order the map returns them, which these tests expect to be
		// the seeding order.
		List<Marker> markers = map.getMarkers();
		assertEquals(icons.length, markers.size());
		for (int i = 0; i < icons.length; i++) {
			assertEquals(icons[i], markers.get(i).getIcon().getResourceId());
		}
	}

	private ActionMenuItemView toggle() {
		// The type item switches the markers between wind and temperature; it is looked up again
		// after the click so its current title and icon are read.
		activity.findViewById(R.id.type).performClick();
		return (ActionMenuItemView) activity.findViewById(R.id.type);
	}

	@Test
	public void markersAreClassedByTheThresholdsTurnedAndToggled() throws Exception {
		// each wind and temperature just below or at a class threshold
		seed(46.2, 6.1, 37.4, -3.8, 0);
		seed(46.5, 6.6, ScaleActivity.WIND1, ScaleActivity.TEMP1, 90);
		seed(47.4, 8.5, ScaleActivity.WIND2, ScaleActivity.TEMP2, 45);
		seed(46.0, 9.0, ScaleActivity.WIND3, ScaleActivity.TEMP3, 300);
		GoogleMap map = openMap();
		assertIcons(map, R.drawable.wind1, R.drawable.wind2, R.drawable.wind3, R.drawable.wind4);
		// Each rotation is the heading plus 180, not wrapped: 0 → 180, 90 → 270, 45 → 225, 300 →
		// 480.
		float[] rotations = { 180, 270, 225, 480 };
		View view = fragment().getView();
		// 999 starts above any coordinate checked here; the minima find the markers nearest the
		// left and top.
		int left = 999, top = 999;
		for (int i = 0; i < 4; i++) {
			Marker marker = map.getMarkers().get(i);
			assertEquals(rotations[i], marker.getRotation(), 0.01);
			// the camera takes in every marker, 50 px from the edges, and no more
			Point p = map.getProjection().toScreenLocation(marker.getPosition());
			// 49 leaves a pixel of rounding on the 50 px padding.
			assertTrue(p.x >= 49 && p.x <= view.getWidth() - 49 && p.y >= 49 && p.y <= view.getHeight() - 49);
			left = Math.min(left, p.x);
			top = Math.min(top, p.y);
		}
		// At least one marker sits on the left or top padding, so the camera fits the markers as
		// closely as the padding allows.
		assertTrue(left <= 51 || top <= 51);
		ActionMenuItemView item = toggle();
		assertIcons(map, R.drawable.temp1, R.drawable.temp2, R.drawable.temp3, R.drawable.temp4);
		// On temperature icons the item offers Wind; after the next toggle it offers Temperature.
		assertEquals("Wind", item.getItemData().getTitle());
		assertEquals(R.drawable.wind, shadowOf(item.getItemData().getIcon()).getCreatedFromResId());
		item = toggle();
		assertIcons(map, R.drawable.wind1, R.drawable.wind2, R.drawable.wind3, R.drawable.wind4);
		assertEquals("Temperature", item.getItemData().getTitle());
		assertEquals(R.drawable.thermometer, shadowOf(item.getItemData().getIcon()).getCreatedFromResId());
	}

	@Test
	public void cameraGoesToTheUserAndTheNearestMeasure() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(46.50);
		here.setLongitude(6.60);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// One far measure, one next to the user and one farther; only 46.52, 6.64 counts as
		// nearest.
		seed(40.0, -3.0, 10, 10, 0);
		seed(46.52, 6.64, 10, 10, 0);
		seed(47.4, 8.5, 10, 10, 0);
		// The target is the midpoint of user and nearest measure: (46.50 + 46.52) / 2 = 46.51 and
		// (6.60 + 6.64) / 2 = 6.62.
		LatLng target = openMap().getCameraTarget();
		assertEquals(46.51, target.latitude, 0.001);
		assertEquals(6.62, target.longitude, 0.001);
	}

	@Test
	public void tapOnALoneMarkerOpensItsDetails() throws Exception {
		seed(46.2, 6.1, 10, 10, 0);
		seed(47.4, 8.5, 10, 10, 0);
		// Marker 1 is the second seeded, whose server id is 2.
		tap(openMap().getMarkers().get(1));
		assertEquals(2, opened());
	}

	@Test
	public void tapWhereMarkersOverlapListsThoseUnder50PxAndAPickOpensIt() throws Exception {
		// at zoom 10 on the equator a pixel is 360 / 2^18 degrees: 49 px west, 50 px east, and the tapped one topmost
		double px = 360.0 / (1 << 18);
		seed(0, -49 * px, 10, 10, 0);
		seed(0, 50 * px, 10, 10, 0);
		seed(0, 0, 10, 10, 0);
		GoogleMap map = openMap();
		// Moving the camera replaces the fit-all view so the pixel spacing above holds.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 10));
		tap(map.getMarkers().get(2));
		// the one 50 px away is left out
		ListView list = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
		// The list holds the tapped marker and the one 49 px away: ids 1 and 3, with id 1 first.
		assertEquals(2, list.getCount());
		assertEquals(1, (int) ((Measure) list.getItemAtPosition(0)).getId());
		assertEquals(3, (int) ((Measure) list.getItemAtPosition(1)).getId());
		// A null view is enough for performItemClick to reach the list's item listener.
		list.performItemClick(null, 0, 0);
		assertEquals(1, opened());
	}

	@Test
	public void stoppedServerShowsTheLoadingError() throws Exception {
		// With the server stopped, the load fails: the screen stays open with a toast and no
		// markers.
		server.stop();
		GoogleMap map = openMap();
		assertEquals(app.getString(R.string.loading_error), ShadowToast.getTextOfLatestToast());
		assertTrue(map.getMarkers().isEmpty());
		assertFalse(activity.isFinishing());
	}

	// One saved without a place, one that reached the server without its date: neither is drawn
	@Test
	public void measuresWithoutPlaceOrDateAreLeftOff() throws Exception {
		// No latitude or longitude set, so the first stored measure has no place.
		Measure measure = new Measure();
		measure.setWind(10.0);
		measure.setTemperature(10.0);
		measure.setCreatedAt(new Date());
		server.store(measure.toJson(), null);
		measure.setLatitude(46.5);
		measure.setLongitude(6.6);
		// The same measure, now placed, is stored again without createdAt.
		JSONObject noDate = measure.toJson();
		noDate.remove("createdAt");
		server.store(noDate, null);
		seed(46.2, 6.1, 10, 10, 0);
		List<Marker> markers = openMap().getMarkers();
		assertEquals(1, markers.size());
		// Only the seeded measure at 46.2 is drawn.
		assertEquals(46.2, markers.get(0).getPosition().latitude, 1e-9);
	}

	// The user goes back to Live before the server answers
	@Test
	public void leavingWhileLoadingClosesItsDialog() throws Exception {
		seed(46.2, 6.1, 10, 10, 0);
		activity = NavigationTest.start();
		// Holding the server's lock keeps its answer back, so the load is still pending while the
		// test switches screens.
		synchronized (server) {
			// Item 2 is clicked directly and the looper idled once, so both the map's and the
			// request's progress dialogs are showing.
			drawer(activity).performItemClick(null, 2, 2);
			ShadowLooper.idleMainLooper();
			assertEquals(2, loading());
			pick(activity, 0);
			// the map's own dialog goes with it; the request's closes when the answer comes
			assertEquals(1, loading());
		}
		waitFor(() -> loading() == 0);
		assertEquals(0, loading());
		// The drawer has moved back to Live, so the current screen is no longer the map.
		assertFalse(screen(activity) instanceof WindMapFragment);
	}

	private static long loading() {
		// distinct drops repeated entries from getShownDialogs; only ProgressDialogs still showing
		// are counted.
		return ShadowDialog.getShownDialogs().stream().distinct().filter(d -> d instanceof ProgressDialog && d.isShowing()).count();
	}

	@Test
	public void scaleListsTheClassesInTheUsersUnits() throws Exception {
		// Only speed and temperature units are set, since the legend lists only wind and
		// temperature.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("speed", "knots")
				.putString("temperature", "fahrenheit").commit();
		openMap();
		activity.findViewById(R.id.scale).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ScaleActivity.class.getName(), intent.getComponent().getClassName());
		Activity scale = Robolectric.buildActivity(ScaleActivity.class, intent).setup().get();
		ListView list = (ListView) scale.findViewById(android.R.id.list);
		// Header rows carry no icon and expect 0; each class row shows its threshold in knots or
		// °F, and the top class repeats the last threshold with ">=".
		String[] texts = { "Wind", "< 20.2 knots", "< 40.5 knots", "< 60.7 knots", ">= 60.7 knots", "Temperature",
				"< 25.2 °F", "< 63.5 °F", "< 101.8 °F", ">= 101.8 °F" };
		int[] icons = { 0, R.drawable.wind1, R.drawable.wind2, R.drawable.wind3, R.drawable.wind4, 0, R.drawable.temp1,
				R.drawable.temp2, R.drawable.temp3, R.drawable.temp4 };
		assertEquals(10, list.getAdapter().getCount());
		for (int i = 0; i < 10; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(texts[i], ((TextView) row.findViewById(R.id.scale_text)).getText().toString());
			ImageView icon = (ImageView) row.findViewById(R.id.scale_item_icon);
			// A row without a scale_item_icon view is a header and counts as 0.
			assertEquals(icons[i], icon == null ? 0 : icon(icon));
		}
	}
}
