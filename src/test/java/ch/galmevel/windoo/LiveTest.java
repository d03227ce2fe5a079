/*
 * Drives MainActivity, LiveDetailsFragmentActivity and SoundSimulator under Robolectric. A Dongle
 * object supplies frequencies to the app's audio input and sends headset-plug broadcasts that open
 * and close the link. Each screen opened through launch keeps its controller in screens. tearDown
 * first stops WindooDongleManager's singleton, then closes those screens, unplugs and dismisses
 * the manager's dialogs, so no link or dialog carries into the next test. The tests poll with
 * waitFor until decoded readings reach the screen, then compare the joined text of chosen views
 * with expected strings.
 */
package ch.galmevel.windoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import ch.galmevel.windoo.activity.live.LiveSaveMeasuresActivity;
import ch.galmevel.windoo.activity.live.details.LiveDetailsFragmentActivity;
import ch.galmevel.windoo.activity.main.MainActivity;
import ch.galmevel.windoo.standins.Dongle;
import ch.galmevel.windoo.utils.WindooDongleManager;
import ch.galmevel.windoo.utils.WindooDongleManager.WindooType;
import ch.galmevel.windoo.utils.eventDetection.EventDetect;
import ch.galmevel.windoo.utils.io.SoundSimulator;
import ch.galmevel.windoo.utils.io.WaveAnalysis;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The dongle's jobs from the screens: the link, the Live readings, the Details pages, the Dev
 * screen and SoundSimulator's cycle, with the dongle stand-in in the headset jack.
 */
public class LiveTest extends AppTestBase {
	/**
	 * Value and unit views for wind, temperature, humidity and pressure, in that order; show joins
	 * them into strings like "23.5 km/h 25.0 °C 55.0 % 1,000.0 hPa".
	 */
	private static final int[] LIVE = { R.id.wind, R.id.windUnit, R.id.temp, R.id.tempUnit, R.id.humidity,
			R.id.humidityUnit, R.id.pressure, R.id.pressureUnit };
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Shared singleton of the app: tearDown stops it and dismisses its dialogs, so its state does
	 * not outlive a test.
	 */
	private final WindooDongleManager dongleManager = WindooDongleManager.getInstance();
	/**
	 * Every controller built by launch or added by a test, closed in tearDown.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	/**
	 * Filled by listener as WaveAnalysis notifies; the copy-on-write list lets the test read its
	 * size while events may still be added.
	 */
	private final List<EventDetect> heard = new CopyOnWriteArrayList<>();
	private final Observer listener = (o, event) -> heard.add((EventDetect) event);
	/**
	 * Track and bytes of the most recent AudioTrack write, captured by the data listener in link.
	 */
	private AudioTrack track;
	private byte[] sound;

	@After
	public void tearDown() {
		// Removing the observer first keeps heard from growing during cleanup.
		WaveAnalysis.getInstance().deleteObserver(listener);
		dongleManager.stopAll();
		ShadowLooper.idleMainLooper();
		screens.forEach(ActivityController::close);
		Dongle.playing(0).unplug(context);
		dongleManager.dismissPlugDialog();
		dongleManager.dismissVolumeDialog();
	}

	/**
	 * setup runs the screen through create, start and resume; the controller is kept so tearDown
	 * can close it.
	 */
	private <T extends Activity> T launch(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	/**
	 * Joins the texts of the given TextViews in order, separated by one space, so a single view
	 * gives just its own text.
	 */
	private static String show(Activity screen, int... views) {
		StringBuilder text = new StringBuilder();
		for (int view : views) {
			text.append(text.length() > 0 ? " " : "").append(((TextView) screen.findViewById(view)).getText());
		}
		return text.toString();
	}

	/** How many of the view's pixels, drawn as the screen draws it, are of these colours. */
	private static long pixels(View view, IntPredicate colours) {
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing into an ARGB_8888 bitmap makes every pixel a packed ARGB int the predicate can
		// test.
		view.draw(new Canvas(drawn));
		int[] pixels = new int[view.getWidth() * view.getHeight()];
		drawn.getPixels(pixels, 0, view.getWidth(), 0, 0, view.getWidth(), view.getHeight());
		return Arrays.stream(pixels).filter(colours).count();
	}

	private String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	/**
	 * commit writes synchronously, so the unit choices are stored before a screen next reads them.
	 */
	private void setUnits(String speed, String temperature, String pressure) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("speed", speed)
				.putString("temperature", temperature).putString("pressure", pressure).commit();
	}

