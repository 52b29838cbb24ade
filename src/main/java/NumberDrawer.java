/*
 * Draws an integer as a row of frames from one AnimatedSprite, where each frame index is the
 * digit's value and frames sit one pixel apart. The digit array is cached and rebuilt only when
 * the value changes.
 */
import javax.microedition.lcdui.Graphics;

public final class NumberDrawer {
    AnimatedSprite sprites;
    private int lastValue;
    byte[] digits;
    private int originX;
    private int originY;

    public NumberDrawer(final AnimatedSprite sprites) {
        this.sprites = sprites;
        originX = this.sprites.getOriginX();
        originY = this.sprites.getOriginY();
    }

    /**
     * The value drawn is currentFrame; n is the starting x and grows by the frame width plus 1 for
     * each digit, and n2 is the y.
     */
    public final void drawNumber(final Graphics graphics, int n, final int n2, final int currentFrame) {
        if (sprites == null) {
            return;
        }
        final byte[] digits = toDigits(currentFrame);
        final int n3 = n2 + originY;
        for (int i = 0; i < digits.length; ++i) {
            sprites.resetTo(digits[i]);
            sprites.paintFrame(graphics, n + originX, n3);
            n += sprites.getWidth() + 1;
        }
    }

    final byte[] toDigits(final int n) {
        // The null check covers the first call, when the default lastValue 0 would otherwise match
        // a value of 0.
        if (n != this.lastValue || digits == null) {
            final char[] charArray = Integer.toString(n).toCharArray();
            final byte[] digits = new byte[charArray.length];
            for (int i = 0; i < charArray.length; ++i) {
                digits[i] = (byte)Character.digit(charArray[i], 10);
            }
            this.lastValue = n;
            this.digits = digits;
        }
        return digits;
    }
}
