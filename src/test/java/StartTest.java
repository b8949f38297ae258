import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
  @Test
  public void soundPromptLogoSplashAndMenu() throws Exception {
    Game.startToMenu();
    assertTrue((Boolean) Game.get("MainCanvas", "soundEnabled"));
    assertEquals(5, Game.screen());
    System.out.println(Integer.toHexString(Game.pixel(120, 290)));
    org.microemu.device.j2se.J2SEMutableImage image = (org.microemu.device.j2se.J2SEMutableImage) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
    javax.imageio.ImageIO.write((java.awt.image.BufferedImage) image.getImage(), "png", new java.io.File("/tmp/shot.png"));
  }
}
