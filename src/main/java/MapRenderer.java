/**
 * Keeps an off-screen map image the size of the screen, with sides swapped when both flip flags
 * are set, and a BitMask of the same size, and draws the map, the effects and the HUD on top of
 * it. initialize derives sizes, palettes and layout offsets, then calls updateMap, which creates
 * or replaces the image and the mask together. render paints tiles, background, slot panels and
 * the decorative frame into the image. drawFrameDecor adds the frame outline to PathPlanner when
 * drawing, or marks opaque frame pixels in the mask when given one; getMapPixel then reads those
 * bits. Strokes, beams and pulses share paletteSets, unitScale and sectorTable, and drawHud draws
 * tallies, the score and an animated icon on the current target.
 */
public final class MapRenderer implements Handler {
   public static int minDragLengthSq;
   private static int unitScale;
   /**
    * When false, render only draws backgroundId at the origin: no tiles, slot panels, frame or
    * outline.
    */
   private static boolean tiled = true;
   /**
    * Image ids used by render. When tiled, the background image is centred over a grid of tileId
    * images.
    */
   public static int backgroundId = 70;
   public static int tileId = 226;
   public static int[] gradientStops;
   public static int[] menuGradientStops;
   /**
    * Zero means no map image exists yet. updateMap replaces the handle whenever the wanted size
    * differs from the current image.
    */
   public static int mapHandle = 0;
   /**
    * Always the same size as the map image, because updateMap recreates both at once. drawMapMask
    * clears it and fills it from the frame pieces.
    */
   private static BitMask mapMask;
   /**
    * The margins and barHeight are set only by initialize, and only when the current screen is not
    * 0.
    */
   public static int topMargin;
   public static int bottomMargin;
   public static int leftMargin;
   public static int rightMargin;
   public static int barHeight;
   /**
    * Filled by GameSession.placeControlIcon during initialize. drawMapIcon uses entries 0 and 1 as
    * the icon's top-left corner.
    */
   public static int[] rectBounds = new int[4];
   // Per direction sector: image transform, sprite set and whether width and height swap.
   private static final int[][] sectorTable = new int[][]{{0, 0, 0}, {0, 1, 0}, {7, 1, 1}, {7, 0, 1}, {5, 0, 1}, {5, 1, 1}, {1, 1, 0}, {1, 0, 0}, {3, 0, 0}, {3, 1, 0}, {4, 1, 1}, {4, 0, 1}, {6, 0, 1}, {6, 1, 1}, {2, 1, 0}, {2, 0, 0}, {0, 0, 0}};
   /**
    * Entries 0 to 2 are the left edges of the three tally slots, 3 is their shared top and 4 the
    * drop from the icon to the first mark. drawTally reads these.
    */
   public static int[] layoutOffsets = new int[8];
   /**
    * Six palettes of (colour, thickness) pairs. Slots 1 and 5 are the normal and highlighted
    * strokes, and slot 4 is the extended guide line in drawStroke.
    */
   public static int[][] paletteSets;
   /**
    * The map is treated as rotated only when flipEnabled and flipped are both true. Clearing
    * flipEnabled turns the rotation off without losing the flipped state.
    */
   public static boolean flipEnabled = true;
   public static boolean flipped = false;

   public static void initialize() {
      // minDragLengthSq is the square of 5% of the target's diagonal. On 360x640 the diagonal is about
      // 734.3, 5% is about 36.7, and the square is about 1348.
      float diagonal = 0.05F * MathUtil.sqrt(ScreenGraphics.getTargetWidth() * ScreenGraphics.getTargetWidth() + ScreenGraphics.getTargetHeight() * ScreenGraphics.getTargetHeight());
      minDragLengthSq = (int)(diagonal * diagonal);
      // unitScale is the longer side of the target. The beam and pulse sprites scale distances by it.
      unitScale = MathUtil.max(ScreenGraphics.getTargetWidth(), ScreenGraphics.getTargetHeight());
      // The resource palettes are loaded only on the first call. Slot 5 is overwritten on every
      // call just below, so the value for slot 5 read from resource 7 is replaced each time.
      if (paletteSets == null) {
         paletteSets = new int[6][];
         paletteSets[0] = ResourceLoader.getInts(6);
         paletteSets[1] = ResourceLoader.getInts(2);
         paletteSets[2] = ResourceLoader.getInts(3);
         paletteSets[3] = ResourceLoader.getInts(4);
         paletteSets[4] = ResourceLoader.getInts(5);
         paletteSets[5] = ResourceLoader.getInts(7);
      }

      // Palettes are pairs of (colour, thickness) as read by drawPalettedLine. This one has four
      // pairs.
      paletteSets[5] = new int[]{16185599, 2, 14802415, 4, 12566995, 6, 10199739, 8};
      // On screen 0 no layout is computed and updateMap is not called here, so mapHandle can stay
      // 0.
      if (CommandRunner.currentScreen() != 0) {
         updateMap();
         topMargin = 20;
         bottomMargin = 20;
         leftMargin = 5;
         rightMargin = 5;
         barHeight = 12;
         layoutOffsets[0] = 3;
         // Slots 1 and 2 are right-aligned with a 3-pixel margin, leaving 160% and 100% of image
         // 37's width. With target width 360 and image width 40: 360 - 64 - 3 = 293 and 360 - 40 -
         // 3 = 317.
         layoutOffsets[1] = ScreenGraphics.getTargetWidth() - ScreenGraphics.getImageWidth(37) * 160 / 100 - 3;
         layoutOffsets[2] = ScreenGraphics.getTargetWidth() - ScreenGraphics.getImageWidth(37) * 100 / 100 - 3;
         layoutOffsets[3] = 3;
         layoutOffsets[4] = 25;
         GameSession.placeControlIcon(rectBounds);
         // Offset 5 is 83 normally and drops to 0 when flipped is set.
         layoutOffsets[5] = 83;
         if (flipped) {
            layoutOffsets[5] = 0;
         }

         layoutOffsets[6] = 22;
         layoutOffsets[7] = 28;
      }

   }

