import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Static services of the game: screen and soft keys, key mapping, texts by id, settings,
 * languages, sound, record stores and resources by id.
 *
 * Texts and resources are two id spaces. Texts come from /text/&lt;language&gt;.txt (one
 * "id=text" line each), settings from /settings.txt ("n=value" for getSetting, "x&lt;n&gt;=value"
 * for getExtraText), and resources
 * from /res/&lt;id&gt;.png (images), /res/&lt;id&gt;.bin (bytes) and /res/&lt;id&gt;.mid (sounds).
 */
public final class Platform {
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    private static Platform instance;
    static boolean active = true;
    private static int width = 240;
    private static int height = 320;
    private static Hashtable settings;
    private static String[][] languages;
    private static String[] languageCodes;
    private static int languageIndex;
    private static Hashtable texts;
    private static final Hashtable textEntries = new Hashtable();
    private static final Hashtable images = new Hashtable();
    private static final Hashtable commandLabels = new Hashtable();
    private static final Hashtable commandTypes = new Hashtable();
    private static final Hashtable scripts = new Hashtable();
    private static final Vector softKeys = new Vector();
    private static Font2 font;
    private static Navigator navigator;
    private static int soundLevel = 3;
    private static Player music;
    private static Player effect;
    private int mode;

    private Platform() {
    }

    public static Platform getInstance() {
        if (instance == null) {
            instance = new Platform();
        }
        return instance;
    }

    public void setMode(final int mode) {
        this.mode = mode;
    }

    // ------------------------------------------------------------------ screen and keys

    public static int getWidth() {
        // The last size read is kept, so 240 by 320 is reported only until a surface exists.
        if (AppBase.surface != null) {
            width = AppBase.surface.getWidth();
        }
        return width;
    }

    public static int getHeight() {
        if (AppBase.surface != null) {
            height = AppBase.surface.getHeight();
        }
        return height;
    }

    public static int getSoftKeyHeight() {
        // Font height plus 4 pixels of padding, with 16 used before a font is registered; a
        // 12-pixel font gives a 16-pixel bar.
        return (font != null ? font.getHeight() : 16) + 4;
    }

    /** Maps a device key to the character code of its keypad key: up '2', left '4', fire '5', right '6', down '8'. */
    public static int getKeyAction(final int keyCode) {
        // Digits '0' to '9', '#' and '*' keep their own character codes, so number keys are never
        // turned into game actions.
        if ((keyCode >= 48 && keyCode <= 57) || keyCode == 35 || keyCode == 42) {
            return keyCode;
        }
        int action = 0;
        // getGameAction throws IllegalArgumentException for a code that is not a key, and such
        // keys map to 0.
        try {
            if (AppBase.surface != null) {
                action = AppBase.surface.getGameAction(keyCode);
            }
        }
        catch (IllegalArgumentException ex) {}
        switch (action) {
            case Canvas.UP:
                return 50;
            case Canvas.LEFT:
                return 52;
            case Canvas.FIRE:
                return 53;
            case Canvas.RIGHT:
                return 54;
            case Canvas.DOWN:
                return 56;
            default:
                return 0;
        }
    }

    /** Defines a soft-key command: the text id of its label and its type (0 positive, 2 back). */
    public static void showDialog(final int command, final int labelTextId, final int type) {
        // Defining the same command again replaces its label and type.
        commandLabels.put(new Integer(command), new Integer(labelTextId));
        commandTypes.put(new Integer(command), new Integer(type));
    }

    /** The type of a command: 0 positive, 2 back; 0 when it is not defined. */
    public static int getAction(final int command) {
        final Integer type = (Integer) commandTypes.get(new Integer(command));
        return type != null ? type.intValue() : 0;
    }

    /** Forgets the commands of the screen before, and any key still held. */
    public static void clearInput() {
        softKeys.removeAllElements();
        if (AppBase.surface != null) {
            AppBase.surface.release();
        }
    }

