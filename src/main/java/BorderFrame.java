/*
 * Paints framed boxes in seven styles from tiled sprite pieces. Each box gets an interior fill,
 * edge tiles held inside clip rectangles, and four corners drawn with the whole screen as clip,
 * after which the caller's clip is restored. Pieces live in static per-style arrays that loadParts
 * must fill before paint is called for that style; styles 0 and 6 share one set, 1 and 5 share
 * another, and style 5 also needs loadParts(5) for its top and bottom pieces. getInstance hands
 * out one lazily built object per style, and these objects differ only in their style number. When
 * specialEnabled is set, style 6 also scrolls a line of text along its bottom, driven by update
 * and drawn with the fonts passed to setExtras.
 */
import javax.microedition.lcdui.Graphics;

public final class BorderFrame implements Background
{

    /**
     * Copied once when the class is initialised, so later changes to the source flag aren't seen.
     */
    private static final boolean specialEnabled = GameController.mccMatched;

    private BorderFrame( int iStyle ) {
        style = iStyle;
    }


    /**
     * Returns the same object on every call for a style from 0 to 6, and null for any other value.
     */
    public static Background getInstance( int iStyle)
    {
        switch(iStyle)
        {
          case 0:
            if(instance0 == null)
                instance0 = new BorderFrame(0);
            return instance0;
          case 1:
            if(instance1 == null)
                instance1 = new BorderFrame(1);
            return instance1;
          case 2:
            if(instance2 == null)
                instance2 = new BorderFrame(2);
            return instance2;
          case 3:
            if(instance3 == null)
                instance3 = new BorderFrame(3);
            return instance3;
          case 4:
            if(instance4 == null)
                instance4 = new BorderFrame(4);
            return instance4;
          case 5:
            if(instance5 == null)
                instance5 = new BorderFrame(5);
            return instance5;
          case 6:
            if(instance6 == null)
                instance6 = new BorderFrame(6);
            return instance6;
        }
        return null;
    }

