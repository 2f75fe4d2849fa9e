/**
 * Shows a run of string-table entries in one of three forms: a bubble above a sprite, a centered
 * box (simple mode), or a framed panel at the top of the screen when no sprite is given.
 * startWithFlag sets up the state, update advances timing and paging each frame, and draw renders
 * the current page from the wrapped text. Text runs from the start index up to limit, a few
 * wrapped lines per page, with opening and closing animations driven by progress.
 */
final class SpeechBubble {
	private static int barWidth = 136;
	private GameSprite target = null;
	private BitmapFont renderer = null;
	private SpeechBubble next = null;
	/**
	 * Update ticks per page. startWithFlag turns negative values into zero, which makes the top
	 * panel and the simple box wait for the action key.
	 */
	private int duration = 0;
	private int tick = 0;
	private int offset = 0;
	private boolean active = false;
	/**
	 * Animation value. The top panel opens from -50 up to 5 and closes back down past -50. Sprite
	 * bubbles use the range 0 up to the box width.
	 */
	private int progress = 0;
	private int limit;
	private int step;
	private int index;
	private boolean large = false;
	/**
	 * Result of BitmapFont.wrap. Element 0 is read as the number of wrapped lines.
	 */
	private short[] wrapped = null;
	private boolean started = false;
	private int anchorX;
	private boolean showHint = true;
	private boolean highlight = false;
	private boolean simple;
	private String label;
	/**
	 * Fade countdown for large bubbles that are closing. draw subtracts 10 from 170 each frame and
	 * resets the bubble after 17 frames.
	 */
	private int timeout = 0;

	final void start(GameSprite target, BitmapFont renderer, boolean large, int index, int maxIndex, int duration) {

		startWithFlag(target, renderer, large, index, maxIndex, duration, false);
	}

	final void startWithFlag(GameSprite target, BitmapFont renderer, boolean large, int index, int maxIndex,
			int duration, boolean simple) {

		reset();
		label = null;
		this.simple = simple;
		next = null;
		this.target = target;
		this.renderer = renderer;
		this.large = large;
		step = index;
		this.index = index;
		limit = maxIndex;
		timeout = 170;
		if (duration <= 0) {
			this.duration = 0;
		} else {
			this.duration = duration;
		}
		tick = 0;
		offset = 0;
		active = true;
		progress = -50;
		showHint = true;
		if (target != null) {
			wrapped = this.renderer.wrap(getText(), large ? 120 : 106, 0);
			progress = 0;
		} else {
			anchorX = 0;
			highlight = false;
			wrapped = this.renderer.wrap(getText(), 152, 0);
			showHint = true;
			// A top panel that waits for a key holds the active actor. update clears
			// dialogueWaiting when the panel closes.
			if (this.duration == 0 && GameCanvas.activeActor != null) {
				GameCanvas.activeActor.dialogueWaiting = true;
			}
		}
		started = true;
	}

	final void reset() {
		target = null;
		renderer = null;
		wrapped = null;
		started = false;
		GameCanvas.statusBarsDirty = true;
		GameCanvas.hasChanges = true;
	}

	private String getText() {
		String text;
		// Text that starts with "#" has the first three characters dropped, and the text before
		// the first colon becomes the label. "#ab:Ann:Hi" gives label "Ann" and text "Hi". With no
		// colon, the whole rest is kept and label is null.
		if (GameCanvas.lookupString(index).startsWith("#")) {
			char qualifier = GameCanvas.lookupString(index).charAt(1);
			anchorX = 0;
			text = GameCanvas.lookupString(index).substring(3);
			int colon = text.indexOf(":");
			if (colon > 0) {
				label = text.substring(0, colon);
			} else {
				label = null;
			}
			text = text.substring(colon + 1);
		} else {
			text = GameCanvas.lookupString(index);
		}
		text = text.trim();
		return text;
	}

	final boolean isStarted() {
		return started;
	}

