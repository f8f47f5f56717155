/*
 * Plays a MIDI resource on an endless loop through MMAPI and keeps at most one Player. play first
 * closes any earlier player through stop, and stop clears the field, so calling stop again does
 * nothing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The game's music: plays a MIDI resource in a loop through MMAPI. */
public final class GameState {

    public Player player;

    public final void play(final String path) {
        stop();
        try {
            player = Manager.createPlayer(path.getClass().getResourceAsStream(path), "audio/midi");
            // A loop count of -1 repeats the track until it is stopped.
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // close runs even when stop threw, so the old player is still released.
            player.close();
            player = null;
        }
    }
}
