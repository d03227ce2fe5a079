/*
 * Plays an endless cycle of pure sine tones on an AsyncTask background thread until it is
 * cancelled. For each tone, doInBackground sets the frequency, and refreshSound fills the reused
 * buffers with one second of 16-bit mono PCM at 44100 Hz and loads them into a new looping static
 * AudioTrack. That track is played for about 250 ms and then released before the next tone is
 * built. The running flag and isCancelled are checked only at the top of the six-tone cycle.
 */
package ch.galmevel.windoo.utils.io;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;

public class SoundSimulator extends AsyncTask<Void, Void, Void> {

    private final int numSamples;
    private final double sample[];
    /**
     * The initial 15000 is replaced before any track is built, because each step sets the
     * frequency first.
     */
    private double frequency = 15000;
    private final byte generatedSnd[];

    private AudioTrack audioTrack;
    private boolean running;

    public SoundSimulator() {
        this.numSamples = 44100;
        this.sample = new double[numSamples];
        generatedSnd = new byte[2 * numSamples];
        running = true;
    }

    private void refreshSound() {
        this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, this.generatedSnd.length, AudioTrack.MODE_STATIC);

        // fill out the array
        for (int i = 0; i < numSamples; ++i) {
            // 44100/frequency is the period in samples, about 44.5 at 990 Hz; with an integer
            // frequency one second holds whole cycles, so the loop point joins without a jump.
            sample[i] = Math.sin(2 * Math.PI * i / (44100.00 / frequency));
        }

        // convert to 16 bit pcm sound array
        // assumes the sample buffer is normalised.
        int idx = 0;
        for (final double dVal : sample) {
            // scale to maximum amplitude
            final short val = (short) ((dVal * 32767));
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            // For example, -2 is 0xFFFE and becomes the bytes 0xFE and then 0xFF.
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

        audioTrack.write(generatedSnd, 0, generatedSnd.length);
        // The loop end is in frames, 88200/2 = 44100. A count of -1 loops forever, so the tone
        // lasts until release() stops it and frees the track.
        audioTrack.setLoopPoints(0,  generatedSnd.length / 2, -1);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Each pass plays six tones of about 250 ms each; a cancel takes effect only once the pass
        // ends.
        while(running && !isCancelled()) {
            this.frequency = 150;
            refreshSound();
            audioTrack.play();
            this.pleaseWait();
            audioTrack.release();
            this.frequency = 990;
            refreshSound();
            audioTrack.play();
            this.pleaseWait();
            audioTrack.release();
            this.frequency = 200;
            refreshSound();
            audioTrack.play();
            this.pleaseWait();
            audioTrack.release();
            this.frequency = 8000;
            refreshSound();
            audioTrack.play();
            this.pleaseWait();
            audioTrack.release();
            this.frequency = 250;
            refreshSound();
            audioTrack.play();
            this.pleaseWait();
            audioTrack.release();
            this.frequency = 10000;
            refreshSound();
            audioTrack.play();
            this.pleaseWait();
            audioTrack.release();
        }

        return null;
    }

    /**
     * An interrupt is printed and swallowed, so the current tone just ends early and the cycle
     * goes on.
     */
    public void pleaseWait() {
        try {
            Thread.sleep(250);
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancelled() {
        this.running = false;
    }
}
