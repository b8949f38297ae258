/*
 * Runs two fixed pools of reusable shot objects: 30 projectiles, mostly fired upward by
 * spawnPattern patterns 0 to 52, and 100 effects, which patterns 100 to 105 aim at or spread
 * toward MainCanvas.player. Each spawn call takes the first inactive slot, and positions and
 * velocities are kept in eighths of a pixel. The update methods run per-kind motion and lifetime
 * rules, the draw methods render each kind and advance animation frames, and checkHits and
 * checkEffectHits test overlap with a Sprite2 and apply damage. initPools must run first, because
 * every method indexes the static arrays it fills. Shared static state (tick, target, seeker)
 * links these calls.
 */
import javax.microedition.lcdui.Graphics;

final class Projectile {
    /**
     * Marks a slot in use; spawnProjectile and spawnEffect reuse only slots where this is false,
     * and all removal works by clearing it.
     */
    private boolean active;
    // positions are kept in 1/8 pixel units
    private int posX, posY;
    /**
     * Added to posX/posY once per update, so also in eighths of a pixel; velY -165 moves about
     * 20.6 px up per update.
     */
    private int velX, velY;
    /**
     * Set only by spawnEffect, to the same value as kind; drawEffects and updateEffects switch on
     * this field, while checkEffectHits switches on kind.
     */
    private int effectType;
    /**
     * Count of updates since spawn, reset to 0 by both spawn methods; timed kinds such as 27, 31,
     * 32 and 34 read it.
     */
    private int age;
    /**
     * Selects draw, motion and hit behaviour; checkHits can change it through setKind, so one slot
     * can pass through several kinds.
     */
    private int kind;
    /**
     * Index passed to bulletAnimation.getSlot; the draw methods advance it and then loop or end it
     * at the sequence's last slot.
     */
    private int frame;
    /**
     * Incremented once per drawProjectiles pass with doUpdate set; tick & 1 alternates two
     * animation slots for kinds 35 to 42.
     */
    private static int tick = 0;
    /**
     * Single shared point written by pattern 30 through setTarget and read by kind 27 shots when
     * their age reaches 10.
     */
    private static int[] target = new int[2];

    /**
     * Loaded from the "/bullet" resource in initPools; supplies frame slots, last-slot tests and
     * hit bounds for every kind.
     */
    private static Animation bulletAnimation;
    private static Projectile[] projectiles;
    private static Projectile[] effects;

    /**
     * Last kind-32 projectile spawned; while set, updateEffects removes effects near it, and it is
     * cleared when that shot expires or in clearAll.
     */
    static Projectile seeker;

    /**
     * Paired with sinTable by index. Spawn patterns read only indices 16 to 32, and entries 32 to
     * 39 repeat entries 0 to 7.
     */
    static final int[] cosTable = new int[] {
        10, 10, 9, 8, 7, 6, 3, 2, 0, -2, -3, -6, -7, -8, -9, -10,
        -10, -10, -9, -8, -7, -6, -3, -2, 0, 2, 3, 6, 7, 8, 9, 10,
        10, 10, 9, 8, 7, 6, 3, 2
    };

    static final int[] sinTable = new int[] {
        0, -2, -3, -6, -7, -8, -9, -10, -10, -10, -9, -8, -7, -6, -3, -2,
        0, 2, 3, 6, 7, 8, 9, 10, 10, 10, 9, 8, 7, 6, 3, 2,
        0, -2, -3, -6, -7, -8, -9, -10
    };

    /**
     * Instances are created only by initPools, so the pools hold every Projectile that exists.
     */
    private Projectile() {
    }

    /**
     * Builds fresh arrays with every slot inactive and loads bulletAnimation; any other static
     * method called before this one fails on a null array.
     */
    static final void initPools() {
        projectiles = new Projectile[30];
        for (int i = 0; i < 30; i++) {
            projectiles[i] = new Projectile();
        }
        effects = new Projectile[100];
        for (int i = 0; i < 100; i++) {
            effects[i] = new Projectile();
        }
        bulletAnimation = new Animation("/bullet");
    }

    /**
     * Projectiles are drawn before effects, so effects appear on top; animate is passed on as
     * doUpdate and controls frame and tick advance.
     */
    static final void render(Graphics g, boolean animate) {
        drawProjectiles(g, animate);
        drawEffects(g, animate);
    }

    /**
     * Resetting frame makes the new kind's animation start at its first slot; checkHits uses this
     * to turn a landed shot into kind 29.
     */
    private void setKind(int k) {
        this.kind = k;
        this.frame = 0;
    }

