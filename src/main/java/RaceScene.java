/*
 * Draws and animates two screens: the world map, a rotating 3D field of track points, and the
 * in-race play field with its camera, objects, cursor and particle pool. It also loads and
 * releases their sprites in stages. On the map, update turns the heading and calls layoutTrack,
 * which projects the trackMap grid into trackEntries and sorts drawOrder; drawHud and drawScene
 * then paint from those projected values. In play, advance ticks the clocks, the shake, the camera
 * follow and the 200-slot particle pool, and drawGame paints every layer using the cameraScreenX/Y
 * that advance computed. The static sprites, screen size, camera and clocks are shared by both
 * paths, so loadExtraSprites, loadLevel stages 0 to 90, initScreen and initTrack must run before
 * the matching draw methods, and reset must allocate the particle pool before any particle call.
 */
import javax.microedition.lcdui.Graphics;

public final class RaceScene {

    /**
     * Set by initScreen and cleared by drawLoading after it repaints the background, so the first
     * loading frame after a screen change always gets a full repaint.
     */
    public static boolean needRedraw;

    /**
     * Position in the id list of pickLoadingMessage that was picked last; it starts at 0, so even
     * the first pick avoids the id at position 0.
     */
    private static int lastMessageIndex;

    /**
     * Wrapped lines of the current loading tip; null until pickLoadingMessage runs, and
     * drawLoading skips the tip panel while it is null.
     */
    private static String[] messageLines;

    /**
     * Wrap width of the tip text, two thirds of the platform width; drawLoading widens the panel
     * around it by 4 pixels on each side.
     */
    private static int messageWidth;

    /**
     * True only once loadLevel stage 90 has finished; both release methods do nothing while it is
     * false, so they never act on a level that is only partly loaded.
     */
    public static boolean loaded;

    /**
     * When false, drawScene stops after the ground tiles and skips every track point; initTrack
     * turns it on.
     */
    public static boolean effectsEnabled;

    /**
     * Play time after which the next puff may spawn over a colour-12 object; drawGame moves it 200
     * ms ahead after each spawn, and resetTimers sets it near the lowest int so the first check
     * passes at once.
     */
    private static int nextEffectTime;

    private static AnimatedSprite bonusSprite;

    public static AnimatedSprite carBodySprite;

    public static AnimatedSprite carDetailSprite;

    private static AnimatedSprite dustSprite;

    private static AnimatedSprite nitroSprite;

    private static AnimatedSprite wreckSprite;

    private static AnimatedSprite sparkSprite;

    private static int screenWidth;

    private static int screenHeight;

    /**
     * Scratch holder for one projected point in layoutTrack: screen x, screen y and depth in slots
     * 0 to 2.
     */
    private static int[] projectedPoint = new int[4];

    /**
     * Whole-pixel centre of the backdrop view, taken from viewXFixed and viewYFixed by moveView
     * and read by drawTrackObjects.
     */
    private int viewX;

    private int viewY;

    private static AnimatedSprite flagSprite;

    /**
     * Goal of the backdrop view in 16.16 fixed point, set by setDesired; moveView walks viewXFixed
     * and viewYFixed toward it.
     */
    private int desiredViewX;

    private int desiredViewY;

    /**
     * Current backdrop view centre in 16.16 fixed point, set directly by resetView and
     * resetViewFor.
     */
    private int viewXFixed;

    private int viewYFixed;

    /**
     * One entry per glyph: the dot centres as x,y pairs in glyph units, read from the frames of
     * one sheet at loadLevel stage 30. drawMarkerDots scales and draws them.
     */
    private static int[][] markerPatterns;

    /**
     * Left edge of the visible part of the level, in pixels; every world position drawn by
     * drawGame subtracts it. advance derives it from cameraX and clamps it to the bounds.
     */
    public static int cameraScreenX;

    /**
     * Top edge of the visible part of the level; the vertical counterpart of cameraScreenX.
     */
    public static int cameraScreenY;

    /**
     * Difference between the camera's screen origin and the pointer, refreshed by moveView and
     * multiplied by a per-layer factor in drawTrackObjects.
     */
    private int offsetX;

    private int offsetY;

    /**
     * Vertical lift or shake. On the map screen, update and getRestingBob treat it as 16.16 fixed
     * point, and layoutTrack and drawScene use only its top 16 bits. During play, advance sets it
     * to a small plain pixel offset, which drawGame and drawTrackObjects add directly.
     */
    public static int cameraBob;

    private static AnimatedSprite shotIconSprite;

    private static AnimatedSprite puffSprite;

    private static AnimatedSprite[] pickupSprites;

    private static AnimatedSprite shadowSprite;

    private static AnimatedSprite frontSprite;

    private static AnimatedSprite frontGlowSprite;

    private static AnimatedSprite rearWheelSprite;

    private static AnimatedSprite wheelSmokeSprite;

    private static AnimatedSprite wheelDustSprite;

    private static AnimatedSprite flashSprite;

    private static AnimatedSprite tailSprite;

    private static AnimatedSprite rearSprite;

    private static AnimatedSprite sideSprite;

    private static AnimatedSprite sideGlowSprite;

    private static AnimatedSprite rearGlowSprite;

    private static AnimatedSprite tailGlowSprite;

    private static AnimatedSprite exhaustSprite;

    private static AnimatedSprite exhaustPuffSprite;

    private static AnimatedSprite crashFlashSprite;

    private static AnimatedSprite crashSmokeSprite;

    private static AnimatedSprite wakeSprite;

    private static AnimatedSprite dustBurstSprite;

    private static AnimatedSprite skidSprite;

    private static AnimatedSprite skidSmokeSprite;

    private static AnimatedSprite wheelSprite;

    private static AnimatedSprite lightSprite;

    private static AnimatedSprite lightGlowSprite;

    /**
     * Number of non-empty trackMap cells that initTrack copied into trackEntries; every loop over
     * the entries stops here.
     */
    private static int entryCount;

    /**
     * One row per track point: columns 0 and 2 hold world x and z, 1 the height (always 0 here), 3
     * and 4 the projected screen x and y, 5 the depth and 6 the cell kind. After layoutTrack
     * sorts, column 5 is indexed by draw position, not by entry.
     */
    private static int[][] trackEntries;

    /**
     * Entry indices sorted from farthest to nearest by layoutTrack; the drawing loops walk it so
     * that near points cover far ones.
     */
    private static int[] drawOrder;

    /**
     * Subtracted in layoutTrack before projection; with -80 every point is moved 80 units down the
     * screen relative to the eye.
     */
    private static int cameraOffsetY;

    private static int cameraOffsetZ;

    /**
     * Heading of the map view in angle units, where 512 is a full turn; layoutTrack rotates every
     * point by it and drawScene scrolls the ground tiles by it.
     */
    public static int scrollOffset;

    /**
     * Smoothed heading in 16.16 fixed point; update moves it toward targetHeading and keeps it
     * below 512 << 16.
     */
    private static int headingFixed;

    /**
     * Milliseconds summed by update; drives the slow sway that update adds to scrollOffset.
     */
    private static int cameraPhase;

    /**
     * Heading that update turns toward: one equal slice of the full turn per world.
     */
    private static int targetHeading;

    /**
     * Rate shared by the camera follow in advance and the view follow in moveView; each
     * millisecond's step is the normalised direction times cameraSpeed / 1000.
     */
    private int cameraSpeed;

    /**
     * Camera centre in 16.16 fixed point; advance moves it toward targetX and targetY, and
     * snapCamera sets it outright.
     */
    public static int cameraX;

    public static int cameraY;

    /**
     * Clamp rectangle for the camera in pixels, set by setBounds and applied by advance in phases
     * 0, 1, 2 and 4.
     */
    public int boundLeft;

    public int boundTop;

    public int boundWidth;

    public int boundHeight;

    private static AnimatedSprite raceStartSprite;

    private static AnimatedSprite[] trailSprites;

    /**
     * Milliseconds of screen shake left; resetShake sets 300 and advance counts it down to 0.
     */
    private int shakeTimer;

    private static AnimatedSprite[] markerSprites;

    private static AnimatedSprite groundTileSprite;

    private static AnimatedSprite roadsideSprite;

    /**
     * Camera goal in 16.16 fixed point, set by setTarget.
     */
    public int targetX;

    public int targetY;

    private static AnimatedSprite effectSprite;

    public static AnimatedSprite cursorSprite;

    /**
     * Reset to 0 by resetTimers. drawGame shows the hint lines only while it is above 0, and lifts
     * them further as it falls from 2000.
     */
    public static int countdownTicks;

    private static AnimatedSprite hudSprite;

    private static AnimatedSprite positionSprite;

    /**
     * Per world, the sprite ids for vehicleSprites, loaded at loadLevel stage 20; drawGame indexes
     * them by a path node's height.
     */
    private static final int[][] carSpriteIds = new int[][]{
        {2359297, 2359298},
        {2490387, 2490387},
        {2883591, 2883591},
        {2686982, 2686981}
    };

    /**
     * Per world, the sprite ids for trailSprites, loaded at loadLevel stage 10; drawGame reads
     * only the first one.
     */
    private static final int[][] carPaintIds = new int[][]{
        {2424843, 2424843},
        {2424843, 2424843},
        {2424843, 2424843},
        {2424843, 2424843}
    };

    // per world: sprite id, layout entry, layer
    private static int[][] trackObjectData = new int[][]{
        {2293773, 0, 0, 2293774, 5, 5, 2293774, 6, 5, 2293774, 7, 5, -1, 1, 0, -1, 2, 1, 2293775, 3,
            2, 2293776, 4, 3, 2359296, 8, 4},
        {2424847, 6, 5, 2424848, 5, 4, 2490368, 4, 3, 2490369, 3, 2, -1, 2, 1, -1, 1, 0, -1, 0, 0},
        {-1, 0, 0, -1, 1, 0, -1, 2, 1, -1, 3, 1, 2752516, 4, 2, 2752517, 5, 3, 2752517, 6, 3, 2752517, 7, 3,
            2818048, 12, 4, 2818049, 13, 5, 2818050, 14, 5},
        {-1, 0, 0, -1, 1, 1, 2621442, 2, 2, 2621443, 3, 3, 2621444, 4, 4, 2621445, 5, 4, 2621446, 6, 4, 2621447,
            7, 4, 2621448, 8, 4}
    };

    /**
     * Colours of the range circles drawn for type-7 objects, indexed by kind - 1, so kinds 1 to 6
     * are covered; kind 8 uses a fixed colour instead.
     */
    private static final int[] markerColors = new int[]{16751058, 8054016, 8373503, 16250705, 8750591, 16756833};

    private static AnimatedSprite[] trackObjects;

    private static AnimatedSprite bridgeTopSprite;

    private static AnimatedSprite bridgeSideSprite;

    private static AnimatedSprite hazardSprite;

    private static AnimatedSprite[] vehicleSprites;

    /**
     * Raw layout resource of the current world, read at loadLevel stage 0 and parsed again on each
     * draw by drawTrackObjects.
     */
    private static byte[] layoutBytes;

    /**
     * Milliseconds since resetTimers, advanced by advance; in phase 3 it paces how much of the
     * path is drawn.
     */
    public int raceTime;

    /**
     * Rows of precomputed colours, one per screen line, built by buildSkyGradient;
     * drawTrackObjects paints row 0 as the sky.
     */
    private static int[][] skyBuffer;

    private static AnimatedSprite panelFrameSprite;

    public static AnimatedSprite menuSprite;

    private static AnimatedSprite bannerSprite;

    /**
     * Colour stops of the sky for each world; only world 3 has a third stop, used for its banded
     * sky.
     */
    private static final int[][] skyPalettes = new int[][]{
        {837878, 5824507},
        {3067647, 440288},
        {3067647, 440288},
        {4114420, 16777215, 15924401}
    };

    private static AnimatedSprite shieldSprite;

    /**
     * Inputs to fillGradientRow, all set together by setGradient: start colour, end colour, first
     * and end line, and a brightness added to every channel.
     */
    private static int gradientColorA;

    private static int gradientColorB;

    private static int gradientStart;

    private static int gradientEnd;

    private static int gradientBrightness;

    private static int gradientPhase;

    private static AnimatedSprite speedSprite;

    public static AnimatedSprite[] itemSprites;

    private static AnimatedSprite[] bonusIconSprites;

    private static AnimatedSprite explosionSprite;

    /**
     * Ids for objectSprites, loaded at stage 90; entries of -1 are skipped on both load and
     * release.
     */
    private static int[] objectSpriteIds = new int[]{2490374, 2490375, 2490376, 2490377, 2490378, 2490379, 2490380,
        2490381, 2490382};

    /**
     * Ids for countdownSprites, one sprite per entry.
     */
    private static int[] bgSpriteIds = new int[]{2949127, 2949128, 2949129, 2949130, 2949131, 2949132, 2949133,
        2949134, 2949135};

    private static AnimatedSprite[] objectSprites;

    public static AnimatedSprite[] countdownSprites;

    public static AnimatedSprite startLightSprite;

    private static AnimatedSprite colorSprite;

    /**
     * General millisecond clock: advance and update move it every frame, and many animations and
     * blink cycles take their phase from it.
     */
    public static int distance;

    /**
     * Milliseconds summed by advance; the cursor and hazard animations loop on it.
     */
    private static int sessionTime;

    /**
     * Millisecond clock for intros: getIntroProgress caps it at 300, and it paces the typing of
     * the completion text.
     */
    public static int progress;

    /**
     * Signed nudge of the selection arrows, decayed toward 0 by update; past ±150 the pressed
     * arrow frame is shown.
     */
    public static int bumpOffset;

    /**
     * Pool of 200 particle slots of 12 ints each, allocated by reset; a slot is free while its
     * slot 7 is 0 or less.
     */
    private int[][] particles;

    /**
     * Milliseconds of boost left; while it is above 0, drawTrackObjects brightens the sky.
     */
    private int boostTimer;

    private int cooldownTimer;

    // 20 x 20 grid of track cells, 15 marks an empty cell
    private static byte[] trackMap = new byte[]{15, 15, 15, 7, 7, 15, 15, 15, 15, 7, 15, 15, 7, 15, 15, 15, 15, 15, 15, 15, 15, 7, 7, 15, 15,
        15, 15, 15, 15, 0, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 0, 15, 0, 0, 0, 8, 0, 0, 0,
        0, 0, 0, 15, 15, 15, 15, 15, 15, 4, 0, 0, 0, 0, 4, 0, 0, 0, 4, 0, 0, 2, 0, 8, 15, 15, 15, 15, 15, 15, 8,
        1, 0, 0, 6, 0, 0, 6, 0, 8, 0, 6, 2, 0, 4, 15, 15, 15, 15, 15, 0, 2, 0, 1, 4, 0, 0, 0, 0, 6, 0, 8, 2, 2,
        0, 15, 15, 15, 15, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 4, 0, 8, 0, 0, 2, 15, 15, 0, 1, 0, 2, 1, 0, 0, 1, 6,
        0, 6, 0, 0, 0, 4, 0, 0, 0, 15, 15, 15, 0, 0, 0, 0, 4, 2, 0, 1, 0, 0, 8, 0, 8, 2, 2, 0, 15, 15, 15, 15,
        8, 0, 1, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 15, 15, 15, 15, 0, 0, 0, 4, 0, 0, 0, 1, 4, 8, 0, 8, 0,
        4, 0, 8, 15, 15, 15, 0, 0, 8, 0, 4, 0, 0, 0, 0, 2, 4, 0, 0, 8, 2, 0, 15, 15, 15, 15, 0, 2, 0, 4, 0, 0,
        1, 8, 0, 0, 0, 4, 8, 0, 0, 4, 0, 15, 15, 15, 0, 1, 0, 0, 0, 0, 0, 0, 0, 15, 15, 0, 0, 0, 2, 0, 15, 15,
        15, 15, 0, 0, 4, 0, 4, 1, 0, 15, 15, 15, 15, 0, 0, 4, 0, 8, 4, 15, 15, 15, 15, 0, 0, 0, 1, 0, 15, 15,
        15, 15, 15, 15, 15, 0, 0, 0, 2, 0, 15, 15, 15, 15, 4, 0, 0, 15, 15, 15, 15, 7, 15, 15, 15, 15, 0, 0, 0,
        8, 15, 15, 15, 15, 0, 0, 15, 15, 15, 7, 15, 15, 15, 15, 15, 15, 15, 0, 8, 15, 15, 15, 7, 15, 15, 7, 15,
        15, 15, 15, 15, 15, 15, 15, 15, 7, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15,
        15, 15, 15, 15, 15, 15, 15, 7};

    /**
     * Milliseconds left on the banner message: set to 2500 by event 2 of triggerEffect and drained
     * by advance.
     */
    private static int bannerTimer;

    /**
     * Milliseconds since the last sparkle spawned under the banner; it restarts from 0 once it
     * passes 100.
     */
    private static int announceTimer;

    /**
     * Index into Game.messages of the banner text.
     */
    private static int bannerIndex;

    /**
     * Shifting left and then arithmetically right by 8 keeps the low 24 bits and sign-extends
     * them, so any value within ±8388607 is stored unchanged. The same idiom recurs wherever a
     * position is read below.
     */
    public final void setBounds(int left, int top, int width, int height) {
        boundLeft = left << 8 >> 8;
        boundTop = top << 8 >> 8;
        boundWidth = width << 8 >> 8;
        boundHeight = height << 8 >> 8;
    }

    /**
     * Needs screenWidth and screenHeight already set. Each row is long enough for either screen
     * orientation, and rows 5 to 9 stay zero.
     */
    public static final void buildSkyGradient() {
        skyBuffer = new int[10][Math.max(screenHeight, screenWidth)];
        // World 3 overwrites the top third of its full-height gradient with two short bands: stop
        // 0 to stop 1 over the first sixth, then stop 1 to stop 2 over the next sixth.
        if (Game.world == 3) {
            setGradient(skyPalettes[Game.world][0], skyPalettes[Game.world][1], 0, screenHeight);
            fillGradientRow(0, false);
            setGradient(skyPalettes[Game.world][0], skyPalettes[Game.world][1], 0, screenHeight / 6);
            fillGradientRow(0, true);
            setGradient(skyPalettes[Game.world][1], skyPalettes[Game.world][2], screenHeight / 6, screenHeight / 3);
            fillGradientRow(0, true);
        } else {
            setGradient(skyPalettes[Game.world][0], skyPalettes[Game.world][1], 0, screenHeight);
            fillGradientRow(0, false);
        }
        int[] colors = new int[]{15935244, 16745510, 16774233, 52238, 3418868};
        // Rows 1 to 4 each blend one colour of the list into the next over the screen height.
        for (int i = 1; i <= 4; i++) {
            setGradient(colors[i - 1], colors[(i - 1) + 1], 0, screenHeight);
            fillGradientRow(i, false);
        }
    }

    /**
     * When partial, only the lines from gradientStart up to gradientEnd are written and the rest
     * of the row is left as it was. Otherwise the whole row is written, and lines past gradientEnd
     * get the end colour.
     */
    private static final void fillGradientRow(int index, boolean partial) {
        int start = partial ? gradientStart : 0;
        int end = partial ? gradientEnd : skyBuffer[index].length;
        for (int i = start; i < end; i++) {
            // Channels are unpacked on the assumption that the top byte of each colour is zero.
            int fromR = gradientColorA >> 16;
            int fromG = gradientColorA >> 8 & 0xff;
            int fromB = gradientColorA & 0xff;
            int toR = gradientColorB >> 16;
            int toG = gradientColorB >> 8 & 0xff;
            int toB = gradientColorB & 0xff;
            // offset counts lines into the band; lines before the band clamp to 0 and so get the
            // start colour.
            int offset = Math.max(0, Math.min(gradientEnd, i - gradientStart));
            int span;
            // A zero-length band is treated as length 1, so the division below cannot fail.
            if ((span = gradientEnd - gradientStart) == 0) {
                span = 1;
            }
            int t = (offset << 16) / (span < 0 ? -span : span);
            // Each channel is interpolated, shifted by gradientBrightness and clamped to 0..255
            // before the colour is repacked.
            int color = (Math.max(0, Math.min(255, fromR + ((toR - fromR) * t >> 16) + gradientBrightness)) << 16)
                    + (Math.max(0, Math.min(255, fromG + ((toG - fromG) * t >> 16) + gradientBrightness)) << 8)
                    + Math.max(0, Math.min(255, fromB + ((toB - fromB) * t >> 16) + gradientBrightness));
            skyBuffer[index][i] = color;
        }
    }

    /**
     * One step of a staged loader keyed by progress stage; stages other than 10, 30 and 50 load
     * nothing. Stage 30 supplies hudSprite, which every HUD layout helper below reads without
     * checks.
     */
    public static final void loadHudSprites(int stage) {
        switch (stage) {
            case 10:
                loadCountdownSprites();
                return;
            case 30:
                hudSprite = newSprite(new int[]{2490398, 2490399, 2490400, 2490401, 2490402, 2490403, 2490404,
                    2490405, 2490406, 2490407, 2490408, 2490409, 2686980});
                return;
            case 50:
                positionSprite = newSprite(new int[]{2555904, 2555905});
                break;
            default:
                break;
        }
    }

    /**
     * Turns trackMap into track points, loads the marker sprites and lays the points out once.
     * Must run before drawScene, which reads these arrays without checks.
     */
    public static final void initTrack() {
        entryCount = 0;
        // 400 rows is the full 20 by 20 grid, so every cell fits even if none were empty.
        trackEntries = new int[400][7];
        cameraPhase = 0;
        for (int row = 0; row < 20; row++) {
            int rowBase = row * 20;
            for (int col = 0; col < 20; col++) {
                byte cell;
                // Cells marked 15 produce no entry.
                if ((cell = trackMap[rowBase + col]) != 15) {
                    int offX = 0;
                    int offY = 0;
                    if (cell == 0) {
                        // Plain cells get a random offset; when Game.random() % 39 falls in 0..38,
                        // the offset lies between -10 and 9 units.
                        offX = Game.random() % 39 - 19 >> 1;
                        offY = Game.random() % 39 - 19 >> 1;
                        // Only rows 1 to 18 are checked, so plain cells on the first and last row
                        // always stay kind 0.
                        if (row > 0 && row < 19 && col > 0 && col < 20 && (trackMap[(row + 1) * 20 + col] == 15
                                || trackMap[(row - 1) * 20 + col] == 15 || trackMap[row * 20 + (col - 1)] == 15
                                || trackMap[row * 20 + (col + 1)] == 15)) {
                            // edge cell next to an empty one
                            cell = 31;
                        }
                    }
                    byte kind = cell;
                    // Cells are 39 units apart, with cell 10 at the origin: row 3, column 12
                    // becomes x -273 and z 78 before the offsets are added.
                    int z = (col - 10) * 39 + offY;
                    trackEntries[entryCount][0] = (row - 10) * 39 + offX;
                    trackEntries[entryCount][1] = 0;
                    trackEntries[entryCount][2] = z;
                    trackEntries[entryCount][6] = kind;
                    entryCount++;
                }
            }
        }
        // Marker sprite k serves cell kind k + 1, so kinds 1 to 8 can be drawn as sprites.
        markerSprites = new AnimatedSprite[]{
            loadSprite(2490390), loadSprite(2490391), loadSprite(2490392), loadSprite(2490393),
            loadSprite(2490394), loadSprite(2490395), loadSprite(2490396), loadSprite(2490397)
        };
        // The -600 z offset keeps oz away from zero in layoutTrack.
        cameraOffsetY = -80;
        cameraOffsetZ = -600;
        effectsEnabled = true;
        // drawOrder must be allocated before layoutTrack fills it.
        drawOrder = new int[entryCount];
        // Uses screenWidth and screenHeight as they already stand, because layoutTrack refreshes
        // them only afterwards; initScreen is what sets them beforehand.
        buildSkyGradient();
        layoutTrack();
    }

