import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in the headless MicroEmulator and walks the front end from the loading bar to
 * the main menu with the keypad, as a player would: the trial notice and the sound question are
 * answered with 5, the two splash screens are skipped with 5. From there it enters the game stage,
 * pauses the level map with the left soft key, goes back to the party, and leaves the quit question
 * with No.
 */
public class DCSoapFiestaTest {
    /**
     * Front-end node of the main menu, read from GameController.activeState.
     */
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
            // A 90 s limit inside the 120 s timeout, so a stuck walk still reaches the finally
            // block.
            final long end = System.currentTimeMillis() + 90000;
            long lastPress = 0;
            while (GameController.activeState != MAIN_MENU && System.currentTimeMillis() < end) {
                final int state = GameController.activeState;
                // 6 language (its first row, English), 91 trial notice, 5 sound question, 88 and 89 splash screens
                if ((state == 6 || state == 91 || state == 5 || state == 88 || state == 89) && System.currentTimeMillis() - lastPress > 700) {
                    AppBase.surface.keyPressed('5');
                    AppBase.surface.keyReleased('5');
                    lastPress = System.currentTimeMillis();
                }
                Thread.sleep(10);
            }
            assertEquals(MAIN_MENU, GameController.activeState);
            // optionsScreen is private; reflection reads the Stage it holds.
            final Field field = DCSoapFiesta.class.getDeclaredField("optionsScreen");
            field.setAccessible(true);
            final Stage game = (Stage) field.get(midlet);
            // Each press names the node it must reach before the next key.
            press('5', 40);
            press('8', 40);
            press('5', 95);
            // waitFor follows the stage's own node, which differs from the front-end node.
            waitFor(game, 26);
            press('5', 95);
            waitFor(game, 8);
            // the map has no menu: its soft keys are the node's, the left one pauses
            press(-6, 95);
            waitFor(game, 0);
            // Continue, Sound, Back to the party
            press('8', 95);
            press('8', 95);
            press('5', 30);
            press('5', 40);
            press(-7, MAIN_MENU);
            // Exit, then No on the quit question leads back to the main menu
            press('2', MAIN_MENU);
            press('5', 93);
            press(-7, 0);
            press(-7, MAIN_MENU);
        } finally {
            // Stops the MIDlet even when an assertion failed, so later tests are not left with it
            // running.
            midlet.quitRequested = true;
        }
    }

    /** Presses a key, then waits until the front end is in the given node. */
    private static void press(final int key, final int node) throws InterruptedException {
        // A pause before each press, so the previous screen has settled.
        Thread.sleep(300);
        AppBase.surface.keyPressed(key);
        AppBase.surface.keyReleased(key);
        final long end = System.currentTimeMillis() + 10000;
        while (GameController.activeState != node && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Fails after 10 s if the node was never reached.
        assertEquals(node, GameController.activeState);
    }

    private static void waitFor(final Stage stage, final int node) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        // The node must be selected and its transition over before the wait ends.
        while ((stage.selected != node || stage.inTransition) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(node, stage.selected);
    }
}
