import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Drawable, Runnable, Layout {
	
	private static Player2 player;
	
	private static GameSprite followEntity;

	public static int gameState;

	private static int lastScreenId;

	private static int fadeTimer;

	private static int elapsedTicks;

	public static int frameCounter3;

	public static Effect2 activeActor;

	public static CommandHandler[] actionTable;

	public static int cameraY2;

	public static int cursorX;

	private static boolean dirtyFlag2;

	private static boolean finishedFlag;

	private static boolean hasMenuItems;

	private static boolean dialogOpen;

	private static boolean inputLocked;

	private static boolean autoPlay;

	private static boolean hintShown;

	private static boolean isTutorial;

	private static boolean isBossBattle;

	private static boolean hasSave;

	private static int tickCount;

	public static boolean hasSave2;

	private static String levelName;

	private static int fadeAlpha;

	private static int menuCursor;

	public static int currentChoice;

	private static int[] choiceIdsA;

	private static int[] itemIds;

	private static Button[] buttons;

	private static int[] choiceLabels;

	public static Unit[] entities;

	public static int frameCounter5;

	public static int cursorY2;

	private static Button[] buttons2;

	private static int coinCount;

	private static int lifeCount;

	private static int bottomY;

	private static long scrollTimer;

	private static int scrollDelay;

	private static Button cachedEntryA;

	private static Button cachedEntryB;

	private static int hoverIndex;

	private static int pageEnd;

	public static BitmapFont[] fonts;

	private static long bestTimeMs;

	public static int currentLevel;

	private static int bossPhase;

	private static boolean hasPendingSave;

	public static int lives;

	public static int cameraHomeX;

	public static int cameraHomeY;

	public static int introTimer;

	public static final int[] cameraOffsetsY;

	public static final int[] bgColors;

	public static int effectCount;

	public static SpeechBubble[] effects;

	private static boolean cheatFps;

	private static int[] colorPalette;

	public static short[] shortBuffer;

	private static int attempts;

	static SpeechBubble dialog;

	public static int menuMode;

	public static int menuAlpha;

	public static int frameDelay;

	static boolean needRedrawA;

	static boolean hasChanges;

	public static int fadeLevel;

	public static int fadeDirection;

	private static String currentLevelName;

	private static int lastHoverX;

	private static int lastHoverY;

	static boolean hoverActive;

	static int hoverX;

	static int currentIndex;

	static int hoverAlpha;

	private static int fontHeight;

	private static int[] hoverCoords;

	public static boolean isLoadingScreen;

	public static boolean hasStatusBar;

	/**
	 * The <code>Graphics</code>.
	 */
	public static Graphics g = null;

	/**
	 * The canvas's width. (176)
	 */
	private static int screenWidth = 176;

	/**
	 * The canvas's height. (220)
	 */
	private static int screenHeight = 220;

	/**
	 * The frame delta.
	 */
	static int frameDelta;
	static int frameCounter;

	private void render() {
		if (lastScreenId == 4) {
			return;
		}
		setClipRect(0, 30, screenWidth, screenHeight - 30);
		if (introTimer > 0) {
			g.setColor(0);
			fillRect(0, 0, 176, 220);
			return;
		}
		if (menuMode != 0) {
			setClipRect(0, 0, screenWidth, screenHeight);
		}
		if (hasStatusBar) {
			setClipRect(0, 30, screenWidth, screenHeight
					- 30 - 15);
		} else {
			setClipRect(0, 30, screenWidth,
					screenHeight - 30);
		}
		Button.drawAll(g, 0, 30, 0);
		paintDebugOverlay();
		g.setColor(0);
		fillRect(0, 0, 176, 30);
		for (int i = 0; i < effectCount; i++) {
			effects[i].draw();
		}
		effectCount = 0;
		if (hasStatusBar) {
			setClipRect(0, 0, screenWidth, screenHeight - 15);
		} else {
			setClipRect(0, 0, screenWidth, screenHeight);
		}
		if (cheatFps) {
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
						g.setColor(colorPalette[curTile & ~0x40]);
						g.drawRect(sxx, syy, 15, 15);
						g.drawString("" + curTile, sxx + 7, syy + 7, 0);
					}
				}
			}
		}
		if (menuMode != 0) {
			Graphics g = GameCanvas.g;
			switch (menuMode) {
			case 1:
				menuAlpha += 0x33;
				if (menuAlpha < 255) {
					int d0 = menuAlpha << 24;
					g.setColor(d0);
					fillAlphaRect(g, 0, 0, 176, 220);
				} else if (menuAlpha >= 255) {
					menuAlpha = 255;
					g.setColor(0);
					fillRect(0, 0, 176, 220);
				}
				break;
			case 2:
				menuAlpha -= 0x33;
				needRedrawA = true;
				hasChanges = true;
				if (menuAlpha <= 0) {
					resetCounters2();
				}
				break;
			}
			if (hasStatusBar) {
				saveClipBounds();
				setClipRect(0, 0, 176, 220);
				g.setColor(0);
				fillRect(0, 205, 176, 15);
				restoreClipBounds();
			}
		}
		drawStatusBars(g);
		drawOverlay();
		if (actionTable != null && (actionTable[0] != null || actionTable[1] != null)) {
			drawMessages(g);
		}
		Graphics g = GameCanvas.g;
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
				needRedrawA = true;
				hasChanges = true;
				isLoadingScreen = true;
			}
		}
		if (fadeLevel > 0) {
			g.setColor(0);
			fillRect(0, 0, 176, fadeLevel);
			fillRect(0, 220 - fadeLevel, 176, fadeLevel);
		}
		if (dialog != null) dialog.draw();
		if (hoverX != -1 && currentIndex != -1) {
			int tempX = hoverX;
			int tempY = currentIndex;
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
					fonts[1].setText(currentLevelName);
					fonts[1].drawText(g, currentLevelName, hoverCoords[tempY << 1],
							hoverCoords[(tempY << 1) + 1], infoIndex);
					hoverAlpha -= fontHeight;
				} else {
					lastHoverX = -1;
					lastHoverY = -1;
					hoverActive = false;
					hoverX = -1;
					currentIndex = -1;
				}
			} else {
				currentLevelName = fonts[1].truncate(getLocalizedText(tempX),
						150);
				fonts[1]
						.setStyle(0);
				if (hoverAlpha < 255 - fontHeight) {
					hoverAlpha += fontHeight;
				} else {
					hoverAlpha = 255;
				}
				fonts[1].setText(currentLevelName);
				fonts[1].drawText(g, currentLevelName, hoverCoords[tempY << 1],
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
			fonts[1].drawLabel(GameCanvas.g,
					getLocalizedText(397), 88, 110,
					3);
		}
		if (!hasSave2) {
			g.setColor(0);
			fillRect(0, 0, 176, 220);
		}
		hasStatusBar = false;
		if (frameDelay > 0) {
			hasStatusBar = true;
			isLoadingScreen = true;
		}
	}

	private static String getMenuLabel() {
		switch (bossPhase) {
		case 0:
			if (currentLevel == 8) {
				if (cursorX == 1) {
					return getLocalizedText(262).toUpperCase() + levelName;
				}
				return getLocalizedText(262).toUpperCase();
			} else if (currentLevel == 9) {
				if (cursorX == 1) {
					return getLocalizedText(263).toUpperCase() + levelName;
				}
				return getLocalizedText(263).toUpperCase();
			}
			if (cursorX == 1) {
				return getLocalizedText(262).toUpperCase() + levelName;
			}
			return getLocalizedText(262).toUpperCase();
		case 1:
			if (currentLevel == 6) {
				if (cursorX == 1) {
					return getLocalizedText(265).toUpperCase() + levelName;
				}
				return getLocalizedText(265).toUpperCase();
			} else if (currentLevel == 5) {
				if (cursorX == 1) {
					return getLocalizedText(265).toUpperCase() + levelName;
				}
				return getLocalizedText(265).toUpperCase();
			} else if (currentLevel == 7) {
				if (cursorX == 1) {
					return getLocalizedText(266).toUpperCase() + levelName;
				}
				return getLocalizedText(266).toUpperCase();
			}
			return "";
		case 2:
			if (currentLevel == 0) {
				if (cursorX == 1) {
					return getLocalizedText(270).toUpperCase() + levelName;
				}
				return getLocalizedText(270).toUpperCase();
			}
			return getLocalizedText(270).toUpperCase();
		case 3:
			if (currentLevel == 13) {
				if (cursorX == 1) {
					return getLocalizedText(272).toUpperCase() + levelName;
				}
				return getLocalizedText(272).toUpperCase();
			} else if (currentLevel == 14) {
				if (cursorX == 1) {
					return getLocalizedText(273).toUpperCase() + levelName;
				}
				return getLocalizedText(273).toUpperCase();
			} else if (currentLevel == 15) {
				if (cursorX == 1) {
					return getLocalizedText(274).toUpperCase() + levelName;
				}
				return getLocalizedText(274).toUpperCase();
			} else if (currentLevel == 11 || currentLevel == 2
					|| currentLevel == 18) {
				if (cursorX == 1) {
					return getLocalizedText(269).toUpperCase() + levelName;
				}
				return getLocalizedText(269).toUpperCase();
			}
			if (cursorX == 1) {
				return getLocalizedText(274).toUpperCase() + levelName;
			}
			return getLocalizedText(274).toUpperCase();
		case 4:
			if (cursorX == 1) {
				return getLocalizedText(443).toUpperCase() + levelName;
			}
			return getLocalizedText(443).toUpperCase();
		case 5:
			if (cursorX == 1) {
				return getLocalizedText(444).toUpperCase() + levelName;
			}
			return getLocalizedText(444).toUpperCase();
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
		if (Hud.isKeyDown(mask)) {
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

	public static void advanceStage() {
		if (player.health <= 0 || activeActor != null) return;
		boolean z = false;
		for (int i = 0; i < choiceIdsA.length; i++) {
			if (currentChoice == choiceIdsA[i]) {
				z = true;
				break;
			}
		}
		if (z) {
			int tmpId = 12;
			setStage(tmpId, false);
			attempts++;
		} else {
			int tmpId = 13;
			setStage(tmpId, false);
		}
		switch (currentChoice) {
		case 0:
			player.addHealth(1000);
			addEffect(42);
			int tmpId = 14;
			setStage(tmpId, false);
			break;
		case 1:
			player.addEnergy(1500);
			addEffect(41);
			tmpId = 14;
			setStage(tmpId, false);
			break;
		case 2:
			player.addHealth(300);
			tmpId = 14;
			setStage(tmpId, false);
			addEffect(42);
			break;
		case 3:
			player.addEnergy(500);
			addEffect(41);
			tmpId = 14;
			setStage(tmpId, false);
			break;
		case 14:
			frameCounter5 = 30;
			addEffect(43);
			break;
		case 15:
			player.addHealth(5000);
			tmpId = 14;
			setStage(tmpId, false);
			addEffect(42);
			break;
		case 16:
			player.addEnergy(5000);
			addEffect(41);
			tmpId = 14;
			setStage(tmpId, false);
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
		if (hoverIndex == pageEnd) {
			if (hoverIndex != -1) {
				if (pageEnd < 3) {
					pageEnd++;
				} else {
					pageEnd = 0;
				} 
			} else {
				hoverIndex = 0;
				pageEnd = 1;
			} 
		}
		Unit hoveredUnit = findUnitByType(hoverIndex);
		Unit longTermUnit = findUnitByType(pageEnd);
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
		entities[0] = hoveredUnit;
		entities[1] = longTermUnit;
	}

	private static void createButtons() {
		for (int index = 0; index < buttons2.length; index++) {
			buttons2[index] = new Button(fonts[4], getOptionY(index), getOptionRowY(index));
			if (entities[index] == null) {
				break;
			}
			int d0 = -1;
			switch (entities[index].id) {
			case 201:
				if (entities[index].subtype == 10) {
					d0 = 53;
				} else if (entities[index].isGroup()) {
					d0 = 52;
				} else {
					d0 = 51;
				}
				break;
			case 203:
				if (entities[index].subtype == 10) {
					d0 = 54;
				} else {
					d0 = 50;
				}
				break;
			case 204:
				if (entities[index].subtype == 10) {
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
		coinCount = 0;
	}

	private static void drawRoster() {
		fonts[1].setStyle(1);
		for (int index = 0; index < buttons2.length; index++) {
			if (buttons2[index] != null) {
				buttons2[index].reset();
				if (entities[index] != null) {
					String label = "";
					if (bossPhase == 0 && currentLevel == 1) {
						label = getLocalizedText(216);
					} else {
						int[] nameArray = choiceLabels;
						Unit tempUnit = entities[index];
						int unitIndex = 0;
						for (int i = 0; i < itemIds.length; i++) {
							if (classify(tempUnit) == itemIds[i]) {
								unitIndex = i;
							}
						}
						label = getLocalizedText(nameArray[unitIndex]);
					}
					short[] wrapped2 = fonts[1].wrap(label, 85, 320);
					fonts[1].drawWrapped(g, label, wrapped2, buttons2[index].x + 20, buttons2[index].y, 0, -1, 6);
				}
			}
		}
		int tmpInt = fonts[1].getLineHeight();
		fonts[1].setLineSpacing(-2);
		String phrase = getLocalizedText(439);
		short[] wrapped = fonts[1].wrap(phrase, 96, 220);
		if (wrapped[0] > 6) {
			int offscreenHeight = wrapped[0]
					* (fonts[1].getLineHeight() + fonts[1].getLineGap());
			int lineHeight2 = lifeCount
					* (fonts[1].getLineHeight() + fonts[1].getLineGap());
			g.setClip(0, bottomY, screenWidth, lineHeight2);
			if (scrollTimer < scrollDelay) {
				scrollTimer += frameDelta;
			} else if ((coinCount + lineHeight2) <= offscreenHeight) {
				coinCount++;
			}
			if ((coinCount + lineHeight2) >= offscreenHeight) {
				scrollTimer += frameDelta;
				if (scrollTimer > 2 * scrollDelay) {
					coinCount = 0;
					scrollTimer = 0;
				}
			}
			if (frameCounter % 20 < 10) {
				fonts[1].setStyle(1);
				fonts[1].drawWrapped(g, phrase, wrapped, 90, bottomY
						- coinCount, 0, -1,
						17);
			} else {
				fonts[1].setStyle(3);
				fonts[1].drawWrapped(g, phrase, wrapped, 90, bottomY
						- coinCount, 0, -1,
						17);
			}
		} else {
			if (frameCounter % 20 < 10) {
				fonts[1].setStyle(1);
				fonts[1].drawWrapped(g, phrase, wrapped, 90, 168, 0, -1,
						3);
			} else {
				fonts[1].setStyle(3);
				fonts[1].drawWrapped(g, phrase, wrapped, 90, 168, 0, -1,
						3);
			}
		}
		fonts[1].setLineSpacing(tmpInt);
		fonts[1].setStyle(1);
	}

	private static void initSlots() {
		fadeAlpha = itemIds.length;
		for (int i = 0; i < 4; i++)
			buttons[i] = new Button(fonts[4], getOptionY(i), getOptionRowY(i));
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
			Button btn = buttons[i];
			int offset = menuCursor + i;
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
			btn.setAnimation(animId, -1);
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

}