    /**
     * Paints projected track points for one kind filter, in far-to-near order. Sprite kinds use
     * their marker sprite. Kinds 0 and 31 become flat ellipses whose size and shade grow as depth
     * shrinks, and points deeper than maxDepth are skipped.
     */
    private static void drawTrackMarkers(Graphics graphics, int red, int green, int blue, int sizeScale, int shadeScale,
            int maxDepth, int kindFilter) {
        for (int k = 0; k < entryCount; k++) {
            int idx;
            int kind;
            // With kindFilter 0, only odd-indexed entries of kind 0 or 31 are drawn. A non-zero filter
            // selects every entry of exactly that kind.
            if ((((idx = drawOrder[k]) & 1) != 0 || kindFilter != 0)
                    && ((kind = trackEntries[idx][6]) == kindFilter || kindFilter == 0 && kind == 31)) {
                // Only a filter that is neither 0 nor 31 reaches this branch, because filter 0
                // admits kinds 0 and 31 only.
                if (kind != 0 && kind != 31) {
                    kind--;
                    markerSprites[kind].paintFrame(graphics, trackEntries[idx][3], trackEntries[idx][4]);
                } else if (trackEntries[k][5] <= maxDepth) {
                    // Radius and shade fall off with depth: at depth 600 << 12, a sizeScale of 300
                    // gives radius 8 and a shadeScale of 6000 gives shade 160.
                    int radius = (sizeScale << 16) / trackEntries[k][5];
                    int shade;
                    if ((shade = (shadeScale << 16) / trackEntries[k][5]) > 255) {
                        shade = 255;
                    }
                    // Shade is held within 140..255, so distant points never fall much below half
                    // brightness.
                    if (shade < 140) {
                        shade = 140;
                    }
                    // Each channel is multiplied by shade / 256.
                    graphics.setColor(shade * red >> 8, shade * green >> 8, shade * blue >> 8);
                    // The ellipse is 4r wide and 2r high, centred on the projected x, with its top
                    // edge at the projected y.
                    graphics.fillArc(trackEntries[idx][3] - (radius << 1), trackEntries[idx][4], radius << 2,
                            radius << 1, 0, 360);
                }
            }
        }
    }

    /**
     * Draws a strip of end caps and repeated middle tiles across the screen width: the far strip
     * uses frames 3 to 5 along the bottom edge, and the near strip frames 0 to 2 along the top.
     */
    private static void drawRoadside(Graphics graphics, boolean far) {
        if (far) {
            roadsideSprite.setFrame(3, 1, false);
            roadsideSprite.paintFrame(graphics, 0, screenHeight);
            int run;
            // Middle tiles are drawn only when the screen is wider than two cap widths; one extra
            // tile covers any remainder of run.
            if ((run = screenWidth - 2 * roadsideSprite.getWidth()) > 0) {
                int x = roadsideSprite.getWidth();
                roadsideSprite.setFrame(4, 1, false);
                for (int k = 0; k < 1 + run / roadsideSprite.getWidth(); k++) {
                    roadsideSprite.paintFrame(graphics, x, screenHeight);
                    x += roadsideSprite.getWidth();
                }
            }
            roadsideSprite.setFrame(5, 1, false);
            // The far right cap is placed at the screen edge itself, while the near one sits a
            // full sprite width inside it.
            roadsideSprite.paintFrame(graphics, screenWidth, screenHeight);
            return;
        }
        roadsideSprite.setFrame(0, 1, false);
        roadsideSprite.paintFrame(graphics, 0, 0);
        int run;
        if ((run = screenWidth - 2 * roadsideSprite.getWidth()) > 0) {
            int x = roadsideSprite.getWidth();
            roadsideSprite.setFrame(1, 1, false);
            for (int k = 0; k < 1 + run / roadsideSprite.getWidth(); k++) {
                roadsideSprite.paintFrame(graphics, x, 0);
                x += roadsideSprite.getWidth();
            }
        }
        roadsideSprite.setFrame(2, 1, false);
        roadsideSprite.paintFrame(graphics, screenWidth - roadsideSprite.getWidth(), 0);
    }

    /**
     * Static backdrop for loading screens: a full fill, a lower gradient from three quarters of
     * the way down, ground tiles along that line and the top strip. groundTileSprite may still be
     * null here, and the tiles are then skipped.
     */
    public static final void drawBackground(Graphics graphics) {
        graphics.setColor(6152443);
        int horizon = screenHeight * 3 >> 2;
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        MenuList.fillGradient(graphics, 0, horizon, screenWidth, screenHeight - horizon, 7267324, 12185853, 2);
        if (groundTileSprite != null) {
            // Enough tiles to cover the width plus one: with width 240 and 32-pixel tiles, 1 + 272
            // / 32 gives 9 tiles.
            int count = 1 + (screenWidth + groundTileSprite.getWidth()) / groundTileSprite.getWidth();
            for (int k = 0; k < count; k++) {
                int x = groundTileSprite.getWidth() * k;
                groundTileSprite.paintFrame(graphics, x, horizon);
            }
        }
        drawRoadside(graphics, false);
    }

    /**
     * Paints the map screen from back to front: lower band, bottom strip, sky and its gradient,
     * top strip, scrolling ground tiles, then the projected track points from layoutTrack. Unlike
     * drawBackground, it needs groundTileSprite to be loaded.
     */
    public static final void drawScene(Graphics graphics) {
        // Whole-pixel part of the 16.16 cameraBob; a negative value shrinks the lower band and
        // lowers the horizon line.
        int shift = cameraBob >> 16;
        int roadHeight = (screenHeight * 3 >> 2) + shift;
        int roadTop = screenHeight - roadHeight;
        graphics.setColor(635636);
        graphics.fillRect(0, roadTop, screenWidth, roadHeight);
        MenuList.fillGradient(graphics, 0, roadTop, screenWidth, 10, 4576249, 635636, 2);
        drawRoadside(graphics, true);
        graphics.setColor(6152443);
        int horizon = screenHeight / 5 - shift;
        graphics.fillRect(0, 0, screenWidth, roadTop);
        MenuList.fillGradient(graphics, 0, horizon, screenWidth, roadTop - horizon, 7267324, 12185853, 2);
        drawRoadside(graphics, false);
        int count;
        int tileSpan = (count = 1 + (screenWidth + groundTileSprite.getWidth()) / groundTileSprite.getWidth())
                * groundTileSprite.getWidth();
        // A full turn of scrollOffset, 512 units, moves the tiles by exactly one tileSpan, so the
        // row wraps seamlessly; the added 100000 keeps the dividend of the modulo positive for
        // ordinary offsets. With 9 tiles of 32 pixels, a span of 288, a scrollOffset of 128 shifts
        // the row by 72 pixels.
        int offset = scrollOffset * tileSpan / 512 + 100000;
        for (int k = 0; k < count; k++) {
            // Each tile wraps within the span and starts one tile left of the screen, so x runs
            // from minus one tile width up to span minus one tile width.
            int x = (offset + groundTileSprite.getWidth() * k) % tileSpan - groundTileSprite.getWidth();
            groundTileSprite.paintFrame(graphics, x, horizon);
        }
        if (!effectsEnabled) {
            return;
        }
        // Three marker passes in a fixed order: kind-7 sprites first, then every edge point as a
        // larger ellipse, then the odd-indexed plain and edge points as smaller ellipses on top.
        drawTrackMarkers(graphics, 0, 0, 0, 300, 6000, 5000000, 7);
        drawTrackMarkers(graphics, 255, 236, 179, 350, 12000, 2500000, 31);
        drawTrackMarkers(graphics, 0, 255, 30, 300, 6000, 5000000, 0);
        // The remaining sprite kinds are drawn last, still far to near, so they cover the
        // ellipses; kinds 0, 5, 7 and 31 are left out.
        for (int k = 0; k < entryCount; k++) {
            int idx = drawOrder[k];
            int kind;
            if ((kind = trackEntries[idx][6]) != 0 && kind != 7 && kind != 5 && kind != 31) {
                int y = trackEntries[idx][4];
                if (kind == 5) {
                    y += markerSprites[kind - 1].getHeight();
                }
                markerSprites[kind - 1].paintFrame(graphics, trackEntries[idx][3], y);
            }
        }
    }

    /**
     * Projects every track point for the current scrollOffset and cameraBob, then rebuilds
     * drawOrder; update calls it every frame on the map screen.
     */
    public static final void layoutTrack() {
        screenWidth = Platform.getWidth();
        screenHeight = Platform.getHeight();
        for (int k = 0; k < entryCount; k++) {
            int x = trackEntries[k][0];
            int z = trackEntries[k][2];
            int jitter = 0;
            // While the map is in state 3, each point gets its own random vertical shake.
            if (Game.mapState == 3) {
                jitter = Game.random() % 10 - 5;
            }
            // rotate around the vertical axis, then tilt and project
            int rx = x * Game.cos(scrollOffset) + z * Game.sin(scrollOffset);
            int rz = -x * Game.sin(scrollOffset) + z * Game.cos(scrollOffset);
            // The code treats Game.sin and Game.cos results as having 12 fraction bits, so
            // shifting by 12 returns to track units; px then restores 12 fraction bits for the
            // division below.
            int cx = rx >> 12;
            int cz = rz >> 12;
            int px = cx << 12;
            // A fixed tilt of 10 angle units; because every point has height 0, only z feeds the
            // tilted y and the depth.
            int sin = Game.sin(10);
            int cos = Game.cos(10);
            int dy = 0 - cz * sin;
            int dz = 0 + cz * cos;
            int oy = dy - (cameraOffsetY << 12);
            int oz = dz - (cameraOffsetZ << 12);
            // Perspective divide with a focal factor of 128. A point at x 0 and z 0 with no
            // rotation has oy 80 << 12 and oz 600 << 12, so it lands at the horizontal centre and
            // 17 pixels below two fifths of the screen height.
            projectedPoint[0] = (px << 7) / oz + (screenWidth >> 1);
            projectedPoint[1] = (oy << 7) / oz + (screenHeight << 1) / 5 + jitter;
            projectedPoint[2] = oz;
            trackEntries[k][3] = projectedPoint[0];
            // The stored y already includes the whole-pixel cameraBob shift, so the drawing
            // methods use it as it is.
            trackEntries[k][4] = projectedPoint[1] - (cameraBob >> 16);
            trackEntries[k][5] = projectedPoint[2];
            // drawOrder is reset to the identity order every frame, before sorting.
            drawOrder[k] = k;
        }
        // insertion sort by depth, farthest first
        for (int k = 1; k < entryCount; k++) {
            // The depth column is shifted together with drawOrder, so afterwards
            // trackEntries[k][5] holds the depth of the k-th point drawn, while columns 3, 4 and 6
            // still belong to entry k.
            int depth = trackEntries[k][5];
            int idx = drawOrder[k];
            int j;
            for (j = k - 1; j >= 0 && trackEntries[j][5] < depth; j--) {
                trackEntries[j + 1][5] = trackEntries[j][5];
                drawOrder[j + 1] = drawOrder[j];
            }
            trackEntries[j + 1][5] = depth;
            drawOrder[j + 1] = idx;
        }
    }

    /**
     * Per-frame step of the map screen: particles, camera lift, clocks, heading and sway, then a
     * fresh layoutTrack.
     */
    public final void update(int dt) {
        updateParticles(dt);
        // Raises the 16.16 lift by 3000 per millisecond until it reaches 0; starting from
        // getRestingBob on a 320-line screen, -128 << 16, that takes about 2800 ms.
        cameraBob = Math.min(0, cameraBob + dt * 3000);
        progress += dt;
        distance += dt;
        // bumpOffset decays toward 0 by one unit per millisecond from either side and never
        // crosses it.
        if (bumpOffset > 0) {
            if ((bumpOffset -= dt) < 0) {
                bumpOffset = 0;
            }
        } else if (bumpOffset < 0 && (bumpOffset += dt) > 0) {
            bumpOffset = 0;
        }
        // Each world owns an equal slice of the 512-unit turn: with 4 entries in Game.levels,
        // world 2 targets 256.
        targetHeading = (Game.world << 9) / Game.levels.length;
        int cur = headingFixed >> 16;
        int goal = targetHeading;
        // If the goal is half a turn or more away, it is moved by a full turn so the heading goes
        // the shorter way. From 450 toward 0 the goal becomes 512, and the modulo below folds the
        // result back to 0.
        if (Math.abs(targetHeading - cur) >= 256) {
            if (cur >= 307) {
                goal += 512;
            } else {
                goal -= 512;
            }
        }
        int goalFixed = goal << 16;
        if (cur < goal) {
            // The heading moves 12000 per millisecond in 16.16, about 0.18 units, and stops
            // exactly on the goal.
            if ((headingFixed += dt * 12000) > goalFixed) {
                headingFixed = goalFixed;
            }
        } else if (cur > goal && (headingFixed -= dt * 12000) < goalFixed) {
            headingFixed = goalFixed;
        }
        // Keeps a non-negative heading below one full turn, 512 << 16.
        headingFixed %= 33554432;
        // A sway of up to 8 units either way, whose phase advances one unit every 16 ms.
        int sway = Game.sin((cameraPhase += dt) >> 4) << 3 >> 12;
        scrollOffset = (headingFixed >> 16) + sway;
        // In map state 3 the heading is driven directly: starting from the previous world's slice,
        // it advances one slice per 4000 ms of Game.mapTimer.
        if (Game.mapState == 3) {
            scrollOffset = (Game.world - 1 << 9) / Game.levels.length
                    + (Game.mapTimer << 9) / Game.levels.length / 4000;
        }
        if (Game.mapState == 5) {
            // During the outro, the view turns half a turn (256 units) over 5000 ms while
            // cameraBob rises from rest to zero.
            scrollOffset = 256 + 256 * Game.outroTimer / 5000;
            // Only the whole-pixel part of the resting lift is scaled, so the result stays on
            // whole pixels.
            cameraBob = ((getRestingBob() >> 16) * (5000 - Game.outroTimer) / 5000) << 16;
        }
        layoutTrack();
    }

    /**
     * Starts the map lowered by the resting lift, resets the level and allocates a fresh particle
     * pool; every particle method below depends on this pool.
     */
    public final void reset() {
        cameraBob = getRestingBob();
        Game.resetLevel();
        particles = new int[200][12];
        clearParticles();
    }

    /**
     * Centres the backdrop view in the 480 by 560 area that drawTrackObjects clamps to.
     */
    public final void resetView() {
        viewXFixed = 240 << 16;
        viewYFixed = 280 << 16;
    }

    /**
     * Frees every sprite this class loads for a level, but only once loadLevel has reached stage
     * 90. The UI sprites from loadExtraSprites, the HUD sprites and the marker sprites are left
     * alone.
     */
    public static final void releaseSprites() {
        if (loaded) {
            // Level-specific sprites go first, using the world they were loaded for.
            // releaseLevelSprites clears loaded, but the check above has already passed.
            releaseLevelSprites(Game.loadedWorld);
            // releaseSprite returns null, so each assignment both frees the sprite and clears the
            // field.
            carBodySprite = releaseSprite(carBodySprite);
            carDetailSprite = releaseSprite(carDetailSprite);
            flagSprite = releaseSprite(flagSprite);
            shotIconSprite = releaseSprite(shotIconSprite);
            cursorSprite = releaseSprite(cursorSprite);
            effectSprite = releaseSprite(effectSprite);
            bonusSprite = releaseSprite(bonusSprite);
            dustSprite = releaseSprite(dustSprite);
            nitroSprite = releaseSprite(nitroSprite);
            wreckSprite = releaseSprite(wreckSprite);
            shieldSprite = releaseSprite(shieldSprite);
            bridgeTopSprite = releaseSprite(bridgeTopSprite);
            bridgeSideSprite = releaseSprite(bridgeSideSprite);
            puffSprite = releaseSprite(puffSprite);
            // pickupSprites keeps its array with null entries, while several arrays below are
            // dropped entirely.
            if (pickupSprites != null) {
                for (int k = 0; k < pickupSprites.length; k++) {
                    pickupSprites[k] = releaseSprite(pickupSprites[k]);
                }
            }
            speedSprite = releaseSprite(speedSprite);
            colorSprite = releaseSprite(colorSprite);
            if (bonusIconSprites != null) {
                for (int k = 0; k < bonusIconSprites.length; k++) {
                    bonusIconSprites[k] = releaseSprite(bonusIconSprites[k]);
                }
                bonusIconSprites = null;
            }
            sparkSprite = releaseSprite(sparkSprite);
            explosionSprite = releaseSprite(explosionSprite);
            if (itemSprites != null) {
                for (int k = 0; k < itemSprites.length; k++) {
                    itemSprites[k] = releaseSprite(itemSprites[k]);
                }
                itemSprites = null;
            }
            loaded = false;
            if (countdownSprites != null) {
                for (int k = 0; k < countdownSprites.length; k++) {
                    countdownSprites[k] = releaseSprite(countdownSprites[k]);
                }
            }
            countdownSprites = null;
            startLightSprite = releaseSprite(startLightSprite);
            // objectSprites is read without a null check, which holds because loaded is set only
            // right after stage 90 fills it.
            for (int k = 0; k < objectSprites.length; k++) {
                if (objectSpriteIds[k] != -1) {
                    objectSprites[k] = releaseSprite(objectSprites[k]);
                }
            }
            objectSprites = null;
            raceStartSprite = releaseSprite(raceStartSprite);
            loaded = false;
        }
    }

    /**
     * Loads the shared UI sprites that loading screens, menus and the map draw with: panel frame
     * pieces, the menu sprite, the progress banner, the roadside strip and the ground tile.
     * drawFrame, drawLoading and drawScene need them loaded first.
     */
    public static final void loadExtraSprites() {
        panelFrameSprite = newSprite(new int[]{2818055, 2818056, 2818053, 2818052, 2818051, 2818059, 2818060, 2818058,
            2818057, 2818054});
        menuSprite = loadSprite(2883584);
        bannerSprite = newSprite(new int[]{2883608, 2883609});
        // Frames 0 to 2 form the top strip and frames 3 to 5 the bottom strip used by
        // drawRoadside.
        roadsideSprite = newSprite(new int[]{2555906, 2555910, 2555911, 2555907, 2555912, 2555908});
        groundTileSprite = loadSprite(2490389);
    }

    /**
     * Fills countdownSprites with one sprite per bgSpriteIds entry and loads the start light. Both
     * loadHudSprites stage 10 and loadLevel stage 90 call it, and each call replaces the array.
     */
    private static void loadCountdownSprites() {
        countdownSprites = new AnimatedSprite[bgSpriteIds.length];
        for (int k = 0; k < countdownSprites.length; k++) {
            countdownSprites[k] = loadSprite(bgSpriteIds[k]);
        }
        startLightSprite = loadSprite(2424845);
    }

    /**
     * Frees the per-world data: layout bytes, sky buffer, trail, vehicle and track-object sprites,
     * and one boss sprite set. Afterwards skyBuffer stays null until buildSkyGradient runs again.
     */
    public static final void releaseLevelSprites(int world) {
        if (!loaded) {
            return;
        }
        layoutBytes = null;
        skyBuffer = null;
        if (trailSprites != null) {
            for (int k = 0; k < trailSprites.length; k++) {
                trailSprites[k] = releaseSprite(trailSprites[k]);
            }
            trailSprites = null;
        }
        if (vehicleSprites != null) {
            for (int k = 0; k < vehicleSprites.length; k++) {
                vehicleSprites[k] = releaseSprite(vehicleSprites[k]);
            }
            vehicleSprites = null;
        }
        if (trackObjects != null) {
            for (int k = 0; k < trackObjects.length; k++) {
                trackObjects[k] = releaseSprite(trackObjects[k]);
            }
            trackObjects = null;
        }
        // world picks which per-world boss set is released, and it must match the world used at
        // stage 40 of loadLevel.
        if (world == 0) {
            shadowSprite = releaseSprite(shadowSprite);
            frontSprite = releaseSprite(frontSprite);
            frontGlowSprite = releaseSprite(frontGlowSprite);
            rearWheelSprite = releaseSprite(rearWheelSprite);
            wheelSmokeSprite = releaseSprite(wheelSmokeSprite);
            wheelDustSprite = releaseSprite(wheelDustSprite);
            flashSprite = releaseSprite(flashSprite);
            hazardSprite = releaseSprite(hazardSprite);
        } else if (world == 1) {
            rearSprite = releaseSprite(rearSprite);
            rearGlowSprite = releaseSprite(rearGlowSprite);
            sideSprite = releaseSprite(sideSprite);
            sideGlowSprite = releaseSprite(sideGlowSprite);
            tailSprite = releaseSprite(tailSprite);
            tailGlowSprite = releaseSprite(tailGlowSprite);
            hazardSprite = releaseSprite(hazardSprite);
        } else if (world == 2) {
            lightSprite = releaseSprite(lightSprite);
            lightGlowSprite = releaseSprite(lightGlowSprite);
            skidSprite = releaseSprite(skidSprite);
            skidSmokeSprite = releaseSprite(skidSmokeSprite);
            wheelSprite = releaseSprite(wheelSprite);
            hazardSprite = releaseSprite(hazardSprite);
        } else {
            exhaustPuffSprite = releaseSprite(exhaustPuffSprite);
            exhaustSprite = releaseSprite(exhaustSprite);
            crashFlashSprite = releaseSprite(crashFlashSprite);
            crashSmokeSprite = releaseSprite(crashSmokeSprite);
            wakeSprite = releaseSprite(wakeSprite);
            dustBurstSprite = releaseSprite(dustBurstSprite);
            hazardSprite = releaseSprite(hazardSprite);
        }
        // Clearing loaded makes a second call, or a later separate releaseSprites, do nothing.
        loaded = false;
    }

    /**
     * Release that tolerates null and always returns null, for use as field =
     * releaseSprite(field).
     */
    private static AnimatedSprite releaseSprite(AnimatedSprite sprite) {
        if (sprite != null) {
            sprite.release();
        }
        return null;
    }

