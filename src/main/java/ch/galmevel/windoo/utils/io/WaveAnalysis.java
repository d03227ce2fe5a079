package ch.galmevel.windoo.utils.io;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import ch.galmevel.windoo.utils.ObservableGeneric;
import ch.galmevel.windoo.utils.eventDetection.EventDetectCalibrating;
import ch.galmevel.windoo.utils.eventDetection.EventDetectFrequency;

/**
 * Listens to the dongle on the microphone and tells its observers what it hears. The dongle sends
 * a cycle of tone pairs: a channel tone (100 Hz wind, 150 Hz temperature, 200 Hz humidity, 250 Hz
 * pressure, 300 Hz humidity sensor temperature), then a value tone whose frequency is the reading.
 * Each pair gives an EventDetectFrequency of the channel's type carrying the value tone in Hz.
 */
public class WaveAnalysis extends ObservableGeneric implements Runnable {
    private static final int RATE = 44100;
    // 20 ms blocks hold at least two periods of the lowest tone, 100 Hz
    private static final int BLOCK = 882;
    // a steady tone lasts at least 5 blocks (100 ms); a dongle tone lasts 250 ms
    private static final int MIN_BLOCKS = 5;
    // a rising zero crossing counts once the signal has gone from below -threshold to above
    // threshold, a third of the last block's peak and at least SILENCE, so that noise around zero
    // does not count
    private static final int SILENCE = 500;
    private static final double[] CHANNELS = {100, 150, 200, 250, 300};
    private static final int[] TYPES = {2, 3, 4, 8, 5};

    private static WaveAnalysis instance = null;
    private Thread thread;
    private volatile boolean running;

    // analysis state, used by the recording thread only
    private long position;
    private int previous, peak, threshold;
    private boolean armed;
    private int blockCrossings, toneBlocks, tonePeriods, endPeriods;
    private double zero, blockFirst, blockLast, blockFrequency, toneFirst, toneLast, endLast;
    private int channel;
    private boolean calibrating;

    public static synchronized WaveAnalysis getInstance() {
        if (instance == null) {
            instance = new WaveAnalysis();
        }
        return instance;
    }

    /**
     * Tells the observers that calibration starts, then records on a thread of its own.
     */
    public void start() {
        position = previous = peak = blockCrossings = toneBlocks = channel = 0;
        threshold = SILENCE;
        blockFrequency = 0;
        armed = false;
        calibrating = true;
        running = true;
        notifyObservers(new EventDetectCalibrating(true));
        thread = new Thread(this, "WaveAnalysis");
        thread.start();
    }

    /**
     * Ends the recording thread, which releases the microphone, and waits for it.
     */
    public void stop() {
        running = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
    }

    @Override
    public void run() {
        int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4 * BLOCK);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        short[] buffer = new short[BLOCK];
        record.startRecording();
        while (running) {
            analyse(buffer, record.read(buffer, 0, BLOCK));
        }
        record.stop();
        record.release();
    }

    /**
     * Finds the rising zero crossings, each placed between two samples by linear interpolation,
     * and hands each full block to endBlock.
     */
    private void analyse(short[] buffer, int length) {
        for (int i = 0; i < length; i++) {
            int sample = buffer[i];
            peak = Math.max(peak, Math.abs(sample));
            if (sample < -threshold) {
                armed = true;
            } else if (armed) {
                if (previous < 0 && sample >= 0) {
                    zero = position - 1 + (double) previous / (previous - sample);
                }
                if (sample > threshold) {
                    armed = false;
                    blockLast = zero;
                    if (blockCrossings++ == 0) {
                        blockFirst = zero;
                    }
                }
            }
            previous = sample;
            if (++position % BLOCK == 0) {
                endBlock();
            }
        }
    }

    /**
     * A block whose frequency is within 5% of the block before it lengthens the tone. Any other
     * block, silence included, ends the tone and starts the next one unless it is silent. The
     * tone's frequency is measured from the last crossing of its first block to the last crossing
     * of its last but one, which keeps out the blocks where one tone gives way to the next.
     */
    private void endBlock() {
        double frequency = blockCrossings > 1 ? RATE * (blockCrossings - 1) / (blockLast - blockFirst) : 0;
        if (frequency > 0 && Math.abs(frequency - blockFrequency) < blockFrequency / 20) {
            endPeriods = tonePeriods;
            endLast = toneLast;
            // one more period joins the last crossing of the block before to the first of this one
            tonePeriods += blockCrossings;
            toneLast = blockLast;
            toneBlocks++;
        } else {
            if (toneBlocks >= MIN_BLOCKS) {
                tone(RATE * endPeriods / (endLast - toneFirst));
            }
            toneBlocks = frequency > 0 ? 1 : 0;
            tonePeriods = 0;
            toneFirst = toneLast = blockLast;
        }
        blockFrequency = frequency;
        blockCrossings = 0;
        threshold = Math.max(SILENCE, peak / 3);
        peak = 0;
    }

    /**
     * A channel tone waits for its value tone; the first one ends the calibration. The tone after
     * it is its value, sent to the observers rounded to 0.1 Hz. Another channel tone replaces a
     * channel still waiting, and a value tone with no channel before it is ignored.
     */
    private void tone(double frequency) {
        for (int i = 0; i < CHANNELS.length; i++) {
            if (Math.abs(frequency - CHANNELS[i]) < CHANNELS[i] / 50) {
                if (calibrating) {
                    calibrating = false;
                    notifyObservers(new EventDetectCalibrating(false));
                }
                channel = TYPES[i];
                return;
            }
        }
        if (channel != 0) {
            notifyObservers(new EventDetectFrequency(channel, Math.round(frequency * 10) / 10.0));
            channel = 0;
        }
    }
}
