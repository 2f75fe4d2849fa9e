/**
 * Plays one sequence of the level's e1 groups (GameCanvas.sequenceData): a cut-scene (state 20, cutScene) or an
 * in-game sequence started by a script (activeActor).
 * Track: u8 type, u8 0, [s16 actor id if type 2 or 3], u16 step count, steps; trailer u16 = offset of the first step.
 * Types 0 and 1 have no actor, 2 = the sprite with that uniqueId, 3 = the start() target (null: the hero).
 * Step: u16 tick, u8 op count, ops (argument sizes as loadFrameData reads them). The clock moves one tick per
 * advance(); a step runs when the clock reaches its tick. Ops (s16 arguments):
 * 11 x,y: put the actor at pixel (x,y) | 12 x,y: the hero walks there (action 9; an in-game sequence waits for
 * his arrival), other actors are put there | 22 text: cut-scene title | 23 text,hold: cut-scene page text, held
 * until its last page was shown + hold frames | 26 u8 bits: bit0 ready, bit1 canSkip | >= 100: run by the
 * starting script (CommandHandler.run). Other ops are skipped. The sequence is complete one tick after its last step.
 */
final class Effect2 {
	boolean dialogueWaiting; // a dialogue waits for key 5
	boolean canSkip; // the right soft key may close a dialogue that still scrolls
	boolean ready; // the right soft key may close the dialogue
	boolean finished; // the right soft key closed the dialogue
	boolean fastForward; // jump to the next step
	boolean active; // the hero walks; cleared by Player2 on arrival
	int position; // steps run so far
	private byte[][] tracks;
	private int[] cursor;
	private GameSprite[] actors;
	private int time;
	private boolean done;
	private CommandHandler handler;

	static int findSlot(int id) {
		for (int i = 0; i < GameCanvas.sequenceIds.length; i++) {
			if (GameCanvas.sequenceIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/** Script ops 37-39: starts the in-game sequence id (b, c are not used). */
	static void spawn(int id, int b, int c, int count, GameSprite target, CommandHandler script) {
		int index = findSlot(id);
		if (index < 0) {
			return;
		}
		Effect2 e = new Effect2();
		e.start(index, target);
		e.handler = script;
		GameCanvas.activeActor = e;
	}

	void start(int index, GameSprite target) {
		tracks = GameCanvas.sequenceData[index];
		cursor = new int[tracks.length];
		actors = new GameSprite[tracks.length];
		for (int i = 0; i < tracks.length; i++) {
			byte[] t = tracks[i];
			// The last two bytes of a track hold the offset of its first step.
			cursor[i] = GameCanvas.getShort(t, t.length - 2) & 0xFFFF;
			if (t[0] == 2) {
				actors[i] = GameCanvas.findActorById(GameCanvas.getShort(t, 2));
			} else if (t[0] == 3) {
				actors[i] = target != null ? target : GameCanvas.player;
			}
		}
		ready = true;
	}

	/** Cut-scene: no page text and no hold yet. */
	void play() {
		// -1 clears the page text and its hold.
		GameCanvas.menuFocus = -1;
		GameCanvas.activeSlot = -1;
	}

	/** In-game: true when no walk and no dialogue holds the sequence; notes a skip request (right soft key). */
	boolean canAdvance() {
		// Recomputed on each call, so a skip request lasts only while the key is active and no
		// dialogue is open.
		fastForward = GameCanvas.dialog == null && GameCanvas.isActionActive(65536);
		return !active && GameCanvas.dialog == null;
	}

	boolean isComplete() {
		return done;
	}

	/** One clock tick: runs every step that is due. */
	void advance() {
		done = true;
		for (int i = 0; i < tracks.length; i++) {
			// The step data ends at the trailer, so a cursor at length - 2 means the track has
			// finished.
			if (cursor[i] < tracks[i].length - 2) {
				done = false;
			}
		}
		// done is only set by the call after the last step ran, which is why completion comes one
		// tick later.
		if (done) {
			return;
		}
		for (int i = 0; i < tracks.length; i++) {
			byte[] t = tracks[i];
			// Every step whose tick is at or below the clock runs, so several steps can run in one
			// advance.
			while (cursor[i] < t.length - 2 && (GameCanvas.getShort(t, cursor[i]) & 0xFFFF) <= time) {
				int cp = cursor[i] + 2;
				int n = t[cp++];
				for (int k = 0; k < n; k++) {
					int op = t[cp++] & 0xFF;
					run(op, t, cp, actors[i]);
					// An op with an unknown size counts as 0 bytes. A size that does not match the
					// data misaligns the rest of the track.
					cp += argSize(op);
				}
				cursor[i] = cp;
				// position counts steps across all tracks together.
				position++;
			}
		}
		time++;
	}

	private void run(int op, byte[] t, int cp, GameSprite actor) {
		switch (op) {
		// For any actor other than the hero, op 12 falls through to op 11 and places the actor
		// directly.
		case 12:
			if (actor instanceof Player2) {
				Player2 hero = (Player2) actor;
				// Positions are 8-bit fixed point: pixel 10 is stored as 2560.
				hero.walkToX = GameCanvas.getShort(t, cp) << 8;
				hero.walkToY = GameCanvas.getShort(t, cp + 2) << 8;
				hero.setAction(9);
				active = true;
				break;
			}
		case 11:
			if (actor != null) {
				actor.posX = GameCanvas.getShort(t, cp) << 8;
				actor.posY = GameCanvas.getShort(t, cp + 2) << 8;
			}
			break;
		case 22:
			GameCanvas.infoIndex = GameCanvas.getShort(t, cp);
			break;
		case 23:
			GameCanvas.menuFocus = GameCanvas.getShort(t, cp);
			GameCanvas.activeSlot = GameCanvas.getShort(t, cp + 2);
			GameCanvas.animFrame = 0;
			GameCanvas.menuOffset = 0;
			break;
		case 26:
			ready = (t[cp] & 1) != 0;
			canSkip = (t[cp] & 2) != 0;
			break;
		default:
			// Without a starting script, ops from 100 up are ignored. They never run in skip mode
			// from here.
			if (op >= 100 && handler != null) {
				handler.run(op, t, cp, false);
			}
		}
	}

	private static int argSize(int op) {
		if (op >= 100) {
			return GameCanvas.lookupCode(op);
		}
		switch (op) {
		case 11: case 12: case 21: case 31: case 41: case 23: case 24: case 25: case 43: case 44:
			return 4;
		case 22: case 32: case 42:
			return 2;
		case 26:
			return 1;
		case 34: case 35: case 36:
			// 34 gives 4 bytes, 35 gives 6, 36 gives 8.
			return ((op - 34) % 3 + 1 << 1) + 2;
		case 37: case 38: case 39:
			// 37 gives 2 bytes, 38 gives 4, 39 gives 6.
			return (op - 34) % 3 + 1 << 1;
		}
		return 0;
	}
}
