import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Renderer: the game's sprite and font class. A sprite holds frames (size and offset),
// animations (lists of frame and duration) and palettes (one colour each). With no art, a
// frame draws as a flat rectangle of its size in the palette's colour. Font entries draw
// text with the device font in the palette's colour. Every draw goes to the static target
// set with setGraphics().
public class Renderer {
    // One animation tick is one game frame.
    private static final int TICK_MS = 83;
    // Sprite.TRANS_MIRROR (javax.microedition.lcdui.game), for drawRegion.
    private static final int TRANS_MIRROR = 2;
    /**
     * Every position is worked out as a top-left corner first (alignX, alignY, the frame offsets),
     * so each draw call uses this one anchor.
     */
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    /**
     * Shared by all instances. Every draw method returns without drawing while it is null.
     */
    private static Graphics target;
    // One byte per ISO-8859-1 code, nonzero = drawable; null = all drawable.
    private static byte[] fontMap;
    private static boolean tintOn;
    /**
     * Kept null whenever the tint is off, so tinted() needs only one check before the pair scan.
     */
    private static int[] tintPairs;

    // Last text width from getTextWidth().
    public static int lastResult;

    // Image[palette][frame] once something was decoded, else null.
    public Object imageCache;
    public int paletteCount;
    // Extra pixels between text lines.
    public int lineSpacing;

    private int frameCount;
    private int[] frameW;
    private int[] frameH;
    private int[] frameX;
    private int[] frameY;
    private int[][] animFrames;
    private int[][] animTicks;
    private int[] colours;
    private int palette;
    // Font SIZE_* from the data, or -1 for the default font.
    private int fontSize = -1;
    // Line height from the data, or 0 for the font's own height.
    private int lineHeight;
    private Font font;
    private short[] lastLines;

    public Renderer() {
    }

    public static void setGraphics(Graphics g) {
        target = g;
    }

    public static Graphics getGraphics() {
        return target;
    }

    public static void loadFontMap(byte[] map) {
        fontMap = map;
    }

    // While on, decodeFrames() scales palette pairs[i] to pairs[i+1] percent brightness.
    public static void setTint(boolean on, int[] pairs) {
        tintOn = on;
        tintPairs = on ? pairs : null;
    }

    /**
     * Unsigned little-endian, 0..65535: bytes 0x34 0x12 give 0x1234. Needs p + 1 < d.length, or
     * the array access throws.
     */
    private static int u16(byte[] d, int p) {
        return (d[p] & 0xFF) | ((d[p + 1] & 0xFF) << 8);
    }

