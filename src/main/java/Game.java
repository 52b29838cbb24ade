/*
 * Holds the whole game as static state that the screens read and write, and runs a level and the
 * world map over it. The constructor parses levels.txt into the layouts and level tables before
 * restoring saved progress into scores, and setDisplay then fetches the fonts and texts.
 * prepareGame is called in steps up to 90 to load a world's graphics and start a level. updateGame
 * then runs the phase machine, advancing physics in fixed 25 ms ticks through step, moveShot, hit,
 * pop and checkEnd until endLevel records the result and saves. startResults, updateResults and
 * the results input handlers drive the map until chooseLevel sets level and stage for the next
 * prepareGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The ball game: progress, the world map, and the rules and physics loop of a level. Positions of
 * bodies are 16.16 fixed point; angles live on a 512-step circle.
 */
public final class Game {

    // ------------------------------------------------------------------ state the screens read

    public static RaceScene effects;
    public static AnimatedSprite primarySprite;
    public static AnimatedSprite secondarySprite;
    public static Font2 titleFont;
    public static Font2 menuFont;
    public static String[][] texts;

    public static int screenWidth;
    public static int screenHeight;
    public static int playTime;
    public static int frameCounter;
    public static boolean needsRepaint;
    public static boolean loadingTips = true;

    // in-level phase: -1 none, 0 play, 1 paused, 2 lost, 3 intro, 4 won, 5 on the map
    public static int phase = 5;
    public static int inputState;
    public static boolean challengeMode;
    public static boolean bonusUnlocked;
    public static int flags;

    // progress
    public static int[][][] levels;
    /**
     * Index into levels of the world shown on the map and played in a level; prepareGame compares
     * it with loadedWorld so a world's graphics are loaded only once.
     */
    public static int world;
    public static int loadedWorld = -1;
    public static int selectedLevel;
    public static int stage;
    /**
     * Flat level index across all worlds, as built by levelIndex; selectLevel turns it back into
     * world and selectedLevel.
     */
    public static int level;
    public static int loadedLevel = -1;
    /**
     * One row per level in flat order: [0] is the best score and stays 0 until the level is won,
     * which isLocked and isWorldComplete rely on; [1] is the best star count.
     */
    public static int[][] scores;
    public static int unlockedCount;
    public static int lives = 3;
    public static int score;

    // world map
    public static int mapState;
    public static int mapTimer;
    public static int outroTimer;
    /**
     * Map scroll position in 16.16 fixed point, eased toward selectedLevel << 16 by updateResults.
     */
    public static int mapScroll;
    public static Panel[] levelPreviews;
    public static int previewWidth;
    public static int previewHeight;
    /**
     * Popup size in thousandths: it grows toward 1000 while the popup is open and shrinks to 0
     * after it closes.
     */
    public static int popupScale;
    public static int popupWidth;
    public static int popupHeight;
    public static Panel popupContent;

    // level
    public static int levelType;
    public static int viewMode;
    public static int levelWidth;
    public static int levelHeight;
    /**
     * Goal objects of the stage; checkEnd wins a non-boss level once none of them is active.
     */
    public static GameObject[] path;
    public static int pathLength;
    public static int endTimer;
    public static int remainingShots;
    public static String completeText;
    public static String[] messages;
    public static String[] hintLines;
    public static boolean showHint;
    public static GameObject lead;
    public static boolean finishLatched;
    public static boolean crashLatched;
    public static int bounceHigh;
    public static int bounceLow;

    // aim and shot
    public static int aimAngle;
    public static int currentColor;
    public static int nextColor;
    public static boolean hideCursor;
    public static int cursorStyle;
    public static int previousStyle;
    public static int switchTimer;
    public static int hitTimer;
    public static boolean charged;
    public static int chargeTimer;
    /**
     * Thirty shot trails of seven ints each: [0] in use, [1..2] start, [3..4] end, [5]
     * milliseconds left and [6] the starting duration.
     */
    public static int[] trails = new int[210];
    public static int pointerX;
    public static int pointerY;

    // tools
    public static int activeTool = -1;
    public static int activeToolLevel;
    public static int heldTool = -1;
    public static int heldToolLevel;
    public static int toolTimer;
    public static int toolMode;
    public static int[] beamPoints = new int[12];
    public static GameObject selectedObject;
    public static GameObject[] selection = new GameObject[4];
    public static int selectedCount;
    public static GameObject draggedObject;

    // boss
    public static boolean bossAlert;
    public static int bossMood;
    public static int bossTimer;
    public static int bossStage;
    public static int bossEntryTimer;
    public static int bossBobPhase;
    public static int bossBobSpeed;

    // toast
    public static int toastState;
    public static int toastTimer;
    public static String toastText;
    /**
     * -1 means the toast width has not been measured for the current toastText.
     */
    public static int toastWidth = -1;
    public static int toastX;

    public int pendingInput;
    public Level miniGame;

    private static final int LIVES = 3;
    /**
     * Length of one physics step in milliseconds; updateGame runs step once per full TICK of
     * accumulated time.
     */
    private static final int TICK = 25;
    /**
     * Seven pixels per tick in 16.16 fixed point.
     */
    private static final int SHOT_SPEED = 7 << 16;
    private static final String RECORD = "progress";

    /**
     * Sine table over a 512-step circle, scaled so that 4096 stands for 1.0.
     */
    private static final int[] SINES = new int[512];
    private static final Random RANDOM = new Random();

    /**
     * Lines of each stage, indexed by the stage numbers stored in levels[world][level].
     */
    private static String[][] layouts;
    /**
     * Game speed in 1/1024ths: updateGame multiplies dt by it and shifts right by 10, so 1024 is
     * normal speed and 512 half speed.
     */
    private static int timeScale = 1024;
    /**
     * Milliseconds carried over between frames that have not yet made up a whole TICK.
     */
    private static int tickTime;
    /**
     * Shots fired in this level; endLevel sets stars from remainingShots against remainingShots
     * plus shots.
     */
    private static int shots;
    /**
     * Number of boss alerts the player may sit through; updateBoss ends the level as lost when
     * bossWins reaches it.
     */
    private static int bossLimit;
    private static int bossWins;
    private static int bossCycle;
    /**
     * While positive, shoot does not use up remainingShots; pop sets it to 5000 ms after a group
     * of five or more.
     */
    private static int frenzyTimer;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean fireHeld;
    private static boolean softKeyPressed;
    private static boolean levelChosen;
    private static boolean lastWon;
    private static boolean unlockShown;
    private static boolean popupOpen;
    /**
     * The ball in flight, or null once it has stuck, popped or left the field.
     */
    private static GameObject shot;

    private Hud handler;
    private static GameController display;

    static {
        // Entry a holds sin(a * 2pi / 512) * 4096 rounded to nearest, so a = 128 gives 4096 and a
        // = 384 gives -4096.
        for (int a = 0; a < 512; a++) {
            SINES[a] = (int) Math.floor(Math.sin(a * Math.PI / 256) * 4096 + 0.5);
        }
    }

    public Game() {
        effects = new RaceScene();
        // loadLevels must run first because it sizes scores, which restoreProgress fills from the
        // saved record.
        loadLevels();
        restoreProgress();
    }

