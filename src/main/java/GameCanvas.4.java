import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Drawable, Runnable, Layout {
  static Player2 player;

  public static Graphics graphics = null;

  private static int screenWidth = 176;
  private static int screenHeight = 220;

  private static Image bannerImage = null;
  public static int[] cameraBounds;

  private static int mode;
  public static int gameState;
  private static boolean drawSuspended;
  private static boolean busy;
  public static int frameCounter3;
  private static boolean flagW;
  public static int difficulty;
  private static boolean hasMenuItems;
  private static boolean dialogOpen;
  private static int[] tileFlags;
  private static int[] activeList;
  private static int[] commandCodes;
  private static int bonusCount2;
  private static int bonusIndex;
  private static int chainTimer;
  private static int listVisible;
  private static int dialogState;
  private static boolean isTutorial;
  private static boolean isBossBattle;
  private static int dragStartX;
  private static int fontWidth;
  private static int dragStartY;
  private static int[] listPositions;
  private static int[] dialogIds;
  private static int[] codeArray;
  private static int[] buttonIds;
  private static boolean directionFlag;
  private static int messageState;
  private static int endDelay;
  private static String currentLabel;
  private static int menuChoice;
  
  private static boolean hasSave;
  private static int messageTimeout;
  private static byte[] dataBlob;
  private static boolean[] saveFlags;
  private static boolean hasSaveExtras;
  private static boolean isWaiting;
  private static boolean cacheReady;
  static boolean cheatsDisabled;
  private static boolean finalFlag;
  public static int frameCounter5;
  public static int cursorY2;
  private static boolean optionFlag;
  private static int hoverIndex;
  private static int pageEnd;
  private static boolean[] buttonHeld;
  private static boolean canContinue;
  private static int cursorY;
  private static Button fadeMenu;
  private static Button bottomArrow;
  private static int actionCode;
  private static int animationOffset;
  public static BitmapFont[] fonts;
  private static String bodyText;
  private static int frameCount;
  private static long frameStart;

  private static long bestTimeMs;
  public static int currentLevel;
  private static int bossPhase;
  private static int bossHp;
  
  public static int ammo;
  private static int bestStep;
  public static int difficulty2;
  private static boolean hasPendingSave;
  public static short[] shortBuffer;

  private static int[] bestScores;
  private static boolean extraFlag;
  private static int lastSceneId;
  private static BitmapFont[] backdrops;
  static int frameDelta;

  // Steps the fade timer; returns true once a fade in or out has finished.
  private static boolean advanceTimer(boolean resolve) {
    if(dialogState != 0 && frameCount == 0)
      frameCount = -1;
    if(frameCount > 0) {
      if((frameStart += (long)frameDelta) > 100L) {
        frameStart = 100L;
        frameCount = 0;
        return true;
      }
    } else if(frameCount < 0) {
      if((frameStart -= (long)frameDelta) <= 0L) {
        frameStart = 0L;
        frameCount = 0;
        if(resolve) {
          if(dialogState == 4) {
            setState(difficulty);
          } else if(dialogState == 1) {
            setState(4);
          } else if(dialogState == 2) {
            directionFlag = true;
            frameCount = 1;
          } else if(dialogState == 3) {
            directionFlag = false;
            frameCount = 1;
          }
        }
        dialogState = 0;
        return true;
      }
    }
    return false;
  }

  private static void drawTopArrows(int topY, int bottomY) {
    if(fadeMenu == null)
      fadeMenu = new Button(backdrops[2], 0, 0);
    if(bottomArrow == null)
      bottomArrow = new Button(backdrops[2], 0, 0);
    fadeMenu.update(frameDelta);
    bottomArrow.update(frameDelta);
    fadeMenu.setAnimation(30, -1);
    fadeMenu.setPosition(screenWidth >> 1, topY - 16 - 5);
    fadeMenu.paint();
    bottomArrow.setAnimation(29, -1);
    bottomArrow.setPosition(screenWidth >> 1, bottomY + 16);
    bottomArrow.paint();
  }

  private static void drawMenuList(int top) {
    if(activeList == codeArray)
      drawTopArrows(70, 155);
    int y = top - ((chainTimer < listVisible ? chainTimer : listVisible) - 1 << 3) + 2;
    if(gameState == 8 && mode == 11)
      y -= 30;
    if(gameState == 8) {
    }
    int headerY = y;
    if(activeList == buttonIds && mode == 11)
      y += 10;
    for(int row = 0; row < (chainTimer < listVisible ? chainTimer : listVisible); row++) {
      int slot;
      if((slot = (bonusIndex + row) % chainTimer) >= 0) {
        String label;
        if(activeList != null) {
          int code;
          label = getLocalizedText(code = commandCodes[slot] & 0xfffffff);
        } else {
          StringBuffer buf = new StringBuffer();
          int zero = 0;
          label = buf.append(getLocalizedText(0)).append(" ").append(slot + 1).toString();
        }
        String text = label;
        fonts[1].measure(text.toUpperCase());
        int fontHeight = BitmapFont.measuredWidth();
        if(activeList == codeArray) {
          if(row + bonusIndex == bonusCount2) {
            if(!isMultiBranch() || !canContinue)
              backdrops[2].drawFrameTransformed(graphics, 31, 0, 87, y + 8 - 6, 0);
            cursorY = y - 6;
          }
          if(isBossBattle) {
            dragStartX = 0;
            dragStartY = 0;
            isBossBattle = false;
          }
          dragStartX++;
          if((commandCodes[slot] & 0x80000000) != Integer.MIN_VALUE)
            setClipRect(44, y - 6, 88, 12);
          fonts[1].setPalette(isItemLocked(slot) ? 2 : 1);
          if(row + bonusIndex == bonusCount2 && !isItemLocked(slot)) {
            int flagBits = commandCodes[slot] & 0x80000000;
            fonts[1].setPalette(0);
          }
          if(isItemLocked(slot) && row + bonusIndex == bonusCount2) {
            if((commandCodes[slot] & 0x80000000) != Integer.MIN_VALUE)
              fonts[1].setPalette(2);
            else
              fonts[1].setPalette(2);
          } else if(isItemLocked(slot) && row + bonusIndex != bonusCount2) {
            if((commandCodes[slot] & 0x80000000) != Integer.MIN_VALUE)
              fonts[1].setPalette(2);
          } else if(!isItemLocked(slot) && row + bonusIndex != bonusCount2 && (commandCodes[slot] & 0x80000000) != Integer.MIN_VALUE) {
            fonts[1].setPalette(1);
          }
          if(row + bonusIndex == bonusCount2 && dragStartX > 100 && fontHeight > 94) {
            fonts[1].measure(truncateLabel(text.toUpperCase(), 14));
            int width = BitmapFont.measuredWidth();
            dragStartY += fontWidth;
            if(actionCode == 1 && canContinue) {
              dragStartY = 0;
              fonts[1].drawString(graphics, truncateLabel(text.toUpperCase(), 14), dragStartY + 88 - width / 2, y, 6);
            } else {
              fonts[1].drawString(graphics, text.toUpperCase(), dragStartY + 88 - width / 2, y, 6);
            }
            if(dragStartY < 44 - fontHeight - (88 - width / 2) - 20)
              dragStartY = 132;
          } else {
            String copy = text;
            int isCurrent = bonusIndex == listPositions[4] ? 1 : 0;
            int key = 261;
            int matched;
            if(!copy.equals(getLocalizedText(261))) {
              int key262 = 262;
              if(!copy.equals(getLocalizedText(262))) {
                int key263 = 263;
                if(!copy.equals(getLocalizedText(263))) {
                  int key265 = 265;
                  if(!copy.equals(getLocalizedText(265))) {
                    int key264 = 264;
                    if(!copy.equals(getLocalizedText(264))) {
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
            int matchedFlag = matched;
            if((isCurrent != 0 && matchedFlag != 0 ? 1 : 0) != 0) {
              drawTopArrows(70, 155);
              continue;
            }
            if((commandCodes[slot] & 0x80000000) != Integer.MIN_VALUE && fontHeight > 94) {
              fonts[1].measure(truncateLabel(text.toUpperCase(), 14));
              int width = BitmapFont.measuredWidth();
              int savedHl = fonts[1].getPalette();
              if(!isItemLocked(slot) && isInMenuIds(slot) && bonusCount2 != slot)
                fonts[1].setPalette(4);
              fonts[1].drawString(graphics, truncateLabel(text.toUpperCase(), 14), 88 - width / 2, y, 6);
              fonts[1].setPalette(savedHl);
            } else {
              int savedHighlight = -1;
              if((bossPhase != 5 && canContinue && slot == listPositions[bossPhase] + animationOffset + 1 ? 1 : 0) != 0) {
                savedHighlight = fonts[1].getPalette();
                fonts[1].setPalette(0);
              }
              if(!isItemLocked(slot) && isInMenuIds(slot) && bonusCount2 != slot)
                fonts[1].setPalette(4);
              fonts[1].drawString(graphics, text.toUpperCase(), screenWidth >> 1, y, 3);
              fonts[1].setPalette(savedHighlight);
            }
          }
          setClipRect(0, 0, screenWidth, screenHeight);
        } else {
          if(activeList == buttonIds) {
            int key = 320;
            if(text.equals(getLocalizedText(320))) {
              if(dialogOpen) {
                StringBuffer buf = new StringBuffer();
                int key320 = 320;
                StringBuffer buf1 = buf.append(getLocalizedText(320));
                int key34 = 34;
                text = buf1.append(getLocalizedText(34)).toString();
              } else {
                StringBuffer buf = new StringBuffer();
                int key320 = 320;
                StringBuffer buf1 = buf.append(getLocalizedText(320));
                int key35 = 35;
                text = buf1.append(getLocalizedText(35)).toString();
              }
            } else {
              int key30 = 30;
              if(text.equals(getLocalizedText(30))) {
                if(hasMenuItems) {
                  StringBuffer buf = new StringBuffer();
                  int key30b = 30;
                  StringBuffer buf1 = buf.append(getLocalizedText(30));
                  int key34 = 34;
                  text = buf1.append(getLocalizedText(34)).toString();
                } else {
                  StringBuffer buf = new StringBuffer();
                  int key30b = 30;
                  StringBuffer buf1 = buf.append(getLocalizedText(30));
                  int key35 = 35;
                  text = buf1.append(getLocalizedText(35)).toString();
                }
              }
            }
          }
          boolean isSelected = row + bonusIndex == bonusCount2;
          if((commandCodes[slot] & 0x80000000) == Integer.MIN_VALUE) {
            fonts[1].setPalette(2);
          } else if(isSelected) {
            if(gameState == 11) {
              fonts[1].setPalette(0);
            } else {
              int key = 63;
              if(!text.equals(getLocalizedText(63))) {
                int key66 = 66;
                if(!text.equals(getLocalizedText(66)))
                  fonts[1].setPalette(4);
                else
                  fonts[1].setPalette(3);
              } else {
                fonts[1].setPalette(3);
              }
            }
            if(gameState == 11) {
              graphics.setColor(2969429);
              fillRect(Layout.centerX, y - 6 - 1, 131, 14);
              graphics.setColor(4482923);
              fillRect(Layout.centerX + 1, y - 6, 129, 12);
            } else {
              graphics.setColor(15791092);
              fillRect(Layout.centerX + 1, y - 6, 129, 12);
            }
          } else if(gameState == 11) {
            fonts[1].setPalette(1);
          } else {
            int key = 63;
            if(!text.equals(getLocalizedText(63))) {
              int key66 = 66;
              if(!text.equals(getLocalizedText(66)))
                fonts[1].setPalette(0);
              else
                fonts[1].setPalette(3);
            } else {
              fonts[1].setPalette(3);
            }
          }
          if(activeList == null && !buttonHeld[slot])
            fonts[1].setPalette(2);
          int key = 63;
          if(text.equals(getLocalizedText(63)) && !hasSaveExtras && (System.currentTimeMillis() & 0x200L) != 0L)
            fonts[4].drawFrame(graphics, 51, 141, y - 5, 0);
          String wrapped = wrapText(fonts[1], text.toUpperCase(), isSelected, 113);
          if(isSelected)
            setClipRect(30, y - 20, 130, 40);
          fonts[1].drawString(graphics, wrapped, (screenWidth >> 1) + (isSelected ? -lastSceneId : 0), y, 3);
          setClipRect(0, 0, 176, 220);
        }
      }
      if(activeList == buttonIds || activeList == dialogIds) {
        y += 22;
      } else {
        int[] activeCopy = activeList; int[] codeCopy = codeArray;
        y += 16;
      }
    }
    y -= 16;
    if(chainTimer > listVisible && activeList != codeArray && activeList != buttonIds)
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
    if(isTutorial || cheatsDisabled)
      return false;
    if(index > listPositions[ammo] + bestStep + ((ammo != 1 && ammo != 2 && ammo != 4 && ammo != 5 ? 0 : 1) != 0 ? 0 : 1))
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
    messageState = 1;
    hasSave = instant;
    endDelay = textId;
    int textCopy = textId;
    currentLabel = getLocalizedText(textId);
    menuChoice = choice;
    bodyText = fonts[1].wrap(currentLabel, 110);
    fonts[1].measure(bodyText);
    messageTimeout = BitmapFont.measuredHeight();
  }

  public static final String lookupString(int id) {
    return getLocalizedText(id);
  }

  public static void saveGame(boolean includeStats) {
    if(dataBlob == null)
      dataBlob = new byte[337];
    else if(dataBlob.length < 337)
      dataBlob = new byte[337];
    writeByte(dataBlob, 0, (byte) 1);
    writeByte(dataBlob, 3, (byte) currentLevel);
    writeByte(dataBlob, 4, (byte) bossPhase);
    writeByte(dataBlob, 5, (byte) bossHp);
    writeByte(dataBlob, 6, (byte) ammo);
    writeByte(dataBlob, 7, (byte) bestStep);
    writeByte(dataBlob, 8, (byte) (hasPendingSave ? 1 : 0));
    writeByte(dataBlob, 9, (byte) (cheatsDisabled ? 1 : 0));
    writeByte(dataBlob, 10, (byte) difficulty2);
    writeByte(dataBlob, 11, (byte) (optionFlag ? 1 : 0));
    if(player != null && player.equippedUnit != null)
      writeByte(dataBlob, 12, (byte) (classify(player.equippedUnit) + 1));
    if(player != null && player.armorUnit != null)
      writeByte(dataBlob, 13, (byte) (classify(player.armorUnit) + 1));
    writeByte(dataBlob, 325, (byte) (hasSaveExtras ? 1 : 0));
    if(includeStats) {
      System.arraycopy(Player2.statusBytes, 0, dataBlob, 14, 300);
      if(player != null) {
        writeByte(dataBlob, 315, (byte) (player.shielded ? 1 : 0));
        writeShort(dataBlob, 316, (short) player.health);
        writeShort(dataBlob, 318, (short) player.energy);
        writeByte(dataBlob, 320, (byte) player.level);
      }
      writeShort(dataBlob, 326, (short) bestScores[bossPhase]);
    }
    writeByte(dataBlob, 328, (byte) (saveFlags[0] ? 1 : 0));
    writeByte(dataBlob, 329, (byte) (saveFlags[1] ? 1 : 0));
    writeByte(dataBlob, 330, (byte) (saveFlags[2] ? 1 : 0));
    writeByte(dataBlob, 331, (byte) (saveFlags[3] ? 1 : 0));
    writeByte(dataBlob, 332, (byte) (saveFlags[4] ? 1 : 0));
    writeByte(dataBlob, 334, (byte) (cacheReady ? 1 : 0));
    writeByte(dataBlob, 335, (byte) (extraFlag ? 1 : 0));
    writeByte(dataBlob, 333, (byte) (isWaiting ? 1 : 0));
    writeByte(dataBlob, 336, (byte) (finalFlag ? 1 : 0));
    try {
      writeRecord("/HP7_P2", dataBlob);
    } catch(Exception ex) {
      Exception copy = ex;
      ex.printStackTrace();
    }
  }

  private static void loadGame() {
    dataBlob = null;
    String path = "/HP7_P2";
    if((dataBlob = readRecord("/HP7_P2")) == null) {
      saveGame(true);
    } else if(dataBlob.length < 337) {
      saveGame(true);
    } else if(dataBlob[0] != 1) {
      saveGame(true);
    }
    byte[] dataCopy1 = dataBlob; int index1 = 3; byte[] dataRef1 = dataCopy1; currentLevel = dataCopy1[index1];
    byte[] dataCopy2 = dataBlob; int index2 = 4; byte[] dataRef2 = dataCopy2; bossPhase = dataCopy2[index2];
    byte[] dataCopy3 = dataBlob; int index3 = 5; byte[] dataRef3 = dataCopy3; bossHp = dataCopy3[index3];
    byte[] dataCopy4 = dataBlob; int index4 = 6; byte[] dataRef4 = dataCopy4; ammo = dataCopy4[index4];
    byte[] dataCopy5 = dataBlob; int index5 = 7; byte[] dataRef5 = dataCopy5; bestStep = dataCopy5[index5];
    byte[] dataCopy6 = dataBlob; int index6 = 8; byte[] dataRef6 = dataCopy6; hasPendingSave = dataCopy6[index6] == 1;
    byte[] dataCopy7 = dataBlob; int index7 = 9; byte[] dataRef7 = dataCopy7; cheatsDisabled = dataCopy7[index7] == 1;
    byte[] dataCopy8 = dataBlob; int index8 = 10; byte[] dataRef8 = dataCopy8; difficulty2 = dataCopy8[index8];
    byte[] dataCopy9 = dataBlob; int index9 = 11; byte[] dataRef9 = dataCopy9; optionFlag = dataCopy9[index9] == 1;
    byte[] dataCopy10 = dataBlob; int index10 = 12; byte[] dataRef10 = dataCopy10; hoverIndex = dataCopy10[index10] - 1;
    byte[] dataCopy11 = dataBlob; int index11 = 13; byte[] dataRef11 = dataCopy11; pageEnd = dataCopy11[index11] - 1;
    System.arraycopy(dataBlob, 14, Player2.statusBytes, 0, 300);
    restoreSaveExtras();
    byte[] dataCopy12 = dataBlob; int index12 = 325; byte[] dataRef12 = dataCopy12; hasSaveExtras = dataCopy12[index12] == 1;
    boolean[] flags1 = saveFlags; byte[] dataCopy13 = dataBlob; int index13 = 328; byte[] dataRef13 = dataCopy13; flags1[0] = dataCopy13[index13] == 1;
    boolean[] flags2 = saveFlags; byte[] dataCopy14 = dataBlob; int index14 = 329; byte[] dataRef14 = dataCopy14; flags2[1] = dataCopy14[index14] == 1;
    boolean[] flags3 = saveFlags; byte[] dataCopy15 = dataBlob; int index15 = 330; byte[] dataRef15 = dataCopy15; flags3[2] = dataCopy15[index15] == 1;
    boolean[] flags4 = saveFlags; byte[] dataCopy16 = dataBlob; int index16 = 331; byte[] dataRef16 = dataCopy16; flags4[3] = dataCopy16[index16] == 1;
    boolean[] flags5 = saveFlags; byte[] dataCopy17 = dataBlob; int index17 = 332; byte[] dataRef17 = dataCopy17; flags5[4] = dataCopy17[index17] == 1;
    byte[] dataCopy18 = dataBlob; int index18 = 333; byte[] dataRef18 = dataCopy18; isWaiting = dataCopy18[index18] == 1;
    byte[] dataCopy19 = dataBlob; int index19 = 334; byte[] dataRef19 = dataCopy19; cacheReady = dataCopy19[index19] == 1;
    byte[] dataCopy20 = dataBlob; int index20 = 335; byte[] dataRef20 = dataCopy20; extraFlag = dataCopy20[index20] == 1;
    byte[] dataCopy21 = dataBlob; int index21 = 336; byte[] dataRef21 = dataCopy21; finalFlag = dataCopy21[index21] == 1;
  }

  private static void restoreSaveExtras() {
    if(player != null) {
      Player2 playerRef = player; byte[] dataCopy1 = dataBlob; int index1 = 315; byte[] dataRef1 = dataCopy1; playerRef.shielded = dataCopy1[index1] == 1;
      player.health = readShort(dataBlob, 316);
      player.energy = readShort(dataBlob, 318);
      Player2 playerRef2 = player; byte[] dataCopy2 = dataBlob; int index2 = 320; byte[] dataRef2 = dataCopy2; playerRef2.level = dataCopy2[index2];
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
    bossPhase = 0;
    bossHp = 0;
    ammo = 0;
    bestStep = 0;
    hasPendingSave = false;
    isWaiting = false;
    cheatsDisabled = false;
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
    bossPhase = 0;
    bossHp = 0;
    ammo = 0;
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
  private static void drawThickLine(int x, int y, int dir, int size) {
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
}
