/**
 * Static tables read by index. mapImageIds has nine entries and picks the map image that
 * MapView.loadMapImage loads, so theme 3 gives "map3". levelStates, also nine entries long, is the
 * only table that is not final, so its entries can change at run time. Each two-dimensional table
 * has three rows, and all rows in a table have the same width: 3, 4 or 6. A row index must stay
 * from 0 to 2 and a column index below that width.
 */
final class LookupTables {

  public static byte[] levelStates = { 0x1,
                            0x1, 0x1, 0x1,
                            0x1, 0x1, 0x1,
                            0x1, 0x1 };
  public static final byte[] mapImageIds = { 0x0,
                                   0x1, 0x1,
                                   0x3, 0x1,
                                   0x1, 0x2,
                                   0x2, 0x0 };

  static {
    short[][] positions =
      { { 56, 104 }, // 0x38 0x68
        { 62, 50 },
        { 80, 74 },
        { 18, 56 },
        { 14, 98 },
        { 25, 109 },
        { 168, 40 },
        { 130, 80 },
        { 119, 101 } };
  }

  public static final int[][] moveSpeeds =
    {
      { 0x4, 0x7, 0x6 },
      { 0x3, 0x6, 0x5 },
      { 0x5, 0x8, 0x7 }
    };

  public static final int[] powerRatings = { 0x4, 0x5, 0x3 };

  public static final int[][] firstShotDamage = {
      { 0x3, 0x4, 0x4, 0x4 },
      { 0x1, 0x2, 0x14, 0xa },
      { 0x2, 0x7, 0x5, 0x3 }
    };

  public static final int[][] stepTable =
    {
      { 0x2, 0x3, 0x3, 0x4 },
      { 0x1, 0x2, 0x3, 0x4 },
      { 0x1, 0x2, 0x3, 0x4 }};

  public static final int[][] secondShotDamage = {
    { 0x3, 0x2, 0x3, 0x4 },
    { 0x1, 0x2, 0x3, 0x4 },
    { 0x5, 0x6, 0x7, 0x8 } };

  /**
   * Per hero: the fire interval of each form, then the companion's interval at upgrade levels 0-3.
   */
  public static final int[][] fireIntervals = {
    { 0x4, 0x6, 0xc, 0xa, 0x8, 0x6 },
    { 0x5, 0x4, 0xc, 0xa, 0x8, 0x6 },
    { 0x4, 0x5, 0xc, 0xa, 0x8, 0x6 } };

}
