import org.microemu.app.Headless;

/** Starts MicroEmulator headless once, so that tests can use the MIDP classes (images, fonts, records). */
final class Emulator {
    static {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[0]);
    }

    static void start() {
    }
}
