package evsania.tpg.com.evsania.utils;

public abstract class ImageProcessing {

	/**
	 * Expects NV21 layout: width*height luma bytes, then rows of interleaved V and U shared by two
	 * rows of pixels. Returns channel sums, not averages.
	 */
	private static ColorStats decodeYUV420SPtoColorSum(byte[] yuv420sp, int width, int height) {

        if (yuv420sp == null) return null;

        final int frameSize = width * height;

        // The int sums can hold up to 255 per channel for about 8.4 million pixels.
        int sumr = 0;
        int sumg = 0;
        int sumb = 0;

		for (int j = 0, yp = 0; j < height; j++) {

			// Starting index of the interleaved chroma row (even offset is v, odd offset is u)
	        int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;

	        // for each pixel:
	        for (int i = 0; i < width; i++, yp++) {

	        	// Extract intensity from original picture (from limited to full range)
	            int y = (0xff & yuv420sp[yp]) - 16;
	            
	            if (y < 0) {
	            	y = 0;
	            }

	            // read V and U for current coordinates (V always precedes U)
	            if ((i & 1) == 0) {
	                // Each V/U pair covers two neighbouring pixels, so it is read only on even
	                // columns.
	                v = (0xff & yuv420sp[uvp++]) - 128;
	                u = (0xff & yuv420sp[uvp++]) - 128;
	            }

                // YUV to RGB in fixed point
                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                // Clamp to the 18-bit range
                r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
                g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
                b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);

                // Keeps the top 8 bits of each 18-bit channel. For example, 262143 becomes 255.
                int color = (0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff));

                sumr += (color>>16) & 0xFF;
                sumg += (color>>8) & 0xFF;
                sumb += color & 0xFF;
	        }
		}

		return new ColorStats(sumr, sumg, sumb);
	}

	public static ColorStats decodeYUV420SPtoColorAvg(byte[] yuv420sp, int width, int height) {
		if (null == yuv420sp) return null;

		ColorStats colorStats = decodeYUV420SPtoColorSum(yuv420sp, width, height);
		colorStats.normalize(width*height);
		
		return colorStats;
	}

}
