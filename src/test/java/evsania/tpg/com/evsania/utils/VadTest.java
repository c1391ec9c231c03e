package evsania.tpg.com.evsania.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Random;

public class VadTest {

    private static final int FRAME = 160; // 10 ms at 16 kHz, as MicRecorder feeds it

    // One detector over all frames; '1' for kActive, '0' otherwise.
    private static String decisions(short[] audio) {
        Vad vad = new Vad(Vad.AggressivenessEnum.kVadAggressive);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; (i + 1) * FRAME <= audio.length; i++) {
            Vad.ActivityEnum act = vad.VoiceActivity(
                    Arrays.copyOfRange(audio, i * FRAME, (i + 1) * FRAME), FRAME, 16000);
            sb.append(act == Vad.ActivityEnum.kActive ? '1' : '0');
        }
        return sb.toString();
    }

    /** The samples of a 16-bit mono WAV resource with a plain 44-byte RIFF header. */
    public static short[] readWav(String resource) throws IOException {
        try (InputStream in = VadTest.class.getResourceAsStream(resource)) {
            ByteBuffer bytes = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
            bytes.position(44);
            short[] samples = new short[bytes.remaining() / 2];
            bytes.asShortBuffer().get(samples);
            return samples;
        }
    }

    @Test
    public void silenceAndLowNoiseAreNeverActive() {
        assertFalse(decisions(new short[300 * FRAME]).contains("1"));

        Random random = new Random(1);
        short[] noise = new short[300 * FRAME];
        for (int i = 0; i < noise.length; i++) {
            noise[i] = (short) Math.round(random.nextGaussian() * 8);
        }
        assertFalse(decisions(noise).contains("1"));
    }

    @Test
    public void speechIsActive() throws IOException {
        short[] speech = readWav("/speech_16k.wav"); // "Testing one two three", 1.47 s
        // Expected values come from WebRTC's C VAD (aggressive mode, 16 kHz, 10 ms frames) on
        // the same samples: active through the words plus hang-over.
        assertEquals("0000111111111111111111111111111111111111111111111111111111111111"
                + "111111111111111111111111111111111111111111111111111111111111111"
                + "00000000000000000000", decisions(speech));

        // Noise at three levels, each 0.5 s alone then under the speech at three gains;
        // exercises the noise/speech model updates and minimum tracking.
        double[] gains = {1, 0.25, 0.05};
        int[] noiseStds = {800, 200, 20};
        int segment = 50 * FRAME + speech.length;
        short[] mix = new short[noiseStds.length * gains.length * segment];
        Random random = new Random(1);
        for (int i = 0; i < mix.length; i++) {
            int s = i / segment;
            int j = i % segment - 50 * FRAME;
            double x = random.nextGaussian() * noiseStds[s / gains.length]
                    + (j >= 0 ? speech[j] * gains[s % gains.length] : 0);
            mix[i] = (short) Math.max(-32768, Math.min(32767, Math.round(x)));
        }
        assertEquals(918, decisions(mix).replace("0", "").length()); // of 1774 frames
    }
}
