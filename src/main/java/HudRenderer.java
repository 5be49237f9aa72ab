/**
 * Draws the game's screen layers through the static Gfx calls: a back buffer sized to the screen,
 * the scene and border frame rendered into it, patterned lines, animated direction markers and the
 * status HUD of pips and score marks. All state is static and shared. initLayout sets the scales,
 * palettes and layout offsets. updateCache keeps cachedImageId and cachedCanvas at the screen
 * size, with width and height swapped when mirrorAllowed and mirrored are both true. drawMarkers,
 * drawMarkersAlt and drawBackground read that mirrored state to turn coordinates or the finished
 * buffer. Methods that read the buffer, such as sampleCache and drawScene, expect updateCache to
 * have run first; drawSelection calls it itself.
 */
public final class HudRenderer implements Renderable {

    /**
     * Larger of the target width and height, set in initLayout; the marker methods scale the phase
     * by it and use three times it as the curve range.
     */
    private static int centerRadius;
    /**
     * When false, drawScene only blits backgroundId at the origin instead of the cleared, tiled
     * and decorated scene.
     */
    private static boolean showBackground = true;

    /**
     * Sprite drawn centered over the tiles in drawScene, or alone at the origin when
     * showBackground is false.
     */
    public static int backgroundId = 0x46;
    public static int tileSpriteId = 0xE2;
    /**
     * Square of one twentieth of MathUtil.sqrt(width² + height²); for a 240x320 target where that
     * root is 400, scale is 20 and this is 400.
     */
    public static int diagonalScale;
    public static int[] screenBounds;
    public static int[] screenPoints;
    /**
     * Gfx handle of the back buffer; 0 means none has been created yet.
     */
    public static int cachedImageId = 0;
    /**
     * Pixel canvas allocated together with the Gfx buffer and at the same size, so both are
     * replaced at once in updateCache.
     */
    private static PixelBuffer cachedCanvas;
    public static int panelLeft;
    public static int panelTop;
    public static int rowSpacing;
    public static int marginX;
    public static int iconSize;
    /**
     * Filled by GameState.loadAnchor in initLayout; drawCursor uses entries 0 and 1 as the cursor
     * position.
     */
    public static int[] anchorPoint;
    /**
     * One row per 22.5-degree direction slot: {transform for drawImageRegion, sprite group added
     * as ten ids, flag that swaps width and height when centering}.
     */
    private static final int[][] angleSlots;
    /**
     * Eight layout values: 0 to 2 are the x starts of the three pip columns, 3 their top y, 4 the
     * gap from label to first pip, 5 to 7 further offsets.
     */
    public static int[] layoutOffsets;
    /**
     * Six (color, width) patterns for drawPattern: index 4 is the extended background line, 1 the
     * normal trail and 5 the highlighted trail.
     */
    public static int[][] palettes;
    public static boolean mirrorAllowed;
    public static boolean mirrored;

    static {
        mirrorAllowed = true;
        mirrored = false;
        anchorPoint = new int[4];
        // Row 16 repeats row 0, so an angle of exactly 360 degrees, which divides to slot 16,
        // draws like 0.
        angleSlots = new int[][]{{0, 0, 0}, {0, 1, 0}, {7, 1, 1},
                {7, 0, 1}, {5, 0, 1}, {5, 1, 1}, {1, 1, 0}, {1, 0, 0},
                {3, 0, 0}, {3, 1, 0}, {4, 1, 1}, {4, 0, 1}, {6, 0, 1},
                {6, 1, 1}, {2, 1, 0}, {2, 0, 0}, {0, 0, 0}};
        layoutOffsets = new int[8];
    }

    /**
     * Computes screen-dependent scales, loads the palettes and sets up the HUD layout.
     */
    public static void initLayout() {
        // Example: a 240x320 target where MathUtil.sqrt returns 400 gives scale 20.
        float scale = 0.05F * MathUtil.sqrt(Gfx.getTargetWidth() * Gfx.getTargetWidth() + Gfx.getTargetHeight() * Gfx.getTargetHeight());
        diagonalScale = (int) (scale * scale);
        centerRadius = MathUtil.max(Gfx.getTargetWidth(), Gfx.getTargetHeight());
        // Tables are loaded only on the first call; later calls keep them.
        if (palettes == null) {
            palettes = new int[6][];
            palettes[0] = TableLoader.getTable(7);
            palettes[1] = TableLoader.getTable(3);
            palettes[2] = TableLoader.getTable(4);
            palettes[3] = TableLoader.getTable(5);
            palettes[4] = TableLoader.getTable(6);
            palettes[5] = TableLoader.getTable(8);
        }
        // Palette 5 is replaced on every call, so table 8 loaded above never stays there;
        // drawPattern draws its pairs from last to first, so the 8-wide 0x9ba2bb goes down first
        // and the 2-wide 0xf6f8ff ends on top.
        palettes[5] = (new int[]{
                0xf6f8ff, 2, 0xe1ddef, 4, 0xbfc1d3, 6, 0x9ba2bb, 8});
        // On screen 0 the scales and palettes are set but the buffer and layout stay untouched.
        if (ScreenInfo.getCurrentScreen() == 0) {
            return;
        }
        // The buffer is brought to the screen size before the layout that draws over it is set.
        updateCache();
        panelLeft = 20;
        panelTop = 20;
        rowSpacing = 5;
        marginX = 5;
        iconSize = 12;
        layoutOffsets[0] = 3;
        // Columns 1 and 2 are right-aligned from the width of sprite 0x25 plus a 3-pixel margin;
        // with a 240 target and a 30-wide sprite they start at 240-48-3 = 189 and 240-30-3 = 207.
        layoutOffsets[1] = Gfx.getTargetWidth() - Gfx.getImageWidth(0x25) * 160 / 100 - 3;
        layoutOffsets[2] = Gfx.getTargetWidth() - Gfx.getImageWidth(0x25) * 100 / 100 - 3;
        layoutOffsets[3] = 3;
        layoutOffsets[4] = 25;
        // Loads the anchor before offset 5 is chosen; drawCursor reads the result later.
        GameState.loadAnchor(anchorPoint);
        layoutOffsets[5] = 83;
        if (mirrored) {
            layoutOffsets[5] = 0;
        }
        layoutOffsets[6] = 22;
        layoutOffsets[7] = 28;
    }

