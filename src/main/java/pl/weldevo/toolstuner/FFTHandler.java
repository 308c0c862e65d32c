/*
 * Turns a block of 16-bit samples into its strongest frequency, and maps frequencies to and from
 * the 88-key note table built around baseSound. countFreqDouble zero-pads the samples to a power
 * of two and runs fft in place on parallel real and imaginary arrays. It then takes the largest
 * bin below n/2 and refines it with a parabola through that bin's two neighbours. getSoundInd and
 * soundFreq are inverses on the index scale, and the name methods turn an index into one of three
 * naming schemes. The static fields are read on every call, so changing them affects every
 * instance at once.
 */
package pl.weldevo.toolstuner;

/**
 * Pitch detection and the note table. A note index runs 0..87 over the piano keys from C8 down to
 * A0; index 39 is the reference A4 (baseSound). Within an octave the id 1..12 names B, A#, A, G#,
 * G, F#, F, E, D#, D, C#, C, so an index is octave * 12 + id.
 */
public class FFTHandler {
    public static float baseSound = 440;
    /**
     * Caps how many samples countFreqDouble looks at; any samples beyond it are ignored.
     */
    public static int dataSize = 60000;
    public static float micSens = 1;

    private static final String[][] NAMES = {
        {"B", "A#", "A", "G#", "G", "F#", "F", "E", "D#", "D", "C#", "C"},
        {"H", "B", "A", "G#", "G", "F#", "F", "E", "D#", "D", "C#", "C"},
        {"si", "la#", "la", "sol#", "sol", "fa#", "fa", "mi", "re#", "re", "do#", "do"}};

    private final int rate;

    public FFTHandler(int rate) {
        this.rate = rate;
    }

    /** The strongest frequency in the first dataSize samples, in Hz; 0 for silence. */
    public double countFreqDouble(short[] data) {
        int size = Math.min(dataSize, data.length);
        // size of at least 3 makes n at least 4, so the peak bin always has a bin on each side for
        // the interpolation below.
        if (rate == 0 || size < 3) return 0;
        // Rounds up to a power of two for the radix-2 transform, e.g. size 60000 gives
        // highestOneBit 32768, which is doubled to 65536; the padding stays zero.
        int n = Integer.highestOneBit(size);
        if (n < size) n <<= 1;
        double[] re = new double[n];
        double[] im = new double[n];
        for (int i = 0; i < size; i++) re[i] = data[i];
        fft(re, im);

        int peak = 1;
        double best = 0;
        // Bin 0 is the constant offset and is skipped; for real input the upper half mirrors the
        // lower half, so only bins below n/2 are searched.
        for (int i = 1; i < n / 2; i++) {
            double mag = Math.hypot(re[i], im[i]);
            if (mag > best) {
                best = mag;
                peak = i;
            }
        }
        // All-zero input leaves every magnitude at 0, which reads as silence.
        if (best == 0) return 0;

        double left = Math.hypot(re[peak - 1], im[peak - 1]);
        double right = Math.hypot(re[peak + 1], im[peak + 1]);
        double denominator = left - 2 * best + right;
        // Parabolic interpolation moves the peak between bins; equal neighbours give shift 0, and
        // a zero denominator (three collinear magnitudes) falls back to the bin itself.
        double shift = denominator == 0 ? 0 : 0.5 * (left - right) / denominator;
        // With rate 44100 and n 65536 a bin is about 0.673 Hz, so 440 Hz sits near bin 653.9: bin
        // 654 with a shift of about -0.1.
        return (peak + shift) * rate / n;
    }

    /** In-place iterative radix-2 FFT; the length is a power of two. */
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        // Bit-reversal reordering: j holds the bit-reversed i and is advanced by adding one from
        // the top bit down, and each pair is swapped only once because of i < j.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        // Butterfly stages of doubling length; the twiddle factor u is rotated by w on each k
        // instead of calling cos and sin for every pair.
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            double wRe = Math.cos(angle), wIm = Math.sin(angle);
            for (int i = 0; i < n; i += len) {
                double uRe = 1, uIm = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k, b = a + len / 2;
                    double tRe = re[b] * uRe - im[b] * uIm;
                    double tIm = re[b] * uIm + im[b] * uRe;
                    re[b] = re[a] - tRe; im[b] = im[a] - tIm;
                    re[a] += tRe; im[a] += tIm;
                    double next = uRe * wRe - uIm * wIm;
                    uIm = uRe * wIm + uIm * wRe;
                    uRe = next;
                }
            }
        }
    }

    /** The index of the key nearest to freq, 0 (C8) for anything higher, 87 (A0) for anything lower. */
    public int getSoundInd(float freq) {
        if (freq <= 0) return 87;
        // Twelve steps per doubling, counting down from 39: 220 Hz gives log2(0.5) = -1 and index
        // 51, and 4186 Hz gives about 3.25 octaves up and index 0.
        long index = Math.round(39 - 12 * Math.log(freq / baseSound) / Math.log(2));
        return (int) Math.max(0, Math.min(87, index));
    }

    public float soundFreq(int index, int cents) {
        // Inverse of getSoundInd: index 27 is 12 steps above 39, so it gives 2 * baseSound; cents
        // add a fraction of a step, 100 cents to a step.
        return (float) (baseSound * Math.pow(2, (39 - index) / 12.0 + cents / 1200.0));
    }

    /** The half-width of the band around a note: from the note up to 50 cents above it, in Hz. */
    public float getCendedDiference(int index, int cents) {
        // 50 cents is a factor of 2^(1/24), so at 440 Hz the result is about 12.9 Hz.
        return soundFreq(index, cents + 50) - soundFreq(index, cents);
    }

    public String getSoundOptName(int i, int naming) {
        // naming 0 and 1 pick their own rows and every other value falls back to row 2; i must be
        // 0..11.
        return NAMES[naming == 0 || naming == 1 ? naming : 2][i];
    }

    public String getSoundOptNameFromSoundIndex(int index, int naming) {
        // Maps an index to its column: 39 gives (39 + 11) % 12 = 2, "A", and 0 gives 11, "C".
        return getSoundOptName((index + 11) % 12, naming);
    }
}