	/** Global dialog still opening or with text left to show. */
	final boolean isScrolling() {
		return started && !simple && active && (progress < 5 || offset + 3 < wrapped[0] || index < limit);
	}

	final boolean waitsForKey() {
		if (duration <= 0) {
			return true;
		}
		return false;
	}

	private boolean isDetached() {
		if (this == null) {
			return true;
		}
		return false;
	}

	private void deactivate() {
		active = false;
		highlight = false;
	}

	final void draw() {
		if (!started) {
			return;
		}
		renderer.setStyle(5);
		if (simple) {
			// Simple mode wraps again each frame with a 2-pixel margin on each side. It centers
			// the text on the 220-pixel screen, so three 12-pixel lines give height 36 and textY
			// (220 - 36) >> 1 = 92.
			wrapped = renderer.wrap(getText(), barWidth - 2 - 2, 0);
			int textBlockW = barWidth;
			int textBlockH = (renderer.getLineHeight() + renderer.getLineSpacing()) * wrapped[0];
			int textX = 20;
			int textY = (220 - textBlockH) >> 1;
			// fill boxs
			GameCanvas.setColor(0x000000);
			GameCanvas.fillRect(textX, textY, barWidth, textBlockH + 10);
			// write boxs
			GameCanvas.setColor(0xFFFFFF);
			GameCanvas.drawRect(textX, textY, barWidth, textBlockH + 10);
			// draw hint
			if (waitsForKey()) {
				// Bit 512 of the clock flips every 512 ms, which makes the "5" key hint blink.
				if ((System.currentTimeMillis() & 512L) != 0L) {
					int oldFontStyle = renderer.getStyle();
					renderer.setStyle(4);
					renderer.drawString(GameCanvas.graphics, "5", 128 + textX, textY + textBlockH, 4 | 16);
					renderer.setStyle(oldFontStyle);
				}
			}
			renderer.drawWrapped(GameCanvas.graphics, getText(), wrapped, textX + (textBlockW >> 1), textY + 2, 0, 100,
					1 | 16);
			return;
		}
		if (target != null) { // good spech
			int boxWidth = large ? 120 : 110;
			int boxHeight = large ? 50 : 42;
			int boxX = large ? -60 : -70;
			int boxY = large ? -115 : -77;
			boxX += target.screenX;
			boxY += target.screenY;
			// progress is set to boxWidth and then clamped there, so opening takes one frame that
			// draws an empty full-size frame. With boxWidth 110, progress 0 becomes 130, then 110,
			// and currentH = 110 * 42 / 110 = 42.
			if (active && progress < boxWidth) {
				progress = boxWidth;
				progress += 20;
				if (progress >= boxWidth) {
					progress = boxWidth;
				}
				int currentH = (progress * boxHeight) / boxWidth;
				GameCanvas.setColor(0x000000);
				GameCanvas.fillRect(boxX + ((boxWidth - progress) >> 1), boxY + boxHeight - currentH, progress,
						currentH);
				GameCanvas.setColor(0xffffff);
				GameCanvas.drawRect(boxX + ((boxWidth - progress) >> 1), boxY + boxHeight - currentH, progress,
						currentH);
				return;
			} else if (!active) {
				if (progress > 0) {
					if (large) {
						// Large bubbles fade out. timeout also serves as the fill's alpha byte and
						// as the text alpha.
						timeout -= 10;
						if (timeout <= 0) {
							progress = 0;
							timeout = 170;
							reset();
							return;
						}
						if (progress < 0) {
							progress = 0;
							reset();
							return;
						}
						int currentH = (progress * boxHeight) / boxWidth;

						if (large) {
							GameCanvas.setColor(0x000000 | (timeout << 24));
							GameCanvas.fillRect(GameCanvas.graphics, boxX + ((boxWidth - progress) >> 1),
									boxY + boxHeight - currentH, progress, currentH);
							wrapped = renderer.wrap(getText(), boxWidth - 2 - 2, 0);
							renderer.setAlpha(renderer.getStyle(), timeout != 0 ? timeout : 1);
							renderer.drawWrapped(GameCanvas.graphics, getText(), wrapped, boxX + 2, boxY + 2, offset,
									large ? 4 : 2, 4 | 16);
							renderer.setAlpha(renderer.getStyle(), 0xff);
						} else {
							GameCanvas.setColor(0x000000);
							GameCanvas.fillRect(boxX + ((boxWidth - progress) >> 1), boxY + boxHeight - currentH,
									progress, currentH);
							GameCanvas.setColor(0xffffff);
							GameCanvas.drawRect(boxX + ((boxWidth - progress) >> 1), boxY + boxHeight - currentH,
									progress, currentH);
						}
						return;
					} else {
						progress -= 20;
						reset();
						return;
					}
				} else {
					reset();
					return;
				}
			}
			// Keeps the box inside the 176-pixel screen. A box at x 130 with width 110 would end
			// at 240, so it moves to 176 - 110 - 10 = 56. A box starting left of 8 moves to 10.
			if (boxX + boxWidth > 168) {
				boxX = 176 - boxWidth - 10;
			}
			if (boxX < 8) {
				boxX = 10;
			}
			// fill boxs
			GameCanvas.setColor(0x000000);
			GameCanvas.fillRect(boxX, boxY, boxWidth, boxHeight);
			// write boxs
			GameCanvas.setColor(0xFFFFFF);
			GameCanvas.drawRect(boxX, boxY, boxWidth, boxHeight);
			// draw tiny arrow
			int startX = boxX + (boxWidth >> 1);
			startX += 15;
			int startY = boxY + boxHeight;
			int endX = target.screenX + 10;
			int endY = startY + 12;
			if (!large && GameCanvas.currentLevel != 17) {
				GameCanvas.setColor(0xaa000000);
				GameCanvas.fillTriangle(startX, startY, startX + 12, startY, endX, endY);
				GameCanvas.setColor(0xffffff);
				GameCanvas.drawLine(startX, startY, endX, endY);
				GameCanvas.drawLine(startX + 12, startY, endX, endY);
			}
			wrapped = renderer.wrap(getText(), boxWidth, 0);
			renderer.drawWrapped(GameCanvas.graphics, getText(), wrapped, boxX + (2 + 25 + 30), boxY + 2 + 16 + 5, offset,
					large ? 4 : 2, 1 | 2);
			return;
		} else {
			wrapped = renderer.wrap(getText(), 152, 0);
			GameCanvas.setColor(0x0e0000);
			GameCanvas.setColor(0xff343434);
			// The panel frame is four nested rectangles, each inset one pixel and lighter than the
			// last, drawn before the dark fill.
			GameCanvas.drawRect(1 + 5, 1, 163, 52);
			GameCanvas.setColor(0xff5c5c5c);
			GameCanvas.drawRect(1 + 5 + 1, 1 + 1, 161, 50);
			GameCanvas.setColor(0xff7f7f7f);
			GameCanvas.drawRect(1 + 5 + 2, 2 + 1, 159, 48);
			GameCanvas.setColor(0xffafafaf);
			GameCanvas.drawRect(1 + 5 + 3, 3 + 1, 157, 46);
			GameCanvas.setColor(0xff001124);
			GameCanvas.fillRect(1 + 5 + 4, 4 + 1, 156, 45);
			if (label != null) {
				renderer.setStyle(4);
				renderer.drawString(GameCanvas.graphics, label, 1 + 5 + 6, 1 + 5, 4 | 16);
				renderer.setStyle(5);
			}
			// The top panel shows 3 lines per page, which matches the offset + 3 checks in
			// isScrolling and update.
			renderer.drawWrapped(GameCanvas.graphics, getText(), wrapped, 1 + 5 + 6, 1 + 5 + 25, offset, 3, 4 | 2);
			if (duration <= 0 && showHint) {
				if ((System.currentTimeMillis() & 512L) != 0L) {
					int oldFontStyle = renderer.getStyle();
					renderer.setStyle(4);
					renderer.drawString(GameCanvas.graphics, "5", 159, 44, 4 | 16);
					renderer.setStyle(oldFontStyle);
				}
			}
		}
	}

