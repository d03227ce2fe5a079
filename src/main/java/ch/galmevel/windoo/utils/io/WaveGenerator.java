package ch.galmevel.windoo.utils.io;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays on the music stream, in a loop until stop(), either the 15000 Hz tone that powers the
 * dongle or silence.
 */
public class WaveGenerator {
    // 147 samples hold exactly 50 periods of 15000 Hz at 44100 Hz, so the loop joins seamlessly
    private static final int SAMPLES = 147;
    private static WaveGenerator instance = null;
    private AudioTrack audioTrack;

    public static synchronized WaveGenerator getInstance() {
        if (instance == null) {
            instance = new WaveGenerator();
        }
        return instance;
    }

    public void start() {
        play(15000);
    }

    /**
     * Plays silence, so that the volume keys act on the music stream the dongle needs at full
     * volume.
     */
    public void startEmptySound() {
        play(0);
    }

    public synchronized void stop() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    private synchronized void play(double frequency) {
        stop();
        // 16 bit pcm, first byte is the low order byte
        byte[] sound = new byte[2 * SAMPLES];
        for (int i = 0; i < SAMPLES; i++) {
            short val = (short) (Math.sin(2 * Math.PI * i * frequency / 44100.0) * 32767);
            sound[2 * i] = (byte) (val & 0x00ff);
            sound[2 * i + 1] = (byte) ((val & 0xff00) >>> 8);
        }
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, sound.length, AudioTrack.MODE_STATIC);
        audioTrack.write(sound, 0, sound.length);
        audioTrack.setLoopPoints(0, SAMPLES, -1);
        audioTrack.play();
    }
}
