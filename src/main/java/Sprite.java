import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads one ".bsprite" resource and draws its frames and anims through MIDP's drawRegion.
 *
 * Layout, shorts big-endian: a palette count byte, then per palette a short length and that many
 * PNG bytes; a short module count, then per module x, y, width and height as shorts (the source
 * rect in the palette image); a short frame count, then per frame a part count byte, four bytes per
 * part (module, flip bits, signed x and y offsets) and four signed bytes of hit box (left, top,
 * right, bottom); a short anim count, then per anim a frame count byte and (frame, ticks) byte
 * pairs. Flip bits, like draw flags, are 1 to mirror x and 2 to mirror y.
 */
final class Sprite {
  /**
   * Four bytes per frame part; the first is the module index.
   */
  byte[] frameModules;
  /**
   * A frame's first part, counted in parts.
   */
  short[] frameModuleStart;
  byte[] moduleWidths;
  int palette;
  private short[] modules;
  private byte[] frameBoxes;
  private byte[][] anims;
  private byte[][] paletteData;
  private Image image;
  /**
   * Per anim: the frame and the ticks spent on it, for the anims that advance by themselves.
   */
  private int[] playFrame;
  private int[] playTick;
  /**
   * The MIDP region transform for each pair of flip bits, as in row 0 of ImageDraw's tables.
   */
  private static final int[] transforms = {0x0, 0x2, 0x1, 0x3};

  final void load(byte[] data, int offset) {
    int count = data[offset++] & 0xFF;
    paletteData = new byte[count][];
    for (int i = 0; i < count; i++) {
      int length = ImageDraw.readShort(data, offset);
      paletteData[i] = new byte[length];
      System.arraycopy(data, offset + 2, paletteData[i], 0, length);
      offset += 2 + length;
    }
    count = ImageDraw.readShort(data, offset);
    offset += 2;
    modules = new short[count << 2];
    moduleWidths = new byte[count];
    for (int i = 0; i < count << 2; i++, offset += 2) {
      modules[i] = (short) ImageDraw.readShort(data, offset);
    }
    for (int i = 0; i < count; i++) {
      moduleWidths[i] = (byte) modules[(i << 2) + 2];
    }
    count = ImageDraw.readShort(data, offset);
    offset += 2;
    frameModuleStart = new short[count + 1];
    frameBoxes = new byte[count << 2];
    int start = offset;
    for (int i = 0; i < count; i++) {
      frameModuleStart[i + 1] = (short) (frameModuleStart[i] + (data[offset] & 0xFF));
      offset += 1 + ((data[offset] & 0xFF) << 2) + 4;
    }
    frameModules = new byte[frameModuleStart[count] << 2];
    offset = start;
    for (int i = 0; i < count; i++) {
      int parts = data[offset] & 0xFF;
      System.arraycopy(data, offset + 1, frameModules, frameModuleStart[i] << 2, parts << 2);
      System.arraycopy(data, offset + 1 + (parts << 2), frameBoxes, i << 2, 4);
      offset += 1 + (parts << 2) + 4;
    }
    count = ImageDraw.readShort(data, offset);
    offset += 2;
    anims = new byte[count][];
    playFrame = new int[count];
    playTick = new int[count];
    for (int i = 0; i < count; i++) {
      anims[i] = new byte[(data[offset] & 0xFF) << 1];
      System.arraycopy(data, offset + 1, anims[i], 0, anims[i].length);
      offset += 1 + anims[i].length;
    }
  }

  /**
   * Builds the image of one palette. The module range (first, last; -1 for all) and the palette
   * to copy from (-1 for none) are always passed as the whole set.
   */
  final void setBounds(int pal, int firstModule, int lastModule, int copyPalette) {
    palette = pal;
    image = Image.createImage(paletteData[pal], 0, paletteData[pal].length);
  }

  /**
   * Drops the PNG bytes once the image is built.
   */
  final void reset() {
    paletteData = null;
  }

  final void draw(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
    boolean mirrorX = (flags & 1) != 0;
    boolean mirrorY = (flags & 2) != 0;
    for (int part = frameModuleStart[frame]; part < frameModuleStart[frame + 1]; part++) {
      int module = (frameModules[part << 2] & 0xFF) << 2;
      int partFlags = frameModules[(part << 2) + 1] ^ flags;
      int width = modules[module + 2];
      int height = modules[module + 3];
      // Offsets follow the whole-frame mirror, so a part 10 px right of x lands 10 px left of it.
      int nx = mirrorX ? x + hx - frameModules[(part << 2) + 2] - width : x + hx + frameModules[(part << 2) + 2];
      int ny = mirrorY ? y + hy - frameModules[(part << 2) + 3] - height : y + hy + frameModules[(part << 2) + 3];
      // Drawn straight on g, so the part stays inside whatever clip the caller set.
      g.drawRegion(image, modules[module], modules[module + 1], width, height, transforms[partFlags & 3],
          nx, ny, Graphics.LEFT | Graphics.TOP);
    }
  }

  final void draw(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
    draw(g, anims[anim][aframe << 1] & 0xFF, x, y, flags, hx, hy);
  }

  /**
   * Draws the anim's current frame and advances it by one tick. Returns true once the anim has
   * ended: without loop it then holds its last frame, with loop it starts again. A frame of 0
   * ticks holds for good.
   */
  final boolean draw(Graphics g, int anim, int x, int y, int flags, int hx, int hy, boolean loop) {
    draw(g, anim, playFrame[anim], x, y, flags, hx, hy);
    int ticks = getFrameTicks(anim, playFrame[anim]);
    if (ticks == 0 || ++playTick[anim] < ticks) {
      return false;
    }
    playTick[anim] = 0;
    if (playFrame[anim] + 1 < getFrameCount(anim)) {
      playFrame[anim]++;
      return false;
    }
    if (loop) {
      playFrame[anim] = 0;
    } else {
      playTick[anim] = ticks - 1;
    }
    return true;
  }

  final int getFrameTicks(int anim, int aframe) {
    return anims[anim][(aframe << 1) + 1] & 0xFF;
  }

  final int getFrameCount(int anim) {
    return anims[anim].length >> 1;
  }

  final void fillBox(short[] rc, int anim, int aframe, int part, int flags, int hx, int hy) {
    getFrameRect(rc, anims[anim][aframe << 1] & 0xFF, part, flags, hx, hy);
  }

  /**
   * Left, top, right and bottom of the frame's hit box from the draw position (part -1: the whole
   * frame's box), mirrored as the flags draw it.
   */
  final void getFrameRect(short[] rc, int frame, int part, int flags, int hx, int hy) {
    byte[] box = frameBoxes;
    int i = frame << 2;
    rc[0] = (short) (((flags & 1) != 0 ? -box[i + 2] : box[i]) + hx);
    rc[1] = (short) (((flags & 2) != 0 ? -box[i + 3] : box[i + 1]) + hy);
    rc[2] = (short) (((flags & 1) != 0 ? -box[i] : box[i + 2]) + hx);
    rc[3] = (short) (((flags & 2) != 0 ? -box[i + 1] : box[i + 3]) + hy);
  }
}
