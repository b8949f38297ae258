/*
 * Plays level 0 in the emulator and checks the flight controls frame by frame: the help panel
 * holding the camera, scrolling, movement limited to the play area, auto-fire, form switching,
 * bombs, the charge shot, enemy fire, hits, kills, score and drops. Keys go through Game.key, a
 * press and release the game sees for one frame, or through Game.hold for several frames. Enemy
 * and pickup methods are called directly only between freeze and thaw, so that no frame runs in
 * the middle of a sequence.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlightTest {
  @Test
  public void theHelpPanelWaitsThenTheCameraScrollsAndThePlayerMovesInsideTheArea() throws Exception {
    Game.startToPlay(0);
    // cameraY is read before and after three frames: it stays the same while the help panel is up
    // and gets smaller once FIRE has closed it.
    int cameraY = (Integer) Game.get("MainCanvas", "cameraY");
    Game.frames(3);
    assertEquals("the help panel holds the camera", cameraY, Game.get("MainCanvas", "cameraY"));
    Game.key(Game.FIRE);
    Game.frames(2);
    cameraY = (Integer) Game.get("MainCanvas", "cameraY");
    Game.frames(3);
    assertTrue("the camera scrolls up", (Integer) Game.get("MainCanvas", "cameraY") < cameraY);
    Object player = Game.player();
    int x = (Integer) Game.get(player, "screenX");
    Game.hold(Game.LEFT, 3);
    assertTrue((Integer) Game.get(player, "screenX") < x);
    // Forty frames of digit 4 push the player to the left limit, where screenX stops at 8; thirty
    // frames of digit 8 leave screenY at 304 - 10 = 294.
    Game.hold('4', 40);
    assertEquals("the box stays inside the left edge", 8, Game.get(player, "screenX"));
    Game.hold('8', 30);
    assertEquals("and above the HUD", 304 - 10, Game.get(player, "screenY"));
  }

  @Test
  public void autoFireFormSwitchChargeAndBomb() throws Exception {
    Game.startToPlay(0);
    Game.key(Game.FIRE);
    // Key 0 sets auto-fire, so projectiles appear within three frames with no fire key held; it is
    // pressed again before the form switch.
    Game.key('0');
    Game.frames(3);
    assertTrue("auto-fire", Game.activeProjectiles("projectiles") > 0);
    Game.key('0');
    // POUND starts the switch: action 18 is the change itself and 9 the settled form 2; with
    // charge refilled to 30, the next switch ends in action 0, form 1.
    Game.key(Game.POUND);
    Object player = Game.player();
    assertEquals(18, Game.get(player, "action"));
    Game.waitFor("form 2", () -> (Integer) Game.get(player, "action") == 9);
    // In form 2, STAR empties charge, shows skill screen 18 and returns to play screen 9 with a
    // kind-31 blast.
    Game.key(Game.STAR);
    Game.waitFor("the skill reveal", () -> Game.screen() == 18);
    assertEquals(0, Game.get("Sprite2", "charge"));
    assertTrue("the form-2 bomb plays the skill anim", (Boolean) Game.get("Sprite2", "skillActive"));
    Game.waitFor("the skill's blast", () -> Game.kindCount(31) > 0);
    assertEquals(9, Game.screen());
    Game.set("Sprite2", "charge", 30);
    Game.key(Game.POUND);
    Game.waitFor("form 1", () -> (Integer) Game.get(player, "action") == 0);
    // The form-1 bomb returns to play with Projectile.seeker set and skillActive false.
    Game.key(Game.STAR);
    Game.waitFor("play again", () -> Game.screen() == 9 && Game.get("Projectile", "seeker") != null);
    assertFalse("the plain bomb raises a shield", (Boolean) Game.get("Sprite2", "skillActive"));
    // keyPressed and keyReleased are called separately, not through Game.key, so that 5 stays held
    // until chargeState reaches 2; the release then sets 3, and a kind-27 shot follows.
    Game.call(Game.canvas(), "keyPressed", '5');
    Game.waitFor("a full charge", () -> (Byte) Game.get("Sprite2", "chargeState") == 2);
    Game.call(Game.canvas(), "keyReleased", '5');
    Game.waitFor("the release", () -> (Byte) Game.get("Sprite2", "chargeState") == 3);
    Game.waitFor("the charge shot", () -> Game.kindCount(27) > 0);
  }

  @Test
  public void enemiesShootTakeHitsAndDieWithScoreEffectsAndDrops() throws Exception {
    Game.startToPlay(0);
    Game.key(Game.FIRE);
    Object tank = Game.firstOfType(11);
    // The tank's linkIndex is the slot of its turret, a type-12 actor whose owner is the tank.
    Object turret = Game.get("MainCanvas", "actors");
    turret = ((Object[]) turret)[(Integer) Game.get(tank, "linkIndex")];
    assertEquals(12, Game.get(turret, "type"));
    assertEquals(tank, Game.get(turret, "owner"));
    Object plane = Game.firstOfType(16);
    Game.waitFor("an enemy shot", () -> Game.activeProjectiles("effects") > 0);
    Game.freeze();
    int score = (Integer) Game.get("MainCanvas", "score");
    int hp = (Integer) Game.get(plane, "hp");
    // While frozen, pattern 0 is spawned 5 px below the plane and hits are checked at once: three
    // shots of 3 damage take 9 hp (type 16 has 12 in GameData.maxHp), and each shot becomes a
    // kind-29 puff.
    Game.call("Projectile", "spawnPattern", 0, Game.get(plane, "screenX"), (Integer) Game.get(plane, "screenY") + 5);
    Game.call("Projectile", "checkHits", plane);
    assertEquals("three shots of damage 3", hp - 9, Game.get(plane, "hp"));
    assertEquals("each turns into a puff", 3, Game.kindCount(29));
    // 100 damage is more than the plane has left; once thawed, the kill adds
    // GameData.scoreValue[16] = 200 to the score and one medium unit.
    Game.call(plane, "takeDamage", 100);
    Game.thaw();
    Game.waitFor("the kill", () -> (Boolean) Game.get(plane, "done"));
    assertEquals(score + 200, Game.get("MainCanvas", "score"));
    assertEquals(1, Game.get("MainCanvas", "mediumUnits"));
    Game.key(Game.SOFT_LEFT);
    Game.key(Game.SOFT_RIGHT);
    Game.freeze();
    Object player = Game.player();
    // Each drop is spawned on the player and collected at once: kind 0 raises upgradeLevel to 1,
    // kind 2 heals from 20 but stops at 24, and kind 4 sets hasSpecial.
    Game.call("Bullet", "spawn", 0, Game.get(player, "screenX"), Game.get(player, "screenY"));
    Game.call("Bullet", "checkHits", player);
    assertEquals("an upgrade is collected", 1, Game.get("Sprite2", "upgradeLevel"));
    Game.set(player, "hp", 20);
    Game.call("Bullet", "spawn", 2, Game.get(player, "screenX"), Game.get(player, "screenY"));
    Game.call("Bullet", "checkHits", player);
    assertEquals("healing stops at 24", 24, Game.get(player, "hp"));
    Game.call("Bullet", "spawn", 4, Game.get(player, "screenX"), Game.get(player, "screenY"));
    Game.call("Bullet", "checkHits", player);
    assertTrue("a companion joins", (Boolean) Game.get("Sprite2", "hasSpecial"));
    // Kind 1 is left at (120, 100) after the thaw; the camera must still move up over three
    // frames, and the player must stay alive.
    Game.call("Bullet", "spawn", 1, 120, 100);
    Game.thaw();
    int cameraY = (Integer) Game.get("MainCanvas", "cameraY");
    Game.frames(3);
    assertTrue("a drop in view drifts while the world goes on", (Integer) Game.get("MainCanvas", "cameraY") < cameraY);
    assertFalse((Boolean) Game.get(player, "done"));
  }
}
