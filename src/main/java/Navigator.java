/*
 * Runs a sequence of three one-item message screens driven by app settings: screen 0 shows
 * remaining launches, screen 1 a delay text, and screen 2 may offer a link. The constructor reads
 * the settings and counts launches in a record store, buildScreens creates the MenuLists lazily,
 * and updateNavigation advances the current screen each call and reacts to the action it reports
 * by changing screen, returning 4 to the caller, opening the link or closing the app.
 * handleCommand lets outside commands jump between screens; everything stays inert when setting 10
 * is absent.
 */
import javax.microedition.lcdui.Image;

public final class Navigator implements Runnable {
    MenuList currentScreen;
    private MenuList[] screens;
    private String linkUrl;
    int screenIndex;
    int retryCount;
    /**
     * Setting 11 is in seconds; 0 when absent, which selects the other text on screen 1.
     */
    int delayMillis;
    boolean pendingExit;
    /**
     * Kept as one byte in record pc and incremented on every construction while a nonzero limit is
     * set.
     */
    private int launchCount;
    private int launchLimit;
    private boolean hasLink;
    boolean enabled;
    /**
     * Once set, updateNavigation closes the app, and every later call returns 0 straight away.
     */
    boolean finished;

    public Navigator() {
        linkUrl = Platform.getSetting(10);
        enabled = (linkUrl != null);
        // A missing setting 10 leaves enabled false, while the value nolink keeps it enabled but
        // drops the link action.
        hasLink = !"nolink".equals(linkUrl);
        final String string;
        if ((string = Platform.getSetting(11)) != null) {
            delayMillis = Integer.parseInt(string) * 1000;
        }
        final String string2;
        if ((string2 = Platform.getSetting(12)) != null) {
            launchLimit = Integer.parseInt(string2);
            // A limit of 0 skips counting, leaving launchCount at 0.
            if (launchLimit != 0) {
                byte[] b;
                if ((b = Platform.loadRecord("pc")) != null) {
                    launchCount = b[0];
                }
                else {
                    b = new byte[1];
                }
                launchCount++;
                b[0] = (byte)launchCount;
                Platform.saveRecord("pc", b, 1);
            }
        }
    }

    /**
     * Returns false only when disabled, and any other command, known or not, counts as handled;
     * codes 2 to 7 set the screen index or the exit flag, and code 2 also clears the platform
     * store.
     */
    public final boolean handleCommand(final int n) {
        if (!enabled) {
            return false;
        }
        if (n == 2) {
            Platform.clearStore();
            screenIndex = 0;
        }
        else if (n == 4) {
            screenIndex = 2;
        }
        else if (n == 3) {
            retryCount = 0;
            screenIndex = 1;
        }
        else if (n == 5) {
            pendingExit = false;
            screenIndex = 2;
        }
        else if (n == 6) {
            pendingExit = false;
        }
        else if (n == 7) {
            pendingExit = true;
        }
        return true;
    }

    /**
     * Returns 2 when disabled, 0 while nothing is decided and 4 when the caller should move on; a
     * nonzero return also drops the built screens so the next call rebuilds them.
     */
    public final int updateNavigation(final int n) {
        if (!enabled) {
            return 2;
        }
        if (finished) {
            return 0;
        }
        int n2 = 0;
        if (screens == null) {
            buildScreens();
        }
        // The first call after a screen change only calls update on the new screen; animation
        // results are read from later calls.
        if (currentScreen != null && currentScreen == screens[screenIndex]) {
            final int[] updateAnimation;
            if ((updateAnimation = currentScreen.updateAnimation(n)) != null) {
                // Action 1 on screen 0 past the limit, for example limit 3 and count 4, jumps to
                // screen 2 instead of leaving; on screen 1 it sets pendingExit before leaving.
                if (updateAnimation[1] == 1) {
                    if (screenIndex == 0 && launchCount > launchLimit) {
                        screenIndex = 2;
                    }
                    else {
                        if (screenIndex == 1) {
                            pendingExit = true;
                        }
                        n2 = 4;
                    }
                }
                else if (updateAnimation[1] == 24) {
                    AppBase.openUrl(linkUrl);
                    finished = true;
                }
                else if (updateAnimation[1] == 13) {
                    n2 = 4;
                }
                else if (updateAnimation[1] == 6) {
                    finished = true;
                }
            }
        }
        else {
            (currentScreen = screens[screenIndex]).update();
        }
        if (n2 != 0) {
            Platform.clearInput();
            currentScreen = null;
            screens = null;
        }
        // Later calls return at the finished check above, so destroyApp is attempted once.
        if (finished) {
            try {
                AppBase.midlet.destroyApp(false);
            }
            catch (Exception ex) {}
        }
        return n2;
    }

    public final void run() {
    }

    public final void buildScreens() {
        String s = Platform.getText(1179655);
        if (launchLimit > 0) {
            if (launchCount > launchLimit) {
                s = Platform.getText(1179657);
            }
            else {
                // Remaining launches are launchLimit - launchCount + 1, so a limit of 5 on the
                // third launch shows 3.
                s = s + "\\n\\n" + Platform.format(Platform.getText(1179656), new String[] { "" + (launchLimit - launchCount + 1) });
            }
        }
        String s2;
        if (hasLink) {
            Platform.showDialog(24, 458784, 0);
            s2 = Platform.getText(1179666) + Platform.getExtraText(2);
        }
        else {
            s2 = Platform.getText(1179666) + "\\n\\n" + Platform.getText(1179658);
        }
        Platform.showDialog(13, 458776, 2);
        screens = new MenuList[3];
        final String title = Platform.getText(524294);
        screens[0] = new MenuList();
        screens[0].init(1, 1, 0);
        screens[0].setTitle(title, (Image) null, 1);
        screens[0].setItemImages(0, 1, s, (Image[]) null, 0);
        screens[0].scrollDirection[0] = 1;
        screens[0].layout(Platform.getWidth(), Platform.getHeight(), false);
        String s3;
        if (delayMillis == 0) {
            s3 = Platform.getText(1179661);
        }
        else {
            s3 = Platform.format(Platform.getText(1179660), new String[] { Platform.getSetting(11) });
        }
        screens[1] = new MenuList();
        screens[1].init(1, 1, 0);
        screens[1].setTitle(title, (Image) null, 1);
        screens[1].setItemImages(0, 1, s3, (Image[]) null, 0);
        screens[1].scrollDirection[0] = 1;
        screens[1].layout(Platform.getWidth(), Platform.getHeight(), false);
        screens[2] = new MenuList();
        screens[2].init(1, 2, 0);
        screens[2].setTitle(Platform.getText(1179659), (Image) null, 1);
        screens[2].setItemImages(1, 1, s2, (Image[]) null, 0);
        // Screen 2's first action is 24, which opens the link, only when there is one; its second
        // is 6, which finishes, past the limit, or 13, which returns 4, otherwise.
        if (hasLink) {
            screens[2].scrollDirection[0] = 24;
        }
        if (launchCount > launchLimit) {
            screens[2].scrollDirection[1] = 6;
        }
        else {
            screens[2].scrollDirection[1] = 13;
        }
        screens[2].layout(Platform.getWidth(), Platform.getHeight(), false);
    }

    public final String getHelpText() {
        if (!enabled) {
            return null;
        }
        return Platform.getText(524305);
    }

    public final int getMenuType() {
        if (enabled) {
            return 4;
        }
        return 2;
    }
}
