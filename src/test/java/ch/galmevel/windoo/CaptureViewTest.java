/*
 * Robolectric tests of CaptureViewActivity, the screen of one measure, which it receives as the
 * "measure" extra. The tests check the values and units shown for a saved measure, the subtitle's
 * time at the measure's own offset, and the options menu of an own measure: publish to the server,
 * after which sharing appears, and delete, which also removes its photo. A measure taken from the
 * server shows no dewpoint, QNH or altitude panel, offers sharing but no delete, and loads its
 * photo in the background.
 */
package ch.galmevel.windoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import ch.galmevel.windoo.activity.shared.CaptureViewActivity;
import ch.galmevel.windoo.model.Measure;
import ch.galmevel.windoo.utils.WindooFileManager;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class CaptureViewTest extends AppTestBase {
	@Test
	public void showsOwnMeasureWithValuesMapAndPhoto() throws Exception {
		// 36 km/h and -5 C, saved 5 minutes ago with photo "abc-3"; saved fixes humidity 50,
		// pressure 960, altitude 470, orientation 90 and the nickname Ann.
		Measure measure = saved(36, -5, 5, "abc-3");
		// 7200 s is two hours, shown as " (GMT+02)"; it is set after saving, so it only travels in
		// the intent.
		measure.setTimezone(7200);
		CaptureViewActivity details = details(measure);
		View root = details.getWindow().getDecorView();
		assertEquals("Measure by Ann", text(root, R.id.capture_title));
		assertTrue(text(root, R.id.capture_subtitle).endsWith(" (GMT+02)"));
		assertEquals("-5.0", text(root, R.id.capture_view_temp));
		assertEquals("°C", text(root, R.id.tempUnit));
		assertEquals("36.0", text(root, R.id.capture_view_wind));
		assertEquals("km/h", text(root, R.id.windUnit));
		// Orientation 90 is shown as east.
		assertEquals("E - 90°", text(root, R.id.capture_view_wind_direction));
		// Windchill, dewpoint and QNH are not stored: the screen derives them from the
		// temperature, wind, humidity, pressure and altitude.
		assertEquals("-13.6", text(root, R.id.capture_view_windchill));
		assertEquals("50.0", text(root, R.id.capture_view_humidity));
		assertEquals("-13.8°C", text(root, R.id.capture_view_dewpoint));
		assertEquals("960.0", text(root, R.id.capture_view_pressure));
		// The grouping comma follows the default locale's number format.
		assertEquals("1,015.3", text(root, R.id.capture_view_qnh));
		assertEquals("470 m", text(root, R.id.capture_view_altitude));
		assertEquals(80, ((ImageView) root.findViewById(R.id.capture_view_image)).getDrawable().getIntrinsicWidth());
		LatLng marker = map(details).getMarkers().get(0).getPosition();
		assertEquals(46.2, marker.latitude, 1e-9);
		assertEquals(6.1, marker.longitude, 1e-9);
	}

	// Shown at the measure's place: 12:00 UTC is 17:30 at GMT+05:30, wherever the phone is
	@Test
	public void timeZoneLine() throws Exception {
		// With the phone in New York, the offset cases can only pass if the subtitle uses the
		// measure's offset.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		// 1389787200000 ms is 12:00 UTC on 15/01/2014: 19800 s adds 5:30 (17:30), -12600 s takes
		// off 3:30 (08:30), 3600 s adds one hour and shows no minutes; with no offset the phone's
		// zone, UTC-5 in January, gives 07:00 and no suffix.
		Object[][] cases = { { 19800, "17:30 (GMT+05:30)" }, { -12600, "08:30 (GMT-03:30)" }, { 3600, "13:00 (GMT+01)" },
				{ null, "07:00" } };
		for (Object[] c : cases) {
			Measure measure = new Measure();
			measure.setWind(36);
			measure.setTemperature(-5);
			measure.setOrientation(0f);
			measure.setCreatedAt(new Date(1389787200000L));
			measure.setTimezone((Integer) c[0]);
			assertEquals("On 15/01/2014 at " + c[1], text(details(measure).getWindow().getDecorView(), R.id.capture_subtitle));
		}
	}

	@Test
	public void menuPublishesOwnMeasureThenSharesIt() throws Exception {
		Measure measure = saved(36, -5, 5, null);
		CaptureViewActivity details = details(measure);
		Menu menu = shadowOf(details).getOptionsMenu();
		assertNotNull(menu.findItem(R.id.menu_item_delete));
		// An unpublished own measure can be deleted but not shared yet.
		assertNull(menu.findItem(R.id.menu_item_share_on_social));
		shadowOf(details).clickMenuItem(R.id.menu_item_share_on_windoo);
		// Confirms the publishing dialog.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Done once the server holds the measure and the stored row is marked published.
		waitFor(() -> !server.getMeasures().isEmpty() && rows().get(0).isPublished());
		assertEquals(1, (int) rows().get(0).getId());
		assertEquals(app.getString(R.string.live_save_measures_sent), ShadowToast.getTextOfLatestToast());
		// Read again, since publishing rebuilds the menu.
		menu = shadowOf(details).getOptionsMenu();
		assertNull(menu.findItem(R.id.menu_item_share_on_windoo));
		assertTrue(MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_item_share_on_social)) instanceof ShareActionProvider);
	}

	@Test
	public void menuDeletesOwnMeasureAndItsPhoto() throws Exception {
		CaptureViewActivity details = details(saved(36, -5, 5, "abc-4"));
		shadowOf(details).clickMenuItem(R.id.menu_item_delete);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the confirmation posted before checking that the screen, the row and the file
		// are gone.
		ShadowLooper.idleMainLooper();
		assertTrue(details.isFinishing());
		assertTrue(rows().isEmpty());
		assertFalse(WindooFileManager.getInstance().getFilePicture("abc-4").exists());
	}

	// A measure of another user, as the map reads it from the server
	@Test
	public void showsServerMeasureWithItsPhotoAndWithoutAbsentPanels() throws Exception {
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
		// The server's form has no humidity, pressure or altitude, which is why those panels are
		// absent.
		JSONObject sent = new JSONObject("{wind: 36, temperature: -5, orientation: 90, pictureGuid: 'xyz-5',"
				+ " createdAt: '2014-01-15 12:00:00+0000', timezone: 3600}");
		Measure measure = new Measure(server.store(sent, photo.toByteArray()));
		launch();
		CaptureViewActivity details = details(measure);
		View root = details.getWindow().getDecorView();
		assertEquals("Measure by anonymous", text(root, R.id.capture_title));
		assertNull(root.findViewById(R.id.dewpointPanel));
		assertNull(root.findViewById(R.id.qnhPanel));
		assertNull(root.findViewById(R.id.altitudePanel));
		Menu menu = shadowOf(details).getOptionsMenu();
		assertNull(menu.findItem(R.id.menu_item_delete));
		assertNotNull(menu.findItem(R.id.menu_item_share_on_social));
		ImageView image = (ImageView) root.findViewById(R.id.capture_view_image);
		// The photo comes from the server on another thread, so the image only becomes a bitmap
		// later.
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		assertEquals(80, image.getDrawable().getIntrinsicWidth());
	}

	private CaptureViewActivity details(Measure measure) {
		return start(CaptureViewActivity.class, new Intent(app, CaptureViewActivity.class).putExtra("measure", measure));
	}

	private static com.google.android.gms.maps.GoogleMap map(CaptureViewActivity details) {
		return ((MapFragment) details.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}
}
