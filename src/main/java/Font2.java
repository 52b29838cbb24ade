import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font drawn from a glyph sheet, with a system font (in a colour, with an optional outline)
 * for the characters the sheet lacks.
 *
 * Glyph data, big-endian: u8 height, u8 baseline, u8 spacing, u16 count, then count glyphs of
 * {u16 char, u16 x, u16 y, u8 width}; a glyph is the width x height cell at (x, y) of the sheet.
 */
public final class Font2 {

    private final Image sheet;
    private final Font font;
    private final int color;
    private final int outlineColor;

    private int height;
    private int baseline;
    private int spacing;
    /**
     * Empty rather than null, so findGlyph and the width loops work without glyph data.
     */
    private char[] glyphChars = new char[0];
    private short[] glyphX;
    private short[] glyphY;
    private byte[] glyphWidths;

    /**
     * @param sheet the glyph sheet, or null
     * @param data the glyph data, or null for the system font alone
     * @param font the system font
     * @param color the text colour
     * @param outlineColor the outline colour, -1 for none
     */
    public Font2(Image sheet, byte[] data, Font font, int color, int outlineColor) throws IOException {
        this.sheet = sheet;
        this.font = font;
        this.color = color;
        this.outlineColor = outlineColor;
        // Glyph data is used only with a sheet; otherwise every character comes from the system
        // font.
        if (sheet != null && data != null && data.length > 0) {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            height = in.readUnsignedByte();
            baseline = in.readUnsignedByte();
            spacing = in.readUnsignedByte();
            final int count = in.readUnsignedShort();
            glyphChars = new char[count];
            glyphX = new short[count];
            glyphY = new short[count];
            glyphWidths = new byte[count];
            for (int i = 0; i < count; i++) {
                glyphChars[i] = in.readChar();
                glyphX[i] = in.readShort();
                glyphY[i] = in.readShort();
                // Widths are stored as bytes and read back with & 0xFF, giving 0..255.
                glyphWidths[i] = in.readByte();
            }
        } else {
            // The outline takes one pixel on each side of the system font's characters.
            spacing = outlineColor != -1 ? 2 : 0;
            // Example: a font 12 px high with baseline 10 and an outline gives height 14 and
            // baseline 11.
            height = font.getHeight() + spacing;
            baseline = font.getBaselinePosition() + (spacing >> 1);
        }
    }

    public final int getHeight() {
        return height;
    }

    /** Width of the widest character cell. */
    public final int getWidth() {
        // Starts from the width of 'W', from the sheet or else the system font. Sheet widths in
        // the loop exclude spacing.
        int width = charWidth('W');
        for (int i = 0; i < glyphChars.length; i++) {
            width = Math.max(width, glyphWidths[i] & 0xFF);
        }
        return width;
    }

    /** Extra width a line takes beyond the sum of its character widths. */
    public final int getSpacing() {
        return spacing;
    }

    public final int charWidth(char c) {
        final int glyph = findGlyph(c);
        if (glyph == -1) {
            return font.charWidth(c);
        }
        return (glyphWidths[glyph] & 0xFF) + spacing;
    }

    public final int stringWidth(String s) {
        // the system font's outline widens the line by its spacing; glyph widths carry their own
        int width = glyphChars.length == 0 ? spacing : 0;
        for (int i = 0; i < s.length(); i++) {
            width += charWidth(s.charAt(i));
        }
        return width;
    }

    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        // The horizontal anchor is resolved once for the whole line and then stripped, so drawChar
        // does not shift each character again. The vertical anchor passes through.
        anchor &= ~(Graphics.HCENTER | Graphics.RIGHT);
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            drawChar(g, c, x, y, anchor);
            x += charWidth(c);
        }
    }

    public final void drawChar(Graphics g, char c, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= charWidth(c) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= charWidth(c);
        }
        if ((anchor & Graphics.BASELINE) != 0) {
            y -= baseline;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }
        final int glyph = findGlyph(c);
        if (glyph != -1) {
            // A glyph is always cut at the full font height, and the sheet is drawn unscaled.
            g.drawRegion(sheet, glyphX[glyph], glyphY[glyph], glyphWidths[glyph] & 0xFF, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        g.setFont(font);
        // The outline is the character drawn at the four corners of a 2 px square. The fill then
        // goes at its centre, one pixel in on each axis.
        if (outlineColor != -1) {
            g.setColor(outlineColor);
            g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            g.drawChar(c, x + 2, y, Graphics.TOP | Graphics.LEFT);
            g.drawChar(c, x, y + 2, Graphics.TOP | Graphics.LEFT);
            g.drawChar(c, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
            x++;
            y++;
        }
        g.setColor(color);
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private int findGlyph(char c) {
        // Linear search; with duplicate characters the first entry wins. -1 sends the character to
        // the system font.
        for (int i = 0; i < glyphChars.length; i++) {
            if (glyphChars[i] == c) {
                return i;
            }
        }
        return -1;
    }
}
