/*
 * Static drawing helpers built around one Graphics and its Nokia DirectGraphics, both set by
 * setGraphics before any drawing. drawImage skips regions that lie outside the 240 by 320 screen.
 * Because drawMode is 1, it then draws the whole image through DirectGraphics, placed and clipped
 * so that only the requested region shows. Key-code mapping, big-endian short reads, PNG loading
 * and a gc helper are used by other classes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageDraw {
  static Graphics graphics;
  public static DirectGraphics directGraphics;
  /**
   * Fixed at 1, so each constant below takes row 1, the DirectGraphics flips (0, FLIP_HORIZONTAL
   * 0x2000, FLIP_VERTICAL 0x4000, both 0x6000); row 0 holds the matching Sprite transforms for
   * drawRegion.
   */
  private static final byte drawMode = 0x1;
  private static final int transformNone = (new int[][]
    {
      {0x0, 0x2, 0x1, 0x3},
      {0x0, 0x2000, 0x4000, 0x6000} // 8192, 16384, 24576
    }[drawMode][0x0]);
  private static final int transformFlipX = (new int[][]
    {
      {0x0, 0x2, 0x1, 0x3},
      {0x0, 0x2000, 0x4000, 0x6000}
    }[drawMode][0x1]);
  private static final int transformFlipY = (new int[][]
    {
      {0x0, 0x2, 0x1, 0x3},
      {0x0, 0x2000, 0x4000, 0x6000}
    }[drawMode][0x2]);
  private static final int transformFlipXY = (new int[][]
    {
      {0x0, 0x2, 0x1, 0x3},
      {0x0, 0x2000, 0x4000, 0x6000}
    }[drawMode][0x3]);

  /**
   * MapView also draws through graphics, so this must be called for the frame before any drawing.
   */
  static final void setGraphics(Graphics g) {
    graphics = g;
    directGraphics = DirectUtils.getDirectGraphics(graphics);
  }
  /**
   * For example, flipX alone gives 0x2000 under the active drawMode.
   */
  static final int getTransform(boolean flipX, boolean flipY) {
    if ((!flipX) && (!flipY)) { return transformNone; }
    if ((flipX) && (!flipY)) { return transformFlipX; }
    if ((!flipX) && (flipY)) { return transformFlipY; }
    if ((flipX) && (flipY)) { return transformFlipXY; }
    return transformNone;
  }

  /**
   * extents holds how far the image reaches right, left, down and up from (x, y) under the anchor;
   * with no horizontal or vertical flag that reach is 0.
   */
  private static boolean isOnScreen(int x, int y, int width, int height, int flag) {
    boolean visible = true;
    int[] extents;
    if (((flag) & Graphics.LEFT) != 0) {
      extents = new int[] {width, 0x0, 0x0, 0x0};
    } else if (((flag) & Graphics.RIGHT) != 0) {
      extents = new int[] {0x0, width, 0x0, 0x0};
    } else if (((flag) & Graphics.HCENTER) != 0) {
      extents = new int[] {width >> 1, width >> 1, 0x0, 0x0};
    } else {
      extents = new int[] {0x0, 0x0, 0x0, 0x0};
    }
    if (((flag) & Graphics.TOP) != 0) {
      extents[0x2] = height;
      extents[0x3] = 0x0;
    } else if (((flag) & Graphics.BOTTOM) != 0) {
      extents[0x2] = 0x0;
      extents[0x3] = height;
    } else if (((flag) & Graphics.VCENTER) != 0) {
      extents[0x2] = height >> 1;
      extents[0x3] = height >> 1;
    }
    // Example: LEFT anchor, x = -20, width 16 gives -4, which is not above 0, so the image is
    // skipped.
    if (!((x + extents[0x0] > 0) && (x - extents[0x1] < 240) && (y + extents[0x2] > 0) && (y - extents[0x3] < 320))) {
      visible = false;
    }
    return visible;
  }

  static final void drawImage(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {

    if (isOnScreen(x, y, width, height, anchor) != false) {
      switch (drawMode) {
      case 0x0:
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
        break;
      case 0x1:
        drawTransformed(image, srcX, srcY, width, height, transform, x, y, anchor);
        break;
      }
    }
    return;
  }

  /**
   * DirectGraphics draws the whole image, so the clip limits output to the region; the clip is
   * then reset to the full screen, so any clip the caller set is lost.
   */
  private static void drawTransformed(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
    int[] position = computeDrawPosition(image, srcX, srcY, width, height, transform, x, y, anchor);
    setClip(graphics, position[0x2], position[0x3], width, height);
    // TOP | LEFT, since the anchor was already applied in computeDrawPosition.
    directGraphics.drawImage(image, position[0x0], position[0x1], Graphics.LEFT | Graphics.TOP, transform);
    setClip(graphics, 0x0, 0x0, 240, 320);
  }

  /**
   * Returns {imageX, imageY, clipX, clipY}. The image is shifted so the region lands at x,
   * measured in the flipped image when flipping: width 100, srcX 10, width 20 and flipX put the
   * region at 70, so imageX is x - 70.
   */
  private static int[] computeDrawPosition(Image img, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
    int[] position = {x, y, x, y};
    if(((transform) & transformFlipX) != 0) {
      position[0x0] -= img.getWidth() - srcX - width;
    } else {
      position[0x0] -= srcX;
    }
    if (((transform) & transformFlipY) != 0) {
      position[0x1] -= img.getHeight() - srcY - height;
    } else {
      position[0x1] -= srcY;
    }

    // The anchor moves the image and the clip alike, turning them into top-left coordinates.
    if(((anchor) & Graphics.HCENTER) != 0) {
      position[0x0] -= width / 2;
      position[0x2] -= width / 2;
    } else if (((anchor) & Graphics.RIGHT) != 0) {
      position[0x0] -= width;
      position[0x2] -= width;
    }
    if(((anchor) & Graphics.VCENTER) != 0) {
      position[0x1] -= height / 2;
      position[0x3] -= height / 2;
    } else if (((anchor) & Graphics.BOTTOM) != 0) {
      position[0x1] -= height;
      position[0x3] -= height;
    }
    return position;
  }

  /**
   * Maps a key code to a bitmask: ±1 to ±7 share bits 0x1 to 0x40000, KEY_POUND gives 0x10000,
   * KEY_STAR gives 0x8000 and any other code gives 0.
   */
  static final int toFlag(int flag) {
    int result = 0x0;
    switch (flag) {
    case -0x7:
    case 0x7:
      result = 0x40000;
      break;
    case -0x6:
    case 0x6:
      result = 0x20000;
      break;
    case -0x5:
    case 0x5:
      result = 0x10;
      break;
    case -0x4:
    case 0x4:
      result = 0x8;
      break;
    case -0x3:
    case 0x3:
      result = 0x4;
      break;
    case -0x2:
    case 0x2:
      result = 0x2;
      break;
    case -0x1:
    case 0x1:
      result = 0x1;
      break;
    case 0x23:
      result = 0x10000;
      break;
    case 0x2a:
      result = 0x8000;
      break;
    case 0x30:
      result = 0x20;
      break;
    case 0x31:
    case 0x32:
    case 0x33:
    case 0x34:
    case 0x35:
    case 0x36:
    case 0x37:
    case 0x38:
    case 0x39:
      // For '5' (0x35) this is 0x20 << 5 = 0x400; '0' to '9' take bits 0x20 to 0x4000.
      result = 0x20 << flag - 0x30;
      break;
    }
    return result;
  }

  static final void collectGarbage() {
    System.gc();
    Thread.yield();
  }

  /**
   * Unsigned big-endian 16-bit value: bytes 0x01, 0x2C give 300.
   */
  static final int readShort(byte[] data, int offset) {
    return (data[offset] & 0xFF) << 0x8 | data[offset + 0x1] & 0xFF;
  }
  static final void setClip(Graphics g, int x, int y, int width, int height) {
    g.setClip(x, y, width, height);
  }

  /**
   * Failure is only printed, so callers get null when the PNG is missing or invalid.
   */
  static final Image loadImage(String path) {
    Image image = null;
    try {
      image = Image.createImage("/"+ path +".png");
    } catch (Exception ex) {
      System.out.println("########### " + "图片 " + path + ".png 加载失败! ###########");
    }
    return image;
  }
  private ImageDraw() {}
}