    /**
     * Staged loader for a race, stepped in tens from 0 to 90 so that a loading screen can draw
     * between steps; only stage 90 sets loaded. Each stage picks its sprites by Game.world as it
     * stands at that call.
     */
    public static final void loadLevel(int stage) {
        switch (stage) {
            case 0:
                loadLayoutData();
                carBodySprite = loadSprite(2883589);
                carDetailSprite = loadSprite(2883588);
                return;
            case 10:
                // Rebuilds the sky, which releaseLevelSprites drops.
                buildSkyGradient();
                trailSprites = new AnimatedSprite[carPaintIds[Game.world].length];
                for (int k = 0; k < trailSprites.length; k++) {
                    trailSprites[k] = loadSprite(carPaintIds[Game.world][k]);
                }
                break;
            case 20:
                flagSprite = newSprite(new int[]{2490371, 2490370});
                vehicleSprites = new AnimatedSprite[carSpriteIds[Game.world].length];
                for (int k = 0; k < vehicleSprites.length; k++) {
                    vehicleSprites[k] = loadSprite(carSpriteIds[Game.world][k]);
                }
                shotIconSprite = newSprite(new int[]{2949123, 2686978});
                return;
            case 30: {
                loadTrackObjects();
                // Eleven glyphs are read; drawParticles uses 0 to 9 for digits and 10 as the
                // leading mark of a score popup.
                markerPatterns = new int[11][];
                AnimatedSprite sheet = loadSprite(2686976);
                for (int k = 0; k < markerPatterns.length; k++) {
                    // For each frame k, the first short at the frame data offset is the dot count,
                    // and readFrameField returns fields 0 and 1 of each dot as its x and y.
                    sheet.resetTo(k);
                    int dataOffset = sheet.getFrameDataOffset();
                    short[] data = sheet.getCurrentData();
                    short len = data[dataOffset];
                    markerPatterns[k] = new int[len << 1];
                    for (int p = 0; p < len; p++) {
                        int px = readFrameField(sheet, p, 0);
                        int py = readFrameField(sheet, p, 1);
                        markerPatterns[k][p << 1] = px;
                        markerPatterns[k][(p << 1) + 1] = py;
                    }
                }
                // The sheet is needed only while it is being read, so it is released at once.
                sheet.release();
                break;
            }
            case 40:
                // Each of the four world sets fills its own fields, and every set ends with a
                // two-part hazardSprite.
                if (Game.world == 0) {
                    shadowSprite = loadSprite(2424844);
                    frontSprite = loadSprite(2949138);
                    frontGlowSprite = loadSprite(2949137);
                    rearWheelSprite = loadSprite(2949136);
                    wheelSmokeSprite = loadSprite(2490372);
                    wheelDustSprite = loadSprite(2949126);
                    flashSprite = loadSprite(2949139);
                    hazardSprite = newSprite(new int[]{2752514, 2686987});
                } else if (Game.world == 1) {
                    rearSprite = loadSprite(2883612);
                    rearGlowSprite = loadSprite(2949122);
                    sideSprite = loadSprite(2883614);
                    sideGlowSprite = loadSprite(2949120);
                    tailSprite = loadSprite(2883611);
                    tailGlowSprite = loadSprite(2949121);
                    hazardSprite = newSprite(new int[]{2949142, 2686987});
                } else if (Game.world == 2) {
                    lightSprite = loadSprite(2883585);
                    lightGlowSprite = loadSprite(2883586);
                    skidSprite = loadSprite(2949141);
                    skidSmokeSprite = loadSprite(2949140);
                    wheelSprite = loadSprite(2883587);
                    hazardSprite = newSprite(new int[]{2949143, 2686987});
                } else {
                    exhaustPuffSprite = loadSprite(2883613);
                    exhaustSprite = loadSprite(2883602);
                    crashFlashSprite = loadSprite(2883603);
                    crashSmokeSprite = loadSprite(2883590);
                    wakeSprite = loadSprite(2883605);
                    dustBurstSprite = loadSprite(2883604);
                    hazardSprite = newSprite(new int[]{2949144, 2686987});
                }
                // drawGame uses frames 0, 1, 10 and 11 as fixed layers and picks the cursor style
                // frames from 2 upward.
                cursorSprite = newSprite(new int[]{2555943, 2555944, 2555945, 2555946, 2555947, 2555948, 2555949,
                    2555950, 2555951, 2555952, 2621440, 2621441});
                return;
            case 50:
                bonusSprite = loadSprite(2490373);
                dustSprite = loadSprite(2686985);
                nitroSprite = loadSprite(2686977);
                wreckSprite = loadSprite(2686983);
                shieldSprite = newSprite(new int[]{2555936, 2555937, 2555938, 2555939, 2555940, 2555941, 2555942});
                // Each world gets its own top and side bridge tiles; drawBridgeRow and
                // drawBridgeColumn use frames 0 to 4 of them.
                if (Game.world == 0) {
                    bridgeTopSprite = newSprite(new int[]{2555914, 2555915, 2555916, 2555917, 2555918});
                    bridgeSideSprite = newSprite(new int[]{2555919, 2555920, 2555921, 2555922, 2555923});
                    return;
                }
                if (Game.world == 1) {
                    bridgeTopSprite = newSprite(new int[]{2555924, 2555925, 2555926, 2555927, 2555928});
                    bridgeSideSprite = newSprite(new int[]{2555929, 2555930, 2555931, 2555932, 2555933});
                    return;
                }
                if (Game.world == 2) {
                    bridgeTopSprite = newSprite(new int[]{2883592, 2883593, 2883594, 2883595, 2883596});
                    bridgeSideSprite = newSprite(new int[]{2883597, 2883598, 2883599, 2883600, 2883601});
                    return;
                }
                bridgeTopSprite = newSprite(new int[]{2621451, 2621452, 2621453, 2621454, 2621455});
                bridgeSideSprite = newSprite(new int[]{2621456, 2621457, 2621458, 2621459, 2621460});
                return;
            case 60:
                puffSprite = newSprite(new int[]{2424841, 2424836, 2424842});
                pickupSprites = new AnimatedSprite[]{
                    loadSprite(2490384), loadSprite(2359303), loadSprite(2490385),
                    loadSprite(2359302), loadSprite(2490383), loadSprite(2359301)
                };
                for (int k = 0; k < pickupSprites.length; k++) {
                    pickupSprites[k].setFrame(0, -1, false);
                }
                break;
            case 70:
                speedSprite = newSprite(new int[]{2424836, 2424837, 2424838, 2424839});
                colorSprite = newSprite(new int[]{2424833, 2424835, 2359305, 2424832, 2359304, 2424834});
                return;
            case 80:
                bonusIconSprites = new AnimatedSprite[]{
                    loadSprite(2424845), loadSprite(2424843), loadSprite(-1),
                    loadSprite(2424845), loadSprite(2424843), loadSprite(-1)
                };
                sparkSprite = loadSprite(2883610);
                explosionSprite = loadSprite(2621450);
                // drawGame indexes itemSprites by object colour and adds 8 for the alternate set,
                // so the second half starts at index 8.
                itemSprites = new AnimatedSprite[]{
                    loadSprite(2293760), loadSprite(2293764), loadSprite(2293762),
                    loadSprite(2293765), loadSprite(2293761), loadSprite(2293772),
                    loadSprite(2293769), loadSprite(2424843), loadSprite(2293760),
                    loadSprite(2293763), loadSprite(2293766), loadSprite(2293767),
                    loadSprite(2293768), loadSprite(2293770), loadSprite(2293771),
                    loadSprite(2424840)
                };
                return;
            case 90:
                // objectSprites keeps the id order, so drawItem and kind-19 particles can index it
                // by tool or object number.
                objectSprites = new AnimatedSprite[objectSpriteIds.length];
                for (int k = 0; k < objectSprites.length; k++) {
                    if (objectSpriteIds[k] != -1) {
                        objectSprites[k] = loadSprite(objectSpriteIds[k]);
                    }
                }
                raceStartSprite = loadSprite(2686984);
                loadCountdownSprites();
                // Marks the level as fully loaded; from here on, the release methods act.
                loaded = true;
                break;
            default:
                break;
        }
    }

    /**
     * Clears the per-race clocks; nextEffectTime starts at the lowest usable value, so the first
     * puff is allowed at once.
     */
    public final void resetTimers() {
        nextEffectTime = -2147483647;
        distance = 0;
        raceTime = 0;
        boostTimer = 400;
        cooldownTimer = 600;
        countdownTicks = 0;
    }

    /**
     * Zeroes all 12 fields of every slot, which frees every slot.
     */
    public final void clearParticles() {
        for (int k = 0; k < 200; k++) {
            for (int j = 0; j < 12; j++) {
                particles[k][j] = 0;
            }
        }
    }

    // particle slots: 0,1 offset, 2,3 velocity, 4,5 acceleration, 6 life, 7 repeats, 8 type, 9,10 origin, 11 layer
    public final void updateParticles(int dt) {
        // Ages every live slot by dt milliseconds. Slots 0 and 1 hold a 16.16 offset from the
        // origin in slots 9 and 10, and the velocity is in the same units per millisecond. The low
        // byte of slot 8 is the kind, and the bits above it carry a per-kind parameter.
        for (int k = 0; k < 200; k++) {
            int[] p;
            // A slot is live while its repeat count in slot 7 is above 0.
            int kind = (p = particles[k])[8] & 0xff;
            if (p[7] > 0) {
                int vx = p[2];
                int vy = p[3];
                int moving = 1;
                // Kind 0 slows as it ages: its velocity is scaled by life / 1000, so with 500 ms
                // left it moves at half speed.
                if (kind == 0) {
                    vx = vx * p[6] / 1000;
                    vy = vy * p[6] / 1000;
                } else if (kind == 19) {
                    // homes in on the target while wobbling around the path
                    int dxp = Game.targetX() - vx;
                    int dyp = Game.targetY() - vy;
                    // The path eases in by the square of the elapsed life: with 375 of 750 ms
                    // left, remSq / full is 140625 / 562500, a quarter of the way to the target.
                    int full = 750 * 750;
                    int rem = 750 - p[6];
                    int remSq = rem * rem;
                    particles[k][0] = vx + dxp * remSq / full;
                    particles[k][1] = vy + dyp * remSq / full;
                    // Wobble strength ramps up over the first 255 ms and down over the last 255,
                    // peaking at 255 * 30 >> 8, which is 29 pixels.
                    int min = Math.min(255, 750 - particles[k][6]);
                    int strength = Math.min(Math.min(255, particles[k][6]), min);
                    int wobble = strength * 30 >> 8;
                    // The parameter bits shift each particle's wobble phase by 25 units per step.
                    int phase = particles[k][8] >> 8;
                    int angle = p[6] + phase * 25;
                    particles[k][0] += Game.sin(angle) * wobble >> 12;
                    particles[k][1] += Game.cos(angle) * wobble >> 12;
                    // The absolute position is stored back as 16.16, and the velocity is zeroed so
                    // the generic step below leaves it alone.
                    particles[k][0] <<= 16;
                    particles[k][1] <<= 16;
                    vx = 0;
                    vy = 0;
                    moving = 0;
                    // Slot 4 is reused to hold the life at the last trail spawn, so a smoke pair
                    // follows every 75 ms of life.
                    if (particles[k][4] == 0 || particles[k][6] < particles[k][4] - 75) {
                        spawnEffect(5, particles[k][0] >> 16, particles[k][1] >> 16, 2, 1, true);
                        spawnEffect(6, particles[k][0] >> 16, particles[k][1] >> 16, 2, 1, true);
                        particles[k][4] = particles[k][6];
                    }
                } else if (kind == 4) {
                    // Kind 4 moves at max(100, life - 400) / 500 of its velocity, so any life up
                    // to 500 ms gives one fifth.
                    int max = Math.max(100, Math.max(0, p[6]) - 400);
                    vx = vx * max / 500;
                    vy = vy * max / 500;
                }
                // Acceleration from slots 4 and 5 updates the velocity, except for kind 19, whose
                // slot 4 is not an acceleration.
                if (moving != 0) {
                    p[2] += p[4] * dt;
                    p[3] += p[5] * dt;
                }
                p[0] += vx * dt;
                p[1] += vy * dt;
                p[6] -= dt;
                // When life runs out, the slot loses one repeat and restarts with the same type,
                // so a repeat count of 3 plays the effect three times. At 0 repeats the slot is
                // free even though it was just reinitialised.
                if (p[6] < 0) {
                    p[7]--;
                    initParticle(k, p[8]);
                }
            }
        }
    }

    /**
     * Sets the type and a fresh starting state for one kind; slot 11 is the draw layer, 0 unless
     * the kind sets 1. Kinds not listed keep whatever the slot already held.
     */
    private void initParticle(int idx, int type) {
        particles[idx][8] = type;
        particles[idx][11] = 0;
        int kind;
        switch (kind = type & 0xff) {
            // Kind 0 starts at the origin with a random direction, a speed below 5000 and a random
            // life that starts at 400 ms.
            case 0: {
                particles[idx][0] = 0;
                particles[idx][1] = 0;
                particles[idx][4] = 0;
                particles[idx][5] = 0;
                int angle = Game.random() % 512;
                int speed = Game.random() % 5000;
                particles[idx][2] = Game.cos(angle) * speed >> 12;
                particles[idx][3] = Game.sin(angle) * speed >> 12;
                particles[idx][6] = Game.random() % 600 + 400;
                return;
            }
            // Kind 1 is a score popup; spawnEffect sets its life from the value in the parameter
            // bits.
            case 1:
                particles[idx][0] = 0;
                particles[idx][1] = 0;
                particles[idx][4] = 0;
                particles[idx][5] = 0;
                particles[idx][2] = 0;
                particles[idx][3] = 0;
                particles[idx][11] = 1;
                return;
            // Kind 2 uses the shared scattered setup at the end.
            case 2:
                break;
            case 3:
                particles[idx][0] = 0;
                particles[idx][1] = 0;
                particles[idx][4] = 0;
                particles[idx][5] = 0;
                particles[idx][2] = 0;
                particles[idx][3] = 0;
                particles[idx][6] = 400;
                particles[idx][11] = 1;
                return;
            // Bursts start at the origin and fly out at a speed that starts at 3250; x uses sine
            // and y minus cosine, so angle 0 points up the screen. Kind 20 flies twice as fast,
            // and kind 9 stays on layer 0.
            case 4:
            case 9:
            case 20: {
                particles[idx][0] = 0;
                particles[idx][1] = 0;
                int angle = Game.random() % 512;
                int speed = 3250 + Game.random() % 13000;
                particles[idx][2] = Game.sin(angle) * speed >> 12;
                particles[idx][3] = -Game.cos(angle) * speed >> 12;
                particles[idx][4] = 0;
                particles[idx][5] = 0;
                particles[idx][6] = 250 + Game.random() % 250;
                particles[idx][11] = 1;
                if (kind == 20) {
                    particles[idx][2] <<= 1;
                    particles[idx][3] <<= 1;
                }
                if (kind == 9) {
                    particles[idx][11] = 0;
                }
                return;
            }
            // Kind 5 picks a random velocity and then shares kind 16's setup.
            case 5: {
                int angle = Game.random() % 512;
                int speed = Game.random() % 5000;
                particles[idx][2] = Game.cos(angle) * speed >> 12;
                particles[idx][3] = Game.sin(angle) * speed >> 12;
            }
            // falls through
            case 16: {
                if (kind == 16) {
                    particles[idx][11] = 1;
                }
                int angle = Game.random() % 512;
                // Starts on a circle of radius 8 pixels stored as 16.16: cos * 8 >> 12 gives whole
                // pixels, then << 16 converts them.
                particles[idx][0] = Game.cos(angle) << 3 >> 12 << 16;
                particles[idx][1] = Game.sin(angle) << 3 >> 12 << 16;
                // Cars.gravityX and gravityY become the acceleration, so these particles speed up
                // along that vector.
                particles[idx][4] = Cars.gravityX;
                particles[idx][5] = Cars.gravityY;
                particles[idx][6] = Game.random() % 800;
                return;
            }
            // Kind 6: the same circle start and acceleration as kind 5, with a slower drift below
            // 1000 and up to 600 ms of life.
            case 6: {
                int angle = Game.random() % 512;
                particles[idx][0] = Game.cos(angle) << 3 >> 12 << 16;
                particles[idx][1] = Game.sin(angle) << 3 >> 12 << 16;
                particles[idx][4] = Cars.gravityX;
                particles[idx][5] = Cars.gravityY;
                int moveAngle = Game.random() % 512;
                int speed = Game.random() % 1000;
                particles[idx][2] = Game.cos(moveAngle) * speed >> 12;
                particles[idx][3] = Game.sin(moveAngle) * speed >> 12;
                particles[idx][6] = Game.random() % 600;
                return;
            }
            // Kinds 7 and 15: circle start, no acceleration and up to 3000 ms of life;
            // drawParticles plays kind 7 across that span.
            case 7:
            case 15: {
                int angle = Game.random() % 512;
                particles[idx][0] = Game.cos(angle) << 3 >> 12 << 16;
                particles[idx][1] = Game.sin(angle) << 3 >> 12 << 16;
                particles[idx][4] = 0;
                particles[idx][5] = 0;
                int moveAngle = Game.random() % 512;
                int speed = Game.random() % 5000;
                particles[idx][2] = Game.cos(moveAngle) * speed >> 12;
                particles[idx][3] = Game.sin(moveAngle) * speed >> 12;
                particles[idx][6] = Game.random() % 3000;
                particles[idx][11] = 1;
                return;
            }
            // Kinds 8 and 22 start at the origin with a life of at least 850 ms; drawParticles
            // keeps kind 8 hidden while its life is 850 or more.
            case 8:
            case 22: {
                particles[idx][0] = 0;
                particles[idx][1] = 0;
                int angle = Game.random() % 512;
                int speed = Game.random() % 5000;
                particles[idx][2] = Game.cos(angle) * speed >> 12;
                particles[idx][3] = Game.sin(angle) * speed >> 12;
                particles[idx][4] = 0;
                particles[idx][5] = 0;
                particles[idx][6] = 850 + Game.random() % 150;
                particles[idx][11] = 1;
                return;
            }
            // Still puffs of 300 ms on layer 1; kind 21 instead drifts, lives 1000 ms and draws on
            // layer 0.
            case 10:
            case 11:
            case 12:
            case 13:
            case 21:
                particles[idx][0] = 0;
                particles[idx][1] = 0;
                particles[idx][4] = 0;
                particles[idx][5] = 0;
                particles[idx][2] = 0;
                particles[idx][3] = 0;
                particles[idx][6] = 300;
                particles[idx][11] = 1;
                if (kind == 21) {
                    particles[idx][11] = 0;
                    int angle = Game.random() % 512;
                    int speed = Game.random() % 5000;
                    particles[idx][2] = Game.cos(angle) * speed >> 12;
                    particles[idx][3] = Game.sin(angle) * speed >> 12;
                    particles[idx][6] = 1000;
                }
                return;
            // Kind 17 fixes its life at 1500 before the shared setup, which then skips the random
            // life for it.
            case 17:
                particles[idx][6] = 1500;
                // falls through
            case 14:
                particles[idx][11] = 1;
                break;
            case 18: {
                particles[idx][11] = 1;
                particles[idx][0] = 0;
                particles[idx][1] = 0;
                particles[idx][4] = 0;
                particles[idx][5] = 0;
                int angle = Game.random() % 512;
                int speed = Game.random() % 5000;
                particles[idx][2] = Game.cos(angle) * speed >> 12;
                particles[idx][3] = Game.sin(angle) * speed >> 12;
                particles[idx][6] = Game.random() % 600 + 400;
                return;
            }
            // Kind 19 rests for 750 ms; spawnEffect then stores its start point in slots 2 and 3.
            case 19:
                particles[idx][11] = 1;
                particles[idx][0] = 0;
                particles[idx][1] = 0;
                particles[idx][4] = 0;
                particles[idx][5] = 0;
                particles[idx][2] = 0;
                particles[idx][3] = 0;
                particles[idx][6] = 750;
                return;
            // Kind 23 lives under 500 ms, matching the 500 ms frame mapping in drawParticles.
            case 23: {
                particles[idx][0] = 0;
                particles[idx][1] = 0;
                int angle = Game.random() % 512;
                int speed = Game.random() % 5000;
                particles[idx][2] = Game.cos(angle) * speed >> 12;
                particles[idx][3] = Game.sin(angle) * speed >> 12;
                particles[idx][4] = 0;
                particles[idx][5] = 0;
                particles[idx][11] = 1;
                particles[idx][6] = Game.random() % 500;
                return;
            }
            default:
                return;
        }
        // Shared setup for kinds 2, 14 and 17: a random start within about 8 pixels of the origin,
        // a slow drift and layer 1.
        particles[idx][0] = -8 + Game.random() % 16 << 16;
        particles[idx][1] = -8 + Game.random() % 16 << 16;
        particles[idx][4] = 0;
        particles[idx][5] = 0;
        particles[idx][11] = 1;
        int angle = Game.random() % 512;
        int speed = Game.random() % 1000;
        particles[idx][2] = Game.cos(angle) * speed >> 12;
        particles[idx][3] = Game.sin(angle) * speed >> 12;
        if (kind != 17) {
            particles[idx][6] = Game.random() % 600;
        }
    }

    /**
     * Bigger values get longer popups: 3 gives 800 ms, and anything from 10 up gives 1500 ms.
     */
    private static final int popupLifetime(int n) {
        return 500 + Math.min(10, n) * 100;
    }

    /**
     * Claims free slots in index order for count / 2 particles, at least one, each repeating life
     * times; a count of 15 gives 7 particles, and counts of 0 or 1 give 1. If fewer slots are
     * free, fewer particles appear and no error is raised.
     */
    public final void spawnEffect(int type, int x, int y, int count, int life, boolean wrap) {
        int budget;
        int remaining = (budget = count >> 1) < 1 ? 1 : budget;
        for (int k = 0; k < 200; k++) {
            if (particles[k][7] <= 0) {
                remaining--;
                particles[k][9] = x;
                particles[k][10] = y;
                // wrap sign-extends the low 24 bits of the origin, matching how positions are read
                // elsewhere.
                if (wrap) {
                    particles[k][9] <<= 8;
                    particles[k][9] >>= 8;
                    particles[k][10] <<= 8;
                    particles[k][10] >>= 8;
                }
                particles[k][7] = life;
                initParticle(k, type);
                // Popups take their duration from the value in the type's upper bits.
                if ((type & 0xff) == 1) {
                    particles[k][6] = popupLifetime(particles[k][8] >> 8);
                } else if ((type & 0xff) == 19) {
                    particles[k][2] = particles[k][9];
                    particles[k][3] = particles[k][10];
                    particles[k][9] = 0;
                    particles[k][10] = 0;
                }
            }
            // Checked after every slot scanned, so the loop ends right after the last slot it
            // claims.
            if (remaining <= 0) {
                break;
            }
        }
    }

