import javax.microedition.lcdui.Graphics;

/** Base of every level object and of the hero: position, motion, animation, boxes, actions and attachments. */
class GameSprite {

	static Player2 hero;
	static boolean enabled;
	static boolean flash;
	static int[][] frameCache;
	static GameSprite triggeredSprite; // sprite the hero triggered (unit 211), until it is taken
	static GameSprite cachedSpriteB;

	int type;
	int[] params;
	int uniqueId;
	int flags;
	int zOrder = 10;
	int posX, posY, velX, velY, accelX, accelY;
	int screenX, screenY;
	int facing, heading, moveDir = -1;
	int action;
	int health;
	Button animator;
	int animStatus = -1;
	int paletteIndex;
	int[] hitFrames; // box extents in px relative to the anchor: left, top, right, bottom
	int[] hitBox = new int[4];
	int[] attackBox = new int[4];
	int[] targetBox = new int[4];
	int[] sweepBox = new int[4];
	int[] attachOffset = new int[2];
	boolean wasOnScreen; // has been on screen
	Unit actionUnit;
	SpeechBubble overlay;
	Widget2 floatingLabel;
	GameSprite shadow;
	private int animBase = -1;
	private int animLoops;
	private int team;
	private int timer;
	private int[] saved;

	// ---- factories ----

	static GameSprite createFromSpec(short type, short[] spec) {
		GameSprite s;
		switch (type) {
		case 0:
			s = new Player2();
			break;
		case 1:
		case 8:
		case 21:
		case 29:
			s = new GameSprite();
			break;
		case 100: // no sprite: starts the level's script, spec[4] its id in "/28" e0, spec[5] its actionTable slot
			GameCanvas.actionTable[spec[5]] = GameCanvas.createListener(spec[4], spec[5]).script;
			return null;
		default:
			return null;
		}
		// The array is at least 20 long so fixed slots such as params[6] and params[12] exist even
		// for a short spec. spec[4..] lands in p[0..]: a 10-entry spec fills p[0..5] and leaves
		// the rest 0.
		int[] p = new int[Math.max(spec.length - 4, 20)];
		for (int i = 4; i < spec.length; i++)
			p[i - 4] = spec[i];
		// Positions are fixed point with 8 fraction bits: spec[2] = 100 px becomes posX 25600.
		s.init(type, spec[1], spec[2] << 8, spec[3] << 8, p);
		GameCanvas.addEntity(s);
		s.onInit();
		return s;
	}

	static GameSprite createSpawnedSprite(int x, int y, int anim, int a3, int type, int a5, int angle, int team,
			int count, int speed, int offX, int offY, int p18, int p19, int p20, int kind) {
		GameSprite s = new GameSprite();
		s.init(type, -1, x, y, new int[20]);
		s.team = team;
		s.heading = angle;
		s.velX = GameCanvas.sine(angle) * speed;
		s.velY = -GameCanvas.cosine(angle) * speed;
		s.setAnim(anim, -1);
		GameCanvas.addEntity(s);
		return s;
	}

	/** A one-shot effect; it follows the sprite with uniqueId owner (> 0) and removes itself at the end. */
	static GameSprite createEffect(int x, int y, int anim, int a3, int type, int z, int owner) {
		GameSprite s = new GameSprite();
		s.init(type, -1, x, y, new int[20]);
		s.zOrder = z;
		// update() keeps types 25 and 154 on the actor with this uniqueId while params[0] > 0; -1
		// means stay put.
		s.params[0] = owner;
		// Plays once; a type 25 or 154 effect removes itself in update() as soon as the animation
		// is done.
		s.setAnim(anim, 1);
		GameCanvas.addEntity(s);
		return s;
	}

