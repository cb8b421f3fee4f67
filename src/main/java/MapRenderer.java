/*
 * Loads the map's tile sheets, per-cell tile layers, a detail texture and a set of UI images from
 * the "/w" asset source, then renders a scrolling map into a 260x420 offscreen buffer that wraps
 * in both directions. renderMap turns the camera position into a rectangle of 4-pixel cells and
 * redraws only the strips that entered view since its previous call, through drawBackLayer and
 * then drawFrontLayer. It then copies the wrapped buffer to the screen in up to four pieces.
 * drawSprites draws the flag-8 tiles of the second layer straight onto the screen. All these paths
 * use the static sheets, arrays and offscreen graphics that the constructor sets and releaseImages
 * clears, so a MapRenderer must be constructed first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {
    /**
     * Copied into Assets.buffer at 0x2C on every construction; nothing in this class writes it.
     */
    public static final byte[] headerData = new byte[18];

    /**
     * Three groups indexed by variant 0..2: block offset at [variant], block length at
     * [variant+3], texture width at [variant+6].
     */
    private static final int[] detailSheetTable = {0x1711B, 0x185E6, 0x19AB1,
            0x14CB, 0x14CB, 0x14CB, 0x40, 0x40, 0x40};
    /**
     * Maps settings[16] to a variant; a setting outside 0..4 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final byte[] variantIndex = {1, 0, 2, 0, 1};

    private static Image tilesetMain;
    /**
     * One unsigned byte per map tile, 4257 = 99 columns x 43 rows, indexed x + y*99; 255 marks an
     * empty tile.
     */
    private static byte[] tileIds;
    private static byte[] tileTransforms;

    private static Image tilesetB;
    private static byte[] tileIdsB;
    /**
     * Low three bits are the drawRegion transform of the layer-B tile; bit 8 sends the tile to
     * drawSprites instead of drawFrontLayer.
     */
    private static byte[] tileFlags;

    private static Image overlaySheet;
    private static byte[] overlayIds;

    /**
     * maxColumn is the texture width minus 4, the last edge where a 4x4 source square still fits;
     * columnMask is width minus 1 and wraps texture coordinates, which needs a power-of-two width.
     */
    private static int maxColumn;
    private static int columnMask;

    /**
     * Cell rows (4-pixel units) that drawBackLayer may fill; rows outside keep their earlier
     * contents.
     */
    private static int clipTop;
    private static int clipBottom;

    private static Image detailSheet;

    /**
     * A map pixel (x, y) lives at (x mod 260, y mod 420), so scrolling only needs newly exposed
     * strips redrawn.
     */
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;

    /**
     * Cell rectangle drawn by the previous renderMap; all zero after construction, so with the
     * camera inside clampCamera's range the next call takes the full-redraw path, because left is
     * then at least 0.
     */
    private static int lastLeft;
    private static int lastRight;
    private static int lastTop;
    private static int lastBottom;

    public static Image titleImage;
    public static Image menuImage;
    public static Image iconImage;
    public static Image numberImage;
    public static Image buttonImage;
    public static Image cursorImage;
    public static Image bannerImage;
    public static Image logoImage;

    public MapRenderer() {
        Assets.setPath("/w");
        Assets.loadBlock(0, 0x269C);
        // The buffer is patched only after loadBlock fills it, so the copies are not overwritten.
        System.arraycopy(headerData, 0, Assets.buffer, 0x2C, 18);
        // Selects the patch, the layer-B sheet and arrays, and the palette; for values other than
        // 0..2 the layer-B fields keep their previous values, which are null on first
        // construction, and drawFrontLayer reads tileIdsB without a null check.
        int layoutType = Assets.settings[12];
        if (1 == layoutType) {
            System.arraycopy(Assets.readBytes(0x269C, 0x20A), 0, Assets.buffer, 0x3E, 0x20A);
        } else if (2 == layoutType) {
            System.arraycopy(Assets.readBytes(0x28A6, 0x20A), 0, Assets.buffer, 0x3E, 0x20A);
        }
        tilesetMain = Assets.loadImage(0x248);
        tileIds = Assets.readBytes(0x2AB0, 4257);
        tileTransforms = Assets.readBytes(0x3B51, 4257);
        switch (layoutType) {
            case 0:
                tilesetB = Assets.loadImageRange(0x4BF2, 5431);
                tileIdsB = Assets.readBytes(0x9579, 4257);
                tileFlags = Assets.readBytes(0xC75C, 4257);
                break;
            case 1:
                tilesetB = Assets.loadImageRange(0x6129, 4279);
                tileIdsB = Assets.readBytes(0xA61A, 4257);
                tileFlags = Assets.readBytes(0xD7FD, 4257);
                break;
            case 2:
                tilesetB = Assets.loadImageRange(0x71E0, 9113);
                tileIdsB = Assets.readBytes(0xB6BB, 4257);
                tileFlags = Assets.readBytes(0xE89E, 4257);
                break;
        }
        // Every world other than 4 and 5 takes the default overlay, so overlayIds is never null
        // after construction.
        if (4 == Assets.world) {
            overlaySheet = Assets.loadImageRange(0x10655, 11281);
            overlayIds = Assets.readBytes(0x14FD9, 4257);
        } else if (5 == Assets.world) {
            overlaySheet = Assets.loadImageRange(0x13266, 3282);
            overlayIds = Assets.readBytes(0x1607A, 4257);
        } else {
            overlaySheet = Assets.loadImageRange(0xF93F, 3350);
            overlayIds = Assets.readBytes(0x13F38, 4257);
        }
        // Example: settings[16] = 2 gives variant 2, offset 0x19AB1, length 0x14CB and width 64,
        // so columnMask = 63 and maxColumn = 60.
        byte variant = variantIndex[Assets.settings[16]];
        int detailOffset = detailSheetTable[variant];
        int detailLength = detailSheetTable[variant + 3];
        columnMask = (maxColumn = detailSheetTable[variant + 6]) - 1;
        maxColumn -= 4;
        Assets.loadBlock(detailOffset, detailLength);
        if (layoutType == 2) {
            Assets.loadPalette(0x1AFDC, 48);
        } else if (layoutType == 1) {
            Assets.loadPalette(0x1AFAC, 48);
        } else {
            Assets.loadPalette(0x1AF7C, 48);
        }
        // The 48 palette bytes are written into the buffer at offset 41 before detailSheet is
        // loaded.
        System.arraycopy(Assets.palette, 0, Assets.buffer, 41, 48);
        detailSheet = Assets.loadImage(0x329);
        clipTop = 50;
        clipBottom = 200;
        Assets.endLoad();
        Assets.setPath("/w");
        titleImage = Assets.loadImageRange(0x1B00C, 4642);
        menuImage = Assets.loadImageRange(0x1C22E, 4755);
        iconImage = Assets.loadImageRange(0x1D4C1, 490);
        numberImage = Assets.loadImageRange(0x1D6AB, 371);
        buttonImage = Assets.loadImageRange(0x1D81E, 441);
        cursorImage = Assets.loadImageRange(0x1D9D7, 204);
        bannerImage = Assets.loadImageRange(0x1DAA3, 419);
        logoImage = Assets.loadImageRange(0x1DC46, 370);
        Assets.endLoad();
        // The buffer is 20 pixels wider and taller than the 240x400 area that renderMap shows; 260
        // and 420 are multiples of the 20-pixel tile, so tiles never straddle its edges.
        offscreenGraphics = (offscreenImage = Image.createImage(260, 420)).getGraphics();
        lastLeft = 0;
        lastRight = 0;
        lastTop = 0;
        lastBottom = 0;
    }

    // Releases the level data; the tile sheets are released too when releaseAll is set.
    public static final void releaseImages(boolean releaseAll) {
        tileIds = null;
        tileTransforms = null;
        tileIdsB = null;
        tileFlags = null;
        overlayIds = null;
        if (releaseAll) {
            tilesetMain = null;
            tilesetB = null;
            overlaySheet = null;
        }
        // These three are cleared whatever releaseAll is, so a new MapRenderer is needed before
        // renderMap runs again.
        detailSheet = null;
        offscreenImage = null;
        offscreenGraphics = null;
    }

    // Clamp the camera to the map bounds.
    public static final void clampCamera() {
        // At the limits the map stays in range: cameraX = -751 gives right = 495 cells, so
        // drawFrontLayer's last tile column is (1980+19)/20 - 1 = 98, and cameraY = -14 gives
        // bottom = 215, so its last tile row is 42.
        if (Camera.cameraX > 989) {
            Camera.cameraX = 989;
        } else if (Camera.cameraX < -751) {
            Camera.cameraX = -751;
        }

        if (Camera.cameraY > 446) {
            Camera.cameraY = 446;
        } else if (Camera.cameraY < -14) {
            Camera.cameraY = -14;
        }
    }

    // Draws the perspective detail layer into the offscreen buffer.
    private static final void drawBackLayer(int left, int top, int right, int bottom) {
        // The bottom >= clipTop test lets an empty band through; the left != right and top !=
        // bottom test rejects it.
        if (bottom >= clipTop && top < clipBottom) {
            if (top < clipTop) {
                top = clipTop;
            }

            if (bottom > clipBottom) {
                bottom = clipBottom;
            }

            if (left != right && top != bottom) {
                // Pixel coordinates come from cells times 4, wrapped for the buffer, then shifted
                // by the same 989 and 446 that renderMap uses.
                int worldX = left << 2;
                int worldY = top << 2;
                int startX = worldX % 260;
                int startY = worldY % 420;
                worldX -= 989;
                worldY -= 446;
                // depth = (depthNum<<6)/depthDen, and both terms are linear in worldY, so they are
                // stepped by 4 rows (-37744*4 and 208*4) below. Example: top = 50 gives worldY =
                // -246, depth = 594241536/251498 = 2362, srcRow = 295 & 63 = 39 and stepX = 1431.
                // Across rows 50..200, depthNum<<6 stays within int range.
                int depthNum = worldY * -37744;
                int depthDen = 302666 + worldY * 208;
                int rows = bottom - top;

                while (rows-- > 0) {
                    int depth = (depthNum << 6) / depthDen;
                    int stepX = ((depth * 208 << 8) + 618397696) / 520018;
                    int texX = worldX * stepX >> 2;
                    int srcRow;
                    // Values past maxColumn are pulled back by 4 so the 4x4 read stays inside the
                    // sheet; for example 62 becomes 58.
                    if ((srcRow = depth >> 3 & columnMask) > maxColumn) {
                        srcRow -= 4;
                    }

                    int dstX = startX;
                    int cols = right - left;
                    while (cols-- > 0) {
                        int srcCol;
                        // Only columns whose texX lies in this band are drawn; others keep their
                        // buffer pixels.
                        if (texX >= -243712 && texX < 243712) {
                            if ((srcCol = texX >> 9 & columnMask) > maxColumn) {
                                srcCol -= 4;
                            }

                            offscreenGraphics.drawRegion(detailSheet, srcCol, srcRow, 4, 4, 0,
                                    dstX, startY, Graphics.TOP | Graphics.LEFT);
                        }

                        texX += stepX;
                        dstX += 4;
                        if (dstX >= 260) {
                            dstX -= 260;
                        }
                    }

                    depthNum -= 150976;
                    depthDen += 832;
                    if ((startY += 4) >= 420) {
                        startY -= 420;
                    }
                }
            }
        }
    }

    // Draws the tile layers into the offscreen buffer; tiles flagged 8 are left to drawSprites().
    private static final void drawFrontLayer(int left, int top, int right, int bottom) {
        if (left != right && top != bottom) {
            // Cells are 4 pixels and tiles 20: the start is floored and the end rounded up so edge
            // tiles are included. Example: left 247, right 308 gives tiles 49..61.
            int tileX0 = (left << 2) / 20;
            int tileY0 = (top << 2) / 20;
            int tileX1 = ((right << 2) + 19) / 20;
            int tileY1 = ((bottom << 2) + 19) / 20;
            int tileCols = tileX1 - tileX0;
            int tileRows = tileY1 - tileY0;
            int dstX0 = tileX0 * 20 % 260;
            int dstY = tileY0 * 20 % 420;
            // The clip holds drawing to the exact cell strip, so the parts of the edge tiles
            // outside it are left alone.
            int clipX = (left << 2) % 260;
            int clipY = (top << 2) % 420;
            int clipW = right - left << 2;
            int clipH = bottom - top << 2;
            int index = tileX0 + tileY0 * 99;
            int rowsLeft = tileRows;

            while (rowsLeft-- > 0) {
                int dstX = dstX0;
                int clipXCur = clipX;
                offscreenGraphics.setClip(clipXCur, clipY, clipW, clipH);
                int colsLeft = tileCols;

                while (colsLeft-- > 0) {
                    // The & 255 makes the byte unsigned; sheets are one 20-pixel column, so a
                    // tile's source y is id*20.
                    int tileId = tileIds[index] & 255;
                    if (255 != tileId) {
                        offscreenGraphics.drawRegion(tilesetMain, 0, tileId * 20, 20, 20,
                                tileTransforms[index], dstX, dstY, Graphics.TOP | Graphics.LEFT);
                    }

                    if (null != overlayIds) {
                        int overlayId = overlayIds[index] & 255;
                        if (255 != overlayId) {
                            offscreenGraphics.drawRegion(overlaySheet, 0, overlayId * 20, 20, 20, 0,
                                    dstX, dstY, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    // Layers are drawn main, overlay, then B, so later layers land on top.
                    int tileBId = tileIdsB[index] & 255;
                    if (255 != tileBId) {
                        byte flags = tileFlags[index];
                        if (0 == (flags & 8)) {
                            offscreenGraphics.drawRegion(tilesetB, 0, tileBId * 20, 20, 20,
                                    flags & 7, dstX, dstY, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    index++;
                    dstX += 20;
                    // After the tile column wraps to buffer x = 0, the clip shifts by -260 so it
                    // covers the wrapped part of the strip.
                    if (dstX >= 260) {
                        dstX -= 260;
                        clipXCur -= 260;
                        offscreenGraphics.setClip(clipXCur, clipY, clipW, clipH);
                    }
                }

                // Moves to the starting column of the next map row.
                index += 99 - tileCols;
                if ((dstY += 20) >= 420) {
                    dstY -= 420;
                    clipY -= 420;
                    offscreenGraphics.setClip(clipXCur, clipY, clipW, clipH);
                }
            }

            // The clip is restored to the whole buffer for other drawing on it.
            offscreenGraphics.setClip(0, 0, 260, 420);
        }
    }

    // Draws the tiles flagged 8 directly onto the screen, above the composed map.
    public static final void drawSprites() {
        // The screen spans map pixels (989-cameraX) to (1228-cameraX), 240 columns, and 400 rows;
        // the column and row ranges are inclusive.
        int firstCol = (989 - Camera.cameraX) / 20;
        int firstRow = (446 - Camera.cameraY) / 20;
        int lastCol = (1228 - Camera.cameraX) / 20;
        int lastRow = (845 - Camera.cameraY) / 20;
        int rowWidth = lastCol - firstCol;
        int startIndex = firstRow * 99 + firstCol;
        int endIndex = lastRow * 99 + lastCol;
        int index = startIndex;
        int rowEnd = startIndex + rowWidth;
        // Example: cameraX = 0 gives firstCol = 49 and startX = 980 - 989 = -9.
        int startX = firstCol * 20 - (989 - Camera.cameraX);
        int x = startX;
        int y = firstRow * 20 - (446 - Camera.cameraY);

        // endIndex is the last row's row end, so the loop returns after the bottom-right tile.
        while (true) {
            byte flags = tileFlags[index];
            if (0 != (flags & 8)) {
                Assets.screen.drawRegion(tilesetB, 0, (tileIdsB[index] & 255) * 20,
                        20, 20, flags & 7, x, y, Graphics.TOP | Graphics.LEFT);
            }

            if (rowEnd == index) {
                if (endIndex == index) {
                    return;
                }

                // Jumps to firstCol of the next map row.
                rowEnd = (index += 99 - rowWidth) + rowWidth;
                x = startX;
                y += 20;
            } else {
                index++;
                x += 20;
            }
        }
    }

    // Redraws the parts of the offscreen map that changed since the previous update and copies it to the screen.
    public static final void renderMap() {
        // Example: camera (0, 0) gives left 247, right 308, top 111, bottom 212; the edges reach 4
        // pixels past the view, so partial edge cells are covered.
        int left = 989 - Camera.cameraX >> 2;
        int top = 446 - Camera.cameraY >> 2;
        int right = 1232 - Camera.cameraX >> 2;
        int bottom = 849 - Camera.cameraY >> 2;
        if (left == lastLeft && top == lastTop && right == lastRight && bottom == lastBottom) {
        } else if (left >= lastRight || right <= lastLeft ||
                top >= lastBottom || bottom <= lastTop) {
            drawBackLayer(left, top, right, bottom);
            drawFrontLayer(left, top, right, bottom);
            lastLeft = left;
            lastRight = right;
            lastTop = top;
            lastBottom = bottom;
        } else {
            // A full-width band is drawn for the newly exposed rows, then a column band limited to
            // the rows shared with the previous rectangle, so no cell is drawn twice. Example: top
            // 111 to 113 draws rows 212..214, and equal left and right give an empty column band.
            int bandTop;
            int bandBottom;
            if (top < lastTop) {
                drawBackLayer(left, top, right, lastTop);
                drawFrontLayer(left, top, right, lastTop);
                bandTop = lastTop;
                bandBottom = bottom;
            } else {
                drawBackLayer(left, lastBottom, right, bottom);
                drawFrontLayer(left, lastBottom, right, bottom);
                bandTop = top;
                bandBottom = lastBottom;
            }

            if (left < lastLeft) {
                drawBackLayer(left, bandTop, lastLeft, bandBottom);
                drawFrontLayer(left, bandTop, lastLeft, bandBottom);
            } else {
                drawBackLayer(lastRight, bandTop, right, bandBottom);
                drawFrontLayer(lastRight, bandTop, right, bandBottom);
            }

            lastLeft = left;
            lastRight = right;
            lastTop = top;
            lastBottom = bottom;
        }

        int offsetX;
        // The screen x where buffer column 0 appears. Example: cameraX = 0 gives -989 % 260 =
        // -209, corrected to 51, so buffer columns 209..259 fill screen x 0..50.
        if ((offsetX = (Camera.cameraX - 989) % 260) < 0) {
            offsetX += 260;
        }

        int offsetY;
        if ((offsetY = (Camera.cameraY - 446) % 420) < 0) {
            offsetY += 420;
        }

        int partW1 = 240 - offsetX;
        int partH1 = 400 - offsetY;
        int partX2 = 260 - offsetX;
        int partY2 = 420 - offsetY;
        int dstY = offsetY;
        // The wrapped buffer is shown as up to four pieces, anchored by their four corners, all
        // placed at the split point.
        if (partH1 >= 0) {
            if (partW1 >= 0) {
                Assets.screen.drawRegion(offscreenImage, 0, 0, partW1, partH1, 0, offsetX, dstY,
                        Graphics.TOP | Graphics.LEFT);
            }

            Assets.screen.drawRegion(offscreenImage, partX2, 0, offsetX, partH1, 0, offsetX, dstY,
                    Graphics.TOP | Graphics.RIGHT);
        }

        if (partW1 >= 0) {
            Assets.screen.drawRegion(offscreenImage, 0, partY2, partW1, offsetY, 0, offsetX, dstY,
                    Graphics.BOTTOM | Graphics.LEFT);
        }

        Assets.screen.drawRegion(offscreenImage, partX2, partY2, offsetX, offsetY, 0, offsetX, dstY,
                Graphics.BOTTOM | Graphics.RIGHT);
    }
}
