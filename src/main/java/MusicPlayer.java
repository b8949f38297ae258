/*
 * Keeps one background MIDI player and one WAV sound-effect player in static fields shared by
 * every method. init must run first: it builds and prefetches track 0 and the effect, and
 * registers the single instance as the effect player's listener. selectTrack swaps the MIDI player
 * for another entry of trackPaths, setPlaying and setPlayingLoop start or stop it, and playSound
 * starts the effect when both MainCanvas options are on. When the effect reaches its end,
 * playerUpdate restarts the MIDI track looping endlessly.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class  MusicPlayer
    implements PlayerListener
{
    /**
     * Background track player; it is null before init and briefly inside selectTrack, which
     * setPlaying and setPlayingLoop check for.
     */
    private  static  Player  midiPlayer;
    private  static  Player  sfxPlayer;
    /**
     * Stream feeding midiPlayer; it is closed together with the player when the track changes.
     */
    private  static  InputStream  midiStream;
    private  static  InputStream  sfxStream;
    /**
     * Created when the class initialises, so init can register it as a listener.
     */
    private  static  MusicPlayer  instance = new MusicPlayer();
    /**
     * Index into trackPaths of the loaded track; selectTrack compares against it to skip reloading
     * the same track.
     */
    private  static  byte  currentTrack;
    /**
     * Every value lies in 3 to 5, all valid indices of trackPaths.
     */
    final  static  byte[]  levelTracks = {  3  ,  4  ,  4  ,  5  ,  5  ,  5  ,  4  ,  4  ,  3  };
    /**
     * Indices 0 and 3 name the same file, so switching between them reloads identical music.
     */
    private  static  final  String[]  trackPaths = 
    {
            "/title.mid",
            "/select.mid",
            "/result.mid",
            "/title.mid",
            "/canyon.mid",
            "/sea.mid",
            "/sound1.mid"
        };

    private  MusicPlayer()
    {
        instance = this;
    }

    
    //-----------------------------------------------------------------------
    //
    // Loads the first track and the sound effect.
    //---------------------------------------------------------------------
    final  static  void  init()
    {
        try
        {
            // Track 0 is loaded here, so a later selectTrack(0) returns without rebuilding the
            // player.
            currentTrack = 0;
            midiStream = "".getClass().getResourceAsStream( trackPaths[currentTrack] );
            midiPlayer = Manager.createPlayer( midiStream, "audio/midi" );
            midiPlayer.prefetch();
            sfxStream = "".getClass().getResourceAsStream( "/ka.wav" );
            sfxPlayer = Manager.createPlayer( sfxStream, "audio/x-wav" );
            // Prefetching both players acquires their resources up front, cutting the delay when
            // playback first starts.
            sfxPlayer.prefetch();
            // Only the effect player gets the listener, so playerUpdate sees only effect events.
            sfxPlayer.addPlayerListener( instance );
        }
        catch( Exception err )
        {
            err.printStackTrace();
        }        
    }

    
    //-----------------------------------------------------------------------
    //
    // Replaces the midi player with one for the given track.
    //---------------------------------------------------------------------
    final  static  void  selectTrack( byte  track )
    {
        if( currentTrack == track )
            return;

        // currentTrack is set before the try, so it records the requested track even if building
        // the new player throws.
        currentTrack = track;

        try
        {
            // The old player, if one was built, is stopped, closed and unreferenced with its stream
            // before the new one is built, so its memory can be reclaimed first.
            if( midiPlayer != null )
            {
                midiPlayer.stop();
                midiPlayer.close();
                midiStream.close();
            }
            midiPlayer = null;
            midiStream = null;
            System.gc();
            Thread.yield();
            midiStream = "".getClass().getResourceAsStream( trackPaths[currentTrack] );
            midiPlayer = Manager.createPlayer( midiStream, "audio/midi" );
            // realize then prefetch brings the new player to the prefetched state, ready for
            // setPlaying to start.
            midiPlayer.realize();
            midiPlayer.prefetch();
        }
        catch( Exception err )
        {
            err.printStackTrace();
        }        
    }

    
    //-----------------------------------------------------------------------
    //
    // Plays the sound effect when both options are enabled.
    //---------------------------------------------------------------------
    final  static  void  playSound()
    {
        // Both flags are required, so with music off the effect stays silent even when sound is
        // on.
        if( MainCanvas.musicEnabled  &&  MainCanvas.soundEnabled )
        {
            try
            {
                // Any exception, including a null player before init, is swallowed here so the
                // caller carries on.
                sfxPlayer.start();
            }
            catch( Exception ignore )
            {
            }
        }
    }
    
    
    //-----------------------------------------------------------------------
    //
    // Starts the track with the given loop count, or stops it.
    //---------------------------------------------------------------------
    final  static  void  setPlaying(  boolean  play,  int  loopCount  )
    {
        if( midiPlayer == null )
            return;
            
        try
        {
            if( play )
            {
                // Under the Mobile Media API, setLoopCount throws IllegalStateException on a
                // started player; that exception is caught below and start is then skipped.
                midiPlayer.setLoopCount( loopCount );
                midiPlayer.start();
            }
            else
            {
                midiPlayer.stop();
            }
        }
        catch( Exception err )
        {
            err.printStackTrace();
        }        
    }
    

    //-----------------------------------------------------------------------
    //
    // Starts the track looping endlessly, or stops it.
    //---------------------------------------------------------------------
    final  static  void  setPlayingLoop( boolean  play )
    {
        if( midiPlayer == null )
            return;
            
        try
        {
            if( play )
            {
                // A loop count of -1 makes the player repeat indefinitely.
                midiPlayer.setLoopCount( -1 );
                midiPlayer.start();
            }
            else
            {
                midiPlayer.stop();
            }
        }
        catch( Exception err )
        {
            err.printStackTrace();
        }        
    }


    //-----------------------------------------------------------------------
    //
    // Restarts the track looping when the sound effect ends.
    //---------------------------------------------------------------------
    public  final  void  playerUpdate(  Player  player,  String  event,  Object  obj  )
    {
        // Only the effect player reports here, so each time the effect finishes the MIDI track is
        // set to loop endlessly and started.
        if( event.equals( PlayerListener.END_OF_MEDIA ) )
        {
            try
            {
                // A null midiPlayer here throws NullPointerException, which is caught and printed
                // below.
                midiPlayer.setLoopCount( -1 );
                midiPlayer.start();
            }
            catch( Exception err )
            {
                err.printStackTrace();
            }
        }
    }


}

// end of MusicPlayer
