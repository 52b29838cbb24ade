import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game stage's flow table run by a Stage with Hud, keys handed over as DCSoapFiesta does. */
public class HudTest {
    private Stage stage;

    @BeforeClass
    public static void emulator() throws Exception {
        Emulator.menus();
    }

    @Test(timeout = 60000)
    public void afterLevelMapPauseContinueReturnsToTheMapThatAnswersItsKeys() throws Exception {
        final Font2 font = new Font2(null, null, Font.getFont(32, 0, 8), 0, -1);
        final Hud hud = new Hud(null);
        hud.setDisplay(new GameController(null, new Font2[] {font, font, font}, new AnimatedSprite[] {MenuList.defaultLeftArrow, MenuList.defaultRightArrow}));
        stage = new Stage(1179648, hud);
        Game.clearProgress();
        Game.setFlag(1024); // the intro was seen
        runTo(26);
        press('5', 0); // Play
        runTo(8);
        press('5', 0); // level 1-1
        runTo(4);
        press(-256, 3); // pause
        runTo(0);
        press('8', 0); // Continue, Sound, Restart level, Level map
        press('8', 0);
        press('8', 0);
        press('5', 0);
        runTo(8);
        press(-256, 3);
        runTo(0);
        press('5', 0); // Continue
        runTo(8);
        press('5', 0); // the map chooses a level again
        runTo(4);
    }

    /** A key (type 0 pressed, then 1 released) or a soft-key command (type 3). */
    private void press(final int key, final int type) throws InterruptedException {
        // Type 0 is sent as a press and then a release (type 1), while any other type is sent
        // once.
        for (int t = type; t <= (type == 0 ? 1 : type); t++) {
            // Only some nodes have a menu, so it gets the key only when one is there.
            if (stage.menu != null) {
                stage.menu.handleKey(key, t);
            }
            stage.handler.keyEvent(stage.selected, stage.menu, key, t);
            tick(5);
        }
    }

    private void runTo(final int node) throws InterruptedException {
        // Waits up to 300 ticks for the node while a transition runs. If it never arrives, the
        // assert fails instead of the loop hanging.
        for (int t = 0; t < 300 && (stage.selected != node || stage.inTransition); t++) {
            tick(1);
        }
        assertEquals(node, stage.selected);
    }

    private void tick(final int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // Sleeping 21 ms keeps real time in step with the 21 ms given to update.
            Thread.sleep(21);
            stage.update(21);
        }
    }
}
