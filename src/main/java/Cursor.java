import javax.microedition.lcdui.Graphics;

/**
 * Keypad of a text entry cell: the characters each phone key gives in turn (multi-tap), and a
 * grid of keys to touch, painted across the screen below the cell.
 */
public final class Cursor {

    /** Multi-tap characters of the keys 0 to 9. */
    private static final String[] KEY_CHARS = { " 0", ".,?!-@1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

    private static final String TOUCH_TEXT = "1234567890abcdefghijklmnopqrstuvwxyz.-_ ";
    private static final String TOUCH_DIGITS = "1234567890";
    private static final int COLUMNS = 10;

    /** How long a touched key stays lit, in ms. */
    private static final int PRESS_TIME = 200;

    private final Font2 font;
    private final boolean digitsOnly;
    private final String touchKeys;
    private int top;
    private int pressedKey = -1;
    private int pressTimer;

    /**
     * @param font the font of the keys
     * @param mode the entry mode: 0 and 1 text, 2 (phone number) and 3 digits only
     */
    public Cursor(Font2 font, int mode) {
        this.font = font;
        digitsOnly = mode == 2 || mode == 3;
        touchKeys = digitsOnly ? TOUCH_DIGITS : TOUCH_TEXT;
    }

    public final void setPosition(int y) {
        top = y;
    }

    public final void update(int deltaTime) {
        pressTimer -= deltaTime;
    }

    public final int getHeight() {
        // Rows are rounded up: the 40 text keys take 4 rows, and the 10 digits take 1 row.
        return (touchKeys.length() + COLUMNS - 1) / COLUMNS * getKeyHeight();
    }

    public final void paint(Graphics g) {
        // Integer division: on a 176-pixel screen the keys are 17 wide, and 6 pixels on the right
        // stay unpainted.
        final int keyWidth = Platform.getWidth() / COLUMNS;
        final int keyHeight = getKeyHeight();
        for (int i = 0; i < touchKeys.length(); i++) {
            final int x = i % COLUMNS * keyWidth;
            final int y = top + i / COLUMNS * keyHeight;
            // pressTimer keeps falling below zero; only a positive value lights the key.
            g.setColor(i == pressedKey && pressTimer > 0 ? 0xFF8A00 : 0xE0E0E0);
            g.fillRect(x, y, keyWidth, keyHeight);
            g.setColor(0x808080);
            g.drawRect(x, y, keyWidth - 1, keyHeight - 1);
            font.drawChar(g, touchKeys.charAt(i), x + (keyWidth >> 1), y + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Returns the characters key gives in turn, or null when it is no character key. */
    public final char[] handleKey(int key, int action) {
        // key is a character code, '0' to '9'. action is not read.
        if (key < '0' || key > '9') {
            return null;
        }
        if (digitsOnly) {
            return new char[] { (char) key };
        }
        return KEY_CHARS[key - '0'].toCharArray();
    }

    /** Returns the character of the touched key, or null when no key was touched. */
    public final char[] handlePointer(int x, int y, int type) {
        final int column = x / (Platform.getWidth() / COLUMNS);
        final int key = (y - top) / getKeyHeight() * COLUMNS + column;
        // y < top is tested on its own because the division truncates toward zero, which would put
        // points just above the grid in row 0. Columns 10 and up come from x past the last key.
        if (type != 0 || y < top || column >= COLUMNS || key >= touchKeys.length()) {
            return null;
        }
        pressedKey = key;
        pressTimer = PRESS_TIME;
        // Touch gives one character per press; there is no multi-tap.
        return new char[] { touchKeys.charAt(key) };
    }

    private int getKeyHeight() {
        return font.getHeight() + 4;
    }
}