   public static void updateMap() {
      // The size is read from target 0, and the previous target is restored right away, so callers
      // that are drawing into another image keep their target.
      int previousTarget = ScreenGraphics.getTarget();
      ScreenGraphics.setTarget(0);
      int screenWidth = ScreenGraphics.getTargetWidth();
      int screenHeight = ScreenGraphics.getTargetHeight();
      ScreenGraphics.setTarget(previousTarget);
      int currentWidth = 0;
      int currentHeight = 0;
      // With no image the current size stays 0 by 0, so the first call always creates one.
      if (mapHandle != 0) {
         currentWidth = ScreenGraphics.getImageWidth(mapHandle);
         currentHeight = ScreenGraphics.getImageHeight(mapHandle);
      }

      int width = screenWidth;
      int height = screenHeight;
      if (flipEnabled && flipped) {
         width = screenHeight;
         height = screenWidth;
      }

      // The image is replaced only when its size changes, so repeated calls keep the existing
      // contents. The old handle is released before the new one is made. Example: a 360x640 image
      // becomes 640x360 once flipped is set.
      if (currentWidth != width || currentHeight != height) {
         if (mapHandle != 0) {
            ScreenGraphics.releaseImage(mapHandle);
         }

         mapHandle = ScreenGraphics.createImage(width, height);
         mapMask = new BitMask(width, height);
      }

   }

   /**
    * (-1, -1) is a special query that reads the mask bit at the origin. Any other point outside
    * the image returns 255, e.g. x equal to the image width. Points inside return the mask bit
    * that drawMapMask set.
    */
   public static int getMapPixel(int x, int y) {
      if (x == -1 && y == -1) {
         return mapMask.getPixelBit(0, 0);
      } else {
         return x < 0 || y < 0 || y >= ScreenGraphics.getImageHeight(mapHandle) || x >= ScreenGraphics.getImageWidth(mapHandle) ? 255 : mapMask.getPixelBit(x, y);
      }
   }

   /**
    * Draws with the normal palette, slot 1.
    */
   public static void drawStroke(int x1, int y1, int x2, int y2) {
      drawStroke(x1, y1, x2, y2, false);
   }

   public static void drawStroke(int x1, int y1, int x2, int y2, boolean highlighted) {
      // Before the stroke, a much longer line is drawn along the same slope. Each end is
      // pushed out by the segment's length times the target width. This is skipped under command
      // 15 or once input has been handled.
      if (CommandRunner.currentScreen() != 15 && !MainScreen.lastInputWasKey) {
         // Example: with target width 360, a segment from (10, 0) to (20, 0) gives a guide line
         // from (-3590, 0) to (3620, 0). This is drawn first, in palette 4, so the stroke lands on
         // top of it.
         drawPalettedLine(x1 - (x2 - x1) * ScreenGraphics.getTargetWidth(), y1 - (y2 - y1) * ScreenGraphics.getTargetWidth(), x2 + (x2 - x1) * ScreenGraphics.getTargetWidth(), y2 + (y2 - y1) * ScreenGraphics.getTargetWidth(), paletteSets[4]);
      }

      // Palette 1 is the normal stroke and palette 5 the highlighted one.
      int paletteIndex = 1;
      if (highlighted) {
         paletteIndex = 5;
      }

      drawPalettedLine(x1, y1, x2, y2, paletteSets[paletteIndex]);
   }

   /**
    * Converts the radian result of atan2 to degrees and subtracts it from 180. For results from -π
    * to π this gives 0 to 360: a result of 0 gives 180, and a result of π gives 0.
    */
   private static float angleDegrees(int dx, int dy) {
      return 180.0F - AngleMath.atan2(dx, dy) / 3.1415927F * 180.0F;
   }

   /**
    * Directions are 16.16 fixed point, since each position is x + (dir * offset >> 16). A
    * direction of 65536 moves one pixel per unit of offset. Sprites are placed every 16 pixels
    * along both arms, and each arm stops at the smaller of its length and the distance grown from
    * progress.
    */
   public static void drawBeam(int x, int y, int lengthA, int lengthB, int dirAx, int dirAy, int dirBx, int dirBy, int progress) {
      // A flipped map is rotated by a quarter turn, so position and directions rotate with it.
      if (flipped && flipEnabled) {
         // The new x is the old y, and the new y is the image width minus the old x. Each
         // direction (dx, dy) becomes (dy, -dx), so the arms turn with the point.
         int swap = y;
         y = ScreenGraphics.getImageWidth(mapHandle) - x;
         x = swap;
         swap = dirAy;
         dirAy = -dirAx;
         dirAx = swap;
         swap = dirBy;
         dirBy = -dirBx;
         dirBx = swap;
      }

      // progress is 16.16 fixed point and is scaled by four unit lengths. Example: progress 32768
      // (one half) with unitScale 640 gives 32768 * 640 * 4 >> 16 = 1280. The product is an int,
      // so a large progress times unitScale can overflow before the shift.
      int distance = progress * unitScale << 2;
      distance >>= 16;
      int countA = MathUtil.min(lengthA, distance);
      int countB = MathUtil.min(lengthB, distance);
      // angleDegrees returns 0 to 360, so this is a sector of 22.5 degrees from 0 to 16. Row 16 of
      // sectorTable repeats row 0, so an exact 360 still finds an entry.
      int direction = (int)(angleDegrees(dirAx, dirAy) / 22.5F);
      // The falloff is the spawnCurve value divided by unitScale. Multiplied by an offset below,
      // it lowers the frame of sprites farther from the head.
      float falloff = MainScreen.spawnCurve.evaluate(distance, 0.0F, unitScale * 3) / unitScale;

      // The first sprite sits at offset 8, so an arm with count under 8 draws nothing.
      for(int offset = 8; offset <= countA; offset += 16) {
         // The frame is the speedCurve value at this sprite's distance behind the head, minus the
         // falloff, minus a random jitter. A frame of 0 or less skips the sprite.
         int frame = (int)(MainScreen.speedCurve.evaluate(distance - offset, 0.0F, unitScale * 3) - falloff * offset) - SystemUtil.nextRandom(5);
         if (frame > 0) {
            // Sprite sets are 10 images apart from 170: set 0 uses 171 upward and set 1 uses 181
            // upward. Example: set 1 with frame 3 gives image 183.
            int imageId = 170 + sectorTable[direction][1] * 10 + frame;
            int drawX = x + (dirAx * offset >> 16);
            int drawY = y + (dirAy * offset >> 16);
            // The image is centred on the point. When the sector's transform turns the image a
            // quarter, its drawn width is its height, so the two halves swap.
            if (sectorTable[direction][2] == 0) {
               drawX -= ScreenGraphics.getImageWidth(imageId) >> 1;
               drawY -= ScreenGraphics.getImageHeight(imageId) >> 1;
            } else {
               drawX -= ScreenGraphics.getImageHeight(imageId) >> 1;
               drawY -= ScreenGraphics.getImageWidth(imageId) >> 1;
            }

            ScreenGraphics.drawImageRegion(imageId, 0, 0, ScreenGraphics.getImageWidth(imageId), ScreenGraphics.getImageHeight(imageId), sectorTable[direction][0], drawX, drawY);
         }
      }

      // Arm B uses the sector computed from arm A's direction, so both arms share a transform and
      // sprite set.
      for(int offset = 8; offset <= countB; offset += 16) {
         int frame = (int)(MainScreen.speedCurve.evaluate(distance - offset, 0.0F, unitScale * 3) - falloff * offset) - SystemUtil.nextRandom(5);
         if (frame > 0) {
            int imageId = 170 + sectorTable[direction][1] * 10 + frame;
            int drawX = x + (dirBx * offset >> 16);
            int drawY = y + (dirBy * offset >> 16);
            if (sectorTable[direction][2] == 0) {
               drawX -= ScreenGraphics.getImageWidth(imageId) >> 1;
               drawY -= ScreenGraphics.getImageHeight(imageId) >> 1;
            } else {
               drawX -= ScreenGraphics.getImageHeight(imageId) >> 1;
               drawY -= ScreenGraphics.getImageWidth(imageId) >> 1;
            }

            ScreenGraphics.drawImageRegion(imageId, 0, 0, ScreenGraphics.getImageWidth(imageId), ScreenGraphics.getImageHeight(imageId), sectorTable[direction][0], drawX, drawY);
         }
      }

   }

