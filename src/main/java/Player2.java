/*
 * Runs the player-controlled sprite once per frame. update first picks a target among the visible
 * sprites and rebuilds itemQueue from that target's bitmask. It then steps a state machine keyed
 * on action: idle (1) leads to moving (2, 3) or, when a unit is activated, through 6 and 7 into an
 * optional charge (26) and then a firing action (8 or 27), which spends energy and returns to 1.
 * enterAction sets the animation and the per-action flags for an action number. Hits enter through
 * takeHit or tryHit into applyHit. Static tracking fields, shared by all instances, feed a popup
 * through checkPending until resetTracking clears them.
 */
import javax.microedition.lcdui.Graphics;

final class Player2 extends GameSprite {

	/**
	 * Last held-key mask given to updateDirection; handleMove tests its bits to choose the signs
	 * of velX and velY.
	 */
	private int keyMask = 8256;
	/**
	 * Chosen again in update on each frame that is not acting; it is cleared when it carries flag
	 * 0x48000 or is untargetable.
	 */
	public GameSprite target;
	/**
	 * Holds the value target had at the start of update, before any retargeting.
	 */
	public GameSprite lastTarget;
	public GameSprite partner2;
	Unit nextUnit; // next unit in itemQueue (HUD)
	int experience, attack, defense, money, updateMode; // kept across a checkpoint
	/**
	 * Destination for actions 9 and 21, passed to moveTowards together with baseSpeed.
	 */
	public int walkToX = -1;
	public int walkToY = -1;
	public int level = 1;
	public int rank;
	public boolean shielded;
	/**
	 * Regains 90 on every 16th frame up to getMaxEnergy and is spent by reduceEnergy.
	 */
	public int energy = 2000;
	/**
	 * Set to 30 by a damaging hit, or to 2 when the attacker is a bat. It counts down in update
	 * and calls stop() when it reaches 0. While it is positive, isStunned is true and render
	 * blinks the sprite.
	 */
	private int hurtTimer;
	/**
	 * Counts down in update; while it is positive, render uses style 2 on frames where flashTimer
	 * % 4 > 1.
	 */
	private int flashTimer;
	public static byte[] statusBytes = new byte[300];
	/**
	 * Rebuilt in update from the target, with itemCount as its fill count; it has five slots.
	 */
	public Unit itemQueue[] = new Unit[5];
	public int itemCount;
	/**
	 * Static and filled by onInit through addAction, while actionCount is kept per instance.
	 */
	public static Unit actionQueue[] = new Unit[10];
	public int actionCount;
	/**
	 * Index into useAnims set when an action starts: 0 picks animation 61 and 1 picks 53.
	 */
	private int actionIndex = 0;
	/**
	 * While true, idle action 1 ignores the direction keys; see lockInput and unlockInput.
	 */
	boolean inputLocked = false;
	/**
	 * Makes actions 8 and 27 spawn their projectile only once; enterAction clears it for actions
	 * 8, 27 and 28.
	 */
	private boolean effectSpawned;
	/**
	 * Effect from spawnHeroEffect; update keeps it at the player's position until its animation
	 * ends.
	 */
	private GameSprite heroEffect;
	/**
	 * Static, and reset to 1280 at the start of the state-machine part of each update; used as the
	 * walking speed.
	 */
	private static int baseSpeed = 1280;
	/**
	 * Last actionUnit that was spawnable; while busy, it is passed to removeItem on the equipped
	 * list.
	 */
	private Unit pendingUnit;
	/**
	 * The row is GameCanvas.maxStage, or the last row once the game is finished. Column i true
	 * makes onInit queue the i-th unit; every row enables only columns 0 to 3.
	 */
	private static boolean actionMask[][] = {
		{
			true, true, true, true, 
			false, false, false
		}, {
			true, true, true, true, 
			false, false, false
		}, {
			true, true, true, true, 
			false, false, false
		}, {
			true, true, true, true, 
			false, false, false
		}, {
			true, true, true, true, 
			false, false, false
		}, {
			true, true, true, true, 
			false, false, false
		}
	};
	/**
	 * Raised once per tracking session in checkPending when the tracked kind is 19 or 20;
	 * kindCounted blocks a second count until resetTracking.
	 */
	private static int kind19Count;
	private static int kind20Count;
	private static boolean kindCounted;
	/**
	 * checkPending reports pending tracking only when this is true and trackedId has been set.
	 */
	static boolean trackingEnabled;
	/**
	 * Counts frames while checkPending is true; without lockFrames, more than 80 of them resets
	 * tracking.
	 */
	private static int trackFrames;
	private static final int[] useAnims = {
		61, 53
	};

	/**
	 * Copied from params[16] of a type-17 target; -1 means nothing is tracked.
	 */
	static int trackedId = -1;
	private static int trackedKind = -1;
	/**
	 * When positive, checkPending is true whatever else holds, and tracking ends once
	 * GameCanvas.activeActor is null rather than after 80 frames.
	 */
	static int lockFrames = -1;

	/**
	 * Indexed by level and has 21 entries, so levels 0 to 20 are valid.
	 */
	public static final int[] maxHealthTable = {
		1000, 1000, 1100, 1130, 1190, 1240, 1250, 1320, 1350, 1370, 
		1520, 1560, 1620, 1700, 1740, 1840, 1860, 1880, 1960, 2030, 
		2130
	};
	private static int[] maxEnergyTable = {
		2000, 2000, 2070, 2220, 2310, 2430, 2500, 2560, 2630, 2730, 
		2880, 2940, 3040, 3130, 3290, 3370, 3440, 3540, 3620, 3680, 
		3780
	};
	/**
	 * Grows by 10 per frame while the charge key is held, up to the limit given to charge. At 100
	 * and 200 the gauge in render shows full frames, and action 26 chooses between actions 8 and
	 * 27.
	 */
	int chargeCount;
	/**
	 * Set true on entering action 6 and ANDed each frame with charge(). Once the key is released
	 * it stays false for the rest of the attack.
	 */
	private boolean chargeHeld;
	/**
	 * Set to 4 when a 201, 203 or 204 attack starts; while it is positive, idle will not trigger
	 * those units.
	 */
	private int recoverTimer;

