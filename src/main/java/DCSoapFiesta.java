/*
 * Drives the app from start-up to its menus and then runs them. tick first reads app properties
 * for country checks, then performs ten loading steps, one per call, that build fonts, arrow
 * sprites, the game controller, the Hud and two Stage screens. When loading ends it starts the
 * game on the menu screen, and from then on each tick, paint, key and pointer event goes to
 * whichever Stage is active. The started flag marks loading in progress: paint shows a progress
 * bar and input is ignored. switchScreen and changeLanguage let other code swap screens and reread
 * the language scripts.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCSoapFiesta extends AppBase {
    private Stage menuScreen;
    private Stage optionsScreen;
    private Stage activeScreen;
    private Stage nextScreen;
    /**
     * Static, so once set true every later tick skips loading; drawProgressBar also reads it to
     * choose between a plain and a gradient background.
     */
    private static boolean loaded;
    /**
     * True from the first loading tick until loading completes; paint, keyEvent, pointerEvent and
     * systemEvent all test it.
     */
    private boolean started;
    private int stepCount;
    private int stepIndex;
    /**
     * Starts at 0 and follows the active Stage's getProgress each tick; once that returns -1 the
     * value stays -1 for good.
     */
    private int stageProgress;
    /**
     * Guards loadScripts so it runs once; changeLanguage clears it to force a reread.
     */
    private boolean scriptsLoaded;
    private Font2[] fonts;
    private AnimatedSprite[] arrowSprites;
    private static boolean landscape = false;
    private static GameController gameController;
    private static Hud hud;

    /**
     * Runs in phases keyed on loaded and started: the first call only reads app properties and
     * returns, the next ten calls each run one loading step, the call after that finishes loading
     * and starts the game, and every later call advances the active Stage by delta.
     */
    public final void tick(final int delta) {
        if (landscape) {
            return;
        }
        if (!loaded) {
            if (!started) {
                stepCount = 10;
                stepIndex = 0;
                started = true;
                try {
                    final String dchoc = getAppProperty("DCHOC-5");
                    if (dchoc != null && dchoc != "") {
                        dchoc.equals("none!.!none!.!none!.!none!.!none!.!none!.!none!.!none!.!none");
                    }
                    // Only the text true, in any case, turns the country check on.
                    final String mccCheck = getAppProperty("Use-MCC-Check");
                    if (mccCheck != null && mccCheck != "" && mccCheck.equalsIgnoreCase("true")) {
                        GameController.mccCheckEnabled = true;
                    }
                    getAppProperty("GMG-URL-Default");
                    if (GameController.mccCheckEnabled) {
                        // The count is capped at 100, so a value of 150 reads 100 entries; a
                        // non-numeric value throws and ends property reading through the catch
                        // below.
                        final String countries = getAppProperty("Number-Of-Countries");
                        if (countries != null && countries != ""
                                && (GameController.supportedMccCount = Integer.parseInt(countries)) > 100) {
                            GameController.supportedMccCount = 100;
                        }
                        // Properties are numbered from 1 while the arrays fill from index 0, so
                        // MCC-Value-1 lands in supportedMccs[0].
                        int index = 0;
                        while (index < GameController.supportedMccCount) {
                            index++;
                            final String mccValue = getAppProperty("MCC-Value-" + index);
                            final String url = getAppProperty("GMG-URL-" + index);
                            // A missing value stores 0 and a missing URL stores null, so every
                            // slot below the count is overwritten on each read.
                            if (mccValue != null && mccValue != "") {
                                GameController.supportedMccs[index - 1] = Integer.parseInt(mccValue);
                            } else {
                                GameController.supportedMccs[index - 1] = 0;
                            }
                            if (url != null && url != "") {
                                GameController.countryUrls[index - 1] = url;
                            } else {
                                GameController.countryUrls[index - 1] = null;
                            }
                        }
                    }
                }
                catch (Exception ex) {}
                // Returns whether reading succeeded or not; started is already true, so the next
                // tick begins step 0.
                return;
            }
            // One loading step per tick so the progress bar can be drawn in between
            if (stepIndex < stepCount) {
                switch (stepIndex) {
                    case 0: {
                        ResourceLoader.restore();
                        break;
                    }
                    case 1: {
                        try {
                            // Three fonts are built for the game and three more for MenuList; each
                            // Font2 pairs a loaded image and font data with a system monospace
                            // Font and two int arguments.
                            fonts = new Font2[3];
                            final Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                            final Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                            final Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                            final Image image = Platform.loadImage(2097152);
                            final Image image2 = Platform.loadImage(1966080);
                            final Image image3 = Platform.loadImage(1835008);
                            fonts[0] = new Font2(image, Platform.loadFontData(2162688), smallFont, 0, -1);
                            fonts[1] = new Font2(image2, Platform.loadFontData(2031616), boldFont, 16777215, 0);
                            fonts[2] = new Font2(image3, Platform.loadFontData(1900544), largeFont, 16776960, 0);
                            final Image menuImage = Platform.loadImage(589824);
                            final Image menuImage2 = Platform.loadImage(458752);
                            final Image menuImage3 = Platform.loadImage(327680);
                            final Font2 menuFont = new Font2(menuImage, Platform.loadFontData(655360), smallFont, 0, -1);
                            final Font2 menuBoldFont = new Font2(menuImage2, Platform.loadFontData(524288), boldFont, 16777215, 0);
                            MenuList.setDefaultFonts(new Font2(menuImage3, Platform.loadFontData(393216), largeFont, 16776960, 0), menuFont, menuBoldFont);
                            Platform.registerFont(menuBoldFont);
                            Platform.registerFont(fonts[1]);
                        }
                        catch (IOException ex) {}
                        break;
                    }
                    case 2: {
                        // Slots 0 and 1 are built from three-frame sequences and become the
                        // MenuList left and right arrows; slots 2 and 3 become its up and down
                        // arrows.
                        arrowSprites = new AnimatedSprite[4];
                        final short[][] leftFrames = ResourceLoader.loadFrames(new int[] { 2949178, 2949180, 2949179 }, false);
                        final short[][] rightFrames = ResourceLoader.loadFrames(new int[] { 2949181, 2949183, 2949182 }, false);
                        arrowSprites[0] = new AnimatedSprite(leftFrames, true);
                        arrowSprites[1] = new AnimatedSprite(rightFrames, true);
                        MenuList.defaultLeftArrow = arrowSprites[0];
                        MenuList.defaultRightArrow = arrowSprites[1];
                        arrowSprites[2] = new AnimatedSprite(ResourceLoader.load(new int[] { 2949184, 3014656 }), true);
                        arrowSprites[3] = new AnimatedSprite(ResourceLoader.load(new int[] { 3014657, 3014658 }), true);
                        MenuList.defaultUpArrow = arrowSprites[2];
                        MenuList.defaultDownArrow = arrowSprites[3];
                        break;
                    }
                    case 3: {
                        // Uses fonts and arrowSprites, so it must come after steps 1 and 2.
                        gameController = new GameController(this, fonts, arrowSprites);
                        break;
                    }
                    case 4: {
                        hud = new Hud(this);
                        break;
                    }
                    case 5: {
                        // Wires the controller and the Hud to each other, which needs both from
                        // steps 3 and 4; the menu Stage is driven by the controller, and the
                        // options Stage in step 6 by the Hud.
                        gameController.setListener(hud);
                        hud.setDisplay(gameController);
                        menuScreen = new Stage(1245184, gameController);
                        break;
                    }
                    case 6: {
                        optionsScreen = new Stage(1179648, hud);
                        break;
                    }
                    case 7: {
                        gameController.loadBackgrounds();
                        break;
                    }
                    case 8: {
                        loadScripts();
                        break;
                    }
                    case 9: {
                        // Drains the ResourceLoader queue in one step; getCount() is re-read on
                        // each pass of the loop.
                        for (int j = 0; j < ResourceLoader.getCount(); ++j) {
                            ResourceLoader.loadNext();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Advances after every case, default included, so paint's stepIndex*95/stepCount
                // climbs by 9 or 10 per step: 9, 19, 28 and so on.
                stepIndex++;
                return;
            }
            // Loading is done: started goes false so paint and input take the screen path, and the
            // menu Stage becomes the target picked up on the next tick.
            loaded = true;
            started = false;
            nextScreen = menuScreen;
            startGame();
            return;
        }
        // activeScreen is assigned only here, so a switch requested through switchScreen takes
        // effect at the start of the next tick and paint and input keep the old screen until then.
        if (nextScreen != activeScreen) {
            activeScreen = nextScreen;
        }
        if (activeScreen != null) {
            activeScreen.update(delta);
            // A stageProgress of -1 stops tracking, and paint then draws the screen instead of the
            // progress bar.
            if (stageProgress != -1) {
                stageProgress = activeScreen.getProgress();
            }
        }
    }

    /**
     * Reads the script table resource and registers each record with Platform, loading any
     * referenced image first; the flag makes repeat calls do nothing until changeLanguage clears
     * it.
     */
    private void loadScripts() {
        if (scriptsLoaded) {
            return;
        }
        // Record layout: count byte, then per entry a type byte, two big-endian ints and an action byte
        final byte[] data = Platform.readResource(23068672);
        // data[0] is a signed byte, so a count of 0x80 or more reads negative and the loop
        // registers nothing.
        int count = data[0];
        // Each record is 10 bytes (1 + 4 + 4 + 1), so after k records n is 1 + 10k.
        int n = 1;
        for (; count > 0; count--) {
            final byte triggerType = data[n++];
            // The & 0xff masks stop sign-extended bytes from filling higher bits; bytes 00 00 01
            // 02 give 258.
            final int scriptId = (data[n++] & 0xff) << 24 | (data[n++] & 0xff) << 16 | (data[n++] & 0xff) << 8 | data[n++] & 0xff;
            final int imageId = (data[n++] & 0xff) << 24 | (data[n++] & 0xff) << 16 | (data[n++] & 0xff) << 8 | data[n++] & 0xff;
            final byte actionValue = data[n++];
            // An imageId of -1 skips image loading; otherwise Platform loads the image directly
            // when ResourceLoader returns null for it.
            if (imageId != -1 && ResourceLoader.loadImage(imageId, 0, 65536) == null) {
                Platform.loadImage(imageId);
            }
            Platform.registerScript(triggerType, scriptId, actionValue);
        }
        scriptsLoaded = true;
    }

    /**
     * Picks one of three views: the loading bar while started, the settle bar while stageProgress
     * is not -1, and otherwise the active Stage, painted either as a transition scene or as its
     * normal view.
     */
    public final void paint(final Graphics graphics) {
        if (started) {
            // During loading, this covers 0..95 percent; the remaining 5 comes from
            // stageProgress/20 once a screen is active.
            drawProgressBar(graphics, 0, 0, stepIndex * 95 / stepCount, 0);
            return;
        }
        if (activeScreen != null) {
            if (stageProgress != -1) {
                // A stageProgress of 100 draws a full bar: 95 + 100/20 = 100.
                drawProgressBar(graphics, 0, 0, 95 + stageProgress / 20, 0);
                return;
            }
            final Stage activeScreen = this.activeScreen;
            if (activeScreen.inTransition) {
                // With no selection the from group is -1; the handler receives both node indexes,
                // their groups and the current progress.
                final byte fromGroup = activeScreen.selected != -1 ? activeScreen.nodeGroups[activeScreen.selected] : (byte) -1;
                final byte toGroup = activeScreen.nodeGroups[activeScreen.targetIndex];
                activeScreen.handler.paintScene(graphics, activeScreen.getProgress(), activeScreen.selected, activeScreen.targetIndex, fromGroup, toGroup);
                return;
            }
            // paintBackground runs after paint, and only when the Stage has a menu.
            activeScreen.handler.paint(activeScreen.selected, activeScreen.menu, graphics);
            if (activeScreen.menu != null) {
                activeScreen.handler.paintBackground(activeScreen.selected, graphics, activeScreen.menu);
            }
        }
    }

    /**
     * Input is dropped while loading and while the active Stage is in transition; otherwise the
     * menu gets the key first, then the handler with the current selection and menu.
     */
    public final void keyEvent(final int key, final int type) {
        if (started) {
            return;
        }
        if (activeScreen != null) {
            final Stage activeScreen = this.activeScreen;
            if (!activeScreen.inTransition) {
                if (activeScreen.menu != null) {
                    activeScreen.menu.handleKey(key, type);
                }
                if (activeScreen.handler != null) {
                    activeScreen.handler.keyEvent(activeScreen.selected, activeScreen.menu, key, type);
                }
            }
        }
    }

    /**
     * Routes pointer input the same way keyEvent routes keys.
     */
    public final void pointerEvent(final int x, final int y, final int type) {
        if (started) {
            return;
        }
        if (activeScreen != null) {
            final Stage activeScreen = this.activeScreen;
            if (!activeScreen.inTransition) {
                if (activeScreen.menu != null) {
                    activeScreen.menu.handlePointer(x, y, type);
                }
                if (activeScreen.handler != null) {
                    activeScreen.handler.pointerEvent(activeScreen.selected, activeScreen.menu, x, y, type);
                }
            }
        }
    }

    public final void systemEvent(final int event) {
        // Event 2 (size changed) re-checks orientation; while landscape holds, tick does nothing.
        if (event == 2) {
            landscape = (Platform.getWidth() >= Platform.getHeight());
        }
        if (started) {
            return;
        }
        // The event checks below return after the first match, so one event triggers one action.
        if (activeScreen != null) {
            // Event 1 (shown) restarts the music unless activeState is 95, then resumes through
            // the handler.
            if (event == 1 && GameController.activeState != 95) {
                Platform.playSound(GameController.currentMusic, -1);
            }
            if (event == 1 && activeScreen != null) {
                activeScreen.handler.onResume();
                return;
            }
            if (event == 5 && activeScreen != null) {
                activeScreen.handler.requestBack();
                return;
            }
            // Event 4 suspends both Stages, and only once both exist.
            if (event == 4 && menuScreen != null && optionsScreen != null) {
                menuScreen.onSuspend();
                optionsScreen.onSuspend();
                return;
            }
        }
        else if ((event == 4 || event == 1) && Platform.getWidth() < Platform.getHeight()) {
            landscape = false;
        }
    }

    /**
     * 1 targets the menu Stage and 2 the options Stage; other values leave the target unchanged.
     */
    public final void switchScreen(final int nextScreen) {
        switch (nextScreen) {
            case 1: {
                this.nextScreen = menuScreen;
                return;
            }
            case 2: {
                this.nextScreen = optionsScreen;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * The Stages are reinitialised only after loading, since before that they can still be null;
     * the script table is then reread under the new language.
     */
    public final void changeLanguage(final int language) {
        if (loaded) {
            menuScreen.init();
            optionsScreen.init();
        }
        Platform.setLanguage(language);
        scriptsLoaded = false;
        loadScripts();
    }

    /**
     * The bar is 7/8 of the display width wide and centred; its fill width is (barWidth-4)*percent/100.
     * On a 240-wide display, the bar is 210 wide and 50% fills 103.
     */
    public static void drawProgressBar(final Graphics graphics, final int x, final int y, final int percent, final int mode) {
        final int displayWidth = Platform.getWidth();
        final int displayHeight = Platform.getHeight();
        final int barWidth = displayWidth - displayWidth / 8;
        // Height is a twentieth of the display but at least 7, so 320 high gives 16 and the inner
        // rectangles, barHeight-3 and barHeight-5 tall, stay positive.
        final int barHeight = Math.max(displayHeight / 20, 7);
        // Subtraction binds tighter than the shift, so this centres the bar: (240 - 210) >> 1 =
        // 15.
        final int left = displayWidth - barWidth >> 1;
        final int top = displayHeight - barHeight >> 1;
        final int fillWidth = (barWidth - 4) * percent / 100;
        if (!loaded) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, displayWidth, displayHeight);
        }
        else {
            MenuList.fillGradient(graphics, 0, 0, displayWidth, displayHeight, 16777215, 16777215, 3);
        }
        // Draws the outer frame, then the face inset by 1, then the fill inset by 2.
        graphics.setColor(7540514);
        graphics.fillRect(left, top, barWidth, barHeight);
        graphics.setColor(16777215);
        graphics.fillRect(left + 1, top + 1, barWidth - 2, barHeight - 3);
        graphics.setColor(16529236);
        graphics.fillRect(left + 2, top + 2, fillWidth, barHeight - 5);
    }

    public final void dispose() {
        if (activeScreen != null) {
            activeScreen.init();
        }
    }

}
