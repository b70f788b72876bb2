/*
 * Keeps at most one looping MIDI player, read from the resource /tune<id>.mid; play closes the old
 * player before making a new one, and both methods lock the class around the shared field.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Tune 0 plays in the menus, tune 1 in the game; each loops until stopped.
 */
public class Sound {
    private static Player player;

    public static synchronized void play(int id) {
        if(MainCanvas.hasFlag(3) == 0)
            return;
        stop();
        try {
            player = Manager.createPlayer(Sound.class.getResourceAsStream(
                    (new StringBuffer("/tune")).append(id).append(".mid").toString()), "audio/midi");
            // -1 repeats without end.
            player.setLoopCount(-1);
            player.start();
        }
        catch(Exception e) {
        }
    }

    public static synchronized void stop() {
        if(player != null) {
            player.close();
            player = null;
        }
    }
}
