/*
 * Runs a scrolling world-map screen on which fixed map slots and avatar slots can be focused with
 * a cursor, key presses, drag gestures or buttons, and on which a popup explains the focused slot.
 * The call order is: attachResources, then loadState for the tile map and the packed slot lists,
 * then loadStateAssets for sprites in numbered steps, then setState to pick the mode and place
 * avatars through buildSlots. After that, updateFrame is called on each tick to move the cursor or
 * camera, animate sprites and report events, and paintWorld and paintHud draw the result. State 4
 * runs a separate intro in which the camera circles the map and stops at scripted break points,
 * each with its own text, sound and event. releaseResources frees the sprites again.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Slot indices share one number space: 0 up to staticPoints.length - 1 are fixed slots, and the
 * index staticPoints.length + i is avatar slot i (dynamicPoints[i] and slotAvatars[i]). Focus, hit
 * tests and slot geometry all use this combined index.
 */
public final class GameEngine {
    // Key flags: 0x01=left, 0x02=right, 0x04=up, 0x08=down, 0x10=select, 0x20=pound
    private int keyFlags;
    // Pending key code, handled on the next update
    private int pendingKey = -1;
    // True while a pointer is being dragged on the world map
    private boolean isDragging;
    // Fixed slots: kind << 24 | column << 16 | row << 8
    private int[] staticPoints;
    // Avatar slots: column << 16 | row << 8 | x offset << 24 | y offset (offsets in percent of a tile)
    private int[] dynamicPoints;
    // Map decorations: type << 24 | column << 16 | row << 8
    private int[] tileEntries;
    /**
     * Maps a slot kind (slotKind % 100) to the event that moveFocus returns when the focused slot
     * is selected. For example, the player's avatar slot has kind 106, 106 % 100 = 6, and the
     * event is 77. Other avatar slots have kind 107, which gives 72.
     */
    private static final int[] stateOrder;
    /**
     * Indexed by pendingCommand. Each value becomes focusSlot on the next update, and the codes
     * 106, 107, 108 and 6 are then redirected to the player's avatar slot.
     */
    private static final int[] stateCodes;
    /**
     * One resource id per decoration type, as found in the top byte of tileEntries. A -1 entry
     * leaves its spriteSets entry null. Type 7 is drawn with currentSprite() instead of this
     * table.
     */
    private static final int[] decorationIds;
    /**
     * Candidates for the type 7 decoration. currentSprite picks one by the lead avatar's level, or
     * the last one during the intro.
     */
    private static final int[] shopIds;
    /**
     * One sprite per fixed slot, used for drawing and also, through frame record 0, as that slot's
     * hit box.
     */
    private static final int[] bonusIds;
    /**
     * Item icons indexed by the value spriteFor works out. The table has the same 22 entries as
     * brokenItemIds, so one index serves both the normal and the broken look.
     */
    private static final int[] itemIconIds;
    private static final int[] brokenItemIds;
    /**
     * Rank badges. The HUD and the avatar card clamp the level to the last entry.
     */
    private static final int[] rankIds;
    /**
     * Resource ids for avatar sprite rows; animationTable has the same shape. Rows 0 to 7 are
     * bodies, indexed by side, variant and set in paintAvatar. Row 8 holds the ground rings. Rows
     * 9 to 16 hold arms and hands for each side. Rows 17 to 26 hold the equipment pieces, two rows
     * per part. Entries of -1 are never loaded.
     */
    private static final int[][] frameIndexTable;
    // Sprite index used for simplified avatars
    private static final int defaultFrame = 6;
    /**
     * Values used in this class: 0 is cursor browsing, 6 is button cycling, 4 is the intro, and 3
     * shows the avatar card popup. States 0, 2, 3 and 6 draw the HUD bar, and state 2 adds a
     * tinted overlay.
     */
    private int currentState;
    /**
     * Supplies the player profile, the avatar list, the point count and the refresh flag used by
     * setState and the popup texts.
     */
    private Device gameFlow;
    // All loaded avatars, followed by the extra avatars from the game tables
    private Avatar[] avatars;
    // Avatar shown in each avatar slot
    private Avatar[] slotAvatars;
    // The player's own avatar
    private Avatar leadAvatar;
    // Avatar slot reserved for the player's avatar
    private int playerSlot = 10;
    /**
     * Holds the map size in 32-pixel tiles, the clamped view position and the wrapped tile buffer
     * that paintWorld draws.
     */
    private TileMap camera;
    /**
     * Filled by loadStateAssets step 2. Entries are null where decorationIds holds -1.
     */
    private AnimatedSprite[] spriteSets;
    private AnimatedSprite[] shopSprites;
    /**
     * Kept by step 2 if already loaded. releaseResources nulls it so that the next step 2 loads it
     * again.
     */
    private AnimatedSprite[] pointSprites;
    private AnimatedSprite[] itemSprites;
    private AnimatedSprite[] breakSprites;
    private AnimatedSprite[] rankSprites;
    /**
     * Built either fully by loadStateAssets step 5 or piece by piece by setAvatarSlot. Entries not
     * loaded stay null.
     */
    private AnimatedSprite[][] animationTable;
    /**
     * Index 0 is the bar tile repeated across the top, 1 the bar end, 2 and 3 the task markers for
     * open and done tasks, and 4 the score icon.
     */
    private AnimatedSprite[] hudSprites;
    /**
     * Frame 0 is shown while a slot is under the cursor, frame 1 otherwise.
     */
    private AnimatedSprite cursorSprite;
    // Slot under the cursor, or -1
    private int focusSlot;
    // Label text below each fixed slot
    private String[] hudLabels;
    /**
     * paintWorld draws the focus label with fonts[1].
     */
    private Font2[] fonts;
    // Cursor position in map coordinates (fixed point, 8 bits = 1 pixel)
    private int viewFixedX;
    private int viewFixedY;
    // Height of the HUD bar above the world map
    private int hudOffset;
    // Camera pan animation: current position, start position and remaining time
    private int panX;
    private int panY;
    private int panStartX;
    private int panStartY;
    private int panTimer;
    /**
     * Null whenever no popup is shown. rebuildPopup replaces it and updateFrame drops it when its
     * time runs out.
     */
    private MenuList popup;
    // Time left before the popup hides itself (milliseconds), Integer.MIN_VALUE when it stays
    private int popupTimer;
    /**
     * Set once a scrollable popup reports event 2. The popup is then dropped on the same tick, in
     * the states that time popups out.
     */
    private boolean popupDismissed = false;
    // Avatar under the cursor, or null
    private Avatar focusAvatar;
    /**
     * Set by key 14 or by select during the intro. The next finished wait then jumps ahead to the
     * next break point that carries an event.
     */
    private boolean skipRequested = false;
    // Index into the intro break points
    private int introPart;
    // Remaining wait time at the current intro break point
    private int introWait;
    // Speed of the intro camera rotation
    private int introSpeed;
    // Intro rotation angle (fixed point, 10 bits)
    private int introTime;
    /**
     * One avatar per avatar slot. In state 4 these are animated and drawn instead of slotAvatars.
     */
    private Avatar[] introAvatars;
    // Event returned after the current intro wait ends
    private int introStopEvent;
    // Camera centre during the intro rotation
    private int[] introPosition;
    /**
     * Height of the first body sprite. It is used to lift the pan target and to place the intro
     * labels above their slots.
     */
    private int iconHeight;
    // Y offset used to draw the ground ring under the cursor avatar
    private int groundOffset = 0;
    private AnimatedSprite helpSprite;
    /**
     * Draws the player's score with the digit sprite loaded in step 3.
     */
    private NumberDrawer scoreBoard;
    /**
     * One label box per introLabels row, laid out in map coordinates, so paintWorld subtracts the
     * view before drawing.
     */
    private MenuList[] introSprites;
    // Random hint text for the player's own avatar, or -1
    private int hintTextId = -1;
    /**
     * Avatar slot that cycleFocus reached last, from which the next cycle starts.
     */
    private int cycleIndex;
    private AnimatedSprite leftButton;
    private AnimatedSprite rightButton;
    /**
     * Cached in setState. Both buttons are placed and hit-tested with the left button's width.
     */
    private int leftButtonWidth;
    /**
     * Set by toggleMode. The next popup for fixed slot 2 then shows a different text once and
     * clears the flag. The flag is persisted by saveState.
     */
    private boolean hintShown;
    // Flow command waiting to set the focus (index into stateCodes), or -1
    private int pendingCommand;
    // True while a pointer is held down
    private boolean pointerHeld = false;
    // Drag target position in map coordinates (fixed point, 8 bits = 1 pixel)
    private int dragFixedX;
    private int dragFixedY;
    /**
     * Elapsed time of the current update, used for the drag speed.
     */
    private int frameDelta;
    // Countdown for the intro fade overlay
    private int introTimer;
    // True while the intro fades in or runs, false while it fades out
    private boolean introRunning;
    /**
     * Pose rule for each avatar slot, read by applyAvatarActions. It needs one entry for every
     * avatar slot, and there are 24 entries.
     */
    private static final int[] avatarActions;
    // Slot groups whose avatars take turns in their animations
    private static final int[][] avatarGroups;

    static {
        stateOrder = new int[]{73, 74, 75, 76, 78, 79, 77, 72};
        stateCodes = new int[]{0, 107, 108, 3, 1, 2, 4, 106, 5, 6};
        decorationIds = new int[]{3145778, 3145779, 3145780, 3211264, 3211265, 3211266, 3211267, 3211268, 3211269, -1,
                3211270, 3211271, -1, -1, -1, -1, -1, 3211272, 3211273, 3211274, 3211275, 3211276, 3211277, -1};
        shopIds = new int[]{3211268, 3211278, 3211279, 3276800, 3342336};
        bonusIds = new int[]{3407872, 3407873, 3407874, 3407875, 3407876, 3407877};
        itemIconIds = new int[]{3407886, 3407887, 3407888, 3407889, 3407890, 3407891, 3407892, 3407893, 3407894,
                3407895, 3407896, 3407897, 3407898, 3407899, 3407900, 3407901, 3407902, 3407903, 3407904, 3407905,
                3407906, 3407907};
        brokenItemIds = new int[]{3145736, 3080238, 3145740, 3145744, 3145728, 3145738, 3145731, 3145733, 3145742,
                3145734, 3145745, 3080241, 3080239, 3145741, 3145739, 3145730, 3080240, 3145743, 3145735, 3145732,
                3145737, 3145729};
        rankIds = new int[]{3407908, 3407909, 3407910, 3407911, 3407912};
        frameIndexTable = new int[][]{{3473408, 3473409, 3473410, 3473411, 3473412, 3473413, 3473414},
                {3538944, 3538945, 3538946, 3538947, 3538948, 3538949, 3538950},
                {3604480, 3604481, 3604482, 3604483, 3604484, 3604485, 3604486},
                {3670016, 3670017, 3670018, 3670019, 3670020, 3670021, 3670022},
                {3670023, 3735552, 3735553, 3735554, 3735555, 3735556, 3735557},
                {3735558, 3735559, 3801088, 3801089, 3801090, 3801091, 3801092},
                {3801093, 3801094, 3866624, 3866625, 3866626, 3866627, 3866628},
                {3866629, 3866630, 3932160, 3932161, 3932162, 3932163, 3932164},
                {3932165, 3932166, 3932167, 3932168, 3932169, 3932170},
                {3997696, 3997697, 3997698, 3997699, 3997700, 3997701, 3997702, 3997703},
                {3997705, 3997706, 3997707, 3997708, 3997709, 3997710, 3997711, 3997712},
                {3997713, 3997714, 3997715, 3997716, -1, -1, 3997717, 3997718, 3997719, 3997720, 3997721, 3997722,
                        3997723, 3997724, 3997725, 3997726, -1, -1, 3997727, 3997728, 3997729, 3997730, 3997731, 3997732},
                {3997733, 3997734, 3997735, 3997736, -1, -1, 3997737, 3997738, 3997739, 3997740, 3997741, 3997742,
                        3997743, 3997744, 3997745, 3997746, -1, -1, 3997747, 3997748, 3997749, 3997750, 3997751, 3997752},
                {3997754, 3997755, 3997756, 3997757, 3997758, 3997759, 3997760, 3997761, 3997762},
                {3997764, 3997765, 3997766, 3997767, 3997768, 3997769, 3997770, 3997771, 3997772},
                {3997774, -1, -1, 3997775, -1, -1, 3997776, -1, -1, 3997777, -1, -1, 3997778, 3997779, 3997780, 3997781,
                        -1, -1, 4063232, 4063233, 4063234, 4063235, -1, -1, 4063236, -1, -1},
                {4063238, -1, -1, 4063239, -1, -1, 4063240, -1, -1, 4063241, -1, -1, 4063242, 4063243, 4063244, 4063245,
                        -1, -1, 4063246, 4063247, 4063248, 4063249, -1, -1, 4063250, -1, -1},
                {4063251, 4063252, 4063253, 4063254, 4063255, 4063256},
                {4063257, 4063258, 4063259, 4063260, 4063261, 4063262},
                {4063263, 4063264, 4063265, 4063266, 4063267, 4063268, 4063269, 4063270, 4063271, 4063272, 4063273,
                        4063274, 4063275, 4063276},
                {4063277, 4063278, 4063279, 4063280, 4063281, 4063282, 4063283, 4063284, 4063285, 4063286, 4063287,
                        4063288, 4063289, 4063290},
                {4063291, 4063292, 4063293, 4063294, 4063295, 4063296, 4063297, 4063298, 4063299, 4063300},
                {4063301, 4063302, 4063303, 4063304, 4063305, 4063306, 4063307, 4063308, 4063309, 4063310},
                {4063311, 4063312, 4063313, 4063314, 4063315}, {4063316, 4063317, 4063318, 4063319, 4063320},
                {4063321, 4063322, 4063323, 4063324, 4128768, 4128769, 4128770, 4128771, 4128772},
                {4128773, 4128774, 4128775, 4128776, 4128777, 4128778, 4128779, 4128780, 4128781}};
        // Action type for each avatar slot
        avatarActions = new int[]{
                4, 2, 0, 2, 2, 1, 4, 0, 2, 2, 1, 3, 0, 0, 2, 1, 3, 4, 0, 0, 2, 1, 4, 0
        };
        // Group members are avatar slot indices, not combined slot indices, because they index
        // slotAvatars directly.
        avatarGroups = new int[][]{
                {3, 4, 5}, {9, 10}, {11, 12}, {14, 15}, {16, 17, 18}, {20, 21}
        };
    }

