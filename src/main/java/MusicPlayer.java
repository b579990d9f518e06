/*
 * Plays the MIDI resource on an endless loop. play makes the player the first time and reuses it
 * after that, and stop halts it so the next play starts the same player again.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The game's music: the MIDI resource /music.mid, looped.
 */
public final class MusicPlayer {
    Player player;

    public synchronized void play() {
        try {
            if(player == null) {
                player = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
                // A loop count of -1 repeats the music without end.
                player.setLoopCount(-1);
            }
            player.start();
        } catch(IOException e) {
            e.printStackTrace();
        } catch(MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Before the first play there is no player, so stop does nothing.
     */
    public void stop() {
        if(player != null) {
            try {
                player.stop();
            } catch(MediaException e) {
                e.printStackTrace();
            }
        }
    }
}
