// The game's sprite sheet: palettised RLE frames, animations and palettes loaded from one pack
// entry. A sheet with a line height is also a bitmap font (glyph k = frame k) and draws byte text.
// Frame images are built lazily per palette and cached.

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Parsed tables stay public for GameObject's animation and bounds code, while pixels stay as RLE
 * runs in src until image() decodes one frame for one palette into cache[pal][frame].
 */
public class Sprite {
    // While >= 0, text paints and measure() use only bytes [textStart, textEnd) of the array.
    public static int textStart = -1;
    public static int textEnd = -1;
    /**
     * Written by every measure() call, 0 for null text.
     */
    public static int measuredWidth;

    /**
     * The Graphics used by every overload that takes no Graphics; set by setGraphics or
     * drawText(Graphics, ...).
     */
    private static Graphics target;
    /**
     * Compared with each sheet's cacheGen in image(); a mismatch makes that sheet drop its whole
     * cache on its next lookup.
     */
    private static int generation;
    /**
     * One scratch buffer shared by every sheet's decoding, grown to the largest frame's pixel
     * count.
     */
    private static int[] rgbBuf;

    /**
     * frameX/frameY place the frame relative to the draw point and are signed; frameW/frameH are
     * read unsigned with & 0xFFFF.
     */
    public short[] frameX, frameY, frameW, frameH;
    public int paletteCount;
    public int animCount;
    /**
     * Animation a owns entries frameBase[a] to frameBase[a + 1] - 1 of animFrames, offsetsX,
     * offsetsY and animTicks.
     */
    public short[] frameBase;           // animCount + 1 entries
    public short[] animFrames, offsetsX, offsetsY;
    public byte[] animTicks;
    public byte[] glyphInfo = new byte[1];  // [0] = line height
    /**
     * When null, the character code itself is the glyph index.
     */
    public byte[] lookup;               // char -> glyph, -1 = none
    /**
     * Added to the line height to give the pitch between text lines.
     */
    public int lineGap;
    public byte[] buildData;            // loaded data until finish()

    private byte[] src;
    private int[] pixOff;
    private int numFrames;
    /**
     * ARGB colours; image() maps each run's colour index through one palette.
     */
    private int[][] palettes = new int[0][];
    private int palette;
    /**
     * cache[pal][frame], built under generation cacheGen.
     */
    private Image[][] cache;
    private int cacheGen;

    public static void setGraphics(Graphics g) {
        target = g;
    }

    public static void init() {
        textStart = -1;
        textEnd = -1;
        measuredWidth = 0;
        rgbBuf = null;
    }

    public static void trimBuffer() {
        // Only buffers above 65536 ints are dropped; the next decode allocates just the size it
        // needs.
        if (rgbBuf != null && rgbBuf.length > 65536) rgbBuf = null;
    }

    // Drops every sheet's image cache (rebuilt on demand); the target Graphics stays.
    public static void releaseAll() {
        // Lazy: nothing is freed here for the caches, each sheet discards its own on its next
        // image() call.
        generation++;
        rgbBuf = null;
        System.gc();
    }

    // Number of segments of text[off, off+len) split at byte sep; out gets each segment's end.
    public static int countSegments(byte[] text, int off, int len, int sep, int[] out) {
        // Example: "ab|c" split at '|' gives out[0] = 2, out[1] = 4 and returns 2; null text
        // returns 1 and writes nothing.
        int n = 1;
        if (text == null) return n;
        int end = Math.min(text.length, off + len);
        for (int i = off; i < end; i++) {
            if (text[i] == (byte) sep) {
                if (out != null && n - 1 < out.length) out[n - 1] = i;
                n++;
            }
        }
        if (out != null && n - 1 < out.length) out[n - 1] = end;
        return n;
    }

