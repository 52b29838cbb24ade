import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Base of the MIDlet: owns the full-screen canvas and the game loop, which calls tick with the
 * milliseconds elapsed and then paints. Canvas events are queued and handed to the hooks on the
 * game thread: keyEvent carries keys (type 0 pressed, 1 released, 3 soft-key command),
 * pointerEvent carries pointers (0 pressed, 1 released, 2 dragged) and systemEvent carries
 * system events (1 shown, 2 size changed, 4 hidden, 5 interrupted).
 */
public abstract class AppBase extends MIDlet implements Runnable {
    public static AppBase instance;
    public static AppBase midlet;
    public static boolean menuActive;
    /**
     * Created once and kept across pause and resume, so the canvas and its queued events outlive a
     * suspended MIDlet.
     */
    static Surface surface;
    public boolean quitRequested;
    private Thread thread;
    private long lastTime;

    protected AppBase() {
        instance = midlet = this;
    }

    public abstract void tick(int delta);

    public abstract void paint(Graphics graphics);

    public abstract void keyEvent(int key, int type);

    public abstract void pointerEvent(int x, int y, int type);

    public abstract void systemEvent(int event);

    protected void startApp() {
        // startApp runs again after every pauseApp, so the canvas and the game thread are created
        // on the first call only.
        if (surface == null) {
            surface = new Surface();
            surface.setFullScreenMode(true);
        }
        Display.getDisplay(this).setCurrent(surface);
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    protected void pauseApp() {
        // Queued like a canvas event rather than passed to systemEvent here, so the game sees the
        // interruption on its own thread.
        surface.post(2, 5, 0, 0);
    }

    public void destroyApp(final boolean unconditional) {
        // The loop ends after the frame in progress; it then stops the sound and calls
        // notifyDestroyed again.
        quitRequested = true;
        notifyDestroyed();
    }

    public void run() {
        lastTime = System.currentTimeMillis();
        while (!quitRequested) {
            // Taken before dispatch and tick, so a tick gets the time from one frame start to the
            // next, the 30 ms sleep included.
            final long now = System.currentTimeMillis();
            surface.dispatch();
            if (Platform.active) {
                // Cleared only after dispatch, so events queued while the menu ran are still
                // filtered in this frame.
                menuActive = false;
                tick((int) (now - lastTime));
                surface.repaint();
                // Waits for the paint to finish, so paint never overlaps the next dispatch or
                // tick.
                surface.serviceRepaints();
            }
            // Advanced on inactive frames too, so the time spent inactive is not handed to the
            // first tick afterwards.
            lastTime = now;
            try {
                Thread.sleep(30);
            }
            catch (InterruptedException ex) {}
        }
        Platform.stopSound();
        notifyDestroyed();
    }

    /** Restarts the frame clock, so that the next tick does not count the time spent loading. */
    public void startGame() {
        lastTime = System.currentTimeMillis();
        System.gc();
    }

    public void onPanelHidden() {
        startGame();
    }

    public static void openUrl(final String url) {
        try {
            instance.platformRequest(url);
        }
        catch (Exception ex) {}
    }

    public static void showDisplayable(final Displayable displayable) {
        Display.getDisplay(instance).setCurrent(displayable);
    }

    /** The full-screen canvas; it queues its events for the game thread. */
    static final class Surface extends Canvas {
        /**
         * Filled from the canvas callbacks and drained on the game thread; Vector's own locking
         * covers each add and remove.
         */
        private final Vector events = new Vector();
        final Vector held = new Vector();

        void post(final int kind, final int a, final int b, final int type) {
            events.addElement(new int[] { kind, a, b, type });
        }

        void dispatch() {
            while (!events.isEmpty()) {
                // Removed before the hook runs, so events a hook posts are handled later in the
                // same pass.
                final int[] e = (int[]) events.elementAt(0);
                events.removeElementAt(0);
                if (e[0] == 0) {
                    instance.keyEvent(e[1], e[3]);
                }
                else if (e[0] == 1) {
                    instance.pointerEvent(e[1], e[2], e[3]);
                }
                else if (!menuActive || (e[1] != 1 && e[1] != 4)) {
                    // While the SMS menu runs, its native form hides and shows the canvas: that
                    // is no suspend or resume of the game.
                    instance.systemEvent(e[1]);
                }
            }
        }

        /** Releases the keys still held, so that no key carries over into the next screen. */
        void release() {
            for (int i = 0; i < held.size(); i++) {
                // Queued as type 1 releases for the next dispatch; held is emptied so the real
                // key-up later posts nothing.
                post(0, ((Integer) held.elementAt(i)).intValue(), 0, 1);
            }
            held.removeAllElements();
        }

        protected void paint(final Graphics g) {
            instance.paint(g);
            Platform.paintSoftKeys(g);
        }

        protected void keyPressed(final int keyCode) {
            final int command = Platform.commandFor(keyCode);
            // Integer.MIN_VALUE means no command. Soft keys never enter held, so they get no
            // release event.
            if (command != Integer.MIN_VALUE) {
                post(0, command, 0, 3);
                return;
            }
            held.addElement(new Integer(keyCode));
            post(0, keyCode, 0, 0);
        }

        protected void keyReleased(final int keyCode) {
            // Only keys still in held post a release, so a key already freed by release() does not
            // post a second one.
            if (held.removeElement(new Integer(keyCode))) {
                post(0, keyCode, 0, 1);
            }
        }

        protected void pointerPressed(final int x, final int y) {
            final int command = Platform.commandAt(x, y);
            // Only the press becomes a command; its release and drags still reach pointerEvent.
            if (command != Integer.MIN_VALUE) {
                post(0, command, 0, 3);
                return;
            }
            post(1, x, y, 0);
        }

        protected void pointerReleased(final int x, final int y) {
            post(1, x, y, 1);
        }

        protected void pointerDragged(final int x, final int y) {
            post(1, x, y, 2);
        }

        protected void showNotify() {
            post(2, 1, 0, 0);
        }

        protected void hideNotify() {
            post(2, 4, 0, 0);
        }

        protected void sizeChanged(final int w, final int h) {
            post(2, 2, 0, 0);
        }
    }
}
