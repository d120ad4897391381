/*
 * Turns byte requests into MMAPI playback: callers post a track id or a stop code with play, and
 * each update call takes the head of a one-entry queue and acts on it. A track is loaded by
 * closing the player in its slot, creating a new one from a bundled resource and polling until it
 * is realized, and is then started; a failed load or start puts the id back in the queue for a
 * later update. Parallel arrays set by loadTracks and indexed by track id give each track's
 * format, name, slot and loop count. Tracks whose loop count is not 1 get this object as listener,
 * and END_OF_MEDIA re-queues the slot's active sound.
 */
package com.synorex.midp;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Sound player that loads and starts MMAPI players from a queue of sound requests
public class SoundPlayer2 implements SoundPlayer, PlayerListener {

    private Player[] players;

    /**
     * Indexed by a track's format value in step with fileExtensions, so format 1 picks audio/x-wav
     * together with .wav.
     */
    private static final String[] mimeTypes     = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mp3"};
    private static final String[] fileExtensions = {".mid", ".wav", ".amr", ".mp3"};

    private byte[] formats;
    private byte[] loopCounts;
    private byte[] fileNames;
    /**
     * Maps track id to player slot; each value must be below players.length, which is 1 here, so
     * every track shares slot 0.
     */
    private byte[] slotIndex;
    /**
     * Per slot, the track last started or loaded there; playerUpdate reads it to re-queue that
     * track.
     */
    private byte[] activeSound;
    private byte[] queue;
    /**
     * Index of the last queued entry, -1 when the queue is empty.
     */
    private byte queueTail;
    /**
     * Delay counter: update does nothing while decrementing it still leaves a positive value.
     */
    private byte pendingCount;

    private boolean retryOnFail = true;
    private static int maxPolls = 10;

    /**
     * Formats and names stay null until loadTracks runs, so it must be called before any track is
     * played; the queue starts filled with -1.
     */
    public SoundPlayer2(int i, int j, int k) {
        players     = new Player[1];
        activeSound = new byte[1];
        slotIndex   = new byte[7];
        loopCounts  = new byte[7];
        queue       = new byte[1];
        clearQueue();
    }

    public final void loadTracks(byte[] fmts, byte[] names, byte[] slots, byte[] loops) {
        formats    = fmts;
        fileNames  = names;
        slotIndex  = slots;
        loopCounts = loops;
    }

    public final void update() {
        // From 0 the decrement gives -1, so the guard passes and the counter is reset to 0.
        if (--pendingCount > 0) {
            return;
        }
        pendingCount = 0;

        // 63 stops everything
        if (queueTail >= 0 && queue[0] == 63) {
            dequeue();
            stopAll();
            return;
        }

        // 64 and above stop the sound (value - 64)
        if (queueTail >= 0 && queue[0] >= 64) {
            // A code of 66, for example, stops sound 2.
            stop((byte)(dequeue() - 64));
            return;
        }

        // If the head track's slot is already playing, the id stays queued and is checked again on
        // a later update.
        if (queueTail >= 0 && !isPlaying(queue[0])) {
            byte trackId = dequeue();

            try {
                boolean ok = loadPlayer(trackId);
                // Re-queuing the id makes the next update try the load again.
                if (!ok && retryOnFail) {
                    play(trackId);
                    return;
                }

                boolean playOk = startPlayer(trackId);
                if (!playOk && retryOnFail) {
                    play(trackId);
                }
            } catch (Exception ex) {
            }
        }
    }

    public final void play(byte trackId) {
        // Clamped to the last index: from an empty tail of -1 it becomes 0, and with a one-entry
        // queue a second play before update overwrites the first id.
        queueTail = (byte)(1 + queueTail > queue.length - 1
                ? queue.length - 1
                : 1 + queueTail);
        queue[queueTail] = trackId;
    }

    private void clearQueue() {
        for (int i = 0; i < queue.length; i++) {
            queue[i] = -1;
        }
        queueTail = -1;
    }

