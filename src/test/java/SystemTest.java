/*
 * Checks system events: a pause from the platform freezes play and blanks the screen until any key
 * resumes it, and screen taps stand in for keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SystemTest {
  @Test
  public void pauseFreezesBehindThePromptUntilAnyKey() throws Exception {
    Game.startToMenu();
    Game.choose(4);
    // The pause arrives through the MIDlet access, as it would from the device.
    MIDletBridge.getMIDletAccess().pauseApp();
    Game.frames(2);
    assertTrue((Boolean) Game.get(Game.canvas(), "paused"));
    int scroll = (Integer) Game.get("MainCanvas", "helpScroll");
    Game.frames(3);
    assertEquals("the help text is frozen", scroll, Game.get("MainCanvas", "helpScroll"));
    assertEquals("the screen is blanked", 0, Game.pixel(5, 5));
    assertEquals(Player.PREFETCHED, ((Player) Game.get("MusicPlayer", "midiPlayer")).getState());
    // The key that ends the pause only resumes: the sound and screen stay as they were, and the
    // music restarts.
    Game.key(Game.SOFT_RIGHT);
    assertFalse((Boolean) Game.get(Game.canvas(), "paused"));
    assertEquals(Player.STARTED, ((Player) Game.get("MusicPlayer", "midiPlayer")).getState());
    assertEquals("the key only resumed", 16, Game.screen());
  }

  @Test
  public void tapsActAsFireOnTheSplashAndAsSoftKeysInTheCorners() throws Exception {
    Game.start();
    Game.waitFor("the prompt", () -> (Long) Game.get(Game.canvas(), "stateTime") < System.currentTimeMillis() - 1600);
    // A tap in the bottom-left corner acts as the left soft key and confirms the prompt.
    Game.tap(10, 300);
    Game.waitFor("the splash", () -> Game.screen() == 28 && (Integer) Game.get(Game.canvas(), "splashFrame") > 12);
    // A tap in the middle of the splash acts as FIRE and leads to the menu.
    Game.tap(120, 100);
    Game.waitFor("the menu", () -> Game.screen() == 5);
    Game.choose(3);
    Game.tap(15, 305);
    assertFalse("bottom left is the left soft key", (Boolean) Game.get("MainCanvas", "soundEnabled"));
    Game.tap(120, 305);
    // A tap at the bottom centre changes nothing on the sound screen.
    assertEquals(26, Game.screen());
    Game.tap(225, 305);
    assertEquals("bottom right is the right soft key", 5, Game.screen());
  }
}
