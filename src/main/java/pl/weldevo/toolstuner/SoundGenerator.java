/*
 * Plays a reference sine tone. regenData builds a buffer of whole cycles, and start opens a
 * streaming AudioTrack and hands it to a writer thread that repeatedly writes whatever buffer data
 * holds at the time. Only one writer thread runs at a time, because start and halt both clear
 * looping and join the old thread first. play toggles the tone, and stop records in wasPlaying
 * that a tone was cut off.
 */
package pl.weldevo.toolstuner;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

/**
 * The reference tone: a sine as mono 16-bit PCM at 44100 Hz, written to a streaming AudioTrack by a
 * thread of its own. A timed tone sends message 1 to the handler once its seconds have played.
 */
public class SoundGenerator {
    private static final int RATE = 44100;

    /** A tone is playing. */
    public volatile boolean looping = false;
    /** The tone was stopped by stop(), so play() should start it again. */
    public boolean wasPlaying = false;

    private final Handler handler;
    /**
     * volatile so that the writer thread picks up a new buffer from regenData on its next write
     * without a restart.
     */
    private volatile byte[] data = new byte[0];
    private Thread thread;

    public SoundGenerator(Handler handler) {
        this.handler = handler;
    }

    /** Makes the sine data anew: whole cycles of freq filling about a tenth of a second. */
    public void regenData(float freq) {
        // About ten cycles per 100 Hz: 440 Hz gives 44 cycles and round(44100 * 44 / 440) = 4410
        // samples, exactly 0.1 s; below 15 Hz the cycle count rounds to 1, which is then kept.
        int cycles = Math.max(1, Math.round(freq / 10));
        int samples = Math.round(RATE * cycles / freq);
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            // Amplitude 0.8 of full scale leaves headroom against clipping.
            short value = (short) (Math.sin(2 * Math.PI * cycles * i / samples) * 0.8 * Short.MAX_VALUE);
            // Little-endian: low byte first, as 16-bit PCM expects.
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        data = pcm;
    }

    /** Starts a tone at freq; seconds 0 plays until stopped. */
    public void generateSound(float freq, int seconds) {
        regenData(freq);
        start(seconds);
    }

    /** While a tone plays, stops it; otherwise starts the current data again. */
    public void play() {
        if (looping) halt();
        else start(0);
        wasPlaying = false;
    }

    /** Stops the tone and remembers that it was playing. */
    public void stop() {
        halt();
        wasPlaying = true;
    }

    private void start(final int seconds) {
        // Stops any earlier writer so two threads never feed tracks at once.
        halt();
        // At least RATE / 5 bytes, which is 8820 bytes, 4410 samples or 0.1 s of mono 16-bit
        // audio.
        final int bufferSize = Math.max(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT), RATE / 5);
        final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        track.play();
        looping = true;
        thread = new Thread(new Runnable() {
            public void run() {
                long written = 0;
                // The end in bytes: 1 second is 44100 samples at 2 bytes each, 88200; 0 seconds
                // gives 0, which disables the timeout.
                long end = seconds * RATE * 2L;
                try {
                    while (looping) {
                        byte[] chunk = data;
                        // A negative result from write is not counted.
                        written += Math.max(0, track.write(chunk, 0, chunk.length));
                        if (end > 0 && written >= end) {
                            // Resetting end makes the message go out once; the tone keeps playing
                            // until it is halted.
                            end = 0;
                            handler.sendEmptyMessage(1);
                        }
                    }
                } finally {
                    // The track is stopped and released by the same thread that writes to it,
                    // after the loop has ended.
                    track.stop();
                    track.release();
                }
            }
        }, "SoundGenerator Thread");
        thread.start();
    }

    private void halt() {
        looping = false;
        if (thread != null) {
            try {
                // Waits until the writer sees looping false and leaves its loop, so the caller
                // returns only after the track is released.
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }
}
