/** Drawing tables read by GameCanvas and BitmapFont (GameCanvas implements this interface). */
interface Drawable {
    /** Pairs (character, glyph) of the bitmap font; glyph 0 is the space and every unmapped character. */
    char[] CHAR_MAP = {
            '!', 1, '"', 2, '#', 3, '$', 4, '%', 5, '&', 6, '\'', 7, '(', 8, ')', 9, '*', 10, '+', 11, ',', 12, '-', 13,
            '.', 14, '/', 15, '0', 16, '1', 17, '2', 18, '3', 19, '4', 20, '5', 21, '6', 22, '7', 23, '8', 24, '9', 25,
            ':', 26, ';', 27, '<', 28, '=', 29, '>', 30, '?', 31, '@', 32, 'A', 33, 'B', 34, 'C', 35, 'D', 36, 'E', 37,
            'F', 38, 'G', 39, 'H', 40, 'I', 41, 'J', 42, 'K', 43, 'L', 44, 'M', 45, 'N', 46, 'O', 47, 'P', 48, 'Q', 49,
            'R', 50, 'S', 51, 'T', 52, 'U', 53, 'V', 54, 'W', 55, 'X', 56, 'Y', 57, 'Z', 58, '[', 59, '\\', 60, ']', 61,
            '^', 62, '_', 63, '`', 64, 'a', 65, 'b', 66, 'c', 67, 'd', 68, 'e', 69, 'f', 70, 'g', 71, 'h', 72, 'i', 73,
            'j', 74, 'k', 75, 'l', 76, 'm', 77, 'n', 78, 'o', 79, 'p', 80, 'q', 81, 'r', 82, 's', 83, 't', 84, 'u', 85,
            'v', 86, 'w', 87, 'x', 88, 'y', 89, 'z', 90, '{', 91, '|', 92, '}', 93, '~', 94};
    /** Ink colour of text styles 0..8 (0 normal, 1 title, 2 disabled, 3 HP, 4 highlight, 5 speech, 6 notice, 8 MP). */
    int[] FONT_COLORS = {0xFFFFFF, 0xFFD200, 0x808080, 0xFF5050, 0xD04000, 0xF0F0F0, 0xFFFF60, 0x60FF60, 0x60A0FF};
    /** Images loaded with a BitmapFont transform: pairs (image id, PixelImage transform); none in this build. */
    int[] transformedImages = {};
    /** Transform slots beside the default one: BitmapFont.init(slots.length + 1). */
    int[] slots = {};
    /** Per level: {image id, palette, first frame, last frame, ...} frame ranges cached for that image; none listed. */
    int[][][] spriteData = new int[19][0][];
}