	@Test
	public void link() throws Exception {
		// Keeps the latest write so the test can tell silence from the powering tone.
		ShadowAudioTrack.addAudioDataListener((audioTrack, data, format) -> {
			track = audioTrack;
			sound = data;
		});
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// A Dongle with the last two values null; unplugging first makes the jack empty, so
		// launching MainActivity raises the plug dialog.
		Dongle dongle = new Dongle(990.0, 1000.0, null, null);
		dongle.unplug(context);
		launch(MainActivity.class, null);
		AlertDialog plug = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.alert_dongle_title), title(plug));
		assertTrue(plug.isShowing());

		// plugged at volume 0, where raising does nothing: the volume dialog and the empty sound
		context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// Runs the plug broadcast's receiver on the main looper before the dialogs are checked.
		ShadowLooper.idleMainLooper();
		assertFalse(plug.isShowing());
		AlertDialog volume = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.alert_sound_title), title(volume));
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		// An all-zero buffer of the same length equals sound only when silence was written.
		assertTrue(Arrays.equals(new byte[sound.length], sound));

		// the user turns the volume full up: the powering tone plays and the analysis hears the dongle
		WaveAnalysis.getInstance().addObserver(listener);
		dongle.plugIn(context);
		// The type is set once the analysis has recognised the signal, so the test polls until it
		// reads WINDOO1.
		waitFor(() -> dongleManager.isDongleType(WindooType.WINDOO1));
		assertFalse(volume.isShowing());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		assertFalse(Arrays.equals(new byte[sound.length], sound));
		assertEquals(WindooType.WINDOO1, dongleManager.getDongleType());

		// unplugged: both stop and the type is forgotten
		dongle.unplug(context);
		ShadowLooper.idleMainLooper();
		// heard counts WaveAnalysis events; more than two shows the analysis ran while plugged.
		int events = heard.size();
		assertTrue(events > 2);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
		assertEquals(WindooType.UNKNOWN, dongleManager.getDongleType());
		// No event added over 700 ms shows the analysis stopped with the unplug.
		Thread.sleep(700);
		assertEquals(events, heard.size());

		// plugged below full volume: the volume is raised
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		ShadowLooper.idleMainLooper();
		// Volume 1 is below the maximum, and the plug handling sets it to max.
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void live() throws Exception {
		MainActivity main = launch(MainActivity.class, null);
		// With all four values given, the readings come out as 23.5 km/h, 25.0 °C, 55 % and
		// 1,000.0 hPa, and the type as WINDOO3.
		new Dongle(990.0, 1000.0, 8000.0, 10000.0).plugIn(context);
		String readings = "23.5 km/h 25.0 °C 55.0 % 1,000.0 hPa";
		waitFor(() -> show(main, LIVE).equals(readings));
		assertEquals(readings, show(main, LIVE));
		// The latest dialog is the calibrating one, already hidden once readings show.
		Dialog calibrating = ShadowDialog.getLatestDialog();
		assertEquals(context.getString(R.string.live_calibrating_title), shadowOf(calibrating).getTitle().toString());
		assertFalse(calibrating.isShowing());
		assertEquals(WindooType.WINDOO3, dongleManager.getDongleType());

		// other units, set in Settings, show when Live comes back
		main.onNavigationDrawerItemSelected(3);
		// Leaving Live for drawer item 3 and coming back to item 0 makes Live read the units saved
		// in between.
		ShadowLooper.idleMainLooper();
		setUnits("knots", "fahrenheit", "inch");
		main.onNavigationDrawerItemSelected(0);
		ShadowLooper.idleMainLooper();
		// The same readings converted: 23.5 / 1.852 ≈ 12.7 knots, 25 × 9 / 5 + 32 = 77 °F, 1000
		// hPa ≈ 29.53 inHg.
		String others = "12.7 knots 77.0 °F 55.0 % 29.53 inHg";
		waitFor(() -> show(main, LIVE).equals(others));
		assertEquals(others, show(main, LIVE));
	}

	@Test
	public void windoo1HotAndBuy() throws Exception {
		// With only two values, the dongle is typed WINDOO1 and its temperature is shown as
		// ">60.0" in the less-great-than colour.
		new Dongle(990.0, 226.0, null, null).plugIn(context);
		MainActivity main = launch(MainActivity.class, null);
		// Polls until the temperature text gets its ">" prefix.
		waitFor(() -> show(main, R.id.temp).startsWith(">"));
		assertEquals(">60.0", show(main, R.id.temp));
		assertEquals(context.getColor(R.color.less_great_than_color),
				((TextView) main.findViewById(R.id.temp)).getCurrentTextColor());
		assertEquals(WindooType.WINDOO1, dongleManager.getDongleType());

		// On a WINDOO1 the humidity panel opens the buy dialog for the later models instead of
		// starting any screen.
		main.findViewById(R.id.humidityPanel).performClick();
		AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.live_buy_windoo_title), title(buy));
		assertEquals(context.getString(R.string.live_buy_windoo23), shadowOf(buy).getMessage().toString());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void details() throws Exception {
		new Dongle(990.0, 2259.0, 8000.0, 10000.0).plugIn(context);
		// Built here, not through launch, to keep the controller so Live can be paused when the
		// details screen opens.
		ActivityController<MainActivity> live = Robolectric.buildActivity(MainActivity.class).setup();
		screens.add(live);
		// the dongle is heard from wherever its cycle is: Live has every reading, as wind chill and dew point need
		waitFor(() -> show(live.get(), R.id.wind, R.id.temp, R.id.humidity, R.id.pressure).equals("23.5 5.0 55.0 1,000.0"));
		// The wind panel starts the details screen; its intent is then used to build
		// LiveDetailsFragmentActivity.
		live.get().findViewById(R.id.windPanel).performClick();
		Intent intent = shadowOf(live.get()).getNextStartedActivity();
		// Pausing Live mirrors it being covered by the details screen.
		live.pause();
		LiveDetailsFragmentActivity details = launch(LiveDetailsFragmentActivity.class, intent);
		// An accurate, current GPS fix at 470 m, which the altitude page shows as "470 m".
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setAltitude(470);
		here.setAccuracy(1);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

		int[] pages = { R.id.speedInstant, R.id.speedMin, R.id.speedAverage, R.id.speedMax, R.id.tempInstant,
				R.id.tempMin, R.id.tempAverage, R.id.tempMax, R.id.tempWc, R.id.humidityInstant, R.id.humidityMin,
				R.id.humidityAverage, R.id.humidityMax, R.id.humidityDp, R.id.pressureInstant, R.id.altitude,
				R.id.pressureQnh };
		// With steady readings the min, average and max equal the instant value. The wind-chill
		// and dew-point pages show values derived from the readings, and the pressure group ends
		// with the altitude and QNH pages.
		String values = "23.5 23.5 23.5 23.5 5.0 5.0 5.0 5.0 0.6 55.0 55.0 55.0 55.0 -3.3 °C 1,000.0 470 m 1,057.1";
		// Polls until both the readings and the simulated location have reached every page.
		waitFor(() -> show(details, pages).equals(values));
		assertEquals(values, show(details, pages));
		for (int plot : new int[] { R.id.windHistoryPlot, R.id.tempHistoryPlot, R.id.humidityHistoryPlot,
				R.id.pressureHistoryPlot }) {
			XYPlot graph = (XYPlot) details.findViewById(plot);
			// Every series on each history plot holds at least one point.
			for (XYSeries series : graph.getSeriesSet()) {
				assertTrue(series.size() > 0);
			}
			// drawn by the plot's render thread: its grey background, and the readings' coloured line over it
			BooleanSupplier drawn = () -> pixels(graph, pixel -> pixel == 0xFF424242) > graph.getWidth() * graph.getHeight() / 2
					&& pixels(graph, pixel -> Math.abs(Color.red(pixel) - Color.blue(pixel)) > 100) > 0;
			waitFor(drawn);
			assertTrue(drawn.getAsBoolean());
		}

		// Pairs of info button and the title of the dialog it opens.
		int[][] infos = { { R.id.wcInfo, R.string.windchill_title }, { R.id.dpInfo, R.string.dp_title },
				{ R.id.qnhInfo, R.string.qnh_title } };
		for (int[] info : infos) {
			details.findViewById(info[0]).performClick();
			assertEquals(context.getString(info[1]), title(ShadowAlertDialog.getLatestAlertDialog()));
		}

		// the capture menu saves with a dongle, and tells there is none once it is unplugged
		shadowOf(details).clickMenuItem(R.id.capture);
		assertEquals(LiveSaveMeasuresActivity.class.getName(),
				shadowOf(details).getNextStartedActivity().getComponent().getClassName());
		// Dongle.playing(0).unplug reports the jack empty; after that the capture menu only shows
		// the no-dongle toast.
		Dongle.playing(0).unplug(context);
		ShadowLooper.idleMainLooper();
		shadowOf(details).clickMenuItem(R.id.capture);
		assertEquals(context.getString(R.string.live_no_dongle), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(details).getNextStartedActivity());
	}

	@Test
	public void dev() throws Exception {
		// Units are set before launch, so Dev shows knots, °F and inHg from the start.
		setUnits("knots", "fahrenheit", "inch");
		new Dongle(990.0, 1000.0, 8000.0, 10000.0).plugIn(context);
		MainActivity main = launch(MainActivity.class, null);
		// Drawer item 4 opens Dev, which shows each raw frequency in Hz beside its converted
		// value.
		main.onNavigationDrawerItemSelected(4);
		int[] dev = { R.id.windHz, R.id.wind, R.id.windUnit, R.id.tempHz, R.id.temp, R.id.tempUnit, R.id.humidityHz,
				R.id.humidity, R.id.humidityUnit, R.id.pressureHz, R.id.pressure, R.id.pressureUnit };
		// Dev uses fewer decimals than Live: 77 °F against 77.0 °F, and 29.5 inHg against 29.53.
		String values = "990.0 Hz 12.7 knots 1000.0 Hz 77 °F 8000.0 Hz 55 % 10000.0 Hz 29.5 inHg";
		// Waits for both the values and the WINDOO3 type before any panel is clicked.
		waitFor(() -> show(main, dev).equals(values) && dongleManager.isDongleType(WindooType.WINDOO3));
		assertEquals(values, show(main, dev));

		int[] panels = { R.id.windPanel, R.id.tempPanel, R.id.humidityPanel, R.id.pressurePanel };
		// Panels are listed in page order, so the pager must open on the page whose index matches
		// the panel's.
		for (int page = 0; page < panels.length; page++) {
			main.findViewById(panels[page]).performClick();
			Activity details = launch(LiveDetailsFragmentActivity.class, shadowOf(main).getNextStartedActivity());
			assertEquals(page, ((ViewPager) details.findViewById(R.id.pager)).getCurrentItem());
		}
	}

	@Test
	public void soundSimulator() throws Exception {
		// SoundSimulator writes one second of each tone and plays its first 250 ms: the microphone
		// hears those, one after the other, as they are written
		BlockingQueue<short[]> written = new LinkedBlockingQueue<>();
		List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
		ShadowAudioTrack.addAudioDataListener((audioTrack, data, format) -> {
			// 2 × 44100 bytes hold one second of 16-bit samples at 44100 per second; only writes
			// of that size are taken as tones.
			if (data.length == 2 * 44100) {
				tracks.add(audioTrack);
				// The first quarter, 11025 samples, is the 250 ms that is played.
				short[] tone = new short[44100 / 4];
				// The bytes are read as little-endian 16-bit samples.
				ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(tone);
				written.add(tone);
			}
		});
		// Feeds the microphone the queued tones back to back, moving from one to the next within a
		// single read.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Starts empty, so the first read takes a tone from the queue at once.
			private short[] tone = new short[0];
			private int at;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				for (int i = 0; i < size; i++, at++) {
					// When a tone runs out, waits up to a second for the next. On timeout or
					// interrupt, it returns the count filled so far and resets to an empty tone,
					// so the next read tries the queue again.
					if (at == tone.length) {
						try {
							tone = written.poll(1, TimeUnit.SECONDS);
						} catch (InterruptedException e) {
							tone = null;
						}
						at = 0;
						if (tone == null) {
							tone = new short[0];
							return i;
						}
					}
					data[offset + i] = tone[at];
				}
				return size;
			}
		});
		// Full volume and a plug broadcast before launch, so the app starts with the jack plugged
		// at full volume.
		Dongle.volumeUp(context);
		context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		MainActivity main = launch(MainActivity.class, null);
		SoundSimulator simulator = new SoundSimulator();
		simulator.execute();
		// Wind is left out; only temperature, humidity and pressure are compared.
		String readings = "25.3 °C 55.0 % 1,000.0 hPa";
		int[] views = { R.id.temp, R.id.tempUnit, R.id.humidity, R.id.humidityUnit, R.id.pressure, R.id.pressureUnit };
		waitFor(() -> show(main, views).equals(readings));
		assertEquals(readings, show(main, views));

		// cancel(false) does not interrupt the task's thread, so the test polls until the task
		// reports FINISHED.
		simulator.cancel(false);
		waitFor(() -> simulator.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(AsyncTask.Status.FINISHED, simulator.getStatus());
		// each tone's track is released once played
		for (AudioTrack track : tracks) {
			assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
		}
	}
}
