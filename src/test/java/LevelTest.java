import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The intro scene that Hud runs as screen 9, prepared and stepped as Hud does it. */
public class LevelTest {
    @BeforeClass
    public static void emulator() {
        Emulator.start();
    }

    /** Advances the intro by ms in 50 ms frames, as Hud's update does. */
    private static void run(Level level, int ms) {
        // Time goes in whole 50 ms frames: 4100 ms is 82 frames and 3800 ms is 76.
        for (int t = 0; t < ms; t += 50) {
            level.advance(50);
        }
    }

    /** Paints the intro and tells whether an item showed. */
    private static boolean itemShownAfter(Level level, int ms) {
        run(level, ms);
        final Image screen = Image.createImage(Platform.getWidth(), Platform.getHeight());
        level.paint(screen.getGraphics());
        final int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is masked off, so only pure red counts as an item.
            if ((pixels[i] & 0xFFFFFF) == 0xFF0000) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void itemsComeOutInTheSecondHalfOfTheSecondSubStageAlsoAfterTheSceneRestarts() throws Exception {
        final Level level = new Level(new Game());
        Game.clearProgress();
        Game.titleFont = new Font2(null, null, Font.getFont(32, 0, 8), 0, -1);
        for (int step = 0; step < 100; step++) {
            // Every loading step runs, so the intro has its fonts and art before it paints.
            level.loadStep(step);
        }
        // The art is blank, so every item is drawn as a red 8x8 square.
        final AnimatedSprite[] items = RaceScene.itemSprites;
        RaceScene.itemSprites = new AnimatedSprite[items.length];
        // One red sprite stands in every item slot.
        Arrays.fill(RaceScene.itemSprites, new AnimatedSprite(new short[] { 0, 0, 8, 8, 1, 8, 100, 255, 0, 1,
            2, 0xFF, 0x0000, 0, 0, 8, 8 }));
        try {
            // The second sub-stage runs from 4000 to 8000 ms
            assertFalse(itemShownAfter(level, 4100));
            // 3800 ms more brings the time to 7900 ms, which is in the second half (6000 to 8000
            // ms) of the second sub-stage.
            assertTrue(itemShownAfter(level, 3800));
            // 12000 ms carries the scene well past that sub-stage before it is restarted.
            run(level, 12000);
            // Scene event 0 starts the intro over from its first stage, where the level is not painted
            level.onSceneEvent(0);
            assertFalse(itemShownAfter(level, 4100));
            assertTrue(itemShownAfter(level, 3800));
        } finally {
            // The static sprites are put back so that other tests see the real ones.
            RaceScene.itemSprites = items;
        }
    }
}
