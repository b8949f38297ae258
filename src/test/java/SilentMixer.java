import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, which this test machine lacks: a Java Sound mixer whose lines take
 * the sound at its own pace and drop it, so that the emulator's MIDI and wave players can open,
 * play and end.
 */
public class SilentMixer extends MixerProvider {
  /**
   * Mixer.Info's constructor is protected, so an empty anonymous subclass is needed to build one.
   */
  private static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "a mixer that drops the sound", "1") {};
  /**
   * Hands out one proxy mixer whose lines accept sound and drop it. Writes are paced in real time,
   * and a clip ends after its computed length. Each getLine builds a new line that keeps its own
   * format, clip length, running flag and listeners. Opening a line records the format and length,
   * and starting a clip launches a timer thread. That thread clears the running flag and sends
   * STOP to the listeners.
   */
  private static final Mixer MIXER = (Mixer) Proxy.newProxyInstance(SilentMixer.class.getClassLoader(),
      new Class<?>[] {Mixer.class}, (proxy, method, args) -> {
        switch (method.getName()) {
          case "getMixerInfo": return INFO;
          case "isLineSupported": return true;
          case "getLine": return line();
          case "getSourceLineInfo": case "getTargetLineInfo": case "getSourceLines": case "getTargetLines":
            // Line-info and line queries get an empty array of the method's declared element type.
            return java.lang.reflect.Array.newInstance(method.getReturnType().getComponentType(), 0);
          default: return defaultValue(method.getReturnType());
        }
      });

  @Override
  public Mixer.Info[] getMixerInfo() {
    return new Mixer.Info[] {INFO};
  }

  @Override
  public Mixer getMixer(Mixer.Info info) {
    return MIXER;
  }

  /**
   * A proxy handler may not return null for a primitive return type, so false or zero is returned
   * for the types handled here.
   */
  private static Object defaultValue(Class<?> type) {
    if (type == boolean.class) return false;
    if (type == int.class) return 0;
    if (type == long.class) return 0L;
    if (type == float.class) return 0f;
    return null;
  }

  /** One line serves as a SourceDataLine (written in real time) and as a Clip (ends after its length). */
  private static Line line() {
    List<LineListener> listeners = new ArrayList<>();
    // Single-element arrays let the handler lambda change this line's state. The format defaults
    // to 44100 Hz, 16-bit stereo until open sets another.
    AudioFormat[] format = {new AudioFormat(44100, 16, 2, true, false)};
    long[] clipMillis = {0};
    boolean[] running = {false};
    // The proxy stores itself here so that the timer thread can name the line as the source of the
    // STOP event.
    Object[] self = new Object[1];
    self[0] = Proxy.newProxyInstance(SilentMixer.class.getClassLoader(), new Class<?>[] {SourceDataLine.class, Clip.class},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "open":
              if (args != null && args[0] instanceof AudioInputStream) {
                AudioInputStream in = (AudioInputStream) args[0];
                format[0] = in.getFormat();
                // Length in milliseconds comes from frames over frame rate, so 22050 frames at
                // 22050 Hz gives 1000.
                clipMillis[0] = in.getFrameLength() * 1000 / (long) format[0].getFrameRate();
              } else if (args != null && args.length == 4) {
                format[0] = (AudioFormat) args[0];
                // open(format, data, offset, length) derives the clip length from bytes. For
                // example, 176400 bytes at frame size 4 and 44100 Hz gives 176400 * 1000 / 4 /
                // 44100 = 1000 ms.
                clipMillis[0] = (Integer) args[3] * 1000L / format[0].getFrameSize() / (long) format[0].getFrameRate();
              } else if (args != null) {
                format[0] = (AudioFormat) args[0];
              }
              return null;
            case "getFormat": return format[0];
            case "write":
              // Sleeps for the playing time of the written bytes, so 4096 bytes at frame size 4
              // and 44100 Hz sleeps 23 ms, and then reports all bytes as written.
              Thread.sleep((Integer) args[2] * 1000L / format[0].getFrameSize() / (long) format[0].getFrameRate());
              return args[2];
            case "available": case "getBufferSize": return 4096;
            case "isOpen": return true;
            case "isRunning": case "isActive": return running[0];
            case "addLineListener": listeners.add((LineListener) args[0]); return null;
            case "start":
              running[0] = true;
              // Only clips with a known length stop by themselves; a streamed line runs until stop
              // is called.
              if (clipMillis[0] > 0) {
                new Thread(() -> {
                  try {
                    Thread.sleep(clipMillis[0]);
                  } catch (InterruptedException e) {
                    return;
                  }
                  running[0] = false;
                  // Listeners are copied before iterating so that a listener added during an
                  // update does not disturb the loop.
                  for (LineListener l : new ArrayList<>(listeners)) l.update(new LineEvent((Line) self[0], LineEvent.Type.STOP, 0));
                }).start();
              }
              return null;
            case "stop": running[0] = false; return null;
            case "getControls": return new javax.sound.sampled.Control[0];
            // Java Sound specifies IllegalArgumentException for an unsupported control type.
            case "getControl": throw new IllegalArgumentException("no controls");
            // Identity-based hashCode and equals let lines be stored and found in collections.
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == args[0];
            case "toString": return "silent line";
            default: return defaultValue(method.getReturnType());
          }
        });
    return (Line) self[0];
  }
}
