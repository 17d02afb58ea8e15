/*
 * Plays one sound at a time through MMAPI Players built from GameEngine resource streams, with a
 * MIME type chosen from the resource type. A single shared listener closes a Player when it stops,
 * ends or fails, and clears currentPlayer if that Player was the one playing. play looks in
 * cachedPlayers before creating a Player. It does nothing while another sound is current, so a
 * running sound is never interrupted.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener {
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    private static Player currentPlayer = null;
    private static Hashtable cachedPlayers = null;
    private static SoundManager instance = new SoundManager();

    private SoundManager() {}

    public static void setSoundEnabled(boolean b) {
        soundEnabled = b;
    }

    public static void setVibrationEnabled(boolean b) {
        vibrationEnabled = b;
    }

    private static Player createPlayer(int soundId) {
        Player player = null;
        String mime;
        int type = GameEngine.getResourceType(soundId);
        // Only these two type codes map to MIDI and MPEG, and every other type is treated as WAV.
        if (type == 184549376) {
            mime = "audio/midi";
        } else if (type == 167772160) {
            mime = "audio/mpeg";
        } else {
            mime = "audio/x-wav";
        }
        try {
            InputStream in = GameEngine.openStream(soundId);
            player = Manager.createPlayer(in, mime);
            player.addPlayerListener(instance);
        } catch (Exception ex) {
            // Creation failures are rethrown unchecked with only the message. The createPlayer
            // call in play sits outside its try, so play's caller receives them.
            throw new RuntimeException(ex.toString());
        }
        return player;
    }

    public static void play(int resId, int loopCount) {
        if (soundEnabled && resId != 0) {
            // A new sound starts only when nothing is playing.
            if (currentPlayer == null) {
                stopPlayer();
                Player player = null;
                if (cachedPlayers != null) {
                    Integer key = new Integer(resId);
                    player = (Player)cachedPlayers.get(key);
                }
                if (player == null) {
                    player = createPlayer(resId);
                }
                try {
                    // A count of 1 keeps the Player's default single play. A count of 0 becomes
                    // -1, which MMAPI treats as endless looping, and other counts pass through, so
                    // 3 plays three times.
                    if (loopCount != 1) {
                        int i = loopCount;
                        // 0 means loop forever
                        if (loopCount == 0) {
                            i = -1;
                        }
                        player.setLoopCount(i);
                    }
                    player.start();
                    currentPlayer = player;
                } catch (Exception ex) {}
            }
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
        // Events are compared by identity with the PlayerListener constants.
        if (event == STOPPED || event == END_OF_MEDIA || event == ERROR) {
            if (player == currentPlayer) {
                // Clearing currentPlayer is what lets play start the next sound.
                currentPlayer = null;
            }
            try {
                player.deallocate();
                player.close();
            } catch (Exception ex) {}
        }
    }

    public static void stopPlayer() {
        // The Player is closed and not just stopped, so it cannot be restarted and play must fetch
        // or create another.
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
                currentPlayer.close();
                currentPlayer = null;
            } catch (Exception ex) {}
        }
    }

    public static void vibrate(int duration) {
        if (vibrationEnabled) {
            // The duration is in milliseconds, as Display.vibrate expects.
            GameEngine.display.vibrate(duration);
        }
    }

    public static void releasePlayer(int soundId) {
        // Removes the cached Player for this id and closes it. An id of 0 or an empty cache does
        // nothing.
        if (soundId != 0 && cachedPlayers != null) {
            Integer key = new Integer(soundId);
            Object player = cachedPlayers.remove(key);
            if (player != null) {
                ((Player)player).close();
            }
        }
    }
}
