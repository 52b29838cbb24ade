/*
 * Loads frame sets by numeric id from the emulator's resources and checks the sprites and images
 * built from them. The checks cover size, origin, frame count and duration, box data, blank
 * drawing, image caching and scaling, the -1 repeat rule and the drawing of strips. Pixels are
 * read back row by row, so pixel (x, y) of an 8-pixel-wide image is at y*8+x.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceLoaderTest {
    @BeforeClass
    public static void emulator() {
        Emulator.start();
    }

    private static int[] pixels(Image image) {
        final int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    @Test
    public void frameSetOfFramesTxtGivesTheSpriteItsSizeAndBoxes() {
        // 3080197 0 16 64 16 1 100: the ground tile of the scrolling backdrop
        final AnimatedSprite sprite = new AnimatedSprite(ResourceLoader.load(3080197, false));
        assertEquals(64, sprite.getWidth());
        assertEquals(16, sprite.getHeight());
        assertEquals(16, sprite.getOriginY());
        assertEquals(1, sprite.getFrameCount());
        assertEquals(100, sprite.totalDuration());
        final short[] data = sprite.getCurrentData();
        // findSlot(0) gives the offset of the first box in the current frame's data, with x at +0,
        // width at +2 and height at +3.
        final int x = sprite.findSlot(0);
        assertEquals(0, data[x]);
        assertEquals(64, data[x + 2]);
        assertEquals(16, data[x + 3]);
        sprite.release();
    }

    @Test
    public void blankFrameSetDrawsNothingIntoAnImage() {
        final Image image = Image.createImage(64, 32);
        final Graphics g = image.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 64, 32);
        // Painting the blank set must leave every pixel of the 0x123456 fill unchanged.
        final AnimatedSprite sprite = new AnimatedSprite(ResourceLoader.load(3014669, true));
        sprite.paintFrame(g, 0, 32);
        final int[] pixels = pixels(image);
        for (int i = 0; i < pixels.length; i++) {
            assertEquals(0x123456, pixels[i] & 0xFFFFFF);
        }
        sprite.release();
    }

    @Test
    public void frameSetRenderedAsImageIsClearAndCached() {
        final Image image = ResourceLoader.loadImage(3080234, 0, 65536);
        assertEquals(64, image.getWidth());
        assertEquals(64, image.getHeight());
        // Zero including alpha means the top-left pixel is fully transparent.
        assertEquals(0, pixels(image)[0]);
        // The same arguments return the same Image. Scale 32768, half of 65536, gives a 32-pixel
        // image.
        assertSame(image, ResourceLoader.loadImage(3080234, 0, 65536));
        assertEquals(32, ResourceLoader.loadImage(3080234, 0, 32768).getWidth());
    }

    @Test
    public void minusOneRepeatsTheFrameSetBeforeIt() {
        final short[][] sets = ResourceLoader.loadFrames(new int[] { 3080229, -1, -1 }, false);
        assertSame(sets[0], sets[1]);
        assertSame(sets[0], sets[2]);
        final AnimatedSprite sprite = new AnimatedSprite(sets, true);
        // Frame set 2 repeats set 0 and is 8 pixels wide.
        sprite.setFrame(2, -1, true);
        assertEquals(8, sprite.getWidth());
    }

    @Test
    public void minusOneAloneIsAnEmptySpriteAndUnknownIdsAreNull() {
        final AnimatedSprite sprite = new AnimatedSprite(ResourceLoader.load(new int[] { -1 }), true);
        assertEquals(0, sprite.getWidth());
        // An empty sprite paints without error, and an id with no frame set gives null.
        sprite.paintFrame(Image.createImage(4, 4).getGraphics(), 0, 0);
        assertNull(ResourceLoader.load(1, false));
    }

    /**
     * The tenth header value counts the strips. Each strip starts with its shape (2, 5 or 6), then
     * its colour as a high byte and low 16 bits, so 0xFF with 0x0000 is red 0xFF0000, then the
     * shape's coordinates.
     */
    @Test
    public void stripsAreDrawnAsRectangleEllipseAndPolygon() {
        // 8x8, one frame of 100 ms, no boxes; a red square, a green ellipse and a blue triangle
        final short[] set = { 0, 0, 8, 8, 1, 8, 100, 255, 0, 3,
            2, 0xFF, 0x0000, 0, 0, 2, 2,
            5, 0x00, (short) 0xFF00, 4, 0, 4, 4,
            6, 0x00, 0x00FF, 3, 0, 4, 0, 7, 7, 4 };
        final Image image = Image.createImage(8, 8);
        new AnimatedSprite(set).paintFrame(image.getGraphics(), 0, 0);
        final int[] pixels = pixels(image);
        assertEquals(0xFF0000, pixels[1 * 8 + 1] & 0xFFFFFF);
        assertEquals(0x00FF00, pixels[2 * 8 + 6] & 0xFFFFFF);
        assertEquals(0x0000FF, pixels[5 * 8 + 1] & 0xFFFFFF);
        // Pixel (7, 7) lies outside every shape and keeps the image's white.
        assertEquals(0xFFFFFF, pixels[7 * 8 + 7] & 0xFFFFFF);
        // The clipped walk passes a polygon over and draws the rectangle after it
        final short[] clipped = { 0, 0, 8, 8, 1, 8, 100, 255, 0, 2,
            6, 0x00, 0x00FF, 3, 0, 4, 0, 7, 7, 4,
            2, 0xFF, 0x0000, 4, 4, 4, 4 };
        final Image second = Image.createImage(8, 8);
        new AnimatedSprite(clipped).paintClipped(second.getGraphics(), 0, 0, 8, 8);
        // Pixel (6, 6) lies in the 4x4 rectangle at 4, 4, which is drawn after the polygon is
        // passed over.
        assertEquals(0xFF0000, pixels(second)[6 * 8 + 6] & 0xFFFFFF);
    }
}