    public final void setHandler(Hud hud) {
        handler = hud;
    }

    public final void setDisplay(GameController controller) {
        display = controller;
        // The controller's fonts are taken as menu font at index 0 and title font at index 1
        // before loadCommon loads texts.
        menuFont = controller.getFonts()[0];
        titleFont = controller.getFonts()[1];
        loadCommon();
    }

    // ------------------------------------------------------------------ maths

    public static int sin(int a) {
        // Masking with 511 wraps any angle, negative ones included, onto the table: sin(-1) reads
        // entry 511.
        return SINES[a & 511];
    }

    public static int cos(int a) {
        // Cosine is sine a quarter turn ahead, 128 of the 512 steps.
        return SINES[(a + 128) & 511];
    }

    public static int random() {
        // Clearing the sign bit keeps the result non-negative, so randomInt's remainder lies in
        // 0..n-1; n of zero or less gives 0.
        return RANDOM.nextInt() & 0x7fffffff;
    }

    public static int randomInt(int n) {
        return n > 0 ? random() % n : 0;
    }

    public static int length(int dx, int dy) {
        // Squares are summed as longs so large pixel or fixed-point deltas do not overflow int.
        long sq = (long) dx * dx + (long) dy * dy;
        long r = (long) Math.sqrt(sq);
        // The double square root is only an estimate; these two loops step it to the exact integer
        // floor, so (3, 4) gives 5 and (1, 1) gives 1.
        while (r * r > sq) {
            r--;
        }
        while ((r + 1) * (r + 1) <= sq) {
            r++;
        }
        return (int) r;
    }

    public static int measure(int x1, int y1, int x2, int y2) {
        return length(x2 - x1, y2 - y1);
    }

    public static int scale(int v, int f, int shift, int mask) {
        // Computes v * f >> shift without the intermediate overflowing, by multiplying the whole
        // part and the masked fractional part separately: with shift 12 and mask 4095, v = 6144
        // and f = 100 give 1 * 100 + (2048 * 100 >> 12) = 150, which is 6144 * 100 / 4096.
        return (v >> shift) * f + (int) (((long) (v & mask) * f) >> shift);
    }

    // ------------------------------------------------------------------ texts

    static String[] lines(String text) {
        // Splits on a real newline or on the two characters backslash and n, so "a\\nb" gives "a"
        // and "b"; an empty text gives one empty line and a trailing break gives a trailing empty
        // line.
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                parts.addElement(text.substring(start, i));
                start = i + 1;
            } else if (text.charAt(i) == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
                parts.addElement(text.substring(start, i));
                start = i + 2;
                i++;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    private static String text(int id, String a, String b) {
        // Fills the two placeholders of a platform text with a and b.
        return Platform.format(Platform.getText(id), new String[]{a, b});
    }

    private static void loadTexts() {
        texts = new String[8][];
        texts[0] = lines(Platform.getText(917504));
        texts[1] = lines(Platform.getText(917505));
        // Slot 2 holds no lines.
        texts[2] = new String[0];
        texts[3] = lines(Platform.getText(917507));
        // Texts for slots 4 to 7, one per world slot.
        int[] worldTexts = {917508, 917509, 917515, 917516};
        for (int w = 0; w < 4; w++) {
            texts[4 + w] = lines(Platform.getText(worldTexts[w]));
        }
        messages = new String[5];
        for (int i = 0; i < 5; i++) {
            messages[i] = Platform.getText(917534 + i);
        }
        hintLines = lines(Platform.getText(917530));
    }

    // ------------------------------------------------------------------ progress

    private static void loadLevels() {
        Vector worlds = new Vector();
        Vector stages = new Vector();
        // Stays null until the first stage line, so lines before it are only read for world and
        // level markers.
        Vector lines = null;
        try {
            String[] all = lines(new String(Platform.readStream(Game.class.getResourceAsStream("/levels.txt")), "UTF-8"));
            for (int i = 0; i < all.length; i++) {
                String line = all[i].trim();
                // A world line opens a world, a level line opens a level in the last world, and a
                // stage line opens a stage whose global index is stored in the last level.
                if (line.startsWith("world")) {
                    worlds.addElement(new Vector());
                } else if (line.startsWith("level")) {
                    ((Vector) worlds.lastElement()).addElement(new Vector());
                } else if (line.startsWith("stage")) {
                    lines = new Vector();
                    ((Vector) ((Vector) worlds.lastElement()).lastElement()).addElement(new Integer(stages.size()));
                    stages.addElement(lines);
                }
                if (lines != null && line.length() > 0 && !line.startsWith("#")) {
                    lines.addElement(line);
                }
            }
        } catch (IOException e) {
        }
        // Copies the collected stage vectors into plain arrays; after an IOException, whatever was
        // parsed so far is kept.
        layouts = new String[stages.size()][];
        for (int i = 0; i < layouts.length; i++) {
            Vector v = (Vector) stages.elementAt(i);
            layouts[i] = new String[v.size()];
            v.copyInto(layouts[i]);
        }
        // levels[w][l][s] becomes the layouts index of stage s, and count tallies all levels so
        // scores has one row per level.
        levels = new int[worlds.size()][][];
        int count = 0;
        for (int w = 0; w < levels.length; w++) {
            Vector ls = (Vector) worlds.elementAt(w);
            levels[w] = new int[ls.size()][];
            for (int l = 0; l < levels[w].length; l++) {
                Vector ss = (Vector) ls.elementAt(l);
                levels[w][l] = new int[ss.size()];
                for (int s = 0; s < ss.size(); s++) {
                    levels[w][l][s] = ((Integer) ss.elementAt(s)).intValue();
                }
                count++;
            }
        }
        scores = new int[count][2];
    }

    public static int levelIndex(int w, int l) {
        // Adds the level counts of all earlier worlds: with worlds of 5 and 4 levels, (1, 2) gives
        // 7.
        int index = l;
        for (int i = 0; i < w; i++) {
            index += levels[i].length;
        }
        return index;
    }

    private static void selectLevel(int index) {
        // Negative indices, such as the -1 set by resetState, fall back to the first level.
        if (index < 0) {
            index = 0;
        }
        world = 0;
        // Walks worlds while the index lies beyond the current one but never past the last world;
        // with worlds of 5 and 4 levels, 7 gives world 1, level 2, and 12 stops in world 1 at 7
        // and is clamped to level 3.
        while (world < levels.length - 1 && index >= levels[world].length) {
            index -= levels[world++].length;
        }
        selectedLevel = Math.min(index, levels[world].length - 1);
    }

    public static int getStars(int w, int l, boolean best) {
        return scores[levelIndex(w, l)][1];
    }

    public static boolean isLocked(int w, int l) {
        // A level is locked while the previous world has an unwon level, or while the previous
        // level in its own world is unwon; level 0 of world 0 is never locked.
        if (w > 0 && !isWorldComplete(w - 1)) {
            return true;
        }
        return l > 0 && scores[levelIndex(w, l - 1)][0] == 0;
    }

    public static boolean isWorldComplete(int w) {
        // A world with no levels counts as complete.
        for (int l = 0; l < levels[w].length; l++) {
            if (scores[levelIndex(w, l)][0] == 0) {
                return false;
            }
        }
        return true;
    }

    private static int countUnlocked(int w) {
        int count = 0;
        // Counts unlocked levels from the start of the world and stops at the first locked one.
        while (count < levels[w].length && !isLocked(w, count)) {
            count++;
        }
        return count;
    }

    public static int getProgress(int index) {
        int count = 0;
        // Counts won levels among flat indices 0 to index, bounded by the table size.
        for (int i = 0; i <= index && i < scores.length; i++) {
            if (scores[i][0] > 0) {
                count++;
            }
        }
        return count;
    }

    public static void setFlag(int f) {
        flags |= f;
    }

    public static boolean hasFlag(int f) {
        return (flags & f) != 0;
    }

    public static void newGame() {
        lives = LIVES;
        level = 0;
        stage = 0;
        selectLevel(0);
        // Saves at once so the record holds the refilled lives and first level; scores are kept.
        saveProgress();
    }

    public static void clearProgress() {
        // Resets scores, flags, bonus, lives and level in memory without saving them.
        for (int i = 0; i < scores.length; i++) {
            scores[i][0] = 0;
            scores[i][1] = 0;
        }
        flags = 0;
        bonusUnlocked = false;
        lives = LIVES;
        level = 0;
        selectLevel(0);
    }

    static byte[] writeProgress() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Record layout, big-endian: int flags, boolean bonus, byte lives, short level, short
            // level count, then for each level an int score and a byte star count.
            out.writeInt(flags);
            out.writeBoolean(bonusUnlocked);
            out.writeByte(lives);
            out.writeShort(level);
            out.writeShort(scores.length);
            for (int i = 0; i < scores.length; i++) {
                out.writeInt(scores[i][0]);
                out.writeByte(scores[i][1]);
            }
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    static void readProgress(byte[] data) {
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            flags = in.readInt();
            bonusUnlocked = in.readBoolean();
            lives = in.readByte();
            level = in.readShort();
            // Only as many rows as both the record and the current table hold are read, so a
            // shorter record leaves later rows untouched.
            int count = Math.min(in.readShort(), scores.length);
            for (int i = 0; i < count; i++) {
                scores[i][0] = in.readInt();
                scores[i][1] = in.readByte();
            }
            // Reached only when the whole record was read; a truncated record throws EOFException,
            // which is caught after the fields read so far have been set.
            selectLevel(level);
        } catch (IOException e) {
        }
    }

