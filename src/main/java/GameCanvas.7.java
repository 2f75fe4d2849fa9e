import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Drawable, Runnable, Layout {
   static Player2 player;
   static GameSprite followEntity;
   public static int gameState;
   private static int lastScreenId;
   public static int frameCounter3;
   public static Effect2 activeActor;
   private static boolean flagW;
   public static boolean musicPlaying;
   public static int difficulty;
   private static int[] tileFlags;
   private static int chunkEnd;
   private static boolean inputLocked;
   private static boolean autoPlay;
   public static int frameCounter4;
   static final int[][] animTable;
   private static byte[] dataBlob;
   private static int tickCount;
   public static boolean hasSave2;
   private static boolean cacheReady;
   private static boolean finalFlag;
   public static int currentChoice;
   public static int frameCounter5;
   private static boolean blockInput;
   private static boolean confirmed;
   private static boolean autoFire;
   private static boolean forceRefresh;
   private static long elapsedMillis;
   private static boolean canContinue;
   private static boolean endFlag;
   private static boolean gameOver;
   public static int currentLevel;
   public static boolean eventFlag;
   public static int[] mapCells;
   private static byte[] byteBuffer;
   private static TileSet[] layers;
   private static byte[] fontBytes;
   private static String[][] dialogText;
   private static int[] enemyScales;
   private static int tileCount;
   public static int lives;
   public static int cameraHomeX;
   public static int cameraHomeY;
   private static int bonusA;
   private static int bonusB;
   private static int lastLayout;
   public static int[] bulletX;
   private static int[] blockTiles;
   public static int[] bootTiles;
   private static int gridCol;
   private static int gridRow;
   private static int pathIndex;
   private static int scrollX;
   private static int scrollY;
   static boolean isRunning;
   static boolean cameraFollow;
   private static int[] flagTable;
   public static final int[] cameraOffsetsX;
   public static final int[] cameraOffsetsY;
   public static final int[] bgColors;
   public static final int[] colOffsets;
   public static final int[] fixedTable;
   public static final int[] colorTable;
   private static int[] animationFrames;
   public static final int[] cornerFrames;
   public static int actorCount;
   public static GameSprite[] actors;
   private static int particleCount;
   private static GameSprite[] pool;
   public static int effectCount;
   public static SpeechBubble[] effects;
   private static int enemyIndex;
   private static Position[] bullets;
   public static int bulletTotal;
   public static GameSprite[] decorations;
   private static int selectedSlot;
   private static boolean hasBoss;
   private static boolean cheatEntering;
   private static boolean cheatActive;
   private static boolean cheatGolden;
   private static boolean cheatMapCoords;
   static int bonusCount;
   static int enemyHitCount;
   private static int attempts;
   static int hitCount;
   private static long elapsedSeconds;
   static int bonusTimer;
   private static boolean isCombo;
   private static int idleTicks;
   static SpeechBubble dialog;
   private static Story[] dialogues;
   private static int dialogueIndex;
   public static boolean dirtyFlag;
   public static int fadeLevel;
   public static int fadeDirection;
   static int hoverX;
   static int currentIndex;
   static Button confirmButton;
   private static int[] savedState;

   private static void initTables() {
      Button.loadMap(0, readEntry(3), readEntry(4), null, layers[0], true, 16, 0, 0);
      Button.setView(0, 0, 0);
      mapCells[2] = Button.getWidth(0);
      mapCells[3] = Button.getHeight(0);
      mapCells[0] = mapCells[2] / 15;
      mapCells[1] = mapCells[3] / 15;
      mapCells[4] = mapCells[0] * mapCells[1];
      mapCells[5] = 0;
      mapCells[7] = 0;
      mapCells[6] = mapCells[2] - 176;
      mapCells[8] = mapCells[3] - 220;
      fontBytes = readEntry(2);
      byte[] ids = readEntry(4);
      tileCount = 0;
      enemyScales = new int[255];

      int i;
      for(i = 0; i < 255; ++i) {
         enemyScales[i] = -1;
      }

      // load each distinct tile id once (255 marks an empty cell)
      for(i = 0; i < ids.length; ++i) {
         int tileId;
         if((tileId = ids[i] & 255) != 255) {
            boolean found = false;
            int j = 0;

            while(true) {
               if(j < tileCount) {
                  if(enemyScales[j] != tileId) {
                     ++j;
                     continue;
                  }

                  found = true;
               }

               if(!found) {
                  enemyScales[tileCount++] = tileId;
                  layers[0].loadFrames(0, tileId, tileId + 1, -1);
               }
               break;
            }
         }
      }

      layers[0].finishLoading();
      enemyScales = null;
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
      writeByte(dataBlob, 315, (byte)0);
      hasSave2 = true;
      stopWorker();
      followEntity = null;
      setMode(0);
      clearRect(bootTiles);
      resetScroll();
      resetCursor();
      resetInput();
      GameSprite.destroySpawns();
      particleCount = 0;
      int i;
      if(pool != null) {
         for(i = 0; i < 200; ++i) {
            if(pool[i] != null) {
               if(pool[i].type == 150) {
                  pool[i].remove();
               }

               pool[i] = null;
            }
         }
      }

      bulletTotal = 0;
      if(decorations != null) {
         for(i = 0; i < 300; ++i) {
            if(decorations[i] != null) {
               decorations[i] = null;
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
         dialog.release();
         dialog = null;
      }

      GameSprite.frameCache = null;
      GameSprite.cachedSpriteA = null;
      GameSprite.cachedSpriteB = null;
      activeActor = null;
      if(confirmButton != null) {
         confirmButton = null;
      }

      for(i = 0; i < dialogueIndex; ++i) {
         dialogues[i].dispose();
         dialogues[i] = null;
      }

      dialogueIndex = 0;
      clearSlots();
      clearTileMap();
      currentIndex = -1;
      hoverX = -1;
      if(selectedSlot != 0) {
         selectedSlot = 0;
      }

      clearMessages(0);
      clearMessages(1);
      Player2.syncWorldPos();
      tickCount = 0;
      System.gc();
   }

   private static void resetCounters() {
      idleTicks = 0;
      hitCount = 0;
      enemyHitCount = 0;
      bonusCount = 0;
      isCombo = false;
      attempts = 0;
      elapsedSeconds = 0L;
      bonusTimer = 0;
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

         loadResource(dialogText[currentLevel][1]);
         loadGame();
         fontBytes = readEntry(2);
         releaseStream();
         if(byteBuffer != null) {
            clearCachedData();
            clearEntities();
            clearObjects();
            applyBuffer(byteBuffer);
            sortEntities(0);
         }
      }

      setState(14);
   }

   public static void setMode(int mode) {
      if(mode < 8) {
         if(lives != mode) {
            if(mode == 0) {
               scrollX = 0;
               scrollY = 0;
               isRunning = true;
            } else if(mode == 1) {
               isRunning = true;
            }

            lives = mode;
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
      int dx = bonusA - cameraHomeX;
      int dy = bonusB - cameraHomeY;
      int distX = Math.abs(dx);
      int distY = Math.abs(dy);
      if(lives != 1) {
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
            scrollX = Math.abs(stepX);
            stepY = stepY;
            scrollY = Math.abs(stepY);
         } else {
            int step;
            if(moving != 0) {
               if(player.velX != 0) {
                  scrollX += 2;
               } else {
                  step = dx / 5;
                  if(distX < 4) {
                     step = dx > 0?1:-1;
                  }

                  step = step;
                  scrollX = Math.abs(step);
               }

               if(player.velY != 0) {
                  scrollY += 2;
               } else {
                  step = dy / 5;
                  if(distY < 4) {
                     step = dy > 0?1:-1;
                  }

                  step = step;
                  scrollY = Math.abs(step);
               }
            } else if(cameraFollow) {
               --scrollX;
               --scrollY;
               if(scrollX < 0) {
                  scrollX = 0;
               }

               if(scrollY < 0) {
                  scrollY = 0;
               }
            } else {
               scrollX /= 2;
               scrollY /= 2;
            }

            byte maxX = 15;
            byte maxY = 15;
            distX = Math.min(distX, maxX);
            distY = Math.min(distY, maxY);
            if(scrollX > distX) {
               scrollX = distX;
            }

            if(scrollY > distY) {
               scrollY = distY;
            }

            stepX = dx >= 0?scrollX:-scrollX;
            stepY = dy >= 0?scrollY:-scrollY;
         }

         if(distX <= 1) {
            cameraHomeX = bonusA;
         } else {
            cameraHomeX += stepX;
         }

         if(distY <= 1) {
            cameraHomeY = bonusB;
         } else {
            cameraHomeY += stepY;
         }

         if((stepX == 0 || cameraHomeX == bonusA) && (stepY == 0 || cameraHomeY == bonusB)) {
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
      int baseOffset = 100;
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

      bonusA = px - offsetX;
      bonusB = py - offsetY;
   }

   private static boolean isBlockingType(int type) {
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
         flagTable[i] = 0;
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
            flagTable[cameraOffsetsX[fields[0]]] = 1;
         }

         if(fields[0] == 1 || fields[0] == 8) {
            if(fields[4] < cameraOffsetsY.length && cameraOffsetsY[fields[4]] >= 0) {
               flagTable[cameraOffsetsY[fields[4]]] = 1;
            }
         } else if(fields[0] == 23) {
            if(fields[4] < bgColors.length && bgColors[fields[4]] >= 0) {
               flagTable[bgColors[fields[4]]] = 1;
            }
         } else if(fields[0] == 4) {
            if(fields[4] < fixedTable.length && fixedTable[fields[4]] >= 0) {
               flagTable[fixedTable[fields[4]]] = 1;
            }
         } else if(fields[0] == 5) {
            if(fields[4] >= 0 && fields[4] < animationFrames.length && animationFrames[fields[4]] >= 0) {
               flagTable[animationFrames[fields[4]]] = 1;
            }
         } else if(fields[0] == 7) {
            if(fields[4] < colorTable.length && colorTable[fields[4]] >= 0) {
               flagTable[colorTable[fields[4]]] = 1;
            }
         } else if(fields[0] == 0) {
            if(fields[9] < colorTable.length && colorTable[fields[9]] >= 0) {
               flagTable[colorTable[fields[9]]] = 1;
            }
         } else if(fields[0] == 6) {
            if(fields[12] < cornerFrames.length && cornerFrames[fields[12]] >= 0) {
               flagTable[cornerFrames[fields[12]]] = 1;
            }
         } else if(fields[0] == 17) {
            if(fields[4] < colOffsets.length && colOffsets[fields[4]] >= 0) {
               flagTable[colOffsets[fields[4]]] = 1;
            }
         } else if(fields[0] == 32) {
            flagTable[17] = 1;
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
      int type = sprite.type;
      if(gameState == 20 && gameState == 20 && (sprite.flags & 512) != 0) {
         return false;
      } else {
         switch(type) {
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
            if((sprite.flags & 4) == 0 && (edgeX < bulletX[0] || edgeX > bulletX[2])) {
               return false;
            } else {
               return true;
            }
         } else if((sprite.flags & 4) == 0 && !pointInRect(sprite.posX, sprite.posY, blockTiles)) {
            switch(sprite.type) {
            case 19:
            case 22:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 198:
               if(rectsIntersect(sprite.hitBox, bulletX)) {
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
         for(int i = 0; i < enemyIndex; ++i) {
            if(bullets[i].layer == id) {
               return bullets[i];
            }
         }

         return null;
      }
   }

   private static void clearObjects() {
      for(int i = 0; i < enemyIndex; ++i) {
         bullets[i] = null;
      }

      enemyIndex = 0;
   }
}