	/**
	 * Resets actionCount, then queues units: levels 1 and 8 get only unit 205 in mode 0.
	 */
	final void onInit() {
		actionCount = 0;
		
		if(GameCanvas.currentLevel == 1 || GameCanvas.currentLevel == 8)
		{
			addAction(205, 0);
			return;
		}
		
		// Example: maxStage 2 picks row 2, which enables columns 0 to 3, so the units queued are
		// (201,0), (201,3), (203,0) and (204,0).
		int row = GameCanvas.maxStage;
		if (GameCanvas.gameFinished)
			row = actionMask.length - 1;
		for (int i = 0; i < actionMask[row].length; i++)
			if (actionMask[row][i])
				switch (i) {
				default:
					break;
				case 0:
					addAction(201, 0);
					break;
				case 1:
					addAction(201, 3);
					break;
				case 2:
					addAction(203, 0);
					break;
				case 3:
					addAction(204, 0);
					break;
				case 4:
					addAction(201, 10);
					break;
				case 5:
					addAction(203, 10);
					break;
				case 6:
					addAction(204, 10);
					break;
				}
	}

	/**
	 * Looks up the unit in mode 0, but uses mode 1 for id 212 when the target is type 29; a failed
	 * lookup adds nothing.
	 */
	private void addItem(int id) {
		Unit item = Unit.find(id, 0);
		if (target != null && target.type == 29 && id == 212 )
		{
			item = Unit.find(id, 1);
		}
		
		if (item != null)
			itemQueue[itemCount++] = item;
	}

	/**
	 * Appends the unit. The first time its classify category appears, it marks that category done
	 * and sets bit 1.
	 */
	private void addAction(int kind, int mode) {
		Unit unit;
		if ((unit = Unit.find(kind, mode)) != null) {
			actionQueue[actionCount++] = unit;
			int j;
			if (!GameCanvas.isDone(j = GameCanvas.classify(unit))) {
				GameCanvas.setDone(j);
				GameCanvas.setBit(1);
			}
		}
	}

	/**
	 * Rotates the queue so the matching entry comes first, followed by the entries after it and
	 * then those before it; itemCount stays the same. Example: [A,B,C] with B matched becomes
	 * [B,C,A]. With no match the queue is left as is.
	 */
	private void removeItem(Unit unit) {
		Unit minus[] = new Unit[5];
		for (int i = 0; i < itemCount; i++)
			if (itemQueue[i] == unit) {
				int len;
				for (len = 0; len < itemCount - i; len++)
					minus[len] = itemQueue[i + len];

				for (int j = 0; j < i; j++)
					minus[len++] = itemQueue[j];

				itemQueue = null;
				itemQueue = minus;
				return;
			}

	}