    public void load(byte[] data, int offset) {
        // Reset first so a null or failed load leaves an empty sheet; frameBase keeps one entry so
        // frameBase[animCount] stays readable.
        numFrames = 0;
        paletteCount = 0;
        animCount = 0;
        palettes = new int[0][];
        frameX = frameY = frameW = frameH = new short[0];
        frameBase = new short[1];
        animFrames = offsetsX = offsetsY = new short[0];
        animTicks = new byte[0];
        glyphInfo = new byte[1];
        pixOff = new int[0];
        src = null;
        buildData = null;
        cache = null;
        if (data == null) return;
        // Layout, big-endian: palette count, per palette a colour count and u32 colours; u16 frame
        // count, per frame x, y, w, h then 3-byte runs; u16 animation count, per animation a count
        // and 7-byte entries; last the line-height byte.
        try {
            int p = offset;
            int np = data[p++] & 0xFF;
            int[][] pals = new int[np][];
            for (int i = 0; i < np; i++) {
                int n = data[p++] & 0xFF;
                pals[i] = new int[n];
                for (int j = 0; j < n; j++, p += 4) pals[i][j] = (int) u32(data, p);
            }
            int nf = u16(data, p);
            p += 2;
            short[] fx = new short[nf], fy = new short[nf], fw = new short[nf], fh = new short[nf];
            int[] po = new int[nf];
            for (int f = 0; f < nf; f++) {
                fx[f] = (short) u16(data, p);
                fy[f] = (short) u16(data, p + 2);
                fw[f] = (short) u16(data, p + 4);
                fh[f] = (short) u16(data, p + 6);
                p += 8;
                po[f] = p;
                // Runs are only skipped here to find the next frame; e.g. a 4x2 frame covered by
                // runs of 5 and 3 pixels takes two triples, six bytes.
                int total = (fw[f] & 0xFFFF) * (fh[f] & 0xFFFF);
                for (int done = 0; done < total; p += 3) done += u16(data, p);
            }
            int na = u16(data, p);
            p += 2;
            short[] base = new short[na + 1];
            // A first pass reads only each count byte and jumps 1 + 7n bytes so the arrays can be
            // sized; e.g. counts 2 and 3 give frameBase {0, 2, 5}.
            int q = p, count = 0;
            for (int a = 0; a < na; a++) {
                base[a] = (short) count;
                int n = data[q] & 0xFF;
                count += n;
                q += 1 + n * 7;
            }
            base[na] = (short) count;
            short[] af = new short[count], ox = new short[count], oy = new short[count];
            byte[] at = new byte[count];
            int k = 0;
            for (int a = 0; a < na; a++) {
                int n = data[p++] & 0xFF;
                for (int j = 0; j < n; j++, k++, p += 7) {
                    af[k] = (short) u16(data, p);
                    // Read as u16 and cast to short, so offsets are signed: 65535 becomes -1.
                    ox[k] = (short) u16(data, p + 2);
                    oy[k] = (short) u16(data, p + 4);
                    // GameObject.animate reads this byte unsigned and treats 0 as 1 tick.
                    at[k] = data[p + 6];
                }
            }
            glyphInfo[0] = data[p];
            // Fields are replaced only after the whole block parsed.
            palettes = pals;
            paletteCount = np;
            frameX = fx; frameY = fy; frameW = fw; frameH = fh;
            pixOff = po;
            numFrames = nf;
            frameBase = base;
            animCount = na;
            animFrames = af; offsetsX = ox; offsetsY = oy; animTicks = at;
            src = data;
            buildData = data;
        } catch (RuntimeException e) {
            // Any out-of-range read or bad size ends here and empties the sheet.
            load(null, 0);
        }
    }

    // Pre-builds palette pal's images of frames [from, to) (to = -1: all).
    public void buildPalette(int pal, int from, int to, int unused) {
        // Forces decoding into the cache; an unknown palette is ignored and a negative from starts
        // at 0.
        if (pal < 0 || pal >= paletteCount) return;
        if (to < 0 || to > numFrames) to = numFrames;
        for (int f = Math.max(0, from); f < to; f++) image(pal, f);
    }

    // Appends a copy of palette 0 as a new palette; code is not used.
    public void addPalette(int code) {
        // With no palettes the copy is empty, so every colour index decodes as 0, fully
        // transparent; image() grows the cache for the extra row.
        int[][] np = new int[paletteCount + 1][];
        System.arraycopy(palettes, 0, np, 0, paletteCount);
        int[] copy = new int[paletteCount > 0 ? palettes[0].length : 0];
        if (paletteCount > 0) System.arraycopy(palettes[0], 0, copy, 0, copy.length);
        np[paletteCount] = copy;
        palettes = np;
        paletteCount++;
    }

    public void finish() {
        // Only this reference is dropped; src still holds the data, so frames keep decoding.
        buildData = null;
    }

