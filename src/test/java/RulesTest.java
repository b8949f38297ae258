/*
 * Checks pure rules without running a level: key codes to flag bits, sprite boxes under mirroring,
 * anim step data, press and hold tracking, and a save written and read back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RulesTest {
  @Test
  public void keyCodesMapToOneBitEachAndBothSignsAgree() {
    assertEquals(0x10, ImageDraw.toFlag(-5));
    // Key code -3 and its positive form 3 give the same flag.
    assertEquals(ImageDraw.toFlag(-3), ImageDraw.toFlag(3));
    assertEquals(0x20000, ImageDraw.toFlag(-6));
    assertEquals(0x40000, ImageDraw.toFlag(-7));
    assertEquals(0x20, ImageDraw.toFlag('0'));
    assertEquals(0x40, ImageDraw.toFlag('1'));
    assertEquals(0x4000, ImageDraw.toFlag('9'));
    assertEquals(0x10000, ImageDraw.toFlag('#'));
    assertEquals(0x8000, ImageDraw.toFlag('*'));
    // A code with no mapping gives 0, so it sets no bit.
    assertEquals(0, ImageDraw.toFlag(-8));
  }

  /** One module 10x6, one frame drawing it at (2, -3) with box (2, -3, 12, 5), one anim of two steps. */
  private static Sprite sprite() {
    byte[] data = {0, 0, 1, 0, 0, 0, 0, 0, 10, 0, 6, 0, 1, 1, 0, 0, 2, -3, 2, -3, 12, 5, 0, 1, 2, 0, 4, 0, 0};
    Sprite sprite = new Sprite();
    sprite.load(data, 0);
    return sprite;
  }

  @Test
  public void frameBoxesFollowTheMirrorFlags() {
    Sprite sprite = sprite();
    short[] box = new short[4];
    sprite.getFrameRect(box, 0, -1, 0, 0, 0);
    assertArrayEquals(new short[] {2, -3, 12, 5}, box);
    sprite.getFrameRect(box, 0, -1, 1, 0, 0);
    // Mirroring in x negates the x bounds and swaps them, so 2..12 becomes -12..-2. The y mirror
    // below turns -3..5 into -5..3 in the same way.
    assertArrayEquals("mirrored in x", new short[] {-12, -3, -2, 5}, box);
    sprite.getFrameRect(box, 0, -1, 2, 0, 0);
    assertArrayEquals("mirrored in y", new short[] {2, -5, 12, 3}, box);
    sprite.fillBox(box, 0, 1, -1, 3, 0, 0);
    // The expected box is frame 0's box mirrored in both x and y.
    assertArrayEquals("an anim step names its frame", new short[] {-12, -5, -2, 3}, box);
  }

  @Test
  public void animStepsCountTicksAndPartsNameTheirModule() {
    Sprite sprite = sprite();
    assertEquals(2, sprite.getFrameCount(0));
    assertEquals(4, sprite.getFrameTicks(0, 0));
    // The second step reports 0 ticks.
    assertEquals(0, sprite.getFrameTicks(0, 1));
    // frameModuleStart is scaled by 4 before it indexes frameModules, and the first part of frame
    // 0 names a module whose width is 10.
    assertEquals(10, sprite.moduleWidths[sprite.frameModules[sprite.frameModuleStart[0] << 2]]);
  }

  @Test
  public void aKeyIsPressedForOneFrameAndHeldUntilReleased() throws Exception {
    Game.startToMenu();
    // keyPressed is called directly, without a release, so the key stays down for all five frames.
    Game.call(Game.canvas(), "keyPressed", Game.RIGHT);
    Game.frames(5);
    assertTrue("held", (Boolean) Game.call("MainCanvas", "isKeyHeld", 8));
    // Being held for five frames still moves the menu only one item.
    assertEquals("one press moves one item", 1, Game.get("MainCanvas", "menuIndex"));
    Game.call(Game.canvas(), "keyReleased", Game.RIGHT);
    Game.frames(2);
    assertEquals(false, Game.call("MainCanvas", "isKeyHeld", 8));
    Game.call(Game.canvas(), "keyPressed", '6');
    // Press and release both happen before any frame runs, yet the tap must still move the menu,
    // and heldKeys must fall back to 0.
    Game.call(Game.canvas(), "keyReleased", '6');
    Game.frames(2);
    assertEquals("a quick tap still counts", 2, Game.get("MainCanvas", "menuIndex"));
    assertEquals(0, Game.get("MainCanvas", "heldKeys"));
  }

  @Test
  public void theSaveRecordReadsBackWhatWasWritten() throws Exception {
    Game.startToMenu();
    // The record store manager's map of opened stores is read to find the store that the first
    // load opened.
    Object empty = ((java.util.Map<?, ?>) Game.get(MIDletBridge.getRecordStoreManager(), "testOpenRecordStores")).get("Crazy_Boy.rs");
    assertEquals("the first start's load closes the empty store", false, Game.call(empty, "isOpen"));
    Object canvas = Game.canvas();
    Game.set("MainCanvas", "hasSave", true);
    Game.set("MainCanvas", "level", 5);
    Game.set(canvas, "selectedHero", 2);
    Game.call(canvas, "saveGame");
    // Two saves in a row, followed by zeroing the fields, check that loadGame restores the values
    // from the record rather than leaving the fields as they were.
    Game.call(canvas, "saveGame");
    Game.set("MainCanvas", "hasSave", false);
    Game.set("MainCanvas", "level", 0);
    Game.set(canvas, "selectedHero", 0);
    Game.call(canvas, "loadGame");
    assertEquals(true, Game.get("MainCanvas", "hasSave"));
    assertEquals(5, Game.get("MainCanvas", "level"));
    assertEquals(2, Game.get(canvas, "selectedHero"));
  }
}
