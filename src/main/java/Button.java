import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** Animation player over a BitmapFont sheet; also the static sound engine and the scrolled tile map. */
public class Button {

    // ---- animation player ----
    public BitmapFont animTable;   // the sprite sheet whose anims are played
    public int x;
    public int y;
    private int anim = -1;
    private int step;              // current step of the anim
    private int time;              // ms spent in the current step
    private int loops;             // plays left, -1 = endless
    private boolean finished;
    private int lastX;             // point of the last draw, repainted by flush()
    private int lastY;

    public Button(BitmapFont sheet, int x, int y) {
        animTable = sheet;
        this.x = x;
        this.y = y;
    }

    /** Starts anim with the given number of plays (-1 = endless); keeps running if it is already the current anim. */
    public void setAnimation(int anim, int loops) {
        // Asking for the same anim neither restarts it nor changes its loop count.
        if (anim == this.anim) {
            return;
        }
        this.anim = anim;
        this.loops = loops;
        step = 0;
        time = 0;
        finished = false;
    }

    public int getAnim() {
        return anim;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public boolean isFinished() {
        return finished;
    }

    /** Advances the anim by dt milliseconds. */
    public void update(int dt) {
        if (finished || anim < 0) {
            return;
        }
        int n = animTable.getFrameTotal(anim);
        if (n == 0) {
            finished = true;
            return;
        }
        time += dt;
        int d;
        // Durations are clamped to at least 1 ms so a zero duration cannot spin forever. A large
        // dt can pass several steps, or wrap around, in one call.
        while (time >= (d = Math.max(animTable.getAnimDuration(anim, step), 1))) {
            time -= d;
            if (++step < n) {
                continue;
            }
            // Only a positive count runs out: 2 plays the anim twice and then holds the last step.
            // A count of 0 or -1 repeats forever.
            if (loops > 0 && --loops == 0) {
                step = n - 1;
                finished = true;
                return;
            }
            step = 0;
        }
    }

    public void draw() {
        draw(x, y);
    }

    /** Paints the current anim step at (x, y) on the shared canvas graphics. */
    public void draw(int x, int y) {
        lastX = x;
        lastY = y;
        // Guards against a step left over from a longer anim on the same sheet.
        if (anim >= 0 && step < animTable.getFrameTotal(anim)) {
            animTable.drawFrame(GameCanvas.graphics, anim, step, x, y, 0);
        }
    }

    /** Paints the current step again at the last drawn point (overlay pass: uses the sheet's palette and setFrame override). */
    public void flush() {
        draw(lastX, lastY);
    }

    // ---- sound engine ----
    private static final int CHANNELS = 3;    // GameCanvas plays on channels 0..2
    private static byte[][] soundData;
    private static String[] soundTypes;       // MIME of each sound, from the "/0" table
    private static Player[] players = new Player[CHANNELS];
    /**
     * -1 means the channel has no sound.
     */
    private static int[] channelSound = {-1, -1, -1};
    private static boolean[] channelEndless = new boolean[CHANNELS];
    private static int[] channelVolume = new int[CHANNELS];
    private static long[] channelTime = new long[CHANNELS];  // media time at the last updateSounds()
    private static int masterVolume = 100;

    public static void setSoundCount(int count) {
        soundData = new byte[count][];
        soundTypes = new String[count];
    }

    public static void setVolume(int volume) {
        masterVolume = volume;
        for (int ch = 0; ch < CHANNELS; ch++) {
            applyVolume(ch);
        }
    }

    /** Reads sound id = entry id of archive pack; its type byte selects the MIME in the "/0" table. */
    public static void loadSound(String pack, int id) {
        GameCanvas.openArchive(pack);
        soundData[id] = GameCanvas.readEntry(id);
        soundTypes[id] = GameCanvas.getString(GameCanvas.entryType);
    }

    public static boolean isSoundLoaded(int id) {
        return soundData[id] != null;
    }

    /** Plays sound id on channel ch, loops = number of plays (0 = endless), volume 0..100. */
    public static void play(int ch, int id, int loops, int volume, int priority) {
        // Stopping first closes any player still on this channel.
        stop(ch);
        channelSound[ch] = id;
        channelEndless[ch] = loops == 0;
        channelVolume[ch] = volume;
        // No media time has been recorded yet for the new player.
        channelTime[ch] = -1;
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), soundTypes[id]);
            players[ch] = p;
            // MMAPI treats a loop count of -1 as indefinite; otherwise it is the number of plays.
            p.setLoopCount(loops == 0 ? -1 : loops);
            p.realize();
            p.prefetch();
            applyVolume(ch);
            p.start();
        } catch (Exception e) {
            // no audio: an endless sound stays "playing" until stopped, a finite one is over at once
            close(ch);
            if (loops != 0) {
                channelSound[ch] = -1;
            }
        }
    }

    public static boolean isPlaying(int ch) {
        if (channelSound[ch] < 0) {
            return false;
        }
        // With no player, only an endless sound counts as playing, in line with the fallback in
        // play().
        return players[ch] == null ? channelEndless[ch] : players[ch].getState() == Player.STARTED;
    }

    public static void stop(int ch) {
        if (players[ch] != null) {
            try {
                players[ch].stop();
            } catch (Exception e) {
            }
        }
        close(ch);
        channelSound[ch] = -1;
    }

    public static void stopAll() {
        for (int ch = 0; ch < CHANNELS; ch++) {
            stop(ch);
        }
    }

    /** Stops and frees the players of channels first.. (sound data stays loaded). */
    public static void freeSounds(int first) {
        // Channels below first are left playing.
        for (int ch = first; ch < CHANNELS; ch++) {
            stop(ch);
        }
    }

    /** Called once a frame: releases the players whose sound has ended. A player whose media time stands still
     *  is one without an audio device (MicroEmulator leaves it STARTED): an endless sound then stays "playing". */
    public static void updateSounds() {
        for (int ch = 0; ch < CHANNELS; ch++) {
            Player p = players[ch];
            if (p == null) {
                continue;
            }
            long t = p.getMediaTime();
            // A closed endless channel keeps its sound id, so isPlaying reports it until stop().
            if (p.getState() != Player.STARTED || t == channelTime[ch]) {
                close(ch);
                if (!channelEndless[ch]) {
                    channelSound[ch] = -1;
                }
            }
            // This is stored even after close; the channel then has no player and is skipped.
            channelTime[ch] = t;
        }
    }

    private static void applyVolume(int ch) {
        if (players[ch] != null) {
            VolumeControl vc = (VolumeControl) players[ch].getControl("VolumeControl");
            if (vc != null) {
                // The levels multiply: channel 80 at master 50 gives 80 * 50 / 100 = 40.
                vc.setLevel(channelVolume[ch] * masterVolume / 100);
            }
        }
    }

    private static void close(int ch) {
        if (players[ch] != null) {
            players[ch].close();
            players[ch] = null;
        }
    }

    // ---- tile map (one layer) ----
    private static int viewWidth;
    private static int viewHeight;
    private static int tileWidth;
    private static int tileHeight;
    /**
     * Single-element arrays, so layer must be 0.
     */
    private static byte[][] mapCells = new byte[1][];
    private static byte[][] mapFlags = new byte[1][];   // bit0 flip x, bit1 flip y; null = none
    private static int[] mapCols = new int[1];
    private static int[] mapRows = new int[1];
    private static BitmapFont[] mapTiles = new BitmapFont[1];
    private static int[] scrollX = new int[1];
    private static int[] scrollY = new int[1];

    public static void setDisplay(int width, int height, int tileW, int tileH) {
        viewWidth = width;
        viewHeight = height;
        tileWidth = tileW;
        tileHeight = tileH;
    }

    /** sizes = u16 cols, u16 rows (LE); cells = cols*rows tile ids, row-major, 255 = empty. The last four args are
     *  off-screen buffer options of the original engine; tiles are drawn directly. */
    public static void loadMap(int layer, byte[] sizes, byte[] cells, byte[] flags, BitmapFont tiles,
            boolean buffered, int bufferTiles, int wrapX, int wrapY) {
        // Little-endian: bytes 0x28, 0x00 give 40 columns.
        mapCols[layer] = sizes[0] & 0xFF | (sizes[1] & 0xFF) << 8;
        mapRows[layer] = sizes[2] & 0xFF | (sizes[3] & 0xFF) << 8;
        mapCells[layer] = cells;
        mapFlags[layer] = flags;
        mapTiles[layer] = tiles;
    }

    /** Camera: the map pixel shown at the view's top-left. */
    public static void setOrigin(int layer, int x, int y) {
        scrollX[layer] = x;
        scrollY[layer] = y;
    }

    public static int getScrollX(int layer) {
        return scrollX[layer];
    }

    public static int getScrollY(int layer) {
        return scrollY[layer];
    }

    public static int getWidth(int layer) {
        return mapCols[layer] * tileWidth;
    }

    public static int getHeight(int layer) {
        return mapRows[layer] * tileHeight;
    }

    public static int getTileAt(int layer, int col, int row) {
        // Row-major: cell (col, row) is at row * cols + col.
        return mapCells[layer][row * mapCols[layer] + col] & 0xFF;
    }

    public static int getTileFlag(int layer, int col, int row) {
        return mapFlags[layer] == null ? 0 : mapFlags[layer][row * mapCols[layer] + col] & 0xFF;
    }

    /** Draws the tiles of layer visible in the view, with the view's top-left at (x, y) on screen. */
    public static void drawAll(Graphics g, int x, int y, int layer) {
        int sx = scrollX[layer];
        int sy = scrollY[layer];
        // Clamped to 0 when scrolled to negative coordinates.
        int c0 = Math.max(sx / tileWidth, 0);
        int r0 = Math.max(sy / tileHeight, 0);
        // This is the column holding the view's last pixel. A 176-pixel view over 16-pixel tiles
        // at scroll 0 spans columns 0..10.
        int c1 = Math.min((sx + viewWidth - 1) / tileWidth, mapCols[layer] - 1);
        int r1 = Math.min((sy + viewHeight - 1) / tileHeight, mapRows[layer] - 1);
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                int tile = getTileAt(layer, c, r);
                if (tile == 255) {
                    continue;
                }
                int fl = getTileFlag(layer, c, r);
                int px = x + c * tileWidth - sx;
                int py = y + r * tileHeight - sy;
                // drawFrame puts a mirrored frame's left edge at x - frameX - w. Shifting by one
                // tile keeps a tile with frame offset 0 inside its own cell.
                if ((fl & 1) != 0) px += tileWidth;
                if ((fl & 2) != 0) py += tileHeight;
                mapTiles[layer].drawFrame(g, tile, px, py, fl);
            }
        }
    }
}
