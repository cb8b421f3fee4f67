/*
 * Runs the whole game under MicroEmulator with no window and checks it from outside while the game
 * thread keeps running. startGame starts the MIDlet once and waits for track 0. The tests then
 * capture the canvas with shownPixels, press keys with hold and read Camera's fields, which the
 * game thread writes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as MicroEmulator runs it: the MIDlet, its canvas and the game loop, with no window.
 */
public class GameTest {
    // Starts MusicPlayer on a 240x400 device and waits until the game thread has queued track 0.
    static void startGame() throws InterruptedException {
        Headless.main(new String[] {"--resizableDevice", "240", "400", "--usesystemclassloader",
                "MusicPlayer"});
        // Polls at most 100 times, about ten seconds; if track 0 never comes, the loop just ends
        // and later assertions fail.
        for (int i = 0; i < 100 && MusicPlayer.getCurrentTrack() != 0; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
    }

    @BeforeClass
    public static void start() throws InterruptedException {
        startGame();
    }

    // The game thread draws all the time: the picture is taken once two in a row agree.
    private static int[] shownPixels() {
        int[] last = null;
        Image shown = Image.createImage(240, 400);
        while (true) {
            MusicPlayer.canvas.paint(shown.getGraphics());
            int[] pixels = new int[240 * 400];
            shown.getRGB(pixels, 0, 240, 0, 0, 240, 400);
            // A null first array never equals, so at least two captures are made; nothing bounds
            // the loop if the screen never settles.
            if (Arrays.equals(last, pixels)) {
                return pixels;
            }
            last = pixels;
        }
    }

    private static int gameThreads() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // A thread counts once for each Assets.run frame on its stack.
                if (frame.getClassName().equals("Assets") && frame.getMethodName().equals("run")) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void startShowsTheMapAndQueuesTrackZeroWithOneGameThread() throws Exception {
        assertSame(MusicPlayer.canvas, MusicPlayer.display.getCurrent());
        assertEquals(0, MusicPlayer.getCurrentTrack());
        Set<Integer> colours = new HashSet<Integer>();
        for (int pixel : shownPixels()) {
            colours.add(pixel);
        }
        assertTrue("map drawn: " + colours.size() + " colours", colours.size() > 5);

        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(200);
        assertEquals(1, gameThreads());
    }

    private static void hold(int key) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(MusicPlayer.canvas.getKeyCode(key));
        // At 50 ms per loop pass the held key moves the camera about six times by 4 pixels; the
        // 200 ms after release lets it stop before it is read.
        Thread.sleep(300);
        display.keyReleased(MusicPlayer.canvas.getKeyCode(key));
        Thread.sleep(200);
    }

    @Test
    public void arrowKeysScrollTheMapTheirWay() throws InterruptedException {
        int[] before = shownPixels();
        int cameraX = Camera.cameraX;
        int cameraY = Camera.cameraY;
        hold(Canvas.RIGHT);
        hold(Canvas.UP);
        int dx = cameraX - Camera.cameraX;
        int dy = Camera.cameraY - cameraY;
        assertTrue(dx > 0 && dy > 0);
        int[] after = shownPixels();
        // The map moved left by dx and down by dy: compare the tile centres still on screen.
        int firstX = ((989 - cameraX) / 20 + 1) * 20 - (989 - cameraX) + 10;
        int firstY = ((446 - cameraY) / 20 + 1) * 20 - (446 - cameraY) + 10;
        for (int y = firstY; y < 400 - dy; y += 20) {
            // Starting dx / 20 + 1 tiles further right keeps x - dx on screen.
            for (int x = firstX + 20 * (dx / 20 + 1); x < 240; x += 20) {
                assertEquals(before[y * 240 + x], after[(y + dy) * 240 + x - dx]);
            }
        }

        hold(Canvas.LEFT);
        hold(Canvas.DOWN);
        assertTrue(Camera.cameraX > cameraX - dx && Camera.cameraY < cameraY + dy);
    }
}
