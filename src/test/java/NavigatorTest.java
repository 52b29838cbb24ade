import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class NavigatorTest {
    @BeforeClass
    public static void emulator() throws Exception {
        Emulator.menus();
    }

    /** The next test starts as a new install. */
    @After
    public void uninstall() {
        // Saving null with 0 deletes the record.
        Platform.saveRecord("pc", null, 0);
    }

    /** Each start builds the trial once, as the loading steps do, and shows its intro. */
    private static Navigator launch() {
        final Navigator navigator = new Navigator();
        assertTrue(navigator.handleCommand(2));
        navigator.updateNavigation(30);
        return navigator;
    }

    @Test
    public void launchesCountDownAndPastTheLimitOnlyBuyingOrLeavingIsLeft() {
        // With no record, the launch count starts at five.
        Platform.saveRecord("pc", null, 0);
        // Each of the five allowed launches shows its intro, and command 1 leads on to 4.
        for (int left = 5; left >= 1; left--) {
            final Navigator navigator = launch();
            navigator.currentScreen.handleKey(1, 3);
            assertEquals(4, navigator.updateNavigation(30));
        }

        final Navigator past = launch();
        past.currentScreen.handleKey(1, 3);
        // The sixth launch is past the limit, so the same command gives 0.
        assertEquals(0, past.updateNavigation(30));
        // One more update is needed to reach the choice screen at index 2.
        past.updateNavigation(30);
        assertEquals(2, past.screenIndex);
        // The choice screen offers the link (24) and leaving (6); there is no way back into the game.
        past.currentScreen.handleKey(6, 3);
        assertEquals(0, past.updateNavigation(30));
        assertTrue(past.finished);
    }
}
