/** State of one running Story script (a group of "/28" e0); runs its opcodes from 100 up. */
final class CommandHandler {
	int type; // script id (group id)
	int kind; // slot in GameCanvas.actionTable
	short currentTick; // current tick; -2 = stopped
	boolean waiting;
	int[] offsets; // per track: position of the current step
	int bank; // group index in GameCanvas.scriptData; < 0 = ended
	int counter;
	boolean running;
	int delay;
	int mode;
	int[] params = new int[0];
	short sceneStart; // tick of the last checkpoint: a restarted script skips the dialogues before it

	/** Runs op when its step is due (tick == currentTick); returns the number of argument bytes. */
	int executeOp(byte cmd, byte[] buf, int cp, short currentTick, short tick) {
		int op = cmd & 0xFF;
		// An op runs only on its due tick and while the script runs. Its argument size is returned
		// either way so the caller can step over it.
		if (tick == currentTick && running) {
			// Ticks before the last checkpoint are replayed in skip mode.
			run(op, buf, cp, tick < sceneStart);
		}
		return GameCanvas.lookupCode(op);
	}

	/** Each case's comment gives its argument layout; skip = replaying before the checkpoint. */
	void run(int op, byte[] buf, int cp, boolean skip) {
		// Bubble ops also run while skipping and get the skip flag. Every other op does nothing
		// before the checkpoint.
		switch (op) {
		case 100: // s16 actor, u8 large, s16 first text, s16 last text, s16 duration
			GameCanvas.showSpeechBubble(buf, cp, skip);
			return;
		case 103: // u8 large, s16 text, s16 duration
			GameCanvas.showSimpleBubble(buf, cp, skip);
			return;
		}
		if (skip) {
			return;
		}
		switch (op) {
		case 104: // u8 level, u8 row, u8 value
			GameCanvas.setLevelFlag(buf[cp] & 0xFF, buf[cp + 1] & 0xFF, buf[cp + 2]);
			break;
		case 105: // s16 x, s16 y, s16 frames
			GameCanvas.startShake(GameCanvas.getShort(buf, cp), GameCanvas.getShort(buf, cp + 2),
					GameCanvas.getShort(buf, cp + 4));
			break;
		case 106: { // s16 actor, u8 command, s8 value
			GameSprite sprite = GameCanvas.findActorById(GameCanvas.getShort(buf, cp));
			if (sprite != null) {
				GameCanvas.applyCommand(sprite, buf[cp + 2] & 0xFF, buf[cp + 3]);
			}
			break;
		}
		case 107: // s16 text, s16 corner: caption fades in
			GameCanvas.captionTextId = GameCanvas.getShort(buf, cp);
			GameCanvas.captionCorner = GameCanvas.getShort(buf, cp + 2);
			break;
		case 108: // s16 text, s16 corner: caption fades out
			GameCanvas.setPendingPosition(GameCanvas.getShort(buf, cp), GameCanvas.getShort(buf, cp + 2));
			break;
		case 109: // u8, u8: yes/no question (state 16)
			GameCanvas.askQuestion(buf[cp], buf[cp + 1]);
			break;
		case 122:
			GameCanvas.setModeOne();
			break;
		case 125:
			GameCanvas.setModeTwo();
			break;
		case 129: // u8 wanted answer (1 = yes): otherwise the script stops
			// The answer is compared with buf[cp] as 1 or 0. Any other byte value stops the script
			// whatever was answered.
			if ((GameCanvas.answeredYes() ? 1 : 0) != buf[cp]) {
				currentTick = -2;
				running = false;
			}
			break;
		case 130: // level won
			GameCanvas.setState(17);
			break;
		case 132: { // s16 slot, s16 0, s16 script id, s16 level, s16 row
			int[] p = new int[5];
			for (int i = 0; i < 5; i++) {
				p[i] = GameCanvas.getShort(buf, cp + 2 * i);
			}
			GameCanvas.createStateListener(p);
			break;
		}
		case 135: // checkpoint, saved by state 14 on the next frame
			// Records the tick so that a restarted script replays the dialogue before it in skip
			// mode.
			sceneStart = currentTick;
			GameCanvas.pendingCommand = 1;
			break;
		}
	}

	void reset() {
		// Only the bank is marked as ended; every other field keeps its value.
		bank = -1;
	}
}
