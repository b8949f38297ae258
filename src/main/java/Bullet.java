/*
 * Keeps a fixed pool of five bullets whose positions are stored in eighths of a pixel. spawn fills
 * the first free slot, update moves each active bullet once per frame, render draws it by type,
 * and checkHits tests it against a target. A type-0 bullet circles through eight headings, type 3
 * rises briefly and then vanishes, and the shared fireLocked flag lets only one type-0 shot start
 * until it is released. init must run before any other method.
 */
import javax.microedition.lcdui.Graphics;

final class Bullet {
  private boolean active;
  /**
   * Position in eighths of a pixel: spawn shifts pixels left by 3 and every reader shifts right by
   * 3, so a value of 800 is pixel 100.
   */
  private int x;
  private int y;
  private int velX;
  private int velY;
  /**
   * Heading step for types 0, 1, 2 and 4; a newly built bullet starts at 0.
   */
  private int state;
  private int type;
  private static Sprite sprite;
  private static Bullet[] pool;
  /**
   * Frames left in the current heading (set to 4), or for type 3 the frames left before it is
   * removed.
   */
  private int timer;
  /**
   * While set, spawn turns requests for type 0 into type 1; update clears it only when a type-0
   * bullet leaves the bounds.
   */
  static boolean fireLocked;

  private Bullet() {
  }

  /**
   * Every other method indexes pool without a null check, so this must run first.
   */
  static final void init() {
    pool = new Bullet[0x5];
    for (int i = 0x0; i < 0x5; i++) {
      pool[i] = new Bullet();
    }
    sprite = MainCanvas.loadSprite("/gun.bsprite");
    sprite.setBounds(0x0, 0x0, 0xFFFFFFFF, 0xFFFFFFFF);
    sprite.reset();
  }

  /**
   * Takes x and y in pixels; when all five slots are active the request is dropped with no signal.
   */
  static final void spawn(int kind, int x, int y) {
    int i = 0x0;
    for (; i < 0x5; i++) {
      Bullet bullet = pool[i];
      if (!((bullet.active))) {
        if (kind == 0x0) {
          if (fireLocked) {
            kind = 0x1;
          } else {
            fireLocked = true;
          }
        }
        bullet.active = true;
        bullet.type = kind;
        bullet.timer = 0x0;
        bullet.x = x << 0x3;
        bullet.y = y << 0x3;
        return;
      }
    }
  }

  /**
   * The frame is type + 2 for types 0 to 3 and frame 0 for type 4; any other type draws nothing.
   */
  static final void render(Graphics graphics) {
    for (int i = 0x0; i < 0x5; i++) {
      Bullet bullet = pool[i];
      if (((bullet.active))) {
        int x = bullet.x >> 0x3;
        int y = bullet.y >> 0x3;
        int type = bullet.type;
        switch (type) {
        case 0x0:
          sprite.draw(graphics, 0x2, x, y, 0x0, 0x0, 0x0, true);
          break;
        case 0x1:
          sprite.draw(graphics, 0x3, x, y, 0x0, 0x0, 0x0, true);
          break;
        case 0x2:
          sprite.draw(graphics, 0x4, x, y, 0x0, 0x0, 0x0, true);
          break;
        case 0x3:
          sprite.draw(graphics, 0x5, x, y, 0x0, 0x0, 0x0, true);
          break;
        case 0x4:
          sprite.draw(graphics, 0x0, x, y, 0x0, 0x0, 0x0, true);
          break;
        }
      }
    }
    // Leaves a full 240 by 320 clip for whatever is drawn next.
    graphics.setClip(0x0, 0x0, 0xF0, 0x140);
  }

