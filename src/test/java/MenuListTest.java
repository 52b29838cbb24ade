/*
 * Drives MenuList without a screen. Each test builds a list with init and the setItem calls, lays
 * it out, then feeds keys, soft-key commands or touches. The outcome is read from updateAnimation,
 * from painted pixels, or from private fields opened by reflection. The default fonts and arrows
 * are static on MenuList, so they are set again before every test. A chosen row shows up as
 * updateAnimation returning 1 and the number given to that row; it returns null when nothing was
 * chosen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuListTest {
    @BeforeClass
    public static void emulator() {
        Emulator.start();
    }

    /** Fonts and arrows as the loading steps set them; the item font draws in red. */
    @Before
    public void defaults() throws Exception {
        // The third Font2 draws item text in 0xFF0000, which the red-pixel count below looks for.
        final Font font = Font.getFont(32, 0, 8);
        MenuList.setDefaultFonts(new Font2(null, null, font, 0xFFFF00, 0), new Font2(null, null, font, 0, -1), new Font2(null, null, font, 0xFF0000, -1));
        MenuList.defaultUpArrow = new AnimatedSprite(ResourceLoader.loadFrames(new int[] { 3080229, 3080210, -1 }, false), true);
        MenuList.defaultDownArrow = new AnimatedSprite(ResourceLoader.loadFrames(new int[] { 3080199, 3080204, -1 }, false), true);
        MenuList.defaultLeftArrow = new AnimatedSprite(ResourceLoader.loadFrames(new int[] { 3080215, 3014663, -1 }, false), true);
        MenuList.defaultRightArrow = new AnimatedSprite(ResourceLoader.loadFrames(new int[] { 3014685, 3014678, -1 }, false), true);
    }

    @Test
    public void listIsPaintedInsideItsBoundsAndAnItemChosenByKeys() {
        final MenuList menu = new MenuList();
        menu.init(0, 3, 0);
        for (int i = 0; i < 3; i++) {
            menu.setItemImages(i, 0, "Item " + i, (Image[]) null, 100 + i);
        }
        menu.setType(2);
        // Every red pixel must fall inside x 20 to 219 and y 40 to 239, the rectangle given here.
        menu.layout(20, 40, 200, 200);
        menu.update();
        menu.scrollToItem(0);

        final int width = Platform.getWidth();
        final int height = Platform.getHeight();
        final Image screen = Image.createImage(width, height);
        menu.paint(screen.getGraphics());
        final int[] pixels = new int[width * height];
        screen.getRGB(pixels, 0, width, 0, 0, width, height);
        int red = 0;
        for (int i = 0; i < pixels.length; i++) {
            // A pixel counts as red when its red channel is above 128 and its green below 128.
            if ((pixels[i] >> 16 & 0xFF) > 128 && (pixels[i] >> 8 & 0xFF) < 128) {
                red++;
                assertTrue(i % width >= 20 && i % width < 220 && i / width >= 40 && i / width < 240);
            }
        }
        assertTrue(red > 0);

        // '8' moves the selection down to item 1 and '5' chooses it, so the next step returns that
        // item's number, 101.
        menu.handleKey('8', 0);
        menu.handleKey('5', 0);
        assertArrayEquals(new int[] { 1, 101 }, menu.updateAnimation(50));
    }

    @Test
    public void textIsTypedByMultiTap() {
        final MenuList menu = new MenuList();
        menu.init(0, 1, 0);
        menu.setItemText(0, 0, "", "Name", (Image[]) null, 8, 7);
        menu.layout(0, 0, Platform.getWidth(), Platform.getHeight());
        menu.scrollToItem(0);
        // '5' opens editing. Two taps of '2' cycle from a to b, then '3' starts a new letter, d.
        // Command 1 confirms and returns the row's number, 7.
        menu.handleKey('5', 0);
        menu.handleKey('2', 0);
        menu.handleKey('2', 0);
        menu.handleKey('3', 0);
        menu.handleKey(1, 3);
        assertEquals("bd", menu.getItemText(0));
        assertArrayEquals(new int[] { 1, 7 }, menu.updateAnimation(50));
    }

    @Test
    public void editingSlidesTheKeypadInAboveTheSoftKeys() {
        final MenuList menu = new MenuList();
        menu.init(0, 1, 0);
        menu.setItemText(0, 0, "", "Name", (Image[]) null, 8, 7);
        final int width = Platform.getWidth();
        final int height = Platform.getHeight();
        menu.layout(0, 0, width, height);
        menu.scrollToItem(0);
        menu.handleKey('5', 0);
        // 400 ms lets the keypad finish sliding in before the frame is painted.
        menu.updateAnimation(400);
        final Image screen = Image.createImage(width, height);
        menu.paint(screen.getGraphics());
        // Four key rows, each a font height plus 4 pixels, stand on a 35-pixel band. A pixel two
        // rows inside this top edge is keypad grey 0xE0E0E0; two rows above it is still the white
        // list.
        final int keypadTop = height - 35 - (Font.getFont(32, 0, 8).getHeight() + 4) * 4;
        final int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 2, keypadTop + 2, 1, 1);
        assertEquals(0xE0E0E0, pixel[0] & 0xFFFFFF);
        screen.getRGB(pixel, 0, 1, 2, keypadTop - 2, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
    }

    /** Down at once after the keypad closes: the text panel slides out while the plain row is chosen. */
    @Test
    public void theSelectionMovesOnWhileTheTextPanelSlidesOut() {
        final MenuList menu = new MenuList();
        menu.init(0, 2, 0);
        menu.setItemText(0, 0, "", "Name", (Image[]) null, 8, 7);
        menu.setItemImages(1, 0, "Done", (Image[]) null, 101);
        menu.layout(0, 0, Platform.getWidth(), Platform.getHeight());
        menu.scrollToItem(0);
        menu.handleKey('5', 0);
        menu.updateAnimation(400);
        menu.handleKey('2', 0);
        menu.handleKey(1, 3);
        // Command 1 ends editing at once. The down key right after it moves the selection while
        // eight 50 ms frames of the slide-out are still painted.
        assertArrayEquals(new int[] { 1, 7 }, menu.updateAnimation(10));
        menu.handleKey('8', 0);
        assertEquals(1, menu.selectedIndex);
        final Image screen = Image.createImage(Platform.getWidth(), Platform.getHeight());
        for (int i = 0; i < 8; i++) {
            menu.updateAnimation(50);
            menu.paint(screen.getGraphics());
        }
        menu.handleKey('5', 0);
        assertArrayEquals(new int[] { 1, 101 }, menu.updateAnimation(50));
        // The letter typed before confirming stays as the row's text.
        assertEquals("a", menu.getItemText(0));
    }

    /** A text taller than its view, with a row to choose below it, is laid out in pages. */
    @Test
    public void aLongTextWithARowToChooseScrollsByPages() {
        final MenuList menu = new MenuList();
        // Row 0 is text given the number -1, so row 1 is selected right after layout. In a
        // 100-pixel view, '8' then turns to page 1.
        menu.init(1, 2, 0);
        final StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            text.append("Some words of a long text ");
        }
        menu.setItemImages(0, 1, text.toString(), (Image[]) null, -1);
        menu.setItemImages(1, 0, "More", (Image[]) null, 7);
        menu.layout(0, 0, Platform.getWidth(), 100);
        assertEquals(1, menu.selectedIndex);
        menu.handleKey('8', 0);
        menu.updateAnimation(50);
        assertEquals(1, menu.pageIndex);
    }

    /** A table row that starts below the page bottom leaves no row boundary there: a whole page is turned. */
    @Test
    public void aTableBelowThePageBottomStartsTheNextPage() throws Exception {
        final MenuList menu = new MenuList();
        menu.init(1, 2, 0);
        final short[] tall = { 0, 0, 8, 1000, 1, 8, 100, 255, 0, 0 };
        final short[] small = { 0, 0, 8, 4, 1, 8, 100, 255, 0, 0 };
        menu.setItemSpansWidgets(0, new int[] { 100 }, new int[] { 3 }, null, new AnimatedSprite[] { new AnimatedSprite(tall), new AnimatedSprite(tall) });
        menu.setItemSpansWidgets(1, new int[] { 100 }, new int[] { 3 }, null, new AnimatedSprite[] { new AnimatedSprite(small) });
        menu.layout(0, 0, Platform.getWidth(), 200);
        // Two rows a pixel short of a page each: the first page ends after the first row, the
        // second just before the next table, which starts on the following whole line.
        final Field page = MenuList.class.getDeclaredField("pageHeight");
        page.setAccessible(true);
        // Index 3 of the frame-set header holds the height, as the 8x8 sets in ResourceLoaderTest
        // show. The first layout only yields pageHeight, and the second lays the list out again
        // with rows one pixel shorter than a page.
        tall[3] = (short) (page.getInt(menu) - 1);
        menu.layout(0, 0, Platform.getWidth(), 200);
        for (int i = 0; i < 3; i++) {
            menu.handleKey('8', 0);
            menu.updateAnimation(50);
        }
        assertEquals(2, menu.pageIndex);
    }

    /** A first touch on a row that is not selected selects it; a second touch chooses it. */
    @Test
    public void aTouchSelectsARowAndASecondChoosesIt() throws Exception {
        final MenuList menu = new MenuList();
        menu.init(0, 3, 0);
        for (int i = 0; i < 3; i++) {
            menu.setItemImages(i, 0, "Item " + i, (Image[]) null, 100 + i);
        }
        menu.layout(20, 40, 200, 200);
        menu.update();
        menu.scrollToItem(0);
        menu.paint(Image.createImage(Platform.getWidth(), Platform.getHeight()).getGraphics());
        // itemRects holds four ints per row, so offsets 4 to 7 are row 1's x, y, width and height.
        // Adding the content offset and the layout origin 20, 40, then subtracting scrollTop,
        // gives row 1's centre on screen.
        final int[] rects = (int[]) field("itemRects").get(menu);
        final int x = field("contentX").getInt(menu) + 20 + rects[4] + rects[6] / 2;
        final int y = field("contentY").getInt(menu) + 40 + rects[5] + rects[7] / 2 - menu.scrollTop;

        // The first touch only selects row 1 and chooses nothing; the same point touched again
        // chooses it.
        menu.handlePointer(x, y, 0);
        assertEquals(1, menu.selectedIndex);
        assertArrayEquals(null, menu.updateAnimation(50));
        menu.handlePointer(x, y, 0);
        assertArrayEquals(new int[] { 1, 101 }, menu.updateAnimation(50));
    }

    /**
     * Opens a private MenuList field for reading, used for the touch coordinates.
     */
    private static Field field(final String name) throws NoSuchFieldException {
        final Field field = MenuList.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