    /**
     * Must run before loadState and setState, since almost every method reads the camera and the
     * flow object.
     */
    public final void attachResources(Device device, TileMap tileMap, Font2[] fontSet) {
        gameFlow = device;
        camera = tileMap;
        fonts = fontSet;
    }

    /**
     * avatars must be freshly taken from gameFlow, or the extras are appended twice. buildSlots
     * expects the extras last, in extraAvatarDefs order.
     */
    private void addExtraAvatars() {
        // Example: with 5 loaded avatars and 3 extra definitions, the merged array has 8 entries,
        // and positions 5 to 7 receive extras 0 to 2 in order.
        Avatar[] merged = new Avatar[avatars.length + GameTables.extraAvatarDefs.length];
        int extraIndex = 0;
        for (int _pos = 0; _pos < merged.length; _pos++) {
            if (_pos < avatars.length) {
                merged[_pos] = avatars[_pos];
            } else {
                // Each extra is built from the definition row and the award row with the same
                // index.
                merged[_pos] = Avatar.create(GameTables.extraAvatarDefs[extraIndex], GameTables.extraAvatarAwards[extraIndex]);
                extraIndex++;
            }
        }

        avatars = merged;
    }

    /**
     * am 25 clears the focused avatar and any pending command and, outside state 0, starts a 1000
     * ms pan from the current view. This method needs loadState and asset steps 1 and 3 done,
     * since it reads staticPoints, slotAvatars, cursorSprite and the buttons.
     */
    public final void setState(int state, int am) {
        new StringBuffer().append("PartyGameEngine - change state to: ").append(state).append(", flow handler state: ").append(am).toString();
        if (am == 25) {
            focusAvatar = null;
            pendingCommand = -1;
        }

        currentState = state;
        // States 0, 2, 3 and 6 are the ones for which paintWorld draws the HUD bar, so the map is
        // pushed down by its 22 pixels.
        if ((currentState != 0) && (currentState != 6) && (currentState != 2) && (currentState != 3)) {
            hudOffset = 0;
        } else {
            hudOffset = 22;
        }

        int screenWidth = Platform.getWidth();
        int screenHeight = Platform.getHeight();
        // Intro data is built only once. A later setState(4) returns early and keeps the intro's
        // progress until clearIntroState runs, and in that case it also skips the avatar, popup
        // and button setup below.
        if (state == 4) {
            if (introAvatars != null) {
                return;
            }

            introAvatars = createStartAvatars();
            for (int _pos = 0; _pos < introAvatars.length; _pos++) {
                // Each intro avatar starts at a random point in its animation, so the avatars do
                // not move in step.
                introAvatars[_pos].setTimer(Util.random(10000));
            }

            introSprites = new MenuList[GameTables.introLabels.length];

            for (int _pos = 0; _pos < introSprites.length; _pos++) {
                // Column 0 of introLabels is an avatar slot index; column 1 is the string.
                int introSlot = staticPoints.length + GameTables.introLabels[_pos][0];
                int stringOrdinal = GameTables.introLabels[_pos][1];
                MenuList introItem;
                (introItem = new MenuList()).init(1, 1, 3);
                introItem.setType(15);
                introItem.setItemImages(0, 1, Platform.getText(stringOrdinal), null, -1);
                int itemWidth = introItem.getPreferredWidth(screenWidth);
                int itemHeight = introItem.getPreferredHeight(itemWidth, screenHeight);
                // Centres the label over its slot and keeps it inside the map width. Example: with
                // 20 columns the map is 640 pixels wide, so a 100-pixel label over x 620 starts at
                // 570, and since 670 >= 640 it is moved to 539.
                int itemX = slotX(introSlot) - (itemWidth >> 1);
                int mapWidth = camera.mapCols << 5;
                if (itemX < 0) {
                    itemX = 1;
                } else if (itemX + itemWidth >= mapWidth) {
                    itemX = mapWidth - itemWidth - 1;
                }

                // The label sits above the slot by the icon height, its own height and a sixteenth
                // of the screen height.
                introItem.layout(itemX, slotY(introSlot) - iconHeight - itemHeight - (screenHeight >> 4), itemWidth, itemHeight);
                introSprites[_pos] = introItem;
            }

            // The intro starts aiming at break point 1, so that row 0 of introParts serves as the
            // previous point for the slowdown, at full speed, at angle 0 and with a 2000 ms fade
            // in.
            introWait = 0;
            introPart = 1;
            introSpeed = GameTables.scaleFactor;
            introTime = 0;
            introTimer = 2000;
            introRunning = true;
            introPosition = new int[2];
            return;
        }

        // The order matters: the profile and avatar list come first, the extras are appended, and
        // only then are the slots filled, since buildSlots expects the extras at the end.
        leadAvatar = gameFlow.getProfile();
        avatars = gameFlow.getAvatars();
        addExtraAvatars();
        buildSlots();
        // When the flow asks for a refresh, actions and poses are reset and all avatar timers are
        // randomised.
        if (gameFlow.needsRefresh()) {
            applyAvatarActions();

            for (int _pos = 0; _pos < avatars.length; _pos++) {
                avatars[_pos].setTimer(Util.random(10000));
            }
        }

        // In state 0 the cursor frame matches whether a slot is focused, and panTimer 0 lets the
        // camera follow the cursor at once.
        if (state == 0) {
            if (focusSlot >= 0) {
                cursorSprite.setFrame(0, -1, true);
            } else {
                cursorSprite.setFrame(1, -1, true);
            }

            panTimer = 0;
        } else if (am == 25) {
            panStartX = camera.viewX;
            panStartY = camera.viewY;
            panTimer = 1000;
        }

        rebuildPopup();
        // Both buttons return to their idle frame. The cached width drives both the button
        // positions and the pointer hit tests.
        leftButton.setFrame(0, 1, true);
        rightButton.setFrame(0, 1, true);
        leftButtonWidth = leftButton.getWidth();
    }

    /**
     * One avatar per avatar slot. The start definitions repeat: with 24 slots and 10 definitions,
     * slot 13 uses definition 3.
     */
    private Avatar[] createStartAvatars() {
        Avatar[] startAvatars = new Avatar[dynamicPoints.length];

        for (int _pos = 0; _pos < startAvatars.length; _pos++) {
            // startAvatarDefs is cycled when there are more slots than rows.
            startAvatars[_pos] = Avatar.create(GameTables.startAvatarDefs[_pos % GameTables.startAvatarDefs.length], null);
        }

        return startAvatars;
    }

    /**
     * After this, the next setState(4) builds the intro again from its beginning.
     */
    public final void clearIntroState() {
        introAvatars = null;
        introSprites = null;
        introPosition = null;
    }

    /**
     * After this, the asset steps and setState must run again before the engine can update or
     * paint.
     */
    public final void releaseResources() {
        clearIntroState();
        hudLabels = null;
        cursorSprite.release();
        cursorSprite = null;
        slotAvatars = null;
        NumberDrawer board = scoreBoard;
        // The score board's digit sprite is released directly and its digit buffer dropped.
        board.sprites.release();
        board.sprites = null;
        board.digits = null;
        scoreBoard = null;
        tileEntries = null;
        staticPoints = null;
        dynamicPoints = null;
        releaseSpriteArray(spriteSets);
        spriteSets = null;
        releaseSpriteArray(shopSprites);
        shopSprites = null;
        releaseSpriteArray(pointSprites);
        pointSprites = null;
        helpSprite.release();
        helpSprite = null;
        leftButton.release();
        leftButton = null;
        rightButton.release();
        rightButton = null;
        releaseSpriteArray(itemSprites);
        itemSprites = null;
        releaseSpriteArray(breakSprites);
        breakSprites = null;
        releaseSpriteArray(rankSprites);
        rankSprites = null;

        for (int _pos = 0; _pos < animationTable.length; _pos++) {
            releaseSpriteArray(animationTable[_pos]);
        }

        animationTable = null;
        releaseSpriteArray(hudSprites);
        hudSprites = null;
        TileMap map = camera;
        // A zero view size remains until updateViewport or loadState sets the size again.
        map.viewWidth = 0;
        map.viewHeight = 0;
    }

    /**
     * A null array and null entries, such as the decoration gaps, are both skipped.
     */
    private static void releaseSpriteArray(AnimatedSprite[] sprites) {
        if (sprites != null) {
            for (int _pos = 0; _pos < sprites.length; _pos++) {
                if (sprites[_pos] != null) {
                    sprites[_pos].release();
                }
            }
        }
    }

    /**
     * Call this when the screen size changes. The camera takes the full screen size, and
     * paintWorld clips the HUD strip itself.
     */
    public final void updateViewport() {
        camera.setViewSize(Platform.getWidth(), Platform.getHeight());
    }

    /**
     * Loads only the sprites needed to show one avatar with the item it wears in the given
     * equipment part, plus the default arm, hand, ring and body pieces. Parts 0 to 8 map to row 9
     * + 2 * part; for example, part 3 uses row 15.
     */
    public final void setAvatarSlot(Avatar avatar, int part) {
        if (animationTable == null) {
            animationTable = new AnimatedSprite[frameIndexTable.length][];
        }

        // The column of the equipped item within the part's row.
        int bV = avatar.getEquipped(part);
        int step;
        switch (part) {
            case 0:
                step = 9;
                break;

            case 1:
                step = 11;
                break;

            case 2:
                step = 13;
                break;

            case 3:
                step = 15;
                break;

            case 4:
                step = 17;
                break;

            case 5:
                step = 19;
                break;

            case 6:
                step = 21;
                break;

            case 7:
                step = 23;
                break;

            case 8:
                step = 25;
                break;

            default:
                step = -1;
                break;
        }

        if (animationTable[step] == null) {
            animationTable[step] = new AnimatedSprite[frameIndexTable[step].length];
        }

        // Part 1 rows hold three sprites per item, which paintAvatar reads at item * 3, + 1 and +
        // 2. Item 2 therefore loads columns 6, 7 and 8.
        if (part == 1) {
            animationTable[step][bV * 3] = new AnimatedSprite(ResourceLoader.load(frameIndexTable[step][bV * 3], true));
            animationTable[step][(bV * 3) + 1] = new AnimatedSprite(ResourceLoader.load(frameIndexTable[step][(bV * 3) + 1], true));
            animationTable[step][(bV * 3) + 2] = new AnimatedSprite(ResourceLoader.load(frameIndexTable[step][(bV * 3) + 2], true));
        } else {
            animationTable[step][bV] = new AnimatedSprite(ResourceLoader.load(frameIndexTable[step][bV], true));
        }

        // Row 19 gets column 4 or column 1 depending on gender. Row 8 column 5 is the ring that
        // paintAvatar draws for highlight 3 and that refreshCursorHeight measures.
        if (animationTable[19] == null) {
            animationTable[19] = new AnimatedSprite[frameIndexTable[19].length];
        }

        if (avatar.getGender() == 0) {
            animationTable[19][4] = new AnimatedSprite(ResourceLoader.load(frameIndexTable[19][4], true));
        } else {
            animationTable[19][1] = new AnimatedSprite(ResourceLoader.load(frameIndexTable[19][1], true));
        }

        if (animationTable[8] == null) {
            animationTable[8] = new AnimatedSprite[frameIndexTable[8].length];
        }

        animationTable[8][5] = new AnimatedSprite(ResourceLoader.load(frameIndexTable[8][5], true));
        // mI is the body column that paintAvatar picks from getSpeed when the avatar is not
        // simplified.
        int mI = avatar.getSpeed();
        if (avatar.getGender() == 0) {
            // Unless the chosen part already supplied it, the default arm (row 9, column 1) and
            // the three hand sprites of item 1 (row 11, columns 3 to 5) are loaded. These match
            // the values paintAvatar falls back to when side 0 has nothing equipped.
            if (part != 0) {
                if (animationTable[9] == null) {
                    animationTable[9] = new AnimatedSprite[frameIndexTable[9].length];
                }

                animationTable[9][1] = new AnimatedSprite(ResourceLoader.load(frameIndexTable[9][1], true));
            }

            if (part != 1) {
                if (animationTable[11] == null) {
                    animationTable[11] = new AnimatedSprite[frameIndexTable[11].length];
                }

                animationTable[11][3] = new AnimatedSprite(ResourceLoader.load(frameIndexTable[11][3], true));
                animationTable[11][4] = new AnimatedSprite(ResourceLoader.load(frameIndexTable[11][4], true));
                animationTable[11][5] = new AnimatedSprite(ResourceLoader.load(frameIndexTable[11][5], true));
            }

            if (avatar.getSkin() == 0) {
                if (animationTable[0] == null) {
                    animationTable[0] = new AnimatedSprite[frameIndexTable[0].length];
                }

                // Both the body sprite and its overlay at sprite + 1 are drawn by paintAvatar.
                animationTable[0][mI] = new AnimatedSprite(ResourceLoader.load(frameIndexTable[0][mI], true));
                animationTable[0][mI + 1] = new AnimatedSprite(ResourceLoader.load(frameIndexTable[0][mI + 1], true));
            } else {
                if (animationTable[2] == null) {
                    animationTable[2] = new AnimatedSprite[frameIndexTable[2].length];
                }

                animationTable[2][mI] = new AnimatedSprite(ResourceLoader.load(frameIndexTable[2][mI], true));
                animationTable[2][mI + 1] = new AnimatedSprite(ResourceLoader.load(frameIndexTable[2][mI + 1], true));
            }
        } else {
            // Side 1 uses the same scheme with arm item 0 (row 13, column 0) and hand item 0 (row
            // 15, columns 0 to 2), which are paintAvatar's fallbacks for that side.
            if (part != 0) {
                if (animationTable[13] == null) {
                    animationTable[13] = new AnimatedSprite[frameIndexTable[13].length];
                }

                animationTable[13][0] = new AnimatedSprite(ResourceLoader.load(frameIndexTable[13][0], true));
            }

            if (part != 1) {
                if (animationTable[15] == null) {
                    animationTable[15] = new AnimatedSprite[frameIndexTable[15].length];
                }

                animationTable[15][0] = new AnimatedSprite(ResourceLoader.load(frameIndexTable[15][0], true));
                animationTable[15][1] = new AnimatedSprite(ResourceLoader.load(frameIndexTable[15][1], true));
                animationTable[15][2] = new AnimatedSprite(ResourceLoader.load(frameIndexTable[15][2], true));
            }

            if (avatar.getSkin() == 0) {
                if (animationTable[4] == null) {
                    animationTable[4] = new AnimatedSprite[frameIndexTable[4].length];
                }

                animationTable[4][mI] = new AnimatedSprite(ResourceLoader.load(frameIndexTable[4][mI], true));
                animationTable[4][mI + 1] = new AnimatedSprite(ResourceLoader.load(frameIndexTable[4][mI + 1], true));
            } else {
                if (animationTable[6] == null) {
                    animationTable[6] = new AnimatedSprite[frameIndexTable[6].length];
                }

                animationTable[6][mI] = new AnimatedSprite(ResourceLoader.load(frameIndexTable[6][mI], true));
                animationTable[6][mI + 1] = new AnimatedSprite(ResourceLoader.load(frameIndexTable[6][mI + 1], true));
            }
        }

        // groundOffset is measured only once, as soon as the ring sprite exists.
        if (groundOffset == 0) {
            refreshCursorHeight();
        }
    }