    public static void saveProgress() {
        Platform.saveRecord(RECORD, writeProgress(), 0);
    }

    private static void restoreProgress() {
        readProgress(Platform.loadRecord(RECORD));
    }

    public static void grantAward(int id) {
        // Does nothing until setDisplay has supplied a controller.
        if (display != null) {
            display.awardAchievement(id);
        }
    }

    public static int getMusicId() {
        // One music id per world, counted up from a base id.
        return 983041 + world;
    }

    public static void setMusic(int id) {
        // Zero or a negative id stops the music instead of playing.
        if (id <= 0) {
            Platform.stopMusic();
        } else {
            Platform.playSound(id, -1);
        }
    }

    public static void setTimeScale(int value) {
        timeScale = value;
    }

    public static void endChallenge() {
        challengeMode = false;
    }

    public static void clearSelection() {
        selectedObject = null;
        selectedCount = 0;
        draggedObject = null;
    }

    // ------------------------------------------------------------------ the game screen

    public final void prepareGame(int step) {
        // Step 0 loads shared resources, turns a level of -1 into 0, and drops the sprites of
        // another world before the world's graphics are loaded.
        if (step == 0) {
            loadCommon();
            level = Math.max(0, level);
            selectLevel(level);
            if (loadedWorld != world) {
                RaceScene.releaseSprites();
            }
        }
        // Each tenth step up to 90 loads one slice of the world's graphics, skipped when this
        // world is already fully loaded; step 90 marks it loaded.
        if (step % 10 == 0 && step <= 90 && (loadedWorld != world || !RaceScene.loaded)) {
            RaceScene.loadLevel(step);
            if (step == 90) {
                loadedWorld = world;
            }
        }
        if (step == 90) {
            // A paused game of the same level is resumed as it stands; otherwise the score is
            // reset, lives are refilled if none are left, and the level starts over.
            if (phase != 1 || loadedLevel != level) {
                resetScore();
                if (lives <= 0) {
                    lives = LIVES;
                }
                reload();
                startLevel();
            }
            loadedLevel = level;
        }
    }

    private static void loadCommon() {
        // Texts are reloaded on every call, but sprite and track setup runs only once, while the
        // menu sprite is still null.
        screenWidth = Platform.getWidth();
        screenHeight = Platform.getHeight();
        loadTexts();
        if (RaceScene.menuSprite == null) {
            RaceScene.initScreen();
            RaceScene.loadExtraSprites();
            RaceScene.loadHudSprites(10);
            RaceScene.loadHudSprites(30);
            RaceScene.loadHudSprites(50);
            RaceScene.initTrack();
        }
    }

    public static void startGame() {
        releaseKeys();
        // Only a paused level resumes; other phases are left as they are.
        if (phase == 1) {
            phase = 0;
        }
    }

    private static void releaseKeys() {
        // Drops held keys so a key pressed before a pause does not keep turning or charging the
        // aim.
        softKeyPressed = false;
        leftHeld = rightHeld = fireHeld = false;
    }

    public static void pause() {
        if (phase == 0) {
            phase = 1;
        }
        releaseKeys();
    }

    public static void resetScore() {
        score = 0;
        shots = 0;
    }

    public static void resetTimers() {
        playTime = 0;
        endTimer = 0;
        tickTime = 0;
        hitTimer = 0;
        chargeTimer = 0;
        frenzyTimer = 0;
        bossTimer = 0;
        bossCycle = 0;
        bossEntryTimer = 0;
        toastState = 0;
        RaceScene.progress = 0;
    }

    public final void reload() {
        selectLevel(level);
        effects.reset();
    }

    public static void startLevel() {
        selectLevel(level);
        // Phase 3 is the intro; the camera is centred on the level, with cameraX and cameraY in
        // 16.16 fixed point.
        phase = 3;
        popupScale = 0;
        resetTimers();
        effects.resetTimers();
        RaceScene.countdownTicks = 2000;
        effects.setBounds(0, 0, levelWidth, levelHeight);
        effects.setCameraSpeed(400);
        effects.setTarget(levelWidth >> 1, levelHeight >> 1);
        RaceScene.cameraX = (levelWidth >> 1) << 16;
        RaceScene.cameraY = (levelHeight >> 1) << 16;
        effects.resetView();
        effects.setDesired(240, 280);
    }

    public static boolean isBossLevel() {
        return levelType == 8 || levelType == 9 || levelType == 10 || levelType == 12;
    }

    public static boolean hasBackdrop() {
        return RaceScene.loaded;
    }