    /**
     * Recreates the cached back buffer when its size no longer matches the screen (swapped when mirrored).
     */
    public static void updateCache() {
        // The size is read with bank 0 selected and the caller's bank restored afterwards, so the
        // result does not depend on which bank is current, for example the buffer bank that
        // drawScene selects.
        int savedBank = Gfx.getBank();
        Gfx.setBank(0);
        int screenWidth = Gfx.getTargetWidth();
        int screenHeight = Gfx.getTargetHeight();
        Gfx.setBank(savedBank);
        int cachedWidth = 0;
        int cachedHeight = 0;
        // With no buffer both sizes stay 0, so the first call with a non-zero screen always
        // creates one.
        if (cachedImageId != 0) {
            cachedWidth = Gfx.getImageWidth(cachedImageId);
            cachedHeight = Gfx.getImageHeight(cachedImageId);
        }
        int needWidth = screenWidth;
        int needHeight = screenHeight;
        // Example: a 240x320 screen gives a 320x240 buffer when mirrored, which drawBackground
        // later draws turned back.
        if (mirrorAllowed && mirrored) {
            needWidth = screenHeight;
            needHeight = screenWidth;
        }
        if (cachedWidth != needWidth || cachedHeight != needHeight) {
            // The old Gfx buffer is released before its handle is overwritten; the canvas is
            // replaced in the same step so the two sizes never differ.
            if (cachedImageId != 0) {
                Gfx.releaseBuffer(cachedImageId);
            }
            cachedImageId = Gfx.createBuffer(needWidth, needHeight);
            cachedCanvas = new PixelBuffer(needWidth, needHeight);
        }
    }

    /**
     * Reads a pixel from the cached canvas; (-1, -1) reads the origin, out-of-range coordinates give 255.
     */
    public static int sampleCache(int x, int y) {
        // (-1, -1) skips the bounds check and returns the origin pixel; cachedCanvas must already
        // exist, which needs an earlier updateCache.
        if (x == -1 && y == -1) {
            return cachedCanvas.getPixel(0, 0);
        }
        // Bounds come from the Gfx buffer, which updateCache keeps at the canvas size; any point
        // outside gives 255.
        if (x >= 0 && y >= 0 && y < Gfx.getImageHeight(cachedImageId) && x < Gfx.getImageWidth(cachedImageId)) {
            return cachedCanvas.getPixel(x, y);
        } else {
            return 255;
        }
    }

    /**
     * Draws a trail with the regular palette.
     */
    public static void drawEdge(int x1, int y1, int x2, int y2) {
        drawTrail(x1, y1, x2, y2, false);
    }

    /**
     * Draws an extended background line (unless effects are reduced) and then the trail itself.
     */
    public static void drawTrail(int x1, int y1, int x2, int y2, boolean highlighted) {
        // The extra line is skipped on screen 0xf or with reduced effects; its ends are pushed out
        // by the segment direction times the target width, so (10,10)-(12,10) on a 240-wide target
        // becomes x from -470 to 492 along the same line, and palette 4 is drawn first so the
        // trail lies on top.
        if (ScreenInfo.getCurrentScreen() != 0xf && !GameScreen.reducedEffects) {
            drawPattern(x1 - (x2 - x1) * Gfx.getTargetWidth(), y1 - (y2 - y1) * Gfx.getTargetWidth(), x2 + (x2 - x1) * Gfx.getTargetWidth(), y2 + (y2 - y1) * Gfx.getTargetWidth(), palettes[4]);
        }
        int paletteIndex = 1;
        // highlighted switches from palette 1 to the fixed pattern in palette 5.
        if (highlighted) {
            paletteIndex = 5;
        }
        drawPattern(x1, y1, x2, y2, palettes[paletteIndex]);
    }

    /**
     * Converts the AngleMath.atan2 result to degrees measured from 180; for results from -π to π
     * this spans 0 to 360, and dividing by 22.5 gives slots 0 to 16.
     */
    private static float angleDegrees(int dx, int dy) {
        return 180F - (AngleMath.atan2(dx, dy) / 3.1415927F) * 180F;
    }