    /**
     * x and y are in pixels and velocities in eighths of a pixel per update, with negative vy
     * moving up. Pattern numbers with no case spawn nothing, and when a pool is full the remaining
     * shots of a pattern are dropped.
     */
    static final void spawnPattern(int pattern, int x, int y) {
        switch (pattern) {
            case 0:
                // Three-way fan: one straight shot at -165 and two angled at ±30 with -150.
                spawnProjectile(0, x, y - 5, 0, -165);
                spawnProjectile(0, x, y - 5, -30, -150);
                spawnProjectile(0, x, y - 5, 30, -150);
                break;
            case 1:
                spawnProjectile(1, x, y - 5, 0, -165);
                spawnProjectile(1, x, y - 5, -30, -150);
                spawnProjectile(1, x, y - 5, 30, -150);
                break;
            case 2:
                spawnProjectile(0, x, y - 5, 0, -165);
                spawnProjectile(0, x, y - 5, -20, -160);
                spawnProjectile(0, x, y - 5, 20, -160);
                spawnProjectile(0, x, y - 5, -40, -150);
                spawnProjectile(0, x, y - 5, 40, -150);
                break;
            case 3:
                spawnProjectile(1, x, y - 5, 0, -165);
                spawnProjectile(1, x, y - 5, -20, -160);
                spawnProjectile(1, x, y - 5, 20, -160);
                spawnProjectile(0, x, y - 5, -40, -150);
                spawnProjectile(0, x, y - 5, 40, -150);
                break;
            case 4:
                spawnProjectile(1, x - 6, y - 15, 0, -150);
                spawnProjectile(1, x + 6, y - 15, 0, -150);
                break;
            case 5:
                spawnProjectile(4, x - 6, y - 15, -15, -150);
                spawnProjectile(4, x - 6, y - 15, 15, -155);
                spawnProjectile(4, x + 6, y - 15, -15, -155);
                spawnProjectile(4, x + 6, y - 15, 15, -150);
                break;
            case 6:
                spawnProjectile(5, x - 6, y - 15, -17, -150);
                spawnProjectile(5, x - 6, y - 15, 17, -155);
                spawnProjectile(5, x + 6, y - 15, -17, -155);
                spawnProjectile(5, x + 6, y - 15, 17, -150);
                break;
            case 7:
                spawnProjectile(5, x - 6, y - 15, -20, -165);
                spawnProjectile(5, x - 6, y - 15, 20, -175);
                spawnProjectile(5, x + 6, y - 15, -20, -175);
                spawnProjectile(5, x + 6, y - 15, 20, -165);
                break;
            case 8:
                spawnProjectile(8, x - 24, y, 0, -130);
                spawnProjectile(8, x + 24, y, 0, -130);
                break;
            case 9:
                spawnProjectile(8, x - 24, y, 0, -140);
                spawnProjectile(8, x + 24, y, 0, -140);
                spawnProjectile(8, x - 24, y, -20, -130);
                spawnProjectile(8, x + 24, y, 20, -130);
                break;
            case 10:
            case 11:
            case 12:
            case 13:
                // Pattern 12 gives kinds 11 and 41; the y offsets hardly matter because
                // updateProjectiles repositions both kinds on their first update.
                spawnProjectile(9 + (pattern - 10), x, y - 8 - 20 - 24, 0, 0);
                spawnProjectile(39 + (pattern - 10), x, y - 20, 0, 0);
                break;
            case 14:
            case 15:
            case 16:
            case 17:
                // Patterns 14 to 17 map to kinds 13 to 16.
                spawnProjectile(13 + (pattern - 14), x, y - 5, 0, -180);
                break;
            case 18:
            case 19:
                // Patterns 18 and 19 both spawn the same pair of kind-17 shots, 75 px above and 24
                // px to either side.
                spawnProjectile(17, x - 24, y - 75, 0, 0);
                spawnProjectile(17, x + 24, y - 75, 0, 0);
                break;
            case 20:
            case 21:
            case 22:
            case 23:
                // Patterns 20 to 23 map to kinds 18 to 21.
                spawnProjectile(18 + (pattern - 20), x, y - 15, 0, -160);
                break;
            case 24:
            case 25:
            case 26:
            case 27:
                // Patterns 24 to 27 map to kinds 22 to 25, which updateProjectiles pins to the
                // player or the panel.
                spawnProjectile(22 + (pattern - 24), x, y - 20, 0, 0);
                break;
            case 28:
            case 29:
                // A velX of ±1 only sets the sign; updateProjectiles adds 5 to its magnitude each
                // update, so -1 becomes -6, then -11, drifting outward.
                spawnProjectile(26, x - 24, y - 5, -1, -120);
                spawnProjectile(26, x + 24, y - 5, 1, -120);
                break;
            case 30:
                // i runs 1, 3, 5 and 7, giving indices 18, 22, 26 and 30; for index 18, cos -9 and
                // sin 3 give vx 36 and vy -12, so four shots fan upward.
                for (int i = 1; i < 8; i += 2) {
                    int idx = 16 + (i << 1);
                    spawnProjectile(27, x, y, -cosTable[idx] << 2, -sinTable[idx] << 2);
                }
                // Kind-27 shots from this pattern aim 80 px above this recorded point once they
                // reach age 10.
                setTarget(x, y);
                break;
            case 31:
                // Ignores x and y and uses the fixed point (120,160), the middle of the 240 by 320
                // clip used by the draw methods.
                spawnProjectile(31, 120, 160, 0, 0);
                break;
            case 32:
                spawnProjectile(32, x, y, 0, 0);
                break;
            case 33:
                spawnProjectile(30, x, y, 0, 0);
                break;
            case 34:
                spawnProjectile(43, x, y, 0, 0);
                break;
            case 35:
                spawnProjectile(44, x, y, 0, 0);
                break;
            case 51:
                spawnProjectile(34, x, y - 10, 0, -20);
                spawnProjectile(34, x - 10, y, -5, -20);
                spawnProjectile(34, x + 10, y, 5, -20);
                break;
            case 52:
                spawnProjectile(28, x, y, 0, -180);
                break;
            case 100:
                // Speed 6 gives a major velocity component of 9*6 = 54 eighths per update toward
                // the player's position at spawn time.
                int[] v1 = computeVelocity(x, y, MainCanvas.player.screenX, MainCanvas.player.screenY, 6);
                spawnEffect(MainCanvas.enemyShotType, x, y, v1[0], v1[1]);
                break;
            case 101:
                // Fixed three-way downward fan that ignores the player's position.
                spawnEffect(MainCanvas.enemyShotType, x, y, 0, 65);
                spawnEffect(MainCanvas.enemyShotType, x, y, -30, 60);
                spawnEffect(MainCanvas.enemyShotType, x, y, 30, 60);
                break;
            case 102:
                // Aims at points 50 px to either side of and 20 px above the player, so the two
                // shots straddle the player.
                int[] v2 = computeVelocity(x, y, MainCanvas.player.screenX - 50, MainCanvas.player.screenY - 20, 8);
                int[] v3 = computeVelocity(x, y, MainCanvas.player.screenX + 50, MainCanvas.player.screenY - 20, 8);
                spawnEffect(MainCanvas.enemyShotType, x, y, v2[0], v2[1]);
                spawnEffect(MainCanvas.enemyShotType, x, y, v3[0], v3[1]);
                break;
            case 103:
                int[] v5 = computeVelocity(x, y, MainCanvas.player.screenX - 50, MainCanvas.player.screenY - 20, 8);
                int[] v6 = computeVelocity(x, y, MainCanvas.player.screenX + 50, MainCanvas.player.screenY - 20, 8);
                // Reuses the two vectors computed from (x,y) for origins 20 px left and right, so
                // four shots fly in two parallel pairs.
                spawnEffect(MainCanvas.enemyShotType, x - 20, y, v5[0], v5[1]);
                spawnEffect(MainCanvas.enemyShotType, x - 20, y, v6[0], v6[1]);
                spawnEffect(MainCanvas.enemyShotType, x + 20, y, v5[0], v5[1]);
                spawnEffect(MainCanvas.enemyShotType, x + 20, y, v6[0], v6[1]);
                break;
            case 104:
                // i runs 0 to 8, giving indices 16 to 32. Index 16 (cos -10, sin 0) gives vx 40,
                // vy 0; index 24 gives vx 0, vy 40; index 32 gives vx -40. That makes a five-shot
                // fan from right through down to left.
                for (int i = 0; i < 9; i += 2) {
                    int idx = 16 + (i << 1);
                    spawnEffect(MainCanvas.enemyShotType, x, y, -cosTable[idx] << 2, sinTable[idx] << 2);
                }
                break;
            case 105:
                // Same indices as pattern 30 with vy not negated and a shift of 3; index 18 gives
                // vx 72, vy 24, so the fan points downward and twice as fast.
                for (int i = 1; i < 8; i += 2) {
                    int idx = 16 + (i << 1);
                    spawnEffect(MainCanvas.enemyShotType, x, y, -cosTable[idx] << 3, sinTable[idx] << 3);
                }
                break;
        }
    }

