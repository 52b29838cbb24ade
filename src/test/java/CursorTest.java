/*
 * Checks Cursor's key and touch input, starting the emulator once before any font is built.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class CursorTest {
    @BeforeClass
    public static void emulator() {
        Emulator.start();
    }

    @Test
    public void keysGiveTheirLettersOrOnlyTheirDigit() throws Exception {
        final Font2 font = new Font2(null, null, Font.getFont(32, 0, 8), 0, -1);
        // Mode 0 gives the key's letters followed by its digit, mode 2 gives only the digit, and
        // key -3 gives null.
        assertArrayEquals("pqrs7".toCharArray(), new Cursor(font, 0).handleKey('7', 0));
        assertArrayEquals(new char[] { '7' }, new Cursor(font, 2).handleKey('7', 0));
        assertNull(new Cursor(font, 0).handleKey(-3, 0));
    }

    @Test
    public void touchedKeyOfTheKeypadGivesItsCharacter() throws Exception {
        final Font2 font = new Font2(null, null, Font.getFont(32, 0, 8), 0, -1);
        final Cursor cursor = new Cursor(font, 0);
        cursor.setPosition(100);
        // The keypad is four rows tall and ten keys across the screen. A point one pixel past one
        // key's width and height below y 100 hits the second key of its row, and y 99 lies above
        // the keypad.
        final int keyHeight = cursor.getHeight() / 4;
        final int keyWidth = Platform.getWidth() / 10;
        // the second row starts with 'a'
        assertArrayEquals(new char[] { 'b' }, cursor.handlePointer(keyWidth + 1, 100 + keyHeight + 1, 0));
        assertNull(cursor.handlePointer(1, 99, 0));
    }
}
