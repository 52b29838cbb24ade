/*
 * Checks Util's fixed-point sine and cosine, where getBaseUnit() is one turn and results are
 * scaled by 1024, and its translucent rectangle fill.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class UtilTest {
    @Test
    public void sinAndCosRunOverTheBaseUnitScaledBy1024() {
        final int turn = Util.getBaseUnit();
        assertEquals(0, Util.sin(0));
        assertEquals(1024, Util.sin(turn / 4));
        assertEquals(-1024, Util.cos(turn / 2));
        // An eighth of a turn gives sqrt(2)/2 * 1024, about 724.08, so the expected value is 724
        // within 1.
        assertEquals(724, Util.sin(turn / 8), 1);
        assertEquals(Util.sin(turn / 8), Util.sin(turn + turn / 8));
        assertEquals(-Util.sin(turn / 8), Util.sin(-turn / 8));
    }

    @Test
    public void translucentFillBlendsOverWhatIsThere() {
        Emulator.start();
        final Image image = Image.createImage(4, 4);
        Util.fillAlpha(image.getGraphics(), 0, 1, 4, 2, 0x000000, 128);
        final int[] pixels = new int[16];
        image.getRGB(pixels, 0, 4, 0, 0, 4, 4);
        // Rows are 4 pixels wide, so indexes 0 and 12 lie in rows 0 and 3, outside the filled rows
        // 1 and 2, and must stay white.
        assertEquals(0xFFFFFF, pixels[0] & 0xFFFFFF);
        // Black at alpha 128 over white leaves about 255 * (255 - 128) / 255 = 127 per channel;
        // the tolerance of 2 allows for rounding.
        assertEquals(127, pixels[4] & 0xFF, 2);
        assertEquals(127, pixels[11] & 0xFF, 2);
        assertEquals(0xFFFFFF, pixels[12] & 0xFFFFFF);
    }
}