    /**
     * Draws animated sprite markers along two directions from the given point.
     */
    public static void drawMarkers(int x, int y, int limitA, int limitB, int dirX1, int dirY1, int dirX2, int dirY2, int phase) {
        int oldY;
        int oldDirY1;
        int oldDirY2;
        // When mirrored, the point and both directions are turned a quarter to match the swapped
        // buffer: x becomes the old y, y becomes buffer width minus the old x, and each (dx, dy)
        // becomes (dy, -dx); (10, 50) with a 320-wide buffer becomes (50, 310).
        if (mirrored && mirrorAllowed) {
            oldY = y;
            y = Gfx.getImageWidth(cachedImageId) - x;
            x = oldY;
            oldDirY1 = dirY1;
            dirY1 = -dirX1;
            dirX1 = oldDirY1;
            oldDirY2 = dirY2;
            dirY2 = -dirX2;
            dirX2 = oldDirY2;
        }
        // Distance travelled along each arm, from the phase times four times centerRadius,
        // converted by SinTable.fromFixed.
        int distance = SinTable.fromFixed(phase * centerRadius << 2);

        // Each arm reaches only as far as its own limit or the current distance, whichever is
        // smaller.
        int countA = MathUtil.min(limitA, distance);

        int countB = MathUtil.min(limitB, distance);

        // Both arms use the slot of the first direction, so they share one sprite group and
        // transform.
        int slot = (int) (angleDegrees(dirX1, dirY1) / 22.5F);
        // Slope is the distanceCurve value at the current distance per unit of centerRadius; it is
        // subtracted per step so depth drops further out along the arm.
        float slope = GameScreen.distanceCurve.evaluate(distance, 0.0F, centerRadius * 3) / centerRadius;

        // Markers sit every 16 units from 8: 8, 24, 40 and so on; a count of 30 draws at 8 and 24
        // only.
        for (int step = 8; step <= countA; step += 16) {
            int depth = (int) (GameScreen.tileCurve.evaluate(distance - step, 0.0F, centerRadius * 3) - slope * step);

            // The TimeSource.random(5) jitter is subtracted each frame and only positive depths
            // draw, so far markers flicker and drop out first.
            if ((depth -= TimeSource.random(5)) > 0) {
                // Example: slot 2, row {7,1,1}, with depth 3 gives 0xaa + 10 + 3 = 0xb7.
                int sprite = 0xaa + angleSlots[slot][1] * 10 + depth;

                int sx;
                int sy;
                // When the flag is set the transform turns the sprite a quarter, so its height
                // centers the x and its width the y.
                if (angleSlots[slot][2] == 0) {
                    sx = x + SinTable.fromFixed(dirX1 * step) - (Gfx.getImageWidth(sprite) >> 1);
                    sy = y + SinTable.fromFixed(dirY1 * step) - (Gfx.getImageHeight(sprite) >> 1);
                } else {
                    sx = x + SinTable.fromFixed(dirX1 * step) - (Gfx.getImageHeight(sprite) >> 1);
                    sy = y + SinTable.fromFixed(dirY1 * step) - (Gfx.getImageWidth(sprite) >> 1);
                }
                Gfx.drawImageRegion(sprite, 0, 0, Gfx.getImageWidth(sprite), Gfx.getImageHeight(sprite), angleSlots[slot][0], sx, sy);
            }
        }

        // The second arm repeats the first with direction 2 and limitB.
        for (int step = 8; step <= countB; step += 16) {
            int depth = (int) (GameScreen.tileCurve.evaluate(distance - step, 0.0F, centerRadius * 3) - slope * step);

            if ((depth -= TimeSource.random(5)) > 0) {
                int sprite = 0xaa + angleSlots[slot][1] * 10 + depth;

                int sx;
                int sy;
                if (angleSlots[slot][2] == 0) {
                    sx = x + SinTable.fromFixed(dirX2 * step) - (Gfx.getImageWidth(sprite) >> 1);
                    sy = y + SinTable.fromFixed(dirY2 * step) - (Gfx.getImageHeight(sprite) >> 1);
                } else {
                    sx = x + SinTable.fromFixed(dirX2 * step) - (Gfx.getImageHeight(sprite) >> 1);
                    sy = y + SinTable.fromFixed(dirY2 * step) - (Gfx.getImageWidth(sprite) >> 1);
                }
                Gfx.drawImageRegion(sprite, 0, 0, Gfx.getImageWidth(sprite), Gfx.getImageHeight(sprite), angleSlots[slot][0], sx, sy);
            }
        }

    }

    /**
     * Variant of drawMarkers with a different sprite set, curve and jitter.
     */
    public static void drawMarkersAlt(int x, int y, int limitA, int limitB, int dirX1, int dirY1, int dirX2, int dirY2, int phase) {
        int oldY;
        int oldDirY1;
        int oldDirY2;
        if (mirrored && mirrorAllowed) {
            oldY = y;
            y = Gfx.getImageWidth(cachedImageId) - x;
            x = oldY;
            oldDirY1 = dirY1;
            dirY1 = -dirX1;
            dirX1 = oldDirY1;
            oldDirY2 = dirY2;
            dirY2 = -dirX2;
            dirX2 = oldDirY2;
        }
        int distance = SinTable.fromFixed(phase * centerRadius << 2);

        int countA = MathUtil.min(limitA, distance);

        int countB = MathUtil.min(limitB, distance);

        // The directions are already turned when mirrored, so the slot is read from them alone;
        // the modulo keeps it within the 17 rows of angleSlots.
        float degrees = angleDegrees(dirX1, dirY1);
        int slot = (int) (degrees / 22.5F) % 17;
        // Unlike drawMarkers, the slope comes from delayCurve; depth still uses tileCurve.
        float slope = GameScreen.delayCurve.evaluate(distance, 0.0F, centerRadius * 3) / centerRadius;

        for (int step = 8; step <= countA; step += 16) {
            int depth = (int) (GameScreen.tileCurve.evaluate(distance - step, 0.0F, centerRadius * 3) - slope * step);

            // Jitter reaches up to TimeSource.random(10), so these markers drop out sooner than in
            // drawMarkers.
            if ((depth -= TimeSource.random(10)) > 0) {
                // Sprites start at 0xbe instead of 0xaa; group 0 with depth 2 gives 0xc0.
                int sprite = 0xbe + angleSlots[slot][1] * 10 + depth;

                int sx;
                int sy;
                if (angleSlots[slot][2] == 0) {
                    sx = x + SinTable.fromFixed(dirX1 * step) - (Gfx.getImageWidth(sprite) >> 1);
                    sy = y + SinTable.fromFixed(dirY1 * step) - (Gfx.getImageHeight(sprite) >> 1);
                } else {
                    sx = x + SinTable.fromFixed(dirX1 * step) - (Gfx.getImageHeight(sprite) >> 1);
                    sy = y + SinTable.fromFixed(dirY1 * step) - (Gfx.getImageWidth(sprite) >> 1);
                }
                Gfx.drawImageRegion(sprite, 0, 0, Gfx.getImageWidth(sprite), Gfx.getImageHeight(sprite), angleSlots[slot][0], sx, sy);
            }
        }

        for (int step = 8; step <= countB; step += 16) {
            int depth = (int) (GameScreen.tileCurve.evaluate(distance - step, 0.0F, centerRadius * 3) - slope * step);

            if ((depth -= TimeSource.random(10)) > 0) {
                int sprite = 0xbe + angleSlots[slot][1] * 10 + depth;

                int sx;
                int sy;
                if (angleSlots[slot][2] == 0) {
                    sx = x + SinTable.fromFixed(dirX2 * step) - (Gfx.getImageWidth(sprite) >> 1);
                    sy = y + SinTable.fromFixed(dirY2 * step) - (Gfx.getImageHeight(sprite) >> 1);
                } else {
                    sx = x + SinTable.fromFixed(dirX2 * step) - (Gfx.getImageHeight(sprite) >> 1);
                    sy = y + SinTable.fromFixed(dirY2 * step) - (Gfx.getImageWidth(sprite) >> 1);
                }

                Gfx.drawImageRegion(sprite, 0, 0, Gfx.getImageWidth(sprite), Gfx.getImageHeight(sprite), angleSlots[slot][0], sx, sy);
            }
        }

    }

