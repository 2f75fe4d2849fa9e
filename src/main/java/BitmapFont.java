import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Palettised sprite sheet (frames, animations, cached images) that also draws bitmap-font text. */
final class BitmapFont {
    private static int[] transforms;          // registered PixelImage transforms (init/registerTransform)
    private static byte[] glyphOf;            // char -> glyph, built from Drawable.CHAR_MAP
    private static int inkColor;              // font colour that styles replace
    private static int textWidth, textHeight; // metrics of the last measureText
    private static final int[] box = new int[4];

    private byte[] data;                      // raw blob, dropped by dropRawData
    private int[][] palettes;                 // [palette][colour] ARGB
    private int[] frameW, frameH, frameX, frameY, pixelStart;
    private short[][] anims;                  // [anim] = frame, duration, frame, duration...
    private Image[][] cache;                  // [palette][frame]
    private int transform;
    private int frameOverride = -1;           // setFrame
    private int palette;
    private int glyphCount;
    private short[] charWidths;
    private int lineSpacing;

    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234. Each byte is masked with 255 so that a negative
     * byte does not sign-extend.
     */
    private static int u16(byte[] d, int o) {
        return (d[o] & 255) | (d[o + 1] & 255) << 8;
    }

    /**
     * Two little-endian halves. An ARGB colour with alpha of 0x80 or more comes out as a negative
     * int.
     */
    private static int s32(byte[] d, int o) {
        return u16(d, o) | u16(d, o + 2) << 16;
    }

    /** Reads the sprite blob (see the pinned format) starting at offset. */
    final void load(byte[] d, int o) {
        int np = d[o++] & 255, nc = d[o++] & 255;
        palettes = new int[np][nc];
        for (int p = 0; p < np; p++)
            for (int c = 0; c < nc; c++, o += 4)
                palettes[p][c] = s32(d, o);
        int n = u16(d, o);
        o += 2;
        frameW = new int[n];
        frameH = new int[n];
        frameX = new int[n];
        frameY = new int[n];
        pixelStart = new int[n];
        for (int f = 0; f < n; f++, o += 8) {
            frameW[f] = u16(d, o);
            frameH[f] = u16(d, o + 2);
            // The short cast sign-extends, so offsets can be negative: 0xFFF6 becomes -10.
            frameX[f] = (short) u16(d, o + 4);
            frameY[f] = (short) u16(d, o + 6);
        }
        // Pixel data follows the frame headers at one byte per pixel, frames back to back.
        // pixelStart is an absolute offset into d, so an 8x4 frame takes 32 bytes.
        for (int f = 0; f < n; f++) {
            pixelStart[f] = o;
            o += frameW[f] * frameH[f];
        }
        anims = new short[u16(d, o)][];
        o += 2;
        for (int a = 0; a < anims.length; a++) {
            // The stored count is in steps and each step is a (frame, duration) pair, so 3 steps
            // give 6 shorts.
            short[] an = anims[a] = new short[u16(d, o) << 1];
            o += 2;
            for (int i = 0; i < an.length; i++, o += 2)
                an[i] = (short) u16(d, o);
        }
        data = d;
        // Per-palette rows are created lazily by image().
        cache = new Image[np][];
    }

    private Image image(int p, int f) {
        // A palette index that is past the end or never set falls back to palette 0.
        if (p >= palettes.length || palettes[p] == null)
            p = 0;
        Image[] c = cache[p];
        if (c == null)
            c = cache[p] = new Image[frameW.length];
        int w = frameW[f], h = frameH[f];
        // After dropRawData, frames not yet built stay null and drawFrame skips them. A frame with
        // zero width or height never gets an image.
        if (c[f] == null && data != null && w > 0 && h > 0) {
            int[] px = new int[w * h], col = palettes[p];
            for (int i = 0, o = pixelStart[f]; i < px.length; i++) {
                int v = data[o + i] & 255;
                // Index 255 is fully transparent. Every other index must be below the palette's
                // colour count.
                px[i] = v == 255 ? 0 : col[v];
            }
            if (transform != 0)
                px = PixelImage.transform(px, w, h, transform);
            c[f] = Image.createRGBImage(px, w, h, true);
        }
        return c[f];
    }

