// Stand-in for the Nokia UI API's DirectUtils, which no reachable registry serves: it wraps a MIDP
// Graphics, and the flips become MIDP region transforms.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
  private DirectUtils() {}

  public static DirectGraphics getDirectGraphics(final Graphics g) {
    return new DirectGraphics() {
      public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
        int transform = flipX ? (flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
            : (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
      }
    };
  }
}