    /**
     * Frees every slot by zeroing its repeat count; the other fields stay until the slot is
     * reused.
     */
    public final void stopParticles() {
        for (int k = 0; k < 200; k++) {
            particles[k][7] = 0;
        }
    }

    /**
     * Draws the live slots of one layer. With relative set, world positions become screen
     * positions by subtracting the camera, except for kinds 22 and 23, which are always in screen
     * pixels.
     */
    public final void drawParticles(Graphics graphics, int layer, boolean relative) {
        for (int k = 0; k < 200; k++) {
            if (particles[k][11] == layer && particles[k][7] > 0) {
                int px = particles[k][9] + (particles[k][0] >> 16);
                int py = particles[k][10] + (particles[k][1] >> 16);
                int kind = particles[k][8] & 0xff;
                if (relative && kind != 22 && kind != 23) {
                    px -= cameraScreenX;
                    py -= cameraScreenY;
                }
                if (kind == 1) {
                    // popping score number
                    int value = particles[k][8] >> 8;
                    int digits;
                    // digits is the value capped at 10; values of 0 or less draw nothing.
                    if ((digits = Math.min(10, value)) > 0) {
                        int life = popupLifetime(digits);
                        // scale has 8 fraction bits. Its angle runs from 0 to 256, half a turn,
                        // over the popup's life, so scale rises from 16 to a peak of 16 + 32 *
                        // min(digits, 4) and falls back. A value of 5 peaks at 144, about 15
                        // pixels per glyph.
                        int scale = 16 + (Game.sin((life - particles[k][6] << 8) / life) * Math.min(digits, 4) << 5 >> 12);
                        int y = py;
                        int count = 0;
                        int place = 1;
                        // count is the number of decimal digits and place is 10 to that power: 42
                        // gives count 2 and place 100.
                        for (int rest = value; rest > 0; rest /= 10) {
                            place *= 10;
                            count++;
                        }
                        int dx;
                        // The text is centred on px, then pushed back inside the screen on each
                        // side; vertically it is kept 42 * scale / 512 clear of the top and bottom
                        // edges.
                        if ((dx = px - (27 * (count >> 1) * scale >> 8) - (scale * 27 >> 8)) - (scale * 27 >> 9) < 0) {
                            dx = scale * 27 >> 9;
                        }
                        if (y - (scale * 42 >> 9) < 0) {
                            y = scale * 42 >> 9;
                        }
                        if (dx + ((count + 1) * 27 * scale >> 8) >= screenWidth) {
                            dx = screenWidth - ((count + 1) * 27 * scale >> 8);
                        }
                        if (y + (scale * 42 >> 9) > screenHeight) {
                            y = screenHeight - (scale * 42 >> 9);
                        }
                        // Glyph 10 comes first, then the digits from most significant: for 42,
                        // place becomes 10 and yields 4, then 1 and yields 2. Each glyph is drawn
                        // as an offset plain shadow with the outlined glyph on top.
                        for (int d = 0; d < count + 1; d++) {
                            if (d == 0) {
                                drawMarkerDots(graphics, 10, dx + (5 * scale >> 8), y + (scale * 5 >> 8), scale, false);
                                drawMarkerDots(graphics, 10, dx, y, scale, true);
                            } else {
                                place /= 10;
                                int digit = value / place % 10;
                                drawMarkerDots(graphics, digit, dx + (scale * 5 >> 8), y + (scale * 5 >> 8), scale, false);
                                drawMarkerDots(graphics, digit, dx, y, scale, true);
                            }
                            dx += scale * 27 >> 8;
                        }
                    }
                } else if (kind == 3) {
                    // A two-pixel-thick ring whose radius shrinks with life: 13 pixels with 400 ms
                    // left, 0 at the end.
                    int radius;
                    int size = radius = 34 * particles[k][6] / 500 >> 1;
                    int diameter = radius << 1;
                    graphics.setColor(16777215);
                    graphics.drawArc(px - size, py - size, diameter, diameter, 0, 360);
                    graphics.drawArc(px - size - 1, py - size - 1, diameter + 1, diameter + 1, 0, 360);
                } else if (kind != 0 && kind != 18) {
                    // The parameter picks the colour frame set, and the frames advance from 0 to
                    // the last as the life drains from 3000 to 0.
                    if (kind == 7) {
                        int frame = (particles[k][8] >> 8) - 1;
                        colorSprite.setFrame(frame, 1, false);
                        int span;
                        int pos = (span = colorSprite.getFrameCount() - 1) - particles[k][6] * span / 3000;
                        colorSprite.resetTo(pos);
                        colorSprite.paintFrame(graphics, px, py);
                    } else if (kind != 4 && kind != 9 && kind != 20) {
                        if (kind != 14 && kind != 15) {
                            // Cycling kinds pick the frame as life modulo the frame count, so the
                            // animation steps once per millisecond of life.
                            if (kind == 2) {
                                speedSprite.setFrame(0, 1, false);
                                speedSprite.resetTo(particles[k][6] % speedSprite.getFrameCount());
                                speedSprite.paintFrame(graphics, px, py);
                            } else if (kind == 23) {
                                speedSprite.setFrame(0, 1, false);
                                speedSprite.resetTo(particles[k][6] * speedSprite.getFrameCount() / 500);
                                speedSprite.paintFrame(graphics, px, py);
                            } else if (kind == 16) {
                                speedSprite.setFrame(1, 1, false);
                                speedSprite.resetTo(Math.max(0, 800 - particles[k][6] - 1) * speedSprite.getFrameCount() / 800);
                                speedSprite.paintFrame(graphics, px, py);
                            } else if (kind == 5) {
                                speedSprite.setFrame(1, 1, false);
                                speedSprite.resetTo(particles[k][6] * speedSprite.getFrameCount() / 800);
                                speedSprite.paintFrame(graphics, px, py);
                            } else if (kind == 6) {
                                speedSprite.setFrame(1, 1, false);
                                speedSprite.resetTo(particles[k][6] * speedSprite.getFrameCount() / 600);
                                speedSprite.paintFrame(graphics, px, py);
                            } else if (kind != 22) {
                                if (kind == 8) {
                                    // Kind 8 stays hidden until its life drops below 850.
                                    if (particles[k][6] < 850) {
                                        speedSprite.setFrame(2, 1, false);
                                        speedSprite.resetTo(Math.max(0, 850 - particles[k][6] - 1) * speedSprite.getFrameCount() / 850);
                                        speedSprite.paintFrame(graphics, px, py);
                                    }
                                } else if (kind >= 10 && kind <= 13) {
                                    // Puff kinds 10 to 13 select puff frame set type - 10 and play
                                    // forward over 300 ms.
                                    AnimatedSprite puff;
                                    (puff = puffSprite).setFrame(particles[k][8] - 10, 1, false);
                                    int span;
                                    puff.resetTo((span = puff.getFrameCount() - 1) - particles[k][6] * span / 300);
                                    puff.paintFrame(graphics, px, py);
                                } else if (kind == 21) {
                                    AnimatedSprite puff;
                                    (puff = puffSprite).setFrame(1, 1, false);
                                    int span;
                                    puff.resetTo((span = puff.getFrameCount() - 1) - particles[k][6] * span / 1000);
                                    puff.paintFrame(graphics, px, py);
                                } else if (kind == 19) {
                                    int idx = particles[k][8] >> 8;
                                    objectSprites[idx].paintFrame(graphics, px, py);
                                }
                            }
                        } else {
                            // Kinds 14 and 15 cycle through frame set 3.
                            speedSprite.setFrame(3, 1, false);
                            speedSprite.resetTo(particles[k][6] % speedSprite.getFrameCount());
                            speedSprite.paintFrame(graphics, px, py);
                        }
                    } else {
                        // Bursts of kinds 4, 9 and 20 use the colour frame set chosen by their
                        // parameter and play forward as 500 ms of life drain away.
                        int frame = (particles[k][8] >> 8) - 1;
                        colorSprite.setFrame(frame, 1, false);
                        int span;
                        int pos = (span = colorSprite.getFrameCount() - 1) - particles[k][6] * span / 500;
                        colorSprite.resetTo(pos);
                        colorSprite.paintFrame(graphics, px, py);
                    }
                } else {
                    // Kinds 0 and 18 cycle through frame set 0.
                    speedSprite.setFrame(0, 1, false);
                    speedSprite.resetTo(particles[k][6] % speedSprite.getFrameCount());
                    speedSprite.paintFrame(graphics, px, py);
                }
            }
        }
    }

    /**
     * Reads the layout resource of the current world; any other world value leaves layoutBytes as
     * it was.
     */
    public static final void loadLayoutData() {
        if (Game.world == 0) {
            layoutBytes = Platform.readResource(23068673);
            return;
        }
        if (Game.world == 1) {
            layoutBytes = Platform.readResource(23068674);
            return;
        }
        if (Game.world == 2) {
            layoutBytes = Platform.readResource(23068676);
            return;
        }
        if (Game.world == 3) {
            layoutBytes = Platform.readResource(23068675);
        }
    }

    /**
     * Loads one sprite per three-value record of the world's table, with null wherever the id is
     * -1. In the table every -1 record has layer 0 or 1, and drawLayers asks only for layers 2 to
     * 5, so the null slots are never painted there.
     */
    public static final void loadTrackObjects() {
        trackObjects = new AnimatedSprite[trackObjectData[Game.world].length / 3];
        for (int k = 0; k < trackObjects.length; k++) {
            int id;
            if ((id = trackObjectData[Game.world][k * 3]) == -1) {
                trackObjects[k] = null;
            } else {
                trackObjects[k] = loadSprite(id);
            }
        }
    }

