import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts GameDoMidlet in MicroEmulator with no window, as the start command does with one, and
 * reaches into the running game. The game's classes live in the emulator's MIDlet class loader, so
 * their state is read and written by reflection.
 */
final class Game {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  static final int STAR = 42, POUND = 35;

  private static ClassLoader loader;

  private Game() {}

  /** Starts a new emulator and MIDlet with no save; a game already running is stopped first. */
  static void start() throws Exception {
    start(false);
  }

  /** keepSave keeps the record store that the last run wrote, as a phone keeps it across starts. */
  static void start(boolean keepSave) throws Exception {
    if (loader != null) {
      set("MainCanvas", "running", false);
      Thread.sleep(300);
    }
    File store = new File(System.getProperty("user.home"), ".microemulator/suite-null/Crazy_Boy.rs");
    if (!keepSave) store.delete();
    MIDletBridge.setCurrentMIDlet(null);
    Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", "GameDoMidlet"});
    waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null);
    loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    waitFor("screen 1", () -> screen() == 1);
  }

  /** From a fresh start to the main menu with sound on, as a player gets there. */
  static void startToMenu() throws Exception {
    startToMenu(false);
  }

  static void startToMenu(boolean keepSave) throws Exception {
    start(keepSave);
    waitFor("the sound prompt", () -> (Long) get(canvas(), "stateTime") < System.currentTimeMillis() - 1600);
    key(SOFT_LEFT);
    waitFor("the splash", () -> screen() == 28 && (Integer) get(canvas(), "splashFrame") > 12);
    key('5');
    waitFor("the menu", () -> screen() == 5);
    frames(3);
  }

  /** From the menu through new game, hero select and briefing into play on level 0. */
  static void startToPlay(int hero) throws Exception {
    startToMenu();
    choose(0);
    waitFor("hero select", () -> screen() == 23);
    for (int i = 0; i < hero; i++) key(RIGHT);
    key(FIRE);
    waitFor("the briefing", () -> screen() == 29);
    key(FIRE);
    waitFor("play", () -> screen() == 9 && (Integer) get("MainCanvas", "introStep") >= 12);
  }

  /** Holds the game still (as hiding it does) so that its methods can be called from the test. */
  static void freeze() throws InterruptedException {
    set(canvas(), "paused", true);
    frames(2);
  }

  static void thaw() {
    set(canvas(), "paused", false);
  }

  static Object create(String name) throws ReflectiveOperationException {
    java.lang.reflect.Constructor<?> c = type(name).getDeclaredConstructor();
    c.setAccessible(true);
    return c.newInstance();
  }

  static Object player() {
    return get("MainCanvas", "player");
  }

  /** The actors the game updates this frame (the front group, and the mid and back ones in view). */
  static java.util.List<Object> inPlay() {
    java.util.List<Object> list = new java.util.ArrayList<>();
    Object[] actors = (Object[]) get("MainCanvas", "actors");
    int[] order = (int[]) get("MainCanvas", "actorOrder");
    for (int i = (Integer) get("MainCanvas", "frontGroupStart"); i < (Integer) get("MainCanvas", "updateEnd"); i++) {
      list.add(actors[order[i]]);
    }
    return list;
  }

  static int activeProjectiles(String pool) {
    int count = 0;
    for (Object p : (Object[]) get("Projectile", pool)) if ((Boolean) get(p, "active")) count++;
    return count;
  }

  /** The active projectiles of one kind. */
  static int kindCount(int kind) {
    int count = 0;
    for (Object p : (Object[]) get("Projectile", "projectiles")) {
      if ((Boolean) get(p, "active") && (Integer) get(p, "kind") == kind) count++;
    }
    return count;
  }

  /** From the menu, continues into the given level with hero 0 and waits for play. */
  static void continueInto(int level) throws Exception {
    set("MainCanvas", "hasSave", true);
    set("MainCanvas", "level", level);
    frames(2);
    choose(1);
    waitFor("the briefing", () -> screen() == 29);
    key(FIRE);
    waitFor("play", () -> screen() == 9 && (Integer) get("MainCanvas", "introStep") >= 12);
    if (level == 0) key(FIRE);
  }

  /** Moves the camera anchor to a world row; the level goes on from there. */
  static void warp(int worldY) {
    set(get("MainCanvas", "heroActor"), "worldY", worldY);
  }

  /** Moves the camera waypoint by waypoint until the waypoint it holds on is reached. */
  static void toRail() throws Exception {
    Object[] actors = (Object[]) get("MainCanvas", "actors");
    while (!(Boolean) get("Sprite2", "onRail")) {
      Object target = actors[(Integer) get("Sprite2", "cameraTarget")];
      warp((Integer) get(actors[(Integer) get(target, "linkIndex")], "worldY") + 20);
      frames(8);
    }
  }

  static Object firstOfType(int type) throws InterruptedException {
    Object[] found = new Object[1];
    waitFor("an actor of type " + type, () -> {
      for (Object a : inPlay()) {
        if ((Integer) get(a, "type") == type && !(Boolean) get(a, "done")) found[0] = a;
      }
      return found[0] != null;
    });
    return found[0];
  }

  /** Moves the menu cursor to the item (0 start, 1 continue, 2 more games, ... 6 exit) and confirms. */
  static void choose(int item) throws InterruptedException {
    int[] items = (int[]) get("MainCanvas", (Boolean) get("MainCanvas", "hasSave") ? "mainMenuItems" : "subMenuItems");
    while (items[(Integer) get("MainCanvas", "menuIndex")] != item) key(RIGHT);
    key(FIRE);
  }

  static int screen() {
    return (Integer) get("MainCanvas", "screen");
  }

  static Object canvas() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
  }

  static Class<?> type(String name) {
    try {
      return Class.forName(name, true, loader);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Field field(Class<?> c, String name) throws NoSuchFieldException {
    for (; ; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        if (c.getSuperclass() == null) throw e;
      }
    }
  }

  /** A static field when owner is a class name, else the field of that object. */
  static Object get(Object owner, String name) {
    try {
      return owner instanceof String ? field(type((String) owner), name).get(null) : field(owner.getClass(), name).get(owner);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  static void set(Object owner, String name, Object value) {
    try {
      if (owner instanceof String) field(type((String) owner), name).set(null, value);
      else field(owner.getClass(), name).set(owner, value);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Calls a method by name: static when owner is a class name. */
  static Object call(Object owner, String name, Object... args) {
    try {
      Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
      for (; c != null; c = c.getSuperclass()) {
        for (Method m : c.getDeclaredMethods()) {
          if (m.getName().equals(name) && m.getParameterCount() == args.length) {
            m.setAccessible(true);
            return m.invoke(owner instanceof String ? null : owner, args);
          }
        }
      }
      throw new NoSuchMethodException(name);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A press and release within one frame: the game sees it pressed for that frame. */
  static void key(int code) throws InterruptedException {
    call(canvas(), "keyPressed", code);
    call(canvas(), "keyReleased", code);
    waitFor("the frame that takes the key", () -> (Integer) get("MainCanvas", "newPressKeys") == 0);
    nextFrame();
  }

  /** Waits until a later frame has begun, so the one running now has done its work. */
  static void nextFrame() throws InterruptedException {
    set("MainCanvas", "newReleaseKeys", (Integer) get("MainCanvas", "newReleaseKeys") | 1 << 30);
    waitFor("the next frame", () -> ((Integer) get("MainCanvas", "newReleaseKeys") & 1 << 30) == 0
        || !(Boolean) get("MainCanvas", "running"));
  }

  /** Holds a key for the given frames. */
  static void hold(int code, int frames) throws InterruptedException {
    call(canvas(), "keyPressed", code);
    frames(frames);
    call(canvas(), "keyReleased", code);
    frames(1);
  }

  /** Waits until the game has run at least the given number of whole frames. */
  static void frames(int count) throws InterruptedException {
    for (int i = 0; i <= count; i++) nextFrame();
  }

  static void tap(int x, int y) throws InterruptedException {
    call(canvas(), "pointerPressed", x, y);
    call(canvas(), "pointerReleased", x, y);
    frames(1);
  }

  static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(20);
    }
  }

  /**
   * The RGB of a pixel on the emulated 240x320 screen. The emulator paints straight into that
   * image, so it is read while the game's thread sleeps between frames, not in the middle of a paint.
   */
  static int pixel(int x, int y) {
    try {
      waitFor("the frame's paint to end", () -> Thread.getAllStackTraces().values().stream().anyMatch(s -> {
        int i = 0;
        while (i < s.length && s[i].getClassName().equals("java.lang.Thread")) i++;
        return i > 0 && i < s.length && s[i].getClassName().equals("MainCanvas");
      }));
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
    J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
    return ((BufferedImage) image.getImage()).getRGB(x, y) & 0xFFFFFF;
  }
}
