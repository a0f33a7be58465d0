package com.briderio.blurimagevideo.utilities.blur;

import android.graphics.Bitmap;

/**
 * A CPU blur: three box blurs in a row, across and down, which come close to a Gaussian blur.
 * Colours are blurred premultiplied by alpha, so transparent pixels do not darken the edges.
 */
public class BlurEngine {
    private Bitmap input;

    public void setInput(Bitmap bitmap) {
        this.input = bitmap;
    }

    /** A new mutable bitmap: the input blurred; each box pass reaches radius / 3 pixels. */
    public Bitmap blur(int radius) {
        int width = input.getWidth();
        int height = input.getHeight();
        int[] pixels = new int[width * height];
        input.getPixels(pixels, 0, width, 0, 0, width, height);
        int[][] channels = new int[4][pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int a = pixels[i] >>> 24;
            channels[0][i] = a;
            channels[1][i] = ((pixels[i] >> 16) & 0xff) * a / 255;
            channels[2][i] = ((pixels[i] >> 8) & 0xff) * a / 255;
            channels[3][i] = (pixels[i] & 0xff) * a / 255;
        }
        int pass = Math.max(1, radius / 3);
        int[] buffer = new int[pixels.length];
        for (int[] channel : channels) {
            for (int n = 0; n < 3; n++) {
                boxBlur(channel, buffer, width, height, 1, width, pass);
                boxBlur(buffer, channel, height, width, width, 1, pass);
            }
        }
        for (int i = 0; i < pixels.length; i++) {
            int a = channels[0][i];
            if (a == 0) {
                pixels[i] = 0;
            } else {
                int r = Math.min(255, channels[1][i] * 255 / a);
                int g = Math.min(255, channels[2][i] * 255 / a);
                int b = Math.min(255, channels[3][i] * 255 / a);
                pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    /**
     * Averages each line of src over 2 * radius + 1 pixels into dst, edges repeated. A line has
     * length pixels step apart; lines start lineStep apart.
     */
    private static void boxBlur(int[] src, int[] dst, int length, int lines, int step, int lineStep, int radius) {
        int span = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int last = start + (length - 1) * step;
            int sum = 0;
            for (int k = -radius; k <= radius; k++)
                sum += src[start + Math.max(0, Math.min(length - 1, k)) * step];
            for (int i = 0; i < length; i++) {
                dst[start + i * step] = sum / span;
                int out = start + Math.max(0, i - radius) * step;
                int in = Math.min(last, start + (i + radius + 1) * step);
                sum += src[in] - src[out];
            }
        }
    }
}
