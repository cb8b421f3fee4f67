import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Owns the audio players and a polling thread (run) that carries out stop and start requests
 * posted as flag bits, so callers never block on player calls.
 */
public final class MusicPlayer extends MIDlet implements Runnable {
    public static Display display;
    public static Assets canvas;

    private static Thread gameThread;

    /**
     * Pairs of {offset, length} into the "/0" resource, ten tracks in all; track n uses entries 2n
     * and 2n+1.
     */
    private static final int[] trackTable =
            {29434, 455, 29889, 429, 30318, 476, 30794, 280, 31074,
             175, 31249, 193, 31442, 416, 31858, 128, 31986, 102, 32088,
             5173, 37261, 4437, 41698, 3148, 44846, 1427, 46273, 916, 47189, 3023};
    /**
     * Bit 0x400 stop, 0x200 start, 0x100 loop; the low byte holds the track index for a queued
     * start. Read and written only under the class lock.
     */
    private static int pendingFlags;
    private static int currentTrack = -1;
    /**
     * Slots 0 to 9 hold prefetched tracks; slot 10 is the one reloaded by playTrack.
     */
    private static final Player[] players = new Player[15];

    public MusicPlayer() {
        display = Display.getDisplay(this);
        canvas = new Assets(this);
        // This object's run() is the audio thread; the game loop runs separately on the canvas.
        new Thread(this).start();
        Engine.setState(2);
    }

    public final void startApp() {
        // startApp can be called again after a pause, so the game thread is only started once.
        if (gameThread == null) {
            display.setCurrent(canvas);
            (gameThread = new Thread(canvas)).start();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        gameThread = null;
    }

    // Returns current track index.
    public static final int getCurrentTrack() {
        return currentTrack;
    }

    /**
     * The index passed is the table index (2 * track), so trackTable[index + 1] is that track's
     * length.
     */
    private static final Player createPlayer(int index, byte[] data) {
        // First byte selects format; track data follows directly.
        String mimeType;
        if (data[0] == 0) {
            mimeType = "audio/midi";
        } else {
            mimeType = "audio/amr";
        }
        try {
            // The stream skips byte 0, the format byte, and reads length bytes, which presumes the
            // block holds at least length + 1 bytes.
            return Manager.createPlayer(new ByteArrayInputStream(data, 1,
                    trackTable[index + 1]), mimeType);
        } catch (Throwable ex) {
            return null;
        }
    }

    public static final void loadPlayers() {
        try {
            // Any failure ends loading at that track; later slots stay null.
            for (int track = 0; track != 10; track++) {
                // Each table entry is {offset, length}.
                int tableIndex = track << 1;
                Assets.loadBlock(trackTable[tableIndex], trackTable[tableIndex + 1]);
                players[track] = createPlayer(tableIndex, Assets.buffer);
                players[track].prefetch();
            }
        } catch (Throwable ex) {
        }
    }

    // Requests a track; does nothing while slot 10 or track 9 is still playing.
    public static final synchronized void queueTrack(int track, boolean loop) {
        // Requests are accepted only when settings[6] is 1 and no camera track lock is active.
        if (Assets.settings[6] == 1 &&
                (Camera.lockedTrack == -1 || !Camera.cameraLocked)) {
            // Tracks 10 and 11 playing in slot 10 are not interrupted.
            if ((currentTrack == 10 || currentTrack == 11) &&
                    players[10] != null && players[10].getState() == Player.STARTED) {
                return;
            }
            // Track 9 currently playing already: skip.
            if (currentTrack == 9 && players[9].getState() == Player.STARTED) {
                return;
            }
            // 0x400: stop the current track. 0x200: queued start flag. 0x100: set to loop.
            pendingFlags = 0x600 | track;
            if (loop) {
                pendingFlags |= 0x100;
            }
        }
    }

    // Plays a track through player slot 10, reloading the slot when the track changes.
    public static final void playTrack(int trackIndex) {
        // playTrack skips the pending flags and calls the player directly, on the caller's thread.
        if (Assets.settings[6] != 1) {
            return;
        }
        try {
            boolean reload;
            if (null == players[10]) {
                reload = true;
            } else if (trackIndex == currentTrack) {
                reload = false;
            } else {
                reload = true;
                // The old player is closed before a different track is loaded into slot 10.
                players[10].close();
            }
            if (reload) {
                Assets.setPath("/0");
                int tableIndex = trackIndex << 1;
                Assets.loadBlock(trackTable[tableIndex], trackTable[tableIndex + 1]);
                players[10] = createPlayer(tableIndex, Assets.buffer);
                players[10].prefetch();
                Assets.endLoad();
            }
            // A track already playing is left as is, not restarted.
            if (Player.STARTED != players[10].getState()) {
                currentTrack = trackIndex;
                VolumeControl control;
                if ((control = (VolumeControl) players[10].getControl("VolumeControl")) != null) {
                    control.setLevel(50);
                }
                players[10].start();
            }
        } catch (Throwable ex) {
        }
    }

    // Stops the active music track; run() performs the player call.
    public static final synchronized void requestStop() {
        pendingFlags |= 0x400;
    }

    public final void run() {
        while (true) {
            int flags;
            // The requests are taken and cleared at once; one posted meanwhile waits for the next
            // pass.
            synchronized (MusicPlayer.class) {
                flags = pendingFlags;
                pendingFlags &= ~0x600;
            }
            // Stop is handled before start, so a queued request stops the old track and then
            // starts the new one in the same pass.
            if ((flags & 0x400) != 0) {
                if (currentTrack >= 0) {
                    try {
                        if (currentTrack < 10) {
                            // Rewinding after stop makes the next start play from the beginning.
                            players[currentTrack].stop();
                            players[currentTrack].setMediaTime(0L);
                        } else if (players[10] != null) {
                            if (Player.STARTED != players[10].getState()) {
                                // Slot 10 is not playing: clear the current track.
                                currentTrack = -1;
                            }
                            players[10].stop();
                            players[10].setMediaTime(0L);
                        }
                    } catch (Throwable ex) {
                    }
                }
            }
            if ((flags & 0x200) != 0) {
                // Perform the normal start queued by queueTrack().
                try {
                    // The low byte selects a slot; only 0 to 9 are loaded by loadPlayers.
                    int track = flags & 0xff;
                    // 0x100 controls whether the track loops.
                    if ((flags & 0x100) == 0) {
                        players[track].setLoopCount(1);
                    } else {
                        // -1 loops without end.
                        players[track].setLoopCount(-1);
                    }
                    currentTrack = track;
                    players[track].start();
                } catch (Throwable ex) {
                }
            }
            try {
                // Requests wait up to about 111 ms before they take effect.
                Thread.sleep(111L);
            } catch (InterruptedException ex) {
            }
        }
    }
}
