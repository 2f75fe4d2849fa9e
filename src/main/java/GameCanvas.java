import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Drawable, Runnable, Layout {
    static Player2 scene;
    public static int[] cameraBounds;
    static GameSprite mainSprite;
    private static int stateTimer;
    public static int gameState;
    private static int requestedState;
    private static boolean stateChangePending;
    private static boolean stateEntered;
    private static int stateParam;
    private static int previousState;
    public static int subState;
    public static Effect2 currentEffect;
    public static GameSprite focusSprite;
    private static boolean isBusy;
    public static CommandHandler[] actionTable;
    public static boolean handlersActive;
    public static int[] highlightBuffer;
    public static int selectedItem;
    public static int selectedTarget;
    public static int levelIndex;
    public static int nextState;
    private static int scoreValue;
    private static int bonusValue;
    private static boolean isPaused;
    private static boolean isResuming;
    private static int[] spawnPairs;
    private static boolean menuOpen;
    private static boolean menuLocked;
    private static int currentMusic;
    private static int[] soundKinds;
    private static int[] soundRank;
    private static int[] soundChannels;
    private static int lastSound;
    private static boolean itemHeld;
    private static boolean itemUsed;
    public static int itemTimer;
    private static int leftSoftKey;
    private static boolean cursorVisible;
    static final int[][] animTable;
    private static int[][] altTable;
    private static int[] savedCursors;
    private static int[] slotX;
    private static int[] listItems;
    public static int slotCount;
    public static int slotIndex;
    private static int slotOffset;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelTimer;
    private static boolean panelOpen;
    private static boolean panelClosing;
    private static int panelStep;
    private static int panelTarget;
    private static int panelValue;
    private static int[] listPositions;
    private static int[] mainMenuItems;
    private static int[] difficultyMenuItems;
    private static int[] chapterMenuItems;
    private static int[] pauseMenuItems;
    private static int[] toggleMenuItems;
    private static int[] choiceMenuItems;
    private static int[] optionsMenuItems;
    private static boolean helpShown;
    private static boolean helpScrolling;
    private static int helpLine;
    private static int helpOffset;
    private static String helpText;
    private static int helpPage;
    private static boolean hasMoreHelp;
    private static int textLength;
    private static byte[] textBytes;
    private static int textCursor;
    public static boolean sceneVisible;
    private static BitmapFont popup;
    private static int lastSfxId;
    private static boolean[] saveFlags;
    private static int dotCount;
    private static String levelName;
    private static boolean isSoundLooping;
    private static boolean moreGamesVisited;
    private static boolean isWaiting;
    private static boolean cacheReady;
    private static boolean cursorMoved; // set by moveCursor when the cursor moved
    static boolean loadPending;
    private static boolean loadDone;
    private static int loadStep;
    private static int loadTotal;
    private static int loadTimer;
    private static int loadX;
    private static int loadY;
    private static int loadWidth;
    private static int loadHeight;
    private static int loadColor;
    public static int loadedLevel;
    private static int[] choiceIdsA;
    private static int[] itemIds;
    private static Button[] buttons;
    private static int[] itemTitleIds;
    private static int[] itemTextIds;
    public static Unit[] equippedUnits;
    public static int entityIndex;
    public static int entityCount;
    private static Button[] buttons2;
    private static int buttonState;
    private static int repeatTicks;
    private static int buttonBarY;
    private static long buttonPressTime;
    private static int buttonHoldLimit;
    private static Button[] menuButtons;
    private static String menuTitle;
    public static int menuIndex;
    private static short[] menuEntries;
    private static int menuVisibleRows;
    private static String menuHint;
    static int menuScroll;
    static int menuScrollMax;
    private static Button okButton;
    private static Button backButton;
    private static Button leftButton;
    private static Button rightButton;
    private static Button pauseButton;
    private static int touchX;
    private static int touchY;
    private static boolean touchDown;
    private static boolean touchMoved;
    private static int hintCount;
    private static int chapterScrollTimer;
    private static int chapterScrollX;
    private static int dragX;
    private static int dragY;
    private static int dragDeltaX;
    private static int dragDeltaY;
    private static int dragTime;
    private static int dragCount;
    private static boolean creditsFromMenu;
    private static boolean dragActive;
    public static int scrollValue;
    private static long scrollStartTime;
    private static int pressedRow;
    private static int pressedColumn;
    private static int[][] branchTable;
    private static boolean[] chapterUnlocked;
    private static int tutorialIndex;
    private static int tutorialStep;
    private static boolean tutorialActive;
    private static boolean tutorialDone;
    private static int tutorialTimer;
    private static Button tutorialButton;
    private static Button skipButton;
    private static int tutorialX;
    private static int tutorialY;
    private static boolean tutorialBlocking;
    private static int tutorialArrow;
    private static boolean tutorialArrowVisible;
    public static BitmapFont[] backdrops;
    public static BitmapFont[] fonts;
    private static String fontName;
    private static int fontIndex;
    private static long fontLoadTime;
    private static short[] creditsLines;
    private static int levelFlagCount;
    private static int levelFlagIndex;
    private static long levelStartTime;
    public static int score;
    private static int scoreShown;
    private static int scoreStep;
    public static int coins;
    private static int coinsShown;
    public static int stage;
    private static boolean stageCleared;
    public static boolean eventFlag;
    public static int pendingActorId;
    public static int[] stageScores;
    private static byte[] stageStars;
    public static BitmapFont[] images;
    private static byte[] stageLocks;
    private static int[] mapIds;
    private static String[][] dialogText;
    private static int[] levelMusic;
    private static int waveIndex;
    public static int waveNumber;
    public static int waveTimer;
    public static int waveEnemies;
    private static int spawnTimer;
    private static int spawnIndex;
    private static int spawnCount;
    public static int killCount;
    public static int[] viewRect;
    private static int[] wideViewRect;
    public static int[] cameraLimits;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int hudTimer;
    private static int hudFlash;
    private static int hudScore;
    private static int hudCoins;
    private static int hudLives;
    static GameSprite activeMenu;
    private static int menuAnimX;
    private static int menuAnimY;
    public static boolean soundEnabled;
    static boolean vibrationEnabled;
    private static int[] sheetNeeded;
    public static final int[] cameraOffsetsX;
    public static final int[] cameraOffsetsY;
    public static final int[] bgColors;
    public static final int[] colOffsets;
    public static final int[] fixedTable;
    public static final int[] colorTable;
    private static int[][] pixelRows;
    private static int[] animationFrames;
    public static final int[] cornerFrames;
    public static int actorCount;
    public static GameSprite[] actors;
    private static int poolCount;
    private static GameSprite[] drawQueue;
    public static int bubbleCount;
    public static SpeechBubble[] effects;
    private static int positionCount;
    private static Position[] waypoints;
    public static int decorationCount;
    public static GameSprite[] activeSprites;
    static boolean isRunning;
    public static boolean isDebugMode;
    static int frameTime;
    private static int fpsCounter;
    private static int fpsValue;
    private static int fpsTime;
    static int memoryUsed;
    private static int debugX;
    private static int debugY;
    private static int debugRow;
    private static int debugColumn;
    private static int selectedCheat;
    private static boolean cheatMenuOpen;
    private static int[] cheatCodeA;
    private static int[] bitMasks;
    private static String[] cheatNames;
    public static boolean cheatFastMove;
    private static boolean cheatShowPhy;
    private static boolean cheatFps;
    private static boolean cheatShowMemory;
    private static boolean cheatMapCoords;
    private static boolean cheatFlagB;
    private static int cheatIndex;
    private static String cheatMessage;
    private static int cheatCodeLength;
    private static int[] colorPalette;
    public static byte[][][] tileLayers;
    public static short[] tileLayerIds;
    public static byte[][][] objectLayers;
    public static short[] objectLayerIds;
    private static int[] codeTable;
    private static int objectCount;
    private static int[] labelIds;
    private static int recordIndex;
    static int recordValue;
    static int recordBest;
    private static int recordCount;
    static int recordSlot;
    private static long fpsPeriodStart;
    static int recordFlags;
    private static int[] bestScores;
    private static String[] resultValues;
    private static boolean recordsLoaded;
    private static int recordVersion;
    private static boolean recordsDirty;
    private static boolean recordsSaving;
    private static int saveTimer;
    private static boolean saveFailed;
    static Effect2 cutScene;
    static int screenTimer;
    static int menuFocus;
    static int activeSlot;
    private static int screenFade;
    static int screenStep;
    private static String lastMessage;
    private static String displayText;
    static int infoIndex;
    private static boolean inCutScene;
    private static int messageDuration;
    private static int[] introScenes;
    private static int[] outroScenes;
    private static int sceneKind;
    private static boolean layoutDirty;
    public static int layoutPass;
    private static int layoutIndex;
    static SpeechBubble dialog;
    private static byte[] levelFlags;
    private static int highlightIndex;
    private static Story[] dialogues;
    private static int dialogueIndex;
    public static boolean storyFinished;
    public static int menuMode;
    public static int menuValue;
    private static int menuScrollX;
    public static String[] labels;
    private static boolean fullMenu;
    public static int frameDelay;
    static boolean statusBarsDirty;
    private static boolean forceRedraw;
    private static int iconUnitId;
    private static int iconUnitSubtype;
    static boolean hasChanges;
    private static boolean isCreditsVisible;
    public static boolean isInvincible;
    public static boolean isFrozen;
    public static int bonusLevel;
    public static int bonusStage;
    private static String currentFontName;
    private static int lastHoverX;
    private static int lastHoverY;
    static boolean hoverActive;
    static int firstUnitType;
    static int hoverTarget;
    static int hoverAlpha;
    private static int fontHeight;
    private static int[] hoverCoords;
    private static int dialogWidth;
    private static int dialogMargin;
    private static int detailsHeight;
    private static int menuPadding;
    static Button confirmButton;
    private static int savedClipY;
    private static int savedClipHeight;
    private static int hudMode;
    private static int hudCount;
    private static int[] hudValues;
    private static Position[] savedWaypoints;
    private static int[][] mapTable;
    private static byte[] mapBytes;
    private static String[] mapNames;
    private static int optionFrame;
    private static int selectedOptionFrame;
    private static int itemSlotCount;
    private static boolean blockInput;
    private static int clipX1;
    private static int clipY1;
    private static int clipX2;
    private static int clipY2;
    public static boolean isMuted;
    public static boolean isVisible;
    public static int keyCode;
    public static Graphics graphics = null;
    private static Graphics bufferGraphics = null;
    private static Graphics offscreenGraphics = null;
    static boolean isSuspended;
    private static int repaintCount;
    private static long transitionProgress;
    private static long frameEnd;
    private static boolean isPainting;
    private static int screenWidth = 176;
    private static int screenHeight = 220;
    private static Display display;
    private static boolean inPaint;
    private static MIDlet midlet;
    private static int frameInterval = 62;
    private long lastFrameTime;
    private static int fixedSleep = -1;
    private static Image bannerImage = null;
    private static Graphics backBuffer = null;
    private static boolean isFirstFrame = true;
    static int frameDelta;
    private static long lastTimestamp;
    private static int animTime;
    public static int frameCounter;
    static GameCanvas instance;
    private static byte[] prevFlagStates;
    private static byte[] flagStates;
    private static int shakeTime;
    private static Hashtable imageCache;
    private static Hashtable gameKeyMap;
    private static int flagCount = 24;
    private static int cacheLimit = 256;
    private static Random random;
    static int bezierX;
    static int bezierY;
    private static int[] sineTable;
    private static int[] columnBuffer;
    private static int angleScale = 256;
    static final int ANGLE_90 = degreesToAngle(90);
    static final int ANGLE_180 = degreesToAngle(180);
    static final int ANGLE_270 = degreesToAngle(270);
    static final int ANGLE_360 = degreesToAngle(360);
    private static int cycleLength = 804;
    static int[][] clipPoints = new int[2][2];
    private static String currentResource;
    private static InputStream resourceStream;
    private static int streamMode;
    private static byte[] streamBuffer;
    private static int streamLength;
    private static int streamPos;
    private static short entryTotal;
    private static int[] entryOffsets;
    private static short entryCount;
    private static short[] entryStarts;
    private static int currentEntry;
    static int token;
    private static boolean hasEntry;
    private static byte[] recordBuffer;
    private static byte[][] chunks;
    private static int bytesRead = 0;
    private static String encoding = "UTF-8";
    private static int[] chunkLengths;
    private static byte[][] chunkData;
    private static int[] chunkOffsets;
    private static int[][] chunkTable;
    private static String languageEn = "EN";
    private static String languageDe = "DE";
    private static String languageFr = "FR";
    private static String languageIt = "IT";
    private static String languageEs = "ES";
    private static String languageBr = "BR";
    private static String languagePt = "PT";
    private static String languageJp = "JP";
    private static String languageCn = "CN";
    private static String languageKr = "KR";
    private static String languageRu = "RU";
    private static String languageTr = "TR";
    private static String languagePl = "PL";
    private static String languageCz = "CZ";
    private static String languageNl = "NL";
    private static RecordStore recordStore;
    private static int recordId;
    private static int[] recordValues;
    private static boolean recordOpen = false;
    static final boolean DEBUG;
    private static boolean isSaveLoaded;
    private static int saveVersion;
    private static int[][] saveTable;
    private static Image spriteSheetImage;
    private static Graphics spriteSheetGraphics;
    private static int spriteSheetWidth;
    private static int spriteSheetHeight;

    static {
        DEBUG = false;
        isSaveLoaded = false;
        saveVersion = 0;
        saveTable = null;
        spriteSheetImage = null;
        spriteSheetGraphics = null;
        spriteSheetWidth = 0;
        spriteSheetHeight = 0;
        cameraBounds = new int[4];
        focusSprite = null;
        isBusy = false;
        actionTable = new CommandHandler[2];
        handlersActive = false;
        highlightBuffer = new int[50];
        selectedItem = -1;
        selectedTarget = -1;
        spawnPairs = new int[]{0, -1, 1, -1, 2, -1, 3, -1, 4, -1, 6, -1, 7, -1, 8, -1, 9, -1, 10, -1, 11, -1, 12, -1, 13, -1, 14,
                -1, 15, -1, 16, -1, 17, 1, 18, -1, 19, -1, 20, -1, 21, -1, 22, -1, 23, -1, 24, -1, 25, -1, 26, 1, 27, 1,
                29, -1, 30, -1, 31, -1, 32, -1, 33, -1, 34, -1, 35, -1, 36, -1, 37, -1, 38, -1, 39, -1, 42, -1, 44, -1,
                45, -1, 46, -1, 47, -1, 48, -1, 50, -1, 53, -1, 54, -1, 55, -1, 57, -1, 59, -1, 60, -1, 61, -1, 62, -1,
                64, -1, 65, -1, 66, -1, 67, -1, 68, -1, 69, -1, 70, -1, 71, -1, 72, -1};
        currentMusic = -1;
        soundKinds = new int[23];
        soundRank = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 5, 4, 3, 3, 4, 5, 4, 2, 3, 3, 3, 5};
        soundChannels = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 2, 2, 3, 3, 3, 3, 2, 2, 2, 3};
        lastSound = -1;
        itemHeld = false;
        itemUsed = false;
        itemTimer = 0;
        leftSoftKey = -1;
        rightSoftKey = -1;
        cursorVisible = false;
        animTable = new int[][]{{2}, {3, 3, 10, 10, 0, 0, 0, 0, 0, 0, 60}, {4}, {32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 56},
                {24, 0, 0, 0, 0, 0, 0, 0, 0, 0, 58}, {20}, {5}, {5}, {5}, {5}, {3}, {106}, {12, 2}, new int[0],
                new int[0], {18}};
        altTable = new int[][]{{6}, {7, 7, 11, 11, 0, 0, 0, 0, 0, 0, 61}, {8}, {33, 0, 0, 0, 0, 0, 0, 0, 0, 0, 57},
                {25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 59}, {21}, {9}, {9}, {9}, {9}, {7}, {107}, {13, 6}, new int[0],
                new int[0], {19}};
        savedCursors = new int[9];
        listItems = new int[20];
        labelScrollStep = -2;
        listPositions = new int[]{0, 3, 4, 5, 8, 9};
        mainMenuItems = new int[]{282, 97, 62, 284, 69, 63, 70, 72, 74};
        difficultyMenuItems = new int[]{48, 49};
        chapterMenuItems = new int[]{261, -2147483386, -2147483385, 264, 268, 271, -2147483376, -2147483375, 275, 278};
        pauseMenuItems = new int[]{438, 98, 99, 69, 70, 60, 74};
        toggleMenuItems = new int[]{34, 35};
        choiceMenuItems = new int[]{6, 7};
        optionsMenuItems = new int[]{320, 30, 88, 363};
        textCursor = 0;
        sceneVisible = true;
        saveFlags = new boolean[5];
        moreGamesVisited = false;
        loadPending = false;
        loadStep = 0;
        loadTotal = 0;
        loadTimer = 0;
        loadX = 0;
        loadY = 0;
        loadWidth = 0;
        loadHeight = 0;
        loadColor = 0;
        loadedLevel = -1;
        choiceIdsA = new int[]{2, 3, 0, 1, 15, 16};
        itemIds = new int[]{0, 1, 2, 3};
        buttons = new Button[6];
        itemTitleIds = new int[]{207, 209, 211, 210, 212, 214};
        itemTextIds = new int[]{230, 231, 234, 233, 235, 232};
        equippedUnits = new Unit[2];
        entityIndex = 0;
        entityCount = 0;
        buttons2 = new Button[2];
        buttonState = 0;
        repeatTicks = 6;
        buttonBarY = 122;
        buttonPressTime = 0L;
        buttonHoldLimit = 3000;
        menuIndex = 0;
        menuVisibleRows = 7;
        okButton = null;
        backButton = null;
        leftButton = null;
        rightButton = null;
        pauseButton = null;
        touchX = 0;
        touchY = 0;
        touchDown = false;
        touchMoved = false;
        hintCount = 4;
        dragCount = 0;
        creditsFromMenu = true;
        scrollValue = 0;
        pressedRow = -1;
        pressedColumn = -1;
        branchTable = new int[][]{{1, 9}, {6}, {0}, {13, 14}, {17}, {3}};
        chapterUnlocked = new boolean[]{false, false, false, false, false, false};
        tutorialIndex = 0;
        tutorialStep = 0;
        tutorialActive = false;
        tutorialDone = false;
        tutorialTimer = 0;
        tutorialX = 0;
        score = 0;
        scoreShown = 0;
        scoreStep = 0;
        coins = 0;
        coinsShown = 0;
        stage = 1;
        stageCleared = false;
        eventFlag = false;
        pendingActorId = -1;
        mapIds = new int[]{0, 0, 0, 0, 0, 2, 2, 2, 0, 2, 4, 2, 4, 3, 0, 0, 0, 2, 0};
        dialogText = new String[][]{{"/9", "/9"}, {"/10", "/10"}, {"/11", "/11"}, {"/12", "/12"}, {"/13", "/13"},
                {"/14", "/14"}, {"/15", "/15"}, {"/16", "/16"}, {"/17", "/17"}, {"/18", "/18"}, {"/19", "/19"},
                {"/20", "/20"}, {"/21", "/21"}, {"/22", "/22"}, {"/23", "/23"}, {"/24", "/24"}, {"/25", "/25"},
                {"/26", "/26"}, {"/27", "/27"}};
        levelMusic = new int[]{3, 4, 3, 8, 3, 4, 4, 5, 1, 2, 3, 2, 5, 2, 3, 5, 3, 7, 3};
        waveIndex = 0;
        waveNumber = 1;
        waveTimer = 0;
        waveEnemies = 0;
        spawnTimer = 0;
        spawnIndex = 0;
        spawnCount = 0;
        killCount = 0;
        viewRect = new int[4];
        wideViewRect = new int[4];
        cameraLimits = new int[4];
        hudX = 0;
        hudY = 0;
        hudWidth = 0;
        hudHeight = 0;
        hudTimer = 0;
        hudFlash = 0;
        hudScore = 0;
        hudCoins = 0;
        hudLives = 0;
        activeMenu = null;
        soundEnabled = true;
        vibrationEnabled = false;
        sheetNeeded = new int[83];
        cameraOffsetsX = new int[]{-1, -1, 1, 2, -1, -1, 7, -1, -1, -1, -1, -1, -1, 20, -1, 28, 14, -1, 32, -1, 17, 44, -1, -1, -1,
                52, 55, 53, 56};
        cameraOffsetsY = new int[]{0, 9, 0, 17, 18, 35, 21, 64, 16};
        bgColors = new int[]{3, 44, 16, 21, 22, 9, 0};
        colOffsets = new int[]{29, 31, 34, 30, 65};
        fixedTable = new int[]{3, 17, 53, 62, 66};
        colorTable = new int[]{0, 9};
        pixelRows = new int[][]{{0, 0, 0}, {0, 1, 1}, {0, 2, 2}, {0, 3, 3}, {0, 4, 4}, {0, 0, 0}, {0, 1, 1}, {9, 0, 5},
                {9, 1, 6}, {9, 2, 7}, {9, 0, 5}, {9, 1, 6}, {3, 0, 9}, {3, 1, 10}, {3, 2, 11}, {17, 0, 12}, {17, 1, 13},
                {17, 2, 14}, {17, 3, 15}};
        animationFrames = new int[]{5, 42, 79, 16, 19, 13, 4, 21, 80, 10, 35, 37, 38, 46, 47, 49, 45, 43, 51, 52, 54, 44, 58, 59,
                63, 64, 60, 56, 67, 69, 72, 74, 75, 77, 78, 20, 55, 81, 82, 12};
        cornerFrames = new int[]{7, 23};
        actorCount = 0;
        actors = new GameSprite[800];
        poolCount = 0;
        drawQueue = new GameSprite[200];
        bubbleCount = 0;
        effects = new SpeechBubble[200];
        positionCount = 0;
        waypoints = new Position[200];
        decorationCount = 0;
        activeSprites = new GameSprite[300];
        isRunning = false;
        isDebugMode = false;
        selectedCheat = -1;
        cheatMenuOpen = false;
        difficulty = 1;
        cheatCodeA = new int[]{2, 8, 128, 512};
        bitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512};
        cheatNames = new String[]{"Fast Move", "Show Rect", "Show Phy", "Golden", "FPS", "MEM", "show map coordinates",
                "unlock Level"};
        cheatFastMove = false;
        cheatShowPhy = false;
        cheatFps = false;
        cheatShowMemory = false;
        cheatMapCoords = false;
        cheatFlagB = false;
        cheatIndex = 0;
        cheatMessage = null;
        cheatCodeLength = 0;
        colorPalette = new int[]{3394611, 284930, 16711680, 5701632, 255, 0, 65484, 39270};
        codeTable = new int[]{9, 3, 3, 5, 3, 6, 4, 4, 4, 2, 5, 5, 4, 5, 4, 2, 7, 2, 4, 5, 5, 4, 0, 4, 4, 0, 4, 2, 4, 1, 0, 1,
                10, 2, 2, 0, 2, 3, 1, 6, 2, 1, 5, 1};
        labelIds = new int[]{401, 360, 361, 402, 362, 365, 366};
        recordIndex = 0;
        bestScores = new int[chapterUnlocked.length];
        resultValues = new String[labelIds.length];
        cutScene = null;
        screenTimer = 0;
        menuFocus = -1;
        activeSlot = -1;
        screenFade = 0;
        screenStep = 0;
        lastMessage = "";
        displayText = "";
        inCutScene = false;
        messageDuration = 5;
        introScenes = new int[]{939, 2028, -1, 934, -1, -1, -1, 1018, -1, -1, 1006, 1103, -1, 252, -1, 1028, -1, 957, -1, -1};
        outroScenes = new int[]{-1, -1, -1, 958, -1, -1, 1388, -1, -1, 1070, -1, -1, -1, 19, 1028, -1, -1, -1, 939, -1};
        sceneKind = 0;
        layoutDirty = false;
        layoutPass = 0;
        layoutIndex = 0;
        dialog = null;
        levelFlags = new byte[6000];
        highlightIndex = -1;
        dialogues = new Story[30];
        dialogueIndex = 0;
        storyFinished = false;
        menuMode = 0;
        menuValue = 0;
        labels = new String[6];
        fullMenu = true;
        frameDelay = -1;
        statusBarsDirty = true;
        forceRedraw = true;
        iconUnitId = -1;
        iconUnitSubtype = -1;
        hasChanges = true;
        isCreditsVisible = false;
        isInvincible = false;
        isFrozen = false;
        bonusLevel = 0;
        bonusStage = 0;
        backdrops = new BitmapFont[7];
        currentFontName = null;
        lastHoverX = -1;
        lastHoverY = -1;
        hoverActive = false;
        captionTextId = -1;
        captionCorner = -1;
        hoverAlpha = 0;
        fontHeight = 23;
        hoverCoords = new int[]{5, 50, 166, 50, 88, 110, 5, 170, 166, 170};
        dialogWidth = screenHeight;
        dialogMargin = 30;
        detailsHeight = 40;
        menuPadding = 10;
        confirmButton = null;
        savedClipY = 33;
        savedClipHeight = 72;
        hudCount = 0;
        savedWaypoints = new Position[200];
        mapTable = null;
        mapBytes = null;
        mapNames = null;
        optionFrame = 39;
        selectedOptionFrame = 41;
        itemSlotCount = 4;
        blockInput = false;
        isMuted = false;
        isVisible = true;
        keyCode = 0;
    }

    public static void setState(int state) {
        menuScrollX = 0;
        if (state == 17) {
            if (!eventFlag) {
                eventFlag = true;
                sceneVisible = false;
            }

            // State 17 is redirected to state 20 unless the game is already there
            if (gameState != 20) {
                sceneKind = 1;
                state = 20;
            }
        } else if (state == 4 && nextState != 3) {
            graphics.setColor(0);
            fillRect(0, 0, 176, 220);
        }

        requestedState = state;
        stateChangePending = true;
    }
    static Player2 player;
    public static int[] valueTable;
    private static int mode;
    private static boolean busy;
    private static int timeInState;
    public static int stepValue;
    public static Effect2 activeActor;
    public static GameSprite activeLayer;
    private static boolean flagW;
    public static boolean musicPlaying;
    public static int stageValue;
    public static int releasedKeyCode;
    public static int loadingType;
    private static int loadProgress;
    private static int loadSteps;
    private static boolean loadingActive;
    private static boolean loadingDone;
    private static int[] scratchValues;
    private static boolean musicOn;
    private static boolean soundEffectsOn;
    private static int[] spareValues;
    private static int spareCounter;
    private static boolean optionFlag;
    private static boolean autoPlay;
    private static boolean menuFlag;
    private static int listCursor;
    private static int listTop;
    private static int listVisible;
    private static int transitionPhase;
    private static int optionsPage;
    private static int startMode;
    private static int resumeFlag;
    private static boolean overlayFlag;
    private static boolean introPending;
    private static boolean dialogVisible;
    private static boolean messageAnswered;
    private static int messageLine;
    private static int dialogId;
    private static String currentLabel;
    private static int menuChoice;
    private static int messageHeight;
    private static byte[] dataBlob;
    public static int fadeLevel;
    private static int loadingFrames;
    private static int tipCounter;
    private static String loadingTip;
    private static boolean tipShown;
    static boolean gameFinished;
    private static boolean hardUnlocked;
    private static int subMenuType;
    private static int subMenuOpen;
    private static int subMenuRow;
    private static int subMenuColumn;
    private static int detailOpen;
    private static int itemListOpen;
    private static int itemCount;
    private static int itemScroll;
    private static Button[] detailButtons;
    private static String itemText;
    private static int itemTextScroll;
    private static short[] itemTextShape;
    private static String itemTitle;
    private static int targetSlot;
    private static boolean itemAvailable;
    private static boolean textFlag;
    private static int hintIndex;
    private static int savedLineSpacing;
    private static boolean secondaryFlag;
    private static boolean bonusUnlocked;
    public static int pendingCommand;
    private static long elapsedMillis;
    private static boolean messageFlag;
    private static boolean messageSeen;
    private static int actionCode;
    private static int levelChoice;
    private static boolean endPending;
    private static int bootStep;
    public static boolean paused;
    private static String bodyText;
    private static int transitionDirection;
    private static short[] textShape;
    public static int currentLevel;
    private static int episodeIndex;
    public static int currentStage;
    private static int stageLevel;
    public static int difficulty;
    public static int[] mapCells;
    public static int cameraMode;
    public static int cameraHomeX;
    public static int cameraHomeY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    public static int introTimer;
    private static int shakeFrames;
    private static int shakeX;
    private static int shakeY;
    private static int minCameraX;
    private static int minCameraY;
    private static int maxCameraX;
    private static int maxCameraY;
    static GameSprite heldSprite;
    private static boolean workerRunning;
    public static byte[][][] sequenceData;
    public static short[] sequenceIds;
    private static int questionAnswer;
    public static int markerIndex;
    public static boolean needRedrawB;
    private static boolean justResumed;

    // Messages: 0 enter, 1 update, 2 paint, 3 leave, 4 resume, 5 pause.
    // Menu entries carry flags above their low 28 bits.
    private void handleStateMessage(int msg) {
        try {
            switch (gameState) {
                case 1:
                    if (msg == 0) {
                        loadSineTable("/1", 0, 1);
                        encoding = "UTF-8";
                        fonts = new BitmapFont[6];
                        soundEffectsOn = false;
                        musicOn = false;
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
                        openArchive("/4");
                        fonts[0] = loadImage(0, 1, false, false);
                        closeArchive();
                        try {
                            loadSineTable("/1", 0, 1);
                        } catch (Exception e) {
                        }

                        loadGame();
                        moreGamesVisited = dataBlob[325] == 1;
                        openArchive("/2");
                        fonts[1] = loadImage(0, 1, false, false);
                        int glyphCount = Drawable.CHAR_MAP.length / 2 + 1;
                        BitmapFont.prepareGlyphs(glyphCount, Drawable.FONT_COLORS[0]);
                        fonts[1].setGlyphCount(glyphCount);
                        short[] widths = (short[]) readObjectEntry(1);
                        fonts[1].setCharWidths(widths);
                        closeArchive();
                        loadStrings(0);
                        if (popup == null) {
                            openArchive("/6");
                            popup = loadImage(34, 1, false, false);
                            closeArchive();
                        }
                    }

                    if (msg == 1) {
                        if (timeInState > 10500) {
                            nextState = 3;
                            loadingType = 0;
                            setState(4);
                        }
                    }

                    if (msg == 2) {
                        setColor(0);
                        fillRect(0, 0, getScreenWidth(), getScreenHeight());
                        if (timeInState < 7000) {
                            fonts[0].drawFrame(graphics, 0, getScreenWidth() >> 1, getScreenHeight() >> 1, 0);
                        } else {
                            fonts[0].drawFrame(graphics, 1, getScreenWidth() >> 1, getScreenHeight() >> 1, 0);
                        }
                    }

                    if (msg == 3) {
                        fonts[0].release();
                        fonts[0] = null;
                    }
                    break;
                case 3:
                    if (msg == 0) {
                        setSoftKeys(-1, -1, false);
                        startMessage(28, 1, false);
                        dialogVisible = true;
                        transitionDirection = 1;
                        transitionProgress = 0L;
                    }

                    if (msg == 1) {
                        if (messageAnswered) {
                            messageAnswered = false;
                            if (dialogId == 28) {
                                if (menuChoice == 1) {
                                    soundEffectsOn = true;
                                    musicOn = true;
                                    playCue(0, true);
                                } else {
                                    musicOn = false;
                                    soundEffectsOn = false;
                                }
                            }
                        }

                        if (isActionActive(16416)) {
                            playCueNow(20);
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
                            setClip(0, 0, getScreenWidth(), getScreenHeight());
                            String prompt = lookupString(38);
                            fonts[1].setStyle(0);
                            fonts[1].drawString(graphics, prompt, getScreenWidth() >> 1, getScreenHeight() - 20, 3);
                        }
                    }

                    if (msg == 3) {
                        tipCounter = 0;
                        tipShown = false;
                        backdrops[1].release();
                        backdrops[1] = null;
                    }

                    if (msg == 4 && !dialogVisible) {
                        playCueNow(0);
                    }
                    break;
                case 4:
                    if (msg == 0) {
                        markerIndex = -1;
                        chapterChosen = false;
                        if (gameFinished) {
                            loadingTip = "";
                        } else if (currentLevel != 8 && !tipShown) {
                            tipCounter++;
                            loadingTip = "\n\n" + lookupString(451 + ((tipCounter - 1) % 4));
                            tipShown = true;
                        }

                        setSoftKeys(-1, -1, false);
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
                        loadNextStep();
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
                                    playCue(0, true);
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
                            setClip(0, 0, 176, 220);
                            graphics.setColor(0);
                            fillRect(0, 0, 176, 220);
                        }

                        if (mode != 2 && (loadingType != 2 || nextState != 15)) {
                            graphics.setColor(0);
                            fillGradient(0, 0, 176, 220, 0, 3578791, 32);
                            if (!loadingDone) {
                                int style = fonts[1].getStyle();
                                fonts[1].setStyle(0);
                                short[] shape = fonts[1].wrap(getLoadingText(), 150, 0);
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
                                    setClip(20, 178, 0, 14);
                                    break;
                                }

                                if (loadingFrames++ <= 2 && (loadingType != 2 || nextState != 6)) {
                                    return;
                                }

                                if (loadingType == 1 && loadProgress >= loadSteps) {
                                    style = fonts[1].getStyle();
                                    fonts[1].setStyle(0);
                                    if ((System.currentTimeMillis() & 512L) != 0L) {
                                        shape = fonts[1].wrap(lookupString(38), 200, 0);
                                        fonts[1].measureText(lookupString(38));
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
                                    setClip(20, 178, pbarLen, 14);
                                    setColor(16777215);
                                    fillRect(20, 178, pbarLen, 14);
                                    setClip(0, 0, getScreenWidth(), getScreenHeight());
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
                        setList(0, mainMenuItems, 6);
                        setSoftKeys(-1, 0, false);
                        transitionDirection = 1;
                        transitionProgress = 0L;
                        loadGame();
                        hasSave = currentStage <= 0 && (currentStage != 0 || stageLevel <= 0) ? 0 : 1;
                        if (hasSave != 0 || isWaiting) {
                            removeFromList(282, true);
                        } else {
                            removeFromList(97, true);
                        }

                        if (Hud.isEnabled()) {
                            replaceItem(63, 1610612799);
                        } else {
                            removeFromList(63, true);
                        }

                        if (Hud.hasData()) {
                            replaceItem(66, 536870978);
                        } else {
                            removeFromList(66, true);
                        }

                        if (listCursor - listTop >= listVisible) {
                            listTop = listCursor - listVisible + 1;
                        }

                        playCue(0, false);
                    }

                    if (msg == 3) {
                        savedCursors[0] = listCursor;
                    }

                    if (msg == 4) {
                        playCue(0, true);
                    }

                    if (msg == 1) {
                        if (messageAnswered) {
                            messageAnswered = false;
                            transitionProgress = 0L;
                            transitionDirection = 1;
                            if (dialogId == 39 && menuChoice == 1) {
                                stopThread();
                                break;
                            }

                            if (dialogId == 42 && menuChoice == 1) {
                                resetSession();
                                transitionPhase = 0;
                                if (startMode == 0) {
                                    setState(22);
                                } else {
                                    levelStarted = false;
                                    episodeIndex = 0;
                                    listCursor = 0;
                                    levelIndex = 0;
                                    currentLevel = branchTable[toSlotIndex(listCursor)][levelIndex];
                                    nextState = 20;
                                    loadingType = 1;
                                    setState(4);
                                }
                            }
                        } else {
                            moveCursor();
                            if (isActionActive(49184)) {
                                playCueNow(20);
                                if ((listItems[listCursor] & 268435455) == 282) {
                                    startMode = 1;
                                    if (cacheReady) {
                                        transitionPhase = 2;
                                        dialogVisible = true;
                                        startMessage(42, 0, false);
                                    } else {
                                        levelStarted = false;
                                        episodeIndex = 0;
                                        listCursor = 0;
                                        levelIndex = 0;
                                        currentLevel = branchTable[toSlotIndex(listCursor)][levelIndex];
                                        nextState = 20;
                                        loadingType = 1;
                                        setState(4);
                                        resetCounters();
                                    }
                                } else if ((listItems[listCursor] & 268435455) == 97) {
                                    levelStarted = false;
                                    resumeFlag = 1;
                                    episodeIndex = currentStage;
                                    levelIndex = stageLevel;
                                    if (findCutSceneLevel(currentLevel) != -1) {
                                        resumeFlag = 0;
                                    }

                                    resetCounters();
                                    currentLevel = branchTable[episodeIndex][levelIndex];
                                    nextState = 20;
                                    loadingType = 1;
                                    setState(4);
                                } else if ((listItems[listCursor] & 268435455) == 62) {
                                    startMode = 0;
                                    levelStarted = false;
                                    hasSave = currentStage <= 0 && (currentStage != 0 || stageLevel <= 0) ? 0 : 1;
                                    if (!gameFinished ? hasSave != 0 || isWaiting : cacheReady) {
                                        transitionPhase = 2;
                                        dialogVisible = true;
                                        startMessage(42, 0, false);
                                    } else {
                                        setState(22);
                                        resetCounters();
                                        resetGameData();
                                    }
                                } else if ((listItems[listCursor] & 268435455) == 284) {
                                    transitionPhase = 4;
                                    nextState = 7;
                                    introPending = true;
                                    savedCursors[1] = 0;
                                    actionCode = 0;
                                    chapterChosen = false;
                                    levelConfirmed = false;
                                    levelChoice = 0;
                                    resetCounters();
                                } else if ((listItems[listCursor] & 268435455) != 63 && (listItems[listCursor] & 268435455) != 64 && (listItems[listCursor] & 268435455) != 65) {
                                    if ((listItems[listCursor] & 268435455) == 66) {
                                        stopCurrentSound();
                                        Hud.reset();
                                        Hud.setPage(0);
                                        Hud.render(graphics);
                                    } else if ((listItems[listCursor] & 268435455) == 69) {
                                        transitionPhase = 4;
                                        nextState = 8;
                                        savedCursors[2] = 0;
                                    } else if ((listItems[listCursor] & 268435455) == 70) {
                                        transitionPhase = 4;
                                        nextState = 19;
                                    } else if ((listItems[listCursor] & 268435455) == 72) {
                                        transitionPhase = 4;
                                        nextState = 15;
                                    } else if ((listItems[listCursor] & 268435455) == 74) {
                                        transitionPhase = 2;
                                        dialogVisible = true;
                                        startMessage(39, 0, false);
                                    }
                                } else {
                                    transitionPhase = 4;
                                    nextState = 21;
                                    stopCurrentSound();
                                    Hud.show(lookupString(36), 0);
                                    if (!moreGamesVisited) {
                                        moreGamesVisited = true;
                                        saveGame(false);
                                    }
                                }
                            }
                        }

                        stepTransition(true);
                    }

                    if (msg == 2 && !stateChangePending) {
                        backdrops[0].drawFrame(graphics, 0, getScreenWidth() >> 1, getScreenHeight() >> 1, 0);
                        if (!dialogVisible) {
                            drawMenuList(128);
                            setClip(0, 0, getScreenWidth(), getScreenHeight());
                        }
                    }
                    break;
                case 7:
                    updateChapterSelect(msg);
                    break;
                case 8:
                    if (msg == 0) {
                        setList(2, optionsMenuItems, 4);
                        setSoftKeys(2, 0, false);
                        if (mode == 11) {
                            listCursor = 0;
                            removeFromList(88, true);
                            removeFromList(363, true);
                        }

                        transitionDirection = 1;
                        transitionProgress = 0L;
                    }

                    if (msg == 3) {
                        savedCursors[2] = listCursor;
                        saveGame(false);
                    }

                    if (msg == 1) {
                        if (messageAnswered) {
                            messageAnswered = false;
                            transitionProgress = 0L;
                            transitionDirection = 1;
                            if (dialogId == 91 && menuChoice == 1) {
                                difficulty = 1;
                                hardUnlocked = false;
                                bonusUnlocked = false;
                                resetSession();
                                String label = lookupString(92);
                                messageLine = 0;
                                dialogId = -1;
                                currentLabel = label;
                                bodyText = fonts[1].wrap(currentLabel, 110);
                                fonts[1].measureText(bodyText);
                                messageHeight = BitmapFont.measuredHeight();
                                dialogVisible = true;
                            }
                        } else {
                            moveCursor();
                            if (isActionActive(49184)) {
                                if ((listItems[listCursor] & 268435455) == 88) {
                                    transitionPhase = 2;
                                    startMessage(91, 0, false);
                                    playCueNow(20);
                                } else if ((listItems[listCursor] & 268435455) == 320) {
                                    if (!soundEffectsOn) {
                                        soundEffectsOn = true;
                                        playCue(20, false);
                                    } else {
                                        soundEffectsOn = false;
                                    }
                                } else if ((listItems[listCursor] & 268435455) == 30) {
                                    if (musicOn) {
                                        stopCurrentSound();
                                        musicOn = false;
                                    } else {
                                        playCueNow(20);
                                        musicOn = true;
                                        if (mode == 11) {
                                            playCueNow(levelMusic[currentLevel]);
                                        } else {
                                            playCue(0, true);
                                        }
                                    }
                                } else if ((listItems[listCursor] & 268435455) == 363) {
                                    playCueNow(20);
                                    setState(22);
                                }
                            } else if (isActionActive(65536)) {
                                playCueNow(11);
                                transitionPhase = 4;
                                nextState = mode == 11 ? 11 : 6;
                            }
                        }

                        hasSave = currentStage <= 0 && (currentStage != 0 || stageLevel <= 0) ? 0 : 1;
                        boolean showReset;
                        if (gameFinished) {
                            showReset = hardUnlocked || cacheReady;
                        } else {
                            showReset = hardUnlocked || hasSave != 0 || !cacheReady && isWaiting;
                        }

                        if (!showReset) {
                            removeFromList(88, false);
                        }

                        stepTransition(true);
                    }

                    if (msg == 2) {
                        if (gameState != 6 && gameState != 8 || mode == 11 || dialogVisible) {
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
                            if (mode != 6 && mode != 22) {
                                drawMenuList(114);
                            } else {
                                drawMenuList(114);
                            }

                            if (mode != 6 && mode != 22) {
                                drawTopArrows(100, 120);
                            } else {
                                drawTopArrows(100, 165);
                            }

                            setClip(0, 0, getScreenWidth(), getScreenHeight());
                        }
                    }
                    break;
                case 11:
                    if (msg == 0) {
                        stopCurrentSound();
                        if (!Player2.isActive()) {
                            resetMenuPosition();
                        }

                        setList(3, pauseMenuItems, 6);
                        setSoftKeys(2, 0, false);
                        if (currentLevel == 1 || currentLevel == 8) {
                            removeFromList(438, false);
                        }

                        transitionDirection = 1;
                        transitionProgress = 0L;
                        if (mode != 19 && mode != 8) {
                            listCursor = 1;
                        }

                        transitionPhase = 0;
                    }

                    if (msg == 3) {
                        resetInput();
                        savedCursors[3] = listCursor;
                    }

                    if (msg == 1) {
                        if (messageAnswered) {
                            messageAnswered = false;
                            transitionProgress = 0L;
                            transitionDirection = 1;
                            if (dialogId == 100 && menuChoice == 1) {
                                loadingType = 2;
                                nextState = 6;
                                setState(4);
                                endCutScene();
                                break;
                            }

                            if (dialogId == 39 && menuChoice == 1) {
                                stopThread();
                                break;
                            }

                            if (dialogId == 364 && menuChoice == 1) {
                                if (inCutScene && sceneKind != 1) {
                                    setState(20);
                                    endCutScene();
                                    return;
                                }

                                clearSavedState();
                                resetCounters();
                                loadLevel();
                                endCutScene();
                                break;
                            }
                        } else {
                            if (subMenuOpen == 0) {
                                moveCursor();
                                if (isActionActive(65536)) {
                                    playCueNow(11);
                                    transitionPhase = 4;
                                    if (inCutScene) {
                                        nextState = 20;
                                    } else {
                                        nextState = 14;
                                    }

                                    resetInput();
                                }

                                if (isActionActive(49184)) {
                                    playCueNow(20);
                                    if ((listItems[listCursor] & 268435455) == 98) {
                                        transitionPhase = 4;
                                        if (inCutScene) {
                                            nextState = 20;
                                        } else {
                                            nextState = 14;
                                        }

                                        resetInput();
                                    } else if ((listItems[listCursor] & 268435455) == 99) {
                                        transitionPhase = 2;
                                        startMessage(364, 0, false);
                                    } else if ((listItems[listCursor] & 268435455) == 69) {
                                        transitionPhase = 4;
                                        nextState = 8;
                                    } else if ((listItems[listCursor] & 268435455) == 70) {
                                        transitionPhase = 4;
                                        nextState = 19;
                                    } else if ((listItems[listCursor] & 268435455) == 74) {
                                        transitionPhase = 2;
                                        startMessage(39, 0, false);
                                    } else if ((listItems[listCursor] & 268435455) == 296) {
                                        subMenuOpen = 1;
                                        subMenuType = 7;
                                        subMenuColumn = 0;
                                        subMenuRow = 0;
                                        setSoftKeys(2, -4, false);
                                        resetScroll();
                                    } else if ((listItems[listCursor] & 268435455) == 60) {
                                        transitionPhase = 2;
                                        startMessage(100, 0, false);
                                    } else if ((listItems[listCursor] & 268435455) == 354) {
                                        subMenuOpen = 1;
                                        subMenuType = 7;
                                    } else if ((listItems[listCursor] & 268435455) == 438) {
                                        subMenuOpen = 1;
                                        resetScroll();
                                        subMenuType = 8;
                                        subMenuRow = 0;
                                        setSoftKeys(2, 0, false);
                                        resetScroll();
                                        subMenuRow = 0;
                                        createButtons();
                                    }
                                }
                            } else {
                                if (detailOpen == 0 && itemListOpen == 0 && isActionActive(65536)) {
                                    playCueNow(11);
                                    subMenuOpen = 0;
                                    setSoftKeys(2, 0, false);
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
                                            playCueNow(20);
                                            itemListOpen = 1;
                                            initSlots();
                                            targetSlot = subMenuRow;
                                            subMenuRow = 0;
                                            itemScroll = 0;
                                            setSoftKeys(2, -4, false);
                                        }
                                    } else if (detailOpen == 0) {
                                        resetScroll();
                                        updateSlots();
                                        if (isActionActive(32768)) {
                                            playCueNow(20);
                                            detailOpen = 1;
                                            setSoftKeys(2, -1, false);
                                            itemText = lookupString(itemTextIds[itemScroll + subMenuRow]);
                                            itemTitle = lookupString(itemTitleIds[itemScroll + subMenuRow]);
                                            itemTextScroll = 0;
                                            short[] shape = fonts[1].wrap(itemText, getScreenWidth() - 10 - 4, 480);
                                            itemTextShape = new short[shape.length];
                                            System.arraycopy(shape, 0, itemTextShape, 0, shape.length);
                                        }

                                        itemAvailable = false;
                                        if (findUnitByType(itemIds[itemScroll + subMenuRow]) != null) {
                                            itemAvailable = true;
                                        }

                                        if (isActionActive(65536)) {
                                            playCueNow(11);
                                            subMenuRow = 0;
                                            itemListOpen = 0;
                                            createButtons();
                                            setSoftKeys(2, 0, false);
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

                                        if (isActionActive(49184) && findUnitByType(itemIds[itemScroll + subMenuRow]) != null) {
                                            playCueNow(20);
                                            int itemId = itemIds[itemScroll + subMenuRow];
                                            Player2.statusBytes[itemId + 90] = 1;
                                        }

                                        if (isActionActive(16416) && findUnitByType(itemIds[itemScroll + subMenuRow]) != null) {
                                            playCueNow(20);
                                            equippedUnits[targetSlot] = findUnitByType(itemIds[itemScroll + subMenuRow]);
                                            createButtons();
                                            setSoftKeys(2, 0, false);
                                            subMenuRow = 0;
                                            itemListOpen = 0;
                                        }
                                    } else {
                                        scrollItemText();
                                        if (isActionActive(65536)) {
                                            detailOpen = 0;
                                            playCueNow(11);
                                            setSoftKeys(2, -4, false);
                                        }
                                    }
                                } else if (subMenuType == 0 && detailOpen != 0) {
                                    scrollItemText();
                                    if (isActionActive(65536)) {
                                        playCueNow(11);
                                        setSoftKeys(2, -4, false);
                                        detailButtons = null;
                                        detailOpen = 0;
                                    }
                                }
                            }

                            stepTransition(true);
                        }
                    }

                    if (msg == 2 && !stateChangePending) {
                        graphics.setColor(0);
                        fillRect(0, 0, getScreenWidth(), getScreenHeight());
                        if (subMenuOpen == 0) {
                            backdrops[4].drawFrame(graphics, 1, 0, getScreenWidth() >> 1, getScreenHeight() >> 1, 0);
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
                                drawRosterSlots(subMenuRow);
                                if (itemListOpen == 0) {
                                    drawRoster();
                                } else {
                                    drawItemSlots(subMenuRow);
                                    drawItemList();
                                    if (detailOpen == 1) {
                                        drawItemDetail();
                                    } else if (itemAvailable) {
                                        String label = lookupString(441);
                                        fonts[1].setStyle(4);
                                        short[] shape = fonts[1].wrap(label, getScreenWidth() - 10, 480);
                                        fonts[1].drawWrapped(graphics, label, shape, getScreenWidth() >> 1, 30, 0, -1, 3);
                                    }
                                }
                            } else if (subMenuType == 0 && detailOpen == 1) {
                                drawItemDetail();
                            }
                        }

                        setClip(0, 0, getScreenWidth(), getScreenHeight());
                        fonts[1].setStyle(1);
                        setClip(0, 0, getScreenWidth(), getScreenHeight());
                        statusBarsDirty = true;
                        hasChanges = true;
                        needRedrawB = true;
                    }
                    break;
                case 12:
                    if (msg == 0) {
                        setList(2, optionsMenuItems, 6);
                        removeFromList(88, true);
                        setSoftKeys(2, 0, false);
                        transitionDirection = 1;
                        transitionProgress = 0L;
                    }

                    if (msg == 3) {
                        savedCursors[2] = listCursor;
                    }

                    if (msg == 4 && mode == 6) {
                        playCue(0, true);
                    }

                    if (msg == 1) {
                        moveCursor();
                        if (isActionActive(49184)) {
                            if ((listItems[listCursor] & 268435455) == 29) {
                                transitionPhase = 4;
                                nextState = 13;
                                optionsPage = 1;
                            } else if ((listItems[listCursor] & 268435455) == 89) {
                                transitionPhase = 4;
                                nextState = 13;
                                optionsPage = 2;
                            }
                        } else if (isActionActive(65536)) {
                            transitionPhase = 4;
                            nextState = 11;
                        }

                        stepTransition(true);
                    }

                    if (msg == 2) {
                        render();
                        fonts[1].drawString(graphics, lookupString(69), getScreenWidth() >> 1, 49, 3);
                        drawMenuList(128);
                        setClip(0, 0, getScreenWidth(), getScreenHeight());
                    }
                    break;
                case 13:
                    if (msg == 0) {
                        setList(-1, toggleMenuItems, 6);
                        listCursor = soundEffectsOn ? 0 : 1;
                        setSoftKeys(2, 0, false);
                        transitionDirection = 1;
                        transitionProgress = 0L;
                    }

                    if (msg == 1) {
                        moveCursor();
                        if (isActionActive(49184)) {
                            if ((listItems[listCursor] & 268435455) == 34) {
                                switch (optionsPage) {
                                    case 1:
                                        if (!soundEffectsOn) {
                                            soundEffectsOn = true;
                                            stopCurrentSound();
                                            playCue(20, false);
                                            break;
                                        }

                                        stopCurrentSound();
                                        soundEffectsOn = false;
                                }
                            } else if ((listItems[listCursor] & 268435455) == 35) {
                                switch (optionsPage) {
                                    case 1:
                                        stopCurrentSound();
                                        soundEffectsOn = false;
                                        saveGame(false);
                                }
                            }

                            transitionPhase = 4;
                            nextState = 12;
                        } else if (isActionActive(65536)) {
                            transitionPhase = 4;
                            nextState = 12;
                        }

                        stepTransition(true);
                    }

                    if (msg == 2) {
                        render();
                        switch (optionsPage) {
                            case 1:
                                fonts[1].drawString(graphics, lookupString(29), getScreenWidth() >> 1, 49, 3);
                                break;
                        }

                        drawMenuList(128);
                        setClip(0, 0, getScreenWidth(), getScreenHeight());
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

                        setSoftKeys(-3, -2, false);
                        loadingType = 3;
                        musicPlaying = true;
                        if (autoPlay) {
                            playCueNow(6);
                        } else {
                            playCueNow(levelMusic[currentLevel]);
                        }

                        if (!levelStarted) {
                            isWaiting = true;
                            putByte(dataBlob, 333, (byte) (isWaiting ? 1 : 0));
                            try {
                                writeRecord("/HP7_P2", dataBlob);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        flagW = false;
                    }

                    if (msg == 1) {
                        if (pendingCommand == 1) {
                            saveState();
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
                                cameraTargetX = (player.posX >> 8) - 88;
                                cameraTargetY = (player.posY >> 8) - 115;
                                setCameraMode(1);
                                clearRect(cameraLimits);
                                break;
                            case 1:
                                computeTarget();
                                break;
                            case 2:
                                cameraTargetX = cameraHomeX;
                                cameraTargetY = cameraHomeY;
                                if (activeActor == null) {
                                    setCameraMode(0);
                                }
                                break;
                            case 3:
                                if (GameSprite.triggeredSprite == null) {
                                    heldSprite = null;
                                }
                                setCameraMode(1);
                                computeTarget();
                                break;
                            case 4:
                                cameraTargetX = cameraHomeX;
                                cameraTargetY = cameraHomeY;
                                break;
                            case 6:
                                setCameraMode(1);
                                break;
                            case 7:
                                setCameraMode(1);
                                break;
                        }

                        // keep the camera target inside the level bounds
                        if (cameraMode != 2) {
                            minCameraX = mapCells[5];
                            minCameraY = mapCells[7];
                            maxCameraX = mapCells[6];
                            maxCameraY = mapCells[8];
                            if (cameraLimits[0] != 0) {
                                minCameraX = clamp(cameraLimits[0], mapCells[5], mapCells[6]);
                            }
                            if (cameraLimits[1] != 0) {
                                minCameraY = clamp(cameraLimits[1], mapCells[7], mapCells[8]);
                            }
                            if (cameraLimits[2] != 0) {
                                maxCameraX = clamp(cameraLimits[2], mapCells[5], mapCells[6]);
                            }
                            if (cameraLimits[3] != 0) {
                                maxCameraY = clamp(cameraLimits[3], mapCells[7], mapCells[8]);
                            }
                            cameraTargetX = clamp(cameraTargetX, minCameraX, maxCameraX);
                            cameraTargetY = clamp(cameraTargetY, minCameraY, maxCameraY);

                            updateCamera();
                            if (cheatFastMove) {
                                updateCamera();
                            }
                        }

                        if (introTimer > 0) {
                            --introTimer;
                            cameraHomeX = cameraTargetX;
                            cameraHomeY = cameraTargetY;
                        }

                        Button.setOrigin(0, cameraHomeX, cameraHomeY);
                        viewRect[1] = cameraHomeY << 8;
                        viewRect[0] = cameraHomeX << 8;
                        viewRect[3] = (cameraHomeY + 220) << 8;
                        viewRect[2] = (cameraHomeX + 176) << 8;
                        wideViewRect[1] = (cameraHomeY - 110) << 8;
                        wideViewRect[0] = (cameraHomeX - 88) << 8;
                        wideViewRect[3] = (cameraHomeY + 220 + 110) << 8;
                        wideViewRect[2] = (cameraHomeX + 176 + 88) << 8;
                        if (dialog != null) {
                            dialog.update();
                            if (isActionActive(65536) && activeActor != null) {
                                if (activeActor.canSkip || !dialog.isScrolling()) {
                                    if (activeActor.ready) {
                                        playCueNow(20);
                                        activeActor.advance();
                                        activeActor.finished = true;
                                        dialog.reset();
                                        dialog = null;
                                    }
                                }
                            }
                            if (dialog != null) {
                                if (!dialog.isStarted()) {
                                    dialog = null;
                                }
                            }
                        }

                        if (highlightBuffer != null && highlightIndex >= 0 && highlightIndex < 50) {
                            highlightBuffer[highlightIndex] = -1;
                        }

                        if (autoPlay && !flagW && (!isChannelPlaying(0) || currentMusic != 6) && gameState != 11) {
                            playCueNow(6);
                        }

                        if (!autoPlay && currentMusic == 6) {
                            stopCurrentSound();
                            flagW = false;
                        }

                        GameSprite.spawnBurst(releasedKeyCode);
                        updateFrame();
                        if (eventFlag) {
                            setState(17);
                        }

                        if (requestedState == 4 && loadingType == 2) {
                            elapsedMillis += frameDelta;
                            return;
                        }

                        if (isActionActive(32768) || justResumed && !paused) {
                            paused = true;
                            if (!justResumed) {
                                playCueNow(20);
                            }

                            setState(11);
                        }

                        if (isActionActive(262144) && player.nextUnit != null && !player.isActing() && player.action != 27 && player.action != 8) {
                            player.actionUnit = player.nextUnit;
                        }

                        elapsedMillis += frameDelta;
                    }

                    if (msg == 2) {
                        render();
                    }

                    if (msg == 4) {
                        paused = false;
                    }

                    if (msg == 5) {
                        paused = true;
                        statusBarsDirty = true;
                        hasChanges = true;
                    }
                    break;
                case 15:
                    updateCredits(msg);
                    break;
                case 16:
                    if (msg == 0) {
                        setList(4, choiceMenuItems, 6);
                        setSoftKeys(-1, 0, false);
                        dialogVisible = true;
                        transitionDirection = 1;
                        transitionProgress = 0L;
                    }

                    if (msg == 1) {
                        if (messageAnswered) {
                            messageAnswered = false;
                            transitionProgress = 0L;
                            transitionDirection = 1;
                            questionAnswer = menuChoice;
                            setState(14);
                        } else {
                            moveCursor();
                            stepTransition(true);
                        }
                    }

                    if (msg == 2) {
                        render();
                    }
                    break;
                case 17:
                    updateResults(msg);
                    break;
                case 18:
                    if (msg == 0) {
                        setSoftKeys(2, 1, false);
                        playCueNow(10);
                        transitionDirection = 1;
                        transitionProgress = 0L;
                        Player2.countDeath();
                    }

                    if (msg == 1) {
                        if (isActionActive(32768)) {
                            playCueNow(20);
                            loadLevel();
                        } else if (isActionActive(65536)) {
                            playCueNow(11);
                            loadingType = 2;
                            nextState = 6;
                            setState(4);
                        }
                    }

                    if (msg == 2) {
                        statusBarsDirty = true;
                        hasChanges = true;
                        graphics.setColor(0);
                        fillRect(0, 0, 176, 220);
                        fonts[1].setStyle(0);
                        String title = lookupString(101).toUpperCase();
                        short[] shape = fonts[1].wrap(title, 136, 1000);
                        fonts[1].drawWrapped(graphics, title, shape, 88, 90, 0, 100, 3);
                    }
                    break;
                case 19:
                    if (msg == 0) {
                        setSoftKeys(2, -1, false);
                        hintIndex = 0;
                        savedLineSpacing = fonts[1].getLineSpacing();
                        fonts[1].setLineSpacing(0);
                    }

                    if (msg == 1) {
                        if (mode == 6 && !isChannelPlaying(0)) {
                            playCue(0, true);
                        }

                        if (isActionActive(65536)) {
                            playCueNow(11);
                            if (mode == 11) {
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
                        textShape = fonts[1].wrap(bodyText, getScreenWidth() - 10 - 10, 0);
                        fonts[1].drawWrapped(graphics, bodyText, textShape, getScreenWidth() >> 1, getScreenHeight() >> 1, 0, -1, 3);
                        fonts[1].drawString(graphics, hintIndex + 1 + " / " + hintCount, getScreenWidth() >> 1, getScreenHeight() - 10, 3);
                        setColor(-1);
                        drawArrowHead(66, getScreenHeight() - 9, 2, 5);
                        drawArrowHead(110, getScreenHeight() - 9, 3, 5);
                    }

                    if (msg == 3) {
                        fonts[1].setLineSpacing(savedLineSpacing);
                    }
                    break;
                case 20:
                    updateCutScene(msg);
                    break;
                case 21:
                    if (msg == 0) {
                        stopCurrentSound();
                        setSoftKeys(-1, -1, false);
                    }

                    if (msg == 1) {
                        selectButton();
                    }

                    if (msg == 2) {
                        drawHud(graphics);
                    }
                    break;
                case 22:
                    if (msg == 0) {
                        setList(2, difficultyMenuItems, 6);
                        setSoftKeys(2, 0, false);
                        transitionDirection = 1;
                        transitionProgress = 0L;
                        if (difficulty == 1) {
                            listCursor = 0;
                        } else {
                            listCursor = 1;
                        }
                    }

                    if (msg == 3) {
                        if (gameFinished) {
                            saveGame(false);
                        }
                    }

                    if (msg == 1) {
                        moveCursor();
                        if (isActionActive(49184)) {
                            playCueNow(20);
                            if ((listItems[listCursor] & 268435455) == 48) {
                                difficulty = 1;
                            } else if ((listItems[listCursor] & 268435455) == 49) {
                                difficulty = 2;
                            }

                            if (mode == 8) {
                                transitionPhase = 4;
                                nextState = 8;
                            } else {
                                episodeIndex = 0;
                                levelIndex = 0;
                                currentLevel = branchTable[toSlotIndex(listCursor)][levelIndex];
                                nextState = 20;
                                loadingType = 1;
                                resetCounters();
                                setState(4);
                            }
                        } else if (isActionActive(65536)) {
                            playCueNow(11);
                            if (mode == 8) {
                                transitionPhase = 4;
                                nextState = 8;
                            } else {
                                transitionPhase = 4;
                                nextState = 6;
                            }
                        }

                        if (!hardUnlocked) {
                            removeFromList(49, false);
                        }

                        stepTransition(true);
                    }

                    if (msg == 2) {
                        graphics.setColor(0);
                        fillGradient(0, 0, 176, 220, 0, 3578791, 32);
                        int style = fonts[1].getStyle();
                        fonts[1].setStyle(0);
                        fonts[1].drawString(graphics, lookupString(363).toUpperCase(), getScreenWidth() >> 1, 8, 3);
                        fonts[1].setStyle(style);
                        drawMenuList(128);
                        setClip(0, 0, getScreenWidth(), getScreenHeight());
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    static GameSprite followEntity;
    public static int pendingState;
    public static int frameCounter4;
    public static int rightSoftKey;
    private static boolean hintShown;
    private static int[] listSource;
    private static int listLength;
    private static int labelScrollStep;
    public static int tickCount;
    static int newItemNotice;
    static int newItemTextId;
    private static Button upArrow;
    private static boolean loadFailed;
    private static boolean chapterChosen;
    private static boolean levelConfirmed;
    private static boolean skipIntro;
    public static int viewX;
    public static int viewY;
    private static byte[] byteBuffer;
    private static BitmapFont[] layers;
    public static int levelResult;
    public static int[] spriteFlags;
    private static int waypointCount;
    private static boolean bossDefeated;
    public static byte[][][] scriptData;
    public static short[] scriptIds;
    private static int delayTimer;
    private static boolean hudDirty;
    public static int fadeDirection;
    private static int softKeyScrollX;
    private static int softKeyScrollTimer;
    private static int newItemTimer;
    private static int[] savedState;
    private static boolean isSaving;

    private static void loadNextStep() {
        try {
            if (loadingType == 0) {
                switch (loadProgress) {
                    case 5:
                        try {
                            loadStringTable("/0");
                            Button.setSoundCount(23);
                            Button.setVolume(100);
                            openArchive("/3");
                            for (int i = 0; i < 23; i++) {
                                loadSoundChunk(i);
                                if (i < 11) {
                                    soundKinds[i] = 1;
                                } else {
                                    soundKinds[i] = 0;
                                }
                            }
                            closeArchive();
                        } catch (Exception e) {
                            closeArchive();
                            e.printStackTrace();
                        }
                        break;
                    case 6:
                        openArchive("/29");
                        backdrops[0] = loadImage(0, 1, true, true);
                        backdrops[0].prepareFrame(0, 0, -1, -1);
                        backdrops[1] = loadImage(1, 1, true, true);
                        backdrops[4] = loadImage(4, 1, true, false);
                        backdrops[2] = fonts[4];
                        closeArchive();// 关闭流
                        break;
                    case 7:
                        openArchive("/4");
                        backdrops[2] = fonts[4] = loadImage(1, 1, false, false);
                        backdrops[2].prepareFrame(0, 0, 4, -1);
                        break;
                    case 8:
                        closeArchive();
                        break;
                    case 10:
                        openArchive("/5");
                        readEntry(0);
                        closeArchive();// 关闭流
                        break;
                }
            } else if (loadingType == 1) {
                switch (loadProgress) {
                    case 1:
                        String languPath = "/" + getLanguageCode(0);
                        loadTexts(languPath, currentStage + 1);
                        break;
                    case 2:
                        openArchive("/8");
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
                        closeArchive();// 关闭流
                        if (backdrops[0] != null) {
                            backdrops[0].release();
                            backdrops[0] = null;
                        }
                        break;
                    case 5:
                        openArchive(dialogText[currentLevel][0]);
                        if (mapCells != null) {
                            mapCells = null;
                        }
                        if (byteBuffer != null) {
                            byteBuffer = null;
                        }
                        mapCells = new int[11];
                        Button.setDisplay(176, 190, 15, 15);
                        setCameraMode(1);
                        byteBuffer = readEntry(0);
                        loadFrameData(readEntry(1), false);
                        break;
                    case 6:
                        if (dialogText[currentLevel][0] != dialogText[currentLevel][1]) {
                            closeArchive();// 关闭流
                            openArchive(dialogText[currentLevel][1]);
                        }
                        initTables();
                        break;
                    case 7:
                        closeArchive();
                        break;
                    case 8:
                        openArchive("/28");
                        break;
                    case 9:
                        if (scriptData == null || scriptIds == null) {
                            loadFrameData(readEntry(0), true);
                        }
                        Unit.load(readEntry(1));
                        break;
                    case 10:
                        closeArchive();
                        break;
                    case 11:
                        buildFlags();
                        break;
                    case 12:
                        openArchive("/6");
                        if (images == null) {
                            images = new BitmapFont[83];
                        }
                        break;
                    case 96:
                        closeArchive();// 关闭流
                        break;
                    case 97:
                        openArchive("/7");
                        break;
                    case 98:
                        for (int i = 0; i < pixelRows.length; i++) {
                            if (images[pixelRows[i][0]] != null) {
                                images[pixelRows[i][0]].setPalette(pixelRows[i][1], readEntry(pixelRows[i][2]));
                            }
                        }
                        break;
                    case 99:
                        closeArchive();// 关闭流
                        break;
                    case 100:
                        if (byteBuffer != null) {
                            loadEntities(byteBuffer);
                            sortEntities(0);
                        }
                        break;
                    case 101:
                        resetCamera();
                        player.health = player.getMaxHealth();
                        player.energy = player.getMaxEnergy();
                        saveGame(true);
                        followEntity = null;
                        clearRect(cameraLimits);
                        setCameraMode(0);
                        GameSprite.enabled = true;
                        fonts[1].setStyle(0);
                        if (player != null) {
                            player.inputLocked = false;
                            player.chargeCount = 0;
                        }
                        break;
                    default:
                        if (loadProgress >= 13 && loadProgress < 96) {
                            int spriteIndex = loadProgress - 13;
                            if (sheetNeeded[spriteIndex] == 1 || isAlwaysLoaded(spriteIndex)) {
                                if (images[spriteIndex] == null) {
                                    images[spriteIndex] = new BitmapFont();

                                    if (!(spriteIndex == 0 || spriteIndex == 9 || spriteIndex == 50 || spriteIndex == 7)) {
                                        images[spriteIndex] = loadImage(spriteIndex, 1, true, true);
                                    } else if (spriteIndex == 50 || spriteIndex == 7) {
                                        images[spriteIndex] = loadImage(spriteIndex, 1, false, false);
                                    } else {
                                        images[spriteIndex] = loadImage(spriteIndex, 1, true, false);
                                    }
                                }
                            } else if (images[spriteIndex] != null && sheetNeeded[spriteIndex] != 1
                                    && !isAlwaysLoaded(spriteIndex)) {
                                images[spriteIndex].release();
                                images[spriteIndex] = null;
                                System.gc();
                            }
                        }
                        break;
                }
            } else if (loadingType == 2) {
                switch (loadProgress) {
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
                        if (nextState == 6 || nextState == 15) {
                            openArchive("/29");
                            backdrops[0] = loadImage(0, 1, true, true);
                            closeArchive();
                            if (images[34] == null) {
                                openArchive("/6");
                                images[34] = loadImage(34, 1, false, false);
                                closeArchive();
                            }
                            if (popup == null) {
                                popup = images[34];
                            }
                        }
                        System.gc();
                        break;
                    case 2:
                        scriptData = null;
                        scriptIds = null;
                        sequenceData = null;
                        sequenceIds = null;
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
        if (!loadingDone && ++loadProgress >= loadSteps) {
            if (loadingType == 1) {
                if (isActionActive(16416)) {
                    loadingDone = true;
                    levelConfirmed = false;
                    playCue(20, false);
                    return;
                }
            } else {
                loadingDone = true;
                levelConfirmed = false;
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
                    waypoints[waypointCount++] = wp;
                    continue;
                }

                ent = GameSprite.createFromSpec(index, toRead);
                if (ent != null) {
                    if (ent.type == 0 && (ent.flags & 512) == 0) {
                        player = GameSprite.hero = (Player2) ent;
                        readRecord("/HP7_P2");
                        restorePlayerStats();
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
        if (loadProgress >= 13 && loadProgress < 96) {
            int i = 0;
            int transIndex = 0;
            for (i = 0; i < Drawable.transformedImages.length / 2; i++) {
                int id = Drawable.transformedImages[i << 1];
                transIndex = Drawable.transformedImages[(i << 1) + 1];
                if (id == index) {
                    break;
                }
            }

            if (i < Drawable.transformedImages.length / 2) {
                BitmapFont bmp = loadImageFull(index, 1, false, false, false);
                BitmapFont.registerTransform(i, transIndex);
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
                bmp.dropRawData();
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
        int transparencyIndex = 0;
        int frameIndex = findIndex(currentLevel, dataID);
        if (isSaving && frameIndex != -1) {
            prepareFrames(bf, currentLevel, frameIndex);
        } else {
            // imageArray 的每个置位对应一帧
            while (imageArray >> transparencyIndex != 0) {
                if ((imageArray >> transparencyIndex & 1) != 0) {
                    if (transparencyIndex > bf.getPaletteCount())
                        break;
                    if (isTranc)
                        bf.prepareFrame(transparencyIndex, 0, -1, -1);
                }
                transparencyIndex++;
            }
        }

        isSaving = false;

        if (isTranc && dataTranc) {
            bf.dropRawData();
        }
        return bf;
    }

    public static void playCue(int soundID, boolean isLoop) {
        if (soundID < 0 || soundID >= 23)
            return;
        if (soundKinds[soundID] == 1 && musicOn) {
            startSound(0, soundID, isLoop);
            return;
        }
        if (soundKinds[soundID] == 0 && soundEffectsOn) {
            if (!isChannelPlaying(soundChannels[soundID] - 1)) {
                startSound(soundChannels[soundID] - 1, soundID, isLoop);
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
        } else if (ch == 1 && !soundEffectsOn) {
            return;
        } else if (ch == 0 && !musicOn) {
            return;
        } else {
            if (ch == 0) {
                currentMusic = soundID;
            }
            try {
                if (Button.isPlaying(0)) {
                    if (soundRank[soundID] > soundRank[lastSound]) {
                        return;
                    } else if (soundID != lastSound) {
                        stopCurrentSound();
                        isLoop = false;
                    } else {
                        return;
                    }
                }
            } catch (Exception e) {
            }
            lastSound = soundID;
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
        if (isChannelPlaying(0) && musicOn) {
            Button.stop(0);
        }
    }

    private static void stopCurrentSound() {
        stopChannel(0);
        currentMusic = -1;
    }

    private static void resetSound() {
        stopChannel(0);
        currentMusic = -1;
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

    private static void setSoftKeys(int left, int top, boolean clip) {
        leftSoftKey = top;
        rightSoftKey = left;
        hintShown = clip;
    }

    private static void drawSoftKeys() {
        if (stateChangePending || gameState == 4 || (requestedState == 4 && loadingType == 2) || (gameState == 14 && introTimer > 0)
                || gameState == 21) {
            return;
        } else if (gameState == 7
                && ((actionCode == 1 && levelConfirmed) || (isSingleLevelChapter() && chapterChosen))) {
            return;
        }

        if (fonts == null || fonts[1] == null) {
            return;
        }
        fonts[1].setStyle(0);
        if (leftSoftKey != -1) {
            if (leftSoftKey == -2) {
                backdrops[2].drawFrame(graphics, 26, 0, 2, 206, 0);
            } else if (leftSoftKey == -4) {
                fonts[1].setStyle(4);
                fonts[1].drawString(graphics, "[i]", 3, screenHeight - 4, 36);
            } else {
                backdrops[2].drawFrame(graphics, 27, 0, 3, 206, 0);
            }
        }
        if (rightSoftKey == -1) {
            return;
        } else if (gameState == 20) {
            fonts[1].drawString(graphics, getText(5), screenWidth - 1, screenHeight, 40);
            return;
        } else if (activeActor != null && activeActor.dialogueWaiting && gameState == 14) {
            fonts[1].drawString(graphics, getText(5), screenWidth - 1, screenHeight, 40);
            return;
        } else if (rightSoftKey == -2) {
            graphics.setColor(16777215);
            fillTriangle(screenWidth - 10 + 1, screenHeight - 10 + 1, screenWidth - 1, screenHeight - 10 + 1,
                    screenWidth - 5 + 1, screenHeight - 1);
            return;
        } else if (rightSoftKey != -3 || (activeActor != null && activeActor.dialogueWaiting && gameState == 14)) {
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
                softKeyScrollTimer = 0;
                softKeyScrollX = 33;
            }
            newItemNotice = 0;
            if (fadeDirection != 0 || !sceneVisible || introTimer > 0 || dialog != null) {
                iconUnitId = -4;
                return;
            }
            if (curPage != -1) {
                String txt;
                if (newItemNotice != 0) {
                    txt = getText(410) + (newItemTextId == 0 ? " " : "  " + getText(newItemTextId));
                } else {
                    txt = getText(curPage);
                }
                if (txt != null) {
                    fonts[1].measureText(txt);
                    setClip(28, 205, 110, 15);

                    if (newItemTimer++ > 40 && newItemNotice != 0) {
                        newItemNotice = 0;
                    }
                    // 文字过宽时滚动显示
                    if (softKeyScrollTimer++ > 20 && BitmapFont.getTextWidth() > 98) {
                        softKeyScrollX += (labelScrollStep >> 1);
                    }
                    int fontColor = fonts[1].getStyle();
                    if (newItemNotice != 0) {
                        fonts[1].setStyle(6);
                    } else {
                        fonts[1].setStyle(4);
                    }
                    int tx = 0;

                    if (BitmapFont.getTextWidth() < 98) {
                        tx = (110 - BitmapFont.getTextWidth()) >> 1;
                    }
                    if (newItemNotice != 0) {
                        if ((System.currentTimeMillis() & 512) != 0 && newItemTimer < 80) {
                            fonts[1].drawString(graphics, txt.toUpperCase(), tx + 33, 228, 6);
                        } else if (newItemTimer >= 80) {
                            fonts[1].drawString(graphics, txt.toUpperCase(), softKeyScrollX + tx, 228, 6);
                        }
                    } else {
                        fonts[1].drawString(graphics, txt, softKeyScrollX + tx, 213, 6);
                    }
                    fonts[1].setStyle(fontColor);
                    if (softKeyScrollX < 28 - BitmapFont.getTextWidth() - 5) {
                        softKeyScrollX = 138;
                    }
                    setClip(0, 0, screenWidth, screenHeight);
                }
            }
            if (player.itemCount > 0) {
                int i = 0;
                do {
                    if (player.actionUnit == null || player.actionUnit == player.itemQueue[i]) {
                        player.actionUnit = player.itemQueue[i];
                        int next = i + 1;
                        if (next >= player.itemCount) {
                            next = 0;
                        }
                        if (iconUnitId != player.actionUnit.id || iconUnitSubtype != player.actionUnit.subtype || forceRedraw) {
                            setClip(0, 0, 176, 220);
                            drawBackdrop();
                            fonts[4].drawFrame(graphics,
                                    lookupTable(player.actionUnit.id, player.actionUnit.subtype, animTable), 0, 139, 1,
                                    0);
                            iconUnitId = player.actionUnit.id;
                            iconUnitSubtype = player.actionUnit.subtype;
                        }
                        if (next != i) {
                            player.nextUnit = player.itemQueue[next];
                            fonts[4].drawFrame(graphics,
                                    lookupTable(player.itemQueue[next].id, player.itemQueue[next].subtype, altTable),
                                    0, 136, 2, 0);
                        }
                        return;
                    }
                    i++;
                } while (i < player.itemCount);
                player.actionUnit = null;
                player.nextUnit = null;
                drawBackdrop();
            } else {
                player.actionUnit = null;
                player.nextUnit = null;
                if (iconUnitId != -3) {
                    iconUnitId = -3;
                    statusBarsDirty = true;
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
        fonts[4].drawFrame(graphics, 5, 88, 0, 0);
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

        listSource = list;
        listLength = listSource.length;
        for (int i = 0; i < listLength; i++) {
            listItems[i] = listSource[i];
        }
        visible = window;
        listCursor = selectedIndex;
        listTop = 0;
        listVisible = visible;
        if ((listCursor = listCursor < 0 ? 0 : savedCursors[listCursor]) > listLength) {
            listCursor = 0;
        }
        if (listCursor > listVisible - 1) {
            listTop = listCursor - (listVisible - 1);
        }
    }

    private static void removeFromList(int index, boolean removeEmpty) {
        boolean found = false;
        for (int i = 0; i < listLength; i++) {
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
            --listLength;
            if (listCursor > listLength)
                listCursor = 0;
            if (listCursor > listVisible - 1)
                listTop = listCursor - (listVisible - 1);
        }
    }

    private static void replaceItem(int oldItem, int newItem) {
        for (int i = 0; i < listLength; i++) {
            if (listItems[i] == oldItem) {
                listItems[i] = newItem;
                return;
            }
        }
    }

    private static void moveCursor() {
        if (isActionActive(1028)) {
            delayTimer = 0;
            cursorMoved = true;
            do {
                if (listSource == chapterMenuItems && listCursor == listPositions[2]) {
                    listTop = 0;
                } else if (listSource == chapterMenuItems && listCursor == listPositions[4]) {
                    listTop = listPositions[4];
                }
                if (--listCursor < listTop)
                    listTop--;
                if (listCursor < 0) {
                    listCursor = listLength - 1;
                    listTop = 0 > listLength - listVisible ? 0 : listLength - listVisible;
                }
                if (listSource == chapterMenuItems) {
                    if (listCursor == listPositions[5]) {
                        listTop = listPositions[4];
                        listCursor = listPositions[5];
                    } else if (listCursor == listPositions[3]) {
                        listTop = listPositions[2];
                        listCursor = listPositions[3];
                    }
                }
                // 跳过已隐藏的项
            } while ((listItems[listCursor] & 0x80000000) == Integer.MIN_VALUE);
        }
        if (isActionActive(2304)) {
            delayTimer = 0;
            cursorMoved = true;
            do {
                if (++listCursor > listTop + listVisible - 1)
                    listTop++;
                if (listCursor == listLength) {
                    listCursor = 0;
                    listTop = 0;
                }
            } while ((listItems[listCursor] & 0x80000000) == Integer.MIN_VALUE);
        }
    }
  public static int frameCounter3;
  private static int[] tileFlags;
  private static boolean cheatUnlockLevel;
  private static boolean isBossBattle;
  
  private static boolean messageCancelable;
  public static int frameCounter5;
  public static int cursorY2;
  private static int secondUnitType;
  public static int cursorY;
  private static Button topArrow;
  private static Button bottomArrow;
  
  public static int ammo;
  private static int bestStep;
  private static boolean hasPendingSave;
  private static boolean finishedOnHard;

  // Steps the fade timer; returns true once a fade in or out has finished.
  private static boolean stepTransition(boolean resolve) {
    if(transitionPhase != 0 && transitionDirection == 0)
      transitionDirection = -1;
    if(transitionDirection > 0) {
      if((transitionProgress += frameDelta) > 100L) {
        transitionProgress = 100L;
        transitionDirection = 0;
        return true;
      }
    } else if(transitionDirection < 0) {
      if((transitionProgress -= frameDelta) <= 0L) {
        transitionProgress = 0L;
        transitionDirection = 0;
        if(resolve) {
          if(transitionPhase == 4) {
            setState(nextState);
          } else if(transitionPhase == 1) {
            setState(4);
          } else if(transitionPhase == 2) {
            dialogVisible = true;
            transitionDirection = 1;
          } else if(transitionPhase == 3) {
            dialogVisible = false;
            transitionDirection = 1;
          }
        }
        transitionPhase = 0;
        return true;
      }
    }
    return false;
  }

  private static void drawTopArrows(int topY, int bottomY) {
    if(topArrow == null)
      topArrow = new Button(backdrops[2], 0, 0);
    if(bottomArrow == null)
      bottomArrow = new Button(backdrops[2], 0, 0);
    topArrow.update(frameDelta);
    bottomArrow.update(frameDelta);
    topArrow.setAnimation(30, -1);
    topArrow.setPosition(screenWidth >> 1, topY - 16 - 5);
    topArrow.draw();
    bottomArrow.setAnimation(29, -1);
    bottomArrow.setPosition(screenWidth >> 1, bottomY + 16);
    bottomArrow.draw();
  }

  private static void drawMenuList(int top) {
    if(listSource == chapterMenuItems)
      drawTopArrows(70, 155);
    int y = top - ((listLength < listVisible ? listLength : listVisible) - 1 << 3) + 2;
    if(gameState == 8 && mode == 11)
      y -= 30;
    int headerY = y;
    if(listSource == optionsMenuItems && mode == 11)
      y += 10;
    for(int row = 0; row < (listLength < listVisible ? listLength : listVisible); row++) {
      int slot;
      if((slot = (listTop + row) % listLength) >= 0) {
        String label;
        if(listSource != null) {
          label = getText(listItems[slot] & 0xfffffff);
        } else {
          label = getText(0) + " " + (slot + 1);
        }
        String text = label;
        fonts[1].measureText(text.toUpperCase());
        int fontHeight = BitmapFont.getTextWidth();
        if(listSource == chapterMenuItems) {
          if(row + listTop == listCursor) {
            if(!isSingleLevelChapter() || !chapterChosen)
              backdrops[2].drawFrame(graphics, 31, 0, 87, y + 8 - 6, 0);
            cursorY = y - 6;
          }
          if(isBossBattle) {
            chapterScrollTimer = 0;
            chapterScrollX = 0;
            isBossBattle = false;
          }
          chapterScrollTimer++;
          if((listItems[slot] & 0x80000000) != Integer.MIN_VALUE)
            setClip(44, y - 6, 88, 12);
          fonts[1].setStyle(isItemLocked(slot) ? 2 : 1);
          if(row + listTop == listCursor && !isItemLocked(slot)) {
            fonts[1].setStyle(0);
          }
          if(isItemLocked(slot) && row + listTop == listCursor) {
            if((listItems[slot] & 0x80000000) != Integer.MIN_VALUE)
              fonts[1].setStyle(2);
            else
              fonts[1].setStyle(2);
          } else if(isItemLocked(slot) && row + listTop != listCursor) {
            if((listItems[slot] & 0x80000000) != Integer.MIN_VALUE)
              fonts[1].setStyle(2);
          } else if(!isItemLocked(slot) && row + listTop != listCursor && (listItems[slot] & 0x80000000) != Integer.MIN_VALUE) {
            fonts[1].setStyle(1);
          }
          if(row + listTop == listCursor && chapterScrollTimer > 100 && fontHeight > 94) {
            fonts[1].measureText(truncateLabel(text.toUpperCase(), 14));
            int width = BitmapFont.getTextWidth();
            chapterScrollX += labelScrollStep;
            if(actionCode == 1 && chapterChosen) {
              chapterScrollX = 0;
              fonts[1].drawString(graphics, truncateLabel(text.toUpperCase(), 14), chapterScrollX + 88 - width / 2, y, 6);
            } else {
              fonts[1].drawString(graphics, text.toUpperCase(), chapterScrollX + 88 - width / 2, y, 6);
            }
            if(chapterScrollX < 44 - fontHeight - (88 - width / 2) - 20)
              chapterScrollX = 132;
          } else {
            int isCurrent = listTop == listPositions[4] ? 1 : 0;
            int matched;
            if(!text.equals(getText(261))) {
              if(!text.equals(getText(262))) {
                if(!text.equals(getText(263))) {
                  if(!text.equals(getText(265))) {
                    if(!text.equals(getText(264))) {
                      matched = 0;
                    } else {
                      matched = 1;
                    }
                  }
                  else
                  {
                      matched = 1;
                   }
                } else {
                  matched = 1;
                }
              } else {
                matched = 1;
              }
            } else {
              matched = 1;
            }
            if(isCurrent != 0 && matched != 0) {
              drawTopArrows(70, 155);
              continue;
            }
            if((listItems[slot] & 0x80000000) != Integer.MIN_VALUE && fontHeight > 94) {
              fonts[1].measureText(truncateLabel(text.toUpperCase(), 14));
              int width = BitmapFont.getTextWidth();
              int savedHl = fonts[1].getStyle();
              if(!isItemLocked(slot) && isInMenuIds(slot) && listCursor != slot)
                fonts[1].setStyle(4);
              fonts[1].drawString(graphics, truncateLabel(text.toUpperCase(), 14), 88 - width / 2, y, 6);
              fonts[1].setStyle(savedHl);
            } else {
              int savedHighlight = -1;
              if(currentStage != 5 && chapterChosen && slot == listPositions[currentStage] + levelChoice + 1) {
                savedHighlight = fonts[1].getStyle();
                fonts[1].setStyle(0);
              }
              if(!isItemLocked(slot) && isInMenuIds(slot) && listCursor != slot)
                fonts[1].setStyle(4);
              fonts[1].drawString(graphics, text.toUpperCase(), screenWidth >> 1, y, 3);
              fonts[1].setStyle(savedHighlight);
            }
          }
          setClip(0, 0, screenWidth, screenHeight);
        } else {
          if(listSource == optionsMenuItems) {
            if(text.equals(getText(320))) {
              if(soundEffectsOn) {
                text = getText(320) + getText(34);
              } else {
                text = getText(320) + getText(35);
              }
            } else {
              if(text.equals(getText(30))) {
                if(musicOn) {
                  text = getText(30) + getText(34);
                } else {
                  text = getText(30) + getText(35);
                }
              }
            }
          }
          boolean isSelected = row + listTop == listCursor;
          if((listItems[slot] & 0x80000000) == Integer.MIN_VALUE) {
            fonts[1].setStyle(2);
          } else if(isSelected) {
            if(gameState == 11) {
              fonts[1].setStyle(0);
            } else {
              if(!text.equals(getText(63))) {
                if(!text.equals(getText(66)))
                  fonts[1].setStyle(4);
                else
                  fonts[1].setStyle(3);
              } else {
                fonts[1].setStyle(3);
              }
            }
            if(gameState == 11) {
              graphics.setColor(2969429);
              fillRect(Layout.menuBarX, y - 6 - 1, 131, 14);
              graphics.setColor(4482923);
              fillRect(Layout.menuBarX + 1, y - 6, 129, 12);
            } else {
              graphics.setColor(15791092);
              fillRect(Layout.menuBarX + 1, y - 6, 129, 12);
            }
          } else if(gameState == 11) {
            fonts[1].setStyle(1);
          } else {
            if(!text.equals(getText(63))) {
              if(!text.equals(getText(66)))
                fonts[1].setStyle(0);
              else
                fonts[1].setStyle(3);
            } else {
              fonts[1].setStyle(3);
            }
          }
          if(listSource == null && !chapterUnlocked[slot])
            fonts[1].setStyle(2);
          if(text.equals(getText(63)) && !moreGamesVisited && (System.currentTimeMillis() & 0x200L) != 0L)
            fonts[4].drawFrame(graphics, 51, 141, y - 5, 0);
          String wrapped = wrapText(fonts[1], text.toUpperCase(), isSelected, 113);
          if(isSelected)
            setClip(30, y - 20, 130, 40);
          fonts[1].drawString(graphics, wrapped, (screenWidth >> 1) + (isSelected ? -menuScrollX : 0), y, 3);
          setClip(0, 0, 176, 220);
        }
      }
      if(listSource == optionsMenuItems || listSource == difficultyMenuItems) {
        y += 22;
      } else {
        y += 16;
      }
    }
    y -= 16;
    if(listLength > listVisible && listSource != chapterMenuItems && listSource != optionsMenuItems)
      drawTopArrows(headerY + 10, y - 2);
  }

  private static boolean isInMenuIds(int id)
  {
    for(int i = 0; i < listPositions.length; i++)
    {
      if(listPositions[i] == id)
      {
        return true;
      }
    }
    return false;
  }

  private static String truncateLabel(String text, int maxLen)

  {
    int cut;
    int space1;
    int end;
    if(gameState == 7) {
      if((cut = text.indexOf(':')) != -1) {
        text = new StringBuffer().append(text.substring(0, cut)).append("...").toString();
      } else {
        end = space1 = text.indexOf(' ');
        if(space1 < 0)
          end = 14;
        for(; space1 != -1 && space1 < 14; space1 = text.indexOf(' ', space1 + 1))
          end = space1;
        text = new StringBuffer().append(text.substring(0, end)).append("...").toString();
      }
      return text;
    }
    end = space1 = text.indexOf(' ');
    if(space1 < 0)
      end = 14;
    for(; space1 != -1 && space1 < 14; space1 = text.indexOf(' ', space1 + 1))
      end = space1;
    text = new StringBuffer().append(text.substring(0, end)).append("...").toString();
    return text;
  }

  private static boolean isItemLocked(int index) {
    if(cheatUnlockLevel || gameFinished)
      return false;
    if(index > listPositions[maxStage] + bestStep + ((maxStage != 1 && maxStage != 2 && maxStage != 4 && maxStage != 5 ? 0 : 1) != 0 ? 0 : 1))
      return true;
    return false;
  }

  private static int toSlotIndex(int code) {
    switch(code) {
      default:
        return 0;
      case 0:
      case 1:
      case 2:
        return 0;
      case 3:
        return 1;
      case 4:
        return 2;
      case 5:
      case 6:
      case 7:
        return 3;
      case 8:
        return 4;
      case 9:
        return 5;
    }
  }

  private static void startMessage(int textId, int choice, boolean instant) {
    messageLine = 1;
    messageCancelable = instant;
    dialogId = textId;
    currentLabel = getText(textId);
    menuChoice = choice;
    bodyText = fonts[1].wrap(currentLabel, 110);
    fonts[1].measureText(bodyText);
    messageHeight = BitmapFont.measuredHeight();
  }

  public static final String lookupString(int id) {
    return getText(id);
  }

  public static void saveGame(boolean includeStats) {
    if(dataBlob == null)
      dataBlob = new byte[337];
    else if(dataBlob.length < 337)
      dataBlob = new byte[337];
    putByte(dataBlob, 0, (byte) 1);
    putByte(dataBlob, 3, (byte) currentLevel);
    putByte(dataBlob, 4, (byte) currentStage);
    putByte(dataBlob, 5, (byte) stageLevel);
    putByte(dataBlob, 6, (byte) maxStage);
    putByte(dataBlob, 7, (byte) bestStep);
    putByte(dataBlob, 8, (byte) (hasPendingSave ? 1 : 0));
    putByte(dataBlob, 9, (byte) (gameFinished ? 1 : 0));
    putByte(dataBlob, 10, (byte) difficulty);
    putByte(dataBlob, 11, (byte) (optionFlag ? 1 : 0));
    if(player != null && equippedUnits[0] != null)
      putByte(dataBlob, 12, (byte) (classify(equippedUnits[0]) + 1));
    if(player != null && equippedUnits[1] != null)
      putByte(dataBlob, 13, (byte) (classify(equippedUnits[1]) + 1));
    putByte(dataBlob, 325, (byte) (moreGamesVisited ? 1 : 0));
    if(includeStats) {
      System.arraycopy(Player2.statusBytes, 0, dataBlob, 14, 300);
      if(player != null) {
        putByte(dataBlob, 315, (byte) (player.shielded ? 1 : 0));
        putShort(dataBlob, 316, (short) player.health);
        putShort(dataBlob, 318, (short) player.energy);
        putByte(dataBlob, 320, (byte) player.level);
      }
      putShort(dataBlob, 326, (short) bestScores[currentStage]);
    }
    putByte(dataBlob, 328, (byte) (saveFlags[0] ? 1 : 0));
    putByte(dataBlob, 329, (byte) (saveFlags[1] ? 1 : 0));
    putByte(dataBlob, 330, (byte) (saveFlags[2] ? 1 : 0));
    putByte(dataBlob, 331, (byte) (saveFlags[3] ? 1 : 0));
    putByte(dataBlob, 332, (byte) (saveFlags[4] ? 1 : 0));
    putByte(dataBlob, 334, (byte) (cacheReady ? 1 : 0));
    putByte(dataBlob, 335, (byte) (finishedOnHard ? 1 : 0));
    putByte(dataBlob, 333, (byte) (isWaiting ? 1 : 0));
    putByte(dataBlob, 336, (byte) (hardUnlocked ? 1 : 0));
    try {
      writeRecord("/HP7_P2", dataBlob);
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  private static void loadGame() {
    dataBlob = null;
    if((dataBlob = readRecord("/HP7_P2")) == null) {
      saveGame(true);
    } else if(dataBlob.length < 337) {
      saveGame(true);
    } else if(dataBlob[0] != 1) {
      saveGame(true);
    }
    currentLevel = dataBlob[3];
    currentStage = dataBlob[4];
    stageLevel = dataBlob[5];
    maxStage = dataBlob[6];
    bestStep = dataBlob[7];
    hasPendingSave = dataBlob[8] == 1;
    gameFinished = dataBlob[9] == 1;
    difficulty = dataBlob[10];
    optionFlag = dataBlob[11] == 1;
    firstUnitType = dataBlob[12] - 1;
    secondUnitType = dataBlob[13] - 1;
    System.arraycopy(dataBlob, 14, Player2.statusBytes, 0, 300);
    restorePlayerStats();
    moreGamesVisited = dataBlob[325] == 1;
    saveFlags[0] = dataBlob[328] == 1;
    saveFlags[1] = dataBlob[329] == 1;
    saveFlags[2] = dataBlob[330] == 1;
    saveFlags[3] = dataBlob[331] == 1;
    saveFlags[4] = dataBlob[332] == 1;
    isWaiting = dataBlob[333] == 1;
    cacheReady = dataBlob[334] == 1;
    finishedOnHard = dataBlob[335] == 1;
    hardUnlocked = dataBlob[336] == 1;
  }

  private static void restorePlayerStats() {
    if(player != null) {
      player.shielded = dataBlob[315] == 1;
      player.health = getShort(dataBlob, 316);
      player.energy = getShort(dataBlob, 318);
      player.level = dataBlob[320];
      if(player.level < 1)
        player.level = 1;
    }
  }

  private static void resetGameData() {
    for(int index = 0; index < 337; index++)
      dataBlob[index] = 0;
    for(int index = 0; index < saveFlags.length; index++)
      saveFlags[index] = false;
    currentLevel = 0;
    currentStage = 0;
    stageLevel = 0;
    maxStage = 0;
    bestStep = 0;
    hasPendingSave = false;
    isWaiting = false;
    gameFinished = false;
    cacheReady = false;
    if(player != null) {
      player.shielded = false;
      player.level = 0;
      player.health = 0;
      player.energy = 0;
    }
    for(int index = 0; index < 300; index++)
      Player2.statusBytes[index] = 0;
    saveGame(true);
  }

  private static void resetSession() {
    currentLevel = 0;
    currentStage = 0;
    stageLevel = 0;
    maxStage = 0;
    bestStep = 0;
    hasPendingSave = false;
    isWaiting = false;
    if(player != null) {
      player.shielded = false;
      player.level = 0;
      player.health = 0;
      player.energy = 0;
    }
    for(int index = 0; index < 300; index++)
      Player2.statusBytes[index] = 0;
    saveGame(true);
  }

  // Draws a small filled triangle from shrinking lines; 'dir' picks which way it points.
  private static void drawArrowHead(int x, int y, int dir, int size) {
    if(dir == 0 || dir == 1) {
      int lo = x - 5;
      int hi = x + 5;
      int py = y;
      while(lo <= hi) {
        drawLine(lo, py, hi, py);
        lo++;
        hi--;
        py += dir == 0 ? -1 : 1;
      }
      return;
    }
    int px = x;
    int lo = y - 5;
    int hi = y + 5;
    while(lo <= hi) {
      drawLine(px, lo, px, hi);
      lo++;
      hi--;
      px += dir == 2 ? -1 : 1;
    }
  }

	private static int fadeTimer;

	public static int cameraY2;

	private static boolean dirtyFlag2;

	private static boolean inputLocked;

	public static int pickupId;



	private static int scrollOffset;

	private static int visibleLines;

	private static int bottomY;

	private static long scrollTimer;

	private static int scrollDelay;

	private static Button cachedEntryA;

	private static Button cachedEntryB;

	public static int effectCount;

	private static int itemsUsed;

	public static int menuAlpha;

	private static String currentLevelName;

	static int captionTextId;

	static int captionCorner;

	public static boolean isLoadingScreen;

	public static boolean hasStatusBar;

	private void render() {
		if (requestedState == 4) {
			return;
		}
		setClip(0, 30, screenWidth, screenHeight - 30);
		if (introTimer > 0) {
			graphics.setColor(0);
			fillRect(0, 0, 176, 220);
			return;
		}
		if (menuMode != 0) {
			setClip(0, 0, screenWidth, screenHeight);
		}
		if (hasStatusBar) {
			setClip(0, 30, screenWidth, screenHeight
					- 30 - 15);
		} else {
			setClip(0, 30, screenWidth,
					screenHeight - 30);
		}
		Button.drawAll(graphics, 0, 30, 0);
		drawSprites();
		graphics.setColor(0);
		fillRect(0, 0, 176, 30);
		for (int i = 0; i < effectCount; i++) {
			effects[i].draw();
		}
		effectCount = 0;
		if (hasStatusBar) {
			setClip(0, 0, screenWidth, screenHeight - 15);
		} else {
			setClip(0, 0, screenWidth, screenHeight);
		}
		if (cheatShowPhy) {
			// debug overlay: outline every visible tile and print its type
			int sx = cameraHomeX / 15;
			int sy = (cameraHomeY + 30) / 15;
			int ex = (cameraHomeX + 176) / 15;
			int ey = (cameraHomeY + 220 + 30) / 15;

			for (int tx = sx, sxx = sx * 15 - cameraHomeX; tx <= ex; tx++, sxx += 15) {
				for (int ty = sy, syy = sy * 15 - cameraHomeY; ty <= ey; ty++, syy += 15) {
					int curTile = getTileType((sxx + cameraHomeX)
							/ 15, (syy + cameraHomeY)
							/ 15);
					if (curTile >= 0) {
						graphics.setColor(colorPalette[curTile & ~0x40]);
						graphics.drawRect(sxx, syy, 15, 15);
						graphics.drawString("" + curTile, sxx + 7, syy + 7, 0);
					}
				}
			}
		}
		if (menuMode != 0) {
			Graphics graphics = GameCanvas.graphics;
			switch (menuMode) {
			case 1:
				menuAlpha += 0x33;
				if (menuAlpha < 255) {
					graphics.setColor(menuAlpha << 24);
					fillRect(graphics, 0, 0, 176, 220);
				} else if (menuAlpha >= 255) {
					menuAlpha = 255;
					graphics.setColor(0);
					fillRect(0, 0, 176, 220);
				}
				break;
			case 2:
				menuAlpha -= 0x33;
				statusBarsDirty = true;
				hasChanges = true;
				if (menuAlpha <= 0) {
					resetCounters2();
				}
				break;
			}
			if (hasStatusBar) {
				saveClipBounds();
				setClip(0, 0, 176, 220);
				graphics.setColor(0);
				fillRect(0, 205, 176, 15);
				restoreClipBounds();
			}
		}
		drawStatusBars(graphics);
		drawOverlay();
		if (actionTable != null && (actionTable[0] != null || actionTable[1] != null)) {
			drawMessages(graphics);
		}
		Graphics graphics = GameCanvas.graphics;
		if (fadeDirection != 0) {
			fadeLevel += fadeDirection;
			if (fadeDirection > 0 && fadeLevel >= 30) {
				fadeDirection = 0;
				fadeLevel = 30;
			} else if (fadeDirection < 0 && fadeLevel <= 0) {
				fadeDirection = 0;
				fadeLevel = 0;
			}
			if (fadeLevel == 0) {
				statusBarsDirty = true;
				hasChanges = true;
				isLoadingScreen = true;
			}
		}
		if (fadeLevel > 0) {
			graphics.setColor(0);
			fillRect(0, 0, 176, fadeLevel);
			fillRect(0, 220 - fadeLevel, 176, fadeLevel);
		}
		if (dialog != null) dialog.draw();
		if (captionTextId != -1 && captionCorner != -1) {
			int tempX = captionTextId;
			int tempY = captionCorner;
			int infoIndex = 0;
			switch (tempY) {
			case 0:
				infoIndex = 20;
				break;
			case 1:
				infoIndex = 24;
				break;
			case 2:
				infoIndex = 3;
				break;
			case 3:
				infoIndex = 36;
				break;
			case 4:
				infoIndex = 40;
				break;
			}
			if (
					tempX == lastHoverX && tempY == lastHoverY && hoverActive) {
				if (hoverAlpha > fontHeight) {
					fonts[1].setStyle(0);
					fonts[1].measureText(currentLevelName);
					fonts[1].drawString(graphics, currentLevelName, hoverCoords[tempY << 1],
							hoverCoords[(tempY << 1) + 1], infoIndex);
					hoverAlpha -= fontHeight;
				} else {
					lastHoverX = -1;
					lastHoverY = -1;
					hoverActive = false;
					captionTextId = -1;
					captionCorner = -1;
				}
			} else {
				currentLevelName = fonts[1].truncate(getText(tempX),
						150);
				fonts[1]
						.setStyle(0);
				if (hoverAlpha < 255 - fontHeight) {
					hoverAlpha += fontHeight;
				} else {
					hoverAlpha = 255;
				}
				fonts[1].measureText(currentLevelName);
				fonts[1].drawString(graphics, currentLevelName, hoverCoords[tempY << 1],
						hoverCoords[(tempY << 1) + 1], infoIndex);
			}
		}
		if (player != null) player.updateAttached();
		if (tickCount > 0 && frameCounter % 10 < 5) {
			if (currentLevel == 17) {
				fonts[1].setStyle(1);
			} else {
				fonts[1].setStyle(0);
			}
			fonts[1].drawString(GameCanvas.graphics,
					getText(397), 88, 110,
					3);
		}
		if (!sceneVisible) {
			graphics.setColor(0);
			fillRect(0, 0, 176, 220);
		}
		hasStatusBar = false;
		if (frameDelay > 0) {
			hasStatusBar = true;
			isLoadingScreen = true;
		}
	}

	private static String getLoadingText() {
		switch (currentStage) {
		case 0:
			if (currentLevel == 8) {
				if (loadingType == 1) {
					return getText(262).toUpperCase() + loadingTip;
				}
				return getText(262).toUpperCase();
			} else if (currentLevel == 9) {
				if (loadingType == 1) {
					return getText(263).toUpperCase() + loadingTip;
				}
				return getText(263).toUpperCase();
			}
			if (loadingType == 1) {
				return getText(262).toUpperCase() + loadingTip;
			}
			return getText(262).toUpperCase();
		case 1:
			if (currentLevel == 6) {
				if (loadingType == 1) {
					return getText(265).toUpperCase() + loadingTip;
				}
				return getText(265).toUpperCase();
			} else if (currentLevel == 5) {
				if (loadingType == 1) {
					return getText(265).toUpperCase() + loadingTip;
				}
				return getText(265).toUpperCase();
			} else if (currentLevel == 7) {
				if (loadingType == 1) {
					return getText(266).toUpperCase() + loadingTip;
				}
				return getText(266).toUpperCase();
			}
			return "";
		case 2:
			if (currentLevel == 0) {
				if (loadingType == 1) {
					return getText(270).toUpperCase() + loadingTip;
				}
				return getText(270).toUpperCase();
			}
			return getText(270).toUpperCase();
		case 3:
			if (currentLevel == 13) {
				if (loadingType == 1) {
					return getText(272).toUpperCase() + loadingTip;
				}
				return getText(272).toUpperCase();
			} else if (currentLevel == 14) {
				if (loadingType == 1) {
					return getText(273).toUpperCase() + loadingTip;
				}
				return getText(273).toUpperCase();
			} else if (currentLevel == 15) {
				if (loadingType == 1) {
					return getText(274).toUpperCase() + loadingTip;
				}
				return getText(274).toUpperCase();
			} else if (currentLevel == 11 || currentLevel == 2
					|| currentLevel == 18) {
				if (loadingType == 1) {
					return getText(269).toUpperCase() + loadingTip;
				}
				return getText(269).toUpperCase();
			}
			if (loadingType == 1) {
				return getText(274).toUpperCase() + loadingTip;
			}
			return getText(274).toUpperCase();
		case 4:
			if (loadingType == 1) {
				return getText(443).toUpperCase() + loadingTip;
			}
			return getText(443).toUpperCase();
		case 5:
			if (loadingType == 1) {
				return getText(444).toUpperCase() + loadingTip;
			}
			return getText(444).toUpperCase();
		}
		return "";
	}

	private static void selectButton() {
		int mask = 0;
		if (isActionActive(1028)) {
			mask = 21;
		} else if (isActionActive(2304)) {
			mask = 32;
		} else if (isActionActive(4112)) {
			mask = 23;
		} else if (isActionActive(8256)) {
			mask = 24;
		} else if (isActionActive(65536)) {
			mask = 26;
		} else if (isActionActive(49184)) {
			mask = 25;
		}
		if (Hud.isExitKey(mask)) {
			setState(6);
		}
	}

	private static void drawHud(Graphics graphics) {
		Hud.render(graphics);
	}

	public static void incrementCount(int i) {
		Player2.statusBytes[i]++;
	}

	public static void setCount(int i, int j) {
		Player2.statusBytes[i] = (byte) j;
	}

	public static void applyPickup() {
		if (player.health <= 0 || activeActor != null) return;
		boolean z = false;
		for (int i = 0; i < choiceIdsA.length; i++) {
			if (pickupId == choiceIdsA[i]) {
				z = true;
				break;
			}
		}
		if (z) {
			playCue(12, false);
			itemsUsed++;
		} else {
			playCue(13, false);
		}
		switch (pickupId) {
		case 0:
			player.addHealth(1000);
			addEffect(42);
			playCue(14, false);
			break;
		case 1:
			player.addEnergy(1500);
			addEffect(41);
			playCue(14, false);
			break;
		case 2:
			player.addHealth(300);
			playCue(14, false);
			addEffect(42);
			break;
		case 3:
			player.addEnergy(500);
			addEffect(41);
			playCue(14, false);
			break;
		case 14:
			frameCounter5 = 30;
			addEffect(43);
			break;
		case 15:
			player.addHealth(5000);
			playCue(14, false);
			addEffect(42);
			break;
		case 16:
			player.addEnergy(5000);
			addEffect(41);
			playCue(14, false);
			break;
		case 17:
			cursorY2 = 100;
			addEffect(44);
			break;
		default:
			break;
		}
	}

	private static void pickUnits() {
		if (firstUnitType == secondUnitType) {
			if (firstUnitType != -1) {
				if (secondUnitType < 3) {
					secondUnitType++;
				} else {
					secondUnitType = 0;
				} 
			} else {
				firstUnitType = 0;
				secondUnitType = 1;
			} 
		}
		Unit hoveredUnit = findUnitByType(firstUnitType);
		Unit longTermUnit = findUnitByType(secondUnitType);
		for (int i = 0; i < player.actionCount; i++) {
			if (currentLevel == 5) {
				if (Player2.actionQueue[i].id == 204)
					hoveredUnit = Player2.actionQueue[i];
				if (Player2.actionQueue[i].isSingle())
					longTermUnit = Player2.actionQueue[i];
			} else if (currentLevel == 9) {
				if (Player2.actionQueue[i].isSingle())
					hoveredUnit = Player2.actionQueue[i];
			} else if (currentLevel == 13) {
				if (Player2.actionQueue[i].id == 203)
					hoveredUnit = Player2.actionQueue[i];
				if (Player2.actionQueue[i].id == 204)
					longTermUnit = Player2.actionQueue[i];
			} else if (currentLevel == 17) {
				if (Player2.actionQueue[i].id == 203)
					hoveredUnit = Player2.actionQueue[i];
				if (Player2.actionQueue[i].isSingle())
					longTermUnit = Player2.actionQueue[i];
			} else if (currentLevel == 11) {
				if (Player2.actionQueue[i].id == 204)
					hoveredUnit = Player2.actionQueue[i];
			}
		}
		if (hoveredUnit == null) hoveredUnit = Player2.actionQueue[0];
		// fall back to the second unit, or the first if the second is already shown
		if (longTermUnit == null && player.actionCount > 1) {
			longTermUnit = Player2.actionQueue[1];
			if (longTermUnit == hoveredUnit)
				longTermUnit = Player2.actionQueue[0];
		}
		equippedUnits[0] = hoveredUnit;
		equippedUnits[1] = longTermUnit;
	}

	private static void createButtons() {
		for (int index = 0; index < buttons2.length; index++) {
			buttons2[index] = new Button(fonts[4], getOptionX(index), getOptionRowY(index));
			if (equippedUnits[index] == null) {
				break;
			}
			int d0 = -1;
			switch (equippedUnits[index].id) {
			case 201:
				if (equippedUnits[index].subtype == 10) {
					d0 = 53;
				} else if (equippedUnits[index].isGroup()) {
					d0 = 52;
				} else {
					d0 = 51;
				}
				break;
			case 203:
				if (equippedUnits[index].subtype == 10) {
					d0 = 54;
				} else {
					d0 = 50;
				}
				break;
			case 204:
				if (equippedUnits[index].subtype == 10) {
					d0 = 55;
				} else {
					d0 = 49;
				}
				break;
			case 205:
				d0 = 62;
				break;
			}
			buttons2[index].setAnimation(d0, -1);
		}
	}
	
	private static void updateButtons() {
		for (int d0 = 0, d2 = buttons2.length; d0 < d2; d0++) {
			if (buttons2[d0] != null) buttons2[d0].update(frameDelta);
		}
	}

	private static void resetScroll() {
		scrollTimer = 0;
		scrollOffset = 0;
	}

	private static void drawRoster() {
		fonts[1].setStyle(1);
		for (int index = 0; index < buttons2.length; index++) {
			if (buttons2[index] != null) {
				buttons2[index].draw();
				if (equippedUnits[index] != null) {
					String label = "";
					if (currentStage == 0 && currentLevel == 1) {
						label = getText(216);
					} else {
						int unitIndex = 0;
						for (int i = 0; i < itemIds.length; i++) {
							if (classify(equippedUnits[index]) == itemIds[i]) {
								unitIndex = i;
							}
						}
						label = getText(itemTextIds[unitIndex]);
					}
					short[] wrapped2 = fonts[1].wrap(label, 85, 320);
					fonts[1].drawWrapped(graphics, label, wrapped2, buttons2[index].x + 20, buttons2[index].y, 0, -1, 6);
				}
			}
		}
		int tmpInt = fonts[1].getLineSpacing();
		fonts[1].setLineSpacing(-2);
		String phrase = getText(439);
		short[] wrapped = fonts[1].wrap(phrase, 96, 220);
		if (wrapped[0] > 6) {
			int offscreenHeight = wrapped[0]
					* (fonts[1].getLineHeight() + fonts[1].getLineSpacing());
			int lineHeight2 = visibleLines
					* (fonts[1].getLineHeight() + fonts[1].getLineSpacing());
			graphics.setClip(0, bottomY, screenWidth, lineHeight2);
			if (scrollTimer < scrollDelay) {
				scrollTimer += frameDelta;
			} else if ((scrollOffset + lineHeight2) <= offscreenHeight) {
				scrollOffset++;
			}
			if ((scrollOffset + lineHeight2) >= offscreenHeight) {
				scrollTimer += frameDelta;
				if (scrollTimer > 2 * scrollDelay) {
					scrollOffset = 0;
					scrollTimer = 0;
				}
			}
			if (frameCounter % 20 < 10) {
				fonts[1].setStyle(1);
				fonts[1].drawWrapped(graphics, phrase, wrapped, 90, bottomY
						- scrollOffset, 0, -1,
						17);
			} else {
				fonts[1].setStyle(3);
				fonts[1].drawWrapped(graphics, phrase, wrapped, 90, bottomY
						- scrollOffset, 0, -1,
						17);
			}
		} else {
			if (frameCounter % 20 < 10) {
				fonts[1].setStyle(1);
				fonts[1].drawWrapped(graphics, phrase, wrapped, 90, 168, 0, -1,
						3);
			} else {
				fonts[1].setStyle(3);
				fonts[1].drawWrapped(graphics, phrase, wrapped, 90, 168, 0, -1,
						3);
			}
		}
		fonts[1].setLineSpacing(tmpInt);
		fonts[1].setStyle(1);
	}

	private static void initSlots() {
		itemCount = itemIds.length;
		for (int i = 0; i < 4; i++)
			buttons[i] = new Button(fonts[4], getOptionX(i), getOptionRowY(i));
	}

	public static void setDone(int itemId) {
		Player2.statusBytes[itemId + 50] = 1;
	}

	public static boolean isDone(int itemId) {
		if (Player2.statusBytes[itemId + 50] == 1) return true;
		else return false;
	}

	private static void updateSlots() {
		for (int i = 0; i < 4; i++) {
			int offset = itemScroll + i;
			int animId;
			switch (offset) {
				case 0:
					animId = 51;
					break;
				case 1:
					animId = 52;
					for (int slot = 0; slot < Player2.actionQueue.length; slot++) {
						if (Player2.actionQueue[slot] == null) continue;
						if (Player2.actionQueue[slot].id == 201 && Player2.actionQueue[slot].subtype == 10) {
							animId = 53;
							break;
					}}
					break;
				case 2:
					animId = 49;
					for (int slot = 0; slot < Player2.actionQueue.length; slot++) {
						if (Player2.actionQueue[slot] == null) continue;
						if (Player2.actionQueue[slot].id == 204 && Player2.actionQueue[slot].subtype == 10) {
							animId = 55;
							break;
						} else if (Player2.actionQueue[slot].id == 204 && Player2.actionQueue[slot].subtype != 10) {
							animId = 49;
							break;
					}}
					break;
				case 3:
					animId = 50;
					for (int slot = 0; slot < Player2.actionQueue.length; slot++) {
						if (Player2.actionQueue[slot] == null) continue;

						if (Player2.actionQueue[slot].id == 203 && Player2.actionQueue[slot].subtype == 10) {
							animId = 54;
							break;
						} else if (Player2.actionQueue[slot].id == 203 && Player2.actionQueue[slot].subtype != 10) {
							animId = 50;
							break;
						}}
					break;
				case 4:
					animId = 52;
					break;
				case 5:
					animId = 49;
					break;
				case 6:
					animId = 50;
					break;
				default:
					animId = 0;
			}
			buttons[i].setAnimation(animId, -1);
			buttons[i].update(frameDelta);
		}
		if (cachedEntryA != null) {
			cachedEntryA.setAnimation(100, -1);
			cachedEntryA.update(frameDelta);
		}
		if (cachedEntryB != null) {
			cachedEntryB.setAnimation(99, -1);
			cachedEntryB.update(frameDelta);
		}
	}

	private static Unit findUnitByType(int type) {
		Unit unit = null;
		switch (type) {
		case 0:
			for (int index = 0; index < player.actionCount; index++) {
				if (Player2.actionQueue[index].isSingle()) {
					unit = Player2.actionQueue[index];
				}
			}
			break;
		case 1:
			for (int index = 0; index < player.actionCount; index++) {
				if (Player2.actionQueue[index].id == 201 && Player2.actionQueue[index].subtype >= 3) {
					unit = Player2.actionQueue[index];
				}
			}
			break;
		case 2:
			for (int index = 0; index < player.actionCount; index++) {
				if (Player2.actionQueue[index].id == 204) {
					unit = Player2.actionQueue[index];
				}
			}
			break;
		case 3:
			for (int index = 0; index < player.actionCount; index++) {
				if (Player2.actionQueue[index].id == 203) {
					unit = Player2.actionQueue[index];
				}
			}
			break;
		}
		return unit;
	}

	public static int classify(Unit unit) {
		int d0 = -1;
		if(unit.isSingle()) {
			d0 = 0;
		} else if(unit.isGroup()) {
			d0 = 1;
		} else if(unit.id == 204) {
			d0 = 2;
		} else if(unit.id == 203) {
			d0 = 3;
		}
		return d0;
	}
    public static int currentSelection;
    private static int repeatKey;
    private static int[] keyBuffer;
    private static int carryTimer;
    private static int[] menuIds;
    private static boolean hasMoved;
    private static boolean redrawPending;
    public static int levelCount;
    private static Button[] effects2;
    private static int maxLives;
    private static Button downArrow;
    private static Button listUpArrow;
    private static Button listDownArrow;
    private static int flagBits;
    private static int linesPerPage;
    private static int pageCount;
    private static int currentPage;
    private static int pageOffset;
    private static int savedSpacing;
    private static int creditsStep;
    private static boolean returnedFromHelp;
    private static int hitTimer;
    private static int hitTicks;
    private static boolean levelStarted;
    private static long lastTickTime;
    public static int maxStage;
    public static int bonusPoints;
    public static int totalPoints;
    public static int highScore;
    private static boolean tilesReady;
    private static boolean slotsReady;
    public static short[] shortBuffer2;
    private static int lastKeyCode;
    private static Hashtable keyCodeMap;

    private static void drawItemList() {
        int savedHeight = fonts[1].getStyle();
        for (int slot = 0; slot < 4; slot++) {
            buttons[slot].draw();
            if (findUnitByType(itemIds[itemScroll + slot]) != null) {
                // Blink a marker on items whose status flag is not set.
                int itemId = itemIds[itemScroll + slot];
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
            Unit unit = findUnitByType(itemIds[itemScroll + slot]);
            boolean equipped = false;
            for (int idx = 0; idx < equippedUnits.length; idx++) {
                if (unit == equippedUnits[idx] && equippedUnits[idx] != null) {
                    equipped = true;
                    break;
                }
            }
            if (equipped) {
                int savedStyle = fonts[1].getStyle();
                fonts[1].setStyle(4);
                fonts[1].drawString(graphics, "E", buttons[slot].x + 9,
                        buttons[slot].y + 6, 40);
                fonts[1].setStyle(savedStyle);
            }

            fonts[1].setStyle(1);
            int labelId = itemTextIds[itemScroll + slot];
            String label = getText(labelId);
            short[] lines = fonts[1].wrap(label, 85, 320);
            fonts[1].drawWrapped(graphics, label, lines,
                    buttons[slot].x + 20, buttons[slot].y,
                    0, -1, 6);
        }
        fonts[1].setStyle(savedHeight);

        if (listUpArrow == null) {
            listUpArrow = new Button(backdrops[2], 85, 76);
        }
        if (itemScroll > 0) {
            listUpArrow.draw();
        }
        if (listDownArrow == null) {
            listDownArrow = new Button(backdrops[2], 85, 184);
        }
        if (itemScroll + 3 < itemCount - 1) {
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
        effects2[count].setAnimation(effectId, 1);
    }

    private static void updateEffects() {
        if (effects2 == null) {
            return;
        }
        player.updateScreenPos();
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
        if (hasStatusBar) {
            setClip(0, 30, screenWidth,
                    screenHeight - 30 - 15);
        } else {
            setClip(0, 30, screenWidth,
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

    private static void scrollItemText() {
        if (isActionActive(2304) && itemTextScroll + menuVisibleRows < itemTextShape[0]) {
            itemTextScroll++;
        }
        if (isActionActive(1028) && itemTextScroll > 0) {
            itemTextScroll--;
        }
    }

    private static void drawItemDetail() {
        graphics.setColor(-872415232);
        fillRect(graphics, 5, 42, screenWidth - 10, screenHeight - 84 + 6);
        short[] lines = fonts[1].wrap(itemTitle, screenWidth - 10, 480);
        fonts[1].setStyle(0);
        fonts[1].drawWrapped(graphics, itemTitle, lines,
                screenWidth >> 1, 58, 0, -1, 3);
        fonts[1].setStyle(0);
        fonts[1].drawWrapped(graphics, itemText, itemTextShape,
                screenWidth >> 1, (screenHeight >> 1) + 8,
                itemTextScroll, menuVisibleRows, 3);
        if (itemTextScroll > 0) {
            if (upArrow == null) {
                upArrow = new Button(backdrops[2], screenWidth >> 1, 73);
            }
            upArrow.setAnimation(100, -1);
            upArrow.update(frameDelta);
            upArrow.draw();
        }
        if (itemTextScroll + menuVisibleRows < itemTextShape[0]) {
            if (downArrow == null) {
                downArrow = new Button(backdrops[2], screenWidth >> 1, 167);
            }
            downArrow.setAnimation(99, -1);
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

    private static void updateCredits(int screen) {
        if (screen == 0) {
            nextState = -1;
            loadingType = 3;
            if (mode == 4 && gameFinished) {
                setSoftKeys(-1, 0, false);
            } else {
                setSoftKeys(2, -1, false);
            }
            String helpText = getText(142);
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
            creditsLines = fonts[1].wrap(bodyText,
                    screenWidth - 20, 0);
            linesPerPage = 11;
            currentPage = 0;
            pageCount = creditsLines[0] / linesPerPage
                    + ((creditsLines[0] % linesPerPage != 0) ? 1 : 0);
            pageOffset = 0;
            fonts[1].setGap();
            savedSpacing = fonts[1].getLineSpacing();
            fonts[1].setLineSpacing(0);
            creditsStep = 0;
        }

        if (screen == 1) {
            switch (creditsStep) {
                case 0:
                    if ((isActionActive(65536) && creditsFromMenu)) {
                        playCue(11, false);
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
                    } else if (isActionActive(32768) && !creditsFromMenu) {
                        playCue(20, false);
                        if (hardUnlocked) {
                            if (Hud.isReady()) {
                                setSoftKeys(-1, -1, false);
                                creditsStep = 2;
                            } else {
                                setState(6);
                            }
                        } else {
                            setSoftKeys(-1, -1, false);
                            creditsStep = 1;
                        }
                        listCursor = 0;
                        hardUnlocked = true;
                        returnedFromHelp = true;
                        saveGame(false);
                        creditsFromMenu = true;
                    }
                    break;

                case 1:
                    if (isActionActive(16416)) {
                        if (Hud.isReady()) {
                            creditsStep = 2;
                        } else {
                            setState(6);
                        }
                    }
                    break;

                case 2:
                    if (isActionActive(16416)) {
                        Hud.show(getText(36), 0);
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
            switch (creditsStep) {
                case 0:
                    graphics.setColor(0);
                    fillRect(graphics, 0, 0, 176, 220);
                    setClip(graphics, 0, 0, 176, 220);
                    short startOffset;
                    if (pageOffset == 0) {
                        startOffset = 0;
                    } else {
                        startOffset = creditsLines[1 + (pageOffset - 1 << 1)];
                    }
                    short endOffset = creditsLines[1 + (pageOffset << 1)];
                    String pageText = bodyText.substring(startOffset, endOffset);
                    String nextText = "";
                    if (currentPage < pageCount - 1) {
                        short nextStart = creditsLines[1 + (pageOffset - 1 + linesPerPage - 1 << 1)];
                        short nextEnd = creditsLines[1 + (pageOffset + linesPerPage - 1 << 1)];
                        nextText = bodyText.substring(nextStart, nextEnd);
                    }
                    int yOffset = 0;
                    int lineHeight = fonts[1].getLineHeight();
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
                        yOffset += (pageOffset + linesPerPage - creditsLines[0])
                                * lineHeight / 2;
                    }
                    fonts[1].drawWrapped(graphics, bodyText, creditsLines, 88,
                            yOffset + 49, pageOffset, linesPerPage, 17);
                    fonts[1].setStyle(0);
                    fonts[1].drawString(graphics, getText(72).toUpperCase(),
                            88, 10, 3);
                    String pageLabel = new StringBuffer().append(currentPage + 1)
                            .append("/").append(pageCount).toString();
                    fonts[1].setStyle(0);
                    fonts[1].drawString(graphics, pageLabel, 88, 200, 33);
                    graphics.setColor(-1);
                    drawArrowHead(66, 195, 2, 5);
                    drawArrowHead(110, 195, 3, 5);
                    break;

                case 1:
                case 2:
                    String msg;
                    if (creditsStep == 2) {
                        msg = getText(442);
                    } else {
                        msg = getText(367);
                    }
                    graphics.setColor(0);
                    fillRect(0, 0, screenWidth, screenHeight);
                    int savedHeight = fonts[1].getStyle();
                    fonts[1].setStyle(0);
                    short[] lines = fonts[1].wrap(msg, 166, 0);
                    fonts[1].measureText(msg);
                    fonts[1].drawWrapped(graphics, msg, lines, 88, 110, 0, 100, 3);
                    if ((System.currentTimeMillis() & 0x200L) != 0L) {
                        fonts[1].drawString(graphics, getText(38),
                                88, 165, 17);
                    }
                    fonts[1].setStyle(savedHeight);
                    break;
            }
        }

        if (screen == 3) {
            fonts[1].setLineSpacing(savedSpacing);
        }
    }

    private static void initUnlocked() {
        if (!cheatUnlockLevel && !gameFinished) {
            for (int i = 0; i < chapterUnlocked.length; i++) {
                chapterUnlocked[i] = false;
                if (i <= maxStage) {
                    chapterUnlocked[i] = true;
                }
            }
        } else {
            for (int i = 0; i < chapterUnlocked.length; i++) {
                chapterUnlocked[i] = true;
            }
        }
    }

    /**
     * @param pass 0 = init, 1 = tick, 2 = draw
     */
    private void updateChapterSelect(int pass) {
        if (pass == 0) {
            elapsedMillis = 0L;
            initUnlocked();
            setList(0, chapterMenuItems, 6);
            setSoftKeys(2, 0, false);
            transitionDirection = 1;
            transitionProgress = 0L;
            listVisible = 7;
            listCursor = 0;
        }
        if (pass == 1) {
            int slot = toSlotIndex(listCursor);
            if (gameState == 7
                    && (!chapterUnlocked[slot]
                            || !isBranchOpen(levelChoice))) {
                carryTimer = -1;
            } else if (gameState == 7
                    && ((isSingleLevelChapter() && chapterChosen)
                            || isBranchOpen(levelChoice))) {
                carryTimer = 0;
            }
            if (hasMoved) {
                hasMoved = false;
                transitionProgress = 0L;
                transitionDirection = 1;
            }
            if (!chapterChosen && actionCode == 0) {
                moveCursor();
            } else if (actionCode == 1 && !levelConfirmed) {
                int count = getBranchSize(currentStage = toSlotIndex(listCursor));
                if (isActionActive(1028)) {
                    levelChoice--;
                    if (levelChoice < 0) {
                        levelChoice = count - 1;
                    }
                }
                if (isActionActive(2304)) {
                    levelChoice++;
                    if (levelChoice >= count) {
                        levelChoice = 0;
                    }
                }
            }
            if (listCursor < listPositions[3]) {
                listTop = listPositions[0];
            } else {
                listTop = listPositions[3];
            }
            if ((actionCode == 0 || isSingleLevelChapter())
                    && chapterUnlocked[toSlotIndex(listCursor)]
                    && (isActionActive(49184) || chapterChosen)) {
                if (!chapterChosen) {
                    playCue(20, false);
                }
                currentStage = toSlotIndex(listCursor);
                chapterChosen = true;
                resetInput();
                if (actionCode == 0) {
                    actionCode = 1;
                    chapterScrollTimer = 0;
                    chapterScrollX = 0;
                }
                if (chapterUnlocked[toSlotIndex(listCursor)] && listSource == chapterMenuItems
                        && isSingleLevelChapter() && hitTimer > 30) {
                    setSoftKeys(-1, -1, false);
                    hitTimer = 0;
                    nextState = -1;
                    transitionDirection = -1;
                }
            }
            if (actionCode == 1
                    && ((chapterChosen && isActionActive(49184)
                            && isBranchOpen(levelChoice)) || levelConfirmed)) {
                if (!levelConfirmed) {
                    playCue(20, false);
                }
                resetInput();
                setSoftKeys(-1, -1, false);
                levelConfirmed = true;
                if (hitTicks > 30) {
                    hitTimer = 0;
                    nextState = -1;
                    transitionDirection = -1;
                }
            }
            if (isActionActive(65536)) {
                playCue(11, false);
                if (actionCode == 1) {
                    actionCode = 0;
                    chapterChosen = false;
                    levelChoice = 0;
                    chapterScrollTimer = 0;
                    chapterScrollX = 0;
                } else if (listSource == chapterMenuItems) {
                    nextState = 6;
                    transitionDirection = -1;
                }
            }
            if (transitionDirection < 0) {
                if (stepTransition(false)) {
                    if (nextState == -1) {
                        hitTimer = 0;
                        if (listCursor == 0) {
                            saveGame(true);
                        }
                        stageLevel = levelConfirmed ? levelChoice : 0;
                        if (levelConfirmed) {
                            hitTicks = 0;
                            currentStage = toSlotIndex(listCursor);
                            currentLevel = branchTable[toSlotIndex(listCursor)][levelChoice];
                        } else {
                            currentStage = toSlotIndex(listCursor);
                            currentLevel = branchTable[toSlotIndex(listCursor)][0];
                        }
                        nextState = 20;
                        loadingType = 1;
                        setState(4);
                        levelStarted = true;
                    } else if (nextState == 6) {
                        setState(nextState);
                    }
                }
            } else {
                stepTransition(true);
            }
        }
        if (pass == 2) {
            graphics.setColor(0);
            fillRect(0, 0, 176, 220);
            backdrops[4].drawFrame(graphics, 0, 0, screenWidth >> 1, screenHeight >> 1, 0);
            int savedHeight = fonts[1].getStyle();
            fonts[1].setStyle(0);
            fonts[1].drawString(graphics, getText(284), 88, 8, 3);
            fonts[1].setStyle(savedHeight);
            if (!dialogVisible) {
                if (chapterChosen) {
                    if (isSingleLevelChapter()) {
                        hitTimer++;
                        if (frameCounter % 2 == 0 && chapterUnlocked[toSlotIndex(listCursor)]) {
                            backdrops[2].drawFrame(graphics, 31, 0, 87, cursorY + 7, 0);
                        }
                    } else {
                        int count = getBranchSize(currentStage = toSlotIndex(listCursor));
                        graphics.setColor(15791092);
                        int textId = chapterMenuItems[1 + listPositions[currentStage]
                                + levelChoice] & 0xFFFFFFF;
                        String text = getText(textId);
                        fonts[1].measureText(text.toUpperCase());
                        int textWidth;
                        if ((textWidth = BitmapFont.getTextWidth()) < 60) {
                            textWidth = 60;
                        }
                        if (currentStage < 2) {
                            if (levelConfirmed) {
                                hitTicks++;
                                if (frameCounter % 2 == 0) {
                                    drawPanel((screenWidth - textWidth) >> 1,
                                            63 + (levelChoice << 4)
                                                    + ((count + 1) * currentStage << 4),
                                            textWidth);
                                }
                            } else {
                                drawPanel((screenWidth - textWidth) >> 1,
                                        63 + (levelChoice << 4)
                                                + ((count + 1) * currentStage << 4),
                                        textWidth);
                            }
                        } else if (currentStage == 2 || currentStage == 3) {
                            if (levelConfirmed) {
                                hitTicks++;
                                if (frameCounter % 2 == 0) {
                                    drawPanel((screenWidth - textWidth) >> 1,
                                            63 + (levelChoice << 4)
                                                    + ((getBranchSize(2) - 1) * (currentStage - 2) << 4),
                                            textWidth);
                                }
                            } else {
                                drawPanel((screenWidth - textWidth) >> 1,
                                        63 + (levelChoice << 4)
                                                + ((getBranchSize(2) - 1) * (currentStage - 2) << 4),
                                        textWidth);
                            }
                        } else if (currentStage == 4) {
                            if (levelConfirmed) {
                                hitTicks++;
                                if (frameCounter % 2 == 0) {
                                    drawPanel((screenWidth - textWidth) >> 1,
                                            63 + (levelChoice << 4)
                                                    + (count * (currentStage - 4) << 4),
                                            textWidth);
                                }
                            } else {
                                drawPanel((screenWidth - textWidth) >> 1,
                                        63 + (levelChoice << 4)
                                                + (count * (currentStage - 4) << 4),
                                        textWidth);
                            }
                        }
                    }
                }
                drawMenuList(109);
                setClip(0, 0, screenWidth, screenHeight);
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
        if (cheatUnlockLevel || gameFinished) {
            return true;
        }
        if (currentStage == maxStage) {
            if (index <= bestStep) {
                return true;
            }
            return false;
        }
        if (currentStage < maxStage) {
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

    private static boolean isSingleLevelChapter() {
        if (toSlotIndex(listCursor) == 1
                || toSlotIndex(listCursor) == 2
                || toSlotIndex(listCursor) == 4
                || toSlotIndex(listCursor) == 5) {
            return true;
        }
        return false;
    }

    private void loadStrings(int value) {
        try {
            loadTexts("/" + getLanguageCode(0), 0);
            actionCode = 0;
        } catch (Exception e) {
        }
    }

    GameCanvas(Object midletArg, Object displayArg) {
        instance = this;
        lastKeyCode = -1;
        inPaint = true;
        midlet = ((MIDlet) midletArg);
        display = ((Display) displayArg);
        enterFullScreenMode();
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
        requestedState = -1;
        stateChangePending = false;
        busy = true;
        fadeTimer = 0;
        timeInState = 0;
        clearLevelFlags();
        clearSlots();
    }

    public final void hideNotify() {
        stopCurrentSound();
        pauseRender();
        handleStateMessage(5);
    }

    public final void showNotify() {
        resume();
        handleStateMessage(4);
        if (dialogVisible) {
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
   private static boolean confirmed;
   private static boolean forceRefresh;
   private static boolean gameOver;
   private static byte[] tileTypes;
   private static int[] seenTileIds;
   private static int tileCount;
   private static int lastLayout;
   private static int gridCol;
   private static int gridRow;
   private static int pathIndex;
   private static int cameraSpeedX;
   private static int cameraSpeedY;
   static boolean cameraFollow;
   private static int drawQueueSize;
   public static int activeSpriteCount;
   private static int selectedSlot;
   private static boolean hasBoss;
   private static boolean cheatEntering;
   private static boolean cheatActive;
   static int bonusCount;
   static int deathCount;
   static int hitCount;
   private static long elapsedSeconds;
   static int damageTaken;
   private static boolean isCombo;
   private static int idleTicks;
   public static boolean dirtyFlag;

   private static void initTables() {
      Button.loadMap(0, readEntry(3), readEntry(4), null, layers[0], true, 16, 0, 0);
      Button.setOrigin(0, 0, 0);
      mapCells[2] = Button.getWidth(0);
      mapCells[3] = Button.getHeight(0);
      mapCells[0] = mapCells[2] / 15;
      mapCells[1] = mapCells[3] / 15;
      mapCells[4] = mapCells[0] * mapCells[1];
      mapCells[5] = 0;
      mapCells[7] = 0;
      mapCells[6] = mapCells[2] - 176;
      mapCells[8] = mapCells[3] - 220;
      tileTypes = readEntry(2);
      byte[] ids = readEntry(4);
      tileCount = 0;
      seenTileIds = new int[255];

      int i;
      for(i = 0; i < 255; ++i) {
         seenTileIds[i] = -1;
      }

      // load each distinct tile id once (255 marks an empty cell)
      for(i = 0; i < ids.length; ++i) {
         int tileId;
         if((tileId = ids[i] & 255) != 255) {
            boolean found = false;
            int j = 0;

            while(true) {
               if(j < tileCount) {
                  if(seenTileIds[j] != tileId) {
                     ++j;
                     continue;
                  }

                  found = true;
               }

               if(!found) {
                  seenTileIds[tileCount++] = tileId;
                  layers[0].prepareFrame(0, tileId, tileId + 1, -1);
               }
               break;
            }
         }
      }

      layers[0].dropRawData();
      seenTileIds = null;
   }

   private static void freeLayers() {
      if(layers != null) {
         for(int i = 0; i < layers.length; ++i) {
            if(layers[i] != null) {
               layers[i].release();
               layers[i] = null;
            }
         }

         layers = null;
      }

      System.gc();
   }

   private static void resetGame() {
      inputLocked = false;
      autoPlay = false;
      dirtyFlag = false;
      eventFlag = false;
      fadeDirection = 0;
      fadeLevel = 0;
      putByte(dataBlob, 315, (byte)0);
      sceneVisible = true;
      endCutScene();
      followEntity = null;
      setCameraMode(0);
      clearRect(cameraLimits);
      resetScroll();
      resetTimer();
      resetInput();
      GameSprite.destroySpawns();
      drawQueueSize = 0;
      int i;
      if(drawQueue != null) {
         for(i = 0; i < 200; ++i) {
            if(drawQueue[i] != null) {
               if(drawQueue[i].type == 150) {
                  drawQueue[i].remove();
               }

               drawQueue[i] = null;
            }
         }
      }

      activeSpriteCount = 0;
      if(activeSprites != null) {
         for(i = 0; i < 300; ++i) {
            if(activeSprites[i] != null) {
               activeSprites[i] = null;
            }
         }
      }

      if(effects != null) {
         for(i = 0; i < 200; ++i) {
            if(effects[i] != null) {
               effects[i] = null;
            }
         }
      }

      effectCount = 0;
      if(dialog != null) {
         dialog.reset();
         dialog = null;
      }

      GameSprite.frameCache = null;
      GameSprite.triggeredSprite = null;
      GameSprite.cachedSpriteB = null;
      activeActor = null;
      if(confirmButton != null) {
         confirmButton = null;
      }

      for(i = 0; i < dialogueIndex; ++i) {
         dialogues[i].release();
         dialogues[i] = null;
      }

      dialogueIndex = 0;
      clearSlots();
      clearLevelFlags();
      captionCorner = -1;
      captionTextId = -1;
      if(selectedSlot != 0) {
         selectedSlot = 0;
      }

      clearMessages(0);
      clearMessages(1);
      Player2.resetTracking();
      tickCount = 0;
      System.gc();
   }

   private static void resetCounters() {
      idleTicks = 0;
      hitCount = 0;
      deathCount = 0;
      bonusCount = 0;
      isCombo = false;
      itemsUsed = 0;
      elapsedSeconds = 0L;
      damageTaken = 0;
      elapsedMillis = 0L;
      fadeLevel = 0;
   }

   private static void loadLevel() {
      resetGame();
      flagW = false;
      boolean hasSavedState = savedState != null;
      if(hasSavedState) {
         restoreState();
      } else {
         if(currentLevel == 11) {
            frameCounter4 = 1;
         } else {
            frameCounter4 = 0;
         }

         openArchive(dialogText[currentLevel][1]);
         loadGame();
         tileTypes = readEntry(2);
         closeArchive();
         if(byteBuffer != null) {
            clearCachedData();
            clearEntities();
            clearObjects();
            loadEntities(byteBuffer);
            sortEntities(0);
         }
      }

      setState(14);
   }

   public static void setCameraMode(int mode) {
      if(mode < 8) {
         if(cameraMode != mode) {
            if(mode == 0) {
               cameraSpeedX = 0;
               cameraSpeedY = 0;
               isRunning = true;
            } else if(mode == 1) {
               isRunning = true;
            }

            cameraMode = mode;
         }
      }
   }

   public static void startShake(int x, int y, int duration) {
      if(gridCol <= 0) {
         gridRow = 0;
         pathIndex = 4;
         gridCol = duration;
      }

   }

   private static void updateCamera() {
      int dx = cameraTargetX - cameraHomeX;
      int dy = cameraTargetY - cameraHomeY;
      int distX = Math.abs(dx);
      int distY = Math.abs(dy);
      if(cameraMode != 1) {
         isRunning = true;
      }

      int moving;
      if(player.velX == 0 && player.velY == 0) {
         moving = 0;
      } else {
         moving = 1;
      }

      if(moving != 0 || cameraFollow || isRunning) {
         int stepX;
         int stepY;
         if(isRunning) {
            stepX = dx / 5;
            stepY = dy / 5;
            if(distX < 4) {
               stepX = dx > 0?1:-1;
            }

            if(distY < 4) {
               stepY = dy > 0?1:-1;
            }

            stepX = stepX;
            cameraSpeedX = Math.abs(stepX);
            stepY = stepY;
            cameraSpeedY = Math.abs(stepY);
         } else {
            int step;
            if(moving != 0) {
               if(player.velX != 0) {
                  cameraSpeedX += 2;
               } else {
                  step = dx / 5;
                  if(distX < 4) {
                     step = dx > 0?1:-1;
                  }

                  cameraSpeedX = Math.abs(step);
               }

               if(player.velY != 0) {
                  cameraSpeedY += 2;
               } else {
                  step = dy / 5;
                  if(distY < 4) {
                     step = dy > 0?1:-1;
                  }

                  cameraSpeedY = Math.abs(step);
               }
            } else if(cameraFollow) {
               --cameraSpeedX;
               --cameraSpeedY;
               if(cameraSpeedX < 0) {
                  cameraSpeedX = 0;
               }

               if(cameraSpeedY < 0) {
                  cameraSpeedY = 0;
               }
            } else {
               cameraSpeedX /= 2;
               cameraSpeedY /= 2;
            }

            distX = Math.min(distX, 15);
            distY = Math.min(distY, 15);
            if(cameraSpeedX > distX) {
               cameraSpeedX = distX;
            }

            if(cameraSpeedY > distY) {
               cameraSpeedY = distY;
            }

            stepX = dx >= 0?cameraSpeedX:-cameraSpeedX;
            stepY = dy >= 0?cameraSpeedY:-cameraSpeedY;
         }

         if(distX <= 1) {
            cameraHomeX = cameraTargetX;
         } else {
            cameraHomeX += stepX;
         }

         if(distY <= 1) {
            cameraHomeY = cameraTargetY;
         } else {
            cameraHomeY += stepY;
         }

         if((stepX == 0 || cameraHomeX == cameraTargetX) && (stepY == 0 || cameraHomeY == cameraTargetY)) {
            cameraFollow = false;
            isRunning = false;
         }

      }
   }

   private static void computeTarget() {
      int facing;
      if(lastLayout != (facing = player.facing)) {
         lastLayout = facing;
      }

      int px = player.posX >> 8;
      int py = player.posY >> 8;
      int offsetY = 115;
      int offsetX = 88;
      // place the camera target ahead of the player's facing direction
      switch(facing) {
      case 0:
         offsetX = 58;
         break;
      case 1:
         offsetX = 58;
         offsetY = 135;
         break;
      case 2:
         offsetY = 135;
         break;
      case 3:
         offsetX = 118;
         offsetY = 135;
         break;
      case 4:
         offsetX = 118;
         break;
      case 5:
         offsetX = 118;
         offsetY = 95;
         break;
      case 6:
         offsetY = 95;
         break;
      case 7:
         offsetX = 58;
         offsetY = 95;
      }

      cameraTargetX = px - offsetX;
      cameraTargetY = py - offsetY;
   }

   private static boolean isAlwaysLoaded(int type) {
      switch(type) {
      case 2:
      case 4:
      case 10:
      case 12:
      case 13:
      case 26:
      case 27:
      case 31:
      case 34:
      case 39:
      case 48:
      case 50:
      case 60:
      case 79:
      case 80:
         return true;
      default:
         return false;
      }
   }

   private static void buildFlags() {
      for(int i = 0; i < 83; ++i) {
         sheetNeeded[i] = 0;
      }

      short[] fields = new short[25];
      int pos = 0;

      // each record is a field count followed by 16-bit little-endian values
      while(pos < byteBuffer.length) {
         byte count = byteBuffer[pos++];

         for(int j = 0; j < count; ++j) {
            fields[j] = (short)((byteBuffer[pos++] & 255) + (byteBuffer[pos++] << 8));
         }

         if(fields[0] < cameraOffsetsX.length && cameraOffsetsX[fields[0]] != -1) {
            sheetNeeded[cameraOffsetsX[fields[0]]] = 1;
         }

         if(fields[0] == 1 || fields[0] == 8) {
            if(fields[4] < cameraOffsetsY.length && cameraOffsetsY[fields[4]] >= 0) {
               sheetNeeded[cameraOffsetsY[fields[4]]] = 1;
            }
         } else if(fields[0] == 23) {
            if(fields[4] < bgColors.length && bgColors[fields[4]] >= 0) {
               sheetNeeded[bgColors[fields[4]]] = 1;
            }
         } else if(fields[0] == 4) {
            if(fields[4] < fixedTable.length && fixedTable[fields[4]] >= 0) {
               sheetNeeded[fixedTable[fields[4]]] = 1;
            }
         } else if(fields[0] == 5) {
            if(fields[4] >= 0 && fields[4] < animationFrames.length && animationFrames[fields[4]] >= 0) {
               sheetNeeded[animationFrames[fields[4]]] = 1;
            }
         } else if(fields[0] == 7) {
            if(fields[4] < colorTable.length && colorTable[fields[4]] >= 0) {
               sheetNeeded[colorTable[fields[4]]] = 1;
            }
         } else if(fields[0] == 0) {
            if(fields[9] < colorTable.length && colorTable[fields[9]] >= 0) {
               sheetNeeded[colorTable[fields[9]]] = 1;
            }
         } else if(fields[0] == 6) {
            if(fields[12] < cornerFrames.length && cornerFrames[fields[12]] >= 0) {
               sheetNeeded[cornerFrames[fields[12]]] = 1;
            }
         } else if(fields[0] == 17) {
            if(fields[4] < colOffsets.length && colOffsets[fields[4]] >= 0) {
               sheetNeeded[colOffsets[fields[4]]] = 1;
            }
         } else if(fields[0] == 32) {
            sheetNeeded[17] = 1;
         }
      }

   }

   private static void insertElement(Object[] array, Object element, int index, int last) {
      if(index >= 0 && index < array.length) {
         int j = last;

         while(j > index) {
            array[j] = array[j - 1];
            --j;
         }

         array[index] = element;
      }

   }

   static boolean canActivate(GameSprite sprite) {
      if(gameState == 20 && (sprite.flags & 512) != 0) {
         return false;
      } else {
         switch(sprite.type) {
         case 0:
            return true;
         default:
            return false;
         }
      }
   }

   static boolean isVisible(GameSprite sprite) {
      if(!canActivate(sprite)) {
         if(gameState == 20 && (sprite.flags & 512) != 0) {
            return true;
         } else if(gameState == 20) {
            return false;
         } else if((sprite.flags & 512) != 0) {
            return false;
         } else if(sprite.hasFlag(294944)) {
            return false;
         } else if(sprite.type == 24) {
            int edgeX = sprite.posX + sprite.params[2];
            if((sprite.flags & 4) == 0 && (edgeX < viewRect[0] || edgeX > viewRect[2])) {
               return false;
            } else {
               return true;
            }
         } else if((sprite.flags & 4) == 0 && !pointInRect(sprite.posX, sprite.posY, wideViewRect)) {
            switch(sprite.type) {
            case 19:
            case 22:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 198:
               if(rectsIntersect(sprite.hitBox, viewRect)) {
                  break;
               }
            default:
               return false;
            }

            return true;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   static GameSprite findActorById(int id) {
      if(id <= 0) {
         return null;
      } else {
         for(int i = 0; i < actorCount; ++i) {
            if(actors[i] != null && actors[i].uniqueId == id) {
               return actors[i];
            }
         }

         return null;
      }
   }

   static Position findObjectById(int id) {
      if(id < 0) {
         return null;
      } else {
         for(int i = 0; i < waypointCount; ++i) {
            if(waypoints[i].layer == id) {
               return waypoints[i];
            }
         }

         return null;
      }
   }

   private static void clearObjects() {
      for(int i = 0; i < waypointCount; ++i) {
         waypoints[i] = null;
      }

      waypointCount = 0;
   }
    // спрайт, выбранный рядом с игроком; сбрасывается, когда игрок от него отходит
    static GameSprite animLoader;
    public static int zoneHeight;
    public static int currentMusicId;
    private static long lastTime;
    private static boolean anyKeyHeld;

    public static boolean isDebugMode() {
        return false;
    }
    static boolean isFullscreenMode;
    public static boolean actorRemoved;

    // состояние клавиш (битовые маски действий)
    static int prevKeys;
    private static int inputPressed;
    private static int frameFlags;
    private static int keysNow;
    static int inputHeld;
    private static int inputReleased;
    // отладка: рамки спрайтов
    private static boolean cheatShowRect;

    // Обновление одного кадра: игрок, отбор спрайтов, сценарии и катсцена.
    private static void updateFrame() {

        if (player != null) {
            player.updateHitBox(0);
            player.updateHitBox(1);
            player.updateHitBox(2);

            if (player.shielded) {
                player.rank += 4;
                if (player.rank > 100) player.rank = 100;
            } else {
                player.rank -= 4;
                if (player.rank < 0) player.rank = 0;
            }

            if (animLoader != null && (cheatFastMove || GameSprite.hasBits(animLoader.flags, 0x48020) || !rectsIntersect(player.targetBox, animLoader.hitBox))) {
                        animLoader.clearFlags(4);
                        animLoader = null;
                  clearRect(cameraLimits);
            }
        }

        drawQueueSize   = 0;
        activeSpriteCount = 0;
        int maX = 40, maY = 60;

        // убираем удалённые объекты и уплотняем массив
        if (actorRemoved) {
            int kept = 0;
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].hasFlag(0x8000) && !actors[i].hasFlag(0x40000)) {
                    actors[i].addFlags(0x40000);
                    if (actors[i].uniqueId == -1 || actors[i].uniqueId == 5002 || actors[i].uniqueId == 5005) {
                        actors[i].reset();
                        actors[i] = null;
                        continue;
                    }
                }
                if (kept != i) {
                    actors[kept] = actors[i];
                    actors[i] = null;
                }
                kept++;
            }
            actorCount = kept;
        }

        actorRemoved = false;
        dirtyFlag     = false;
        autoPlay      = false;

        {
            for (int i = 0; i < actorCount; i++) {
                GameSprite ge;
                ge = actors[i];

                // некоторые спрайты расширяют зону видимости
                if (ge.type == 5) {
                    if (ge.params[0] == 5 && ge.getAnimId() == 89) maY = 90;
                    if (ge.params[0] == 35 && ge.getAnimId() == 35) maY = 90;
                }
                if (ge.type == 13 || (ge.params != null && ge.params[0] == 77)) {
                    maX += 100;
                }

                // спрайты в зоне видимости и типы, которые активны всегда
                if (ge.isOnScreen(maX, maY)
                    || ge.type == 1   || ge.type == 19
                    || ge.type == 100 || ge.type == 101 || ge.type == 102
                    || ge.type == 103 || ge.type == 104
                    || (ge.type == 4 && ge.isLocked())
                    || ge.type == 150 || ge.type == 154
                    || (ge.type == 16 && gameState == 20)
                    || gameState == 20) {

                    ge.updateHitBox(3);

                    // отбор в очередь отрисовки
                    {
                        boolean autoRun = (!cheatShowRect)
                            && (ge.type == 100 || ge.type == 101 || ge.type == 102
                             || ge.type == 103 || ge.type == 104
                             || ge.type == 19 || ge.type == 22 || ge.type == 198);

                        if (!ge.hasFlag(0x48010)
                            && !autoRun
                            && ((gameState == 20
                                    && (ge.flags & 0x200) != 0)
                                || (gameState != 20
                                    && (ge.flags & 0x200) == 0
                                    && ((ge.flags & 0x8) != 0
                                        || (!ge.hasBubble()
                                            && rectsIntersect(ge.hitBox, viewRect))
                                        || (ge.hasBubble()
                                            && rectsIntersect(ge.hitBox, wideViewRect)))))) {
                            ge.wasOnScreen |= rectsIntersect(ge.hitBox, viewRect);
                            if (drawQueueSize < 199) {
                                int idx = drawQueueSize;
                                for (int q = 0; q < drawQueueSize; q++) {
                                    GameSprite eq = drawQueue[q];
                                    if (ge.getPriority() < eq.getPriority()
                                        || (ge.getPriority() == eq.getPriority()
                                            && ge.posY < eq.posY)) {
                                        idx = q;
                                        break;
                                    }
                                }
                                insertElement(drawQueue, ge, idx, drawQueueSize);
                                drawQueueSize++;
                            }
                        }
                    }

                    if (isVisible(ge)) {

                        if (!GameSprite.isUntargetable(ge)
                            && (ge.type == 32
                                || (ge.type == 4
                                    && ge.params[0] == 17
                                    && frameCounter4 == 0
                                    && ge.params[1] == 2))
                            && gameState == 14) {
                            autoPlay = true;
                        }

                        if (!dirtyFlag
                            && ((ge.type == 4 && !ge.isLocked())
                             || ge.type == 8
                             || ge.type == 26
                             || (ge.type == 32 && ge.params[19] != 1)
                             || ge.type == 17)) {
                                  dirtyFlag = true;
                        }

                        if (activeSpriteCount < 299) {
                            insertElement(activeSprites, ge, activeSpriteCount, activeSpriteCount);
                            activeSpriteCount++;
                        }
                    }
                }
            }
        }

        // убираем завершённые сценарии и уплотняем массив
        if (storyFinished) {
            {
                int kept = 0;
                for (int i = 0; i < dialogueIndex; i++) {
                    if (dialogues[i] != null
                        && (dialogues[i].flags & 0x8000) != 0) {
                        dialogues[i].release();
                        dialogues[i] = null;
                    } else {
                        if (kept != i) {
                            dialogues[kept] = dialogues[i];
                            dialogues[i] = null;
                        }
                        kept++;
                    }
                }
                dialogueIndex = kept;
            }
        }
        storyFinished = false;

        // сценарии выполняются, пока катсцена не занята своим шагом
        { if (activeActor != null) { isLoadingScreen = true; }
            if (activeActor == null || !activeActor.canAdvance()) { {
                    for (int di = 0; di < dialogueIndex; di++) {
                        if (dialogues[di] != null) {
                            Story de = dialogues[di];
                            if (dialog == null || GameSprite.hasBits(de.flags, 0x4000)) {
                                switch (de.state) {
                                    case 0: // шаг скрипта
                                        if (de.script != null) {
                                            if (de.script.bank >= 0 && de.script.currentTick >= 0) {
                                                CommandHandler sc = de.script;
                                                boolean allDead = true;
                                                short btype = sc.currentTick;
                                                byte[][] sb = scriptData[sc.bank];
                                                sc.running = true;
                                                sc.delay = 0;
                                                if (sc.mode == 1) sc.delay = 3;
                                                for (int si = 0; si < sb.length; si++) {
                                                    byte[] buf = sb[si];
                                                    if (sc.offsets[si] >= buf.length - 2) continue;
                                                    int cp = sc.offsets[si];
                                                    short block = (short) ((buf[cp] & 0xFF) + ((buf[cp + 1] & 0xFF) << 8));
                                                    cp += 2;
                                                    byte cmds = buf[cp++];
                                                    for (int ci = 0; ci < cmds; ci++) {
                                                        byte cmd = buf[cp++];
                                                        if ((cmd & 0xFF) >= 100) {
                                                            cp += sc.executeOp(cmd, buf, cp, btype, block);
                                                        } else switch (cmd) {
                                                            case 37: case 38: case 39: {
                                                                int pc = cmd - 34;
                                                                int pl = pc % 3 + 1;
                                                                int pa = -1, pb = -1, pc2 = -1;
                                                                if (pl >= 1) { pa = (buf[cp++] & 0xFF); pa |= ((buf[cp++] & 0xFF) << 8); }
                                                                if (pl >= 2) { pb = (buf[cp++] & 0xFF); pb |= ((buf[cp++] & 0xFF) << 8); }
                                                                if (pl >= 3) { pc2 = (buf[cp++] & 0xFF); pc2 |= ((buf[cp++] & 0xFF) << 8); }
                                                                if (block == btype) {
                                                                    Effect2.spawn(pa, pb, pc2, pl, null, sc);
                                                                }
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    if (sc.currentTick == -2) continue;
                                                    if (sc.running) {
                                                        if (block == btype) {
                                                            sc.offsets[si] = cp;
                                                        } else if (block < btype) {
                                                            sc.offsets[si] = cp;
                                                        }
                                                    }
                                                    if (sc.offsets[si] < buf.length - 2) allDead = false;
                                                }
                                                if (sc.running) sc.currentTick++;
                                                if (allDead) sc.reset();
                                            } else if (de.script.bank < 0 || de.script.currentTick == -2) {
                                                if (actionTable[de.data[1]] == de.script) actionTable[de.data[1]] = null;
                                                de.script = null;
                                                de.finish();
                                            }
                                        } else { de.finish(); }
                                        break;
                                    default: break;
                                    case 1: switch (de.data[1]) {
                                        case 0:
                                            if (containsSlot(de.data[2]) || actionTable[de.data[0]] == null) {
                                                de.finish();
                                                break;
                                            }
                                            if (de.data[3] == currentLevel && actionTable[de.data[0]].type == de.data[2] && isLevelFlagClear(de.data[3], de.data[4])) {
                                                setLevelFlag(de.data[3], de.data[4], 1);
                                                setLevelFlag(de.data[3], de.data[4] + 1, 0);
                                                musicPlaying = true;
                                            }
                                            if (actionTable[de.data[0]].type != de.data[2] && !containsSlot(de.data[2])) {
                                                setLevelFlag(de.data[3], de.data[4], 0);
                                                setLevelFlag(de.data[3], de.data[4] + 1, 1);
                                                musicPlaying = true;
                                                de.finish();
                                            }
                                            break;
                                        default: break;
                                    } break;
                                }
                            }
                        }
                    }
                } }
        }

        { isFullscreenMode = false; { if (activeActor != null) { if (activeActor.canAdvance()) { activeActor.advance(); isFullscreenMode = true; } if (activeActor.isComplete()) { isRunning = true; activeActor = null; clearInputFlags(16416); clearInputFlags(32768); clearInputFlags(65536); } else { if (activeActor.fastForward) { int positionBefore = activeActor.position; boolean soundEffectsWereOn = soundEffectsOn; boolean musicWasOn = musicOn; soundEffectsOn = false; musicOn = false; while (!activeActor.isComplete() && positionBefore == activeActor.position) { activeActor.advance(); } soundEffectsOn = soundEffectsWereOn; musicOn = musicWasOn; if (player != null) { if (player.floatingLabel != null) { player.floatingLabel = null; } } if (activeActor.isComplete()) { activeActor = null; } clearInputFlags(16416); clearInputFlags(32768); clearInputFlags(65536); } } } } }

        // обновление отобранных спрайтов
        for (int di = 0; di < activeSpriteCount; di++) {
            activeSprites[di].update(isFullscreenMode);
        }

        if (player != null) {
            player.update(isFullscreenMode);
        }

        if (musicPlaying && activeLayer != null) {
            activeLayer.runEffect();
        }
    }

    // Рисует очередь спрайтов; в отладке ещё их рамки и координаты игрока.
    private static void drawSprites() {
        // исходная область отсечения
        final int cx = graphics.getClipX(), cy = graphics.getClipY();
        final int cw = graphics.getClipWidth(), ch = graphics.getClipHeight();

        for (int i = 0; i < drawQueueSize; i++) {
            if (drawQueue[i] != null) {
                setClip(cx, cy, cw, ch);
                try { drawQueue[i].render(graphics); } catch (Exception e) { }
            }

            if (cheatShowRect) {
                drawQueue[i].updateHitBox(3);
                int hx = toScreenX(drawQueue[i].hitBox[0]);
                int hy = toScreenY(drawQueue[i].hitBox[1]);
                graphics.setColor(0xFFFFFF);
                fillRect(hx, hy - 10, 20, 10);
                graphics.setColor(0x000000);
                drawString(Integer.toString(drawQueue[i].uniqueId), hx, hy, 0x24);

                drawBox(drawQueue[i].hitBox, 0xFF);

                drawQueue[i].updateHitBox(0);
                drawBox(drawQueue[i].attackBox, 0xFF00);

                drawQueue[i].updateHitBox(1);
                drawBox(drawQueue[i].targetBox, 0xFF0000);

                drawQueue[i].updateHitBox(2);
                if (drawQueue[i].sweepBox[0] != drawQueue[i].sweepBox[2])
                    drawBox(drawQueue[i].sweepBox, 0xFFFFFF);

                graphics.setColor(0xFF0000);
                graphics.drawRect(drawQueue[i].screenX, drawQueue[i].screenY, 1, 1);
            }
        }

        if (cheatMapCoords) {
            graphics.setColor(0x000000);
            fillRect(0, 200, 120, 20);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("X:" + (player != null ? player.posX >> 8 : 0) +
                         ",Y:" + (player != null ? player.posY >> 8 : 0), 20, 215, 0x24);
        }
    }

    private static void drawBox(int[] box, int color) {
        graphics.setColor(color);
        int sx = toScreenX(box[0]);
        int sy = toScreenY(box[1]);
        int w = (box[2] - box[0]) >> 8;
        int h = (box[3] - box[1]) >> 8;
        graphics.drawRect(sx, sy, w, h);
    }

    private static void clearEntities() {
        for (int i = 0; i < actorCount; i++) {
            actors[i].reset();
            actors[i] = null;
        }
        actorCount = 0;
    }

    static void addEntity(GameSprite e) {
        if (actorCount < 800) {
            actors[actorCount] = e;
            actorCount++;
        }
    }

    private static void sortEntities(int test) {
        for (int i = 0; i < actorCount - 1; i++)
            for (int j = i; j < actorCount; j++) {
                if (actors[i].uniqueId > actors[j].uniqueId
                    || actors[i].uniqueId == -1) {
                    GameSprite tmp = actors[i];
                    actors[i] = actors[j];
                    actors[j] = tmp;
                }
            }
    }

    // код клавиши -> битовая маска действия
    private static int keyCodeToFlag(int kc) {
        if (kc < 0) kc = -kc;
        switch (kc) {
            case 1: return 1024;
            case 2: return 2048;
            case 3: return 4096;
            case 4: return 8192;
            case 5: return 16384;
            case 6: return 32768;
            case 7: return 65536;
            case Canvas.KEY_POUND: return 524288;
            case Canvas.KEY_STAR: return 262144;
            case Canvas.KEY_NUM0: return 1;
            case Canvas.KEY_NUM1: return 2;
            case Canvas.KEY_NUM2: return 4;
            case Canvas.KEY_NUM3: return 8;
            case Canvas.KEY_NUM4: return 16;
            case Canvas.KEY_NUM5: return 32;
            case Canvas.KEY_NUM6: return 64;
            case Canvas.KEY_NUM7: return 128;
            case Canvas.KEY_NUM8: return 256;
            case Canvas.KEY_NUM9: return 512;
            case 99: return 131072;
        }
        return 0;
    }

    protected final void keyPressed(int kc) {
        inputPressed |= keyCodeToFlag(kc);
        inputHeld |= inputPressed;
        keysNow |= inputPressed;
        frameFlags = keysNow;
    }

    protected final void keyReleased(int kc) {
        inputReleased |= keyCodeToFlag(kc);
        keysNow &= ~inputReleased;
    }

    public static boolean isActionHeld(int a) {
        return((inputHeld & a)!=0);
    }

    public static boolean isActionActive(int a){
        if((prevKeys & a)!=0 || (frameFlags & a)!=0) return true;
        return false;
    }

    public static void resetInput() {
        keysNow = 0;
        inputHeld = 0;
        prevKeys = 0;
        inputPressed = 0;
        inputReleased = 0;
        frameFlags = 0;
    }

    public static void clearInputFlags(int flags) {
        inputHeld &= ~flags;
        prevKeys &= ~flags;
        inputPressed &= ~flags;
    }

    public static void clearRect(int[] r) {
        r[0] = 0; r[1] = 0; r[2] = 0; r[3] = 0;
    }

    // мировая координата (с 8 дробными битами) -> экранная
    public static int toScreenX(int threadX) {
        return (threadX >> 8) - Button.getScrollX(0);
    }

    // то же по Y, со сдвигом на 30 пикселей вниз
    public static int toScreenY(int threadY) {
        return (threadY >> 8) - Button.getScrollY(0) + 30;
    }

    public static int clamp(int val, int lo, int hi) {
        return Math.min(Math.max(val, lo), hi);
    }

    private static boolean inRange(int x, int ta, int tb) {
        if (ta < tb) return x >= ta && x <= tb;
        return x >= tb && x <= ta;
    }

    // проверяет фиксированную область экрана; x1..y2 не используются
    public static boolean isInsideArea(int px, int py, int x1, int y1, int x2, int y2) {
        return inRange(px, 80, 176) && inRange(py, 0, 220);
    }

    public static boolean pointInRect(int px, int py, int[] r) {
        return inRange(px, r[0], r[2]) && inRange(py, r[1], r[3]);
    }

    // нулевой прямоугольник ни с чем не пересекается
    public static boolean rectsIntersect(int[] a, int[] b) {
        if (a == null || b == null) return false;
        if ((a[0] == 0 && a[2] == 0 && a[1] == 0 && a[3] == 0)) return false;
        if ((b[0] == 0 && b[2] == 0 && b[1] == 0 && b[3] == 0)) return false;
        return a[0] <= b[2] && a[2] >= b[0] && a[1] <= b[3] && a[3] >= b[1];
    }

    public static boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2,
                                int bx1, int by1, int bx2, int by2) {
        return ax1 <= bx2 && ax2 >= bx1 && ay1 <= by2 && ay2 >= by1;
    }

    // true, если inner целиком лежит внутри outer
    public static boolean rectContains(int[] inner, int[] outer) {
        return inner[0] >= outer[0] && inner[1] >= outer[1]
            && inner[2] <= outer[2] && inner[3] <= outer[3];
    }

    // приближённое расстояние без извлечения корня
    public static int distanceApprox(int ax, int ay, int bx, int by) {
        int dx = (bx - ax) >> 8;
        int dy = (by - ay) >> 8;
        if (dx == 0 && dy == 0) return 0;
        int ax1 = dx, ay1 = dy;
        if (ax1 < 0) ax1 = -ax1;
        if (ay1 < 0) ay1 = -ay1;
        int m = (ax1 > ay1) ? ay1 : ax1;
        return ax1 + ay1 - (m >> 1) - (m >> 2) + (m >> 3);
    }

    public static int distanceBetween(GameSprite a, GameSprite b) {
        return distanceApprox(a.posX, a.posY, b.posX, b.posY);
    }

    // тип клетки карты по таблице; за пределами карты — 69
    public static int getTileType(int col, int row) {
        if (col < 0 || col >= mapCells[0] - 1 || row < 0 || row >= mapCells[1] - 1) {
            return 69;
        }
        int ti = Button.getTileAt(0, col, row) & 0xFF;
        if (ti == 0xFF) return 0;
        switch (tileTypes[ti]) {
            case 16:  return 1;
            case 32:  return 2;
            case 48:  return 3;
            case 64:  return 68;
            case 80:  return 69;
            case 96:  return 70;
            case 112: return 71;
        }
        return 69;
    }

    // рисует тайлы типов 2 и 3 в видимом прямоугольнике
    public static void drawTiles(Graphics g, int left, int top, int right, int bottom) {
        int c0 = left / 15, r0 = top / 15;
        int c1 = right / 15, r1 = bottom / 15;
        if (c0 < 0) c0 = 0;
        if (c1 >= mapCells[0]) c1 = mapCells[0] - 1;
        if (r0 < 0) r0 = 0;
        if (r1 >= mapCells[1]) r1 = mapCells[1] - 1;

        for (int c = c0; c <= c1; c++)
            for (int r = r0; r <= r1; r++) {
                int tt = getTileType(c, r);
                if (tt != 2 && tt != 3) continue;
                int ti = Button.getTileAt(0, c, r);
                int fl = Button.getTileFlag(0, c, r);
                int sx = c * 15 - cameraHomeX;
                int sy = r * 15 - cameraHomeY + 30;
                if ((fl & 1) != 0) sx += 15;
                if ((fl & 2) != 0) sy += 15;
                layers[0].drawFrame(g, ti, sx, sy, fl);
            }
    }

    public static void resetTimer() {
        hasBoss = false;
        layoutPass = 0;
    }

    public static int getTimerValue() {
        return layoutPass >= 1 ? layoutPass : 1;
    }

    // границы камеры по размерам карты
    public static void resetCamera() {
        cameraBounds[0] = 0;
        cameraBounds[1] = 0;
        cameraBounds[2] = mapCells[2];
        cameraBounds[3] = mapCells[3];
    }
   public static int selectedOption;
   private static boolean selecting;
   public static boolean cheatGolden;
   private static int cheatMessageTimer;
   private static int animTicks;
   private static boolean isGridVisible;
   private static boolean blinkDone;
   private static int clearedStage;
   private static boolean effectActive;

   private static void toggleCheat(int option) {
      switch(option) {
        case 0:
            if (gameState == 14) {
               cheatFastMove = !cheatFastMove;
               cheatMessage = cheatNames[option];
               if (!cheatFastMove) {
                  cheatMessage = cheatMessage + " disable";
               }

               cheatMessageTimer = 30;
            }
            break;
        case 1:
            cheatShowRect = !cheatShowRect;
            cheatMessage = cheatNames[option];
            if (!cheatShowRect) {
               cheatMessage = cheatMessage + " disable";
            }

            cheatMessageTimer = 30;
            break;
        case 2:
            cheatShowPhy = !cheatShowPhy;
            cheatMessage = cheatNames[option];
            if (!cheatShowPhy) {
               cheatMessage = cheatMessage + " disable";
            }

            cheatMessageTimer = 30;
            break;
        case 3:
            cheatGolden = !cheatGolden;
            cheatMessage = cheatNames[option];
            if (!cheatGolden) {
               cheatMessage = cheatMessage + " disable";
            }

            cheatMessageTimer = 30;
            break;
        case 4:
            cheatFps = !cheatFps;
            cheatMessage = cheatNames[option];
            if (!cheatFps) {
               cheatMessage = cheatMessage + " disable";
            }

            cheatMessageTimer = 30;
            break;
        case 5:
            cheatShowMemory = !cheatShowMemory;
            cheatMessage = cheatNames[option];
            if (!cheatShowMemory) {
               cheatMessage = cheatMessage + " disable";
            }

            cheatMessageTimer = 30;
            break;
        case 6:
            cheatMapCoords = !cheatMapCoords;
            cheatMessage = cheatNames[option];
            if (!cheatMapCoords) {
               cheatMessage = cheatMessage + " disable";
            }

            cheatMessageTimer = 30;
            break;
        case 7:
            cheatUnlockLevel = !cheatUnlockLevel;
            initUnlocked();
            cheatMessage = cheatNames[option];
            if (!cheatUnlockLevel) {
               cheatMessage = cheatMessage + " disable";
            }

            cheatMessageTimer = 30;
            break;
        case 8:
            if (player != null) {
               player.level++;
               if (player.level >= Player2.maxHealthTable.length) {
                  player.level = Player2.maxHealthTable.length - 1;
               }

               cheatMessage = "Levle=" + Integer.toString(player.level);
            }
            break;
        case 9:
            if (gameState == 14) {
               setState(17);
            }
      }

   }

   // Splits the packed frame script into one byte array per frame, each followed by its header size.
   private static void loadFrameData(byte[] data, boolean collision) {
      int pos = 0;
      pos++;
      short groupCount = data[0];
      if (collision) {
         scriptData = new byte[groupCount][][];
         scriptIds = new short[groupCount];
      } else {
         sequenceData = new byte[groupCount][][];
         sequenceIds = new short[groupCount];
      }

      for(int group = 0; group < groupCount; ++group) {
         if (collision) {
            scriptIds[group] = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
         } else {
            sequenceIds[group] = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
         }

         pos += 2;
         byte frameTotal = data[pos++];
         pos += 2;
         if (collision) {
            scriptData[group] = new byte[frameTotal][];
         } else {
            sequenceData[group] = new byte[frameTotal][];
         }

         int[] headerSizes = new int[frameTotal];

         for(int frame = 0; frame < frameTotal; ++frame) {
            int frameStartPos = pos;
            byte frameType = data[pos++];
            pos++;
            switch(frameType) {
            case 2:
               pos += 2;
               break;
            case 3:
               pos += 2;
               break;
            default:
               break;
            }

            short stepCount = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;
            int stepsStart = pos;

            for(int step = 0; step < stepCount; ++step) {
               pos += 2;
               byte opCount = data[pos++];

               for(int op = 0; op < opCount; ++op) {
                  int opcode;
                  // opcodes from 100 up take their argument size from the code table
                  if ((opcode = data[pos++] & 255) >= 100) {
                     pos += lookupCode(opcode);
                  } else {
                     switch(opcode) {
                     case 11:
                     case 12:
                     case 21:
                     case 31:
                     case 41:
                        pos += 2;
                        pos += 2;
                        break;
                     case 22:
                     case 32:
                     case 42:
                        pos += 2;
                        break;
                     case 23:
                     case 24:
                     case 25:
                     case 43:
                     case 44:
                        pos += 4;
                        break;
                     case 26:
                        ++pos;
                        break;
                     case 34:
                     case 35:
                     case 36:
                        pos += ((opcode - 34) % 3 + 1 << 1) + 2;
                        break;
                     case 37:
                     case 38:
                     case 39:
                        pos += (opcode - 34) % 3 + 1 << 1;
                        break;
                     default:
                        break;
                     }
                  }
               }
            }

            int frameLength = pos - frameStartPos;
            if (collision) {
               scriptData[group][frame] = new byte[frameLength + 2];
               headerSizes[frame] = stepsStart - frameStartPos;
               System.arraycopy(data, frameStartPos, scriptData[group][frame], 0, frameLength);
               scriptData[group][frame][frameLength] = (byte)headerSizes[frame];
               scriptData[group][frame][frameLength + 1] = (byte)(headerSizes[frame] >> 8);
            } else {
               sequenceData[group][frame] = new byte[frameLength + 2];
               headerSizes[frame] = stepsStart - frameStartPos;
               System.arraycopy(data, frameStartPos, sequenceData[group][frame], 0, frameLength);
               sequenceData[group][frame][frameLength] = (byte)headerSizes[frame];
               sequenceData[group][frame][frameLength + 1] = (byte)(headerSizes[frame] >> 8);
            }
         }
      }

   }

   static int lookupCode(int code) {
      return codeTable[code - 100];
   }

   static int showSpeechBubble(byte[] data, int pos, boolean skip) {
      short actorId = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
      pos += 2;
      boolean flag = (data[pos] & 255) == 1;
      pos++;
      short first = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
      pos += 2;
      short second = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
      pos += 2;
      short third = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
      pos += 2;
      GameSprite sprite;
      if ((sprite = findActorById(actorId)) == null) {
         if (dialog != null) {
            dialog.reset();
            dialog = null;
         }

         if (skip) {
            return pos;
         }

         dialog = new SpeechBubble();
         dialog.start(null, fonts[1], flag, first, second, third);
      } else {
         if (sprite.overlay != null) {
            sprite.overlay.reset();
            sprite.overlay = null;
         }

         sprite.overlay = new SpeechBubble();
         sprite.overlay.start(sprite, fonts[1], flag, first, second, third);
      }

      return pos;
   }

   static int showSimpleBubble(byte[] data, int pos, boolean skip) {
      boolean flag = (data[pos] & 255) == 1;
      pos++;
      short first = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
      pos += 2;
      short second = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
      pos += 2;
      if (dialog != null) {
         dialog.reset();
         dialog = null;
      }

      if (skip) {
         return pos;
      } else {
         dialog = new SpeechBubble();
         dialog.startWithFlag(null, fonts[1], flag, first, first, second, true);
         return pos;
      }
   }

   public static void applyCommand(GameSprite sprite, int command, int value) {
      switch(command) {
      case 0:
         if (value < 0) {
            break;
         }

         sprite.zOrder = value;
         break;
      case 1:
         switch(value) {
         case 0:
            if (sprite.hasFlag(65536)) {
               sprite.clearFlags(65536);
               break;
            }

            sprite.addFlags(65536);
            break;
         case 1:
            if (sprite.hasFlag(32)) {
               sprite.activate();
            } else {
               sprite.deactivate();
            }

            if (sprite.hasFlag(16)) {
               sprite.clearFlags(16);
               break;
            }

            sprite.addFlags(16);
            break;
         case 2:
            if ((sprite.flags & 32) != 0) {
               sprite.activate();
            } else {
               sprite.deactivate();
            }
            break;
         case 3:
            sprite.clearFlags(32);
            sprite.clearFlags(16);
            sprite.addFlags(8);
            sprite.addFlags(4);
            break;
         case 4:
            sprite.deactivate();
            break;
         case 5:
            sprite.activate();
            break;
         case 6:
            if (!sprite.hasFlag(16384)) {
               sprite.addFlags(16384);
               break;
            }
         case 15:
            sprite.clearFlags(16384);
            break;
         case 7:
            sprite.addFlags(64);
            break;
         case 8:
            sprite.clearFlags(64);
            break;
         case 9:
            sprite.paletteIndex = 1;
            break;
         case 10:
            ((Player2)sprite).shielded = false;
            sprite.paletteIndex = 0;
            sprite.paletteIndex = sprite.params[1];
            break;
         case 11:
            ((Player2)sprite).rank = 100;
            sprite.paletteIndex = 1;
            ((Player2)sprite).shielded = true;
            break;
         case 12:
            sprite.addFlags(65536);
            break;
         case 13:
            sprite.clearFlags(65536);
            break;
         case 14:
            sprite.addFlags(16384);
         }
         break;
      case 2:
         sprite.remove();
      }

   }

   public static boolean answeredYes() {
      return questionAnswer == 1;
   }

   public static void askQuestion(int stage, int step) {
      setState(16);
      listCursor = 0;
      startMessage(205, 1, true);
   }

   private void updateResults(int phase) {
      if (phase == 0) {
         player.shielded = false;
         transitionDirection = 1;
         transitionProgress = 0L;
         clearedStage = currentStage;
         if (!recordsLoaded && !gameOver) {
            loadingType = 2;
            if (++stageLevel >= branchTable[currentStage].length) {
               ++currentStage;
               stageLevel = 0;
            }

            if (maxStage == currentStage) {
               bestStep = Math.max(bestStep, stageLevel);
            }

            if (maxStage < currentStage) {
               maxStage = currentStage;
               bestStep = stageLevel;
               maxStage = Math.min(maxStage, 5);
            }

            currentLevel = branchTable[currentStage <= 5 ? currentStage : 0][stageLevel];
            player.health = player.getMaxHealth();
            player.energy = player.getMaxEnergy();
            if (currentStage >= chapterUnlocked.length) {
               nextState = 15;
               currentStage = 0;
               stageLevel = 0;
               gameFinished = true;
               if (difficulty == 2) {
                  finishedOnHard = true;
               }

               creditsFromMenu = false;
               isWaiting = false;
               maxStage = 0;
               bestStep = 0;
               cacheReady = true;
            } else {
               nextState = 20;
            }

            saveGame(true);
            recordsLoaded = true;
         }

         if (gameOver || !gameFinished || clearedStage < chapterUnlocked.length - 1) {
            if (gameOver) {
               setSoftKeys(2, -1, false);
            } else {
               setSoftKeys(0, 2, false);
            }
         } else {
            setSoftKeys(-1, 0, false);
         }

         playCue(9, false);
         dialogVisible = false;
      }

      if (phase == 1) {
         if (!gameOver && isActionActive(32768)) {
            playCue(20, false);
            resetInput();
            isGridVisible = false;
            blinkDone = false;
            if (gameOver) {
               gameOver = false;
               player.health = player.getMaxHealth();
               player.energy = player.getMaxEnergy();
               loadingType = 2;
               nextState = 6;
            }

            setState(4);
            idleTicks = (hitCount = (deathCount = (bonusCount = 0)));
            recordsLoaded = false;
            itemsUsed = 0;
            elapsedSeconds = 0L;
            damageTaken = 0;
            elapsedMillis = 0L;
            fadeLevel = 0;
            saveGame(true);
         } else if (gameOver && isActionActive(65536)) {
            messageAnswered = true;
            dialogId = 100;
            menuChoice = 1;
         } else if (isActionActive(65536) && (gameOver || !gameFinished || clearedStage < chapterUnlocked.length - 1)) {
            playCue(11, false);
            dialogVisible = true;
            transitionPhase = 0;
            startMessage(100, 0, false);
         }

         if (messageAnswered) {
            messageAnswered = false;
            transitionProgress = 0L;
            transitionDirection = 1;
            if (dialogId == 100) {
               if (menuChoice == 1) {
                  player.health = player.getMaxHealth();
                  player.energy = player.getMaxEnergy();
                  loadingType = 2;
                  nextState = 6;
                  setState(4);
                  idleTicks = (hitCount = (deathCount = (bonusCount = 0)));
                  recordsLoaded = false;
                  itemsUsed = 0;
                  elapsedSeconds = 0L;
                  damageTaken = 0;
                  elapsedMillis = 0L;
                  fadeLevel = 0;
                  saveGame(true);
               }
            }
         }

         stepTransition(false);
      }

      if (phase == 2 && !stateChangePending) {
         graphics.setColor(0);
         setClip(0, 0, 176, 220);
         graphics.setColor(0);
         fillRect(0, 0, 176, 220);
         int panelHeight = 152;
         int marginX = screenWidth - 166;
         int marginY = screenHeight - 152;
         graphics.setColor(0);
         fillRect(0, 0, 176, 220);
         graphics.setColor(1711276032);
         fillRect(graphics, 0, 0, 176, 220);
         int rows = labelIds.length;
         int textX = (marginX >> 1) + 15;
         int textY = (marginY >> 1) + 46;
         ++animTicks;
         setClip(marginX >> 1, marginY >> 1, 167, 220);
         resultValues[0] = formatNumber(itemsUsed, 0);
         resultValues[1] = formatNumber(bonusCount, 0);
         resultValues[2] = formatNumber(deathCount, 0);
         int score = 5000 - 1000 * itemsUsed + bonusCount * 1000 - deathCount * 5000 + (10000 - damageTaken);
         if (score < 0) {
            score = 0;
         }

         resultValues[3] = formatNumber(damageTaken, 0);
         bestScores[currentStage] = score;
         elapsedSeconds = elapsedMillis / 1000L;
         int hours = (int)(elapsedSeconds / 3600L);
         int minutes = (int)(elapsedSeconds - hours * 3600) / 60;
         int seconds = (int)(elapsedSeconds - hours * 3600 - minutes * 60);
         resultValues[5] = hours + ":" + (minutes < 10 ? "0" + minutes : minutes + "") + ":" + (seconds < 10 ? "0" + seconds : "" + seconds);
         // the total adds a time bonus for every second under 150
         int total = (int)(score + (150L - elapsedSeconds) * 100L);
         resultValues[4] = formatNumber(total, 0);
         if (total >= 15000) {
            resultValues[6] = getText(450);
         } else if (total >= 11500) {
            resultValues[6] = getText(449);
         } else {
            resultValues[6] = getText(448);
         }

         for(int row = 0; row < rows; ++row) {
            if (row == 4) {
               textY += panelHeight / (rows << 1);
            } else {
               int savedColor = fonts[1].getStyle();
               int savedColor2 = fonts[1].getStyle();
               fonts[1].setStyle(5);
               fonts[1].setStyle(5);
               int clipX = graphics.getClipX();
               int clipY = graphics.getClipY();
               int clipWidth = graphics.getClipWidth();
               int clipHeight = graphics.getClipHeight();
               setClip(0, 0, 176, 220);
               BitmapFont titleFont = fonts[1];
               String title = getText(203);
               int titleColor = titleFont.getStyle();
               titleFont.setStyle(0);
               titleFont.drawString(graphics, title, 88, 15, 17);
               titleFont.setStyle(titleColor);
               setClip(clipX, clipY, clipWidth, clipHeight);
               String label = getText(labelIds[row]);
               if (row < rows - 1) {
                  if (row == rows - 1) {
                     fonts[1].setStyle(0);
                  }

                  fonts[1].drawString(graphics, label.toUpperCase(), textX, textY + (row == rows - 1 ? 24 : 0), 20);
                  fonts[1].drawString(graphics, resultValues[row], 156, textY + (row == rows - 1 ? 24 : 0), 24);
               } else {
                  fonts[1].drawString(graphics, getText(labelIds[row]).toUpperCase() + "  " + resultValues[row], 88, textY + (row == rows - 1 ? 24 : 0), 17);
               }

               setClip(0, 0, 176, 220);
               if ((System.currentTimeMillis() & 512L) != 0L && row == rows - 1 && idleTicks++ > rows * 10) {
                  blinkDone = true;
               }

               setClip(clipX, clipY, clipWidth, clipHeight);
               fonts[1].setStyle(savedColor);
               fonts[1].setStyle(savedColor2);
               textY += panelHeight / (rows << 1);
            }
         }

         setClip(0, 0, 176, 220);
      }

   }

   private static void endCutScene() {
      if (cutScene != null) {
         while(!cutScene.isComplete()) {
            cutScene.advance();
         }
      }

      sceneKind = 0;
      cutScene = null;
      inCutScene = false;
      activeSlot = -1;
   }
	private static int branchKind;
	private static int chosenFlag;
	private static String headerText;
	private static Button primaryButton;
	private static Button secondaryButton;
	private static boolean isTutorialSkipped;
	private static long frameState;
	public static int difficulty2;
	static int menuPage;
	private static int menuTotalPages;
	static int menuOffset;
	public static int animFrame;
	private static int[][] savedListeners;
	private static byte[] savedLevelFlags;
	private static String[] savedLabels;
	private static int savedClipX;
	private static int savedClipWidth;

	private static void updateCutScene(int step) {
        if (step == 0) {
            frameCounter3 = 0;
            transitionDirection = 1;
            frameState = 0;
            Button.setOrigin(0, 0, 0);
            if (sceneKind == 1) {
                if (cutScene == null) {
                    inCutScene = true;

                    int index;

                    if ((index = Effect2.findSlot(outroScenes[GameCanvas.currentLevel])) == -1 || branchKind == 1) {
                        branchKind = 0;
                        GameCanvas.setState(17);
                        endCutScene();
                    } else {
                        GameCanvas.cutScene = new Effect2();
                        GameCanvas.cutScene.start(index, null);
                        GameCanvas.cutScene.play();
                    }
                    if (isLevel17())
                        backdrops[4].setStyle(1);
                    else
                        backdrops[4].setStyle(0);
                }
            } else if (cutScene == null) {
                inCutScene = true;

                int index;
                
                 index = Effect2.findSlot(introScenes[GameCanvas.currentLevel]);
                
                savedState = null;
                
                if (index == -1 || branchKind == 1 || chosenFlag == 1) {
                    branchKind = 0;
                    chosenFlag = 0;
                    GameCanvas.setState(14);
                    endCutScene();
                } else {
                    GameCanvas.cutScene = new Effect2();
                    GameCanvas.cutScene.start(index, null);
                    GameCanvas.cutScene.play();
                }
                if (isLevel17())
                    backdrops[4].setStyle(1);
                else {
                    backdrops[4].setStyle(0);
                }
            }

            GameCanvas.setSoftKeys(-3, -2, false);
            layoutDirty = true;
        }
        if (step == 1) {            
            if (GameCanvas.cutScene == null) return;
            if (!isChannelPlaying(0) && layoutDirty) {
                layoutDirty = false;                
				if (currentLevel == 17 || currentLevel == 3) {
					playCue(3, false);
				} else {
					GameCanvas.playCue(levelMusic[GameCanvas.currentLevel], false);
				}
            }

            if (isActionActive(16416)) {
                if (++animFrame <= pageCount) {
				} else {
					animFrame = 0;
					pageCount = 0;
					GameCanvas.menuOffset = 1;
				}
                frameCounter3 = 0;
            }
            if (isActionActive(65536)) {
                // skip to the end of the current screen
                while (!GameCanvas.cutScene.isComplete()) {
					GameCanvas.cutScene.advance();
				}
			}
			if (isActionActive(32768) || (justResumed && !isTutorialSkipped)) {
				isTutorialSkipped = true;

				if (!justResumed) {
					GameCanvas.playCue(20, false);
				}

				GameCanvas.setState(11);
			}
			if (GameCanvas.menuTotalPages >= GameCanvas.activeSlot) {
				GameCanvas.cutScene.advance();
			}

			if (GameCanvas.menuOffset == 1) {
				GameCanvas.menuTotalPages++;
			} else {
				GameCanvas.menuTotalPages = 0;
			}

			GameCanvas.updateFrame();

			if (GameCanvas.cutScene.isComplete()) {
				if (sceneKind == 1)
					GameCanvas.setState(17);
				else {
					int i;

					if ((i = GameCanvas.findCutSceneLevel(currentLevel)) != -1) {
						if (nextLevels[i] == -1) {
							GameCanvas.setState(17);
						} else {
							GameCanvas.currentLevel = nextLevels[i];
							GameCanvas.loadingType = 2;
							GameCanvas.nextState = 20;
							GameCanvas.setState(4);
							GameCanvas.saveGame(true);
						}
					} else {
						GameCanvas.setState(14);
					}
				}
				resetInput();
				endCutScene();
			}

			GameCanvas.frameCounter3 += GameCanvas.frameDelta;
		}
        if (step == 2) {
            graphics.setColor(0);
            fillRect(0, 0, screenWidth, screenHeight);
            if (cutScene == null) return;
            backdrops[4].drawFrame(graphics, 1, 0, screenWidth >> 1, screenHeight >> 1, 0);

						GameCanvas.setClip(24, 22, 128, 117);
						GameCanvas.drawSprites();
						GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (menuFocus == -1) {
                lastMessage = "";
            } else {
								lastMessage = getText(GameCanvas.menuFocus);
            }
            displayText = lastMessage;
            if (frameCounter3 > 8000) {
                if (++animFrame <= pageCount) {
				} else {
					animFrame = 0;
					GameCanvas.menuOffset = 1;
				}
                frameCounter3 = 0;
            }
						if (fonts[1] != null) {
							fonts[1].setStyle(1);
							short[] widthFig = fonts[1].wrap(getText(infoIndex), 127, 220);
							fonts[1].drawWrapped(GameCanvas.graphics, getText(infoIndex),
							widthFig, GameCanvas.screenWidth >> 1, 40, 0, -1, 3);
							fonts[1].setStyle(0);
						}
						if (fonts[1] != null)
						{
							fonts[1].setStyle(1);
							short[] widthRange = fonts[1].wrap(GameCanvas.displayText, 127, 220);
							GameCanvas.pageCount = (widthRange[0] - 1) / GameCanvas.messageDuration;

							if (GameCanvas.menuOffset == 1) {
								GameCanvas.animFrame = GameCanvas.pageCount;
							}
								fonts[1].setLineSpacing(0);
								if (widthRange[0] > GameCanvas.messageDuration) {
									fonts[1].drawWrapped(GameCanvas.graphics, GameCanvas.displayText, widthRange, 24, 140, GameCanvas.animFrame * GameCanvas.messageDuration, GameCanvas.messageDuration, 20);
								} else {
									fonts[1].drawWrapped(GameCanvas.graphics, GameCanvas.displayText, widthRange, 24, 140, 0, -1, 20);
								}
						}
					}
					if (step == 4) {
						GameCanvas.isTutorialSkipped = false;
					}
					if (step == 5) {
						GameCanvas.isTutorialSkipped = true;
					}
		}

		private static void clearLevelFlags() {
			int i;

			for (i = 0; i < levelFlags.length; i++) {
				levelFlags[i] = 0;
			}
		}

		// Flags are stored as rows of 200 entries per level
		public static void setLevelFlag(int x, int y, int value) {
			levelFlags[(x * 200 + y)] = (byte)(value > 0 ? 1 : 0);
		}

		public static boolean isLevelFlagClear(int col, int row) {
			if (levelFlags[(col * 200 + row)] == 1) {
				return false;
			}
			return true;
		}

		public static boolean isOpenAtState(int row) {
			return isLevelFlagClear(currentLevel, row);
		}

		private static void clearSlots() {
			int i;

			if (highlightBuffer == null) {
				return;
			}
			for (i = 0; i < 50; i++) {
				highlightBuffer[i] = -1;
			}
		}

		public static boolean containsSlot(int slot) {
			int i;
			highlightIndex = -1;

			if (highlightBuffer == null) {
				return false;
			}

			for (i = 0; i < 50; i++) {
				if (highlightBuffer[i] == slot) {
					highlightIndex = slot;
					return true;
				}
			}

			return false;
		}

		static void addListener(Story listener) {
			if (dialogueIndex < 30) {
				dialogues[dialogueIndex] = listener;
				dialogueIndex++;
			}
		}

		static Story createListener(int type, int id) {
			Story listener;

			int[] params = new int[2];
			params[0] = type;
			params[1] = id;
			listener = Story.create(0, params);

			
			return listener;
		}

		static void createStateListener(int[] params) {
			if (params == null) {
				return;
			}

			Story.create(1, params);
		}

		private static void resetCounters2() {		
			menuMode = 0;
			menuAlpha = 0;
			isLoadingScreen = true;
		}

		public static void setModeOne() {
			menuMode = 1;
			menuAlpha = 0;
		}

		public static void setModeTwo() {
			menuMode = 2;
			menuAlpha = 255;
		}

		private static String wrapText(BitmapFont font, String text, boolean scroll, int maxWidth) {
			font.measureText(text);

			if (scroll) {
				if (BitmapFont.getTextWidth() > 113) {
					menuScrollX += 2;
					if (menuScrollX > BitmapFont.getTextWidth()) {
						menuScrollX = -113;
					}
				} else {
					menuScrollX = 0;
				}
			} else if (BitmapFont.getTextWidth() > 113) {
				int index;
				int end;

				index = end = text.indexOf(32);

				if (index < 0) {
					end = 10;
				}

				for (; index != -1 && index < 10; index = text.indexOf(32, index + 1)) {
					end = index;
				}

				text = new StringBuffer().append(text.substring(0, end)).append("...").toString();
			}
			return text;
		}

  private static void drawMessages(Graphics graphics) {
		int start = 0;
		int end = 3;
  
		if (!fullMenu) {
			start = 3;
			end = 6;
		}
  
		for (int row = start; row < end; row++) {
			if (labels[row] != null) {
				isLoadingScreen = true;
				setClip(0, 0, 176, 220);
				GameCanvas.graphics.setColor(0);
				fillRect(0, 205, 176, 15);
  
				if (frameDelay > 0) {
					frameDelay--;
					if (frameDelay == 0) {
						labels[row] = null;
						return;
					}
  
					// blink the message while it counts down
					if (frameDelay % 6 < 3) {
						return;
					}
				} else if (labels[row] == null) {
					return;
				}
				fonts[1].setStyle(0);
				String message = labels[row];
				short[] widthRange = fonts[1].wrap(message, 110, 0);
				fonts[1].measureText(message);
				fonts[1].drawWrapped(graphics, message, widthRange, 88, 217, 0, 100, 33);
				isLoadingScreen = false;
			}
		}
  }

	public static void clearMessages(int which) {
		int i;
		int end;

		end = which == 1 ? 6 : 3;
		i = which == 1 ? 3 : 0;

		for (; i < end; i++) {
			if (labels[i] != null) {
				labels[i] = null;
			}
		}
	}

	private static void drawStatusBars(Graphics graphics) {
		int[] bounds;
		int clipWidth;
		int barWidth;
		forceRedraw = false;
		if (!statusBarsDirty) {
			return;
		}

		bounds = new int[4];
		clipWidth = 176;
		if (hasChanges || menuMode != 0) {
			if (!isCreditsVisible) {
				GameCanvas.iconUnitId = -1;
			}
			isCreditsVisible = false;
		} else {
			clipWidth = 88;
		}
		setClip(0, 0, clipWidth, 220);

		fonts[4].drawFrame(graphics, 0, 88, 0, 0);
		fonts[4].drawFrame(graphics, 1, 0, 0, 0);
		fonts[4].getFrameBounds(bounds, 2, 0, 0, 0);
		fonts[1].setStyle(3);
		fonts[1].drawString(graphics, "HM", bounds[0] - 2, bounds[1] + 1, 10);
		if (player.health > 0) {
			barWidth = (bounds[2] - bounds[0]) * player.health / player.getMaxHealth();

			setClip(bounds[0], bounds[1], Math.max(1, barWidth), bounds[3] - bounds[1]);

			fonts[4].drawFrame(graphics, 2, 0, 0, 0);
			setClip(0, 0, clipWidth, 220);
		}
		fonts[4].getFrameBounds(bounds, 3, 0, 0, 0);
		fonts[1].setStyle(8);
		fonts[1].drawString(graphics, "MP", bounds[0] - 2, bounds[1] + 1, 10);
		
		barWidth = (bounds[2] - bounds[0]) * player.energy / player.getMaxEnergy();
		setClip(bounds[0], bounds[1], barWidth, bounds[3] - bounds[1]);

		fonts[4].drawFrame(graphics, 3, 0, 0, 0);
		setClip(0, 0, clipWidth, 220);

		statusBarsDirty = false;
		forceRedraw = true;
		
		if (!hasChanges) {
			forceRedraw = false;
		}
		hasChanges = false;
		setClip(0, 0, 176, 220);
	}

	public static void drawLabel(Graphics graphics, String text, int unusedA, int x, int y, int unusedB) {
		fonts[1].setStyle(0);
		fonts[1].drawString(graphics, text, x, y, 0);
	}

	public static final boolean isBusy() {
		if (dirtyFlag || isInvincible) {
			return true;
		}
		return false;
	}

	static void setPendingPosition(int x, int y) {
		lastHoverX = x;
		lastHoverY = y;
		hoverActive = true;
	}

	static boolean isLevel3() {
		if (currentLevel == 3) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isLevel17() {
		if (currentLevel == 17) {
			return true;
		} else {
			return false;
		}
	}

	static void drawPopup(int arg1, int arg2, int textId, int arg4, boolean flag, int arg6) {
		int cx = screenWidth >> 1;

		dialogWidth -= 20;
		if (dialogWidth <= 117) {
			dialogWidth = 117;
		}
		int prevStyle = fonts[1].getStyle();
		fonts[1].setStyle(0);

		short[] widthRange = fonts[1].wrap(getText(textId), 160, 0);
		fonts[1].measureText(getText(textId));
		int boxW = BitmapFont.getTextWidth();
		int boxH = (widthRange[0]) * fonts[1].getLineHeight() + (Player2.lockFrames > 0 ? 8 : 0);
		boxW += 3 << 1;
		boxH += 2 << 1;
		
		// translucent backdrop with a white line above and below
		graphics.setColor(0x66000000);
		fillRect(graphics, cx - boxW / 2, 117 - boxH / 2, boxW, boxH);

		graphics.setColor(0xffffffff);
		fillRect(graphics, cx - boxW / 2, 117 - boxH / 2 - 1, boxW, 1);
		fillRect(graphics, cx - boxW / 2, 117 + boxH / 2 - 1, boxW, 1);

		fonts[1].drawWrapped(graphics, getText(textId), widthRange, cx, 117 + (Player2.lockFrames > 0 ? 2 : 0), 0, 100, 3);
		fonts[1].setStyle(prevStyle);

		if (Player2.lockFrames > 0 && confirmButton != null) {
			confirmButton.setPosition(cx, 117 - boxH / 2 + 8 - 4);
			confirmButton.update(frameDelta);
			confirmButton.draw();
		}
	}

	static void resetMenuPosition() {
		dialogWidth = screenHeight;
	}

	public static void saveState() {
		int i;

		for (i = 0; i < actorCount; i++) {
			if (actors[i].ensureSaveBuffer()) {
				actors[i].saveState();
			}
		}
		if (savedState == null) {
			savedState = new int[318];
		}
		tickCount = 255;

		savedState[0] = cameraHomeX;
		savedState[1] = cameraHomeY;
		
		savedState[2] = cameraTargetX;
		savedState[3] = cameraTargetY;

		savedState[4] = cameraLimits[0];
		savedState[5] = cameraLimits[1];
		savedState[6] = cameraLimits[2];
		savedState[7] = cameraLimits[3];

		savedState[8] = player.energy;
		savedState[9] = player.health;
		
		savedState[10] = player.experience;
		
		savedState[11] = player.attack;
		
		savedState[12] = player.defense;

		savedState[14] = player.shielded ? 1 : 0;
		savedState[15] = player.money;
		savedState[16] = cameraMode;

		for (i = 0; i < Player2.statusBytes.length; i++) {
			savedState[i + 17] = Player2.statusBytes[i];
		}
		if (savedListeners == null) {
			savedListeners = new int[30][3];
    }

		// each saved listener: type, id, scene start, then its params
		for (i = 0; i < 30; i++) {
			if (dialogues[i] != null && dialogues[i].data[0] != 0) {
				int n = dialogues[i].script.params.length;
				int sz = 2 + 1 + n;
				savedListeners[i] = new int[sz];
				savedListeners[i][0] = dialogues[i].data[0];
				savedListeners[i][1] = dialogues[i].data[1];
				savedListeners[i][2] = dialogues[i].script.sceneStart;

				for (int j = 0; j < n; j++) {
					savedListeners[i][2 + 1 + j] = dialogues[i].script.params[j];
				}
			} else {
				savedListeners[i] = new int[1];
				savedListeners[i][0] = 0;
			}
		}
		if (savedLevelFlags == null) {
			savedLevelFlags = new byte[levelFlags.length];
		}
		System.arraycopy(levelFlags, 0, savedLevelFlags, 0, levelFlags.length);

		if (savedLabels == null) {
			savedLabels = new String[6];
		}

		for (i = 0; i < 6; i++) {
			savedLabels[i] = labels[i];
		}

		for (i = 0; i < 200 && waypoints[i] != null; i++) {
			savedWaypoints[i] = null;
			savedWaypoints[i] = new Position();
			savedWaypoints[i].x = waypoints[i].x;
			savedWaypoints[i].y = waypoints[i].y;
			savedWaypoints[i].vx = waypoints[i].vx;
			savedWaypoints[i].vy = waypoints[i].vy;
			savedWaypoints[i].frame = waypoints[i].frame;
			savedWaypoints[i].layer = waypoints[i].layer;
		}
	}

	private static void restoreState() {
		int i;

		for (i = 0; i < actorCount; i++) {
			if (actors[i].ensureSaveBuffer()) {
				actors[i].restoreState();
			}
		}

		for (i = 0; i < actorCount; i++) {
			if (actors[i] != null) {
				actors[i].removeShadow();
			}
		}
		if (savedState != null) {
			cameraHomeX = savedState[0];
			cameraHomeY = savedState[1];

			cameraTargetX = savedState[2];
			cameraTargetY = savedState[3];

			player.energy = savedState[8];
			player.health = savedState[9];
			player.experience = savedState[10];
			player.attack = savedState[11];
			player.defense = savedState[12];
			player.shielded = savedState[14] == 1;
			player.money = savedState[15];

			if (player.shielded) {
				player.rank = 100;
			} else {
				player.rank = 0;
			}
			cameraLimits[0] = savedState[4];
			cameraLimits[1] = savedState[5];
			cameraLimits[2] = savedState[6];
			cameraLimits[3] = savedState[7];

			cameraMode = savedState[16];

			if (cameraMode == 0) {
				introTimer = 5;
			}
			player.updateMode = 1;
		}

		dialogueIndex = 0;

		for (i = 0; i < 30; i++) {
			if (savedListeners[i][0] != 0) {
				Story listener = createListener(savedListeners[i][0], savedListeners[i][1]);

				listener.script.sceneStart = ((short)savedListeners[i][2]);

				int n = listener.script.params.length;

				for (int j = 0; j < n; j++) {
					listener.script.params[j] = savedListeners[i][2 + 1 + j];
				}
				actionTable[listener.script.kind] = listener.script;
			}
		}
		System.arraycopy(savedLevelFlags, 0, levelFlags, 0, levelFlags.length);

		for (i = 0; i < 6; i++) {
			labels[i] = savedLabels[i];
		}

		player.stop();

		player.setAction(1);
		player.updateScreenPos();

		for (i = 0; i < 200 && savedWaypoints[i] != null; i++) {
			waypoints[i] = null;
			waypoints[i] = new Position();
			waypoints[i].x = savedWaypoints[i].x;
			waypoints[i].y = savedWaypoints[i].y;
			waypoints[i].vx = savedWaypoints[i].vx;
			waypoints[i].vy = savedWaypoints[i].vy;
			waypoints[i].frame = savedWaypoints[i].frame;
			waypoints[i].layer = savedWaypoints[i].layer;
		}
	}

	private static void clearSavedState() {
		savedState = null;
		clearCachedData();
	}

	private static void clearCachedData() {
		savedListeners = null;
		savedLevelFlags = null;
		savedLabels = null;
	}

	private static void drawRosterSlots(int selected) {
		int i;

		int spanA = fonts[4].getRowHeight(optionFrame);
		int spanB = fonts[4].getRowHeight(optionFrame);

		int cy = spanB + 30 + 11;

		for (i = 0; i < 2; i++) {
			fonts[4].drawFrame(graphics, selected == i ? selectedOptionFrame : optionFrame, 88 - spanA, cy, 1);
			cy += spanB + 4;
		}
	}

	private static void drawItemSlots(int selected) {
		int i;

		int spanA = fonts[4].getRowHeight(optionFrame);
		int spanB = fonts[4].getRowHeight(optionFrame);

		int cy = spanB + 30 + 11;

		for (i = 0; i < itemSlotCount; i++) {
			fonts[4].drawFrame(graphics, selected == i ? selectedOptionFrame : optionFrame, 88 - spanA, cy, 1);
			cy += spanB + 4;
		}
	}

	private static int getOptionX(int selected) {
		if (selected == -1) {
			return 88;
		}
		return 88 - fonts[4].getRowHeight(optionFrame);
	}

	private static int getOptionRowY(int selected) {
		if (selected == -1) {
			return 30;
		} else {
			int spanB = fonts[4].getRowHeight(optionFrame);

			return spanB + 30 + 11 + (spanB + 4) * selected;
		}
	}

	private static void prepareFrames(BitmapFont font, int group, int id) {
		int n = spriteData[group][id].length;
		int i = 0;

		for (; i < n / 3; i++) {
			font.prepareFrame(spriteData[group][id][1 + i * 3], spriteData[group][id][2 + i * 3], spriteData[group][id][3 + i * 3], -1);
		}
	}

	private static int findIndex(int group, int key) {
		int n = spriteData[group].length;

		for (int i = 0; i < n; i++) {
			if (spriteData[group][i][0] == key) {
				return i;
			}
		}
		return -1;
	}

	private static int findCutSceneLevel(int value) {
		for (int i = 0; i < cutSceneLevels.length; i++) {
			if (cutSceneLevels[i] == value) {
				return i;
			}
		}
		return -1;
	}

	private static void saveClipBounds() {
		savedClipX = graphics.getClipX();
		savedClipY = graphics.getClipY();
		savedClipWidth = graphics.getClipWidth();
		savedClipHeight = graphics.getClipHeight();
	}

	private static void restoreClipBounds() {
		setClip(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}
    private static Button currentMenu;
    private static int measuredFps;
    private static int fpsFrameCount;
    private static int lastPressedKeys;
    private static int framesSinceInput;
    private static int loopState = -1;
    private static long frameStartTime;
    private static long lastPaintTime;
    private static int[] angleTable;
    private static byte[][] imageData;

  protected final void startLoop() {
    if (loopState >= 0)
      return;
    screenWidth = 176;
    screenHeight = 220;
    prevFlagStates = new byte[flagCount];
    flagStates = new byte[flagCount];
    long l = System.currentTimeMillis();
    if (random == null)
      random = new Random(l);
    else
      random.setSeed(l);
    loopState = 0;
    new Thread(this).start();
  }
    
    protected static void pauseRender(){
        
        if(!isSuspended){
            isSuspended=true;
            Button.stopAll();
        }
    }

  protected final void resume() {
    if (isSuspended) {
        frameStartTime =System.currentTimeMillis();
      lastTimestamp = frameStartTime;
      lastFrameTime = frameStartTime;
      isSuspended = false;

      enterFullScreenMode();
      justResumed = true;
      if (!inPaint)
        this.repaint();
      resetFlagStates();
    }
  }
    
    public final void sizeChanged(int i, int j){
        
        screenWidth=i;
        screenHeight=j;
    }

    private void enterFullScreenMode(){
        
        setFullScreenMode(true);

        if ((display != null) && (display.getCurrent() != this)) {
            display.setCurrent(this);
        }
    }
    

    protected static final void stopThread() {
    loopState = -1;
  }

  public final void run() {
    try {
      inPaint=false;         
        while (loopState >= 0) {
            if (!isSuspended) {
                this.repaint();
                serviceRepaints();
                if (stateChangePending) {
                    handleStateMessage(3);
                    stateChangePending = false;
                    busy = true;
                    mode = gameState;
                    gameState = requestedState;
                    requestedState = -1;
                }
                if (busy) {
                    busy = false;
                    fadeTimer = 0;
                    timeInState = 0;
                    handleStateMessage(0);
                }
                if (prevKeys != 0) {
                    lastPressedKeys = prevKeys;
                    framesSinceInput = 0;
                }
                framesSinceInput++;
                if (inputHeld != keysNow)
                    repeatTicks = -1;
                if (inputHeld != 0)
                    repeatTicks++;
                inputHeld = keysNow;
                prevKeys = inputPressed & ~inputReleased;
                keysNow &= ~inputReleased;
                inputPressed = 0;
                inputReleased = 0;
                // cheat toggles while active, and entry of the cheat key sequence
                cheatInput: {
                    if (isActionActive(1)) {
                        if (cheatActive) {
                            resetInput();
                            toggleCheat(0);
                        }
                    } else if (isActionActive(1 << 19)) {
                        if (cheatActive) {
                            for (int i = 0; i < bitMasks.length; i++)
                                if ((lastPressedKeys & bitMasks[i]) != 0) {
                                    toggleCheat(i);
                                    break cheatInput;
                                }
                        }
                        cheatEntering = true;
                        cheatIndex = 0;
                        break cheatInput;
                    }
                    if (cheatEntering)
                        if (isActionActive(cheatCodeA[cheatIndex])) {
                            if (++cheatIndex >= cheatCodeA.length)
                                if (!cheatActive) {
                                    cheatActive = true;
                                    cheatEntering = false;
                                    cheatIndex = 0;
                                    cheatMessage = "Open Cheat";
                                    cheatMessageTimer = 30;
                                } else {
                                    cheatEntering = false;
                                    cheatActive = false;
                                    cheatMessage = "Close Cheat";
                                    cheatMessageTimer = 30;
                                }
                        } else if (prevKeys != 0) {
                            cheatEntering = false;
                            cheatIndex = 0;
                        }
                }
                if (dialogVisible) {
                    int i = 0xC020;
                    if (messageLine == 1 && isActionActive(3332))
                        menuChoice = (menuChoice + 1) % 2;
                    if (currentLabel.equals(getText(92)) &&
                        dialogId == -1 )
                        i = 0x8000;
                    if (isActionActive(i)) {
                        resetInput();
                        playCue(20, false);
                        if (menuChoice == 1)
                            if (currentLabel.equals(getText(39)))
                                stopCurrentSound();
                        transitionPhase = 3;
                        messageAnswered = true;
                        if (dialogId == -1 && currentLabel.equals(getText(92)) && gameState == 6)
                            setState(22);
                        else if (dialogId == -1 && currentLabel.equals(getText(92)) && gameState == 8) {
                            listCursor = 0;
                            listTop = 0;
                        }
                    }
                    if (messageLine == 1 && messageCancelable && isActionActive(65536)) {
                        
                        playCue(11, false);
                      messageAnswered = true;
                      transitionPhase = 3;
                      menuChoice = 2;
                    }
                    stepTransition(true);
                    if (!dialogVisible) 
                      handleStateMessage(1);
              } else {
                  handleStateMessage(1);
              }

              fadeTimer++;
              timeInState += frameDelta;

              try {
                      Thread.sleep(5L);
              } catch(Exception e) {
              }

              justResumed = false;
              long l=System.currentTimeMillis();
              lastFrameTime=Math.min(lastFrameTime, l);

              if (fixedSleep >= 0) {
                  if(fixedSleep==0)Thread.yield();
                  else Thread.sleep(fixedSleep);
              } else {
                  Thread.sleep(Math.max(1L, frameInterval- (l-lastFrameTime) ));
              }

              lastFrameTime=System.currentTimeMillis();

            }else {
                lastFrameTime=Math.min(lastFrameTime, System.currentTimeMillis());
                Thread.sleep(1L);
            }
        }
    
    } catch(Exception e) {
      loopState = -1;
    } 

    prevFlagStates = null;
    flagStates = null;
    imageData = null;

    System.gc();

    midlet.notifyDestroyed();
  }


  public final void paint(Graphics g) {
    
      offscreenGraphics=g;

      long deltaTime = System.currentTimeMillis() - lastPaintTime;
      lastPaintTime = System.currentTimeMillis();

      if ((deltaTime > 3000) && (lastPaintTime != 0L)) {
        pauseRender();
        resume();
      }

      if((!isSuspended)&&(!inPaint)){
          inPaint=true;

          for (int i = 0; i < flagCount; i++) {
            prevFlagStates[i] = flagStates[i];
            if (flagStates[i] == 0) continue; 
            if (flagStates[i] < 0)
              flagStates[i] = 0;
            else if (flagStates[i] < 126) {
              flagStates[i] += 1;
              if (i >= 18)
                flagStates[i] = (byte)(-flagStates[i]);
            }
          }
          if (shakeTime > 0) {
            if (shakeTime != Integer.MAX_VALUE)
              shakeTime -= frameDelta;
            resetFlagStates();
          }
          frameDelta = (int) ((frameStartTime = System.currentTimeMillis()) - lastTimestamp);
          if (frameDelta < 0) frameDelta = 0;
          if (frameDelta > 1000) frameDelta = 1000;// 1s
          lastTimestamp = frameStartTime;
          animTime += frameDelta;
          frameCounter++;

          try{
          bufferGraphics=g;
          graphics=g;
                if (dialogVisible) {
                    if (dialogId != 39)
                        handleStateMessage(2);
                    if (messageCancelable || ((gameState == 11) || (gameState == 6))) {
                        fillGradient(0, 0, 176, 220, 0, 3578791, 32);
                    } else if (currentLabel.equals(getText(91)) || currentLabel.equals(getText(42)) || 
                               currentLabel.equals(getText(92)) ||
                               currentLabel.equals(getText(100)) && gameState == 17)
                        fillGradient(0, 0, 176, 220, 0, 3578791, 32);
                    int dx = (int)((screenWidth * transitionProgress) / 100L);
                    drawDialog: {
                    if (messageLine == 1) {
                        if (currentLabel.equals(getText(100)) && gameState == 17)
                            setClip(0, 0, 176, 220);
                        if (transitionPhase == 3) {
                        setClip(0, 0, 176, 220);
                        graphics.setColor(0);
                        fillRect(0, 0, 176, 220);
                        break drawDialog;
                      }
                    }
                    else if (messageLine == 0) {
                        if (transitionPhase == 3) {
                        setClip(0, 0, 176, 220);
                        graphics.setColor(0);
                        fillRect(0, 0, 176, 220);
                        break drawDialog;
                        }
                    }
                    else {
                    setClip(screenWidth - dx >> 1, 0, dx, screenHeight);
                    }

                    int dy = messageHeight + 32;
                    if (messageLine == 0) {
                        graphics.setColor(-1);
                        drawRect(23, 110 - (dy >> 1), 130, dy);

                        fonts[1].drawString(graphics, bodyText, screenWidth >> 1, 110, 3);
                    } else if (messageLine == 1) {
                        dy += 64;
                        int dialogY = 110 - (dy >> 1);
                        dialogY += 16;
                        dialogY += messageHeight >> 1;
                        fonts[1].setStyle(0);
                        fonts[1].drawString(graphics, bodyText.toUpperCase(), screenWidth >> 1, dialogY, 3);
                        dialogY += 16;
                        dialogY += messageHeight >> 1;

                        dialogY += 16;
                        graphics.setColor(-1);

                        int textX = screenWidth >> 1;
                        drawArrowHead(textX, dialogY - 16, 0, 5);

                        fonts[1].measureText(getText(6));
                        int itemHeight = BitmapFont.measuredHeight();
                        graphics.setColor(15791092);
                        fillRect(24, dialogY - (itemHeight >> 1) + (menuChoice == 1 ? 0 : 16), 129, itemHeight);

                        fonts[1].setStyle(menuChoice == 1 ? 4 : 0);
                        fonts[1].drawString(graphics, getText(6).toUpperCase(), screenWidth >> 1, dialogY, 3);
                        dialogY += 16;
                        fonts[1].setStyle(menuChoice == 0 ? 4 : 0);
                        fonts[1].drawString(graphics, getText(7).toUpperCase(), screenWidth >> 1, dialogY, 3);
                        graphics.setColor(-1);
                        drawArrowHead(textX, dialogY + 16, 1, 5);
                    }
                    }

                    if (transitionPhase != 3) {
                    int rx = leftSoftKey;
                    int ry = rightSoftKey;
                    boolean cv = hintShown;
                    if (messageLine == 1) {
                    if (messageCancelable)
                        setSoftKeys(2, 0, true);
                    else
                        setSoftKeys(-1, 0,true);
                    drawSoftKeys();
                    }
                    else
                    {
                    setSoftKeys(-1, 1,true);
                    drawSoftKeys();
                    }
                    setSoftKeys(ry, rx, cv);
                    }
                    } 
                    else {
                        handleStateMessage(2);
                        if (gameState != 14 && gameState != 11 || requestedState != 4)
                            drawSoftKeys();
                    }
                    frameFlags = 0;

                    if (cheatShowMemory) {
                    int freeKb = (int)(Runtime.getRuntime().freeMemory() / 1024L);
                    int totalKb = (int)(Runtime.getRuntime().totalMemory() / 1024L);
                    if ((fonts != null) && (fonts[1] != null) && (fonts[1].getImage() != null)) {
                    setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(-16777216);
                    fillRect(0, 0, screenWidth / 2, 20);
                    fonts[1].setStyle(0);
                    fonts[1].drawString(graphics, new StringBuffer().append("HEAP = ").append(totalKb - freeKb).append("K / ").append(totalKb).append("K").toString(), 5, 5, 20);
                    }
                    }

                    if (cheatFps) {
                    fpsFrameCount += 1;
                    long now;
                    if ((now = System.currentTimeMillis()) - fpsPeriodStart > 1000L) {
                    measuredFps = 1000 * fpsFrameCount / (int)(now - fpsPeriodStart);
                    fpsFrameCount = 0;
                    fpsPeriodStart = now;
                    }
                    if ((fonts != null) && (fonts[1] != null) && (fonts[1].getImage() != null)) {
                    int fpsY = cheatShowMemory ? 20 : 0;
                    setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(-16777216);
                    fillRect(0, fpsY, screenWidth / 3, 20);
                    graphics.setColor(-1);
                    graphics.drawString(new StringBuffer().append("FPS = ").append(measuredFps).toString(), 5, fpsY + 5, 20);
                    }
                    }

                    if (cheatMessage != null) {
                        if (cheatMessageTimer <= 0) {
                            cheatMessage = null;
                        }else {
                            cheatMessageTimer--;
                            graphics.setColor(-16777216);
                            fillRect(0, 0, screenWidth / 3, 20);
                            graphics.setColor(-1);
                            drawString(cheatMessage, 0, 0, 20);
                            Button.updateSounds();
                        }
                    }else {
                        Button.updateSounds();
                    }

                }catch (Exception e) {
                    loopState = -1;
                } 

            inPaint=false;
            offscreenGraphics=null;
        }
    }


  private static void resetFlagStates() {
    if ((prevFlagStates == null) || (flagStates == null)) return;
    for (int i = 0; i < flagCount; i++) {
      prevFlagStates[i] = 0;
      flagStates[i] = 0;
    }
  }

  private static void loadSineTable(String archive, int firstEntry, int lastEntry) {
    openArchive(archive);
    sineTable = (int[])readObjectEntry(0);
    readEntry(1);

    closeArchive();
  }

  static final int toFixed(int x) { return x << 8; }
  static final int roundFromFixed(int x) { return x + 128 >> 8; }
  static final int distSquared(int x, int y) { return x * x + y * y; }

  static int randomRange(int min, int max) {
    if (max != min) {
      int next;
      if ((next = random.nextInt()) < 0)
        next = -next;
      return min + next % (max - min);
    }
    return max;
  }

  static final int randomInt() { return random.nextInt(); }

  static final int degreesToAngle(int degrees) { return degrees * angleScale / 360; }

  static final int cosine(int angle) { return sine(ANGLE_90 - angle); }

  // quarter-wave lookup in the sine table
  static int sine(int angle) {
    int i = 0;
    if(angle<0) angle=-angle;
    if((angle=angle&ANGLE_360-1)<=ANGLE_90) return sineTable[angle];
    else if(angle<ANGLE_180){ i=ANGLE_180-angle; return -sineTable[i]; }
    else if(angle<=ANGLE_270){ i=angle-ANGLE_180; return -sineTable[i]; }
    else{ i=ANGLE_360-angle; return sineTable[i]; }
  }

  private static int tangent(int angle) {
    int i = 0;
    if ((i = sine(angle)) == 0) return Integer.MAX_VALUE;
    return (cosine(angle) << 8) / i;
  }

  private static int findAngle(int low, int high, int tan) {
    int i = 0;
    while (low + 1 < high) {
      i = low + high >> 1;
      if (tan > tangent(i)) low = i;
      else high = i; 
    }
    i = (tan < tangent(high)) ? low : high;
    return i;
  }

  // the lookup table is built on first use
  static int arcTangent2(int x, int y) {
    if (angleTable == null) {
      angleTable = new int[cacheLimit + 1];
      for (int i = 0; i < cacheLimit + 1; i++) if (cacheLimit <= 0)
          angleTable[i] = (cacheLimit == 0) ?
            (i > 0) ? ANGLE_90 : (i == 0) ? 0 : ANGLE_270 :
            (i > 0) ? findAngle(ANGLE_90, ANGLE_180, i * cacheLimit / cacheLimit) : (i == 0) ? ANGLE_180 : findAngle(ANGLE_180, ANGLE_270, i * cacheLimit / cacheLimit);
        else angleTable[i] = (i > 0) ? findAngle(0, ANGLE_90, i * cacheLimit / cacheLimit) : (i == 0) ? 0 : findAngle(ANGLE_270, ANGLE_360, i * cacheLimit / cacheLimit); 
    } 
    if (x == 0) { if (y > 0) return ANGLE_90;  if (y == 0) return 0;  return ANGLE_270; }  if (x > 0)
    {  if (y >= 0) return (x >= y) ? angleTable[y * cacheLimit / x] : (ANGLE_90 - angleTable[x * cacheLimit / y]);  y = -y; return (x >= y) ? (ANGLE_360 - angleTable[y * cacheLimit / x]) : (ANGLE_270 + angleTable[x * cacheLimit / y]); }  x = -x; return (y >= 0) ?
     ((x >= y) ? (ANGLE_180 - angleTable[y * cacheLimit / x]) : (ANGLE_90 + angleTable[x * cacheLimit / y])) :  ((x >= (y = -y)) ? (ANGLE_180 + angleTable[y * cacheLimit / x]) : (ANGLE_270 - angleTable[x * cacheLimit / y]));
  }




  private static final int blendPoint(int b2, int b3, int a1, int a2, int a3, int a4) { return (b2 * a3 + b3 * 2 * a2 + a1 * a4) / (1 << 16); }
  // quadratic Bezier point at parameter t (0..cacheLimit), stored in bezierX/bezierY
  static void interpolate(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
    int i = t * t; int j = cacheLimit - t;
    int k = j * t;
    j = j * j;
    bezierX = blendPoint(x0, x1, x2, k, j, i);
    bezierY = blendPoint(y0, y1, y2, k, j, i);  }



  private static int mulFixed(int a, int b) {
      return (int)(((long)a * b + 128 >> 8));
  }
  private static int divFixed(int a, int b) {
      return (int)(((long)a << 8 << 1) / b + 1L) >> 1;
  }

/** Clips the line through (x1, y1) and (x2, y2) to the rectangle; the end points go to clipPoints. Returns 0 if it misses, 2 for a single point, else 4. */
  static int clipLine(int x1, int y1, int x2, int y2, int x10, int y10, int w, int h) {
    int x3 = 0, y3 = 0, x4 = 0, y4 = 0;
    int x11 = x10 + w;
    int y11 = y10 + h;

    if (x1 - x2 == 0) {
      if (x2 < x10 || x2 > x11) return 0;
      x3 = x2; y3 = y10; x4 = x2; y4 = y11;
    } else {
      int a = divFixed(y1 - y2, x1 - x2);
      if (a == 0) {
        if (y2 < y10 || y2 > y11) return 0;
        x3 = x10; y3 = y2; x4 = x11; y4 = y2;
      } else {
        int b = -mulFixed(a, x2) + y2;
        x3 = x10; y3 = mulFixed(a, x3) + b;
        if (y3 < y10 || y3 > y11) {
          y3 = (y3 < y10) ? y10 : y11;

          x3 = divFixed(b - y3, -a); if (x3 < x10 || x3 > x11) return 0;
        }

        x4 = x11; y4 = mulFixed(a, x4) + b;
        if (y4 < y10 || y4 > y11) {
          y4 = (y4 < y10) ? y10 : y11;

          x4 = divFixed(b - y4, -a);
          if (x4 < x10 || x4 > x11)
              return 0;
        }
      }
    }

    clipPoints[0][0] = x3;
    clipPoints[0][1] = y3;
    clipPoints[1][0] = x4;
    clipPoints[1][1] = y4;

    if (x3 == x4 && y3 == y4) return 2;
    return 4;
  }


  static final int absValue(int value) {
    return (value>0)?value:-value;
  }

  static final int maxValue(int a, int b) {
    return (b >= a) ? b : a;
  }
    public static int frame;
    private static boolean initialized;
    private static boolean started;
    private static int scrollSpeed;
    public static int level;
    private static String title;
    private static short[] shortTable;
    private static Button activeButton;
    public static PixelImage[] pixelImages;
    private static short[] frameTable;
    private static byte[] byteTable;
    private static int[][] grid;
    private static Player2[] scenes;
    private static String text;
    public static byte[][][] levelByteBanks;
    public static short[] levelShorts;
    static BitmapFont font;
    private static BitmapFont[] tiles;
    public static String[] texts;
    static Button button;
    private static String archiveName;
    private static InputStream input;
    private static int sourceMode;
    private static byte[] sourceBytes;
    private static int sourceOffset;
    private static int streamPosition;
    private static short totalEntries;
    private static short chunkCount;
    private static short[] chunkFirstEntries;
    private static int currentChunk;
    static int entryType;
    private static boolean entryFlag;
    private static byte[] skipBuffer;
    private static byte[][] stringTable;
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
        int length = entryOffsets[localIndex + 1] - entryOffsets[localIndex];
        int distance = entryOffsets[localIndex];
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
  // Formats n with a thousands separator chosen by the language index n2
  private static String formatNumber(final int n, final int n2) {
    final String separator = " ";
    if (n < 1000) {
      return (new StringBuffer()).append("").append(n).toString();
    }
    String s = "";
    switch (n2) {
      case 0:
      case 7:
      case 8:
      case 9:
        s = ",";
        break;
      case 1:
      case 3:
      case 5:
        s = ".";
        break;
      case 2:
      case 4:
      case 6:
      case 10:
        if (n >= 10000) {
          s = separator;
        }
        break;
      case 11:
      case 14:
        if (n >= 10000) {
          s = ".";
        }
        break;
      case 12:
      case 13:
        s = separator;
        break;
      default:
        return (new StringBuffer()).append("").append(n).toString();
    }
    String string = "";
    int n3 = (n % 1000 < 0) ? (-(n % 1000)) : (n % 1000);
    int n4 = n / 1000;
    while (n3 != 0 || n4 != 0) {
      if (n3 < 10) {
        string = (new StringBuffer()).append("00").append((n3 < 0) ? (-n3) : n3).append(string).toString();
      } else if (n3 < 100) {
        string = (new StringBuffer()).append("0").append((n3 < 0) ? (-n3) : n3).append(string).toString();
      } else {
        string = (new StringBuffer()).append((n3 < 0) ? (-n3) : n3).append(string).toString();
      }
      n3 = n4 % 1000;
      if ((n4 /= 1000) != 0) {
        string = (new StringBuffer()).append(s).append(string).toString();
        continue;
      }
      if (n3 != 0) {
        string = (new StringBuffer()).append(n3).append(s).append(string).toString();
        n3 = 0;
      }
    }
    return string;
  }

  private static void closeStore() {
    if (recordStore == null) {
      return;
    }
    try {
      recordStore.closeRecordStore();
    }
    catch (RecordStoreException ex) {}
    recordStore = null;
  }

  private static void openStore(final String s) throws RecordStoreException {
    recordStore = RecordStore.openRecordStore(s, true);
  }

  private static byte[] readRecord(final String s) {
    byte[] record = null;
    try {
      openStore(s);
      if (recordStore.getNumRecords() > 0) {
        // Record index is 1 based
        record = recordStore.getRecord(1);
      }
    }
    catch (RecordStoreException recordStoreException) {
      record = null;
    }
    closeStore();
    return record;
  }

  private static void writeRecord(final String s, final byte[] array) {
    final int length = array.length;
    try {
      openStore(s);
      if (recordStore.getNumRecords() > 0) {
        recordStore.setRecord(1, array, 0, length);
      } else {
        recordStore.addRecord(array, 0, length);
      }
    } catch (RecordStoreException ex) {
    }
    closeStore();
  }

  public static void setLayoutKey(final int layoutKey) {
    if (layoutKey != GameCanvas.layoutKey || GameCanvas.pixels == null) {
      GameCanvas.layoutKey = layoutKey;
      if (GameCanvas.pixels == null) {
        GameCanvas.pixels = new int[0];
      }
    }
  }

  public static void paintClipped(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
    final int clipX = graphics.getClipX();
    final int clipY = graphics.getClipY();
    final int clipWidth = graphics.getClipWidth();
    final int clipHeight = graphics.getClipHeight();
    final int clipX2 = (n > clipX) ? n : clipX;
    final int clipY2 = (n2 > clipY) ? n2 : clipY;
    final int n5 = ((n + n3 < clipX + clipWidth) ? (n + n3) : (clipX + clipWidth)) - clipX2;
    final int n6 = ((n2 + n4 < clipY + clipHeight) ? (n2 + n4) : (clipY + clipHeight)) - clipY2;
    if (n5 <= 0 || n6 <= 0) {
      return;
    }
    setClip(graphics, clipX2, clipY2, n5, n6);
    if (n5 * n6 < 0) {
      drawPixels(graphics, GameCanvas.pixels, 0, n5, clipX2, clipY2, n5, n6, true);
    } else {
      for (int i = clipX2, n7 = n5 + clipX2; i < n7; ++i) {
        for (int j = clipY2, n8 = n6 + clipY2; j < n8; ++j) {
          drawPixels(graphics, GameCanvas.pixels, 0, 0, i, j, 0, 0, true);
        }
      }
    }
    setClip(graphics, clipX, clipY, clipWidth, clipHeight);
  }

  public static void fillGradient(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
    final int n8 = n5 >> 16 & 0xFF;
    final int n9 = n5 >> 8 & 0xFF;
    final int n10 = n5 & 0xFF;
    final int n11 = n6 >> 16 & 0xFF;
    final int n12 = n6 >> 8 & 0xFF;
    final int n13 = n6 & 0xFF;
    final int n14 = n11 - n8;
    final int n15 = n12 - n9;
    final int n16 = n13 - n10;
    final int n17 = n + n3 - 1;
    final int n18 = n2 + n4 - 1;
    int n19 = n8 << 16; int n22 = n9 << 16; int n23 = n10 << 16;
    if (n7 == 4) {
      final int n24 = n17 - n;
      final int n25 = (n14 << 16) / n24;
      final int n26 = (n15 << 16) / n24;
      final int n27 = (n16 << 16) / n24;
      for (int i = n17; i >= n; --i) {
        setColorRgb(n19 >> 16, n22 >> 16, n23 >> 16);
        drawLine(i, n2, i, n18);
        n19 += n25;
        n22 += n26;
        n23 += n27;
      }
    } else if (n7 == 8) {
      final int n28 = n17 - n;
      final int n29 = (n14 << 16) / n28;
      final int n30 = (n15 << 16) / n28;
      final int n31 = (n16 << 16) / n28;
      for (int j = n; j <= n17; ++j) {
        setColorRgb(n19 >> 16, n22 >> 16, n23 >> 16);
        drawLine(j, n2, j, n18);
        n19 += n29;
        n22 += n30;
        n23 += n31;
      }
    } else if (n7 == 16) {
      final int n32 = n18 - n2;
      final int n33 = (n14 << 16) / n32;
      final int n34 = (n15 << 16) / n32;
      final int n35 = (n16 << 16) / n32;
      for (int k = n18; k >= n2; --k) {
        setColorRgb(n19 >> 16, n22 >> 16, n23 >> 16);
        drawLine(n, k, n17, k);
        n19 += n33;
        n22 += n34;
        n23 += n35;
      }
    } else if (n7 == 32) {
      final int n36 = n18 - n2;
      final int n37 = (n14 << 16) / n36;
      final int n38 = (n15 << 16) / n36;
      final int n39 = (n16 << 16) / n36;
      for (int n40 = n2; n40 <= n18; ++n40) {
        setColorRgb(n19 >> 16, n22 >> 16, n23 >> 16);
        drawLine(n, n40, n17, n40);
        n19 += n37;
        n22 += n38;
        n23 += n39;
      }
    }
  }

  protected final void pointerDragged(final int n, final int n2) {
  }

  protected final void pointerReleased(final int n, final int n2) {
  }

  protected final void pointerPressed(final int n, final int n2) {
  }
  private static int layoutKey;
  private static int[] pixels;
}
