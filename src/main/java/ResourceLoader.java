import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads frame sets, keeps the image table their image strips index (image n is the image
 * resource n) with reference counts, and the offscreen buffer for translucent frames.
 *
 * Frame sets are the rows of /res/frames.txt, seven numbers each: id, origin x, origin y, width,
 * height, frame count and frame duration in ms. Such a row gives a blank frame set: every frame
 * has five boxes (types 0 to 4, each 0, 0, width, height) and no strips.
 */
public final class ResourceLoader {

    /** Images by the 11-bit index of image strips. */
    public static Vector images = new Vector(2048);

    /**
     * The buffer only grows, and bufferPixels always holds bufferImage's width times height ints,
     * both set by ensureBuffer.
     */
    public static Image bufferImage;
    public static int[] bufferPixels;
    public static Graphics bufferGraphics;

    /** What an id of -1 gives: one frame of no size that paints nothing. */
    private static final short[] EMPTY = { 0, 0, 0, 0, 1, 8, 1000, 255, 0, 0 };

    /**
     * Read once from /res/frames.txt on first use, and restore does not clear it. It maps each id
     * to {x, y, width, height, frames, duration}.
     */
    private static Hashtable rows;
    private static Hashtable frameSets = new Hashtable();
    private static Hashtable rendered = new Hashtable();
    /**
     * Counts strips per image index, 0 to 2047. flush drops an image once its count is zero or
     * below.
     */
    private static int[] refs = new int[2048];

    /** Image indexes waiting for loadNext, and how many of them are loaded. */
    private static Vector queue = new Vector();
    /**
     * Queue entries before queuePos are done. The queue only empties once all of them are.
     */
    private static int queuePos;

    static {
        // The capacity given to the constructor leaves the size at 0. Setting the size lets
        // elementAt and setElementAt reach every index.
        images.setSize(2048);
    }

    /** Clears the image table, the queue and the caches. */
    public static void restore() {
        images.removeAllElements();
        // removeAllElements sets the size back to 0, so the size is set again here.
        images.setSize(2048);
        refs = new int[2048];
        queue.removeAllElements();
        queuePos = 0;
        frameSets.clear();
        rendered.clear();
    }

    /**
     * Returns the frame set of id, or null when no frame set has that id; -1 gives an empty one.
     * Its images load at once when now is set, otherwise through loadNext.
     */
    public static short[] load(int id, boolean now) {
        if (id == -1) {
            return EMPTY;
        }
        final Integer key = new Integer(id);
        short[] set = (short[]) frameSets.get(key);
        if (set == null) {
            final int[] row = (int[]) getRows().get(key);
            if (row == null) {
                return null;
            }
            set = buildFrameSet(row);
            frameSets.put(key, set);
        }
        final int[] indexes = imageIndexes(set);
        for (int i = 0; i < indexes.length; i++) {
            final int index = indexes[i];
            // Only missing images load or queue, and an index already queued is not queued twice.
            if (images.elementAt(index) == null) {
                if (now) {
                    images.setElementAt(Platform.loadImage(index), index);
                } else if (!queue.contains(new Integer(index))) {
                    queue.addElement(new Integer(index));
                }
            }
        }
        return set;
    }

