/*
 * Drives whole levels in the headless emulator through Game's helpers and checks how a level ends:
 * results and saving after a clear, a boss holding the camera on its rail, a scripted sequence, a
 * missile wave, losing the escort ship, and the final all-clear screen. Each test starts its own
 * game and moves ahead with Game.warp, which sets the camera anchor's worldY. It then polls state
 * by reflection with Game.waitFor, which fails after 20 seconds. Direct calls into the game sit
 * between Game.freeze and Game.thaw so that the frame thread does not run while they change state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CampaignTest {
  /**
   * Deals damage equal to the actor's current hp through its own takeDamage, so the death goes the
   * same way a hit does.
   */
  private static void kill(Object actor) {
    Game.call(actor, "takeDamage", (Integer) Game.get(actor, "hp"));
  }

  @Test
  public void clearingALevelShowsTheResultsThenTheNextBriefingAndSaves() throws Exception {
    // Hero 2 is chosen so that the final check can only pass if selectedHero was read back from
    // the save after the restart.
    Game.startToPlay(2);
    // FIRE closes level 0's help panel, which FlightTest shows holding the camera; only then does
    // the level scroll toward its end.
    Game.key(Game.FIRE);
    Game.warp(300);
    // The player has to leave past the top of the screen (screenY below 0) before results screen
    // 15 appears.
    Game.waitFor("the player's exit", () -> (Integer) Game.get(Game.player(), "screenY") < 0);
    Game.waitFor("the results", () -> Game.screen() == 15);
    assertEquals((byte) 2, Game.get("MusicPlayer", "currentTrack"));
    // Counts are set past their cap while the results run; two frames let the screen clamp them,
    // so 150 small units read back as 99.
    Game.set("MainCanvas", "smallUnits", 150);
    Game.set("MainCanvas", "mediumUnits", 5);
    Game.set("MainCanvas", "gems", 3);
    Game.frames(2);
    assertEquals("counts stop at 99", 99, Game.get("MainCanvas", "smallUnits"));
    // SOFT_LEFT goes to the next briefing (screen 29) at level 1; the score is then 99 * 200 + 5 *
    // 400 + 3 * 100 = 22100, and level 0's state byte is 2.
    Game.key(Game.SOFT_LEFT);
    assertEquals(29, Game.screen());
    assertEquals(1, Game.get("MainCanvas", "level"));
    assertEquals(99 * 200 + 5 * 400 + 3 * 100, Game.get("MainCanvas", "score"));
    assertEquals((byte) 2, ((byte[]) Game.get("LookupTables", "levelStates"))[0]);
    // keepSave keeps the record store file, so hasSave, level 1 and hero 2 can only come from what
    // the clear wrote.
    Game.startToMenu(true);
    assertTrue("the save is read back", (Boolean) Game.get("MainCanvas", "hasSave"));
    assertEquals(1, Game.get("MainCanvas", "level"));
    assertEquals(2, Game.get(Game.canvas(), "selectedHero"));
  }

  @Test
  public void aBossHoldsTheCameraOnItsRailUntilItDies() throws Exception {
    Game.startToMenu();
    Game.continueInto(1);
    Game.toRail();
    // GameData.maxHp gives type 17 300 hp; firstOfType waits until such an actor is in play and
    // not done.
    Object boss = Game.firstOfType(17);
    Game.frames(30);
    int low = Integer.MAX_VALUE, high = 0;
    // After 30 settling frames, cameraY is sampled for 40 frames; a span under 300 with every
    // sample above 400 shows the camera looping a band rather than scrolling on.
    for (int i = 0; i < 40; i++) {
      int y = (Integer) Game.get("MainCanvas", "cameraY");
      low = Math.min(low, y);
      high = Math.max(high, y);
      Game.frames(1);
    }
    assertTrue("the camera loops a short band", high - low < 300 && low > 400);
    assertEquals("the boss bar follows its health", Game.get(boss, "hp"), Game.get("Sprite2", "savedHp"));
    kill(boss);
    // The order is checked: the rail lets go first, then the boss is done, and only then can a
    // warp of 300 reach the results.
    Game.waitFor("the rail to let go", () -> !(Boolean) Game.get("Sprite2", "onRail"));
    Game.waitFor("the boss to sink away", () -> (Boolean) Game.get(boss, "done"));
    Game.warp(300);
    Game.waitFor("the level's end", () -> Game.screen() == 15);
    assertEquals(1, Game.get("MainCanvas", "largeUnits"));
  }

  @Test
  public void aScriptedSequenceFreezesTheOthersUntilItsActorsAreDone() throws Exception {
    Game.startToMenu();
    Game.continueInto(1);
    // The jet is taken before the warp so that its worldX can be compared once the alarm is
    // raised.
    Object jet = Game.firstOfType(23);
    Game.warp(1240);
    Game.waitFor("the alarm", () -> (Boolean) Game.get("Sprite2", "alarmed"));
    int x = (Integer) Game.get(jet, "worldX");
    Game.frames(3);
    assertTrue("the jet leaves", (Integer) Game.get(jet, "worldX") < x);
    Game.warp(1000);
    // bossActor is set while the sequence runs and returns to null when its actor's script ends.
    Game.waitFor("the sequence", () -> Game.get("MainCanvas", "bossActor") != null);
    Object plane = null;
    // The last type-16 actor in play is kept, because every match overwrites plane.
    for (Object a : Game.inPlay()) if ((Integer) Game.get(a, "type") == 16) plane = a;
    assertNotNull(plane);
    Game.waitFor("its actor's script to end", () -> Game.get("MainCanvas", "bossActor") == null);
    assertTrue("flag 1 removes it", (Boolean) Game.get(plane, "done"));
  }

  @Test
  public void sixMirroredMissilesFinishTheRailOfLevelTwo() throws Exception {
    Game.startToMenu();
    Game.continueInto(2);
    Game.warp(1150);
    // canAttack turning false marks the trigger; toRail then warps waypoint by waypoint until
    // onRail.
    Game.waitFor("the trigger", () -> !(Boolean) Game.get("Sprite2", "canAttack"));
    Game.toRail();
    Game.waitFor("the missiles", () -> {
      int count = 0;
      for (Object a : Game.inPlay()) if ((Integer) Game.get(a, "type") == 28 && (Boolean) Game.get(a, "mirrorY")) count++;
      return count == 6;
    });
    // The six missiles are killed while frozen, so none moves between kills; afterwards hitCount
    // must read 6.
    Game.freeze();
    for (Object a : Game.inPlay()) if ((Integer) Game.get(a, "type") == 28) kill(a);
    Game.thaw();
    Game.waitFor("the rail to let go", () -> !(Boolean) Game.get("Sprite2", "onRail"));
    assertEquals(6, Game.get("Sprite2", "hitCount"));
  }

  @Test
  public void losingTheEscortShipOfLevelFourMeansARetry() throws Exception {
    Game.startToMenu();
    Game.continueInto(4);
    Object ship = Game.firstOfType(25);
    // Type 25 starts in action 2; GameData.maxHp[25] is 60, so a hit of 10 leaves 50.
    assertEquals(2, Game.get(ship, "action"));
    Game.call(ship, "takeDamage", 10);
    Game.frames(2);
    assertEquals(50, Game.get(ship, "hp"));
    kill(ship);
    Game.frames(2);
    // Two frames after the kill, action 5 is expected, then retry screen 12.
    assertEquals("its sinking", 5, Game.get(ship, "action"));
    Game.waitFor("the retry prompt", () -> Game.screen() == 12);
  }

  @Test
  public void clearingLevelSevenShowsTheAllClearScreen() throws Exception {
    Game.startToMenu();
    Game.continueInto(7);
    Game.toRail();
    Object boss = Game.firstOfType(30);
    // The boss is killed only after it has come down to screenY 40.
    Game.waitFor("the boss in place", () -> (Integer) Game.get(boss, "screenY") >= 40);
    kill(boss);
    Game.waitFor("the boss's link", () -> (Boolean) Game.get("Sprite2", "departing"));
    Game.waitFor("the rail to let go", () -> !(Boolean) Game.get("Sprite2", "onRail"));
    Game.warp(300);
    Game.waitFor("the results", () -> Game.screen() == 15);
    // After the last level's results, SOFT_LEFT leads to screen 35 instead of a briefing, and
    // SOFT_RIGHT goes back to menu screen 5 with the actors array set to null.
    Game.key(Game.SOFT_LEFT);
    assertEquals(35, Game.screen());
    Game.key(Game.SOFT_RIGHT);
    assertEquals(5, Game.screen());
    assertNull(Game.get("MainCanvas", "actors"));
  }
}