    /**
     * Scans in index order and fills the first free slot; if all 30 are active the shot is
     * silently dropped. Pixel coordinates become eighths through << 3.
     */
    private static void spawnProjectile(int kind, int x, int y, int vx, int vy) {
        for (int i = 0; i < 30; i++) {
            Projectile p = projectiles[i];
            if (!p.active) {
                p.active = true;
                p.kind = kind;
                // This is the only place seeker is assigned, so only the most recent kind-32 shot
                // is tracked.
                if (kind == 32) seeker = p;
                p.frame = 0;
                p.age = 0;
                p.posX = x << 3;
                p.posY = y << 3;
                p.velX = vx;
                p.velY = vy;
                return;
            }
        }
    }

    /**
     * For kinds that end with their animation, the slot is freed here rather than in
     * updateProjectiles, so their lifetime depends on draw calls. When doUpdate is false, frames
     * and tick stay still but drawing and last-slot removal still happen. The clip is reset to 240
     * by 320 at the end.
     */
    public static final void drawProjectiles(Graphics g, boolean doUpdate) {
        for (int i = 0; i < 30; i++) {
            Projectile p = projectiles[i];
            if (p.active) {
                // Converts from eighths of a pixel to whole pixels; the arithmetic shift also
                // rounds negative positions down.
                int sx = p.posX >> 3;
                int sy = p.posY >> 3;

                switch (p.kind) {
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        if (p.kind < 26) {
                            // Kinds 9 to 12 are skipped when MainCanvas.bulletSprite is not
                            // loaded, but they stay active.
                            if (MainCanvas.bulletSprite != null) {
                                MainCanvas.bulletSprite.draw(g, p.kind, sx, sy, 0, 0, 0);
                            }
                        } else {
                            int f = bulletAnimation.getSlot(p.kind, tick & 1);
                            bulletAnimation.draw(g, sx, sy, false, false, f);
                        }
                        break;

                    case 17:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 29:
                    case 33:
                    case 43:
                        // Kinds 22 to 25 draw bulletSprite slots 0 to 3, 20 px above their
                        // position; kind 17 draws from bulletAnimation.
                        if (p.kind == 22) {
                            MainCanvas.bulletSprite.draw(g, 0, sx, sy - 20, 0, 0, 0, true);
                        }
                        if (p.kind == 23) {
                            MainCanvas.bulletSprite.draw(g, 1, sx, sy - 20, 0, 0, 0, true);
                        }
                        if (p.kind == 24) {
                            MainCanvas.bulletSprite.draw(g, 2, sx, sy - 20, 0, 0, 0, true);
                        }
                        if (p.kind == 25) {
                            MainCanvas.bulletSprite.draw(g, 3, sx, sy - 20, 0, 0, 0, true);
                        }
                        if (p.kind == 17) {
                            int f = bulletAnimation.getSlot(p.kind, p.frame);
                            bulletAnimation.draw(g, sx, sy, false, false, f);
                        }
                        // Every kind in this group, including 29, 33 and 43, which draw nothing
                        // here, is freed once its bulletAnimation sequence reaches its last slot.
                        // This ends the kind-29 impact that checkHits creates.
                        if (bulletAnimation.isLastSlot(p.kind, p.frame)) {
                            p.active = false;
                        } else if (doUpdate) {
                            p.frame++;
                        }
                        break;

                    case 31:
                        // Kind 31 draws nothing; updateProjectiles frees it at age 2.
                        break;

                    case 35:
                    case 36:
                    case 37:
                    case 38:
                        // Kinds 35 to 38, created by checkHits from kinds 9 to 12, are drawn once
                        // and freed in the same pass.
                        int f2 = bulletAnimation.getSlot(p.kind, tick & 1);
                        bulletAnimation.draw(g, sx, sy, false, false, f2);
                        p.active = false;
                        break;

                    case 39:
                    case 40:
                    case 41:
                    case 42:
                        // Kinds 39 to 42 also last a single draw pass, alternating between two
                        // slots through tick.
                        f2 = bulletAnimation.getSlot(p.kind, tick & 1);
                        bulletAnimation.draw(g, sx, sy, false, false, f2);
                        p.active = false;
                        break;

                    default:
                        // Kinds below 22 use their own number as the bulletSprite slot; kind 27
                        // uses slot 5, and kind 32 uses slot 7 drawn 18 px lower.
                        if (p.kind < 22) {
                            MainCanvas.bulletSprite.draw(g, p.kind, sx, sy, 0, 0, 0);
                        }
                        if (p.kind == 27) {
                            MainCanvas.bulletSprite.draw(g, 5, sx, sy, 0, 0, 0, true);
                        }
                        if (p.kind == 29) {
                            MainCanvas.bulletSprite.draw(g, 6, sx, sy, 0, 0, 0, true);
                        }
                        if (p.kind == 32) {
                            MainCanvas.bulletSprite.draw(g, 7, sx, sy + 18, 0, 0, 0, true);
                        }
                        if (p.kind == 33) {
                            MainCanvas.bulletSprite.draw(g, 4, sx, sy, 0, 0, 0, true);
                        }
                        if (p.kind == 34) {
                            int f3 = bulletAnimation.getSlot(p.kind, p.frame);
                            bulletAnimation.draw(g, sx, sy, false, false, f3);
                        }
                        // Unlike the group above, these kinds loop their animation back to frame 0
                        // and stay active.
                        if (bulletAnimation.isLastSlot(p.kind, p.frame)) {
                            p.frame = 0;
                        } else if (doUpdate) {
                            p.frame++;
                        }
                        break;
                }
            }
        }

        if (doUpdate) {
            // Runs after all slots, so every projectile in one pass sees the same tick.
            tick++;
        }

        g.setClip(0, 0, 240, 320);
    }

