package evsania.tpg.com.evsania.utils;

/**
 * Red, green and blue of a camera frame. It starts with the channel sums of all pixels;
 * normalize turns them into per-pixel averages from 0 to 255.
 */
public class ColorStats {
    private int red;
    private int green;
    private int blue;

    public ColorStats(int sumRed, int sumGreen, int sumBlue) {
        red = sumRed;
        green = sumGreen;
        blue = sumBlue;
    }

    public void normalize(int pixelCount) {
        red /= pixelCount;
        green /= pixelCount;
        blue /= pixelCount;
    }

    public int getAvgRed() {
        return red;
    }

    public int getAvgGreen() {
        return green;
    }

    public int getAvgBlue() {
        return blue;
    }

    @Override
    public String toString() {
        return "r=" + red + " g=" + green + " b=" + blue;
    }
}