    /** Builds the current stage of the current level from its layout. */
    public static void resetLevel() {
        // The stage index is clamped to the level's last stage, and layout[0] is the stage line
        // itself.
        String[] layout = layouts[levels[world][selectedLevel][Math.min(stage, levels[world][selectedLevel].length - 1)]];
        Cars.initPools();
        // Header numbers: level type, view mode, shots, width, height, a fill value for the tile
        // map and an optional boss limit.
        int[] head = numbers(layout[0]);
        levelType = head[0];
        viewMode = head[1];
        remainingShots = head[2];
        levelWidth = head[3];
        levelHeight = head[4];
        // One tile per 16 pixels plus one, so a width of 240 gives 16 columns.
        Cars.mapWidth = (levelWidth >> 4) + 1;
        Cars.mapHeight = (levelHeight >> 4) + 1;
        // Two ints per tile; only the odd slots are set to the header's fill value.
        Cars.tileData = new int[Cars.mapWidth * Cars.mapHeight << 1];
        for (int i = 1; i < Cars.tileData.length; i += 2) {
            Cars.tileData[i] = head[5];
        }
        Cars.gravityX = 0;
        Cars.gravityY = 20;
        bossLimit = head.length > 6 ? head[6] : 0;
        path = null;
        pathLength = 0;
        // Twelve cells per row, room for ten rows of balls.
        GameObject[] grid = new GameObject[120];
        int row = 0;
        for (int i = 1; i < layout.length; i++) {
            String line = layout[i];
            if (line.startsWith("row")) {
                buildRow(line.substring(3).trim(), row++, grid);
            } else if (line.startsWith("rope")) {
                int[] r = numbers(line);
                Cars.spawnRope(r[0], r[1], r[2], r[3], r[4], false);
            } else if (line.startsWith("path")) {
                int[] p = numbers(line);
                path = new GameObject[Math.max(p.length, 8)];
                for (int k = 0; k < p.length; k++) {
                    path[k] = Cars.sprites[p[k]];
                }
                pathLength = p.length;
            }
        }
        // Boss levels replace any path from the layout with the boss and its parts.
        if (isBossLevel()) {
            buildBoss();
        }
        // Colours are picked only after the grid is built so that pickColor sees the balls in
        // play.
        currentColor = pickColor();
        nextColor = pickColor();
        aimAngle = 0;
        shot = null;
        lead = null;
        finishLatched = crashLatched = false;
        bounceHigh = 0;
        bounceLow = 0;
        activeTool = heldTool = -1;
        selectedObject = null;
        selectedCount = 0;
        draggedObject = null;
        charged = false;
        hideCursor = false;
        showHint = true;
        bossAlert = false;
        bossMood = 0;
        bossStage = 0;
        bossWins = 0;
        bossBobSpeed = 16;
        for (int i = 0; i < trails.length; i++) {
            trails[i] = 0;
        }
        // One of three completion texts, chosen by level type.
        completeText = Platform.getText(isBossLevel() ? 917533 : (levelType == 0 || levelType == 2 || levelType == 6) ? 917532 : 917531);
    }

    private static int[] numbers(String line) {
        Vector v = new Vector();
        int i = 0;
        while (i < line.length()) {
            // Skips to the next digit or minus sign, so "rope 3 -4 10" gives 3, -4 and 10.
            while (i < line.length() && line.charAt(i) != '-' && (line.charAt(i) < '0' || line.charAt(i) > '9')) {
                i++;
            }
            int start = i;
            i++;
            while (i < line.length() && line.charAt(i) >= '0' && line.charAt(i) <= '9') {
                i++;
            }
            // Text after the last number leaves start at the end of the line and adds nothing.
            if (start < line.length()) {
                v.addElement(new Integer(Integer.parseInt(line.substring(start, Math.min(i, line.length())))));
            }
        }
        int[] result = new int[v.size()];
        for (int k = 0; k < result.length; k++) {
            result[k] = ((Integer) v.elementAt(k)).intValue();
        }
        return result;
    }

    /** One row of the hex grid: '.' empty, 1-6 colours, 7 a fixed anchor, c a crate. */
    private static void buildRow(String cells, int row, GameObject[] grid) {
        // Cells are 34 pixels apart and odd rows are shifted 17 right, so the row is centred over
        // its full width: levelWidth 240 with 7 cells gives (240 - 204 - 17) >> 1 = 9.
        int left = (levelWidth - (cells.length() - 1) * 34 - 17) >> 1;
        for (int col = 0; col < cells.length(); col++) {
            char c = cells.charAt(col);
            if (c == '.') {
                continue;
            }
            GameObject ball = Cars.spawnSprite(1, 100);
            // Rows are 30 pixels apart from y = 40.
            ball.setPosition(left + col * 34 + ((row & 1) != 0 ? 17 : 0), 40 + row * 30);
            if (c == 'c') {
                ball.kind = 12;
                ball.itemIndex = 4;
            } else {
                // Digits map straight to kinds 1 to 7; '7' is also flagged fixed.
                ball.kind = (byte) (c - '0');
            }
            if (c == '7') {
                ball.setFlag(4, true);
            }
            ball.phase = col;
            ball.seed = Cars.spriteCount;
            grid[row * 12 + col] = ball;
            // Each ball is linked to its two neighbours in the row above: columns col and col + 1
            // for odd rows, col - 1 and col for even rows; the valid flags drop a neighbour
            // outside columns 0 to 11, such as the left one of column 0 on an even row.
            if (row > 0) {
                int up = (row & 1) != 0 ? col : col - 1;
                link(grid[(row - 1) * 12 + up], ball, up >= 0);
                link(grid[(row - 1) * 12 + up + 1], ball, up + 1 < 12);
            }
        }
    }

    private static void link(GameObject a, GameObject b, boolean valid) {
        if (valid && a != null) {
            // The rest length is the sum of both radii, so the link holds the balls just touching;
            // a full link pool leaves them unlinked.
            Contact c = Cars.spawnLink(1, a.radius + b.radius);
            if (c != null) {
                c.link(a, b);
            }
        }
    }

    private static void buildBoss() {
        // The boss is fixed at the top centre and becomes path[0]; type 9 adds five more fixed
        // parts 20 pixels apart to its left.
        GameObject boss = Cars.spawnSprite(2, 100);
        boss.setPosition(levelWidth >> 1, 24);
        boss.setFlag(4, true);
        boss.setFlag(32, false);
        boss.type = 2;
        boss.radius = 40;
        path = new GameObject[8];
        path[0] = boss;
        pathLength = 1;
        if (levelType == 9) {
            for (int k = 1; k < 6; k++) {
                GameObject part = Cars.spawnSprite(2, 100);
                part.setPosition((levelWidth >> 1) - k * 20, 24);
                part.setFlag(4, true);
                part.setFlag(32, false);
                part.type = 2;
                path[pathLength++] = part;
            }
        }
    }

    private static int pickColor() {
        // Gathers the colours of active board balls, 1 to 6, skipping flag 2; past seven the slots
        // are overwritten in turn, so only the last seven seen are kept.
        int[] present = new int[7];
        int count = 0;
        for (int i = 0; i < Cars.spriteCount; i++) {
            GameObject o = Cars.sprites[i];
            if (o.isActive() && o.kind >= 1 && o.kind <= 6 && !o.hasFlag(2)) {
                present[count++ % 7] = o.kind;
            }
        }
        // Colours with more balls are more likely; with no balls left, any of the six colours may
        // come.
        return count == 0 ? 1 + randomInt(6) : present[randomInt(Math.min(count, 7))];
    }