    /**
     * Applies per-kind rules, then adds velocity and increments age for every active slot. sx and
     * sy come from the position before this update, so a bounds test sees the previous position
     * and an escaping shot is freed one update after it leaves the area (x 0 to 250, y -10 to
     * 330).
     */
    static final void updateProjectiles() {
        for (int i = 0; i < 30; i++) {
            Projectile p = projectiles[i];
            if (p.active) {
                int sx = p.posX >> 3;
                int sy = p.posY >> 3;

                switch (p.kind) {
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        if (MainCanvas.screen == MainCanvas.scene) {
                            // On the scene screen, x is fixed at 1400 eighths (175 px) and y
                            // starts 36 px above panelY. The (… << 3) groups the subtraction
                            // first. Each update of age lifts it by 250 eighths (31.25 px), so at
                            // age 2 it is 62.5 px higher.
                            p.posX = 1400;
                            p.posY = (MainCanvas.panelY - 8 - 20 - 8 << 3) - p.age * 250;
                        } else {
                            p.posX = MainCanvas.player.screenX << 3;
                            p.posY = (MainCanvas.player.screenY - 8 - 20 - 8 << 3) - p.age * 250;
                        }

                        // Tests the position from before the reassignment above, so the shot is
                        // freed one update after rising past y -10.
                        if (sx < 0 || sx > 250 || sy < -10 || sy > 330) {
                            p.active = false;
                        }
                        break;

                    case 22:
                    case 23:
                    case 24:
                    case 25:
                        if (MainCanvas.screen == MainCanvas.scene) {
                            p.posX = 1400;
                            p.posY = (MainCanvas.panelY - 8 - 20 - 8 << 3) - p.age * 250;
                        } else {
                            p.posX = MainCanvas.player.screenX << 3;
                            // Off the scene screen these kinds sit on the player and do not rise
                            // with age.
                            p.posY = MainCanvas.player.screenY << 3;
                        }
                        break;

                    case 26:
                        if (sx < 0 || sx > 250 || sy < -10 || sy > 330) {
                            p.active = false;
                        }

                        // Grows the magnitude of velX by 5 each update in its current direction; a
                        // velX of exactly 0 stays 0.
                        if (p.velX < 0) {
                            p.velX -= 5;
                        } else if (p.velX > 0) {
                            p.velX += 5;
                        }
                        break;

                    case 27:
                        if (sx < 0 || sx > 250 || sy < -10 || sy > 330) {
                            p.active = false;
                        }

                        // Moves for 8 updates, stops at age 8 and stays still at age 9. At age 10
                        // it aims at the shared target point moved 80 px up, with speed 10. After
                        // that velY drops by 35 each update and velX shrinks by 2 toward 0; an
                        // aimed velX is a multiple of 10, so it reaches 0 exactly.
                        if (p.age == 8) {
                            p.velX = 0;
                            p.velY = 0;
                        } else if (p.age == 10) {
                            int[] v = computeVelocity(sx, sy, target[0], target[1] - 80, 10);
                            p.velX = v[0];
                            p.velY = v[1];
                        } else if (p.age > 10) {
                            if (p.velX < 0) {
                                p.velX += 2;
                            } else if (p.velX > 0) {
                                p.velX -= 2;
                            }
                            p.velY -= 35;
                        }
                        break;

                    case 30:
                        p.posX = MainCanvas.player.screenX << 3;
                        p.posY = MainCanvas.player.screenY << 3;

                        // Stays on the player only while MainCanvas.isKeyHeld(1024) is true and hp
                        // is above 0; otherwise it is freed.
                        if (!(MainCanvas.isKeyHeld(1024) && MainCanvas.player.hp > 0)) {
                            p.active = false;
                        }
                        break;

                    case 31:
                    case 44:
                        p.velX = 0;
                        p.velY = 0;
                        // Spawned at age 0, it survives updates at ages 0 and 1 and is freed on
                        // the third update, so it is live for two update cycles.
                        if (p.age == 2) {
                            p.active = false;
                        }
                        break;

                    case 32:
                        p.posX = MainCanvas.player.screenX << 3;
                        p.posY = MainCanvas.player.screenY << 3;

                        // Follows the player for 80 updates or until hp drops to 0 or below, and
                        // clears seeker so updateEffects stops removing effects around it.
                        if (p.age == 80 || MainCanvas.player.hp <= 0) {
                            p.active = false;
                            seeker = null;
                        }
                        break;

                    case 34:
                        if (sx < 0 || sx > 250 || sy < -10 || sy > 330) {
                            p.active = false;
                        }

                        // Drifts until age 15, stops there, then accelerates upward by 15 eighths
                        // per update.
                        if (p.age == 15) {
                            p.velX = 0;
                            p.velY = 0;
                        } else if (p.age > 15) {
                            p.velY -= 15;
                        }
                        break;

                    case 35:
                    case 36:
                    case 37:
                    case 38:
                        // Only x follows the player; y keeps the value held at the hit, because
                        // checkHits zeroed the velocity.
                        p.posX = MainCanvas.player.screenX << 3;

                        if (sx < 0 || sx > 250 || sy < -10 || sy > 330) {
                            p.active = false;
                        }
                        break;

                    case 39:
                    case 40:
                    case 41:
                    case 42:
                        p.posX = MainCanvas.player.screenX << 3;
                        // Placed 20 px above the player; the subtraction happens before the shift.
                        p.posY = MainCanvas.player.screenY - 20 << 3;
                        break;

                    case 43:
                        p.posX = MainCanvas.player.screenX << 3;
                        p.posY = MainCanvas.player.screenY << 3;
                        break;

                    default:
                        if (sx < 0 || sx > 250 || sy < -10 || sy > 330) {
                            p.active = false;
                        }
                        break;
                }

                // Pinned kinds were spawned with zero velocity, so this step leaves them where
                // they were just placed.
                p.posX += p.velX;
                p.posY += p.velY;
                p.age++;
            }
        }
    }