    /** Loads the frame sets of ids; an id of -1 repeats the entry before it. */
    public static short[][] loadFrames(int[] ids, boolean now) {
        final short[][] sets = new short[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == -1 && i > 0) {
                sets[i] = sets[i - 1];
            } else {
                sets[i] = load(ids[i], now);
            }
        }
        return sets;
    }

    public static short[][] load(int[] ids) {
        return loadFrames(ids, true);
    }

    /** Number of queued image loads; it stays put while loadNext works through them. */
    public static int getCount() {
        return queue.size();
    }

    public static void loadNext() {
        if (queuePos < queue.size()) {
            // Loads one image per call. An image that load with now set has loaded in the meantime
            // is passed over.
            final int index = ((Integer) queue.elementAt(queuePos++)).intValue();
            if (images.elementAt(index) == null) {
                images.setElementAt(Platform.loadImage(index), index);
            }
        }
        // getCount keeps its value until the last queued index is taken, then drops to 0.
        if (queuePos >= queue.size()) {
            queue.removeAllElements();
            queuePos = 0;
        }
    }

    /**
     * Returns the image of id: the one made before, else frame set id's frame drawn at scale
     * (16.16), else the image resource id.
     */
    public static Image loadImage(int id, int frame, int scale) {
        // Images are cached per id, frame and scale, and the cache lasts until restore.
        final String key = id + " " + frame + " " + scale;
        Image image = (Image) rendered.get(key);
        if (image == null) {
            final short[] set = load(id, true);
            // An id that names no frame set is taken as an image resource index.
            image = set != null ? render(set, frame, scale) : Platform.loadImage(id);
            // A null image is not cached, so the next call tries again.
            if (image != null) {
                rendered.put(key, image);
            }
        }
        return image;
    }

    public static void updateRefs(short[] frameSet, int delta) {
        if (frameSet == null) {
            return;
        }
        // An image used by several strips is counted once per strip, so every call with +delta
        // needs a matching -delta call on the same frame set.
        final int[] indexes = imageIndexes(frameSet);
        for (int i = 0; i < indexes.length; i++) {
            refs[indexes[i]] += delta;
        }
    }

    /** Drops the images no frame set uses any more. */
    public static void flush() {
        for (int i = 0; i < refs.length; i++) {
            if (refs[i] <= 0 && images.elementAt(i) != null) {
                images.setElementAt(null, i);
            }
        }
    }

    /** Makes the offscreen buffer at least w x h. */
    public static void ensureBuffer(int w, int h) {
        // Each side grows on its own: a 100 x 50 buffer asked for 80 x 60 becomes 100 x 60.
        if (bufferImage == null || bufferImage.getWidth() < w || bufferImage.getHeight() < h) {
            final int width = Math.max(w, bufferImage == null ? 1 : bufferImage.getWidth());
            final int height = Math.max(h, bufferImage == null ? 1 : bufferImage.getHeight());
            bufferImage = Image.createImage(width, height);
            bufferGraphics = bufferImage.getGraphics();
            bufferPixels = new int[width * height];
        }
    }

    /** Filled ellipse in the current colour. */
    public static void fillEllipse(Graphics g, int x, int y, int w, int h) {
        g.fillArc(x, y, w, h, 0, 360);
    }

    /** Filled polygon of n points (x, y pairs from data[offset]) relative to x, y. */
    public static void fillPolygon(Graphics g, int x, int y, short[] data, int offset, int n) {
        final int x0 = x + data[offset];
        final int y0 = y + data[offset + 1];
        // This is a fan from the first point, so n points give n - 2 triangles and fewer than
        // three points draw nothing. The fan fills convex outlines.
        for (int i = 1; i < n - 1; i++) {
            final int p = offset + (i << 1);
            g.fillTriangle(x0, y0, x + data[p], y + data[p + 1], x + data[p + 2], y + data[p + 3]);
        }
    }

    private static Hashtable getRows() {
        if (rows == null) {
            rows = new Hashtable();
            try {
                final String text = new String(Platform.readStream(ResourceLoader.class.getResourceAsStream("/res/frames.txt")), "UTF-8");
                final int[] row = new int[7];
                int count = 0;
                int pos = 0;
                final int length = text.length();
                while (pos < length) {
                    // Every character up to the space counts as a separator, line ends included.
                    while (pos < length && text.charAt(pos) <= ' ') {
                        pos++;
                    }
                    final int start = pos;
                    while (pos < length && text.charAt(pos) > ' ') {
                        pos++;
                    }
                    if (pos > start) {
                        row[count++] = Integer.parseInt(text.substring(start, pos));
                        // Every seven numbers make one row, whatever the line breaks. Numbers left
                        // over at the end are dropped, and a repeated id replaces the earlier row.
                        if (count == 7) {
                            rows.put(new Integer(row[0]), new int[] { row[1], row[2], row[3], row[4], row[5], row[6] });
                            count = 0;
                        }
                    }
                }
            } catch (IOException e) {
            }
        }
        return rows;
    }

    private static short[] buildFrameSet(int[] row) {
        final int frames = row[4];
        // The layout is five header shorts, then three per frame (data offset, duration, 255),
        // then the data all frames share: box count, five boxes of five shorts, and strip count 0.
        // Two frames give data 11 and a length of 38.
        final int data = 5 + frames * 3;
        final short[] set = new short[data + 27];
        set[0] = (short) row[0];
        set[1] = (short) row[1];
        set[2] = (short) row[2];
        set[3] = (short) row[3];
        set[4] = (short) frames;
        for (int i = 0; i < frames; i++) {
            set[5 + i * 3] = (short) data;
            set[6 + i * 3] = (short) row[5];
            set[7 + i * 3] = 255;
        }
        set[data] = 5;
        for (int type = 0; type < 5; type++) {
            set[data + 1 + type * 5] = (short) type;
            set[data + 4 + type * 5] = (short) row[2];
            set[data + 5 + type * 5] = (short) row[3];
        }
        return set;
    }

    /** The image indexes of the image strips of every frame. */
    private static int[] imageIndexes(short[] set) {
        final Vector found = new Vector();
        for (int f = 0; f < set[4]; f++) {
            // The top bit is not part of the offset.
            int ptr = set[5 + f * 3] & 0x7fff;
            // This skips the box count and five shorts per box to reach the strip count.
            ptr += set[ptr] * 5 + 1;
            for (int strips = set[ptr++]; --strips >= 0;) {
                final int type = set[ptr++];
                if (type == 1) {
                    // An image strip's third short holds the image index in its low 11 bits. An
                    // index used twice is listed twice.
                    found.addElement(new Integer(set[ptr + 2] & 0x7ff));
                    ptr += 3;
                } else if (type >= 2 && type <= 5) {
                    ptr += 6;
                } else {
                    // Other strips hold a point count, then that many x, y pairs after their first
                    // three shorts.
                    ptr += 3 + (set[ptr + 2] << 1);
                }
            }
        }
        final int[] indexes = new int[found.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = ((Integer) found.elementAt(i)).intValue();
        }
        return indexes;
    }

    /** Draws frame of set into a new image, transparent where nothing is drawn. */
    private static Image render(short[] set, int frame, int scale) {
        // A set with no width or height still gives a 1 x 1 image.
        int w = Math.max(1, set[2]);
        int h = Math.max(1, set[3]);
        final Image canvas = Image.createImage(w, h);
        final Graphics g = canvas.getGraphics();
        // Magenta marks the pixels nothing was drawn on. A drawn pixel of exactly that colour
        // turns transparent as well.
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, w, h);
        final AnimatedSprite sprite = new AnimatedSprite(set);
        sprite.resetTo(frame);
        sprite.paintFrame(g, set[0], set[1]);
        sprite.release();
        int[] pixels = new int[w * h];
        canvas.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == 0xFF00FF) {
                pixels[i] = 0;
            }
        }
        // Scaling is nearest-neighbour in 16.16: scale 32768 turns 40 x 20 into 20 x 10, and
        // target x reads source x * 2.
        if (scale != 65536) {
            final int sw = Math.max(1, (int) ((long) w * scale >> 16));
            final int sh = Math.max(1, (int) ((long) h * scale >> 16));
            final int[] scaled = new int[sw * sh];
            for (int y = 0; y < sh; y++) {
                for (int x = 0; x < sw; x++) {
                    scaled[y * sw + x] = pixels[(int) (((long) y << 16) / scale) * w + (int) (((long) x << 16) / scale)];
                }
            }
            pixels = scaled;
            w = sw;
            h = sh;
        }
        return Image.createRGBImage(pixels, w, h, true);
    }
}
