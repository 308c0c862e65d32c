/*
 * Robolectric tests of the tuner's sound paths and of FFTHandler and SoundGenerator. setUp
 * replaces the microphone with a generated sine at micHz and keeps the bytes of each write to an
 * AudioTrack. Tests set micHz and wait for the readout, or measure the played tone from lastWrite.
 * Recording and playback run on their own threads, so awaitReadout and awaitTone poll with sleeps
 * and idle the main looper to let posted UI updates run.
 */
package pl.weldevo.toolstuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TuningTest {
    /**
     * volatile because micHz is set by the test thread and read by the recording thread, while
     * lastWrite is set on the playback thread.
     */
    private volatile double micHz;
    private volatile byte[] lastWrite;
    private ActivityController<SPL> controller;
    private SPL spl;

    @Before
    public void setUp() {
        // The microphone hears a sine at micHz, one sample a channel; the speaker's last write is kept.
        ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
            final int channels = rec.getChannelCount();
            // Counts shorts across reads, so the sine's phase carries on from one read to the
            // next.
            long n;

            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                // n / channels is integer division, so with two channels both samples of a frame
                // share one point in time; the amplitude is 8000.
                for (int i = 0; i < size; i++, n++) buf[off + i] = (short) (8000 * Math.sin(2 * Math.PI * micHz * (n / channels) / 44100));
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> lastWrite = bytes);
        controller = Robolectric.buildActivity(SPL.class).setup();
        spl = controller.get();
    }

    private void click(int id) {
        spl.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) spl.findViewById(id)).getText().toString();
    }

    private void awaitReadout(String sound, double hz) throws InterruptedException {
        // Polls for up to 200 × 25 ms, 5 seconds.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            // The frequency text is parsed as a float and must be within 0.2 Hz.
            if (text(R.id.v_sound).equals(sound) && Math.abs(Float.parseFloat(text(R.id.v_freq)) - hz) < 0.2) return;
        }
        fail("readout " + text(R.id.v_sound) + " " + text(R.id.v_freq) + ", expected " + sound + " " + hz);
    }

    /** The frequency of the tone last written to the speaker: upward zero crossings per second. */
    private double awaitTone(double hz) throws InterruptedException {
        double found = 0;
        // Up to 100 × 20 ms, 2 seconds, stopping early once a measurement is within 0.5 Hz.
        for (int i = 0; i < 100 && Math.abs(found - hz) > 0.5; i++) {
            Thread.sleep(20);
            byte[] pcm = lastWrite;
            if (pcm == null) continue;
            // The data holds whole cycles, so it is read as a loop.
            int samples = pcm.length / 2, crossings = 0;
            for (int s = 0; s < samples; s++) {
                // The sample before sample 0 is the last sample, so the crossing at the wrap is
                // counted too.
                int p = (s + samples - 1) % samples;
                // Rebuilds each little-endian sample: the low byte is masked to unsigned and the
                // high byte keeps the sign.
                if ((short) ((pcm[2 * p] & 0xff) | (pcm[2 * p + 1] << 8)) < 0 && (short) ((pcm[2 * s] & 0xff) | (pcm[2 * s + 1] << 8)) >= 0) crossings++;
            }
            // For example, 44 crossings in 4410 samples gives 44 × 44100 / 4410 = 440 Hz.
            found = crossings * 44100.0 / samples;
        }
        return found;
    }

    @Test
    public void autoShowsTheNoteHeardAndFreesTheArrowsWhenOff() throws Exception {
        click(R.id.t_auto);
        // While auto is on, the arrows have no click listeners.
        assertFalse(spl.findViewById(R.id.ar_left).hasOnClickListeners());
        micHz = 196;
        awaitReadout("G", 196);
        micHz = 440;
        awaitReadout("A", 440);
        click(R.id.t_auto);
        assertTrue(spl.findViewById(R.id.ar_left).hasOnClickListeners());
        assertTrue(spl.findViewById(R.id.ar_right).hasOnClickListeners());
    }

    @Test
    public void autoStopsWhileHiddenAndGoesOnWithTheNewSensitivity() throws Exception {
        click(R.id.t_auto);
        micHz = 196;
        awaitReadout("G", 196);
        controller.pause();
        // recorder is read by field name through reflection; pausing stops recording.
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, ((AudioRecord) ReflectionHelpers.getField(spl, "recorder")).getRecordingState());
        // Stores a new microphone sensitivity under the current set's key before resuming.
        spl.getSharedPreferences("settings", 0).edit().putFloat(SettingsActivity.getOption(0), 1.5f).commit();
        controller.resume();
        micHz = 440;
        awaitReadout("A", 440);
        Thread reader = ReflectionHelpers.getField(spl, "recordingThread");
        controller.pause().stop().destroy();
        // After destroy, the reading thread must end within 2 seconds.
        reader.join(2000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void listenShowsTheFrequencyHeardAndTheOctaveLine() throws Exception {
        click(R.id.s2);
        click(R.id.t_sound);
        // Listening shows the octave line, and it is hidden again when listening is turned off.
        assertEquals(View.VISIBLE, spl.findViewById(R.id.line).getVisibility());
        micHz = 110;
        awaitReadout("A", 110);
        click(R.id.t_sound);
        assertEquals(View.INVISIBLE, spl.findViewById(R.id.line).getVisibility());
    }

    @Test
    public void playSoundsTheToneUntilOffAndResumesAfterPause() throws Exception {
        click(R.id.s2);
        click(R.id.t_play);
        assertEquals(View.VISIBLE, spl.findViewById(R.id.x3).getVisibility());
        assertTrue(spl.soundGenerator.looping);
        // With string 2 chosen, Play sounds 880 Hz.
        assertEquals(880, awaitTone(880), 0.5);
        controller.pause();
        // Pause stops the tone and resume starts it again.
        assertFalse(spl.soundGenerator.looping);
        controller.resume();
        assertTrue(spl.soundGenerator.looping);
        click(R.id.t_play);
        assertFalse(spl.soundGenerator.looping);
        assertEquals(View.INVISIBLE, spl.findViewById(R.id.x3).getVisibility());
    }

    @Test
    public void stringsPlayTheirSampleOrRetuneTheTone() throws Exception {
        click(R.id.s2);
        assertEquals("A", text(R.id.v_sound));
        // The string's sample is played at its normal rate.
        assertEquals(1.0f, shadowOf(spl.soundPool).getResourcePlaybacks(R.raw.s2).get(0).rate, 0.001f);
        click(R.id.x2);
        assertTrue(shadowOf(spl.soundPool).wasResourcePlayed(R.raw.ap));
        click(R.id.t_play);
        // While the tone plays, choosing string 1 retunes the tone to 659.3 Hz instead of playing
        // a sample.
        click(R.id.s1);
        assertEquals("E", text(R.id.v_sound));
        assertEquals(659.3, awaitTone(659.3), 0.5);
        click(R.id.t_play);
    }

    @Test
    public void arrowsStepTheNoteAndWrap() {
        click(R.id.s2);
        click(R.id.ar_left);
        assertEquals("G#", text(R.id.v_sound));
        // Each case chooses a string again first, so it starts from that string's own note.
        click(R.id.s2);
        click(R.id.ar_right);
        assertEquals("A#", text(R.id.v_sound));
        click(R.id.s5);
        click(R.id.ar_right);
        assertEquals("C", text(R.id.v_sound));
        assertEquals(12, SPL.SOUND_ID_G);
    }

    @Test
    public void countFreqDoubleFindsTheStrongestFrequency() {
        FFTHandler.dataSize = 60000;
        // Two sample rates; 60200 samples exceed dataSize, so only the first 60000 are used.
        for (int[] c : new int[][] {{44100, 440}, {22050, 1000}}) {
            short[] data = new short[60200];
            for (int i = 0; i < data.length; i++) data[i] = (short) (8000 * Math.sin(2 * Math.PI * c[1] * i / c[0]));
            // At 22050 Hz a bin is about 0.336 Hz, and the interpolation brings the result within
            // 0.1 Hz.
            assertEquals(c[1], new FFTHandler(c[0]).countFreqDouble(data), 0.1);
            assertEquals(0, new FFTHandler(0).countFreqDouble(data), 0);
        }
        // All-zero input reads as silence.
        assertEquals(0, new FFTHandler(44100).countFreqDouble(new short[60200]), 0);
    }

    @Test
    public void noteTableRules() {
        FFTHandler.baseSound = 440;
        FFTHandler fft = new FFTHandler(44100);
        // 4186 Hz is index 0, 9000 Hz is held at 0, 27.5 Hz is 48 steps below 440 Hz and gives 87,
        // and 0 Hz gives 87.
        assertEquals(0, fft.getSoundInd(4186));
        assertEquals(0, fft.getSoundInd(9000));
        assertEquals(87, fft.getSoundInd(27.5f));
        assertEquals(87, fft.getSoundInd(0));
        assertEquals("B", fft.getSoundOptName(0, 0));
        assertEquals("H", fft.getSoundOptName(0, 1));
        assertEquals("B", fft.getSoundOptName(1, 1));
        assertEquals("la", fft.getSoundOptName(2, 2));
        assertEquals("C", fft.getSoundOptNameFromSoundIndex(0, 0));
        // Index 87 gives (87 + 11) % 12 = 2, the "A" column.
        assertEquals("A", fft.getSoundOptNameFromSoundIndex(87, 0));
        // baseSound is static, so the finally block puts back 440 for the other tests.
        FFTHandler.baseSound = 432;
        try {
            assertEquals(432, fft.soundFreq(39, 0), 0.01);
            assertEquals(864, fft.soundFreq(27, 0), 0.01);
            // The band from 0 to 50 cents is baseSound × (2^(1/24) − 1).
            assertEquals(432 * (Math.pow(2, 1 / 24.0) - 1), fft.getCendedDiference(39, 0), 0.01);
        } finally {
            FFTHandler.baseSound = 440;
        }
    }

    @Test
    public void soundGeneratorTogglesAndTimesOut() throws Exception {
        final List<Integer> messages = new ArrayList<>();
        SoundGenerator generator = new SoundGenerator(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        });
        // A one-second tone sends message 1 after 88200 bytes have been written.
        generator.generateSound(440, 1);
        assertTrue(generator.looping);
        for (int i = 0; i < 100 && messages.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one message, although the tone keeps playing after it.
        assertEquals(List.of(1), messages);
        generator.stop();
        assertFalse(generator.looping);
        // stop marks the tone as cut off, the next play restarts it and clears the mark, and a
        // further play stops it.
        assertTrue(generator.wasPlaying);
        generator.play();
        assertTrue(generator.looping);
        assertFalse(generator.wasPlaying);
        generator.play();
        assertFalse(generator.looping);
        assertFalse(generator.wasPlaying);
    }
}
