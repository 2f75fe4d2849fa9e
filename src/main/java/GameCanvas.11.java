import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
  implements Drawable, Runnable, Layout {
    public static int[] cameraBounds;
    private static int mode;
    public static int gameState;
    private static int lastScreenId;
    private static boolean drawSuspended;
    private static boolean busy;
    private static int fadeTimer;
    private static int elapsedTicks;
    public static int frameCounter3;
    public static Actor activeLayer;
    public static int cameraY2;
    public static int cursorX;
    private static int enterFullScreen;
    private static int clearFlags;
    private static int chunkEnd;
    private static int chunkLimit;
    private static int frameCounter2;
    private static boolean hintShown;
    static final int[][] animTable;
    private static int bonusCount2;
    private static int bonusIndex;
    private static int dialogState;
    private static boolean directionFlag;
    private static boolean actionPending;
    private static int messageState;
    private static int endDelay;
    private static String currentLabel;
    private static int menuChoice;
    private static boolean hasSave;
    private static int messageTimeout;
    public static int frameCounter5;
    public static int cursorY2;
    private static Sound[] effects2;
    private static Sound currentMenu;
    private static Sound downArrow;
    private static long elapsedMillis;
    private static int[][] branchTable;
    private static boolean[] buttonHeld;
    private static Sound fadeMenu;
    private static Sound bottomArrow;
    public static BitmapFont[] fonts;
    private static String bodyText;
    private static long frameStart;
    private static int bonusCount3;
    private static int comboStreak;
    private static long bestTimeMs;
    public static int currentSelection;
    public static int[] mapCells;
    private static String[][] dialogText;
    static boolean isRunning;
    static boolean cameraFollow;
    public static final int[] fixedTable;
    public static Actor[] actors;
    static int prevKeys;
    private static int inputPressed;
    private static int frameFlags;
    private static int keysNow;
    static int inputHeld;
    private static int repeatTicks;
    private static int inputReleased;
    private static int heldSnapshot;
    private static int ammoCount;
    private static int[] cheatCodeA;
    private static int[] bitMasks;
    private static boolean cheatEntering;
    private static int cheatIndex;
    private static boolean cheatActive;
    private static boolean cheatMapCoords;
    private static boolean cheatUnlockLevel;
    private static String cheatCodeBuffer;
    private static int cheatIndex2;
    public static byte[][][] tileData;
    public static short[] shortBuffer;
    public static Graphics graphics = null;
    private static Graphics bufferGraphics = null;
    private static Graphics offscreenGraphics = null;
    static boolean isRenderReady;
    private static int fadeDuration;
    private static long frameStartTime;
    private static long lastPaintTime;
    private static boolean exitRequested;
    private static int screenWidth = 176;
    private static int screenHeight = 220;
    private static Display display;
    private static boolean isMidletActive;
    private static MIDlet midlet;
    private static int buttonY = 62;
    private long lastFrameTime;
    private static int fixedSleep = -1;
    static int frameDelta;
    private static long lastTimestamp;
    private static int animTime;
    static int frameCounter;
    private static byte[] levelBytes;
    private static byte[] flagStates;
    private static int shakeTime;
    private static int flagCount = 24;
    private static int cacheLimit = 256;
    private static Random random;
    static int frameStartX;
    static int frameStartY;
    private static int[] rowBuffer;
    private static int[] angleTable;
    private static int angleScale = 256;
    static final int ANGLE_90 = degreesToAngle(90);
    static final int ANGLE_180 = degreesToAngle(180);
    static final int ANGLE_270 = degreesToAngle(270);
    static final int ANGLE_360 = degreesToAngle(360);
    static int[][] matrix = new int[2][2];
    private static byte[][] imageData;

  protected final void startLoop() {
    if (fadeDuration >= 0)
      return;
    screenWidth = 176;
    screenHeight = 220;
    levelBytes = new byte[flagCount];
    flagStates = new byte[flagCount];
    long l = System.currentTimeMillis();
    if (random == null)
      random = new Random(l);
    else
      random.setSeed(l);
    fadeDuration = 0;
    new Thread(this).start();
  }
    
    protected static void pauseRender(){
        
        if(!isRenderReady){
            isRenderReady=true;
            Sound.stopAll();
        }
    }

  protected final void resume() {
    if (isRenderReady) {
        frameStartTime =System.currentTimeMillis();
      lastTimestamp = frameStartTime;
      lastFrameTime = frameStartTime;
      isRenderReady = false;

      enterFullScreenMode();
      exitRequested = true;
      if (!isMidletActive)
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
    fadeDuration = -1;
  }

  public final void run() {
    try {
      enterFullScreenMode();
      isMidletActive=false;         
        while (fadeDuration >= 0) {
            if (!isRenderReady) {
                this.repaint();
                serviceRepaints();
                if (drawSuspended) {
                    setState(3);
                    drawSuspended = false;
                    busy = true;
                    mode = gameState;
                    gameState = lastScreenId;
                    lastScreenId = -1;
                }
                if (busy) {
                    busy = false;
                    fadeTimer = 0;
                    elapsedTicks = 0;
                    setState(0);
                }
                if (prevKeys != 0) {
                    heldSnapshot = prevKeys;
                    ammoCount = 0;
                }
                ammoCount++;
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
                    if (isKeyPressed(1)) {
                        if (cheatActive) {
                            resetInput();
                            toggleOption(0);
                        }
                    } else if (isKeyPressed(1 << 19)) {
                        if (cheatActive) {
                            for (int i = 0; i < bitMasks.length; i++)
                                if ((heldSnapshot & bitMasks[i]) != 0) {
                                    toggleOption(i);
                                    break cheatInput;
                                }
                        }
                        cheatEntering = true;
                        cheatIndex = 0;
                        break cheatInput;
                    }
                    if (cheatEntering)
                        if (isKeyPressed(cheatCodeA[cheatIndex])) {
                            if (++cheatIndex >= cheatCodeA.length)
                                if (!cheatActive) {
                                    cheatActive = true;
                                    cheatEntering = false;
                                    cheatIndex = 0;
                                    cheatCodeBuffer = "Open Cheat";
                                    cheatIndex2 = 30;
                                } else {
                                    cheatEntering = false;
                                    cheatActive = false;
                                    cheatCodeBuffer = "Close Cheat";
                                    cheatIndex2 = 30;
                                }
                        } else if (prevKeys != 0 ? true : false) {
                            cheatEntering = false;
                            cheatIndex = 0;
                        }
                }
                if (directionFlag) {
                    int i = 0xC020;
                    if (messageState == 1 && isKeyPressed(3332))
                        menuChoice = (menuChoice + 1) % 2;
                    if (currentLabel.equals(getLocalizedText(92)) &&
                        endDelay == -1 )
                        i = 0x8000;
                    if (isKeyPressed(i)) {
                        resetInput();
                        showScreen(20, false);
                        if (menuChoice == 1)
                            if (currentLabel.equals(getLocalizedText(39)))
                                stopCurrentSound();
                        dialogState = 3;
                        actionPending = true;
                        if (endDelay == -1 && currentLabel.equals(getLocalizedText(92)) && gameState == 6)
                            setScreen(22);
                        else if (endDelay == -1 && currentLabel.equals(getLocalizedText(92)) && gameState == 8) {
                            bonusCount2 = 0;
                            bonusIndex = 0;
                        }
                    }
                    if (messageState == 1 && hasSave && isKeyPressed(65536)) {
                        
                        showScreen(11, false);
                      actionPending = true;
                      dialogState = 3;
                      menuChoice = 2;
                    }
                    advanceTimer(true);
                    if (!directionFlag) 
                      setState(1);
              } else {
                  setState(1);
              }

              fadeTimer++;
              elapsedTicks += frameDelta;

              try {
                      Thread.sleep(5L);
              } catch(Exception localException4) {
              }

              exitRequested = false;
              long l=System.currentTimeMillis();
              lastFrameTime=Math.min(lastFrameTime, l);

              if (fixedSleep >= 0) {
                  if(fixedSleep==0)Thread.yield();
                  else Thread.sleep(fixedSleep);
              } else {
                  Thread.sleep(Math.max(1L, buttonY- (l-lastFrameTime) ));
              }

              lastFrameTime=System.currentTimeMillis();

            }else {
                lastFrameTime=Math.min(lastFrameTime, System.currentTimeMillis());
                Thread.sleep(1L);
            }
        }
    
    } catch(Exception localException9) {
      fadeDuration = -1;
    } 

    levelBytes = null;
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

      if((!isRenderReady)&&(!isMidletActive)){
          isMidletActive=true;

          for (int i = 0; i < flagCount; i++) {
            levelBytes[i] = flagStates[i];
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
            if (shakeTime != 2147483647)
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
                if (directionFlag) {
                    if (endDelay != 39)
                        setState(2);
                    if ((hasSave == true) || ((gameState == 11) || (gameState == 6))) {
                        fillGradient(0, 0, 176, 220, 0, 3578791, 32);
                    } else if (currentLabel.equals(getLocalizedText(91)) || currentLabel.equals(getLocalizedText(42)) || 
                               currentLabel.equals(getLocalizedText(92)) ||
                               currentLabel.equals(getLocalizedText(100)) && gameState == 17)
                        fillGradient(0, 0, 176, 220, 0, 3578791, 32);
                    int dx = (int)((screenWidth * frameStart) / 100L);
                    drawDialog: {
                    if (messageState == 1) {
                        if (currentLabel.equals(getLocalizedText(100)) && gameState == 17)
                            setClipRect(0, 0, 176, 220);
                        if (dialogState == 3) {
                        setClipRect(0, 0, 176, 220);
                        graphics.setColor(0);
                        fillRect(0, 0, 176, 220);
                        break drawDialog;
                      }
                    }
                    else if (messageState == 0) {
                        if (dialogState == 3) {
                        setClipRect(0, 0, 176, 220);
                        graphics.setColor(0);
                        fillRect(0, 0, 176, 220);
                        break drawDialog;
                        }
                    }
                    else {
                    setClipRect(screenWidth - dx >> 1, 0, dx, screenHeight);
                    }

                    int dy = messageTimeout + 32;
                    if (messageState == 0) {
                        graphics.setColor(-1);
                        drawRect(23, 110 - (dy >> 1), 130, dy);

                        fonts[1].drawWrapped(graphics, bodyText, screenWidth >> 1, 110, 3);
                    } else if (messageState == 1) {
                        dy += 64;
                        int dialogY = 110 - (dy >> 1);
                        dialogY += 16;
                        dialogY += messageTimeout >> 1;
                        fonts[1].setPalette(0);
                        fonts[1].drawWrapped(graphics, bodyText.toUpperCase(), screenWidth >> 1, dialogY, 3);
                        dialogY += 16;
                        dialogY += messageTimeout >> 1;

                        dialogY += 16;
                        graphics.setColor(-1);

                        int textX = screenWidth >> 1;
                        drawTopArrows(textX, dialogY - 16, 0, 5);

                        fonts[1].measure(getLocalizedText(6));
                        int itemHeight = BitmapFont.lastHeight();
                        graphics.setColor(15791092);
                        fillRect(24, dialogY - (itemHeight >> 1) + (menuChoice == 1 ? 0 : 16), 129, itemHeight);

                        fonts[1].setPalette(menuChoice == 1 ? 4 : 0);
                        fonts[1].drawString(graphics, getLocalizedText(6).toUpperCase(), screenWidth >> 1, dialogY, 3);
                        dialogY += 16;
                        fonts[1].setPalette(menuChoice == 0 ? 4 : 0);
                        fonts[1].drawString(graphics, getLocalizedText(7).toUpperCase(), screenWidth >> 1, dialogY, 3);
                        graphics.setColor(-1);
                        drawTopArrows(textX, dialogY + 16, 1, 5);
                    }
                    }

                    if (dialogState != 3) {
                    int rx = chunkLimit;
                    int ry = frameCounter2;
                    boolean cv = hintShown;
                    if (messageState == 1) {
                    if (hasSave)
                        drawMenuBar(2, 0, true);
                    else
                        drawMenuBar(-1, 0,true);
                    renderScreen();
                    }
                    else
                    {
                    drawMenuBar(-1, 1,true);
                    renderScreen();
                    }
                    drawMenuBar(ry, rx, cv);
                    }
                    } 
                    else {
                        setState(2);
                        if (gameState != 14 && gameState != 11 || lastScreenId != 4)
                            renderScreen();
                    }
                    frameFlags = 0;

                    if (cheatUnlockLevel) {
                    int i6 = (int)(Runtime.getRuntime().freeMemory() / 1024L);
                    int i7 = (int)(Runtime.getRuntime().totalMemory() / 1024L);
                    if ((fonts != null) && (fonts[1] != null) && (fonts[1].getImage() != null)) {
                    setClipRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(-16777216);
                    fillRect(0, 0, screenWidth / 2, 20);
                    fonts[1].setPalette(0);
                    fonts[1].drawString(graphics, new StringBuffer().append("HEAP = ").append(i7 - i6).append("K / ").append(i7).append("K").toString(), 5, 5, 20);
                    }
                    }

                    if (cheatMapCoords) {
                    comboStreak += 1;
                    long l2;
                    if ((l2 = System.currentTimeMillis()) - bestTimeMs > 1000L) {
                    bonusCount3 = 1000 * comboStreak / (int)(l2 - bestTimeMs);
                    comboStreak = 0;
                    bestTimeMs = l2;
                    }
                    if ((fonts != null) && (fonts[1] != null) && (fonts[1].getImage() != null)) {
                    int i8 = cheatUnlockLevel ? 20 : 0;
                    setClipRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(-16777216);
                    fillRect(0, i8, screenWidth / 3, 20);
                    graphics.setColor(-1);
                    graphics.drawString(new StringBuffer().append("FPS = ").append(bonusCount3).toString(), 5, i8 + 5, 20);
                    }
                    }

                    if (cheatCodeBuffer != null) {
                        if (cheatIndex2 <= 0) {
                            cheatCodeBuffer = null;
                        }else {
                            cheatIndex2--;
                            graphics.setColor(-16777216);
                            fillRect(0, 0, screenWidth / 3, 20);
                            graphics.setColor(-1);
                            drawText(cheatCodeBuffer, 0, 0, 20);
                            Sound.update();
                        }
                    }else {
                        Sound.update();
                    }

                }catch (Exception localException6) {
                    fadeDuration = -1;
                } 

            isMidletActive=false;
            offscreenGraphics=null;
        }
    }


  private static void resetFlagStates() {
    if ((levelBytes == null) || (flagStates == null)) return;
    for (int i = 0; i < flagCount; i++) {
      levelBytes[i] = 0;
      flagStates[i] = 0;
    }
  }

  private static void loadMap(String paramString, int paramInt1, int paramInt2) {
    openResource(paramString);
    rowBuffer = (int[])readEntry(0);
    readEntry(1);

    clearPendingFlags();
  }

  static final int toFixed(int x) { return x << 8; }
  static final int roundFromFixed(int x) { return x + 128 >> 8; }
  static final int distSquared(int x, int y) { return x * x + y * y; }

  static int randomRange(int paramInt1, int paramInt2) {
    if (paramInt2 != paramInt1) {
      int next;
      if ((next = random.nextInt()) < 0)
        next = -next;
      return paramInt1 + next % (paramInt2 - paramInt1);
    }
    return paramInt2;
  }

  static final int randomInt() { return random.nextInt(); }

  static final int degreesToAngle(int paramInt) { return paramInt * angleScale / 360; }

  static final int cosine(int paramInt) { return sine(ANGLE_90 - paramInt); }

  // quarter-wave lookup in the sine table
  static int sine(int paramInt) {
    int i = 0;
    if(paramInt<0) paramInt=-paramInt;
    if((paramInt=paramInt&ANGLE_360-1)<=ANGLE_90) return rowBuffer[paramInt];
    else if(paramInt<ANGLE_180){ i=ANGLE_180-paramInt; return -rowBuffer[i]; }
    else if(paramInt<=ANGLE_270){ i=paramInt-ANGLE_180; return -rowBuffer[i]; }
    else{ i=ANGLE_360-paramInt; return rowBuffer[i]; }
  }

  private static int tangent(int paramInt) {
    int i = 0;
    if ((i = sine(paramInt)) == 0) return 2147483647;
    return (cosine(paramInt) << 8) / i;
  }

  private static int findAngle(int paramInt1, int paramInt2, int paramInt3) {
    int i = 0;
    while (paramInt1 + 1 < paramInt2) {
      i = paramInt1 + paramInt2 >> 1;
      if (paramInt3 > tangent(i)) paramInt1 = i;
      else paramInt2 = i; 
    }
    i = (paramInt3 < tangent(paramInt2)) ? paramInt1 : paramInt2;
    return i;
  }

  // the lookup table is built on first use
  static int arcTangent2(int paramInt1, int paramInt2) {
    if (angleTable == null) {
      angleTable = new int[cacheLimit + 1];
      for (int i = 0; i < cacheLimit + 1; i++) if (cacheLimit <= 0)
          angleTable[i] = (cacheLimit == 0) ?
            (i > 0) ? ANGLE_90 : (i == 0) ? 0 : ANGLE_270 :
            (i > 0) ? findAngle(ANGLE_90, ANGLE_180, i * cacheLimit / cacheLimit) : (i == 0) ? ANGLE_180 : findAngle(ANGLE_180, ANGLE_270, i * cacheLimit / cacheLimit);
        else angleTable[i] = (i > 0) ? findAngle(0, ANGLE_90, i * cacheLimit / cacheLimit) : (i == 0) ? 0 : findAngle(ANGLE_270, ANGLE_360, i * cacheLimit / cacheLimit); 
    } 
    if (paramInt1 == 0) { if (paramInt2 > 0) return ANGLE_90;  if (paramInt2 == 0) return 0;  return ANGLE_270; }  if (paramInt1 > 0)
    {  if (paramInt2 >= 0) return (paramInt1 >= paramInt2) ? angleTable[paramInt2 * cacheLimit / paramInt1] : (ANGLE_90 - angleTable[paramInt1 * cacheLimit / paramInt2]);  paramInt2 = -paramInt2; return (paramInt1 >= paramInt2) ? (ANGLE_360 - angleTable[paramInt2 * cacheLimit / paramInt1]) : (ANGLE_270 + angleTable[paramInt1 * cacheLimit / paramInt2]); }  paramInt1 = -paramInt1; return (paramInt2 >= 0) ?
     ((paramInt1 >= paramInt2) ? (ANGLE_180 - angleTable[paramInt2 * cacheLimit / paramInt1]) : (ANGLE_90 + angleTable[paramInt1 * cacheLimit / paramInt2])) :  ((paramInt1 >= (paramInt2 = -paramInt2)) ? (ANGLE_180 + angleTable[paramInt2 * cacheLimit / paramInt1]) : (ANGLE_270 - angleTable[paramInt1 * cacheLimit / paramInt2]));
  }




  private static final int blendPoint(int b2, int b3, int a1, int a2, int a3, int a4) { return (b2 * a3 + b3 * 2 * a2 + a1 * a4) / (1 << 16); }
  // quadratic Bezier point at parameter paramInt7 (0..cacheLimit), stored in frameStartX/frameStartY
  static void interpolate(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7) {
    int i = paramInt7 * paramInt7; int j = cacheLimit - paramInt7;
    int k = j * paramInt7;
    j = j * j;
    frameStartX = blendPoint(paramInt1, paramInt3, paramInt5, k, j, i);
    frameStartY = blendPoint(paramInt2, paramInt4, paramInt6, k, j, i);  }



  private static int mulFixed(int a, int b) {
      return (int)(((long)a * b + 128 >> 8));
  }
  private static int divFixed(int a, int b) {
      return (int)(((long)a << 8 << 1) / b + 1L) >> 1;
  }

/** Clips the line through (x1, y1) and (x2, y2) to the rectangle; the end points go to matrix. Returns 0 if it misses, 2 for a single point, else 4. */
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

    matrix[0][0] = x3;
    matrix[0][1] = y3;
    matrix[1][0] = x4;
    matrix[1][1] = y4;

    if (x3 == x4 && y3 == y4) return 2;
    return 4;
  }


  static final int absValue(int paramInt) {
    return (paramInt>0)?paramInt:-paramInt;
  }

  static final int maxValue(int paramInt1, int paramInt2) {
    return (paramInt2 >= paramInt1) ? paramInt2 : paramInt1;
  }

}