	/**
	 * Order matters here. Overlay, heading and retargeting run first, then partner2 and the
	 * animator, then the timers. Early returns follow for initial, an open dialog and game state
	 * 20, all before the action switch. applyMovement and tracking run last.
	 */
	public final void update(boolean initial) {
		if (overlay != null) {
			overlay.update();
			if (!overlay.isStarted())
				overlay = null;
		}
		updateHeading();
		setDirection(facing);
		lastTarget = target;
		if (target != null
				&& (target.hasFlag(0x48000) || GameSprite
						.isUntargetable(target)))
			target = null;
		GameSprite newTarget;
		// While attacking, the current target is kept so that an attack in progress is not
		// redirected.
		if (isActing()) {
			newTarget = target;
		} else {
			newTarget = null;
			// dist is the squared pixel range for picking a target: 8100 is 90 squared, and level
			// 3 uses 22500, which is 150 squared.
			int dist = 8100;
			int size = 0;
			if (target != null
					&& (GameSprite.isHeroAttachedBusy() || GameSprite
							.isHeroAttachedIdle()))
				newTarget = target;
			else {
				if(GameCanvas.isLevel3())
				{
					dist = 22500;
				}
				
				// The current target stays preferred if it is still a blocking enemy on screen. If
				// it is in front, a rival must be nearer. If it is behind, its distance is added
				// to the range, so rivals of equal hit size replace it more easily.
				if (target != null
						&& !GameSprite.isUntargetable(target)
						&& target.isBlockingEnemy()) {
					target.updateHitBox(3);
					if (GameCanvas.rectContains(target.hitBox, GameCanvas.viewRect)){
						newTarget = target;
						if(isInFront(target))
						{
							dist = GameCanvas.distSquared(GameCanvas.roundFromFixed(posX - newTarget.posX),
									GameCanvas.roundFromFixed(posY - newTarget.posY));
						}
						else
						{
							dist += GameCanvas.distSquared(GameCanvas.roundFromFixed(posX - newTarget.posX),
									GameCanvas.roundFromFixed(posY - newTarget.posY));
						}
						size = newTarget.getHitSize();
					}
						
				}
				// A candidate must have flag 0x40, lack 0x48000, be targetable, lie in the view,
				// be reachable by tryMoveTo and be in front.
				for (int i = 0; i < GameCanvas.activeSpriteCount; i++) {
					GameSprite s = GameCanvas.activeSprites[i];
					if (!s.hasFlag(0x40) || s.hasFlag(0x48000)
						|| GameSprite.isUntargetable(s))
						continue;
					s.updateHitBox(3);
					if (!GameCanvas.rectContains(s.hitBox, GameCanvas.viewRect)
							|| !tryMoveTo(false, posX, posY, s.posX, s.posY)){
						continue;
					}
						
					if(!isInFront(s))
					{
						continue;
					}
					
					int hitSize = s.getHitSize();
					int dist2 = GameCanvas.distSquared(GameCanvas.roundFromFixed(posX - s.posX),
								GameCanvas.roundFromFixed(posY - s.posY));
					// A larger hit size wins only for type 21, when a target already exists, or
					// within range; an equal size needs dist2 <= dist. Example: with no target,
					// off level 3, a candidate of larger size at dist2 10000 is rejected because
					// 10000 > 8100.
					if (size <= hitSize
							&& (size == hitSize ? dist2 <= dist
									: s.type == 21 || target != null || dist2 <= (GameCanvas.isLevel3() ? 22500
											: 8100))) {
						dist = dist2;
						newTarget = s;
						size = hitSize;
					}
				}
				target = newTarget;
				itemCount = 0;
				int live = 0;
				int lower = 0;
				// Each set bit i in live adds unit 200+i. Example: live 32 is bit 5, which gives
				// 205, and live 4096 is bit 12, which gives 212. lower names a unit that is then
				// moved by removeItem.
				items: {
					if (target != null) {
						switch (target.type) {
						default:
							break;

						case 1: // '\001'
						case 23: // '\027'
							live = target.params[8];
							lower = target.params[9];
							break;

						case 17: // '\021'
							live = target.params[3];
							lower = target.params[4];
							break;

						case 4: // '\004'
							if (target.isLocked())
								live = 32;
							break;

						case 29: // '\035'
							live = 4096;
							break;

						case 32: // ' '
							if (target.params[19] == 1)
								live = 32;
							break;
						}
						
						// When GameCanvas is busy, only these target kinds still offer their own
						// items.
						if (!GameCanvas.isBusy()
								|| target.type == 17
								|| target.type == 1
								|| target.type == 4
								&& target.isLocked()
								|| target.type == 29
								|| target.type == 32
								&& target.params[19] == 1) {

							
							for (int i = 0; i < 16; i++)
								if (GameCanvas.isBitSet(live, i))
									addItem(i + 200);

							if (target != null)
								removeItem(Unit.find(lower, 0));
							break items;
						}
					}
					else if(GameCanvas.currentLevel == 1)
					{
						
						// With no target on level 1, only unit 205 is offered.
						addItem(205);
						
						GameCanvas.dirtyFlag = true;
						break items;
					}
					// also reached with a target whose items are not offered while busy
					if (GameCanvas.isBusy()) {
						// Lists the non-null equipped units, then moves pendingUnit with
						// removeItem.
						for (int i = 0; i < GameCanvas.equippedUnits.length; i++)
							if (GameCanvas.equippedUnits[i] != null)
								itemQueue[itemCount++] = GameCanvas.equippedUnits[i];

						removeItem(pendingUnit);
					}
				}
			}
		}
		target = newTarget;
		if (partner2 != null)
			partner2.update(false);
		// In debug mode the frame delta is divided by the timer value; the animator does not
		// advance while flag 0x20000 is set.
		int behindVal = GameCanvas.frameDelta;
		if (GameCanvas.isDebugMode())
			behindVal /= GameCanvas.getTimerValue();
		if (animator != null
				&& (flags & 0x20000) == 0)
			animator.update(behindVal);
		if (floatingLabel != null)
			floatingLabel.update();
		if (recoverTimer > 0) {
			recoverTimer--;
		}
		// Targeting and animation have already run by this point, so a skipped initial update
		// still refreshes them.
		if (initial && !shouldUpdate())
			return;
		if (GameCanvas.dialog != null && !hasFlag(0x4000))
			return;
		if (shadow != null && shadow.isAnimDone())
			removeShadow();
		if (hurtTimer > 0) {
			hurtTimer--;
			if (hurtTimer == 0 )
				stop();
		}
		if (flashTimer > 0)
			flashTimer--;
		if (heroEffect != null) {
			heroEffect.posX = posX;
			heroEffect.posY = posY;
			if (heroEffect.isAnimDone())
				heroEffect = null;
		}
		// Example: energy 1950 with a maximum of 2000 becomes 2040, which is clamped to 2000.
		if (energy < getMaxEnergy()
				&& GameCanvas.frameCounter % 16 == 0)
		{
			GameCanvas.statusBarsDirty = true;
			energy += 90;
			energy = Math.min(energy, getMaxEnergy());
		}
		
		baseSpeed = 1280;
		if (actionUnit != null && actionUnit.isSpawnable())
			pendingUnit = actionUnit;
		if (GameCanvas.gameState == 20)
			return;
		actions: switch (action) {
		default:
			break;

		// Stops all motion, goes idle and clears input; while a menu mode is open it only sets
		// isRunning.
		case 5: // '\005'
			GameCanvas.isRunning = true;
			if (GameCanvas.menuMode != 0)
				break;
			velY = 0;
			accelY = 0;
			accelX = 0;
			velX = 0;
			setAction(1);
			GameCanvas.resetInput();
			if (GameCanvas.cameraY2 >= 0)
				GameCanvas.lookupString(GameCanvas.cameraY2);
			return;

		case 0: // '\0'
			health = getMaxHealth();
			energy = getMaxEnergy();
			setAction(1);
			break;

		case 1: // '\001'
			if (GameCanvas.roundFromFixed(baseSpeed) == 0) {
				stop();
				setAnimRelative( 83, 1);
				break;
			}
			if (!inputLocked) {
				setAnimRelative(8, 1);
				if (GameCanvas.isActionHeld( 16350))
				{
					updateDirection(GameCanvas.inputHeld);
					setAction(2);
				}
			}
			boolean attackPending = false;
			// An attack needs a target or the busy state, a current actionUnit and the activation
			// input. Units 201, 203 and 204 also need recoverTimer to have expired.
			if ((target != null || GameCanvas.isBusy()) && actionUnit != null
					&& GameCanvas.isActionActive( 0x4020))
			{
				boolean canUseAura = recoverTimer <= 0;


				if (canUseAura
						|| actionUnit.id != 204 && actionUnit.id != 201
						&& actionUnit.id != 203)
				{
					attackPending = true;
				}
			}
				 
			if (attackPending) {
				alignTo(target);
				switch (actionUnit.id) {
				case 201: 
				case 203:
				case 204:
					// With too little energy it shows string 227 and returns before applyMovement.
					if(energy < actionUnit.getCost())
					{
						floatingLabel = Widget2.create(this, true, GameCanvas.lookupString(227), 0x10, 3);
						return;
					}
					// fall through
				case 205:
					// Units 201, 203, 204 and 205 use useAnims[1]; units 202, 211 and 212 use
					// index 0.
					actionIndex = 1;
					setAction(6);
					break;

				case 202:
					actionIndex = 0;
					setAction(6);
					break;

				// Unit 209 changes no action; it only attaches the target's speech when params[10]
				// is not negative.
				case 209:
					if (target.params[10] >= 0)
						Unit.attachSpeech(target, target.params[10],
								target.params[11]);
					break;

				case 211:
					actionIndex = 0;
					setAction(7);
					break;

				case 212:
					actionIndex = 0;
					setAction(7);
					break;
				}
				actionUnit.attachLabel(this);
			}
			break;

		case 2: // '\002'
			handleMove( 2);
			break;

		case 3: // '\003'
			handleMove( 3);
			break;

		case 4: // '\004'
			velX = 0;
			velY = 0;
			accelX = 0;
			accelY = 0;
			break;

		case 6: // '\006'
			if (actionUnit == null) {
				setAction(1);
				break;
			}
			// After this line, chargeHeld is true only if the key has been held on every frame
			// since action 6 began.
			chargeHeld &= charge(16416, 200);
			switch (actionUnit.id) {
			case 201: 
			case 203:
			case 204:
				// These four frames of recoverTimer stop the same unit from retriggering as soon
				// as idle resumes.
				recoverTimer = 4;
				break;

			case 205: // '\315'
				// Unit 205 can be cancelled into walking by a direction key; the charge is reset
				// first.
				if (!inputLocked
						&& GameCanvas.isActionHeld( 16350)) {
					resetCharge();
					updateDirection(GameCanvas.inputHeld);
					setAction(2);
					break actions;
				}
				break;

			default:
				break;
			}
			setAction(7);
			break;

		case 7: // '\007'
			if (actionUnit == null) {
				setAction(1);
				break;
			}
			// Units of subtype 10 never keep a charge.
			chargeHeld &= actionUnit.subtype != 10
					&& charge(16416, 200);
			if(!chargeHeld){
				if(actionUnit.id != 203 
						&& actionUnit.id != 204 
						&& actionUnit.id != 201)
				{
					GameCanvas.playCueNow(21);	
					if(GameCanvas.lookupTable(GameCanvas.player.actionUnit.id, GameCanvas.player.actionUnit.subtype, GameCanvas.animTable) == 106)
					{
						GameCanvas.playCueNow(12);
					}
				}
			}
			else
			{
				if(actionUnit.id != 203 
						&& actionUnit.id != 204 
						&& actionUnit.id != 201)
					GameCanvas.playCueNow(21);
			}
			switch (actionUnit.id) {
			case 211: // '\323'
				if (target != null)
					target.triggerAttached();
				break;

			case 202: // '\312'
				break actions;

			case 201: // '\311'
				// A held charge on 201, 203 or 204 goes to action 26; otherwise it continues to 8.
				if (chargeHeld) {
					setAction( 26);
					break actions;
				}else{
					GameCanvas.playCueNow(19);
				}
				break;

			case 203: // '\313'
			case 204: // '\314'
				if (chargeHeld) {
					setAction( 26);
					break actions;
				}
				break;

			// Unit 212 opens the target's lock and goes straight back to idle without action 8.
			case 212: // '\324'
				if (target != null)
					target.openLock();
				setAction(1);
				break actions;

			
			default:
				break;
			}
			setAction( 8);
			break;

		case 8: // '\b'
			if (actionUnit == null) {
				setAction(1);
				break;
			}
			// The spawn point is the screen position plus attachOffset, converted back to world
			// coordinates.
			updateScreenPos();
			updateOffset(0);
			int spawnX = screenX
					+ attachOffset[0];
			int spawnY = screenY
					+ attachOffset[1];
			switch (actionUnit.id) {
			case 201: 
			case 203:
			case 204:
			case 205: // '\315'
				if (!effectSpawned) {
					effectSpawned = true;
					int wp[] = GameSprite.screenToWorld( spawnX,
							spawnY);
					// For subtype 10, group units fire at the target angle, non-group unit 204
					// fires alone, and the rest spawn nothing. Other subtypes use spawnEntity and
					// reset the charge. Energy is charged in every case.
					if (actionUnit.subtype == 10) {
						if (actionUnit.isGroup()) {
							int shotDir = target != null ? GameSprite
									.getAngleTo( wp[0], wp[1],
											target)
									: heading;
							actionUnit.spawn( wp[0],
									wp[1], shotDir, 1,
									attachOffset[0],
									attachOffset[1]);
						} else if (actionUnit.id == 204)
							actionUnit.spawn( wp[0], wp[1],
									target != null ? GameSprite
											.getAngleTo(wp[0], wp[1],
													target) : heading, 1, attachOffset[0],
									attachOffset[1]);
					} else {
						actionUnit
								.spawnEntity(wp[0], wp[1],
										target != null ? GameSprite.getAngleTo(
												wp[0], wp[1],
												target)
												: heading, 1, attachOffset[0], attachOffset[1]);
						resetCharge();
					}
					reduceEnergy(actionUnit
							.getCost());
				}
				if (isAnimDone() || animStatus == -1)
					setAction(1);
				break;

			case 211: // '\323'
				if (target != null)
					if (GameSprite.isHeroAttachedIdle()) {
						setAction(1);
						if (target.type == 1) {
							if (GameCanvas
									.isBitSet(target.params[8], 11)) {
								GameCanvas.incrementCount(target.params[7]);
								GameCanvas.pickupId = target.params[7];
								GameCanvas.applyPickup();
							}
						} else if (target.type == 17) {
							GameCanvas.incrementCount(target.params[5]);
							GameCanvas.pickupId = target.params[5];
							GameCanvas.applyPickup();
						}
						target.remove();
						target = null;
					} else {
						alignTo(target);
						setAnimRelative( useAnims[actionIndex],
										-1);
					}
				break;
			}
			break;

		case 29: // '\035'
			markShadowIdle();
			updateOffset(0);
			break;

		// Charging state; subtype 10 skips straight to firing.
		case 26: // '\032'
			if (actionUnit == null) {
				setAction(1);
				break;
			}
			if (actionUnit.subtype == 10) {
				resetCharge();
				setAction(8);
				break;
			}
			if (target != null) {
				// Sets action 26 again when turning toward the target changes facing.
				int oldDirection = facing;
				alignTo(target);
				if (oldDirection != facing)
					setAction( 26);
			}
			// On release, a charge below 100 fires normally (8) and anything more fires charged
			// (27). Example: 90 goes to 8 and 150 goes to 27.
			if (!charge(16416, 100))
				switch (actionUnit.id) {
				case 201: 
				case 203:
				case 204:
					if (chargeCount < 100)
						setAction(8);
					else
						setAction(27);
					if (actionUnit.id == 201)
						GameCanvas.playCueNow(19);
					break;

				}
			break;

		case 27: // '\033'
			if (actionUnit == null) {
				setAction(1);
				break;
			}
			updateOffset(0);
			int spawnX_1 = screenX
					+ attachOffset[0];
			int spawnY_1 = screenY
					+ attachOffset[1];
			switch (actionUnit.id) {
			case 201: 
			case 203:
			case 204:
				// Waits until the animation gives a nonzero attach offset, then spawns only once.
				if (attachOffset[0] == 0
						&& attachOffset[1] == 0 || effectSpawned)
					break;
				effectSpawned = true;
				int wp[] = GameSprite.screenToWorld(spawnX_1, spawnY_1);
				actionUnit
						.spawnEntity(wp[0], wp[1],
								target != null ? GameSprite.getAngleTo(
										wp[0], wp[1],
										target)
										: heading, 1,
								attachOffset[0],
								attachOffset[1]);
				resetCharge();
				reduceEnergy(actionUnit
						.getCost());
				break;
			}
			if (isAnimDone() || animStatus == -1)
				setAction(1);
			break;

		// Walks toward walkToX and walkToY; on arrival it stops, clears flag 0x10000 and
		// deactivates GameCanvas.activeActor.
		case 9: // '\t'
		case 21: // '\025'
			if (moveTowards(walkToX, walkToY, baseSpeed)) {
				velX = 0;
				velY = 0;
				accelX = 0;
				accelY = 0;
				setAction(1);
				flags &= ~0x10000;
				if (GameCanvas.activeActor != null) {
					GameCanvas.activeActor.active = false;
				}
			}
			break;

		// Plays the death animation, then action 14 stops the sprite and sets game state 18.
		case 13: // '\r'
			if (animStatus == -1)
				setAnim(getAnimId(), 1);
			if (isAnimDone())
				setAction( 14);
			break;

		case 14: // '\016'
			stop();
			GameCanvas.setState(18);
			break;

		// Knockback runs with clipped velocity until the animation ends.
		case 15: // '\017'
		case 16: // '\020'
			if (animStatus == -1 || isAnimDone()) {
				velX = 0;
				velY = 0;
				setAction(1);
			} else {
				clipVelocity(true);
			}
			break;

		// Returns before applyMovement; action 0 then refills health and energy.
		case 17: // '\021'
			if (animStatus == -1 || isAnimDone())
				setAction(0);
			return;

		case 22: // '\026'
			if (isAnimDone())
				setAction(1);
			break;

		case 10: // '\n'
		case 11: // '\013'
		case 12: // '\f'
		case 18: // '\022'
		case 19: // '\023'
		case 20: // '\024'
		case 23: // '\027'
		case 24: // '\030'
		case 25: // '\031'
		case 28: // '\034'
		case 30: // '\036'
			break;
		}
		applyMovement();
		if (checkPending()) {
			trackFrames++;
			// With lockFrames set, tracking waits for activeActor to clear; otherwise it ends
			// after 80 frames.
			if ((lockFrames > 0 ? GameCanvas.activeActor == null : trackFrames > 80))
			{
				resetTracking();
				
			}
		}
	}