    /**
     * Draws a line from a pattern of (color, width) pairs, widest first; a single pair of width 1 is a plain line.
     */
    public static void drawPattern(int x1, int y1, int x2, int y2, int[] pattern) {
        // A single width-1 pair draws a plain Gfx line and skips the thick-line path.
        if (pattern.length == 2 && pattern[1] == 1) {
            selectColor(pattern[0]);
            Gfx.drawLine(x1, y1, x2, y2);
        } else {
            // Pairs are drawn from last to first, so each earlier pair lands on top; with widths
            // rising along the array, as in palette 5, the widest goes down first.
            for (int p = pattern.length - 2; p >= 0; p -= 2) {
                selectColor(pattern[p]);
                SpriteBatch.drawThickLine(x1, y1, x2, y2, pattern[p + 1]);
            }

        }
        // Color is reset to opaque white afterwards so later drawing does not inherit the
        // pattern's last color.
        Gfx.setColorWithAlpha(0xffffffff);
    }

    // Colors without an alpha byte are set as opaque colors.
    private static void selectColor(int color) {
        // Example: 0x9ba2bb has a zero top byte and goes to setColor; 0x80ffffff keeps its alpha
        // through setColorWithAlpha.
        if (color >>> 24 == 0) {
            Gfx.setColor(color);
            return;
        }
        Gfx.setColorWithAlpha(color);
    }

    /**
     * Flushes SpriteBatch, which the thick lines of drawPattern and the clears in drawScene and
     * drawBackground go through.
     */
    public static void endFrame() {
        SpriteBatch.flush();
    }

    /**
     * Draws the back buffer followed by the overlay sprite at the top-left corner.
     */
    public static void drawOverlay() {
        drawBackground();
        // Sprite 0x121 is drawn after the buffer so it covers it.
        Gfx.drawImage(0x121, 0, 0);
    }

    /**
     * Updates the cached canvas, paints into its pixels and draws the frame onto it.
     */
    public static void drawSelection() {
        // CursorPainter writes straight into cachedCanvas.pixels, so the canvas has to exist and
        // match the screen first.
        updateCache();
        CursorPainter.paint(cachedCanvas.pixels, 0);
        int width = Gfx.getImageWidth(cachedImageId);
        int height = Gfx.getImageHeight(cachedImageId);
        // Passing the canvas makes drawFrame use its buffer sprite ids and skip the outline
        // points.
        drawFrame(cachedCanvas, width, height);
    }

    /**
     * Renders the scene background into the cached buffer: tiled pattern, centered logo, slot icons and border.
     */
    public static void drawScene(boolean withBorder) {
        int bodyWidth = Gfx.getImageWidth(cachedImageId);
        int bodyHeight = Gfx.getImageHeight(cachedImageId);
        // Following draws go to the back buffer until Gfx.resetState runs at the end.
        Gfx.setBank(cachedImageId);
        if (!showBackground) {
            Gfx.drawImage(backgroundId, 0, 0);
        } else {
            Gfx.setColor(0xe3e3e3);
            SpriteBatch.clear();

            int tileWidth = Gfx.getImageWidth(tileSpriteId);

            int tileHeight = Gfx.getImageHeight(tileSpriteId);

            // The grid is aligned so one tile is centered, then stepped back until it starts at or
            // before 0; a 240 buffer with 50-wide tiles starts at 95, 45, then -5, and draws at
            // -5, 45, 95, 145 and 195.
            int startX = bodyWidth - tileWidth >> 1;
            int startY = bodyHeight - tileHeight >> 1;
            for (; startX > 0; startX -= tileWidth) ;
            for (; startY > 0; startY -= tileHeight) ;
            for (; startY < bodyHeight; startY += tileHeight) {
                for (int x = startX; x < bodyWidth; x += tileWidth) {
                    Gfx.drawImage(tileSpriteId, x, startY);
                }
            }

            int logoX = bodyWidth - Gfx.getImageWidth(backgroundId) >> 1;
            int logoY = bodyHeight - Gfx.getImageHeight(backgroundId) >> 1;
            Gfx.drawImage(backgroundId, logoX, logoY);

            // Slot icons are drawn only in mode 2, for each of the 17 slots marked visible.
            if (GameState.mode == 2) {
                for (int slotIndex = 0; slotIndex < 17; slotIndex++) {
                    if (SlotTable.slots[slotIndex].visible) {
                        int slotX = SlotTable.slots[slotIndex].bounds[0];
                        if (SlotTable.slots[slotIndex].bounds[1] > Gfx.getImageHeight(cachedImageId) / 2) {
                            Gfx.getImageHeight(cachedImageId);
                        }
                        if (slotX > Gfx.getImageWidth(cachedImageId) / 2) {
                            Gfx.getImageWidth(cachedImageId);
                        }
                        // The icon is centered in bounds read after BoundsHelper.adjust runs on
                        // them, as {x, y, w, h}; bounds {100,40,30,20} with a 10x10 icon place it
                        // at (110, 45).
                        BoundsHelper.adjust(SlotTable.slots[slotIndex].bounds);
                        int iconX = SlotTable.slots[slotIndex].bounds[0] + SlotTable.slots[slotIndex].bounds[2] / 2 - Gfx.getImageWidth(0x10b + SlotTable.slots[slotIndex].iconIndex) / 2;
                        int iconY = SlotTable.slots[slotIndex].bounds[1] + SlotTable.slots[slotIndex].bounds[3] / 2 - Gfx.getImageHeight(0x10b + SlotTable.slots[slotIndex].iconIndex) / 2;
                        Gfx.drawImage(0x10b + SlotTable.slots[slotIndex].iconIndex, iconX, iconY);
                    }
                }

            }
            // With a border, drawFrame draws to the screen and emits the outline with its shaped
            // pieces; without one, only the four corners are added, in the same order drawFrame
            // uses: down the left, along the bottom, up the right.
            if (withBorder) {
                drawFrame(null, bodyWidth, bodyHeight);
            } else {
                LineDraw.addPoint(0, 0);
                LineDraw.addPoint(0, bodyHeight);
                LineDraw.addPoint(bodyWidth, bodyHeight);
                LineDraw.addPoint(bodyWidth, 0);
            }
        }
        Gfx.resetState();
    }

