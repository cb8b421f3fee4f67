import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas and game loop, and the reader of the resource files: between setPath and
 * endLoad one file is read forward, each read at a byte offset into it.
 */
public final class Assets extends GameCanvas implements Runnable {
    public static Graphics screen;

    /**
     * [6] music on (1) or off, [12] the layout type, 0 to 2, [16] the variant, 0 to 4.
     */
    public static final byte[] settings = new byte[17];
    public static int world;

    public static byte[] buffer;
    public static byte[] palette;

    private static InputStream stream;
    /**
     * Bytes read or skipped from stream since setPath. Offsets handed to readBytes must not fall
     * below it within one file.
     */
    private static int position;

    static {
        settings[6] = 1;
    }

    public Assets(MIDlet midlet) {
        super(false);
        setFullScreenMode(true);
        screen = getGraphics();
    }

    public static final void setPath(String path) {
        stream = Assets.class.getResourceAsStream(path);
        position = 0;
    }

    public static final void endLoad() {
        try {
            stream.close();
        } catch (IOException ex) {
        }
        stream = null;
    }

    /**
     * Returns exactly length bytes from offset. For example, at position 10, readBytes(16, 4)
     * skips 6 bytes and leaves position at 20. Running out of file throws RuntimeException.
     */
    public static final byte[] readBytes(int offset, int length) {
        byte[] data = new byte[length];
        try {
            // skip may skip fewer bytes than asked, so it is repeated until the offset is reached.
            while (position < offset) {
                long skipped = stream.skip(offset - position);
                if (skipped <= 0) {
                    throw new EOFException();
                }
                position += (int) skipped;
            }
            // read may return fewer bytes than asked, so each pass fills from where the last one
            // stopped.
            for (int read; length > 0; length -= read, position += read) {
                if ((read = stream.read(data, data.length - length, length)) < 0) {
                    throw new EOFException();
                }
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex.toString());
        }
        return data;
    }

    public static final void loadBlock(int offset, int length) {
        buffer = readBytes(offset, length);
    }

    public static final void loadPalette(int offset, int length) {
        palette = readBytes(offset, length);
    }

    public static final Image loadImageRange(int offset, int length) {
        loadBlock(offset, length);
        return Image.createImage(buffer, 0, length);
    }

    // Decodes the PNG in buffer after its palette was patched: the CRC of the PLTE chunk, from its
    // type at byte 37 up to crcOffset, is computed anew and stored big-endian at crcOffset.
    public static final Image loadImage(int crcOffset) {
        int crc = -1;
        for (int i = 37; i < crcOffset; i++) {
            crc ^= buffer[i] & 255;
            for (int bit = 0; bit < 8; bit++) {
                // -(crc & 1) is all ones only when the low bit is set, so the polynomial is XORed
                // in just then.
                crc = crc >>> 1 ^ (0xEDB88320 & -(crc & 1));
            }
        }
        crc = ~crc;
        for (int i = 0; i < 4; i++) {
            // Shifts of 24, 16, 8 and 0 put the high byte first.
            buffer[crcOffset + i] = (byte) (crc >> 24 - 8 * i);
        }
        return Image.createImage(buffer, 0, buffer.length);
    }

    public final void run() {
        // The music players are loaded from /0, which is closed before the map is built.
        setPath("/0");
        MusicPlayer.loadPlayers();
        endLoad();
        new MapRenderer();
        MusicPlayer.queueTrack(0, true);
        while (true) {
            // In any other state the loop only sleeps.
            if (Engine.state == 2) {
                // The view scrolls the arrow's way, so the camera moves the other way.
                int keys = getKeyStates();
                if ((keys & LEFT_PRESSED) != 0) {
                    Camera.cameraX += 4;
                } else if ((keys & RIGHT_PRESSED) != 0) {
                    Camera.cameraX -= 4;
                }
                if ((keys & UP_PRESSED) != 0) {
                    Camera.cameraY += 4;
                } else if ((keys & DOWN_PRESSED) != 0) {
                    Camera.cameraY -= 4;
                }
                // Clamped before drawing so the view never leaves the map.
                MapRenderer.clampCamera();
                MapRenderer.renderMap();
                MapRenderer.drawSprites();
                flushGraphics();
            }
            try {
                // About 20 passes a second.
                Thread.sleep(50L);
            } catch (InterruptedException ex) {
            }
        }
    }
}