    /** Builds the images of frames first..last (-1 = up to the last frame) in palette p (copy: always -1 here). */
    final void prepareFrame(int p, int first, int last, int copy) {
        // A negative or too-large last is clamped to the final frame.
        if (last < 0 || last >= frameW.length)
            last = frameW.length - 1;
        for (; first <= last; first++)
            image(p, first);
    }

    /** Drops the raw data: only frames already built can be drawn afterwards. */
    final void dropRawData() {
        data = null;
    }

    final void release() {
        data = null;
        cache = null;
    }

    /** Sets palette p from C x u32 ARGB (little-endian). */
    final void setPalette(int p, byte[] colours) {
        // Growing copies both arrays. Slots between the old end and p stay null, so image() maps
        // them to palette 0.
        if (p >= palettes.length) {
            int[][] np = new int[p + 1][];
            System.arraycopy(palettes, 0, np, 0, palettes.length);
            palettes = np;
            Image[][] nc = new Image[p + 1][];
            System.arraycopy(cache, 0, nc, 0, cache.length);
            cache = nc;
        }
        // Four bytes per colour; trailing bytes that do not fill a colour are ignored.
        int[] c = palettes[p] = new int[colours.length >> 2];
        for (int i = 0; i < c.length; i++)
            c[i] = s32(colours, i << 2);
        // Cached images of this palette are dropped so they are rebuilt with the new colours.
        cache[p] = null;
    }

    /** Sets the size of the transform table. */
    static void init(int n) {
        transforms = new int[n];
    }

    static void registerTransform(int slot, int t) {
        transforms[slot] = t;
    }

    /** Draws every frame with the PixelImage transform of a slot (bit 1 flip x, 2 flip y, 4 swap axes). */
    final void useTransform(int slot) {
        // The frame metrics are changed in place, so each call compounds on the previous one. The
        // axis swap comes first so that the mirrors use the swapped width and height.
        int t = transform = transforms[slot];
        for (int f = 0; f < frameW.length; f++) {
            if ((t & 4) != 0) {
                int s = frameW[f];
                frameW[f] = frameH[f];
                frameH[f] = s;
                s = frameX[f];
                frameX[f] = frameY[f];
                frameY[f] = s;
            }
            if ((t & 1) != 0)
                frameX[f] = -frameX[f] - frameW[f];
            if ((t & 2) != 0)
                frameY[f] = -frameY[f] - frameH[f];
        }
        // Images built under the old transform are all dropped.
        cache = new Image[palettes.length][];
    }

    /** Number of palettes (callers compare palette indexes with it). */
    final int getPaletteCount() {
        return palettes.length;
    }

    final int getFrameTotal(int anim) {
        // Two shorts per step.
        return anims[anim].length >> 1;
    }

    /** Duration in ms of step i of an animation. */
    final int getAnimDuration(int anim, int i) {
        return anims[anim][(i << 1) + 1];
    }

    /** While f >= 0 animation steps of this sheet are drawn with frame f (overlay pass); -1 = off. */
    final void setFrame(int f) {
        frameOverride = f;
    }

    final Image getImage() {
        return cache == null ? null : image(0, 0);
    }

    final int getRowHeight(int frame) {
        return frameH[frame];
    }

    /** b = {left, top, right, bottom} of the frame drawn at x, y; flags bit 0/1 mirror it about x / y. */
    final void getFrameBounds(int[] b, int f, int x, int y, int flags) {
        int w = frameW[f], h = frameH[f];
        // When mirrored, left = x - frameX - w, the mirror image of the unmirrored span about x.
        b[0] = x + ((flags & 1) != 0 ? -frameX[f] - w : frameX[f]);
        b[1] = y + ((flags & 2) != 0 ? -frameY[f] - h : frameY[f]);
        b[2] = b[0] + w;
        b[3] = b[1] + h;
    }

