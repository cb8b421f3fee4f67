/*
 * Loads levels straight into MapRenderer and reads the drawn pixels, with no game thread.
 * startDevice points Assets.screen at an off-screen 240x400 image. load sets the layout type,
 * world and variant before building a new MapRenderer, and render places the camera, fills the
 * screen with a marker colour and calls renderMap, so tests compare fixed pixels or whole screens.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * The level from "/w" loaded and drawn on a 240x400 screen image, with no game thread.
 */
public class MapRendererTest {
    private static Image screen;

    // With the camera at (0, 0), these screen points lie in cells of "/w" that show a main tile,
    // an overlay tile, a B tile, a B tile flagged 8 over an empty cell, and the detail layer.
    private static final int MAIN = 24 * 240 + 21;
    /**
     * Each index is y * 240 + x into getRGB's row-major array; MAIN is x 21, y 24, the centre of
     * the first whole tile at camera (0, 0).
     */
    private static final int OVERLAY = 64 * 240 + 61;
    private static final int TILE_B = 84 * 240 + 161;
    private static final int FLAGGED_B = 84 * 240 + 61;
    private static final int DETAIL = 44 * 240 + 41;

    @BeforeClass
    public static void startDevice() {
        Headless.main(new String[0]);
        screen = Image.createImage(240, 400);
        // renderMap and drawSprites draw through Assets.screen, so the image holds each frame for
        // getRGB.
        Assets.screen = screen.getGraphics();
    }

    private static void load(int layoutType, int world, int variant) {
        Assets.settings[12] = (byte) layoutType;
        Assets.world = world;
        Assets.settings[16] = (byte) variant;
        new MapRenderer();
    }

    // Clears the screen, then draws the map at the camera position.
    private static int[] render(int cameraX, int cameraY) {
        Camera.cameraX = cameraX;
        Camera.cameraY = cameraY;
        // With a fixed fill, two renders of one view match pixel for pixel only if renderMap drew
        // them alike.
        Assets.screen.setColor(0x123456);
        Assets.screen.fillRect(0, 0, 240, 400);
        MapRenderer.renderMap();
        return pixels();
    }

    private static int[] pixels() {
        int[] pixels = new int[240 * 400];
        screen.getRGB(pixels, 0, 240, 0, 0, 240, 400);
        return pixels;
    }

    // Each key shows one colour, and no two keys the same one.
    private static void assertOneColourEach(Map<Integer, HashSet<Integer>> coloursByKey) {
        HashSet<Integer> all = new HashSet<Integer>();
        for (HashSet<Integer> colours : coloursByKey.values()) {
            assertEquals(1, colours.size());
            all.addAll(colours);
        }
        assertEquals(coloursByKey.size(), all.size());
    }

    private static void add(Map<Integer, HashSet<Integer>> coloursByKey, int key, int colour) {
        if (!coloursByKey.containsKey(key)) {
            coloursByKey.put(key, new HashSet<Integer>());
        }
        coloursByKey.get(key).add(colour);
    }

    @Test
    public void eachLayoutTypeWorldAndVariantLoadsItsOwnTiles() {
        int[] worlds = {4, 5, 1};
        // Maps each variant to one of three detail sheets: variants 0 and 4 share sheet 1, 1 and 3
        // share sheet 0, and 2 alone uses sheet 2, so detail has 3 * 3 = 9 keys.
        int[] sheetOfVariant = {1, 0, 2, 0, 1};
        Map<Integer, HashSet<Integer>> main = new HashMap<Integer, HashSet<Integer>>();
        Map<Integer, HashSet<Integer>> overlay = new HashMap<Integer, HashSet<Integer>>();
        Map<Integer, HashSet<Integer>> tileB = new HashMap<Integer, HashSet<Integer>>();
        Map<Integer, HashSet<Integer>> detail = new HashMap<Integer, HashSet<Integer>>();
        // 3 layout types, 3 worlds and 5 variants make 45 loads; main and tileB must depend only
        // on layout type, overlay only on world.
        for (int layoutType = 0; layoutType < 3; layoutType++) {
            for (int world : worlds) {
                for (int variant = 0; variant < 5; variant++) {
                    load(layoutType, world, variant);
                    int[] pixels = render(0, 0);
                    add(main, layoutType, pixels[MAIN]);
                    add(overlay, world, pixels[OVERLAY]);
                    add(tileB, layoutType, pixels[TILE_B]);
                    add(detail, layoutType * 3 + sheetOfVariant[variant], pixels[DETAIL]);
                }
            }
        }
        assertOneColourEach(main);
        assertOneColourEach(overlay);
        assertOneColourEach(tileB);
        assertOneColourEach(detail);
        Image[] images = {MapRenderer.titleImage, MapRenderer.menuImage, MapRenderer.iconImage,
                MapRenderer.numberImage, MapRenderer.buttonImage, MapRenderer.cursorImage,
                MapRenderer.bannerImage, MapRenderer.logoImage};
        for (Image image : images) {
            assertNotNull(image);
        }
    }

    @Test
    public void stripsRedrawnAfterAMoveMatchAFreshDraw() {
        // Each move goes from (0, 100) by 37 in x and 23 in y either way; neither is a multiple of
        // the 20-pixel tile, so edges fall inside tiles.
        int[][] moves = {{-37, 77}, {37, 123}, {-37, 123}, {37, 77}};
        for (int[] move : moves) {
            load(0, 1, 0);
            render(0, 100);
            int[] moved = render(move[0], move[1]);
            // A fresh load makes the next render draw the moved view from nothing, the reference
            // the moved frame must match.
            load(0, 1, 0);
            assertArrayEquals(render(move[0], move[1]), moved);
        }
    }

    @Test
    public void drawSpritesDrawsTheFlaggedTilesOverTheMap() {
        load(0, 1, 0);
        int[] map = render(0, 0);
        MapRenderer.drawSprites();
        int[] pixels = pixels();
        assertNotEquals(map[FLAGGED_B], pixels[FLAGGED_B]);
        // The flagged cell holds the same B tile as the unflagged one.
        assertEquals(pixels[TILE_B], pixels[FLAGGED_B]);
        // The unflagged B tile is already drawn by renderMap and stays as it was.
        assertEquals(map[TILE_B], pixels[TILE_B]);
    }

    @Test
    public void clampCameraKeepsTheViewOnTheMap() {
        load(0, 1, 0);
        // Each row is a start x, y and the clamped x, y: 5000 falls to 989 and 446, -5000 rises to
        // -751 and -14, and (100, -3) stays.
        int[][] cases = {{5000, 5000, 989, 446}, {-5000, -5000, -751, -14}, {100, -3, 100, -3}};
        for (int[] c : cases) {
            Camera.cameraX = c[0];
            Camera.cameraY = c[1];
            MapRenderer.clampCamera();
            assertEquals(c[2], Camera.cameraX);
            assertEquals(c[3], Camera.cameraY);
            // The map and its raised tiles draw at the limits without leaving the tables.
            render(Camera.cameraX, Camera.cameraY);
            MapRenderer.drawSprites();
        }
    }

    @Test
    public void aNewLevelDrawsAgainAfterReleaseImages() {
        load(2, 4, 3);
        int[] drawn = render(0, 0);
        boolean[] releaseAll = {false, true};
        for (boolean all : releaseAll) {
            // releaseImages(false) and then releaseImages(true) are each followed by a reload that
            // must draw the same screen as before.
            MapRenderer.releaseImages(all);
            load(2, 4, 3);
            assertArrayEquals(drawn, render(0, 0));
        }
    }
}