   public static void drawPulse(int x, int y, int lengthA, int lengthB, int dirAx, int dirAy, int dirBx, int dirBy, int progress) {
      // A flipped map is rotated by a quarter turn, so position and directions rotate with it.
      if (flipped && flipEnabled) {
         int swap = y;
         y = ScreenGraphics.getImageWidth(mapHandle) - x;
         x = swap;
         swap = dirAy;
         dirAy = -dirAx;
         dirAx = swap;
         swap = dirBy;
         dirBy = -dirBx;
         dirBx = swap;
      }

      int distance = progress * unitScale << 2;
      distance >>= 16;
      int countA = MathUtil.min(lengthA, distance);
      int countB = MathUtil.min(lengthB, distance);
      // The directions are already turned with a flipped map, so the sector is read from them as
      // in drawBeam; the modulo keeps the index within the 17 rows of sectorTable.
      float angle = angleDegrees(dirAx, dirAy);
      // Example: an angle of 100 degrees gives 100 / 22.5 = 4.44, which is row 4: transform 5, set
      // 0, sides swapped.
      int direction = (int)(angle / 22.5F) % 17;
      // This pulse uses damageCurve for the falloff, a jitter of up to 10 and images from 190.
      // Otherwise it matches drawBeam.
      float falloff = MainScreen.damageCurve.evaluate(distance, 0.0F, unitScale * 3) / unitScale;

      for(int offset = 8; offset <= countA; offset += 16) {
         int frame = (int)(MainScreen.speedCurve.evaluate(distance - offset, 0.0F, unitScale * 3) - falloff * offset) - SystemUtil.nextRandom(10);
         if (frame > 0) {
            // Pulse sets start at 190: set 1 with frame 2 gives image 202.
            int imageId = 190 + sectorTable[direction][1] * 10 + frame;
            int drawX = x + (dirAx * offset >> 16);
            int drawY = y + (dirAy * offset >> 16);
            if (sectorTable[direction][2] == 0) {
               drawX -= ScreenGraphics.getImageWidth(imageId) >> 1;
               drawY -= ScreenGraphics.getImageHeight(imageId) >> 1;
            } else {
               drawX -= ScreenGraphics.getImageHeight(imageId) >> 1;
               drawY -= ScreenGraphics.getImageWidth(imageId) >> 1;
            }

            ScreenGraphics.drawImageRegion(imageId, 0, 0, ScreenGraphics.getImageWidth(imageId), ScreenGraphics.getImageHeight(imageId), sectorTable[direction][0], drawX, drawY);
         }
      }

      // As in drawBeam, arm B reuses arm A's sector.
      for(int offset = 8; offset <= countB; offset += 16) {
         int frame = (int)(MainScreen.speedCurve.evaluate(distance - offset, 0.0F, unitScale * 3) - falloff * offset) - SystemUtil.nextRandom(10);
         if (frame > 0) {
            int imageId = 190 + sectorTable[direction][1] * 10 + frame;
            int drawX = x + (dirBx * offset >> 16);
            int drawY = y + (dirBy * offset >> 16);
            if (sectorTable[direction][2] == 0) {
               drawX -= ScreenGraphics.getImageWidth(imageId) >> 1;
               drawY -= ScreenGraphics.getImageHeight(imageId) >> 1;
            } else {
               drawX -= ScreenGraphics.getImageHeight(imageId) >> 1;
               drawY -= ScreenGraphics.getImageWidth(imageId) >> 1;
            }

            ScreenGraphics.drawImageRegion(imageId, 0, 0, ScreenGraphics.getImageWidth(imageId), ScreenGraphics.getImageHeight(imageId), sectorTable[direction][0], drawX, drawY);
         }
      }

   }

   public static void drawPalettedLine(int x1, int y1, int x2, int y2, int[] palette) {
      // A single pair whose thickness is 1 means a plain solid line. Otherwise each pair is drawn as
      // a thick line, from the last pair to the first, so the first pair ends on top.
      if (palette.length == 2 && palette[1] == 1) {
         setColor(palette[0]);
         ScreenGraphics.drawLine(x1, y1, x2, y2);
      } else {
         // Pairs are drawn from the last to the first. With palette 5, thickness 8 is painted
         // first and thickness 2 last, so each pair shows as a band around the narrower ones.
         for(int index = palette.length - 2; index >= 0; index -= 2) {
            setColor(palette[index]);
            GraphicsUtil.drawThickLine(x1, y1, x2, y2, palette[index + 1]);
         }
      }

      // Resets the colour to opaque white (ARGB -1), so later drawing does not pick up the last
      // palette colour.
      ScreenGraphics.setArgb(-1);
   }

