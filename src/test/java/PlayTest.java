/*
 * Plays levels through Game's key, pointer and update calls, and builds small scenes straight from
 * the Cars pools to check popping, attaching, losing and forces. The start helper sets and starts
 * the level, then presses and releases key 53, '5', with one update, which takes phase 3 to 0.
 * Game and Cars keep static state, so each test builds a Game and clears progress first. The scene
 * helpers call initPools so that their balls take the first sprite slots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Playing a level through Game, with keys and ticks as Hud hands them over. */
public class PlayTest {
    private Game game;

    @BeforeClass
    public static void emulator() {
        Emulator.start();
    }

    @Before
    public void setUp() {
        game = new Game();
        Game.clearProgress();
    }

    private void start(int world, int level) {
        Game.level = Game.levelIndex(world, level);
        Game.stage = 0;
        game.reload();
        Game.startLevel();
        assertEquals(3, Game.phase);
        game.gameKeyEvent(53, 0);
        game.gameKeyEvent(53, 1);
        game.updateGame(20);
        assertEquals(0, Game.phase);
    }

    /**
     * Spawns a ball at pixel position x, y; a set flag 4 marks it fixed.
     */
    private static GameObject ball(int kind, int x, int y, boolean fixed) {
        GameObject o = Cars.spawnSprite(1, 100);
        o.kind = (byte) kind;
        o.setPosition(x, y);
        o.setFlag(4, fixed);
        return o;
    }

    private static void link(GameObject a, GameObject b) {
        // The link length is the two radii added together.
        Cars.spawnLink(1, a.radius + b.radius).link(a, b);
    }

    /** Anchor A holds B right above the launcher; B holds C beside it. No field force. */
    private GameObject[] hangingPair() {
        start(0, 0);
        Cars.initPools();
        // With every tile cell zeroed, the three balls become sprites 0 to 2 after initPools, so
        // the next shot lands in slot 3.
        for (int i = 0; i < Cars.tileData.length; i++) {
            Cars.tileData[i] = 0;
        }
        GameObject a = ball(7, 120, 40, true);
        GameObject b = ball(1, 120, 74, false);
        GameObject c = ball(2, 154, 74, false);
        link(a, b);
        link(b, c);
        return new GameObject[] {a, b, c};
    }

    private void shoot(int colour) {
        // Aim angle 0, then the fire key down for one 40 ms update and up. Forty updates of 40 ms,
        // 1.6 s, let the shot fly and settle.
        Game.currentColor = colour;
        Game.aimAngle = 0;
        game.gameKeyEvent(53, 0);
        game.updateGame(40);
        game.gameKeyEvent(53, 1);
        for (int t = 0; t < 40; t++) {
            game.updateGame(40);
        }
    }

    @Test
    public void matchingShotPopsItsGroupAndTheClusterItHeldFalls() {
        GameObject[] o = hangingPair();
        int shots = Game.remainingShots;
        // Colour 1 matches B, so B pops. C hangs only from B and falls with it, while the fixed
        // anchor A stays.
        shoot(1);
        assertEquals(shots - 1, Game.remainingShots);
        assertTrue(o[0].isActive());
        assertFalse(o[1].isActive());
        assertFalse(o[2].isActive());
        assertTrue(Game.score > 0);
    }

    @Test
    public void shotOfAnotherColourAttaches() {
        GameObject[] o = hangingPair();
        shoot(2);
        // Slot 3 is the shot, which stays next to B as a kind-2 ball. Its flag 2 is cleared, its
        // mode is 1, and it sits within 40 pixels of B's centre; B's mode becomes 3.
        GameObject shot = Cars.sprites[3];
        assertTrue(shot.isActive());
        assertEquals(2, shot.kind);
        assertFalse(shot.hasFlag(2));
        assertEquals(1, shot.mode);
        assertEquals(3, o[1].mode);
        assertTrue(o[1].isActive());
        assertTrue(Game.measure(shot.posX >> 16, shot.posY >> 16, o[1].posX >> 16, o[1].posY >> 16) < 40);
        assertEquals(0, Game.phase);
    }

    @Test
    public void clearedLevelEndsInPhaseFourWithItsStars() {
        hangingPair();
        shoot(1);
        // Popping the hanging pair ends the level at once. updateGame then returns 2 within 30
        // updates of 200 ms.
        assertEquals(4, Game.phase);
        int index = Game.levelIndex(0, 0);
        assertTrue(Game.scores[index][0] > 0);
        assertEquals(2, Game.getStars(0, 0, false));
        int result = 0;
        for (int t = 0; t < 30 && result == 0; t++) {
            result = game.updateGame(200);
        }
        assertEquals(2, result);
    }