    public void startBuild() {
        // Drops just this sheet's images.
        cache = null;
    }

    public void loadFrame(int frame) {
        if (frame >= 0 && frame < numFrames && paletteCount > 0) image(palette < paletteCount ? palette : 0, frame);
    }

    public void setPalette(int p) {
        palette = p;
    }

    public int getLineHeight() {
        return glyphInfo[0] & 0xFF;
    }

    // ---- frames ----

    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        // Flag 1 mirrors horizontally, 2 vertically, 3 both; flags are mapped to the MIDP Sprite
        // transforms TRANS_MIRROR (2), TRANS_MIRROR_ROT180 (1) and TRANS_ROT180 (3).
        if (g == null || frame < 0 || frame >= numFrames || paletteCount == 0) return;
        int w = frameW[frame] & 0xFFFF, h = frameH[frame] & 0xFFFF;
        Image img = image(palette >= 0 && palette < paletteCount ? palette : 0, frame);
        if (img == null) return;
        // Example: frameX 3, w 10, x 100 draws at 103..112, mirrored at 87..96, the same span
        // reflected about x.
        int dx = (flags & 1) != 0 ? x - frameX[frame] - w : x + frameX[frame];
        int dy = (flags & 2) != 0 ? y - frameY[frame] - h : y + frameY[frame];
        int trans = (flags & 3) == 1 ? 2 : (flags & 3) == 2 ? 1 : (flags & 3) == 3 ? 3 : 0;
        g.drawRegion(img, 0, 0, w, h, trans, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    public void drawFrame(int frame, int x, int y, int flags) {
        drawFrame(target, frame, x, y, flags);
    }

    public void drawAnimFrame(Graphics g, int anim, int animFrame, int x, int y, int flags) {
        // The anim offset is negated on each mirrored axis so the anchor point mirrors with the
        // frame; a frame index past the animation draws nothing.
        if (anim < 0 || anim >= animCount || animFrame < 0) return;
        int i = frameBase[anim] + animFrame;
        if (i >= frameBase[anim + 1]) return;
        int dx = (flags & 1) != 0 ? -offsetsX[i] : offsetsX[i];
        int dy = (flags & 2) != 0 ? -offsetsY[i] : offsetsY[i];
        drawFrame(g, animFrames[i], x + dx, y + dy, flags);
    }

    // box = {left, top, right, bottom}, right/bottom being the last covered pixel.
    public void computeBounds(int[] box, int frame, int x, int y, int flags) {
        // Same placement as drawFrame; an unknown frame yields a zero-size box, which
        // GameObject.getPixelBounds rejects in favour of its 16x16 default.
        if (frame < 0 || frame >= numFrames) {
            box[0] = box[2] = x;
            box[1] = box[3] = y;
            return;
        }
        int w = frameW[frame] & 0xFFFF, h = frameH[frame] & 0xFFFF;
        box[0] = (flags & 1) != 0 ? x - frameX[frame] - w : x + frameX[frame];
        box[1] = (flags & 2) != 0 ? y - frameY[frame] - h : y + frameY[frame];
        box[2] = box[0] + w - 1;
        box[3] = box[1] + h - 1;
    }

    private Image image(int pal, int frame) {
        if (cacheGen != generation || cache == null) {
            cache = null;
            cacheGen = generation;
        }
        // Grows after addPalette, keeping rows already built.
        if (cache == null || cache.length < paletteCount) {
            Image[][] c = new Image[paletteCount][];
            if (cache != null) System.arraycopy(cache, 0, c, 0, cache.length);
            cache = c;
        }
        if (cache[pal] == null) cache[pal] = new Image[numFrames];
        Image img = cache[pal][frame];
        if (img != null || src == null) return img;
        int w = frameW[frame] & 0xFFFF, h = frameH[frame] & 0xFFFF, total = w * h;
        // Empty frames are not cached and give null, so drawFrame skips them.
        if (total == 0) return null;
        if (rgbBuf == null || rgbBuf.length < total) rgbBuf = new int[total];
        int[] rgb = rgbBuf, colours = palettes[pal];
        int p = pixOff[frame];
        for (int done = 0; done < total; p += 3) {
            // A run is clamped to the pixels left: with 8 pixels, 6 done and a run of 5, only 2
            // are written.
            int run = Math.min(u16(src, p), total - done);
            int ci = src[p + 2] & 0xFF;
            // An index past the palette becomes 0, transparent since alpha is processed.
            int c = ci < colours.length ? colours[ci] : 0;
            for (int end = done + run; done < end; done++) rgb[done] = c;
        }
        img = Image.createRGBImage(rgb, w, h, true);
        cache[pal][frame] = img;
        return img;
    }

    private static int u16(byte[] d, int p) {
        return ((d[p] & 0xFF) << 8) | (d[p + 1] & 0xFF);
    }

    private static long u32(byte[] d, int p) {
        // Built in a long so the top bit does not sign-extend; the caller's int cast keeps the bit
        // pattern.
        return ((long) u16(d, p) << 16) | u16(d, p + 2);
    }

    // ---- text ----

    private int glyph(int c) {
        int k;
        // A lookup byte of 0xFF means no glyph; other bytes are masked to 0..254, and indices past
        // numFrames also mean none.
        if (lookup != null) {
            k = c < lookup.length ? lookup[c] : -1;
            if (k == -1) return -1;
            k &= 0xFF;
        } else {
            k = c;
        }
        return k < numFrames ? k : -1;
    }

    private int advance(int c) {
        // Width fallback: the glyph's own width, 0 for control codes below 32, the space glyph's
        // width, else half the line height rounded up (9 gives 5), or 4.
        int k = glyph(c);
        if (k >= 0) return frameW[k] & 0xFFFF;
        if (c < 32) return 0;
        k = glyph(32);
        if (k >= 0) return frameW[k] & 0xFFFF;
        int lh = getLineHeight();
        return lh > 0 ? (lh + 1) / 2 : 4;
    }

    private static int rangeStart(byte[] text) {
        return textStart >= 0 ? Math.min(textStart, text.length) : 0;
    }

    private static int rangeEnd(byte[] text) {
        return textEnd >= 0 ? Math.min(textEnd, text.length) : text.length;
    }

    // Width of text[a, b) up to the first newline; control pairs (1, param) count nothing.
    private int lineWidth(byte[] text, int a, int b) {
        int w = 0;
        for (int i = a; i < b; i++) {
            int c = text[i] & 0xFF;
            if (c == 10) break;
            // Byte 1 takes the next byte as its parameter, so both are skipped.
            if (c == 1) i++;
            else w += advance(c);
        }
        return w;
    }

    private void drawRun(Graphics g, byte[] text, int a, int b, int x, int y) {
        for (int i = a; i < b; i++) {
            int c = text[i] & 0xFF;
            if (c == 10) break;
            if (c == 1) {
                i++;
                continue;
            }
            int k = glyph(c);
            if (k >= 0) {
                // Each glyph draws at the pen position and the pen moves by its frame width.
                drawFrame(g, k, x, y, 0);
                x += frameW[k] & 0xFFFF;
            } else {
                x += advance(c);
            }
        }
    }

    private int blockTop(int y, int lines, int anchor) {
        // Example: 3 lines of height 10 with gap 2 give 34, so VCENTER starts at y - 17 and BOTTOM
        // at y - 34.
        int h = lines * getLineHeight() + (lines - 1) * lineGap;
        if ((anchor & Graphics.VCENTER) != 0) return y - h / 2;
        if ((anchor & Graphics.BOTTOM) != 0) return y - h;
        return y;
    }

    private static int alignX(int x, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) return x - w / 2;
        if ((anchor & Graphics.RIGHT) != 0) return x - w;
        return x;
    }