   /**
    * A colour with a zero top byte is set as plain RGB, so 24-bit values such as those in palette
    * 5 draw opaque. Any other value is passed on as ARGB with its own alpha.
    */
   private static void setColor(int color) {
      if (color >>> 24 == 0) {
         ScreenGraphics.setRgb(color);
      } else {
         ScreenGraphics.setArgb(color);
      }
   }

   public static void endFrame() {
      GraphicsUtil.tileBackground();
   }

   /**
    * The map is drawn first, and image 292 is then laid over it at the origin.
    */
   public static void drawOverlay() {
      drawMapBackground();
      ScreenGraphics.drawImage(292, 0, 0);
   }

   /**
    * updateMap runs first so that the mask matches the current image size. The mask is cleared so
    * that bits from an earlier frame layout do not remain. The frame is then marked with the mask
    * image set, and getMapPixel reads the result.
    */
   public static void drawMapMask() {
      updateMap();
      ArrayUtil.fillInt(mapMask.pixels, 0);
      int width = ScreenGraphics.getImageWidth(mapHandle);
      int height = ScreenGraphics.getImageHeight(mapHandle);
      drawFrameDecor(mapMask, width, height);
   }

   public static void render(boolean withFrame) {
      int width = ScreenGraphics.getImageWidth(mapHandle);
      int height = ScreenGraphics.getImageHeight(mapHandle);
      // All drawing below goes into the map image rather than onto the screen, until resetState at
      // the end.
      ScreenGraphics.setTarget(mapHandle);
      if (!tiled) {
         ScreenGraphics.drawImage(backgroundId, 0, 0);
      } else {
         ScreenGraphics.setRgb(14935011);
         GraphicsUtil.fillScreen();
         int tileWidth = ScreenGraphics.getImageWidth(tileId);
         int tileHeight = ScreenGraphics.getImageHeight(tileId);
         // The first tile is centred, and the two empty loops then step back one tile at a time
         // until the start is at or left of 0. Example: width 360 with tile width 100 gives 130,
         // then 30, then -70, so the grid covers the left edge and stays aligned to the centre
         // tile.
         int startX = width - tileWidth >> 1;
         int startY = height - tileHeight >> 1;

         for(; startX > 0; startX -= tileWidth) {
         }

         for(; startY > 0; startY -= tileHeight) {
         }

         for(int tileY = startY; tileY < height; tileY += tileHeight) {
            for(int tileX = startX; tileX < width; tileX += tileWidth) {
               ScreenGraphics.drawImage(tileId, tileX, tileY);
            }
         }

         int backgroundX = width - ScreenGraphics.getImageWidth(backgroundId) >> 1;
         int backgroundY = height - ScreenGraphics.getImageHeight(backgroundId) >> 1;
         ScreenGraphics.drawImage(backgroundId, backgroundX, backgroundY);
         // In box mode 2, each active slot among the 17 gets a panel at its bounds (x, y, width,
         // height) with its type icon, image 270 plus type.
         if (GameSession.targetBoxMode == 2) {
            for(int slot = 0; slot < 17; ++slot) {
               if (SlotTable2.slots[slot].active) {
                  int slotX = SlotTable2.slots[slot].bounds[0];
                  if (SlotTable2.slots[slot].bounds[1] > ScreenGraphics.getImageHeight(mapHandle) / 2) {
                     ScreenGraphics.getImageHeight(mapHandle);
                  }

                  if (slotX > ScreenGraphics.getImageWidth(mapHandle) / 2) {
                     ScreenGraphics.getImageWidth(mapHandle);
                  }

                  GridLayout.drawPanel(SlotTable2.slots[slot].bounds);
                  // The icon is centred in the panel. Example: bounds (40, 100, 60, 60) with a
                  // 20-pixel icon gives x = 40 + 30 - 10 = 60.
                  int iconX = SlotTable2.slots[slot].bounds[0] + SlotTable2.slots[slot].bounds[2] / 2 - ScreenGraphics.getImageWidth(270 + SlotTable2.slots[slot].type) / 2;
                  int iconY = SlotTable2.slots[slot].bounds[1] + SlotTable2.slots[slot].bounds[3] / 2 - ScreenGraphics.getImageHeight(270 + SlotTable2.slots[slot].type) / 2;
                  ScreenGraphics.drawImage(270 + SlotTable2.slots[slot].type, iconX, iconY);
               }
            }
         }

         // Without the frame, the outline is just the four image corners, added in the same order
         // as the frame trace: top-left, bottom-left, bottom-right, top-right.
         if (withFrame) {
            drawFrameDecor(null, width, height);
         } else {
            PathPlanner.appendPoint(0, 0);
            PathPlanner.appendPoint(0, height);
            PathPlanner.appendPoint(width, height);
            PathPlanner.appendPoint(width, 0);
         }
      }

      ScreenGraphics.resetState();
   }

   public static void drawMapBackground() {
      int width = ScreenGraphics.getImageWidth(mapHandle);
      int height = ScreenGraphics.getImageHeight(mapHandle);
      // The target is filled with a solid colour first when there is no map, or when the map is
      // smaller than the target, so no part of the target keeps an older frame.
      if (mapHandle == 0 || width < ScreenGraphics.getTargetWidth() || height < ScreenGraphics.getTargetHeight()) {
         ScreenGraphics.setRgb(65280);
         GraphicsUtil.fillScreen();
      }

      if (mapHandle != 0) {
         // A flipped map image was created with swapped sides, so it is drawn with transform 6 to
         // line up with the unswapped target.
         if (flipped && flipEnabled) {
            ScreenGraphics.drawImageRegion(mapHandle, 0, 0, ScreenGraphics.getImageWidth(mapHandle), ScreenGraphics.getImageHeight(mapHandle), 6, 0, 0);
         } else {
            ScreenGraphics.drawImage(mapHandle, 0, 0);
         }
      }

   }