    public final void stopAll() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                stopPlayer(i);
            }
        }
        clearQueue();
    }

    // Stops the player in the slot assigned to the given sound
    public final void stop(byte soundId) {
        stopPlayer(slotIndex[soundId]);
    }

    // Loads the sound into its slot and marks it as that slot's active sound
    public final void load(byte soundId) {
        loadPlayer(soundId);
        activeSound[slotIndex[soundId]] = soundId;
    }

    private void stopPlayer(int slot) {
        try {
            // The poll makes at most maxPolls + 1 checks about 1 ms apart.
            if (players[slot] == null || players[slot].getState() == Player.CLOSED) {
                return;
            }
            players[slot].stop();
            for (int i = 0; i <= maxPolls; i++) {
                if (players[slot].getState() != Player.STARTED) {
                    return;
                }
                Thread.sleep(1L);
            }
        } catch (Exception ex) {
        }
    }

    private byte dequeue() {
        byte trackId = queue[0];
        // Shifting left keeps the head at queue[0]; the tail never drops below -1, so dequeuing an
        // empty queue keeps it empty and returns -1.
        for (int i = 0; i < queue.length - 1; i++) {
            queue[i] = queue[i + 1];
        }
        queue[queue.length - 1] = -1;
        queueTail = (byte)(queueTail - 1 < -1 ? -1 : queueTail - 1);
        return trackId;
    }

    private boolean loadPlayer(int trackId) {
        try {
            if (players[slotIndex[trackId]] != null) {
                players[slotIndex[trackId]].close();
            }

            // The slot is emptied before gc so the closed player has no reference left here when
            // collection runs.
            players[slotIndex[trackId]] = null;
            System.gc();
            Thread.sleep(1L);

            // Concatenating a byte adds its decimal form, so name 5 with format 0 gives /5.mid.
            String path = "/" + fileNames[trackId] + fileExtensions[formats[trackId]];
            players[slotIndex[trackId]] = createPlayer(path, mimeTypes[formats[trackId]]);

            // If createPlayer returned null this throws, and the catch returns false.
            players[slotIndex[trackId]].realize();

            // wait until the player is realized
            for (int i = 0; i <= maxPolls; i++) {
                if (players[slotIndex[trackId]].getState() == Player.REALIZED) {
                    return true;
                }
                if (i == maxPolls) {
                    return false;
                }
                Thread.sleep(1L);
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    private boolean startPlayer(byte trackId) {
        try {
            // A loop count of 1 is the MMAPI default, so it is set only for other values, where -1
            // loops forever.
            if (loopCounts[trackId] != 1) {
                players[slotIndex[trackId]].setLoopCount(loopCounts[trackId]);
            }

            players[slotIndex[trackId]].start();

            try {
                activeSound[slotIndex[trackId]] = trackId;
            } catch (Exception ex) {
            }

            // Only looping tracks get the listener, so the END_OF_MEDIA re-queue applies to them
            // alone.
            if (loopCounts[trackId] != 1) {
                players[slotIndex[trackId]].addPlayerListener(this);
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    private Player createPlayer(String fileName, String mimeType) {
        String resolvedPath = GameScreen.resolvePath(GameScreen.joinPath("snd/", fileName));
        try {
            return Manager.createPlayer(this.getClass().getResourceAsStream(resolvedPath), mimeType);
        } catch (Exception ex) {
            return null;
        }
    }

    private boolean isPlaying(int trackId) {
        return players[slotIndex[trackId]] != null
                && players[slotIndex[trackId]].getState() == Player.STARTED;
    }

    public final void playerUpdate(Player player, String eventName, Object data) {
        try {
            if (eventName == PlayerListener.END_OF_MEDIA) {
                // find which slot this player is in
                byte slot = -1;
                for (byte i = 0; i < players.length; i++) {
                    if (players[i] == player) {
                        slot = i;
                        break;
                    }
                }

                // queue the slot's sound again once it has ended
                if (slot != -1) {
                    play(activeSound[slot]);
                }
            }
        } catch (Exception ex) {
        }
    }
}
