package evsania.tpg.com.evsania.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class ImageProcessingTest {
    @Test
    public void averagesAreTheFrameColours() {
        // Limited-range NV21 red: Y 81, U 90, V 240 decodes to (254, 0, 0).
        assertAverages(nv21(81, 81, 90, 240), 254, 0, 0);
        // A black row and a white row of grey chroma average to mid grey.
        assertAverages(nv21(16, 235, 128, 128), 127, 127, 127);
    }

    /** A 4x2 frame: the first row's luma, the second row's, then one V/U pair per 2x2 block. */
    private static byte[] nv21(int y1, int y2, int u, int v) {
        byte[] frame = new byte[12];
        Arrays.fill(frame, 0, 4, (byte) y1);
        Arrays.fill(frame, 4, 8, (byte) y2);
        for (int i = 8; i < 12; i += 2) {
            frame[i] = (byte) v;
            frame[i + 1] = (byte) u;
        }
        return frame;
    }

    private static void assertAverages(byte[] frame, int red, int green, int blue) {
        ColorStats stats = ImageProcessing.decodeYUV420SPtoColorAvg(frame, 4, 2);
        assertEquals(red, stats.getAvgRed());
        assertEquals(green, stats.getAvgGreen());
        assertEquals(blue, stats.getAvgBlue());
    }
}
