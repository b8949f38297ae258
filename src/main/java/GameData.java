/**
 * Per actor type tables, indexed by type id 0-32 (as in MainCanvas.spritePaths). The offsets are
 * byte offsets into an actor's data, -1 where the type lacks the field. Actor types 7 and up share
 * one data layout: 4 link, 5 draw layer, 6 script id (7 its value), 8 and 9 the halved spawn offset
 * from the camera, 10 the chain record (copy count, then dx, dy and delay of each copy).
 */
final class GameData {
  /**
   * A boss's full health is also the top of its health bar.
   */
  static final int[] maxHp = {
    0, 0, 0, 0, 0, 0, 0, 1, 40, 24, 8,
    20, 10, 40, 20, 3, 12, 300, 30, 0,
    0, 1, 1, 10, 6, 60, 80, 600, 10,
    900, 1200, 50, 800 };
  static final int[] scoreValue = {
    0, 0, 0, 0, 0, 0, 0, 0, 300, 0, 100,
    200, 150, 400, 300, 50, 200, 5000, 500, 0,
    0, 0, 0, 0, 100, 0, 1000, 6000, 100,
    8000, 10000, 200, 7000 };
  static final int[] linkIndexOffset = {
    -1, 4, -1, -1, -1, -1, -1, 4, 4, 4, 4,
    4, 4, 4, 4, 4, 4, 4, 4, 4,
    4, 4, 4, 4, 4, 4, 4, 4, 4,
    4, 4, 4, 4 };
  static final int[] orderOffset = {
    -1, -1, -1, -1, -1, -1, -1, 5, 5, 5, 5,
    5, 5, 5, 5, 5, 5, 5, 5, 5,
    5, 5, 5, 5, 5, 5, 5, 5, 5,
    5, 5, 5, 5 };
  static final int[] scriptOffset = {
    -1, -1, -1, -1, -1, -1, -1, 6, 6, 6, 6,
    6, 6, 6, 6, 6, 6, 6, 6, 6,
    6, 6, 6, 6, 6, 6, 6, 6, 6,
    6, 6, 6, 6 };
  static final int[] sizeOffset = {
    -1, -1, -1, -1, -1, -1, -1, 8, 8, 8, 8,
    8, 8, 8, 8, 8, 8, 8, 8, 8,
    8, 8, 8, 8, 8, 8, 8, 8, 8,
    8, 8, 8, 8 };
  static final int[] dataSlot = {
    -1, -1, -1, -1, -1, -1, -1, 10, 10, 10, 10,
    10, 10, 10, 10, 10, 10, 10, 10, 10,
    10, 10, 10, 10, 10, 10, 10, 10, 10,
    10, 10, 10, 10 };

  private GameData() {}
}