  static final void update() {
    for (int i = 0x0; i < 0x5; i++) {
      Bullet bullet = pool[i];
      if (((bullet.active))) {
        // Taken before moving, so the bounds test below judges the position from the start of this
        // frame.
        int tx = bullet.x >> 0x3;
        int ty = bullet.y >> 0x3;
        int type = bullet.type;
        switch (type) {
        case 0x0:
        case 0x1:
        case 0x2:
        case 0x4:
          // Each heading sets a velocity in pixels per frame and, once timer is 0, hands over with
          // timer 4; with the decrement below, a heading lasts 4 frames. The order 8, 7, 4, 1, 2,
          // 3, 6, 9 goes up, up-left, left, down-left, down, down-right, right, up-right, so the
          // moves of one loop cancel and x returns, while y ends 16 pixels lower.
          switch (((bullet.state))) {
          // The move below still uses the velocities already held, which are zero on a new object.
          case 0x0:
            bullet.state = 0x8;
            bullet.timer = 0x4;
            break;
          case 0x1: // vx, vy
            bullet.velX = -0x2;
            bullet.velY = 2;
            if (((bullet.timer == 0))) {
              bullet.state = 0x2;
              bullet.timer = 4;
            }
            break;
          case 0x2: // vx, vy
            bullet.velX = 0;
            bullet.velY = 3;
            if(((bullet.timer == 0))) {
              bullet.state = 0x3;
              bullet.timer = 4;
            }
            break;
          case 0x3:
            bullet.velX = 2;
            bullet.velY = 2;
            if(((bullet.timer == 0))) {
              bullet.state = 0x6;
              bullet.timer = 4;
            }
            break;
          case 0x4:
            bullet.velX = -3;
            bullet.velY = 0x0;
            if(((bullet.timer == 0))) {
              bullet.state = 0x1;
              bullet.timer = 4;
            }
            break;
          case 0x6:
            bullet.velX = 3;
            bullet.velY = 0x0;
            if(((bullet.timer == 0))) {
              bullet.state = 0x9;
              bullet.timer = 4;
            }
            break;
          case 0x7:
            bullet.velX = -2;
            bullet.velY = -2;
            if(((bullet.timer == 0))) {
              bullet.state = 0x4;
              bullet.timer = 4;
            }
            break;
          case 0x8:
            bullet.velX = 0;
            bullet.velY = -3;
            if(((bullet.timer == 0))) {
              bullet.state = 0x7;
              bullet.timer = 4;
            }
            break;
          case 0x9:
            bullet.velX = 2;
            bullet.velY = -2;
            if(((bullet.timer == 0))) {
              bullet.state = 0x8;
              bullet.timer = 4;
            }
            break;
          }
          bullet.x += bullet.velX << 0x3;
          bullet.y += bullet.velY << 0x3;
          bullet.timer--;
          if (((bullet.timer == 0))) {
            // 16 eighths is a 2-pixel drop, added once each time a heading ends.
            bullet.y += 16;
          }
          break;
        // Rises 2 pixels a frame until timer, set to 8 by checkHits, reaches 0.
        case 0x3:
          bullet.velX = 0x0;
          bullet.velY = -2;
          bullet.x += bullet.velX << 0x3;
          bullet.y += bullet.velY << 0x3;
          bullet.timer--;
          if (((bullet.timer == 0))) {
            bullet.active = false;
          }
          break;
        }

        // A margin around the 240 by 320 screen; crossing it frees the slot, and for type 0 also
        // releases fireLocked.
        if ((tx < 0) || (tx > 250) || (ty < (-10)) || (ty > 330))
        {
          bullet.active = false;
          if (type == 0) {
            fireLocked = false;
          }
        }
      }
    }
  }

  static final void checkHits(Sprite2 target) {
    for (int i = 0; i < 5; i++) {
      Bullet bullet = pool[i];
      if ((bullet.active)) {
        int x = bullet.x >> 3;
        int y = bullet.y >> 3;
        int[] box = new int[4];
        short[] frameRect = new short[4];
        // The box of what render draws: 0 for type 4, type + 2 for the others.
        sprite.getFrameRect(frameRect, bullet.type == 0x4 ? 0x0 : bullet.type + 0x2, -1, 0x0, 0x0, 0x0);
        for (int j = 0; j < 4; j++) {
          box[j] = frameRect[j];
        }
        // Type 3 never scores, so a bullet that hit once cannot hit again.
        if ((target.overlapsRect(x, y, box)) && (bullet.type != 0x3)) {
          target.onEvent(bullet.type);
          Projectile.spawnPattern(34, target.screenX, target.screenY);
          switch (bullet.type) {
          // A type-0 hit turns into a rising type-3 bullet for 8 frames and keeps fireLocked set.
          case 0:
            bullet.type = 3;
            bullet.timer = 8;
            fireLocked = true;
            break;
          case 1:
          case 2:
          case 4:
            bullet.active = false;
            break;
          }
        }
      }
    }
  }

  /**
   * Frees every slot but leaves fireLocked and each bullet's state, velocity and type unchanged.
   */
  static final void deactivateAll() {
    for (int i = 0x0; i < 0x5; i++) {
      pool[i].active = false;
    }
  }
}