	private void init(int type, int uid, int x, int y, int[] p) {
		this.type = type;
		uniqueId = uid;
		posX = x;
		posY = y;
		params = p;
		int sheet = 12; // spawned effects and projectiles
		switch (type) {
		case 0:
			sheet = GameCanvas.colorTable[p[5]];
			break;
		case 1:
			sheet = GameCanvas.cameraOffsetsY[p[0]];
			// Bit 0x40 is cleared again by openLock.
			flags = 0x40;
			break;
		case 8: // enemy, its sheet chosen as for type 1 (buildFlags)
			sheet = GameCanvas.cameraOffsetsY[p[0]];
			health = p[4];
			break;
		case 21: // not auto-targeted: on level 1 the hero's spell 205 is offered only without a target
			sheet = GameCanvas.cameraOffsetsX[21];
			health = p[4];
			break;
		case 29:
			sheet = 10;
			flags = 0x40;
			break;
		}
		// This is the draw style in render, unless flash forces style 1.
		paletteIndex = p[1];
		// Without a loaded sheet animator stays null: playAnim and render do nothing, and
		// isAnimDone reports true.
		if (GameCanvas.images[sheet] != null)
			animator = new Button(GameCanvas.images[sheet], 0, 0);
		// Box sizes in px: type 29 is 30 wide by 30 tall, types 150 and up are 8 by 8, the rest 16
		// by 24. The bottom edge sits on the anchor.
		int w = type == 29 ? 15 : type >= 150 ? 4 : 8;
		hitFrames = new int[] { -w, type == 29 ? -30 : type >= 150 ? -8 : -24, w, 0 };
	}

	/** Start-up hook after a level sprite is registered (Player2 fills its unit list). */
	void onInit() {
		setAction(1);
	}

	/** Box extents of the hero for a mode, taken from frame 0 of its sheet. */
	static int[] loadFrameCache(int mode) {
		// Each mode 0..2 is read once from hero's sheet and then reused, so hero.animator must
		// exist at the first call.
		if (frameCache == null)
			frameCache = new int[3][];
		if (frameCache[mode] == null) {
			frameCache[mode] = new int[4];
			hero.animator.animTable.getFrameBounds(frameCache[mode], 0, 0, 0, 0);
		}
		return frameCache[mode];
	}

	// ---- statics ----

	static void enterLevel(GameSprite s) {
		hero.posX = s.posX;
		hero.posY = s.posY;
		hero.facing = s.facing;
	}

	static void spawnBurst(int count) {
		// Does nothing after destroySpawns until enabled is set again.
		if (!enabled)
			return;
		for (int i = 0; i < count; i++)
			Unit.spawnWave(0);
	}

	static void destroySpawns() {
		for (int i = 0; i < GameCanvas.actorCount; i++)
			if (GameCanvas.actors[i] != null && GameCanvas.actors[i].uniqueId == -1)
				GameCanvas.actors[i].remove();
		enabled = false;
	}

	static boolean hasBits(int flags, int mask) {
		return (flags & mask) != 0;
	}

	/** true for sprites that can't be targeted now (hidden or disabled). */
	static boolean isUntargetable(GameSprite s) {
		return s.hasFlag(0x30);
	}

	static boolean isHeroAttachedBusy() {
		return triggeredSprite != null && !triggeredSprite.isAnimDone();
	}

	static boolean isHeroAttachedIdle() {
		return triggeredSprite != null && triggeredSprite.isAnimDone();
	}

	static int scaleByDifficulty(int v) {
		// Difficulty 2 gives 1.5 times, rounded down: 7 becomes 10.
		return GameCanvas.difficulty == 2 ? v * 3 / 2 : v;
	}

	static int[] screenToWorld(int sx, int sy) {
		// Adds the scroll, takes 30 px off y, then shifts to fixed point: sx 10 with scrollX 64
		// gives x 74 << 8 = 18944.
		return new int[] { (sx + Button.getScrollX(0)) << 8, (sy - 30 + Button.getScrollY(0)) << 8 };
	}

	/** Angle 0..255 (0 = right, 64 = up) from the point to the centre of t's hit box.
	 * For an angle, GameCanvas.sine gives the x part and cosine the y part (as Unit.spawnWave uses them). */
	static int getAngleTo(int x, int y, GameSprite t) {
		// t.hitBox must be current, because its vertical mid-point is the target. y is subtracted
		// the other way round so that screen-up is positive.
		return GameCanvas.arcTangent2((t.posX - x) >> 8, (y - ((t.hitBox[1] + t.hitBox[3]) >> 1)) >> 8);
	}

	// ---- flags ----

	boolean hasFlag(int m) {
		return (flags & m) != 0;
	}

	void addFlags(int m) {
		flags |= m;
	}

	void clearFlags(int m) {
		flags &= ~m;
	}

	void activate() {
		clearFlags(0x20);
	}

