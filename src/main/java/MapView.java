/*
 * Loads one level's header and tile bytes from "/pf.bin" and a background image, then draws the
 * 240 by 320 view from that image with wrap-around. loadLevel and loadMapImage must run before
 * drawMap, and ImageDraw.setGraphics before each draw. drawMap tracks the camera in 16-pixel tiles
 * and keeps a vertical wrapOffset, adjusted once whenever Sprite2.frozen is set and then clearing
 * that flag.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class MapView {
  private static int mapWidth;
  private static int mapHeight;
  private static int depth;
  private static int scrollY;
  static byte[] tileData;
  private static int levelCount;
  private static boolean redrawNeeded;
  private static int cameraTileX;
  private static int cameraTileY;
  private static int tileStartX;
  private static int tileStartY;
  private static Image mapImage;
  /**
   * Pixel shift added to originY when picking the image row; loadLevel resets it to 0.
   */
  private static int wrapOffset;

  private MapView() {}

  public static final void loadLevel(int level) {
    wrapOffset = 0;
    try {
      // A missing resource gives a null stream, and the NullPointerException that follows is
      // caught below.
      InputStream stream = "".getClass().getResourceAsStream("/pf.bin");
      // The file must fit in 30720 bytes: once the buffer is full, read is asked for 0 bytes,
      // returns 0 and the loop ends.
      byte[] data = new byte[30720]; //0x7800
      // A read may return fewer bytes than asked, so reading goes on until the stream ends.
      int got = 0x0;
      int count;
      while ((count = stream.read(data, got, data.length - got)) > 0x0) {
        got += count;
      }
      stream.close();
      ImageDraw.collectGarbage();
      // The layout is a level count, then one end offset per level, then level blocks; level 0
      // starts at offset 0. With 3 levels, level 1 starts at the short at byte 2, ends at the
      // short at byte 4, and its header begins at byte 8 plus that start.
      levelCount = ImageDraw.readShort(data, 0x0);
      int prevOffset = 0x0;
      if (level > 0x0) {
        prevOffset = ImageDraw.readShort(data, 0x2 + (level - 0x1) * 0x2);
      }
      int levelSize = ImageDraw.readShort(data, 0x2 + level * 0x2) - prevOffset;
      mapWidth = ImageDraw.readShort(data, 0x2 + levelCount * 0x2 + prevOffset);
      mapHeight = ImageDraw.readShort(data, 0x2 + levelCount * 0x2 + prevOffset + 0x2);
      depth = ImageDraw.readShort(data, 0x2 + levelCount * 0x2 + prevOffset + 0x2 + 0x2);
      scrollY = ImageDraw.readShort(data, 0x2 + levelCount * 0x2 + prevOffset + 0x2 + 0x2 + 0x2);
      // Each level block begins with an 8-byte header of four shorts: width, height, depth and
      // scrollY.
      tileData = new byte[levelSize - 0x8];
      System.arraycopy(data, 0x2 + levelCount * 0x2 + prevOffset + 0x2 + 0x2 + 0x2 + 0x2, tileData, 0x0, levelSize - 0x8);
      ImageDraw.collectGarbage();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  static final void loadMapImage(int theme) {
    try {
      mapImage = ImageDraw.loadImage("map" + LookupTables.mapImageIds[theme]);
    } catch(Exception err) {
      err.printStackTrace();
    }
    // loadImage returns null instead of throwing, so a failed load shows up here as a
    // NullPointerException.
    mapImage.getWidth();
    // Makes the next drawMap reset the camera tiles.
    redrawNeeded = true;
  }

  static final void release() {
    tileData = null;
    mapImage = null;
    System.gc();
  }

  /**
   * Origins are in pixels and tiles are 16 pixels, so the view spans 15 tiles across and 20 down.
   */
  static final void drawMap(int originX, int originY) {
    int tileX = originX >> 0x4;
    int tileEndX = tileX + 0xF;
    int tileY = originY >> 0x4;
    int tileEndY = tileY + 0x14;
    // The camera resets on request, or after a jump of over 16 tiles across or 21 down, unless the
    // frozen path below handles it.
    if (redrawNeeded || (cameraTileX > tileX ? cameraTileX - tileX : tileX - cameraTileX) > 0x10 || (cameraTileY > tileY ? cameraTileY - tileY : tileY - cameraTileY) > 0x15) {
      redrawNeeded = false;
      if (!Sprite2.frozen) {
        cameraTileX = tileX;
        cameraTileY = tileY;
        tileStartX = tileEndX;
        tileStartY = tileEndY;
      }
    }
    if (Sprite2.frozen) {
      // Keeps the image row steady over a vertical jump: going from tile 10 to tile 30 adds -320,
      // which cancels the 320-pixel rise in originY.
      wrapOffset += cameraTileY * 0x10 - tileY * 0x10;
      cameraTileX = tileX;
      cameraTileY = tileY;
      tileStartX = tileEndX;
      tileStartY = tileEndY;
      Sprite2.frozen = false;
    }
    int srcX;
    int srcY;
    int splitX;
    int splitY;
    if (cameraTileX != tileX) {
      srcX = 0x0;
      srcY = 0x0;
      splitX = 0x0;
      splitY = 0x0;
      cameraTileX = tileX;
      tileStartX = tileEndX;
    }
    if (cameraTileY != tileY) {
      cameraTileY = tileY;
      tileStartY = tileEndY;
    }
    // srcY is brought back into 0 to 319 when originY plus wrapOffset is negative.
    srcX = originX % 240;
    srcY = (originY + wrapOffset) % 320;
    if (srcY < 0) { srcY += 320; }
    splitX = (originX + 240) % 240;
    splitY = (originY + 320 + wrapOffset) % 320;
    if (splitY < 0) { splitY += 320; }
    // The view may wrap past the image edges, so it is drawn in up to four parts.
    if (splitX > srcX) {
      if (splitY > srcY) {
        drawTile(srcX, srcY, 240, 320, 0, 0);
      } else {
        drawTile(srcX, srcY, 240, 320 - splitY, 0, 0);
        drawTile(srcX, 0, 240, splitY, 0, 320 - splitY);
      }
    } else if (splitY > srcY) {
      drawTile(srcX, srcY, 240 - splitX, 320, 0, 0);
      drawTile(0, srcY, splitX, 320, 240 - splitX, 0);
    } else {
      drawTile(srcX, srcY, 240 - splitX, 320 - splitY, 0, 0);
      drawTile(srcX, 0, 240 - splitX, splitY, 0, 320 - splitY);
      drawTile(0, srcY, splitX, 320 - splitY, 240 - splitX, 0);
      drawTile(0, 0, splitX, splitY, 240 - splitX, 320 - splitY);
    }
  }

  /**
   * Draws the whole map image at top-left so that source point (x + 32, y) lands at (destX,
   * destY); width and height do not limit the drawing.
   */
  private static void drawTile(int x, int y, int width, int height, int destX, int destY) {
    ImageDraw.graphics.drawImage(mapImage, destX - x - 0x20, destY - y, 0x0);
  }

  public static final int getDepth() {
    return depth;
  }

  /**
   * Loaded from the level header and may be replaced with setScrollY until the next loadLevel.
   */
  public static final int getScrollY() {
    return scrollY;
  }
  
  public static final void setScrollY(int value) {
    scrollY = value;
  }
}