    /**
     * Returns 0 to stay, 1 after a soft key, and 2 once a lost or finished level should leave for
     * the results.
     */
    public final int updateGame(int dt) {
        // With timeScale 512, a frame of 40 ms counts as 20.
        dt = dt * timeScale >> 10;
        frameCounter++;
        if (softKeyPressed) {
            softKeyPressed = false;
            releaseKeys();
            return 1;
        }
        // Paused, map and no-level phases only count frames.
        if (phase == 1 || phase == 5 || phase == -1) {
            return 0;
        }
        playTime += dt;
        if (RaceScene.loaded) {
            effects.advance(dt);
        }
        switch (phase) {
            case 3:
                if (isBossLevel()) {
                    bossEntryTimer += dt;
                    bossStage = 1;
                }
                // The intro lasts 3000 ms of play time; skipping it sets playTime to 3000.
                if (playTime >= 3000) {
                    phase = 0;
                }
                return 0;
            case 0:
                RaceScene.countdownTicks = Math.max(0, RaceScene.countdownTicks - dt);
                updateAim(dt);
                updateBoss(dt);
                // Runs as many whole ticks as time allows and stops as soon as a tick changes the
                // phase: dt 60 with nothing carried gives two steps and carries 10.
                for (tickTime += dt; tickTime >= TICK && phase == 0; tickTime -= TICK) {
                    step();
                }
                checkEnd();
                break;
            case 2:
            case 4:
                endTimer += dt;
                // A won level goes on to its next stage after 4000 ms and only returns 2 after its
                // last stage; a lost level returns 2 after 3000 ms.
                if (phase == 4 && endTimer >= 4000) {
                    if (stage < levels[world][selectedLevel].length - 1) {
                        stage++;
                        reload();
                        startLevel();
                        return 0;
                    }
                    return 2;
                }
                if (phase == 2 && endTimer >= 3000) {
                    return 2;
                }
                break;
        }
        hitTimer = Math.max(0, hitTimer - dt);
        switchTimer = Math.max(0, switchTimer - dt);
        frenzyTimer = Math.max(0, frenzyTimer - dt);
        for (int n = 0; n < 210; n += 7) {
            // Each trail counts down its field [5] and is freed when it runs out.
            if (trails[n] != 0 && (trails[n + 5] -= dt) <= 0) {
                trails[n] = 0;
            }
        }
        // Toast states run 1, 2, 3 and back to 0; state 2 lasts 2000 ms and the others 512 ms.
        if (toastState != 0 && (toastTimer += dt) >= (toastState == 2 ? 2000 : 512)) {
            toastState = (toastState + 1) & 3;
            toastTimer = 0;
        }
        // The camera follows the shot in flight, or returns to the middle of the level.
        if (shot != null) {
            effects.setTarget(shot.posX >> 16, shot.posY >> 16);
        } else {
            effects.setTarget(levelWidth >> 1, levelHeight >> 1);
        }
        return 0;
    }

    private static void updateAim(int dt) {
        // aimAngle is in 512ths of a turn in 16.16 fixed point, held within 120 steps either side
        // of straight up; 8389 per millisecond is about 128 steps a second.
        if (leftHeld) {
            aimAngle = Math.max(-120 << 16, aimAngle - dt * 8389);
        }
        if (rightHeld) {
            aimAngle = Math.min(120 << 16, aimAngle + dt * 8389);
        }
        if (fireHeld) {
            // Holding fire for 1000 ms charges the shot; the timer stops at 3000.
            chargeTimer = Math.min(3000, chargeTimer + dt);
            charged = chargeTimer >= 1000;
        }
    }

    private static void updateBoss(int dt) {
        if (!isBossLevel()) {
            return;
        }
        // An alert starts every 6000 ms and lasts 2500 ms, after which the cycle restarts from 0.
        bossBobPhase += dt;
        bossEntryTimer += dt;
        bossCycle += dt;
        if (bossAlert) {
            bossTimer += dt;
            if (bossTimer >= 2500) {
                bossAlert = false;
                bossTimer = 0;
                bossCycle = 0;
                // Each finished alert counts against the player: with bossLimit 3, the second
                // alert sets the mood to 1 and the third ends the level as lost.
                if (++bossWins >= bossLimit - 1) {
                    bossMood = 1;
                }
                bossStage = Math.min(2, 1 + bossWins);
                if (bossWins >= bossLimit) {
                    endLevel(false);
                }
            }
        } else if (bossCycle >= 6000) {
            bossAlert = true;
            bossTimer = 0;
            effects.triggerEffect(2, 0, 0, 3, 0, 0);
        }
    }

    public static boolean isBossActive() {
        return bossAlert && phase == 0;
    }

    /** One physics tick: forces, integration, shots, links, then collisions. */
    static void step() {
        // Order matters: all bodies are integrated first, then the shot is moved and tested, then
        // links are solved, then collisions run on the corrected positions.
        GameObject[] bodies = Cars.sprites;
        int count = Cars.spriteCount;
        for (int i = 0; i < count; i++) {
            GameObject o = bodies[i];
            if (o.isActive()) {
                o.resetForces();
                o.applyTerrainForce();
                o.update();
            }
        }
        if (shot != null) {
            moveShot();
        }
        // Three passes pull chains of links closer to their rest lengths than one pass would.
        for (int pass = 0; pass < 3; pass++) {
            solveLinks();
        }
        for (int i = 0; i < count; i++) {
            GameObject a = bodies[i];
            if (a.shape == 1 && a.isActive()) {
                // Each pair is tested once, from the earlier shape-1 body.
                for (int j = i + 1; j < count; j++) {
                    a.collidesWith(bodies[j], 0, 0);
                }
            }
        }
        for (int i = 0; i < count; i++) {
            GameObject o = bodies[i];
            // Bodies more than 40 pixels below the level are deactivated.
            if (o.isActive() && (o.posY >> 16) > levelHeight + 40) {
                o.setFlag(1, false);
            }
        }
    }

    /** Keeps each live link at its rest length: sticks both ways, ropes only when stretched. */
    static void solveLinks() {
        for (int i = 0; i < Cars.linkCount; i++) {
            Contact c = Cars.links[i];
            GameObject a = c.from;
            GameObject b = c.to;
            if (!c.linked || !a.isActive() || !b.isActive()) {
                continue;
            }
            // Fixed bodies weigh 0 and do not move; a link between two fixed bodies is skipped.
            int wa = a.hasFlag(4) ? 0 : 1;
            int wb = b.hasFlag(4) ? 0 : 1;
            if (wa + wb == 0) {
                continue;
            }
            long dx = b.posX - a.posX;
            long dy = b.posY - a.posY;
            // 16.16 positions are shifted down to 24.8 before squaring so length stays in range;
            // the rest length is scaled to match.
            long d = length((int) (dx >> 8), (int) (dy >> 8));
            long rest = (long) c.restLength << 8;
            // Priority-2 links only pull when stretched; d of 0 is skipped to avoid dividing by
            // it.
            if (d == 0 || c.priority == 2 && d <= rest) {
                continue;
            }
            // The error d - rest is shared by weight: two free balls 2 pixels too far apart each
            // move 1 pixel toward the other.
            long cx = dx * (d - rest) / d;
            long cy = dy * (d - rest) / d;
            a.posX += (int) (cx * wa / (wa + wb));
            a.posY += (int) (cy * wa / (wa + wb));
            b.posX -= (int) (cx * wb / (wa + wb));
            b.posY -= (int) (cy * wb / (wa + wb));
        }
    }