   /**
    * The stops are read as a start colour and percentage, followed by (colour, percentage) pairs,
    * each percentage taken of the target height. Example: {a, 0, b, 50, c, 100} on height 640
    * blends a to b over 0 to 320, then b to c over 320 to 640.
    */
   public static void drawGradientBars(int[] stops) {
      int index = 0;
      int color = stops[index++];
      int top = ScreenGraphics.getTargetHeight() * stops[index++] / 100;
      int length = stops.length;

      while(index < length) {
         int nextColor = stops[index++];
         int bottom = ScreenGraphics.getTargetHeight() * stops[index++] / 100;
         int barWidth = ScreenGraphics.getTargetWidth();
         int span = bottom - top;

         int offset;
         // Each band is filled in 4-pixel strips with a blend weight of offset * 256 / span, from
         // 0 up to under 256. The last strip fills what remains with the end colour. A span of 4
         // or less skips the loop, so there is no division by zero.
         for(offset = 0; offset < span - 4; offset += 4) {
            ScreenGraphics.setRgb(GraphicsUtil.blendColor(color, nextColor, (offset << 8) / span));
            ScreenGraphics.fillRect(0, top + offset, barWidth, 4);
         }

         ScreenGraphics.setRgb(nextColor);
         ScreenGraphics.fillRect(0, top + offset, barWidth, span - offset);
         top = bottom;
         color = nextColor;
      }

   }