	public static boolean isActive() {
		if (trackFrames > 0 && trackedKind >= 0)
			return true;
		return false;
	}

	public static void resetTracking() {
		trackedId = -1;
		trackedKind = -1;
		trackFrames = 0;
		GameCanvas.resetMenuPosition();
		trackingEnabled = false;
		kindCounted = false;
		GameCanvas.confirmButton = null;
		lockFrames = -1;
	}

	/**
	 * Besides answering, it latches trackedId and trackedKind from a type-17 target and counts
	 * kinds 19 and 20 once each.
	 */
	private boolean checkPending() {
		if (lockFrames > 0) {
			return true;
		}
		boolean hasTarget = target != null && target.type == 17;
		if (hasTarget) {
			if (trackedId == -1)
				trackedId = target.params[16];
			if (trackedKind == -1)
				trackedKind = target.params[15];
			if (trackedKind == 19 && !kindCounted) {
				kind19Count++;
				kindCounted = true;
			} else if (trackedKind == 20 && !kindCounted) {
				kind20Count++;
				kindCounted = true;
			}
		}
		if (!trackingEnabled || trackedId == -1)
			return false;
		return true;
	}

	/**
	 * dir is the action number being entered; it chooses the animation and resets flags tied to
	 * that action.
	 */
	public final void enterAction(int dir) {
		switch (dir) {
		case 5: // '\005'
			setAnimRelative( 0, -1);
			break;

		case 12: // '\f'
			setAnimRelative( 41, 1);
			break;

		case 13: // '\r'
			setAnimRelative( 33, 1);
			break;

		case 28: // '\034'
			effectSpawned = false;
			setAnimRelative( 53, 1);
			break;
			
		case 14: // '\016'
			setAnimRelative( 41, 1);
			break;

		case 15: // '\017'
			setAnimRelative( 25, 1);
			break;

		case 16: // '\020'
			setAnimRelative( 25, 1);
			break;

		case 11: // '\013'
			setAnimRelative( 61, -1);
			break;

		case 2: // '\002'
			setAnimRelative( 0, -1);
			break;

		case 3: // '\003'
			setAnimRelative( 0, -1);
			break;

		case 10: // '\n'
			setAnimRelative( 0, 1);
			break;

		case 21: // '\025'
		case 9: // '\t'
			setAnimRelative( 0, -1);
			break;

		case 27: // '\033'
			effectSpawned = false;
			setAnimRelative( 53, 1);
			break;

		case 8: // '\b'
			effectSpawned = false;
			// A charged unit's param 6 is odd (render sets it odd while the gauge shows); entering
			// action 8 makes it even again.
			if ((actionUnit.id == 204 || actionUnit.id == 205
					|| actionUnit.id == 203 || actionUnit.id == 201)
					&& actionUnit.getParam(6) % 2 != 0)
				actionUnit.setCost(6, actionUnit
						.getParam(6) - 1);
			setAnimRelative( useAnims[actionIndex], 1);
			break;

		case 26: // '\032'
			chargeCount = 0;
			setAnimRelative( 61, -1);
			break;

		case 7: // '\007'
			break;

		case 6: // '\006'
			chargeHeld = true;
			break;

		case 1: // '\001'
			setAnimRelative( 16, -1);
			moveDir = -1;
			break;

		case 29: // '\035'
			floatingLabel = Widget2.create(this, true, GameCanvas.lookupString(297), 0x10, 3);
			setAnim(24, 1);
			break;
		}
	}

