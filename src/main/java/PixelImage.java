/** Transforms of ARGB pixel buffers (flips and axis swaps). */
final class PixelImage {
    /** Returns the w x h result of transform t (bit 1 flip x, bit 2 flip y, bit 4 swap axes) of pixels; w and h are
     * the result's size (for bit 4 the source is h wide and w high). */
    static int[] transform(int[] pixels, int w, int h, int t) {
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int sx = (t & 1) != 0 ? w - 1 - x : x, sy = (t & 2) != 0 ? h - 1 - y : y;
                out[y * w + x] = (t & 4) != 0 ? pixels[sx * h + sy] : pixels[sy * w + sx];
            }
        return out;
    }
}