    public int measure(byte[] text) {
        int w = 0;
        if (text != null) {
            int end = rangeEnd(text);
            // Running to a <= end counts a trailing newline as a final empty line; empty text
            // makes one pass of width 0.
            for (int a = rangeStart(text); a <= end; ) {
                w = Math.max(w, lineWidth(text, a, end));
                while (a < end && text[a] != 10) a++;
                a++;
            }
        }
        measuredWidth = w;
        return w;
    }

    // Also makes g the target of the draws that follow without a Graphics.
    public void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
        target = g;
        drawTextBlock(g, text, x, y, anchor);
    }

    // Lines split at byte 10; the vertical anchor places the whole block.
    public void drawTextBlock(Graphics g, byte[] text, int x, int y, int anchor) {
        if (g == null || text == null) return;
        int a = rangeStart(text), end = rangeEnd(text);
        // countSegments finds one line per newline plus one, matching the loop below.
        int top = blockTop(y, countSegments(text, a, end - a, 10, null), anchor);
        int pitch = getLineHeight() + lineGap;
        while (a <= end) {
            // Each line is aligned by its own width, so HCENTER centres every line separately.
            drawRun(g, text, a, end, alignX(x, lineWidth(text, a, end), anchor), top);
            while (a < end && text[a] != 10) a++;
            a++;
            top += pitch;
        }
    }

    public void drawText(byte[] text, int x, int y, int anchor) {
        drawTextBlock(target, text, x, y, anchor);
    }

    public void drawTextBlock(byte[] text, int x, int y, int anchor) {
        drawTextBlock(target, text, x, y, anchor);
    }

    public void drawText(String text, int x, int y, int anchor) {
        if (text != null) drawTextBlock(target, text.getBytes(), x, y, anchor);
    }

    // r[0] = lines, r[2i+1] = end offset of line i, r[2i+2] = its pixel width.
    public short[] wrapText(byte[] text, int maxWidth) {
        if (text == null) return new short[1];
        // Two passes: one counts lines to size the array, the second fills it.
        short[] r = new short[1 + 2 * wrapPass(text, maxWidth, null)];
        wrapPass(text, maxWidth, r);
        return r;
    }

    private int wrapPass(byte[] text, int maxWidth, short[] out) {
        int end = rangeEnd(text), a = rangeStart(text), n = 0;
        while (true) {
            // next = end + 1 marks the last line; it is replaced when a newline or wrap point ends
            // the line earlier.
            int w = 0, space = -1, spaceW = 0, lineEnd = end, lineW = -1, next = end + 1;
            for (int i = a; i < end; i++) {
                int c = text[i] & 0xFF;
                if (c == 10) {
                    lineEnd = i;
                    next = i + 1;
                    break;
                }
                if (c == 1) {
                    i++;
                    continue;
                }
                int adv = advance(c);
                // The i > a test keeps a too-wide first character on its line, so every line
                // consumes input and the loop ends.
                if (w + adv > maxWidth && i > a) {
                    if (c == 32) {
                        lineEnd = i;
                        next = i + 1;
                    } else if (space >= 0) {
                        lineEnd = space;
                        lineW = spaceW;
                        next = space + 1;
                    } else {
                        // No space seen: the line breaks before this character, which starts the
                        // next line.
                        lineEnd = i;
                        next = i;
                    }
                    break;
                }
                if (c == 32) {
                    space = i;
                    spaceW = w;
                }
                w += adv;
            }
            if (out != null) {
                out[2 * n + 1] = (short) lineEnd;
                out[2 * n + 2] = (short) (lineW >= 0 ? lineW : w);
            }
            n++;
            if (next > end) break;
            a = next;
        }
        if (out != null) out[0] = (short) n;
        return n;
    }

    public void drawLines(byte[] text, short[] lines, int x, int y, int first, int last, int anchor) {
        drawLines(target, text, lines, x, y, first, last, anchor);
    }

    /**
     * lines comes from wrapText; last < 0 means through the final line, and only the drawn lines
     * count for the vertical anchor.
     */
    public void drawLines(Graphics g, byte[] text, short[] lines, int x, int y, int first, int last, int anchor) {
        if (g == null || text == null || lines == null) return;
        int n = lines[0];
        if (last < 0 || last >= n) last = n - 1;
        if (first < 0) first = 0;
        if (first > last) return;
        int top = blockTop(y, last - first + 1, anchor);
        int pitch = getLineHeight() + lineGap;
        int a = rangeStart(text);
        // Lines before first are walked too, only to find where each line starts.
        for (int i = 0; i <= last; i++) {
            int e = Math.min(lines[2 * i + 1] & 0xFFFF, text.length);
            if (i >= first) {
                drawRun(g, text, a, e, alignX(x, lines[2 * i + 2], anchor), top);
                top += pitch;
            }
            // Skips the one newline or space that wrapPass consumed at a break; after a break
            // inside a word the next line starts at e.
            a = e < text.length && (text[e] == 10 || text[e] == 32) ? e + 1 : e;
        }
    }
}
