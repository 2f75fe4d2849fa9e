import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
  implements Drawable, Runnable, Layout {
	static Player2 player;
	private static boolean flagW;
	private static int mode;
	
	private static int lastScreenId;
	private static int fadeTimer;
	private static int elapsedTicks;
	public static int[] cameraBounds;
	public static int frameCounter3;
	public static CommandHandler[] actionTable;
	public static int[] highlightBuffer;
	public static int cameraY2;
	public static int releasedKeyCode;
	public static int cursorX;
	public static int difficulty;
	private static boolean dirtyFlag2;
	private static boolean redrawPending;
	private static int branchKind;
	private static int chosenFlag;
	private static int tickCount;
	static boolean cheatsDisabled;
	public static int currentChoice;
	public static int frameCounter5;
	private static Button[] buttons2;
	private static String headerText;
	private static Button primaryButton;
	private static Button secondaryButton;
	private static boolean isTutorialSkipped;
	public static BitmapFont[] fonts;
	private static int frameCount;
	private static long frameState;
	private static long lastTickTime;
	public static int currentLevel;
	public static int difficulty2;
	private static boolean hasPendingSave;
	private static int[] enemyTypes;
	public static int lives;
	public static int cameraHomeX;
	public static int cameraHomeY;
	private static int bonusA;
	private static int bonusB;
	public static int introTimer;
	public static int[] bootTiles;
	public static final int[] cameraOffsetsY;
	public static final int[] bgColors;
	public static final int[] colOffsets;
	public static int actorCount;
	public static GameSprite[] actors;
	private static Position[] bullets;
	private static boolean cheatEntering;
	private static boolean cheatActive;
	private static boolean cheatGolden;
	private static boolean cheatFps;
	private static boolean cheatMapCoords;
	public static short[] shortBuffer;
	static Effect2 activeScreen;
	static int menuPage;
	static int menuFocus;
	static int activeSlot;
	private static int menuTotalPages;
	static int menuOffset;
	private static String lastMessage;
	private static String displayText;
	static int infoIndex;
	private static boolean hasSpecial;
	private static int messageDuration;
	private static int[] layoutTableA;
	private static int[] layoutTableB;
	private static int layoutMode;
	private static boolean layoutDirty;
	public static int animFrame;
	private static int pageCount;
	private static byte[] saveBuffer;
	private static int highlightIndex;
	private static Story[] dialogues;
	private static int dialogueIndex;
	public static int menuMode;
	public static int menuAlpha;
	private static int lastSceneId;
	public static String[] labels;
	private static boolean fullMenu;
	public static int frameDelay;
	static boolean needRedrawA;
	private static boolean forceRedraw;
	private static int lastRowKey;
	static boolean hasChanges;
	private static boolean isCreditsVisible;
	public static boolean dirtyFlag;
	public static boolean isInvincible;
	private static BitmapFont[] backdrops;
	private static int lastHoverX;
	private static int lastHoverY;
	static boolean hoverActive;
	private static int dialogWidth;
	static Button confirmButton;
	private static int[] savedState;
	private static Position[] floatingTexts;
	private static int[][] savedListeners;
	private static byte[] fileBuffer;
	private static String[] recordNames;
	private static int buttonWidth;
	private static int buttonHeight;
	private static int buttonGap;
	private static int hudOffsetX;
	private static int hudOffsetY;
	private static int hudScale;
	private static int hudAlpha;
	public static boolean isLoadingScreen;
	public static Graphics graphics = null;
	private static boolean exitRequested;
	private static int screenWidth = 176;
	private static int screenHeight = 220;
	static int frameDelta;

	private static void handleScreen(int step) {
        if (step == 0) {
            frameCounter3 = 0;
            frameCount = 1;
            frameState = 0;
            Button.setup(0, 0, 0);
            if (layoutMode == 1) {
                if (activeScreen == null) {
                    hasSpecial = true;

                    int slot, index;

                    if ((index = Effect2.findSlot(slot = layoutTableB[GameCanvas.currentLevel])) == -1 || branchKind == 1) {
                        branchKind = 0;
                        GameCanvas.setState(17);
                        stopWorker();
                    } else {
                        GameCanvas.activeScreen = new Effect2();
                        GameCanvas.activeScreen.start(index, null);
                        GameCanvas.activeScreen.play();
                    }
                    if (isState17())
                        backdrops[4].setStyle(1);
                    else
                        backdrops[4].setStyle(0);
                }
            } else if (activeScreen == null) {
                hasSpecial = true;

                int slot, index;
                
                 index = Effect2.findSlot(slot = layoutTableA[GameCanvas.currentLevel]);
                
                savedState = null;
                
                if (index == -1 || branchKind == 1 || chosenFlag == 1) {
                    branchKind = 0;
                    chosenFlag = 0;
                    GameCanvas.setState(14);
                    stopWorker();
                } else {
                    GameCanvas.activeScreen = new Effect2();
                    GameCanvas.activeScreen.start(index, null);
                    GameCanvas.activeScreen.play();
                }
                if (isState17())
                    backdrops[4].setStyle(1);
                else {
                    backdrops[4].setStyle(0);
                }
            }

            GameCanvas.setPanelPosition(-3, -2, false);
            layoutDirty = true;
        }
        if (step == 1) {            
            if (GameCanvas.activeScreen == null) return;
            if (!isBranchLocked(0) && layoutDirty) {
                layoutDirty = false;                
				if (currentLevel == 17 || currentLevel == 3) {
					enterStage(3, false);
				} else {
					int slot;
					GameCanvas.enterStage(slot = enemyTypes[GameCanvas.currentLevel], false);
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
                while (!GameCanvas.activeScreen.isFinished()) {
					GameCanvas.activeScreen.advance();
				}
			}
			if (isActionActive(32768) || (exitRequested && !isTutorialSkipped)) {
				isTutorialSkipped = true;

				if (!exitRequested) {
					int slot;
					GameCanvas.enterStage(slot = 20, false);
				}

				GameCanvas.setState(11);
			}
			if (GameCanvas.menuTotalPages >= GameCanvas.activeSlot) {
				GameCanvas.activeScreen.advance();
			}

			if (GameCanvas.menuOffset == 1) {
				GameCanvas.menuTotalPages++;
			} else {
				GameCanvas.menuTotalPages = 0;
			}

			GameCanvas.updateFrame();

			if (GameCanvas.activeScreen.isFinished()) {
				if (layoutMode == 1)
					GameCanvas.setState(17);
				else {
					int i;

					if ((i = GameCanvas.findEntry(currentLevel)) != -1) {
						if (nextStates[i] == -1) {
							GameCanvas.setState(17);
						} else {
							GameCanvas.currentLevel = nextStates[i];
							GameCanvas.infoIndex = 2;
							GameCanvas.menuPage = 20;
							GameCanvas.setState(4);
							GameCanvas.saveGame(true);
						}
					} else {
						GameCanvas.setState(14);
					}
				}
				resetPending();
				stopWorker();
			}

			GameCanvas.frameCounter3 += GameCanvas.frameDelta;
		}
        if (step == 2) {
            graphics.setColor(0);
            fillRect(0, 0, screenWidth, screenHeight);
            if (activeScreen == null) return;
            int slotNo = menuPage;
            backdrops[4].drawCell(graphics, 1, 0, screenWidth >> 1, screenHeight >> 1, 0);

						GameCanvas.setClipRect(24, 22, 128, 117);
						GameCanvas.paintDebugOverlay();
						GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            new StringBuffer().append("previewTX::").append(GameCanvas.menuFocus);
            if (menuFocus == -1) {
                lastMessage = "";
            } else {
                int textId;
								lastMessage = getLocalizedText(textId = GameCanvas.menuFocus);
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
							int textId;
							fonts[1].setStyle(1);
							short[] widthFig = fonts[1].measure(getLocalizedText(textId = infoIndex), 127, 220);
							fonts[1].drawText(GameCanvas.graphics, getLocalizedText(textId = infoIndex),
							widthFig, GameCanvas.screenWidth >> 1, 40, 0, -1, 3);
							fonts[1].setStyle(0);
						}
						if (fonts[1] != null)
						{
							fonts[1].setStyle(1);
							short[] widthRange = fonts[1].measure(GameCanvas.displayText, 127, 220);
							GameCanvas.pageCount = (widthRange[0] - 1) / GameCanvas.messageDuration;

							if (GameCanvas.menuOffset == 1) {
								GameCanvas.animFrame = GameCanvas.pageCount;
							}
								fonts[1].setAlign(0);
								if (widthRange[0] > GameCanvas.messageDuration) {
									fonts[1].drawText(GameCanvas.graphics, GameCanvas.displayText, widthRange, 24, 140, GameCanvas.animFrame * GameCanvas.messageDuration, GameCanvas.messageDuration, 20);
								} else {
									fonts[1].drawText(GameCanvas.graphics, GameCanvas.displayText, widthRange, 24, 140, 0, -1, 20);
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

		private static void clearSaveBuffer() {
			int i;

			for (i = 0; i < saveBuffer.length; i++) {
				saveBuffer[i] = 0;
			}
		}

		// Flags are stored as rows of 200 entries per level
		public static void setTile(int x, int y, int value) {
			saveBuffer[(x * 200 + y)] = (byte)(value > 0 ? 1 : 0);
		}

		public static boolean isTileOpen(int col, int row) {
			if (saveBuffer[(col * 200 + row)] == 1) {
				return false;
			}
			return true;
		}

		public static boolean isOpenAtState(int row) {
			return isTileOpen(currentLevel, row);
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

			if (listener == null) {
				new StringBuffer().append("Create Story Listener ").append(type).append(" failed !!!!!!!!!!!!!!!!!!!!!!!");
			}
			
			return listener;
		}

		static void createStateListener(int[] params) {
			Story listener;
			if (params == null) {
				new StringBuffer().append("Create Change state Listener in Story ").append(" failed !!!!!!!!!!!!!!!!!!!!!!!");
				return;
			}

			if ((listener = Story.create(1, params)) == null) {
				new StringBuffer().append("Create Change state Listener in Story ").append(params[2]).append(" failed !!!!!!!!!!!!!!!!!!!!!!!");
			}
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
			font.setText(text);

			if (scroll) {
				if (BitmapFont.getWidth() > 113) {
					lastSceneId += 2;
					if (lastSceneId > BitmapFont.getWidth()) {
						lastSceneId = -113;
					}
				} else {
					lastSceneId = 0;
				}
			} else if (BitmapFont.getWidth() > 113) {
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
				if (true == false) {
					continue;
				}
				setClipRect(0, 0, 176, 220);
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
				short[] widthRange = fonts[1].measure(message, 110, 0);
				fonts[1].setText(message);
				fonts[1].drawText(graphics, message, widthRange, 88, 217, 0, 100, 33);
				isLoadingScreen = false;
			}
		}
  }

	public static void clearMessages(int which) {
		int i;
		int end;

		end = which == 1 ? 6 : 3;
		i = which == 1 ? 3 : 0;

		for (i = i; i < end; i++) {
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
		if (!needRedrawA) {
			return;
		}

		bounds = new int[4];
		clipWidth = 176;
		if (hasChanges || menuMode != 0) {
			if (!isCreditsVisible) {
				GameCanvas.lastRowKey = -1;
			}
			isCreditsVisible = false;
		} else {
			clipWidth = 88;
		}
		setClipRect(0, 0, clipWidth, 220);

		fonts[4].drawFrame(graphics, 0, 88, 0, 0);
		fonts[4].drawFrame(graphics, 1, 0, 0, 0);
		fonts[4].getFrameBounds(bounds, 2, 0, 0, 0);
		fonts[1].setStyle(3);
		fonts[1].drawString(graphics, "HM", bounds[0] - 2, bounds[1] + 1, 10);
		if (player.hp > 0) {
			barWidth = (bounds[2] - bounds[0]) * player.hp / player.getMaxHp();

			setClipRect(bounds[0], bounds[1], Math.max(1, barWidth), bounds[3] - bounds[1]);

			fonts[4].drawFrame(graphics, 2, 0, 0, 0);
			setClipRect(0, 0, clipWidth, 220);
		}
		fonts[4].getFrameBounds(bounds, 3, 0, 0, 0);
		fonts[1].setStyle(8);
		fonts[1].drawString(graphics, "MP", bounds[0] - 2, bounds[1] + 1, 10);
		
		barWidth = (bounds[2] - bounds[0]) * player.mp / player.getMaxMp();
		setClipRect(bounds[0], bounds[1], barWidth, bounds[3] - bounds[1]);

		fonts[4].drawFrame(graphics, 3, 0, 0, 0);
		setClipRect(0, 0, clipWidth, 220);

		needRedrawA = false;
		forceRedraw = true;
		
		if (!hasChanges) {
			forceRedraw = false;
		}
		hasChanges = false;
		setClipRect(0, 0, 176, 220);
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

	static boolean isState3() {
		if (currentLevel == 3) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isState17() {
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

		short[] widthRange = fonts[1].measure(getLocalizedText(textId), 160, 0);
		fonts[1].setText(getLocalizedText(textId));
		int boxW = BitmapFont.getWidth();
		int boxH = (widthRange[0]) * BitmapFont.getLineHeight() + (Player2.shieldTimer > 0 ? 8 : 0);
		boxW += 3 << 1;
		boxH += 2 << 1;
		
		// translucent backdrop with a white line above and below
		graphics.setColor(0x66000000);
		fillRectOn(graphics, cx - boxW / 2, 117 - boxH / 2, boxW, boxH);

		graphics.setColor(0xffffffff);
		fillRectOn(graphics, cx - boxW / 2, 117 - boxH / 2 - 1, boxW, 1);
		fillRectOn(graphics, cx - boxW / 2, 117 + boxH / 2 - 1, boxW, 1);

		fonts[1].drawText(graphics, getLocalizedText(textId), widthRange, cx, 117 + (Player2.shieldTimer > 0 ? 2 : 0), 0, 100, 3);
		fonts[1].setStyle(prevStyle);

		if (Player2.shieldTimer > 0 && confirmButton != null) {
			confirmButton.setPosition(cx, 117 - boxH / 2 + 8 - 4);
			confirmButton.update(frameDelta);
			confirmButton.render();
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
		
		savedState[2] = bonusA;
		savedState[3] = bonusB;

		savedState[4] = bootTiles[0];
		savedState[5] = bootTiles[1];
		savedState[6] = bootTiles[2];
		savedState[7] = bootTiles[3];

		savedState[8] = player.mp;
		savedState[9] = player.hp;
		
		savedState[10] = player.experience;
		
		savedState[11] = player.attack;
		
		savedState[12] = player.defense;

		savedState[14] = player.boosted ? 1 : 0;
		savedState[15] = player.money;
		savedState[16] = lives;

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
		if (fileBuffer == null) {
			fileBuffer = new byte[saveBuffer.length];
		}
		System.arraycopy(saveBuffer, 0, fileBuffer, 0, saveBuffer.length);

		if (recordNames == null) {
			recordNames = new String[6];
		}

		for (i = 0; i < 6; i++) {
			recordNames[i] = labels[i];
		}

		for (i = 0; i < 200 && bullets[i] != null; i++) {
			floatingTexts[i] = null;
			floatingTexts[i] = new Position();
			floatingTexts[i].x = bullets[i].x;
			floatingTexts[i].y = bullets[i].y;
			floatingTexts[i].vx = bullets[i].vx;
			floatingTexts[i].vy = bullets[i].vy;
			floatingTexts[i].frame = bullets[i].frame;
			floatingTexts[i].layer = bullets[i].layer;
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

			bonusA = savedState[2];
			bonusB = savedState[3];

			player.mp = savedState[8];
			player.hp = savedState[9];
			player.experience = savedState[10];
			player.attack = savedState[11];
			player.defense = savedState[12];
			player.boosted = savedState[14] == 1;
			player.money = savedState[15];

			if (player.boosted) {
				player.boostLevel = 100;
			} else {
				player.boostLevel = 0;
			}
			bootTiles[0] = savedState[4];
			bootTiles[1] = savedState[5];
			bootTiles[2] = savedState[6];
			bootTiles[3] = savedState[7];

			lives = savedState[16];

			if (lives == 0) {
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
		System.arraycopy(fileBuffer, 0, saveBuffer, 0, saveBuffer.length);

		for (i = 0; i < 6; i++) {
			labels[i] = recordNames[i];
		}

		player.stop();

		player.setAction(1);
		player.refresh();

		for (i = 0; i < 200 && floatingTexts[i] != null; i++) {
			bullets[i] = null;
			bullets[i] = new Position();
			bullets[i].x = floatingTexts[i].x;
			bullets[i].y = floatingTexts[i].y;
			bullets[i].vx = floatingTexts[i].vx;
			bullets[i].vy = floatingTexts[i].vy;
			bullets[i].frame = floatingTexts[i].frame;
			bullets[i].layer = floatingTexts[i].layer;
		}
	}

	private static void clearSavedState() {
		savedState = null;
		clearCachedData();
	}

	private static void clearCachedData() {
		savedListeners = null;
		fileBuffer = null;
		recordNames = null;
	}

	private static void drawOptionsA(int selected) {
		int i;

		int spanA = fonts[4].getRowHeight(buttonWidth);
		int spanB = fonts[4].getRowHeight(buttonWidth);

		int cy = spanB + 30 + 11;

		for (i = 0; i < 2; i++) {
			fonts[4].drawFrame(graphics, selected == i ? buttonHeight : buttonWidth, 88 - spanA, cy, 1);
			cy += spanB + 4;
		}
	}

	private static void drawOptionsB(int selected) {
		int i;

		int spanA = fonts[4].getRowHeight(buttonWidth);
		int spanB = fonts[4].getRowHeight(buttonWidth);

		int cy = spanB + 30 + 11;

		for (i = 0; i < buttonGap; i++) {
			fonts[4].drawFrame(graphics, selected == i ? buttonHeight : buttonWidth, 88 - spanA, cy, 1);
			cy += spanB + 4;
		}
	}

	private static int getOptionY(int selected) {
		if (selected == -1) {
			return 88;
		}
		return 88 - fonts[4].getRowHeight(buttonWidth);
	}

	private static int getOptionRowY(int selected) {
		if (selected == -1) {
			return 30;
		} else {
			int spanB = fonts[4].getRowHeight(buttonWidth);

			return spanB + 30 + 11 + (spanB + 4) * selected;
		}
	}

	private static void drawSprites(BitmapFont font, int group, int id) {
		int n = spriteData[group][id].length;
		int i = 0;

		for (; i < n / 3; i++) {
			font.drawSprite(spriteData[group][id][1 + i * 3], spriteData[group][id][2 + i * 3], spriteData[group][id][3 + i * 3], -1);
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

	private static int findEntry(int value) {
		for (int i = 0; i < slotIds.length; i++) {
			if (slotIds[i] == value) {
				return i;
			}
		}
		return -1;
	}

	private static void saveClipBounds() {
		hudOffsetX = graphics.getClipX();
		hudOffsetY = graphics.getClipY();
		hudScale = graphics.getClipWidth();
		hudAlpha = graphics.getClipHeight();
	}

	private static void restoreClipBounds() {
		setClip(graphics, hudOffsetX, hudOffsetY, hudScale, hudAlpha);
	}
}
