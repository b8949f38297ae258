/*
 * Checks that track 0 plays on the menu and that the sound option moves the MIDI player from
 * STARTED to PREFETCHED and back.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
  private static int musicState() {
    return ((Player) Game.get("MusicPlayer", "midiPlayer")).getState();
  }

  @Test
  public void theTitleTrackPlaysAndStopsWithTheSoundOption() throws Exception {
    Game.startToMenu();
    assertEquals((byte) 0, Game.get("MusicPlayer", "currentTrack"));
    assertEquals(Player.STARTED, musicState());
    Game.choose(3);
    Game.key(Game.FIRE);
    assertEquals(Player.PREFETCHED, musicState());
    Game.key(Game.FIRE);
    assertEquals(Player.STARTED, musicState());
  }
}
