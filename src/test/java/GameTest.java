/*
 * Exercises Game's static progress, results map and arithmetic, calling its entry points in the
 * order a level is played: reload, startLevel and endLevel, then startResults with the results key
 * and update calls. Game keeps progress in static fields that every test shares. Each test
 * therefore builds a Game and clears progress before using it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Progress, the world map and the maths of Game, as Hud and RaceScene use them. */
public class GameTest {
    private Game game;

    @BeforeClass
    public static void emulator() {
        // Started once for the class, before any Game is constructed.
        Emulator.start();
    }

    @Before
    public void setUp() {
        game = new Game();
        // Cleared after the constructor, since constructing a Game reads saved progress back, as
        // progressIsSavedAndReadBack shows. Phase is then pinned to 5 so no test inherits the
        // previous one's phase.
        Game.clearProgress();
        Game.phase = 5;
    }

    @Test
    public void newGameStartsWithItsLives() {
        Game.lives = 1;
        Game.level = 5;
        Game.newGame();
        assertEquals(3, Game.lives);
        assertEquals(0, Game.level);
        assertEquals(0, Game.world);
    }

    @Test
    public void completedLevelStoresScoreAndStarsAndUnlocksTheNext() {
        assertTrue(Game.isLocked(0, 1));
        Game.level = Game.levelIndex(0, 0);
        game.reload();
        Game.startLevel();
        Game.endLevel(true);
        assertEquals(4, Game.phase);
        assertTrue(Game.scores[Game.levelIndex(0, 0)][0] > 0);
        assertEquals(2, Game.getStars(0, 0, false));
        assertFalse(Game.isLocked(0, 1));
        Game.startResults();
        assertEquals(2, Game.mapState);
        assertEquals(1, Game.unlockedCount);
        // 53 is the char code of '5'. Thirty updates of 200 ms make six seconds, after which the
        // map is back in state 1 and the count includes the new level.
        game.resultsKeyEvent(53, 0);
        for (int t = 0; t < 30; t++) {
            game.updateResults(200);
        }
        assertEquals(1, Game.mapState);
        assertEquals(2, Game.unlockedCount);
    }

    @Test
    public void lockedLevelCannotBeChosen() {
        game.reload();
        Game.startResults();
        Game.world = 0;
        Game.selectedLevel = 0;
        // 54 and 52 are '6' and '4'. The selection moves to level 1, which is still locked, so
        // choosing it returns 0. It then moves back to level 0, whose choice returns 2 and sets
        // Game.level.
        game.resultsKeyEvent(54, 0);
        assertEquals(1, Game.selectedLevel);
        game.resultsKeyEvent(53, 0);
        assertEquals(0, game.updateResults(20));
        game.resultsKeyEvent(52, 0);
        game.resultsKeyEvent(53, 0);
        assertEquals(2, game.updateResults(20));
        assertEquals(Game.levelIndex(0, 0), Game.level);
    }

    @Test
    public void worldIsCompleteWhenItsLevelsAre() {
        assertFalse(Game.isWorldComplete(0));
        assertTrue(Game.isLocked(1, 0));
        // Incompleteness is checked before each score is written, so the world turns complete only
        // with its last level, and only world 1's first level opens.
        for (int l = 0; l < Game.levels[0].length; l++) {
            assertFalse(Game.isWorldComplete(0));
            Game.scores[Game.levelIndex(0, l)][0] = 10;
        }
        assertTrue(Game.isWorldComplete(0));
        assertFalse(Game.isLocked(1, 0));
        assertTrue(Game.isLocked(1, 1));
    }

    @Test
    public void progressIsSavedAndReadBack() {
        Game.scores[Game.levelIndex(0, 2)][0] = 480;
        Game.scores[Game.levelIndex(0, 2)][1] = 2;
        Game.setFlag(1024);
        Game.lives = 2;
        Game.saveProgress();
        Game.clearProgress();
        assertFalse(Game.hasFlag(1024));
        new Game();
        assertEquals(480, Game.scores[Game.levelIndex(0, 2)][0]);
        assertEquals(2, Game.getStars(0, 2, true));
        assertTrue(Game.hasFlag(1024));
        assertEquals(2, Game.lives);
    }

    @Test
    public void sinCosAndRandomIntKeepTheirRanges() {
        assertEquals(0, Game.sin(0));
        // Angles run 512 to a full turn, so 128 is a quarter turn. Results use 4096 as one, and
        // cos(-256), half a turn back, is -4096.
        assertEquals(4096, Game.sin(128));
        assertEquals(-4096, Game.sin(-128));
        assertEquals(4096, Game.sin(128 + 512 * 1000));
        assertEquals(4096, Game.cos(0));
        assertEquals(-4096, Game.cos(-256));
        assertEquals(Game.sin(-200), -Game.sin(200));
        int[] angles = {Integer.MIN_VALUE, -1, -513, 511, 512, 100000, Integer.MAX_VALUE};
        for (int i = 0; i < angles.length; i++) {
            assertTrue(Math.abs(Game.sin(angles[i])) <= 4096);
            assertTrue(Math.abs(Game.cos(angles[i])) <= 4096);
        }
        int[] bounds = {1, 6, 350, Integer.MAX_VALUE};
        for (int k = 0; k < 1000; k++) {
            for (int i = 0; i < bounds.length; i++) {
                int r = Game.randomInt(bounds[i]);
                assertTrue(r >= 0 && r < bounds[i]);
            }
            assertTrue(Game.random() >= 0);
        }
        // Bounds of zero or below give 0.
        assertEquals(0, Game.randomInt(0));
        assertEquals(0, Game.randomInt(-5));
        assertEquals(50, Game.length(30, 40));
        // 196608 × 32768 >> 16 is 98304, which is 3 << 15.
        assertEquals(3 << 15, Game.scale(3 << 16, 32768, 16, 65535));
    }
}