	void deactivate() {
		addFlags(0x20);
	}

	void remove() {
		// Only marks the sprite with 0x8000 and raises actorRemoved; it stays in the actor arrays
		// here.
		addFlags(0x8000);
		GameCanvas.actorRemoved = true;
		// Without this the hero would stay input-locked after triggerAttached.
		if (this == triggeredSprite) {
			triggeredSprite = null;
			hero.unlockInput();
			hero.spawnHeroEffect();
		}
	}

	void reset() {
		if (overlay != null)
			overlay.reset();
		overlay = null;
		floatingLabel = null;
		shadow = null;
		animator = null;
		actionUnit = null;
		saved = null;
	}

	// ---- queries ----

	boolean isLocked() {
		// An opened type 29 (action 8) stops blocking in isFree; any other action makes it block
		// again.
		return action != 8;
	}

	boolean isBat() {
		return type == 19;
	}

	boolean isBlockingEnemy() {
		return type == 21 || type == 8;
	}

	int getHitSize() {
		return isBlockingEnemy() ? 2 : 1;
	}

	int getPriority() {
		return zOrder;
	}

	int getTextId() {
		// 0 or negative means no text.
		return params[12] > 0 ? params[12] : -1;
	}

	boolean hasBubble() {
		return overlay != null;
	}

	boolean shouldUpdate() {
		return hasFlag(0x10200);
	}

	boolean isOnScreen(int mx, int my) {
		int sx = GameCanvas.toScreenX(posX);
		int sy = GameCanvas.toScreenY(posY);
		// Screen is 176 by 220 px; mx and my widen the test on every side.
		return sx >= -mx && sx < 176 + mx && sy >= -my && sy < 220 + my;
	}

	/** In the half plane the sprite faces. */
	boolean isInFront(GameSprite s) {
		// facing << 5 maps 8 directions onto 256 angle units. Within 64 on either side counts as
		// in front: facing 2 (64) and a target at 100 give d = 36.
		int d = (getAngleTo(posX, posY, s) - (facing << 5)) & 255;
		return d <= 64 || d >= 192;
	}

	// ---- position, direction, motion ----

	void updateScreenPos() {
		screenX = GameCanvas.toScreenX(posX);
		screenY = GameCanvas.toScreenY(posY);
	}

	/** Spawn point i (the weapon tip), relative to screenX/Y. */
	void updateOffset(int i) {
		// The tip is 12 px plus 8 px per index out along facing, then 16 px up: i = 2 gives 28 px.
		attachOffset[0] = GameCanvas.sine(facing << 5) * (12 + i * 8) >> 8;
		attachOffset[1] = (-GameCanvas.cosine(facing << 5) * (12 + i * 8) >> 8) - 16;
	}

	void updateHeading() {
		heading = facing << 5;
	}

	void setDirection(int dir) {
		facing = dir & 7;
		// Only after setAnimRelative; the relative animation restarts with the same loop count.
		if (animBase >= 0)
			playAnim(animBase + facing, animLoops);
	}

	void setDirectionFromAngle(int a) {
		// The +16 rounds to the nearest of 8 sectors: 250 gives (266 >> 5) & 7 = 0.
		facing = ((a + 16) >> 5) & 7;
		heading = a;
	}

	void alignTo(GameSprite s) {
		if (s != null)
			setDirectionFromAngle(getAngleTo(posX, posY, s));
	}

	void stop() {
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
	}

	void applyMovement() {
		posX += velX;
		posY += velY;
		velX += accelX;
		velY += accelY;
	}

	/** Cancels the velocity that would enter a blocking tile or a locked object; slide keeps the free axis. */
	void clipVelocity(boolean slide) {
		// The full step is tried first. When sliding, x is kept if moving along x alone is free,
		// otherwise y, otherwise the sprite stops.
		if (isFree(posX + velX, posY + velY, true))
			return;
		if (slide && velX != 0 && isFree(posX + velX, posY, true))
			velY = 0;
		else if (slide && velY != 0 && isFree(posX, posY + velY, true))
			velX = 0;
		else
			stop();
	}