	final void update() {
		if (!started) {
			return;
		}
		if (simple) {
			if (waitsForKey()) {
				if (GameCanvas.isActionActive(0x4020)) {
					reset();
					GameCanvas.clearInputFlags(0x4020);
					if (GameCanvas.activeActor != null) {
						GameCanvas.activeActor.dialogueWaiting = false;
					}
				}
			} else {
				// A timed simple box closes once tick exceeds duration. With duration 16, it
				// resets on the 17th update.
				tick++;
				if (tick > duration) {
					tick = 0;
					reset();
					if (GameCanvas.activeActor != null) {
						GameCanvas.activeActor.dialogueWaiting = false;
					}
				}
			}
			return;
		}
		if (!showHint) {
			if (active) {
				return;
			}
		}
		if (target != null) {
			int boxWidth = large ? 120 : 110;
			if (active && progress < boxWidth || !active && progress > 0) {
				return;
			}
			tick++;
			// Clamping tick to duration makes tick == duration fire once per page. With duration
			// 0, tick becomes 1, is clamped back to 0, and a page advances on every update.
			if (tick > duration) {
				tick = duration;
			}
			if (tick == duration) {
				int linesPerStep = large ? 4 : 2;
				if (offset + linesPerStep < wrapped[0]) { // remaining lines
					offset += linesPerStep;
					tick = 0;
				} else if (index < limit) { // next sentence
					index++;
					offset = 0;
					tick = 0;
					wrapped = renderer.wrap(getText(), boxWidth - 2 - 2, 0);
				} else { // deactivate
					active = false;
				}
			}
		} else
		// simple message
		{
			// The panel opens in steps of 12 from -50: after four updates it is at -2, and on the
			// fifth it is clamped to 5.
			if (active && progress < 5) {
				progress += 12;
				if (progress >= 5) {
					progress = 5;
				}
				return;
			} else if (!active) {
				// Closing from 5 reaches -55 after five updates. The next update resets the panel
				// and, if it waited for a key, releases the actor.
				if (progress > -50) {
					progress -= 12;
					return;
				}
				if (!isDetached()) {
					reset();
					next = null;
					if (duration == 0 && GameCanvas.activeActor != null) {
						GameCanvas.activeActor.dialogueWaiting = false;
					}
				}
				return;
			}
			tick++;
			if (tick > duration) {
				tick = duration;
			}

			// A page turns when the fast-move cheat is on, when a timed panel's tick reaches
			// duration, or when a panel waiting for a key sees action 0x4020. That input flag is
			// then cleared.
			if (GameCanvas.cheatFastMove || (duration > 0 && tick == duration) || (duration <= 0 && GameCanvas.isActionActive(0x4020))) {
				if (!showHint) {
					return;
				}
				GameCanvas.clearInputFlags(0x4020);
				wrapped = renderer.wrap(getText(), 152, 0);
				if (offset + 3 < wrapped[0]) { // remaining lines
					offset += 3;
					tick = 0;
				} else if (index < limit && step < limit) {
					// step and index are first set to the larger of the two and then both advance.
					// A new string starts only while both are below limit.
					step = index = GameCanvas.maxValue(step, index);
					step++;
					index++;
					offset = 0;
					tick = 0;
					wrapped = renderer.wrap(getText(), 152, 0);
				} else if (isDetached()) {
					deactivate();
					GameCanvas.dialog.reset();
				} else {
					deactivate();
				}
			}
		}
	}
}