    /**
     * Assets load in steps: stage 4 uses steps 1 to 6, stage 8 or 23 uses step 1. Step 1 needs
     * dynamicPoints from loadState; step 5 needs the flow's profile.
     */
    public final void loadStateAssets(int stage, int step) {
        if (stage == 4) {
            switch (step) {
                case 0:
                    return;

                case 1:
                    // Indexed by fixed slot kind. paintWorld shows hudLabels[kind] as the focus
                    // label when the kind is below 6.
                    hudLabels = new String[6];
                    hudLabels[0] = Platform.getText(65538);
                    hudLabels[1] = Platform.getText(65539);
                    hudLabels[2] = Platform.getText(65541);
                    hudLabels[3] = Platform.getText(65540);
                    hudLabels[4] = Platform.getText(65545);
                    hudLabels[5] = Platform.getText(131096);
                    // Two frames: frame 0 over a slot and frame 1 over empty map.
                    cursorSprite = new AnimatedSprite(ResourceLoader.loadFrames(new int[]{3145767, 3145768}, false), true);
                    Device.setHudSprite(new AnimatedSprite(ResourceLoader.load(3145769, false)));
                    slotAvatars = new Avatar[dynamicPoints.length];
                    return;

                case 2:
                    spriteSets = new AnimatedSprite[decorationIds.length];

                    for (int _pos = 0; _pos < decorationIds.length; _pos++) {
                        if (decorationIds[_pos] != -1) {
                            spriteSets[_pos] = new AnimatedSprite(ResourceLoader.load(decorationIds[_pos], false));
                        }
                    }

                    shopSprites = new AnimatedSprite[shopIds.length];

                    for (int _pos = 0; _pos < shopIds.length; _pos++) {
                        shopSprites[_pos] = new AnimatedSprite(ResourceLoader.load(shopIds[_pos], false));
                    }

                    // Skipped if the fixed slot sprites are still loaded, so that their current
                    // animation is kept.
                    if (pointSprites == null) {
                        pointSprites = new AnimatedSprite[bonusIds.length];

                        for (int _pos = 0; _pos < bonusIds.length; _pos++) {
                            pointSprites[_pos] = new AnimatedSprite(ResourceLoader.load(bonusIds[_pos], false));
                        }
                    }
                    break;

                case 3:
                    helpSprite = new AnimatedSprite(ResourceLoader.load(3407880, false));
                    // The digits sprite drives the number drawing in paintHud and paintWorld.
                    scoreBoard = new NumberDrawer(new AnimatedSprite(ResourceLoader.load(3407881, false)));
                    leftButton = new AnimatedSprite(ResourceLoader.loadFrames(new int[]{3407882, 3407883}, false), true);
                    rightButton = new AnimatedSprite(ResourceLoader.loadFrames(new int[]{3407884, 3407885}, false), true);
                    return;

                case 4:
                    itemSprites = new AnimatedSprite[itemIconIds.length];

                    for (int _pos = 0; _pos < itemIconIds.length; _pos++) {
                        itemSprites[_pos] = new AnimatedSprite(ResourceLoader.load(itemIconIds[_pos], false));
                    }

                    rankSprites = new AnimatedSprite[rankIds.length];

                    for (int _pos = 0; _pos < rankIds.length; _pos++) {
                        rankSprites[_pos] = new AnimatedSprite(ResourceLoader.load(rankIds[_pos], false));
                    }

                    break;

                case 5:
                    if (animationTable == null) {
                        animationTable = new AnimatedSprite[frameIndexTable.length][];
                    }

                    // Fills every row while keeping any sprite already loaded by setAvatarSlot.
                    // Columns marked -1 stay null.
                    for (int _pos = 0; _pos < frameIndexTable.length; _pos++) {
                        if (animationTable[_pos] == null) {
                            animationTable[_pos] = new AnimatedSprite[frameIndexTable[_pos].length];
                        }

                        for (int bV = 0; bV < frameIndexTable[_pos].length; bV++) {
                            if ((frameIndexTable[_pos][bV] != -1) && (animationTable[_pos][bV] == null)) {
                                animationTable[_pos][bV] = new AnimatedSprite(ResourceLoader.load(frameIndexTable[_pos][bV], false));
                            }
                        }
                    }

                    if (groundOffset == 0) {
                        refreshCursorHeight();
                    }

                    // All avatar slots share this height, which is used for panning and for the
                    // intro labels.
                    iconHeight = animationTable[0][0].getHeight();
                    // Pick a random hint about something the player can still improve
                    Vector hints = new Vector(3);
                    Avatar profile = gameFlow.getProfile();
                    // Each unmet goal adds a hint and one is picked at random. With none,
                    // hintTextId stays -1.
                    if (gameFlow.getPoints() < 30) {
                        hints.addElement(new Integer(1));
                    }

                    // A level below the length of the level table means the profile can still
                    // rise.
                    if (profile.getLevel() < Avatar.levelTable.length) {
                        hints.addElement(new Integer(2));
                    }

                    if (!profile.isMaxed()) {
                        hints.addElement(new Integer(0));
                    }

                    if (hints.size() == 0) {
                        hintTextId = -1;
                        return;
                    }

                    // The goal list holds between one and three entries, and the random index
                    // picks one of them. Each goal maps to its own text.
                    switch (((Integer) hints.elementAt(Util.random(hints.size()))).intValue()) {
                        case 0:
                            hintTextId = 262151;
                            return;

                        case 1:
                            hintTextId = 262152;
                            return;

                        case 2:
                            hintTextId = 262153;
                            break;

                        default:
                            break;
                    }

                    return;

                case 6:
                    hudSprites = new AnimatedSprite[5];
                    hudSprites[0] = new AnimatedSprite(ResourceLoader.load(4128782, true));
                    hudSprites[1] = new AnimatedSprite(ResourceLoader.load(4128783, true));
                    hudSprites[2] = new AnimatedSprite(ResourceLoader.load(4128784, true));
                    hudSprites[3] = new AnimatedSprite(ResourceLoader.load(4128785, true));
                    hudSprites[4] = new AnimatedSprite(ResourceLoader.load(3407880, true));
                    break;

                default:
                    break;
            }

            return;
        }

        // Stages 8 and 23 need only the broken item icons.
        if ((stage == 8) || (stage == 23)) {
            switch (step) {
                case 1:
                    breakSprites = new AnimatedSprite[brokenItemIds.length];

                    for (int _pos = 0; _pos < brokenItemIds.length; _pos++) {
                        breakSprites[_pos] = new AnimatedSprite(ResourceLoader.load(brokenItemIds[_pos], false));
                    }

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Frame records are read as x, y, width and height at offsets 0 to 3 from findSlot. The
     * negated y of record 0 of the ring sprite is kept as the y that paintAvatar uses for
     * highlight 3.
     */
    private void refreshCursorHeight() {
        AnimatedSprite lb = animationTable[8][5];
        groundOffset = -(lb.getCurrentData()[lb.findSlot(0) + 1]);
    }

    /**
     * Returns the height of record 0 of the same ring frame.
     */
    public final int getCursorHeight() {
        AnimatedSprite lb = animationTable[8][5];
        return lb.getCurrentData()[lb.findSlot(0) + 3];
    }

    /**
     * Action 0 is a press, action 1 a release and action 3 a key stored for the next moveFocus. In
     * state 4 the intro popup also receives every event.
     */
    public final void setPointerKey(int keyCode, int action) {
        if ((currentState == 4) && (popup != null)) {
            popup.handleKey(keyCode, action);
        }

        // A press first clears the direction bits, so the newest direction wins. For example,
        // pressing 4 and then 6 leaves only 0x02 set.
        if (action == 0) {
            keyFlags &= 0x30;
            int gameKey = Platform.getKeyAction(keyCode);
            int flag = 0;
            switch (gameKey) {
                case 35: // '#'
                    flag = 32;
                    break;

                case 50: // '2'
                    flag = 4;
                    break;

                case 52: // '4'
                    flag = 1;
                    break;

                case 53: // '5'
                    flag = 16;
                    break;

                case 54: // '6'
                    flag = 2;
                    break;

                case 56: // '8'
                    flag = 8;
                    break;

                default:
                    break;
            }

            keyFlags |= flag;
            return;
        }

        if (action == 1) {
            keyFlags &= 0x30;
            return;
        }

        if (action == 3) {
            // Only the last stored key survives until moveFocus reads it.
            pendingKey = keyCode;
        }
    }

    /**
     * Code 0 is pointer down, 1 is up and 2 is a move. Down and up keep pointerHeld in step so
     * that moves only steer while the pointer is held.
     */
    public final void handlePointer(int x, int y, int code) {
        int screenWidth = Platform.getWidth();
        int screenHeight = Platform.getHeight();
        if (code == 0) {
            pointerHeld = true;
        } else if (code == 1) {
            pointerHeld = false;
            isDragging = false;
        }

        if ((currentState == 4) && (popup != null)) {
            popup.handlePointer(x, y, code);
        }

        if (code == 0) {
            if (currentState == 6) {
                // The hit rectangles repeat the button positions used by paintWorld (4 pixels in
                // from each side, vertically centred), shifted by each sprite's origin.
                int leftX = (leftButtonWidth + 4) - leftButton.getOriginX();
                int leftY = (screenHeight >> 1) - leftButton.getOriginY();
                int leftWidth = leftButton.getWidth();
                int leftHeight = leftButton.getHeight();
                int rightX = (screenWidth - leftButtonWidth - 4) - rightButton.getOriginX();
                int rightWidth = rightButton.getWidth();
                int rightY = (screenHeight >> 1) - rightButton.getOriginY();
                int rightHeight = rightButton.getHeight();
                if ((x >= leftX) && (x <= leftX + leftWidth) && (y >= leftY) && (y <= leftY + leftHeight)) {
                    pressButton(2, leftButton);
                }

                if ((x >= rightX) && (x <= rightX + rightWidth) && (y >= rightY) && (y <= rightY + rightHeight)) {
                    pressButton(1, rightButton);
                    return;
                }
            } else if (currentState == 0) {
                isDragging = true;
                // Converts from screen to map coordinates by adding the view, taking off the HUD
                // strip and moving into 8-bit fixed point.
                dragFixedX = (x + camera.viewX) << 8;
                dragFixedY = ((y + camera.viewY) - hudOffset) << 8;
                int slotIdx = findHitSlot(dragFixedX >> 8, dragFixedY >> 8);
                int slot = -1;
                if (slotIdx != -1) {
                    if (slotIdx >= staticPoints.length) {
                        if (slotAvatars[slotIdx - staticPoints.length] != null) {
                            slot = slotIdx;
                        }
                    } else if ((GameController.mccMatched || slotIdx != 3) && (GameController.isExtendedBuild || slotIdx != 4)) {
                        slot = slotIdx;
                    }
                }

                // Tapping the focused slot selects it
                if ((slot != -1) && (slot == focusSlot)) {
                    // Stores key 0, which moveFocus turns into the select event stateOrder[kind %
                    // 100] on the next update.
                    setPointerKey(0, 3);
                    return;
                }
            }
        } else if ((code == 2) && pointerHeld && (currentState == 0)) {
            // A move only updates the drag target. updateFrame then moves the cursor toward it at
            // a limited speed.
            dragFixedX = (x + camera.viewX) << 8;
            dragFixedY = ((y + camera.viewY) - hudOffset) << 8;
        }
    }

    /**
     * Handles the stored key and the held key flags, moves and clamps the cursor, and returns an
     * event code, or 0 when there is none. The step is elapsed * 64 in fixed point, a quarter
     * pixel per millisecond, so 20 ms moves 1280 units, which is 5 pixels.
     */
    private int moveFocus(int elapsed) {
        int step = elapsed << 5 << 1;
        // Half the cursor size in fixed point, since width << 7 equals width * 256 / 2. It keeps
        // the whole cursor inside the map.
        int hW = cursorSprite.getWidth() << 7;
        int hH = cursorSprite.getHeight() << 7;
        if (pendingKey != -1) {
            int key = pendingKey;
            clearPendingKey();
            // Key 5 returns event 80, key 0 selects the focused slot, and in the intro key 14
            // requests a skip while key 1 ends the current wait.
            if (key == 5) {
                return 80;
            }

            if (key == 0) {
                if (focusSlot >= 0) {
                    int kind = slotKind(focusSlot);
                    return stateOrder[kind % 100];
                }
            } else if (key == 14) {
                if (currentState == 4) {
                    skipRequested = true;
                }
            } else if ((key == 1) && (currentState == 4)) {
                introWait = 0;
            }
        }

        if (keyFlags != 0) {
            if ((keyFlags & 0x10) != 0) {
                clearPendingKey();
                if (currentState == 4) {
                    // In the intro, a wait of Integer.MIN_VALUE holds until input, so select
                    // resumes it. During any other wait, select requests a skip.
                    if (introWait == Integer.MIN_VALUE) {
                        introWait = 0;
                    } else {
                        skipRequested = true;
                    }
                } else if (focusSlot >= 0) {
                    int kind = slotKind(focusSlot);
                    return stateOrder[kind % 100];
                }
            } else if (currentState == 0) {
                isDragging = false;
                // Only one direction moves per update, checked in the order up, down, left, right.
                // Keys also cancel a drag.
                if ((keyFlags & 0x04) != 0) {
                    viewFixedY -= step;
                } else if ((keyFlags & 0x08) != 0) {
                    viewFixedY += step;
                } else if ((keyFlags & 0x01) != 0) {
                    viewFixedX -= step;
                } else if ((keyFlags & 0x02) != 0) {
                    viewFixedX += step;
                }
            } else if (currentState == 6) {
                if ((keyFlags & 0x01) != 0) {
                    pressButton(2, leftButton);
                } else if ((keyFlags & 0x02) != 0) {
                    pressButton(1, rightButton);
                }

                // The flags are cleared after one press, so each key press cycles once, even if
                // the key is held.
                clearPendingKey();
            }
        }

        // Keep the cursor inside the map
        if (viewFixedY < hH) {
            viewFixedY = hH;
            dragFixedY = viewFixedY;
        }

        int maxY = (((camera.mapRows << 5) - hudOffset) << 8) - hH;
        if (viewFixedY > maxY) {
            viewFixedY = maxY;
            dragFixedY = viewFixedY;
        }

        if (viewFixedX < hW) {
            viewFixedX = hW;
            dragFixedX = viewFixedX;
        }

        int mapWidth = camera.mapCols << 5;
        if (viewFixedX > (mapWidth << 8) - hW) {
            viewFixedX = (mapWidth << 8) - hW;
            dragFixedX = viewFixedX;
        }

        return 0;
    }

    /**
     * updateFrame puts the button back on frame 0 once the pressed animation ends.
     */
    private void pressButton(int direction, AnimatedSprite button) {
        cycleFocus(direction);
        button.setFrame(1, 1, true);
    }

    /**
     * Also clears the select and pound bits that survive key releases.
     */
    private void clearPendingKey() {
        pendingKey = -1;
        keyFlags = 0;
    }

    /**
     * Returns the first slot, in index order, whose box strictly contains the point, so fixed
     * slots win over avatar slots where they overlap. Points on a box edge do not count.
     */
    private int findHitSlot(int x, int y) {
        for (int _pos = 0; _pos < staticPoints.length + dynamicPoints.length; _pos++) {
            int width = slotBoundsW(_pos);
            int height = slotBoundsH(_pos);
            int left = slotLeft(_pos);
            int top = slotTop(_pos);
            if ((x < left + width) && (x > left) && (y < top + height) && (y > top)) {
                return _pos;
            }
        }

        return -1;
    }

    /**
     * Returns an event code for the caller, or 0. The intro branch can return early with 33 or a
     * scripted event.
     */
    public final int updateFrame(int elapsed) {
        frameDelta = elapsed;
        int screenWidth = Platform.getWidth();
        int screenHeight = Platform.getHeight();
        int result = 0;
        if (currentState != 4) {
            if ((panTimer > 0) && (focusSlot >= 0)) {
                int lift = -(iconHeight >> 1);
                int targetX = slotX(focusSlot) - (Platform.getWidth() >> 1);
                int targetY = (slotY(focusSlot) - (Platform.getHeight() >> 1)) + lift;
                // The target is read back from the camera after setViewPosition, so any limit the
                // camera applies to the view is included.
                camera.setViewPosition(targetX, targetY);
                int clampedX = camera.viewX;
                int clampedY = camera.viewY;
                panX = clampedX;
                panY = clampedY;
                panTimer -= elapsed;
                // Linear pan from the start position to the focus view. panStartX/Y hold the view
                // taken when the pan began. At panTimer 1000 the view sits at the start, at 0 on
                // the target. Example: start 0, target 200, 750 ms left gives 200 + (0 - 200) *
                // 750 / 1000 = 50.
                panX += ((panStartX - clampedX) * panTimer) / 1000;
                panY += ((panStartY - clampedY) * panTimer) / 1000;
                camera.setViewPosition(panX, panY);
                // During a pan the cursor is kept at the centre of the map area below the HUD.
                viewFixedX = (camera.viewX + (Platform.getWidth() >> 1)) << 8;
                viewFixedY = (camera.viewY + ((Platform.getHeight() - hudOffset) >> 1)) << 8;
                dragFixedX = viewFixedX;
                dragFixedY = viewFixedY;
            }
        }

        Avatar[] animated;
        if (currentState == 4) {
            animated = introAvatars;
        } else {
            animated = avatars;
        }

        if (animated != null) {
            // Only the first dynamicPoints.length entries are advanced, so extras beyond the slot
            // count stay still.
            for (int _pos = 0; (_pos < animated.length) && (_pos < dynamicPoints.length); _pos++) {
                animated[_pos].advance(elapsed);
            }
        }

        if (leadAvatar != null) {
            leadAvatar.advance(elapsed);
        }

        for (int _pos = 0; _pos < avatarGroups.length; _pos++) {
            int[] group = avatarGroups[_pos];
            int active = 0;
            boolean noneAttacking = true;

            for (int member = 0; member < group.length; member++) {
                Avatar avatar;
                if (((avatar = slotAvatars[group[member]]) != null) && (avatar.getSpeed() != 0)) {
                    // getSpeed acts as an action state here: 2 is running, 4 is waiting and 0 is
                    // idle. Durations come from columns 2 and 4 of the side's first body row.
                    int row = avatar.getGender() == 0 ? 0 : 4;
                    active++;
                    int duration;
                    if (avatar.getSpeed() == 2) {
                        noneAttacking = false;
                        duration = animationTable[row][2].totalDuration();
                    } else {
                        duration = animationTable[row][4].totalDuration();
                    }

                    // A member whose current animation has finished goes back to waiting with
                    // timer 0. That zero timer makes it the candidate for the next turn below.
                    if (avatar.getTimer() >= duration) {
                        avatar.setSpeed(4);
                        avatar.setTimer(0);
                    }
                }
            }

            // At most one member starts action 2 per update, and only while no member is in action
            // 2. Members therefore take turns.
            if (noneAttacking && (active > 1)) {
                for (int member = 0; member < group.length; member++) {
                    Avatar avatar;
                    if (((avatar = slotAvatars[group[member]]) != null) && (avatar.getTimer() == 0)) {
                        avatar.setSpeed(2);
                        break;
                    }
                }
            }
        }

        if (spriteSets != null) {
            for (int _pos = 0; _pos < spriteSets.length; _pos++) {
                // Decoration type 7 is advanced through currentSprite(), which can change with the
                // lead avatar's level.
                if (_pos == 7) {
                    currentSprite().advance(elapsed);
                } else if (spriteSets[_pos] != null) {
                    spriteSets[_pos].advance(elapsed);
                }
            }
        }

        if (pointSprites != null) {
            pointSprites[5].advance(elapsed);
            // Fixed slot 0's sprite animates only while it is focused. Otherwise it is held on its
            // first frame.
            if (focusSlot == 0) {
                pointSprites[0].advance(elapsed);
            } else {
                pointSprites[0].resetTo(0);
            }
        }

        if (animationTable != null) {
            // Every ground ring is advanced, so the row must be fully loaded.
            for (int _pos = 0; _pos < animationTable[8].length; _pos++) {
                animationTable[8][_pos].advance(elapsed);
            }
        }

        if (pendingCommand != -1) {
            int slot;
            // A pan starts only when the target differs from the current focus.
            if ((slot = stateCodes[pendingCommand]) != focusSlot) {
                focusSlot = slot;
                panStartX = camera.viewX;
                panStartY = camera.viewY;
                panTimer = 1000;
                focusAvatar = null;
            }

            // The popup is rebuilt before the redirect below, so it still sees the codes 106, 107,
            // 108 or 6 and picks their texts.
            rebuildPopup();
            // These targets are shown at the player's own avatar slot
            if ((focusSlot == 106) || (focusSlot == 107) || (focusSlot == 108) || (focusSlot == 6)) {
                if (focusSlot == 106) {
                    focusAvatar = leadAvatar;
                }

                // The redirect uses the combined index of the player's avatar slot. For example,
                // with 7 fixed slots and playerSlot 10, the focus becomes 17.
                focusSlot = staticPoints.length + playerSlot;
            }

            pendingCommand = -1;
        }

        if (popup != null) {
            int[] event = popup.updateAnimation(elapsed);
            if (popup.isScrollable() && (event != null) && (event[0] == 2)) {
                popupDismissed = true;
            }

            // Only these states time popups out. A popup with Integer.MIN_VALUE as its timer stays
            // until it is replaced.
            if (((currentState == 0) || (currentState == 6) || (currentState == 3) || (currentState == 1)) && (popupTimer != Integer.MIN_VALUE)) {
                if (popupTimer > 0) {
                    popupTimer -= elapsed;
                }

                // Plain popups close when their timer runs out, while scrollable ones close only
                // after being dismissed.
                if ((!popup.isScrollable() && (popupTimer <= 0)) || (popup.isScrollable() && popupDismissed)) {
                    popup = null;
                }
            }
        }

        if (currentState == 0) {
            if (isDragging) {
                int dx = (dragFixedX >> 8) - (viewFixedX >> 8);
                int dy = (dragFixedY >> 8) - (viewFixedY >> 8);
                int distance;
                if ((distance = Util.length(dx, dy)) > 0) {
                    // The base speed matches the key step, elapsed * 64 in fixed point. Inside a
                    // quarter of the shorter screen side, the speed shrinks in proportion to the
                    // distance, so the cursor eases in.
                    int speed = 32 * frameDelta << 1;
                    int slowRadius = Math.min(screenWidth, screenHeight) >> 2;
                    if (distance < slowRadius) {
                        speed = (speed * distance) / slowRadius;
                    }

                    int stepX = (dx * speed) / distance;
                    int stepY = (dy * speed) / distance;
                    // Each axis moves by the full speed minus the other axis' share. Example:
                    // speed 3200 with dx 60 and dy 80 (distance 100) gives stepX 1920 and stepY
                    // 2560, so the cursor moves 1920 and 2560 units, that is 7.5 and 10 pixels.
                    int moveX = Util.sqrt((speed * speed) - (stepY * stepY));
                    if (stepX > 0) {
                        viewFixedX += moveX;
                    } else {
                        viewFixedX -= moveX;
                    }

                    int moveY = Util.sqrt((speed * speed) - (stepX * stepX));
                    if (stepY > 0) {
                        viewFixedY += moveY;
                    } else {
                        viewFixedY -= moveY;
                    }
                }
            }

            // moveFocus runs after the drag step, so its clamping also applies to dragged
            // positions.
            result = moveFocus(elapsed);
            cursorSprite.advance(elapsed);
            int previousSlot = focusSlot;
            // In state 0 the focus is worked out again on every tick from the cursor point, which
            // overrides any focus set by commands or cycling.
            focusSlot = -1;
            focusAvatar = null;
            int hit;
            if ((hit = findHitSlot(viewFixedX >> 8, viewFixedY >> 8)) != -1) {
                if (hit >= staticPoints.length) {
                    if (slotAvatars[hit - staticPoints.length] != null) {
                        focusSlot = hit;
                        focusAvatar = slotAvatars[hit - staticPoints.length];
                    }
                } else if ((GameController.mccMatched || (hit != 3)) && (GameController.isExtendedBuild || (hit != 4))) {
                    focusSlot = hit;
                }
            }

            // The popup and the sound are refreshed only when the focus actually changes.
            if (previousSlot != focusSlot) {
                if (focusSlot >= 0) {
                    cursorSprite.setFrame(0, -1, true);
                } else {
                    cursorSprite.setFrame(1, -1, true);
                }

                rebuildPopup();
                syncSound();
            }

            // Once a pan ends, the camera follows the cursor and centres it in the area below the
            // HUD.
            if (panTimer <= 0) {
                camera.setViewPosition((viewFixedX >> 8) - (Platform.getWidth() >> 1), (viewFixedY >> 8) - ((Platform.getHeight() - hudOffset) >> 1));
            }
        } else if (currentState == 6) {
            result = moveFocus(elapsed);
            leftButton.advance(elapsed);
            rightButton.advance(elapsed);
            // A pressed button drops back to its idle frame when the press animation finishes.
            if ((leftButton.findFrameIndex() == 1) && leftButton.isFinished()) {
                leftButton.setFrame(0, 1, true);
            }

            if ((rightButton.findFrameIndex() == 1) && rightButton.isFinished()) {
                rightButton.setFrame(0, 1, true);
            }
        } else if (currentState == 4) {
            // moveFocus handles the intro keys here. Its return value is ignored.
            moveFocus(elapsed);
            if (introTimer > 0) {
                introTimer -= elapsed;
                // Event 33 comes once the closing fade has run out.
                if (!introRunning && (introTimer <= 0)) {
                    return 33;
                }
            }

            if (introWait != Integer.MIN_VALUE) {
                // A positive wait counts down unless a skip is pending. When it ends, the event
                // stored for that break point is delivered first: a non-zero event is returned and
                // holds the intro for that tick, while 0 is simply consumed.
                if ((introWait > 0) && !skipRequested) {
                    introWait -= elapsed;
                } else if (introRunning || (introTimer <= 0)) {
                    if (introStopEvent != -1) {
                        int ev = introStopEvent;
                        introStopEvent = -1;
                        if (ev != 0) {
                            return ev;
                        }
                    }

                    popup = null;
                    // Jumps to the next break point that carries an event (column 4 not -1) by
                    // setting the angle to its position. If none is left, the intro ends with
                    // event 33.
                    if (skipRequested) {
                        boolean found = false;
                        while (introPart < GameTables.introParts.length) {
                            if (GameTables.introParts[introPart][4] != -1) {
                                found = true;
                                break;
                            }
                            introPart++;
                        }

                        skipRequested = false;
                        if (!found) {
                            return 33;
                        }

                        new StringBuffer().append("Skipping current intro part to break point: ").append(introPart).toString();
                        introTime = GameTables.introParts[introPart][0] << 10;
                    }

                    // The break point test compares whole angle units (introTime >> 10) with
                    // column 0 of introParts.
                    if ((introTime >> 10) >= GameTables.introParts[introPart][0]) {
                        new StringBuffer().append("Break point reached at: ").append(introTime >> 10).toString();
                        // Reaching the last break point starts the 2000 ms closing fade instead of
                        // a wait.
                        if (introPart == (GameTables.introParts.length - 1)) {
                            // last part
                            introTimer = 2000;
                            introRunning = false;
                        } else {
                            // Column 1 is the wait time, column 4 the event after the wait, column
                            // 2 the slot to focus and column 3 the popup text that rebuildPopup
                            // reads before introPart moves on.
                            introWait = GameTables.introParts[introPart][1];
                            introStopEvent = GameTables.introParts[introPart][4];
                            focusSlot = GameTables.introParts[introPart][2];
                            rebuildPopup();
                            introPart++;
                            new StringBuffer().append("Waiting for: ").append(introWait).toString();
                            new StringBuffer().append("Event after stop time: ").append(introStopEvent).toString();
                            new StringBuffer().append("Next break point: ").append(introPart).toString();
                        }

                        // syncSound plays the sound in column 5 of the break point just reached,
                        // read as introPart - 1 after the increment.
                        syncSound();
                    } else {
                        // Slow down near break points
                        int sincePrevious = Math.abs((introTime >> 10) - GameTables.introParts[introPart - 1][0]);
                        int untilNext = Math.abs((introTime >> 10) - GameTables.introParts[introPart][0]);
                        int distance, range;
                        if (sincePrevious < untilNext) {
                            distance = sincePrevious;
                            range = GameTables.margin;
                        } else {
                            distance = untilNext;
                            range = GameTables.stepSize;
                        }

                        if (distance < range) {
                            introSpeed = (GameTables.scaleFactor * distance) / range;
                            introSpeed = Math.max(2048, introSpeed);
                        } else {
                            introSpeed = GameTables.scaleFactor;
                        }

                        // introTime carries 10 fraction bits, so a speed of 2048 adds 2 whole
                        // angle units per second.
                        introTime += ((elapsed * introSpeed) / 1000);
                    }
                }
            }

            // Rotate the camera around the map centre
            int screenCenterX = Platform.getWidth() >> 1;
            int screenCenterY = Platform.getHeight() >> 1;
            int mapCenterX = camera.mapCols << 5 >> 1;
            int mapCenterY = camera.mapRows << 5 >> 1;
            // The camera follows an ellipse around the map centre, with radii of half the map size
            // minus a quarter of the screen. Util.sin and Util.cos results are divided by 1024.
            int radiusX = (camera.mapCols << 5 >> 1) - (screenCenterX >> 1);
            int radiusY = (camera.mapRows << 5 >> 1) - (screenCenterY >> 1);
            int camTime = introTime >> 10;
            introPosition[0] = mapCenterX + ((radiusX * -Util.sin(camTime)) / 1024);
            introPosition[1] = mapCenterY + ((radiusY * Util.cos(camTime)) / 1024);
            camera.setViewPosition(introPosition[0] - screenCenterX, introPosition[1] - screenCenterY);
            result = 0;
        }

        return result;
    }

    /**
     * A popup exists only in states 0, 6 and 4 with a focus, or in state 3 when an avatar or a
     * fixed slot kind is focused. In every other case the popup is cleared.
     */
    private void rebuildPopup() {
        if ((((currentState != 0) && (currentState != 6) && (currentState != 4)) || (focusSlot < 0))
                && ((currentState != 3) || ((focusAvatar == null) && (slotKind(focusSlot) == -1)))) {
            popup = null;
            return;
        }

        popup = new MenuList();
        int style;
        // Intro focus on slot 2 uses menu style 1, all other popups style 5.
        if ((currentState == 4) && (focusSlot == 2)) {
            style = 1;
        } else {
            style = 5;
        }

        popup.init(style, 1, 3);
        // Type 15 is a text box. Type 12 is the avatar card shown in state 3 for a focused avatar.
        if ((currentState == 0) || (currentState == 6) || (currentState == 4) || ((currentState == 3) && (slotKind(focusSlot) != -1) && (focusAvatar == null))) {
            popup.setType(15);
        } else if (currentState == 3) {
            popup.setType(12);
        }

        int screenWidth = Platform.getWidth();
        int screenHeight = Platform.getHeight();
        int popupWidth = screenWidth - 12;
        int popupHeight = 0;
        int popupY = 8;
        if (popup.menuType == 15) {
            boolean centered = false;
            int textId = -1;
            String text = "";
            if (currentState == 4) {
                int stringOrdinal = GameTables.introParts[introPart][3];
                // This intro text is filled in with the profile name. Any other text is looked up
                // by its id.
                if (stringOrdinal == 589836) {
                    text = Platform.format(Platform.getText(stringOrdinal), new String[]{gameFlow.getProfile().getName()});
                } else {
                    textId = stringOrdinal;
                }
            } else if (focusSlot == 5) {
                textId = 196611;
                centered = true;
            } else if (focusSlot == 3) {
                text = Platform.format(Platform.getText(196612), new String[]{gameFlow.getProfile().getName()});
                centered = true;
            } else if (focusSlot == 2) {
                // hintShown replaces slot 2's usual text once and is then cleared.
                if (hintShown) {
                    hintShown = false;
                    textId = 262150;
                } else {
                    textId = 196609;
                }
            } else if (focusSlot == 106) {
                if (GameController.mccMatched) {
                    textId = 196618;
                } else {
                    textId = 196619;
                }
            } else if (focusSlot == 107) {
                textId = 196616;
            } else if (focusSlot == 108) {
                textId = 196617;
            } else if (focusSlot == 4) {
                if (GameController.mccMatched) {
                    textId = 196613;
                } else {
                    textId = 196614;
                }
            } else if (focusSlot == 1) {
                textId = 196610;
            } else if (focusSlot == 6) {
                textId = 786515;
            } else if (focusSlot == 0) {
                text = Platform.format(Platform.getText(196615), new String[]{gameFlow.getProfile().getName(), Platform.getText(851971)});
            } else if ((focusAvatar != null) || (slotKind(focusSlot) == 106)) {
                // Other avatars show their status. The player's own slot shows the stored hint
                // half of the time when there is one, and the player's status otherwise.
                if ((focusAvatar != leadAvatar) && (slotKind(focusSlot) != 106)) {
                    text = focusAvatar.getStatusText();
                } else if ((hintTextId != -1) && (Util.random(2) == 1)) {
                    textId = hintTextId;
                } else {
                    text = leadAvatar.getStatusText();
                }
            }

            // A text id wins over a built text. With neither, no popup is shown.
            if (textId != -1) {
                text = Platform.getText(textId);
            } else if ((text == null) || text.equals("")) {
                popup = null;
                return;
            }

            popup.setItemWidget(0, 1, text, null, 0);
            // The box height is capped at a third of the screen.
            popupHeight = popup.getPreferredHeight(popupWidth, screenHeight * 33 / 100);
            // Show at the bottom when the focused slot is in the upper half of the screen
            if ((currentState != 1) && (currentState != 3) && ((slotY(focusSlot) - camera.viewY) < (screenHeight >> 1))) {
                popupY = screenHeight - Platform.getSoftKeyHeight() - 8 - popupHeight;
            } else if (centered) {
                popupY = (screenHeight - Platform.getSoftKeyHeight() - popupHeight) >> 1;
            }

            // Text popups last 4000 ms unless resetPopupTimer restarts them.
            popupTimer = 4000;
        } else if (popup.menuType == 12) {
            String title = focusAvatar.getName();
            Enumeration items = focusAvatar.getAchievements().elements();
            // The card shows the first five achievements and pads any gaps with itemSprites[0]. It
            // has no timeout.
            AnimatedSprite[] lbs = new AnimatedSprite[5];

            for (int _pos = 0; _pos < lbs.length; _pos++) {
                if (items.hasMoreElements()) {
                    lbs[_pos] = spriteFor((CatalogEntry) items.nextElement(), false, false);
                } else {
                    lbs[_pos] = itemSprites[0];
                }
            }

            popup.setTitle(title, null, 0);
            popup.setItemSpansWidgets(0, new int[]{20, 20, 20, 20, 20}, new int[]{3, 3, 3, 3, 3}, null, new AnimatedSprite[]{lbs[0], lbs[1], lbs[2], lbs[3], lbs[4]});
            popupHeight = popup.getPreferredHeight(popupWidth, screenHeight) + 10;
            popupTimer = Integer.MIN_VALUE;
        }

        // The box always spans the screen width minus 6 pixels on each side.
        popup.layout(6, popupY, popupWidth, popupHeight);
        popupDismissed = false;
    }

    public final void paintHud(Graphics ge) {
        int score = gameFlow.getProfile().getScore();
        NumberDrawer board = scoreBoard;
        int margin = (board.sprites == null ? 0 : board.sprites.getHeight()) >> 1;
        int screenWidth = Platform.getWidth();
        // Right-aligns the score. Example: 3 digits 8 pixels wide take 3 * 9 - 1 = 26 pixels, so
        // on a 240-pixel screen with a margin of 5, x is 209. The help icon sits to its left.
        int numberX = screenWidth - (board.sprites == null ? 0 : ((board.toDigits(score).length * (board.sprites.getWidth() + 1)) - 1)) - margin;
        scoreBoard.drawNumber(ge, numberX, margin, score);
        helpSprite.paintFrame(ge, numberX - helpSprite.getWidth(), margin + helpSprite.getOriginY());
    }

    public final void paintPopup(Graphics ge, MenuList menu) {
        paintPopupAt(ge, menu, focusSlot, 0, 0);
    }

    // Draws the speech arrow from the popup box to the slot
    private void paintPopupAt(Graphics ge, MenuList menu, int slot, int offsetX, int offsetY) {
        int screenWidth = Platform.getWidth();
        int screenHeight = Platform.getHeight();
        int arrowWidth;
        int arrowMargin = arrowWidth = screenWidth >> 4;
        int targetX = popupX(slot) - camera.viewX;
        // The target point comes from popupX and popupY in map coordinates and is moved to the
        // screen. For intro labels, the offsets carry the negated view, because those boxes are
        // stored in map coordinates.
        int targetY = (popupY(slot) - camera.viewY) + hudOffset;
        int slotH = slotHeight(slot);
        int boxY = menu.menuY + offsetY;
        int boxX = menu.menuX + offsetX;
        int boxW = menu.menuWidth;
        int boxH = menu.menuHeight;
        // An arrow is drawn only when the target is on screen and lies above or below the box, not
        // level with it.
        if (((targetY < boxY) || (targetY > boxY + boxH)) && (targetY > 0) && (targetY < screenHeight) && (targetX > 0) && (targetX < screenWidth)) {
            int boxBottom = boxY + boxH;
            boolean below;
            int tipY;
            int baseY;
            // The arrow points down when the target lies below the box middle, and it aims at the
            // near edge of the slot rather than its centre.
            if (((boxY + boxBottom) >> 1) < targetY) {
                below = true;
                tipY = targetY - (slotH >> 1);
                baseY = boxY + boxH - 1;
            } else {
                below = false;
                tipY = targetY + (slotH >> 1);
                baseY = boxY + 1;
            }

            // Slots 2 and 4 lift the tip further when the arrow points down.
            if (slot == 2) {
                if (below) {
                    tipY -= slotH >> 3;
                }
            } else if ((slot == 4) && below) {
                tipY -= slotH >> 2;
            }

            int tip;
            if (below) {
                // The tip stays at least a sixteenth of the screen width away from the box.
                tip = Math.max(tipY, boxY + boxH + arrowMargin);
            } else {
                tip = Math.min(tipY, boxY - arrowMargin);
            }

            // The arrow is skipped when there is no room for it above the box, or below it before
            // the soft keys.
            if ((!below && ((boxY - arrowMargin) > 0)) || (below && ((boxBottom + arrowMargin) < (screenHeight - Platform.getSoftKeyHeight())))) {
                int boxCenterX = boxX + (boxW >> 1);
                // The base is centred halfway between the box centre and the target x, so the
                // arrow leans toward the slot.
                int baseCenterX = boxCenterX + ((targetX - boxCenterX) >> 1);
                int baseLeft = baseCenterX - (arrowWidth >> 1);
                int baseRight = baseCenterX + (arrowWidth >> 1);
                ge.setColor(16777215);
                ge.fillTriangle(baseLeft, baseY, baseRight, baseY, targetX, tip);
                if (!below) {
                    baseY--;
                }

                ge.setColor(3948585);
                ge.drawLine(baseLeft, baseY, targetX, tip);
                ge.drawLine(baseRight, baseY, targetX, tip);
            }
        }
    }

    /**
     * Draw order: tile buffer, decorations, fixed slot sprites, avatars or intro labels, focus
     * label, cursor, HUD bar, buttons, popup, and last the state 2 tint.
     */
    public final void paintWorld(Graphics ge) {
        Graphics g = ge;
        int screenWidth = Platform.getWidth();
        int screenHeight = Platform.getHeight();
        TileMap map = camera;
        int viewWidth = map.viewWidth;
        int viewHeight = map.viewHeight;
        int viewX = map.viewX;
        int viewY = map.viewY;
        int tileX = viewX / 32;
        int tileY = viewY / 32;
        int deltaX = tileX - map.bufferTileX;
        int deltaY = tileY - map.bufferTileY;
        // Update the tile buffer for the scrolled rows and columns
        if (!map.dirty) {
            while ((deltaX != 0) || (deltaY != 0)) {
                tileX = map.bufferTileX;
                tileY = map.bufferTileY;
                if (deltaX > 0) {
                    tileX++;
                } else if (deltaX < 0) {
                    tileX--;
                }

                if (deltaY > 0) {
                    tileY++;
                } else if (deltaY < 0) {
                    tileY--;
                }

                // Example: with 9 buffer columns, moving from tile 3 to tile 4 renders map column
                // 12 into buffer column (4 - 1) % 9 = 3, the place the left column just left.
                if (deltaX > 0) {
                    deltaX--;
                    int startCol = map.bufferTileX + map.bufferCols;
                    int startRow = tileY;
                    int cols = tileX - map.bufferTileX;
                    int rows = map.bufferTileY + map.bufferRows - tileY;
                    map.renderTiles(((tileX - 1) % map.bufferCols) << 5, (tileY % map.bufferRows) << 5, startCol, startRow, cols, rows);
                } else if (deltaX < 0) {
                    deltaX++;
                    int startCol = tileX;
                    int startRow = tileY;
                    int cols = map.bufferTileX - tileX;
                    int rows = map.bufferTileY + map.bufferRows - tileY;
                    map.renderTiles((tileX % map.bufferCols) << 5, (tileY % map.bufferRows) << 5, startCol, startRow, cols, rows);
                }

                if (deltaY > 0) {
                    deltaY--;
                    int startCol = tileX;
                    int startRow = map.bufferTileY + map.bufferRows;
                    int cols = map.bufferCols;
                    int rows = tileY - map.bufferTileY;
                    map.renderTiles((tileX % map.bufferCols) << 5, ((tileY - 1) % map.bufferRows) << 5, startCol, startRow, cols, rows);
                } else if (deltaY < 0) {
                    deltaY++;
                    int startCol = tileX;
                    int startRow = tileY;
                    int cols = map.bufferCols;
                    int rows = map.bufferTileY - tileY;
                    map.renderTiles((tileX % map.bufferCols) << 5, (tileY % map.bufferRows) << 5, startCol, startRow, cols, rows);
                }

                map.bufferTileX = tileX;
                map.bufferTileY = tileY;
            }
        } else {
            // A dirty buffer is rendered again in full, in four parts split at the wrap point
            // given by tileX % bufferCols and tileY % bufferRows.
            int colOffset = tileX % map.bufferCols;
            int rowOffset = tileY % map.bufferRows;
            int colsLeft = map.bufferCols - colOffset;
            int rowsLeft = map.bufferRows - rowOffset;
            int pixelX = tileX << 5;
            int pixelY = tileY << 5;
            map.renderTiles(pixelX, pixelY, tileX, tileY, colsLeft, rowsLeft);
            map.renderTiles(pixelX, pixelY - (rowOffset << 5), tileX, tileY + rowsLeft, colsLeft, rowOffset);
            map.renderTiles(pixelX - (colOffset << 5), pixelY, tileX + colsLeft, tileY, colOffset, rowsLeft);
            map.renderTiles(pixelX - (colOffset << 5), pixelY - (rowOffset << 5), tileX + colsLeft, tileY + rowsLeft, colOffset, rowOffset);
            map.dirty = false;
        }

        map.bufferTileX = tileX;
        map.bufferTileY = tileY;
        int bufferWidth = map.bufferCols << 5;
        int bufferHeight = map.bufferRows << 5;
        // The buffer is drawn four times, shifted by its own size, so that the wrapped image
        // covers the view. Anchor 20 is TOP | LEFT in MIDP Graphics. The clip keeps the map out of
        // the HUD strip.
        int scrollX = viewX % bufferWidth;
        int scrollY = viewY % bufferHeight;
        int leftX = -scrollX;
        int topY = -scrollY;
        int rightX = bufferWidth - scrollX;
        int bottomY = bufferHeight - scrollY;
        g.setClip(0, hudOffset, viewWidth, viewHeight);
        g.drawImage(map.buffer, leftX, hudOffset + topY, 20);
        g.drawImage(map.buffer, rightX, hudOffset + topY, 20);
        g.drawImage(map.buffer, leftX, hudOffset + bottomY, 20);
        g.drawImage(map.buffer, rightX, hudOffset + bottomY, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int rI = 0; rI < tileEntries.length; rI++) {
            // The type is read from the top byte without sign. loadState already added 1 to the
            // row.
            int type = tileEntries[rI] >>> 24;
            int column = (tileEntries[rI] >> 16) & 0xff;
            int row = (tileEntries[rI] >> 8) & 0xff;
            AnimatedSprite lb;
            if (type == 7) {
                lb = currentSprite();
            } else {
                lb = spriteSets[type];
            }

            int drawX = (column << 5) - camera.viewX;
            int drawY = (row << 5) - camera.viewY;
            if (lb != null) {
                drawSpriteIfVisible(g, lb, drawX, drawY + hudOffset);
            }
        }

        // Each fixed slot sprite is drawn at its slot position.
        for (int rJ = 0; rJ < pointSprites.length; rJ++) {
            AnimatedSprite lb = pointSprites[rJ];
            int drawX = slotX(rJ) - camera.viewX;
            drawSpriteIfVisible(g, lb, drawX, slotY(rJ) - camera.viewY + hudOffset);
        }

        if ((currentState == 4) && (introAvatars != null) && (introSprites != null)) {
            for (int rJ = 0; (rJ < dynamicPoints.length) && (rJ < introAvatars.length); rJ++) {
                // Avatar slots 0 to 2 are drawn simplified, with the default body frame and no
                // equipment.
                paintSlotAvatar(g, introAvatars[rJ], staticPoints.length + rJ, 0, rJ < 3);
            }

            // The labels show only while no popup is up and the intro is at break point 2 or
            // earlier, and only if they fit fully on screen.
            if ((popup == null) && (introPart <= 2)) {
                for (int rJ = 0; rJ < introSprites.length; rJ++) {
                    MenuList item = introSprites[rJ];
                    int mapX = camera.viewX;
                    int mapY = camera.viewY;
                    int itemX = item.menuX - mapX;
                    int itemY = item.menuY - mapY;
                    int itemWidth = item.menuWidth;
                    int itemHeight = item.menuHeight;
                    if ((itemX > 0) && (itemX + itemWidth < screenWidth) && (itemY > 0) && (itemY + itemHeight < screenHeight)) {
                        item.paintAt(g, itemX, itemY);
                        paintPopupAt(g, item, staticPoints.length + GameTables.introLabels[rJ][0], -mapX, -mapY);
                    }
                }
            }

            if (introTimer > 0) {
                int alpha;
                if (introRunning) {
                    // A fade in from white while running and a fade out to white at the end.
                    // Example: introTimer 500 while running gives alpha 500 * 255 / 2000 = 63.
                    alpha = (introTimer * 255) / 2000;
                } else {
                    alpha = 255 - ((introTimer * 255) / 2000);
                }

                Util.fillAlpha(g, 0, 0, screenWidth, screenHeight, 16777215, alpha);
            }
        } else {
            for (int rJ = 0; rJ < slotAvatars.length; rJ++) {
                if (slotAvatars[rJ] != null) {
                    int highlight;
                    // Highlight 2 marks the focused avatar, 1 the player's slot and 0 all others.
                    if (rJ == (focusSlot - staticPoints.length)) {
                        highlight = 2;
                    } else if (rJ == playerSlot) {
                        highlight = 1;
                    } else {
                        highlight = 0;
                    }

                    paintSlotAvatar(g, slotAvatars[rJ], staticPoints.length + rJ, highlight, rJ < 3);
                }
            }
        }

        int cameraX = camera.viewX;
        int cameraY = camera.viewY;
        if (((currentState == 0) || (currentState == 6)) && (focusSlot >= 0)) {
            String text = null;
            if (focusAvatar != null) {
                text = focusAvatar.getName();
            } else if (slotKind(focusSlot) < hudLabels.length) {
                text = hudLabels[slotKind(focusSlot)];
            }

            int labelX = popupX(focusSlot);
            int labelY = (popupY(focusSlot) - camera.viewY) + (slotBoundsH(focusSlot) >> 1) + hudOffset;
            Font2 font = fonts[1];
            if (text != null) {
                int textWidth = font.stringWidth(text);
                int mapWidth = camera.mapCols << 5;
                // The label is kept inside the map width and then shifted to the screen. Slot 1's
                // label moves up by the slot height if it would reach the soft keys. Anchor 17 is
                // TOP | HCENTER.
                if ((labelX - (textWidth >> 1)) < 0) {
                    labelX = (textWidth >> 1) + 1;
                } else if ((labelX + (textWidth >> 1)) > mapWidth) {
                    labelX = mapWidth - (textWidth >> 1) - 1;
                }

                labelX -= camera.viewX;
                if ((focusSlot == 1) && ((labelY + font.getHeight()) > (screenHeight - Platform.getSoftKeyHeight()))) {
                    labelY -= slotHeight(focusSlot);
                }
            }

            font.drawString(g, text, labelX, labelY, 17);
        }

        if (currentState == 0) {
            cursorSprite.paintFrame(g, (viewFixedX >> 8) - cameraX, (viewFixedY >> 8) - cameraY + hudOffset);
        }

        if ((currentState == 0) || (currentState == 6) || (currentState == 2) || (currentState == 3)) {
            int hudW = Platform.getWidth();
            Avatar profile = gameFlow.getProfile();
            // The bar tile repeats across the screen width, and the end piece and rank badge are
            // drawn at the right edge. The rank index is clamped to the last badge.
            for (int _pos = 0; _pos < hudW; _pos += hudSprites[0].getWidth()) {
                hudSprites[0].paintFrame(g, _pos, 0);
            }

            hudSprites[1].paintFrame(g, hudW, 0);
            hudSprites[4].paintFrame(g, hudSprites[4].getWidth(), hudSprites[0].getHeight() >> 1);
            scoreBoard.drawNumber(g, hudSprites[4].getWidth() << 1, hudSprites[0].getHeight() >> 2, profile.getScore());
            int level = profile.getLevel();
            rankSprites[Math.min(level, rankSprites.length - 1)].paintFrame(g, hudW, 0);
            int lives = profile.getTaskCount();

            // Task markers run right to left, ending at the rank badge: task i sits (count - i)
            // marker widths left of it, in the done or the open style.
            for (int _pos = 0; _pos < lives; _pos++) {
                if (profile.isTaskDone(_pos)) {
                    hudSprites[3].paintFrame(g, (hudW - rankSprites[level].getWidth()) - ((lives - _pos) * hudSprites[3].getWidth()), 0);
                } else {
                    hudSprites[2].paintFrame(g, (hudW - rankSprites[level].getWidth()) - ((lives - _pos) * hudSprites[3].getWidth()), 0);
                }
            }
        }

        if (currentState == 6) {
            leftButton.paintFrame(g, leftButtonWidth + 4, screenHeight >> 1);
            rightButton.paintFrame(g, screenWidth - leftButtonWidth - 4, screenHeight >> 1);
        }

        if (popup != null) {
            popup.paint(g);
            if (popup.menuType != 12) {
                paintPopup(g, popup);
            } else if ((focusAvatar != null) && (currentState == 3)) {
                int stars = focusAvatar.getCategory();
                if (focusAvatar == leadAvatar) {
                    stars = focusAvatar.getLevel();
                }

                for (int _pos = 0; _pos < Math.min(stars, rankSprites.length); _pos++) {
                    rankSprites[_pos].paintFrame(g, (popup.menuX + popup.menuWidth) - (((stars - 1) - _pos) * 5), popup.menuY);
                }
            }
        }

        if (currentState == 2) {
            // State 2 dims the whole screen with a colour fill at alpha 179.
            Util.fillAlpha(ge, 0, 0, Platform.getWidth(), Platform.getHeight(), 6590684, 179);
        }
    }

    private static void drawSpriteIfVisible(Graphics g, AnimatedSprite lb, int x, int y) {
        int width = lb.getWidth();
        int height = lb.getHeight();
        int left = x - lb.getOriginX();
        int top = y - lb.getOriginY();
        // The box is the sprite's size shifted by its origin. Painting is skipped only when the
        // box lies wholly off screen.
        if ((((left + width) - 1) >= 0) && (left < Platform.getWidth()) && (((top + height) - 1) >= 0) && (top < Platform.getHeight())) {
            lb.paintFrame(g, x, y);
        }
    }

    private void paintSlotAvatar(Graphics g, Avatar avatar, int slot, int highlight, boolean simplified) {
        // Converts the slot's map position to the screen, below the HUD strip.
        paintAvatar(g, avatar, slotX(slot) - camera.viewX, (slotY(slot) - camera.viewY) + hudOffset, highlight, simplified);
    }

    /**
     * Paints an avatar in layers at a screen point. The body frame carries anchor records at
     * dataOffset + 5 * n, with x at + 2 and y at + 3, where the arm, hands, item 4 and head items
     * are placed. Order: ring, item 8, item 4, body, arm, hand pieces 1 and 0, body overlay, hand
     * piece 2, then head items 5, 7 and 6.
     */
    public final void paintAvatar(Graphics g, Avatar avatar, int x, int y, int highlight, boolean simplified) {
        int frameTime = avatar.getTimer();
        int rowBase = 4;
        int side = avatar.getGender();
        int variant = avatar.getSkin();
        int set = avatar.getSetIndex();
        // Highlight 3 forces set 0.
        if (highlight == 3) {
            set = 0;
        }

        int sprite = avatar.getSpeed();
        if (simplified) {
            sprite = defaultFrame;
        }

        int armRow = set + 13;
        int handRow = set + 15;
        int leftSlot = avatar.getEquipped(0);
        int rightSlot = avatar.getEquipped(1);
        // An empty arm or hand slot falls back to item 1 for side 0 and item 0 for side 1, the
        // same defaults that setAvatarSlot loads.
        if ((leftSlot == -1) && (side == 0)) {
            leftSlot = 1;
        } else if ((leftSlot == -1) && (side == 1)) {
            leftSlot = 0;
        }

        if ((rightSlot == -1) && (side == 0)) {
            rightSlot = 1;
        } else if ((rightSlot == -1) && (side == 1)) {
            rightSlot = 0;
        }

        if (side == 0) {
            rowBase = 0;
            armRow = set + 9;
            handRow = set + 11;
        }

        // Body row = side base (0 or 4) + variant * 2 + set. Example: side 1, variant 1, set 0
        // gives row 6.
        int row = rowBase + ((variant << 1) + set);
        AnimatedSprite body;
        (body = animationTable[row][sprite]).seekTime(frameTime % body.totalDuration());
        short[] frameData = animationTable[row][sprite].getCurrentData();
        int dataOffset = animationTable[row][sprite].getFrameDataOffset();
        // The body frame must carry at least five anchor records (frameData[dataOffset] is checked
        // against 5), since the pieces below read records 0 to 4. Otherwise nothing is drawn.
        if (!simplified && (frameData[dataOffset] < 5)) {
            System.out.println(new StringBuffer().append("Avatar animation ").append(row).append(":").append(sprite).append(" is missing collision boxes from frame ").append(animationTable[row][sprite].getFrameIndex()).toString());
            return;
        }

        // Ground ring under the avatar
        if (highlight == 0) {
            if (!simplified) {
                drawSpriteIfVisible(g, animationTable[8][4], x, y);
            }
        } else if (highlight == 1) {
            if (simplified) {
                drawSpriteIfVisible(g, animationTable[8][1], x, y);
            } else {
                drawSpriteIfVisible(g, animationTable[8][0], x, y);
            }
        } else if (highlight == 2) {
            if (simplified) {
                drawSpriteIfVisible(g, animationTable[8][3], x, y);
            } else {
                drawSpriteIfVisible(g, animationTable[8][2], x, y);
            }
        } else if (highlight == 3) {
            // Highlight 3 replaces the caller's y with groundOffset, and every later piece in this
            // call is drawn from that y.
            y = groundOffset;
            drawSpriteIfVisible(g, animationTable[8][5], x, y);
        }

        int item;
        if (((item = avatar.getEquipped(8)) >= 0) && !simplified) {
            AnimatedSprite piece;
            (piece = animationTable[set + 25][item]).seekTime(frameTime % piece.totalDuration());
            drawSpriteIfVisible(g, piece, x, y);
        }

        if (((item = avatar.getEquipped(4)) >= 0) && !simplified) {
            int pieceX = x + frameData[(dataOffset + 5) + 2];
            int pieceY = y + frameData[(dataOffset + 5) + 3];
            AnimatedSprite piece;
            (piece = animationTable[set + 17][item]).resetTo(0);
            drawSpriteIfVisible(g, piece, pieceX, pieceY);
        }

        drawSpriteIfVisible(g, animationTable[row][sprite], x, y);
        if ((leftSlot >= 0) && !simplified) {
            // The arm frame comes from field 1 of record 4, modulo 10.
            int frame = frameData[(dataOffset + 20) + 1] % 10;
            int pieceX = x + frameData[(dataOffset + 20) + 2];
            int pieceY = y + frameData[(dataOffset + 20) + 3];
            AnimatedSprite piece;
            (piece = animationTable[armRow][leftSlot]).resetTo(frame);
            drawSpriteIfVisible(g, piece, pieceX, pieceY);
        }

        if ((rightSlot >= 0) && !simplified) {
            int pieceX = x + frameData[(dataOffset + 15) + 2];
            int pieceY = y + frameData[(dataOffset + 15) + 3];
            if (animationTable[handRow][(rightSlot * 3) + 1] != null) {
                AnimatedSprite piece;
                (piece = animationTable[handRow][(rightSlot * 3) + 1]).resetTo(0);
                drawSpriteIfVisible(g, piece, pieceX, pieceY);
            }

            int piece0X = x + frameData[(dataOffset + 5) + 2];
            int piece0Y = y + frameData[(dataOffset + 5) + 3];
            AnimatedSprite piece;
            (piece = animationTable[handRow][rightSlot * 3]).resetTo(0);
            drawSpriteIfVisible(g, piece, piece0X, piece0Y);
        }

        if (!simplified) {
            AnimatedSprite piece;
            (piece = animationTable[row][sprite + 1]).seekTime(frameTime % piece.totalDuration());
            drawSpriteIfVisible(g, piece, x, y);
        }

        if ((rightSlot >= 0) && !simplified) {
            int pieceX = x + frameData[(dataOffset + 10) + 2];
            int pieceY = y + frameData[(dataOffset + 10) + 3];
            if (animationTable[handRow][(rightSlot * 3) + 2] != null) {
                AnimatedSprite piece;
                (piece = animationTable[handRow][(rightSlot * 3) + 2]).resetTo(0);
                drawSpriteIfVisible(g, piece, pieceX, pieceY);
            }
        }

        int headX = x + frameData[dataOffset + 2];
        int headY = y + frameData[dataOffset + 3];
        int aH = avatar.getEquipped(5);
        int aJ = avatar.getEquipped(7);
        int aI = avatar.getEquipped(6);
        if (aH >= 0) {
            AnimatedSprite piece;
            (piece = animationTable[set + 19][aH]).resetTo((aI >= 0) ? 1 : 0);
            drawSpriteIfVisible(g, piece, headX, headY);
        }

        if (aJ >= 0) {
            AnimatedSprite piece;
            (piece = animationTable[set + 23][aJ]).resetTo(0);
            drawSpriteIfVisible(g, piece, headX, headY);
        }

        if (aI >= 0) {
            AnimatedSprite piece;
            (piece = animationTable[set + 21][aI]).resetTo(0);
            drawSpriteIfVisible(g, piece, headX, headY);
        }
    }

    /**
     * Stops whatever is playing first. In the intro it plays the sound of the break point just
     * passed, if it has one. Elsewhere it plays sound 0 when a slot is focused, then sound 5.
     */
    public final void syncSound() {
        Platform.stopSound();
        if (currentState == 4) {
            int sound;
            if ((sound = GameTables.introParts[introPart - 1][5]) != -1) {
                Platform.playSound(sound, 0);
                return;
            }
        } else {
            if (focusSlot >= 0) {
                Platform.playSound(0, 0);
            }

            Platform.playSound(5, 0);
        }
    }

    /**
     * An avatar slot's x is its column * 32 plus its x offset as a percentage of a tile. Example:
     * column 4 with offset 50 gives 128 + 1600 / 100 = 144. A fixed slot sits on its tile corner.
     */
    private int slotX(int _state) {
        if (_state >= staticPoints.length) {
            int index = _state - staticPoints.length;
            return (((dynamicPoints[index] >> 16) & 0xff) << 5) + ((dynamicPoints[index] >>> 24) << 5) / 100;
        }
        return ((staticPoints[_state] >> 16) & 0xff) << 5;
    }

    /**
     * The y offset is subtracted. Example: stored row 6 with offset 25 gives 192 - 800 / 100 =
     * 184.
     */
    private int slotY(int _state) {
        if (_state >= staticPoints.length) {
            int index = _state - staticPoints.length;
            return (((dynamicPoints[index] >> 8) & 0xff) << 5) - ((dynamicPoints[index] & 0xff) << 5) / 100;
        }
        return ((staticPoints[_state] >> 8) & 0xff) << 5;
    }

    /**
     * Avatar slots share the first body sprite's size. Fixed slots without a sprite measure 0.
     */
    private int slotWidth(int _state) {
        if (_state >= staticPoints.length) {
            return animationTable[0][0].getWidth();
        }
        if (_state < pointSprites.length) {
            return pointSprites[_state].getWidth();
        }
        return 0;
    }

    private int slotHeight(int _state) {
        if (_state >= staticPoints.length) {
            return animationTable[0][0].getHeight();
        }
        if (_state < pointSprites.length) {
            return pointSprites[_state].getHeight();
        }
        return 0;
    }

    /**
     * A fixed slot's box starts at record 0 of its sprite's current frame when that record exists.
     * Otherwise the box is placed from the sprite's origin.
     */
    private int slotLeft(int _state) {
        if (_state < pointSprites.length) {
            AnimatedSprite lb = pointSprites[_state];
            short[] ss = lb.getCurrentData();
            int a1 = lb.findSlot(0);
            if (a1 != -1) {
                return slotX(_state) + ss[a1];
            }
        }

        int c1 = slotX(_state);
        return c1 - (_state >= staticPoints.length ? animationTable[0][0].getOriginX() : _state < pointSprites.length ? pointSprites[_state].getOriginX() : 0);
    }

    private int slotTop(int _state) {
        if (_state < pointSprites.length) {
            AnimatedSprite lb = pointSprites[_state];
            short[] ss = lb.getCurrentData();
            int a1 = lb.findSlot(0);
            if (a1 != -1) {
                return slotY(_state) + ss[a1 + 1];
            }
        }

        int d = slotY(_state);
        return d - (_state >= staticPoints.length ? animationTable[0][0].getOriginY() : _state < pointSprites.length ? pointSprites[_state].getOriginY() : 0);
    }

    /**
     * The hit width comes from the width field of that same record, or from the sprite width when
     * the record is missing.
     */
    private int slotBoundsW(int _state) {
        if (_state >= staticPoints.length) {
            return slotWidth(_state);
        }
        if (_state < pointSprites.length) {
            AnimatedSprite lb = pointSprites[_state];
            short[] ss = lb.getCurrentData();
            int a1 = lb.findSlot(0);
            if (a1 != -1) {
                return ss[a1 + 2];
            }

            return slotWidth(_state);
        }
        return 0;
    }

    private int slotBoundsH(int _state) {
        if (_state >= staticPoints.length) {
            return slotHeight(_state);
        }
        if (_state < pointSprites.length) {
            AnimatedSprite lb = pointSprites[_state];
            short[] ss = lb.getCurrentData();
            int a1 = lb.findSlot(0);
            if (a1 != -1) {
                return ss[a1 + 3];
            }

            return slotHeight(_state);
        }
        return 0;
    }

    /**
     * A fixed slot without a sprite has no anchor, so the popup arrow and the label aim at 0.
     */
    private int popupX(int _state) {
        if ((_state < staticPoints.length) && (_state >= pointSprites.length)) {
            return 0;
        }

        return slotLeft(_state) + (slotBoundsW(_state) >> 1);
    }

    private int popupY(int _state) {
        if ((_state < staticPoints.length) && (_state >= pointSprites.length)) {
            return 0;
        }

        return slotTop(_state) + (slotBoundsH(_state) >> 1);
    }

    // Kind of a slot: the fixed slot's type, 106 for the player's avatar slot, 107 for other avatar slots
    private int slotKind(int _state) {
        if (_state >= staticPoints.length) {
            if (_state - staticPoints.length == playerSlot) {
                return 106;
            }

            return 107;
        }
        // Negative values mean no focus and give -1. They fail the first test, so they are handled
        // here.
        if (_state < 0) {
            return -1;
        }

        return staticPoints[_state] >>> 24;
    }

    /**
     * Reads one map: a skipped byte, a length-prefixed block that is skipped, the column and row
     * counts, the tile bytes, the three list sizes and a region count. Each region is a skipped
     * byte, a type byte and a packed entry. On an IOException the method stops silently and leaves
     * whatever was read so far.
     */
    public final void loadState(DataInputStream dataInputStream, int mode) {
        int screenWidth = Platform.getWidth();
        int screenHeight = Platform.getHeight();
        camera.setViewSize(screenWidth, screenHeight);
        try {
            camera.setMap(0, 0, null, null);
            dataInputStream.read();
            dataInputStream.skip(0L);
            dataInputStream.skip(dataInputStream.readInt());
            int mapCols = dataInputStream.read();
            int mapRows = dataInputStream.read();
            int tileCount;
            byte[] tiles = new byte[tileCount = mapCols * mapRows];
            dataInputStream.read(tiles, 0, tileCount);
            // The decoration array gets one entry more than the count read.
            tileEntries = new int[dataInputStream.read() + 1];
            staticPoints = new int[dataInputStream.read()];
            dynamicPoints = new int[dataInputStream.read()];
            short slotRegions = dataInputStream.readShort();
            int tileIndex = 0;
            int staticIndex = 0;
            int dynamicIndex = 0;
            for (int _pos = 0; _pos < slotRegions; _pos++) {
                dataInputStream.read();
                switch (dataInputStream.read()) {
                    case 1:
                        // Rows are stored plus one on read, for decorations, fixed slots and
                        // avatar slots alike.
                        tileEntries[tileIndex++] = (dataInputStream.read() << 24) | (dataInputStream.read() << 16) | ((dataInputStream.read() + 1) << 8);
                        break;

                    case 2:
                        staticPoints[staticIndex++] = (dataInputStream.read() << 24) | (dataInputStream.read() << 16) | ((dataInputStream.read() + 1) << 8);
                        break;

                    case 3:
                        // Avatar slots pack the column into bits 16 to 23, row + 1 into bits 8 to
                        // 15, the x offset into the top byte and the y offset into the low byte,
                        // the layout that slotX and slotY unpack.
                        dynamicPoints[dynamicIndex++] = (dataInputStream.read() << 16) | ((dataInputStream.read() + 1) << 8) | (dataInputStream.read() << 24) | dataInputStream.read();
                        break;

                    default:
                        break;
                }
            }

            // The stream is closed here, so the caller must not read from it afterwards.
            dataInputStream.close();
            camera.setMap(mapCols, mapRows, tiles, Platform.loadImage(1703936));
            // With no focus yet, the view starts centred on fixed slot 0.
            if (focusSlot == -1) {
                focusSlot = 0;
            }

            camera.setViewPosition(slotX(focusSlot) - (screenWidth >> 1), slotY(focusSlot) - (screenHeight >> 1));
        } catch (IOException nx) {
        }
    }

    public final void setPendingState(int command) {
        // Applied by the next updateFrame, which sets the focus and starts a pan.
        pendingCommand = command;
    }

    public final Avatar getFocusAvatar() {
        return focusAvatar;
    }

    // Moves the focus to the next (1) or previous avatar slot; 0 starts from the first one
    public final void cycleFocus(int direction) {
        if (direction == 0) {
            cycleIndex = -1;
            direction = 1;
        }

        for (int _pos = 0; _pos < slotAvatars.length; _pos++) {
            if (direction == 1) {
                cycleIndex = (cycleIndex + 1) % slotAvatars.length;
            } else {
                cycleIndex = (cycleIndex + slotAvatars.length - 1) % slotAvatars.length;
            }

            if (slotAvatars[cycleIndex] != null) {
                focusAvatar = slotAvatars[cycleIndex];
                focusSlot = staticPoints.length + cycleIndex;
                panStartX = camera.viewX;
                panStartY = camera.viewY;
                // Each cycle starts a 1000 ms pan toward the new slot.
                panTimer = 1000;
                rebuildPopup();
                return;
            }
        }
    }

    public final AnimatedSprite spriteFor(CatalogEntry ci, boolean broken, boolean fresh) {
        int _pos;
        // The index comes from Device, or else from Hud.getCodeWeight.
        if ((_pos = Device.getCatalogSpriteIndex(ci.getTag())) == -1) {
            _pos = Hud.getCodeWeight(ci.getTag());
        }

        // fresh returns a new sprite on every call. Otherwise the shared sprite is returned: items
        // from step 4, broken ones from stage 8 or 23.
        if (broken) {
            if (fresh) {
                return new AnimatedSprite(ResourceLoader.load(brokenItemIds[_pos], true));
            }

            return breakSprites[_pos];
        }

        if (fresh) {
            return new AnimatedSprite(ResourceLoader.load(itemIconIds[_pos], true));
        }

        return itemSprites[_pos];
    }

    /**
     * Example: level 7 with five candidates gives index 4, the last one.
     */
    private AnimatedSprite currentSprite() {
        if (currentState == 4) {
            return shopSprites[shopSprites.length - 1];
        }
        if (leadAvatar != null) {
            return shopSprites[Math.min(leadAvatar.getLevel(), shopSprites.length - 1)];
        }
        return shopSprites[0];
    }

    // Assigns avatars to slots: high category first, then low, then none, then the extra avatars
    private void buildSlots() {
        for (int _pos = 0; _pos < slotAvatars.length; _pos++) {
            slotAvatars[_pos] = null;
        }

        // The player's avatar takes its slot before the others are placed, and the placing loop
        // steps over that slot.
        slotAvatars[playerSlot] = leadAvatar;
        int _state = 0;
        for (int col = 0; col < 3; col++) {
            // The bound leaves out the extras at the end of avatars, which are placed by the
            // passes below.
            for (int bV = 0; (bV < (avatars.length - GameTables.extraAvatarDefs.length)) && (_state < slotAvatars.length); bV++) {
                if (_state == playerSlot) {
                    _state++;
                    if (_state >= slotAvatars.length) {
                        break;
                    }
                }

                int category = avatars[bV].getCategory();
                if (((col == 0) && (category > 3)) || ((col == 1) && (category > 0) && (category <= 3)) || ((col == 2) && (category == 0))) {
                    slotAvatars[_state] = avatars[bV];
                    _state++;
                }
            }

            // High-category avatars fill from slot 0, and the low pass starts at slot 3 at the
            // latest. The uncategorised pass starts at slot 8 at the latest. Example: 2 high and 4
            // low avatars take slots 0, 1 and 3 to 6, and uncategorised ones start at 8, skipping
            // the player's slot 10.
            if ((col == 0) && (_state < 3)) {
                _state = 3;
            } else if ((col == 1) && (_state < 8)) {
                _state = 8;
            }
        }

        int offset = avatars.length - GameTables.extraAvatarDefs.length;
        boolean[] used = new boolean[GameTables.extraAvatarDefs.length];
        // Extras: the first pass puts each into its preferred slot from extraAvatarDefs column 11 if
        // that slot is empty. The second fills the remaining empty slots with unused extras.
        for (int col = 0; col < 2; col++) {
            for (int bV = 0; bV < slotAvatars.length; bV++) {
                if (slotAvatars[bV] == null) {
                    for (int bX = 0; bX < GameTables.extraAvatarDefs.length; bX++) {
                        if (!used[bX] && ((col == 1) || (bV == GameTables.extraAvatarDefs[bX][11]))) {
                            slotAvatars[bV] = avatars[offset + bX];
                            used[bX] = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the player's avatar from slot 10 to slot 0 (level above 3) or slot 5 (levels 1 to 3),
     * or back to 10. At level 0 it stays at 10 but still sets hintShown. The slots and actions are
     * then built again.
     */
    public final void toggleMode() {
        if (playerSlot == 10) {
            hintShown = true;
            if (leadAvatar.getLevel() > 3) {
                playerSlot = 0;
            } else if (leadAvatar.getLevel() > 0) {
                playerSlot = 5;
            }
        } else {
            playerSlot = 10;
        }

        buildSlots();
        applyAvatarActions();
    }

    public final boolean isModeActive() {
        return playerSlot != 10;
    }

    private void applyAvatarActions() {
        // Every placed avatar starts idle. Groups with at least two members are then set to
        // waiting, so that updateFrame can hand out turns.
        for (int _pos = 0; _pos < slotAvatars.length; _pos++) {
            if (slotAvatars[_pos] != null) {
                slotAvatars[_pos].setSpeed(0);
            }
        }

        for (int _pos = 0; _pos < avatarGroups.length; _pos++) {
            int[] group = avatarGroups[_pos];
            int count = 0;

            for (int member = 0; member < group.length; member++) {
                if (slotAvatars[group[member]] != null) {
                    count++;
                }
            }

            if (count > 1) {
                for (int member = 0; member < group.length; member++) {
                    if (slotAvatars[group[member]] != null) {
                        slotAvatars[group[member]].setSpeed(4);
                    }
                }
            }
        }

        for (int _pos = 0; _pos < slotAvatars.length; _pos++) {
            if (slotAvatars[_pos] != null) {
                // The pose table pass runs after the actions are set. Cases 1 and 3 read
                // getSpeed(). avatarActions needs one entry per avatar slot.
                switch (avatarActions[_pos]) {
                    case 0:
                        slotAvatars[_pos].setPose(1);
                        break;

                    case 1:
                        if (slotAvatars[_pos].getSpeed() == 0) {
                            slotAvatars[_pos].setPose(3);
                            break;
                        }

                        slotAvatars[_pos].setPose(1);
                        break;

                    case 2:
                        slotAvatars[_pos].setPose(0);
                        break;

                    case 3:
                        if (slotAvatars[_pos].getSpeed() == 0) {
                            slotAvatars[_pos].setPose(3);
                            break;
                        }

                        slotAvatars[_pos].setPose(0);
                        break;

                    case 4:
                        slotAvatars[_pos].setPose(3);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Restarts a timed popup from its first page. Cards with no timeout are left unchanged.
     */
    public final void resetPopupTimer() {
        if ((popup != null) && (popupTimer != Integer.MIN_VALUE)) {
            popupTimer = 4000;
            MenuList menu = popup;
            menu.scrollTop = 0;
            menu.scrollTimer = 0;
            menu.pageIndex = 0;
        }
    }

    /**
     * Written in the order restoreState reads: playerSlot, then hintShown. Errors are ignored.
     */
    public final void saveState(DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(playerSlot);
            dataOutputStream.writeBoolean(hintShown);
        } catch (IOException nx) {
        }
    }

    /**
     * Reads in the order saveState writes. If the read fails partway, the field that was already
     * read keeps its new value.
     */
    public final void restoreState(DataInputStream dataInputStream) {
        try {
            playerSlot = dataInputStream.readInt();
            hintShown = dataInputStream.readBoolean();
        } catch (IOException nx) {
        }
    }
}
