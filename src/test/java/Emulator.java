import org.microemu.app.Headless;

/** Starts MicroEmulator headless once, so that tests can use the MIDP classes (images, fonts, records). */
final class Emulator {
    static {
        // Set before the emulator starts, because AWT reads the headless property once, when it
        // first loads.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[0]);
    }

    /**
     * Empty on purpose: calling it loads the class, and the static block then runs only once per
     * JVM, however many test classes call it.
     */
    static void start() {
    }

    /** Starts it and sets the menu fonts and arrows as loading steps 1 and 2 do. */
    static void menus() throws java.io.IOException {
        final Font2 font = new Font2(null, null, javax.microedition.lcdui.Font.getFont(32, 0, 8), 0, -1);
        MenuList.setDefaultFonts(font, font, font);
        MenuList.defaultLeftArrow = new AnimatedSprite(ResourceLoader.loadFrames(new int[] { 2949178, 2949180, 2949179 }, false), true);
        MenuList.defaultRightArrow = new AnimatedSprite(ResourceLoader.loadFrames(new int[] { 2949181, 2949183, 2949182 }, false), true);
        MenuList.defaultUpArrow = new AnimatedSprite(ResourceLoader.load(new int[] { 2949184, 3014656 }), true);
        MenuList.defaultDownArrow = new AnimatedSprite(ResourceLoader.load(new int[] { 3014657, 3014658 }), true);
    }
}