   /**
    * With a null buffer the frame is drawn to the current target and its outline is added to
    * PathPlanner. With a buffer, a second image set is used and its opaque pixels are only marked
    * in the mask. Settings BC1 to BC4 pick a variant for each corner image.
    */
   private static void drawFrameDecor(BitMask buffer, int width, int height) {
      int[] screenCorners = new int[]{212 + GameSession.settings.readValue("BC1"), 220 + GameSession.settings.readValue("BC2"), 220 + GameSession.settings.readValue("BC3"), 212 + GameSession.settings.readValue("BC4")};
      int[] bufferCorners = new int[]{216 + GameSession.settings.readValue("BC1"), 223 + GameSession.settings.readValue("BC2"), 223 + GameSession.settings.readValue("BC3"), 216 + GameSession.settings.readValue("BC4")};
      int[] corners;
      if (buffer != null) {
         corners = bufferCorners;
      } else {
         corners = screenCorners;
      }

      // Corners are ordered top-left, bottom-left, bottom-right, top-right: corners 0 and 1 sit at
      // x 0, and corners 0 and 3 (corner % 3 == 0) sit at y 0. The two right-hand corners are
      // mirrored with transform 2.
      for(int corner = 0; corner < corners.length; ++corner) {
         int transform = 0;
         int cornerX;
         if (corner < 2) {
            cornerX = 0;
         } else {
            cornerX = width - ScreenGraphics.getImageWidth(corners[corner]);
            transform = 2;
         }

         int cornerY;
         if (corner % 3 == 0) {
            cornerY = 0;
         } else {
            cornerY = height - ScreenGraphics.getImageHeight(corners[corner]);
         }

         if (buffer != null) {
            if (transform == 0) {
               buffer.markOpaqueSprite(corners[corner], cornerX, cornerY);
            } else {
               buffer.markOpaqueMirrored(corners[corner], cornerX, cornerY);
            }
         } else {
            ScreenGraphics.drawImageRegion(corners[corner], 0, 0, ScreenGraphics.getImageWidth(corners[corner]), ScreenGraphics.getImageHeight(corners[corner]), transform, cornerX, cornerY);
         }
      }

      // Left edge
      int leftStyle = GameSession.settings.readValue("BL1") - 1;
      int leftPosition = height * GameSession.settings.readValue("BL2") / 100;
      int leftTile = 11;
      int leftPiece = leftStyle + 336;
      int leftTopCorner = 212 + GameSession.settings.readValue("BC1");
      int leftBottomCorner = 220 + GameSession.settings.readValue("BC2");
      if (buffer != null) {
         leftTile = 15;
         leftPiece = leftStyle + 342;
         leftTopCorner = 216 + GameSession.settings.readValue("BC1");
         leftBottomCorner = 223 + GameSession.settings.readValue("BC2");
      }

      if (leftStyle == -1) {
         drawTiledArea(leftTile, 0, ScreenGraphics.getImageHeight(leftTopCorner), ScreenGraphics.getImageWidth(leftTile), height - ScreenGraphics.getImageHeight(leftTopCorner) - ScreenGraphics.getImageHeight(leftBottomCorner), buffer);
      } else {
         int start = ScreenGraphics.getImageHeight(leftTopCorner);
         int pieceY = leftPosition - ScreenGraphics.getImageHeight(leftPiece) / 2;
         int pieceEnd = pieceY + ScreenGraphics.getImageHeight(leftPiece);
         int end = height - ScreenGraphics.getImageHeight(leftBottomCorner);
         drawTiledArea(leftTile, 0, start, ScreenGraphics.getImageWidth(leftTile), pieceY - start, buffer);
         drawTiledArea(leftTile, 0, pieceEnd, ScreenGraphics.getImageWidth(leftTile), end - pieceEnd, buffer);
         if (buffer != null) {
            buffer.markOpaqueSprite(leftPiece, 0, pieceY);
         } else {
            ScreenGraphics.drawImageRegion(leftPiece, 0, 0, ScreenGraphics.getImageWidth(leftPiece), ScreenGraphics.getImageHeight(leftPiece), 0, 0, pieceY);
         }
      }

      // Bottom edge
      int bottomStyle = GameSession.settings.readValue("BB1") - 1;
      int bottomPosition = width * GameSession.settings.readValue("BB2") / 100;
      int bottomTile = 10;
      int bottomPiece = bottomStyle + 354;
      int bottomLeftCorner = 220 + GameSession.settings.readValue("BC2");
      int bottomRightCorner = 220 + GameSession.settings.readValue("BC3");
      if (buffer != null) {
         bottomTile = 14;
         bottomPiece = bottomStyle + 357;
         bottomLeftCorner = 223 + GameSession.settings.readValue("BC2");
         bottomRightCorner = 223 + GameSession.settings.readValue("BC3");
      }

      if (bottomStyle == -1) {
         drawTiledArea(bottomTile, ScreenGraphics.getImageWidth(bottomLeftCorner), height - ScreenGraphics.getImageHeight(bottomTile), width - ScreenGraphics.getImageWidth(bottomLeftCorner) - ScreenGraphics.getImageWidth(bottomRightCorner), ScreenGraphics.getImageHeight(bottomTile), buffer);
      } else {
         int start = ScreenGraphics.getImageWidth(bottomLeftCorner);
         int pieceX = bottomPosition - ScreenGraphics.getImageWidth(bottomPiece) / 2;
         int pieceEnd = pieceX + ScreenGraphics.getImageWidth(bottomPiece);
         int end = width - ScreenGraphics.getImageWidth(bottomRightCorner);
         int tileY = height - ScreenGraphics.getImageHeight(bottomTile);
         int pieceY = height - ScreenGraphics.getImageHeight(bottomPiece);
         drawTiledArea(bottomTile, start, tileY, pieceX - start, ScreenGraphics.getImageHeight(bottomTile), buffer);
         drawTiledArea(bottomTile, pieceEnd, tileY, end - pieceEnd, ScreenGraphics.getImageHeight(bottomTile), buffer);
         if (buffer != null) {
            buffer.markOpaqueSprite(bottomPiece, pieceX, pieceY);
         } else {
            ScreenGraphics.drawImageRegion(bottomPiece, 0, 0, ScreenGraphics.getImageWidth(bottomPiece), ScreenGraphics.getImageHeight(bottomPiece), 0, pieceX, pieceY);
         }
      }

      // Right edge
      int rightStyle = GameSession.settings.readValue("BR1") - 1;
      int rightPosition = height * GameSession.settings.readValue("BR2") / 100;
      int rightTile = 9;
      int rightPiece = rightStyle + 336;
      int rightTopCorner = 212 + GameSession.settings.readValue("BC4");
      int rightBottomCorner = 220 + GameSession.settings.readValue("BC3");
      if (buffer != null) {
         rightTile = 13;
         rightPiece = rightStyle + 342;
         rightTopCorner = 216 + GameSession.settings.readValue("BC4");
         rightBottomCorner = 223 + GameSession.settings.readValue("BC3");
      }

      if (rightStyle == -1) {
         drawTiledArea(rightTile, width - ScreenGraphics.getImageWidth(rightTile), ScreenGraphics.getImageHeight(rightTopCorner), ScreenGraphics.getImageWidth(rightTile), height - ScreenGraphics.getImageHeight(rightTopCorner) - ScreenGraphics.getImageHeight(rightBottomCorner), buffer);
      } else {
         int start = ScreenGraphics.getImageHeight(rightTopCorner);
         int pieceY = rightPosition - ScreenGraphics.getImageHeight(rightPiece) / 2;
         int pieceEnd = pieceY + ScreenGraphics.getImageHeight(rightPiece);
         int end = height - ScreenGraphics.getImageHeight(rightBottomCorner);
         int tileX = width - ScreenGraphics.getImageWidth(rightTile);
         int pieceX = width - ScreenGraphics.getImageWidth(rightPiece);
         drawTiledArea(rightTile, tileX, start, ScreenGraphics.getImageWidth(rightTile), pieceY - start, buffer);
         drawTiledArea(rightTile, tileX, pieceEnd, ScreenGraphics.getImageWidth(rightTile), end - pieceEnd, buffer);
         if (buffer != null) {
            buffer.markOpaqueMirrored(rightPiece, pieceX, pieceY);
         } else {
            ScreenGraphics.drawImageRegion(rightPiece, 0, 0, ScreenGraphics.getImageWidth(rightPiece), ScreenGraphics.getImageHeight(rightPiece), 2, pieceX, pieceY);
         }
      }

      // Top edge
      int topStyle = GameSession.settings.readValue("BT1") - 1;
      int topPosition = width * GameSession.settings.readValue("BT2") / 100;
      int topTile = 8;
      int topPiece = topStyle + 348;
      int topLeftCorner = 212 + GameSession.settings.readValue("BC1");
      int topRightCorner = 212 + GameSession.settings.readValue("BC4");
      if (buffer != null) {
         topTile = 12;
         topPiece = topStyle + 351;
         topLeftCorner = 216 + GameSession.settings.readValue("BC1");
         topRightCorner = 216 + GameSession.settings.readValue("BC4");
      }

      if (topStyle == -1) {
         drawTiledArea(topTile, ScreenGraphics.getImageWidth(topLeftCorner), 0, width - ScreenGraphics.getImageWidth(topLeftCorner) - ScreenGraphics.getImageWidth(topRightCorner), ScreenGraphics.getImageHeight(topTile), buffer);
      } else {
         int start = ScreenGraphics.getImageWidth(topLeftCorner);
         int pieceX = topPosition - ScreenGraphics.getImageWidth(topPiece) / 2;
         int pieceEnd = pieceX + ScreenGraphics.getImageWidth(topPiece);
         int end = width - ScreenGraphics.getImageWidth(topRightCorner);
         drawTiledArea(topTile, start, 0, pieceX - start, ScreenGraphics.getImageHeight(topTile), buffer);
         drawTiledArea(topTile, pieceEnd, 0, end - pieceEnd, ScreenGraphics.getImageHeight(topTile), buffer);
         if (buffer != null) {
            buffer.markOpaqueSprite(topPiece, pieceX, 0);
         } else {
            ScreenGraphics.drawImageRegion(topPiece, 0, 0, ScreenGraphics.getImageWidth(topPiece), ScreenGraphics.getImageHeight(topPiece), 0, pieceX, 0);
         }
      }

      // Outline of the frame, traced counter-clockwise along the edge pieces
      if (buffer == null) {
         PathPlanner.appendPoint(0, 0);
         int leftShape;
         // Each edge with a piece adds the piece's shape points from a resource of (x, y) pairs,
         // offset from the piece's centre position. Left and right edges use resources from 13,
         // bottom from 22 and top from 19.
         if ((leftShape = GameSession.settings.readValue("BL1")) > 0) {
            int offsetY = height * GameSession.settings.readValue("BL2") / 100;

            for(int point = 0; point < ResourceLoader.getInts(leftShape + 13 - 1).length; point += 2) {
               PathPlanner.appendPoint(0 + (int)(ResourceLoader.getInts(leftShape + 13 - 1)[point] + 0.5F), offsetY + (int)(ResourceLoader.getInts(leftShape + 13 - 1)[point + 1] + 0.5F));
            }
         }

         PathPlanner.appendPoint(0, height);
         int bottomShape;
         if ((bottomShape = GameSession.settings.readValue("BB1")) > 0) {
            int offsetX = width * GameSession.settings.readValue("BB2") / 100;

            for(int point = 0; point < ResourceLoader.getInts(bottomShape + 22 - 1).length; point += 2) {
               // Bottom shapes are measured upward from the bottom edge.
               PathPlanner.appendPoint(offsetX + (int)(ResourceLoader.getInts(bottomShape + 22 - 1)[point] + 0.5F), height - (int)(ResourceLoader.getInts(bottomShape + 22 - 1)[point + 1] + 0.5F));
            }
         }

         PathPlanner.appendPoint(width, height);
         int rightShape;
         if ((rightShape = GameSession.settings.readValue("BR1")) > 0) {
            int offsetY = height * GameSession.settings.readValue("BR2") / 100;

            // The right and top shapes are read from the last pair to the first, so their points
            // keep the counter-clockwise order. The right x values are mirrored from the right
            // edge.
            for(int point = ResourceLoader.getInts(rightShape + 13 - 1).length - 2; point >= 0; point -= 2) {
               PathPlanner.appendPoint(width - (int)(ResourceLoader.getInts(rightShape + 13 - 1)[point] + 0.5F), offsetY + (int)(ResourceLoader.getInts(rightShape + 13 - 1)[point + 1] + 0.5F));
            }
         }

         PathPlanner.appendPoint(width, 0);
         int topShape;
         if ((topShape = GameSession.settings.readValue("BT1")) > 0) {
            int offsetX = width * GameSession.settings.readValue("BT2") / 100;

            for(int point = ResourceLoader.getInts(topShape + 19 - 1).length - 2; point >= 0; point -= 2) {
               PathPlanner.appendPoint(offsetX + (int)(ResourceLoader.getInts(topShape + 19 - 1)[point] + 0.5F), 0 + (int)(ResourceLoader.getInts(topShape + 19 - 1)[point + 1] + 0.5F));
            }
         }
      }

   }

