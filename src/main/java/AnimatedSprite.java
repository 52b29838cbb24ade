/*
 * Plays and draws frame animations stored as packed short arrays. Each array holds a header
 * (origin x and y, width, height, frame count), then three words per frame (drawing-data offset,
 * duration, alpha), and at each offset a block of five-word slot entries followed by a list of
 * drawing strips. setFrame picks one array from the set and resetTo restarts its timing; advance
 * moves frameIndex forward by elapsed time, and paintFrame or paintClipped walks the strips of the
 * frame reached. The constructor raises reference counts on the arrays and release lowers them, so
 * each instance should be released once. A static flag shared by all instances lets paintFrame
 * draw into the loader's buffer when a frame's alpha is partial.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite
{

    /**
     * Starts on data set 0. A true flag gives a repeat count of -1, which advance never counts
     * down to zero, so the animation loops; false plays it once.
     */
    public AnimatedSprite(short framesData[][], boolean flipped)
    {
        frameIndex = 0;
        elapsed = 0;
        repeatsLeft = 0;

        frames = framesData;
        for (int index = frames.length; --index >= 0;)
            ResourceLoader.updateRefs(frames[index], 1);

        setFrame(0, flipped ? -1 : 1, false);
    }

    /**
     * Wraps one data array as a set of one that loops.
     */
    public AnimatedSprite(short data[])

    {
        this(new short[][] {
            data
        }, true);
    }

    /**
     * The copy shares the same arrays and raises their counts again, so it needs its own release.
     * It starts over on set 0 and keeps only whether the repeat count was -1; any other count
     * becomes 1.
     */
    public final AnimatedSprite copy()
    {
        return new AnimatedSprite(frames, repeatCount == -1);
    }

    public final int getFrameCount()

    {
        return currentFrame[4];
    }

    public final short[] getCurrentData()
    {
        return currentFrame;
    }

    public final int getFrameDataOffset()
    {
        // The top bit of the offset word is masked off, so offsets range from 0 to 32767.
        return ((int) currentFrame[5 + frameIndex * 3]) & 0x7fff;
    }

    /**
     * Scans the slot block at the frame's data offset, whose first word is the entry count,
     * followed by five words per entry. Returns the index just after the first entry whose leading
     * word is zero, or -1 when no entry qualifies, including when the count is zero.
     */
    public final int findSlot( int slotId ) {
        int offset = getFrameDataOffset();
        int count = currentFrame[ offset++ ];
        while ( --count >= 0 ) {
            if ( currentFrame[ offset ] == 0 ) {
                offset++;
                return offset;
            }
            offset += 5;
        }
        return -1;
    }

    /**
     * Consumes whole frame durations from the accumulated time. With a repeat count of 1 and three
     * frames of 100 each, advance(250) ends on frame 2 with 50 left; advance(60) then wraps, drops
     * repeatsLeft to 0 and holds frame 2 with 10 left. A negative count never reaches 0, so the
     * sequence wraps to frame 0 forever.
     */
    public final void advance(int deltaTime)
    {
        int frameDuration = currentFrame[6 + frameIndex * 3];
        for (elapsed += deltaTime; elapsed >= frameDuration; frameDuration = currentFrame[6 + frameIndex * 3])
        {
            elapsed -= frameDuration;
            // Discarding the remainder means that, when durations are non-zero, at most one frame
            // is stepped per call.
            if (dropLeftover)
                elapsed = 0;
            int frameCount = currentFrame[4];
            frameIndex++;
            if (frameIndex >= frameCount)
            {
                if (repeatsLeft > 0)
                    repeatsLeft--;
                frameIndex = 0;
                // Once out of repeats, the animation stays on the last frame instead of frame 0,
                // and later calls keep it there.
                if (repeatsLeft == 0)
                    frameIndex = frameCount - 1;
            }
        }
    }

    /**
     * Draws the current frame with its origin at (x, y). Outside the buffer pass, the frame's
     * alpha is blended linearly toward the next frame's alpha. For example, alpha 255 going to 0
     * over a duration of 100 with 25 elapsed gives (0*25 + 255*75)/100 = 191.
     */
    public final void paintFrame(Graphics g, int x, int y)
    {
        final short frame[] = currentFrame;
        if (!drawingMask)
        {
            int nextFrame = frameIndex + 1;
            // On the last frame, the next frame is frame 0 only while repeats remain; otherwise
            // the frame blends with itself and its alpha holds steady.
            if (nextFrame == currentFrame[4])
                nextFrame = repeatsLeft != 0 ? 0 : frameIndex;
            int currentAlpha = frame[7 + frameIndex * 3];
            int targetAlpha = frame[7 + nextFrame * 3];
            int duration = frame[6 + frameIndex * 3];
            int blendAlpha = (targetAlpha * elapsed + currentAlpha * (duration - elapsed)) / duration;
            if (blendAlpha != 255)
            {
                // A blended alpha of 0 means the frame is fully transparent, so nothing is drawn.
                if (blendAlpha == 0)
                    return;
                short currentFrame[] = this.currentFrame;
                short width = currentFrame[2];
                short height = currentFrame[3];
                // Offscreen pass: the buffer is filled with a key colour and the frame is drawn
                // into it with the static flag set, so the nested call skips blending. Passing the
                // origin makes the frame's top-left land at buffer (0,0).
                ResourceLoader.ensureBuffer(width, height);
                Image bufferImg = ResourceLoader.bufferImage;
                int bufferData[] = ResourceLoader.bufferPixels;
                drawingMask = true;
                ResourceLoader.bufferGraphics.setColor(0xffff00ff);
                ResourceLoader.bufferGraphics.fillRect(0, 0, currentFrame[2], currentFrame[3]);
                paintFrame(ResourceLoader.bufferGraphics, currentFrame[0], currentFrame[1]);
                drawingMask = false;
                // Pixels that still hold the key become fully transparent; every other pixel keeps
                // its RGB and takes the blended alpha in its top byte.
                bufferImg.getRGB(bufferData, 0, width, 0, 0, width, height);
                int alpha = blendAlpha << 24;
                int i = width * height;
                do
                {
                    if (--i < 0)
                        break;
                    int data;
                    if ((data = bufferData[i]) == 0xffff00ff)
                        bufferData[i] = 0;
                    else
                        bufferData[i] = alpha | data & 0xffffff;
                } while (true);
                // Subtracting the origin places the buffer where a direct draw would have put the
                // frame.
                g.drawRGB(bufferData, 0, width, x - currentFrame[0], y - currentFrame[1], width, height, true);
                return;
            }
        }
        int current = y;
        int nStrips = 0;
        // From here the strips are drawn directly, offset by the frame's origin.
        x -= frame[0];
        current -= frame[1];
        int ptr = frame[5 + frameIndex * 3];
        ptr &= 0x7fff;
        // Skips the slot block (its count word plus five words per entry) to reach the strip
        // count.
        nStrips = frame[ptr++];
        ptr += nStrips * 5;
        nStrips = frame[ptr++];
        do
        {
            if (--nStrips < 0)
                break;
            // Type 1 is an image: x, y, then a word whose low 11 bits index the loader's image
            // list and whose bits 13 and 14 request mirroring.
            int stripType = frame[ptr++];
            if (stripType == 1)
            {
                int imgX = frame[ptr++];
                int imgY = frame[ptr++];
                short imgIndex = frame[ptr++];
                Image img = (Image)ResourceLoader.images.elementAt(imgIndex & 0x7ff);
                imgX += x;
                imgY += current;
                // Bit 13 maps to Sprite.TRANS_MIRROR (2) and bit 14 adds TRANS_MIRROR_ROT180 (1);
                // with both set the value is 3, a 180-degree rotation. The anchor 0x14 is
                // TOP|LEFT.
                if ((imgIndex >>>= 13) != 0)
                {
                    int transform = 0;
                    if (((int)imgIndex & 1) != 0)
                        transform = 2;
                    if (((int)imgIndex & 2) != 0)
                        transform |= 1;
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, imgX, imgY, 0x14);
                } else
                {
                    g.drawImage(img, imgX, imgY, 0x14);
                }
                continue;
            }
            // Every other strip type carries a colour as two words, high half first. The low half
            // is masked so its sign bit doesn't spread: 0x00FF and (short)0x8000 give 0x00FF8000.
            g.setColor(frame[ptr++] << 16 | (frame[ptr++] & 0xffff));
            int e1x;
            int e1y;
            int e2x;
            int e2y;
            if (stripType == 4/*TYPE_LINE*/)
            {
                e1x = ((int)(x + frame[ptr++]));
                e1y = ((int)(current + frame[ptr++]));
                e2x = ((int)(x + frame[ptr++]));
                e2y = ((int)(current + frame[ptr++]));
                g.drawLine(e1x, e1y, e2x, e2y);
            } else
            if (stripType == 3/*TYPE_RECT*/)
            {
                e1x = x + frame[ptr++];
                e1y = current + frame[ptr++];
                e2x = frame[ptr++];
                e2y = frame[ptr++];
                g.drawRect(e1x, e1y, e2x, e2y);
            } else
            if (stripType == 2/*TYPE_FILLRECT*/)
            {
                e1x = x + frame[ptr++];
                e1y = current + frame[ptr++];
                e2x = frame[ptr++];
                e2y = frame[ptr++];
                g.fillRect(e1x, e1y, e2x, e2y);
            } else
            if (stripType == 5)
            {
                e1x = x + frame[ptr++];
                e1y = current + frame[ptr++];
                e2x = frame[ptr++];
                e2y = frame[ptr++];
                ResourceLoader.fillEllipse(g, e1x, e1y, e2x, e2y);
            } else
            {
				// Any other type is a polygon: a point count, then two words per point, which ptr
				// skips after the fill.
				short nLocalStrips = frame[ptr++];
				ResourceLoader.fillPolygon( g, x, current, frame, ptr, nLocalStrips );
				ptr += nLocalStrips << 1;
                continue;
            }
        } while (true);
    }

    /**
     * Switches to data set iFrame and restarts it from frame 0 with the given repeat count, where
     * -1 loops. bDropLeftover controls whether advance carries excess time into the next frame.
     */
    public final void setFrame(int iFrame, int repeats, boolean bDropLeftover)
    {
        currentFrame = frames[iFrame];
        repeatCount = repeats;
        dropLeftover = bDropLeftover;
        resetTo(0);
    }

    /**
     * Finds the current set by identity; this relies on currentFrame always being an element of
     * frames, which setFrame ensures.
     */
    public final int findFrameIndex()
    {
        int index;
        for (index = 0; currentFrame != frames[index]; index++) { }

        return index;
    }

    public final int getFrameSetCount()
    {
        return frames.length;
    }

    /**
     * Restores the full repeat budget and sets elapsed time to zero, so it also restarts a
     * finished animation.
     */
    public final void resetTo(int frame)
    {
        frameIndex = frame;
        repeatsLeft = repeatCount;
        elapsed = 0;
    }

    public final int getFrameIndex()
    {
        return frameIndex;
    }

    /**
     * True once the repeat budget reaches 0; a count of -1 never reaches it.
     */
    public final boolean isFinished()
    {
        if (repeatsLeft == 0)
            return true;
        return false;
    }

    public final int getOriginX()
    {
        return (short)currentFrame[0];
    }

    public final int getOriginY()
    {
        return (short)currentFrame[1];
    }

    public final int getWidth()
    {
        return (short)currentFrame[2];
    }

    public final int getHeight()
    {
        return (short)currentFrame[3];
    }

    /**
     * Lowers the count of each array that the constructor raised, then lets the loader flush.
     * Nulling frames makes a second call do nothing.
     */
    public final void release()
    {
        if (frames != null)
        {
            for (int index = frames.length; --index >= 0;)
                ResourceLoader.updateRefs(frames[index], -1);

            ResourceLoader.flush();
            frames = null;
        }
    }

    /**
     * Draws the current frame like paintFrame, but with no alpha blending and without drawing
     * nested polygon groups. Image and filled-rectangle strips lying wholly outside
     * (0,0)-(clipW,clipH) are skipped, and a null image is ignored. Here ptr uses pre-increment,
     * so it always indexes the last word read.
     */
    public final void paintClipped(Graphics g, int px, int py, int clipW, int clipH)
    {
        short frame[] = currentFrame;
        px -= frame[0];
        py -= frame[1];
        int ptr = getFrameDataOffset();
        // Passes the slot block; the ++ptr below then reads the strip count at the same index
        // paintFrame uses.
        ptr += frame[ptr] * 5;
        int nStrips = frame[++ptr];
        do
        {
            if (--nStrips < 0)
                break;
            int stripType = frame[++ptr];
            if (stripType == 1/*TYPE_IMG*/)
            {
                int imgX = px + frame[++ptr];
                int imgY = py + frame[++ptr];
                short imgIndex = frame[++ptr];
                Image img = (Image)ResourceLoader.images.elementAt(imgIndex & 0x7ff);
                if (img != null && imgX < clipW && imgY < clipH && imgX + img.getWidth() > 0 && imgY + img.getHeight() > 0)
                {
                    if ((imgIndex >>>= 13) != 0)
                    {
                        int transform = 0;
                        if (((int)imgIndex & 1) != 0)
                            transform = 2;
                        if (((int)imgIndex & 2) != 0)
                            transform |= 1;
                        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, imgX, imgY, 0x14);
                    } else
                    {
                        g.drawImage(img, imgX, imgY, 0x14);
                    }
                }
                continue;
            }
            g.setColor(frame[++ptr] << 16 | (frame[++ptr] & 0xffff));

            if (stripType == 4/*TYPE_LINE*/)
            {
                int x1 = px + frame[++ptr];
                int y1 = py + frame[++ptr];
                int x2 = px + frame[++ptr];
                int y2 = py + frame[++ptr];
                g.drawLine(x1, y1, x2, y2);
            } else
            if (stripType == 3)
            {
                int rx = px + frame[++ptr];
                int ry = py + frame[++ptr];
                int rwidth = frame[++ptr];
                int rheight = frame[++ptr];
                g.drawRect(rx, ry, rwidth, rheight);
            } else
            if (stripType == 2)
            {
                int rx = px + frame[++ptr];
                int ry = py + frame[++ptr];
                short rwidth = frame[++ptr];
                short rheight = frame[++ptr];
                if (rx < clipW && ry < clipH && rx + rwidth > 0 && ry + rheight > 0)
                    g.fillRect(rx, ry, rwidth, rheight);
            } else
            if (stripType == 5)
            {
                int rx = px + frame[++ptr];
                int ry = py + frame[++ptr];
                int rwidth = frame[++ptr];
                int rheight = frame[++ptr];
                ResourceLoader.fillEllipse(g, rx, ry, rwidth, rheight);
            } else
            {
                // A nested group is passed over: its count word, then two words per entry.
                short nLocalStrips = frame[++ptr];
                ptr += nLocalStrips << 1;
            }
        } while (true);
    }

    /**
     * Picks the frame whose span contains time. With durations 100, 100, 100, a time of 150 gives
     * frame 1 (cumulative 200 > 150), and a time of 500 stops at the last frame. resetTo zeroes
     * elapsed, so the offset inside that frame is lost and the repeat budget is restored.
     */
    public final void seekTime(int time)
    {
        int sum = 0;
        int i;
        for (i = 0; i < currentFrame[4] - 1; i++)
        {
            sum += currentFrame[6 + i * 3];
            if (sum > time)
                break;
        }

        resetTo(i);
    }

    /**
     * Returns the sum of every frame duration in the current set, which is the length of one pass
     * through it.
     */
    public final int totalDuration()
    {
        int sum = 0;
        for (int iFrame = 0; iFrame < currentFrame[4]; iFrame++)
            sum += currentFrame[6 + iFrame * 3];

        return sum;
    }

    /**
     * The data arrays, shared with copies and the loader; null after release.
     */
    private short frames[][];
    /**
     * The selected element of frames; its header and per-frame words drive both timing and
     * drawing.
     */
    private short currentFrame[];
    private int frameIndex;
    private int elapsed;
    // when set, leftover time is dropped after each frame step
    private boolean dropLeftover;
    /**
     * The repeat count given to setFrame; resetTo copies it into repeatsLeft, which advance counts
     * down.
     */
    private int repeatCount;
    private int repeatsLeft;
    /**
     * Shared by all instances and set only while paintFrame draws into the loader's buffer, so
     * that the nested call draws strips directly.
     */
    private static boolean drawingMask = false;

}
