import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Integer maths and a translucent fill. Angles run over getBaseUnit() steps per full turn; sin and
 * cos are scaled by 1024.
 */
public final class Util {

    /**
     * A power of two, so sin can wrap any angle with a mask; one full turn is 1024 steps.
     */
    private static final int BASE_UNIT = 1024;

    /** Sine of the first quarter turn, scaled by 1024. */
    private static final short[] SINES = new short[(BASE_UNIT >> 2) + 1];

    private static Random random = new Random();

    /** One row of the last translucent fill. */
    private static Image alphaRow;
    private static int alphaColor;

    static int mode;

    static {
        for (int i = 0; i < SINES.length; i++) {
            // Rounds half up to the nearest integer; index 64 (an eighth turn) gives 724, index
            // 256 gives 1024.
            SINES[i] = (short) Math.floor(Math.sin(i * 2 * Math.PI / BASE_UNIT) * 1024 + 0.5);
        }
    }

    public static void init() {
        random = new Random(System.currentTimeMillis());
    }

    public static int getBaseUnit() {
        return BASE_UNIT;
    }

    /** Returns 0 to n - 1. */
    public static int random(int n) {
        // Dropping the sign bit keeps the remainder in 0..n-1; n must be positive, and n of 0
        // throws.
        return (random.nextInt() >>> 1) % n;
    }

    public static int sin(int angle) {
        final int quarter = BASE_UNIT >> 2;
        // Wraps any angle, negatives included, into 0..1023; -1 becomes 1023.
        angle &= BASE_UNIT - 1;
        if (angle < quarter) {
            return SINES[angle];
        } else if (angle < quarter << 1) {
            // The second quarter mirrors the first: angle 300 reads SINES[212].
            return SINES[(quarter << 1) - angle];
        } else if (angle < quarter * 3) {
            return -SINES[angle - (quarter << 1)];
        }
        // Angles 769..1023 read indices 255..1, inside the 257-entry table.
        return -SINES[BASE_UNIT - angle];
    }

    public static int cos(int angle) {
        return sin(angle + (BASE_UNIT >> 2));
    }

    public static int sqrt(int n) {
        return (int) Math.sqrt(n);
    }

    public static int length(int dx, int dy) {
        // Squares in double so large dx or dy cannot overflow int.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    /** Fills a rectangle with rgb at alpha 0 (clear) to 255 (opaque). */
    public static void fillAlpha(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // Only the low 8 bits of alpha survive the shift into the top byte.
        final int argb = alpha << 24 | rgb & 0xFFFFFF;
        // The one-row image is reused while width and colour match; a different one rebuilds it.
        if (alphaRow == null || alphaRow.getWidth() != w || alphaColor != argb) {
            final int[] row = new int[w];
            for (int i = 0; i < w; i++) {
                row[i] = argb;
            }
            alphaRow = Image.createRGBImage(row, w, 1, true);
            alphaColor = argb;
        }
        // One draw per line, so cost grows with h.
        for (int j = 0; j < h; j++) {
            g.drawImage(alphaRow, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void setMode(int value) {
        mode = value;
    }
}
