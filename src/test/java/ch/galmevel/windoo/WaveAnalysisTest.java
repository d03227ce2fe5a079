/*
 * Plays tone sequences through a Dongle and records each event that WaveAnalysis hands to its
 * observers as a "type:data" string. listen() plugs the dongle in, adds the observer, starts the
 * analysis, and polls until the expected number of events arrive or the time runs out. tearDown
 * stops the analysis, removes the observer and unplugs, so no events carry over between tests.
 */
package ch.galmevel.windoo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import ch.galmevel.windoo.standins.Dongle;
import ch.galmevel.windoo.utils.eventDetection.EventDetect;
import ch.galmevel.windoo.utils.io.WaveAnalysis;

import java.util.HashSet;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What WaveAnalysis makes of the tones it hears: each event as "type:data".
 */
@RunWith(RobolectricTestRunner.class)
public class WaveAnalysisTest {
	/**
	 * Events are added while the test thread sleeps in listen(), so they arrive from another
	 * thread, and this list lets the size be read while that thread adds.
	 */
	private final List<String> heard = new CopyOnWriteArrayList<>();
	private final Observer observer = (o, event) -> heard
			.add(((EventDetect) event).getType() + ":" + ((EventDetect) event).getData());

	@After
	public void tearDown() {
		WaveAnalysis.getInstance().stop();
		WaveAnalysis.getInstance().deleteObserver(observer);
		Dongle.playing(0).unplug(RuntimeEnvironment.getApplication());
	}

	private void listen(int events, int millis, double... tones) throws InterruptedException {
		Dongle.playing(tones).plugIn(RuntimeEnvironment.getApplication());
		WaveAnalysis.getInstance().addObserver(observer);
		WaveAnalysis.getInstance().start();
		// Polls in steps of 50 ms, so 8000 ms allows at most 160 polls; the loop ends early once
		// the expected count is reached.
		for (int i = 0; i < millis / 50 && heard.size() < events; i++) {
			Thread.sleep(50);
		}
		WaveAnalysis.getInstance().stop();
	}

	@Test
	public void pairsEachChannelToneWithTheToneAfterIt() throws Exception {
		// wind's channel tone with no value after it, humidity 8000 Hz, an unknown tone, then the
		// temperature channel and 1000 Hz with silence between them
		listen(5, 8000, 100, 200, 8000, 3000, 150, 0, 1000);
		assertEquals(asList("1:true", "1:false"), heard.subList(0, 2));
		// Compared as sets, because the last two events may come in either order.
		assertEquals(new HashSet<>(asList("4:8000.0", "3:1000.0")), new HashSet<>(heard.subList(2, heard.size())));
	}

	@Test
	public void calibratesUntilAChannelTone() throws Exception {
		listen(2, 1500, 3000, 0, 990);
		// Only one event is expected: the calibration tones before the channel tone produce
		// nothing themselves.
		assertEquals(asList("1:true"), heard);
	}
}