    private static void moveShot() {
        GameObject s = shot;
        if (!s.isActive()) {
            shot = null;
            return;
        }
        int x = s.posX >> 16;
        int y = s.posY >> 16;
        // Side walls flip the horizontal velocity only while the shot moves outward, so it cannot
        // flip again before leaving the wall.
        if (x < s.radius && s.getVelX() < 0 || x > levelWidth - s.radius && s.getVelX() > 0) {
            s.setVelocity(-s.getVelX(), s.getVelY());
        }
        // Leaving past the top or more than a radius below the bottom ends the shot.
        if (y < s.radius || y > levelHeight + s.radius) {
            onHit(s);
            s.setFlag(1, false);
            return;
        }
        for (int i = 0; i < Cars.spriteCount; i++) {
            GameObject o = Cars.sprites[i];
            // Only the first overlapping ball counts; boss bodies (type 2) are skipped, and 2
            // pixels of overlap are needed before a touch counts.
            if (o != s && o.isActive() && o.shape == 1 && o.type != 2
                    && length((o.posX - s.posX) >> 16, (o.posY - s.posY) >> 16) < o.radius + s.radius - 2) {
                hit(s, o);
                return;
            }
        }
    }

    /** The colour rule: a matching colour pops the hit group; a crate breaks; anything else holds the shot. */
    static void hit(GameObject s, GameObject target) {
        // Any hit ends the shot's flight and cancels the selection and active tool.
        shot = null;
        lead = null;
        selectedObject = null;
        activeTool = -1;
        int colour = s.kind;
        // A crate hands its tool to the player at level 1, shows a toast, and pops alone, since
        // colour 12 stops the spread in pop.
        if (target.kind == 12) {
            effects.triggerEffect(8, target.posX, target.posY, target.itemIndex, 0, 0);
            heldTool = target.itemIndex;
            heldToolLevel = 1;
            toastText = Platform.getText(917539);
            toastWidth = -1;
            toastState = 1;
            toastTimer = 0;
            toastX = 8;
            s.setFlag(1, false);
            pop(target, 12);
            return;
        }
        // Kind 8 matches any colour; a wild target pops the group of the shot's colour.
        if (target.isSolid() && (colour == target.kind || colour == 8 || target.kind == 8)) {
            s.setFlag(1, false);
            pop(target, target.kind == 8 ? colour : target.kind);
            return;
        }
        // A wild shot that matches nothing vanishes.
        if (colour == 8) {
            s.setFlag(1, false);
            return;
        }
        // Otherwise the shot becomes a board ball, counted by checkEnd and pickColor once flag 2
        // is cleared, and is linked to the target at touching distance; without a free link it is
        // removed.
        s.setFlag(2, false);
        s.mode = 0;
        s.state = 1;
        s.stateTimer = 25;
        s.radius = 12;
        Contact c = Cars.spawnLink(1, s.radius + target.radius);
        if (c != null) {
            c.link(target, s);
        } else {
            s.setFlag(1, false);
        }
    }

    /** Pops the linked group of one colour around first, then lets what it held fall. */
    static void pop(GameObject first, int colour) {
        // Each member is deactivated before it is added, so no ball joins twice and spriteCount
        // slots are enough.
        GameObject[] group = new GameObject[Cars.spriteCount];
        int size = 0;
        group[size++] = first;
        first.setFlag(1, false);
        // Breadth-first over links: a neighbour joins when it has the group's colour or is wild.
        for (int k = 0; k < size; k++) {
            for (int i = 0; i < Cars.linkCount; i++) {
                Contact c = Cars.links[i];
                if (c.linked) {
                    GameObject other = c.from == group[k] ? c.to : c.to == group[k] ? c.from : null;
                    if (other != null && other.isActive() && (other.kind == colour || other.kind == 8) && colour != 12) {
                        other.setFlag(1, false);
                        group[size++] = other;
                    }
                }
            }
        }
        for (int k = 0; k < size; k++) {
            effects.triggerEffect(colour == 12 ? 6 : 3, group[k].posX, group[k].posY, group[k].kind, 17, size);
            // Every member adds 10 times the group size, so three balls give 90 points and five
            // give 250.
            score += 10 * size;
        }
        if (size >= 5) {
            frenzyTimer = 5000;
            effects.triggerEffect(2, 0, 0, 1, 0, 0);
        } else if (size >= 3) {
            effects.triggerEffect(2, 0, 0, 0, 0, 0);
        }
        // Links that lost an end are removed, which frees balls that were hanging from the popped
        // ones.
        for (int i = 0; i < Cars.linkCount; i++) {
            Contact c = Cars.links[i];
            if (c.linked && (!c.from.isActive() || !c.to.isActive())) {
                Cars.removeLink(i);
            }
        }
        // Colours no longer in play are not offered again.
        if (!isPresent(currentColor)) {
            currentColor = pickColor();
        }
        if (!isPresent(nextColor)) {
            nextColor = pickColor();
        }
    }

    private static boolean isPresent(int colour) {
        for (int i = 0; i < Cars.spriteCount; i++) {
            GameObject o = Cars.sprites[i];
            // Balls with flag 2, such as a shot in flight, do not count.
            if (o.isActive() && o.kind == colour && !o.hasFlag(2)) {
                return true;
            }
        }
        return false;
    }

    public static void spendTurns(int n) {
        score += 20 * n;
    }

    public static void addEffect(int group, int x, int y) {
        effects.spawnEffect(2 << 8 | 1, x, y, 1, 1, true);
    }

    private static void checkEnd() {
        if (phase != 0) {
            return;
        }
        // A non-boss level with a path is won when its path objects are gone; other levels when no
        // solid, non-flag-2 object remains.
        boolean goal = path != null && !isBossLevel();
        int left = 0;
        for (int i = 0; i < Cars.spriteCount; i++) {
            GameObject o = Cars.sprites[i];
            if (o.isActive() && !o.hasFlag(2) && (goal ? isOnPath(o) : o.isSolid())) {
                left++;
            }
        }
        // Winning is tested first, so a last shot that clears the goal wins.
        if (left == 0) {
            endLevel(true);
        } else if (remainingShots <= 0 && shot == null) {
            endLevel(false);
        }
    }

    private static boolean isOnPath(GameObject o) {
        for (int k = 0; k < pathLength; k++) {
            if (path[k] == o) {
                return true;
            }
        }
        return false;
    }

