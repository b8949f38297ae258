// Stand-in for the Nokia UI API's DirectGraphics, which no reachable registry serves: only the
// flipped image draw that the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
  int FLIP_HORIZONTAL = 0x2000;
  int FLIP_VERTICAL = 0x4000;

  /**
   * Draws the whole image at (x, y) by the Graphics anchor; manipulation 0, FLIP_HORIZONTAL,
   * FLIP_VERTICAL or both.
   */
  void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