	/**
	 * Cardinal keys set facing first; the diagonal checks come last, so a diagonal overrides them.
	 * Facing stays unchanged if nothing matches.
	 */
	private void updateDirection(int key) {
		keyMask = key;
		if (GameCanvas.isActionHeld( 0x404))
			facing = 2;
		else if (GameCanvas.isActionHeld( 2304))
			facing = 6;
		if (GameCanvas.isActionHeld( 4112))
			facing = 4;
		else if (GameCanvas.isActionHeld( 8256))
			facing = 0;
		if (GameCanvas.isActionHeld( 2)
				|| GameCanvas.isActionHeld( 1028)
				&& GameCanvas.isActionHeld( 4112))
			facing = 3;
		else if (GameCanvas.isActionHeld( 8)
				|| GameCanvas.isActionHeld( 1028)
				&& GameCanvas.isActionHeld( 8256))
			facing = 1;
		else if (GameCanvas.isActionHeld( 128)
				|| GameCanvas.isActionHeld( 2304)
				&& GameCanvas.isActionHeld( 4112))
			facing = 5;
		else if (GameCanvas.isActionHeld( 512)
				|| GameCanvas.isActionHeld( 2304)
				&& GameCanvas.isActionHeld( 8256))
			facing = 7;
	}

	/**
	 * Speed is baseSpeed for direction 2 and 512 for 3, cut to 70% when shielded, and set to 2688
	 * by the fast-move cheat. A speed that rounds to 0 returns to idle.
	 */
	private void handleMove(int direction) {
		if (!GameCanvas.isActionHeld( 16350) || baseSpeed == 0) {
			velX = 0;
			velY = 0;
			accelX = 0;
			accelY = 0;
			setAction(1);
		} else {
			updateDirection(GameCanvas.inputHeld);
			GameCanvas.cameraFollow = true;
			switch (direction) {
			case 2: // '\002'
			case 3: // '\003'
				int speed = 512;
				if (direction == 2)
					speed = baseSpeed;
				if (shielded)
					speed = speed * 7 / 10;
				if (GameCanvas.cheatFastMove)
					speed = 672 * 4;
				if (GameCanvas.roundFromFixed( speed) == 0) {
					setAction(1);
					break;
				}
				if ((keyMask & 0x1092) != 0)
					velX = -speed;
				else if ((keyMask & 0x2248) != 0)
					velX = speed;
				else
					velX = 0;
				if ((keyMask & 0x40e) != 0)
					velY = -speed;
				else if ((keyMask & 0xb80) != 0)
					velY = speed;
				else
					velY = 0;
				// When moving diagonally, each component is shifted right 8 bits and multiplied by
				// GameCanvas.cosine(32).
				if (velX != 0 && velY != 0) {
					velX = (velX >> 8) * GameCanvas.cosine(32);
					velY = (velY >> 8) * GameCanvas.cosine(32);
				}
				if (!GameCanvas.cheatFastMove)
					clipVelocity(true);
				setAnimRelative( 0, -1);
				break;
			}
		}
	}

