import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in the headless MicroEmulator and walks the front end from the loading bar to
 * the main menu with the keypad, as a player would: the trial notice and the sound question are
 * answered with 5, the two splash screens are skipped with 5.
 */
public class DCSoapFiestaTest {
    private static final int MAIN_MENU = 26;

    @BeforeClass
    public static void emulator() {
        Emulator.start();
    }

    @Test(timeout = 120000)
    public void walksFromLoadingToTheMainMenuByKeys() throws Exception {
        final DCSoapFiesta midlet = new DCSoapFiesta();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        try {
            final long end = System.currentTimeMillis() + 90000;
            long lastPress = 0;
            while (GameController.lastKeyCode != MAIN_MENU && System.currentTimeMillis() < end) {
                final int state = GameController.lastKeyCode;
                // 91 trial notice, 5 sound question, 88 and 89 splash screens
                if ((state == 91 || state == 5 || state == 88 || state == 89) && System.currentTimeMillis() - lastPress > 700) {
                    AppBase.level.keyPressed('5');
                    AppBase.level.keyReleased('5');
                    lastPress = System.currentTimeMillis();
                }
                Thread.sleep(10);
            }
            assertEquals(MAIN_MENU, GameController.lastKeyCode);
        } finally {
            midlet.quitRequested = true;
        }
    }
}
