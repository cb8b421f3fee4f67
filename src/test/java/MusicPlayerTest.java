/*
 * Checks MusicPlayer's music while the game started by GameTest.startGame runs. player reads the
 * private players array by reflection and loopCount reads MicroEmulator's own player field. Before
 * each test, music is on, no camera lock is set and a stop has been carried out. queueTrack and
 * requestStop take effect on the audio thread's next pass, so each is followed by waitForRun,
 * while playTrack's effects are asserted straight after the call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The music of the running game: requests carried out by the audio thread, and slot 10.
 */
public class MusicPlayerTest {
    @BeforeClass
    public static void start() throws InterruptedException {
        GameTest.startGame();
    }

    @Before
    public void stopTheMusic() throws InterruptedException {
        // Tests change these shared static fields, so each begins from music on and no lock.
        Assets.settings[6] = 1;
        Camera.lockedTrack = -1;
        Camera.cameraLocked = false;
        MusicPlayer.requestStop();
        waitForRun();
    }

    // The audio thread takes requests about every 111 ms.
    private static void waitForRun() throws InterruptedException {
        // 400 ms covers at least three passes at about 111 ms each.
        Thread.sleep(400);
    }

    private static Player player(int slot) throws Exception {
        // players is private, so it is opened with setAccessible; it is static, so get takes null.
        Field players = MusicPlayer.class.getDeclaredField("players");
        players.setAccessible(true);
        return ((Player[]) players.get(null))[slot];
    }

    // MicroEmulator's MIDI player keeps the loop count it was given.
    private static int loopCount(Player player) throws Exception {
        Field loopCount = player.getClass().getDeclaredField("iLoopCount");
        loopCount.setAccessible(true);
        return loopCount.getInt(player);
    }

    @Test
    public void loadPlayersPrefetchedTracksZeroToNine() throws Exception {
        for (int track = 0; track < 10; track++) {
            // Under MMAPI, PREFETCHED means loaded and ready but not playing.
            assertEquals(Player.PREFETCHED, player(track).getState());
        }
    }

    @Test
    public void queueTrackStopsTheCurrentTrackAndStartsTheQueuedOne() throws Exception {
        // false gives a loop count of 1 and true gives -1, which in MMAPI plays without end.
        MusicPlayer.queueTrack(3, false);
        waitForRun();
        assertEquals(3, MusicPlayer.getCurrentTrack());
        assertEquals(Player.STARTED, player(3).getState());
        assertEquals(1, loopCount(player(3)));

        MusicPlayer.queueTrack(4, true);
        waitForRun();
        assertEquals(4, MusicPlayer.getCurrentTrack());
        // Stopping a started MMAPI player returns it to PREFETCHED, so track 3 was stopped.
        assertEquals(Player.PREFETCHED, player(3).getState());
        assertEquals(Player.STARTED, player(4).getState());
        assertEquals(-1, loopCount(player(4)));
    }

    @Test
    public void queueTrackIsRefusedWhileMusicIsOffOrTheCameraLocksIt() throws Exception {
        Assets.settings[6] = 0;
        MusicPlayer.queueTrack(5, false);
        waitForRun();
        assertEquals(Player.PREFETCHED, player(5).getState());

        Assets.settings[6] = 1;
        Camera.lockedTrack = 2;
        Camera.cameraLocked = true;
        MusicPlayer.queueTrack(5, false);
        waitForRun();
        assertEquals(Player.PREFETCHED, player(5).getState());

        // A locked track without the lock on refuses nothing.
        Camera.cameraLocked = false;
        MusicPlayer.queueTrack(5, false);
        waitForRun();
        assertEquals(Player.STARTED, player(5).getState());
    }

    @Test
    public void tracksNineTenAndElevenAreNotCutOffWhilePlaying() throws Exception {
        MusicPlayer.queueTrack(9, false);
        waitForRun();
        // Track 9 is still playing, so the queued track 1 is not started.
        MusicPlayer.queueTrack(1, false);
        waitForRun();
        assertEquals(9, MusicPlayer.getCurrentTrack());
        MusicPlayer.requestStop();
        waitForRun();

        // playTrack starts at once, with no wait for the audio thread.
        MusicPlayer.playTrack(11);
        MusicPlayer.queueTrack(1, false);
        waitForRun();
        assertEquals(11, MusicPlayer.getCurrentTrack());

        // Other tracks in slot 10 are cut off.
        MusicPlayer.playTrack(14);
        MusicPlayer.queueTrack(1, false);
        waitForRun();
        assertEquals(1, MusicPlayer.getCurrentTrack());
        // Track 14 is stopped back to PREFETCHED in slot 10 when track 1 takes over.
        assertEquals(Player.PREFETCHED, player(10).getState());
    }

    @Test
    public void playTrackLoadsSlotTenOnlyForAnotherTrack() throws Exception {
        MusicPlayer.playTrack(12);
        Player first = player(10);
        assertEquals(12, MusicPlayer.getCurrentTrack());
        assertEquals(Player.STARTED, first.getState());
        MusicPlayer.playTrack(12);
        // Playing the same track again keeps the player already in slot 10.
        assertSame(first, player(10));

        MusicPlayer.requestStop();
        waitForRun();
        assertEquals(Player.PREFETCHED, first.getState());
        MusicPlayer.playTrack(12);
        assertSame(first, player(10));
        assertEquals(Player.STARTED, first.getState());

        MusicPlayer.playTrack(13);
        // A different track replaces the slot 10 player and closes the old one.
        assertNotSame(first, player(10));
        assertEquals(Player.CLOSED, first.getState());
        assertEquals(13, MusicPlayer.getCurrentTrack());

        Assets.settings[6] = 0;
        // With music off, playTrack leaves the current track at 13.
        MusicPlayer.playTrack(10);
        assertEquals(13, MusicPlayer.getCurrentTrack());
    }

    @Test
    public void requestStopIsCarriedOutByRun() throws Exception {
        MusicPlayer.queueTrack(6, true);
        waitForRun();
        MusicPlayer.requestStop();
        waitForRun();
        assertEquals(Player.PREFETCHED, player(6).getState());

        // Slot 10 keeps its track when stopped while playing, and clears it when stopped again.
        MusicPlayer.playTrack(10);
        MusicPlayer.requestStop();
        waitForRun();
        assertEquals(Player.PREFETCHED, player(10).getState());
        assertEquals(10, MusicPlayer.getCurrentTrack());
        MusicPlayer.requestStop();
        waitForRun();
        assertEquals(-1, MusicPlayer.getCurrentTrack());
    }
}
