/*
 * Lifecycle entry: the constructor stores itself in instance, startApp builds the one MainCanvas
 * only on its first call, pauseApp forwards to hideNotify once it exists, and destroyApp just
 * calls notifyDestroyed.
 */
import javax.microedition.midlet.MIDlet;

public class GameDoMidlet extends MIDlet {
  private static long instanceCount = 2306987691549659413L;
  static GameDoMidlet instance;
  private static MainCanvas game = null;

  public GameDoMidlet() {
    instanceCount += 1L;
    instance = this;
  }
  
  protected final void pauseApp() {
    if (game != null) game.hideNotify();
  }
  
  protected final void startApp() {
    if (game == null) game = new MainCanvas(this);
  }
  
  protected final void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }
}
