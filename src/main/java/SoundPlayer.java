/*
 * Plays sounds through MMAPI players held in up to 8 slots, which allocateSlot hands out in order
 * and never reuses. Each slot keeps its player, sound id, wanted loop flag, the loop flag actually
 * set on the player, and a volume. loadSound replaces the player only when the id changes or no
 * player is open. playSound reopens a closed player, rewinds it, sets the loop count only when it
 * changed, and then starts it. Media errors are caught and ignored, so a missing or unplayable
 * sound leaves its slot silent.
 */
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound slots on MMAPI: each slot plays one sound id from /3/<id>.wav, once or looped, at a
 * 16.16 volume.
 */
public final class SoundPlayer {
    private static int slotCount;
    /**
     * slotCount is never reset, so at most 8 slots can be allocated.
     */
    private static Player[] players = new Player[8];
    private static int[] soundIds = new int[8];
    private static boolean[] loops = new boolean[8];
    /**
     * The loop flag currently set on the player, compared with loops so that setLoopCount is only
     * called on a change.
     */
    private static boolean[] looping = new boolean[8];
    private static int[] volumes = new int[8];

    public static int allocateSlot() {
        int slot = slotCount++;
        soundIds[slot] = 0;
        // 65536 is 1.0 in 16.16, which means full volume.
        volumes[slot] = 65536;
        return slot;
    }

    public static void loadSound(int slot, int soundId) {
        if (soundIds[slot] != soundId || players[slot] == null) {
            close(slot);
            soundIds[slot] = soundId;
            open(slot);
        }
    }

    public static void setLoop(int slot, boolean loop) {
        loops[slot] = loop;
    }

    public static void playSound(int slot) {
        Player player = players[slot];
        try {
            if (player == null || player.getState() == Player.CLOSED) {
                close(slot);
                open(slot);
                player = players[slot];
                if (player == null) {
                    return;
                }
            } else if (player.getState() == Player.STARTED) {
                player.stop();
            }
            // Rewinding makes every play start from the beginning, even after a stop part-way
            // through.
            player.setMediaTime(0);
            if (looping[slot] != loops[slot]) {
                // In MMAPI, -1 loops forever and 1 plays once.
                player.setLoopCount(loops[slot] ? -1 : 1);
                looping[slot] = loops[slot];
            }
            player.start();
        } catch (Exception e) {
        }
    }

    public static void setVolume(int slot, int volume) {
        volumes[slot] = volume;
        applyVolume(slot);
    }

    public static void stopSound(int slot) {
        Player player = players[slot];
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    private static void open(int slot) {
        players[slot] = null;
        // A new player starts with a loop count of 1, so the applied flag is reset to match.
        looping[slot] = false;
        InputStream in = SoundPlayer.class.getResourceAsStream("/3/" + soundIds[slot] + ".wav");
        if (in != null) {
            try {
                Player player = Manager.createPlayer(in, "audio/x-wav");
                if (player != null) {
                    // Realizing and prefetching here means playSound only has to start the player.
                    player.realize();
                    player.prefetch();
                    players[slot] = player;
                    applyVolume(slot);
                }
            } catch (Exception e) {
            }
        }
    }

    private static void close(int slot) {
        if (players[slot] != null) {
            players[slot].close();
            players[slot] = null;
        }
    }

    private static void applyVolume(int slot) {
        if (players[slot] != null) {
            VolumeControl control = (VolumeControl) players[slot].getControl("VolumeControl");
            if (control != null) {
                // Converts 16.16 to a level of 0 to 100: 65536 gives 100, and 32768 gives 50.
                control.setLevel(volumes[slot] * 100 >> 16);
            }
        }
    }
}
