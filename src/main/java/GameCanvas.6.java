import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
        implements Drawable, Runnable, Layout {

    static Player2 player;
    private static int mode;
    public static int gameState;
    private static int lastScreenId;
    private static boolean paused;
    private static boolean loaded;
    private static int fadeTimer;
    private static int elapsedTicks;
    public static int cameraY2;
    public static Actor[] actors;
    public static int currentSelection;
    public static int cursorX;
    public static int difficulty;
    private static int repeatKey;
    private static int[] keyBuffer;
    private static int carryTimer;
    private static int[] activeList;
    private static int bonusCount2;
    private static int bonusIndex;
    private static int listVisible;
    private static boolean isTutorial;
    private static int dragStartX;
    private static int dragStartY;
    private static int[] listPositions;
    private static int[] codeArray;
    private static int[] menuIds;
    private static boolean directionFlag;
    private static boolean hasMoved;
    private static int menuChoice;
    private static boolean inputLocked;
    public static boolean soundEnabled;
    private static boolean menuOpen;
    private static boolean isSoundLooping;
    private static boolean redrawPending;
    static boolean cheatsDisabled;
    private static boolean finalFlag;
    private static int itemCount;
    private static int menuCursor;
    private static int[] itemIds;
    private static Button[] buttons;
    private static int[] choiceLabels;
    public static Unit[] entities;
    public static int lives;
    public static int levelCount;
    private static Button[] effects2;
    private static String playerName;
    private static int lastHitTime;
    private static short[] levelData;
    private static int maxLives;
    private static String headerText;
    private static Button loaderCallback;
    private static Button downArrow;
    private static Button listUpArrow;
    private static Button listDownArrow;
    private static int flagBits;
    private static int linesPerPage;
    private static int pageCount;
    private static int currentPage;
    private static int pageOffset;
    private static int savedSpacing;
    private static int bulletCount;
    private static boolean autoFire;
    private static boolean returnedFromHelp;
    private static long elapsedMillis;
    private static int[][] branchTable;
    private static boolean[] buttonHeld;
    private static int hitTimer;
    private static int hitTicks;
    private static boolean canContinue;
    private static boolean endFlag;
    private static int cursorY;
    private static int actionCode;
    private static int animationOffset;
    private static boolean levelStarted;
    private static int chunkLimit;
    public static BitmapFont[] fonts;
    public static BitmapFont[] images;
    private static String bodyText;
    private static int frameCount;
    private static long frameStart;
    private static short[] levelFlags;
    private static long lastTickTime;
    public static int currentLevel;
    private static int bossPhase;
    public static int ammo;
    private static int bestStep;
    public static int bonusPoints;
    public static int totalPoints;
    public static int highScore;
    public static int[] bootTiles;
    private static boolean tilesReady;
    private static boolean slotsReady;
    public static short[] shortBuffer2;
    private static BitmapFont[] backdrops;
    public static boolean bottomBarVisible;
    public static Graphics graphics = null;
    private static int lastKeyCode;
    private static int screenWidth = 176;
    private static int screenHeight = 220;
    private static Display display;
    private static boolean isMidletActive;
    private static MIDlet midlet;
    private long lastFrameTime;
    static int frameDelta;
    private static long lastTimestamp;
    static int frameCounter;
    static GameCanvas instance;
    private static Hashtable keyCodeMap;
    private static Hashtable gameKeyMap;

    private static void drawItemList() {
        int savedHeight = fonts[1].getLineHeight();
        for (int slot = 0; slot < 4; slot++) {
            buttons[slot].draw();
            if (findUnitByType(itemIds[menuCursor + slot]) != null) {
                // Blink a marker on items whose status flag is not set.
                int itemId = itemIds[menuCursor + slot];
                boolean autoActive = Player2.statusBytes[itemId + 90] == 1;
                if (!autoActive && (frameCounter % 10) < 5) {
                    backdrops[2].drawFrame(graphics, 75, 0,
                            buttons[slot].x, buttons[slot].y, 0);
                }
            } else {
                backdrops[2].drawFrame(graphics, 71, 0,
                        buttons[slot].x, buttons[slot].y, 0);
            }
            fonts[1].setStyle(0);
            Unit unit = findUnitByType(itemIds[menuCursor + slot]);
            boolean equipped = false;
            for (int idx = 0; idx < entities.length; idx++) {
                if (unit == entities[idx] && entities[idx] != null) {
                    equipped = true;
                    break;
                }
            }
            if (equipped) {
                int savedStyle = fonts[1].getLineHeight();
                fonts[1].setStyle(4);
                fonts[1].drawText(graphics, "E", buttons[slot].x + 9,
                        buttons[slot].y + 6, 40);
                fonts[1].setStyle(savedStyle);
            }

            fonts[1].setStyle(1);
            int labelId = choiceLabels[menuCursor + slot];
            String label = getLocalizedText(labelId);
            short[] lines = fonts[1].layoutText(label, 85, 320);
            fonts[1].drawWrapped(graphics, label, lines,
                    buttons[slot].x + 20, buttons[slot].y,
                    0, -1, 6);
        }
        fonts[1].setStyle(savedHeight);

        if (listUpArrow == null) {
            listUpArrow = new Button(backdrops[2], 85, 76);
        }
        if (menuCursor > 0) {
            listUpArrow.draw();
        }
        if (listDownArrow == null) {
            listDownArrow = new Button(backdrops[2], 85, 184);
        }
        if (menuCursor + 3 < itemCount - 1) {
            listDownArrow.draw();
        }
    }

    private static void addEffect(int effectId) {
        Button[] oldEffects = effects2;
        int count = 0;
        if (oldEffects == null) {
            effects2 = new Button[1];
        } else {
            effects2 = new Button[oldEffects.length + 1];
            count = oldEffects.length;
        }
        for (int i = 0; i < count; i++) {
            effects2[i] = oldEffects[i];
        }
        effects2[count] = new Button(images[34], 0, 0);
        effects2[count].playAnim(effectId, 1);
    }

    private static void updateEffects() {
        if (effects2 == null) {
            return;
        }
        player.refreshPosition();
        for (int i = 0; i < effects2.length; i++) {
            effects2[i].setPosition(player.screenX, player.screenY);
            effects2[i].update(frameDelta);
        }
        int kept = 0;
        Button[] oldEffects = effects2;
        for (int i = 0; i < effects2.length; i++) {
            if (!effects2[i].isFinished()) {
                effects2[kept++] = effects2[i];
            }
        }
        effects2 = new Button[kept];
        for (int i = 0; i < kept; i++) {
            effects2[i] = oldEffects[i];
        }
        if (kept == 0) {
            effects2 = null;
        }
    }

    private static void drawOverlay() {
        saveClipBounds();
        if (bottomBarVisible) {
            setClipRect(0, 30, screenWidth,
                    screenHeight - 30 - 15);
        } else {
            setClipRect(0, 30, screenWidth,
                    screenHeight - 30);
        }
        if (effects2 == null) {
            restoreClipBounds();
            return;
        }
        for (int i = 0; i < effects2.length; i++) {
            effects2[i].draw();
        }
        restoreClipBounds();
    }

    private static void scrollTitleDown() {
        if (isActionActive(2304) && lastHitTime + maxLives < levelData[0]) {
            lastHitTime++;
        }
        if (isActionActive(1028) && lastHitTime > 0) {
            lastHitTime--;
        }
    }

    private static void drawTitleScreen() {
        graphics.setColor(-872415232);
        fillRect(graphics, 5, 42, screenWidth - 10, screenHeight - 84 + 6);
        short[] lines = fonts[1].layoutText(headerText, screenWidth - 10, 480);
        fonts[1].setStyle(0);
        fonts[1].drawWrapped(graphics, headerText, lines,
                screenWidth >> 1, 58, 0, -1, 3);
        fonts[1].setStyle(0);
        fonts[1].drawWrapped(graphics, playerName, levelData,
                screenWidth >> 1, (screenHeight >> 1) + 8,
                lastHitTime, maxLives, 3);
        if (lastHitTime > 0) {
            if (loaderCallback == null) {
                loaderCallback = new Button(backdrops[2], screenWidth >> 1, 73);
            }
            loaderCallback.playAnim(100, -1);
            loaderCallback.update(frameDelta);
            loaderCallback.draw();
        }
        if (lastHitTime + maxLives < levelData[0]) {
            if (downArrow == null) {
                downArrow = new Button(backdrops[2], screenWidth >> 1, 167);
            }
            downArrow.playAnim(99, -1);
            downArrow.update(frameDelta);
            downArrow.draw();
        }
    }

    public static void setBit(int bit) {
        flagBits |= 1 << bit;
    }

    private static void clearBit(int bit) {
        flagBits &= ~(1 << bit);
    }

    private static void updateScreen(int screen) {
        if (screen == 0) {
            difficulty = -1;
            cursorX = 3;
            if (mode == 4 && cheatsDisabled) {
                startMessage(-1, 0, false);
            } else {
                startMessage(2, -1, false);
            }
            int helpId = 142;
            String helpText = getLocalizedText(helpId);
            bodyText = helpText;
            String version = midlet.getAppProperty("MIDlet-Version");
            String[] params = {version};
            int pos;
            // Replace "%sN" placeholders with params[N].
            if ((pos = helpText.indexOf(37)) >= 0) {
                String result = "";
                int segStart = 0;
                int scan = 0;
                do {
                    if ((scan = helpText.indexOf(37, scan)) < 0 ||
                            scan == helpText.length() - 1) {
                        result = result + helpText.substring(segStart);
                        scan = -1;
                        continue;
                    }
                    if (helpText.charAt(scan + 1) == 's') {
                        int argIndex = -1;
                        if (scan + 2 < helpText.length()) {
                            argIndex = helpText.charAt(scan + 2) - 48;
                        }
                        if (argIndex < 0 || argIndex > 9) {
                            scan++;
                            continue;
                        }
                        result = result + helpText.substring(segStart, scan)
                            + params[argIndex];
                        segStart = scan + 3;
                        scan = segStart;
                    } else {
                        scan++;
                    }
                } while (scan >= 0);
                bodyText = result;
            } else {
                bodyText = helpText;
            }
            for (int i = 1; i < bodyText.length() - 1; i++) {
                if (bodyText.charAt(i - 1) == '\n'
                        && bodyText.charAt(i) == '\n'
                        && bodyText.charAt(i + 1) == '\n') {
                    bodyText = bodyText.substring(0, i - 1)
                        + bodyText.substring(i, bodyText.length() - 1);
                }
            }
            levelFlags = fonts[1].layoutText(bodyText,
                    screenWidth - 20, 0);
            linesPerPage = 11;
            currentPage = 0;
            pageCount = levelFlags[0] / linesPerPage
                    + ((levelFlags[0] % linesPerPage != 0) ? 1 : 0);
            pageOffset = 0;
            fonts[1].setGap();
            savedSpacing = fonts[1].getSpacing();
            fonts[1].setAlign(0);
            bulletCount = 0;
        }

        if (screen == 1) {
            switch (bulletCount) {
                case 0:
                    if ((isActionActive(65536) && autoFire)) {
                        int cmdCode = 11;
                        triggerAction(cmdCode, false);
                        setState(6);
                    }
                    if (isActionActive(64)
                            || isActionActive(8192)) {
                        if (++currentPage == pageCount) {
                            currentPage = 0;
                        }
                        pageOffset = currentPage * linesPerPage;
                    } else if (isActionActive(16)
                            || isActionActive(4096)) {
                        if (--currentPage < 0) {
                            currentPage = pageCount - 1;
                        }
                        pageOffset = currentPage * linesPerPage;
                    } else if (isActionActive(32768) && !autoFire) {
                        int cmdCode = 20;
                        triggerAction(cmdCode, false);
                        if (finalFlag) {
                            if (Hud.isReady()) {
                                startMessage(-1, -1, false);
                                bulletCount = 2;
                            } else {
                                setState(6);
                            }
                        } else {
                            startMessage(-1, -1, false);
                            bulletCount = 1;
                        }
                        bonusCount2 = 0;
                        finalFlag = true;
                        returnedFromHelp = true;
                        saveGame(false);
                        autoFire = true;
                    }
                    break;

                case 1:
                    if (isActionActive(16416)) {
                        if (Hud.isReady()) {
                            bulletCount = 2;
                        } else {
                            setState(6);
                        }
                    }
                    break;

                case 2:
                    if (isActionActive(16416)) {
                        int cmdCode = 36;
                        Hud.setMessage(getLocalizedText(cmdCode), 0);
                        if (!isSoundLooping) {
                            isSoundLooping = true;
                        }
                        setState(21);
                        saveGame(false);
                    }
                    break;
            }
        }

        if (screen == 2) {
            switch (bulletCount) {
                case 0:
                    graphics.setColor(0);
                    fillRect(graphics, 0, 0, 176, 220);
                    setClip(graphics, 0, 0, 176, 220);
                    short startOffset;
                    if (pageOffset == 0) {
                        startOffset = 0;
                    } else {
                        startOffset = levelFlags[1 + (pageOffset - 1 << 1)];
                    }
                    short endOffset = levelFlags[1 + (pageOffset << 1)];
                    String pageText = bodyText.substring(startOffset, endOffset);
                    String nextText = "";
                    if (currentPage < pageCount - 1) {
                        short nextStart = levelFlags[1 + (pageOffset - 1 + linesPerPage - 1 << 1)];
                        short nextEnd = levelFlags[1 + (pageOffset + linesPerPage - 1 << 1)];
                        nextText = bodyText.substring(nextStart, nextEnd);
                    }
                    int yOffset = 0;
                    int lineHeight = fonts[1].getFontHeight();
                    if (pageText.charAt(0) == '\n'
                            && pageText.length() == 1) {
                        yOffset = 0 - lineHeight / 2;
                    }
                    if (currentPage < pageCount - 1) {
                        if (nextText.charAt(0) == '\n'
                                && nextText.length() == 1) {
                            yOffset += lineHeight / 2;
                        }
                    } else {
                        yOffset += (pageOffset + linesPerPage - levelFlags[0])
                                * lineHeight / 2;
                    }
                    fonts[1].drawWrapped(graphics, bodyText, levelFlags, 88,
                            yOffset + 49, pageOffset, linesPerPage, 17);
                    fonts[1].setStyle(0);
                    fonts[1].drawText(graphics, getLocalizedText(72).toUpperCase(),
                            88, 10, 3);
                    String pageLabel = new StringBuffer().append(currentPage + 1)
                            .append("/").append(pageCount).toString();
                    fonts[1].setStyle(0);
                    fonts[1].drawText(graphics, pageLabel, 88, 200, 33);
                    graphics.setColor(-1);
                    drawThickLine(66, 195, 2, 5);
                    drawThickLine(110, 195, 3, 5);
                    break;

                case 1:
                case 2:
                    String msg;
                    if (bulletCount == 2) {
                        msg = getLocalizedText(442);
                    } else {
                        msg = getLocalizedText(367);
                    }
                    graphics.setColor(0);
                    fillArea(0, 0, screenWidth, screenHeight);
                    int savedHeight = fonts[1].getLineHeight();
                    fonts[1].setStyle(0);
                    short[] lines = fonts[1].layoutText(msg, 166, 0);
                    fonts[1].setText(msg);
                    fonts[1].drawWrapped(graphics, msg, lines, 88, 110, 0, 100, 3);
                    if ((System.currentTimeMillis() & 0x200L) != 0L) {
                        int blinkId = 38;
                        fonts[1].drawText(graphics, getLocalizedText(blinkId),
                                88, 165, 17);
                    }
                    fonts[1].setStyle(savedHeight);
                    break;
            }
        }

        if (screen == 3) {
            fonts[1].setAlign(savedSpacing);
        }
    }

    private static void initUnlocked() {
        if (!isTutorial && !cheatsDisabled) {
            for (int i = 0; i < buttonHeld.length; i++) {
                buttonHeld[i] = false;
                if (i <= ammo) {
                    buttonHeld[i] = true;
                }
            }
        } else {
            for (int i = 0; i < buttonHeld.length; i++) {
                buttonHeld[i] = true;
            }
        }
    }

    /**
     * @param pass 0 = init, 1 = tick, 2 = draw
     */
    private void updateGame(int pass) {
        if (pass == 0) {
            elapsedMillis = 0L;
            initUnlocked();
            loadCodes(0, codeArray, 6);
            startMessage(2, 0, false);
            frameCount = 1;
            frameStart = 0L;
            listVisible = 7;
            bonusCount2 = 0;
        }
        if (pass == 1) {
            int slot = toSlotIndex(bonusCount2);
            if (gameState == 7
                    && (!buttonHeld[slot]
                            || !isBranchOpen(animationOffset))) {
                carryTimer = -1;
            } else if (gameState == 7
                    && ((isMultiBranch() && canContinue)
                            || isBranchOpen(animationOffset))) {
                carryTimer = 0;
            }
            if (hasMoved) {
                hasMoved = false;
                frameStart = 0L;
                frameCount = 1;
            }
            if (!canContinue && actionCode == 0) {
                handleKeys();
            } else if (actionCode == 1 && !endFlag) {
                int count = getBranchSize(bossPhase = toSlotIndex(bonusCount2));
                if (isActionActive(1028)) {
                    animationOffset--;
                    if (animationOffset < 0) {
                        animationOffset = count - 1;
                    }
                }
                if (isActionActive(2304)) {
                    animationOffset++;
                    if (animationOffset >= count) {
                        animationOffset = 0;
                    }
                }
            }
            if (bonusCount2 < listPositions[3]) {
                bonusIndex = listPositions[0];
            } else {
                bonusIndex = listPositions[3];
            }
            if ((actionCode == 0 || isMultiBranch())
                    && buttonHeld[toSlotIndex(bonusCount2)]
                    && (isActionActive(49184) || canContinue)) {
                if (!canContinue) {
                    int cmdCode = 20;
                    triggerAction(cmdCode, false);
                }
                bossPhase = toSlotIndex(bonusCount2);
                canContinue = true;
                resetInput();
                if (actionCode == 0) {
                    actionCode = 1;
                    dragStartX = 0;
                    dragStartY = 0;
                }
                if (buttonHeld[toSlotIndex(bonusCount2)] && activeList == codeArray
                        && isMultiBranch() && hitTimer > 30) {
                    startMessage(-1, -1, false);
                    hitTimer = 0;
                    difficulty = -1;
                    frameCount = -1;
                }
            }
            if (actionCode == 1
                    && ((canContinue && isActionActive(49184)
                            && isBranchOpen(animationOffset)) || endFlag)) {
                if (!endFlag) {
                    int cmdCode = 20;
                    triggerAction(cmdCode, false);
                }
                resetInput();
                startMessage(-1, -1, false);
                endFlag = true;
                if (hitTicks > 30) {
                    hitTimer = 0;
                    difficulty = -1;
                    frameCount = -1;
                }
            }
            if (isActionActive(65536)) {
                int cmdCode = 11;
                triggerAction(cmdCode, false);
                if (actionCode == 1) {
                    actionCode = 0;
                    canContinue = false;
                    animationOffset = 0;
                    dragStartX = 0;
                    dragStartY = 0;
                } else if (activeList == codeArray) {
                    difficulty = 6;
                    frameCount = -1;
                }
            }
            if (frameCount < 0) {
                if (advanceTimer(false)) {
                    if (difficulty == -1) {
                        hitTimer = 0;
                        if (bonusCount2 == 0) {
                            saveGame(true);
                        }
                        if (endFlag) {
                            hitTicks = 0;
                            bossPhase = toSlotIndex(bonusCount2);
                            currentLevel = branchTable[toSlotIndex(bonusCount2)][animationOffset];
                        } else {
                            bossPhase = toSlotIndex(bonusCount2);
                            currentLevel = branchTable[toSlotIndex(bonusCount2)][0];
                        }
                        difficulty = 20;
                        cursorX = 1;
                        setState(4);
                        levelStarted = true;
                    } else if (difficulty == 6) {
                        setState(difficulty);
                    }
                }
            } else {
                advanceTimer(true);
            }
        }
        if (pass == 2) {
            graphics.setColor(0);
            fillArea(0, 0, 176, 220);
            backdrops[4].drawFrame(graphics, 0, 0, screenWidth >> 1, screenHeight >> 1, 0);
            int savedHeight = fonts[1].getLineHeight();
            fonts[1].setStyle(0);
            fonts[1].drawText(graphics, getLocalizedText(284), 88, 8, 3);
            fonts[1].setStyle(savedHeight);
            if (!directionFlag) {
                if (canContinue) {
                    if (isMultiBranch()) {
                        hitTimer++;
                        if (frameCounter % 2 == 0 && buttonHeld[toSlotIndex(bonusCount2)]) {
                            backdrops[2].drawFrame(graphics, 31, 0, 87, cursorY + 7, 0);
                        }
                    } else {
                        int count = getBranchSize(bossPhase = toSlotIndex(bonusCount2));
                        graphics.setColor(15791092);
                        int textId = codeArray[1 + listPositions[bossPhase]
                                + animationOffset] & 0xFFFFFFF;
                        String text = getLocalizedText(textId);
                        fonts[1].setText(text.toUpperCase());
                        int textWidth;
                        if ((textWidth = BitmapFont.getTextWidth()) < 60) {
                            textWidth = 60;
                        }
                        if (bossPhase < 2) {
                            if (endFlag) {
                                hitTicks++;
                                if (frameCounter % 2 == 0) {
                                    drawPanel((screenWidth - textWidth) >> 1,
                                            63 + (animationOffset << 4)
                                                    + ((count + 1) * bossPhase << 4),
                                            textWidth);
                                }
                            } else {
                                drawPanel((screenWidth - textWidth) >> 1,
                                        63 + (animationOffset << 4)
                                                + ((count + 1) * bossPhase << 4),
                                        textWidth);
                            }
                        } else if (bossPhase == 2 || bossPhase == 3) {
                            if (endFlag) {
                                hitTicks++;
                                if (frameCounter % 2 == 0) {
                                    drawPanel((screenWidth - textWidth) >> 1,
                                            63 + (animationOffset << 4)
                                                    + ((getBranchSize(2) - 1) * (bossPhase - 2) << 4),
                                            textWidth);
                                }
                            } else {
                                drawPanel((screenWidth - textWidth) >> 1,
                                        63 + (animationOffset << 4)
                                                + ((getBranchSize(2) - 1) * (bossPhase - 2) << 4),
                                        textWidth);
                            }
                        } else if (bossPhase == 4) {
                            if (endFlag) {
                                hitTicks++;
                                if (frameCounter % 2 == 0) {
                                    drawPanel((screenWidth - textWidth) >> 1,
                                            63 + (animationOffset << 4)
                                                    + (count * (bossPhase - 4) << 4),
                                            textWidth);
                                }
                            } else {
                                drawPanel((screenWidth - textWidth) >> 1,
                                        63 + (animationOffset << 4)
                                                + (count * (bossPhase - 4) << 4),
                                        textWidth);
                            }
                        }
                    }
                }
                drawMenuList(109);
                setClipRect(0, 0, screenWidth, screenHeight);
            }
        }
    }

    private static void drawPanel(int x, int y, int width) {
        x -= 11;
        y += 17;
        int innerWidth;
        int segments = (innerWidth = width - 24 - 24) / 24;
        if (innerWidth % 24 != 0) {
            segments++;
        }
        fonts[4].drawFrame(graphics, 41, 0, x + 51, y, 0);
        for (int k = 0; k < segments; k++) {
            fonts[4].drawFrame(graphics, 43, 0, x + 24 + k * 24, y, 0);
        }
        fonts[4].drawFrame(graphics, 42, 0, (screenWidth + width >> 1) - 41, y, 0);
    }

    private static boolean isBranchOpen(int index) {
        if (isTutorial || cheatsDisabled) {
            return true;
        }
        if (bossPhase == ammo) {
            if (index <= bestStep) {
                return true;
            }
            return false;
        }
        if (bossPhase < ammo) {
            return true;
        }
        return false;
    }

    private static int getBranchSize(int index) {
        switch (index) {
            case 0:
                return 2;
            case 1:
                return 1;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 1;
            case 5:
                return 1;
            default:
                return 0;
        }
    }

    private static boolean isMultiBranch() {
        if (toSlotIndex(bonusCount2) == 1
                || toSlotIndex(bonusCount2) == 2
                || toSlotIndex(bonusCount2) == 4
                || toSlotIndex(bonusCount2) == 5) {
            return true;
        }
        return false;
    }

    private void loadStrings(int value) {
        try {
            String path;
            loadStringBank(path = new StringBuffer()
                    .append("/").append(getLocaleCode(0)).toString(), 0);
            chunkLimit = 0;
        } catch (Exception e) {
        }
    }

    GameCanvas(Object midletArg, Object displayArg) {
        instance = this;
        lastKeyCode = -1;
        isMidletActive = true;
        midlet = ((MIDlet) midletArg);
        display = ((Display) displayArg);
        enterFullScreen();
        gameKeyMap = new Hashtable();
        (keyCodeMap = new Hashtable()).put(new Integer(48), new Integer('\u0006'));
        keyCodeMap.put(new Integer(49), new Integer('\u0007'));
        keyCodeMap.put(new Integer(50), new Integer('\u0001'));
        keyCodeMap.put(new Integer(51), new Integer('\t'));
        keyCodeMap.put(new Integer(52), new Integer('\u0003'));
        keyCodeMap.put(new Integer(53), new Integer('\u0005'));
        keyCodeMap.put(new Integer(54), new Integer('\u0004'));
        keyCodeMap.put(new Integer(55), new Integer('\r'));
        keyCodeMap.put(new Integer(56), new Integer('\u0002'));
        keyCodeMap.put(new Integer(57), new Integer('\u000f'));
        keyCodeMap.put(new Integer(35), new Integer('\u0011'));
        keyCodeMap.put(new Integer(42), new Integer('\u0010'));
        keyCodeMap.put(new Integer(-6), new Integer('\u0012'));
        keyCodeMap.put(new Integer(-7), new Integer('\u0013'));
        gameKeyMap.put(new Integer(-5), new Integer('\u0005'));
        gameKeyMap.put(new Integer(-1), new Integer('\u0001'));
        gameKeyMap.put(new Integer(-2), new Integer('\u0002'));
        gameKeyMap.put(new Integer(-3), new Integer('\u0003'));
        gameKeyMap.put(new Integer(-4), new Integer('\u0004'));
        lastTimestamp = System.currentTimeMillis();
        lastFrameTime = lastTimestamp;
        BitmapFont.init(Drawable.slots.length + 1);
        gameState = 1;
        mode = -1;
        lastScreenId = -1;
        paused = false;
        loaded = true;
        fadeTimer = 0;
        elapsedTicks = 0;
        clearTileMap();
        clearSlots();
    }

    public final void hideNotify() {
        stopCurrentSound();
        releaseResources();
        dispatchMessage(5);
    }

    public final void showNotify() {
        GameCanvas canvas = this;
        prepareResume();
        dispatchMessage(4);
        if (directionFlag) {
            if (gameState == 3) {
                menuChoice = 1;
            } else {
                menuChoice = 0;
            }
        }
        if (gameState == 20) {
            setState(11);
        }
        if (gameState == 14) {
            setState(11);
        }
    }

}