    /**
     * Piece indices are 0 top-left, 2 top-right, 3 bottom-left and 5 bottom-right for the corners;
     * 1 and 4 tile the top and bottom edges, and 6 and 7 tile the left and right sides. The
     * horizontal tiling step is piece 4's width and the vertical step is piece 6's height,
     * whichever edge is being tiled.
     */
    public final void paint(Graphics g, int x, int y, int w, int h)
    {
        final int style = this.style;   //immutable so we can assume this will not change in the middle of the method execution
        int xBorder = 0;
        int yBorder = 0;
        int fillColor = 0xFFFFFF;
        AnimatedSprite spriteBg[] = null;

        int screenWidth = Platform.getWidth();
        int screenHeight = Platform.getHeight();

        // The caller's clip is saved here because every style path sets clips of its own and the
        // end of each path puts this one back.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // adjust border to show banner
        if ( specialEnabled && style == 6 ) {
            h += extras[0].getWidth() + 8;
        }

        switch(style)
        {
          case 0:
          case 6:
            spriteBg = partsStyle0;
            yBorder = 0;
            xBorder = 0;
            break;

          case 4:
            spriteBg = partsStyle4;
            yBorder = 0;
            xBorder = 0;
            break;

          case 1:
          case 5:
            spriteBg = partsStyle1;
            yBorder = 0;
            xBorder = 0;
            break;

          case 2:
            spriteBg = partsStyle2;
            yBorder = 1;
            xBorder = 1;
            break;

          case 3:
            spriteBg = partsStyle3;
            break;
        }

        // Style 2 loads no pieces 4 and 6, so its steps become -1; its path draws rectangles and
        // lines and never tiles with these steps.
        final int borderCornerSizeTop = spriteBg[0].getHeight();
        final int borderCornerSizeBottom = spriteBg[6] == null ? -1 : spriteBg[6].getHeight();
        final int borderCornerSizeBottom2 = spriteBg[3].getHeight();

        //x offset
        final int borderCornerSizeLeft  = spriteBg[0].getWidth();
        final int borderSideSizeLeft = spriteBg[4] == null ? -1 : spriteBg[4].getWidth();
        final int borderCornerSizeRight = spriteBg[2].getWidth();

        // Style 5's top piece is drawn at x 0 and the screen's bottom, independent of the box's x
        // and y.
        if(style == 5)
            topPiece.paintFrame(g, 0, screenHeight);

        if(style == 4)
        {
            // The style 4 box is raised by one and a half times piece 10's height: a height of 12
            // gives 18 pixels. This shift applies to the fill, the top row, the side columns and
            // the top corners, but not to the bottom edge or the bottom corners.
            final int ceil_bdS10size = spriteBg[10].getHeight();
            final int deltaY = ceil_bdS10size * 3 >> 1;

            g.setColor(fillColor);
            // Adding deltaY to the fill height keeps its bottom edge where an unshifted fill would
            // end.
            g.fillRect(x + borderCornerSizeLeft, y + borderCornerSizeTop - deltaY, w - borderCornerSizeLeft - borderCornerSizeRight, h - borderCornerSizeTop - borderCornerSizeBottom2 + deltaY);

            final int width = w - borderCornerSizeLeft;
            final int height = h - borderCornerSizeTop - borderCornerSizeBottom2 + ceil_bdS10size;

            g.setClip(x + borderCornerSizeLeft, y, width - borderCornerSizeRight, h);
            g.setClip(x + borderCornerSizeLeft, y - (ceil_bdS10size << 1), width - borderCornerSizeRight, h + (ceil_bdS10size << 1) + h / 2);

            for(int i = borderCornerSizeLeft; i < width; i += borderSideSizeLeft)
                spriteBg[1].paintFrame(g, x + i, y - deltaY);

            // Piece 10 repeats across the top, starting half its width before the second tile step
            // and spaced by its own width. It stops one step short of the right end.
            int pos = (borderCornerSizeLeft + borderSideSizeLeft) - (spriteBg[10].getWidth() >> 1);
            for(int j = pos; j < width - borderSideSizeLeft; j += spriteBg[10].getWidth())
            {
                spriteBg[10].paintFrame(g, x + j, y - deltaY);
            }

            pos = 0;
            // Piece 11 fills from the box's left edge, half of piece 10's height above y, leaving
            // room for the end piece. With w 100, a piece 11 width of 20 and a piece 12 width of
            // 10, fillers go at 0, 20, 40 and 60, and the loop stops at 80.
            for(pos = 0; pos < w - spriteBg[11].getWidth() - spriteBg[12].getWidth(); pos += spriteBg[11].getWidth())
            {
                spriteBg[11].paintFrame(g, x + pos, y - (ceil_bdS10size >> 1));
            }

            // The end piece goes where the filler loop stopped.
            spriteBg[12].paintFrame(g, x + pos, y - (ceil_bdS10size >> 1));

            final int sideDrawPos = y + h - borderCornerSizeBottom2;

            // The clip spans the full screen height, so the bottom tiles are cut only
            // horizontally, between the corners.
            g.setClip(x + borderCornerSizeLeft, 0, width - borderCornerSizeRight, screenHeight);
            for(int i = borderCornerSizeLeft; i < width; i += borderSideSizeLeft)
                spriteBg[4].paintFrame(g, x + i, sideDrawPos);

            // The side columns start just below the raised top corners and are cut in height only.
            // The loops run past h so that the raised columns still reach down to the bottom
            // corners.
            g.setClip(0, y + borderCornerSizeTop - deltaY, screenWidth, height + (ceil_bdS10size >> 1));

            for(int i = borderCornerSizeTop; i < h + (ceil_bdS10size << 1); i += borderCornerSizeBottom)
                spriteBg[6].paintFrame(g, x, (y + i) - deltaY);

            final int tmpPos = x + w - borderCornerSizeRight;

            for(int i = borderCornerSizeTop; i < h + (ceil_bdS10size << 1); i += borderCornerSizeBottom)
                spriteBg[7].paintFrame(g, tmpPos, (y + i) - deltaY);

            // The corners are drawn with the whole screen as clip so none of them is cut by the
            // edge clips.
            g.setClip(0, 0, screenWidth, screenHeight);

            spriteBg[0].paintFrame(g, x, y - deltaY);
            spriteBg[2].paintFrame(g, tmpPos, y - deltaY);
            spriteBg[3].paintFrame(g, x, sideDrawPos);
            spriteBg[5].paintFrame(g, tmpPos, sideDrawPos);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } else
        {
            if(style == 3)
            {
                // Style 3 tiles piece 1 over the interior in both directions. The loops start at
                // the box's own corner and the clip limits drawing to the interior; the edge
                // tiling below then still runs for this style.
                final int innerX = x + borderCornerSizeLeft;
                final int innerY = y + borderCornerSizeTop;
                final int innerW = w - borderCornerSizeLeft - borderCornerSizeRight;
                final int innerH = h - borderCornerSizeTop - borderCornerSizeBottom2;

                g.setClip(innerX, innerY, innerW, innerH);
                final int maxX = innerW + borderCornerSizeLeft;
                final int maxY = innerH + borderCornerSizeTop;

                for(int i = 0; i < maxY; i += borderCornerSizeBottom)
                    for(int j = 0; j < maxX; j += borderSideSizeLeft)
                        spriteBg[1].paintFrame(g, x + j, y + i);

            } else
            {
                // All styles other than 3 fill the interior with white before their edges are
                // drawn.
                g.setColor(fillColor);
                g.fillRect(x + borderCornerSizeLeft, y + borderCornerSizeTop, w - borderCornerSizeLeft - borderCornerSizeRight, h - borderCornerSizeTop - borderCornerSizeBottom2);
            }
            // Style 2 draws its edges as white bands. An xBorder and yBorder of 1 leave a
            // one-pixel outer line, which is then drawn in the outline colour along the top and
            // both sides, with a 2-pixel band along the bottom.
            if(style == 2)
            {
                final int cPosX = x + borderCornerSizeLeft;
                final int cPosY = y + borderCornerSizeTop;
                final int cHeight = h - borderCornerSizeTop - borderCornerSizeBottom2;
                final int cWidth = w - borderCornerSizeLeft - borderCornerSizeRight;

                g.fillRect(x + xBorder, cPosY, borderCornerSizeLeft - xBorder, cHeight);
                g.fillRect((x + w) - borderCornerSizeLeft, cPosY, borderCornerSizeLeft - xBorder, cHeight);
                g.fillRect(cPosX, y + yBorder, cWidth, borderCornerSizeTop);
                g.fillRect(cPosX, (y + h) - borderCornerSizeBottom2, cWidth, borderCornerSizeTop);
                g.setColor(0x730F22);
                g.drawLine(cPosX, y, (x + w) - borderCornerSizeLeft, y);
                g.fillRect(cPosX, ((y + h) - 2) - yBorder + 1, cWidth, 2);
                g.drawLine(x, cPosY, x, (y + h) - borderCornerSizeTop);
                g.drawLine((x + w) - 1, cPosY, (x + w) - 1, (y + h) - borderCornerSizeTop);
            } else
            {
                final int cWidth = w - borderCornerSizeLeft;
                final int cHeight = h - borderCornerSizeTop - borderCornerSizeBottom2;

                // Each edge is tiled inside its own clip, so the last partial tile stops short of
                // the opposite corner instead of overlapping it.
                g.setClip(x + borderCornerSizeLeft, y, cWidth - borderCornerSizeRight, h);
                for(int l = borderCornerSizeLeft; l < cWidth; l += borderSideSizeLeft)
                    spriteBg[1].paintFrame(g, x + l, y + yBorder);

                final int sideDrawPos = y + h - borderCornerSizeBottom2;
                g.setClip(x + borderCornerSizeLeft, sideDrawPos, cWidth - borderCornerSizeRight, borderCornerSizeBottom2);
                for(int i = borderCornerSizeLeft; i < cWidth; i += borderSideSizeLeft)
                    spriteBg[4].paintFrame(g, x + i, sideDrawPos);

                g.setClip(x + xBorder, y + borderCornerSizeTop, borderCornerSizeLeft, cHeight);
                // The side loops start below the top corner and stop at h; the clip cuts them
                // where the bottom corner begins.
                for(int i = borderCornerSizeTop; i < h; i += borderCornerSizeBottom)
                    spriteBg[6].paintFrame(g, x + xBorder, y + i);

                final int tmpX = x + w - borderCornerSizeRight;
                g.setClip(tmpX, y + borderCornerSizeTop, borderCornerSizeRight, cHeight);
                for(int i = borderCornerSizeTop; i < h; i += borderCornerSizeBottom)
                    spriteBg[7].paintFrame(g, tmpX, y + i);

            }

            // Both right-hand corners are placed using the left corner's width.
            final int posX2 = x + w - borderCornerSizeLeft;
            final int posY2 = y + h - borderCornerSizeBottom2;

            g.setClip(0, 0, screenWidth, screenHeight);

            spriteBg[0].paintFrame(g, x, y);
            spriteBg[2].paintFrame(g, posX2, y);
            spriteBg[3].paintFrame(g, x, posY2);
            spriteBg[5].paintFrame(g, posX2, posY2);

            // paint bottom
            if ( style == 5 ) {
                // Style 5's bottom piece is drawn at the horizontal centre of the box's bottom
                // edge.
                bottomPiece.paintFrame(g, x + ( w >> 1 ), y + h);
            }

            // paint special if required
            if ( specialEnabled && style == 6 ) {
                // The title starts at the integer part of scrollPos, 4 pixels above the enlarged
                // bottom, and is clipped to the box.
                g.setClip( x, y, w, h );
                extras[0].drawString( g, Device.getNewsTitle(), scrollPos >> 8, y + h - 4, Graphics.BASELINE | Graphics.LEFT );
            }

            // Restores the caller's clip, as the style 4 path does.
            g.setClip(clipX, clipY, clipWidth, clipHeight);

        }
    }

