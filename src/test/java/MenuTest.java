/*
 * Drives the main menu through the shared Game helper and checks the menu index, screen number,
 * flags and painted pixels that each key or choice leaves behind. Each test begins with
 * Game.startToMenu. The continue test writes a save first and then starts again with
 * startToMenu(true), after which the saved values are expected back. The exit and more-games tests
 * first wrap the emulator in a recording proxy, so that platform requests made while the game
 * leaves can be counted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class MenuTest {
  @Test
  public void leftAndRightCycleTheItemsAndWrap() throws Exception {
    Game.startToMenu();
    assertEquals(0, Game.get("MainCanvas", "menuIndex"));
    Game.key(Game.LEFT);
    // From index 0 a single LEFT must land on 5, so without a save the menu holds six items and
    // LEFT wraps from the first item to the last.
    assertEquals("wraps to the last of six items", 5, Game.get("MainCanvas", "menuIndex"));
    Game.key(Game.RIGHT);
    // RIGHT brings the index back to 0, and '6' then moves it one further to 1, so the '6' key
    // steps forward like RIGHT does.
    Game.key('6');
    assertEquals(1, Game.get("MainCanvas", "menuIndex"));
    // Frames are run before sampling so that the new selection has been painted at the icon spot.
    Game.frames(2);
    assertEquals("the more-games icon", 0x9ca078, Game.pixel(120, 290));
  }

  @Test
  public void continueIsListedOnlyWithASave() throws Exception {
    Game.startToMenu();
    // The flag and level are set before saveGame so that the written record carries them; after
    // the restart both must read back as true and 3.
    Game.set("MainCanvas", "hasSave", true);
    Game.set("MainCanvas", "level", 3);
    Game.call(Game.canvas(), "saveGame");
    Game.startToMenu(true);
    assertTrue((Boolean) Game.get("MainCanvas", "hasSave"));
    assertEquals(3, Game.get("MainCanvas", "level"));
    Game.key(Game.RIGHT);
    Game.frames(2);
    // With a save, index 1 paints a different icon than the more-games icon seen at index 1
    // without one, so an extra item is inserted at that place.
    assertEquals("the continue icon", 0x8ab464, Game.pixel(120, 290));
    Game.key(Game.LEFT);
    Game.key(Game.LEFT);
    // Two LEFT presses from 1 pass 0 and wrap to 6, which gives seven items when a save exists.
    assertEquals("wraps to the last of seven items", 6, Game.get("MainCanvas", "menuIndex"));
  }

  @Test
  public void soundOptionTogglesTheSoundAndBackReturns() throws Exception {
    Game.startToMenu();
    Game.choose(3);
    assertEquals(26, Game.screen());
    Game.key(Game.FIRE);
    assertFalse((Boolean) Game.get("MainCanvas", "soundEnabled"));
    Game.frames(2);
    assertEquals("the off mark", 0xdc2828, Game.pixel(140, 160));
    // FIRE turned the sound off, and the left soft key turns it back on, so both keys toggle the
    // option on this screen.
    Game.key(Game.SOFT_LEFT);
    assertTrue((Boolean) Game.get("MainCanvas", "soundEnabled"));
    Game.key(Game.SOFT_RIGHT);
    assertEquals(5, Game.screen());
  }

  @Test
  public void helpScrollsAndTheReleasedSequenceTogglesTheCheat() throws Exception {
    Game.startToMenu();
    Game.choose(4);
    assertEquals(16, Game.screen());
    int scroll = (Integer) Game.get("MainCanvas", "helpScroll");
    Game.frames(3);
    // helpScroll only decreases while frames run, which shows that the help text scrolls by itself
    // without any key.
    assertTrue((Integer) Game.get("MainCanvas", "helpScroll") < scroll);
    for (char c : "2288464".toCharArray()) Game.key(c);
    Game.key('9');
    for (char c : "228846465".toCharArray()) Game.key(c);
    // The seven-key run is broken by '9' and must not count; only the full run typed afterwards
    // switches the flag on.
    assertTrue("a wrong key restarts the sequence", (Boolean) Game.get("MainCanvas", "cheatEnabled"));
    Game.key(Game.SOFT_RIGHT);
    assertEquals(5, Game.screen());
    // The flag is cleared again so that later tests do not start with it on.
    Game.set("MainCanvas", "cheatEnabled", false);
  }

  @Test
  public void aboutScrollsTheCreditsAndBackReturns() throws Exception {
    Game.startToMenu();
    Game.choose(5);
    assertEquals(24, Game.screen());
    int scroll = (Integer) Game.get("MainCanvas", "helpScroll");
    Game.frames(3);
    assertTrue((Integer) Game.get("MainCanvas", "helpScroll") < scroll);
    Game.key(Game.SOFT_RIGHT);
    assertEquals(5, Game.screen());
  }

  @Test
  public void exitAsksThenOpensMoreGamesAndQuits() throws Exception {
    Game.startToMenu();
    // The recorder is installed before the choice so that a request made on the way out is caught.
    List<String> requests = recordPlatformRequests();
    Game.choose(6);
    assertEquals(37, Game.screen());
    Game.key(Game.SOFT_RIGHT);
    assertEquals(5, Game.screen());
    Game.key(Game.FIRE);
    Game.key(Game.FIRE);
    // Back from the exit prompt returns to screen 5, where index 6 is still selected, so FIRE
    // reopens the prompt and a second FIRE reaches screen 13.
    assertEquals(13, Game.screen());
    Game.key(Game.FIRE);
    Game.waitFor("the quit", () -> !(Boolean) Game.get("MainCanvas", "running"));
    assertEquals(1, requests.size());
  }

  @Test
  public void backOnTheExitPageQuitsWithoutThePage() throws Exception {
    Game.startToMenu();
    List<String> requests = recordPlatformRequests();
    Game.choose(6);
    Game.key(Game.FIRE);
    Game.key(Game.SOFT_RIGHT);
    Game.waitFor("the quit", () -> !(Boolean) Game.get("MainCanvas", "running"));
    // The right soft key on screen 13 quits without a platform request, whereas FIRE there makes
    // exactly one.
    assertEquals(0, requests.size());
  }

  @Test
  public void moreGamesOpensThePageAndQuits() throws Exception {
    Game.startToMenu();
    List<String> requests = recordPlatformRequests();
    Game.choose(2);
    Game.waitFor("the quit", () -> !(Boolean) Game.get("MainCanvas", "running"));
    assertEquals(1, requests.size());
    assertNotEquals("", requests.get(0));
  }

  /** Wraps the emulator so that the MIDlet's platform requests are recorded on their way. */
  private static List<String> recordPlatformRequests() {
    List<String> requests = new ArrayList<>();
    MicroEmulator emulator = MIDletBridge.getMicroEmulator();
    // Every call on the proxy is passed on to the emulator that was installed before it, with the
    // same arguments; only the argument of platformRequest is copied into the list first.
    MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MenuTest.class.getClassLoader(),
        new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
          if (method.getName().equals("platformRequest")) requests.add((String) args[0]);
          return method.invoke(emulator, args);
        }));
    return requests;
  }
}
