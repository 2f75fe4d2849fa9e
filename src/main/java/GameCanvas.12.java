import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Drawable, Runnable, Layout {
    public static int frame;
    private static boolean initialized;
    private static boolean started;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    public static int level;
    private static String title;
    private static short[] shortTable;
    private static Button activeButton;
    public static PixelImage[] pixelImages;
    private static short[] frameTable;
    private static long lastTime;
    private static byte[] byteTable;
    public static final int[] valueTable;
    private static int[][] grid;
    public static BitmapFont[] images;
    private static Scene[] scenes;
    public static boolean paused;
    private static String text;
    public static byte[][][] levelBytes;
    public static short[] levelShorts;
    static BitmapFont font;
    private static Tile[] tiles;
    public static String[] texts;
    static Button button;
    public static Graphics graphics = null;
    private static Graphics bufferGraphics = null;
    private static int screenWidth = 176;
    private static int screenHeight = 220;
    private static Display display;
    private static String archiveName;
    private static InputStream input;
    private static int sourceMode;
    private static byte[] sourceBytes;
    private static int sourceOffset;
    private static int streamPosition;
    private static short totalEntries;
    private static int[] entryOffsets;
    private static short chunkCount;
    private static short[] chunkFirstEntries;
    private static int currentChunk;
    static int entryType;
    private static boolean entryFlag;
    private static byte[] skipBuffer;
    private static byte[][] stringTable;
    private static int bytesRead = 0;
    private static String encoding = "UTF-8";
    private static int[] textSlots;
    private static byte[][] textData;
    private static int[] textCounts;
    private static int[][] textOffsets;
    private static String langEn = "EN";
    private static String langDe = "DE";
    private static String langFr = "FR";
    private static String langIt = "IT";
    private static String langEs = "ES";
    private static String langBr = "BR";
    private static String langPt = "PT";
    private static String langJp = "JP";
    private static String langCn = "CN";
    private static String langKr = "KR";
    private static String langRu = "RU";
    private static String langTr = "TR";
    private static String langPl = "PL";
    private static String langCz = "CZ";
    private static String langNl = "NL";

    // Reads the offset table of the current chunk (one more entry than the chunk holds).
    private static void readOffsetTable() {
        int count;
        if (currentChunk == chunkCount - 1) {
            count = totalEntries - chunkFirstEntries[currentChunk];
        } else {
            count = chunkFirstEntries[currentChunk + 1] - chunkFirstEntries[currentChunk];
        }
        entryOffsets = new int[count + 1];
        for (int index = 0; index < count + 1; index++) {
            entryOffsets[index] = readByte() & 0xff | (readByte() & 0xff) << 8
                    | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
        }
    }

    static final void openArchive(String name) {
        sourceMode = 1;
        if (archiveName == null || name == null || name.compareTo(archiveName) != 0) {
            closeArchive();
            archiveName = name;
            sourceBytes = null;
            sourceOffset = 0;
            input = openStream(archiveName);
            totalEntries = (short) readShort();
            chunkFirstEntries = new short[chunkCount = (short) readShort()];
            for (int index = 0; index < chunkCount; index++) {
                chunkFirstEntries[index] = (short) readShort();
            }
            currentChunk = 0;
            readOffsetTable();
        }
    }

    // Mode 3 reads from the in-memory bytes, mode 1 from a resource.
    private static InputStream openStream(String name) {
        InputStream stream = null;
        if (sourceMode == 3) {
            stream = new ByteArrayInputStream(sourceBytes, sourceOffset, sourceBytes.length - sourceOffset);
        } else if (sourceMode == 1) {
            stream = "".getClass().getResourceAsStream(name);
        }
        return stream;
    }

    private static void closeArchive() {
        closeStream();
        if (sourceMode == 3) {
            sourceBytes = null;
        }
        System.gc();
    }

    private static final void closeStream() {
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {}
            input = null;
        }
        streamPosition = 0;
    }

    // Positions the stream at the given entry, switching chunk files if needed, and returns the entry's data length.
    private static int seekEntry(int entry) {
        int chunk;
        for (chunk = chunkCount - 1; chunk >= 0 && chunkFirstEntries[chunk] > entry; chunk--) {}
        if (currentChunk != chunk) {
            currentChunk = chunk;
            closeArchive();
            if (currentChunk == 0) {
                String name = archiveName;
                archiveName = null;
                openArchive(name);
            } else {
                input = openStream(new StringBuffer().append(archiveName).append(".").append(currentChunk).toString());
                readOffsetTable();
            }
        } else if (input == null) {
            if (currentChunk == 0) {
                String name = archiveName;
                archiveName = null;
                openArchive(name);
            } else {
                input = openStream(new StringBuffer().append(archiveName).append(".").append(currentChunk).toString());
            }
        }
        int localIndex = entry - chunkFirstEntries[currentChunk];
        int start = entryOffsets[localIndex];
        int length = entryOffsets[localIndex + 1] - entryOffsets[localIndex];
        int distance = start;
        if (streamPosition != distance) {
            if (streamPosition > distance) {
                closeStream();
                if (currentChunk == 0) {
                    input = openStream(archiveName);
                } else {
                    input = openStream(new StringBuffer().append(archiveName).append(".").append(currentChunk).toString());
                }
            } else {
                distance -= streamPosition;
            }
            skip(distance);
        }
        entryFlag = false;
        if (length > 0) {
            // The first byte of an entry is its type.
            entryType = readByte() & 0xff;
            length--;
        }
        return length;
    }

    static final byte[] readEntry(int entry) {
        int length = seekEntry(entry);
        byte[] data;
        readFully(data = new byte[length], 0, data.length);
        return data;
    }

    private static void skip(int count) {
        if (count == 0) {
            return;
        }
        if (sourceMode == 3) {
            streamPosition += count;
            try {
                for (; count > 0; count = (int) (count - input.skip(count))) {}
                return;
            } catch (Exception e) {
                return;
            }
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        for (; count > 256; count -= 256) {
            readFully(skipBuffer, 0, 256);
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    private static int readByte() {
        int value = 0;
        try {
            value = input.read();
        } catch (Exception e) {}
        streamPosition++;
        return value;
    }

    private static int readShort() {
        return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    private static int readFully(byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = input.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {}
        streamPosition += length;
        return length;
    }

    private static Object readObjectEntry(int entry) {
        seekEntry(entry);
        bytesRead = 0;
        Object result = readObject(input);
        streamPosition += bytesRead;
        return result;
    }

    private static void loadStringTable(String name) {
        if (stringTable == null) {
            InputStream previous = input;
            input = openStream(name);
            int count;
            stringTable = new byte[count = readByte()][];
            for (int index = 0; index < count; index++) {
                int length = readByte();
                stringTable[index] = new byte[length];
                readFully(stringTable[index], 0, length);
            }
            try {
                input.close();
            } catch (Exception e) {}
            input = previous;
        }
    }

    static String getString(int index) {
        if (index >= stringTable.length) {
            return "";
        }
        try {
            return new String(stringTable[index], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static final int getScreenWidth() {
        return screenWidth;
    }

    static final int getScreenHeight() {
        return screenHeight;
    }

    static final void collectGarbage() {
        System.gc();
    }

    static final void setColor(int color) {
        graphics.setColor(color);
    }

    private static void setColorRgb(int red, int green, int blue) {
        graphics.setColor(0xff000000 | red << 16 | green << 8 | blue);
    }

    static final void setClip(int x, int y, int width, int height) {
        setClip(graphics, x, y, width, height);
    }

    static final int getClipX(Graphics g) {
        return g.getClipX();
    }

    static final int getClipY(Graphics g) {
        return g.getClipY();
    }

    static final int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static final int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    static final void clipRect(Graphics g, int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
    }

    static final void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    static final boolean isValid(Graphics g) {
        if (g != null) {
            return true;
        }
        return false;
    }

    static final void drawLine(int x1, int y1, int x2, int y2) {
        drawLine(graphics, x1, y1, x2, y2);
    }

    static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static final void fillRect(int x, int y, int width, int height) {
        fillRect(graphics, x, y, width, height);
    }

    static final void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    static final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    static final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    // Text cannot be anchored with VCENTER, so it is replaced by BASELINE.
    private static void drawString(String str, int x, int y, int anchor) {
        int textAnchor = anchor;
        if ((anchor & 2) != 0) {
            textAnchor = (textAnchor & ~2) | 0x40;
        }
        try {
            graphics.drawString(str, x, y, textAnchor);
            return;
        } catch (Exception e) {
            return;
        }
    }

    static final void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        try {
            g.drawImage(image, x, y, 20);
            return;
        } catch (Exception e) {
            return;
        }
    }

    static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
        return Image.createRGBImage(rgb, width, height, processAlpha);
    }

    static final void drawPixels(Graphics g, int[] pixels, int offset, int scanlength, int x, int y, int width, int height,
            boolean processAlpha) {
        drawPixelsFlipped(g, pixels, offset, scanlength, x, y, width, height, processAlpha, true, 0);
    }

    static final void drawPixelsFlipped(Graphics g, int[] pixels, int offset, int scanlength, int x, int y, int width,
            int height, boolean processAlpha, boolean flipX, int transform) {
        drawPixelsScaled(g, pixels, offset, scanlength, x, y, width, height, processAlpha, flipX, transform, -1, true);
    }

    static final void drawPixelsScaled(Graphics g, int[] pixels, int offset, int scanlength, int x, int y, int width,
            int height, boolean processAlpha, boolean flipX, int transform, int mode, boolean option) {
        if (transform != 0) {
            // Rotations swap width and height.
            if ((transform & 4) != 0) {
                int swap = width;
                width = height;
                height = swap;
                scanlength = width;
            }
            pixels = PixelImage.transform(pixels, width, height, transform);
        }
        if (g == bufferGraphics) {
            drawClipped(g, screenWidth, screenHeight, pixels, scanlength, offset % scanlength, offset / scanlength, x, y,
                    width, height, processAlpha);
            return;
        }
        drawClipped(g, g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight(), pixels,
                scanlength, offset % scanlength, offset / scanlength, x, y, width, height, processAlpha);
    }

    // Clips to the screen when drawing to the buffer; moves the visible pixels to the start of the array.
    private static void drawClipped(Graphics g, int clipRight, int clipBottom, int[] pixels, int scanlength, int column,
            int row, int x, int y, int width, int height, boolean processAlpha) {
        int offset = column + row * scanlength;
        if (g == bufferGraphics) {
            if (x >= clipRight || x + width <= 0 || y >= clipBottom || y + height <= 0) {
                return;
            }
            if (x <= 0) {
                offset -= x;
                width += x;
                x = 0;
            }
            if (x + width >= clipRight) {
                width = clipRight - x;
            }
            if (y + height >= clipBottom) {
                height = clipBottom - y;
            }
            if (y <= 0) {
                offset -= y * scanlength;
                height += y;
                y = 0;
            }
        }
        if (offset > 0) {
            int length = pixels.length;
            int target = 0;
            for (int source = offset; source < length; source++) {
                pixels[target++] = pixels[source];
            }
            offset = 0;
        }
        g.drawRGB(pixels, offset, scanlength, x, y, width, height, processAlpha);
    }

    private static int putByte(byte[] buffer, int offset, byte value) {
        buffer[offset++] = value;
        return offset;
    }

    static int putShort(byte[] buffer, int offset, short value) {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        return offset;
    }

    static short getShort(byte[] buffer, int offset) {
        return (short) (buffer[offset++] & 0xff | (buffer[offset] & 0xff) << 8);
    }

    // Header byte: bits 0-2 type, bit 3 long length, bits 4+ element size or nesting depth.
    private static Object readObject(InputStream stream) {
        Object result = null;
        try {
            int header;
            int size = (header = readStreamByte(stream)) >> 4;
            int type = header & 7;
            int length;
            if ((header & 8) != 0) {
                length = readStreamShort(stream);
            } else {
                length = readStreamByte(stream);
            }
            switch (type) {
                case 0:
                    {
                        byte[] bytes = new byte[length];
                        for (int index = 0; index < length; index++) {
                            bytes[index] = (byte) readStreamByte(stream);
                        }
                        result = bytes;
                        break;
                    }
                case 1:
                    {
                        short[] shorts = new short[length];
                        if (size == 0) {
                            for (int index = 0; index < length; index++) {
                                shorts[index] = (byte) readStreamByte(stream);
                            }
                        } else {
                            for (int index = 0; index < length; index++) {
                                shorts[index] = (short) readStreamShort(stream);
                            }
                        }
                        result = shorts;
                        break;
                    }
                case 2:
                    {
                        int[] ints = new int[length];
                        if (size == 0) {
                            for (int index = 0; index < length; index++) {
                                ints[index] = (byte) readStreamByte(stream);
                            }
                        } else if (size == 1) {
                            for (int index = 0; index < length; index++) {
                                ints[index] = (short) readStreamShort(stream);
                            }
                        } else {
                            for (int index = 0; index < length; index++) {
                                ints[index] = readStreamInt(stream);
                            }
                        }
                        result = ints;
                        break;
                    }
                default:
                    {
                        Object[] array;
                        switch (type & 3) {
                            case 0:
                                {
                                    if (size == 2) {
                                        array = new byte[length][];
                                        break;
                                    }
                                    array = new byte[length][][];
                                    break;
                                }
                            case 1:
                                {
                                    if (size == 2) {
                                        array = new short[length][];
                                        break;
                                    }
                                    array = new short[length][][];
                                    break;
                                }
                            default:
                                {
                                    if (size == 2) {
                                        array = new int[length][];
                                        break;
                                    }
                                    array = new int[length][][];
                                    break;
                                }
                        }
                        for (int index = 0; index < length; index++) {
                            array[index] = readObject(stream);
                        }
                        result = array;
                        break;
                    }
            }
        } catch (Exception e) {}
        return result;
    }

    private static int readStreamByte(InputStream stream) throws IOException {
        int read;
        if ((read = stream.read()) >= 0) {
            bytesRead++;
        }
        return read;
    }

    private static int readStreamShort(InputStream stream) throws IOException {
        return readStreamByte(stream) & 0xff | (readStreamByte(stream) & 0xff) << 8;
    }

    private static int readStreamInt(InputStream stream) throws IOException {
        return readStreamByte(stream) & 0xff | (readStreamByte(stream) & 0xff) << 8
                | ((readStreamByte(stream) & 0xff) << 16 | (readStreamByte(stream) & 0xff) << 24);
    }

    private static int readStreamFully(InputStream stream, byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = stream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {}
        bytesRead += length;
        return length;
    }

    private static String getLanguageCode(int language) {
        switch (language) {
            case 0:
                return langEn;
            case 1:
                return langDe;
            case 2:
                return langFr;
            case 3:
                return langIt;
            case 4:
                return langEs;
            case 5:
                return langBr;
            case 6:
                return langPt;
            case 7:
                return langJp;
            case 8:
                return langCn;
            case 9:
                return langKr;
            case 10:
                return langRu;
            case 11:
                return langTr;
            case 12:
                return langPl;
            case 13:
                return langCz;
            case 14:
                return langNl;
            default:
                return null;
        }
    }

    // Reads a text block into the slot named by its first byte and returns that slot.
    private static int readTextBlock(InputStream stream) {
        int slot = 0;
        try {
            slot = readStreamByte(stream);
            textCounts[slot] = readStreamInt(stream);
            if (textCounts[slot] > 1024) {
                textCounts[slot] = 1024;
            }
            textOffsets[slot] = new int[textCounts[slot] + 1];
            for (int index = 1; index < textCounts[slot] + 1; index++) {
                textOffsets[slot][index] = readStreamInt(stream);
            }
            textData[slot] = new byte[textOffsets[slot][textCounts[slot]]];
            readStreamFully(stream, textData[slot], 0, textData[slot].length);
        } catch (Exception e) {}
        return slot;
    }

    private static void loadTexts(String name, int entry) {
        unloadTexts(entry);
        openArchive(name);
        seekEntry(entry);
        if (textSlots == null) {
            textSlots = new int[32];
            for (int index = 0; index < 32; index++) {
                textSlots[index] = -1;
            }
            textData = new byte[32][];
            textOffsets = new int[32][];
            textCounts = new int[32];
        }
        textSlots[entry] = readTextBlock(input);
        closeArchive();
    }

    // Decodes one- to three-byte UTF-8 sequences; returns an empty string on malformed input.
    private static String decodeUtf8(byte[] bytes, int offset, int length) {
        char[] chars = new char[length];
        int count = 0;
        int position = offset;
        int end = offset + length;
        while (position < end) {
            if ((bytes[position] & 0x80) == 0) {
                chars[count++] = (char) bytes[position++];
                continue;
            }
            if ((bytes[position] & 0xe0) == 224 && position + 2 < end && (bytes[position + 1] & 0xc0) == 128
                    && (bytes[position + 2] & 0xc0) == 128) {
                chars[count++] = (char) ((bytes[position] & 0xf) << 12 | (bytes[position + 1] & 0x3f) << 6
                        | bytes[position + 2] & 0x3f);
                position += 3;
                continue;
            }
            if ((bytes[position] & 0xc0) != 192 || position + 1 >= end || (bytes[position + 1] & 0xc0) != 128) {
                return "";
            }
            chars[count++] = (char) ((bytes[position] & 0x1f) << 6 | bytes[position + 1] & 0x3f);
            position += 2;
        }
        return new String(chars, 0, count);
    }

    // The upper bits of the id select the slot, the lower ten bits the text within it.
    private static String getText(int id) {
        int slot = id >> 10;
        int index = id & 0x3ff;
        try {
            int length;
            if ((length = textOffsets[slot][index + 1] - textOffsets[slot][index]) == 0) {
                return null;
            }
            if (!encoding.equals("UTF-8")) {
                return new String(textData[slot], textOffsets[slot][index], length, encoding);
            }
            return decodeUtf8(textData[slot], textOffsets[slot][index], length);
        } catch (Exception e) {
            return null;
        }
    }

    private static void unloadTexts(int entry) {
        if (textSlots != null) {
            int slot;
            if ((slot = textSlots[entry]) == -1) {
                return;
            }
            textOffsets[slot] = null;
            textData[slot] = null;
            textCounts[slot] = 0;
            textSlots[entry] = -1;
        }
    }
}