    /**
     * Resets the clip to the whole screen and leaves it that way. Only styles 0 and 6 draw
     * anything: a black outline covering columns x to x+w-1 and rows y to y+h, with a fill that
     * lies exactly inside it.
     */
    public final void paintHighlight(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
        final int style = this.style;

        if(style == 0 || style == 6)
        {
            g.setColor(0x0);
            g.drawRect(x, y, w - 1, h);
            g.setColor(0xFAD700);
            g.fillRect(x + 1, y + 1, w - 2, h - 1);
        }
    }

    //special scroll
    public final void update( int deltaTime ) {
        // scrollPos counts in 1/256 pixels, so each step is the font's getWidth value times
        // deltaTime, halved: a value of 8 with deltaTime 64 gives 256, one pixel. Once the text's
        // right end has passed x 0, the text restarts at the screen's right edge.
        if ( specialEnabled && style == 6 ) {
            scrollPos -= ( ( extras[0].getWidth() * deltaTime ) >> 1 );
            if ( ( scrollPos >> 8 ) < -extras[0].stringWidth( Device.getNewsTitle() ) ) {
                scrollPos = ( Platform.getWidth() << 8 );
            }            
        }
    }

    /**
     * Each piece is one loader resource wrapped in a single-set AnimatedSprite, so it loops. The
     * arrays have 14 slots, and unfilled slots stay null, so paint may use only the indices loaded
     * for its style. Calling this again for a style builds new sprites and replaces that style's
     * array.
     */
    public static void loadParts(int style)
    {
        switch(style)
        {
          case 0:
            partsStyle0 = new AnimatedSprite[14];
            partsStyle0[0] = new AnimatedSprite(ResourceLoader.load(3080229, false));
            partsStyle0[1] = new AnimatedSprite(ResourceLoader.load(3080210, false));
            partsStyle0[2] = new AnimatedSprite(ResourceLoader.load(3080199, false));
            partsStyle0[3] = new AnimatedSprite(ResourceLoader.load(3080204, false));
            partsStyle0[4] = new AnimatedSprite(ResourceLoader.load(3080215, false));
            partsStyle0[5] = new AnimatedSprite(ResourceLoader.load(3014663, false));
            partsStyle0[6] = new AnimatedSprite(ResourceLoader.load(3014685, false));
            partsStyle0[7] = new AnimatedSprite(ResourceLoader.load(3014678, false));
            
            break;
            
          case 1:            
            partsStyle1 = new AnimatedSprite[14];
            partsStyle1[0] = new AnimatedSprite(ResourceLoader.load(3080213, false));
            partsStyle1[1] = new AnimatedSprite(ResourceLoader.load(3080218, false));
            partsStyle1[2] = new AnimatedSprite(ResourceLoader.load(3080217, false));
            partsStyle1[3] = new AnimatedSprite(ResourceLoader.load(3014696, false));
            partsStyle1[4] = new AnimatedSprite(ResourceLoader.load(3080220, false));
            partsStyle1[5] = new AnimatedSprite(ResourceLoader.load(3014684, false));
            partsStyle1[6] = new AnimatedSprite(ResourceLoader.load(3080224, false));
            partsStyle1[7] = new AnimatedSprite(ResourceLoader.load(3080232, false));

            break;

            // top piece
          case 5:
            // Style 5 loads only these two pieces; its frame is drawn with the style 1 set, which
            // loadParts(1) provides.
            topPiece = new AnimatedSprite(ResourceLoader.load(4194319, false));
            bottomPiece = new AnimatedSprite(ResourceLoader.load(4194316, false));

            break;

          case 2:
            partsStyle2 = new AnimatedSprite[14];
            // Style 2 needs only the four corners, because its edges are drawn as rectangles and
            // lines.
            partsStyle2[0] = new AnimatedSprite(ResourceLoader.load(3014687, false));
            partsStyle2[2] = new AnimatedSprite(ResourceLoader.load(3080211, false));
            partsStyle2[3] = new AnimatedSprite(ResourceLoader.load(3014688, false));
            partsStyle2[5] = new AnimatedSprite(ResourceLoader.load(3014660, false));

            break;

          case 3:
            partsStyle3 = new AnimatedSprite[14];
            partsStyle3[0] = new AnimatedSprite(ResourceLoader.load(3145748, false));
            partsStyle3[1] = new AnimatedSprite(ResourceLoader.load(3145747, false));
            partsStyle3[2] = new AnimatedSprite(ResourceLoader.load(3145746, false));
            // Style 3 reuses its three sprites: the bottom corners and the sides repeat the top
            // pieces, and the bottom edge repeats the top edge.
            partsStyle3[3] = partsStyle3[0];
            partsStyle3[4] = partsStyle3[1];
            partsStyle3[5] = partsStyle3[2];
            partsStyle3[6] = partsStyle3[0];
            partsStyle3[7] = partsStyle3[2];

            break;

          case 4:
            partsStyle4 = new AnimatedSprite[14];
            partsStyle4[0] = new AnimatedSprite(ResourceLoader.load(3145755, false));
            partsStyle4[1] = new AnimatedSprite(ResourceLoader.load(3145749, false));
            partsStyle4[2] = new AnimatedSprite(ResourceLoader.load(3145750, false));
            partsStyle4[3] = new AnimatedSprite(ResourceLoader.load(3145761, false));
            partsStyle4[4] = new AnimatedSprite(ResourceLoader.load(3145756, false));
            partsStyle4[5] = new AnimatedSprite(ResourceLoader.load(3145753, false));
            partsStyle4[6] = new AnimatedSprite(ResourceLoader.load(3145760, false));
            partsStyle4[7] = new AnimatedSprite(ResourceLoader.load(3145764, false));
            // Style 4 adds pieces 10 to 12 for its decorated top row; slots 8 and 9 stay null.
            partsStyle4[10] = new AnimatedSprite(ResourceLoader.load(3145762, false));
            partsStyle4[11] = new AnimatedSprite(ResourceLoader.load(3145759, false));
            partsStyle4[12] = new AnimatedSprite(ResourceLoader.load(3145757, false));
            
            break;

          default:
            break;
        }
    }