    /** Registers a soft-key command for the current screen. */
    public static void sendEvent(final int command, final int slot) {
        final Integer c = new Integer(command);
        // Each command is kept once, and the order of registration decides which soft key shows
        // it.
        if (!softKeys.contains(c)) {
            softKeys.addElement(c);
        }
    }

    /** Lets go of a key that was handled, so that it is not reported as held any more. */
    public static void releaseKey(final int keyCode) {
        if (AppBase.surface != null) {
            AppBase.surface.held.removeElement(new Integer(keyCode));
        }
    }

    /** Forgets the command labels and types that showDialog defined. */
    public static void clearStore() {
        commandLabels.clear();
        commandTypes.clear();
    }

    /**
     * The command on a soft key: a back command (type 2) on the right one, the first other
     * command on the left one and a second other command on the right one.
     */
    static int commandFor(final int keyCode) {
        // Any other key code gives slot -1, so the loop does not run and no command is returned.
        final int slot = keyCode == SOFT_LEFT ? 0 : keyCode == SOFT_RIGHT ? 1 : -1;
        int positive = 0;
        // Integer.MIN_VALUE stands for no command, both here and in the return value.
        int second = Integer.MIN_VALUE;
        for (int i = 0; i < softKeys.size() && slot >= 0; i++) {
            final int command = ((Integer) softKeys.elementAt(i)).intValue();
            // The first back command takes the right key wherever it sits in the list, so [A, B,
            // back] puts A left and back right.
            if (getAction(command) == 2) {
                if (slot == 1) {
                    return command;
                }
            }
            else if (positive++ == 0) {
                if (slot == 0) {
                    return command;
                }
            }
            else if (second == Integer.MIN_VALUE) {
                // This second command reaches the right key only when no back command is
                // registered, so [A, B] puts A left and B right.
                second = command;
            }
        }
        return slot == 1 ? second : Integer.MIN_VALUE;
    }

    static int commandAt(final int x, final int y) {
        // Taps above the bar give no command, and the bar is split at half the width into the left
        // and right keys.
        if (y < getHeight() - getSoftKeyHeight()) {
            return Integer.MIN_VALUE;
        }
        return commandFor(x < getWidth() / 2 ? SOFT_LEFT : SOFT_RIGHT);
    }

    private static int labelOf(final int command) {
        final Integer label = (Integer) commandLabels.get(new Integer(command));
        return label != null ? label.intValue() : -1;
    }

