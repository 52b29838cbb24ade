/*
 * Hands out shared, lazily created background layers for kinds 0 to 3, with any other kind mapped
 * to 3; all of them draw from the same static sprites and scroll offsets. Offsets use fixed point
 * with 8 fractional bits and are shifted right by 8 when drawn. update on any kind except 2 moves
 * hills and clouds left and the ground right. When GameController.mccMatched was true at class
 * initialisation, kind 1 also scrolls a news title in the first Font2 passed to loadImages.
 * loadImages has to run before update or paint, which use its sprites.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollBackground implements Background {
    private static Background sky;
    private static Background hills;
    private static Background clouds;
    private static Background ground;
    private static Background overlay;
    private static Font2[] tiles;
    private static AnimatedSprite skyTile;
    private static AnimatedSprite hillTile;
    private static AnimatedSprite cloudTile;
    private static AnimatedSprite groundTile;
    private static AnimatedSprite overlayTile;
    private static int hillOffset;
    private static int cloudOffset;
    private static int groundOffset;
    private static int tileOffset;
    private int layerKind;
    /**
     * Fixed when the class is first initialised, so later changes to mccMatched have no effect
     * here.
     */
    private static final boolean debugMode = GameController.mccMatched;

    public static Background forKind(final int n) {
        switch (n) {
            case 0: {
                if (sky == null) {
                    sky = new ScrollBackground(0);
                }
                return sky;
            }
            case 1: {
                if (hills == null) {
                    hills = new ScrollBackground(1);
                }
                return hills;
            }
            case 2: {
                if (clouds == null) {
                    clouds = new ScrollBackground(2);
                }
                return clouds;
            }
            default: {
                if (ground == null) {
                    ground = new ScrollBackground(3);
                    // Kind 3 also takes a BorderFrame background, and its paint hands off to it.
                    overlay = BorderFrame.getInstance(2);
                }
                return ground;
            }
        }
    }

    public static void loadImages(final Font2[] tiles) {
        if (debugMode) {
            ScrollBackground.tiles = tiles;
        }
        if (skyTile == null) {
            skyTile = new AnimatedSprite(ResourceLoader.load(3080234, false));
        }
        if (hillTile == null) {
            hillTile = new AnimatedSprite(ResourceLoader.load(3014668, false));
            // Starts half a tile to the left: width << 7 is width/2 in 8-bit fixed point, so a
            // 40-wide tile gives -20 pixels.
            hillOffset = -hillTile.getWidth() << 7;
        }
        if (cloudTile == null) {
            cloudTile = new AnimatedSprite(ResourceLoader.load(3080233, false));
        }
        if (groundTile == null) {
            groundTile = new AnimatedSprite(ResourceLoader.load(3080197, false));
        }
        if (overlayTile == null) {
            overlayTile = new AnimatedSprite(ResourceLoader.load(3014669, false));
        }
    }

    public static void resetOffsets() {
        if (debugMode) {
            // Places the title's start at the right edge, in fixed point.
            tileOffset = Platform.getWidth() << 8;
        }
    }

    private ScrollBackground(final int layerKind) {
        this.layerKind = layerKind;
    }

    /**
     * Speeds are fractions of the hill tile width times n; a 40-wide hill with n of 50 moves the
     * hills 40 units, which is 40/256 of a pixel. Offsets are static, so each instance updated in
     * a frame moves them again.
     */
    public final void update(final int n) {
        final int displayWidth = Platform.getWidth();
        if (debugMode && layerKind == 1) {
            // The title moves left by half the font width times n in fixed-point units and wraps
            // to the right edge once it has passed fully off the left side.
            final int n2 = tileOffset - (tiles[0].getWidth() * n >> 1);
            tileOffset = n2;
            if (n2 >> 8 < -tiles[0].stringWidth(Device.getNewsTitle())) {
                tileOffset = displayWidth << 8;
            }
        }
        if (layerKind != 2) {
            int n2;
            hillOffset = (n2 = hillOffset - hillTile.getWidth() * n / 50);
            // Wraps to 0 once a whole tile has scrolled out, so the tiled row looks endless.
            if (n2 >> 8 < -hillTile.getWidth()) {
                hillOffset = 0;
            }
            cloudOffset = (n2 = cloudOffset - hillTile.getWidth() * n / 30);
            if (n2 >> 8 < -cloudTile.getWidth()) {
                cloudOffset = 0;
            }
            groundOffset = (n2 = groundOffset + hillTile.getWidth() * n / 45);
            // The ground moves right until it reaches displayWidth minus its width, then jumps to
            // the negative of that; paint draws the absolute value, so it sweeps back and forth.
            if (n2 >> 8 >= displayWidth - groundTile.getWidth()) {
                groundOffset = -(displayWidth - groundTile.getWidth()) << 8;
            }
        }
    }

    /**
     * Every kind fills a flat colour and tiles the sky across the width at y displayHeight; kind 3
     * then paints its border frame and returns, kind 2 stops there, and kinds 0 and 1 add ground,
     * hills, clouds and overlay.
     */
    public final void paint(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final int displayWidth = Platform.getWidth();
        final int displayHeight = Platform.getHeight();
        graphics.setClip(0, 0, displayWidth, displayHeight);
        graphics.setColor(6152443);
        graphics.fillRect(0, 0, displayWidth, displayHeight);
        for (int getWidth = skyTile.getWidth(), n5 = 0; n5 < displayWidth; n5 += getWidth) {
            skyTile.paintFrame(graphics, n5, displayHeight);
        }
        if (debugMode && layerKind == 1) {
            tiles[0].drawString(graphics, Device.getNewsTitle(), tileOffset >> 8, 2, 20);
        }
        if (layerKind == 3) {
            overlay.paint(graphics, n, n2, n3, n4);
            return;
        }
        if (layerKind != 2) {
            groundTile.paintFrame(graphics, Math.abs(groundOffset) >> 8, displayHeight);
            // Tiling starts at the offset, which is zero or negative, so a partly scrolled tile
            // covers the left edge.
            for (int getWidth2 = hillTile.getWidth(), n6 = hillOffset >> 8; n6 < displayWidth; n6 += getWidth2) {
                hillTile.paintFrame(graphics, n6, displayHeight);
            }
            for (int getWidth3 = cloudTile.getWidth(), n7 = cloudOffset >> 8; n7 < displayWidth; n7 += getWidth3) {
                cloudTile.paintFrame(graphics, n7, displayHeight);
            }
            overlayTile.paintFrame(graphics, Math.abs(groundOffset) >> 8, displayHeight);
        }
    }

    public final void paintHighlight(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
    }
}