    /**
     * Draws the cached back buffer to the screen, clearing first when it is missing or smaller than the screen.
     */
    public static void drawBackground() {
        int width = Gfx.getImageWidth(cachedImageId);
        int height = Gfx.getImageHeight(cachedImageId);
        // Filled with 0xff00 when there is no buffer or it is smaller than the target, so
        // uncovered areas are not left from the last frame.
        if (cachedImageId == 0 || width < Gfx.getTargetWidth() || height < Gfx.getTargetHeight()) {
            Gfx.setColor(0xff00);
            SpriteBatch.clear();
        }
        if (cachedImageId != 0) {
            // A mirrored buffer is drawn with transform 6, the code drawIcon uses for its fourth
            // quarter, to bring the swapped buffer back to screen orientation.
            if (mirrorAllowed && mirrored) {
                Gfx.drawImageRegion(cachedImageId, 0, 0, width, height, 6, 0, 0);
            } else {
                Gfx.drawImage(cachedImageId, 0, 0);
            }
        }
    }

    /**
     * Fills vertical gradient bands from (color, percent of screen height) pairs.
     */
    public static void drawBars(int[] stops) {
        // The first pair only sets the starting color and y; stops needs an even length with at
        // least one pair, since every later step reads two entries.
        int index = 0;
        index++;
        int prevColor = stops[0];
        int screenHeight = Gfx.getTargetHeight();
        index++;
        int prevY = screenHeight * stops[1] / 100;
        int length = stops.length;
        while (index < length) {
            int color = stops[index++];
            // Example: a 320 target with stops {c0,0,c1,50} gives a 160-row band, blended in 4-row
            // strips from row 0 to 152 at weight (row << 8) / 160, so row 80 gets 128.
            int y = Gfx.getTargetHeight() * stops[index++] / 100;
            int width = Gfx.getTargetWidth();
            int height = y - prevY;
            int row = 0;
            // The loop stops while at least 4 rows remain and the last rows are filled solid;
            // bands of 4 rows or fewer get only the solid fill, so height is never used as a
            // divisor when it is zero.
            for (; row < height - 4; row += 4) {
                Gfx.setColor(SpriteBatch.blendColor(prevColor, color, (row << 8) / height));
                Gfx.fillRect(0, prevY + row, width, 4);

            }

            Gfx.setColor(color);
            Gfx.fillRect(0, prevY + row, width, height - row);

            prevY = y;
            prevColor = color;
        }
    }

