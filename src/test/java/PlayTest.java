/*
 * Walks from the main menu through hero select, the briefing, loading and play, and into the pause
 * and death prompts, reading screen numbers, canvas fields and pixels at each step. Tests reach
 * play either by choosing menu item 0 and pressing through the screens, or by calling
 * Game.startToPlay with a hero index. Saves are written through saveGame before a restart, so that
 * the new-game prompt finds them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
  private static final int BLUE = 0x325adc, RED = 0xdc2828, GREEN = 0x28c83c;

  @Test
  public void newGameOverASaveAsksToClearIt() throws Exception {
    Game.startToMenu();
    Game.set("MainCanvas", "hasSave", true);
    Game.set("MainCanvas", "level", 4);
    Game.call(Game.canvas(), "saveGame");
    Game.startToMenu(true);
    Game.choose(0);
    // With a save present, choosing item 0 shows screen 36 before any new game begins.
    assertEquals(36, Game.screen());
    Game.key(Game.SOFT_RIGHT);
    assertEquals(5, Game.screen());
    // Back returned to the menu with item 0 still selected, so FIRE reopens the prompt and the
    // left soft key confirms it.
    Game.key(Game.FIRE);
    Game.key(Game.SOFT_LEFT);
    Game.waitFor("hero select", () -> Game.screen() == 23);
    // Confirming clears the saved flag and resets level to 0 before hero select appears.
    assertFalse((Boolean) Game.get("MainCanvas", "hasSave"));
    assertEquals(0, Game.get("MainCanvas", "level"));
  }

  @Test
  public void heroSelectShowsEachHeroAndConfirmRaisesThePanel() throws Exception {
    Game.startToMenu();
    Game.choose(0);
    Game.waitFor("hero select", () -> Game.screen() == 23);
    Game.frames(6);
    assertEquals("hero 0's portrait", BLUE, Game.pixel(50, 90));
    assertEquals("the stat bars", GREEN, Game.pixel(41, 154));
    assertEquals(GREEN, Game.pixel(41, 173));
    // 58 * 4 / 6 is 38 in integer arithmetic. Column 77 is the last green one and 78 is not, and
    // hero 2's bar below ends 9 columns earlier, matching 38 - 29.
    assertEquals("hero 0's first bar ends at 58 * 4 / 6 px", GREEN, Game.pixel(77, 154));
    assertFalse(GREEN == Game.pixel(78, 154));
    assertTrue("hero 0 fires its pattern", Game.activeProjectiles("projectiles") > 0);
    Game.key(Game.RIGHT);
    Game.frames(2);
    assertEquals("hero 1's portrait", RED, Game.pixel(50, 90));
    Game.key(Game.LEFT);
    Game.key(Game.LEFT);
    // From hero 1, two LEFT presses pass hero 0 and wrap to hero 2, so the heroes are indexed 0 to
    // 2.
    assertEquals("wraps to hero 2", 2, Game.get(Game.canvas(), "selectedHero"));
    Game.frames(4);
    assertEquals("hero 2's portrait", GREEN, Game.pixel(50, 90));
    assertEquals("hero 2 shows its swipe", 0xff8c3c, Game.pixel(175, 90));
    assertEquals("hero 2's first bar ends at 58 * 3 / 6 px", GREEN, Game.pixel(68, 154));
    assertFalse(GREEN == Game.pixel(69, 154));
    int scroll = (Integer) Game.get(Game.canvas(), "textScroll");
    Game.frames(2);
    assertTrue((Integer) Game.get(Game.canvas(), "textScroll") > scroll);
    Game.key(Game.FIRE);
    // The white flash is waited for first, which shows that confirming passes through it on the
    // way to the briefing.
    Game.waitFor("the flash", () -> Game.pixel(5, 5) == 0xffffff);
    Game.waitFor("the briefing", () -> Game.screen() == 29);
    // The hero chosen on this screen is what the play sprite receives.
    assertEquals(2, Game.get("Sprite2", "hero"));
    Game.key(Game.SOFT_RIGHT);
    assertEquals(23, Game.screen());
    // The first back press returns from the briefing to hero select, and the second leaves hero
    // select for the menu.
    Game.key(Game.SOFT_RIGHT);
    Game.waitFor("the menu", () -> Game.screen() == 5);
  }

  @Test
  public void briefingShowsTheLevelThenLoadingFillsTheBar() throws Exception {
    Game.startToMenu();
    Game.choose(0);
    Game.waitFor("hero select", () -> Game.screen() == 23);
    Game.key(Game.FIRE);
    Game.waitFor("the briefing", () -> Game.screen() == 29);
    Game.frames(2);
    assertEquals("level 0's picture", 0x1e1e3c, Game.pixel(5, 5));
    assertEquals("level 0's title", 0xffffff, Game.pixel(120, 25));
    Game.key(Game.FIRE);
    assertEquals(8, Game.screen());
    // The bar is sampled only once loadStep has reached 3, so that part of it is already filled.
    Game.waitFor("the bar", () -> (Integer) Game.get("MainCanvas", "loadStep") >= 3);
    assertEquals(GREEN, Game.pixel(81, 163));
    Game.waitFor("play", () -> Game.screen() == 9);
    Object[] sprites = (Object[]) Game.get("MainCanvas", "sprites");
    // Each listed sprite slot and animation slot 8 must be filled once play begins.
    for (int type : new int[] {9, 11, 12, 15, 16}) assertNotNull("type " + type, sprites[type]);
    assertNotNull(((Object[]) Game.get("MainCanvas", "animations"))[8]);
    // A fresh level starts the player at 24 hp with a charge of 30.
    assertEquals(24, Game.get(Game.player(), "hp"));
    assertEquals(30, Game.get("Sprite2", "charge"));
  }

  @Test
  public void pauseMenuItemsAndBack() throws Exception {
    Game.startToPlay(0);
    Game.key(Game.SOFT_LEFT);
    assertEquals(11, Game.screen());
    Game.key(Game.UP);
    // UP wraps the pause cursor to 3, and FIRE on item 3 opens screen 32.
    assertEquals("wraps to help", (byte) 3, Game.get(Game.canvas(), "menuCursor"));
    Game.key(Game.FIRE);
    assertEquals(32, Game.screen());
    Game.key(Game.SOFT_RIGHT);
    Game.key('8');
    Game.key('8');
    // After returning from screen 32, two '8' presses must leave the cursor at 1.
    assertEquals((byte) 1, Game.get(Game.canvas(), "menuCursor"));
    Game.key(Game.DOWN);
    Game.key(Game.FIRE);
    assertEquals(31, Game.screen());
    Game.key(Game.FIRE);
    assertFalse((Boolean) Game.get("MainCanvas", "soundEnabled"));
    Game.key(Game.SOFT_RIGHT);
    // DOWN moved the cursor to 2, which opened the sound screen 31; UP moves it back to 1, which
    // opens screen 33.
    Game.key(Game.UP);
    Game.key(Game.FIRE);
    assertEquals(33, Game.screen());
    Game.key(Game.SOFT_RIGHT);
    assertEquals(11, Game.screen());
    Game.key(Game.SOFT_RIGHT);
    // Back on the pause menu resumes play on screen 9 instead of opening a page.
    assertEquals("back resumes", 9, Game.screen());
    Game.key(Game.SOFT_LEFT);
    Game.key(Game.DOWN);
    Game.key(Game.FIRE);
    Game.key(Game.FIRE);
    assertEquals("the main menu", 5, Game.screen());
    // Leaving play through the pause menu drops the actors array.
    assertEquals(null, Game.get("MainCanvas", "actors"));
  }

  @Test
  public void deathOffersARetryOrHeroSelect() throws Exception {
    Game.startToPlay(1);
    // Damage equal to the full 24 hp kills the player and brings up the retry prompt, screen 12.
    Game.call(Game.player(), "takeDamage", 24);
    Game.waitFor("the retry prompt", () -> Game.screen() == 12);
    Game.key(Game.SOFT_LEFT);
    Game.waitFor("the level again", () -> Game.screen() == 9);
    // Retrying restores the full 24 hp.
    assertEquals(24, Game.get(Game.player(), "hp"));
    Game.call(Game.player(), "takeDamage", 24);
    Game.waitFor("the retry prompt", () -> Game.screen() == 12);
    Game.key(Game.SOFT_RIGHT);
    assertEquals(23, Game.screen());
  }
}
