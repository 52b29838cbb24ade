/*
 * Checks Platform's text table and placeholder formatting, its record store, and how dialog
 * commands are placed on the two soft keys, using the emulator started once for the class.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlatformTest {
    @BeforeClass
    public static void emulator() {
        Emulator.start();
    }

    @Test
    public void textByIdWithItsFormatArguments() {
        assertEquals("Launches left, this one included: 3",
                Platform.format(Platform.getText(1179656), new String[] { "3" }));
        // Only {0} has an argument; {1} and {x} stay as written.
        assertEquals("{1} and 7 {x}", Platform.format("{1} and {0} {x}", new String[] { "7" }));
        // The text for id 41 is replaced, and getText returns the new value.
        Platform.setTextEntry(41, "news");
        assertEquals("news", Platform.getText(41));
    }

    @Test
    public void recordSavedReadBackAndDeleted() {
        Platform.saveRecord("settings", new byte[] { 1, 2 }, 1);
        // The second save replaces the first, and saving null deletes the record.
        Platform.saveRecord("settings", new byte[] { 3 }, 1);
        assertArrayEquals(new byte[] { 3 }, Platform.loadRecord("settings"));
        Platform.saveRecord("settings", null, 0);
        assertNull(Platform.loadRecord("settings"));
    }

    @Test
    public void backCommandsTakeTheRightSoftKeyAndOthersTheLeftFirst() {
        Platform.clearInput();
        Platform.showDialog(13, 458776, 2);
        // With command 13 alone, -7 gets it and -6 returns Integer.MIN_VALUE. Command 1, sent
        // next, fills -6. After clearInput, commands 1 and 4 fill -6 and -7 in the order sent.
        Platform.sendEvent(13, 0);
        assertEquals(Integer.MIN_VALUE, Platform.commandFor(-6));
        assertEquals(13, Platform.commandFor(-7));
        Platform.sendEvent(1, 0);
        assertEquals(1, Platform.commandFor(-6));
        Platform.clearInput();
        Platform.sendEvent(1, 0);
        Platform.sendEvent(4, 0);
        assertEquals(1, Platform.commandFor(-6));
        assertEquals(4, Platform.commandFor(-7));
        assertEquals(0, Platform.getAction(4));
        Platform.clearStore();
        assertEquals(0, Platform.getAction(13));
    }
}