	private boolean isFree(int x, int y, boolean objects) {
		// Tiles are tested only at the left and right ends of the feet line. Locked objects are
		// tested against a 1 px strip above it.
		int l = x + (hitFrames[0] << 8), r = x + (hitFrames[2] << 8);
		if (tileBlocks(l, y) || tileBlocks(r, y))
			return false;
		for (int i = 0; objects && i < GameCanvas.activeSpriteCount; i++) {
			GameSprite s = GameCanvas.activeSprites[i];
			if (s != this && s.type == 29 && s.isLocked()
					&& GameCanvas.rectsOverlap(l, y - 256, r, y, s.hitBox[0], s.hitBox[1], s.hitBox[2], s.hitBox[3]))
				return false;
		}
		return true;
	}

	private static boolean tileBlocks(int x, int y) {
		return (GameCanvas.getTileType((x >> 8) / 15, (y >> 8) / 15) & 0x40) != 0; // 68..71: solid
	}

	/** Line test from (x0,y0) to (x1,y1) against blocking tiles; move = go along it as far as it is free. */
	boolean tryMoveTo(boolean move, int x0, int y0, int x1, int y1) {
		// At least one sample, about one every 8 units. The start point is never tested. When move
		// is set and the path is blocked, the sprite stays at the last free sample.
		int n = GameCanvas.distanceApprox(x0, y0, x1, y1) / 8 + 1;
		for (int i = 1; i <= n; i++) {
			int x = x0 + (x1 - x0) * i / n;
			int y = y0 + (y1 - y0) * i / n;
			if (tileBlocks(x, y))
				return false;
			if (move) {
				posX = x;
				posY = y;
			}
		}
		return true;
	}

	/** Heads for (x,y) at speed (fixed point per frame); true on arrival. */
	boolean moveTowards(int x, int y, int speed) {
		int dx = x - posX, dy = y - posY;
		// Within speed on both axes it snaps onto the target and stops.
		if (Math.abs(dx) <= speed && Math.abs(dy) <= speed) {
			posX = x;
			posY = y;
			stop();
			return true;
		}
		int a = GameCanvas.arcTangent2(dx >> 8, -dy >> 8);
		setDirectionFromAngle(a);
		velX = GameCanvas.sine(a) * (speed >> 8);
		velY = -GameCanvas.cosine(a) * (speed >> 8);
		return false;
	}

	/** Walks in moveDir (-1 = stand) at the sprite's speed. */
	void nudgeByMoveDir() {
		if (moveDir < 0) {
			stop();
			return;
		}
		// params[6] is the walking speed.
		velX = GameCanvas.sine(moveDir << 5) * params[6] >> 8;
		velY = -GameCanvas.cosine(moveDir << 5) * params[6] >> 8;
	}

	// ---- boxes: 0 attack, 1 target, 2 sweep, 3 hit ----

	void updateHitBox(int mode) {
		int x = posX, y = posY;
		int[] b = hitBox;
		switch (mode) {
		case 0:
			b = attackBox;
			// The attack box is the hit box pushed one box width ahead along facing.
			x += GameCanvas.sine(facing << 5) * (hitFrames[2] - hitFrames[0]);
			y -= GameCanvas.cosine(facing << 5) * (hitFrames[2] - hitFrames[0]);
			break;
		case 1:
			targetBox[0] = x - (90 << 8);
			targetBox[1] = y - (90 << 8);
			targetBox[2] = x + (90 << 8);
			targetBox[3] = y + (90 << 8);
			return;
		case 2:
			// A sprite that is not moving has an empty sweep box.
			if (velX == 0 && velY == 0) {
				GameCanvas.clearRect(sweepBox);
				return;
			}
			// With no acceleration, pos - vel is the position before the last applyMovement. The
			// box then covers both places, so fast shots can't skip over a target.
			updateHitBox(3);
			sweepBox[0] = Math.min(hitBox[0], hitBox[0] - velX);
			sweepBox[1] = Math.min(hitBox[1], hitBox[1] - velY);
			sweepBox[2] = Math.max(hitBox[2], hitBox[2] - velX);
			sweepBox[3] = Math.max(hitBox[3], hitBox[3] - velY);
			return;
		}
		b[0] = x + (hitFrames[0] << 8);
		b[1] = y + (hitFrames[1] << 8);
		b[2] = x + (hitFrames[2] << 8);
		b[3] = y + (hitFrames[3] << 8);
	}

	// ---- animation ----

