import javax.microedition.lcdui.Graphics;

/**
 * Painter for a backdrop or a menu frame.
 */
public interface Background {

    /** Paints the backdrop, or the frame around the given area. */
    void paint(Graphics g, int x, int y, int w, int h);

    /** Paints the body behind a menu's items. */
    void paintHighlight(Graphics g, int x, int y, int w, int h);

    /** Advances any animation by deltaTime milliseconds. */
    void update(int deltaTime);
}
