import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Drawable, Runnable, Layout {
    static Player2 player;
    static GameSprite followEntity;
    public static int gameState;
    private static int lastScreenId;
    private static boolean drawSuspended;
    public static int pendingState;
    public static Effect2 activeActor;
    public static GameSprite activeLayer;
    private static boolean flagW;
    public static int menuIndex;
    public static int cursorX;
    public static int difficulty;
    private static int enterFullScreen;
    private static int clearFlags;
    private static boolean finishedFlag;
    private static int[] spawnPairs;
    private static boolean soundOn;
    private static boolean dialogOpen;
    private static int chunkStart;
    private static int[] soundPriority;
    private static int[] soundRank;
    private static int[] spriteHeights;
    private static int chunkEnd;
    private static boolean autoPlay;
    public static int frameCounter4;
    private static int chunkLimit;
    private static int frameCounter2;
    private static boolean hintShown;
    static final int[][] animTable;
    private static int[][] altTable;
    private static int[] listStart;
    private static int[] commandCodes;
    private static int[] listItems;
    private static int bonusCount2;
    private static int bonusIndex;
    private static int chainTimer;
    private static int listVisible;
    private static boolean cacheReady;
    private static int fontWidth;
    private static int[] sectionBounds;
    private static int[] codeArray;
    public static boolean hasSave2;
    private static BitmapFont popup;
    private static boolean menuOpen;
    private static boolean paused;
    public static int tickCount;
    static int lastTouchX;
    static int lastTouchY;
    private static Button loaderCallback;
    private static boolean loadFailed;
    private static boolean canContinue;
    private static boolean endFlag;
    private static int actionCode;
    private static boolean skipIntro;
    public static BitmapFont[] fonts;
    public static BitmapFont[] images;
    private static long bestTimeMs;
    public static int currentLevel;
    private static int bossPhase;
    public static int viewX;
    public static int viewY;
    public static int[] mapCells;
    private static byte[] byteBuffer;
    private static BitmapFont[] layers;
    private static int[] mapIds;
    private static String[][] dialogText;
    public static int levelResult;
    public static int introTimer;
    public static int[] spriteFlags;
    public static int[] bootTiles;
    private static int[] flagTable;
    private static int[][] pixelRows;
    private static int enemyIndex;
    private static Position[] bullets;
    private static boolean bossDefeated;
    public static byte[][][] tileData;
    public static short[] shortBuffer;
    public static byte[][][] collisionData;
    public static short[] collisionIndex;
    static SpeechBubble dialog;
    private static int delayTimer;
    static boolean needRedrawA;
    private static boolean forceRedraw;
    private static int lastRowKey;
    private static int lastColKey;
    static boolean hasChanges;
    private static boolean hudDirty;
    public static int fadeLevel;
    public static int fadeDirection;
    private static BitmapFont[] backdrops;
    private static int hudTop;
    private static int hudFlags;
    private static int exitCode;
    private static int[] savedState;
    private static boolean isSaving;
    public static Graphics graphics = null;
    private static int screenWidth = 176;
    private static int screenHeight = 220;
    private static Image bannerImage = null;

    private static void loadStage() {
        try {
            if (cursorX == 0) {
                switch (enterFullScreen) {
                    case 5:
                        try {
                            loadStringTable("/0");
                            Button.setSoundCount(23);
                            Button.setVolume(100);
                            loadResource("/3");
                            for (int i = 0; i < 23; i++) {
                                loadSoundChunk(i);
                                if (i < 11) {
                                    soundPriority[i] = 1;
                                } else {
                                    soundPriority[i] = 0;
                                }
                            }
                            releaseStream();
                        } catch (Exception e) {
                            releaseStream();
                            e.printStackTrace();
                        }
                        break;
                    case 6:
                        loadResource("/29");
                        backdrops[0] = loadImage(0, 1, true, true);
                        backdrops[0].prepareFrame(0, 0, -1, -1);
                        backdrops[1] = loadImage(1, 1, true, true);
                        backdrops[4] = loadImage(4, 1, true, false);
                        backdrops[2] = fonts[4];
                        releaseStream();// 关闭流
                        break;
                    case 7:
                        loadResource("/4");
                        backdrops[2] = fonts[4] = loadImage(1, 1, false, false);
                        backdrops[2].prepareFrame(0, 0, 4, -1);
                        break;
                    case 8:
                        releaseStream();
                        break;
                    case 10:
                        loadResource("/5");
                        readEntry(0);
                        releaseStream();// 关闭流
                        break;
                }
            } else if (cursorX == 1) {
                switch (enterFullScreen) {
                    case 1:
                        String languPath = "/" + getLocaleCode(0);
                        loadStringBank(languPath, bossPhase + (1));
                        break;
                    case 2:
                        loadResource("/8");
                        break;
                    case 3:
                        if (layers != null) {
                            layers = null;
                        }
                        layers = new BitmapFont[1];
                        layers[0] = new BitmapFont();
                        layers[0] = loadImage(mapIds[currentLevel], 1, false, false);
                        break;
                    case 4:
                        releaseStream();// 关闭流
                        if (backdrops[0] != null) {
                            backdrops[0].release();
                            backdrops[0] = null;
                        }
                        break;
                    case 5:
                        loadResource(dialogText[currentLevel][0]);
                        if (mapCells != null) {
                            mapCells = null;
                        }
                        if (byteBuffer != null) {
                            byteBuffer = null;
                        }
                        mapCells = new int[11];
                        Button.setDisplay(176, 190, 15, 15);
                        setMode(1);
                        byteBuffer = readEntry(0);
                        loadFrameData(readEntry(1), false);
                        break;
                    case 6:
                        if (dialogText[currentLevel][0] != dialogText[currentLevel][1]) {
                            releaseStream();// 关闭流
                            loadResource(dialogText[currentLevel][1]);
                        }
                        initTables();
                        break;
                    case 7:
                        releaseStream();
                        break;
                    case 8:
                        loadResource("/28");
                        break;
                    case 9:
                        if (collisionData == null || collisionIndex == null) {
                            loadFrameData(readEntry(0), true);
                        }
                        Unit.load(readEntry(1));
                        break;
                    case 10:
                        releaseStream();
                        break;
                    case 11:
                        buildFlags();
                        break;
                    case 12:
                        loadResource("/6");
                        if (images == null) {
                            images = new BitmapFont[83];
                        }
                        break;
                    case 96:
                        releaseStream();// 关闭流
                        break;
                    case 97:
                        loadResource("/7");
                        break;
                    case 98:
                        for (int i = 0; i < pixelRows.length; i++) {
                            if (images[pixelRows[i][0]] != null) {
                                images[pixelRows[i][0]].setData(pixelRows[i][1], readEntry(pixelRows[i][2]));
                            }
                        }
                        break;
                    case 99:
                        releaseStream();// 关闭流
                        break;
                    case 100:
                        if (byteBuffer != null) {
                            loadEntities(byteBuffer);
                            sortEntities(0);
                        }
                        break;
                    case 101:
                        resetCamera();
                        player.savedFrame = player.getFrame();
                        player.savedFrameCount = player.getFrameCount();
                        saveGame(true);
                        followEntity = null;
                        clearRect(bootTiles);
                        setMode(0);
                        GameSprite.enabled = true;
                        fonts[1].setPalette(0);
                        if (player != null) {
                            player.blocked = false;
                            player.counter = 0;
                        }
                        break;
                    default:
                        if (enterFullScreen >= 13 && enterFullScreen < 96) {
                            int spriteIndex = enterFullScreen - 13;
                            if (flagTable[spriteIndex] == 1 || isSpriteNeeded(spriteIndex)) {
                                if (images[spriteIndex] == null) {
                                    images[spriteIndex] = new BitmapFont();

                                    new StringBuffer().append("index loading :").append(spriteIndex);
                                    if (!(spriteIndex == 0 || spriteIndex == 9 || spriteIndex == 50 || spriteIndex == 7)) {
                                        images[spriteIndex] = loadImage(spriteIndex, 1, true, true);
                                    } else if (spriteIndex == 50 || spriteIndex == 7) {
                                        images[spriteIndex] = loadImage(spriteIndex, 1, false, false);
                                    } else {
                                        images[spriteIndex] = loadImage(spriteIndex, 1, true, false);
                                    }
                                }
                            } else if (images[spriteIndex] != null && flagTable[spriteIndex] != 1
                                    && !isSpriteNeeded(spriteIndex)) {
                                images[spriteIndex].release();
                                images[spriteIndex] = null;
                                System.gc();
                            }
                        }
                        break;
                }
            } else if (cursorX == 2) {
                switch (enterFullScreen) {
                    case 0:
                        frameCounter4 = 0;
                        resetGame();
                        savedState = null;
                        clearCachedData();
                        break;
                    case 1:
                        if (images != null) {
                            for (int i2 = 0; i2 < 83; i2++) {
                                if (images[i2] != null) {
                                    images[i2].release();
                                    images[i2] = null;
                                }
                            }
                        }
                        if (difficulty == 6 || difficulty == 15) {
                            loadResource("/29");
                            backdrops[0] = loadImage(0, 1, true, true);
                            releaseStream();
                            if (images[34] == null) {
                                loadResource("/6");
                                images[34] = loadImage(34, 1, false, false);
                                releaseStream();
                            }
                            if (popup == null) {
                                popup = images[34];
                            }
                        }
                        System.gc();
                        break;
                    case 2:
                        collisionData = null;
                        collisionIndex = null;
                        tileData = null;
                        shortBuffer = null;
                        clearCachedData();
                        clearEntities();
                        clearObjects();
                        Button.freeSounds(0);
                        mapCells = null;
                        freeLayers();
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!finishedFlag && ++enterFullScreen >= clearFlags) {
            if (cursorX == 1) {
                if (isActionActive(16416)) {
                    finishedFlag = true;
                    endFlag = false;
                    playCue(20, false);
                    return;
                }
            } else {
                finishedFlag = true;
                endFlag = false;
            }
        }
    }

    private static void loadEntities(byte[] bys) {
        try {
            short pos = 0;
            while (pos < bys.length) {
                int length = bys[pos++] & 0xFF;
                short[] toRead = new short[length];
                for (int i = 0; i < length; ++i) {
                    toRead[i] = (short) ((bys[pos] & 0xFF) | (bys[pos + 1] & 0xFF) << 8);
                    pos += 2;
                }
                GameSprite ent = null;
                short index = toRead[0];

                // 类型 14 为路点
                if (index == 14) {
                    Position wp = new Position();
                    wp.layer = toRead[1];
                    wp.x = toRead[2] << 8;
                    wp.y = toRead[3] << 8;
                    wp.vx = toRead[4];
                    wp.vy = toRead[5];
                    wp.frame = toRead[6];
                    bullets[enemyIndex++] = wp;
                    if (enemyIndex >= 200) {
                        new StringBuffer().append("too many WayPoint toRead:").append(enemyIndex);
                    }
                    continue;
                }

                ent = GameSprite.createFromSpec(index, toRead);
                if (ent == null) {
                    new StringBuffer().append("Create actor error !!!!!!!!!!!!!!!!!!!!!!!!! uniID :: ")
                            .append(index);
                } else {
                    if (ent.type == 0 && (ent.flags & 512) == 0) {
                        player = GameSprite.hero = (Player2) ent;
                        String bankName = "/HP7_P2";
                        readRecord(bankName);
                        restoreSaveExtras();
                        pickUnits();
                    }
                    if (ent.type == 102) {
                        int sheet = ent.params[1];
                        if (sheet == 7) {
                            activeLayer = ent;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        introTimer = 5;
    }

    private static BitmapFont loadImage(int index, int imageArray, boolean isTranc, boolean dataTranc) {
        if (enterFullScreen >= 13 && enterFullScreen < 96) {
            int i = 0;
            int transIndex = 0;
            for (i = 0; i < Drawable.spawnTable.length / 2; i++) {
                int id = Drawable.spawnTable[i << 1];
                transIndex = Drawable.spawnTable[(i << 1) + 1];
                if (id == index) {
                    break;
                }
            }

            if (i < Drawable.spawnTable.length / 2) {
                int inTrans = transIndex;

                BitmapFont bmp = loadImageFull(index, 1, false, false, false);
                BitmapFont.registerTransform(i, inTrans);
                bmp.useTransform(i);

                return bmp;
            }
            i = 0;
            int targetId = -1;
            while (i < spawnPairs.length / 2) {
                targetId = spawnPairs[i << 1];
                int transFlage = spawnPairs[(i << 1) + 1];
                if (targetId != index) {
                    i++;
                    continue;
                } else {
                    if (transFlage == 1) {
                        isTranc = true;
                        dataTranc = true;
                        isSaving = true;
                    } else {
                        isTranc = false;
                        dataTranc = false;
                    }
                    break;
                }
            }

            if (targetId == 18 && currentLevel == 14) {
                BitmapFont bmp = loadImageFull(index, 2, false, false, false);
                bmp.prepareFrame(1, 0, -1, -1);
                bmp.cacheFrames();
                return bmp;
            }
            return loadImageFull(index, 1, isTranc, dataTranc, false);
        }
        return loadImageFull(index, 1, isTranc, dataTranc, false);
    }

    private static BitmapFont loadImageFull(int dataID, int imageArray, boolean isTranc, boolean dataTranc,
            boolean pngTranc) {
        byte[] data = null;
        if ((data = readEntry(dataID)).length <= 0) {
            return null;
        }
        BitmapFont bf = new BitmapFont();
        bf.load(data, 0);
        new StringBuffer().append("dataID::").append(dataID);
        int transparencyIndex = 0;
        int frameIndex = findIndex(currentLevel, dataID);
        if (isSaving && frameIndex != -1) {
            loadFrameCacheFor(bf, currentLevel, frameIndex);
        } else {
            // imageArray 的每个置位对应一帧
            while (imageArray >> transparencyIndex != 0) {
                if ((imageArray >> transparencyIndex & 1) != 0) {
                    if (transparencyIndex > bf.getFrameCount())
                        break;
                    if (isTranc)
                        bf.prepareFrame(transparencyIndex, 0, -1, -1);
                }
                transparencyIndex++;
            }
        }

        isSaving = false;

        if (isTranc && dataTranc) {
            bf.cacheFrames();
        }
        return bf;
    }

    public static void playCue(int soundID, boolean isLoop) {
        if (soundID < 0 || soundID >= 23)
            return;
        if (soundPriority[soundID] == 1 && soundOn) {
            startSound(0, soundID, isLoop);
            return;
        }
        if (soundPriority[soundID] == 0 && dialogOpen) {
            if (!isChannelPlaying(spriteHeights[soundID] - 1)) {
                startSound(spriteHeights[soundID] - 1, soundID, isLoop);
            }
            return;
        }
    }

    public static void playCueNow(int soundID) {
        playCue(soundID, false); // 音效
    }

    private static boolean isChannelPlaying(int ch) {
        try {
            return Button.isPlaying(ch);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static void startSound(int ch, int soundID, boolean isLoop) {
        if (soundID < 0 || soundID >= 23) {
            return;
        } else if (ch == 1 && !dialogOpen) {
            return;
        } else if (ch == 0 && !soundOn) {
            return;
        } else {
            if (ch == 0) {
                chunkStart = soundID;
            }
            try {
                if (Button.isPlaying(0)) {
                    new StringBuffer().append("p_soundID =").append(soundID).append(" s_lastSoundSFX = ")
                            .append(chunkEnd);
                    if (soundRank[soundID] > soundRank[chunkEnd]) {
                        return;
                    } else if (soundID != chunkEnd) {
                        stopCurrentSound();
                        isLoop = false;
                    } else {
                        return;
                    }
                }
            } catch (Exception e) {
            }
            chunkEnd = soundID;
            if (soundID == 0) {
                isLoop = false;
            }
            Button.play(0, soundID,
                    isLoop ? 0 : 1, 100, 0);// 音效 音量
            if (soundID == 6 && autoPlay) {
                flagW = true;
            }
            return;
        }
    }

    private static void stopChannel(int ch) {
        if (isChannelPlaying(0) && soundOn) {
            new StringBuffer().append("Stop sound on channel = ").append(0);
            Button.stop(0);
        }
    }

    private static void stopCurrentSound() {
        stopChannel(0);
        chunkStart = -1;
    }

    private static void resetSound() {
        stopChannel(0);
        chunkStart = -1;
    }

    private static void loadSoundChunk(int chunkID) {
        if (!Button.isSoundLoaded(chunkID)) {
            try {
                Button.loadSound("/3", chunkID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void setChunkWindow(int left, int top, boolean clip) {
        chunkLimit = top;
        frameCounter2 = left;
        hintShown = clip;
    }

    private static void drawHud() {
        if (drawSuspended || gameState == 4 || (lastScreenId == 4 && cursorX == 2) || (gameState == 14 && introTimer > 0)
                || gameState == 21) {
            return;
        } else if (gameState == 7
                && ((actionCode == 1 && endFlag) || (isBlockingType() && canContinue))) {
            return;
        }

        if (fonts == null || fonts[1] == null) {
            return;
        }
        fonts[1].setPalette(0);
        if (chunkLimit != -1) {
            if (chunkLimit == -2) {
                backdrops[2].drawFrame(graphics, 26, 0, 2, 206, 0);
                if (fadeLevel <= 0) {
                }
            } else if (chunkLimit == -4) {
                fonts[1].setPalette(4);
                fonts[1].drawString(graphics, "[i]", 3, screenHeight - 4, 36);
            } else {
                backdrops[2].drawFrame(graphics, 27, 0, 3, 206, 0);
            }
        }
        if (frameCounter2 == -1) {
            return;
        } else if (gameState == 20) {
            fonts[1].drawString(graphics, getLocalizedText(5), screenWidth - 1, screenHeight, 40);
            return;
        } else if (activeActor != null && activeActor.visible && gameState == 14) {
            fonts[1].drawString(graphics, getLocalizedText(5), screenWidth - 1, screenHeight, 40);
            return;
        } else if (frameCounter2 == -2) {
            graphics.setColor(16777215);
            fillTriangle(screenWidth - 10 + 1, screenHeight - 10 + 1, screenWidth - 1, screenHeight - 10 + 1,
                    screenWidth - 5 + 1, screenHeight - 1);
            return;
        } else if (frameCounter2 != -3 || (activeActor != null && activeActor.visible && gameState == 14)) {
            if (gameState == 18) {
                backdrops[2].drawFrame(graphics, 28, 0, screenWidth - 13, 206, 0);
                return;
            } else {
                backdrops[2].drawFrame(graphics, 97, 0, screenWidth - 13, 206, 0);
            }
        } else {
            if (fadeLevel > 0) {
                return;
            }
            int curPage = player.target == null ? -1 : player.target.getTextId();
            if (curPage == -1) {
                hudFlags = 0;
                hudTop = 33;
            }
            lastTouchX = 0;
            if (fadeDirection != 0 || !hasSave2 || introTimer > 0 || dialog != null) {
                lastRowKey = -4;
                return;
            }
            if (curPage != -1) {
                String txt;
                if (lastTouchX != 0) {
                    txt = getLocalizedText(410) + (lastTouchY == 0 ? " " : "  " + getLocalizedText(lastTouchY));
                } else {
                    txt = getLocalizedText(curPage);
                }
                if (txt != null) {
                    fonts[1].setText(txt);
                    setClipRect(28, 220, 110, 15);

                    if (exitCode++ > 40 && lastTouchX != 0) {
                        lastTouchX = 0;
                    }
                    // 文字过宽时滚动显示
                    if (hudFlags++ > 20 && BitmapFont.getTextWidth() > 98) {
                        hudTop += (fontWidth >> 1);
                    }
                    int fontColor = fonts[1].getPalette();
                    if (lastTouchX != 0) {
                        fonts[1].setPalette(6);
                    } else {
                        fonts[1].setPalette(4);
                    }
                    int tx = 0;

                    if (BitmapFont.getTextWidth() < 98) {
                        tx = (110 - BitmapFont.getTextWidth()) >> 1;
                    }
                    if (lastTouchX != 0) {
                        if ((System.currentTimeMillis() & 512) != 0 && exitCode < 80) {
                            fonts[1].drawString(graphics, txt.toUpperCase(), tx + 33, 228, 6);
                        } else if (exitCode >= 80) {
                            fonts[1].drawString(graphics, txt.toUpperCase(), hudTop + tx, 228, 6);
                        }
                    }
                    fonts[1].setPalette(fontColor);
                    if (hudTop < 28 - BitmapFont.getTextWidth() - 5) {
                        hudTop = 138;
                    }
                    setClipRect(0, 0, screenWidth, screenHeight);
                }
            }
            if (player.itemCount > 0) {
                int i = 0;
                do {
                    if (player.aura == null || player.aura == player.itemQueue[i]) {
                        player.aura = player.itemQueue[i];
                        int next = i + 1;
                        if (next >= player.itemCount) {
                            next = 0;
                        }
                        if (lastRowKey != player.aura.x || lastColKey != player.aura.y || forceRedraw) {
                            setClipRect(0, 0, 176, 220);
                            drawBackdrop();
                            fonts[4].drawFrame(graphics,
                                    lookupTable(player.aura.x, player.aura.y, animTable), 0, 139, 1,
                                    0);
                            lastRowKey = player.aura.x;
                            lastColKey = player.aura.y;
                        }
                        if (next != i) {
                            player.trailEffect = player.itemQueue[next];
                            fonts[4].drawFrame(graphics,
                                    lookupTable(player.itemQueue[next].x, player.itemQueue[next].y, altTable),
                                    0, 136, 2, 0);
                        }
                        return;
                    }
                    i++;
                } while (i < player.itemCount);
                player.aura = null;
                player.trailEffect = null;
                drawBackdrop();
            } else {
                player.aura = null;
                player.trailEffect = null;
                if (lastRowKey != -3) {
                    lastRowKey = -3;
                    needRedrawA = true;
                    hudDirty = true;
                    hasChanges = true;
                    drawStatusBars(graphics);
                    drawBackdrop();
                }
            }
            return;
        }
    }

    private static void drawBackdrop() {
        fonts[4].drawSprite(graphics, 5, 88, 0, 0);
    }

    public static final int lookupTable(int x, int y, int[][] table) {
        final int row = x - 200;
        return y < table[row].length ? table[row][y] : table[row][0];
    }

    public static final boolean isBitSet(int number, int position) {
        if ((number & (1 << position)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void setList(int selectedIndex, int[] list, int window) {
        int visible;

        commandCodes = list;
        chainTimer = commandCodes.length;
        for (int i = 0; i < chainTimer; i++) {
            listItems[i] = commandCodes[i];
        }
        visible = window;
        bonusCount2 = selectedIndex;
        bonusIndex = 0;
        listVisible = visible;
        if ((bonusCount2 = bonusCount2 < 0 ? 0 : listStart[bonusCount2]) > chainTimer) {
            bonusCount2 = 0;
        }
        if (bonusCount2 > listVisible - 1) {
            bonusIndex = bonusCount2 - (listVisible - 1);
        }
    }

    private static void removeFromList(int index, boolean removeEmpty) {
        boolean found = false;
        for (int i = 0; i < chainTimer; i++) {
            if (listItems[i] == index) {
                // 最高位标记该项为隐藏
                listItems[i] |= 0x80000000;
                if (removeEmpty) {
                    found = true;
                }
            }
            if (found) {
                listItems[i] = listItems[i + 1];
            }
        }
        if (found) {
            --chainTimer;
            if (bonusCount2 > chainTimer)
                bonusCount2 = 0;
            if (bonusCount2 > listVisible - 1)
                bonusIndex = bonusCount2 - (listVisible - 1);
        }
    }

    private static void replaceItem(int oldItem, int newItem) {
        for (int i = 0; i < chainTimer; i++) {
            if (listItems[i] == oldItem) {
                listItems[i] = newItem;
                return;
            }
        }
    }

    private static void moveCursor() {
        if (isActionActive(1028)) {
            delayTimer = 0;
            cacheReady = true;
            do {
                if (commandCodes == codeArray && bonusCount2 == sectionBounds[2]) {
                    bonusIndex = 0;
                } else if (commandCodes == codeArray && bonusCount2 == sectionBounds[4]) {
                    bonusIndex = sectionBounds[4];
                }
                if (--bonusCount2 < bonusIndex)
                    bonusIndex--;
                if (bonusCount2 < 0) {
                    bonusCount2 = chainTimer - 1;
                    bonusIndex = 0 > chainTimer - listVisible ? 0 : chainTimer - listVisible;
                }
                if (commandCodes == codeArray) {
                    if (bonusCount2 == sectionBounds[5]) {
                        bonusIndex = sectionBounds[4];
                        bonusCount2 = sectionBounds[5];
                    } else if (bonusCount2 == sectionBounds[3]) {
                        bonusIndex = sectionBounds[2];
                        bonusCount2 = sectionBounds[3];
                    }
                }
                // 跳过已隐藏的项
            } while ((listItems[bonusCount2] & 0x80000000) == Integer.MIN_VALUE);
        }
        if (isActionActive(2304)) {
            delayTimer = 0;
            cacheReady = true;
            do {
                if (++bonusCount2 > bonusIndex + listVisible - 1)
                    bonusIndex++;
                if (bonusCount2 == chainTimer) {
                    bonusCount2 = 0;
                    bonusIndex = 0;
                }
            } while ((listItems[bonusCount2] & 0x80000000) == Integer.MIN_VALUE);
        }
    }

}