   /**
    * Covers the area from (x, y) row by row with whole tiles, clipping the last row and column to
    * what remains. Example: a width of 100 with 30-pixel tiles gives parts of 30, 30, 30 and 10. A
    * zero or negative size draws nothing. Only clipped tiles go through drawImageRegion.
    */
   private static void drawTiledArea(int imageId, int x, int y, int areaWidth, int areaHeight, BitMask buffer) {
      int tileWidth = ScreenGraphics.getImageWidth(imageId);
      int tileHeight = ScreenGraphics.getImageHeight(imageId);
      int remainingHeight = areaHeight;

      for(int offsetY = 0; offsetY < areaHeight; offsetY += tileHeight) {
         int partHeight;
         if (remainingHeight < tileHeight) {
            partHeight = remainingHeight;
         } else {
            partHeight = tileHeight;
         }

         int remainingWidth = areaWidth;

         for(int offsetX = 0; offsetX < areaWidth; offsetX += tileWidth) {
            int partWidth;
            if (remainingWidth < tileWidth) {
               partWidth = remainingWidth;
            } else {
               partWidth = tileWidth;
            }

            if (buffer != null) {
               buffer.markOpaquePixels(imageId, x + offsetX, y + offsetY, partWidth, partHeight);
            } else if (partHeight < tileHeight || partWidth < tileWidth) {
               ScreenGraphics.drawImageRegion(imageId, 0, 0, partWidth, partHeight, 0, x + offsetX, y + offsetY);
            } else {
               ScreenGraphics.drawImage(imageId, x + offsetX, y + offsetY);
            }

            remainingWidth -= partWidth;
         }

         remainingHeight -= partHeight;
      }

   }

   /**
    * The tens go in a vertical stack of image 44 plus markSet, overlapping by 6 pixels. Near the
    * bottom of the target the stack wraps to a new column half an image to the right. Odd columns
    * are mirrored. The units follow as small images stacked 4 pixels apart.
    */
   private static void drawTally(int slot, int iconId, int markSet, int value) {
      int left = layoutOffsets[slot];
      int top = layoutOffsets[3];
      int column = 0;
      ScreenGraphics.drawImage(iconId, left, top);
      // Marks are centred under the width of image 37.
      int drawX = left + (ScreenGraphics.getImageWidth(37) / 2 - ScreenGraphics.getImageWidth(44) / 2);
      int drawY = top + layoutOffsets[4];

      // Example: value 23 gives two tens marks and then three unit marks. Only the column count
      // carries over from the tens to the units.
      for(int index = 0; index < value / 10; ++index) {
         if (column % 2 == 0) {
            ScreenGraphics.drawImage(markSet + 44, drawX, drawY);
         } else {
            ScreenGraphics.drawImageRegion(markSet + 44, 0, 0, ScreenGraphics.getImageWidth(markSet + 44), ScreenGraphics.getImageHeight(markSet + 44), 2, drawX, drawY);
         }

         // The step always uses image 44's height, whatever markSet is. When the next mark would
         // fall below 50 pixels from the bottom, drawing restarts at the top of a new column.
         drawY += ScreenGraphics.getImageHeight(44) - 6;
         if (drawY > ScreenGraphics.getTargetHeight() - 50) {
            drawX += ScreenGraphics.getImageWidth(44) / 2;
            drawY = layoutOffsets[3] + layoutOffsets[4];
            column += 1;
         }
      }

      for(int index = 0; index < value % 10; ++index) {
         if (column % 2 == 0) {
            ScreenGraphics.drawImage(markSet + 47, drawX, drawY);
         } else {
            ScreenGraphics.drawImageRegion(markSet + 47, 0, 0, ScreenGraphics.getImageWidth(markSet + 47), ScreenGraphics.getImageHeight(markSet + 47), 2, drawX, drawY);
         }

         drawY += 4;
      }

   }