    //reset scroller
    public static void resetScroll() {
        // Places the text's start at the right screen edge in the same 1/256-pixel units; it does
        // nothing unless specialEnabled is set.
        if ( specialEnabled ) {
            scrollPos = Platform.getWidth() << 8;
        }
    }
    
    //set extras
    public static void setExtras( Font2[] extras ) {
        // Ignored unless specialEnabled is set; with the flag on, extras[0] must be set before a
        // style 6 box is painted or updated.
        if ( specialEnabled ) {
            BorderFrame.extras = extras;
        }
    }

    /**
     * Fixed at construction; it selects both the piece set and the drawing path.
     */
    private int style;
    private static Background instance0 = null;
    private static Background instance1 = null;
    private static Background instance2 = null;
    private static Background instance3 = null;
    private static Background instance4 = null;
    private static Background instance5 = null;
    private static Background instance6 = null;
    private static AnimatedSprite partsStyle0[];
    private static AnimatedSprite partsStyle1[];
    private static AnimatedSprite partsStyle2[];
    private static AnimatedSprite partsStyle3[];
    private static AnimatedSprite partsStyle4[];
    private static AnimatedSprite topPiece;
    private static AnimatedSprite bottomPiece;

    // scroller
    private static int scrollPos;
    
    // extra fonts
    private static Font2[] extras;

}