    /** Ends the level: phase 4 with its score and stars, or phase 2 with a life lost. */
    static void endLevel(boolean won) {
        lastWon = won;
        endTimer = 0;
        hideCursor = true;
        RaceScene.progress = 0;
        if (won) {
            finishLatched = true;
            phase = 4;
            // Each unused shot is worth 50 points.
            score += 50 * remainingShots;
            int index = levelIndex(world, selectedLevel);
            int total = remainingShots + shots;
            // Stars are the unused share of all shots times 3, capped at 2: 4 left of 10 gives 12
            // / 10 = 1.
            int starCount = total == 0 ? 0 : remainingShots * 3 / total;
            starCount = Math.min(2, starCount);
            // Taken before scores change: true when this level is open and the next is still
            // locked, so this win opens it.
            unlockShown = !isLocked(world, selectedLevel) && selectedLevel + 1 < levels[world].length
                    && isLocked(world, selectedLevel + 1);
            // At least 1 is stored so that a win with no points still counts as won.
            scores[index][0] = Math.max(scores[index][0], Math.max(1, score));
            scores[index][1] = Math.max(scores[index][1], starCount);
            if (display != null) {
                display.addPoints(score);
            }
            saveProgress();
        } else {
            crashLatched = true;
            phase = 2;
            lives--;
            saveProgress();
        }
    }

    private static void shoot() {
        // No shot during the 500 ms cooldown, while one flies, without shots left, or when the
        // sprite pool is nearly full.
        if (hitTimer > 0 || shot != null || remainingShots <= 0 || Cars.spriteCount >= 119) {
            return;
        }
        GameObject s = Cars.spawnSprite(1, 100);
        s.kind = (byte) (activeTool == 4 ? 8 : currentColor);
        s.setPosition(cursorX(false, false), cursorY(false, false));
        int speed = charged ? SHOT_SPEED * 3 / 2 : SHOT_SPEED;
        // Angle 0 fires straight up: sin 0 gives no horizontal speed and cos gives -7 << 16
        // vertically; a charged shot is half as fast again.
        s.setVelocity(scale(sin(aimAngle >> 16), speed, 12, 4095), -scale(cos(aimAngle >> 16), speed, 12, 4095));
        s.setFlag(2, true);
        s.idleTicks = 0;
        bounceHigh = charged ? 64 : 0;
        shot = s;
        lead = s;
        if (activeTool != -1) {
            selectedObject = s;
        }
        // During a frenzy, shots are free.
        if (frenzyTimer <= 0) {
            remainingShots--;
        }
        shots++;
        // The trail is a 105-pixel line along the aim, shown for 300 ms, in the first free record.
        for (int n = 0; n < 210; n += 7) {
            if (trails[n] == 0) {
                trails[n] = 1;
                trails[n + 1] = cursorX(false, false);
                trails[n + 2] = cursorY(false, false);
                trails[n + 3] = trails[n + 1] + (sin(aimAngle >> 16) * 105 >> 12);
                trails[n + 4] = trails[n + 2] - (cos(aimAngle >> 16) * 105 >> 12);
                trails[n + 5] = trails[n + 6] = 300;
                break;
            }
        }
        // The waiting colour moves up and a new one is picked.
        currentColor = nextColor;
        nextColor = pickColor();
        hitTimer = 500;
        charged = false;
        chargeTimer = 0;
    }

    public static void onHit(GameObject o) {
        if (o == shot) {
            shot = null;
            lead = null;
            selectedObject = null;
            activeTool = -1;
        }
    }

    public static void onBounceFar(GameObject o) {
        o.bounceOff(256);
    }

    public static void handleRemoved(GameObject o) {
        // Counts down and deactivates the object when it reaches zero.
        if (--o.removed <= 0) {
            o.removed = 0;
            o.setFlag(1, false);
        }
    }

    public static boolean canCollide(GameObject a, GameObject b) {
        // Two fixed bodies never collide, and the shot is left to moveShot.
        return a != b && a.isActive() && b.isActive() && !(a.hasFlag(4) && b.hasFlag(4)) && a != shot && b != shot;
    }

    public static boolean canContact(GameObject a, GameObject b) {
        return true;
    }

    public static boolean isValidPair(GameObject a, GameObject b) {
        return a != shot;
    }

    public static boolean isBoosting() {
        return false;
    }

    public static boolean isFrenzy() {
        return frenzyTimer > 0;
    }

    public static boolean isAiming() {
        return phase == 0 && shot == null;
    }

    public static boolean isVisible(GameObject o) {
        return o.isActive();
    }

    public static int getRange(GameObject o) {
        return 60;
    }

    public static int cursorX(boolean moving, boolean drawn) {
        // The launcher sits at the bottom centre, 30 pixels above the bottom edge.
        return levelWidth >> 1;
    }

    public static int cursorY(boolean moving, boolean drawn) {
        return levelHeight - 30;
    }

    public static int targetX() {
        return cursorX(false, false);
    }

    public static int targetY() {
        return cursorY(false, false);
    }

    public static int cloneX(int k) {
        // Clone k = 1 sits on the launcher and others 30 pixels apart, in 16.16 fixed point.
        return (cursorX(false, false) + (k - 1) * 30) << 16;
    }

    public static int cloneY(int k) {
        return cursorY(false, false) << 16;
    }

    public static int getCameraX() {
        return cursorX(false, false);
    }

    public static int getCameraY() {
        return cursorY(false, false);
    }

    public static void paintGame(Graphics g) {
        if (phase == 5) {
            effects.drawHud(g);
        } else {
            effects.drawGame(g);
        }
    }

    public final void gameKeyEvent(int keyCode, int action) {
        // Action 3 is a soft key, with code -256 as soft key 0 and any other code as 1; actions 0
        // and 1 are press and release.
        if (action == 3) {
            handleSoftKey(keyCode == -256 ? 0 : 1);
            return;
        }
        int key = Platform.getKeyAction(keyCode);
        boolean down = action == 0;
        if (action != 0 && action != 1) {
            return;
        }
        pendingInput = key;
        if (key == '4') {
            leftHeld = down;
        } else if (key == '6') {
            rightHeld = down;
        } else if (key == '5') {
            // In the intro, '5' skips to play; in play a press starts charging and the release
            // fires.
            if (phase == 3 && down) {
                playTime = 3000;
            } else if (phase == 0 && down) {
                fireHeld = true;
                chargeTimer = 0;
            } else if (phase == 0 && fireHeld) {
                fireHeld = false;
                shoot();
            }
        } else if ((key == '0' || key == '8') && down && heldTool != -1 && phase == 0) {
            activeTool = heldTool;
            activeToolLevel = heldToolLevel;
            heldTool = -1;
            toastState = 3;
        }
    }