    /**
     * Draws the border frame (corners, tiled edges and optional middle pieces) onto the buffer or screen;
     * when drawing to the screen it also emits the outline points.
     */
    private static void drawFrame(PixelBuffer buf, int width, int height) {
        // Corner ids come from the BC1 to BC4 style values, with separate id bases for screen
        // sprites and canvas sprites.
        int[] normalIds = {0xd4 + GameState.borderStyle.getInt("BC1"), 0xdc + GameState.borderStyle.getInt("BC2"), 0xdc + GameState.borderStyle.getInt("BC3"), 0xd4 + GameState.borderStyle.getInt("BC4")};
        int[] bufferIds = {0xd8 + GameState.borderStyle.getInt("BC1"), 0xdf + GameState.borderStyle.getInt("BC2"), 0xdf + GameState.borderStyle.getInt("BC3"), 0xd8 + GameState.borderStyle.getInt("BC4")};
        int[] cornerIds;
        if (buf != null) {
            cornerIds = bufferIds;
        } else {
            cornerIds = normalIds;
        }
        // Corners run top-left, bottom-left, bottom-right, top-right: indexes below 2 sit at x 0,
        // indexes 0 and 3 at y 0, and the right pair is flipped.
        for (int corner = 0; corner < cornerIds.length; corner++) {
            int flip = 0;
            int cornerX;
            if (corner < 2) {
                cornerX = 0;
            } else {
                cornerX = width - Gfx.getImageWidth(cornerIds[corner]);
                flip = 2;
            }
            int cornerY;
            if (corner % 3 == 0) {
                cornerY = 0;
            } else {
                cornerY = height - Gfx.getImageHeight(cornerIds[corner]);
            }
            if (buf != null) {
                if (flip == 0) {
                    buf.drawSprite(cornerIds[corner], cornerX, cornerY);
                } else {
                    buf.drawSpriteFlipped(cornerIds[corner], cornerX, cornerY);
                }
            } else {
                Gfx.drawImageRegion(cornerIds[corner], 0, 0, Gfx.getImageWidth(cornerIds[corner]), Gfx.getImageHeight(cornerIds[corner]), flip, cornerX, cornerY);
            }
        }

        // BL1 of 0 gives index -1 and a plain strip between the corners; otherwise a middle piece
        // is centered at BL2 percent of the height, so height 320, BL2 50 and a 40-high piece give
        // a gap from 140 to 180 with strips above and below.
        int leftIdx = GameState.borderStyle.getInt("BL1") - 1;
        int leftMid = height * GameState.borderStyle.getInt("BL2") / 100;
        int leftStrip = 11;
        int leftMidId = leftIdx + 0x14d;
        int leftTopId = 0xd4 + GameState.borderStyle.getInt("BC1");
        int leftBottomId = 0xdc + GameState.borderStyle.getInt("BC2");
        if (buf != null) {
            leftStrip = 15;
            leftMidId = leftIdx + 0x153;
            leftTopId = 0xd8 + GameState.borderStyle.getInt("BC1");
            leftBottomId = 0xdf + GameState.borderStyle.getInt("BC2");
        }
        if (leftIdx == -1) {
            drawRow(leftStrip, 0, Gfx.getImageHeight(leftTopId), Gfx.getImageWidth(leftStrip), height - Gfx.getImageHeight(leftTopId) - Gfx.getImageHeight(leftBottomId), buf);
        } else {
            int topH = Gfx.getImageHeight(leftTopId);
            int midY;
            int midEnd = (midY = leftMid - Gfx.getImageHeight(leftMidId) / 2) + Gfx.getImageHeight(leftMidId);
            int bottomY = height - Gfx.getImageHeight(leftBottomId);
            drawRow(leftStrip, 0, topH, Gfx.getImageWidth(leftStrip), midY - topH, buf);
            drawRow(leftStrip, 0, midEnd, Gfx.getImageWidth(leftStrip), bottomY - midEnd, buf);
            if (buf != null) {
                buf.drawSprite(leftMidId, 0, midY);
            } else {
                Gfx.drawImageRegion(leftMidId, 0, 0, Gfx.getImageWidth(leftMidId), Gfx.getImageHeight(leftMidId), 0, 0, midY);
            }
        }
        // The bottom edge uses BB1 and BB2 as a percent of width; strip and middle piece are both
        // aligned to the bottom.
        int bottomIdx = GameState.borderStyle.getInt("BB1") - 1;
        int bottomMid = width * GameState.borderStyle.getInt("BB2") / 100;
        int bottomStrip = 10;
        int bottomMidId = bottomIdx + 0x15f;
        int bottomLeftId = 0xdc + GameState.borderStyle.getInt("BC2");
        int bottomRightId = 0xdc + GameState.borderStyle.getInt("BC3");
        if (buf != null) {
            bottomStrip = 14;
            bottomMidId = bottomIdx + 0x162;
            bottomLeftId = 0xdf + GameState.borderStyle.getInt("BC2");
            bottomRightId = 0xdf + GameState.borderStyle.getInt("BC3");
        }
        if (bottomIdx == -1) {
            drawRow(bottomStrip, Gfx.getImageWidth(bottomLeftId), height - Gfx.getImageHeight(bottomStrip), width - Gfx.getImageWidth(bottomLeftId) - Gfx.getImageWidth(bottomRightId), Gfx.getImageHeight(bottomStrip), buf);
        } else {
            int leftW = Gfx.getImageWidth(bottomLeftId);
            int midX;
            int midEnd = (midX = bottomMid - Gfx.getImageWidth(bottomMidId) / 2) + Gfx.getImageWidth(bottomMidId);
            int rightX = width - Gfx.getImageWidth(bottomRightId);
            int rowY = height - Gfx.getImageHeight(bottomStrip);
            int midY = height - Gfx.getImageHeight(bottomMidId);
            drawRow(bottomStrip, leftW, rowY, midX - leftW, Gfx.getImageHeight(bottomStrip), buf);
            drawRow(bottomStrip, midEnd, rowY, rightX - midEnd, Gfx.getImageHeight(bottomStrip), buf);
            if (buf != null) {
                buf.drawSprite(bottomMidId, midX, midY);
            } else {
                Gfx.drawImageRegion(bottomMidId, 0, 0, Gfx.getImageWidth(bottomMidId), Gfx.getImageHeight(bottomMidId), 0, midX, midY);
            }
        }
        // The right edge mirrors the left: the strip and middle piece are right-aligned, the piece
        // is drawn flipped, and the corners come from BC4 on top and BC3 below.
        int rightIdx = GameState.borderStyle.getInt("BR1") - 1;
        int rightMid = height * GameState.borderStyle.getInt("BR2") / 100;
        int rightStrip = 9;
        int rightMidId = rightIdx + 0x14d;
        int rightTopId = 0xd4 + GameState.borderStyle.getInt("BC4");
        int rightBottomId = 0xdc + GameState.borderStyle.getInt("BC3");
        if (buf != null) {
            rightStrip = 13;
            rightMidId = rightIdx + 0x153;
            rightTopId = 0xd8 + GameState.borderStyle.getInt("BC4");
            rightBottomId = 0xdf + GameState.borderStyle.getInt("BC3");
        }
        if (rightIdx == -1) {
            drawRow(rightStrip, width - Gfx.getImageWidth(rightStrip), Gfx.getImageHeight(rightTopId), Gfx.getImageWidth(rightStrip), height - Gfx.getImageHeight(rightTopId) - Gfx.getImageHeight(rightBottomId), buf);
        } else {
            int topH = Gfx.getImageHeight(rightTopId);
            int midY;
            int midEnd = (midY = rightMid - Gfx.getImageHeight(rightMidId) / 2) + Gfx.getImageHeight(rightMidId);
            int bottomY = height - Gfx.getImageHeight(rightBottomId);
            int stripX = width - Gfx.getImageWidth(rightStrip);
            int rightMidX = width - Gfx.getImageWidth(rightMidId);
            drawRow(rightStrip, stripX, topH, Gfx.getImageWidth(rightStrip), midY - topH, buf);
            drawRow(rightStrip, stripX, midEnd, Gfx.getImageWidth(rightStrip), bottomY - midEnd, buf);
            if (buf != null) {
                buf.drawSpriteFlipped(rightMidId, rightMidX, midY);
            } else {
                Gfx.drawImageRegion(rightMidId, 0, 0, Gfx.getImageWidth(rightMidId), Gfx.getImageHeight(rightMidId), 2, rightMidX, midY);
            }
        }
        // The top edge uses BT1 and BT2 as a percent of width, between the BC1 and BC4 corners.
        int topIdx = GameState.borderStyle.getInt("BT1") - 1;
        int topMid = width * GameState.borderStyle.getInt("BT2") / 100;
        int topStrip = 8;
        int topMidId = topIdx + 0x159;
        int topLeftId = 0xd4 + GameState.borderStyle.getInt("BC1");
        int topRightId = 0xd4 + GameState.borderStyle.getInt("BC4");
        if (buf != null) {
            topStrip = 12;
            topMidId = topIdx + 0x15c;
            topLeftId = 0xd8 + GameState.borderStyle.getInt("BC1");
            topRightId = 0xd8 + GameState.borderStyle.getInt("BC4");
        }
        if (topIdx == -1) {
            drawRow(topStrip, Gfx.getImageWidth(topLeftId), 0, width - Gfx.getImageWidth(topLeftId) - Gfx.getImageWidth(topRightId), Gfx.getImageHeight(topStrip), buf);
        } else {
            int leftW = Gfx.getImageWidth(topLeftId);
            int midX;
            int midEnd = (midX = topMid - Gfx.getImageWidth(topMidId) / 2) + Gfx.getImageWidth(topMidId);
            int rightX = width - Gfx.getImageWidth(topRightId);
            drawRow(topStrip, leftW, 0, midX - leftW, Gfx.getImageHeight(topStrip), buf);
            drawRow(topStrip, midEnd, 0, rightX - midEnd, Gfx.getImageHeight(topStrip), buf);
            if (buf != null) {
                buf.drawSprite(topMidId, midX, 0);
            } else {
                Gfx.drawImageRegion(topMidId, 0, 0, Gfx.getImageWidth(topMidId), Gfx.getImageHeight(topMidId), 0, midX, 0);
            }
        }
        // Only screen drawing emits the outline: from (0,0) down the left, along the bottom, up
        // the right and back along the top, with each shape table's (x, y) pairs added from its
        // percent position.
        if (buf == null) {
            LineDraw.addPoint(0, 0);
            int leftShape;
            if ((leftShape = GameState.borderStyle.getInt("BL1")) > 0) {
                int offset = height * GameState.borderStyle.getInt("BL2") / 100;
                for (int p = 0; p < TableLoader.getTable(leftShape + 14 - 1).length; p += 2) {
                    LineDraw.addPoint(0 + (int) (TableLoader.getTable(leftShape + 14 - 1)[p] + 0.5F), offset + (int) (TableLoader.getTable(leftShape + 14 - 1)[p + 1] + 0.5F));
                }

            }
            LineDraw.addPoint(0, height);
            int bottomShape;
            if ((bottomShape = GameState.borderStyle.getInt("BB1")) > 0) {
                int offset = width * GameState.borderStyle.getInt("BB2") / 100;
                for (int p = 0; p < TableLoader.getTable(bottomShape + 23 - 1).length; p += 2) {
                    LineDraw.addPoint(offset + (int) (TableLoader.getTable(bottomShape + 23 - 1)[p] + 0.5F), height - (int) (TableLoader.getTable(bottomShape + 23 - 1)[p + 1] + 0.5F));
                }

            }
            LineDraw.addPoint(width, height);
            int rightShape;
            if ((rightShape = GameState.borderStyle.getInt("BR1")) > 0) {
                int offset = height * GameState.borderStyle.getInt("BR2") / 100;
                // The right edge reads the same table range as the left but from the last pair
                // back, with x taken from the width, so its shape is traced in reverse as the
                // outline climbs.
                for (int p = TableLoader.getTable(rightShape + 14 - 1).length - 2; p >= 0; p -= 2) {
                    LineDraw.addPoint(width - (int) (TableLoader.getTable(rightShape + 14 - 1)[p] + 0.5F), offset + (int) (TableLoader.getTable(rightShape + 14 - 1)[p + 1] + 0.5F));
                }

            }
            LineDraw.addPoint(width, 0);
            int topShape;
            if ((topShape = GameState.borderStyle.getInt("BT1")) > 0) {
                int offset = width * GameState.borderStyle.getInt("BT2") / 100;
                // The top table is also walked from its last pair back, as the outline runs from
                // right to left.
                for (int p = TableLoader.getTable(topShape + 20 - 1).length - 2; p >= 0; p -= 2) {
                    LineDraw.addPoint(offset + (int) (TableLoader.getTable(topShape + 20 - 1)[p] + 0.5F), 0 + (int) (TableLoader.getTable(topShape + 20 - 1)[p + 1] + 0.5F));
                }

            }
        }
    }

