/*
 * Runs one game actor, read from a byte record, that is drawn and updated each tick from screen
 * and world positions, an action with its animation frame, and hit points. The key-driven sprite
 * goes through think(). It moves within the play area, picks its next action from held keys, and
 * runs bombs, a charge shot and auto-fire through shared static counters. Other types go through
 * update(), which dispatches to a per-type routine. Each routine steps a movement script, reacts
 * to hits and death, fires projectile patterns keyed on timer or phase counters, and updates score
 * and unit counts in MainCanvas. Type 0 moves the camera along linked waypoints, and many statics
 * are shared by all instances; resetStatics clears part of them.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class Sprite2 {

	/**
	 * Index into MainCanvas.sprites or MainCanvas.animations and into the GameData tables;
	 * isSpriteType picks which graphics table applies, and update() dispatches on it.
	 */
	int	type;

	/**
	 * Current action, which selects the animation row drawn and the hit box; -1 means none yet, so
	 * the first real setAction counts as a change.
	 */
	int	action;

	/**
	 * Frame within the current action; it wraps to 0 after the last frame.
	 */
	private int	frame;

	/**
	 * Ticks spent on the current frame; a negative value stops advanceFrame and advanceAltFrame
	 * from moving on.
	 */
	private int	frameTick;

	/**
	 * When false, the sprite stops being drawn once animDone is set.
	 */
	boolean	active;

	/**
	 * Set when the current action's last frame has played; it stays set while the animation loops
	 * and is cleared only when setAction switches to a different action.
	 */
	private boolean	animDone;

	boolean	blocking;

	/**
	 * Set by some triggers and by followCamera's overlap test; onPlayerNear acts on it.
	 */
	boolean	interactive;

	/**
	 * Flag bit 1 of the record; it negates script x steps and adds draw flag 1.
	 */
	private boolean	mirrorX;

	/**
	 * Flag bit 2; it negates script y steps and adds draw flag 2. Types 28 and 32 also use it to
	 * choose a different behaviour.
	 */
	boolean	mirrorY;

	/**
	 * Flags passed to the sprite renderer and to fillBox, so hit boxes are taken with the same
	 * flags as the drawn frame.
	 */
	int	drawFlags;

	boolean	hidden;

	boolean	anchored;

	/**
	 * When set, stepScript adds the shared scroll speed to the screen position on each call.
	 */
	private boolean	scrolls;

	/**
	 * Actor index whose world bounds followCamera tests for overlaps.
	 */
	int	group;

	/**
	 * World position; screen position equals world minus the camera offset, and syncPosition keeps
	 * the two in step.
	 */
	int	worldX;

	int	worldY;

	int	screenX;

	int	screenY;

	/**
	 * Signed offsets left, top, right, bottom from the world position, used by collidesWith.
	 */
	int[]	bounds;

	/**
	 * Offsets left, top, right, bottom from the screen position for the current frame, refreshed
	 * by updateHitBox; followers replace it with their owner's box.
	 */
	int[]	hitBox;

	/**
	 * Per-type parameter bytes from the record, null when the record gives none; the GameData
	 * offset tables say which byte holds which field.
	 */
	byte[] data;

	/**
	 * Sprite this one was copied from; followers end when it dies or finishes.
	 */
	Sprite2	owner;

	boolean	pinned;

	/**
	 * Marks the sprite finished; on the key-driven sprite, think() reacts by setting
	 * MainCanvas.screen to 12.
	 */
	boolean	done;

	/**
	 * Set by takeDamage when the sprite survives a hit; each update routine consumes it to choose
	 * a hit-reaction action.
	 */
	boolean	hurt;

	/**
	 * Set once updateChain has spawned its linked actor.
	 */
	private boolean	attached;

	/**
	 * While set, think() hands control to retreat() and ignores keys.
	 */
	private boolean	retreating;

	/**
	 * Handed on to the linked actor by updateChain, then cleared here.
	 */
	private boolean	carrying;

	/**
	 * Value from the data bytes; updateChain sets its linked actor's order to one more than its
	 * own.
	 */
	int	order;

	/**
	 * Index into MainCanvas.actors of a linked actor, or -1 for none.
	 */
	int	linkIndex;

	int	hp;

	/**
	 * Copy of a boss's hit points, refreshed on each tick of its fight.
	 */
	public static int savedHp;

	/**
	 * Movement script index passed to MainCanvas.getFlyFrame; below 0, stepScript makes no script
	 * moves.
	 */
	private int	scriptId;

	/**
	 * Twice the size byte from data; a byte of 6 gives 12.
	 */
	int	sizeX;

	int	sizeY;

	/**
	 * Facing base action last chosen by chooseDirection, without the hurt offset.
	 */
	private int	aim;

	/**
	 * Calls that stepScript waits before the script starts; copies add a per-type data byte to the
	 * parent's delay.
	 */
	private int	delay;

	private static int	fireTimer;

	/**
	 * Shared flag set during hit, set-switch and death animations; while it is set, enemy contact
	 * damage is skipped.
	 */
	static boolean	invulnerable;

	/**
	 * Camera movement per tick on x, shared by all sprites; followCamera subtracts it from the
	 * camera position, and scrolling sprites add it to their screen position.
	 */
	static int	scrollDx;

	static int	scrollDy;

	/**
	 * Actor index of the waypoint the camera heads for; taken first from the type-0 record's first
	 * data byte.
	 */
	static int	cameraTarget;

	/**
	 * Per-sprite tick counter used for firing schedules and waits.
	 */
	private int	timer;

	/**
	 * Per-sprite counter that walks a boss through its attack ranges.
	 */
	private int	phase;

	/**
	 * Selected hero row, 0 to 2, indexing heroPatterns and the LookupTables arrays.
	 */
	static int	hero;

	/**
	 * Whether the companion is present; it is drawn only on type 9 while the player has hit
	 * points, and think() runs its shots.
	 */
	static boolean	hasSpecial;

	/**
	 * Companion animation frame, tick and row; the row starts at 20 and moves to 21 after one
	 * pass.
	 */
	private int	animFrame;

	private int	animTick;

	/**
	 * Calls since the companion last fired.
	 */
	private int	cooldown;

	private int	animState;

	/**
	 * Companion draw position, moved one pixel per draw toward the sprite's screen position.
	 */
	private int	drawX;

	private int	drawY;

	/**
	 * Position of the companion's second piece for the current draw.
	 */
	private int	trailX;

	private int	trailY;

	/**
	 * Set by the form-2 bomb and cleared by the plain bomb.
	 */
	static boolean	skillActive;

	/**
	 * Shot upgrade from 0 to 3; it raises the shot pattern index and lowers the chance of effect-0
	 * drops.
	 */
	static int	upgradeLevel;

	/**
	 * Extra companion pickups, capped at 1.
	 */
	static int	extraCount;

	/**
	 * Bomb meter from 0 to 30; a bomb needs the full 30.
	 */
	static int	charge;

	/**
	 * Charge-shot power, built while the charge key is held and spent one unit per call after
	 * release.
	 */
	static int	power;

	/**
	 * Charge-shot state: 0 idle, 1 building, 2 full and held, 3 discharging.
	 */
	static byte	chargeState;

	/**
	 * Auto-fire toggle, flipped by a key press in handleFire and turned on by onSpawn.
	 */
	private static boolean	firing;

	/**
	 * One row per hero, so hero must be 0..2.
	 */
	private static final int[][] heroPatterns = { { 0, 4, 8, 9 }, { 10, 14, 18, 19 }, { 20, 24, 28, 29 } };

	/**
	 * Set while the camera is locked at a waypoint, until finishing releases it.
	 */
	private static boolean	onRail;

	/**
	 * Set on the ticks when followCamera holds the camera on the rail.
	 */
	static boolean	frozen;

	/**
	 * Set when a boss or the drop count finishes; it releases a camera lock and prevents a new
	 * one.
	 */
	private static boolean	finishing;

	/**
	 * Camera x held while on the rail; railY is snapped down to a multiple of 16.
	 */
	private static int	railX;

	private static int	railY;

	/**
	 * Boss sway state: -1 drifting left, 0 pausing, 1 drifting right.
	 */
	private int	hoverState;

	/**
	 * Set when boss 17 or 27 dies; those bosses' actions 5 to 12 then end the sprite.
	 */
	public static boolean	retired;

	/**
	 * Set on each tick of any boss routine; cleared at the deaths of types 17 and 27.
	 */
	public static boolean	inBossFight;

	/**
	 * Set by a type-5 trigger with data 21; it makes each flyer fire once and leave.
	 */
	private static boolean	alarmed;

	/**
	 * Makes flyers move sideways away from their spot.
	 */
	private static boolean	exiting;

	/**
	 * Keeps a flyer from firing its alarm shot more than once.
	 */
	private boolean	fxPlayed;

	/**
	 * Count of dead type-28 sprites that have mirrorY set; the sixth sets finishing.
	 */
	private static int	hitCount;

	/**
	 * Gates type-28 contact damage; triggers with data 32 or 34 clear it.
	 */
	private static boolean	canAttack;

	/**
	 * Makes bosses 29 and 30 rise 4 px per tick instead of fighting.
	 */
	private static boolean	departing;

	/**
	 * Path records of four bytes each: flags, start step, actor slot and script id.
	 */
	private byte[] pathData;

	/**
	 * Calls since the last path record started.
	 */
	private int	stepIndex;

	/**
	 * One entry per path record, set when the record's script has ended.
	 */
	private boolean[] completed;

	/**
	 * One entry per path record, set while its script runs.
	 */
	private boolean[] engaged;

	/**
	 * True after a runPath call in which every path record had completed.
	 */
	boolean	linkDone;

	/**
	 * Index of the current step in the movement script.
	 */
	private int	scriptPos = 0;

	/**
	 * Ticks spent in the current script step.
	 */
	private int	scriptStep;

	/**
	 * Set by stepScript when a non-looping script has run out; cleared at the start of each call.
	 */
	private boolean	scriptEnded;

	/**
	 * Starts with no action, link, order or script (all -1) and with the companion in its first
	 * animation row, 20.
	 */
	Sprite2() {
		action = -1;
		active = true;
		linkIndex = -1;
		order = -1;
		scriptId = -1;
		retreating = false;
		animState = 20;
		aim = 0;
	}

	/**
	 * Reads one actor record at offset: byte 1 type, 2 action, 3 flags, 4 data length, 5 and 7 the
	 * x and y shorts, 9 to 12 the bounds, and the data bytes from 13 on. type is set first because
	 * setAction looks up graphics by type.
	 */
	final void load(int offset, byte[] src) {
		type = src[offset + 1];
		setAction(src[offset + 2] & 0xff);
		byte flags = src[offset + 3];
		mirrorX = (flags & 1) != 0;
		mirrorY = (flags & 2) != 0;
		blocking = (flags & 4) != 0;
		interactive = (flags & 8) != 0;
		hidden = (flags & 16) != 0;
		anchored = (flags & 32) != 0;
		scrolls = (flags & 64) != 0;
		worldX = ImageDraw.readShort(src, offset + 5);
		worldY = ImageDraw.readShort(src, offset + 7);
		bounds = new int[4];
		byte[] boundBytes = new byte[4];
		System.arraycopy(src, offset + 9, boundBytes, 0, 4);
		// Copying through int keeps each byte's sign, so bounds can reach left of or above the
		// position.
		for (int idx = 0; idx < 4; idx++) {
			bounds[idx] = boundBytes[idx];
		}
		int len;
		// The length byte is signed, so values above 127 read as negative and leave data null, as
		// 0 does.
		if ((len = src[offset + 4]) > 0) {
			data = new byte[len];
			System.arraycopy(src, offset + 13, data, 0, len);
		}
		// Runs last because it reads the data bytes just copied.
		applyTypeData();
	}

	/**
	 * Pulls typed fields out of data using the per-type offset tables, where -1 means the type has
	 * no such field; data must exist for any type with an offset. Hit points restart at the type's
	 * maximum.
	 */
	private void applyTypeData() {
		if (GameData.linkIndexOffset[type] > -1) {
			linkIndex = data[GameData.linkIndexOffset[type]];
		}
		if (GameData.orderOffset[type] > -1) {
			order = data[GameData.orderOffset[type]];
		}
		if (GameData.scriptOffset[type] > -1) {
			scriptId = data[GameData.scriptOffset[type]];
		}
		if (GameData.sizeOffset[type] > -1) {
			sizeX = data[GameData.sizeOffset[type]] * 2;
			sizeY = data[GameData.sizeOffset[type] + 1] * 2;
		}
		hp = GameData.maxHp[type];
		switch (type) {
			case 0: {
				// The camera sprite's first data byte names its starting waypoint actor.
				cameraTarget = data[0];
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Makes a child of this sprite with the same type, flags and action, copies of bounds and
	 * data, and this sprite as owner. Unless anchored, the child is shifted by offsets read from
	 * its type's data slot, and its delay is this sprite's plus another data byte. Example: worldX
	 * 100 with an x offset byte of -8 places the child at 92. data must be non-null.
	 */
	final Sprite2 copy() {
		Sprite2 dup;
		(dup = new Sprite2()).type = type;
		dup.owner = this;
		dup.setAction(action);
		dup.mirrorX = mirrorX;
		dup.mirrorY = mirrorY;
		dup.blocking = blocking;
		dup.interactive = interactive;
		dup.hidden = hidden;
		dup.anchored = anchored;
		dup.scrolls = scrolls;
		dup.worldX = worldX;
		dup.worldY = worldY;
		dup.bounds = new int[4];
		System.arraycopy(bounds, 0, dup.bounds, 0, bounds.length);
		dup.data = new byte[data.length];
		System.arraycopy(data, 0, dup.data, 0, data.length);
		// Derives link, order, script and hp from the copied data before the offsets are read.
		dup.applyTypeData();
		if (!dup.anchored) {
			dup.worldX += dup.data[GameData.dataSlot[dup.type] + 1];
			dup.worldY += dup.data[GameData.dataSlot[dup.type] + 2];
		}
		dup.delay = delay + data[GameData.dataSlot[dup.type] + 3];
		return dup;
	}

	/**
	 * With toWorld true the world position is derived from the screen position; with false, the
	 * reverse. Example: cameraX 40 and screenX 100 give worldX 140.
	 */
	final void syncPosition(boolean toWorld) {
		if (toWorld) {
			worldX = MainCanvas.cameraX + screenX;
			worldY = MainCanvas.cameraY + screenY;
		} else {
			screenX = worldX - MainCanvas.cameraX;
			screenY = worldY - MainCanvas.cameraY;
		}
	}

	/**
	 * -1 is ignored. Without loaded graphics for the type, only the action is recorded, since
	 * frame data and hit boxes need the graphics. Choosing the current action again changes
	 * nothing, so a playing animation is not restarted and animDone keeps its value.
	 */
	final void setAction(int newAction) {
		if (newAction == -1) {
			return;
		}
		if (isSpriteType(type)) {
			if (MainCanvas.sprites[type] == null) {
				action = newAction;
				return;
			}
		} else if (MainCanvas.animations[type] == null) {
			action = newAction;
			return;
		}
		if (newAction != action) {
			action = newAction;
			frame = 0;
			frameTick = 0;
			animDone = false;
			// The hit box depends on action and frame, so it is refreshed along with them.
			updateHitBox();
		}
	}

	/**
	 * Works like setAction, except that with reset false the frame and tick carry over, so the new
	 * action continues at the same frame index.
	 */
	private void setActionReset(int newAction, boolean reset) {
		if (newAction == -1) {
			return;
		}
		if (isSpriteType(type)) {
			if (MainCanvas.sprites[type] == null) {
				action = newAction;
				return;
			}
		} else if (MainCanvas.animations[type] == null) {
			action = newAction;
			return;
		}
		if (newAction != action) {
			action = newAction;
			if (reset) {
				frame = 0;
				frameTick = 0;
			}
			animDone = false;
			updateHitBox();
		}
	}

	/**
	 * True for 9 to 18, 23 to 27, 29, 30 and 32, which draw through MainCanvas.sprites; the other
	 * types use MainCanvas.animations.
	 */
	static final boolean isSpriteType(int type) {
		if (type != 9) {
			if (type != 15) {
				if (type != 16) {
					if (type != 17) {
						if (type != 11) {
							if (type != 12) {
								if (type != 13) {
									if (type != 14) {
										if (type != 10) {
											if (type != 23) {
												if (type != 23) {
													if (type != 25) {
														if (type != 26) {
															if (type != 30) {
																if (type != 32) {
																	if (type == 18 || type == 24 || type == 27 || type == 29) {
																		return true;
																	}
																	return false;
																}
																return true;
															}
															return true;
														}
														return true;
													}
													return true;
												}
												return true;
											}
											return true;
										}
										return true;
									}
									return true;
								}
								return true;
							}
							return true;
						}
						return true;
					}
					return true;
				}
				return true;
			}
			return true;
		}
		return true;
	}

	/**
	 * Returns false when nothing was drawn through the sprite table: no graphics for the type, an
	 * inactive sprite whose animation has ended, or a type outside isSpriteType. drawAlt relies on
	 * that result to fall back.
	 */
	final boolean drawSprite(Graphics graphics, boolean advance) {
		if (MainCanvas.sprites[type] == null) {
			return false;
		}
		if (!active && animDone) {
			return false;
		}
		if (isSpriteType(type)) {
			if (mirrorX) {
				drawFlags |= 1;
			}
			if (mirrorY) {
				drawFlags |= 2;
			}
			// The frame is drawn before advancing, so this call shows the frame chosen on the
			// previous call.
			MainCanvas.sprites[type].draw(graphics, action, frame, screenX, screenY, drawFlags, 0, 0);
			// The companion rides on type 9 only while the player has hit points.
			if (type == 9 && hasSpecial && MainCanvas.player.hp > 0) {
				drawEffect(graphics);
			}
			if (advance) {
				advanceFrame();
				if (type == 9 && hasSpecial && MainCanvas.player.hp > 0) {
					animateEffect();
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Draws through the sprite table when it can, and otherwise through the animation table, using
	 * the slot for the current action and frame.
	 */
	final void drawAlt(Graphics graphics, boolean advance) {
		if (isSpriteType(type) && drawSprite(graphics, advance)) {
			return;
		}
		if (MainCanvas.animations[type] == null) {
			return;
		}
		if (!active && animDone) {
			return;
		}
		int slot = MainCanvas.animations[type].getSlot(action, frame);
		try {
			// Types 21 and 22 draw the cloud image, centred horizontally with its top at y, in
			// place of an animation frame, and draw nothing when that image is not loaded.
			if (type != 21 && type != 22) {
				MainCanvas.animations[type].draw(graphics, screenX, screenY, mirrorX, mirrorY, slot);
			} else if (MainCanvas.cloudImage != null) {
				graphics.drawImage(MainCanvas.cloudImage, screenX, screenY, Graphics.HCENTER | Graphics.TOP);
			}
		} catch (Exception ex) {

		}
		if (type == 9 && hasSpecial && MainCanvas.player.hp > 0) {
			drawEffect(graphics);
		}
		if (advance) {
			advanceAltFrame();
			if (type == 9 && hasSpecial && MainCanvas.player.hp > 0) {
				animateEffect();
			}
		}
	}

	/**
	 * A frame lasts as many calls as its tick count, and a count of 0 holds the frame. Example:
	 * with 3 ticks, the third call moves to the next frame. After the last frame it wraps to 0 and
	 * sets animDone, so actions loop.
	 */
	private void advanceFrame() {
		if (MainCanvas.sprites[type] == null) {
			return;
		}
		if (frameTick < 0) {
			return;
		}
		int ticks;
		if ((ticks = MainCanvas.sprites[type].getFrameTicks(action, frame)) == 0) {
			return;
		}
		if (++frameTick == ticks) {
			frameTick = 0;
			++frame;
			if (frame == MainCanvas.sprites[type].getFrameCount(action)) {
				animDone = true;
				frame = 0;
			}
		}
	}

	/**
	 * Same stepping as advanceFrame, with tick and frame counts taken from the animation slots.
	 */
	private void advanceAltFrame() {
		if (MainCanvas.animations[type] == null) {
			return;
		}
		if (frameTick < 0) {
			return;
		}
		int ticks;
		if ((ticks = MainCanvas.animations[type].getSlotValue(action, frame)) == 0) {
			return;
		}
		if (++frameTick == ticks) {
			frameTick = 0;
			++frame;
			if (frame == MainCanvas.animations[type].getSlotCount(action)) {
				animDone = true;
				frame = 0;
			}
		}
	}

	/**
	 * Draws the companion's two pieces 25 px either side of its draw position, then steps that
	 * position one pixel toward the sprite on each axis. Example: drawX 100 and screenX 110 give
	 * 101.
	 */
	private void drawEffect(Graphics graphics) {
		MainCanvas.sprites[9].draw(graphics, 20, drawX - 25, drawY, 0, 0, 0, true);
		trailX = drawX;
		trailY = drawY;
		MainCanvas.sprites[9].draw(graphics, 21, trailX + 25, trailY, 0, 0, 0, true);
		if (drawX < screenX) {
			++drawX;
		} else if (drawX > screenX) {
			--drawX;
		}
		if (drawY < screenY) {
			++drawY;
			// The early return only skips the other y case.
			return;
		}
		if (drawY > screenY) {
			--drawY;
		}
	}

	/**
	 * Advances the companion animation; once row 20 has played through, it switches to row 21 and
	 * loops there.
	 */
	private void animateEffect() {
		int ticks = MainCanvas.sprites[9].getFrameTicks(animState, animFrame);
		if (++animTick == ticks) {
			animTick = 0;
			++animFrame;
			if (animFrame >= MainCanvas.sprites[9].getFrameCount(animState)) {
				animFrame = 0;
				if (animState == 20) {
					animState = 21;
				}
			}
		}
	}

	/**
	 * In state 21, fires once every fireIntervals[hero][2 + upgradeLevel] calls while auto-fire is
	 * on; a value of 12 fires every 12th call. The companion has two patterns, the second from
	 * upgrade level 1 on.
	 */
	private void tickCooldown() {
		switch (animState) {
			case 21: {
				if (cooldown == LookupTables.fireIntervals[hero][2 + upgradeLevel]) {
					if (firing) {
						Projectile.spawnPattern(heroPatterns[hero][Math.min(2 + upgradeLevel, 3)], screenX, screenY - 10);
					}
					cooldown = 0;
					break;
				}
				break;
			}
			default: {

				break;
			}
		}
		// The count runs in every state, and after a shot it restarts at 1 because the reset falls
		// through to this increment.
		++cooldown;
	}

	/**
	 * Dispatches per-tick behaviour by type; types 9, 21 and 22, and types with no case, do
	 * nothing here.
	 */
	final void update() {
		switch (type) {
			case 32: {
				updateBossFly();
				break;
			}
			case 31: {
				updateChildSpawn();
				break;
			}
			case 30: {
				updateFinal();
				break;
			}
			case 29: {
				updateBigBoss();
				break;
			}
			case 28: {
				updateDrop();
				break;
			}
			case 27: {
				updateBoss2();
				break;
			}
			case 26: {
				updateMiniBoss();
				break;
			}
			case 25: {
				updateHunter();
				break;
			}
			case 23: {
				updateFlyer();
				break;
			}
			case 21:
			case 22: {
				break;
			}
			case 18: {
				updateTurret();
				break;
			}
			case 17: {
				updateBoss();
				break;
			}
			case 16: {
				updateCharger();
				break;
			}
			case 15: {
				updateSniper();
				break;
			}
			case 14:
			case 12: {
				updateFollower();
				break;
			}
			case 13:
			case 11: {
				updateChain();
				break;
			}
			case 10: {
				updateShooter();
				break;
			}
			case 9: {
				break;
			}
			case 24: {
				updateDying();
				break;
			}
			case 8: {
				updateLinked();
				break;
			}
			case 7: {
				updateDelay();
				break;
			}
			case 5: {
				onSpawn();
				break;
			}
			case 3: {
				onPlayerNear();
				break;
			}
			case 0: {
				followCamera();
				break;
			}
		}
	}

	/**
	 * Per-tick step for the key-driven sprite. It reads keys and moves, then reacts in a fixed
	 * order: a pending hit wins and ends the tick, then death, then the key-driven action table.
	 * Charge refill, the new action and handleFire come last, so a tick with a hit or a death
	 * never fires. Actions 0 to 8 and 9 to 17 form two sets with their own speeds and shot
	 * patterns.
	 */
	final void think() {
		if (done) {
			MainCanvas.screen = 12;
			return;
		}
		if (retreating) {
			retreat();
			return;
		}
		if (hasSpecial) {
			tickCooldown();
		}
		int nextAct = -1;
		int keys = readKeys();
		// Keys are ignored during actions 8, 17 and 22, which the death path uses.
		if (action == 17 || action == 8 || action == 22) {
			keys = 0;
		}
		move(keys);
		if (hurt) {
			// Hit reactions: movement actions 0 to 6 go to 7, 9 to 11 go to 14, 12 goes to 15 and
			// 13 to 16. Reactions already playing are kept, and other actions are left alone.
			switch (action) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6: {
					nextAct = 7;
					break;
				}
				case 7:
				case 14:
				case 15:
				case 16: {
					nextAct = action;
					break;
				}
				case 9:
				case 10:
				case 11: {
					nextAct = 14;
					break;
				}
				case 12: {
					nextAct = 15;
					break;
				}
				case 13: {
					nextAct = 16;
					break;
				}
			}
			hurt = false;
			if (nextAct != -1) {
				setAction(nextAct);
			}
			return;
		}
		// Death plays 8 from the first set or 17 from the second, invulnerable while it runs; when
		// it ends, the action becomes 22 and done is set.
		if (hp <= 0) {
			int fallback;
			if (action < 9) {
				if (action != 8) {
					fallback = 8;
				} else if (animDone) {
					invulnerable = false;
					fallback = 22;
					done = true;
				} else {
					invulnerable = true;
					fallback = action;
				}
			} else if (action != 17) {
				fallback = 17;
			} else if (animDone) {
				invulnerable = false;
				fallback = 22;
				done = true;
			} else {
				invulnerable = true;
				fallback = action;
			}
			setAction(fallback);
			return;
		}
		switch (action) {
			case 0: {
				// Within a set, a vertical key selects the up or down action and a horizontal key
				// then overrides it; keys 1 and 8 together from action 0 give 5.
				if ((keys & 1) != 0) {
					nextAct = 1;
				} else if ((keys & 2) != 0) {
					nextAct = 2;
				}
				if ((keys & 4) != 0) {
					nextAct = 3;
				} else if ((keys & 8) != 0) {
					nextAct = 5;
				}
				// This key switches sets: from the first set through 18, which ends in 9, and from
				// the second through 19, which ends in 0.
				if (MainCanvas.isKeyPressed(65536)) {
					invulnerable = true;
					nextAct = 18;
					break;
				}
				break;
			}
			case 1: {
				if ((keys & 1) == 0) {
					// Releasing the key behind this action returns to idle 0, unless another held
					// key picks a new action.
					nextAct = 0;
				}
				if ((keys & 1) != 0) {
					nextAct = 1;
				} else if ((keys & 2) != 0) {
					nextAct = 2;
				}
				if ((keys & 4) != 0) {
					nextAct = 3;
				} else if ((keys & 8) != 0) {
					nextAct = 5;
				}
				if (MainCanvas.isKeyPressed(65536)) {
					invulnerable = true;
					nextAct = 18;
					break;
				}
				break;
			}
			case 2: {
				if ((keys & 2) == 0) {
					nextAct = 0;
				}
				if ((keys & 1) != 0) {
					nextAct = 1;
				} else if ((keys & 2) != 0) {
					nextAct = 2;
				}
				if ((keys & 4) != 0) {
					nextAct = 3;
				} else if ((keys & 8) != 0) {
					nextAct = 5;
				}
				if (MainCanvas.isKeyPressed(65536)) {
					invulnerable = true;
					nextAct = 18;
					break;
				}
				break;
			}
			case 3: {
				if ((keys & 4) == 0) {
					nextAct = 0;
				}
				if ((keys & 1) != 0) {
					nextAct = 1;
				} else if ((keys & 2) != 0) {
					nextAct = 2;
				}
				// Holding left while already in 3 moves on to 4, and holding right moves 5 on to
				// 6; from other actions the first step is 3 or 5.
				if ((keys & 4) != 0) {
					nextAct = 4;
				} else if ((keys & 8) != 0) {
					nextAct = 5;
				}
				if (MainCanvas.isKeyPressed(65536)) {
					invulnerable = true;
					nextAct = 18;
					break;
				}
				break;
			}
			case 4: {
				if ((keys & 4) == 0) {
					nextAct = 0;
				}
				if ((keys & 1) != 0) {
					nextAct = 1;
				} else if ((keys & 2) != 0) {
					nextAct = 2;
				}
				if ((keys & 4) != 0) {
					nextAct = 4;
				} else if ((keys & 8) != 0) {
					nextAct = 5;
				}
				if (MainCanvas.isKeyPressed(65536)) {
					invulnerable = true;
					nextAct = 18;
					break;
				}
				break;
			}
			case 5: {
				if ((keys & 8) == 0) {
					nextAct = 0;
				}
				if ((keys & 1) != 0) {
					nextAct = 1;
				} else if ((keys & 2) != 0) {
					nextAct = 2;
				}
				if ((keys & 4) != 0) {
					nextAct = 3;
				} else if ((keys & 8) != 0) {
					nextAct = 6;
				}
				if (MainCanvas.isKeyPressed(65536)) {
					invulnerable = true;
					nextAct = 18;
					break;
				}
				break;
			}
			case 6: {
				if ((keys & 8) == 0) {
					nextAct = 0;
				}
				if ((keys & 1) != 0) {
					nextAct = 1;
				} else if ((keys & 2) != 0) {
					nextAct = 2;
				}
				if ((keys & 4) != 0) {
					nextAct = 3;
				} else if ((keys & 8) != 0) {
					nextAct = 6;
				}
				if (MainCanvas.isKeyPressed(65536)) {
					invulnerable = true;
					nextAct = 18;
					break;
				}
				break;
			}
			case 7: {
				// Hit reaction: invulnerable until its animation ends, then back to idle.
				invulnerable = true;
				if (animDone) {
					invulnerable = false;
					nextAct = 0;
					break;
				}
				break;
			}
			case 9: {
				if ((keys & 1) != 0) {
					nextAct = 10;
				} else if ((keys & 2) != 0) {
					nextAct = 11;
				}
				if ((keys & 4) != 0) {
					nextAct = 12;
				} else if ((keys & 8) != 0) {
					nextAct = 13;
				}
				if (MainCanvas.isKeyPressed(65536)) {
					invulnerable = true;
					nextAct = 19;
					break;
				}
				break;
			}
			case 10: {
				if ((keys & 1) == 0) {
					nextAct = 9;
				}
				if ((keys & 1) != 0) {
					nextAct = 10;
				} else if ((keys & 2) != 0) {
					nextAct = 11;
				}
				if ((keys & 4) != 0) {
					nextAct = 12;
				} else if ((keys & 8) != 0) {
					nextAct = 13;
				}
				if (MainCanvas.isKeyPressed(65536)) {
					invulnerable = true;
					nextAct = 19;
					break;
				}
				break;
			}
			case 11: {
				if ((keys & 2) == 0) {
					nextAct = 9;
				}
				if ((keys & 1) != 0) {
					nextAct = 10;
				} else if ((keys & 2) != 0) {
					nextAct = 11;
				}
				if ((keys & 4) != 0) {
					nextAct = 12;
				} else if ((keys & 8) != 0) {
					nextAct = 13;
				}
				if (MainCanvas.isKeyPressed(65536)) {
					invulnerable = true;
					nextAct = 19;
					break;
				}
				break;
			}
			case 12: {
				if ((keys & 4) == 0) {
					nextAct = 9;
				}
				if ((keys & 1) != 0) {
					nextAct = 10;
				} else if ((keys & 2) != 0) {
					nextAct = 11;
				}
				if ((keys & 4) != 0) {
					nextAct = 12;
				} else if ((keys & 8) != 0) {
					nextAct = 13;
				}
				if (MainCanvas.isKeyPressed(65536)) {
					invulnerable = true;
					nextAct = 19;
					break;
				}
				break;
			}
			case 13: {
				if ((keys & 8) == 0) {
					nextAct = 9;
				}
				if ((keys & 1) != 0) {
					nextAct = 10;
				} else if ((keys & 2) != 0) {
					nextAct = 11;
				}
				if ((keys & 4) != 0) {
					nextAct = 12;
				} else if ((keys & 8) != 0) {
					nextAct = 13;
				}
				if (MainCanvas.isKeyPressed(65536)) {
					invulnerable = true;
					nextAct = 19;
					break;
				}
				break;
			}
			case 14: {
				invulnerable = true;
				if (animDone) {
					invulnerable = false;
					nextAct = 9;
					break;
				}
				break;
			}
			case 15: {
				invulnerable = true;
				if (animDone) {
					invulnerable = false;
					nextAct = 12;
					break;
				}
				break;
			}
			case 16: {
				invulnerable = true;
				if (animDone) {
					invulnerable = false;
					nextAct = 13;
					break;
				}
				break;
			}
			case 18: {
				invulnerable = true;
				if (animDone) {
					nextAct = 9;
					invulnerable = false;
					break;
				}
				// Setting the same action again has no effect; the switch runs until its animation
				// ends.
				nextAct = 18;
				break;
			}
			case 19: {
				invulnerable = true;
				if (animDone) {
					nextAct = 0;
					invulnerable = false;
					break;
				}
				nextAct = 19;
				break;
			}
			case 24:
			case 25:
			case 26: {
				// Leaves the charge actions once their animation ends and the charge key is up: to
				// 9 when invulnerable is set, otherwise to 0.
				if (animDone && (keys & 32) == 0) {
					if (invulnerable) {
						nextAct = 9;
					} else {
						nextAct = 0;
					}
				}
				break;
			}
		}
		++timer;
		// Every fifth tick adds one to the bomb meter, so an empty meter fills in 150 ticks.
		if (timer % 5 == 0 && charge < 30) {
			++charge;
		}
		if (nextAct != -1) {
			setAction(nextAct);
		}
		handleFire(keys);
	}

	/**
	 * Automatic exit used while retreating. A pending set switch finishes first; then the sprite
	 * walks 10 px per call into the x band from 110 to 130 and rises 15 px per call, setting
	 * MainCanvas.introStep to 0 once it is above y -30. The companion is held at the sprite's
	 * position meanwhile. Example: from x 60 it takes five calls to reach 110.
	 */
	private void retreat() {
		drawX = screenX;
		drawY = screenY;
		if (action == 18) {
			if (animDone) {
				setAction(9);
			}
			return;
		}
		if (action == 19) {
			if (animDone) {
				setAction(0);
			}
			return;
		}
		if (screenX < 110) {
			screenX += 10;
			// The walking action matches the current set: 6 or 13 while moving right, 4 or 12
			// while moving left.
			if (action < 9) {
				setAction(6);
				return;
			}
			if (action < 18) {
				setAction(13);
				return;
			}
		} else if (screenX > 130) {
			screenX -= 10;
			if (action < 9) {
				setAction(4);
				return;
			}
			if (action < 18) {
				setAction(12);
				return;
			}
		} else {
			screenY -= 15;
			if (screenY < -30) {
				MainCanvas.introStep = 0;
			}
			if (action < 9) {
				setAction(0);
				return;
			}
			if (action < 18) {
				setAction(9);
			}
		}
	}

	/**
	 * Moves by the direction bits (1 up, 2 down, 4 left, 8 right in screen space) at the hero's
	 * speed for the current form. Then keeps the hit box inside the 240x304 play area.
	 */
	private void move(int dirs) {
		// Each tick the companion's draw position restarts from the pre-move position.
		drawX = screenX;
		drawY = screenY;
		if (action < 9) {
			if ((dirs & 1) != 0) {
				screenY -= LookupTables.moveSpeeds[hero][0];
			} else if ((dirs & 2) != 0) {
				screenY += LookupTables.moveSpeeds[hero][0];
			}
			if ((dirs & 4) != 0) {
				screenX -= LookupTables.moveSpeeds[hero][0];
			} else if ((dirs & 8) != 0) {
				screenX += LookupTables.moveSpeeds[hero][0];
			}
		} else if (action < 18) {
			if ((dirs & 1) != 0) {
				screenY -= LookupTables.moveSpeeds[hero][1];
			} else if ((dirs & 2) != 0) {
				screenY += LookupTables.moveSpeeds[hero][1];
			}
			if ((dirs & 4) != 0) {
				screenX -= LookupTables.moveSpeeds[hero][1];
			} else if ((dirs & 8) != 0) {
				screenX += LookupTables.moveSpeeds[hero][1];
			}
		} else {
			if ((dirs & 1) != 0) {
				screenY -= LookupTables.moveSpeeds[hero][2];
			} else if ((dirs & 2) != 0) {
				screenY += LookupTables.moveSpeeds[hero][2];
			}
			if ((dirs & 4) != 0) {
				screenX -= LookupTables.moveSpeeds[hero][2];
			} else if ((dirs & 8) != 0) {
				screenX += LookupTables.moveSpeeds[hero][2];
			}
		}
		// The hit box is refreshed first because clamping uses the current frame's box. Example: a
		// right offset of 12 at x 235 clamps x to 228.
		updateHitBox();
		if (screenX + hitBox[2] > 240) {
			screenX = 240 - hitBox[2];
		} else if (screenX + hitBox[0] < 0) {
			screenX = 0 - hitBox[0];
		}
		if (screenY + hitBox[3] > 304) {
			screenY = 304 - hitBox[3];
		} else if (screenY + hitBox[1] < 0) {
			screenY = 0 - hitBox[1];
		}
		// The world position follows from the clamped screen position.
		syncPosition(true);
	}

	/**
	 * Handles bombs, the charge shot and auto-fire, in that order. While the charge shot is
	 * building, full or discharging, the method returns before auto-fire.
	 */
	private void handleFire(int input) {
		// The cheat keeps the bomb meter full.
		if (MainCanvas.cheatEnabled) {
			charge = 30;
		}
		// The bomb needs a full charge of 30 and empties it. The form-2 bomb is checked first, so the
		// plain bomb below finds the charge spent and does not follow it.
		if (MainCanvas.isKeyPressed(32768) && charge == 30 && action >= 9 && action < 17) {
			MainCanvas.startDropAnimation();
			Projectile.clearEffects();
			charge = 0;
			MusicPlayer.playSound();
			skillActive = true;
		}
		// With a full meter this runs only when the first bomb did not, that is outside actions 9
		// to 16; it also spawns pattern 32 at the sprite and clears skillActive.
		if (MainCanvas.isKeyPressed(32768) && charge == 30) {
			MainCanvas.startDropAnimation();
			Projectile.spawnPattern(32, screenX, screenY);
			Projectile.clearEffects();
			charge = 0;
			MusicPlayer.playSound();
			skillActive = false;
		}
		// Holding the charge key starts state 1 with action 25; otherwise stored power drains by 5
		// per call down to 0.
		switch (chargeState) {
			case 0: {
				if ((input & 32) != 0) {
					chargeState = 1;
					setAction(25);
					break;
				}
				power -= 5;
				if (power < 0) {
					power = 0;
					break;
				}
				break;
			}
			case 1: {
				if ((input & 32) != 0) {
					// Power climbs 5 per call while the key is held, and at 62 or more the state
					// moves to 2. Example: from 0 it passes 60 and then 65, so a release at full
					// power starts with 65. Letting go early drops back to idle, with the power
					// left to drain.
					if (power < 62) {
						power += 5;
					} else {
						chargeState = 2;
					}
					// Action 25 gives way to 26 once its animation ends.
					if (action != 25 || !animDone) {
						return;
					}
					setAction(26);
					return;
				} else {
					chargeState = 0;
					return;
				}
			}
			case 2: {
				if ((input & 32) == 0) {
					chargeState = 3;
					setAction(24);
				}
				return;
			}
			// Spends one power per call and fires pattern 30 when power is 2 modulo 4, so 65 power
			// gives 16 shots; at 0 it returns to idle.
			case 3: {
				if (power > 0 && hp > 0) {
					if ((power & 3) == 2) {
						Projectile.spawnPattern(30, screenX, screenY);
					}
					--power;
					if (power == 0) {
						chargeState = 0;
					}
				}
				return;
			}
		}
		// The fire key toggles auto-fire on each press.
		if (MainCanvas.isKeyPressed(32)) {
			firing = !firing;
		}
		// fireTimer is 0 when a shot is ready. The firing call bumps it twice, then once per call,
		// until it reaches the hero's limit and returns to 0. A limit of 6 fires on every 6th call.
		// Actions 8 and 17 never fire, and at 18 or above the timer holds its value.
		if (firing && fireTimer == 0) {
			if (action < 18) {
				if (action < 9) {
					if (action != 8) {
						// The pattern is the hero's base for the set plus upgradeLevel; hero 1 at
						// level 2 fires pattern 12 in the first set and 16 in the second.
						Projectile.spawnPattern(heroPatterns[hero][0] + upgradeLevel, screenX, screenY);
					}
				} else if (action != 17) {
					Projectile.spawnPattern(heroPatterns[hero][1] + upgradeLevel, screenX, screenY);
				}
			}
			++fireTimer;
		}
		if (action < 18) {
			if (action < 9) {
				if (fireTimer >= LookupTables.fireIntervals[hero][0]) {
					fireTimer = 0;
					return;
				}
				if (fireTimer != 0) {
					++fireTimer;
					return;
				}
			} else {
				if (fireTimer >= LookupTables.fireIntervals[hero][1]) {
					fireTimer = 0;
					return;
				}
				if (fireTimer != 0) {
					++fireTimer;
					return;
				}
			}
		}
	}

	/**
	 * Applies a pickup: 0 raises upgradeLevel up to 3, 1 adds 100 score and a gem, 2 heals the
	 * player by 5 up to 24, and 4 grants the companion or, once it is present, one extra. Example:
	 * 22 hit points plus 5 clamp to 24. Other values do nothing.
	 */
	final void onEvent(int event) {
		switch (event) {
			case 0: {
				if (upgradeLevel < 3) {
					++upgradeLevel;
					break;
				}
				break;
			}
			case 1: {
				MainCanvas.score += 100;
				++MainCanvas.gems;
				break;
			}
			case 2: {
				MainCanvas.player.hp += 5;
				if (MainCanvas.player.hp > 24) {
					MainCanvas.player.hp = 24;
					break;
				}
				break;
			}
			case 4: {
				// The first companion pickup resets its animation and extra count; later ones add
				// at most one extra and restart the shot count.
				if (!hasSpecial) {
					hasSpecial = true;
					animState = 20;
					extraCount = 0;
					return;
				}
				if (extraCount < 1) {
					++extraCount;
					cooldown = 0;
					break;
				}
				break;
			}
		}
	}

	/**
	 * True only while the charge shot is full and the key is still held.
	 */
	static final boolean isCharged() {
		if (chargeState == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Trigger actor: it finishes on its first update, sets MainCanvas.screen to 9 and turns
	 * auto-fire on. Depending on its first data byte, it also sets one of the shared flags or
	 * makes the special actor interactive.
	 */
	private void onSpawn() {
		done = true;
		MainCanvas.screen = 9;
		firing = true;
		switch (data[0]) {
			case 21: {
				alarmed = true;
				break;
			}
			case 22: {
				exiting = true;
				break;
			}
			case 23:
			case 35:
			case 44:
			case 52:
			case 73:
			case 94: {
				MainCanvas.specialActor.interactive = true;
				break;
			}
			case 68:
			case 83: {
				departing = true;
				break;
			}
			case 32:
			case 34: {
				canAttack = false;
				break;
			}
		}
	}

	/**
	 * Moves the camera actor and sets MainCanvas.cameraX and cameraY from it. When its bounds meet
	 * the next waypoint, the target advances, the scroll speed comes from that waypoint, and the
	 * waypoint may lock the camera on a rail or send the player into retreat.
	 */
	final void followCamera() {
		Sprite2 target;
		if ((target = MainCanvas.actors[cameraTarget]).linkIndex != -1 && collidesWith(group, target.linkIndex)) {
			if (!onRail) {
				cameraTarget = target.linkIndex;
				Sprite2 waypoint;
				// Vertical speed comes from the waypoint's data byte 1; horizontal speed is scaled
				// so the path heads for the following waypoint. Example: a following waypoint 100
				// px right and 200 px up, at speed 4, gives 100*4/-200 = -2, and subtracting that
				// moves the camera 2 px right for every 4 up.
				scrollDy = (waypoint = MainCanvas.actors[cameraTarget]).data[1];
				if (waypoint.linkIndex != -1) {
					scrollDx = (MainCanvas.actors[waypoint.linkIndex].worldX - waypoint.worldX) * scrollDy
							/ (MainCanvas.actors[waypoint.linkIndex].worldY - waypoint.worldY);
				} else {
					scrollDx = 0;
				}
				// A waypoint with data byte 3 set and byte 5 equal to -1 locks the camera unless
				// finishing is set. railY is the position 96 below, rounded down to a multiple of
				// 16, so worldY 1000 gives 1088.
				if (MainCanvas.actors[cameraTarget].data[3] != 0 && MainCanvas.actors[cameraTarget].data[5] == -1 && !finishing) {
					onRail = true;
					frozen = false;
					railX = worldX;
					railY = worldY + 96 >> 4 << 4;
				}
				if (!MainCanvas.player.done) {
					// The waypoint's data byte 2 decides whether the player starts retreating.
					MainCanvas.player.retreating = MainCanvas.actors[cameraTarget].data[2] != 0;
				}
			} else if (finishing) {
				// finishing releases the lock and is consumed here.
				frozen = false;
				onRail = false;
				finishing = false;
			} else {
				// While locked, x is held at the rail and y is pulled back near the rail position
				// on each tick.
				worldX = railX;
				worldY = railY + (worldY % 16 - 16);
				frozen = true;
			}
		}
		// When the actor indexed by this sprite's group overlaps the one indexed by the group of
		// actor frontGroupStart + 1, that actor becomes interactive.
		if (collidesWith(group, MainCanvas.actors[MainCanvas.frontGroupStart + 1].group)) {
			MainCanvas.actors[MainCanvas.frontGroupStart + 1].interactive = true;
		}
		if (worldY - 96 > 0) {
			worldY -= scrollDy;
			worldX -= scrollDx;
		}
		// The camera's top-left sits 120 px left of and 96 px above the camera actor, and
		// scrolling above stops once worldY is 96 or less.
		MainCanvas.cameraX = worldX - 120;
		MainCanvas.cameraY = worldY - 96;
	}

	/**
	 * Sends the player into retreat once this actor is interactive.
	 */
	private void onPlayerNear() {
		if (interactive) {
			MainCanvas.player.retreating = true;
		}
	}

	/**
	 * Type 10: dies with score and drop rolls; otherwise it fires from action 0 and follows its
	 * script, and a hit chooses the action after the script's.
	 */
	private void updateShooter() {
		if (hp <= 0) {
			MainCanvas.score += GameData.scoreValue[type];
			Projectile.spawnEffectAt(46, screenX, screenY);
			done = true;
			++MainCanvas.smallUnits;
			// Drop rolls stop at the first success: 15 in 101 for effect 2, then (3 -
			// upgradeLevel) * 10 for effect 0, then 20 for effect 4. At upgrade level 3, effect 0
			// has chance 0.
			if (rollEffect(2, 15)) {
				return;
			}
			if (rollEffect(0, (3 - upgradeLevel) * 10)) {
				return;
			}
			rollEffect(4, 20);
			return;
		} else {
			++timer;
			if (action == 0) {
				// Every 20th tick fires a pair 18 px either side; the other multiples of 10 fire
				// one shot.
				if (timer % 20 == 0) {
					Projectile.spawnPattern(100, screenX - 18, screenY);
					Projectile.spawnPattern(100, screenX + 18, screenY);
				} else if (timer % 10 == 0) {
					Projectile.spawnPattern(100, screenX, screenY);
				}
			}
			int next = stepScript(false);
			if (hurt) {
				hurt = false;
				next++;
			}
			setAction(next);
			return;
		}
	}

	/**
	 * Types 11 and 13 carry a linked actor. While that actor lives, it is spawned once and then
	 * given this sprite's position, order plus one, and carrying on each tick. Once it is dead,
	 * this sprite leaves its script and drifts with the scroll. Dying also zeroes the linked
	 * actor's hit points. linkIndex must be a valid actor index.
	 */
	private void updateChain() {
		Sprite2 li = MainCanvas.actors[linkIndex];
		if (hp <= 0) {
			if (li.hp > 0) {
				li.hp = 0;
			}
			Projectile.spawnEffectAt(48, screenX, screenY);
			MainCanvas.score += GameData.scoreValue[type];
			done = true;
			++MainCanvas.smallUnits;
		}
		if (attached) {
			int curAction = action;
			if (li.hp > 0) {
				curAction = stepScript(false);
			} else {
				screenX += scrollDx;
				screenY += scrollDy;
			}
			setAction(curAction);
			syncPosition(true);
		}
		if (li.hp > 0) {
			if (!attached) {
				MainCanvas.spawnActor(linkIndex);
				attached = true;
			}
			li.worldX = worldX;
			li.worldY = worldY;
			li.screenX = screenX;
			li.screenY = screenY;
			li.order = order + 1;
			li.carrying = carrying;
			carrying = false;
		}
	}

	/**
	 * Types 12 and 14: ends without score when its owner dies or finishes; otherwise it turns to
	 * face the player, moves by its script and fires on ticks 10 and 30.
	 */
	private void updateFollower() {
		if (owner.hp <= 0 || owner.done) {
			done = true;
			return;
		}
		if (hp <= 0) {
			Projectile.spawnEffectAt(48, screenX, screenY);
			MainCanvas.score += GameData.scoreValue[type];
			done = true;
			++MainCanvas.smallUnits;
			return;
		}
		int dx = MainCanvas.player.screenX - screenX;
		int dy = MainCanvas.player.screenY - screenY;
		int turn = 0;
		if (hurt) {
			hurt = false;
			turn = 1;
		}
		// turn 1 selects the hurt variant of the chosen facing.
		int dir = chooseDirection(dx, dy, turn);
		// Only the movement is used; the facing replaces the script's action.
		stepScript(false);
		++timer;
		if (timer == 10 || timer == 30) {
			Projectile.spawnPattern(100, screenX, screenY);
		}
		// setAction recomputes hitBox from this sprite's frame, and the assignment after it
		// replaces that with the owner's box, so hit tests use the owner's shape.
		hitBox = null;
		setAction(dir);
		hitBox = owner.hitBox;
	}

	/**
	 * Maps the offset to the player onto eight facings. Bit 1 means the player is to the right, 2
	 * below, 4 mostly horizontal (|dx| over twice |dy|) and 8 mostly vertical; 4 and 8 cannot both
	 * be set. Diagonals give 8, 10, 12 and 14, left 4, right 6, up 0 and down 2. Example: dx 30
	 * and dy -5 set bits 1 and 4, giving 6, or 7 with turn 1.
	 */
	private int chooseDirection(int dx, int dy, int turn) {
		int dir = 0;
		aim = 0;
		if (dx > 0) {
			aim |= 1;
		}
		if (dy > 0) {
			aim |= 2;
		}
		if (Math.abs(dx) > 2 * Math.abs(dy)) {
			aim |= 4;
		}
		if (Math.abs(dy) > 2 * Math.abs(dx)) {
			aim |= 8;
		}
		switch (aim) {
			case 0: {
				dir = 8;
				break;
			}
			case 1: {
				dir = 10;
				break;
			}
			case 2: {
				dir = 12;
				break;
			}
			case 3: {
				dir = 14;
				break;
			}
			case 4:
			case 6: {
				dir = 4;
				break;
			}
			case 5:
			case 7: {
				dir = 6;
				break;
			}
			case 8:
			case 9: {
				dir = 0;
				break;
			}
			case 10:
			case 11: {
				dir = 2;
				break;
			}
		}
		aim = dir;
		return dir + turn;
	}

	/**
	 * Type 15: dies with score and drop rolls; otherwise its script sets the action, and it fires
	 * once, when timer is 15.
	 */
	private void updateSniper() {
		if (hp <= 0) {
			MainCanvas.score += GameData.scoreValue[type];
			Projectile.spawnEffectAt(47, screenX, screenY);
			done = true;
			++MainCanvas.smallUnits;
			boolean spawned = false;
			// Effect 0 is rolled only below upgrade level 3, at (3 - upgradeLevel) * 15 in 101;
			// effect 1 is rolled at 30 when that roll did not drop.
			if (upgradeLevel < 3) {
				spawned = rollEffect(0, (3 - upgradeLevel) * 15);
			}
			if (!spawned) {
				rollEffect(1, 30);
			}
		} else {
			setAction(stepScript(false));
			if (timer == 15) {
				Projectile.spawnPattern(100, screenX, screenY);
			}
			++timer;
			++phase;
			// Contact damage within 10 px across and 15 down. It is skipped while invulnerable is
			// set or Projectile.seeker is not null.
			if (!invulnerable && (Projectile.seeker == null && Math.abs(screenX - MainCanvas.player.screenX) < 10) && Math.abs(screenY - MainCanvas.player.screenY) < 15) {
				MainCanvas.player.takeDamage(1);
				MainCanvas.shakeFrames = 2;
			}
		}
	}

	/**
	 * Type 16: a hit forces action 1. As timer counts up, patterns 101, 104 and 105 fire once
	 * each, on ticks 30, 40 and 50. Contact within 20 px across and 30 down hurts the player.
	 */
	private void updateCharger() {
		if (hp <= 0) {
			MainCanvas.score += GameData.scoreValue[type];
			Projectile.spawnEffectAt(46, screenX, screenY);
			done = true;
			MainCanvas.shakeFrames = 3;
			++MainCanvas.mediumUnits;
			// The drop chain stops at the first success: effect 2 at 10, effect 0 at (3 -
			// upgradeLevel) * 15, effect 4 at 15.
			if (!rollEffect(2, 10) && !rollEffect(0, (3 - upgradeLevel) * 15)) {
				rollEffect(4, 15);
			}
		} else {
			int next = stepScript(false);
			if (hurt) {
				hurt = false;
				next = 1;
			}
			setAction(next);
			if (timer > 20 && timer < 60) {
				if (timer == 30) {
					Projectile.spawnPattern(101, screenX, screenY);
				}
				if (timer == 40) {
					Projectile.spawnPattern(104, screenX, screenY);
				}
				if (timer == 50) {
					Projectile.spawnPattern(105, screenX, screenY);
				}
			}
			++timer;
			++phase;
			if (!invulnerable && (Projectile.seeker == null && Math.abs(screenX - MainCanvas.player.screenX) < 20) && Math.abs(screenY - MainCanvas.player.screenY) < 30) {
				MainCanvas.player.takeDamage(1);
				MainCanvas.shakeFrames = 2;
			}
		}
		syncPosition(true);
	}

	/**
	 * Type 17 descends 1 px per tick to y 40, then sways between x 80 and 126 with a 10-tick pause
	 * at each end. Action 1 fights and 2 reacts to hits. At 0 hit points it switches to 0, which
	 * sinks 2 px per tick; when that animation ends it finishes the sprite and sets finishing,
	 * which frees the camera.
	 */
	private void updateBoss() {
		inBossFight = true;
		if (screenY < 40) {
			++screenY;
			hoverState = -1;
		} else {
			// State 0 waits until timer reaches 10, then heads right from near the left end (x 88
			// or less) and left otherwise.
			switch (hoverState) {
				case -1: {
					--screenX;
					if (screenX < 80) {
						screenX = 80;
						hoverState = 0;
						timer = 0;
					}
					break;
				}
				case 0: {
					++timer;
					if (timer == 10) {
						if (screenX <= 88) {
							hoverState = 1;
							break;
						}
						hoverState = -1;
					}
					break;
				}
				case 1: {
					++screenX;
					if (screenX > 126) {
						screenX = 126;
						hoverState = 0;
						timer = 0;
					}
					break;
				}
			}
			int curAction = action;
			switch (action) {
				case 0: {
					if (animDone) {
						done = true;
						retired = true;
						finishing = true;
						++MainCanvas.largeUnits;
					}
					screenY += 2;
					break;
				}
				case 1: {
					savedHp = hp;
					if (hp <= 0) {
						curAction = 0;
						retired = true;
						inBossFight = false;
						MainCanvas.shakeFrames = 5;
						break;
					}
					if (hurt) {
						hurt = false;
						curAction = 2;
						break;
					}
					break;
				}
				case 2: {
					if (animDone) {
						curAction = 1;
						break;
					}
					break;
				}
				// Actions 5 to 12 form two more sequences: at half hit points 5 moves to 7 and
				// then 8, and 9 moves to 11 and then 12. Each ends the sprite once retired is set.
				// Half uses a shift, so a maximum of 201 gives 100.
				case 5: {
					if (retired) {
						done = true;
						return;
					}
					if (hp <= GameData.maxHp[type] >> 1) {
						curAction = 7;
						break;
					}
					if (hurt) {
						hurt = false;
						curAction = 6;
						break;
					}
					break;
				}
				case 6: {
					if (retired) {
						done = true;
						return;
					}
					if (animDone) {
						curAction = 5;
						break;
					}
					break;
				}
				case 7: {
					if (retired) {
						done = true;
						return;
					}
					if (animDone) {
						curAction = 8;
						break;
					}
					break;
				}
				case 8: {
					if (retired) {
						done = true;
						return;
					}
					break;
				}
				case 9: {
					if (retired) {
						done = true;
						return;
					}
					if (hp <= GameData.maxHp[type] >> 1) {
						curAction = 11;
						break;
					}
					if (hurt) {
						hurt = false;
						curAction = 10;
						break;
					}
					break;
				}
				case 10: {
					if (retired) {
						done = true;
						return;
					}
					if (animDone) {
						curAction = 9;
						break;
					}
					break;
				}
				case 11: {
					if (retired) {
						done = true;
						return;
					}
					if (animDone) {
						curAction = 12;
						break;
					}
					break;
				}
				case 12: {
					if (retired) {
						done = true;
						return;
					}
					break;
				}
			}
			setAction(curAction);
			drawBossFx();
			if (!invulnerable && (Projectile.seeker == null && Math.abs(screenX - MainCanvas.player.screenX) < 20) && Math.abs(screenY - MainCanvas.player.screenY) < 30) {
				MainCanvas.player.takeDamage(1);
				MainCanvas.shakeFrames = 2;
			}
		}
		syncPosition(true);
	}

	/**
	 * Attack cycle for actions 1 and 2, with phase running from 0 to 159. Ticks 0 to 59 fire four
	 * aimed shots every 10 ticks from 18 and 22 px either side. Ticks 80, 83 and 86 fire a fan of
	 * five from the left gun, and 90, 93 and 96 from the right. Ticks 104 and 106 aim pairs 35 px
	 * either side of the player, and even ticks 110 to 128 send mirrored shots along an arc.
	 */
	private void drawBossFx() {
		if (action != 1 && action != 2) {
			return;
		}
		if (phase >= 0 && phase < 60) {
			if (phase % 10 == 0) {
				int[] target;
				target = Projectile.computeVelocity(screenX + 18, screenY, MainCanvas.player.screenX, MainCanvas.player.screenY, 8);
				int[] target1 = Projectile.computeVelocity(screenX + 22, screenY, MainCanvas.player.screenX, MainCanvas.player.screenY, 8);
				Projectile.spawnEffect(51, screenX + 18, screenY, target[0], target[1]);
				Projectile.spawnEffect(51, screenX + 22, screenY, target1[0], target1[1]);
				int[] target2 = Projectile.computeVelocity(screenX - 18, screenY, MainCanvas.player.screenX, MainCanvas.player.screenY, 8);
				int[] target3 = Projectile.computeVelocity(screenX - 22, screenY, MainCanvas.player.screenX, MainCanvas.player.screenY, 8);
				Projectile.spawnEffect(51, screenX - 18, screenY, target2[0], target2[1]);
				Projectile.spawnEffect(51, screenX - 22, screenY, target3[0], target3[1]);
			}
		} else if (phase == 80 || phase == 83 || phase == 86) {
			Projectile.spawnEffect(53, screenX - 20, screenY, 0, 55);
			Projectile.spawnEffect(53, screenX - 20, screenY, -17, 53);
			Projectile.spawnEffect(53, screenX - 20, screenY, 17, 53);
			Projectile.spawnEffect(53, screenX - 20, screenY, -35, 50);
			Projectile.spawnEffect(53, screenX - 20, screenY, 35, 50);
		} else if (phase != 90 && phase != 93 && phase != 96) {
			if (phase == 104 || phase == 106) {
				int[] target = Projectile.computeVelocity(screenX, screenY, MainCanvas.player.screenX - 35, MainCanvas.player.screenY - 20, 8);
				int[] target1 = Projectile.computeVelocity(screenX, screenY, MainCanvas.player.screenX + 35, MainCanvas.player.screenY - 20, 8);
				Projectile.spawnEffect(53, screenX - 20, screenY, target[0], target[1]);
				Projectile.spawnEffect(53, screenX - 20, screenY, target1[0], target1[1]);
				Projectile.spawnEffect(53, screenX + 20, screenY, target[0], target[1]);
				Projectile.spawnEffect(53, screenX + 20, screenY, target1[0], target1[1]);
			} else if (phase >= 110 && phase < 130 && (phase & 1) == 0) {
				// Arc index: phase 114 gives 2, which reads table entry 20.
				int idx = phase - 110 >> 1;
				Projectile.spawnEffect(49, screenX, screenY, Projectile.cosTable[idx * 2 + 16] * 4, Projectile.sinTable[idx * 2 + 16] * 4);
				Projectile.spawnEffect(49, screenX, screenY, -Projectile.cosTable[idx * 2 + 16] * 4, Projectile.sinTable[idx * 2 + 16] * 4);
			}
		} else {
			Projectile.spawnEffect(53, screenX + 20, screenY, 0, 55);
			Projectile.spawnEffect(53, screenX + 20, screenY, -17, 53);
			Projectile.spawnEffect(53, screenX + 20, screenY, 17, 53);
			Projectile.spawnEffect(53, screenX + 20, screenY, -35, 50);
			Projectile.spawnEffect(53, screenX + 20, screenY, 35, 50);
		}
		++phase;
		if (phase == 160) {
			phase = 0;
		}
	}

	/**
	 * Type 18: works like type 16, but it fires only after tick 20, pattern 103 on multiples of 20
	 * and 102 on the other multiples of 10.
	 */
	private void updateTurret() {
		if (hp <= 0) {
			MainCanvas.score += GameData.scoreValue[type];
			Projectile.spawnEffectAt(46, screenX, screenY);
			MainCanvas.shakeFrames = 3;
			done = true;
			++MainCanvas.mediumUnits;
			if (!rollEffect(2, 10) && !rollEffect(0, (3 - upgradeLevel) * 15)) {
				rollEffect(4, 15);
			}
		} else {
			int next = stepScript(false);
			if (hurt) {
				hurt = false;
				next = 1;
			}
			setAction(next);
			if (timer > 20) {
				if (timer % 20 == 0) {
					Projectile.spawnPattern(103, screenX, screenY);
				} else if (timer % 10 == 0) {
					Projectile.spawnPattern(102, screenX, screenY);
				}
			}
			++timer;
			++phase;
			if (!invulnerable && (Projectile.seeker == null && Math.abs(screenX - MainCanvas.player.screenX) < 20) && Math.abs(screenY - MainCanvas.player.screenY) < 30) {
				MainCanvas.player.takeDamage(1);
				MainCanvas.shakeFrames = 2;
			}
		}
		syncPosition(true);
	}

	/**
	 * Type 8: idle 0, hit 1. At 0 hit points it plays 2; when that ends it switches to 3 and
	 * zeroes the hit points of up to four actors listed in data bytes 0 to 3, where -1 means
	 * empty.
	 */
	private void updateLinked() {
		int curAction = action;
		if (hp <= 0) {
			if (action != 3 && action != 2) {
				curAction = 2;
			} else if (action == 2 && animDone) {
				curAction = 3;
				for (int idx = 0; idx < 4; ++idx) {
					if (data[idx] != -1) {
						// Adding 256 before the modulo turns a signed byte into 0 to 255, so -56
						// becomes 200.
						MainCanvas.actors[(data[idx] + 256) % 256].hp = 0;
					}
				}
			}
		} else if (hurt) {
			hurt = false;
			curAction = 1;
		} else {
			curAction = 0;
		}
		setAction(curAction);
	}

	/**
	 * Type 7: finishes on its 20th update.
	 */
	private void updateDelay() {
		syncPosition(true);
		if (++timer == 20) {
			done = true;
		}
	}

	/**
	 * Type 23: once alarmed, it fires pattern 51 once and starts exiting, moving 3 px per tick in
	 * world space away from x 88. It is destroyed with effect 47 when within 20 px across and 30
	 * down of any type-28 actor in the updated front range of actorOrder.
	 */
	private void updateFlyer() {
		syncPosition(true);
		if (alarmed && !fxPlayed) {
			fxPlayed = true;
			Projectile.spawnPattern(51, screenX, screenY - 10);
			exiting = true;
		}
		if (exiting) {
			if (worldX < 88) {
				worldX -= 3;
			} else {
				worldX += 3;
			}
		}
		for (int idx = MainCanvas.frontGroupStart; idx < MainCanvas.updateEnd; ++idx) {
			Sprite2 actor;
			if ((actor = MainCanvas.actors[MainCanvas.actorOrder[idx]]).type == 28 && Math.abs(screenX - actor.screenX) < 20 && Math.abs(screenY - actor.screenY) < 30) {
				done = true;
				Projectile.spawnEffectAt(47, screenX, screenY);
			}
		}
	}

	/**
	 * Type 24: death adds score and spawns pattern 35 and effect 48. While alive, its script only
	 * moves it, and its action is 0, or 1 on a hit.
	 */
	private void updateDying() {
		if (hp <= 0) {
			MainCanvas.score += GameData.scoreValue[type];
			Projectile.spawnPattern(35, screenX, screenY);
			Projectile.spawnEffectAt(48, screenX, screenY);
			done = true;
			++MainCanvas.smallUnits;
			return;
		}
		stepScript(false);
		int next = 0;
		if (hurt) {
			hurt = false;
			next = 1;
		}
		setAction(next);
		++timer;
		++phase;
	}

	/**
	 * Type 25: its script normally picks the action. On level 4, actions 2, 3 and 5 take over: a
	 * hit shows 3, otherwise 2, and death plays 5, then finishes and sets MainCanvas.screen to 12.
	 * Nearby type-28 actors destroy it as they do flyers.
	 */
	private void updateHunter() {
		if (MainCanvas.level == 4) {
			switch (action) {
				case 2:
				case 3:
				case 5: {
					if (hp <= 0) {
						// Score is added once, when the death action starts.
						if (action != 5) {
							setAction(5);
							MainCanvas.score += GameData.scoreValue[type];
							break;
						}
						if (animDone) {
							done = true;
							MainCanvas.screen = 12;
							break;
						}
						break;
					} else {
						stepScript(false);
						int next;
						if (hurt) {
							hurt = false;
							next = 3;
						} else {
							next = 2;
						}
						setAction(next);
						++timer;
						++phase;
						break;
					}
				}
				default: {
					setAction(stepScript(false));
					break;
				}
			}
		} else {
			setAction(stepScript(false));
		}
		for (int idx = MainCanvas.frontGroupStart; idx < MainCanvas.updateEnd; ++idx) {
			Sprite2 actor;
			if ((actor = MainCanvas.actors[MainCanvas.actorOrder[idx]]).type == 28 && Math.abs(screenX - actor.screenX) < 20 && Math.abs(screenY - actor.screenY) < 30) {
				done = true;
				Projectile.spawnEffectAt(46, screenX, screenY);
			}
		}
	}

	/**
	 * Type 26 has two action sets, 0, 1 and 4, and 2, 3 and 5, each with its own hit and death
	 * action. Score is added when death starts, and the unit is counted when the death animation
	 * ends. It fires once, at tick 15, and actions outside both sets leave it unchanged.
	 */
	private void updateMiniBoss() {
		switch (action) {
			case 0:
			case 1:
			case 4: {
				if (hp <= 0) {
					if (action != 4) {
						setAction(4);
						MainCanvas.score += GameData.scoreValue[type];
						return;
					}
					if (animDone) {
						done = true;
						++MainCanvas.smallUnits;
						return;
					}
					break;
				}
				int next = stepScript(false);
				if (hurt) {
					hurt = false;
					next = 1;
				}
				setAction(next);
				if (timer == 15) {
					Projectile.spawnPattern(100, screenX, screenY);
				}
				++timer;
				++phase;
				return;
			}
			case 2:
			case 3:
			case 5: {
				if (hp <= 0) {
					if (action != 5) {
						setAction(5);
						MainCanvas.score += GameData.scoreValue[type];
						return;
					}
					if (animDone) {
						done = true;
						++MainCanvas.smallUnits;
						return;
					}
					break;
				}
				int next = stepScript(false);
				if (hurt) {
					hurt = false;
					next = 3;
				}
				setAction(next);
				if (timer == 15) {
					Projectile.spawnPattern(100, screenX, screenY);
				}
				++timer;
				++phase;
				break;
			}
		}
	}

	/**
	 * Type 27: same entry and sway as type 17. Action 0 fights and 2 reacts to hits; death
	 * switches to 1, which sinks 2 px per tick and finishes as type 17 does. Actions 5 to 12
	 * follow the same half-health sequences.
	 */
	private void updateBoss2() {
		inBossFight = true;
		if (screenY < 40) {
			++screenY;
			hoverState = -1;
		} else {
			switch (hoverState) {
				case -1: {
					--screenX;
					if (screenX < 80) {
						screenX = 80;
						hoverState = 0;
						timer = 0;
					}
					break;
				}
				case 0: {
					++timer;
					if (timer == 10) {
						if (screenX <= 88) {
							hoverState = 1;
							break;
						}
						hoverState = -1;
					}
					break;
				}
				case 1: {
					++screenX;
					if (screenX > 126) {
						screenX = 126;
						hoverState = 0;
						timer = 0;
					}
					break;
				}
			}
			int curAction = action;
			switch (action) {
				case 0: {
					savedHp = hp;
					if (hp <= 0) {
						curAction = 1;
						retired = true;
						MainCanvas.shakeFrames = 3;
						inBossFight = false;
						break;
					}
					if (hurt) {
						hurt = false;
						curAction = 2;
						break;
					}
					break;
				}
				case 1: {
					if (animDone) {
						done = true;
						retired = true;
						finishing = true;
						++MainCanvas.largeUnits;
					}
					screenY += 2;
					break;
				}
				case 2: {
					if (animDone) {
						curAction = 0;
						break;
					}
					break;
				}
				case 5: {
					if (retired) {
						done = true;
						return;
					}
					if (hp <= GameData.maxHp[type] >> 1) {
						curAction = 7;
						break;
					}
					if (hurt) {
						hurt = false;
						curAction = 6;
						break;
					}
					break;
				}
				case 6: {
					if (retired) {
						done = true;
						return;
					}
					if (animDone) {
						curAction = 5;
						break;
					}
					break;
				}
				case 7: {
					if (retired) {
						done = true;
						return;
					}
					if (animDone) {
						curAction = 8;
						break;
					}
					break;
				}
				case 8: {
					if (retired) {
						done = true;
						return;
					}
					break;
				}
				case 9: {
					if (retired) {
						done = true;
						return;
					}
					if (hp <= GameData.maxHp[type] >> 1) {
						curAction = 11;
						break;
					}
					if (hurt) {
						hurt = false;
						curAction = 10;
						break;
					}
					break;
				}
				case 10: {
					if (retired) {
						done = true;
						return;
					}
					if (animDone) {
						curAction = 9;
						break;
					}
					break;
				}
				case 11: {
					if (retired) {
						done = true;
						return;
					}
					if (animDone) {
						curAction = 12;
						break;
					}
					break;
				}
				case 12: {
					if (retired) {
						done = true;
						return;
					}
					break;
				}
			}
			setAction(curAction);
			drawBurstFx();
		}
		syncPosition(true);
	}

	/**
	 * Attack cycle for actions 0 and 2. The first loop runs phase 0 to 65: arcs from the left gun
	 * at 10 to 18, from the right at 30 to 38, and columns of seven shots every third tick from 50
	 * to 59. Once hit points fall to 300 or less, phase jumps to 70 and a second loop runs from 70
	 * to 170, with spreads at 80 to 88 and 100 to 108 and with arcs plus aimed shots at 120 to
	 * 159.
	 */
	private void drawBurstFx() {
		if (action != 0 && action != 2) {
			return;
		}
		if (phase >= 10 && phase < 19) {
			int step = phase - 10;
			if (phase == 10) {
				Projectile.spawnEffect(50, screenX - 4, screenY + 17, -24, 32);
				Projectile.spawnEffect(50, screenX, screenY + 15, 0, 40);
				Projectile.spawnEffect(50, screenX + 4, screenY + 17, 24, 32);
			}
			Projectile.spawnEffect(55, screenX - 24, screenY - 16, Projectile.cosTable[step * 2 + 16] * 6, Projectile.sinTable[step * 2 + 16] * 6);
			Projectile.spawnEffect(55, screenX - 24, screenY - 16, -Projectile.cosTable[step * 2 + 16] * 6, Projectile.sinTable[step * 2 + 16] * 6);
		} else if (phase >= 30 && phase < 39) {
			int step = phase - 30;
			if (phase == 30) {
				Projectile.spawnEffect(50, screenX - 4, screenY + 17, -24, 32);
				Projectile.spawnEffect(50, screenX, screenY + 15, 0, 40);
				Projectile.spawnEffect(50, screenX + 4, screenY + 17, 24, 32);
			}
			Projectile.spawnEffect(55, screenX + 24, screenY - 16, -Projectile.cosTable[step * 2 + 16] * 6, Projectile.sinTable[step * 2 + 16] * 6);
			Projectile.spawnEffect(55, screenX + 24, screenY - 16, Projectile.cosTable[step * 2 + 16] * 6, Projectile.sinTable[step * 2 + 16] * 6);
		} else if (phase >= 50 && phase < 60 && phase % 3 == 0) {
			Projectile.spawnEffect(52, screenX - 4, screenY + 17, 0, 80);
			Projectile.spawnEffect(52, screenX, screenY + 15, 0, 80);
			Projectile.spawnEffect(52, screenX + 4, screenY + 17, 0, 80);
			Projectile.spawnEffect(52, screenX - 27 - 4, screenY + 6 + 25, 0, 80);
			Projectile.spawnEffect(52, screenX - 27 + 4, screenY + 6 + 25, 0, 80);
			Projectile.spawnEffect(52, screenX + 27 - 4, screenY + 6 + 25, 0, 80);
			Projectile.spawnEffect(52, screenX + 27 + 4, screenY + 6 + 25, 0, 80);
		} else if (phase == 65) {
			// Setting 0 here becomes 1 after the increment below.
			phase = 0;
		} else if (phase >= 80 && phase < 89 || phase >= 100 && phase < 109) {
			if (phase % 4 == 0) {
				Projectile.spawnEffect(50, screenX - 4, screenY + 17, -24, 32);
				Projectile.spawnEffect(50, screenX - 4, screenY + 17, -12, 36);
				Projectile.spawnEffect(50, screenX, screenY + 15, 0, 40);
				Projectile.spawnEffect(50, screenX + 4, screenY + 17, 12, 36);
				Projectile.spawnEffect(50, screenX + 4, screenY + 17, 24, 32);
			}
			if (phase % 3 == 0) {
				Projectile.spawnEffect(52, screenX - 27 - 4, screenY + 6 + 25, 0, 60);
				Projectile.spawnEffect(52, screenX - 27 + 4, screenY + 6 + 25, 0, 60);
				Projectile.spawnEffect(52, screenX + 27 - 4, screenY + 6 + 25, 0, 60);
				Projectile.spawnEffect(52, screenX + 27 + 4, screenY + 6 + 25, 0, 60);
			}
		} else if (phase >= 120 && phase < 160) {
			if (phase >= 120 && phase < 129) {
				int step = phase - 120;
				Projectile.spawnEffect(49, screenX, screenY, Projectile.cosTable[step * 2 + 16] * 4, Projectile.sinTable[step * 2 + 16] * 4);
			} else if (phase >= 130 && phase < 138) {
				int step = phase - 130;
				Projectile.spawnEffect(49, screenX, screenY, -Projectile.cosTable[step * 2 + 17] * 4, Projectile.sinTable[step * 2 + 17] * 4);
			}
			if (phase >= 140 && phase < 149) {
				int step = phase - 140;
				Projectile.spawnEffect(49, screenX, screenY, Projectile.cosTable[step * 2 + 16] * 4, Projectile.sinTable[step * 2 + 16] * 4);
			} else if (phase >= 150 && phase < 158) {
				int step = phase - 150;
				Projectile.spawnEffect(49, screenX, screenY, -Projectile.cosTable[step * 2 + 17] * 4, Projectile.sinTable[step * 2 + 17] * 4);
			}
			if (phase % 10 == 0) {
				int[] target = Projectile.computeVelocity(screenX - 24, screenY + 16, MainCanvas.player.screenX, MainCanvas.player.screenY, 4);
				Projectile.spawnEffect(54, screenX - 24, screenY + 16, target[0], target[1]);
				int[] target1 = Projectile.computeVelocity(screenX + 24, screenY + 16, MainCanvas.player.screenX, MainCanvas.player.screenY, 4);
				Projectile.spawnEffect(54, screenX + 24, screenY + 16, target1[0], target1[1]);
			}
		} else if (phase == 170) {
			phase = 70;
		}
		// 300 is a fixed value, not a share of the maximum; phase 42 at 250 hit points jumps to 70
		// and ends the call at 71.
		if (phase < 70 && hp <= 300) {
			phase = 70;
		}
		++phase;
	}

	/**
	 * Type 28: its script loops when mirrorY is set. At death, mirrorY instances are counted in
	 * hitCount, and the sixth sets finishing. Contact damage applies only while canAttack is set.
	 */
	private void updateDrop() {
		if (hp <= 0) {
			MainCanvas.score += GameData.scoreValue[type];
			Projectile.spawnEffectAt(46, screenX, screenY);
			MainCanvas.shakeFrames = 5;
			done = true;
			++MainCanvas.largeUnits;
			if (mirrorY) {
				++hitCount;
			}
			if (hitCount == 6) {
				finishing = true;
				return;
			}
		} else {
			int next = stepScript(mirrorY);
			if (hurt) {
				hurt = false;
				next = 1;
			}
			setAction(next);
			if (canAttack && !invulnerable && (Projectile.seeker == null && Math.abs(screenX - MainCanvas.player.screenX) < 20) && Math.abs(screenY - MainCanvas.player.screenY) < 30) {
				MainCanvas.player.takeDamage(1);
				MainCanvas.shakeFrames = 2;
			}
		}
	}

	/**
	 * Large boss; departing makes it rise away 4 px per call. Thresholds divide first: with 100
	 * max, 66 moves 0 to 6, 80 moves 2 and 4 to 12, and 33 moves 7 to 9.
	 */
	private void updateBigBoss() {
		inBossFight = true;
		// Entry and departure come before fighting, and departing skips the action logic.
		if (!departing && screenY < 40) {
			++screenY;
			hoverState = -1;
		} else if (departing) {
			screenY -= 4;
		} else {
			int curAction = action;
			// Action 11, reached at a level-5 death, does not sway.
			if (action != 11) {
				updateRise();
			}
			savedHp = hp;
			switch (action) {
				case 0: {
					if (hp <= GameData.maxHp[type] / 3 * 2) {
						curAction = 6;
						Projectile.spawnEffectAt(46, screenX, screenY);
						break;
					}
					if (hurt) {
						hurt = false;
						curAction = 1;
						break;
					}
					break;
				}
				case 1: {
					if (animDone) {
						if (hp <= GameData.maxHp[type] / 3 * 2) {
							curAction = 6;
							break;
						}
						curAction = 0;
						break;
					} else {
						break;
					}
				}
				case 2: {
					if (hp <= GameData.maxHp[type] / 5 * 4) {
						curAction = 12;
						MainCanvas.score += GameData.scoreValue[type];
						Projectile.spawnEffectAt(46, screenX - 30, screenY);
						break;
					}
					if (hurt) {
						hurt = false;
						curAction = 3;
						break;
					}
					break;
				}
				case 3: {
					if (animDone) {
						curAction = 2;
						break;
					}
					break;
				}
				case 4: {
					if (hp <= GameData.maxHp[type] / 5 * 4) {
						curAction = 12;
						MainCanvas.score += GameData.scoreValue[type];
						Projectile.spawnEffectAt(46, screenX + 30, screenY);
						++MainCanvas.largeUnits;
						break;
					}
					if (hurt) {
						hurt = false;
						curAction = 5;
						break;
					}
					break;
				}
				case 5: {
					if (animDone) {
						curAction = 4;
						break;
					}
					break;
				}
				case 6: {
					if (animDone) {
						curAction = 7;
						break;
					}
					break;
				}
				case 7: {
					if (hp <= GameData.maxHp[type] / 3) {
						curAction = 9;
						Projectile.spawnEffectAt(46, screenX - 20, screenY);
						break;
					}
					if (hurt) {
						hurt = false;
						curAction = 8;
						break;
					}
					break;
				}
				case 8: {
					if (animDone) {
						curAction = 7;
						break;
					}
					break;
				}
				case 9: {
					if (hp <= 0) {
						// On level 5, death moves to 11 with no score; on other levels it scores
						// and moves to 12, which finishes the sprite when its animation ends.
						switch (MainCanvas.level) {
							case 5: {
								curAction = 11;
								break;
							}
							default: {
								MainCanvas.score += GameData.scoreValue[type];
								++MainCanvas.largeUnits;
								curAction = 12;
								break;
							}
						}
						Projectile.spawnEffectAt(46, screenX, screenY);
						finishing = true;
						break;
					}
					if (hurt) {
						hurt = false;
						curAction = 10;
						break;
					}
					break;
				}
				case 10: {
					if (animDone) {
						curAction = 9;
						break;
					}
					break;
				}
				case 12: {
					if (animDone) {
						done = true;
						return;
					}
					break;
				}
			}
			setAction(curAction);
			updateRiseFx();
		}
		syncPosition(true);
	}

	/**
	 * Sway shared by types 29, 30 and 32: -1 drifts left 1 px to x 80, 0 pauses 10 ticks, and 1
	 * drifts right to 126. After a pause it goes right from x 88 or less and left otherwise, so it
	 * alternates between the ends.
	 */
	private void updateRise() {
		switch (hoverState) {
			case -1: {
				--screenX;
				if (screenX < 80) {
					screenX = 80;
					hoverState = 0;
					timer = 0;
				}
				break;
			}
			case 0: {
				++timer;
				if (timer == 10) {
					if (screenX <= 88) {
						hoverState = 1;
						break;
					}
					hoverState = -1;
				}
				break;
			}
			case 1: {
				++screenX;
				if (screenX > 126) {
					screenX = 126;
					hoverState = 0;
					timer = 0;
				}
				break;
			}
		}
	}

	/**
	 * Attack cycle for actions 0, 1 and 7 to 10. The first loop runs phase 0 to 95, with random
	 * sprays from both shoulders, arcs at 50 to 58 and falling pairs every sixth tick. Once hit
	 * points reach a third, the second loop runs from 100 to 179.
	 */
	private void updateRiseFx() {
		if (action != 0 && action != 1 && action != 7 && action != 8 && action != 9 && action != 10) {
			return;
		}
		++phase;
		if (phase >= 10 && phase < 30 || phase >= 80 && phase < 90) {
			int idx = 0;
			if (phase % 3 == 0) {
				// The absolute remainder is 0 to 15, so the angle index is 16 to 31.
				int ang1 = Math.abs(MainCanvas.random.nextInt() % 16) + 16;
				Projectile.spawnEffect(51, screenX - 36, screenY + 12, Projectile.cosTable[ang1] * 4, Projectile.sinTable[ang1] * 4);
				int ang2 = Math.abs(MainCanvas.random.nextInt() % 16) + 16;
				Projectile.spawnEffect(51, screenX - 32, screenY + 6, Projectile.cosTable[ang2] * 4, Projectile.sinTable[ang2] * 4);
				int ang3 = Math.abs(MainCanvas.random.nextInt() % 16) + 16;
				Projectile.spawnEffect(51, screenX - 28, screenY + 0, Projectile.cosTable[ang3] * 4, Projectile.sinTable[ang3] * 4);
				int ang4 = Math.abs(MainCanvas.random.nextInt() % 16) + 16;
				Projectile.spawnEffect(51, screenX + 36, screenY + 12, Projectile.cosTable[ang4] * 4, Projectile.sinTable[ang4] * 4);
				int ang5 = Math.abs(MainCanvas.random.nextInt() % 16) + 16;
				Projectile.spawnEffect(51, screenX + 32, screenY + 6, Projectile.cosTable[ang5] * 4, Projectile.sinTable[ang5] * 4);
				int ang6 = Math.abs(MainCanvas.random.nextInt() % 16) + 16;
				Projectile.spawnEffect(51, screenX + 28, screenY + 0, Projectile.cosTable[ang6] * 4, Projectile.sinTable[ang6] * 4);
				return;
			}
		} else {
			if (phase >= 50 && phase < 59) {
				int step = phase - 50;
				Projectile.spawnEffect(55, screenX - 9, screenY - 4, Projectile.cosTable[step * 2 + 16] * 4, Projectile.sinTable[step * 2 + 16] * 4);
				Projectile.spawnEffect(55, screenX + 9, screenY - 4, -Projectile.cosTable[step * 2 + 16] * 4, Projectile.sinTable[step * 2 + 16] * 4);
				return;
			}
			if (phase >= 30 && phase < 49 || phase >= 70 && phase < 89) {
				if (phase % 6 == 0) {
					Projectile.spawnEffect(52, screenX - 22, screenY - 15, 0, 60);
					Projectile.spawnEffect(52, screenX + 22, screenY - 15, 0, 60);
					return;
				}
			} else {
				if (phase == 95) {
					phase = 0;
					return;
				}
				if (phase >= 110 && phase < 150) {
					if (phase >= 120 && phase < 140 && phase % 2 == 0) {
						for (int step = 2; step <= 12; step += 2) {
							Projectile.spawnEffect(49, screenX - 9, screenY - 4, Projectile.cosTable[step + 16] * 9, Projectile.sinTable[step + 16] * 9);
							Projectile.spawnEffect(49, screenX + 9, screenY - 4, -Projectile.cosTable[step + 16] * 9, Projectile.sinTable[step + 16] * 9);
						}
					}
				} else if (phase >= 160 && phase < 169) {
					int step = phase - 160;
					Projectile.spawnEffect(51, screenX - 9, screenY - 4, Projectile.cosTable[step * 2 + 16] * 4, Projectile.sinTable[step * 2 + 16] * 4);
					Projectile.spawnEffect(51, screenX + 9, screenY - 4, -Projectile.cosTable[step * 2 + 16] * 4, Projectile.sinTable[step * 2 + 16] * 4);
					if (phase % 3 == 0) {
						int ang1 = Math.abs(MainCanvas.random.nextInt() % 16) + 16;
						Projectile.spawnEffect(55, screenX - 36, screenY + 12, Projectile.cosTable[ang1] * 3, Projectile.sinTable[ang1] * 3);
						int ang2 = Math.abs(MainCanvas.random.nextInt() % 16) + 16;
						Projectile.spawnEffect(55, screenX - 32, screenY + 6, Projectile.cosTable[ang2] * 3, Projectile.sinTable[ang2] * 3);
						int ang3 = Math.abs(MainCanvas.random.nextInt() % 16) + 16;
						Projectile.spawnEffect(55, screenX - 28, screenY + 0, Projectile.cosTable[ang3] * 3, Projectile.sinTable[ang3] * 3);
						int ang4 = Math.abs(MainCanvas.random.nextInt() % 16) + 16;
						Projectile.spawnEffect(55, screenX + 36, screenY + 12, Projectile.cosTable[ang4] * 3, Projectile.sinTable[ang4] * 3);
						int ang5 = Math.abs(MainCanvas.random.nextInt() % 16) + 16;
						Projectile.spawnEffect(55, screenX + 32, screenY + 6, Projectile.cosTable[ang5] * 3, Projectile.sinTable[ang5] * 3);
						int ang6 = Math.abs(MainCanvas.random.nextInt() % 16) + 16;
						Projectile.spawnEffect(55, screenX + 28, screenY + 0, Projectile.cosTable[ang6] * 3, Projectile.sinTable[ang6] * 3);
					}
					if (phase % 3 == 0) {
						Projectile.spawnEffect(52, screenX - 22, screenY - 15, 0, 60);
						Projectile.spawnEffect(52, screenX + 22, screenY - 15, 0, 60);
						return;
					}
				} else {
					if (phase == 180) {
						phase = 100;
						return;
					}
					// Reached only by phases outside every earlier range, so the jump to 100 waits
					// for such a tick.
					if (phase < 100 && hp <= GameData.maxHp[type] / 3) {
						phase = 100;
					}
				}
			}
		}
	}

	/**
	 * Type 30: same entry, departure and sway as type 29. Action 0 fights and 3 reacts to hits. At
	 * 0 hit points it scores, runs the linked actor's update at once, sets finishing and moves to
	 * 6; on level 8 it also ends itself. Attacks run only on levels 7 and 8 and stop in action 6.
	 */
	private void updateFinal() {
		inBossFight = true;
		if (!departing && screenY < 40) {
			++screenY;
			hoverState = -1;
		} else if (departing) {
			screenY -= 4;
		} else {
			int curAction = action;
			updateRise();
			savedHp = hp;
			switch (action) {
				case 0: {
					if (hp <= 0) {
						MainCanvas.score += GameData.scoreValue[type];
						MainCanvas.actors[linkIndex].update();
						if (MainCanvas.level == 8) {
							Projectile.spawnEffectAt(46, screenX, screenY);
							done = true;
						}
						finishing = true;
						curAction = 6;
						break;
					}
					if (hurt) {
						curAction = 3;
						hurt = false;
						break;
					}
					break;
				}
				case 3: {
					if (animDone) {
						curAction = 0;
						break;
					}
					break;
				}
			}
			setAction(curAction);
			if (action != 6) {
				switch (MainCanvas.level) {
					case 7: {
						updateFinalFx();
						break;
					}
					case 8: {
						updateFinalFx();
						break;
					}
				}
			}
		}
		syncPosition(true);
	}

	/**
	 * Attack script keyed on phase. Each quarter of hit points lost moves phase to a new thousand:
	 * below three quarters to 1000, below half to 2000, below a quarter to 3000. Division comes
	 * first, so a maximum of 400 gives thresholds of 300, 200 and 100.
	 */
	private void updateFinalFx() {
		++phase;
		// Stage 0 opens with a random spray each tick, switches to a jittered spray until 129,
		// then loops from 150 to 449.
		if (phase < 100) {
			int step = Math.abs(MainCanvas.random.nextInt() % 16) + 16;
			Projectile.spawnEffect(51, screenX, screenY, Projectile.cosTable[step] * 8, Projectile.sinTable[step] * 8);
		} else if (phase >= 100 && phase < 130) {
			int step = Math.abs(MainCanvas.random.nextInt() % 16) + 16;
			// Jitter ranges from -8 to 8.
			int jitter = Math.abs(MainCanvas.random.nextInt() % 17) - 8;
			Projectile.spawnEffect(51, screenX + jitter, screenY, Projectile.cosTable[step] * 8, Projectile.sinTable[step] * 8);
		} else if (phase >= 150 && phase < 200) {
			int ang1 = Math.abs(MainCanvas.random.nextInt() % 16) + 16;
			Projectile.spawnEffect(55, screenX, screenY, Projectile.cosTable[ang1] * 4, Projectile.sinTable[ang1] * 4);
			int ang2 = Math.abs(MainCanvas.random.nextInt() % 16) + 16;
			Projectile.spawnEffect(55, screenX, screenY, Projectile.cosTable[ang2] * 4, Projectile.sinTable[ang2] * 4);
			int ang3 = Math.abs(MainCanvas.random.nextInt() % 16) + 16;
			Projectile.spawnEffect(55, screenX, screenY, Projectile.cosTable[ang3] * 4, Projectile.sinTable[ang3] * 4);
		} else if (phase >= 205 && phase < 215) {
			Projectile.spawnEffect(52, screenX, screenY, 0, 120);
		} else if (phase >= 220 && phase < 270) {
			if (phase % 6 == 0) {
				Projectile.spawnEffect(50, screenX, screenY, 48, 16);
			} else if (phase % 6 == 3) {
				Projectile.spawnEffect(50, screenX, screenY, -48, 16);
			}
		} else if (phase >= 300 && phase < 310) {
			Projectile.spawnEffect(52, screenX, screenY, 0, 120);
		} else if (phase >= 320 && phase < 370) {
			if (phase % 10 == 0) {
				for (int idx = 0; idx < 32; idx += 2) {
					Projectile.spawnEffect(55, screenX, screenY + 10, Projectile.cosTable[idx] * 6, Projectile.sinTable[idx] * 6);
				}
			} else if (phase % 10 == 5) {
				for (int idx = 1; idx < 32; idx += 2) {
					Projectile.spawnEffect(55, screenX, screenY + 10, Projectile.cosTable[idx] * 6, Projectile.sinTable[idx] * 6);
				}
			}
		} else if (phase >= 375 && phase < 385) {
			Projectile.spawnEffect(52, screenX, screenY, 0, 120);
		} else if (phase >= 390 && phase < 438) {
			// step cycles from 0 to 15, and the sign of x follows whether phase % 32 is 16 or
			// less.
			int step = (phase - 390) % 16;
			if (phase % 32 <= 16) {
				Projectile.spawnEffect(55, screenX, screenY, -Projectile.cosTable[step + 16] * 4, Projectile.sinTable[step + 16] * 4);
			} else {
				Projectile.spawnEffect(55, screenX, screenY, Projectile.cosTable[step + 16] * 4, Projectile.sinTable[step + 16] * 4);
			}
		} else if (phase >= 440 && phase < 450) {
			Projectile.spawnEffect(52, screenX, screenY, 0, 120);
		} else if (phase == 450) {
			phase = 150;
		} else if (phase >= 1020 && phase < 1120) {
			// Stage 1: 1020 jumps to 1130, rings fire every 10 ticks up to 1229, side and downward
			// shots run to 1339, and 1340 restarts at 1000.
			phase = 1130;
		} else if (phase >= 1130 && phase < 1230) {
			if (phase % 10 == 0) {
				for (int idx = 0; idx < 32; idx += 2) {
					Projectile.spawnEffect(55, screenX, screenY + 10, Projectile.cosTable[idx] * 4, Projectile.sinTable[idx] * 4);
				}
			}
		} else if (phase >= 1240 && phase < 1340) {
			if (phase % 20 <= 5) {
				if (screenX < 120) {
					Projectile.spawnEffect(52, screenX, screenY, 18, 54);
					Projectile.spawnEffect(52, screenX, screenY, 36, 48);
				} else {
					Projectile.spawnEffect(52, screenX, screenY, -36, 48);
					Projectile.spawnEffect(52, screenX, screenY, -18, 54);
				}
			}
			if (phase % 5 == 0) {
				Projectile.spawnEffect(52, screenX - 4, screenY, 0, 100);
				Projectile.spawnEffect(52, screenX + 4, screenY, 0, 100);
			}
		} else if (phase == 1340) {
			phase = 1000;
		} else if (phase >= 2020 && phase < 2120) {
			// Stage 2 jumps from 2020 to 2140 and loops aimed shots and half rings until 2240
			// resets it to 2000.
			phase = 2140;
		} else if (phase >= 2140 && phase < 2240) {
			if (phase % 20 == 0) {
				int[] target = Projectile.computeVelocity(screenX, screenY, MainCanvas.player.screenX, MainCanvas.player.screenY, 6);
				Projectile.spawnEffect(50, screenX, screenY, target[0], target[1]);
			}
			if (phase % 20 == 10) {
				for (int idx = 16; idx < 32; idx += 2) {
					Projectile.spawnEffect(49, screenX, screenY + 10, Projectile.cosTable[idx] * 4, Projectile.sinTable[idx] * 4);
				}
			}
		} else if (phase == 2240) {
			phase = 2000;
		} else {
			// Stage 3 runs from 3020 to 3639 and then restarts at 3020: random four-way bursts,
			// shots from random x across the 240 px top edge, a five-shot spread at 3430, then
			// four-way bursts rotating one way and then back.
			if (phase >= 3020) {
				if (phase >= 3020 && phase < 3220) {
					if (phase % 2 == 0) {
						int abs = Math.abs(MainCanvas.random.nextInt() % 8);
						Projectile.spawnEffect(49, screenX, screenY + 10, Projectile.cosTable[abs] * 6, Projectile.sinTable[abs] * 6);
						Projectile.spawnEffect(49, screenX, screenY + 10, Projectile.cosTable[abs + 8] * 6, Projectile.sinTable[abs + 8] * 6);
						Projectile.spawnEffect(49, screenX, screenY + 10, Projectile.cosTable[abs + 16] * 6, Projectile.sinTable[abs + 16] * 6);
						Projectile.spawnEffect(49, screenX, screenY + 10, Projectile.cosTable[abs + 24] * 6, Projectile.sinTable[abs + 24] * 6);
					}
				} else if (phase >= 3220 && phase < 3420) {
					Projectile.spawnEffect(52, Math.abs(MainCanvas.random.nextInt() % 240), 0, 0, 60);
				} else if (phase == 3430) {
					Projectile.spawnEffect(52, screenX, screenY, 0, 60);
					Projectile.spawnEffect(52, screenX - 12, screenY, 0, 60);
					Projectile.spawnEffect(52, screenX + 12, screenY, 0, 60);
					Projectile.spawnEffect(52, screenX - 12, screenY, -42, 42);
					Projectile.spawnEffect(52, screenX + 12, screenY, 42, 42);
				} else if (phase >= 3440 && phase < 3540) {
					if (phase % 2 == 0) {
						int step = (phase - 3440) / 2 % 8;
						Projectile.spawnEffect(49, screenX, screenY + 10, Projectile.cosTable[step] * 6, Projectile.sinTable[step] * 6);
						Projectile.spawnEffect(49, screenX, screenY + 10, Projectile.cosTable[step + 8] * 6, Projectile.sinTable[step + 8] * 6);
						Projectile.spawnEffect(49, screenX, screenY + 10, Projectile.cosTable[step + 16] * 6, Projectile.sinTable[step + 16] * 6);
						Projectile.spawnEffect(49, screenX, screenY + 10, Projectile.cosTable[step + 24] * 6, Projectile.sinTable[step + 24] * 6);
					}
				} else if (phase >= 3540 && phase < 3640) {
					if (phase % 2 == 0) {
						int step = (phase - 3540) / 2 % 8;
						Projectile.spawnEffect(49, screenX, screenY + 10, -Projectile.cosTable[step] * 6, -Projectile.sinTable[step] * 6);
						Projectile.spawnEffect(49, screenX, screenY + 10, -Projectile.cosTable[step + 8] * 6, -Projectile.sinTable[step + 8] * 6);
						Projectile.spawnEffect(49, screenX, screenY + 10, -Projectile.cosTable[step + 16] * 6, -Projectile.sinTable[step + 16] * 6);
						Projectile.spawnEffect(49, screenX, screenY + 10, -Projectile.cosTable[step + 24] * 6, -Projectile.sinTable[step + 24] * 6);
					}
				} else if (phase == 3640) {
					phase = 3020;
				}
			}
		}
		// These checks run last and only raise phase, so an earlier stage is not entered again.
		if (hp < GameData.maxHp[type] / 4 * 3 && phase < 1000) {
			phase = 1000;
		}
		if (hp < GameData.maxHp[type] / 4 * 2 && phase < 2000) {
			phase = 2000;
		}
		if (hp < GameData.maxHp[type] / 4 * 1 && phase < 3000) {
			phase = 3000;
		}
	}

	/**
	 * Type 31: works like type 8, but when its death action 2 ends it deals 100 damage to the
	 * linked actor of each actor listed in data bytes 0 to 3. Those bytes index actors directly,
	 * so they must be -1 or 0 to 127.
	 */
	private void updateChildSpawn() {
		int curAction = action;
		if (hp <= 0) {
			if (action != 2 && action != 3) {
				curAction = 2;
			} else if (animDone) {
				if (action != 3) {
					curAction = 3;
					for (int idx = 0; idx < 4; ++idx) {
						if (data[idx] != -1) {
							MainCanvas.actors[MainCanvas.actors[data[idx]].linkIndex].takeDamage(100);
						}
					}
				}
			}
		} else if (hurt) {
			hurt = false;
			curAction = 1;
		} else {
			curAction = 0;
		}
		setAction(curAction);
	}

	/**
	 * Type 32. With mirrorY, it closes a third of the distance to a point 25 px below the player
	 * on each tick, is capped at y 192, and fires pattern 52 every 10 ticks. Otherwise it enters
	 * at 2 px per tick to y 50 while firing pattern 31 at (120, 160), then sways and fights.
	 */
	private void updateBossFly() {
		inBossFight = true;
		if (mirrorY) {
			// Example: player x 120 and sprite x 60 give a step of 20.
			int dx = (MainCanvas.player.screenX - screenX) / 3;
			int dy = (MainCanvas.player.screenY + 25 - screenY) / 3;
			screenX += dx;
			screenY += dy;
			if (screenY > 192) {
				screenY = 192;
			}
			if (++phase >= 10) {
				Projectile.spawnPattern(52, screenX, screenY - 10);
				phase = 0;
			}
			syncPosition(true);
			return;
		}
		if (screenY < 50) {
			screenY += 2;
			hoverState = -1;
			Projectile.spawnPattern(31, 120, 160);
		} else {
			int curAction = action;
			// A hit shows 1 for one tick and then returns to 0; turnable false keeps the frame
			// index across both switches.
			boolean turnable = true;
			// The death actions 2 and 4, and action 3, do not sway.
			if (curAction != 2 && curAction != 3 && curAction != 4) {
				updateRise();
			}
			switch (action) {
				case 0: {
					savedHp = hp;
					if (hp <= 0) {
						curAction = 2;
						finishing = true;
						break;
					}
					if (hurt) {
						hurt = false;
						turnable = false;
						curAction = 1;
						break;
					}
					break;
				}
				case 1: {
					if (hp <= 0) {
						curAction = 2;
						finishing = true;
						break;
					}
					curAction = 0;
					turnable = false;
					break;
				}
				case 2: {
					if (animDone) {
						curAction = 4;
						break;
					}
					break;
				}
				case 3: {
					if (animDone) {
						curAction = 0;
						break;
					}
					// Action 3 keeps firing pattern 31 until its animation ends.
					Projectile.spawnPattern(31, 120, 160);
					break;
				}
				case 4: {
					if (animDone) {
						done = true;
						break;
					}
					break;
				}
			}
			setActionReset(curAction, turnable);
			drawFlyFx();
		}
		syncPosition(true);
	}

	/**
	 * Attack cycle. The first loop runs from 0 to 120, with sprays (x speed -20 to 60) on even
	 * ticks 10 to 48, two fans of five at 72 and 76, and ten jittered aimed shots every fifth tick
	 * from 100 to 115. At half hit points phase moves to 160, where a four-way spiral fires every
	 * tick and 320 returns it to 160.
	 */
	private void drawFlyFx() {
		++phase;
		if (phase >= 10 && phase < 50) {
			if (phase % 2 == 0) {
				int jitter = Math.abs(MainCanvas.random.nextInt() % 81) - 20;
				Projectile.spawnEffect(55, screenX, screenY + 10, jitter, 40);
			}
		} else if (phase >= 70 && phase < 80) {
			if (phase % 4 == 0) {
				Projectile.spawnEffect(52, screenX - 24, screenY - 8, -36, 48);
				Projectile.spawnEffect(52, screenX - 24, screenY - 8, -18, 54);
				Projectile.spawnEffect(52, screenX - 24, screenY - 8, 0, 60);
				Projectile.spawnEffect(52, screenX - 24, screenY - 8, 18, 54);
				Projectile.spawnEffect(52, screenX - 24, screenY - 8, 36, 48);
				Projectile.spawnEffect(52, screenX + 24, screenY - 8, -36, 48);
				Projectile.spawnEffect(52, screenX + 24, screenY - 8, -18, 54);
				Projectile.spawnEffect(52, screenX + 24, screenY - 8, 0, 60);
				Projectile.spawnEffect(52, screenX + 24, screenY - 8, 18, 54);
				Projectile.spawnEffect(52, screenX + 24, screenY - 8, 36, 48);
			}
		} else if (phase >= 100 && phase < 120) {
			if (phase % 5 == 0) {
				for (int idx = 0; idx < 10; ++idx) {
					int jx = Math.abs(MainCanvas.random.nextInt() % 9) - 4;
					int jy = Math.abs(MainCanvas.random.nextInt() % 9) - 4;
					int[] target = Projectile.computeVelocity(screenX, screenY + 10, MainCanvas.player.screenX, MainCanvas.player.screenY, 4);
					// Each aimed shot's velocity is offset by -16 to 16 on each axis.
					Projectile.spawnEffect(53, screenX, screenY + 10, target[0] + jx * 4, target[1] + jy * 4);
				}
			}
		} else if (phase == 120) {
			phase = 0;
		} else if (phase >= 140 && phase < 150) {
			if (phase % 4 == 0) {
				Projectile.spawnEffect(52, screenX - 14, screenY + 28, -36, 48);
				Projectile.spawnEffect(52, screenX - 14, screenY + 28, -18, 54);
				Projectile.spawnEffect(52, screenX - 14, screenY + 28, 0, 60);
				Projectile.spawnEffect(52, screenX - 14, screenY + 28, 18, 54);
				Projectile.spawnEffect(52, screenX - 14, screenY + 28, 36, 48);
				Projectile.spawnEffect(52, screenX + 14, screenY + 28, -36, 48);
				Projectile.spawnEffect(52, screenX + 14, screenY + 28, -18, 54);
				Projectile.spawnEffect(52, screenX + 14, screenY + 28, 0, 60);
				Projectile.spawnEffect(52, screenX + 14, screenY + 28, 18, 54);
				Projectile.spawnEffect(52, screenX + 14, screenY + 28, 36, 48);
			}
		} else if (phase >= 160 && phase < 320) {
			int step = (phase - 160) % 32;
			Projectile.spawnEffect(49, screenX, screenY, Projectile.cosTable[step] * 4, Projectile.sinTable[step] * 4);
			Projectile.spawnEffect(49, screenX, screenY, -Projectile.cosTable[step] * 4, Projectile.sinTable[step] * 4);
			Projectile.spawnEffect(49, screenX, screenY, Projectile.cosTable[step] * 4, -Projectile.sinTable[step] * 4);
			Projectile.spawnEffect(49, screenX, screenY, -Projectile.cosTable[step] * 4, -Projectile.sinTable[step] * 4);
		} else if (phase == 320) {
			phase = 160;
		}
		if (phase < 130 && hp <= GameData.maxHp[type] >> 1) {
			phase = 160;
		}
	}

	/**
	 * Selects the path blob named by data byte 3 and sizes the per-record flags, one per four
	 * bytes; it must run before runPath.
	 */
	final void loadPath() {
		short blobIndex = data[3];
		pathData = MainCanvas.sceneBlobs[blobIndex];
		completed = new boolean[pathData.length / 4];
		engaged = new boolean[pathData.length / 4];
	}

	/**
	 * Advances a path of scripted actors by one tick. A record starts when stepIndex equals its
	 * start step and the record before it has started or finished. Starting gives the actor its
	 * script and resets stepIndex, so start steps count from the previous start. Example: start
	 * steps 0 and 5 start the second record five calls after the first.
	 */
	final void runPath() {
		linkDone = true;
		for (int idx = 0; idx < pathData.length; idx += 4) {
			int stepIdx = idx / 4;
			Sprite2 li = MainCanvas.actors[MainCanvas.actorSlots[pathData[idx + 2]]];
			if (pathData[idx + 1] == stepIndex && !engaged[stepIdx] && !completed[stepIdx] && (stepIdx == 0 || engaged[stepIdx - 1] || completed[stepIdx - 1])) {
				li.setScriptId(pathData[idx + 3], (byte) 0);
				engaged[stepIdx] = true;
				stepIndex = 0;
			}
			if (engaged[stepIdx]) {
				li.setAction(li.stepScript(false));
				if (li.scriptEnded) {
					// Flag bit 1 ends the actor when its script ends.
					if ((pathData[idx] & 1) != 0) {
						li.done = true;
					}
					completed[stepIdx] = true;
					engaged[stepIdx] = false;
				}
			}
			if (!completed[stepIdx]) {
				linkDone = false;
			}
		}
		++stepIndex;
	}

	/**
	 * Restarts the movement script from its beginning with the new id, and writes value into the
	 * data byte after the type's script offset.
	 */
	private void setScriptId(byte id, byte value) {
		scriptId = scriptPos = scriptStep = 0;
		scriptId = id;
		data[GameData.scriptOffset[type] + 1] = value;
	}

	/**
	 * Hit points stop at 0, and hurt is set only when the sprite survives, so the killing hit
	 * leaves hurt clear. Example: 3 hit points and 5 damage give 0.
	 */
	final void takeDamage(int amount) {
		hp -= amount;
		if (hp <= 0) {
			hp = 0;
			return;
		}
		hurt = true;
	}

	/**
	 * The shift clears the sign bit, so the remainder is 0 to 100, and the roll succeeds when it
	 * is below chance: 15 succeeds for 15 of 101 values, and 0 never does. On success,
	 * Bullet.spawn places the effect at the screen position.
	 */
	private boolean rollEffect(int effect, int chance) {
		Random random;
		int roll;
		if ((roll = (random = MainCanvas.random).nextInt() >>> 1) % 101 < chance) {
			Bullet.spawn(effect, screenX, screenY);
			return true;
		}
		return false;
	}

	/**
	 * Moves the sprite one tick along its movement script. It returns the action of the current
	 * step, or the current action when no step ran. A script is a list of step indices into
	 * MainCanvas.flyFrames; each step is an action byte followed by triples of x move, y move and
	 * duration in ticks. Scrolling sprites also drift with the camera speed, and the world
	 * position is resynced on every call.
	 */
	private int stepScript(boolean loop) {
		int curAction = action;
		int dx = 0;
		int dy = 0;
		scriptEnded = false;
		if (scrolls) {
			screenX += scrollDx;
			screenY += scrollDy;
		}
		// delay counts down first, so the script starts after delay calls.
		if (scriptId >= 0 && delay-- <= 0) {
			byte[] script = MainCanvas.getFlyFrame(scriptId);
			if (scriptPos < script.length) {
				byte[] step;
				curAction = (step = MainCanvas.flyFrames[script[scriptPos] & 0xff])[0];
				int stepCount = (step.length - 1) / 3;
				int sum = 0;
				++scriptStep;
				int part;
				// Finds the triple whose running total of durations covers scriptStep. Example:
				// triples (2, 0, 4) and (0, -1, 2) move 2 px right on ticks 1 to 4 and 1 px up on
				// ticks 5 and 6; tick 6 ends the step and moves on to the next.
				for (part = 1; part <= stepCount; ++part) {
					// Durations are read unsigned, while moves are signed.
					sum += (step[3 * part] & 0xff);
					if (scriptStep <= sum) {
						break;
					}
				}
				if (part == stepCount && scriptStep == sum) {
					scriptStep = 0;
					++scriptPos;
				}
				int mx = step[3 * part - 2];
				int my = step[3 * part - 1];
				if (mirrorX) {
					mx = -mx;
				}
				if (mirrorY) {
					my = -my;
				}
				screenX += mx;
				screenY += my;
			} else if (loop) {
				// A looping script restarts and makes no move on that call.
				scriptPos = 0;
			} else {
				scriptEnded = true;
			}
		}
		syncPosition(true);
		return curAction;
	}

	/**
	 * True when the point lies inside the current hit box, edges included; false when the type has
	 * no graphics.
	 */
	final boolean hitTest(int px, int py) {
		if (isSpriteType(type)) {
			if (MainCanvas.sprites[type] == null) {
				return false;
			}
		} else if (MainCanvas.animations[type] == null) {
			return false;
		}
		updateHitBox();
		if (px < screenX + hitBox[0]) {
			return false;
		}
		if (px > screenX + hitBox[2]) {
			return false;
		}
		if (py < screenY + hitBox[1]) {
			return false;
		}
		if (py > screenY + hitBox[3]) {
			return false;
		}
		return true;
	}

	/**
	 * Tests box, given as offsets from (px, py), against the current hit box, with edges included.
	 * A hit box whose left equals right and whose top equals bottom counts as empty.
	 */
	final boolean overlapsRect(int px, int py, int[] box) {
		if (isSpriteType(type)) {
			if (MainCanvas.sprites[type] == null) {
				return false;
			}
		} else if (MainCanvas.animations[type] == null) {
			return false;
		}
		updateHitBox();
		if (hitBox[0] == hitBox[2] && hitBox[1] == hitBox[3]) {
			return false;
		}
		if (px + box[0] > screenX + hitBox[2]) {
			return false;
		}
		if (px + box[2] < screenX + hitBox[0]) {
			return false;
		}
		if (py + box[1] > screenY + hitBox[3]) {
			return false;
		}
		if (py + box[3] < screenY + hitBox[1]) {
			return false;
		}
		return true;
	}

	/**
	 * Overlap of two actors' world bounds, given as actor indices, with touching edges counting as
	 * overlap.
	 */
	private boolean collidesWith(int first, int second) {
		if (MainCanvas.actors[first].worldX + MainCanvas.actors[first].bounds[0] > MainCanvas.actors[second].worldX + MainCanvas.actors[second].bounds[2]) {
			return false;
		}
		if (MainCanvas.actors[first].worldX + MainCanvas.actors[first].bounds[2] < MainCanvas.actors[second].worldX + MainCanvas.actors[second].bounds[0]) {
			return false;
		}
		if (MainCanvas.actors[first].worldY + MainCanvas.actors[first].bounds[1] > MainCanvas.actors[second].worldY + MainCanvas.actors[second].bounds[3]) {
			return false;
		}
		if (MainCanvas.actors[first].worldY + MainCanvas.actors[first].bounds[3] < MainCanvas.actors[second].worldY + MainCanvas.actors[second].bounds[1]) {
			return false;
		}
		return true;
	}

	/**
	 * Copies the sprite frame's box, taken with the current draw flags, into ints.
	 */
	private int[] getHitBox() {
		int[] box = new int[4];
		short[] shorts = new short[4];
		MainCanvas.sprites[type].fillBox(shorts, action, frame, -1, drawFlags, 0, 0);
		for (int idx = 0; idx < 4; ++idx) {
			box[idx] = shorts[idx];
		}
		return box;
	}

	/**
	 * When isSpriteType is false, the animation table must hold the type's graphics.
	 */
	private void updateHitBox() {
		if (isSpriteType(type)) {
			hitBox = getHitBox();
			return;
		}
		int slot = MainCanvas.animations[type].getSlot(action, frame);
		hitBox = MainCanvas.animations[type].getFrameBounds(slot);
	}

	/**
	 * Turns held-key masks into direction bits 1 and 2 (vertical), 4 and 8 (horizontal) and 32
	 * (charge). Within each pair the first match wins, so opposite directions cannot both be set.
	 */
	private static int readKeys() {
		int keys = 0;
		if (MainCanvas.isKeyHeld(449)) {
			keys = 1;
		} else if (MainCanvas.isKeyHeld(28674)) {
			keys = 2;
		}
		if (MainCanvas.isKeyHeld(4676)) {
			keys |= 4;
		} else if (MainCanvas.isKeyHeld(18696)) {
			keys |= 8;
		}
		if (MainCanvas.isKeyHeld(1024)) {
			keys |= 32;
		}
		return keys;
	}

	static {
		canAttack = true;
		skillActive = false;
	}

	/**
	 * Clears per-level shared state. upgradeLevel, charge, hero, hasSpecial, cameraTarget, the
	 * scroll speeds, canAttack and skillActive keep their values.
	 */
	static final void resetStatics() {
		onRail = false;
		frozen = false;
		finishing = false;
		retired = false;
		alarmed = false;
		exiting = false;
		hitCount = 0;
		departing = false;
		invulnerable = false;
		firing = false;
		// Clearing both returns the charge shot to idle with no stored power.
		power = 0;
		chargeState = 0;
	}
}