	public final void nudgeByMoveDir() {
	}

	public final void render(Graphics g) {
		if (floatingLabel != null)
			floatingLabel.draw();
		if (overlay != null && GameCanvas.gameState == 14)
			GameCanvas.effects[GameCanvas.effectCount++] = overlay;
		// Blinks while hurt by skipping odd frames once hurtTimer is below 25, except in
		// fullscreen mode.
		if (!GameCanvas.isFullscreenMode && hurtTimer > 0 && hurtTimer % 2 == 1
				&& hurtTimer < 25)
			return;
		if (shadow != null) {
			shadow.posX = posX;
			shadow.posY = hitBox[1] - GameCanvas.toFixed(30);
		}
		updateScreenPos();
		// The style is saved here and restored after flush, so hurt, mode and palette tints do not
		// persist.
		int behindVal = animator.animTable.getStyle();
		if (isActing() && hurtTimer > 0 && hurtTimer % 4 > 1
				|| flashTimer > 0 && flashTimer % 4 > 1)
			animator.animTable.setStyle(2);
		animator.draw(screenX, screenY);
		drawShadow(g);
		// params[3] selects a frame overlay; in mode params[2] 0 it also picks style 4 or 6.
		if (params[3] >= 0) {
			animator.animTable.setFrame(params[3]);
			if (params[2] == 0)
				if (params[3] == 1)
					animator.animTable.setStyle(4);
				else
					animator.animTable.setStyle(6);
		}
		if (GameSprite.flash)
			paletteIndex = 1;
		animator.animTable.setStyle(paletteIndex);
		animator.flush();
		animator.animTable.setFrame(-1);
		animator.animTable.setStyle(behindVal);
		GameCanvas.drawTiles(g, GameCanvas.roundFromFixed(hitBox[0]), GameCanvas.roundFromFixed(hitBox[1]),
				GameCanvas.roundFromFixed(hitBox[2]), GameCanvas.roundFromFixed(hitBox[3]));
		if (action == 26) {
			int sx = screenX;
			int sy = screenY - 60;
			if (chargeCount > 0 && actionUnit != null) {
				boolean cMax2 = chargeCount == 100;
				boolean cMax3 = chargeCount == 200;
				// At exactly 100 or 200, an animated full-gauge frame (5 or 6) is drawn and
				// rendering ends early.
				if (cMax3 || cMax2) {
					if (actionUnit.getParam(6) % 2 == 0)
						actionUnit.setCost(6, actionUnit
								.getParam(6) + 1);
					int frame2 = 6;
					if (cMax2)
						frame2 = 5;
					if (sy > 30) {
						GameCanvas.images[12]
								.drawFrame(g, frame2,
										GameCanvas.frameCounter
										% GameCanvas.images[12]
												.getFrameTotal(frame2),
												sx, sy, 0);
					}
					return;
				}
				if (actionUnit.getParam(6) % 2 == 0)
					actionUnit.setCost(6, actionUnit
							.getParam(6) + 1);
				// The bar width is chargeCount*40/100 below 100 and uses chargeCount % 100 above
				// it. Example: 50 gives 20 px, and 150 also gives 20 px drawn over frame 3.
				boolean cMax1 = chargeCount <= 100;
				if (sy > 30)
					GameCanvas.images[12].drawFrame(g, 2, 0, sx,
							sy, 0);
				if (!cMax1 && sy > 30)
					GameCanvas.images[12].drawFrame(g, 3, 0, sx,
							sy, 0);
				GameCanvas.setClip(sx - 20,
						sy - 10, (cMax1 ? chargeCount
								: chargeCount % 100)
								* 40 / 100, 20);
				if (sy > 30)
					GameCanvas.images[12]
							.drawFrame(g, cMax1 ? 3
									: 4, 0, sx, sy, 0);
				// Restores the clip to the play area after the clipped bar.
				GameCanvas.setClip(0, 30, 176, 220);
			}
		}
	}