    // Reads the entry (little-endian): frames, animations, palettes, optional font size and line height.
    public void load(byte[] data, int offset) {
        // Cleared before the null check, so nothing built for the previous entry survives a
        // reload, even one with null data.
        imageCache = null;
        font = null;
        lastLines = null;
        if (data == null) {
            return;
        }
        int p = offset;
        frameCount = u16(data, p);
        p += 2;
        frameW = new int[frameCount];
        frameH = new int[frameCount];
        frameX = new int[frameCount];
        frameY = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frameW[i] = u16(data, p);
            frameH[i] = u16(data, p + 2);
            // Offsets are signed: the short cast maps 0xFFFE to -2, giving -32768..32767.
            frameX[i] = (short) u16(data, p + 4);
            frameY[i] = (short) u16(data, p + 6);
            p += 8;
        }
        int anims = u16(data, p);
        p += 2;
        animFrames = new int[anims][];
        animTicks = new int[anims][];
        for (int a = 0; a < anims; a++) {
            int n = u16(data, p);
            p += 2;
            animFrames[a] = new int[n];
            animTicks[a] = new int[n];
            for (int j = 0; j < n; j++) {
                animFrames[a][j] = u16(data, p);
                // Each animation entry takes 3 bytes: a u16 frame index, then one unsigned byte of
                // ticks (0..255).
                animTicks[a][j] = data[p + 2] & 0xFF;
                p += 3;
            }
        }
        paletteCount = u16(data, p);
        p += 2;
        colours = new int[paletteCount];
        for (int i = 0; i < paletteCount; i++) {
            // Colours are stored R, G, B, high byte first, unlike the u16 fields: FF 80 00 gives
            // 0xFF8000.
            colours[i] = ((data[p] & 0xFF) << 16) | ((data[p + 1] & 0xFF) << 8) | (data[p + 2] & 0xFF);
            p += 3;
        }
        // The font bytes are read only when the array reaches that far. An entry that ends after
        // its palettes gets the default font and the font's own height.
        fontSize = p < data.length ? data[p] & 0xFF : -1;
        lineHeight = p + 1 < data.length ? data[p + 1] & 0xFF : 0;
    }

    // Builds the cached images of frames first..last (last -1 = to the end) in palette pal.
    // copyPal is always -1 in the game and is not used.
    public void decodeFrames(int pal, int first, int last, int copyPal) {
        // An out-of-range palette returns before the cache exists, so a bad call allocates
        // nothing.
        if (pal < 0 || pal >= paletteCount) {
            return;
        }
        // last is clamped into range: with 5 frames, -1 or 9 both become 4.
        if (last < 0 || last >= frameCount) {
            last = frameCount - 1;
        }
        if (first < 0) {
            first = 0;
        }
        // Both levels are made on first need. Frames already decoded for this palette stay when
        // another range is decoded.
        if (imageCache == null) {
            imageCache = new Image[paletteCount][];
        }
        Image[][] cache = (Image[][]) imageCache;
        if (cache[pal] == null) {
            cache[pal] = new Image[frameCount];
        }
        // The tint is baked in here. Images decoded earlier keep their old colour, and the fill
        // fallback in draw() uses the untinted colour.
        int colour = tinted(pal);
        for (int f = first; f <= last; f++) {
            int w = frameW[f];
            int h = frameH[f];
            // Zero-size frames stay null, because Image.createImage rejects a zero width or
            // height.
            if (w <= 0 || h <= 0) {
                continue;
            }
            Image img = Image.createImage(w, h);
            Graphics g = img.getGraphics();
            g.setColor(colour);
            g.fillRect(0, 0, w, h);
            cache[pal][f] = img;
        }
    }

    // The colour of palette pal, scaled by the tint pairs when the tint is on.
    private int tinted(int pal) {
        int c = colours[pal];
        if (!tintOn || tintPairs == null) {
            return c;
        }
        // Pairs are read two at a time and the first match wins. An odd trailing value is ignored.
        for (int i = 0; i + 1 < tintPairs.length; i += 2) {
            if (tintPairs[i] == pal) {
                int pct = tintPairs[i + 1];
                // Each channel is clamped after scaling: red 200 at 150 gives 300, clamped to 255;
                // at 50 it gives 100.
                int r = Math.min(255, ((c >> 16) & 0xFF) * pct / 100);
                int g = Math.min(255, ((c >> 8) & 0xFF) * pct / 100);
                int b = Math.min(255, (c & 0xFF) * pct / 100);
                return (r << 16) | (g << 8) | b;
            }
        }
        return c;
    }

    // Ends loading. Everything load() keeps (sizes, offsets, animations, colours) is still
    // needed to draw and to decode palettes later, so there is nothing to drop.
    public void finishLoading() {
    }

    public void setPalette(int pal) {
        palette = pal;
    }

    // Draws frame at origin x,y with its offset; flags & 1 mirrors horizontally.
    public void draw(int frame, int x, int y, int flags) {
        Graphics g = target;
        // The palette is checked here because setPalette() accepts any value.
        if (g == null || frame < 0 || frame >= frameCount || palette < 0 || palette >= paletteCount) {
            return;
        }
        int w = frameW[frame];
        int h = frameH[frame];
        if (w <= 0 || h <= 0) {
            return;
        }
        boolean mirror = (flags & 1) != 0;
        // Mirroring reflects the offset about x: offset 4 and width 10 span x+4..x+14 normally and
        // x-14..x-4 mirrored.
        int left = mirror ? x - frameX[frame] - w : x + frameX[frame];
        int top = y + frameY[frame];
        Image[][] cache = (Image[][]) imageCache;
        // A frame with no decoded image draws as a rectangle in the untinted palette colour.
        Image img = cache != null && cache[palette] != null ? cache[palette][frame] : null;
        if (img != null) {
            g.drawRegion(img, 0, 0, w, h, mirror ? TRANS_MIRROR : 0, left, top, TOP_LEFT);
        } else {
            g.setColor(colours[palette]);
            g.fillRect(left, top, w, h);
        }
    }

    // Draws the frame stored at entry `frame` of animation `anim`.
    public void drawAnimFrame(int anim, int frame, int x, int y, int flags) {
        if (frame < 0 || frame >= getFrameCount(anim)) {
            return;
        }
        draw(animFrames[anim][frame], x, y, flags);
    }

    // Draws animation `anim` at the entry its own clock points to.
    public void drawAnim(int anim, int x, int y, int flags) {
        if (getFrameCount(anim) == 0) {
            return;
        }
        int[] ticks = animTicks[anim];
        int total = 0;
        for (int i = 0; i < ticks.length; i++) {
            total += ticks[i];
        }
        int entry = 0;
        if (total > 0) {
            // The clock is the system time, so every sprite showing the same animation runs in
            // step. Example: ticks {2, 3}, total 5, t = 3 gives entry 1.
            int t = (int) ((System.currentTimeMillis() / TICK_MS) % total);
            // Ends within the array because t < total. Entries of 0 ticks are always skipped.
            while (t >= ticks[entry]) {
                t -= ticks[entry];
                entry++;
            }
        }
        draw(animFrames[anim][entry], x, y, flags);
    }

    // Number of entries in animation anim.
    public int getFrameCount(int anim) {
        if (animFrames == null || anim < 0 || anim >= animFrames.length) {
            return 0;
        }
        return animFrames[anim].length;
    }

    // Duration in ticks of entry `frame` of animation anim.
    public int getFrameParts(int anim, int frame) {
        // Also returns 0 for an unknown animation, since getFrameCount() is 0 then.
        if (getFrameCount(anim) <= frame || frame < 0) {
            return 0;
        }
        return animTicks[anim][frame];
    }

    public int getFrameWidth(int frame) {
        return frame >= 0 && frame < frameCount ? frameW[frame] : 0;
    }

    public int getFrameHeight(int frame) {
        return frame >= 0 && frame < frameCount ? frameH[frame] : 0;
    }

    // ---- Font side ----

    private Font font() {
        // Made once per load(), which clears it.
        if (font == null) {
            // Only the three MIDP sizes are taken. A size byte of 0 equals SIZE_MEDIUM, so it
            // picks the medium bold font, not the default.
            if (fontSize == Font.SIZE_SMALL || fontSize == Font.SIZE_MEDIUM || fontSize == Font.SIZE_LARGE) {
                font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSize);
            } else {
                font = Font.getDefaultFont();
            }
        }
        return font;
    }

    private static boolean drawable(char c) {
        // With a map loaded, chars at 256 and above never draw, and the map needs 256 entries.
        return fontMap == null || (c < 256 && fontMap[c] != 0);
    }

    public int getLineHeight() {
        return lineHeight > 0 ? lineHeight : font().getHeight();
    }

    // Width of chars start..end-1, skipping undrawable ones; draws them too when g is not null.
    private int run(Graphics g, String s, int start, int end, int x, int y) {
        Font f = font();
        int w = 0;
        int i = start;
        // Undrawable chars add no width and split the text into runs, each drawn separately right
        // after the last.
        while (i < end) {
            if (!drawable(s.charAt(i))) {
                i++;
                continue;
            }
            int j = i;
            int rw = 0;
            while (j < end && drawable(s.charAt(j))) {
                rw += f.charWidth(s.charAt(j));
                j++;
            }
            // The shift applies to the whole sum: line height 20 and font height 15 give (20 - 15
            // + 1) >> 1 = 3.
            if (g != null) {
                g.setFont(f);
                // the glyphs stand in the middle of the line, the odd pixel above them
                g.drawSubstring(s, i, j - i, x + w, y + (getLineHeight() - f.getHeight() + 1 >> 1), TOP_LEFT);
            }
            w += rw;
            i = j;
        }
        return w;
    }

    public int getTextWidth(String s) {
        // Static, so it holds the last width measured by any instance.
        lastResult = s == null ? 0 : run(null, s, 0, s.length(), 0, 0);
        return lastResult;
    }

    // Splits s into lines of at most maxWidth pixels, breaking at spaces and at '\n'.
    // Returns {lineCount, start0, end0, start1, end1, ...}; h does not limit the lines.
    public short[] wrapText(String s, int maxWidth, int h) {
        Font f = font();
        int len = s == null ? 0 : s.length();
        // Slot 0 stays unused while building. 17 slots hold 8 lines before the array grows.
        short[] out = new short[17];
        int n = 0;
        int start = 0;
        while (start < len) {
            int end = start;
            int space = -1;
            int w = 0;
            while (end < len) {
                char c = s.charAt(end);
                if (c == '\n') {
                    break;
                }
                if (c == ' ') {
                    space = end;
                }
                int cw = drawable(c) ? f.charWidth(c) : 0;
                // end > start lets a line take at least one char, even one wider than maxWidth, so
                // the loop always advances.
                if (w + cw > maxWidth && end > start) {
                    break;
                }
                w += cw;
                end++;
            }
            int next;
            // A break at '\n' or ' ' consumes that char. At the end of the text, next passes len
            // and stops the loop.
            if (end >= len || s.charAt(end) == '\n' || s.charAt(end) == ' ') {
                next = end + 1;
            } else if (space > start) {
                end = space;
                next = space + 1;
            } else {
                // one word wider than the line: break inside it
                next = end;
            }
            // Doubles when the next pair would not fit: 17 slots become 34.
            if (2 * n + 3 > out.length) {
                short[] grown = new short[out.length * 2];
                System.arraycopy(out, 0, grown, 0, out.length);
                out = grown;
            }
            // Positions are stored as short, which keeps text indices below 32768.
            out[2 * n + 1] = (short) start;
            out[2 * n + 2] = (short) end;
            n++;
            start = next;
        }
        // Trimmed to the lines found. Null or empty text gives {0}.
        short[] lines = new short[2 * n + 1];
        System.arraycopy(out, 1, lines, 1, 2 * n);
        lines[0] = (short) n;
        // Kept for drawWrappedText() called with null lines.
        lastLines = lines;
        return lines;
    }

    // Left edge of a line of width w for the anchor; RIGHT wins over HCENTER.
    private static int alignX(int x, int w, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - w;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            // An odd width leaves the extra pixel on the right: width 31 starts at x - 15.
            return x - (w >> 1);
        }
        return x;
    }

    // Top edge of a block of height h for the anchor.
    private static int alignY(int y, int h, int anchor) {
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - h;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - (h >> 1);
        }
        return y;
    }

    // Draws lines firstLine.. of a wrapText result (null = the last one), at most maxLines
    // of them (-1 = all), each aligned on x, the drawn block aligned on y.
    public void drawWrappedText(String s, short[] lines, int x, int y, int firstLine, int maxLines, int anchor) {
        Graphics g = target;
        if (g == null || s == null || palette < 0 || palette >= paletteCount) {
            return;
        }
        if (lines == null) {
            // The stored wrap may come from other text, which is why the line end is clamped to
            // s.length() below.
            lines = lastLines != null ? lastLines : wrapText(s, Integer.MAX_VALUE, 0);
        }
        if (firstLine < 0) {
            firstLine = 0;
        }
        // A firstLine past the last line makes count zero or negative, and nothing is drawn.
        int count = lines[0] - firstLine;
        if (maxLines >= 0 && count > maxLines) {
            count = maxLines;
        }
        if (count <= 0) {
            return;
        }
        int lh = getLineHeight();
        int step = lh + lineSpacing;
        // Spacing counts only between lines: 3 lines of 12 with spacing 2 give 3 * 14 - 2 = 40.
        int top = alignY(y, count * step - lineSpacing, anchor);
        g.setColor(colours[palette]);
        for (int i = 0; i < count; i++) {
            int k = 2 * (firstLine + i) + 1;
            int start = lines[k];
            int end = Math.min(lines[k + 1], s.length());
            // Each line is measured first because alignX needs its width before it is drawn.
            int w = run(null, s, start, end, 0, 0);
            run(g, s, start, end, alignX(x, w, anchor), top + i * step);
        }
    }

    public void drawString(String s, int x, int y, int anchor) {
        Graphics g = target;
        if (g == null || s == null || palette < 0 || palette >= paletteCount) {
            return;
        }
        // Measures first for the same reason: the anchor needs the width.
        int w = run(null, s, 0, s.length(), 0, 0);
        g.setColor(colours[palette]);
        run(g, s, 0, s.length(), alignX(x, w, anchor), alignY(y, getLineHeight(), anchor));
    }
}
