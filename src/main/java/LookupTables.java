final class LookupTables {

  public static byte[] flags = { 0x1,
                            0x1, 0x1, 0x1,
                            0x1, 0x1, 0x1,
                            0x1, 0x1 };
  /**
   * Indexed by theme 0..8 in MapView.loadMapImage; the value is appended to "map" to name the
   * image, so themes with equal values share one image.
   */
  public static final byte[] typeTable = { 0x0,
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

  public static final int[][] groupTable =
    {
      { 0x4, 0x7, 0x6 },
      { 0x3, 0x6, 0x5 },
      { 0x5, 0x8, 0x7 }
    };

  public static final int[] groupSizes = { 0x4, 0x5, 0x3 };

  public static final int[][] statTable = {
      { 0x3, 0x4, 0x4, 0x4 },
      { 0x1, 0x2, 0x14, 0xa },
      { 0x2, 0x7, 0x5, 0x3 }
    };

  public static final int[][] stepTable =
    {
      { 0x2, 0x3, 0x3, 0x4 },
      { 0x1, 0x2, 0x3, 0x4 },
      { 0x1, 0x2, 0x3, 0x4 }};

  public static final int[][] orderTable = {
    { 0x3, 0x2, 0x3, 0x4 },
    { 0x1, 0x2, 0x3, 0x4 },
    { 0x5, 0x6, 0x7, 0x8 } };

}