    final void drawFrame(Graphics g, int f, int x, int y, int flags) {
        Image im = image(palette, f);
        if (im != null) {
            // The shared box is static, so drawing is not reentrant across threads.
            getFrameBounds(box, f, x, y, flags);
            // flags bit 0 -> TRANS_MIRROR (2), bit 1 -> TRANS_MIRROR_ROT180 (1); both = TRANS_ROT180 (3)
            g.drawRegion(im, 0, 0, frameW[f], frameH[f], (flags & 1) << 1 | (flags & 2) >> 1, box[0], box[1],
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws frame i of an animation. */
    final void drawFrame(Graphics g, int anim, int i, int x, int y, int flags) {
        // The override replaces only the frame; the step timing still comes from the anim.
        drawFrame(g, frameOverride >= 0 ? frameOverride : anims[anim][i << 1], x, y, flags);
    }

    final void setStyle(int p) {
        palette = p;
    }

    final int getStyle() {
        return palette;
    }

    /** Sets the alpha of every colour of palette p. */
    final void setAlpha(int p, int alpha) {
        int[] c = palettes[p];
        // Only the low 8 bits of alpha survive the shift. Transparent index 255 is not affected
        // because it bypasses the palette.
        for (int i = 0; i < c.length; i++)
            c[i] = alpha << 24 | c[i] & 0xFFFFFF;
        cache[p] = null;
    }

    // ---- text: glyph g is frame g, chosen through Drawable.CHAR_MAP; glyph 0 = space / unknown ----

    /** Builds the char -> glyph table for count glyphs; color is the ink colour of the font art. */
    static void prepareGlyphs(int count, int color) {
        char[] map = Drawable.CHAR_MAP;
        // Characters 256 and above are not in the table and are drawn as glyph 0.
        glyphOf = new byte[256];
        // Pairs whose glyph is count or more are left out, so those characters stay glyph 0.
        for (int i = 0; i + 1 < map.length; i += 2)
            if (map[i] < 256 && map[i + 1] < count)
                glyphOf[map[i]] = (byte) map[i + 1];
        inkColor = color & 0xFFFFFF;
    }

    /** Uses count glyphs and makes one palette per text style: the ink colour becomes Drawable.FONT_COLORS[style]. */
    final void setGlyphCount(int count) {
        glyphCount = count;
        int[] base = palettes[0];
        int[] colors = Drawable.FONT_COLORS;
        // Only palette 0 is kept as the base; any other palette is replaced. Palette s is then the
        // style used by setStyle(s).
        palettes = new int[colors.length][base.length];
        // Only colours whose RGB equals the ink colour are recoloured, and their alpha is kept.
        for (int s = 0; s < colors.length; s++)
            for (int c = 0; c < base.length; c++)
                palettes[s][c] = (base[c] & 0xFFFFFF) == inkColor ? base[c] & 0xFF000000 | colors[s] & 0xFFFFFF : base[c];
        cache = new Image[colors.length][];
    }

    final void setCharWidths(short[] widths) {
        charWidths = widths;
    }

    private int glyph(char c) {
        // The table holds bytes, so & 255 reads glyphs up to 255 as positive.
        int g = c < 256 ? glyphOf[c] & 255 : 0;
        // glyphCount can be lower than the count given to prepareGlyphs, so this check is repeated
        // here.
        return g < glyphCount ? g : 0;
    }

    private int width(String s, int from, int to) {
        int w = 0;
        while (from < to)
            w += charWidths[glyph(s.charAt(from++))];
        return w;
    }

    final int getLineHeight() {
        // The line height is the height of frame 0, the space glyph.
        return frameH[0];
    }

    final int getLineSpacing() {
        return lineSpacing;
    }

    final void setLineSpacing(int spacing) {
        lineSpacing = spacing;
    }

    /** Back to the default line spacing. */
    final void setGap() {
        lineSpacing = 0;
    }

    /** Breaks text into lines of at most width pixels (at spaces, or anywhere in a long word, and at '\n'). Returns
     * {lineCount, end0, width0, end1, width1, ...}: line k runs from end(k-1) to end(k), its break included. */
    final short[] wrap(String s, int width, int height) {
        int n = s.length(), lines = 0, start = 0, space = -1, w = 0;
        // Worst case is one line per character plus the closing line: n + 1 lines need 1 + 2(n +
        // 1) = 2n + 3 shorts.
        short[] t = new short[2 * n + 3];
        for (int i = 0; i <= n; i++) {
            // The end of the text acts as a final '\n', so the last line is always recorded.
            char c = i < n ? s.charAt(i) : '\n';
            if (c == '\n') {
                // The end includes the '\n'. The closing line at i == n ends at n.
                t[1 + 2 * lines] = (short) (i < n ? i + 1 : n);
                t[2 + 2 * lines++] = (short) width(s, start, i);
                start = i + 1;
                space = -1;
                w = 0;
                continue;
            }
            int cw = charWidths[glyph(c)];
            // A break needs at least one character on the line, and never happens on a space. A
            // space may overhang the width and becomes the break point at the next overflow. A
            // single character wider than width still gets a line of its own.
            if (w + cw > width && i > start && c != ' ') {
                // The line breaks at the last space after its start, otherwise mid-word at i.
                int end = space > start ? space : i;
                t[2 + 2 * lines] = (short) width(s, start, end);
                // The space is consumed: the next line starts after it, and the finished line's
                // width excludes it.
                start = space > start ? space + 1 : i;
                t[1 + 2 * lines++] = (short) start;
                space = -1;
                // The width restarts as the part of the word carried onto the new line.
                w = width(s, start, i);
            }
            if (c == ' ')
                space = i;
            w += cw;
        }
        // An empty string gives one line of width 0.
        t[0] = (short) lines;
        short[] r = new short[1 + 2 * lines];
        System.arraycopy(t, 0, r, 0, r.length);
        return r;
    }

    /** Line k of a line table runs from the end of line k-1 to t[1 + 2k] (its break included); t[2 + 2k] is its width. */
    private static int lineStart(short[] t, int k) {
        return k == 0 ? 0 : t[2 * k - 1];
    }

    private static int lineEnd(String s, short[] t, int k) {
        int to = t[1 + 2 * k];
        // The trailing '\n' or space is kept in the table but is not drawn or copied.
        return to > lineStart(t, k) && (s.charAt(to - 1) == '\n' || s.charAt(to - 1) == ' ') ? to - 1 : to;
    }

    /** The text with '\n' inserted where wrap breaks it. */
    final String wrap(String s, int width) {
        short[] t = wrap(s, width, 0);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < t[0]; i++) {
            if (i > 0)
                b.append('\n');
            b.append(s.substring(lineStart(t, i), lineEnd(s, t, i)));
        }
        return b.toString();
    }

    /** Cuts the text to at most width pixels. */
    final String truncate(String s, int width) {
        int n = s.length();
        // Characters are dropped from the end until the text fits. The result may be empty.
        while (n > 0 && width(s, 0, n) > width)
            n--;
        return s.substring(0, n);
    }

    /** Measures the text ('\n' separates lines): see getTextWidth / measuredHeight. */
    final void measureText(String s) {
        short[] t = wrap(s, Integer.MAX_VALUE, 0);
        textWidth = 0;
        for (int i = 0; i < t[0]; i++)
            textWidth = Math.max(textWidth, t[2 + 2 * i]);
        // Spacing only falls between lines: 3 lines of height 10 with spacing 2 give 3 * 12 - 2 =
        // 34.
        textHeight = t[0] * (getLineHeight() + lineSpacing) - lineSpacing;
    }

    static int getTextWidth() {
        return textWidth;
    }

    static int measuredHeight() {
        return textHeight;
    }

    final void drawString(Graphics g, String s, int x, int y, int anchor) {
        // An unbounded width means lines break only at '\n'.
        drawWrapped(g, s, wrap(s, Integer.MAX_VALUE, 0), x, y, 0, -1, anchor);
    }

    /** Draws count lines (-1 = all) of a wrapped text from line first; the anchor places the block of lines. */
    final void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor) {
        // If first is at or past the line count, n is zero or less and nothing is drawn.
        int n = lines[0] - first;
        if (count >= 0 && count < n)
            n = count;
        int step = getLineHeight() + lineSpacing;
        // VCENTER raises the block by half its height. BOTTOM and BASELINE both align the block's
        // bottom to y.
        if ((anchor & Graphics.VCENTER) != 0)
            y -= (n * step - lineSpacing) >> 1;
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
            y -= n * step - lineSpacing;
        for (int i = first; i < first + n; i++, y += step) {
            int from = lineStart(lines, i), to = lineEnd(s, lines, i), lx = x;
            // Alignment is per line, using that line's width from the table.
            if ((anchor & Graphics.HCENTER) != 0)
                lx -= lines[2 + 2 * i] >> 1;
            else if ((anchor & Graphics.RIGHT) != 0)
                lx -= lines[2 + 2 * i];
            for (; from < to; from++) {
                int gl = glyph(s.charAt(from));
                // The glyph is drawn in the palette chosen by setStyle.
                drawFrame(g, gl, lx, y, 0);
                lx += charWidths[gl];
            }
        }
    }
}