    /**
     * The overlap test uses the bounds of the projectile's current animation frame. Most kinds
     * become kind 29 with zero velocity, so they hit once. Kinds 17, 22 to 25, 26, 28, 31 and 44
     * keep their kind and deal damage again on every call while they still overlap. Damage comes
     * from LookupTables rows indexed by Sprite2.upgradeLevel.
     */
    static final void checkHits(Sprite2 target) {
        for (int i = 0; i < 30; i++) {
            Projectile p = projectiles[i];
            if (p.active) {
                int x = p.posX >> 3;
                int y = p.posY >> 3;
                if (target.overlapsRect(x, y, bulletAnimation.getFrameBounds(bulletAnimation.getSlot(p.kind, p.frame)))) {
                    switch (p.kind) {
                        case 0: case 1: case 2: case 3:
                            p.setKind(29);
                            p.velX = 0; p.velY = 0;
                            target.takeDamage(LookupTables.firstShotDamage[0][Sprite2.upgradeLevel]);
                            break;
                        case 4: case 5: case 6: case 7:
                            p.setKind(29);
                            p.velX = 0; p.velY = 0;
                            target.takeDamage(LookupTables.secondShotDamage[0][Sprite2.upgradeLevel]);
                            break;
                        case 9: case 10: case 11: case 12:
                            p.velX = 0; p.velY = 0;
                            target.takeDamage(LookupTables.firstShotDamage[1][Sprite2.upgradeLevel]);
                            // Kinds 9 to 12 become 35 to 38, which drawProjectiles shows once and
                            // frees.
                            p.setKind(35 + (p.kind - 9));
                            break;
                        case 13: case 14: case 15: case 16:
                            p.setKind(29);
                            p.velX = 0; p.velY = 0;
                            target.takeDamage(LookupTables.secondShotDamage[1][Sprite2.upgradeLevel]);
                            break;
                        case 18: case 19: case 20: case 21:
                            p.setKind(29);
                            p.velX = 0; p.velY = 0;
                            target.takeDamage(LookupTables.firstShotDamage[2][Sprite2.upgradeLevel]);
                            break;
                        case 22: case 23: case 24: case 25:
                            // Each hit also spawns a kind-33 projectile at the target's screen
                            // position; drawProjectiles frees it when its animation ends.
                            spawnProjectile(33, target.screenX, target.screenY, 0, 0);
                            target.takeDamage(LookupTables.secondShotDamage[2][Sprite2.upgradeLevel]);
                            break;
                        case 17: case 26: case 28:
                            target.takeDamage(7);
                            break;
                        case 27:
                            p.setKind(29);
                            target.takeDamage(7);
                            break;
                        // These kinds overlap without dealing damage.
                        case 29: case 30: case 32: case 33: case 43:
                            break;
                        case 31:
                            target.takeDamage(50);
                            break;
                        case 34:
                            p.setKind(29);
                            target.takeDamage(80);
                            break;
                        case 44:
                            // Kind 44 damages only targets of type 24 or 26, and it stays active
                            // in either case.
                            switch (target.type) {
                                case 24: case 26:
                                    target.takeDamage(100);
                                    break;
                            }
                            break;
                        default:
                            // Any other kind, such as 8 from patterns 8 and 9, deals 1 damage and
                            // becomes kind 29.
                            p.setKind(29);
                            p.velX = 0; p.velY = 0;
                            target.takeDamage(1);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Fills the first free slot of the 100-slot pool, or drops the effect if all are active. type
     * is stored as both effectType and kind, and age and frame restart at 0.
     */
    static final void spawnEffect(int type, int x, int y, int vx, int vy) {
        for (int i = 0; i < 100; i++) {
            Projectile p = effects[i];
            if (!p.active) {
                p.active = true;
                p.effectType = type;

                switch (type) {
                    case 45: case 46: case 47: case 48:
                        p.kind = type;
                        break;
                    default:
                        p.kind = type;
                        break;
                }

                p.frame = 0;
                p.posX = x << 3;
                p.posY = y << 3;
                p.velX = vx;
                p.velY = vy;
                p.age = 0;
                return;
            }
        }
    }

    /**
     * Effect types 45 to 48 play their sequence once and are freed at the last slot; other types
     * loop. The clip is reset after each active effect.
     */
    private static void drawEffects(Graphics g, boolean doUpdate) {
        for (int i = 0; i < 100; i++) {
            Projectile p = effects[i];
            if (p.active) {
                int sx = p.posX >> 3;
                int sy = p.posY >> 3;

                switch (p.effectType) {
                    case 45: case 46: case 47: case 48:
                        int f = bulletAnimation.getSlot(p.kind, p.frame);
                        bulletAnimation.draw(g, sx, sy, false, false, f);
                        if (bulletAnimation.isLastSlot(p.kind, p.frame)) {
                            p.active = false;
                        } else if (doUpdate) {
                            p.frame++;
                        }
                        break;

                    default:
                        f = bulletAnimation.getSlot(p.kind, p.frame);
                        bulletAnimation.draw(g, sx, sy, false, false, f);
                        if (bulletAnimation.isLastSlot(p.kind, p.frame)) {
                            p.frame = 0;
                        } else if (doUpdate) {
                            p.frame++;
                        }
                        break;
                }

                g.setClip(0, 0, 240, 320);
            }
        }
    }

    /**
     * Unlike updateProjectiles, age is incremented before the switch, and the bounds test here
     * also rejects x below -10 rather than below 0.
     */
    static final void updateEffects() {
        for (int i = 0; i < 100; i++) {
            Projectile p = effects[i];
            if (p.active) {
                int sx = p.posX >> 3;
                int sy = p.posY >> 3;
                p.age++;

                switch (p.effectType) {
                    case 45: case 46: case 47: case 48:
                        p.velX = 0; p.velY = 0;
                        break;

                    default:
                        // The test is strict on both axes. Example: seeker at (100,200) and effect
                        // at (120,210) give distances 20 and 10, both under 23, so the effect is
                        // removed.
                        if (seeker != null && Math.abs((seeker.posX >> 3) - sx) < 23 && Math.abs((seeker.posY >> 3) - sy) < 23) {
                            p.active = false;
                        }

                        if (sx < -10 || sx > 250 || sy < -10 || sy > 330) {
                            p.active = false;
                        }
                        break;
                }

                p.posX += p.velX;
                p.posY += p.velY;
            }
        }
    }

    /**
     * Effects of types 45 to 48 never hit. Targets of type 9 use a box of ±5 px horizontally and
     * ±7 px vertically; other targets use hitTest. A hit frees the effect and deals 1 damage, so
     * one effect damages at most once.
     */
    static final void checkEffectHits(Sprite2 target) {
        // The player takes no effect hits while Sprite2.invulnerable is set.
        if (target == MainCanvas.player && Sprite2.invulnerable) return;

        for (int i = 0; i < 100; i++) {
            Projectile p = effects[i];
            if (!p.active) continue;

            int sx = p.posX >> 3;
            int sy = p.posY >> 3;

            switch (p.kind) {
                case 45: case 46: case 47: case 48:
                    break;
                default:
                    boolean hit = false;
                    switch (target.type) {
                        case 9:
                            // Example: target at (50,100) with an effect at (55,93) is a hit; at
                            // (56,93) it misses.
                            hit = Math.abs(target.screenX - sx) <= 5 && Math.abs(target.screenY - sy) <= 7;
                            break;
                        default:
                            hit = target.hitTest(sx, sy);
                            break;
                    }
                    if (hit) {
                        p.active = false;
                        target.takeDamage(1);
                    }
                    break;
            }
        }
    }

    /**
     * Spawns a stationary effect; types 45 to 48 are also held still in updateEffects.
     */
    static final void spawnEffectAt(int type, int x, int y) {
        spawnEffect(type, x, y, 0, 0);
    }

    /**
     * Clears only the effect pool; projectiles and seeker are left as they are.
     */
    static final void clearEffects() {
        for (int i = 0; i < 100; i++) {
            effects[i].active = false;
        }
    }

    /**
     * Clearing seeker here ensures updateEffects no longer removes effects around a freed slot.
     */
    static final void clearAll() {
        for (int i = 0; i < 30; i++) {
            projectiles[i].active = false;
        }
        for (int i = 0; i < 100; i++) {
            effects[i].active = false;
        }
        seeker = null;
    }

    /**
     * Snaps the direction so the longer axis gets ±9 and the shorter gets 9*minor/major,
     * truncated, then scales both by speed. Example: from (100,50) to (130,150) at speed 6, dy = 9
     * and dx = 270/100 = 2, giving (12,54). Equal distances give ±9 on both axes; identical points
     * give (9,9)*speed.
     */
    static final int[] computeVelocity(int sx, int sy, int tx, int ty, int speed) {
        int dx = 0, dy = 0;
        int vx = 0, vy = 0;

        if (Math.abs(sx - tx) > Math.abs(sy - ty)) {
            dx = tx < sx ? -9 : 9;
            // The sign is applied before the division; Java division truncates toward zero, so the
            // magnitude matches the positive branch.
            dy = ty < sy ? -(9 * Math.abs(sy - ty)) / Math.abs(sx - tx) : (9 * Math.abs(sy - ty)) / Math.abs(sx - tx);
        } else if (Math.abs(sx - tx) < Math.abs(sy - ty)) {
            dy = ty < sy ? -9 : 9;
            dx = tx < sx ? -(9 * Math.abs(sx - tx)) / Math.abs(sy - ty) : (9 * Math.abs(sx - tx)) / Math.abs(sy - ty);
        } else {
            dy = ty < sy ? -9 : 9;
            dx = tx < sx ? -9 : 9;
        }

        vx = dx * speed;
        vy = dy * speed;
        return new int[] {vx, vy};
    }

    /**
     * Overwrites the one shared point, so a later pattern 30 also retargets earlier kind-27 shots
     * that have not yet reached age 10.
     */
    private static final void setTarget(int sx, int sy) {
        target[0] = sx;
        target[1] = sy;
    }
}
