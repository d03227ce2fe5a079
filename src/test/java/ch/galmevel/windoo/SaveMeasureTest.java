/*
 * Tests the save screen that capture opens. Its choice dialog offers item 0 for the camera, 1 for
 * the library, 2 to save and 3 to cancel. The tests check how a chosen save becomes a stored row,
 * a post to the test server, a share intent and optionally a scaled photo. The tests share the
 * application, the server, the dialog() accessor and the stored rows read by rows(), so each test
 * sets the preferences, network and sensors it relies on before it starts the screen. capture()
 * prepares readings and the first-capture flag, and askedNameAndEmail() answers the name prompt
 * that a first capture shows.
 */
package ch.galmevel.windoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;

import ch.galmevel.windoo.activity.live.LiveSaveMeasuresActivity;
import ch.galmevel.windoo.activity.live.details.LiveDetailsFragmentActivity;
import ch.galmevel.windoo.activity.main.MainActivity;
import ch.galmevel.windoo.activity.settings.SettingsLightActivity;
import ch.galmevel.windoo.model.DataManager;
import ch.galmevel.windoo.model.Measure;
import ch.galmevel.windoo.standins.Dongle;
import ch.galmevel.windoo.utils.WindooDongleManager;
import ch.galmevel.windoo.utils.WindooDongleManager.WindooType;
import ch.galmevel.windoo.utils.WindooFileManager;
import ch.galmevel.windoo.utils.net.SendToWindooTask;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class SaveMeasureTest extends AppTestBase {
	@Test
	public void savesFromLiveAndPublishes() throws Exception {
		// Asia/Kolkata is UTC+5:30, so the stored offset checked below is 5.5 × 3600 = 19800
		// seconds.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		// A text/plain ACTION_SEND handler under the Facebook package gives the share step one
		// target; no Twitter package is installed, so exactly one share intent is expected.
		install(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.facebook.katana");
		SensorManager sensors = (SensorManager) app.getSystemService(Activity.SENSOR_SERVICE);
		Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor field = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// Registering an accelerometer and a magnetometer lets the save screen work out the
		// phone's heading from the events sent below.
		shadowOf(sensors).addSensor(gravity);
		shadowOf(sensors).addSensor(field);
		dongle = new Dongle(990.0, 1000.0, 8000.0, 10000.0);
		dongle.plugIn(app);
		MainActivity main = launch();
		DataManager data = DataManager.getInstance();
		// Sending is asynchronous, so the test waits until the plugged dongle has filled wind,
		// temperature and pressure before capture is allowed.
		waitFor(() -> data.getWindMeasure() != null && data.getTempMeasure() != null && data.getPressureMeasure() != null);
		assertTrue(shadowOf(main).clickMenuItem(R.id.capture));
		LiveSaveMeasuresActivity save = start(LiveSaveMeasuresActivity.class, shadowOf(main).getNextStartedActivity());
		// the phone lies flat, its top pointing east
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] { 0, 0, 9.81f }).build());
		// With gravity on +z the phone is flat, and the horizontal field (-20, 0) points magnetic
		// north toward the phone's left side, so the top faces east and the azimuth is 90 degrees,
		// checked with a 0.5 tolerance below.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(field, new float[] { -20, 0, -40 }).build());
		shadowOf(dialog()).clickOnItem(2);
		// The first-capture flag was never cleared here, so saving first shows the name-and-e-mail
		// prompt.
		askedNameAndEmail(save, "Ann");
		waitFor(save::isFinishing);
		assertEquals(app.getString(R.string.live_save_measures_sent), ShadowToast.getTextOfLatestToast());
		Measure row = rows().get(0);
		assertEquals(1, (int) row.getId());
		assertEquals("Ann", row.getNickname());
		assertEquals(23.5, row.getWind(), 0.1);
		assertEquals(25.0, row.getTemperature(), 0.1);
		assertEquals(19800, (int) row.getTimezone());
		assertEquals(46.2, row.getLatitude(), 1e-9);
		assertEquals(470, row.getAltitude(), 1e-9);
		assertEquals(90, row.getOrientation(), 0.5);
		JSONObject sent = server.getMeasures().get(0);
		assertEquals("Ann", sent.getString("nickname"));
		// Pressure is checked only in the posted JSON, which holds it even though the row
		// assertions skip it.
		assertEquals(1000, sent.getDouble("pressure"), 0.1);
		// shared to the Facebook app; no Twitter app is installed
		Intent share = shadowOf(save).getNextStartedActivity();
		assertEquals("com.facebook.katana", share.getComponent().getPackageName());
		assertNull(shadowOf(save).getNextStartedActivity());
	}

	@Test
	public void captureMenusNeedDongleAndReadings() throws Exception {
		MainActivity main = launch();
		// With no dongle type set, capture returns false and shows the no-dongle toast.
		assertFalse(shadowOf(main).clickMenuItem(R.id.capture));
		assertEquals(app.getString(R.string.live_no_dongle), ShadowToast.getTextOfLatestToast());
		WindooDongleManager.getInstance().setDongleType(WindooType.WINDOO1);
		DataManager.getInstance().setTempMeasure(25.0);
		// Only a temperature is set when the details screen opens, so its capture is refused until
		// a wind reading also exists.
		main.findViewById(R.id.tempPanel).performClick();
		LiveDetailsFragmentActivity details = start(LiveDetailsFragmentActivity.class, shadowOf(main).getNextStartedActivity());
		assertFalse(shadowOf(details).clickMenuItem(R.id.capture));
		assertEquals(app.getString(R.string.live_no_measures), ShadowToast.getTextOfLatestToast());
		DataManager.getInstance().setWindMeasure(23.5);
		assertTrue(shadowOf(details).clickMenuItem(R.id.capture));
		assertEquals(LiveSaveMeasuresActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void photoFromCameraIsScaledStoredAndSent() throws Exception {
		// An installed camera handler lets the image-capture intent resolve, so the save screen
		// starts it for a result.
		install(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.android.camera");
		// the phone's media store cannot scan files here: the camera gets the file's path, as before Android 11
		app.getApplicationInfo().targetSdkVersion = 30;
		LiveSaveMeasuresActivity save = capture(true);
		shadowOf(dialog()).clickOnItem(0);
		IntentForResult camera = shadowOf(save).getNextStartedActivityForResult();
		// EXTRA_OUTPUT holds the file the save screen expects the camera to write; the test writes
		// the shot there itself.
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		png(shot, 1600, 1200);
		// The data intent is null because the camera's output is the file, not the result.
		shadowOf(save).receiveResult(camera.intent, Activity.RESULT_OK, null);
		waitFor(save::isFinishing);
		String guid = rows().get(0).getPictureGuid();
		// After processing, the original shot is gone, while a scaled copy exists under the
		// measure's picture GUID and on the server.
		assertFalse(shot.exists());
		assertSize(BitmapFactory.decodeFile(WindooFileManager.getInstance().getFilePicture(guid).getPath()));
		try (InputStream photo = new URL(WindooFileManager.getInstance().getRemotePath(app, guid)).openStream()) {
			assertSize(BitmapFactory.decodeStream(photo));
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoFromLibraryIsScaledAndStored() throws Exception {
		LiveSaveMeasuresActivity save = capture(true);
		shadowOf(dialog()).clickOnItem(1);
		IntentForResult pick = shadowOf(save).getNextStartedActivityForResult();
		// an image of the phone's library
		ContentValues image = new ContentValues();
		image.put(MediaStore.MediaColumns.DISPLAY_NAME, "chosen.png");
		image.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
		Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		Cursor file = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		file.moveToFirst();
		png(new File(file.getString(0)), 1200, 1600);
		shadowOf(save).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		waitFor(save::isFinishing);
		Bitmap stored = BitmapFactory.decodeFile(WindooFileManager.getInstance().getFilePicture(rows().get(0).getPictureGuid()).getPath());
		// The longest side 1600 becomes 800, a factor of 0.5, so the 1200 width becomes 600.
		assertEquals(600, stored.getWidth());
		assertEquals(800, stored.getHeight());
	}

	// The camera left a file that is no image, then a good shot finds no folder to go in: each
	// measure is still sent, without a photo, and the shot stays
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shotThatCannotBeReadOrStoredIsKeptAndTheMeasureSent() throws Exception {
		install(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.android.camera");
		app.getApplicationInfo().targetSdkVersion = 30;
		File pictures = new File(WindooFileManager.getInstance().getFolderPath());
		try {
			// The first round writes an unreadable shot; the second writes a good shot but
			// replaces the picture folder with a plain file so that storing fails.
			for (boolean image : new boolean[] { false, true }) {
				LiveSaveMeasuresActivity save = capture(true);
				shadowOf(dialog()).clickOnItem(0);
				IntentForResult camera = shadowOf(save).getNextStartedActivityForResult();
				File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
				png(shot, 1600, 1200);
				if (!image) {
					Files.write(shot.toPath(), "no image".getBytes());
				} else {
					// delete() succeeds only if the folder is empty, and the assertion makes sure
					// the folder is really replaced before the round.
					assertTrue(pictures.delete() && pictures.createNewFile());
				}
				shadowOf(save).receiveResult(camera.intent, Activity.RESULT_OK, null);
				waitFor(save::isFinishing);
				assertTrue(save.isFinishing());
				assertTrue(shot.exists());
			}
		} finally {
			// Removes the plain file so that tests after this one can create the picture folder
			// again.
			pictures.delete();
		}
		// Both rounds still posted their measure even though neither stored a photo.
		assertEquals(2, server.getMeasures().size());
	}

	// An image no longer in the library: no row gives its file
	@Test
	public void libraryImageGoneShowsTheErrorAndSavesWithoutPhoto() throws Exception {
		LiveSaveMeasuresActivity save = capture(true);
		shadowOf(dialog()).clickOnItem(1);
		IntentForResult pick = shadowOf(save).getNextStartedActivityForResult();
		// Id 999 was never inserted, so the query for this Uri finds no row to read a file from.
		Uri gone = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999);
		shadowOf(save).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(gone));
		assertTrue(ShadowToast.showedToast("Erreur lors de la s\u00e9lection de l'image"));
		waitFor(save::isFinishing);
		assertFalse(rows().get(0).hasPicture());
	}

	@Test
	public void cancelAndBackLeaveWithoutSaving() throws Exception {
		LiveSaveMeasuresActivity save = capture(true);
		shadowOf(dialog()).clickOnItem(3);
		assertTrue(save.isFinishing());
		// left before the sensors reported (this phone has none): their listeners go with the screen
		ActivityController<LiveSaveMeasuresActivity> back = Robolectric.buildActivity(LiveSaveMeasuresActivity.class,
				new Intent(app, LiveSaveMeasuresActivity.class)).setup();
		dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(back.get().isFinishing());
		SensorManager sensors = (SensorManager) app.getSystemService(Activity.SENSOR_SERVICE);
		// Finishing alone leaves the sensor listener registered; only destroying the screen
		// removes it.
		assertTrue(shadowOf(sensors).hasListener(back.get()));
		back.pause().stop().destroy();
		assertFalse(shadowOf(sensors).hasListener(back.get()));
		assertTrue(rows().isEmpty());
	}

	// The first capture asks for name and e-mail; later ones save at once. Offline or with sharing
	// off the measure stays on the phone.
	@Test
	public void firstCaptureAsksOnceAndUnpublishedMeasuresStayLocal() throws Exception {
		// capture(false) leaves the first-capture flag unset, so the name prompt appears.
		LiveSaveMeasuresActivity save = capture(false);
		// A null active network makes the phone offline, so the first measure is saved but not
		// sent.
		shadowOf((ConnectivityManager) app.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(dialog()).clickOnItem(2);
		// Nothing is stored until the prompt has been answered.
		assertTrue(rows().isEmpty());
		askedNameAndEmail(save, "Bob");
		assertTrue(save.isFinishing());
		assertEquals(app.getString(R.string.live_save_measures_not_connected), ShadowToast.getTextOfLatestToast());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("shareOnWindoo", false).commit();
		// The flag was cleared by the first capture, so this save happens at once without a
		// prompt, and sharing is now off.
		save = start(LiveSaveMeasuresActivity.class, new Intent(app, LiveSaveMeasuresActivity.class));
		shadowOf(dialog()).clickOnItem(2);
		assertTrue(save.isFinishing());
		assertEquals(app.getString(R.string.live_save_measures_saved), ShadowToast.getTextOfLatestToast());
		assertEquals(2, rows().size());
		assertEquals("Bob", rows().get(0).getNickname());
		assertFalse(rows().get(0).isPublished());
		assertTrue(server.getMeasures().isEmpty());
	}

	// No answer, or an answer without the measure's id: the measure stays unpublished
	@Test
	public void serverAnswerWithoutIdLeavesMeasureUnpublished() throws Exception {
		// With the server stopped, the post gets no answer and the app shows loading_error.
		server.stop();
		LiveSaveMeasuresActivity save = capture(true);
		shadowOf(dialog()).clickOnItem(2);
		waitFor(save::isFinishing);
		assertEquals(app.getString(R.string.loading_error), ShadowToast.getTextOfLatestToast());
		// Resetting makes the second loading_error check depend only on the answer without an id.
		ShadowToast.reset();
		URI url = URI.create(app.getString(R.string.url_server));
		// The new server binds the same host and port as url_server, so the app's post reaches it.
		HttpServer noId = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		noId.createContext("/", exchange -> {
			// 19 is the byte length of the body written on the next line, {"measurement": {}}.
			exchange.sendResponseHeaders(201, 19);
			exchange.getResponseBody().write("{\"measurement\": {}}".getBytes());
			exchange.close();
		});
		noId.start();
		try {
			save = capture(true);
			shadowOf(dialog()).clickOnItem(2);
			waitFor(save::isFinishing);
		} finally {
			// stop(0) frees the port at once for the tests that follow.
			noId.stop(0);
		}
		assertEquals(app.getString(R.string.loading_error), ShadowToast.getTextOfLatestToast());
		assertEquals(2, rows().size());
		assertFalse(rows().get(0).isPublished());
	}

	@Test
	public void sendWaitsForThePhoto() throws Exception {
		// A bare Activity serves only as the task's context; no save screen is involved.
		Activity activity = start(Activity.class, null);
		Measure measure = new Measure();
		measure.setWind(23.5);
		measure.setTemperature(25.0);
		measure.setCreatedAt(new Date());
		// The semaphore has no permits, so the task blocks until the test releases one, standing
		// for a photo still being written.
		Semaphore photoWritten = new Semaphore(0);
		String[] answer = new String[1];
		new SendToWindooTask(activity, s -> answer[0] = s, photoWritten).execute(measure);
		// hasQueuedThreads turns true once the task thread is waiting, so the checks below run
		// while the send is held back.
		waitFor(photoWritten::hasQueuedThreads);
		assertNull(answer[0]);
		assertTrue(server.getMeasures().isEmpty());
		photoWritten.release();
		waitFor(() -> answer[0] != null);
		// Once released, the task posts the measure, and the server answers with the id 1 for the
		// first measure.
		assertEquals(1, new JSONObject(answer[0]).getJSONObject("measurement").getInt("id"));
	}

	/** The save screen as the capture menu opens it, the readings as Live leaves them. */
	private LiveSaveMeasuresActivity capture(boolean knownUser) {
		DataManager.getInstance().setWindMeasure(23.5);
		DataManager.getInstance().setTempMeasure(25.0);
		if (knownUser) {
			// Clearing the flag skips the name prompt, so item 2 saves at once.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("this_is_my_first_capture", false).commit();
		}
		return start(LiveSaveMeasuresActivity.class, new Intent(app, LiveSaveMeasuresActivity.class));
	}

	/** The first-capture prompt opens the light settings; the user types a name and goes back. */
	private void askedNameAndEmail(LiveSaveMeasuresActivity save, String name) {
		assertEquals(app.getString(R.string.capture_first_title), shadowOf(dialog()).getTitle());
		// The positive button starts the light settings activity, and idling lets that start be
		// queued before it is read.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent asked = shadowOf(save).getNextStartedActivity();
		SettingsLightActivity settings = start(SettingsLightActivity.class, asked);
		PreferenceFragment form = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		// The light settings hold the name and e-mail but no unit list such as speed, unlike the
		// drawer's Settings.
		assertNull(form.findPreference("speed"));
		((EditTextPreference) form.findPreference("username")).setText(name);
		settings.onBackPressed();
		// Back from settings returns RESULT_CANCELED, and the save screen then goes on with the
		// capture.
		shadowOf(save).receiveResult(asked, Activity.RESULT_CANCELED, null);
	}

	// a 1600x1200 shot is read at a quarter, then scaled to 800 on its biggest side
	private static void assertSize(Bitmap photo) {
		// In a 1600 by 1200 shot the width is the biggest side, so it becomes 800 and the height
		// becomes 1200 / 2 = 600.
		assertEquals(800, photo.getWidth());
		assertEquals(600, photo.getHeight());
	}
}
