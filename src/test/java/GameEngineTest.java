import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the hub map as GameController does: loading stage 4 (the map stream of group 20 at step
 * 0, then the renderer's steps), screen 96 (mode 0), keys, and one update per tick.
 */
public class GameEngineTest {
    private Device device;
    private GameEngine engine;
    // The cursor in map pixels; the first update keeps it half a cursor (8 px) inside the map.
    private int cursorX;
    private int cursorY;

    @BeforeClass
    public static void emulator() {
        Emulator.start();
    }

    @Before
    public void menuDefaults() throws Exception {
        final Font2 font = new Font2(null, null, Font.getFont(32, 0, 8), 0, -1);
        MenuList.setDefaultFonts(font, font, font);
        MenuList.defaultUpArrow = new AnimatedSprite(ResourceLoader.loadFrames(new int[] {3080229, 3080210, -1}, false), true);
        MenuList.defaultDownArrow = new AnimatedSprite(ResourceLoader.loadFrames(new int[] {3080199, 3080204, -1}, false), true);
        MenuList.defaultLeftArrow = new AnimatedSprite(ResourceLoader.loadFrames(new int[] {3080215, 3014663, -1}, false), true);
        MenuList.defaultRightArrow = new AnimatedSprite(ResourceLoader.loadFrames(new int[] {3014685, 3014678, -1}, false), true);
        Util.init();
        device = new Device(null);
    }

    private void enterMap(final GameEngine renderer) throws Exception {
        final Font2 font = new Font2(null, null, Font.getFont(32, 0, 8), 0xFFFFFF, 0);
        engine = renderer;
        engine.attachResources(device, new TileMap(), new Font2[] {font, font, font});
        // Ten steps. The map stream (1310720 is 20 << 16) must be read at step 0, before the
        // renderer's assets for that step.
        for (int step = 0; step < 10; step++) {
            if (step == 0) {
                engine.loadState(Platform.loadData(1310720), 0);
            }
            engine.loadStateAssets(4, step);
        }
        // Mode 0 on screen 96 is the map.
        engine.setState(0, 96);
        engine.syncSound();
        assertEquals(0, engine.updateFrame(20));
        // This matches where the first update left the cursor.
        cursorX = 8;
        cursorY = 8;
    }

    /** Holds a keypad key for as long as the cursor needs to move px pixels (a quarter pixel per ms). */
    private int walk(final int key, final int px) {
        // With no distance no key is pressed, so the cursor does not move at all.
        if (px == 0) {
            return 0;
        }
        engine.setPointerKey(key, 0);
        // A quarter pixel per ms means 4 ms per pixel: 40 px is a single 160 ms update.
        final int result = engine.updateFrame(px * 4);
        // State 0 presses the key and 1 releases it, so the next walk starts with no key held.
        engine.setPointerKey(key, 1);
        return result;
    }

    private void moveTo(final int x, final int y) {
        // Horizontal first, then vertical: '6' raises x and '4' lowers it, '8' raises y and '2'
        // lowers it.
        assertEquals(0, walk(x > cursorX ? '6' : '4', Math.abs(x - cursorX)));
        assertEquals(0, walk(y > cursorY ? '8' : '2', Math.abs(y - cursorY)));
        cursorX = x;
        cursorY = y;
    }

    private int select() {
        engine.setPointerKey('5', 0);
        final int result = engine.updateFrame(20);
        engine.setPointerKey('5', 1);
        return result;
    }

    /** The middle of the 64x48 building whose point is the bottom left of file tile col, row. */
    private int selectBuilding(final int col, final int row) {
        // Tiles are 32 px wide. For col 9, row 2: x is 288 + 32 = 320 and y is 96 + 24 = 120.
        moveTo((col << 5) + 32, ((row + 1) << 5) + 24);
        return select();
    }

    /** The middle of the 24x40 avatar standing in the middle of the bottom of file tile col, row. */
    private int selectAvatar(final int col, final int row) {
        // For col 15, row 7: x is 480 + 16 = 496 and y is 256 - 20 = 236, half the 40 px height
        // up.
        moveTo((col << 5) + 16, ((row + 1) << 5) - 20);
        return select();
    }

    @Test
    public void buildingUnderTheCursorSelectedGivesItsEvent() throws Exception {
        enterMap(new GameEngine());
        assertEquals(74, selectBuilding(9, 2));
        assertEquals(73, selectBuilding(3, 2));
        assertEquals(75, selectBuilding(15, 2));
        assertEquals(79, selectBuilding(9, 14));
        // Building 4 shows only in the extended build (setting 6), building 3 only with the
        // country match that DCSoapFiesta's MCC check sets.
        assertEquals(GameController.isExtendedBuild ? 78 : 0, selectBuilding(15, 9));
        final boolean countryMatch = GameController.mccMatched;
        // The flag is static, so it is restored in the finally below.
        GameController.mccMatched = false;
        assertEquals(0, selectBuilding(3, 9));
        GameController.mccMatched = true;
        try {
            // The focus is found again when the cursor comes back onto the building.
            moveTo(40, 300);
            assertEquals(76, selectBuilding(3, 9));
        } finally {
            GameController.mccMatched = countryMatch;
        }
        // Open ground selects nothing; the back command 5 gives 80.
        moveTo(40, 300);
        assertEquals(0, select());
        // Key 5 with state 3 is the back command, not the keypad '5', which is char 53.
        engine.setPointerKey(5, 3);
        assertEquals(80, engine.updateFrame(20));
    }

    @Test
    public void anotherAvatarGives72AndThePlayersOwn77() throws Exception {
        enterMap(new GameEngine());
        // Slot 1 holds the first extra avatar of the game tables; slot 10 is the player's.
        assertEquals(72, selectAvatar(6, 5));
        assertNotNull(engine.getFocusAvatar());
        // The focus is an avatar other than the player's own profile.
        assertNotSame(device.getProfile(), engine.getFocusAvatar());
        assertEquals(77, selectAvatar(15, 7));
        assertSame(device.getProfile(), engine.getFocusAvatar());
        // The map with its labels, the player's figure, the HUD bar and the popup paints.
        final Image screen = Image.createImage(Platform.getWidth(), Platform.getHeight());
        engine.paintWorld(screen.getGraphics());
    }

    @Test
    public void extrasWhosePlacesFriendsTookGoToTheNextFreeSlots() throws Exception {
        // Three friends take slots 0 to 2, the places of the first two extras, which then go to
        // the free slots 3 and 5 (slot 4 is the third extra's); the second one stands in slot 5.
        final Field friends = Device.class.getDeclaredField("avatars");
        friends.setAccessible(true);
        // Set before enterMap, because the slots are assigned while the map loads.
        friends.set(device, new Avatar[] {Avatar.create(GameTables.extraAvatarDefs[0], GameTables.extraAvatarAwards[0]),
            Avatar.create(GameTables.extraAvatarDefs[1], GameTables.extraAvatarAwards[1]),
            Avatar.create(GameTables.extraAvatarDefs[2], GameTables.extraAvatarAwards[2])});
        enterMap(new GameEngine());
        // Col 18, row 5 is where slot 5 stands.
        assertEquals(72, selectAvatar(18, 5));
    }

    @Test
    public void leavingTheHubMenuFromItsOnlineRowPaintsTheMap() throws Exception {
        enterMap(new GameEngine());
        // Screen 25 (mode 3) on row 2 moves the focus to the player's slot with no avatar, so the
        // map on screen 96 has no label to draw for it.
        engine.setState(3, 25);
        engine.setPendingState(2);
        // One update applies the pending row before the test returns to the map.
        engine.updateFrame(20);
        engine.setState(0, 96);
        // This passes if painting does not throw while the focus slot has no avatar.
        engine.paintWorld(Image.createImage(Platform.getWidth(), Platform.getHeight()).getGraphics());
    }

    @Test
    public void stateSavedAndReadBack() throws Exception {
        enterMap(new GameEngine());
        // A player above level 0 moves from slot 10 to slot 5 (GameController command 57).
        device.getProfile().setLevel(1);
        assertFalse(engine.isModeActive());
        engine.toggleMode();
        assertTrue(engine.isModeActive());
        final ByteArrayOutputStream saved = new ByteArrayOutputStream();
        engine.saveState(new DataOutputStream(saved));
        // An int 5, big-endian, for the slot, followed by the mode flag true.
        assertArrayEquals(new byte[] {0, 0, 0, 5, 1}, saved.toByteArray());

        // Read back at the next start, before the map loads (GameController's constructor).
        final GameEngine restored = new GameEngine();
        // Restored before attachResources and loading, as GameController's constructor does it.
        restored.restoreState(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
        assertTrue(restored.isModeActive());
        final ByteArrayOutputStream again = new ByteArrayOutputStream();
        restored.saveState(new DataOutputStream(again));
        // Saving again gives the same bytes, so the round trip loses nothing.
        assertArrayEquals(saved.toByteArray(), again.toByteArray());

        // On the map the player now stands in slot 5, and slot 10 is empty.
        enterMap(restored);
        assertEquals(77, selectAvatar(18, 5));
        assertEquals(0, selectAvatar(15, 7));
    }
}