	void setAnim(int id, int loops) {
		// Leaves relative mode, so setDirection no longer swaps the animation.
		animBase = -1;
		playAnim(id, loops);
	}

	/** Plays anim base + facing (8 directions per base). */
	void setAnimRelative(int base, int loops) {
		animBase = base;
		playAnim(base + facing, loops);
	}

	private void playAnim(int id, int loops) {
		if (animator == null)
			return;
		// The same id with a new loop count first sets the animator to -1, so the next call starts
		// from a changed id.
		if (id == animStatus && loops != animLoops)
			animator.setAnimation(-1, 0);
		animStatus = id;
		animLoops = loops;
		animator.setAnimation(id, loops);
	}

	int getAnimId() {
		return animStatus;
	}

	boolean isAnimDone() {
		// No animator counts as done: such effects are removed on their next update.
		return animator == null || animator.isFinished();
	}

	// ---- actions, hits ----

	void setAction(int a) {
		action = a;
		enterAction(a);
	}

	/** Action-enter hook: 1 idle (anim params[2], looped), 8 act (anim params[3], once). */
	void enterAction(int a) {
		if (a == 1)
			setAnim(params[2], -1);
		else if (a == 8)
			setAnim(params[3], 1);
	}

	void takeHit(int dmg, GameSprite source) {
		applyHit(dmg, source);
	}

	void tryHit(int dmg, GameSprite attacker) {
		// Hits while stunned are ignored, and the sprite turns to face the attacker first.
		if (isStunned())
			return;
		alignTo(attacker);
		applyHit(dmg, attacker);
	}

	void applyHit(int dmg, GameSprite attacker) {
		if (isStunned())
			return;
		// Health may drop below 0. At 0 or less a type 154 effect is drawn one z above the sprite
		// and the sprite is removed.
		health -= dmg;
		stop();
		if (health > 0) {
			// Stunned for 8 frames; updateEnemy counts timer down and returns to action 1 at 0.
			setAction(15);
			timer = 8;
			return;
		}
		createEffect(posX, posY, 1, -1, 154, zOrder + 1, -1);
		remove();
	}

	boolean isStunned() {
		return action == 15;
	}

	boolean isActing() {
		return action == 8;
	}

	/** The hero used unit 211 on this sprite: play its reaction, the hero waits until it is taken. */
	void triggerAttached() {
		triggeredSprite = this;
		setAction(8);
		hero.lockInput();
	}

	/** The hero used unit 212: the locked object opens. */
	void openLock() {
		setAction(8);
		// Clears the 0x40 set in init for types 1 and 29.
		clearFlags(0x40);
	}

	void setParam(int slot, int value) {
		params[slot] = value;
	}

	void runEffect() {
		update(false);
	}

	// ---- shadow (mark over the hero) ----

	void markShadowIdle() {
		if (shadow != null)
			return;
		shadow = new GameSprite();
		shadow.init(154, -1, posX, posY, new int[20]);
		shadow.setAnim(7, 1);
	}

	void removeShadow() {
		shadow = null;
	}

	void drawShadow(Graphics g) {
		if (shadow == null)
			return;
		shadow.update(false);
		shadow.render(g);
	}

	// ---- checkpoint ----

	boolean ensureSaveBuffer() {
		// Only level sprites (uniqueId > 0) get a buffer. Call this before saveState, which writes
		// into saved without a check.
		if (uniqueId <= 0)
			return false;
		if (saved == null)
			saved = new int[7];
		return true;
	}

	void saveState() {
		saved[0] = posX;
		saved[1] = posY;
		saved[2] = health;
		saved[3] = flags;
		saved[4] = action;
		saved[5] = facing;
		// Marks the buffer filled; restoreState ignores one that was never saved.
		saved[6] = 1;
	}

	void restoreState() {
		if (saved[6] == 0)
			return;
		posX = saved[0];
		posY = saved[1];
		health = saved[2];
		flags = saved[3];
		action = saved[4];
		facing = saved[5];
		stop();
		// The hero gets its fields back but no action-enter hook.
		if (this != hero)
			enterAction(action);
	}

	// ---- per frame ----

