// Stands in for the weather dongle in the headset jack. Plugged in, it answers on the microphone
// line (Robolectric's AudioRecord) with its cycle of tone pairs, 250 ms a tone: a channel tone
// (100 Hz wind, 150 Hz temperature, 200 Hz humidity, 250 Hz pressure), then a tone whose frequency
// is the reading. The samples arrive at the pace of a real microphone. The phone announces the
// plug with the sticky ACTION_HEADSET_PLUG broadcast.
package ch.galmevel.windoo.standins;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAudioRecord;

public class Dongle implements ShadowAudioRecord.AudioRecordSource {
	private static final int RATE = 44100;
	private static final int TONE = RATE / 4;
	private static final double AMPLITUDE = 10000;

	private final double[] tones;
	private long plugged;
	// the record being fed, when it started and the index of its next sample in the dongle's cycle
	private AudioRecord record;
	private long recordStart, first, sample;

	/** A dongle sending these frequencies in Hz; null for a sensor it lacks. */
	public Dongle(Double windHz, Double tempHz, Double humidityHz, Double pressureHz) {
		this(pairs(new double[] { 100, 150, 200, 250 }, windHz, tempHz, humidityHz, pressureHz));
	}

	private Dongle(double[] tones) {
		this.tones = tones;
	}

	/** A dongle sending these tones in turn, over and over, 250 ms each; 0 is silence. */
	public static Dongle playing(double... tones) {
		return new Dongle(tones);
	}

	private static double[] pairs(double[] channels, Double... values) {
		List<Double> tones = new ArrayList<Double>();
		for (int i = 0; i < channels.length; i++) {
			if (values[i] != null) {
				tones.add(channels[i]);
				tones.add(values[i]);
			}
		}
		double[] cycle = new double[tones.size()];
		for (int i = 0; i < cycle.length; i++) {
			cycle[i] = tones.get(i);
		}
		return cycle;
	}

	/** The user turns the music volume full up, and the phone announces the change. */
	public static void volumeUp(Context context) {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		context.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
	}

	/** The user turns the volume full up and plugs the dongle in. */
	public void plugIn(Context context) {
		volumeUp(context);
		plugged = System.nanoTime();
		ShadowAudioRecord.setSourceProvider(this::listen);
		context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
	}

	/** Unplugging silences the microphone; the phone says that the audio becomes noisy, and unplugged. */
	public void unplug(Context context) {
		ShadowAudioRecord.clearSource();
		context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0).putExtra("microphone", 1));
	}

	// A record hears the dongle from the moment it starts reading, wherever the cycle then is.
	private synchronized ShadowAudioRecord.AudioRecordSource listen(AudioRecord audioRecord) {
		if (audioRecord != record) {
			record = audioRecord;
			recordStart = System.nanoTime();
			first = sample = (recordStart - plugged) * RATE / 1000000000L;
		}
		return this;
	}

	@Override
	public synchronized int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
		for (int i = 0; i < size; i++, sample++) {
			double frequency = tones[(int) (sample / TONE % tones.length)];
			data[offset + i] = (short) (AMPLITUDE * Math.sin(2 * Math.PI * frequency * sample / RATE));
		}
		// a microphone hands the samples out as they come: wait until the last one is due
		long wait = recordStart + (sample - first) * 1000000000L / RATE - System.nanoTime();
		if (wait > 0) {
			try {
				Thread.sleep(wait / 1000000, (int) (wait % 1000000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return size;
	}
}
