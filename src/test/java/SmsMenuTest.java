import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class SmsMenuTest {
    @BeforeClass
    public static void emulator() throws Exception {
        Emulator.menus();
        // No canvas is on show here: one left by another test would wait for a paint in prepareSend.
        AppBase.surface = null;
    }

    /**
     * Reads a private static field of SmsMenu by name; a renamed field gives NoSuchFieldException
     * here.
     */
    private static Object field(final String name) throws Exception {
        final Field field = SmsMenu.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** The player confirms the first screen, which brings up the number form. */
    private static Form form() throws Exception {
        SmsMenu.update(30);
        SmsMenu.handleKey(1, 3);
        SmsMenu.update(30);
        SmsMenu.update(30);
        return (Form) field("form");
    }

    /** Types the number and chooses Next, then confirms each screen until the menu ends or waits. */
    private static int send(final Form form, final String number) throws Exception {
        ((TextField) form.get(0)).setString(number);
        ((SmsMenu) field("instance")).commandAction((Command) field("nextCommand"), form);
        int result = 0;
        // At most six rounds, so a menu that neither returns a result nor reaches state 1 fails
        // the test instead of looping forever.
        for (int i = 0; i < 6 && result == 0 && ((Integer) field("state")).intValue() != 1; i++) {
            result = SmsMenu.update(30);
            SmsMenu.handleKey(1, 3);
        }
        return result;
    }

    @Test
    public void aMessageGoesToTheOutboxAndAnEmptyNumberBackToTheForm() throws Exception {
        // Deleting the temporary file keeps a unique path with no file behind it; the outbox
        // appends, so the check below sees only this test's line.
        final File outbox = File.createTempFile("outbox", ".txt");
        outbox.delete();
        System.setProperty("sms.outbox", outbox.getPath());
        new DCSoapFiesta();
        SmsMenu.setSmsText("Come and play");

        final Form form = form();
        // An empty number ends nothing: the result stays 0, and after one more update a new form
        // takes the old one's place.
        assertEquals(0, send(form, ""));
        SmsMenu.update(30);
        assertTrue(field("form") != form);
        assertEquals(1, send((Form) field("form"), "5550100"));
        assertEquals("sms://5550100\tCome and play\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));
    }
}