    @Test
    public void runningOutOfShotsLosesTheLevelAndALife() {
        start(0, 0);
        int lives = Game.lives;
        Game.remainingShots = 1;
        // Shifted by 16, the same fixed-point shift as posX. The last shot is fired, and updates
        // run until the phase leaves 0.
        Game.aimAngle = -120 << 16;
        game.gameKeyEvent(53, 0);
        game.gameKeyEvent(53, 1);
        for (int t = 0; t < 40 && Game.phase == 0; t++) {
            game.updateGame(100);
        }
        assertEquals(2, Game.phase);
        assertEquals(lives - 1, Game.lives);
        int result = 0;
        for (int t = 0; t < 30 && result == 0; t++) {
            result = game.updateGame(200);
        }
        assertEquals(2, result);
    }

    @Test
    public void bossIsActiveInPlayAndWinsInTheEnd() {
        start(0, Game.levels[0].length - 1);
        assertTrue(Game.isBossLevel());
        int lives = Game.lives;
        boolean active = false;
        // Up to 600 updates of 200 ms, two minutes of play. The boss must be seen active at least
        // once before the level is lost.
        for (int t = 0; t < 600 && Game.phase == 0; t++) {
            game.updateGame(200);
            active |= Game.isBossActive();
        }
        assertTrue(active);
        assertEquals(2, Game.phase);
        assertEquals(lives - 1, Game.lives);
    }

    @Test
    public void softKeyPausesAndTheLevelGoesOnAfterIt() {
        start(0, 0);
        // -256 with type 3 makes updateGame return 1, while the level's phase stays 0.
        game.gameKeyEvent(-256, 3);
        assertEquals(1, game.updateGame(20));
        assertEquals(0, Game.phase);
    }

    @Test
    public void pointerAimsAndShoots() {
        start(0, 0);
        int shots = Game.remainingShots;
        // Aims at a point 100 pixels right of and 100 above the cursor, turned into screen
        // coordinates by subtracting the camera offset. Type 0 aims and type 1 fires.
        Game.gamePointerEvent(Game.cursorX(false, false) + 100 - RaceScene.cameraScreenX,
                Game.cursorY(false, false) - 100 - RaceScene.cameraScreenY, 0);
        assertTrue(Game.aimAngle > 0);
        Game.gamePointerEvent(0, 0, 1);
        assertEquals(shots - 1, Game.remainingShots);
    }

    @Test
    public void ropesOfOneSegmentAndBeyondTheLinkPoolAreBuilt() {
        start(0, 0);
        Cars.initPools();
        Cars.spawnRope(20, 190, 110, 190, 1, false);
        assertEquals(1, Cars.spriteCount);
        assertTrue(Cars.sprites[0].hasFlag(4));
        // Starting from 98 links, a four-segment rope still adds its four balls, and linkCount
        // ends at 100.
        Cars.linkCount = 98;
        Cars.spawnRope(20, 100, 110, 100, 4, false);
        assertEquals(5, Cars.spriteCount);
        assertEquals(100, Cars.linkCount);
    }

    @Test
    public void pushesFollowEachBodysOwnModeAndRepelNeighboursAway() {
        start(0, 0);
        Cars.initPools();
        GameObject flying = ball(1, 100, 100, false);
        flying.setFlag(2, true);
        GameObject held = ball(2, 120, 100, false);
        held.mode = 1;
        Game.bounceHigh = 64;
        Game.bounceLow = 0;
        // The collision moves the flying ball further left than it moves the held ball right.
        assertTrue(flying.collidesWith(held, 0, 0));
        assertTrue(100 - (flying.posX >> 16) > (held.posX >> 16) - 120);
        GameObject pusher = ball(3, 100, 200, false);
        GameObject neighbour = ball(3, 130, 200, false);
        // forceScale is static and is set back to 0 right after the call. The neighbour at x 130
        // is pushed toward larger x, away from the pusher at 100.
        Cars.forceScale = 16;
        Cars.repelNeighbors(pusher);
        Cars.forceScale = 0;
        assertTrue(neighbour.forceX > 0);
    }
}
