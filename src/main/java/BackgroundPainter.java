import javax.microedition.lcdui.Graphics;

/**
 * Plain backdrop of the race screens: a sky gradient, with a white body framed in black.
 */
public final class BackgroundPainter implements Background {

    public final void paint(Graphics g, int x, int y, int w, int h) {
        MenuList.fillGradient(g, x, y, w, h, 6152443, 12185853, 2);
    }

    public final void paintHighlight(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);
        g.setColor(0x000000);
        // drawRect covers w + 1 by h + 1 pixels, so the - 1 keeps the frame inside the area.
        g.drawRect(x, y, w - 1, h - 1);
    }

    public final void update(int deltaTime) {
    }
}