	/**
	 * Draws the tracking popup whenever checkPending reports pending tracking.
	 */
	final void updateAttached() {
		if (checkPending())
			GameCanvas.drawPopup(1, 0, trackedId, 160, false, trackedKind);
	}

	static void countDeath() {
		GameCanvas.deathCount++;
	}

	final void takeHit(int damage, GameSprite source) {
		applyHit(damage, source);
	}

	/**
	 * Ignored during action 4 or while stunned. Otherwise damage is scaled by difficulty and added
	 * to damageTaken. Surviving hits end in action 15. Deaths go to action 12 for type-23
	 * attackers and to action 13 otherwise, with hitCount raised.
	 */
	final void applyHit(int dmg, GameSprite attacker) {
		GameCanvas.statusBarsDirty = true;
		if (action == 4 || isStunned())
			return;
		dmg = GameSprite.scaleByDifficulty(dmg);
		stop();
		health -= dmg;
		GameCanvas.damageTaken += dmg;
		if (health > 0) {
			if (dmg > 0) {
				hurtTimer = 30;
				if (isFacingRight())
					GameCanvas.playCueNow(15);
			}
			if (attacker != null && attacker.isBat() || isActing()
					&& action != 26) {
				// A bat hit shortens the hurt blink to 2 frames.
				if (attacker != null && attacker.isBat())
					hurtTimer = 2;
			}
			else if (attacker != null && attacker.type == 11
					&& attacker.params[5] == 3) {
				setDirectionFromAngle((128 + attacker.params[4]) % 256);
				setDirection(facing);
				setAction( 16);
			}
			setAction( 15);
		} else {
			stop();
			if (isFacingRight())
				GameCanvas.playCueNow(17);
			if (attacker != null && attacker.type == 11
					&& attacker.params[5] == 3)
				setAction( 13);
			if (attacker != null && attacker.type == 23)
				setAction( 12);
			else {
				GameCanvas.hitCount++;
				setAction( 13);
			}
		}
	}