    /**
     * Draws one frame of play in phases 0 to 4, layer by layer. The order is backdrop, level
     * borders, the path or boss, layer-0 particles, links, objects, range circles, cursor, aim and
     * held item, shot trails, beam and layer-1 particles, then text, hazard, toast and popup. It
     * reads cameraScreenX/Y as computed by the latest advance.
     */
    public final void drawGame(Graphics graphics) {
        if (Game.phase == -1) {
            return;
        }
        // The backdrop goes first, under everything else in the frame.
        if (Game.hasBackdrop()) {
            drawLayers(graphics, false);
        }
        switch (Game.phase) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                // Level size is sign-extended like other positions; columns and rows count the
                // 16-pixel border tiles.
                int levelW = Game.levelWidth << 8 >> 8;
                int levelH = Game.levelHeight << 8 >> 8;
                int columns = levelW / 16 + 1;
                int rows = levelH / 16 + 1;
                // Borders slide in during the first 1500 ms of play and, in phase 4, slide back
                // out as endTimer grows; at 750 ms of play they sit half the larger screen side
                // away.
                int spread = Math.max(0, 1500 - Game.playTime);
                if (Game.phase == 4) {
                    int end;
                    if ((end = Game.endTimer) < 0) {
                        end = 0;
                    }
                    spread += Math.max(0, Math.min(end, 1500));
                }
                int sideOffset = 0;
                if (spread > 0) {
                    sideOffset = Math.max(screenWidth, screenHeight) * spread / 1500;
                }
                // level borders
                if (cameraScreenX <= 8) {
                    drawBridgeColumn(graphics, -8 - sideOffset - cameraScreenX, -8 - cameraScreenY, rows, false);
                }
                if (levelW - 8 - cameraScreenX < screenWidth) {
                    drawBridgeColumn(graphics, levelW - 8 + sideOffset - cameraScreenX, -8 - cameraScreenY, rows, false);
                }
                if (cameraScreenY <= 8) {
                    drawBridgeRow(graphics, -8 - cameraScreenX, -8 - sideOffset - cameraScreenY, columns, false);
                }
                if (levelH - 8 - cameraScreenY < screenHeight) {
                    drawBridgeRow(graphics, -8 - cameraScreenX, levelH - 8 + sideOffset - cameraScreenY, columns, false);
                }
                if (Game.phase != 2) {
                    if (Game.path != null || Game.levelType == 12) {
                        // time is the path animation clock: distance in most phases, 3000 -
                        // endTimer in phase 4, and never below 0.
                        int time = distance;
                        if (Game.phase == 4 && (time = 3000 - Game.endTimer) < 0) {
                            time = 0;
                        }
                        if (Game.phase == 2) {
                            time = 0;
                        }
                        pathSwitch:
                        switch (Game.levelType) {
                            case 0:
                            case 2:
                            case 6: {
                                // ring around the first path node
                                int ringX = Game.path[0].posX >> 16 << 8 >> 8;
                                int ringY = Game.path[0].posY >> 16 << 8 >> 8;
                                int baseRadius;
                                // In phase 4 the ring shrinks with time: at time 3000 it has half
                                // its radius, and it shrinks toward nothing as time falls to 2000.
                                int radius = baseRadius = Game.path[0].radius << 8 >> 8;
                                if (Game.phase == 4) {
                                    radius = baseRadius * (time - 2000) / 2000;
                                }
                                graphics.setColor(16777215);
                                int centerX = ringX - cameraScreenX;
                                int centerY = ringY - cameraScreenY;
                                // The ring is 4 pixels thick, from radius - 2 to radius + 2, and
                                // is drawn in rows 2 pixels tall.
                                int outer = radius + 2;
                                if (outer > 0) {
                                    int outerSq = outer * outer;
                                    int inner = outer - 4;
                                    int innerSq = inner * inner;
                                    // Squares are tracked incrementally instead of multiplied.
                                    // Stepping a half-width down by 2 subtracts a step that starts
                                    // at 4 * r - 1 and shrinks by 8, so each test value stays
                                    // close to the square of the current half-width.
                                    int innerStep = (inner << 1 << 1) - 1;
                                    int rowStep = (outer << 1 << 1) - 1;
                                    int rowSq;
                                    int startSq = rowSq = outer * outer;
                                    int startStep = (outer << 1 << 1) - 1;
                                    // Top half, row by row: find the widest half-width whose
                                    // square fits under outer² - dy², then draw the full row or,
                                    // on rows that cross the hole, only the two bands outside the
                                    // inner half-width. With outer 10, the top row has limit 0 and
                                    // the search stops at half 2, a 5-pixel row.
                                    for (int dy = -outer; dy <= 0; dy += 2) {
                                        int limit = outerSq - rowSq;
                                        int testSq = startSq;
                                        int testStep = startStep;
                                        int half = outer;
                                        while (half >= 0) {
                                            // Shifting by 12 each way keeps the low 20 bits with
                                            // their sign, in the same way positions are read
                                            // elsewhere.
                                            if (testSq << 12 >> 12 > limit) {
                                                testSq -= testStep;
                                                testStep -= 8;
                                                half -= 2;
                                                continue;
                                            }
                                            int left = centerX - half - 1;
                                            int width = (half << 1) + 1;
                                            if (centerY + dy < screenHeight && centerY + dy >= 0 && width > 1) {
                                                // Rows within 4 pixels of the top are solid; rows
                                                // below that cut out the inner circle.
                                                if (dy > -outer + 4) {
                                                    int innerLimit = innerSq - rowSq;
                                                    int innerTest = innerSq;
                                                    int innerTestStep = innerStep;
                                                    int innerHalf = inner;
                                                    while (true) {
                                                        if (innerHalf < 0) {
                                                            break;
                                                        }
                                                        if (innerTest << 12 >> 12 <= innerLimit) {
                                                            int band = centerX - innerHalf - 1 - left;
                                                            if (left + band >= 0) {
                                                                graphics.fillRect(left, centerY + dy, band, 2);
                                                            }
                                                            if (left + width - band < screenWidth) {
                                                                graphics.fillRect(left + width - band, centerY + dy, band, 2);
                                                            }
                                                            break;
                                                        }
                                                        innerTest -= innerTestStep;
                                                        innerTestStep -= 8;
                                                        innerHalf -= 2;
                                                    }
                                                    break;
                                                }
                                                graphics.fillRect(left, centerY + dy, width, 2);
                                            }
                                            break;
                                        }
                                        rowSq -= rowStep;
                                        rowStep -= 8;
                                    }
                                    int bottomSq = 0;
                                    int bottomStep = 1;
                                    // The bottom half mirrors the top, with bottomSq growing from
                                    // 0; once a row falls below the screen, the whole path drawing
                                    // ends.
                                    for (int dy = 0; dy <= outer; dy += 2) {
                                        int limit = outerSq - bottomSq;
                                        int testSq = startSq;
                                        int testStep = startStep;
                                        int half = outer;
                                        while (half >= 0) {
                                            if (testSq << 12 >> 12 > limit) {
                                                testSq -= testStep;
                                                testStep -= 8;
                                                half -= 2;
                                                continue;
                                            }
                                            int left = centerX - half - 1;
                                            int width = (half << 1) + 1;
                                            if (centerY + dy >= screenHeight) {
                                                break pathSwitch;
                                            }
                                            if (centerY + dy >= 0) {
                                                if (dy < outer - 4) {
                                                    int innerLimit = innerSq - bottomSq;
                                                    int innerTest = innerSq;
                                                    int innerTestStep = innerStep;
                                                    int innerHalf = inner;
                                                    while (true) {
                                                        if (innerHalf < 0) {
                                                            break;
                                                        }
                                                        if (innerTest << 12 >> 12 <= innerLimit) {
                                                            int band = centerX - innerHalf - 1 - left;
                                                            if (left + band >= 0) {
                                                                graphics.fillRect(left, centerY + dy, band, 2);
                                                            }
                                                            if (left + width - band < screenWidth) {
                                                                graphics.fillRect(left + width - band, centerY + dy, band, 2);
                                                            }
                                                            break;
                                                        }
                                                        innerTest -= innerTestStep;
                                                        innerTestStep -= 8;
                                                        innerHalf -= 2;
                                                    }
                                                    break;
                                                }
                                                graphics.fillRect(left, centerY + dy, width, 2);
                                            }
                                            break;
                                        }
                                        bottomSq += bottomStep;
                                        bottomStep += 8;
                                    }
                                }
                                break;
                            }
                            case 3:
                            case 5: {
                                graphics.setColor(16777215);
                                // Line paths grow node by node: in phase 3 all nodes are linked
                                // after 1500 ms of raceTime, so with 10 nodes at 750 ms the lines
                                // join nodes 0 to 4.
                                int segments = Game.pathLength;
                                if (Game.phase == 3) {
                                    segments = Math.min(raceTime * Game.pathLength / 1500, Game.pathLength);
                                }
                                if (Game.phase == 4 || Game.phase == 2) {
                                    segments = Math.min(time * Game.pathLength / 1500, Game.pathLength);
                                }
                                // At least one node counts as drawn, which still produces no line.
                                int drawn = Math.max(1, segments);
                                // In phase 0, short 16-pixel stubs lead into the first node and
                                // out of the last.
                                if (Game.phase == 0) {
                                    GameObject first;
                                    int x1 = ((first = Game.path[0]).posX >> 16 << 8 >> 8) - cameraScreenX;
                                    int y1 = (first.posY >> 16 << 8 >> 8) - cameraScreenY;
                                    int w1 = first.radius << 8 >> 8;
                                    int x0 = x1 - 16;
                                    int y0 = y1;
                                    graphics.setColor(1419729);
                                    graphics.drawLine(x0 + (w1 >> 1), y0, x1 + (w1 >> 1), y1);
                                    graphics.drawLine(x0 + (w1 >> 1), y0 + 1, x1 + (w1 >> 1), y1 + 1);
                                    graphics.setColor(16777215);
                                    graphics.drawLine(x0 + (w1 >> 1), y0 + 2, x1 + (w1 >> 1), y1 + 2);
                                    graphics.drawLine(x0 + (w1 >> 1), y0 + 3, x1 + (w1 >> 1), y1 + 3);
                                    GameObject last;
                                    int x2 = ((last = Game.path[Game.pathLength - 1]).posX >> 16 << 8 >> 8) - cameraScreenX;
                                    int y2 = (last.posY >> 16 << 8 >> 8) - cameraScreenY;
                                    int w2 = last.radius << 8 >> 8;
                                    int x3 = x2 + 16;
                                    int y3 = y2;
                                    graphics.setColor(1419729);
                                    graphics.drawLine(x3 + (w2 >> 1), y3, x2 + (w2 >> 1), y2);
                                    graphics.drawLine(x3 + (w2 >> 1), y3 + 1, x2 + (w2 >> 1), y2 + 1);
                                    graphics.setColor(16777215);
                                    graphics.drawLine(x3 + (w2 >> 1), y3 + 2, x2 + (w2 >> 1), y2 + 2);
                                    graphics.drawLine(x3 + (w2 >> 1), y3 + 3, x2 + (w2 >> 1), y2 + 3);
                                }
                                for (int n = 1; n < drawn; n++) {
                                    GameObject node;
                                    int nx = ((node = Game.path[n]).posX >> 16 << 8 >> 8) - cameraScreenX;
                                    int ny = (node.posY >> 16 << 8 >> 8) - cameraScreenY;
                                    GameObject prev;
                                    int prevX = ((prev = Game.path[n - 1]).posX >> 16 << 8 >> 8) - cameraScreenX;
                                    int prevY = (prev.posY >> 16 << 8 >> 8) - cameraScreenY;
                                    int prevW = prev.radius << 8 >> 8;
                                    // Each link is four one-pixel lines: two in one colour above
                                    // two in another, shifted right by half the previous node's
                                    // radius.
                                    graphics.setColor(1419729);
                                    graphics.drawLine(nx + (prevW >> 1), ny, prevX + (prevW >> 1), prevY);
                                    graphics.drawLine(nx + (prevW >> 1), ny + 1, prevX + (prevW >> 1), prevY + 1);
                                    graphics.setColor(16777215);
                                    graphics.drawLine(nx + (prevW >> 1), ny + 2, prevX + (prevW >> 1), prevY + 2);
                                    graphics.drawLine(nx + (prevW >> 1), ny + 3, prevX + (prevW >> 1), prevY + 3);
                                }
                                break;
                            }
                            case 4: {
                                // Trail dots go on every second node and grow the same way as the
                                // line paths; in phase 4 they begin only after time passes 2000.
                                AnimatedSprite trail = trailSprites[0];
                                int segments = Game.pathLength;
                                if (Game.phase == 3) {
                                    segments = Math.min(raceTime * Game.pathLength / 1500, Game.pathLength);
                                }
                                if (Game.phase == 4 || Game.phase == 2) {
                                    segments = Math.min((time - 2000) * Game.pathLength / 1500, Game.pathLength);
                                }
                                for (int n = 0; n < segments; n += 2) {
                                    GameObject node = Game.path[n];
                                    trail.paintFrame(graphics, (node.posX >> 16 << 8 >> 8) - cameraScreenX,
                                            (node.posY >> 16 << 8 >> 8) - cameraScreenY);
                                }
                                break;
                            }
                            case 7: {
                                // Every third node shows a vehicle sprite, offset down by fall
                                // pixels. fall is a 16.16 fraction of twice the sprite height that
                                // shrinks to 0 over 3000 ms, so at time 1500 it is one sprite
                                // height.
                                int count = Game.pathLength;
                                for (int n = 0; n < count; n += 3) {
                                    GameObject node = Game.path[n];
                                    int drop = vehicleSprites[node.height].getHeight() << 1;
                                    int left;
                                    int fall;
                                    if ((fall = (left = Math.max(0, 3000 - time)) == 0 ? 0 : (left << 16) / 3000) != 0) {
                                        fall = fall * drop >> 16;
                                    }
                                    vehicleSprites[node.height].paintClipped(graphics,
                                            (node.posX >> 16 << 8 >> 8) - cameraScreenX,
                                            (node.posY >> 16 << 8 >> 8) - cameraScreenY + fall, screenWidth, screenHeight);
                                }
                                break;
                            }
                            default:
                                // Boss levels draw their boss from path[0] or, for type 9, from
                                // the other path nodes.
                                if (Game.isBossLevel()) {
                                    switch (Game.levelType) {
                                        case 8: {
                                            // The type-8 boss comes down from above the screen
                                            // during the first 3000 of distance in phase 3, with a
                                            // growing sideways swing, and in phase 4 rises off
                                            // over 4000 ms of endTimer.
                                            int moody = Game.bossMood == 1 ? 1 : 0;
                                            int bx = (Game.path[0].posX >> 16 << 8 >> 8) - cameraScreenX;
                                            int by = (Game.path[0].posY >> 16 << 8 >> 8) - cameraScreenY;
                                            if (Game.phase == 3) {
                                                int travel = screenHeight + shadowSprite.getHeight();
                                                by -= travel - travel * distance / 3000;
                                                int swing = 20 * distance / 3000 << 8 >> 8;
                                                bx += Game.cos(distance >> 1) * swing >> 12;
                                            } else if (Game.phase == 4) {
                                                by -= Game.endTimer * (screenHeight + shadowSprite.getHeight()) / 4000;
                                                int swing = 30 * Game.endTimer / 4000 << 8 >> 8;
                                                bx += Game.cos(Game.endTimer >> 1) * swing >> 12;
                                            }
                                            shadowSprite.paintFrame(graphics, bx, by);
                                            // Resetting to frame 0 every frame holds these layers
                                            // still unless the boss is both alerted and active.
                                            if (!Game.bossAlert || !Game.isBossActive()) {
                                                flashSprite.resetTo(0);
                                            }
                                            flashSprite.paintFrame(graphics, bx, by);
                                            if (Game.bossAlert && moody != 0) {
                                                frontGlowSprite.paintFrame(graphics, bx, by);
                                            } else {
                                                frontSprite.paintFrame(graphics, bx, by);
                                            }
                                            wheelDustSprite.paintFrame(graphics, bx, by);
                                            if (Game.bossAlert && !Game.isBossActive()) {
                                                rearWheelSprite.resetTo(0);
                                            }
                                            rearWheelSprite.paintFrame(graphics, bx, by);
                                            wheelSmokeSprite.paintFrame(graphics, bx, by);
                                            break;
                                        }
                                        case 9: {
                                            int width = wheelSprite.getWidth();
                                            // Nodes are drawn from the last down to index 1; node
                                            // 0 is not drawn here.
                                            for (int n = Game.pathLength - 1; n > 0; n--) {
                                                drawCarSprites(graphics, Game.path[n], false, width);
                                            }
                                            break;
                                        }
                                        case 10: {
                                            // The type-10 boss is centred on path[0] plus half its
                                            // radius and enters or leaves vertically, as type 8
                                            // does.
                                            int bx = ((Game.path[0].posX >> 16) + (Game.path[0].radius >> 1) << 8 >> 8)
                                                    - cameraScreenX;
                                            int by = (Game.path[0].posY >> 16 << 8 >> 8) - cameraScreenY;
                                            int top = by + (tailSprite.getHeight() >> 1);
                                            if (Game.phase == 3) {
                                                int travel = screenHeight + tailSprite.getHeight();
                                                top -= travel - travel * distance / 3000;
                                                int swing = 30 * Game.endTimer / 4000 << 8 >> 8;
                                                bx += Game.cos(Game.endTimer >> 1) * swing >> 12;
                                            } else if (Game.phase == 4) {
                                                top -= Game.endTimer * (screenHeight + tailSprite.getHeight()) / 4000;
                                            }
                                            tailSprite.paintFrame(graphics, bx, top);
                                            if (!Game.bossAlert || !Game.isBossActive()) {
                                                sideSprite.resetTo(0);
                                            }
                                            sideSprite.paintFrame(graphics, bx, top);
                                            sideGlowSprite.paintFrame(graphics, bx, top);
                                            // The calm rear layer shows unless the game is in
                                            // frenzy or in mood 1 before bossTimer reaches 2500;
                                            // then the glowing one shows instead.
                                            if (!Game.isFrenzy() && (Game.bossMood != 1 || Game.bossTimer >= 2500)) {
                                                rearSprite.paintFrame(graphics, bx, top);
                                                break;
                                            }
                                            rearGlowSprite.paintFrame(graphics, bx, top);
                                            break;
                                        }
                                        case 12: {
                                            int bx = Game.path[0].posX >> 16;
                                            int by = Game.path[0].posY >> 16;
                                            // The type-12 boss bobs vertically with a cosine of
                                            // its bob phase and, in stage 1, drops in from above
                                            // during the first 1000 ms of bossEntryTimer.
                                            if (Game.bossStage >= 1) {
                                                int bobY = by + (Game.cos(Game.bossBobPhase * Game.bossBobSpeed >> 7 >> 4) << 3 >> 13);
                                                int sx = (bx << 8 >> 8) - cameraScreenX;
                                                int sy = (bobY << 8 >> 8) - cameraScreenY;
                                                if (Game.bossStage == 1 && Game.bossEntryTimer < 1000) {
                                                    sy -= (exhaustSprite.getHeight() + screenHeight) * (1000 - Game.bossEntryTimer) / 1000;
                                                }
                                                dustBurstSprite.paintFrame(graphics, sx, sy);
                                                exhaustSprite.paintFrame(graphics, sx, sy);
                                                wakeSprite.paintFrame(graphics, sx, sy);
                                                if (!Game.isBossActive()) {
                                                    exhaustPuffSprite.resetTo(0);
                                                }
                                                exhaustPuffSprite.paintFrame(graphics, sx, sy);
                                                // The flash layer replaces the smoke layer while the
                                                // boss is alerted and active, in frenzy, or in mood
                                                // 1 before bossTimer reaches 2500.
                                                if (Game.bossAlert && Game.isBossActive() || Game.isFrenzy()
                                                        || Game.bossMood == 1 && Game.bossTimer < 2500) {
                                                    crashFlashSprite.paintFrame(graphics, sx, sy);
                                                    break;
                                                }
                                                crashSmokeSprite.paintFrame(graphics, sx, sy);
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                break;
                        }
                    }
                }
                // Layer-0 particles sit under the objects; layer 1 is drawn after them.
                drawParticles(graphics, 0, true);
                // Objects are offset by cameraBob, the pixel shake set by advance; links, paths
                // and circles use the plain camera.
                int baseY = cameraScreenY + cameraBob;
                graphics.setColor(0);
                GameObject deferred = null;
                int objectCount = Cars.spriteCount;
                GameObject[] objects = Cars.sprites;
                int toolVisible = 0;
                int toolX = 0;
                int toolY = 0;
                AnimatedSprite linkSprite;
                // Type-10 levels draw links with a different sprite.
                if (Game.levelType == 10) {
                    linkSprite = tailGlowSprite;
                } else {
                    linkSprite = sparkSprite;
                }
                if (Game.phase == 0) {
                    int linkCount = Cars.linkCount;
                    Contact[] links = Cars.links;
                    for (int n = 0; n < linkCount; n++) {
                        Contact link = links[n];
                        // On type-10 levels, links touching a kind-7 object are hidden; otherwise
                        // a link shows when either end is active or is kind 12.
                        if ((Game.levelType != 10 || link.from.kind != 7 && link.to.kind != 7)
                                && (link.from.isActive() || link.to.isActive() || link.from.kind == 12
                                || link.to.kind == 12)) {
                            int x1 = (link.from.posX >> 16 << 8 >> 8) - cameraScreenX;
                            int y1 = (link.from.posY >> 16 << 8 >> 8) - cameraScreenY;
                            int x2 = (link.to.posX >> 16 << 8 >> 8) - cameraScreenX;
                            int y2 = (link.to.posY >> 16 << 8 >> 8) - cameraScreenY;
                            // Dot count comes from half the longer axis measured in sprite widths,
                            // capped at 10 and made odd so it is never 0. A 100-pixel link with an
                            // 8-pixel sprite gives 6 | 1 = 7 and a step of 36, so 8 dots at t 0 to
                            // 252.
                            int step = 256 / (Math.min(10,
                                    (Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) >> 1) / linkSprite.getWidth()) | 1);
                            for (int t = 0; t < 256; t += step) {
                                // Each dot slides back and forth along the link by up to one step,
                                // clamped to the link's ends.
                                int pos = Math.min(256,
                                        Math.max(0, t + (Game.sin(t + (Game.playTime << 9) >> 11) * step >> 12)));
                                linkSprite.paintFrame(graphics, x1 + ((x2 - x1) * pos >> 8), y1 + ((y2 - y1) * pos >> 8));
                            }
                        }
                    }
                }
                for (int n = 0; n < objectCount; n++) {
                    GameObject obj;
                    // Only objects with flag 0x20 are drawn, and only when their bounding square
                    // meets the screen.
                    if (((obj = objects[n]).flags & 0x20) != 0) {
                        int shape = obj.shape;
                        int sx = (obj.posX >> 16 << 8 >> 8) - cameraScreenX;
                        int sy = (obj.posY >> 16 << 8 >> 8) - baseY;
                        int size = obj.radius << 8 >> 8;
                        // Shape-3 objects use the larger of radius and height for culling.
                        if (shape == 3) {
                            size = Math.max(size, obj.height << 8 >> 8);
                        }
                        byte color = obj.kind;
                        if (sx + size >= 0 && sx - size < screenWidth && sy + size >= 0 && sy - size <= screenHeight) {
                            if (obj.linkType == 1) {
                                graphics.setColor(0);
                                graphics.drawLine(sx, sy, (obj.linkX >> 16 << 8 >> 8) - cameraScreenX,
                                        (obj.linkY >> 16 << 8 >> 8) - cameraScreenY);
                            }
                            // The selected object, while a tool is active, is drawn later by
                            // drawItem, above everything in this loop.
                            if (Game.selectedObject == obj && Game.activeTool != -1) {
                                toolVisible = 1;
                                toolX = sx;
                                toolY = sy;
                            } else if (shape == 3) {
                                // Shape-3 frames are outlined with bridge tiles only when they are
                                // not selected, not colour 11 and not being dragged; on boss
                                // levels they count as selected and are never outlined.
                                int selected = 0;
                                for (int s = 0; s < Game.selectedCount; s++) {
                                    if (Game.selection[s] == obj) {
                                        selected = 1;
                                    }
                                }
                                if (Game.isBossLevel()) {
                                    selected = 1;
                                }
                                if (selected == 0 && color != 11 && Game.draggedObject != obj) {
                                    // Sizes are counted in 16-pixel tiles; a size of one tile
                                    // along an axis draws no row or column along it.
                                    int cols = (obj.radius << 8 >> 8) / 16;
                                    int rowCount = (obj.height << 8 >> 8) / 16;
                                    if (cols > 1) {
                                        drawBridgeRow(graphics, sx, sy, cols, true);
                                        if (rowCount > 1) {
                                            drawBridgeRow(graphics, sx, sy + (rowCount - 1 << 4), cols, true);
                                        }
                                    }
                                    if (rowCount > 1) {
                                        drawBridgeColumn(graphics, sx, sy, rowCount, true);
                                        if (cols > 1) {
                                            drawBridgeColumn(graphics, sx + (cols - 1 << 4), sy, rowCount, true);
                                        }
                                    }
                                }
                            } else {
                                if (obj.type == 0 || obj.type == 1 || obj.type == 5 || obj.type == 4 || obj.type == 6
                                        || obj.type == 9 || obj.type == 8) {
                                    // Colour-7 objects are the animated car: the body frame bobs
                                    // the sprite by one pixel, and obj.phase offsets the animation
                                    // per object.
                                    if (color == 7) {
                                        carBodySprite.resetTo(0);
                                        carBodySprite.advance((Game.playTime >> 1) + (obj.phase << 4));
                                        int frame;
                                        if ((frame = carBodySprite.getFrameIndex()) == 0) {
                                            sy++;
                                        } else if (frame == 2) {
                                            sy--;
                                        }
                                        carDetailSprite.resetTo(0);
                                        carDetailSprite.advance(Game.playTime + (obj.phase << 4));
                                        carBodySprite.paintFrame(graphics, sx, sy);
                                        carDetailSprite.paintFrame(graphics, sx, sy);
                                        // continue skips the overlays and the wreck mark below for
                                        // colour 7.
                                        continue;
                                    }
                                    if (color != 11) {
                                        if (Game.isBossLevel()) {
                                            if (Game.levelType != 10 && Game.levelType != 12) {
                                                // On boss levels of type 8 and 9, active objects
                                                // turn into colour 7 once bossTimer passes 1000 or a
                                                // per-object delay of 250 plus 64 times the low 3
                                                // seed bits, which is 250 to 698 ms.
                                                if ((Game.levelType == 8 || Game.levelType == 9 && obj != Game.path[0]
                                                        && obj.state == 0) && Game.isBossActive() && !obj.hasFlag(2)
                                                        && (Game.bossTimer >= 1000 || ((obj.seed & 7) << 6) + 250 < Game.bossTimer)) {
                                                    color = 7;
                                                }
                                            } else {
                                                // On type-12 levels, each object stays hidden during
                                                // the boss entry until bossEntryTimer passes 1000
                                                // plus an offset taken from its seed.
                                                if (Game.levelType == 12 && Game.bossEntryTimer < 2000
                                                        && 1000 + (obj.seed << 6) % 1000 > Game.bossEntryTimer) {
                                                    continue;
                                                }
                                                // Type-10 and type-12 levels recolour active objects
                                                // with the same staggered delay, except in type-12
                                                // stage 2 for objects in state 0.
                                                if (Game.isBossActive() && !obj.hasFlag(2)
                                                        && (Game.levelType != 12 || Game.bossStage != 2 || obj.state != 0)) {
                                                    if (Game.bossTimer >= 1000) {
                                                        color = 7;
                                                    } else if (((obj.seed & 7) << 6) + 250 < Game.bossTimer) {
                                                        color = 7;
                                                    }
                                                }
                                            }
                                            if (Game.levelType == 9 && obj.kind == 0) {
                                                // On level type 9, colour-0 objects are skipped here;
                                                // the last one is kept and drawn after the others.
                                                deferred = obj;
                                                continue;
                                            }
                                        }
                                        // Colour 12 draws an explosion with the object's item on
                                        // top and spawns a drifting puff at most once every 200
                                        // ms.
                                        if (color == 12) {
                                            explosionSprite.paintFrame(graphics, sx, sy);
                                            objectSprites[obj.itemIndex].paintFrame(graphics, sx, sy);
                                            if (Game.playTime > nextEffectTime) {
                                                spawnEffect(21, obj.posX >> 16, obj.posY >> 16, 1, 1, true);
                                                nextEffectTime = Game.playTime + 200;
                                            }
                                        } else if (color >= 8) {
                                            if (obj.radius != 17 && obj.type != 1) {
                                                // Objects whose radius is not 17, unless they are
                                                // type 1, take the second set of 3 icons or the
                                                // items from index 8 onward.
                                                bonusIconSprites[color - 8 + 3].paintFrame(graphics, sx, sy);
                                            } else {
                                                bonusIconSprites[color - 8].paintFrame(graphics, sx, sy);
                                            }
                                        } else if (obj.radius != 17 && obj.type != 1) {
                                            itemSprites[color + 8].paintFrame(graphics, sx, sy);
                                        } else {
                                            itemSprites[color].paintFrame(graphics, sx, sy);
                                        }
                                        // Flag 64 adds a bonus overlay that loops once per 1000 of
                                        // distance.
                                        if (obj.hasFlag(64)) {
                                            bonusSprite.resetTo(Math.abs(distance) % 1000 * bonusSprite.getFrameCount() / 1000);
                                            bonusSprite.paintFrame(graphics, sx, sy);
                                        }
                                        // Type-8 objects also carry a flag sprite whose frame
                                        // depends on whether the radius is 17.
                                        if (obj.type == 8) {
                                            flagSprite.setFrame(obj.radius == 17 ? 1 : 0, 1, false);
                                            flagSprite.paintFrame(graphics, sx, sy);
                                        }
                                    }
                                }
                                // Wreck marks show only in phases 0 and 3, on objects with both
                                // flag 1 and flag 2.
                                if (Game.phase != 2 && Game.phase != 1 && Game.phase != 4 && obj.hasFlag(2) && obj.hasFlag(1)) {
                                    wreckSprite.paintFrame(graphics, sx, sy);
                                }
                            }
                        }
                    }
                }
                // Deferred draws come after the loop so they stay on top of every object.
                if (toolVisible != 0) {
                    drawItem(graphics, Game.activeTool, toolX, toolY);
                }
                if (deferred != null) {
                    drawCarSprites(graphics, deferred, true, 0);
                }
                graphics.setColor(16777215);
                for (int n = 0; n < Cars.spriteCount; n++) {
                    GameObject obj = Cars.sprites[n];
                    // Range circles for type-7 objects: always in view mode 2, otherwise only
                    // while the object is visible.
                    if ((Game.viewMode == 2 || obj.visible) && obj.type == 7) {
                        int ox = obj.posX >> 16 << 8 >> 8;
                        int oy = obj.posY >> 16 << 8 >> 8;
                        int sx = ox - cameraScreenX;
                        int sy = oy - cameraScreenY;
                        int radius = Game.getRange(obj) << 8 >> 8;
                        if (obj.kind == 8) {
                            graphics.setColor(16777215);
                        } else {
                            // Kinds 1 to 6 index markerColors, and kind 8 gets its own colour.
                            graphics.setColor(markerColors[obj.kind - 1]);
                        }
                        graphics.drawArc(sx - radius, sy - radius, radius << 1, radius << 1, 0, 360);
                    }
                }
                if (Game.phase != 2) {
                    int cursorX = (Game.cursorX(false, true) << 8 >> 8) - cameraScreenX;
                    int cursorY = (Game.cursorY(false, true) << 8 >> 8) - cameraScreenY;
                    // Eight orbiting sprites mark the cursor, spaced 64 units, an eighth of a
                    // turn, apart.
                    if (!Game.hideCursor && Game.playTime > 0 && (Game.viewMode == 0 || Game.viewMode == 3)) {
                        int ramp = Math.min(Game.playTime, 750);
                        int angle = Game.playTime / (Game.charged ? 15 : 20);
                        // The orbit radius grows with the square of play time, reaching 50 pixels
                        // at 750 ms; at 375 ms it is 12 pixels. In phase 1 it also adds maxSide *
                        // (2500 - distance) / 2500, which is 0 at a distance of 2500 and grows as
                        // advance counts distance down.
                        int orbit = ramp * 50 * ramp / 562500;
                        if (Game.phase == 1) {
                            int maxSide = Math.max(screenWidth, screenHeight);
                            orbit += maxSide * (2500 - distance) / 2500;
                        }
                        AnimatedSprite orbitSprite = dustSprite;
                        if (Game.charged && Game.phase == 0) {
                            orbitSprite = nitroSprite;
                        }
                        // These serve as half sizes for a cull box twice the sprite size, so
                        // sprites fully off screen are skipped.
                        int halfW = orbitSprite.getWidth();
                        int halfH = orbitSprite.getHeight();
                        int boxW = halfW + halfW;
                        int boxH = halfH + halfH;
                        // Uncharged orbit sprites are staggered 100 ms apart in their animation;
                        // charged ones stay on frame 0.
                        int frameTime = Game.playTime * (Game.charged ? 8 : 4) >> 3;
                        for (int n = 0; n < 8; n++) {
                            int ox = cursorX + (Game.sin(angle) * orbit >> 12);
                            int oy = cursorY + (Game.cos(angle) * orbit >> 12);
                            if (GameObject.boxesOverlap(ox - halfW, oy - halfH, boxW, boxH, 0, 0, screenWidth, screenHeight)) {
                                orbitSprite.resetTo(0);
                                if (!Game.charged) {
                                    orbitSprite.advance(frameTime);
                                }
                                orbitSprite.paintFrame(graphics, ox, oy);
                            }
                            if (!Game.charged) {
                                frameTime += 100;
                            }
                            angle += 64;
                        }
                        int innerAngle = 0;
                        // When charged in phase 0, an inner ring of eight nitro sprites is drawn
                        // with radius 50 * (3000 - chargeTimer) / 3000: 0 at 3000 and 50 at 0.
                        if (Game.charged && Game.phase == 0) {
                            AnimatedSprite inner;
                            int innerW = (inner = nitroSprite).getWidth();
                            int innerH = inner.getHeight();
                            int innerBoxW = innerW + innerW;
                            int innerBoxH = innerH + innerH;
                            int innerOrbit = (3000 - Game.chargeTimer) * 50 / 3000;
                            for (int n = 0; n < 8; n++) {
                                int ox = cursorX + (Game.sin(innerAngle) * innerOrbit >> 12);
                                int oy = cursorY + (Game.cos(innerAngle) * innerOrbit >> 12);
                                if (GameObject.boxesOverlap(ox - innerW, oy - innerH, innerBoxW, innerBoxH, 0, 0, screenWidth, screenHeight)) {
                                    inner.resetTo(0);
                                    inner.advance(frameTime);
                                    inner.paintFrame(graphics, ox, oy);
                                }
                                if (!Game.charged) {
                                    frameTime += 100;
                                }
                                innerAngle += 64;
                            }
                        }
                    }
                    // The cursor layers stack in order: a 500 ms loop, a hit animation over 500 ms
                    // of hitTimer, the style layer, then two 700 ms loops sharing one frame.
                    int time = sessionTime < 0 ? 0 : sessionTime;
                    cursorSprite.setFrame(0, 1, false);
                    cursorSprite.resetTo(time % 500 * cursorSprite.getFrameCount() / 500);
                    cursorSprite.paintFrame(graphics, cursorX, cursorY);
                    cursorSprite.setFrame(1, 1, false);
                    if (Game.hitTimer > 0) {
                        cursorSprite.resetTo((500 - Game.hitTimer) * cursorSprite.getFrameCount() / 500);
                    } else {
                        cursorSprite.resetTo(0);
                    }
                    cursorSprite.paintFrame(graphics, cursorX, cursorY);
                    if (Game.switchTimer > 0) {
                        // While a style switch runs, the previous style's switch frames play out
                        // over 500 ms. Otherwise the current style loops every 600 ms, offset by 4
                        // normally, by 8 in frenzy and by 6 in phase 1 or when charged.
                        cursorSprite.setFrame(Game.previousStyle + 2, 1, false);
                        cursorSprite.resetTo((500 - Game.switchTimer) * cursorSprite.getFrameCount() / 500);
                    } else {
                        if (Game.phase != 1 && !Game.charged) {
                            if (Game.isFrenzy()) {
                                cursorSprite.setFrame(Game.cursorStyle + 8, 1, false);
                            } else {
                                cursorSprite.setFrame(Game.cursorStyle + 4, 1, false);
                            }
                        } else {
                            cursorSprite.setFrame(Game.cursorStyle + 6, 1, false);
                        }
                        cursorSprite.resetTo(time % 600 * cursorSprite.getFrameCount() / 600);
                    }
                    cursorSprite.paintFrame(graphics, cursorX, cursorY);
                    cursorSprite.setFrame(10, 1, false);
                    int frame = time % 700 * cursorSprite.getFrameCount() / 700;
                    cursorSprite.resetTo(frame);
                    cursorSprite.paintFrame(graphics, cursorX, cursorY);
                    cursorSprite.setFrame(11, 1, false);
                    cursorSprite.resetTo(frame);
                    cursorSprite.paintFrame(graphics, cursorX, cursorY);
                }
                if (Game.phase == 0 && !Game.hideCursor) {
                    int cursorX = (Game.cursorX(false, true) << 8 >> 8) - cameraScreenX;
                    int cursorY = (Game.cursorY(false, true) << 8 >> 8) - cameraScreenY;
                    if (Game.activeTool == 7) {
                        drawItem(graphics, Game.activeTool, cursorX, cursorY);
                    } else {
                        // The aim direction uses sine for x and minus cosine for y, so angle 0
                        // points up.
                        int sin = Game.sin(Game.aimAngle >> 16);
                        int cos = Game.cos(Game.aimAngle >> 16);
                        if (Game.isAiming()) {
                            // dotted aiming line
                            int startX = cursorX + (sin * 45 >> 12);
                            int startY = cursorY - (cos * 45 >> 12);
                            int endX = cursorX + (sin * 105 >> 12);
                            int endY = cursorY - (cos * 105 >> 12);
                            for (int n = 0; n < 8; n++) {
                                // Eight dots spread from 45 to 105 pixels out, each at t / 2048 of
                                // the way; adding distance / 2 modulo 256 makes them crawl outward
                                // and wrap around.
                                int t = (distance >> 1 & 0xff) + (n << 8);
                                int dotX = startX + (endX - startX) * t / 2048;
                                int dotY = startY + (endY - startY) * t / 2048;
                                // The dots use shield frame 2 while a tool is active, else the
                                // frame of the current colour.
                                if (Game.activeTool != -1) {
                                    shieldSprite.setFrame(2, 1, false);
                                } else {
                                    shieldSprite.setFrame(Game.currentColor - 1, 1, false);
                                }
                                shieldSprite.paintFrame(graphics, dotX, dotY);
                            }
                        }
                        if (Game.activeTool == 2) {
                            drawItem(graphics, Game.activeTool, cursorX, cursorY);
                        } else if (Game.heldTool != -1) {
                            drawItem(graphics, Game.heldTool, cursorX, cursorY);
                        } else {
                            // During a hit the chip shows the current colour and rises from 30
                            // pixels below the cursor toward it as hitTimer runs down from 500;
                            // otherwise it shows the next colour 30 pixels below.
                            int lift = 30;
                            if (Game.hitTimer > 0) {
                                lift = 30 * Game.hitTimer / 500;
                            }
                            if (Game.viewMode != 1 && Game.viewMode != 2 || Game.isAiming()) {
                                if (Game.hitTimer <= 0) {
                                    itemSprites[Game.currentColor + 8].paintFrame(graphics, cursorX, cursorY);
                                }
                                if (Game.hitTimer > 0) {
                                    colorSprite.setFrame(Game.currentColor - 1, 1, false);
                                } else {
                                    colorSprite.setFrame(Game.nextColor - 1, 1, false);
                                }
                                if (Game.viewMode != 1 && Game.viewMode != 2) {
                                    colorSprite.paintFrame(graphics, cursorX, cursorY + lift);
                                }
                            }
                        }
                    }
                }
                // shot trails, 7 values each
                for (int n = 0; n < 210; n += 7) {
                    // Game.trails holds 30 records: type, start x and y, end x and y, time left
                    // and total time.
                    int type;
                    if ((type = Game.trails[n]) != 0) {
                        int fromX = Game.trails[n + 1];
                        int fromY = Game.trails[n + 2];
                        int toX = Game.trails[n + 3];
                        int toY = Game.trails[n + 4];
                        int left = Game.trails[n + 5];
                        int total = Game.trails[n + 6];
                        switch (type) {
                            case 1:
                            case 2: {
                                // The head sits at the elapsed fraction of the shot and the tail
                                // 20 time units behind it; with total 100 and 40 left, the head is
                                // 60% along and the tail 40%.
                                int headX = (fromX + (toX - fromX) * (total - left) / total << 8 >> 8) - cameraScreenX;
                                int headY = (fromY + (toY - fromY) * (total - left) / total << 8 >> 8) - cameraScreenY;
                                int tailX = (fromX + (toX - fromX) * (total - left - 20) / total << 8 >> 8) - cameraScreenX;
                                int tailY = (fromY + (toY - fromY) * (total - left - 20) / total << 8 >> 8) - cameraScreenY;
                                graphics.setColor(16777215);
                                graphics.drawLine(headX, headY, tailX, tailY);
                                graphics.drawLine(headX + 1, headY, tailX + 1, tailY);
                                graphics.drawLine(headX - 1, headY, tailX - 1, tailY);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                if (Game.activeTool == 7) {
                    // beam: filled triangles from the target point
                    int originX = (Game.targetX() << 8 >> 8) - cameraScreenX;
                    int originY = (Game.targetY() << 8 >> 8) - cameraScreenY;
                    graphics.setColor(16777215);
                    // Three filled triangles, each from the target point to one pair of
                    // beamPoints.
                    for (int n = 0; n < 3; n++) {
                        int base = n << 2;
                        int x1 = (Game.beamPoints[base] << 8 >> 8) - cameraScreenX;
                        int y1 = (Game.beamPoints[base + 1] << 8 >> 8) - cameraScreenY;
                        int x2 = (Game.beamPoints[base + 2] << 8 >> 8) - cameraScreenX;
                        int y2 = (Game.beamPoints[base + 3] << 8 >> 8) - cameraScreenY;
                        int y0 = originY;
                        int x0 = originX;
                        // Three compare-and-swaps sort the vertices by y, carrying x along, so
                        // that y0 <= y1 <= y2.
                        int saved = y0;
                        if (y0 > y2) {
                            y0 = y2;
                            y2 = saved;
                            int swap = x0;
                            x0 = x2;
                            x2 = swap;
                        }
                        if (y0 > y1) {
                            int swap = y1;
                            y1 = y0;
                            y0 = swap;
                            int swapX = x1;
                            x1 = x0;
                            x0 = swapX;
                        }
                        if (y1 > y2) {
                            int swap = y1;
                            y1 = y2;
                            y2 = swap;
                            int swapX = x1;
                            x1 = x2;
                            x2 = swapX;
                        }
                        int fx0 = x0 << 16;
                        int fx1 = x1 << 16;
                        int fx2;
                        // Edge slopes are 16.16 x per row, doubled because rows are filled two at
                        // a time; a height of 0 is treated as 1.
                        int slopeLong = ((fx2 = x2 << 16) - fx0 << 1) / Math.max(y2 - y0, 1);
                        int slopeTop = (fx1 - fx0 << 1) / Math.max(y1 - y0, 1);
                        int slopeBottom = (fx2 - fx1 << 1) / Math.max(y2 - y1, 1);
                        int edgeA = fx0;
                        int edgeB = fx0;
                        int row = y0;
                        int mid = y1;
                        // The upper part fills between the long edge and the top edge down to y1,
                        // clipped to the screen; the slope comparison decides which edge is on the
                        // left, so widths stay positive.
                        if (row < screenHeight) {
                            if (mid > 0) {
                                if (row < 0) {
                                    edgeA -= slopeLong * row;
                                    edgeB -= slopeTop * row;
                                    row = 0;
                                }
                                mid = Math.min(screenHeight, mid);
                                if (slopeLong <= slopeTop) {
                                    for (; row < mid; row += 2) {
                                        graphics.fillRect(edgeA >> 16, row, (edgeB >> 16) - (edgeA >> 16), 2);
                                        edgeA += slopeLong;
                                        edgeB += slopeTop;
                                    }
                                } else {
                                    for (; row < mid; row += 2) {
                                        graphics.fillRect(edgeB >> 16, row, (edgeA >> 16) - (edgeB >> 16), 2);
                                        edgeA += slopeLong;
                                        edgeB += slopeTop;
                                    }
                                }
                            } else {
                                edgeA += (mid - row) * slopeLong;
                            }
                            // The lower part continues the long edge against the bottom edge from
                            // y1 to y2.
                            int lowerRow = mid;
                            if (mid < screenHeight) {
                                int edgeC = fx1;
                                int end = Math.min(screenHeight, y2);
                                if (edgeC >= edgeA) {
                                    for (; lowerRow < end; lowerRow += 2) {
                                        graphics.fillRect(edgeA >> 16, lowerRow, (edgeC >> 16) - (edgeA >> 16), 2);
                                        edgeA += slopeLong;
                                        edgeC += slopeBottom;
                                    }
                                } else {
                                    for (; lowerRow < end; lowerRow += 2) {
                                        graphics.fillRect(edgeC >> 16, lowerRow, (edgeA >> 16) - (edgeC >> 16), 2);
                                        edgeA += slopeLong;
                                        edgeC += slopeBottom;
                                    }
                                }
                            }
                        }
                    }
                }
                drawParticles(graphics, 1, true);
                if (Game.phase == 0) {
                    if (Game.viewMode == 2 || Game.viewMode == 1) {
                        int x = 8;
                        shotIconSprite.setFrame(1, 1, false);
                        // Remaining shots show as icons overlapping by half their width, in view
                        // modes 1 and 2.
                        for (int n = 0; n < Game.remainingShots; n++) {
                            shotIconSprite.paintFrame(graphics, x + shotIconSprite.getOriginX(), 4 + shotIconSprite.getOriginY());
                            x += shotIconSprite.getWidth() / 2;
                        }
                    }
                }
                // The banner takes precedence over the hint lines.
                if (isBannerShown()) {
                    drawScrollingText(graphics, bannerY(), Game.messages[bannerIndex], 2500 - bannerTimer, 2500);
                } else if (Game.phase == 0 && Game.showHint && countdownTicks > 0) {
                    int lineH = Game.titleFont.getHeight();
                    int centerX = screenWidth / 2;
                    // The hint lines are centred vertically and rise by up to two lines as
                    // countdownTicks falls from 2000.
                    int y = screenHeight / 2 - Game.hintLines.length * lineH / 2 - lineH / 2
                            - (2000 - countdownTicks << 1) * Game.titleFont.getHeight() / 2000;
                    for (int n = 0; n < Game.hintLines.length; n++) {
                        Game.titleFont.drawString(graphics, Game.hintLines[n], centerX, y, 17);
                        y += lineH;
                    }
                }
                // Phase 1 covers the whole frame with one flat colour after everything else in the
                // switch.
                if (Game.phase == 1) {
                    Game.targetX();
                    Game.targetY();
                    graphics.setColor(3353881);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                break;
            }
            default:
                break;
        }
        // The completion text rises two thirds of a line per 1000 of progress while it types.
        if (Game.phase == 3 && (Game.viewMode == 2 || Game.viewMode == 1)) {
            drawScrollingText(graphics, screenHeight / 2 - (progress << 1) * Game.titleFont.getHeight() / 3000,
                    Game.completeText, progress, 3000);
        }
        if (Game.isBossLevel()) {
            // On the final stage of a boss level, phase 4 sends the hazard sprite down the screen
            // over 4000 ms of endTimer while it weaves across the middle half; phase 2 parks it at
            // the bottom centre.
            if (Game.phase == 4 && Game.stage == Game.levels[Game.world][Game.selectedLevel].length - 1) {
                int end = Game.endTimer;
                hazardSprite.setFrame(0, 1, false);
                hazardSprite.resetTo(sessionTime % 800 * hazardSprite.getFrameCount() / 800);
                int hx = (screenWidth >> 1) + (Game.sin((end * 3 << 9) / 4000) * (screenWidth >> 2) >> 12);
                int hy = end * screenHeight / 4000;
                hazardSprite.paintFrame(graphics, hx, hy);
            } else if (Game.phase == 2) {
                hazardSprite.setFrame(1, 1, false);
                hazardSprite.resetTo(sessionTime % 800 * hazardSprite.getFrameCount() / 800);
                hazardSprite.paintFrame(graphics, screenWidth >> 1, screenHeight + hazardSprite.getOriginY() - hazardSprite.getHeight());
            }
        }
        if (Game.phase == 0) {
            if (Game.toastState != 0 && !Game.hideCursor) {
                // The toast box sits above the soft keys, or near the top when the cursor is in
                // the lower half of the level.
                int boxH = Game.menuFont.getHeight() + 3 + 3;
                int boxY = screenHeight - Platform.getSoftKeyHeight() - 5 - boxH;
                if (Game.cursorY(false, false) >= Game.levelHeight >> 1) {
                    boxY = boxH + 5;
                }
                int boxX = 0;
                // 262144 is 512 squared, so the box slides quadratically with toastTimer: in state
                // 3 it moves out to the right, a quarter of the width at 256, and in state 1 it
                // comes in from the left. Text shows only in state 2.
                if (Game.toastState == 3) {
                    boxX = screenWidth * Game.toastTimer * Game.toastTimer / 262144;
                } else if (Game.toastState == 1) {
                    boxX = -screenWidth + screenWidth * Game.toastTimer * Game.toastTimer / 262144;
                }
                drawFrame(graphics, boxX, boxY, screenWidth, boxH);
                int textX = boxX + Game.toastX;
                if (Game.toastWidth == -1) {
                    Game.toastWidth = graphics.getFont().stringWidth(Game.toastText);
                }
                if (Game.toastState == 2) {
                    Game.menuFont.drawString(graphics, Game.toastText, textX, boxY + 3, 20);
                }
            }
        }
        drawPopup(graphics);
    }

    /**
     * Starts at mid-screen and rises by two title lines over the banner's 2500 ms.
     */
    private static final int bannerY() {
        return (screenHeight >> 1) - (2500 - bannerTimer << 1) * Game.titleFont.getHeight() / 2500;
    }

    /**
     * Banners show only in phase 0, and only while time remains on them.
     */
    private static final boolean isBannerShown() {
        if (Game.phase == 0 && bannerTimer > 0) {
            return true;
        }
        return false;
    }

    // types the text letter by letter, the newest letter hopping in
    private static final void drawScrollingText(Graphics graphics, int y, String text, int progressValue, int span) {
        // span must be above 1030, because range = span - 1000 is divided by 30 and the result is
        // then used as a divisor. The text is centred by its full width, so the typing grows from
        // a fixed left edge.
        Font2 font;
        int lineH = (font = Game.titleFont).getHeight();
        int steps = progressValue % span;
        int range = span - 1000;
        int x = screenWidth / 2 - Game.titleFont.stringWidth(text) / 2;
        int len;
        int min;
        // Characters appear at one per range / 30 ms, every 50 ms for span 2500; progressValue
        // wraps at span, which restarts the typing.
        if ((min = Math.min(len = text.length(), steps * 30 / range)) < 0) {
            min = 0;
        }
        int stepW = range / 30;
        // frac lifts the newest character by up to a quarter line over the course of its step.
        int frac = steps % stepW * (lineH >> 2) / stepW;
        String part = text.substring(0, min);
        font.drawString(graphics, part, x, y, 20);
        if (min < len) {
            int cx = x + font.stringWidth(part);
            font.drawChar(graphics, text.charAt(min), cx, y - frac, 20);
        }
    }

    /**
     * Paints backdrop layers 2 to 5 in order, so the sky painted with layer 2 lies under
     * everything else.
     */
    public final void drawLayers(Graphics graphics, boolean near) {
        for (int layer = 2; layer <= 4; layer++) {
            drawTrackObjects(graphics, layer, near);
        }
        drawTrackObjects(graphics, 5, near);
    }

    /**
     * Per-frame step of play: clocks, shake, banner sparkles, particles, camera follow and
     * clamping, backdrop view, tool effects and boss animations.
     */
    public final void advance(int dt) {
        raceTime += dt;
        boostTimer -= dt;
        cooldownTimer -= dt;
        sessionTime += dt;
        shakeTimer = Math.max(0, shakeTimer - dt);
        cameraBob = 0;
        // During a shake, cameraBob becomes a pixel offset; otherwise advance leaves it at zero
        // every frame.
        if (shakeTimer > 0) {
            cameraBob = (((cameraBob = Game.random() % 12 - 6) << 8) >> 8);
        }
        // distance runs forward in phases 0, 3 and 4 and backward in phase 1; phases 2 and 4 add
        // dt again, so in phase 4 both clocks run at double speed.
        if (Game.phase != 0 && Game.phase != 3 && Game.phase != 4) {
            if (Game.phase == 1) {
                distance -= dt;
            }
        } else {
            distance += dt;
            progress += dt;
        }
        if (Game.phase == 2 || Game.phase == 4) {
            progress += dt;
            distance += dt;
        }
        // Outside phase 1, object sprites animate, the banner drains, and every 100 ms a kind-23
        // sparkle spawns at banner height in the middle half of the screen, in screen pixels.
        if (Game.phase != 1) {
            for (int k = 0; k < objectSprites.length; k++) {
                objectSprites[k].advance(dt);
            }
            bannerTimer = Math.max(0, bannerTimer - dt);
            if (isBannerShown() && (announceTimer += dt) > 100) {
                announceTimer = 0;
                spawnEffect(23, (screenWidth >> 2) + Game.random() % (screenWidth >> 1), bannerY(), 2, 1, false);
            }
        }
        updateParticles(dt);
        // follow the camera target
        int dx = targetX - cameraX;
        int dy = targetY - cameraY;
        // The camera moves at a constant speed along the normalised direction and snaps onto the
        // target once it passes it on the dominant axis; it moves only while the integer part of
        // either offset is non-zero.
        if (dx >> 16 != 0 || dy >> 16 != 0) {
            int scale = 65536 / Game.length(dx >> 16, dy >> 16);
            int nx = Game.scale(dx, scale, 16, 65535);
            int ny = Game.scale(dy, scale, 16, 65535);
            int stepX = nx * cameraSpeed / 1000;
            int stepY = ny * cameraSpeed / 1000;
            cameraX += stepX * dt;
            cameraY += stepY * dt;
            if (Math.abs(stepX) > Math.abs(stepY)) {
                if (stepX > 0 && cameraX >= targetX || stepX < 0 && cameraX <= targetX) {
                    cameraX = targetX;
                    cameraY = targetY;
                }
            } else if (stepY > 0 && cameraY >= targetY || stepY < 0 && cameraY <= targetY) {
                cameraX = targetX;
                cameraY = targetY;
            }
        }
        // The screen origin puts the camera centre in the middle of the screen.
        cameraScreenX = (cameraX >> 16 << 8 >> 8) - (screenWidth >> 1);
        cameraScreenY = (cameraY >> 16 << 8 >> 8) - (screenHeight >> 1);
        int maxX = this.boundLeft + this.boundWidth;
        int maxY = this.boundTop + this.boundHeight;
        // Clamping keeps the view inside the bounds, and a bound smaller than the screen centres
        // the view instead: with left 0, width 200 and a 240-pixel screen, cameraScreenX becomes
        // -20.
        if (Game.phase == 0 || Game.phase == 2 || Game.phase == 4 || Game.phase == 1) {
            if (cameraScreenY < this.boundTop) {
                cameraScreenY = this.boundTop;
            } else if (cameraScreenY + screenHeight > maxY) {
                cameraScreenY = maxY - screenHeight;
            }
            if (cameraScreenX < this.boundLeft) {
                cameraScreenX = this.boundLeft;
            } else if (cameraScreenX + screenWidth > maxX) {
                cameraScreenX = maxX - screenWidth;
            }
            if (screenWidth >= this.boundWidth) {
                cameraScreenX = this.boundLeft + (this.boundWidth - screenWidth >> 1);
            }
            if (screenHeight > this.boundHeight) {
                cameraScreenY = this.boundTop + (this.boundHeight - screenHeight >> 1);
            }
        }
        moveView(dt);
        // With a tool in use on a selected object, effects spawn at the object, or at the pointer
        // for a held tool. Tool 3 gives smoke every 50 ms, tool 6 kind-16 particles at one or
        // three points, and tool 1 coloured bursts every 100 ms.
        if (Game.phase == 0) {
            if ((Game.heldTool != -1 || Game.activeTool != -1) && Game.selectedObject != null) {
                Game.toolTimer += dt;
                GameObject selected;
                int ax = (selected = Game.selectedObject).posX >> 16;
                int ay = selected.posY >> 16;
                if (Game.heldTool != -1) {
                    ax = Game.pointerX;
                    ay = Game.pointerY;
                }
                if ((Game.heldTool == 3 || Game.activeTool == 3) && Game.toolTimer >= 50) {
                    Game.toolTimer = 0;
                    spawnEffect(5, ax, ay, 3, 1, true);
                    spawnEffect(6, ax, ay, 3, 1, true);
                }
                if (Game.activeTool == 6) {
                    if (Game.toolTimer >= 50 && Game.toolMode == 0) {
                        Game.toolTimer = 0;
                        spawnEffect(16, ax, ay, 3, 1, true);
                    } else if (Game.toolTimer >= 50 && Game.toolMode == 1) {
                        Game.toolTimer = 0;
                        for (int k = 0; k < 3; k++) {
                            spawnEffect(16, Game.cloneX(k) >> 16, Game.cloneY(k) >> 16, 3, 1, true);
                        }
                    }
                }
                if (Game.heldTool == 1 || Game.activeTool == 1) {
                    int toolLevel;
                    if (Game.heldTool == 1) {
                        toolLevel = Game.heldToolLevel;
                    } else {
                        toolLevel = Game.activeToolLevel;
                    }
                    // Tool levels start at 1 and index pickupSprites from 0; the burst's parameter
                    // is the level, which picks its colour frame.
                    pickupSprites[toolLevel - 1].advance(dt);
                    if (Game.toolTimer >= 100) {
                        Game.toolTimer = 0;
                        spawnEffect(toolLevel << 8 | 9, ax, ay, 3, 1, true);
                    }
                }
            }
        }
        // Only the active boss type's sprites are animated.
        int s = dt;
        if (Game.isBossLevel()) {
            switch (Game.levelType) {
                case 8:
                    shadowSprite.advance(s);
                    wheelSmokeSprite.advance(s);
                    rearWheelSprite.advance(s);
                    frontSprite.advance(s);
                    frontGlowSprite.advance(s);
                    wheelDustSprite.advance(s);
                    flashSprite.advance(s);
                    return;
                case 9:
                    if (Game.isFrenzy()) {
                        lightSprite.advance(s);
                        lightGlowSprite.advance(s);
                    }
                    skidSprite.advance(s);
                    wheelSprite.advance(s);
                    skidSmokeSprite.advance(s);
                    break;
                case 10:
                    rearSprite.advance(s);
                    rearGlowSprite.advance(s);
                    tailSprite.advance(s);
                    sideSprite.advance(s);
                    sideGlowSprite.advance(s);
                    return;
                case 12:
                    exhaustSprite.advance(s);
                    exhaustPuffSprite.advance(s);
                    wakeSprite.advance(s);
                    crashSmokeSprite.advance(s);
                    crashFlashSprite.advance(s);
                    dustBurstSprite.advance(s);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Each boost adds 200 ms, capped at 1600, or restarts at 200 if the boost has run out.
     * drawTrackObjects turns it into a sky brightness of 30 * boostTimer / 200: 30 at 200 ms, up
     * to 240 at 1600.
     */
    public final void boost() {
        if (boostTimer < 0) {
            boostTimer = 200;
        } else if ((boostTimer += 200) > 1600) {
            boostTimer = 1600;
        }
    }

    /**
     * Places the camera at once with no easing, on pixel column x and row 0.
     */
    public static void snapCamera(int x) {
        cameraX = x << 16;
        cameraY = 0;
        cameraScreenX = x;
        cameraScreenY = 0;
    }

    public final void setCameraSpeed(int speed) {
        cameraSpeed = speed;
    }

    /**
     * Converts the pixel target to 16.16 for the follow step in advance.
     */
    public final void setTarget(int x, int y) {
        targetX = x << 16;
        targetY = y << 16;
    }

    /**
     * Starts a 300 ms shake, which advance applies through cameraBob.
     */
    public final void resetShake() {
        shakeTimer = 300;
    }

    /**
     * Pixel goal of the backdrop view, stored as 16.16 for moveView.
     */
    public final void setDesired(int x, int y) {
        desiredViewX = x << 16;
        desiredViewY = y << 16;
    }

    /**
     * Places the backdrop view at column x on the bottom edge, 560, of the area drawTrackObjects
     * clamps to.
     */
    public final void resetViewFor(int x) {
        viewXFixed = x << 16;
        viewYFixed = 560 << 16;
    }

    /**
     * Applies the same constant-speed follow as the camera in advance, here to the backdrop view,
     * then records the camera-to-pointer offset for drawTrackObjects.
     */
    public final void moveView(int dt) {
        int dxv = desiredViewX - viewXFixed;
        int dyv = desiredViewY - viewYFixed;
        if (dxv >> 16 != 0 || dyv >> 16 != 0) {
            int scale = 65536 / Game.length(dxv >> 16, dyv >> 16);
            int nx = Game.scale(dxv, scale, 16, 65535);
            int ny = Game.scale(dyv, scale, 16, 65535);
            int stepX = nx * cameraSpeed / 1000;
            int stepY = ny * cameraSpeed / 1000;
            viewXFixed += stepX * dt;
            viewYFixed += stepY * dt;
            if (Math.abs(stepX) > Math.abs(stepY)) {
                if (stepX > 0 && viewXFixed >= desiredViewX || stepX < 0 && viewXFixed <= desiredViewX) {
                    viewXFixed = desiredViewX;
                    viewYFixed = desiredViewY;
                }
            } else if (stepY > 0 && viewYFixed >= desiredViewY || stepY < 0 && viewYFixed <= desiredViewY) {
                viewXFixed = desiredViewX;
                viewYFixed = desiredViewY;
            }
        }
        viewX = viewXFixed >> 16;
        viewY = viewYFixed >> 16;
        offsetX = cameraScreenX - Game.pointerX;
        offsetY = cameraScreenY - Game.pointerY;
    }

    /**
     * Sets the inputs for the next fillGradientRow and clears the brightness, so gradients built
     * through here start unbrightened.
     */
    private static void setGradient(int colorA, int colorB, int start, int end) {
        gradientColorA = colorA;
        gradientColorB = colorB;
        gradientStart = start;
        gradientEnd = end;
        gradientBrightness = 0;
    }

    /**
     * Paints one backdrop layer for the view in a 480 by 560 area: the view rectangle is clamped
     * into the area, layer 2 also fills the sky, and each object on this layer is placed from
     * layoutBytes.
     */
    private void drawTrackObjects(Graphics graphics, int layer, boolean near) {
        int x0 = viewX + offsetX * (layer + 5 >> 4) - (screenWidth >> 1);
        int y0 = viewY + offsetY * (layer + 5 >> 4) + cameraBob - (screenHeight >> 1);
        // The view's top-left corner is kept inside the area, so the screen never shows past its
        // edges.
        if (x0 < 0) {
            x0 = 0;
        }
        if (y0 < 0) {
            y0 = 0;
        }
        if (x0 + screenWidth >= 480) {
            x0 = 480 - screenWidth;
        }
        if (y0 + screenHeight >= 560) {
            y0 = 560 - screenHeight;
        }
        // The sky is painted in 3-line bands from skyBuffer row 0, brightened while a boost runs.
        if (layer == 2) {
            gradientPhase = 0;
            if (boostTimer > 0) {
                gradientBrightness = 30 * boostTimer / 200;
            }
            int w = screenWidth;
            int h = screenHeight;
            int start;
            for (int yy = start = Math.max(0, Math.min(screenHeight, 0)); yy < start + h; yy += 3) {
                int row = Math.max(0, Math.min(screenHeight, yy));
                int shade;
                graphics.setColor((Math.max(0, Math.min(255, ((shade = skyBuffer[0][row]) >> 16) + gradientBrightness)) << 16)
                        + (Math.max(0, Math.min(255, (shade >> 8 & 0xff) + gradientBrightness)) << 8)
                        + Math.max(0, Math.min(255, (shade & 0xff) + gradientBrightness)));
                graphics.fillRect(0, yy, w, 3);
            }
        }
        // Records hold three ints per object, and idx points at the layer field.
        for (int k = 0; k < trackObjects.length; k++) {
            int idx;
            if ((idx = k * 3 + 2) < trackObjectData[Game.world].length && trackObjectData[Game.world][idx] == layer) {
                int entry = trackObjectData[Game.world][k * 3 + 1];
                int pos = entry << 1;
                // layoutBytes starts with a table of big-endian 2-byte offsets, one per
                // layout entry. Each record holds signed 16-bit x and y values, one byte into the
                // record and three bytes into it.
                int offset = layoutBytes[pos++] << 8 | layoutBytes[pos] & 0xff;
                // The short cast sign-extends the 16-bit value.
                int tx = (short) (layoutBytes[++offset] << 8 | layoutBytes[++offset] & 0xff);
                int pos2 = trackObjectData[Game.world][k * 3 + 1] << 1;
                int offset2 = layoutBytes[pos2++] << 8 | layoutBytes[pos2] & 0xff;
                int ty = (short) (layoutBytes[offset2 + 3] << 8 | layoutBytes[offset2 + 4] & 0xff);
                int id = trackObjectData[Game.world][k * 3];
                // When drawing the near pass, sprite id 2359296 is pinned to the bottom of the
                // screen instead of its layout y.
                if (near && id == 2359296) {
                    ty = screenHeight - trackObjects[k].getHeight() + trackObjects[k].getOriginY() + y0;
                }
                // Id 2293774 and empty ids sway sideways by up to 160 pixels, each at its own rate
                // set by k.
                if (id == 2293774 || id == -1) {
                    tx += Game.sin((k << 9 >> 5) + distance * (k + 5) / 1500) * 480 / 3 >> 12;
                }
                // The far pass adds a vertical bob of up to 16 pixels and shifts the layer 16
                // pixels up or down, depending on whether the view is above the middle line at
                // 280.
                if (!near) {
                    int sway = Game.sin((k << 9 >> 5) + (distance << 9 >> 13)) << 4 >> 12;
                    if (viewY < 280) {
                        sway -= 16;
                    } else {
                        sway += 16;
                    }
                    ty += sway;
                }
                int screenY;
                // Objects lying wholly above or below the screen are skipped before the clipped
                // paint.
                if ((screenY = ty - trackObjects[k].getOriginY() - y0) < screenHeight && screenY + trackObjects[k].getHeight() > 0) {
                    trackObjects[k].paintClipped(graphics, tx - x0, ty - y0, screenWidth, screenHeight);
                }
            }
        }
    }

    /**
     * Resting lift in 16.16: two fifths of the screen height upward, which is -128 << 16 on a
     * 320-line screen.
     */
    public static final int getRestingBob() {
        return (-screenHeight << 1) / 5 << 16;
    }

    /**
     * Draws one glyph from markerPatterns at scale / 256 size, each dot as a bar, a post and a
     * square laid over one another. Outlined glyphs first draw the same shapes one pixel larger in
     * the border colour, then the body in the fill colour; plain glyphs use only the border
     * colour, which drawParticles uses for the shadow.
     */
    private static final void drawMarkerDots(Graphics graphics, int digit, int x, int y, int scale, boolean outlined) {
        int passes = 1;
        if (outlined) {
            passes = 2;
        }
        // Sizes carry 8 fraction bits: at scale 144, arm is 3, diagonal 2 and thin 1 pixel.
        int arm = scale * 6;
        int diagonal = scale * 5;
        int thin = scale * 3;
        int armSize = arm << 8 >> 8 >> 8;
        int diagonalSize = diagonal << 8 >> 8 >> 8;
        int thinSize = thin << 8 >> 8 >> 8;
        // The second outlined pass redraws the same body in the fill colour.
        for (int pass = 0; pass < passes; pass++) {
            // markerPatterns[digit] holds x,y pairs of dot centres read from frame digit of sprite
            // 2686976.
            for (int dot = 0; dot < markerPatterns[digit].length >> 1; dot++) {
                int dx = (markerPatterns[digit][dot << 1] * scale << 8 >> 8 >> 8) + x;
                int dy = (markerPatterns[digit][(dot << 1) + 1] * scale << 8 >> 8 >> 8) + y;
                if (outlined && pass == 0) {
                    graphics.setColor(11753728);
                    graphics.fillRect(dx - armSize - 1, dy - thinSize - 1, (armSize << 1) + 2, (thinSize << 1) + 2);
                    graphics.fillRect(dx - thinSize - 1, dy - armSize - 1, (thinSize << 1) + 2, (armSize << 1) + 2);
                    graphics.fillRect(dx - diagonalSize - 1, dy - diagonalSize - 1, (diagonalSize << 1) + 2, (diagonalSize << 1) + 2);
                    graphics.setColor(16777180);
                } else if (outlined && pass == 1) {
                    graphics.setColor(16777180);
                } else {
                    graphics.setColor(11753728);
                }
                graphics.fillRect(dx - armSize, dy - thinSize, armSize << 1, thinSize << 1);
                graphics.fillRect(dx - thinSize, dy - armSize, thinSize << 1, armSize << 1);
                graphics.fillRect(dx - diagonalSize, dy - diagonalSize, diagonalSize << 1, diagonalSize << 1);
            }
        }
    }

    /**
     * Single-id form of newSprite.
     */
    private static AnimatedSprite loadSprite(int id) {
        return newSprite(new int[]{id});
    }

    /**
     * Builds an animated sprite from the resource data of the listed ids; with several ids the
     * code chooses among them through setFrame.
     */
    public static final AnimatedSprite newSprite(int[] data) {
        return new AnimatedSprite(ResourceLoader.load(data), true);
    }

    // fills everything outside an ellipse around (cx, cy)
    public static void drawVignette(Graphics graphics, int cx, int cy, int radius, int span, int color) {
        // A radius or span of 0 or less fills the whole screen; otherwise the horizontal radius is
        // radius and the vertical radius is span.
        graphics.setColor(color);
        if (radius <= 0 || span <= 0) {
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        int r2 = span * span;
        // step is span / radius with 6 fraction bits, so dx² * step² >> 12 is dx converted to
        // vertical units and squared. With radius 100 and span 50, the centre row accepts dx 100,
        // since 10000 * 1024 >> 12 is exactly 2500.
        int step = (span << 6) / radius;
        int stepSq = step * step;
        int top = cy - span;
        int bottom = screenHeight - (cy + span);
        if (top > 0) {
            graphics.fillRect(0, 0, screenWidth, top);
        }
        if (bottom > 0) {
            graphics.fillRect(0, cy + span, screenWidth, bottom);
        }
        // Only the upper half is searched; each row's fill is mirrored to cy - dy, which covers
        // the lower half.
        for (int dy = -span; dy <= 0; dy++) {
            int rem = r2 - dy * dy;
            int dx = radius;
            while (dx >= 0) {
                if (dx * dx * stepSq >> 12 > rem) {
                    dx--;
                    continue;
                }
                int left = cx - dx - 1;
                int right = screenWidth - (cx + dx);
                if (left > 0) {
                    graphics.fillRect(0, cy + dy, left, 1);
                    graphics.fillRect(0, cy - dy, left, 1);
                }
                if (right > 0) {
                    graphics.fillRect(cx + dx, cy + dy, right, 1);
                    graphics.fillRect(cx + dx, cy - dy, right, 1);
                }
                break;
            }
        }
    }

    /**
     * Draws a tool's icon at x, y. Tool 1 uses the pickup sprite of its level, tool 4 an item with
     * the bonus overlay, and tool 6 in a non-zero mode three copies at the clone positions. The
     * rest use objectSprites[kind].
     */
    private static void drawItem(Graphics graphics, int kind, int x, int y) {
        if (kind == 1) {
            int toolLevel;
            // The level comes from the held tool if that is tool 1, else from the active tool.
            if (Game.heldTool == 1) {
                toolLevel = Game.heldToolLevel;
            } else {
                toolLevel = Game.activeToolLevel;
            }
            pickupSprites[toolLevel - 1].paintFrame(graphics, x, y);
            return;
        }
        if (kind != 3) {
            if (kind == 4) {
                int toolLevel;
                if (Game.heldTool == 4) {
                    toolLevel = Game.heldToolLevel;
                } else {
                    toolLevel = Game.activeToolLevel;
                }
                itemSprites[toolLevel + 8].paintFrame(graphics, x, y);
                bonusSprite.resetTo(Math.abs(distance) % 1000 * bonusSprite.getFrameCount() / 1000);
                bonusSprite.paintFrame(graphics, x, y);
                return;
            }
            if (kind == 5 || kind == 7) {
                objectSprites[kind].paintFrame(graphics, x, y);
                return;
            }
            // The clone copies ignore x and y and are placed from Game.cloneX and cloneY in world
            // coordinates.
            if (kind != 2 && kind == 6 && Game.toolMode != 0) {
                for (int k = 0; k < 3; k++) {
                    int ox = Game.cloneX(k) >> 16 << 8 >> 8;
                    int oy = Game.cloneY(k) >> 16 << 8 >> 8;
                    int sx = ox - cameraScreenX;
                    int sy = oy - cameraScreenY;
                    objectSprites[kind].paintFrame(graphics, sx, sy);
                }
                return;
            }
        }
        objectSprites[kind].paintFrame(graphics, x, y);
    }

    /**
     * Frame data starts with an entry count at the frame's offset, followed by five shorts per
     * entry; the first short of each entry is skipped and fields 0 to 3 follow. Field 4 returns
     * the count, and any field above 4 returns field 3.
     */
    private static final int readFrameField(AnimatedSprite sprite, int index, int field) {
        short[] data = sprite.getCurrentData();
        int offset = sprite.getFrameDataOffset();
        short count = data[offset++];
        if (field == 4) {
            return count;
        }
        int pos = offset + index * 5;
        pos++;
        short f0 = data[pos++];
        if (field == 0) {
            return f0;
        }
        short f1 = data[pos++];
        if (field == 1) {
            return f1;
        }
        short f2 = data[pos++];
        if (field == 2) {
            return f2;
        }
        return data[pos];
    }

    /**
     * Width of the panel's top edge piece, frame 1, or 0 before loadExtraSprites; leaves frame 1
     * selected.
     */
    public static final int frameBorderWidth() {
        if (panelFrameSprite != null) {
            panelFrameSprite.setFrame(1, 1, false);
            return panelFrameSprite.getWidth();
        }
        return 0;
    }

    /**
     * Height of the top edge piece, used as a frame's border thickness, or 0 before loading.
     */
    private static final int frameBorderHeight() {
        if (panelFrameSprite != null) {
            panelFrameSprite.setFrame(1, 1, false);
            return panelFrameSprite.getHeight();
        }
        return 0;
    }

    /**
     * Fills a box and borders it with tiled edges and four corners, each centred on the box edge:
     * the vertical edges use frames 7 and 3, the horizontal ones 1 and 5, and the corners 0, 2, 6
     * and 4. On exit the clip is the full screen, replacing any clip the caller had set.
     */
    private static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        panelFrameSprite.setFrame(7, 1, false);
        int capW = panelFrameSprite.getWidth() / 2;
        panelFrameSprite.setFrame(1, 1, false);
        int capH = panelFrameSprite.getHeight() / 2;
        graphics.setColor(15724387);
        graphics.fillRect(x, y, w, h);
        // Edges are tiled past the box and clipped back, so partial tiles stop flush at the box's
        // ends.
        graphics.setClip(x - capW, y, w + (capW << 1), h);
        panelFrameSprite.setFrame(7, 1, false);
        for (int yy = y; yy < y + h + panelFrameSprite.getHeight(); yy += panelFrameSprite.getHeight()) {
            panelFrameSprite.paintFrame(graphics, x - capW, yy);
        }
        panelFrameSprite.setFrame(3, 1, false);
        for (int yy = y; yy < y + h + panelFrameSprite.getHeight(); yy += panelFrameSprite.getHeight()) {
            panelFrameSprite.paintFrame(graphics, x + w + capW - panelFrameSprite.getWidth(), yy);
        }
        panelFrameSprite.setFrame(1, 1, false);
        graphics.setClip(x, y - capH, w, h + (capH << 1));
        for (int xx = x; xx < x + w + panelFrameSprite.getWidth(); xx += panelFrameSprite.getWidth()) {
            panelFrameSprite.paintFrame(graphics, xx, y - capH);
        }
        panelFrameSprite.setFrame(5, 1, false);
        for (int xx = x; xx < x + w + panelFrameSprite.getWidth(); xx += panelFrameSprite.getWidth()) {
            panelFrameSprite.paintFrame(graphics, xx, y + h + capH - panelFrameSprite.getHeight());
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        panelFrameSprite.setFrame(0, 1, false);
        panelFrameSprite.paintFrame(graphics, x - capW, y - capH);
        panelFrameSprite.setFrame(2, 1, false);
        panelFrameSprite.paintFrame(graphics, x + capW + w - panelFrameSprite.getWidth(), y - capH);
        panelFrameSprite.setFrame(6, 1, false);
        panelFrameSprite.paintFrame(graphics, x - capW, y + capH + h - panelFrameSprite.getHeight());
        panelFrameSprite.setFrame(4, 1, false);
        panelFrameSprite.paintFrame(graphics, x + capW + w - panelFrameSprite.getWidth(), y + capH + h - panelFrameSprite.getHeight());
    }

    /**
     * Draws the popup while Game.popupScale, in thousandths, is above 1. It shows a centred frame
     * scaled from the popup size, twenty sprites circling at four fifths of half the smaller side,
     * and twenty more turning the other way at three quarters of that radius. The content is
     * painted only at full scale.
     */
    private static void drawPopup(Graphics graphics) {
        if (Game.popupScale > 1) {
            // With a width of 200 and a scale of 500, the frame is 100 pixels wide.
            int gw = Game.popupWidth * Game.popupScale / 1000;
            int gh = Game.popupHeight * Game.popupScale / 1000;
            int gx = screenWidth - gw >> 1;
            int gy = screenHeight - gh >> 1;
            drawFrame(graphics, gx, gy, gw, gh);
            panelFrameSprite.setFrame(8, 1, false);
            // The rings make one full 512-unit turn per 20000 of distance.
            int phase = (distance << 9) / 20000;
            int radius = (Math.min(gw, gh) / 2 << 2) / 5;
            for (int k = 0; k < 20; k++) {
                int px = gx + (gw >> 1) + (Game.sin((k << 9) / 20 + phase) * radius >> 12);
                int py = gy + (gh >> 1) + (Game.cos((k << 9) / 20 + phase) * radius >> 12);
                panelFrameSprite.paintFrame(graphics, px, py);
            }
            panelFrameSprite.setFrame(9, 1, false);
            int back = -phase;
            int innerRadius = radius * 3 / 4;
            for (int k = 0; k < 20; k++) {
                int px = gx + (gw >> 1) + (Game.sin((k << 9) / 20 + back) * innerRadius >> 12);
                int py = gy + (gh >> 1) + (Game.cos((k << 9) / 20 + back) * innerRadius >> 12);
                panelFrameSprite.paintFrame(graphics, px, py);
            }
            if (Game.popupScale == 1000) {
                Game.popupContent.paint(graphics, gx, gy);
            }
        }
    }

    /**
     * Reads a frame field from a vehicle sprite, so loadLevel stage 20 must have run.
     */
    public static final int getVehicleFrameField(int index, int item, int field) {
        return readFrameField(vehicleSprites[index], item, field);
    }

    /**
     * Turns a game event into particles or banner state. Coordinates arrive in 16.16 and are
     * reduced to pixels, and every particle count passes through the halving in spawnEffect.
     */
    public final void triggerEffect(int kind, int x, int y, int a, int b, int c) {
        switch (kind) {
            case 0:
                // Event 0: seven coloured pieces in colour a, plus one shrinking ring.
                spawnEffect(a << 8 | 7, x >> 16, y >> 16, 15, 1, true);
                spawnEffect(3, x >> 16, y >> 16, 1, 1, true);
                return;
            case 2:
                bannerIndex = a;
                bannerTimer = 2500;
                return;
            case 3:
            case 5:
                // Events 3 and 5 add long-lived particles that repeat three times when b is 8.
                // Then comes a five-particle burst in colour a, or, when a is 8, ten single bursts
                // in random colours. Last comes a puff chosen by b, plus a larger puff when c is 5
                // or more.
                if (b == 8) {
                    spawnEffect(15, x >> 16, y >> 16, 10, 3, true);
                }
                if (a != 8) {
                    spawnEffect(a << 8 | 4, x >> 16, y >> 16, 10, 1, true);
                } else {
                    for (int k = 0; k < 10; k++) {
                        spawnEffect((1 + Game.random() % 6 << 8) | 4, x >> 16, y >> 16, 1, 1, true);
                    }
                }
                if (b == 17) {
                    spawnEffect(10, x >> 16, y >> 16, 1, 1, true);
                    if (c >= 5) {
                        spawnEffect(12, x >> 16, y >> 16, 1, 1, true);
                    }
                } else {
                    spawnEffect(11, x >> 16, y >> 16, 1, 1, true);
                    if (c >= 5) {
                        spawnEffect(13, x >> 16, y >> 16, 1, 1, true);
                    }
                }
                break;
            case 1:
                // 260 is 1 << 8 | 4: a kind-4 burst of five particles in colour 1.
                spawnEffect(260, x >> 16, y >> 16, 10, 1, true);
                return;
            case 4:
                // Event 4 also extends the boost.
                boost();
                spawnEffect(8, x >> 16, y >> 16, 8, 1, true);
                return;
            case 6:
                spawnEffect(15, x >> 16, y >> 16, 5, 1, true);
                return;
            case 9:
                spawnEffect(a << 8 | 20, x >> 16, y >> 16, 5, 1, true);
                return;
            case 8:
                // Event 8 sends object a homing toward the target, with a puff pair at the start.
                spawnEffect(a << 8 | 19, x >> 16, y >> 16, 1, 1, true);
                spawnEffect(5, x >> 16, y >> 16, 2, 1, true);
                spawnEffect(6, x >> 16, y >> 16, 2, 1, true);
                break;
            case 7:
                spawnEffect(a << 8 | 4, x >> 16, y >> 16, 10, 1, true);
                return;
            default:
                break;
        }
    }

    /**
     * Draws the lines top to bottom, one font height apart, each anchored at x.
     */
    private static void drawLines(Graphics graphics, String[] lines, Font2 font, int x, int y, int anchor) {
        int yy = y;
        for (int k = 0; k < lines.length; k++) {
            font.drawString(graphics, lines[k], x, yy, 17);
            yy += font.getHeight();
        }
    }

    /**
     * Frames the lines across the screen width, inset by 4 plus the border thickness on each side,
     * and returns the text height.
     */
    private static int drawMenu(Graphics graphics, String[] lines, int y) {
        int x = 4 + frameBorderWidth();
        int h = lines.length * Game.menuFont.getHeight();
        drawFrame(graphics, x, y, screenWidth - (x << 1), h);
        drawLines(graphics, lines, Game.menuFont, screenWidth >> 1, y, 17);
        return h;
    }

    /**
     * Row position of the level cells: above the soft keys, pushed down by three row heights at
     * the start of the intro and settling over 300 ms.
     */
    private final int getHudY() {
        int hudH = getHudHeight();
        hudSprite.setFrame(12, 1, false);
        return screenHeight - hudH - Platform.getSoftKeyHeight() + hudH * 3 * (300 - getIntroProgress()) / 300 - 4
                - hudSprite.getHeight();
    }

    private static int getHudHeight() {
        hudSprite.setFrame(7, 1, false);
        return hudSprite.getHeight();
    }

    /**
     * Returns 0 while a popup is up, so the sliding HUD parts stay in their start positions;
     * otherwise progress capped at 300.
     */
    private static int getIntroProgress() {
        if (Game.popupScale > 1) {
            return 0;
        }
        return Math.min(progress, 300);
    }

    /**
     * Half of the arrow sprite width plus 8, which is the x of the left arrow on the level row.
     */
    public static int getHudLabelWidth() {
        hudSprite.setFrame(0, 1, false);
        return hudSprite.getWidth() + 8 >> 1;
    }

    public static int getHudRight() {
        return screenWidth - getHudLabelWidth();
    }

    public static AnimatedSprite getHudSprite() {
        return hudSprite;
    }

    /**
     * Vertical middle of the cell row.
     */
    public final int getCenterY() {
        return (getHudHeight() >> 1) + getHudY();
    }

    /**
     * Height of the world description, one title line per text line.
     */
    public static int getRowsHeight() {
        return Game.texts[4 + Game.world].length * Game.titleFont.getHeight();
    }

    /**
     * Places the description panel above the soft keys, sliding up from half a screen lower over
     * the intro.
     */
    public static int getPanelY() {
        return screenHeight - getRowsHeight() - 2 * frameBorderHeight() - Platform.getSoftKeyHeight()
                + (300 - getIntroProgress()) * (screenHeight / 2) / 300;
    }

    /**
     * x of the left arrow beside the panel.
     */
    public static int getLabelX() {
        hudSprite.setFrame(0, 1, false);
        return hudSprite.getWidth() + 4 + frameBorderWidth();
    }

    public static int getLabelRight() {
        return screenWidth - getLabelX();
    }

    public final int getPanelCenterY() {
        return getPanelY() + (getRowsHeight() >> 1);
    }

    /**
     * Each level cell is the highlight frame's width plus a 4-pixel gap.
     */
    private static int getCellWidth() {
        hudSprite.setFrame(7, 1, false);
        return hudSprite.getWidth() + 4;
    }

    public final int getCellX(int index) {
        return index * getCellWidth() - getScrollOffset();
    }

    /**
     * Horizontal scroll of the cell row: it centres the target cell, clamps so the row does not
     * scroll past its ends, and centres the whole row when it fits on the screen.
     */
    private int getScrollOffset() {
        int length = Game.levels[Game.world].length;
        int cellW = getCellWidth();
        // Game.mapScroll counts cells in 16.16; during map state 2, the target moves from the last
        // unlocked cell to the next one over 4000 ms.
        int target = Game.mapScroll * cellW >> 16;
        if (Game.mapState == 2) {
            target = (Game.unlockedCount - 1) * cellW + cellW * Game.mapTimer / 4000;
        }
        int off = target - (screenWidth >> 1);
        // maxOff is the row's full width, length cells of cellW each.
        int maxOff = length * cellW - 4 + 4;
        int minOff = -hudSprite.getWidth() - 4;
        // The left limit leaves room for the arrow before cell 0.
        if (off < minOff) {
            off = minOff;
        }
        if (off + screenWidth > maxOff) {
            off = maxOff - screenWidth;
        }
        // With 8 cells of 40 pixels on a 400-pixel screen, maxOff 320 is narrower than the screen,
        // so off becomes 200 - 160 = 40.
        if (maxOff < screenWidth) {
            off = screenWidth / 2 - maxOff / 2;
        }
        return off;
    }

    /**
     * Draws the world map: the projected scene unless in map state 4 or 6, then the level row in
     * states 1 and 2 or the world panel in state 0, then screen-space particles, fade bands and
     * the popup.
     */
    public final void drawHud(Graphics graphics) {
        int intro = getIntroProgress();
        if (Game.mapState != 4 && Game.mapState != 6) {
            drawScene(graphics);
        }
        int labelH = 4 + frameBorderHeight();
        int length = Game.levels[Game.world].length;
        if (Game.mapState == 1 || Game.mapState == 2) {
            // The title menu slides down from above the screen during the intro.
            int y0 = labelH - (300 - intro) * (labelH + Game.menuFont.getHeight() * (1 + Game.texts[0].length)) / 300;
            if (Game.mapState != 2) {
                drawMenu(graphics, Game.texts[0], y0);
            }
            int menuY = getHudY();
            int hudH = getHudHeight();
            int labelW = getHudLabelWidth();
            int rightX = screenWidth - getHudLabelWidth();
            int rowYBase = getCenterY();
            hudSprite.setFrame(0, 1, false);
            int pw = hudSprite.getWidth() + 8;
            if (Game.mapState == 1) {
                // Arrows show only when there is a level to move to; a bump past 150 in that
                // direction shows the pressed frame.
                if (Game.selectedLevel > 0) {
                    if (bumpOffset > 150) {
                        hudSprite.setFrame(1, 1, false);
                    } else {
                        hudSprite.setFrame(0, 1, false);
                    }
                    hudSprite.paintFrame(graphics, labelW, rowYBase);
                }
                if (Game.selectedLevel < length - 1) {
                    if (bumpOffset < -150) {
                        hudSprite.setFrame(3, 1, false);
                    } else {
                        hudSprite.setFrame(2, 1, false);
                    }
                    hudSprite.paintFrame(graphics, rightX, rowYBase);
                }
            }
            int rowBase = menuY + (hudH >> 1);
            int scrollX = getScrollOffset();
            int cellW = getCellWidth();
            int cellStart = 0;
            for (int k = 0; k < length; k++) {
                // The clip leaves the arrow margins free; it is set again for every cell because
                // drawFrame resets it.
                graphics.setClip(pw - 1, 0, screenWidth - (pw << 1) + 2, screenHeight);
                int cellX = cellStart - scrollX;
                int blocked = 0;
                // In map state 2, each cell from unlockedCount onward stays locked until mapTimer
                // reaches its reveal time: the first opens at 2000 ms and each next one 4000 ms
                // later.
                int revealTime = (k - Game.unlockedCount + 1) * 4000 - 2000;
                if (Game.mapState == 2 && k >= Game.unlockedCount && !Game.isLocked(Game.world, k) && revealTime > Game.mapTimer) {
                    blocked = 1;
                }
                if (Game.isLocked(Game.world, k) || blocked != 0) {
                    int timer = Game.mapTimer;
                    int jit = 0;
                    hudSprite.setFrame(4, 1, false);
                    if (blocked != 0) {
                        // shake while the level is being unlocked
                        int range = timer * hudSprite.getHeight() / 2 / 1000 | 1;
                        jit = Game.random() % range - (range >> 1);
                    }
                    hudSprite.paintFrame(graphics, cellX, rowBase + jit);
                } else {
                    // Cleared levels use frames 6, 9 or 11 and show stars; the others use 5, 8 or
                    // 10. Levels 3 and 6 and the last level get the extra overlay.
                    if (Game.scores[Game.levelIndex(Game.world, k)][0] > 0) {
                        positionSprite.setFrame(1, 1, false);
                        hudSprite.setFrame(6, 1, false);
                        hudSprite.paintFrame(graphics, cellX, rowBase);
                        if (k == 3 || k == 6) {
                            hudSprite.setFrame(9, 1, false);
                            hudSprite.paintFrame(graphics, cellX, rowBase);
                        } else if (k == Game.levels[Game.world].length - 1) {
                            hudSprite.setFrame(11, 1, false);
                            hudSprite.paintFrame(graphics, cellX, rowBase);
                        }
                        // Stars are centred under the cell: getStars + 1 of them, one sprite width
                        // apart.
                        int count = Game.getStars(Game.world, k, false) + 1;
                        hudSprite.setFrame(7, 1, false);
                        int hh = hudSprite.getHeight();
                        hudSprite.setFrame(12, 1, false);
                        int cw = hudSprite.getWidth();
                        int startX = -(count - 1) * cw / 2;
                        for (int n = 0; n < count; n++) {
                            hudSprite.paintFrame(graphics, cellX + startX + n * cw, rowBase + hh / 2 + hudSprite.getHeight() / 2 + 1);
                        }
                    } else {
                        positionSprite.setFrame(0, 1, false);
                        hudSprite.setFrame(5, 1, false);
                        hudSprite.paintFrame(graphics, cellX, rowBase);
                        if (k == 3 || k == 6) {
                            hudSprite.setFrame(8, 1, false);
                            hudSprite.paintFrame(graphics, cellX, rowBase);
                        } else if (k == Game.levels[Game.world].length - 1) {
                            hudSprite.setFrame(10, 1, false);
                            hudSprite.paintFrame(graphics, cellX, rowBase);
                        }
                    }
                    int px = cellX;
                    int py = rowBase + hudH / 4;
                    // Below the cell, frame world + 1 and frame k + 1 of the position sprite flank
                    // its base frame.
                    positionSprite.paintFrame(graphics, px, py);
                    int cw2 = positionSprite.getWidth();
                    positionSprite.resetTo(Game.world + 1);
                    positionSprite.paintFrame(graphics, px - cw2, py);
                    positionSprite.resetTo(k + 1);
                    positionSprite.paintFrame(graphics, px + cw2, py);
                }
                // The selected cell is highlighted, and the preview frame above it moves down by
                // up to 4 pixels while bumpOffset is away from 0; its content appears only once
                // bumpOffset is back at 0.
                if (k == Game.selectedLevel && Game.mapState == 1) {
                    hudSprite.setFrame(7, 1, false);
                    hudSprite.paintFrame(graphics, cellX, rowBase);
                    panelFrameSprite.setFrame(1, 1, false);
                    int capH = panelFrameSprite.getHeight() / 2;
                    int ty = rowBase - hudSprite.getOriginY() - Game.previewHeight - 4 - capH;
                    if (Game.popupScale <= 0) {
                        int fade = 300 - Math.abs(bumpOffset);
                        int previewW = Game.previewWidth;
                        int previewH = Game.previewHeight;
                        int hx = screenWidth / 2 - previewW / 2;
                        int hy = ty - (fade << 2) / 300;
                        drawFrame(graphics, hx, hy, previewW, previewH);
                        if (fade == 300) {
                            Game.levelPreviews[Game.selectedLevel].paint(graphics, hx, hy);
                        }
                    }
                }
                cellStart += cellW;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // State 2 flashes its text, on for 500 ms of every 1000.
            if (Game.mapState == 2 && Game.mapTimer % 1000 < 500) {
                drawLines(graphics, Game.texts[3], Game.titleFont, screenWidth >> 1, screenHeight >> 1, 17);
            }
        } else if (Game.mapState == 0) {
            // World panel: the menu title, a framed description, arrows pushed outward by up to 4
            // pixels as bumpOffset reaches ±300, and a blinking mark when the world is complete.
            String[] lines = Game.texts[4 + Game.world];
            int rowsH = getRowsHeight();
            int panelY = getPanelY();
            int y0 = labelH - (300 - intro) * (labelH + Game.menuFont.getHeight() * (1 + Game.texts[1].length)) / 300;
            drawMenu(graphics, Game.texts[1], y0);
            hudSprite.setFrame(0, 1, false);
            int x0 = 4 + frameBorderWidth();
            drawFrame(graphics, x0, panelY, screenWidth - (x0 << 1), rowsH);
            drawLines(graphics, lines, Game.titleFont, screenWidth >> 1, panelY, 17);
            int lx = getLabelX();
            int rx = screenWidth - getLabelX();
            if (bumpOffset > 150) {
                hudSprite.setFrame(1, 1, false);
            } else {
                hudSprite.setFrame(0, 1, false);
            }
            int ly = getPanelCenterY();
            if (bumpOffset > 0) {
                lx += (bumpOffset << 2) / 300;
            }
            hudSprite.paintFrame(graphics, lx, ly);
            if (bumpOffset < -150) {
                hudSprite.setFrame(3, 1, false);
            } else {
                hudSprite.setFrame(2, 1, false);
            }
            if (bumpOffset < 0) {
                rx -= (bumpOffset << 2) / 300;
            }
            hudSprite.paintFrame(graphics, rx, ly);
            if (Game.isWorldComplete(Game.world) && distance % 1000 < 500) {
                hudSprite.setFrame(4, 1, false);
                hudSprite.paintFrame(graphics, screenWidth / 2, panelY + (Game.titleFont.getHeight() << 1) + hudSprite.getHeight() / 2 + 4);
            }
        }
        if (Game.mapState != 4 && Game.mapState != 6) {
            // Particles here are drawn in screen pixels, not relative to the camera.
            drawParticles(graphics, 1, false);
        }
        if (Game.mapState == 5) {
            drawFade(graphics, Math.min(256, 5000 - Game.outroTimer));
        }
        if (Game.mapState == 3) {
            drawFade(graphics, Math.min(256, 4000 - Game.mapTimer));
        }
        drawPopup(graphics);
    }

    /**
     * Letterbox bands at the top and bottom, each (height / 16) * amount / 256 tall; an amount of
     * 256 on a 320-line screen gives 20 pixels each, and amounts of 0 or less leave the bands
     * empty.
     */
    public static final void drawFade(Graphics graphics, int amount) {
        int max = Math.max(0, amount);
        graphics.setColor(0);
        int band = (screenHeight >> 4) * max >> 8;
        graphics.fillRect(0, 0, screenWidth, band);
        graphics.fillRect(0, screenHeight - band, screenWidth, band);
    }

    /**
     * Draws one car of a type-9 boss level at its path node, skipped when Game.isVisible rejects
     * it or when it is more than margin pixels past either side. With shadow set it draws the skid
     * layers; otherwise it draws the wheels plus a light that switches sprites with the parity of
     * frameCounter.
     */
    private static final void drawCarSprites(Graphics graphics, GameObject car, boolean shadow, int margin) {
        // A margin of 0 or less means one wheel sprite width.
        if (margin <= 0) {
            margin = wheelSprite.getWidth();
        }
        int alternate = (Game.frameCounter & 1) == 0 ? 1 : 0;
        if (Game.isVisible(car)) {
            int sx = (car.posX >> 16 << 8 >> 8) - cameraScreenX;
            int sy = (car.posY >> 16 << 8 >> 8) - cameraScreenY;
            if (sx + margin < 0) {
                return;
            }
            if (sx - margin > screenWidth) {
                return;
            }
            if (shadow) {
                if (!Game.bossAlert || !Game.isBossActive()) {
                    skidSprite.resetTo(0);
                }
                skidSprite.paintFrame(graphics, sx, sy);
                if (Game.bossAlert && !Game.isBossActive()) {
                    skidSmokeSprite.resetTo(0);
                }
                skidSmokeSprite.paintFrame(graphics, sx, sy);
                return;
            }
            wheelSprite.paintFrame(graphics, sx, sy);
            if (alternate != 0) {
                lightSprite.paintFrame(graphics, sx, sy);
                return;
            }
            lightGlowSprite.paintFrame(graphics, sx, sy);
        }
    }

    /**
     * Spawns one puff at every active object that lacks flag 2.
     */
    public final void burstActiveObjects() {
        for (int k = 0; k < Cars.spriteCount; k++) {
            GameObject obj;
            if ((obj = Cars.sprites[k]).isActive() && !obj.hasFlag(2)) {
                spawnEffect(10, obj.posX >> 16, obj.posY >> 16, 1, 1, true);
            }
        }
    }

    /**
     * Lays count 16-pixel tiles rightward from x: an end tile, middle tiles cycling frames 1, 2,
     * 0, and a closing end tile. Capped rows use end frames 3 and 4, the others frame 0. A count
     * below 2 still draws both end tiles.
     */
    private static final void drawBridgeRow(Graphics graphics, int x, int y, int count, boolean capped) {
        if (capped) {
            bridgeTopSprite.setFrame(3, 1, false);
        } else {
            bridgeTopSprite.setFrame(0, 1, false);
        }
        bridgeTopSprite.paintFrame(graphics, x, y);
        x += 16;
        for (int k = 1; k < count - 1; k++) {
            bridgeTopSprite.setFrame(k % 3, 1, false);
            bridgeTopSprite.paintFrame(graphics, x, y);
            x += 16;
        }
        if (capped) {
            bridgeTopSprite.setFrame(4, 1, false);
        } else {
            bridgeTopSprite.setFrame(0, 1, false);
        }
        bridgeTopSprite.paintFrame(graphics, x, y);
    }

    /**
     * Same layout downward from y, with the middle frames cycling 0, 2, 1.
     */
    private static final void drawBridgeColumn(Graphics graphics, int x, int y, int count, boolean capped) {
        if (capped) {
            bridgeSideSprite.setFrame(3, 1, false);
        } else {
            bridgeSideSprite.setFrame(0, 1, false);
        }
        bridgeSideSprite.paintFrame(graphics, x, y);
        y += 16;
        int frame = 0;
        for (int k = 1; k < count - 1; k++) {
            bridgeSideSprite.setFrame(frame, 1, false);
            bridgeSideSprite.paintFrame(graphics, x, y);
            if (--frame < 0) {
                frame = 2;
            }
            y += 16;
        }
        if (capped) {
            bridgeSideSprite.setFrame(4, 1, false);
        } else {
            bridgeSideSprite.setFrame(0, 1, false);
        }
        bridgeSideSprite.paintFrame(graphics, x, y);
    }

    /**
     * Records the screen size, asks for a full repaint on the next loading frame and rebuilds the
     * sky for that size.
     */
    public static final void initScreen() {
        screenWidth = Platform.getWidth();
        screenHeight = Platform.getHeight();
        needRedraw = true;
        buildSkyGradient();
    }

    public static final void drawLoading(Graphics graphics, int percent, int stage) {
        // A percent of 150, or 0 and below, forces the background to be repainted. With 150 the progress
        // bar is also skipped.
        if (percent <= 0 || percent == 150 || needRedraw) {
            drawBackground(graphics);
            needRedraw = false;
        }
        // The tip panel shows only at stage 4, after pickLoadingMessage has run, and only for a
        // positive percent.
        if (Game.loadingTips) {
            int width = Platform.getWidth();
            Platform.getHeight();
            if (stage == 4 && messageLines != null) {
                int lineH = Game.titleFont.getHeight();
                int y = 8 + (lineH << 1);
                if (percent > 0) {
                    drawFrame(graphics, Platform.getWidth() / 2 - messageWidth / 2 - 4, y - 4, messageWidth + 8,
                            8 + lineH * messageLines.length);
                    for (int k = 0; k < messageLines.length; k++) {
                        Game.titleFont.drawString(graphics, messageLines[k], width / 2, y, 17);
                        y += lineH;
                    }
                }
            }
        }
        // Progress bar: frame 0 is the empty bar, and frame 1 is drawn over it clipped to percent
        // of its width, so 37 percent of a 100-pixel bar shows 37 pixels.
        if (percent != 150) {
            bannerSprite.setFrame(0, 1, false);
            int x = screenWidth - bannerSprite.getWidth() >> 1;
            int y = screenHeight - Math.max(Platform.getSoftKeyHeight(), bannerSprite.getHeight()) - bannerSprite.getHeight();
            bannerSprite.paintFrame(graphics, x, y);
            bannerSprite.setFrame(1, 1, false);
            graphics.setClip(x, 0, bannerSprite.getWidth() * percent / 100, screenHeight);
            bannerSprite.paintFrame(graphics, x, y);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Picks a random tip, wraps it to two thirds of the screen width for drawLoading, and
     * remembers which one was picked.
     */
    public static final void pickLoadingMessage() {
        // Repeats are judged by id, so positions 2 and 5, which hold the same id, also count as
        // the same tip; the list must hold at least two different ids for the loop to end.
        int[] ids = {917510, 917511, 917512, 917513, 917514, 917512};
        int index;
        // never show the same message twice in a row
        for (index = Game.random() % ids.length; ids[index] == ids[lastMessageIndex]; index = Game.random() % ids.length) {
        }
        lastMessageIndex = index;
        messageWidth = (Platform.getWidth() << 1) / 3;
        messageLines = MenuList.wrapTextStatic(Platform.getText(ids[index]), Game.titleFont, messageWidth);
    }
}