    /**
     * Tiles a sprite over a rectangle, clipping the tiles at the right and bottom edges.
     */
    private static void drawRow(int sprite, int x, int y, int w, int h, PixelBuffer buf) {
        // Tiles step by sprite size and the last column and row are cut to what remains; w 50 with
        // a 16-wide sprite draws 16, 16, 16, then 2; a zero or negative w or h draws nothing.
        int spriteWidth = Gfx.getImageWidth(sprite);
        int spriteHeight = Gfx.getImageHeight(sprite);
        int remainingH = h;
        for (int row = 0; row < h; row += spriteHeight) {
            int chunkH = remainingH < spriteHeight ? remainingH : spriteHeight;
            int remainingW = w;
            for (int col = 0; col < w; col += spriteWidth) {
                int chunkW = remainingW < spriteWidth ? remainingW : spriteWidth;
                // The canvas path always uses the clipped call; the screen path blits whole tiles
                // and uses a region only for cut ones.
                if (buf != null) {
                    buf.drawSpriteClipped(sprite, x + col, y + row, chunkW, chunkH);
                } else if (chunkH >= spriteHeight && chunkW >= spriteWidth) {
                    Gfx.drawImage(sprite, x + col, y + row);
                } else {
                    Gfx.drawImageRegion(sprite, 0, 0, chunkW, chunkH, 0, x + col, y + row);
                }
                remainingW -= chunkW;
            }

            remainingH -= chunkH;
        }
    }

    /**
     * Draws a label sprite and below it a column of pips for the value: one large pip per ten, one small pip per unit.
     */
    private static void drawPips(int index, int labelSprite, int digitBase, int value) {
        int startX = layoutOffsets[index];
        int startY = layoutOffsets[3];
        int rowIndex = 0;
        Gfx.drawImage(labelSprite, startX, startY);
        // Pips are centered under the width of sprite 0x25, not under labelSprite.
        int x = startX + (Gfx.getImageWidth(0x25) / 2 - Gfx.getImageWidth(0x2c) / 2);
        // Each ten draws a large pip that overlaps the last by 6 pixels; past 50 pixels above the
        // screen bottom a new column starts half a pip to the right, and odd columns are drawn
        // flipped.
        int tens = value / 10;
        int y = startY + layoutOffsets[4];
        for (int t = 0; t < tens; t++) {
            if (rowIndex % 2 == 0) {
                Gfx.drawImage(digitBase + 0x2c, x, y);
            } else {
                Gfx.drawImageRegion(digitBase + 0x2c, 0, 0, Gfx.getImageWidth(digitBase + 0x2c), Gfx.getImageHeight(digitBase + 0x2c), 2, x, y);
            }
            if ((y += Gfx.getImageHeight(0x2c) - 6) > Gfx.getTargetHeight() - 50) {
                x += Gfx.getImageWidth(0x2c) / 2;
                y = layoutOffsets[3] + layoutOffsets[4];
                rowIndex++;
            }
        }

        // Units continue below the tens as small pips 4 pixels apart without wrapping; 23 gives 2
        // large and 3 small, and a negative value draws only the label.
        int ones = value % 10;
        for (int t = 0; t < ones; t++) {
            if (rowIndex % 2 == 0) {
                Gfx.drawImage(digitBase + 0x2f, x, y);
            } else {
                Gfx.drawImageRegion(digitBase + 0x2f, 0, 0, Gfx.getImageWidth(digitBase + 0x2f), Gfx.getImageHeight(digitBase + 0x2f), 2, x, y);
            }
            y += 4;
        }

    }