	/**
	 * Turns to face the attacker, but passes a null attacker, so the bat and attacker-type
	 * branches of applyHit do not apply.
	 */
	final void tryHit(int dmg, GameSprite attacker) {
		if (isStunned())
			return;
		if (attacker != null)
			alignTo(attacker);
		applyHit(dmg, null);
	}

	final boolean isStunned() {
		if (hurtTimer > 0 || GameCanvas.cheatGolden || GameCanvas.cheatFastMove
				|| action == 15 || action == 16 || action == 13
				|| action == 14 || action == 29 || action == 30
				|| GameCanvas.introTimer > 0 )
			return true;
		return false;
	}

	final boolean isActing() {
		if (action == 6 || action == 7 || action == 26)
			return true;
		return false;
	}

	final boolean isLyingDead() {
		if (action == 12 && isAnimDone())
			return true;
		return false;
	}

	final boolean isDead() {
		if (action == 14)
			return true;
		return false;
	}

	/**
	 * Entering idle only happens on the first lock, so repeated calls do not restart action 1.
	 */
	final void lockInput() {
		if (!inputLocked)
			setAction(1);
		inputLocked = true;
	}

	final void unlockInput() {
		inputLocked = false;
	}

	final void spawnHeroEffect() {
		heroEffect = GameSprite.createEffect(posX,posY, 2, -1, 25, zOrder - 1, -1);
	}

	/**
	 * Example: level 1 gives 1000 and level 20 gives 2130.
	 */
	final int getMaxHealth() {
		return maxHealthTable[level];
	}

	final int getMaxEnergy() {
		return maxEnergyTable[level];
	}

	final void addHealth(int num) {
		GameCanvas.statusBarsDirty = true;
		health += num;
		if (health > getMaxHealth())
			health = getMaxHealth();
	}

	final void addEnergy(int num) {
		GameCanvas.statusBarsDirty = true;
		energy += num;
		if (energy > getMaxEnergy())
			energy = getMaxEnergy();
	}

	/**
	 * Rebuilds the animator with images[0] and keeps the current animation. Mode 0 stores
	 * params[3] -1 and mode 1 stores 1. Any other mode only reloads hitFrames.
	 */
	final void setMode(int mode) {
		int anim = animator.getAnim();
		switch (mode) {
		case 0: // '\0'
			params[2] = 0;
			params[3] = -1;
			animator = new Button(
					GameCanvas.images[0], screenX,
					screenY);
			animator.setAnimation( anim, -1);
			break;

		case 1: // '\001'
			params[2] = 0;
			params[3] = 1;
			animator = new Button(
					GameCanvas.images[0], screenX,
					screenY);
			animator.setAnimation( anim, -1);
			break;
		}
		hitFrames = GameSprite.loadFrameCache(params[2]);
	}

	private boolean isFacingRight() {
		if (params[2] == 0)
			return true;
		return false;
	}

	/**
	 * Adds 10 per frame while the charge input is held, capped at max; with max 200 it fills in 20
	 * frames. It returns false once the input is released, and a negative count is first reset to
	 * 0.
	 */
	private boolean charge(int key, int max) {
		if (chargeCount < 0)
			chargeCount = 0;
		if (GameCanvas.isActionHeld( 16416)) {
			chargeCount += 10;
			if (chargeCount >= max)
				chargeCount = max;
			return true;
		}
		return false;
	}

	/**
	 * Clears the count and the held charge flags, so a release is not read as a new press.
	 */
	public final void resetCharge() {
		chargeCount = 0;
		GameCanvas.clearInputFlags( 16416);
		GameCanvas.clearInputFlags( 0x80000);
	}

	/**
	 * The golden cheat skips the cost but still flags the status bars for redraw; energy never
	 * drops below 0.
	 */
	private void reduceEnergy(int num) {
		GameCanvas.statusBarsDirty = true;
		if (GameCanvas.cheatGolden)
			return;
		energy -= num;
		if (energy < 0)
			energy = 0;
	}

	/**
	 * After restoring the base state, rebuilds the animator from params[2] and params[3]: mode 0
	 * when params[3] is -1, otherwise mode 1, and mode 2 when params[2] is nonzero.
	 */
	final void restoreState() {
		super.restoreState();
		if (params[2] == 0) {
			if (params[3] == -1)
				setMode(0);
			else
				setMode(1);
		} else {
			setMode(2);
		}
	}

}
