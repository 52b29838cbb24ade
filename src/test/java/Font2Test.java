/*
 * Paints text with Font2 into a new mutable MIDP image in the headless emulator and checks its
 * metrics and its pixels in three cases: no glyph data with the system font in a colour, an
 * outline that widens spacing and height, and a glyph sheet whose glyphs mix with system
 * characters in one string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class Font2Test {
    @BeforeClass
    public static void emulator() {
        Emulator.start();
    }

    /**
     * Returns the pixels row by row, so pixel x, y sits at index y * w + x; a new mutable image
     * starts white, which later checks rely on as background.
     */
    private static int[] paint(Font2 font, String text, int x, int y, int anchor, int w, int h) {
        final Image image = Image.createImage(w, h);
        font.drawString(image.getGraphics(), text, x, y, anchor);
        final int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    @Test
    public void withoutGlyphDataTheSystemFontDrawsInTheColour() throws Exception {
        final Font system = Font.getFont(32, 0, 8);
        final Font2 font = new Font2(null, null, system, 0xFF0000, -1);
        assertEquals(system.stringWidth("Menu"), font.stringWidth("Menu"));
        assertEquals(system.getHeight(), font.getHeight());
        final int width = font.stringWidth("Menu");
        // centred on x = 50: every red pixel lies within half the width of it
        final int[] pixels = paint(font, "Menu", 50, 0, Graphics.TOP | Graphics.HCENTER, 100, 20);
        int red = 0;
        for (int i = 0; i < pixels.length; i++) {
            // A pixel counts as red when its red channel is above 128 and its green one below,
            // whatever its blue.
            if ((pixels[i] >> 16 & 0xFF) > 128 && (pixels[i] >> 8 & 0xFF) < 128) {
                red++;
                // With the image 100 wide, i % 100 is the column; one pixel of slack covers
                // halving an odd width.
                assertTrue(Math.abs(i % 100 - 50) <= (width >> 1) + 1);
            }
        }
        assertTrue(red > 0);
    }

    @Test
    public void outlineAddsItsSpacingAndHeight() throws Exception {
        final Font system = Font.getFont(32, 1, 8);
        // Only the last argument differs from the plain case: 0 instead of -1 gives spacing 2 and
        // two more rows of height.
        final Font2 font = new Font2(null, null, system, 0xFFFFFF, 0);
        assertEquals(2, font.getSpacing());
        assertEquals(system.getHeight() + 2, font.getHeight());
        final int[] pixels = paint(font, "W", 0, 0, Graphics.TOP | Graphics.LEFT, 20, 20);
        boolean black = false;
        for (int i = 0; i < pixels.length; i++) {
            // Background and text are both white, so a blue channel under 64 can only come from
            // the outline.
            black |= (pixels[i] & 0xFF) < 64;
        }
        assertTrue(black);
    }

    @Test
    public void glyphsComeFromTheSheetAndOtherCharactersFromTheSystemFont() throws Exception {
        final Image sheet = Image.createImage(3, 4);
        final Graphics g = sheet.getGraphics();
        g.setColor(0x0000FF);
        g.fillRect(0, 0, 3, 4);
        // height 4, baseline 3, spacing 1, one glyph: 'A' at 0,0, 3 wide
        final byte[] data = { 4, 3, 1, 0, 1, 0, 'A', 0, 0, 0, 0, 3 };
        final Font system = Font.getFont(32, 0, 8);
        final Font2 font = new Font2(sheet, data, system, 0, -1);
        assertEquals(4, font.getHeight());
        // Glyph width 3 plus spacing 1.
        assertEquals(4, font.charWidth('A'));
        // Two sheet glyphs give 4 + 4 = 8; 'b' has no glyph, so it adds only its system width.
        assertEquals(8 + system.charWidth('b'), font.stringWidth("AAb"));
        final int[] pixels = paint(font, "AA", 10, 7, Graphics.BASELINE | Graphics.RIGHT, 10, 8);
        // two 3-wide glyphs ending at x 10 - 1 (spacing), from y 7 - 3
        assertEquals(0x0000FF, pixels[4 * 10 + 2] & 0xFFFFFF);
        // Right-anchored at 10, the 8-wide run starts at x 2: glyphs cover x 2 to 4 and 6 to 8 on
        // rows 4 to 7, so x 5 and row 3 stay white.
        assertEquals(0x0000FF, pixels[7 * 10 + 8] & 0xFFFFFF);
        assertEquals(0xFFFFFF, pixels[4 * 10 + 5] & 0xFFFFFF);
        assertEquals(0xFFFFFF, pixels[3 * 10 + 2] & 0xFFFFFF);
    }
}