    /**
     * Draws the status HUD: time and move limits (blinking when nearly used up), progress, score marks and the key hint.
     */
    public static void drawStatus() {
        if (GameState.timeLimitMs > 0) {
            // The elapsed source depends on pendingRecord: elapsedTicks while a record is pending,
            // elapsedTime otherwise.
            long elapsed = SudokuGame.pendingRecord ? SudokuGame.elapsedTicks : SudokuGame.elapsedTime;

            // Example: a 90000 ms limit with 82500 ms elapsed leaves 90 - 82 = 8 seconds, inside
            // the blinking range.
            int secondsLeft = GameState.timeLimitMs / 1000 - (int) (elapsed / 1000L);
            int blink = 0;
            // With 10 or fewer seconds left the pips are hidden for the first 300 ms of each
            // second.
            if (secondsLeft <= 10 && TimeSource.now() % 1000L < 300L) {
                blink = 1;
            }
            if (blink == 0) {
                drawPips(0, 38, 0, secondsLeft);
            }
        }
        if (GameState.moveLimit > 0) {
            int blink = 0;
            // Moves left is the limit minus correctCount; 5 or fewer blink like the time.
            if (GameState.moveLimit - SudokuGame.correctCount <= 5 && TimeSource.now() % 1000L < 300L) {
                blink = 1;
            }
            if (blink == 0) {
                drawPips(1, 36, 1, GameState.moveLimit - SudokuGame.correctCount);
            }
        }
        drawPips(2, 37, 2, GameState.getProgress());
        // Score tens draw as sprite 39 spaced 20 apart at y 20 and units as sprite 40 spaced 15
        // apart at y 3, each row centered using the width of sprite 36.
        int cols = SudokuGame.currentScore / 10;

        int startX = Gfx.getTargetWidth() - (cols - 1) * 20 - Gfx.getImageWidth(36) >> 1;
        if (cols > 0) {
            for (int k = 0; k < cols; k++) {
                Gfx.drawImage(39, startX + k * 20, 20);

            }
        }
        int ones = SudokuGame.currentScore % 10;

        int startX2 = Gfx.getTargetWidth() - (ones - 1) * 15 - Gfx.getImageWidth(36) >> 1;
        for (int m = 0; m < ones; m++) {
            Gfx.drawImage(40, startX2 + m * 15, 3);

        }
        // The key hint is shown only without a message: frame 4 when pressed, frames 0 to 4 every
        // 100 ms while held, otherwise frame 0, placed 45 pixels from the right edge.
        if (!SudokuGame.hasMessage()) {
            int frame = 0;
            if (KeyState.isPressed(13)) {
                frame = 4;
            } else if (KeyState.isHeld(13)) {
                frame = (int) (TimeSource.now() / 100L % 5L);

            }
            Gfx.drawImage(frame + 0x11b, Gfx.getTargetWidth() - 15 - 30, Gfx.getTargetHeight() - 15 - Gfx.getImageHeight(0x11b));
        }
    }

    /**
     * Draws the active cursor sprite at its anchor position.
     */
    public static void drawCursor() {
        int cursor;
        // A cursor sprite of 0 means nothing is drawn.
        if ((cursor = GameState.getCursorSprite()) != 0) {
            Gfx.drawImage(cursor, anchorPoint[0], anchorPoint[1]);
        }
    }

    /**
     * Scales a value from a 360-unit design width to the screen width.
     */
    public static int scaleX(int value) {
        // Multiplies before dividing; 180 on a 240-wide target gives 120.
        return value * Gfx.getTargetWidth() / 360;
    }

    /**
     * Scales a value from a 640-unit design height to the screen height.
     */
    public static int scaleY(int value) {
        // Example: 320 on a 480-high target gives 240.
        return value * Gfx.getTargetHeight() / 640;
    }

    /**
     * Adds 0.5 and truncates back to an int.
     */
    public static int roundToInt(int value) {
        // The argument is already an int, so non-negative values come back unchanged.
        return (int) (value + 0.5F);
    }

    /**
     * Returns the value unchanged.
     */
    public static float identity(float value) {
        return value;
    }

    /**
     * The index runs over four quarters of count frames: index / count picks the quarter's
     * transform 0, 5, 3 or 6 and index % count the frame; count 4 and index 9 give frame sprite+1
     * with transform 3, or 5 with mirror, and all frames are centered using the base sprite's
     * size.
     */
    public static void drawIcon(int sprite, int index, int count, int x, int y, boolean mirror) {
        int quarter = index / count;
        if (mirror) {
            quarter = 3 - quarter;
        }
        int transform = 0;
        int offset = index % count;

        if (quarter == 1) {
            transform = 5;
        } else if (quarter == 2) {
            transform = 3;
        } else if (quarter == 3) {
            transform = 6;
        }

        int w = Gfx.getImageWidth(sprite);
        int h = Gfx.getImageHeight(sprite);
        Gfx.drawImageRegion(sprite + offset, 0, 0, w, h, transform, x - (w >> 1), y - (h >> 1));

    }

    /**
     * Values 0 to 79 map to ten sprites from 0x3b with eight transforms, and odd tens count the
     * units backwards: 23 draws sprite 0x3e with transform 5, 17 draws 0x3d with transform 7; from
     * 80 up, transform 0 and the plain units are used.
     */
    public static void drawNumber(int value, int x, int y) {
        int tens = value / 10;
        int transform = 0;
        int ones = value % 10;

        if (tens == 1) {
            ones = 9 - ones;
            transform = 7;
        } else if (tens == 2) {
            transform = 5;
        } else if (tens == 3) {
            ones = 9 - ones;
            transform = 1;
        } else if (tens == 4) {
            transform = 3;
        } else if (tens == 5) {
            ones = 9 - ones;
            transform = 4;
        } else if (tens == 6) {
            transform = 6;
        } else if (tens == 7) {
            ones = 9 - ones;
            transform = 2;
        }

        int w = Gfx.getImageWidth(0x3b);
        int h = Gfx.getImageHeight(0x3b);
        Gfx.drawImageRegion(ones + 0x3b, 0, 0, w, h, transform, x - (w >> 1), y - (h >> 1));

    }

    /**
     * Returns whether rendering is currently mirrored.
     */
    public static boolean isMirrored() {
        // Reports mirrored alone, not combined with mirrorAllowed as updateCache and
        // drawBackground combine them.
        return mirrored;
    }
}
