import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Drawable, Runnable, Layout {
   static Player2 player;
   public static int[] cameraBounds;
   public static int gameState;
   private static boolean suspended;
   private static boolean pendingFlag;
   public static int selectedOption;
   public static boolean musicPlaying;
   public static int frameCounter;
   public static int cursorX;
   public static int difficulty;
   private static int[][] altTable;
   private static int bonusCount2;
   private static int dialogState;
   private static boolean isTutorial;
   private static boolean directionFlag;
   private static boolean actionPending;
   private static int endDelay;
   private static int menuChoice;
   private static String levelName;
   private static boolean autoFire;
   private static boolean cacheReady;
   static boolean cheatsDisabled;
   public static int frameCounter2;
   private static boolean isWaiting;
   private static long elapsedMillis;
   private static int[][] branchTable;
   private static boolean[] buttonHeld;
   private static boolean gameOver;
   public static BitmapFont[] fonts;
   private static int frameCount;
   private static long frameStart;
   private static long lastTickTime;
   public static int currentLevel;
   private static int currentStage;
   private static int stageLevel;
   public static int maxStage;
   private static int bestStep;
   public static int difficulty2;
   private static String[] cheatNames;
   private static boolean selecting;
   public static boolean cheatShowPhy;
   private static boolean cheatGolden;
   private static boolean cheatFps;
   public static boolean cheatMem;
   private static boolean cheatMapCoords;
   private static boolean cheatUnlockLevel;
   private static boolean cheatFlagA;
   private static String cheatCodeBuffer;
   private static int cheatIndex2;
   public static byte[][][] tileData;
   public static short[] shortBuffer;
   public static byte[][][] collisionData;
   public static short[] collisionIndex;
   private static int[] codeTable;
   private static int gameState2;
   private static int[] labelIds;
   private static int animTicks;
   static int bonusCount;
   static int enemyHitCount;
   private static int attempts;
   static int hitCount;
   private static long elapsedSeconds;
   static int bonusTimer;
   private static int[] bestScores;
   private static String[] loadedNames;
   private static boolean hasSpecial;
   private static int idleTicks;
   private static boolean isGridVisible;
   private static boolean blinkDone;
   private static int clearedStage;
   private static boolean extraFlag;
   static Effect2 effect;
   static int activeSlot;
   private static boolean effectActive;
   private static int layoutMode;
   static SpeechBubble dialog;
   public static int fadeLevel;
   public static Graphics graphics = null;
   private static int screenWidth = 176;
   private static int screenHeight = 220;
   private static MIDlet midlet;

   private static void toggleOption(int option) {
      switch(option) {
        case 0:
            if (gameState == 14) {
               cheatShowPhy = !cheatShowPhy;
               cheatCodeBuffer = cheatNames[option];
               if (!cheatShowPhy) {
                  cheatCodeBuffer = cheatCodeBuffer + " disable";
               }

               cheatIndex2 = 30;
            }
            break;
        case 1:
            cheatGolden = !cheatGolden;
            cheatCodeBuffer = cheatNames[option];
            if (!cheatGolden) {
               cheatCodeBuffer = cheatCodeBuffer + " disable";
            }

            cheatIndex2 = 30;
            break;
        case 2:
            cheatFps = !cheatFps;
            cheatCodeBuffer = cheatNames[option];
            if (!cheatFps) {
               cheatCodeBuffer = cheatCodeBuffer + " disable";
            }

            cheatIndex2 = 30;
            break;
        case 3:
            cheatMem = !cheatMem;
            cheatCodeBuffer = cheatNames[option];
            if (!cheatMem) {
               cheatCodeBuffer = cheatCodeBuffer + " disable";
            }

            cheatIndex2 = 30;
            break;
        case 4:
            cheatMapCoords = !cheatMapCoords;
            cheatCodeBuffer = cheatNames[option];
            if (!cheatMapCoords) {
               cheatCodeBuffer = cheatCodeBuffer + " disable";
            }

            cheatIndex2 = 30;
            break;
        case 5:
            cheatUnlockLevel = !cheatUnlockLevel;
            cheatCodeBuffer = cheatNames[option];
            if (!cheatUnlockLevel) {
               cheatCodeBuffer = cheatCodeBuffer + " disable";
            }

            cheatIndex2 = 30;
            break;
        case 6:
            cheatFlagA = !cheatFlagA;
            cheatCodeBuffer = cheatNames[option];
            if (!cheatFlagA) {
               cheatCodeBuffer = cheatCodeBuffer + " disable";
            }

            cheatIndex2 = 30;
            break;
        case 7:
            isTutorial = !isTutorial;
            refreshOptions();
            cheatCodeBuffer = cheatNames[option];
            if (!isTutorial) {
               cheatCodeBuffer = cheatCodeBuffer + " disable";
            }

            cheatIndex2 = 30;
            break;
        case 8:
            if (player != null) {
               player.level++;
               if (player.level >= Player2.maxHealthTable.length) {
                  player.level = Player2.maxHealthTable.length - 1;
               }

               cheatCodeBuffer = "Levle=" + Integer.toString(player.level);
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
      (new StringBuffer()).append("length::").append(data.length);
      int pos = 0;
      pos++;
      short groupCount = (short)data[0];
      if (collision) {
         collisionData = new byte[groupCount][][];
         collisionIndex = new short[groupCount];
      } else {
         tileData = new byte[groupCount][][];
         shortBuffer = new short[groupCount];
      }

      for(int group = 0; group < groupCount; ++group) {
         if (collision) {
            collisionIndex[group] = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
         } else {
            shortBuffer[group] = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
         }

         pos += 2;
         byte frameTotal = data[pos++];
         pos += 2;
         if (collision) {
            collisionData[group] = new byte[frameTotal][];
         } else {
            tileData[group] = new byte[frameTotal][];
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
               collisionData[group][frame] = new byte[frameLength + 2];
               headerSizes[frame] = stepsStart - frameStartPos;
               System.arraycopy(data, frameStartPos, collisionData[group][frame], 0, frameLength);
               collisionData[group][frame][frameLength] = (byte)headerSizes[frame];
               collisionData[group][frame][frameLength + 1] = (byte)(headerSizes[frame] >> 8);
            } else {
               tileData[group][frame] = new byte[frameLength + 2];
               headerSizes[frame] = stepsStart - frameStartPos;
               System.arraycopy(data, frameStartPos, tileData[group][frame], 0, frameLength);
               tileData[group][frame][frameLength] = (byte)headerSizes[frame];
               tileData[group][frame][frameLength + 1] = (byte)(headerSizes[frame] >> 8);
            }
         }
      }

   }

   static int lookupCode(int code) {
      return codeTable[code - 100];
   }

   static int loadReplayBlock(byte[] data, int pos, boolean skip) {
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

   static int loadReplayHeader(byte[] data, int pos, boolean skip) {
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
            sprite.baseParam = 1;
            break;
         case 10:
            ((Player2)sprite).shielded = false;
            sprite.baseParam = 0;
            sprite.baseParam = sprite.params[1];
            break;
         case 11:
            ((Player2)sprite).rank = 100;
            ((Player2)sprite).baseParam = 1;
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

   public static boolean isGameRunning() {
      return gameState2 == 1;
   }

   public static void restartStage(int stage, int step) {
      setState(16);
      bonusCount2 = 0;
      startMessage(205, 1, true);
   }

   private void updateStage(int phase) {
      if (phase == 0) {
         player.shielded = false;
         frameCount = 1;
         frameStart = 0L;
         clearedStage = currentStage;
         if (!hasSpecial && !gameOver) {
            cursorX = 2;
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
            player.health = player.getFrame();
            player.energy = player.getFrameCount();
            if (currentStage >= buttonHeld.length) {
               difficulty = 15;
               currentStage = 0;
               stageLevel = 0;
               cheatsDisabled = true;
               if (difficulty2 == 2) {
                  extraFlag = true;
               }

               autoFire = false;
               isWaiting = false;
               maxStage = 0;
               bestStep = 0;
               cacheReady = true;
            } else {
               difficulty = 20;
            }

            saveGame(true);
            hasSpecial = true;
         }

         if (gameOver || !cheatsDisabled || clearedStage < buttonHeld.length - 1) {
            if (gameOver) {
               switchScreen(2, -1, false);
            } else {
               switchScreen(0, 2, false);
            }
         } else {
            switchScreen(-1, 0, false);
         }

         applyState(9, false);
         directionFlag = false;
      }

      if (phase == 1) {
         if (!gameOver && isActionActive(32768)) {
            applyState(20, false);
            resetInput();
            isGridVisible = false;
            blinkDone = false;
            if (gameOver) {
               gameOver = false;
               player.health = player.getFrame();
               player.energy = player.getFrameCount();
               cursorX = 2;
               difficulty = 6;
            }

            setState(4);
            idleTicks = (hitCount = (enemyHitCount = (bonusCount = 0)));
            hasSpecial = false;
            attempts = 0;
            elapsedSeconds = 0L;
            bonusTimer = 0;
            elapsedMillis = 0L;
            fadeLevel = 0;
            saveGame(true);
         } else if (gameOver && isActionActive(65536)) {
            actionPending = true;
            endDelay = 100;
            menuChoice = 1;
         } else if (isActionActive(65536) && (gameOver || !cheatsDisabled || clearedStage < buttonHeld.length - 1)) {
            applyState(11, false);
            directionFlag = true;
            dialogState = 0;
            startMessage(100, 0, false);
         }

         if (actionPending) {
            actionPending = false;
            frameStart = 0L;
            frameCount = 1;
            if (endDelay == 100) {
               if (menuChoice == 1) {
                  player.health = player.getFrame();
                  player.energy = player.getFrameCount();
                  cursorX = 2;
                  difficulty = 6;
                  setState(4);
                  idleTicks = (hitCount = (enemyHitCount = (bonusCount = 0)));
                  hasSpecial = false;
                  attempts = 0;
                  elapsedSeconds = 0L;
                  bonusTimer = 0;
                  elapsedMillis = 0L;
                  fadeLevel = 0;
                  saveGame(true);
               }
            }
         }

         advanceTimer(false);
      }

      if (phase == 2 && !suspended) {
         graphics.setColor(0);
         setClipRect(0, 0, 176, 220);
         graphics.setColor(0);
         fillRect(0, 0, 176, 220);
         int panelHeight = 152;
         int marginX = screenWidth - 166;
         int marginY = screenHeight - 152;
         graphics.setColor(0);
         fillRect(0, 0, 176, 220);
         graphics.setColor(1711276032);
         fillAlphaRect(graphics, 0, 0, 176, 220);
         int rows = labelIds.length;
         int textX = (marginX >> 1) + 15;
         int textY = (marginY >> 1) + 46;
         ++animTicks;
         setClipRect(marginX >> 1, marginY >> 1, 167, 220);
         loadedNames[0] = formatNumber(attempts, 0);
         loadedNames[1] = formatNumber(bonusCount, 0);
         loadedNames[2] = formatNumber(enemyHitCount, 0);
         int score = 5000 - 1000 * attempts + bonusCount * 1000 - enemyHitCount * 5000 + (10000 - bonusTimer);
         if (score < 0) {
            score = 0;
         }

         loadedNames[3] = formatNumber(bonusTimer, 0);
         bestScores[currentStage] = score;
         elapsedSeconds = elapsedMillis / 1000L;
         int hours = (int)(elapsedSeconds / 3600L);
         int minutes = (int)(elapsedSeconds - (long)(hours * 3600)) / 60;
         int seconds = (int)(elapsedSeconds - (long)(hours * 3600) - (long)(minutes * 60));
         loadedNames[5] = hours + ":" + (minutes < 10 ? "0" + minutes : minutes + "") + ":" + (seconds < 10 ? "0" + seconds : "" + seconds);
         // the total adds a time bonus for every second under 150
         int total = (int)((long)score + (150L - elapsedSeconds) * 100L);
         loadedNames[4] = formatNumber(total, 0);
         if (total >= 15000) {
            loadedNames[6] = getLocalizedText(450);
         } else if (total >= 11500) {
            loadedNames[6] = getLocalizedText(449);
         } else {
            loadedNames[6] = getLocalizedText(448);
         }

         for(int row = 0; row < rows; ++row) {
            if (row == 4) {
               textY += panelHeight / (rows << 1);
            } else {
               int savedColor = fonts[1].getColorState();
               int savedColor2 = fonts[1].getColorState();
               fonts[1].setColorState(5);
               fonts[1].setColorState(5);
               int clipX = graphics.getClipX();
               int clipY = graphics.getClipY();
               int clipWidth = graphics.getClipWidth();
               int clipHeight = graphics.getClipHeight();
               setClipRect(0, 0, 176, 220);
               BitmapFont titleFont = fonts[1];
               String title = getLocalizedText(203);
               int titleColor = titleFont.getColorState();
               titleFont.setColorState(0);
               titleFont.drawString(graphics, title, 88, 15, 17);
               titleFont.setColorState(titleColor);
               setClipRect(clipX, clipY, clipWidth, clipHeight);
               String label = getLocalizedText(labelIds[row]);
               if (row < rows - 1) {
                  if (row == rows - 1) {
                     fonts[1].setColorState(0);
                  }

                  fonts[1].drawString(graphics, label.toUpperCase(), textX, textY + (row == rows - 1 ? 24 : 0), 20);
                  fonts[1].drawString(graphics, loadedNames[row], 156, textY + (row == rows - 1 ? 24 : 0), 24);
               } else {
                  fonts[1].drawString(graphics, getLocalizedText(labelIds[row]).toUpperCase() + "  " + loadedNames[row], 88, textY + (row == rows - 1 ? 24 : 0), 17);
               }

               setClipRect(0, 0, 176, 220);
               if ((System.currentTimeMillis() & 512L) != 0L && row == rows - 1 && idleTicks++ > rows * 10) {
                  blinkDone = true;
               }

               setClipRect(clipX, clipY, clipWidth, clipHeight);
               fonts[1].setColorState(savedColor);
               fonts[1].setColorState(savedColor2);
               textY += panelHeight / (rows << 1);
            }
         }

         setClipRect(0, 0, 176, 220);
      }

   }

   private static void stopWorker() {
      if (effect != null) {
         while(!effect.isDetached()) {
            effect.release();
         }
      }

      layoutMode = 0;
      effect = null;
      effectActive = false;
      activeSlot = -1;
   }

}