    /** Draws the labels of the registered soft-key commands in the bar at the bottom. */
    static void paintSoftKeys(final Graphics g) {
        if (font == null) {
            return;
        }
        // Labels sit 2 pixels above the bottom edge, and 2 pixels in from either side.
        final int y = getHeight() - 2;
        for (int i = 0; i < 2; i++) {
            final int command = commandFor(i == 0 ? SOFT_LEFT : SOFT_RIGHT);
            // A command registered without showDialog still works by key but draws no label.
            final int label = command != Integer.MIN_VALUE ? labelOf(command) : -1;
            if (label != -1) {
                if (i == 0) {
                    font.drawString(g, getText(label), 2, y, Graphics.BOTTOM | Graphics.LEFT);
                }
                else {
                    font.drawString(g, getText(label), getWidth() - 2, y, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }
    }

    /** The font of the soft-key labels: the first one registered. */
    public static void registerFont(final Font2 f) {
        // Later fonts are ignored, so the bar's height and look stay fixed once set.
        if (font == null) {
            font = f;
        }
    }

    /** Stops ticking while a native screen is shown, and shows the game again when it resumes. */
    public static void setActive(final boolean on) {
        active = on;
        if (on && AppBase.surface != null) {
            // Brings the game surface back in front of a native screen.
            Display.getDisplay(AppBase.instance).setCurrent(AppBase.surface);
        }
    }

    /** Paints the current screen at once, before a call that blocks. */
    public static void prepareSend() {
        if (AppBase.surface != null) {
            AppBase.surface.repaint();
            // serviceRepaints blocks until the paint has run, so the screen is current before the
            // blocking call.
            AppBase.surface.serviceRepaints();
        }
    }

    public static Navigator getNavigator() {
        if (navigator == null) {
            navigator = new Navigator();
        }
        return navigator;
    }

    /** Keeps one row of the script table: its script id and action by trigger. */
    public static void registerScript(final byte trigger, final int scriptId, final byte action) {
        // A later row with the same trigger replaces the earlier one.
        scripts.put(new Integer(trigger), new int[] { scriptId, action });
    }

    // ------------------------------------------------------------------ texts and settings

    /** The lines of a text resource that are not blank, without their line ends. */
    private static Vector readLines(final String path) {
        final Vector lines = new Vector();
        final byte[] data = readStream(Platform.class.getResourceAsStream(path));
        String all = "";
        try {
            // A missing resource or a failed decode leaves the text empty, which gives no lines.
            all = data != null ? new String(data, "UTF-8") : "";
        }
        catch (IOException ex) {}
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            // A trailing '\r' is dropped so CRLF files read the same as LF files; nothing else is
            // trimmed.
            final String line = all.substring(start, end > start && all.charAt(end - 1) == '\r' ? end - 1 : end);
            if (line.trim().length() > 0) {
                lines.addElement(line);
            }
            start = end + 1;
        }
        return lines;
    }

    /** The "key=value" lines of a text resource; lines that start with # are comments. */
    private static Hashtable readTable(final String path) {
        final Hashtable table = new Hashtable();
        final Vector lines = readLines(path);
        for (int i = 0; i < lines.size(); i++) {
            final String line = (String) lines.elementAt(i);
            final int eq = line.indexOf('=');
            // The key must be at least one character and is trimmed; the value keeps its spaces.
            if (eq > 0 && !line.startsWith("#")) {
                table.put(line.substring(0, eq).trim(), line.substring(eq + 1));
            }
        }
        return table;
    }

    private static String getSetting(final int n, final char kind) {
        if (settings == null) {
            settings = readTable("/settings.txt");
        }
        // Kind 0 looks up "5" for n 5, and kind 'x' looks up "x5".
        return (String) settings.get(kind == 0 ? Integer.toString(n) : kind + Integer.toString(n));
    }

    /** A build setting by number, or null when the build does not set it. */
    public static String getSetting(final int n) {
        return getSetting(n, (char) 0);
    }

    public static String getExtraText(final int n) {
        final String s = getSetting(n, 'x');
        return s != null ? s : "";
    }

    /** The languages, each as { display name, prompt shown in that language }. */
    public static String[][] getLanguages() {
        if (languages == null) {
            final Vector lines = readLines("/text/languages.txt");
            languages = new String[lines.size()][];
            languageCodes = new String[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                final String line = (String) lines.elementAt(i);
                // Each line is "code;name;prompt"; only the first two ';' split it, so the prompt
                // may hold more.
                final int a = line.indexOf(';');
                final int b = line.indexOf(';', a + 1);
                languageCodes[i] = line.substring(0, a);
                languages[i] = new String[] { line.substring(a + 1, b), line.substring(b + 1) };
            }
        }
        return languages;
    }

    public static int getLanguageIndex() {
        return languageIndex;
    }

    /** Switches to a language; its texts are read when first asked for. */
    public static void setLanguage(final int language) {
        if (language >= 0 && language < getLanguages().length) {
            languageIndex = language;
            // The texts are read again on the next getText, from the new language's file.
            texts = null;
        }
    }

    /** The text by id in the current language; "" when there is none. */
    public static String getText(final int id) {
        // Run-time entries win over file texts in every language.
        final String entry = (String) textEntries.get(new Integer(id));
        if (entry != null) {
            return entry;
        }
        if (texts == null) {
            // Fills languageCodes, which the file name below depends on.
            getLanguages();
            texts = readTable("/text/" + languageCodes[languageIndex] + ".txt");
        }
        final String s = (String) texts.get(Integer.toString(id));
        return s != null ? s : "";
    }

    /** Keeps a text made at run time under a small id, so that getText returns it. */
    public static void setTextEntry(final int id, final String s) {
        textEntries.put(new Integer(id), s);
    }

    /** Puts args[i] in place of each "{i}" in the pattern. */
    public static String format(final String pattern, final String[] args) {
        final StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < pattern.length()) {
            final char c = pattern.charAt(i);
            final int close = pattern.indexOf('}', i);
            // At least one character is needed between the braces, so "{}" is copied as it stands.
            if (c == '{' && close > i + 1) {
                try {
                    final int n = Integer.parseInt(pattern.substring(i + 1, close));
                    // A non-number or an index beyond args leaves the placeholder as it is: "{0}
                    // of {2}" with { "a", "b" } gives "a of {2}".
                    if (n < args.length) {
                        sb.append(args[n]);
                        i = close + 1;
                        continue;
                    }
                }
                catch (NumberFormatException ex) {}
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ sound

    public static int getSoundLevel() {
        return soundLevel;
    }

    public static void setSoundLevel(final int level) {
        soundLevel = level;
        // Level 0 also silences what is already playing; the other levels only allow new sounds
        // and set no volume here.
        if (level == 0) {
            stopSound();
        }
    }

    /** Plays sound id; loops -1 is music, which runs until stopped. Ids with no sound do nothing. */
    public static void playSound(final int id, final int loops) {
        // When muted, the resource is not even opened.
        if (soundLevel == 0) {
            return;
        }
        final InputStream in = Platform.class.getResourceAsStream("/res/" + id + ".mid");
        if (in == null) {
            return;
        }
        try {
            final Player player = Manager.createPlayer(in, "audio/midi");
            player.setLoopCount(loops);
            // Only one music and one effect play at a time; a new one closes the one before.
            if (loops == -1) {
                stopMusic();
                music = player;
            }
            else {
                if (effect != null) {
                    effect.close();
                }
                effect = player;
            }
            player.start();
        }
        catch (Exception ex) {}
    }

    public static void stopMusic() {
        if (music != null) {
            music.close();
            music = null;
        }
    }

    public static void stopSound() {
        stopMusic();
        if (effect != null) {
            effect.close();
            effect = null;
        }
    }

    // ------------------------------------------------------------------ records

    /** The record saved under name, or null. */
    public static byte[] loadRecord(final String name) {
        try {
            final RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // Only record 1 is used, and a store with no records gives null.
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            }
            finally {
                // Closed even when reading fails, so the store is not left open.
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {
            return null;
        }
    }

    /** Saves the record under name; null data deletes it. */
    public static void saveRecord(final String name, final byte[] data, final int mode) {
        try {
            if (data == null) {
                RecordStore.deleteRecordStore(name);
                return;
            }
            final RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // The first save adds record 1 and later saves overwrite it.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                }
                else {
                    store.setRecord(1, data, 0, data.length);
                }
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {}
    }

    // ------------------------------------------------------------------ resources

    /** All the bytes of a stream, or null when there is none. */
    static byte[] readStream(final InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch (IOException ex) {
            return null;
        }
    }

    /** The image of resource id, loaded once; null when none ships. */
    public static Image loadImage(final int id) {
        final Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        // A missing image is not cached, so each call for it reads the resource again.
        if (image == null) {
            final byte[] data = readResource(id, ".png");
            if (data != null) {
                image = Image.createImage(data, 0, data.length);
                images.put(key, image);
            }
        }
        return image;
    }

    private static byte[] readResource(final int id, final String kind) {
        return readStream(Platform.class.getResourceAsStream("/res/" + id + kind));
    }

    public static byte[] readResource(final int id) {
        return readResource(id, ".bin");
    }

    public static byte[] loadFontData(final int id) {
        // Font data shares the ".bin" id space with readResource and loadData.
        return readResource(id, ".bin");
    }

    public static DataInputStream loadData(final int id) {
        final byte[] data = readResource(id, ".bin");
        return data != null ? new DataInputStream(new ByteArrayInputStream(data)) : null;
    }
}