    public static void gamePointerEvent(int x, int y, int type) {
        // Screen coordinates are moved into level coordinates by the camera offset.
        pointerX = x + RaceScene.cameraScreenX;
        pointerY = y + RaceScene.cameraScreenY;
        if (phase != 0) {
            if (phase == 3 && type == 0) {
                playTime = 3000;
            }
            return;
        }
        int dx = pointerX - cursorX(false, false);
        int dy = cursorY(false, false) - pointerY;
        int best = 0;
        int bestDot = Integer.MIN_VALUE;
        // Picks the allowed angle whose direction best matches the pointer: a pointer level with
        // the launcher on its right gives 120, the limit nearest a quarter turn.
        for (int a = -120; a <= 120; a++) {
            int dot = dx * sin(a) + dy * cos(a);
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        aimAngle = best << 16;
        // Type 1 fires at once.
        if (type == 1) {
            shoot();
        }
    }

    public static void handleSoftKey(int key) {
        // On the map's level row, soft key 1 returns to the world row instead of leaving; key -1
        // is ignored.
        if (phase == 5 && key == 1 && mapState == 1) {
            mapState = 0;
        } else if (key != -1) {
            softKeyPressed = true;
        }
    }

    // ------------------------------------------------------------------ results and the world map

    public final void prepareResults(int step) {
        if (step == 0) {
            // remainingShots is kept across effects.reset because startResults shows it.
            int left = remainingShots;
            loadCommon();
            effects.reset();
            remainingShots = left;
        }
    }

    public static void startResults() {
        // Taken before phase is overwritten: only coming from a lost or won level opens a result
        // popup.
        boolean fromLevel = phase == 2 || phase == 4;
        phase = 5;
        softKeyPressed = false;
        levelChosen = false;
        mapTimer = 0;
        mapState = 1;
        unlockedCount = countUnlocked(world);
        if (fromLevel) {
            String[] lines;
            if (lastWon) {
                lines = lines(text(917517, Integer.toString(score), Integer.toString(remainingShots)));
                // The newly opened level is hidden until the unlock state has run 4000 ms.
                if (unlockShown) {
                    mapState = 2;
                    unlockedCount--;
                }
                // Finishing the last level of a complete world starts the outro instead,
                // overriding the unlock state.
                if (isWorldComplete(world) && selectedLevel == levels[world].length - 1) {
                    mapState = 5;
                    outroTimer = 0;
                }
            } else {
                lines = lines(text(917518, Integer.toString(lives), ""));
            }
            popupContent = new Panel(lines);
            popupOpen = true;
            // The popup is at least 80 by 60 pixels.
            popupWidth = Math.max(screenWidth * 3 / 4, 80);
            popupHeight = Math.max(screenHeight / 3, 60);
            popupScale = 2;
        }
        buildPreviews();
        mapScroll = selectedLevel << 16;
    }

    private static void buildPreviews() {
        levelPreviews = new Panel[levels[world].length];
        for (int l = 0; l < levelPreviews.length; l++) {
            // Each preview shows the level as world-level, counted from 1, and its best score.
            levelPreviews[l] = new Panel(lines(text(917520, (world + 1) + "-" + (l + 1),
                    Integer.toString(scores[levelIndex(world, l)][0]))));
        }
        previewWidth = screenWidth >> 1;
        // Two title-font lines plus 8 pixels, with 12 pixels per line before the fonts are set.
        previewHeight = 2 * (titleFont != null ? titleFont.getHeight() : 12) + 8;
    }

    /**
     * Returns 1 after a soft key, 2 when a level is chosen, and 3 when it is chosen in challenge
     * mode.
     */
    public final int updateResults(int dt) {
        if (softKeyPressed) {
            softKeyPressed = false;
            return 1;
        }
        if (popupOpen) {
            // At 4 per millisecond, the popup opens fully in 250 ms.
            popupScale = Math.min(1000, popupScale + dt * 4);
        } else if ((popupScale = Math.max(0, popupScale - dt * 4)) == 0) {
            popupContent = null;
        }
        // Map timers only run once the popup is closed.
        if (!popupOpen) {
            if (mapState == 2 && (mapTimer += dt) >= 4000) {
                unlockedCount = countUnlocked(world);
                mapState = 1;
            } else if (mapState == 3 && (mapTimer += dt) >= 4000) {
                mapState = 0;
                buildPreviews();
            } else if (mapState == 5 && (outroTimer += dt) >= 5000) {
                mapState = 0;
            }
        }
        int target = selectedLevel << 16;
        // Moves a quarter of the remaining distance per call: from 0 toward 2 << 16 the first call
        // moves 32768.
        mapScroll += (target - mapScroll) / 4;
        effects.update(dt);
        if (levelChosen) {
            levelChosen = false;
            if (challengeMode) {
                return 3;
            }
            return 2;
        }
        return 0;
    }

    public final void paintResults(Graphics g) {
        effects.drawHud(g);
    }

    public final void resultsKeyEvent(int keyCode, int action) {
        if (action == 3) {
            handleSoftKey(keyCode == -256 ? 0 : 1);
            return;
        }
        // Only presses count; releases are ignored.
        if (action != 0) {
            return;
        }
        int key = Platform.getKeyAction(keyCode);
        pendingInput = key;
        // Any press first closes an open popup.
        if (popupOpen) {
            popupOpen = false;
            return;
        }
        // On the world row, left moves back a world at once, right needs the next world's first
        // level to be unlocked and plays a 4000 ms change, and '5' enters the level row with the
        // selection held within the unlocked levels.
        if (mapState == 0) {
            if (key == '4' && world > 0) {
                world--;
                RaceScene.bumpOffset = 300;
                buildPreviews();
            } else if (key == '6' && world < levels.length - 1 && !isLocked(world + 1, 0)) {
                world++;
                mapState = 3;
                mapTimer = 0;
                RaceScene.bumpOffset = -300;
            } else if (key == '5') {
                mapState = 1;
                unlockedCount = countUnlocked(world);
                selectedLevel = Math.max(0, Math.min(selectedLevel, unlockedCount - 1));
            }
        } else if (mapState == 1) {
            if (key == '4' && selectedLevel > 0) {
                selectedLevel--;
                RaceScene.bumpOffset = 300;
            } else if (key == '6' && selectedLevel < levels[world].length - 1) {
                selectedLevel++;
                RaceScene.bumpOffset = -300;
            } else if (key == '5') {
                chooseLevel();
            } else if (key == '2') {
                mapState = 0;
            }
        }
    }

    /** Picks the selected level on the map; a locked level cannot be chosen. */
    static boolean chooseLevel() {
        // level becomes the flat index and play starts at stage 0.
        if (isLocked(world, selectedLevel)) {
            return false;
        }
        level = levelIndex(world, selectedLevel);
        stage = 0;
        levelChosen = true;
        return true;
    }

    public final void resultsPointerEvent(int x, int y, int type) {
        if (type != 0) {
            return;
        }
        // Taps become presses of the codes '4', '5' or '6' by screen third: left, middle or right.
        resultsKeyEvent(x < screenWidth / 3 ? '4' : x > screenWidth * 2 / 3 ? '6' : '5', 0);
    }

    public final void resetState(boolean clearLevel, boolean clearScore) {
        if (clearLevel) {
            // -1 is turned back into the first level by prepareGame and selectLevel.
            level = -1;
        }
        if (clearScore) {
            resetScore();
        }
        phase = 5;
        saveProgress();
    }

    /** A box of text lines: a level preview on the map, or the result of a level. */
    public static final class Panel {
        private final String[] lines;

        Panel(String[] lines) {
            this.lines = lines;
        }

        public final void paint(Graphics g, int x, int y) {
            Font2 font = menuFont;
            if (font == null) {
                return;
            }
            for (int k = 0; k < lines.length; k++) {
                font.drawString(g, lines[k], x + 8, y + 4 + k * font.getHeight(), 20);
            }
        }
    }
}
