import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Drawable, Runnable, Layout {
    static Player2 player;
    public static int[] valueTable;
    private static int previousState;
    public static int gameState;
    private static int lastScreenId;
    private static boolean drawSuspended;
    private static boolean holdFlag;
    private static int elapsedTicks;
    public static int stepValue;
    public static Effect2 activeActor;
    public static GameSprite activeLayer;
    private static boolean trackLocked;
    public static Actor[] actors;
    public static boolean musicPlaying;
    public static int[] highlightBuffer;
    public static int stageValue;
    public static int releasedKeyCode;
    public static int loadingType;
    public static int nextState;
    private static int loadProgress;
    private static int loadSteps;
    private static boolean loadingActive;
    private static boolean loadingDone;
    private static int[] scratchValues;
    private static boolean musicEnabled;
    private static boolean soundEnabled;
    private static int currentTrack;
    private static int[] spareValues;
    private static int spareCounter;
    private static boolean optionFlag;
    private static boolean dangerMode;
    private static boolean menuFlag;
    private static int[] savedCursors;
    private static int[] menuItems;
    private static int menuCursor;
    private static int menuScroll;
    private static int menuVisibleRows;
    private static int transitionPhase;
    private static int optionsPage;
    private static int startMode;
    private static int resumeFlag;
    private static boolean overlayFlag;
    private static boolean introPending;
    private static int[] mainMenuItems;
    private static int[] difficultyMenuItems;
    private static int[] pauseMenuItems;
    private static int[] toggleMenuItems;
    private static int[] choiceMenuItems;
    private static int[] optionsMenuItems;
    private static boolean dialogVisible;
    private static boolean actionPending;
    private static int messageLine;
    private static int dialogId;
    private static String currentLabel;
    private static int menuChoice;
    private static int messageTimeout;
    private static byte[] dataBlob;
    private static int fadeLevel;
    private static BitmapFont popup;
    private static int loadingFrames;
    private static int tipCounter;
    private static String loadingTip;
    private static boolean tipShown;
    private static boolean helpSeen;
    private static boolean hasSavedGame;
    private static boolean progressExists;
    static boolean cheatsDisabled;
    private static boolean hardUnlocked;
    private static int subMenuType;
    private static int subMenuOpen;
    private static int subMenuRow;
    private static int subMenuColumn;
    private static int detailOpen;
    private static int itemListOpen;
    private static int itemCount;
    private static int itemScroll;
    private static int[] itemIds;
    private static int[] itemTitleIds;
    private static int[] itemTextIds;
    public static Item[] equippedItems;
    public static int slotCount;
    public static int slotIndex;
    private static Button[] buttons;
    private static Button[] detailButtons;
    private static String itemText;
    private static int itemTextScroll;
    private static short[] itemTextShape;
    private static String itemTitle;
    private static int targetSlot;
    private static boolean itemAvailable;
    private static boolean textFlag;
    private static int hintCount;
    private static int hintIndex;
    private static int savedLineSpacing;
    private static boolean secondaryFlag;
    private static boolean bonusUnlocked;
    public static int pendingCommand;
    private static long elapsedMillis;
    private static int[][] branchTable;
    private static boolean messageFlag;
    private static boolean messageSeen;
    private static int actionCode;
    private static int animationOffset;
    private static boolean endPending;
    private static int bootStep;
    private static boolean paused;
    public static BitmapFont[] fonts;
    private static String bodyText;
    private static int frameCount;
    private static long frameStart;
    private static short[] textShape;
    public static int currentLevel;
    private static int episodeIndex;
    private static int levelIndex;
    public static int savedEpisode;
    private static int savedLevel;
    public static int difficulty;
    public static boolean eventFlag;
    public static int pendingActorId;
    public static int[] levelBounds;
    private static int[] levelMusic;
    public static int cameraMode;
    public static int cameraHomeX;
    public static int cameraHomeY;
    private static int targetX;
    private static int targetY;
    public static int introTimer;
    public static int[] viewBounds;
    private static int[] activeBounds;
    public static int[] cameraLimits;
    private static int shakeFrames;
    private static int shakeX;
    private static int shakeY;
    private static int minCameraX;
    private static int minCameraY;
    private static int maxCameraX;
    private static int maxCameraY;
    static GameSprite heldSprite;
    public static final int[] colOffsets;
    private static boolean workerRunning;
    public static boolean cheatShowPhy;
    private static boolean cheatFps;
    private static boolean cheatMapCoords;
    public static byte[][][] tileData;
    public static short[] shortBuffer;
    private static int gameState2;
    private static boolean hasSpecial;
    private static int layoutMode;
    static SpeechBubble dialog;
    private static int highlightIndex;
    public static int markerIndex;
    static boolean needRedrawA;
    static boolean hasChanges;
    public static boolean isInvincible;
    private static BitmapFont[] backdrops;
    public static boolean needRedrawB;
    public static Graphics graphics = null;
    private static boolean exitRequested;
    static int frameDelta;
    private static String encoding = "UTF-8";

    // Messages: 0 enter, 1 update, 2 paint, 3 leave, 4 resume, 5 pause.
    // Menu entries carry flags above their low 28 bits.
    private void handleStateMessage(int msg) {
        try {
            switch (gameState) {
                case 1:
                    if (msg == 0) {
                        loadMap("/1", 0, 1);
                        encoding = "UTF-8";
                        fonts = new BitmapFont[6];
                        soundEnabled = false;
                        musicEnabled = false;
                        paused = false;
                        bootStep = 0;
                    }

                    if (msg == 1) {
                        setState(2);
                    }

                    if (msg == 2) {
                        setColor(0);
                        fillRect(0, 0, getScreenWidth(), getScreenHeight());
                    }

                    if (msg == 4) {
                        paused = false;
                    }

                    if (msg == 5) {
                        paused = true;
                    }
                    break;
                case 2:
                    if (msg == 0) {
                        loadResource("/4");
                        fonts[0] = createFont(0, 1, false, false);
                        releaseStream();
                        try {
                            loadMap("/1", 0, 1);
                        } catch (Exception e) {
                        }

                        loadGame();
                        helpSeen = dataBlob[325] == 1;
                        loadResource("/2");
                        fonts[1] = createFont(0, 1, false, false);
                        int glyphCount = Drawable.CHAR_MAP.length / 2 + 1;
                        BitmapFont.prepareGlyphs(glyphCount, Drawable.FONT_COLORS[0]);
                        fonts[1].setGlyphCount(glyphCount);
                        short[] widths = (short[]) readObjectEntry(1);
                        fonts[1].setCharWidths(widths);
                        releaseStream();
                        prepareSession(0);
                        if (popup == null) {
                            loadResource("/6");
                            popup = createFont(34, 1, false, false);
                            releaseStream();
                        }
                    }

                    if (msg == 1) {
                        if (elapsedTicks > 10500) {
                            nextState = 3;
                            loadingType = 0;
                            setState(4);
                        }
                    }

                    if (msg == 2) {
                        setColor(0);
                        fillRect(0, 0, getScreenWidth(), getScreenHeight());
                        if (elapsedTicks < 7000) {
                            fonts[0].drawFrame(graphics, 0, getScreenWidth() >> 1, getScreenHeight() >> 1, 0);
                        } else {
                            fonts[0].drawFrame(graphics, 1, getScreenWidth() >> 1, getScreenHeight() >> 1, 0);
                        }
                    }

                    if (msg == 3) {
                        fonts[0].dispose();
                        fonts[0] = null;
                    }
                    break;
                case 3:
                    if (msg == 0) {
                        resetView(-1, -1, false);
                        startMessage(28, 1, false);
                        dialogVisible = true;
                        frameCount = 1;
                        frameStart = 0L;
                    }

                    if (msg == 1) {
                        if (actionPending) {
                            actionPending = false;
                            if (dialogId == 28) {
                                if (menuChoice == 1) {
                                    soundEnabled = true;
                                    musicEnabled = true;
                                    playSound(0, true);
                                } else {
                                    musicEnabled = false;
                                    soundEnabled = false;
                                }
                            }
                        }

                        if (isActionActive(16416)) {
                            playSfx(20);
                            setState(6);
                        }
                    }

                    if (msg == 2) {
                        if (dialogVisible) {
                            fillGradient(0, 0, 176, 220, 0, 3578791, 32);
                        } else {
                            backdrops[1].drawFrame(graphics, 0, getScreenWidth() >> 1, getScreenHeight() >> 1, 0);
                        }

                        if (!dialogVisible && (System.currentTimeMillis() & 512L) != 0L) {
                            setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                            String prompt = lookupString(38);
                            fonts[1].setStyle(0);
                            fonts[1].drawString(graphics, prompt, getScreenWidth() >> 1, getScreenHeight() - 20, 3);
                        }
                    }

                    if (msg == 3) {
                        tipCounter = 0;
                        tipShown = false;
                        backdrops[1].dispose();
                        backdrops[1] = null;
                    }

                    if (msg == 4 && !dialogVisible) {
                        playSfx(0);
                    }
                    break;
                case 4:
                    if (msg == 0) {
                        markerIndex = -1;
                        messageFlag = false;
                        if (cheatsDisabled) {
                            loadingTip = "";
                        } else if (currentLevel != 8 && !tipShown) {
                            tipCounter++;
                            loadingTip = "\n\n" + lookupString(451 + ((tipCounter - 1) % 4));
                            tipShown = true;
                        }

                        resetView(-1, -1, false);
                        loadingDone = false;
                        loadingActive = true;
                        isInvincible = false;
                        loadProgress = 0;
                        switch (loadingType) {
                            case 0:
                                loadSteps = 11;
                                break;
                            case 1:
                                loadSteps = 102;
                                break;
                            case 2:
                                loadSteps = 4;
                        }
                        stopCurrentSound();
                        loadingFrames = 0;
                    }

                    if (msg == 3) {
                        System.gc();
                    }

                    if (msg == 1) {
                        updateLoading();
                        if (loadingActive && loadingDone) {
                            if (loadingType == 2 && nextState == 20) {
                                nextState = 20;
                                loadingType = 1;
                                setState(4);
                                loadingActive = false;
                            } else if (loadingType == 2 && nextState == 15) {
                                loadingType = 2;
                                nextState = 15;
                                setState(15);
                                loadingActive = false;
                            } else {
                                if (nextState == 6) {
                                    playSound(0, true);
                                }

                                setState(nextState);
                                loadingActive = false;
                                nextState = -1;
                                loadingType = 3;
                            }
                        }
                    }

                    if (msg == 2) {
                        if (nextState != 3) {
                            setClipRect(0, 0, 176, 220);
                            graphics.setColor(0);
                            fillRect(0, 0, 176, 220);
                        }

                        if (previousState != 2 && (loadingType != 2 || nextState != 15)) {
                            graphics.setColor(0);
                            fillGradient(0, 0, 176, 220, 0, 3578791, 32);
                            if (!loadingDone) {
                                int style = fonts[1].getStyle();
                                fonts[1].setStyle(0);
                                short[] shape = fonts[1].wrapText(getLoadingText(), 150, 0);
                                if ((loadingType != 2 || nextState == 6 || nextState == 15)
                                        && (loadingFrames++ >= 0 || loadingType == 2 && nextState == 6)
                                        && (nextState == 20 || nextState == 14)) {
                                    fonts[1].drawWrapped(graphics, getLoadingText(), shape, getScreenWidth() >> 1, (getScreenHeight() >> 1) - 20, 0, 100, 3);
                                }

                                fonts[1].setStyle(style);
                                int pbarLen;
                                if ((pbarLen = 138 * loadProgress / loadSteps) > 138) {
                                    pbarLen = 138;
                                }

                                if (loadingType == 2 && nextState != 6 && nextState != 15) {
                                    setClipRect(20, 178, 0, 14);
                                    break;
                                }

                                if (loadingFrames++ <= 2 && (loadingType != 2 || nextState != 6)) {
                                    return;
                                }

                                if (loadingType == 1 && loadProgress >= loadSteps) {
                                    style = fonts[1].getStyle();
                                    fonts[1].setStyle(0);
                                    if ((System.currentTimeMillis() & 512L) != 0L) {
                                        shape = fonts[1].wrapText(lookupString(38), 200, 0);
                                        fonts[1].layoutText(lookupString(38));
                                        fonts[1].drawWrapped(graphics, lookupString(38), shape, 88, 178, 0, 100, 33);
                                    }

                                    fonts[1].setStyle(style);
                                    break;
                                }

                                if (!loadingDone) {
                                    setColor(2574933);
                                    fillRect(16, 174, 146, 22);
                                    setColor(16777215);
                                    fillRect(18, 176, 142, 18);
                                    setColor(2574933);
                                    fillRect(19, 177, 140, 16);
                                    setColor(0);
                                    fillRect(20, 178, 138, 14);
                                    setClipRect(20, 178, pbarLen, 14);
                                    setColor(16777215);
                                    fillRect(20, 178, pbarLen, 14);
                                    setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                                    style = fonts[1].getStyle();
                                    fonts[1].setStyle(0);
                                    fonts[1].drawString(graphics, ((pbarLen * 100) / 138) + "%", getScreenWidth() >> 1, 163, 3);
                                    fonts[1].setStyle(style);
                                    return;
                                }
                            }
                            return;
                        }
                    }
                    break;
                case 6:
                    int hasSave;
                    if (msg == 0) {
                        transitionPhase = 0;
                        loadMenu(0, mainMenuItems, 6);
                        resetView(-1, 0, false);
                        frameCount = 1;
                        frameStart = 0L;
                        loadGame();
                        hasSave = savedEpisode <= 0 && (savedEpisode != 0 || savedLevel <= 0) ? 0 : 1;
                        if (hasSave != 0 || hasSavedGame) {
                            setOption(282, true);
                        } else {
                            setOption(97, true);
                        }

                        if (Hud.isEnabled()) {
                            replaceOption(63, 1610612799);
                        } else {
                            setOption(63, true);
                        }

                        if (Hud.hasData()) {
                            replaceOption(66, 536870978);
                        } else {
                            setOption(66, true);
                        }

                        if (menuCursor - menuScroll >= menuVisibleRows) {
                            menuScroll = menuCursor - menuVisibleRows + 1;
                        }

                        playSound(0, false);
                    }

                    if (msg == 3) {
                        savedCursors[0] = menuCursor;
                    }

                    if (msg == 4) {
                        playSound(0, true);
                    }

                    if (msg == 1) {
                        if (actionPending) {
                            actionPending = false;
                            frameStart = 0L;
                            frameCount = 1;
                            if (dialogId == 39 && menuChoice == 1) {
                                quitGame();
                                break;
                            }

                            if (dialogId == 42 && menuChoice == 1) {
                                resetSession();
                                transitionPhase = 0;
                                if (startMode == 0) {
                                    setState(22);
                                } else {
                                    endPending = false;
                                    episodeIndex = 0;
                                    menuCursor = 0;
                                    levelIndex = 0;
                                    currentLevel = branchTable[toSlotIndex(menuCursor)][levelIndex];
                                    nextState = 20;
                                    loadingType = 1;
                                    setState(4);
                                }
                            }
                        } else {
                            handleKeys();
                            if (isActionActive(49184)) {
                                playSfx(20);
                                if ((menuItems[menuCursor] & 268435455) == 282) {
                                    startMode = 1;
                                    if (progressExists) {
                                        transitionPhase = 2;
                                        dialogVisible = true;
                                        startMessage(42, 0, false);
                                    } else {
                                        endPending = false;
                                        episodeIndex = 0;
                                        menuCursor = 0;
                                        levelIndex = 0;
                                        currentLevel = branchTable[toSlotIndex(menuCursor)][levelIndex];
                                        nextState = 20;
                                        loadingType = 1;
                                        setState(4);
                                        resetCounters();
                                    }
                                } else if ((menuItems[menuCursor] & 268435455) == 97) {
                                    endPending = false;
                                    resumeFlag = 1;
                                    episodeIndex = savedEpisode;
                                    levelIndex = savedLevel;
                                    if (findEntry(currentLevel) != -1) {
                                        resumeFlag = 0;
                                    }

                                    resetCounters();
                                    currentLevel = branchTable[episodeIndex][levelIndex];
                                    nextState = 20;
                                    loadingType = 1;
                                    setState(4);
                                } else if ((menuItems[menuCursor] & 268435455) == 62) {
                                    startMode = 0;
                                    endPending = false;
                                    hasSave = savedEpisode <= 0 && (savedEpisode != 0 || savedLevel <= 0) ? 0 : 1;
                                    if (!cheatsDisabled ? hasSave != 0 || hasSavedGame : progressExists) {
                                        transitionPhase = 2;
                                        dialogVisible = true;
                                        startMessage(42, 0, false);
                                    } else {
                                        setState(22);
                                        resetCounters();
                                        clearProgress();
                                    }
                                } else if ((menuItems[menuCursor] & 268435455) == 284) {
                                    transitionPhase = 4;
                                    nextState = 7;
                                    introPending = true;
                                    savedCursors[1] = 0;
                                    actionCode = 0;
                                    messageFlag = false;
                                    messageSeen = false;
                                    animationOffset = 0;
                                    resetCounters();
                                } else if ((menuItems[menuCursor] & 268435455) != 63 && (menuItems[menuCursor] & 268435455) != 64 && (menuItems[menuCursor] & 268435455) != 65) {
                                    if ((menuItems[menuCursor] & 268435455) == 66) {
                                        stopCurrentSound();
                                        Hud.reset();
                                        Hud.setPage(0);
                                        Hud.paint(graphics);
                                    } else if ((menuItems[menuCursor] & 268435455) == 69) {
                                        transitionPhase = 4;
                                        nextState = 8;
                                        savedCursors[2] = 0;
                                    } else if ((menuItems[menuCursor] & 268435455) == 70) {
                                        transitionPhase = 4;
                                        nextState = 19;
                                    } else if ((menuItems[menuCursor] & 268435455) == 72) {
                                        transitionPhase = 4;
                                        nextState = 15;
                                    } else if ((menuItems[menuCursor] & 268435455) == 74) {
                                        transitionPhase = 2;
                                        dialogVisible = true;
                                        startMessage(39, 0, false);
                                    }
                                } else {
                                    transitionPhase = 4;
                                    nextState = 21;
                                    stopCurrentSound();
                                    Hud.show(lookupString(36), 0);
                                    if (!helpSeen) {
                                        helpSeen = true;
                                        saveGame(false);
                                    }
                                }
                            }
                        }

                        advanceTimer(true);
                    }

                    if (msg == 2 && !drawSuspended) {
                        backdrops[0].drawFrame(graphics, 0, getScreenWidth() >> 1, getScreenHeight() >> 1, 0);
                        if (!dialogVisible) {
                            drawMenuList(128);
                            setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                        }
                    }
                    break;
                case 7:
                    updateScreen(msg);
                    break;
                case 8:
                    if (msg == 0) {
                        loadMenu(2, optionsMenuItems, 4);
                        resetView(2, 0, false);
                        if (previousState == 11) {
                            menuCursor = 0;
                            setOption(88, true);
                            setOption(363, true);
                        }

                        frameCount = 1;
                        frameStart = 0L;
                    }

                    if (msg == 3) {
                        savedCursors[2] = menuCursor;
                        saveGame(false);
                    }

                    if (msg == 1) {
                        if (actionPending) {
                            actionPending = false;
                            frameStart = 0L;
                            frameCount = 1;
                            if (dialogId == 91 && menuChoice == 1) {
                                difficulty = 1;
                                hardUnlocked = false;
                                bonusUnlocked = false;
                                resetSession();
                                String label = lookupString(92);
                                messageLine = 0;
                                dialogId = -1;
                                currentLabel = label;
                                bodyText = fonts[1].wrapLines(currentLabel, 110);
                                fonts[1].layoutText(bodyText);
                                messageTimeout = BitmapFont.getLineCount();
                                dialogVisible = true;
                            }
                        } else {
                            handleKeys();
                            if (isActionActive(49184)) {
                                if ((menuItems[menuCursor] & 268435455) == 88) {
                                    transitionPhase = 2;
                                    startMessage(91, 0, false);
                                    playSfx(20);
                                } else if ((menuItems[menuCursor] & 268435455) == 320) {
                                    if (!soundEnabled) {
                                        soundEnabled = true;
                                        playSound(20, false);
                                    } else {
                                        soundEnabled = false;
                                    }
                                } else if ((menuItems[menuCursor] & 268435455) == 30) {
                                    if (musicEnabled) {
                                        stopMusic();
                                        musicEnabled = false;
                                    } else {
                                        playSfx(20);
                                        musicEnabled = true;
                                        if (previousState == 11) {
                                            playSfx(levelMusic[currentLevel]);
                                        } else {
                                            playSound(0, true);
                                        }
                                    }
                                } else if ((menuItems[menuCursor] & 268435455) == 363) {
                                    playSfx(20);
                                    setState(22);
                                }
                            } else if (isActionActive(65536)) {
                                playSfx(11);
                                transitionPhase = 4;
                                nextState = previousState == 11 ? 11 : 6;
                            }
                        }

                        hasSave = savedEpisode <= 0 && (savedEpisode != 0 || savedLevel <= 0) ? 0 : 1;
                        boolean showReset;
                        if (cheatsDisabled) {
                            showReset = hardUnlocked || progressExists;
                        } else {
                            showReset = hardUnlocked || hasSave != 0 || !progressExists && hasSavedGame;
                        }

                        if (!showReset) {
                            setOption(88, false);
                        }

                        advanceTimer(true);
                    }

                    if (msg == 2) {
                        if (gameState != 6 && gameState != 8 || previousState == 11 || dialogVisible) {
                            setColor(0);
                            fillRect(0, 0, getScreenWidth(), getScreenHeight());
                        } else {
                            backdrops[0].drawFrame(graphics, 0, getScreenWidth() >> 1, getScreenHeight() >> 1, 0);
                        }

                        if (!dialogVisible) {
                            int style = fonts[1].getStyle();
                            fonts[1].setStyle(4);
                            fonts[1].drawString(graphics, lookupString(69).toUpperCase(), getScreenWidth() >> 1, 8, 3);
                            fonts[1].setStyle(style);
                            if (previousState != 6 && previousState != 22) {
                                drawMenuList(114);
                            } else {
                                drawMenuList(114);
                            }

                            if (previousState != 6 && previousState != 22) {
                                drawTopArrows(100, 120);
                            } else {
                                drawTopArrows(100, 165);
                            }

                            setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                        }
                    }
                    break;
                case 11:
                    if (msg == 0) {
                        stopMusic();
                        if (!Player2.isActive()) {
                            resetMenuPosition();
                        }

                        loadMenu(3, pauseMenuItems, 6);
                        resetView(2, 0, false);
                        if (currentLevel == 1 || currentLevel == 8) {
                            setOption(438, false);
                        }

                        frameCount = 1;
                        frameStart = 0L;
                        if (previousState != 19 && previousState != 8) {
                            menuCursor = 1;
                        }

                        transitionPhase = 0;
                    }

                    if (msg == 3) {
                        resetSelection();
                        savedCursors[3] = menuCursor;
                    }

                    if (msg == 1) {
                        if (actionPending) {
                            actionPending = false;
                            frameStart = 0L;
                            frameCount = 1;
                            if (dialogId == 100 && menuChoice == 1) {
                                loadingType = 2;
                                nextState = 6;
                                setState(4);
                                stopWorker();
                                break;
                            }

                            if (dialogId == 39 && menuChoice == 1) {
                                quitGame();
                                break;
                            }

                            if (dialogId == 364 && menuChoice == 1) {
                                if (hasSpecial && layoutMode != 1) {
                                    setState(20);
                                    stopWorker();
                                    return;
                                }

                                clearSavedState();
                                resetCounters();
                                restartLevel();
                                stopWorker();
                                restoreState();
                                break;
                            }
                        } else {
                            if (subMenuOpen == 0) {
                                handleKeys();
                                if (isActionActive(65536)) {
                                    playSfx(11);
                                    transitionPhase = 4;
                                    if (hasSpecial) {
                                        nextState = 20;
                                    } else {
                                        nextState = 14;
                                    }

                                    resetSelection();
                                }

                                if (isActionActive(49184)) {
                                    playSfx(20);
                                    if ((menuItems[menuCursor] & 268435455) == 98) {
                                        transitionPhase = 4;
                                        if (hasSpecial) {
                                            nextState = 20;
                                        } else {
                                            nextState = 14;
                                        }

                                        resetSelection();
                                    } else if ((menuItems[menuCursor] & 268435455) == 99) {
                                        transitionPhase = 2;
                                        startMessage(364, 0, false);
                                    } else if ((menuItems[menuCursor] & 268435455) == 69) {
                                        transitionPhase = 4;
                                        nextState = 8;
                                    } else if ((menuItems[menuCursor] & 268435455) == 70) {
                                        transitionPhase = 4;
                                        nextState = 19;
                                    } else if ((menuItems[menuCursor] & 268435455) == 74) {
                                        transitionPhase = 2;
                                        startMessage(39, 0, false);
                                    } else if ((menuItems[menuCursor] & 268435455) == 296) {
                                        subMenuOpen = 1;
                                        subMenuType = 7;
                                        subMenuColumn = 0;
                                        subMenuRow = 0;
                                        resetView(2, -4, false);
                                        loadSubMenu(1);
                                    } else if ((menuItems[menuCursor] & 268435455) == 60) {
                                        transitionPhase = 2;
                                        startMessage(100, 0, false);
                                    } else if ((menuItems[menuCursor] & 268435455) == 354) {
                                        subMenuOpen = 1;
                                        subMenuType = 7;
                                    } else if ((menuItems[menuCursor] & 268435455) == 438) {
                                        subMenuOpen = 1;
                                        resetScroll();
                                        subMenuType = 8;
                                        subMenuRow = 0;
                                        resetView(2, 0, false);
                                        loadSubMenu(0);
                                        subMenuRow = 0;
                                        createButtons();
                                    }
                                }
                            } else {
                                if (detailOpen == 0 && itemListOpen == 0 && isActionActive(65536)) {
                                    playSfx(11);
                                    subMenuOpen = 0;
                                    resetView(2, 0, false);
                                }

                                if (subMenuType == 8) {
                                    if (itemListOpen == 0) {
                                        if (isActionActive(1028) && subMenuRow > 0) {
                                            --subMenuRow;
                                        }

                                        if (isActionActive(2304) && subMenuRow < 1) {
                                            ++subMenuRow;
                                        }

                                        updateButtons();
                                        if (isActionActive(49184)) {
                                            playSfx(20);
                                            itemListOpen = 1;
                                            initSlots();
                                            targetSlot = subMenuRow;
                                            subMenuRow = 0;
                                            itemScroll = 0;
                                            resetView(2, -4, false);
                                        }
                                    } else if (detailOpen == 0) {
                                        resetScroll();
                                        updateSlots();
                                        if (isActionActive(32768)) {
                                            playSfx(20);
                                            detailOpen = 1;
                                            resetView(2, -1, false);
                                            itemText = lookupString(itemTextIds[itemScroll + subMenuRow]);
                                            itemTitle = lookupString(itemTitleIds[itemScroll + subMenuRow]);
                                            itemTextScroll = 0;
                                            short[] shape = fonts[1].wrapText(itemText, getScreenWidth() - 10 - 4, 480);
                                            itemTextShape = new short[shape.length];
                                            System.arraycopy(shape, 0, itemTextShape, 0, shape.length);
                                        }

                                        itemAvailable = false;
                                        if (getTableValue(itemIds[itemScroll + subMenuRow]) != null) {
                                            itemAvailable = true;
                                        }

                                        if (isActionActive(65536)) {
                                            playSfx(11);
                                            subMenuRow = 0;
                                            itemListOpen = 0;
                                            createButtons();
                                            resetView(2, 0, false);
                                        }

                                        if (isActionActive(1028)) {
                                            if (subMenuRow > 0) {
                                                --subMenuRow;
                                            } else if (itemScroll > 0) {
                                                --itemScroll;
                                            }
                                        }

                                        if (isActionActive(2304)) {
                                            if (subMenuRow < 3) {
                                                ++subMenuRow;
                                            } else if (itemScroll + subMenuRow < itemCount - 1) {
                                                ++itemScroll;
                                            }
                                        }

                                        if (isActionActive(49184) && getTableValue(itemIds[itemScroll + subMenuRow]) != null) {
                                            playSfx(20);
                                            int itemId = itemIds[itemScroll + subMenuRow];
                                            Player2.statusBytes[itemId + 90] = 1;
                                        }

                                        if (isActionActive(16416) && getTableValue(itemIds[itemScroll + subMenuRow]) != null) {
                                            playSfx(20);
                                            equippedItems[targetSlot] = getTableValue(itemIds[itemScroll + subMenuRow]);
                                            createButtons();
                                            resetView(2, 0, false);
                                            subMenuRow = 0;
                                            itemListOpen = 0;
                                        }
                                    } else {
                                        scrollItemDetails();
                                        if (isActionActive(65536)) {
                                            detailOpen = 0;
                                            playSfx(11);
                                            resetView(2, -4, false);
                                        }
                                    }
                                } else if (subMenuType == 0 && detailOpen != 0) {
                                    scrollItemDetails();
                                    if (isActionActive(65536)) {
                                        playSfx(11);
                                        resetView(2, -4, false);
                                        detailButtons = null;
                                        detailOpen = 0;
                                    }
                                }
                            }

                            advanceTimer(true);
                        }
                    }

                    if (msg == 2 && !drawSuspended) {
                        graphics.setColor(0);
                        fillRect(0, 0, getScreenWidth(), getScreenHeight());
                        if (subMenuOpen == 0) {
                            backdrops[4].drawAnimFrame(graphics, 1, 0, getScreenWidth() >> 1, getScreenHeight() >> 1, 0);
                            if (!dialogVisible) {
                                fonts[1].setStyle(1);
                                fonts[1].drawString(graphics, lookupString(95), getScreenWidth() >> 1, 49, 3);
                                drawMenuList(128);
                            }
                        } else {
                            graphics.setColor(0);
                            fillRect(0, 0, 176, 220);
                            if (subMenuType == 8) {
                                graphics.setColor(14078911);
                                fillRect(0, 0, 176, 220);
                                fonts[1].setStyle(1);
                                fonts[1].drawString(graphics, lookupString(438), 88, 8, 3);
                                drawRosterSlot(subMenuRow);
                                if (itemListOpen == 0) {
                                    drawRoster();
                                } else {
                                    drawSlotRow(subMenuRow);
                                    drawItemList();
                                    if (detailOpen == 1) {
                                        drawItemDetails();
                                    } else if (itemAvailable) {
                                        String label = lookupString(441);
                                        fonts[1].setStyle(4);
                                        short[] shape = fonts[1].wrapText(label, getScreenWidth() - 10, 480);
                                        fonts[1].drawWrapped(graphics, label, shape, getScreenWidth() >> 1, 30, 0, -1, 3);
                                    }
                                }
                            } else if (subMenuType == 0 && detailOpen == 1) {
                                drawItemDetails();
                            }
                        }

                        setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                        fonts[1].setStyle(1);
                        setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                        needRedrawA = true;
                        hasChanges = true;
                        needRedrawB = true;
                    }
                    break;
                case 12:
                    if (msg == 0) {
                        loadMenu(2, optionsMenuItems, 6);
                        setOption(88, true);
                        resetView(2, 0, false);
                        frameCount = 1;
                        frameStart = 0L;
                    }

                    if (msg == 3) {
                        savedCursors[2] = menuCursor;
                    }

                    if (msg == 4 && previousState == 6) {
                        playSound(0, true);
                    }

                    if (msg == 1) {
                        handleKeys();
                        if (isActionActive(49184)) {
                            if ((menuItems[menuCursor] & 268435455) == 29) {
                                transitionPhase = 4;
                                nextState = 13;
                                optionsPage = 1;
                            } else if ((menuItems[menuCursor] & 268435455) == 89) {
                                transitionPhase = 4;
                                nextState = 13;
                                optionsPage = 2;
                            }
                        } else if (isActionActive(65536)) {
                            transitionPhase = 4;
                            nextState = 11;
                        }

                        advanceTimer(true);
                    }

                    if (msg == 2) {
                        render();
                        fonts[1].drawString(graphics, lookupString(69), getScreenWidth() >> 1, 49, 3);
                        drawMenuList(128);
                        setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                    }
                    break;
                case 13:
                    if (msg == 0) {
                        loadMenu(-1, toggleMenuItems, 6);
                        menuCursor = soundEnabled ? 0 : 1;
                        resetView(2, 0, false);
                        frameCount = 1;
                        frameStart = 0L;
                    }

                    if (msg == 1) {
                        handleKeys();
                        if (isActionActive(49184)) {
                            if ((menuItems[menuCursor] & 268435455) == 34) {
                                switch (optionsPage) {
                                    case 1:
                                        if (!soundEnabled) {
                                            soundEnabled = true;
                                            stopCurrentSound();
                                            playSound(20, false);
                                            break;
                                        }

                                        stopCurrentSound();
                                        soundEnabled = false;
                                }
                            } else if ((menuItems[menuCursor] & 268435455) == 35) {
                                switch (optionsPage) {
                                    case 1:
                                        stopCurrentSound();
                                        soundEnabled = false;
                                        saveGame(false);
                                }
                            }

                            transitionPhase = 4;
                            nextState = 12;
                        } else if (isActionActive(65536)) {
                            transitionPhase = 4;
                            nextState = 12;
                        }

                        advanceTimer(true);
                    }

                    if (msg == 2) {
                        render();
                        switch (optionsPage) {
                            case 1:
                                fonts[1].drawString(graphics, lookupString(29), getScreenWidth() >> 1, 49, 3);
                                break;
                        }

                        drawMenuList(128);
                        setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                    }
                    break;
                case 14:
                    if (msg == 0) {
                        tipShown = false;
                        if (pendingActorId >= 0) {
                            GameSprite sprite;
                            if ((sprite = findActorById(pendingActorId)) != null) {
                                GameSprite.enterLevel(sprite);
                            }

                            pendingActorId = -1;
                        }

                        resetView(-3, -2, false);
                        loadingType = 3;
                        musicPlaying = true;
                        if (dangerMode) {
                            playSfx(6);
                        } else {
                            playSfx(levelMusic[currentLevel]);
                        }

                        if (!endPending) {
                            hasSavedGame = true;
                            writeByte(dataBlob, 333, (byte) (hasSavedGame ? 1 : 0));
                            try {
                                writeRecord("/HP7_P2", dataBlob);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        trackLocked = false;
                    }

                    if (msg == 1) {
                        if (pendingCommand == 1) {
                            applyPending();
                            pendingCommand = 0;
                        }

                        updateEffects();
                        if (fadeLevel > 0) {
                            fadeLevel -= 5;
                        }

                        if (fadeLevel <= 0) {
                            fadeLevel = 0;
                        }

                        if (shakeFrames > 0) {
                            shakeX = -shakeX;
                            shakeY = -shakeY;
                        } else {
                            shakeX = 0;
                            shakeY = 0;
                        }

                        --shakeFrames;
                        switch (cameraMode) {
                            case 0:
                                targetX = (player.posX >> 8) - 88;
                                targetY = (player.posY >> 8) - 115;
                                setMode(1);
                                clampView(cameraLimits);
                                break;
                            case 1:
                                computeTarget();
                                break;
                            case 2:
                                targetX = cameraHomeX;
                                targetY = cameraHomeY;
                                if (activeActor == null) {
                                    setMode(0);
                                }
                                break;
                            case 3:
                                if (player.attachedSprite == null) {
                                    heldSprite = null;
                                }
                                setMode(1);
                                computeTarget();
                                break;
                            case 4:
                                targetX = cameraHomeX;
                                targetY = cameraHomeY;
                                break;
                            case 6:
                                setMode(1);
                                break;
                            case 7:
                                setMode(1);
                                break;
                        }

                        // keep the camera target inside the level bounds
                        if (cameraMode != 2) {
                            minCameraX = levelBounds[5];
                            minCameraY = levelBounds[7];
                            maxCameraX = levelBounds[6];
                            maxCameraY = levelBounds[8];
                            if (cameraLimits[0] != 0) {
                                minCameraX = clamp(cameraLimits[0], levelBounds[5], levelBounds[6]);
                            }
                            if (cameraLimits[1] != 0) {
                                minCameraY = clamp(cameraLimits[1], levelBounds[7], levelBounds[8]);
                            }
                            if (cameraLimits[2] != 0) {
                                maxCameraX = clamp(cameraLimits[2], levelBounds[5], levelBounds[6]);
                            }
                            if (cameraLimits[3] != 0) {
                                maxCameraY = clamp(cameraLimits[3], levelBounds[7], levelBounds[8]);
                            }
                            targetX = clamp(targetX, minCameraX, maxCameraX);
                            targetY = clamp(targetY, minCameraY, maxCameraY);

                            moveCamera();
                            if (cheatShowPhy) {
                                moveCamera();
                            }
                        }

                        if (introTimer > 0) {
                            --introTimer;
                            cameraHomeX = targetX;
                            cameraHomeY = targetY;
                        }

                        Button.setOrigin(0, cameraHomeX, cameraHomeY);
                        viewBounds[1] = cameraHomeY << 8;
                        viewBounds[0] = cameraHomeX << 8;
                        viewBounds[3] = (cameraHomeY + 220) << 8;
                        viewBounds[2] = (cameraHomeX + 176) << 8;
                        activeBounds[1] = (cameraHomeY - 110) << 8;
                        activeBounds[0] = (cameraHomeX - 88) << 8;
                        activeBounds[3] = (cameraHomeY + 220 + 110) << 8;
                        activeBounds[2] = (cameraHomeX + 176 + 88) << 8;
                        if (dialog != null) {
                            dialog.update();
                            if (isActionActive(65536) && activeActor != null) {
                                if (activeActor.canSkip || !dialog.isScrolling()) {
                                    if (activeActor.ready) {
                                        playSfx(20);
                                        activeActor.advance();
                                        activeActor.finished = true;
                                        dialog.close();
                                        dialog = null;
                                    }
                                }
                            }
                            if (dialog != null) {
                                if (!dialog.isOpen()) {
                                    dialog = null;
                                }
                            }
                        }

                        if (highlightBuffer != null && highlightIndex >= 0 && highlightIndex < 50) {
                            highlightBuffer[highlightIndex] = -1;
                        }

                        if (dangerMode && !trackLocked && (!isChannelPlaying(0) || currentTrack != 6) && gameState != 11) {
                            playSfx(6);
                        }

                        if (!dangerMode && currentTrack == 6) {
                            stopMusic();
                            trackLocked = false;
                        }

                        GameSprite.spawnBurst(releasedKeyCode);
                        updateFrame();
                        if (eventFlag) {
                            setState(17);
                        }

                        if (lastScreenId == 4 && loadingType == 2) {
                            elapsedMillis += (long) frameDelta;
                            return;
                        }

                        if (isActionActive(32768) || exitRequested && !paused) {
                            paused = true;
                            if (!exitRequested) {
                                playSfx(20);
                            }

                            setState(11);
                        }

                        if (isActionActive(262144) && player.pendingTarget != null && !player.isBusy() && player.action != 27 && player.action != 8) {
                            player.target = player.pendingTarget;
                        }

                        elapsedMillis += (long) frameDelta;
                    }

                    if (msg == 2) {
                        render();
                    }

                    if (msg == 4) {
                        paused = false;
                    }

                    if (msg == 5) {
                        paused = true;
                        needRedrawA = true;
                        hasChanges = true;
                    }
                    break;
                case 15:
                    updateScreen2(msg);
                    break;
                case 16:
                    if (msg == 0) {
                        loadMenu(4, choiceMenuItems, 6);
                        resetView(-1, 0, false);
                        dialogVisible = true;
                        frameCount = 1;
                        frameStart = 0L;
                    }

                    if (msg == 1) {
                        if (actionPending) {
                            actionPending = false;
                            frameStart = 0L;
                            frameCount = 1;
                            gameState2 = menuChoice;
                            setState(14);
                        } else {
                            handleKeys();
                            advanceTimer(true);
                        }
                    }

                    if (msg == 2) {
                        render();
                    }
                    break;
                case 17:
                    updateState(msg);
                    break;
                case 18:
                    if (msg == 0) {
                        resetView(2, 1, false);
                        playSfx(10);
                        frameCount = 1;
                        frameStart = 0L;
                        Player2.startDying();
                    }

                    if (msg == 1) {
                        if (isActionActive(32768)) {
                            playSfx(20);
                            restartLevel();
                        } else if (isActionActive(65536)) {
                            playSfx(11);
                            loadingType = 2;
                            nextState = 6;
                            setState(4);
                        }
                    }

                    if (msg == 2) {
                        needRedrawA = true;
                        hasChanges = true;
                        graphics.setColor(0);
                        fillRect(0, 0, 176, 220);
                        fonts[1].setStyle(0);
                        String title = lookupString(101).toUpperCase();
                        short[] shape = fonts[1].wrapText(title, 136, 1000);
                        fonts[1].drawWrapped(graphics, title, shape, 88, 90, 0, 100, 3);
                    }
                    break;
                case 19:
                    if (msg == 0) {
                        resetView(2, -1, false);
                        hintIndex = 0;
                        savedLineSpacing = fonts[1].getLineSpacing();
                        fonts[1].setLineSpacing(0);
                    }

                    if (msg == 1) {
                        if (previousState == 6 && !isChannelPlaying(0)) {
                            playSound(0, true);
                        }

                        if (isActionActive(65536)) {
                            playSfx(11);
                            if (previousState == 11) {
                                setState(11);
                            } else {
                                setState(6);
                            }
                        }

                        if (isActionActive(8256)) {
                            if (++hintIndex == hintCount) {
                                hintIndex = 0;
                            }
                        } else if (isActionActive(4112)) {
                            if (--hintIndex < 0) {
                                hintIndex = hintCount - 1;
                            }
                        }
                    }

                    if (msg == 2) {
                        setColor(0);
                        fillRect(0, 0, getScreenWidth(), getScreenHeight());
                        fonts[1].setStyle(4);
                        fonts[1].drawString(graphics, lookupString(70), getScreenWidth() >> 1, 10, 3);
                        fonts[1].setStyle(0);
                        bodyText = lookupString(405 + hintIndex);
                        textShape = fonts[1].wrapText(bodyText, getScreenWidth() - 10 - 10, 0);
                        fonts[1].drawWrapped(graphics, bodyText, textShape, getScreenWidth() >> 1, getScreenHeight() >> 1, 0, -1, 3);
                        fonts[1].drawString(graphics, hintIndex + 1 + " / " + hintCount, getScreenWidth() >> 1, getScreenHeight() - 10, 3);
                        setColor(-1);
                        drawArrow(66, getScreenHeight() - 9, 2, 5);
                        drawArrow(110, getScreenHeight() - 9, 3, 5);
                    }

                    if (msg == 3) {
                        fonts[1].setLineSpacing(savedLineSpacing);
                    }
                    break;
                case 20:
                    updateStage(msg);
                    break;
                case 21:
                    if (msg == 0) {
                        stopCurrentSound();
                        resetView(-1, -1, false);
                    }

                    if (msg == 1) {
                        selectButton();
                    }

                    if (msg == 2) {
                        drawOverlay(graphics);
                    }
                    break;
                case 22:
                    if (msg == 0) {
                        loadMenu(2, difficultyMenuItems, 6);
                        resetView(2, 0, false);
                        frameCount = 1;
                        frameStart = 0L;
                        if (difficulty == 1) {
                            menuCursor = 0;
                        } else {
                            menuCursor = 1;
                        }
                    }

                    if (msg == 3) {
                        if (cheatsDisabled) {
                            saveGame(false);
                        }
                    }

                    if (msg == 1) {
                        handleKeys();
                        if (isActionActive(49184)) {
                            playSfx(20);
                            if ((menuItems[menuCursor] & 268435455) == 48) {
                                difficulty = 1;
                            } else if ((menuItems[menuCursor] & 268435455) == 49) {
                                difficulty = 2;
                            }

                            if (previousState == 8) {
                                transitionPhase = 4;
                                nextState = 8;
                            } else {
                                episodeIndex = 0;
                                levelIndex = 0;
                                currentLevel = branchTable[toSlotIndex(menuCursor)][levelIndex];
                                nextState = 20;
                                loadingType = 1;
                                resetCounters();
                                setState(4);
                            }
                        } else if (isActionActive(65536)) {
                            playSfx(11);
                            if (previousState == 8) {
                                transitionPhase = 4;
                                nextState = 8;
                            } else {
                                transitionPhase = 4;
                                nextState = 6;
                            }
                        }

                        if (!hardUnlocked) {
                            setOption(49, false);
                        }

                        advanceTimer(true);
                    }

                    if (msg == 2) {
                        graphics.setColor(0);
                        fillGradient(0, 0, 176, 220, 0, 3578791, 32);
                        int style = fonts[1].getStyle();
                        fonts[1].setStyle(0);
                        fonts[1].drawString(graphics, lookupString(363).toUpperCase(), getScreenWidth() >> 1, 8, 3);
                        fonts[1].setStyle(style);
                        drawMenuList(128);
                        setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                    }
                    break;
                default:
                    String message = "State [" + gameState + "] is undefined. Message sent was: " + msg;
            }
        } catch (Exception e) {
            String message = "Exception from StateMachine messageID[" + msg + "] and stateID[" + gameState + "]";
            e.printStackTrace();
        }

    }
}