   public static void drawHud() {
      if (GameSession.timeLimit > 0) {
         // While a record is pending, elapsedTicks is used in place of elapsedTime.
         long elapsed = SudokuGame.pendingRecord ? SudokuGame.elapsedTicks : SudokuGame.elapsedTime;
         int secondsLeft = GameSession.timeLimit / 1000 - (int)(elapsed / 1000L);
         boolean hidden = false;
         // In the last 10 seconds the tally is hidden for 300 ms of every second, so it blinks.
         // Example: a limit of 60000 with 52500 elapsed gives 60 - 52 = 8 seconds left.
         if (secondsLeft <= 10 && SystemUtil.now() % 1000L < 300L) {
            hidden = true;
         }

         if (!hidden) {
            drawTally(0, 38, 0, secondsLeft);
         }
      }

      if (GameSession.lineLimit > 0) {
         boolean hidden = false;
         // The line tally blinks in the same way once 5 or fewer lines remain.
         if (GameSession.lineLimit - SudokuGame.correctCount <= 5 && SystemUtil.now() % 1000L < 300L) {
            hidden = true;
         }

         if (!hidden) {
            drawTally(1, 36, 1, GameSession.lineLimit - SudokuGame.correctCount);
         }
      }

      drawTally(2, 37, 2, GameSession.getUnitCount());
      int tens = SudokuGame.currentScore / 10;
      // The shift binds after the subtraction, so the whole row is halved to centre it. Example:
      // width 360, 3 tens and image 36 width 30 give (360 - 40 - 30) >> 1 = 145.
      int tensX = ScreenGraphics.getTargetWidth() - (tens - 1) * 20 - ScreenGraphics.getImageWidth(36) >> 1;
      if (tens > 0) {
         for(int index = 0; index < tens; ++index) {
            ScreenGraphics.drawImage(39, tensX + index * 20, 20);
         }
      }

      int units = SudokuGame.currentScore % 10;
      // The units are centred the same way, 15 pixels apart on the row at y 3.
      int unitsX = ScreenGraphics.getTargetWidth() - (units - 1) * 15 - ScreenGraphics.getImageWidth(36) >> 1;

      for(int index = 0; index < units; ++index) {
         ScreenGraphics.drawImage(40, unitsX + index * 15, 3);
      }

      if (!SudokuGame.isPopupShown()) {
         // The icon shows frame 4 when the pointer is focused on element 13. When element 13 is
         // focused otherwise, it cycles frames 0 to 4 every 100 ms; if not focused at all it stays
         // on frame 0.
         int frame = 0;
         if (PointerState.isFocusedPointer(13)) {
            frame = 4;
         } else if (PointerState.isFocused(13)) {
            frame = (int)(SystemUtil.now() / 100L % 5L);
         }

         ScreenGraphics.drawImage(frame + 286, ScreenGraphics.getTargetWidth() - 15 - 30, ScreenGraphics.getTargetHeight() - 15 - ScreenGraphics.getImageHeight(286));
      }

   }

   public static void drawMapIcon() {
      int iconId = GameSession.getControlIconId();
      // An icon id of 0 means no icon. Otherwise the icon is drawn at the position
      // placeControlIcon stored.
      if (iconId != 0) {
         ScreenGraphics.drawImage(iconId, rectBounds[0], rectBounds[1]);
      }

   }

   /**
    * Scales from a 360-wide reference by multiplying before dividing to keep precision. Example:
    * 36 on a 720-wide target gives 72.
    */
   public static int scaleByWidth(int value) {
      return value * ScreenGraphics.getTargetWidth() / 360;
   }

   /**
    * Scales from a 640-high reference the same way: 64 on a 1280-high target gives 128.
    */
   public static int scaleByHeight(int value) {
      return value * ScreenGraphics.getTargetHeight() / 640;
   }

   public static int roundToInt(int value) {
      return (int)(0.5F + value);
   }

   public static float identity(float value) {
      return value;
   }

   /**
    * value is split into a quarter (value / step) and a frame within it (value % step). Each
    * quarter gets a transform, and reversed mirrors the quarter as 3 - quarter. Example: step 8
    * and value 19 give quarter 2, frame 3 and transform 3; reversed, quarter 1 and transform 5.
    * The image is centred using the base image's size.
    */
   public static void drawRotatedIcon(int imageId, int value, int step, int x, int y, boolean reversed) {
      int quarter = value / step;
      if (reversed) {
         quarter = 3 - quarter;
      }

      int transform = 0;
      int frame = value % step;
      if (quarter == 1) {
         transform = 5;
      } else if (quarter == 2) {
         transform = 3;
      } else if (quarter == 3) {
         transform = 6;
      }

      int iconWidth = ScreenGraphics.getImageWidth(imageId);
      int iconHeight = ScreenGraphics.getImageHeight(imageId);
      ScreenGraphics.drawImageRegion(imageId + frame, 0, 0, iconWidth, iconHeight, transform, x - (iconWidth >> 1), y - (iconHeight >> 1));
   }

   /**
    * Tens choose a transform, and on odd tens the digit is reversed as 9 - digit. Example: 37
    * gives digit 9 - 7 = 2, so image 61 is drawn with transform 1. Tens of 8 or more fall through
    * to transform 0, and the image is centred using the size of image 59.
    */
   public static void drawNumberIcon(int value, int x, int y) {
      int segment = value / 10;
      int transform = 0;
      int digit = value % 10;
      if (segment == 1) {
         digit = 9 - digit;
         transform = 7;
      } else if (segment == 2) {
         transform = 5;
      } else if (segment == 3) {
         digit = 9 - digit;
         transform = 1;
      } else if (segment == 4) {
         transform = 3;
      } else if (segment == 5) {
         digit = 9 - digit;
         transform = 4;
      } else if (segment == 6) {
         transform = 6;
      } else if (segment == 7) {
         digit = 9 - digit;
         transform = 2;
      }

      int iconWidth = ScreenGraphics.getImageWidth(59);
      int iconHeight = ScreenGraphics.getImageHeight(59);
      ScreenGraphics.drawImageRegion(digit + 59, 0, 0, iconWidth, iconHeight, transform, x - (iconWidth >> 1), y - (iconHeight >> 1));
   }

   public static boolean getFlipped() {
      return flipped;
   }
}
