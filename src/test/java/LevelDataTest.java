/*
 * Checks how level data turns into actors and motion, reading and setting the game's fields
 * through Game's reflection helpers. It covers level 0's linked groups, waypoints, triggers and
 * chains, the preload lists of all eight levels, script stepping, fire and charge timing, and a
 * continue from a save that stretches the terrain. Most tests freeze the game first so that direct
 * calls such as loadLevel, stepScript, think or linkActorGroups run while the frame thread is not
 * changing the same fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelDataTest {
  private static Object[] actors() {
    return (Object[]) Game.get("MainCanvas", "actors");
  }

  private static int type(Object actor) {
    return (Integer) Game.get(actor, "type");
  }

  @Test
  public void levelZeroLoadsIntoLinkedGroups() throws Exception {
    Game.startToPlay(0);
    Game.freeze();
    Object[] actors = actors();
    // The front group opens with types 0 and 3 and then the player. The slots before it are the
    // camera waypoints, so following linkIndex from cameraTarget must visit only type-1 actors and
    // reach -1 after exactly frontGroupStart steps.
    int front = (Integer) Game.get("MainCanvas", "frontGroupStart");
    assertEquals(0, type(actors[front]));
    assertEquals(3, type(actors[front + 1]));
    assertEquals(Game.player(), actors[front + 2]);
    int waypoint = (Integer) Game.get("Sprite2", "cameraTarget");
    int waypoints = 0;
    for (; waypoint != -1; waypoint = (Integer) Game.get(actors[waypoint], "linkIndex"), waypoints++) {
      assertEquals("waypoints link slot to slot", 1, type(actors[waypoint]));
    }
    assertEquals(front, waypoints);
    int mid = (Integer) Game.get("MainCanvas", "midGroupStart");
    int back = (Integer) Game.get("MainCanvas", "backGroupStart");
    int triggers = 0;
    for (int i = back; i < (Integer) Game.get("MainCanvas", "backGroupEnd"); i++) {
      // Each type-2 trigger in the back group keeps a slot in data[0], which must lie in
      // [midGroupStart, backGroupStart); level 0 has three triggers.
      if (type(actors[i]) != 2) continue;
      triggers++;
      byte[] data = (byte[]) Game.get(actors[i], "data");
      assertTrue("a trigger names a mid-group slot", data[0] >= mid && data[0] < back);
    }
    assertEquals(3, triggers);
    Object chain = null;
    // The chain head is a hidden mid-group actor with no owner; if several match, the last is
    // kept. Walking linkIndex to -1 counts the head and its two copies.
    for (int i = mid; i < back; i++) if ((Boolean) Game.get(actors[i], "hidden") && Game.get(actors[i], "owner") == null) chain = actors[i];
    int links = 1;
    for (Object a = chain; (Integer) Game.get(a, "linkIndex") != -1; a = actors[(Integer) Game.get(a, "linkIndex")]) links++;
    assertEquals("a hidden plane and its two copies", 3, links);
    // Level 0's map has 87 rows at two bytes of tileData each, 174 bytes, and getScrollY starts at
    // 87.
    assertEquals(87 * 2, ((byte[]) Game.get("MapView", "tileData")).length);
    assertEquals(87, Game.call("MapView", "getScrollY"));
    byte[][] frames = (byte[][]) Game.get("MainCanvas", "flyFrames");
    byte[] weave = frames[((byte[]) Game.call("MainCanvas", "getFlyFrame", 1))[0]];
    assertArrayEquals(new byte[] {0, 2, 3, 20, -2, 3, 20}, weave);
    // A four-actor scene replaces the level: cameraTarget 0, three front actors, one active, no
    // group one and no back group. After linkActorGroups the array must keep the scene's order, so
    // the anchored type-9 actor that does not block ends up after the blocking one, in the mid
    // group.
    Object[] scene = (Object[]) java.lang.reflect.Array.newInstance(Game.type("Sprite2"), 4);
    int[] types = {0, 3, 9, 9};
    for (int i = 0; i < 4; i++) {
      Game.set(scene[i] = Game.create("Sprite2"), "type", types[i]);
    }
    Game.set(scene[2], "blocking", true);
    Game.set(scene[3], "anchored", true);
    Game.set("MainCanvas", "actors", scene);
    Game.set("MainCanvas", "actorTotal", 4);
    Game.set("Sprite2", "cameraTarget", 0);
    Game.set("MainCanvas", "groupOneCount", 0);
    Game.set("MainCanvas", "frontGroupCount", 3);
    Game.set("MainCanvas", "activeGroupCount", 1);
    Game.set("MainCanvas", "backGroupCount", 0);
    Game.call(Game.canvas(), "linkActorGroups");
    assertArrayEquals("a type-9 actor that does not block joins the mid group", scene, actors());
  }

  @Test
  public void everyLevelHoldsItsFrontActorsAndEachTypeItPreloads() throws Exception {
    Game.startToMenu();
    Game.freeze();
    int[][] preload = (int[][]) Game.get("MainCanvas", "levelEnemyTypes");
    // For each of the eight levels, loadLevel must produce types 0, 1, 2, 3 and 9 and every type
    // that levelEnemyTypes lists for that level; null slots are skipped.
    for (int level = 0; level < 8; level++) {
      Game.set("MainCanvas", "level", level);
      Game.call(Game.canvas(), "loadLevel", level);
      java.util.Set<Integer> types = new java.util.HashSet<>();
      for (Object actor : actors()) if (actor != null) types.add(type(actor));
      for (int type : new int[] {0, 1, 2, 3, 9}) assertTrue("level " + level + " type " + type, types.contains(type));
      for (int type : preload[level]) assertTrue("level " + level + " preloads type " + type, types.contains(type));
    }
  }

  @Test
  public void scriptsMoveBySpanMirrorAndEnd() throws Exception {
    Game.startToPlay(0);
    Game.freeze();
    Object actor = Game.create("Sprite2");
    // A type-15 actor on script 1 is stepped by hand. Twenty calls reach (40, 60), twenty more
    // bring x back to 0 with scriptPos 1, and after 120 more the script is still running; call 161
    // ends it.
    Game.set(actor, "type", 15);
    Game.set(actor, "scriptId", 1);
    for (int i = 0; i < 20; i++) Game.call(actor, "stepScript", false);
    assertEquals(40, Game.get(actor, "screenX"));
    assertEquals(60, Game.get(actor, "screenY"));
    for (int i = 0; i < 20; i++) Game.call(actor, "stepScript", false);
    assertEquals(0, Game.get(actor, "screenX"));
    assertEquals(1, Game.get(actor, "scriptPos"));
    for (int i = 0; i < 120; i++) Game.call(actor, "stepScript", false);
    assertEquals(false, Game.get(actor, "scriptEnded"));
    Game.call(actor, "stepScript", false);
    assertEquals(true, Game.get(actor, "scriptEnded"));
    Object mirrored = Game.create("Sprite2");
    Game.set(mirrored, "scriptId", 1);
    Game.set(mirrored, "mirrorX", true);
    // With delay 2, the first two calls wait, so 22 calls do the first 20 steps, and mirrorX turns
    // x 40 into -40.
    Game.set(mirrored, "delay", 2);
    for (int i = 0; i < 22; i++) Game.call(mirrored, "stepScript", false);
    assertEquals("delayed two calls, mirrored in x", -40, Game.get(mirrored, "screenX"));
  }

  @Test
  public void fireAndChargeKeepTheirCadence() throws Exception {
    Game.startToPlay(0);
    Game.freeze();
    Object player = Game.player();
    // Projectiles, fire and charge timers and the player's timer are reset to a known start. Eight
    // think calls give two volleys of three shots (6), and two more make ten calls, at one charge
    // point per five.
    Game.call("Projectile", "clearAll");
    Game.set("Sprite2", "firing", true);
    Game.set("Sprite2", "fireTimer", 0);
    Game.set("Sprite2", "charge", 0);
    Game.set(player, "timer", 0);
    for (int i = 0; i < 8; i++) Game.call(player, "think");
    assertEquals("hero 0 fires three shots every fourth call", 6, Game.activeProjectiles("projectiles"));
    for (int i = 0; i < 2; i++) Game.call(player, "think");
    assertEquals("a charge point every fifth call", 2, Game.get("Sprite2", "charge"));
    Game.call("Projectile", "clearAll");
    // With the companion, upgrade level 3 and animState 21, seven think calls must put four kind-8
    // shots in play.
    Game.set("Sprite2", "hasSpecial", true);
    Game.set("Sprite2", "upgradeLevel", 3);
    Game.set(player, "animState", 21);
    for (int i = 0; i < 7; i++) Game.call(player, "think");
    assertEquals("the companion's four shots at upgrade level 3", 4, Game.kindCount(8));
  }

  @Test
  public void continueLoadsTheSavedLevelAndStretchesItsTerrain() throws Exception {
    Game.startToMenu();
    // saveGame writes level 3 with hero 1, and the restart keeps the store. Continue then goes
    // straight to briefing 29, where the pixel at (5, 5) shows level 3's picture and the one at
    // (50, 90) shows hero 1's portrait.
    Game.set("MainCanvas", "hasSave", true);
    Game.set("MainCanvas", "level", 3);
    Game.set(Game.canvas(), "selectedHero", 1);
    Game.call(Game.canvas(), "saveGame");
    Game.startToMenu(true);
    Game.choose(1);
    assertEquals(29, Game.screen());
    Game.frames(2);
    assertEquals("level 3's picture", 0x3c1e3c, Game.pixel(5, 5));
    assertEquals("hero 1's portrait", 0xdc2828, Game.pixel(50, 90));
    Game.key(Game.FIRE);
    Game.waitFor("play", () -> Game.screen() == 9);
    Object[] actors = actors();
    int added = 0;
    for (int i = 0; i < (Integer) Game.get("MainCanvas", "frontGroupStart"); i++) {
      byte[] data = (byte[]) Game.get(actors[i], "data");
      // Only waypoints with data[3] nonzero and a positive repeat count in data[5] stretch the
      // map; each adds (pulled - target) rows per repeat.
      if (data[3] != 0 && data[5] > 0) {
        int row = (Integer) Game.get(actors[i], "worldY") >> 4;
        int target = (Integer) Game.get(actors[(Integer) Game.get(actors[i], "linkIndex")], "worldY") >> 4;
        // The first pass pulls the waypoint up by a share of the gap before the rows are copied.
        int pulled = ((Integer) Game.get(actors[i], "worldY") - (row - target) * 16 * data[5] / (data[5] + 1)) >> 4;
        added += (pulled - target) * data[5];
      }
    }
    // With data[5] = 2, the 18 added rows mean 9 rows per copy; the scroll then reaches 112 + 18 =
    // 130 rows, and tileData holds 130 * 2 = 260 bytes.
    assertEquals("a waypoint 25 rows below its link, pulled to 9, repeats them twice", 18, added);
    assertEquals(112 + 18, Game.call("MapView", "getScrollY"));
    assertEquals((112 + 18) * 2, ((byte[]) Game.get("MapView", "tileData")).length);
  }
}
