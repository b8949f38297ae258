/*
 * Follows the first start: the sound prompt, the logo on screen 27 and the splash on screen 28, up
 * to the menu. The tests show that the prompt's left soft key turns sound on and its right soft
 * key turns it off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
  @Test
  public void confirmTurnsSoundOnAndReachesTheMenu() throws Exception {
    Game.start();
    Game.frames(3);
    assertEquals("the prompt background", 0x142878, Game.pixel(5, 5));
    // The prompt is answered only after it has been shown for more than 1600 ms.
    Game.waitFor("the prompt", () -> (Long) Game.get(Game.canvas(), "stateTime") < System.currentTimeMillis() - 1600);
    Game.key(Game.SOFT_LEFT);
    assertEquals(2, Game.screen());
    // Confirming switches the music to track 6 while the logo plays.
    assertEquals((byte) 6, Game.get("MusicPlayer", "currentTrack"));
    Game.waitFor("the logo to end", () -> Game.screen() == 27);
    Game.waitFor("the splash", () -> Game.screen() == 28 && (Integer) Game.get(Game.canvas(), "splashFrame") > 14);
    assertEquals("the splash art", 0x145028, Game.pixel(5, 5));
    // The '5' key leaves the splash for the menu, where track 0 replaces track 6.
    Game.key('5');
    Game.waitFor("the menu", () -> Game.screen() == 5);
    Game.frames(3);
    assertTrue((Boolean) Game.get("MainCanvas", "soundEnabled"));
    assertEquals((byte) 0, Game.get("MusicPlayer", "currentTrack"));
    assertEquals("the first menu icon", 0x78c850, Game.pixel(120, 290));
  }

  @Test
  public void backTurnsSoundOff() throws Exception {
    Game.start();
    Game.waitFor("the prompt", () -> (Long) Game.get(Game.canvas(), "stateTime") < System.currentTimeMillis() - 1600);
    Game.key(Game.SOFT_RIGHT);
    assertEquals(2, Game.screen());
    assertFalse((Boolean) Game.get("MainCanvas", "soundEnabled"));
  }
}