	public void update(boolean initial) {
		// Flag 0x20000 freezes the animation.
		if (animator != null && (flags & 0x20000) == 0)
			animator.update(GameCanvas.frameDelta);
		if (floatingLabel != null)
			floatingLabel.update();
		if (overlay != null) {
			overlay.update();
			if (!overlay.isStarted())
				overlay = null;
		}
		// On the initial pass only sprites with 0x200 or 0x10000 run their behaviour; animation,
		// label and bubble above still tick.
		if (initial && !shouldUpdate())
			return;
		// While a dialog is open only sprites flagged 0x4000 act.
		if (GameCanvas.dialog != null && !hasFlag(0x4000))
			return;
		switch (type) {
		case 8:
		case 21:
			updateEnemy();
			break;
		case 150:
			updateProjectile();
			break;
		case 25:
		case 154: // one-shot effects
			// If the owner is gone the effect stays where it last was.
			if (params[0] > 0) {
				GameSprite o = GameCanvas.findActorById(params[0]);
				if (o != null) {
					posX = o.posX;
					posY = o.posY;
				}
			}
			if (isAnimDone())
				remove();
			break;
		}
	}

	/** Chases the hero once seen, hits it on contact; holds still while an in-game sequence runs (the hero walks). */
	private void updateEnemy() {
		// timer serves both the 8-frame stun and the 30-frame attack cooldown.
		if (timer > 0)
			timer--;
		if (isStunned()) {
			if (timer == 0)
				setAction(1);
			return;
		}
		if (isActing()) {
			if (isAnimDone())
				setAction(1);
			return;
		}
		moveDir = -1;
		// A sprite never seen on screen stays idle, as does any sprite once the hero is down or
		// farther than 90.
		if (wasOnScreen && GameCanvas.activeActor == null && hero.health > 0 && !hero.isDead() && !hero.isLyingDead()
				&& GameCanvas.distanceBetween(this, hero) < 90) {
			alignTo(hero);
			moveDir = facing;
			updateHitBox(0);
			// hero.hitBox is used as the hero last updated it.
			if (timer == 0 && GameCanvas.rectsIntersect(attackBox, hero.hitBox)) {
				setAction(8);
				timer = 30;
				hero.tryHit(params[5], this);
				return;
			}
		}
		nudgeByMoveDir();
		clipVelocity(true);
		applyMovement();
	}

	/** Flies until it meets a wall, leaves the view or hits: team 1 (the hero's) hurts enemies, others the hero. */
	private void updateProjectile() {
		applyMovement();
		updateHitBox(2);
		// Tiles only: locked objects don't stop projectiles.
		if (!isFree(posX, posY, false) || !GameCanvas.rectsIntersect(hitBox, GameCanvas.viewRect)) {
			remove();
			return;
		}
		int dmg = actionUnit != null ? actionUnit.getDamage() : 0;
		if (params[3] > 0 && params[3] % 2 != 0)
			dmg *= 2; // charged shot
		GameSprite t = null;
		// Shots of team 1 never hurt the hero; other teams hurt only the hero.
		if (team != 1 && GameCanvas.rectsIntersect(sweepBox, hero.hitBox))
			t = hero;
		// Only one target per shot: the last match in activeSprites order.
		for (int i = 0; team == 1 && i < GameCanvas.activeSpriteCount; i++) {
			GameSprite s = GameCanvas.activeSprites[i];
			if (s.isBlockingEnemy() && !isUntargetable(s) && GameCanvas.rectsIntersect(sweepBox, s.hitBox))
				t = s;
		}
		if (t == null)
			return;
		if (actionUnit != null)
			actionUnit.spawnAt(t.posX, t.posY, t.uniqueId);
		t.takeHit(dmg, this);
		remove();
	}

	public void render(Graphics g) {
		if (floatingLabel != null)
			floatingLabel.draw();
		// Bubbles are queued for drawing only in game state 14.
		if (overlay != null && GameCanvas.gameState == 14)
			GameCanvas.effects[GameCanvas.effectCount++] = overlay;
		updateScreenPos();
		if (animator == null)
			return;
		// The sheet's style is restored after drawing, so palette and flash don't carry over to
		// the next draw.
		int blend = animator.animTable.getStyle();
		animator.animTable.setStyle(flash ? 1 : paletteIndex);
		animator.draw(screenX, screenY);
		animator.animTable.setStyle(blend);
		// The shadow is drawn after the sprite, on top of it.
		drawShadow(g);
	}
}
