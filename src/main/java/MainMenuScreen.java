/**
 * Runs a group of menu screens from static state: a level wheel, a main menu grid of icons, a
 * pause overlay, a scrolling text page, a language list, a two-button modal dialog and a board
 * whose picture cells are revealed one at a time. initScreen has to run before any method that
 * reads widgets, mainList or languageList, because it builds the layout grids, the scroll
 * containers and the 99-slot widgets array. Touch handlers pass widget rectangles to PointerState
 * and return the action id of a released region, or -1. Key handlers move a slot index through
 * fixed slot tables and press that slot's widget through the same PointerState. Per-frame methods
 * (tickScroll, updateMainScroll, updateLanguageScroll, tickTimers, decayFlash) advance the scroll
 * offsets, velocity and timers that the paint methods draw from; listOffset, scrollVelocity,
 * dragStartY and pressTime are shared by all three drag handlers.
 */
public final class MainMenuScreen implements Handler {

    // touch drag state
    private static int dragStartY;

    // scroll wheel state
    public static int selectedIndex = 0;
    /**
     * Fractional wheel position, counted in items. The whole part picks which numbers are drawn
     * and the fraction slides them. It may go negative or past the item count, and readers wrap it
     * with itemCount.
     */
    private static float scrollPos = 0.0f;
    /**
     * Set by tickScroll when the fling has slowed enough to fix selectedIndex. Every wheel drag
     * event clears it, so the next settle chooses a new index.
     */
    public static boolean snapped = false;

    // scrollable list state
    private static float listOffset = 0;
    /**
     * listOffset captured when a drag starts; during the drag the offset is this value plus the
     * finger distance.
     */
    private static float savedOffset = 0;

    // all active widgets
    static Widget[] widgets = new Widget[99];

    // scroll physics
    public static float scrollVelocity;

    // animation timers
    private static long animDeadline;
    /**
     * Handle of the off-screen board image built by loadBackground. 0 means none has been made,
     * and a nonzero handle is released before a replacement is created.
     */
    private static int bgImage = 0;
    /**
     * 42 horizontal offsets, one for each drawn row of image 363. tickTimers rerolls them every 50
     * ticks, and paintGameBoard draws each row at minus its value.
     */
    private static int[] starX;
    /**
     * Tick after which tickTimers rerolls starX.
     */
    private static long wobbleDeadline;
    /**
     * Reveal rank reached on the board: each cell whose cellOrder value is at most this is copied
     * from bgImage, and 180 or more draws the whole image at once.
     */
    private static int revealCount;
    /**
     * One flag per board cell, so each cell starts its reveal particle only once.
     */
    private static boolean[] cellRevealed;
    /**
     * scrollPos captured when a wheel drag starts; drag moves are applied relative to it.
     */
    private static float savedScrollPos;
    /**
     * tickCounter when the press began. On release, 100 divided by the elapsed ticks caps the
     * fling scale, so slow drags fling less.
     */
    private static int pressTime;
    /**
     * Wrap modulus for wheel numbers, copied from SudokuGame.highestUnlocked and held at 1 or more
     * by tickScroll and formatTwoDigits. It starts at 0, so wrapIndex and getSelectedIndex need
     * one of those calls to have run first.
     */
    private static int itemCount;

    // layout grids
    private static TableLayout wheelGrid = new TableLayout(3, 5);
    /**
     * Seven columns by nine rows; setSize with first argument 0 sets column widths and with 1 sets
     * row heights. The main-menu icons sit in columns 1, 3 and 5 of rows 3 and 5.
     */
    private static TableLayout menuGrid = new TableLayout(7, 9);
    /**
     * Uses the same column widths as menuGrid, with its own row heights and a flipped variant.
     */
    private static TableLayout pauseGrid = new TableLayout(7, 9);

    // button focus IDs
    private static int focusIdA = -1;
    /**
     * Pointer id of the dialog's second button. showDialog sets it to 1, while focusIdA takes the
     * caller's confirm id.
     */
    private static int focusIdB = -1;

    // dialog text
    private static String titleText;
    /**
     * Dialog text. showDialog parses it and layoutDialog wraps it, and its height decides the
     * panel height.
     */
    private static TextLayout titleLabel = new TextLayout();
    /**
     * Dialog panel as x, y, width, height, filled by layoutDialog.
     */
    private static int[] panelRect = new int[4];
    /**
     * The two 151 by 101 dialog button rectangles. They serve as touch regions in
     * handleTouchTwoRects and as icon boxes in paintDialog.
     */
    private static int[] buttonARect = new int[4];
    private static int[] buttonBRect = new int[4];

    // scrollable container
    private static Spring2D mainList;
    /**
     * Scroll container for the group-6 entries. Painting adds its offset to each entry's y, and
     * hit-testing subtracts it from the pointer y.
     */
    private static Spring2D languageList;
    /**
     * Scrolling page text built in initScreen and drawn by paintScrollView.
     */
    private static TextLayout pageLabel = new TextLayout();
    /**
     * Pause overlay text taken from string 124 + GameSession.playState.
     */
    private static TextLayout footerLabel = new TextLayout();
    /**
     * Shared x, y, width, height buffer that many methods overwrite, so its contents do not carry
     * over from one call to the next.
     */
    private static int[] scratchRect = new int[4];
    /**
     * Frame around the wheel's centre cell, widened by a few pixels on each side before
     * drawPanelHighlight.
     */
    private static int[] clipRect = new int[4];

    // game board
    private static int[] cellOrder;
    /**
     * Touch region on the board that reports pointer id 6.
     */
    private static int[] gameRect = new int[4];

    // selection state
    private static int menuSlot = 1;
    /**
     * Previous main-menu slot. drawSelection reads it as the slot the highlight came from, and
     * action 2 from slot 0 returns to it.
     */
    private static int menuSlotSaved = 4;
    /**
     * Current pause slot, 0 to 2, read through pauseSlots.
     */
    private static int pauseSlot = 0;
    /**
     * Pause slot to go back to when action 2 leaves slot 0.
     */
    private static int pauseSlotSaved = 1;
    /**
     * Current result slot, read through resultSlots.
     */
    public static int resultSlot = 1;
    /**
     * Result slot the highlight moved from.
     */
    private static int resultSlotSaved = 2;

    // fade timers
    private static int flashTimer = 0;
    /**
     * Set to 250 when flashTimer runs out and lowered by 20 on each decayFlash call; while it is
     * above 0, drawSelection shows image 297.
     */
    private static int pulseTimer = 0;

    // widget slot references
    private static int[] menuSlots = new int[]{3, 4, 5, 6, 7, 9, 8};
    /**
     * Indexes into widgets for each key-selectable slot, counted in the order initScreen adds
     * widgets: 0 to 2 are the wheel widgets. In menuSlots, slots 4 to 6 map to widgets 7, 9 and 8,
     * which are columns 1, 3 and 5 of row 5, so key steps run left to right.
     */
    private static int[] resultSlots = new int[]{0, 1, 2};
    /**
     * Pause slots: widget 10 is the wide item, and 11 and 12 are the left and right buttons.
     */
    private static int[] pauseSlots = new int[]{10, 11, 12};

    /**
     * Interpolated selection rectangle in drawSelection. The paint methods also use it as a
     * scratch rectangle.
     */
    private static int[] animRect = new int[4];
    /**
     * Rectangle of the previous slot in drawSelection. paintScrollView also uses it as the buffer
     * that receives the viewport.
     */
    private static int[] targetRect = new int[4];
    /**
     * Screen that paintDialog renders under the dialog, captured by showDialog.
     */
    private static int savedScreenId = 1;

    /**
     * Page spacing scaled through roundToInt in initScreen: the side margin and text padding, the
     * title strip height and the gaps added to the content height.
     */
    private static int marginX;
    private static int padding;
    private static int titleHeight;
    private static int rowGap;
    private static int gapB;
    private static int gapC;

    // Animation phase offsets
    private static float[] waveOffsets = new float[]{0.2f, 0.18f, 0.8f, 0.18f, 0.5f, 0.9f};
    /**
     * Index among the active group-6 widgets in array order, moved by pickKeyAction.
     */
    private static int selectedLanguage;
    /**
     * Action ids for the language entries. It is empty here, so initScreen adds no group-6 widgets
     * and the language list has no content rows.
     */
    private static int[] languageIndexes = new int[0];

    /**
     * Handle touch input on the option grid widgets and the two corner buttons.
     */
    public static int handleTouchMenu(int type, int x, int y) {
        // Registers every active group-1 widget as a touch region, using its actionId as the
        // pointer id. Types 64 and 67 count as held and every other type as not held.
        for (int i = 0; i < 99; ++i) {
            if (widgets[i].group != 1 || !widgets[i].active) continue;
            boolean pressed = type == 64 || type == 67;
            PointerState.onPointerRegion(widgets[i].actionId, 1, pressed, x, y, widgets[i].x, widgets[i].y, widgets[i].x + widgets[i].width, widgets[i].y + widgets[i].height);
        }
        // A released widget region is checked before the corner buttons, and its id is returned
        // through consumeReleased.
        if (PointerState.getReleasedId() != -1) {
            return PointerState.consumeReleased();
        }
        // Corner button 0 maps to 53 and button 1 to 54, the same codes handleMainMenuKey returns
        // for keys 10 and 11.
        if (SudokuGame.checkButtonClick(0, type, x, y)) return 53;
        if (SudokuGame.checkButtonClick(1, type, x, y)) return 54;
        return -1;
    }

    /**
     * Centres an image in rect by half the difference of the sizes. Id 0 marks an empty slot in
     * the icon tables and draws nothing.
     */
    private static void drawIconCentered(int iconId, int[] rect) {
        if (iconId == 0) return;
        ScreenGraphics.drawImage(iconId, rect[0] + rect[2] / 2 - ScreenGraphics.getImageWidth(iconId) / 2, rect[1] + rect[3] / 2 - ScreenGraphics.getImageHeight(iconId) / 2);
    }

    /**
     * Draw the language list with highlight.
     */
    public static void paintLanguageList() {
        GraphicsUtil.resetClip();
        MapRenderer.drawGradientBars(MapRenderer.menuGradientStops);
        // Widget.scrollOffset moves only the style-4 bars in paintWidgets. It is reset right
        // after, so widgets painted later by other screens are not shifted.
        Widget.scrollOffset = languageList.getOffset();
        MainMenuScreen.paintWidgets(6);
        Widget.scrollOffset = 0;
        // Counts group-6 widgets in array order, the same order pickKeyAction uses, so
        // selectedLanguage names the same entry in both.
        int entryIndex = 0;
        for (int i = 0; i < widgets.length; ++i) {
            if (widgets[i].group != 6) continue;
            scratchRect[0] = widgets[i].x;
            // The label box follows the list offset, so each label scrolls with its bar.
            scratchRect[1] = widgets[i].y + languageList.getOffset();
            scratchRect[2] = widgets[i].width;
            scratchRect[3] = widgets[i].height;
            // Each entry's label is string resource actionId + 388.
            String label = ResourceLoader.getString(widgets[i].actionId + 388);
            ScreenGraphics.drawString(2, label, scratchRect[0] + FixedPoint.centerOffset(scratchRect[2], ScreenGraphics.getStringWidth(2, label)), scratchRect[1] + FixedPoint.centerOffset(scratchRect[3], ScreenGraphics.getFontHeight(2)));
            // The key highlight appears only after key input. While flashTimer runs, image 297 is
            // drawn under icon 291.
            if (MainScreen.lastInputWasKey && entryIndex == selectedLanguage) {
                if (flashTimer > 0) {
                    FixedPoint.renderSprite(297, scratchRect);
                }
                FixedPoint.renderSprite(291, scratchRect);
            }
            ++entryIndex;
        }
    }

    /**
     * Draw the main menu.
     */
    public static void paintMainMenu() {
        MapRenderer.drawOverlay();
        // Image 288 is drawn at the top only in the unflipped layout, centred on a width of 360.
        if (!MapRenderer.getFlipped()) {
            ScreenGraphics.drawImage(288, (ScreenGraphics.getTargetWidth() - 360) / 2, 25);
        }
        // Cell (3, 1) holds the top bar; the bar is drawn at screen width minus 70.
        menuGrid.getCell(scratchRect, 3, 1);
        SudokuGame.drawBarCentered(scratchRect[1], ScreenGraphics.getTargetWidth() - 70);
        // Pointer 1 is the action of the wide top widget, so pressing it adds image 298, 200 by
        // 50, centred in that cell.
        if (PointerState.isFocusedPointer(1)) {
            ScreenGraphics.drawImage(298, scratchRect[0] + (scratchRect[2] - 200 >> 1), scratchRect[1] + (scratchRect[3] - 50 >> 1));
        }
        // String 97 is centred across the screen and vertically on half the height of image 281,
        // measured from the cell top.
        ScreenGraphics.drawString(3, ResourceLoader.getString(97), (ScreenGraphics.getTargetWidth() - ScreenGraphics.getStringWidth(3, ResourceLoader.getString(97))) / 2, scratchRect[1] + ScreenGraphics.getImageHeight(281) / 2 - ScreenGraphics.getFontHeight(3) / 2);
        // Three ints for each of six cells, row 0 first and then row 1, three columns each: the
        // image under the glow, the image over it, and the pointer id that lights the glow. Those
        // ids (2, 8, 7, 3, 9, 5) match the actionIds initScreen gives the widgets in the same
        // cells.
        int[] icons = new int[]{320, 325, 2, 320, 324, 8, 320, 326, 7, 321, 330, 3, 321, 323, 9, 321, 322, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        if (MainScreen.soundOn) {
            // Index 10 is the top icon of row 1, column 0. With sound on it follows volumeLevel,
            // giving 327 at level 1.
            icons[10] = 327 + (MainScreen.volumeLevel - 1);
        }
        // Image 331 is drawn in the middle column of each icon row before that row's icons, so it
        // sits under the middle icon.
        for (int i = 0; i < 2; ++i) {
            menuGrid.getCell(scratchRect, 3, 3 + (i << 1));
            MainMenuScreen.drawIconCentered(331, scratchRect);
            for (int j = 0; j < 3; ++j) {
                menuGrid.getCell(scratchRect, 1 + (j << 1), 3 + (i << 1));
                MainMenuScreen.drawIconCentered(icons[(i * 3 + j) * 3], scratchRect);
                // Glow image 257 is 115 by 115 and is centred in the cell while that cell's widget
                // is pressed.
                if (PointerState.isFocusedPointer(icons[(i * 3 + j) * 3 + 2])) {
                    ScreenGraphics.drawImage(257, scratchRect[0] + (scratchRect[2] - 115 >> 1), scratchRect[1] + (scratchRect[3] - 115 >> 1));
                }
                MainMenuScreen.drawIconCentered(icons[(i * 3 + j) * 3 + 1], scratchRect);
            }
        }
        // The key selection frame uses the main menu slot table, 7.
        if (MainScreen.lastInputWasKey) {
            MainMenuScreen.drawSelection(7);
        }
        for (int i = 0; i < menuGrid.getColumnCount(); ++i) {
            for (int j = 0; j < menuGrid.getRowCount(); ++j) {
                menuGrid.getCell(animRect, i, j);
                ScreenGraphics.setRgb(13426175);
            }
        }
        // The corner buttons are drawn last, over the grid.
        SudokuGame.drawUnpressedButton(0, 283);
        SudokuGame.drawButton(1, 248, true);
    }

    /**
     * Handle touch input on toggle buttons and close.
     */
    public static int handleTouchPanel(int type, int x, int y) {
        // Works the same way as handleTouchMenu, but for the group-5 pause widgets.
        for (int i = 0; i < 99; ++i) {
            if (widgets[i].group != 5 || !widgets[i].active) continue;
            boolean pressed = type == 64 || type == 67;
            PointerState.onPointerRegion(widgets[i].actionId, 1, pressed, x, y, widgets[i].x, widgets[i].y, widgets[i].x + widgets[i].width, widgets[i].y + widgets[i].height);
        }
        if (PointerState.getReleasedId() != -1) {
            return PointerState.consumeReleased();
        }
        if (SudokuGame.checkButtonClick(0, type, x, y)) return 53;
        if (SudokuGame.checkButtonClick(1, type, x, y)) return 54;
        return -1;
    }

    /**
     * Draw the pause menu overlay with toggles.
     */
    public static void paintPauseMenu() {
        MapRenderer.drawOverlay();
        ScreenGraphics.drawImage(288, (ScreenGraphics.getTargetWidth() - 360) / 2, 0);
        // Image 245 is placed 17 left of centre and 34 above the bottom edge.
        ScreenGraphics.drawImage(245, ScreenGraphics.getTargetWidth() / 2 - 17, ScreenGraphics.getTargetHeight() - 34);
        // The title and footer share the span that starts at row 2.
        pauseGrid.getCellSpan(scratchRect, 1, 2, 5);
        // Height of the title line plus a second line, using font 2 instead of 3 when flipped.
        // Adding the footer height gives the block that is centred in the span. For example, span
        // height 200, textHeight 60 and footer 40 give a block of 100, so the title is drawn 50
        // below the span top and the footer 110 below it.
        int textHeight = ScreenGraphics.getFontHeight(3) + ScreenGraphics.getFontHeight(3);
        if (MapRenderer.getFlipped()) {
            textHeight = ScreenGraphics.getFontHeight(3) + ScreenGraphics.getFontHeight(2);
        }
        int blockHeight = textHeight + footerLabel.getHeight();
        ScreenGraphics.drawString(3, ResourceLoader.getString(100), (ScreenGraphics.getTargetWidth() - ScreenGraphics.getStringWidth(3, ResourceLoader.getString(100))) / 2, scratchRect[1] + (scratchRect[3] - blockHeight) / 2);
        footerLabel.drawAll(scratchRect[0], scratchRect[1] + (scratchRect[3] - blockHeight) / 2 + textHeight);
        // The row-3 span holds the bar of the wide group-5 widget, and string 99 is centred 50
        // pixels below its top.
        pauseGrid.getCellSpan(scratchRect, 1, 3, 5);
        SudokuGame.drawBarCentered(scratchRect[1], ScreenGraphics.getTargetWidth() - MapRenderer.roundToInt(70));
        if (PointerState.isFocusedPointer(1)) {
            ScreenGraphics.drawImage(298, scratchRect[0] + (scratchRect[2] - 200 >> 1), scratchRect[1] + (scratchRect[3] - 50 >> 1));
        }
        ScreenGraphics.drawString(3, ResourceLoader.getString(99), (ScreenGraphics.getTargetWidth() - ScreenGraphics.getStringWidth(3, ResourceLoader.getString(99))) / 2, scratchRect[1] + 50 - ScreenGraphics.getFontHeight(3) / 2);
        // Two entries of three ints are used: images under and over the glow, and the pointer id.
        // Ids 3 and 2 match the left and right buttons that initScreen adds with those actions.
        int[] icons = new int[]{321, 330, 3, 321, 332, 2, 0, 0, -1};
        if (MainScreen.soundOn) {
            // The sound icon follows volumeLevel, as in paintMainMenu.
            icons[1] = 327 + (MainScreen.volumeLevel - 1);
        }
        pauseGrid.getCell(scratchRect, 3, 5);
        MainMenuScreen.drawIconCentered(331, scratchRect);
        // animRect is used here only as a scratch rectangle to find the centre of row 5.
        pauseGrid.getCellSpan(animRect, 1, 5, 5);
        for (int i = 0; i < 2; ++i) {
            pauseGrid.getCell(scratchRect, 1 + (i << 1), 5);
            // The icons are each a cell wide, one ending and one starting roundToInt(5) from the
            // row-5 centre, matching the hit rects built in initScreen.
            scratchRect[0] = animRect[0] + animRect[2] / 2;
            if (i == 0) {
                scratchRect[0] -= MapRenderer.roundToInt(5) + scratchRect[2];
            } else {
                scratchRect[0] += MapRenderer.roundToInt(5);
            }
            MainMenuScreen.drawIconCentered(icons[i * 3], scratchRect);
            if (PointerState.isFocusedPointer(icons[i * 3 + 2])) {
                ScreenGraphics.drawImage(257, scratchRect[0] + (scratchRect[2] - 115 >> 1), scratchRect[1] + (scratchRect[3] - 115 >> 1));
            }
            MainMenuScreen.drawIconCentered(icons[i * 3 + 1], scratchRect);
        }
        SudokuGame.drawButton(1, 319, true);
        // The key selection frame uses the pause slot table, 13.
        if (MainScreen.lastInputWasKey) {
            MainMenuScreen.drawSelection(13);
        }
        for (int i = 0; i < pauseGrid.getColumnCount(); ++i) {
            for (int j = 0; j < pauseGrid.getRowCount(); ++j) {
                pauseGrid.getCell(animRect, i, j);
                ScreenGraphics.setRgb(13426175);
            }
        }
    }

    /**
     * Handle drag input on the options list.
     */
    public static int handleDragList(int type, int x, int y) {
        // The pointer y has the list offset subtracted, which turns screen coordinates into the
        // unscrolled coordinates the entries are stored in.
        for (int i = 0; i < 99; ++i) {
            if (widgets[i].group != 6 || !widgets[i].active) continue;
            boolean pressed = type == 64 || type == 67;
            PointerState.onPointerRegion(widgets[i].actionId, 1, pressed, x, y - languageList.getOffset(), widgets[i].x, widgets[i].y, widgets[i].x + widgets[i].width, widgets[i].y + widgets[i].height);
        }
        if (PointerState.getReleasedId() != -1) {
            return PointerState.consumeReleased();
        }
        // Pointer 9 gets no rectangle. It tracks the drag, and the steps below act only while
        // PointerState reports it focused or released.
        boolean pressed = type == 64 || type == 67;
        PointerState.onPointerSimple(9, 1, pressed);
        // At press, the start y, the offset, the tick and a zero velocity are recorded, which
        // stops any fling still in progress.
        if (type == 64 && PointerState.isFocusedPointer(9)) {
            MainMenuScreen.dragStartY = y;
            MainMenuScreen.savedOffset = MainMenuScreen.listOffset;
            MainMenuScreen.pressTime = MainScreen.tickCounter;
            MainMenuScreen.scrollVelocity = 0.0f;
        }
        if (type == 67 && PointerState.isFocusedPointer(9)) {
            // Dragging from y = 500 to y = 400 gives distance 100, so the offset becomes
            // savedOffset + 100: moving the finger up raises the offset. The + 0.5 then a cast
            // rounds positive offsets, so 12.6 becomes 13.
            int distance = dragStartY - y;
            MainMenuScreen.listOffset = savedOffset + (float)distance;
            languageList.setOffset((int)(MainMenuScreen.listOffset + 0.5f));
        }
        if (type == 65 && PointerState.getReleasedId() == 9) {
            // Fling speed is 100 times the drag distance over the screen height, scaled by min(1,
            // 100 / elapsed ticks). A 160-pixel drag on a 640-pixel screen released 200 ticks
            // after the press gives 25 × 0.5 = 12.5 per update. An elapsed time of 0 gives float
            // infinity, and min turns that into a scale of 1.
            float scale = Math.min(1.0f, 100.0f / (float)(MainScreen.tickCounter - MainMenuScreen.pressTime));
            int distance = dragStartY - y;
            MainMenuScreen.scrollVelocity = 100.0f * (float)distance / (float)ScreenGraphics.getTargetHeight();
            MainMenuScreen.scrollVelocity *= scale;
        }
        return -1;
    }

    /**
     * Apply scroll velocity to the options list with bounds clamp.
     */
    public static void updateLanguageScroll() {
        // Inertia runs only while pointer 9 is not focused, so it never fights an active drag.
        if (languageList != null && !PointerState.isFocusedPointer(9)) {
            MainMenuScreen.listOffset += MainMenuScreen.scrollVelocity;
            // The container takes the offset before the overshoot pull below, so the displayed
            // position is one call behind the pull.
            languageList.setOffset((int)(MainMenuScreen.listOffset + 0.5f));
            // Velocity falls by a factor of 1.1 each call: 12.5, then about 11.36, then about
            // 10.33.
            scrollVelocity /= 1.1f;
            // The upper bound is state[2][3] / 8192 in integer division.
            int maxScroll = languageList.state[2][3] / 8192;
            // Overshoot past either end shrinks by 15% each call. At the top, -40 becomes -34,
            // then -28.9. At the bottom, with a maximum of 300, 340 becomes 334.
            if (MainMenuScreen.listOffset < 0) {
                MainMenuScreen.listOffset *= 0.85f;
            }
            if (MainMenuScreen.listOffset > (float)maxScroll) {
                MainMenuScreen.listOffset = (float)maxScroll + (MainMenuScreen.listOffset - (float)maxScroll) * 0.85f;
            }
        }
    }

    /**
     * Handle drag input on the main menu list, checking buttons first.
     */
    public static int handleDragMain(int type, int x, int y) {
        // When either corner button reports a click, the method returns before pointer 9 is
        // updated.
        if (SudokuGame.checkButtonClick(0, type, x, y)) return 53;
        if (SudokuGame.checkButtonClick(1, type, x, y)) return 54;
        // The drag steps below are those of handleDragList, applied to mainList and without the
        // entry hit-test.
        boolean pressed = type == 64 || type == 67;
        PointerState.onPointerSimple(9, 1, pressed);
        if (type == 64 && PointerState.isFocusedPointer(9)) {
            MainMenuScreen.dragStartY = y;
            MainMenuScreen.savedOffset = MainMenuScreen.listOffset;
            MainMenuScreen.pressTime = MainScreen.tickCounter;
            MainMenuScreen.scrollVelocity = 0.0f;
        }
        if (type == 67 && PointerState.isFocusedPointer(9)) {
            int distance = dragStartY - y;
            MainMenuScreen.listOffset = savedOffset + (float)distance;
            mainList.setOffset((int)(MainMenuScreen.listOffset + 0.5f));
        }
        if (type == 65 && PointerState.getReleasedId() == 9) {
            float scale = Math.min(1.0f, 100.0f / (float)(MainScreen.tickCounter - MainMenuScreen.pressTime));
            int distance = dragStartY - y;
            MainMenuScreen.scrollVelocity = 100.0f * (float)distance / (float)ScreenGraphics.getTargetHeight();
            MainMenuScreen.scrollVelocity *= scale;
        }
        return -1;
    }

    /**
     * Apply scroll velocity to the main menu list with bounds clamp.
     */
    public static void updateMainScroll() {
        // Same inertia and pull-back as updateLanguageScroll, applied to mainList with the same
        // shared listOffset.
        if (mainList != null && !PointerState.isFocusedPointer(9)) {
            MainMenuScreen.listOffset += MainMenuScreen.scrollVelocity;
            mainList.setOffset((int)(MainMenuScreen.listOffset + 0.5f));
            scrollVelocity /= 1.1f;
            int maxScroll = mainList.state[2][3] / 8192;
            if (MainMenuScreen.listOffset < 0) {
                MainMenuScreen.listOffset *= 0.85f;
            }
            if (MainMenuScreen.listOffset > (float)maxScroll) {
                MainMenuScreen.listOffset = (float)maxScroll + (MainMenuScreen.listOffset - (float)maxScroll) * 0.85f;
            }
        }
    }

    /**
     * Check tap against two button zones.
     */
    public static int handleTouchTwoRects(int type, int x, int y) {
        // The dialog buttons report focusIdA and focusIdB, so a release returns the confirm id
        // from showDialog for the left button and 1 for the right.
        PointerState.onPointerRegion(focusIdA, 1, type == 64 || type == 67, x, y, buttonARect[0], buttonARect[1], buttonARect[0] + buttonARect[2], buttonARect[1] + buttonARect[3]);
        PointerState.onPointerRegion(focusIdB, 1, type == 64 || type == 67, x, y, buttonBRect[0], buttonBRect[1], buttonBRect[0] + buttonBRect[2], buttonBRect[1] + buttonBRect[3]);
        if (PointerState.getReleasedId() != -1) {
            return PointerState.consumeReleased();
        }
        return -1;
    }

    /**
     * Draw the main menu scrollable list area.
     */
    public static void paintScrollView() {
        // The page panel spans the screen width minus marginX on both sides. Its top is the list
        // offset plus titleHeight, and its height is the viewport height minus titleHeight and
        // gapB.
        scratchRect[0] = marginX;
        scratchRect[2] = ScreenGraphics.getTargetWidth() - 2 * marginX;
        int[] viewport = mainList.getViewport(targetRect);
        scratchRect[3] = viewport[3] - titleHeight - gapB;
        scratchRect[1] = mainList.getOffset() + titleHeight;
        // top is 16 pixels below the panel top, capped at the screen height. The strip from y 0
        // down to it is repainted from MapRenderer.mapHandle.
        int top = MathUtil.min(scratchRect[1] + 16, ScreenGraphics.getTargetHeight());
        if (top > 0) {
            ScreenGraphics.drawImageRegion(MapRenderer.mapHandle, 0, 0, ScreenGraphics.getTargetWidth(), top, 0, 0, 0);
        }
        // bottom is 16 pixels above the panel bottom, floored at 0, and everything from there to
        // the screen bottom is repainted the same way.
        int bottom = MathUtil.max(scratchRect[1] + scratchRect[3] - 16, 0);
        if (bottom < ScreenGraphics.getTargetHeight()) {
            ScreenGraphics.drawImageRegion(MapRenderer.mapHandle, 0, bottom, ScreenGraphics.getTargetWidth(), ScreenGraphics.getTargetHeight() - bottom, 0, 0, bottom);
        }
        // Both values are clamped to the screen before the side strips, marginX + 4 wide, are
        // drawn between them. If the panel lies wholly off screen, bottom is at most top and no
        // side strips are drawn.
        top = MathUtil.max(top, 0);
        bottom = MathUtil.min(bottom, ScreenGraphics.getTargetHeight());
        if (bottom > top) {
            ScreenGraphics.drawImageRegion(MapRenderer.mapHandle, 0, top, marginX + 4, bottom - top, 0, 0, top);
            ScreenGraphics.drawImageRegion(MapRenderer.mapHandle, ScreenGraphics.getTargetWidth() - (marginX + 4), top, marginX + 4, bottom - top, 0, ScreenGraphics.getTargetWidth() - (marginX + 4), top);
        }
        GridLayout.drawPanelHighlight(scratchRect, 230, -15138760);
        // Clipping to state[3] cuts the page text at the container's edges while it scrolls.
        GraphicsUtil.pushClip(mainList.state[3]);
        mainList.getViewport(viewport);
        // The text is inset by marginX + padding and starts rowGap + titleHeight below the
        // viewport top.
        pageLabel.drawAll(marginX + padding, viewport[1] + rowGap + titleHeight);
        GraphicsUtil.popClip();
        SudokuGame.drawUnpressedButton(1, 318);
    }

    /**
     * Handle tap input on all entry widgets.
     */
    public static int handleTouchEntries(int type, int x, int y) {
        // Registers the group-3 widgets, then the board rectangle as pointer 6.
        for (int i = 0; i < 99; ++i) {
            if (widgets[i].group != 3 || !widgets[i].active) continue;
            boolean pressed = type == 64 || type == 67;
            PointerState.onPointerRegion(widgets[i].actionId, 1, pressed, x, y, widgets[i].x, widgets[i].y, widgets[i].x + widgets[i].width, widgets[i].y + widgets[i].height);
        }
        boolean pressed = type == 64 || type == 67;
        PointerState.onPointerRegion(6, 1, pressed, x, y, gameRect[0], gameRect[1], gameRect[0] + gameRect[2], gameRect[1] + gameRect[3]);
        if (PointerState.getReleasedId() != -1) {
            // Action 6 from the board is held back until pictureCellsShown reaches 180, the same
            // limit the key path uses. Before that, -1 is returned without taking the action.
            if (PointerState.getReleasedId() == 6) {
                if (SudokuGame.pictureCellsShown < 180) return -1;
            }
            return PointerState.consumeReleased();
        }
        return -1;
    }

    /**
     * Lay out the dialog panel and its two buttons around the title text.
     */
    public static void layoutDialog() {
        // Sizes scale with screen width over 360. On a 360-wide screen the text wraps at 260, and
        // the panel is at x 25 with width 310.
        titleLabel.layout(ScreenGraphics.getTargetWidth() - 100 * ScreenGraphics.getTargetWidth() / 360, false);
        // Panel height is the text height plus 101 for the button row plus 50. The two 151 by 101
        // buttons meet at the screen centre, 5 pixels above the panel bottom, or 6 when the height
        // is odd. For example, height 151 puts the panel from H/2 - 75 to H/2 + 76 and the button
        // bottoms at H/2 + 70.
        int height = titleLabel.getHeight() + 101 + 50;
        panelRect[0] = 25 * ScreenGraphics.getTargetWidth() / 360;
        panelRect[1] = ScreenGraphics.getTargetHeight() / 2 - height / 2;
        panelRect[2] = ScreenGraphics.getTargetWidth() - 50 * ScreenGraphics.getTargetWidth() / 360;
        panelRect[3] = height;
        buttonARect[0] = ScreenGraphics.getTargetWidth() / 2 - 151;
        buttonARect[1] = ScreenGraphics.getTargetHeight() / 2 + height / 2 - 101 - 5;
        buttonARect[2] = 151;
        buttonARect[3] = 101;
        buttonBRect[0] = ScreenGraphics.getTargetWidth() / 2;
        buttonBRect[1] = ScreenGraphics.getTargetHeight() / 2 + height / 2 - 101 - 5;
        buttonBRect[2] = 151;
        buttonBRect[3] = 101;
    }

    /**
     * Open the modal dialog over the current screen with the given text.
     */
    public static void showDialog(String text, int confirmId) {
        // The current screen is kept so that paintDialog can render it under the dialog.
        savedScreenId = CommandRunner.currentScreen();
        focusIdA = confirmId;
        focusIdB = 1;
        titleText = text;
        titleLabel.reset();
        titleLabel.setFont(2);
        // The {ac} markup prefix is added in front of the caller's text before parsing.
        DialogRenderer.parseMarkup(titleLabel, new StringBuffer().append("{ac}").append(titleText).toString(), MainScreen.textFonts);
        titleLabel.layout(ScreenGraphics.getTargetWidth() - 100 * ScreenGraphics.getTargetWidth() / 360, false);
        MainMenuScreen.layoutDialog();
    }

    /**
     * Draw the modal dialog with title and two buttons.
     */
    public static void paintDialog() {
        // The underlying screen is rendered first and its frame ended before the panel is drawn
        // over it.
        MainScreen.instance.onRender(savedScreenId);
        MapRenderer.endFrame();
        GridLayout.drawPanelHighlight(panelRect, 230, -15138760);
        titleLabel.drawAll(panelRect[0] + 25, panelRect[1] + 25);
        // Each button is built in layers: a base image, glow 257 while its pointer is pressed,
        // then the top image (255/253 for A, 256/254 for B).
        MainMenuScreen.drawIconCentered(255, buttonARect);
        if (PointerState.isFocusedPointer(focusIdA)) {
            ScreenGraphics.drawImage(257, buttonARect[0] + (buttonARect[2] - 115 >> 1), buttonARect[1] + (buttonARect[3] - 115 >> 1));
        }
        MainMenuScreen.drawIconCentered(253, buttonARect);
        MainMenuScreen.drawIconCentered(256, buttonBRect);
        if (PointerState.isFocusedPointer(focusIdB)) {
            ScreenGraphics.drawImage(257, buttonBRect[0] + (buttonBRect[2] - 115 >> 1), buttonBRect[1] + (buttonBRect[3] - 115 >> 1));
        }
        MainMenuScreen.drawIconCentered(254, buttonBRect);
    }

    /**
     * Drag input on the level number wheel.
     */
    public static int handleScrollDrag(int type, int x, int y) {
        // The group-2 wheel widgets are hit-tested first, then the corner buttons. Pointer 9
        // drives the wheel drag only when neither of those is released.
        for (int i = 0; i < 99; ++i) {
            if (widgets[i].group != 2 || !widgets[i].active) continue;
            boolean pressed = type == 64 || type == 67;
            PointerState.onPointerRegion(widgets[i].actionId, 1, pressed, x, y, widgets[i].x, widgets[i].y, widgets[i].x + widgets[i].width, widgets[i].y + widgets[i].height);
        }
        if (PointerState.getReleasedId() != -1) {
            return PointerState.consumeReleased();
        }
        if (SudokuGame.checkButtonClick(0, type, x, y)) return 53;
        if (SudokuGame.checkButtonClick(1, type, x, y)) return 54;
        boolean pressed = type == 64 || type == 67;
        PointerState.onPointerSimple(9, 1, pressed);
        if (type == 64 && PointerState.isFocusedPointer(9)) {
            // Every drag event clears snapped, so tickScroll picks a fresh selectedIndex once the
            // wheel settles again.
            MainMenuScreen.snapped = false;
            MainMenuScreen.dragStartY = y;
            MainMenuScreen.savedScrollPos = MainMenuScreen.scrollPos;
            MainMenuScreen.pressTime = MainScreen.tickCounter;
            MainMenuScreen.scrollVelocity = 0.0f;
        }
        if (type == 67 && PointerState.isFocusedPointer(9)) {
            MainMenuScreen.snapped = false;
            int distance = y - dragStartY;
            // Each roundToInt(120) pixels of drag moves the wheel by one item. Moving toward
            // larger y lowers scrollPos.
            MainMenuScreen.scrollPos = savedScrollPos - (float)distance / (float)MapRenderer.roundToInt(120);
        }
        if (type == 65 && PointerState.getReleasedId() == 9) {
            MainMenuScreen.snapped = false;
            // In the flipped layout a release sets no velocity. The velocity stays at the 0 set on
            // press, and tickScroll eases the wheel from where the drag left it.
            if (MapRenderer.getFlipped()) {
                return -1;
            }
            // The fling is measured in items per tick: 2.5 times the distance over the screen
            // height, with the same time scale as the list drags. A 256-pixel upward drag on a
            // 640-pixel screen within 100 ticks gives 1.0 item per tick. The sign matches the
            // drag: moving the finger up raises scrollPos.
            float scale = Math.min(1.0f, 100.0f / (float)(MainScreen.tickCounter - MainMenuScreen.pressTime));
            int distance = dragStartY - y;
            MainMenuScreen.scrollVelocity = 2.5f * (float)distance / (float)ScreenGraphics.getTargetHeight();
            MainMenuScreen.scrollVelocity *= scale;
        }
        return -1;
    }

    /**
     * Wrap the value into the item range and format it 1-based with two digits.
     */
    private static String formatTwoDigits(int index) {
        // itemCount is refreshed here as a side effect, so drawing the wheel also updates the
        // modulus. With itemCount 12, index -1 wraps to 11 and prints "12", and index 0 prints
        // "01". When highestUnlocked is 0 or less, every label is "01".
        MainMenuScreen.itemCount = SudokuGame.highestUnlocked;
        if (MainMenuScreen.itemCount <= 0) {
            MainMenuScreen.itemCount = 1;
        }
        int number = (index % MainMenuScreen.itemCount + MainMenuScreen.itemCount) % MainMenuScreen.itemCount;
        if (++number < 10) {
            return new StringBuffer().append("0").append(number).toString();
        }
        return new StringBuffer().append("").append(number).toString();
    }

    /**
     * Add a centered rectangle widget of width w and height h at row y.
     */
    public static void addCenteredItem(int y, int width, int height, int actionId) {
        // The arguments are (y, width, height, actionId), and x centres the item on the screen.
        MainMenuScreen.addItem(ScreenGraphics.getTargetWidth() / 2 - width / 2, y, width, height, 4, actionId, 0, 0);
    }

    /**
     * Add a widget to the first empty slot in the widgets array.
     */
    private static void addItem(int x, int y, int w, int h, int group, int actionId, int style, int align) {
        // Takes the first slot whose widget is inactive. When all 99 are active, the new widget is
        // dropped with no signal. Because slots fill in call order, the order of calls in
        // initScreen fixes the indexes that the slot tables use.
        for (int i = 0; i < 99; ++i) {
            if (widgets[i].active) continue;
            MainMenuScreen.widgets[i] = new Widget(x, y, w, h, group, actionId, style, align);
            return;
        }
    }

    /**
     * Builds every screen with text resource 84 as the scrolling page.
     */
    public static void startMenu() {
        MainMenuScreen.initScreen(84);
    }

    public static void initScreen(int textId) {
        // The scroll state is cleared and mainList is replaced on each call, so no old offset or
        // momentum carries over.
        listOffset = 0;
        scrollVelocity = 0.0f;
        mainList = new Spring2D();
        pageLabel.reset();
        pageLabel.setFont(2);
        // Text resource textId is formatted with the MIDlet-Name, MIDlet-Version and MIDlet-Vendor
        // application properties.
        String text = BitMask.formatArgs(textId, new String[]{(String)SystemUtil.getProperty("MIDlet-Name"), (String)SystemUtil.getProperty("MIDlet-Version"), (String)SystemUtil.getProperty("MIDlet-Vendor")});
        // Page spacing, scaled to the screen through roundToInt.
        marginX = MapRenderer.roundToInt(12);
        padding = MapRenderer.roundToInt(20);
        titleHeight = MapRenderer.roundToInt(25);
        rowGap = MapRenderer.roundToInt(50);
        gapB = MapRenderer.roundToInt(50);
        gapC = MapRenderer.roundToInt(50);
        DialogRenderer.parseMarkupWithImages(pageLabel, text, MainScreen.textFonts, MainScreen.colorCodes);
        // The text wraps to the screen width minus twice (marginX + padding), minus one more
        // padding.
        pageLabel.layout(ScreenGraphics.getTargetWidth() - 2 * (marginX + padding) - padding, false);
        // The content height adds the title strip and three gaps to the text height, which gives
        // the page room to scroll past its last line.
        mainList.setContentSize(ScreenGraphics.getTargetWidth() - 2 * marginX, pageLabel.getHeight() + titleHeight + rowGap + gapB + gapC);
        scratchRect[0] = marginX;
        scratchRect[1] = 0;
        scratchRect[2] = ScreenGraphics.getTargetWidth() - 2 * marginX;
        scratchRect[3] = ScreenGraphics.getTargetHeight();
        // The viewport is the full screen height between the side margins.
        mainList.setViewport(scratchRect);
        // The wheel grid has three columns: equal scaled side columns and a middle column that
        // takes the rest of the width.
        int sideWidth = MapRenderer.scaleByWidth(24);
        wheelGrid.setSize(0, 0, sideWidth);
        wheelGrid.setSize(0, 1, ScreenGraphics.getTargetWidth() - (sideWidth << 1));
        wheelGrid.setSize(0, 2, sideWidth);
        // Row heights of the wheel: title strip, upper number window, centre panel, lower window
        // with the bar, and bottom strip. The flipped layout replaces them and gives the last row
        // zero height.
        wheelGrid.setSize(1, 0, MapRenderer.scaleByHeight(54));
        wheelGrid.setSize(1, 1, MapRenderer.scaleByHeight(78));
        wheelGrid.setSize(1, 2, MapRenderer.scaleByHeight(212));
        wheelGrid.setSize(1, 3, MapRenderer.scaleByHeight(222));
        wheelGrid.setSize(1, 4, MapRenderer.scaleByHeight(74));
        if (MapRenderer.getFlipped()) {
            wheelGrid.setSize(1, 0, MapRenderer.scaleByHeight(54));
            wheelGrid.setSize(1, 1, MapRenderer.scaleByHeight(78));
            wheelGrid.setSize(1, 2, MapRenderer.scaleByHeight(302));
            wheelGrid.setSize(1, 3, MapRenderer.scaleByHeight(202));
            wheelGrid.setSize(1, 4, MapRenderer.scaleByHeight(0));
        }
        wheelGrid.setOrigin(0, 0);
        wheelGrid.layout();
        // The menu columns are a 24-pixel margin, three 98-wide icon columns with scaled gaps
        // between them, and another 24-pixel margin.
        int gap = MapRenderer.roundToInt(9);
        menuGrid.setSize(0, 0, 24);
        menuGrid.setSize(0, 1, 98);
        menuGrid.setSize(0, 2, gap);
        menuGrid.setSize(0, 3, 98);
        menuGrid.setSize(0, 4, gap);
        menuGrid.setSize(0, 5, 98);
        menuGrid.setSize(0, 6, 24);
        // Row 0 leaves room for the header. Row 1 holds the 101-high wide bar, and rows 3 and 5
        // hold the 115-high icons.
        menuGrid.setSize(1, 0, 150 + MapRenderer.roundToInt(45));
        menuGrid.setSize(1, 1, 101);
        menuGrid.setSize(1, 2, MapRenderer.roundToInt(0));
        menuGrid.setSize(1, 3, 115);
        menuGrid.setSize(1, 4, MapRenderer.roundToInt(0));
        menuGrid.setSize(1, 5, 115);
        menuGrid.setSize(1, 6, MapRenderer.roundToInt(0));
        menuGrid.setSize(1, 8, MapRenderer.roundToInt(20));
        menuGrid.setOrigin(0, 0);
        // Weight 24 on columns 0 and 6 and 0 on the others is passed to fitWidth for both grids.
        int[] sideWeights = new int[]{24, 0, 0, 0, 0, 0, 24};
        menuGrid.fitWidth(ScreenGraphics.getTargetWidth(), sideWeights);
        menuGrid.layout();
        pauseGrid.setSize(0, 0, 24);
        pauseGrid.setSize(0, 1, 98);
        pauseGrid.setSize(0, 2, gap);
        pauseGrid.setSize(0, 3, 98);
        pauseGrid.setSize(0, 4, gap);
        pauseGrid.setSize(0, 5, 98);
        pauseGrid.setSize(0, 6, 24);
        pauseGrid.fitWidth(ScreenGraphics.getTargetWidth(), sideWeights);
        // The pause rows are a header, a text span, the 101-high bar row, a scaled gap and the
        // 115-high button row. The flipped layout drops the header and moves its height into rows
        // 1 and 2.
        pauseGrid.setSize(1, 0, 150);
        pauseGrid.setSize(1, 2, MapRenderer.scaleByHeight(175));
        pauseGrid.setSize(1, 3, 101);
        pauseGrid.setSize(1, 4, MapRenderer.scaleByHeight(20));
        pauseGrid.setSize(1, 5, 115);
        if (MapRenderer.getFlipped()) {
            pauseGrid.setSize(1, 0, 0);
            pauseGrid.setSize(1, 1, MapRenderer.scaleByHeight(20));
            pauseGrid.setSize(1, 2, 150 + MapRenderer.scaleByHeight(70));
        }
        pauseGrid.setOrigin(0, 0);
        pauseGrid.layout();
        footerLabel.reset();
        footerLabel.setFont(2);
        // The footer text depends on GameSession.playState and wraps to the width of the row-3
        // span.
        DialogRenderer.parseMarkup(footerLabel, new StringBuffer().append("{ac}").append(ResourceLoader.getString(124 + GameSession.playState)).toString(), MainScreen.textFonts);
        pauseGrid.getCellSpan(scratchRect, 1, 3, 5);
        footerLabel.layout(scratchRect[2], false);
        // The widgets are cleared before any are added, so the first addItem lands in index 0 and
        // the slot tables line up.
        MainMenuScreen.resetWidgets();
        wheelGrid.getCell(scratchRect, 1, 3);
        // Widgets 0 to 2 belong to the wheel: the full-width 101-high bar with action 1 at the
        // bottom of cell (1, 3), and two 69 by 42 arrows with actions 3 and 4 near where
        // paintWheel draws images 316 and 315.
        MainMenuScreen.addItem(MapRenderer.roundToInt(15), scratchRect[1] + scratchRect[3] - 101, ScreenGraphics.getTargetWidth() - MapRenderer.roundToInt(30), 101, 2, 1, 4, 1);
        wheelGrid.getCell(scratchRect, 1, 1);
        MainMenuScreen.addItem(scratchRect[0] + MapRenderer.roundToInt(24), scratchRect[1] + scratchRect[3] - MapRenderer.roundToInt(24) - 42, 69, 42, 2, 3, 0, 0);
        wheelGrid.getCell(scratchRect, 1, 3);
        MainMenuScreen.addItem(scratchRect[0] + MapRenderer.roundToInt(24), scratchRect[1] + MapRenderer.roundToInt(24), 69, 42, 2, 4, 0, 0);
        // Widgets 3 to 9 belong to the main menu: the wide top item with action 1, then the grid
        // cells with actions 2, 8, 7, 3, 5 and 9.
        menuGrid.getCellSpan(scratchRect, 1, 1, 5);
        MainMenuScreen.addItem(scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3], 1, 1, 1, 1);
        menuGrid.getCell(scratchRect, 1, 3);
        MainMenuScreen.addItem(scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3], 1, 2, 1, 1);
        menuGrid.getCell(scratchRect, 3, 3);
        MainMenuScreen.addItem(scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3], 1, 8, 1, 1);
        menuGrid.getCell(scratchRect, 5, 3);
        MainMenuScreen.addItem(scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3], 1, 7, 1, 1);
        menuGrid.getCell(scratchRect, 1, 5);
        MainMenuScreen.addItem(scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3], 1, 3, 1, 1);
        menuGrid.getCell(scratchRect, 5, 5);
        MainMenuScreen.addItem(scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3], 1, 5, 1, 1);
        menuGrid.getCell(scratchRect, 3, 5);
        MainMenuScreen.addItem(scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3], 1, 9, 1, 1);
        // Widgets 10 to 12 belong to the pause overlay: the wide item with action 1, then the left
        // and right buttons with actions 3 and 2.
        pauseGrid.getCellSpan(scratchRect, 1, 3, 5);
        MainMenuScreen.addItem(scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3], 5, 1, 1, 1);
        pauseGrid.getCell(scratchRect, 3, 5);
        // Left button ends and right button starts roundToInt(5) from the centre of cell (3, 5).
        // paintPauseMenu places its icons by the same gap rule.
        MainMenuScreen.addItem(scratchRect[0] + scratchRect[2] / 2 - MapRenderer.roundToInt(5) - scratchRect[2], scratchRect[1], scratchRect[2], scratchRect[3], 5, 3, 1, 1);
        MainMenuScreen.addItem(scratchRect[0] + scratchRect[2] / 2 + MapRenderer.roundToInt(5), scratchRect[1], scratchRect[2], scratchRect[3], 5, 2, 1, 1);
        // Widget 13 is the board screen's bar with action 2, 100 high, starting 130 above the
        // screen bottom. paintGameBoard centres its label on that bar.
        MainMenuScreen.addItem(15, ScreenGraphics.getTargetHeight() - 130, ScreenGraphics.getTargetWidth() - 30, 100, 3, 2, 4, 1);
        MainMenuScreen.gameRect[0] = MapRenderer.scaleByWidth(15);
        MainMenuScreen.gameRect[1] = MapRenderer.scaleByHeight(128);
        MainMenuScreen.gameRect[2] = MapRenderer.scaleByWidth(330);
        MainMenuScreen.gameRect[3] = MapRenderer.scaleByHeight(335);
        // Language entries are 260 wide and 101 high, spaced 126 apart and centred horizontally.
        int entryX = (ScreenGraphics.getTargetWidth() - 260) / 2;
        for (int entry = 0; entry < languageIndexes.length; ++entry) {
            MainMenuScreen.addItem(entryX, MapRenderer.scaleByHeight(100) + entry * 126, 260, 101, 6, languageIndexes[entry], 4, 1);
        }
        languageList = new Spring2D();
        // The content height leaves 200 scaled pixels beyond the rows so the last entry can scroll
        // clear.
        languageList.setContentSize(ScreenGraphics.getTargetWidth(), MapRenderer.scaleByHeight(200) + 126 * languageIndexes.length);
        // The viewport is the current clip, moved down 40 and shortened 80 in scaled pixels, which
        // leaves 40 at the top and 40 at the bottom.
        ScreenGraphics.getClip(scratchRect);
        scratchRect[1] = scratchRect[1] + MapRenderer.scaleByHeight(40);
        scratchRect[3] = scratchRect[3] - MapRenderer.scaleByHeight(80);
        languageList.setViewport(scratchRect);
        // The language list is empty, so the list starts at offset 0 with its first entry
        // selected; outside state 21 listOffset is cleared once more, which leaves it at 0.
        listOffset = 0;
        selectedLanguage = 0;
        languageList.setOffset((int)(MainMenuScreen.listOffset + 0.5f));
        if (CommandRunner.currentScreen() != 21) {
            MainMenuScreen.listOffset = 0.0f;
        }
    }

    /**
     * Fills all 99 slots with new default widgets so that no slot is null; the loops that read
     * widgets dereference each slot without checking.
     */
    public static void resetWidgets() {
        for (int i = 0; i < 99; ++i) {
            widgets[i] = new Widget();
        }
    }

    /**
     * level is 1-based, so setScrollPosition(1) puts the wheel on index 0. snapped is left
     * unchanged.
     */
    public static void setScrollPosition(int level) {
        MainMenuScreen.selectedIndex = level - 1;
        scrollPos = (float)level - 1.0f;
    }

    /**
     * Wraps any int, negatives included, into 0 to itemCount - 1. With 12 items, -1 gives 11 and
     * 13 gives 1.
     */
    private static int wrapIndex(int index) {
        return (index % itemCount + itemCount) % itemCount;
    }

    public static int getSelectedIndex() {
        // floor(x + 0.5) rounds halves upward, so 2.5 gives 3 and -2.5 gives -2 before wrapping.
        int nearest = (int)(float)Math.floor(scrollPos + 0.5f);
        return (nearest % itemCount + itemCount) % itemCount;
    }

    /**
     * itemCount is refreshed from SudokuGame.highestUnlocked and forced to at least 1, because wrapIndex
     * and getSelectedIndex divide by it.
     */
    public static void tickScroll() {
        itemCount = SudokuGame.highestUnlocked;
        if (itemCount <= 0) {
            itemCount = 1;
        }
        // The wheel coasts only while pointer 9 is not held.
        if (!PointerState.isFocusedPointer(9)) {
            scrollPos += scrollVelocity;
            // Velocity falls by a factor of 1.1 each tick; a fling of 1.0 drops under 0.05 after
            // 32 ticks.
            if (Math.abs(scrollVelocity /= 1.1f) < 0.05) {
                if (!snapped) {
                    // The (int) cast truncates toward zero, so a negative position such as -0.7
                    // gives 0 rather than -1.
                    selectedIndex = (int)(scrollPos + 0.5);
                    snapped = true;
                }
                // Each tick closes 15% of the gap to selectedIndex: 3.4 becomes 3.34, then about
                // 3.289.
                scrollPos = 0.85f * scrollPos + 0.15f * (float)selectedIndex;
            }
        }
    }

    public static void paintWheel() {
        // whole is the truncated position and shift the negated fraction. For 3.25, whole = 3 and
        // shift = -0.25, which lifts every label a quarter row. nearest rounds half away from zero:
        // 2.5 gives 3 and -2.5 gives -3.
        int whole = (int)scrollPos;
        float shift = -(scrollPos - (float)whole);
        int nearest = (int)(scrollPos + 0.5f);
        if (scrollPos < 0.0f) {
            nearest = (int)(scrollPos - 0.5f);
        }
        MapRenderer.drawOverlay();
        wheelGrid.getCell(scratchRect, 1, 1);
        GraphicsUtil.pushClip(scratchRect);
        // The side windows step 54 scaled pixels per number, and their labels are right-aligned at
        // 92% of the cell width.
        int rowHeight = MapRenderer.roundToInt(54);
        int labelX = scratchRect[0] + (int)((float)scratchRect[2] * 0.92f);
        int labelY = scratchRect[1] + (int)((float)scratchRect[3] * 1.0f);
        labelY += (int)((float)rowHeight * shift + 0.5f);
        int number = whole + 1;
        // Upper window: starts 1.75 rows below the cell bottom and steps up one row at a time.
        // Numbers count down from whole + 1 until a row is above the cell.
        for (int i = labelY + (int)((float)rowHeight * 1.75f); i > scratchRect[1] - rowHeight; i -= rowHeight) {
            MainMenuScreen.drawAligned(MainMenuScreen.formatTwoDigits(number), 5, labelX, i, 1.0f);
            --number;
        }
        wheelGrid.getCell(scratchRect, 1, 3);
        GraphicsUtil.popClip();
        GraphicsUtil.pushClip(scratchRect);
        labelX = scratchRect[0] + (int)((float)scratchRect[2] * 0.92f);
        labelY = scratchRect[1] + (int)((float)scratchRect[3] * 0.0f);
        labelY += (int)((float)rowHeight * shift + 0.5f);
        number = whole + 1;
        // Lower window: starts a quarter row into the cell and counts up from whole + 1 until past
        // the cell bottom.
        for (int i = labelY + (int)((float)rowHeight * 0.25f); i < scratchRect[1] + scratchRect[3] + rowHeight; i += rowHeight) {
            MainMenuScreen.drawAligned(MainMenuScreen.formatTwoDigits(number), 5, labelX, i, 1.0f);
            ++number;
        }
        GraphicsUtil.popClip();
        // Image 310 is tiled every 24 pixels along the top. The width / 24 + 1 tiles cover any
        // remainder, and image 311 or, when flipped, 312 runs along the row 369 above the bottom.
        for (int i = 0; i <= ScreenGraphics.getTargetWidth() / 24; ++i) {
            ScreenGraphics.drawImage(310, i * 24, 0);
            if (!MapRenderer.getFlipped()) {
                ScreenGraphics.drawImage(311, i * 24, ScreenGraphics.getTargetHeight() - 369);
                continue;
            }
            ScreenGraphics.drawImage(312, i * 24, ScreenGraphics.getTargetHeight() - 369);
        }
        wheelGrid.getCell(scratchRect, 1, 2);
        // The frame extends 4 left, 7 right, 7 above and 5 below the centre cell.
        clipRect[0] = scratchRect[0] - 4;
        clipRect[2] = scratchRect[2] + 4 + 7;
        clipRect[1] = scratchRect[1] - 7;
        clipRect[3] = scratchRect[3] + 7 + 5;
        GridLayout.drawPanelHighlight(clipRect, 230, -15138760);
        // Clips to the cell, inset by 10 scaled pixels on each side, 1 at the top and 2 at the
        // bottom.
        GraphicsUtil.pushClip(); ScreenGraphics.setClip(scratchRect[0] + MapRenderer.scaleByWidth(10), scratchRect[1] + MapRenderer.scaleByHeight(1), scratchRect[2] - MapRenderer.scaleByWidth(20), scratchRect[3] - MapRenderer.scaleByHeight(3));
        // A row of 120 scaled pixels matches the drag scale in handleScrollDrag, so the centre
        // numbers follow the finger.
        rowHeight = MapRenderer.roundToInt(120);
        labelX = (scratchRect[2] >> 1) + scratchRect[0];
        labelY = scratchRect[1] + (int)((float)scratchRect[3] * 0.45f);
        labelY += (int)((float)rowHeight * shift + 0.5f);
        // Four labels sit 120 scaled pixels apart, with whole on the line at 45% of the cell
        // height. All four move by the same fractional shift.
        MainMenuScreen.drawAligned(MainMenuScreen.formatTwoDigits(whole - 1), 4, labelX, labelY - rowHeight, 0.5f);
        MainMenuScreen.drawAligned(MainMenuScreen.formatTwoDigits(whole), 4, labelX, labelY, 0.5f);
        MainMenuScreen.drawAligned(MainMenuScreen.formatTwoDigits(whole + 1), 4, labelX, labelY + rowHeight, 0.5f);
        MainMenuScreen.drawAligned(MainMenuScreen.formatTwoDigits(whole + 2), 4, labelX, labelY + (rowHeight << 1), 0.5f);
        wheelGrid.getCell(scratchRect, 1, 2);
        // Image 313 is tiled along the inner top edge, and image 314 along a row 100 above the
        // inner bottom.
        for (int i = scratchRect[0] + MapRenderer.scaleByWidth(10); i < scratchRect[0] + MapRenderer.scaleByWidth(10) + scratchRect[2] - MapRenderer.scaleByWidth(20); i += 24) {
            ScreenGraphics.drawImage(313, i, scratchRect[1] + MapRenderer.scaleByHeight(1));
        }
        for (int i = scratchRect[0] + MapRenderer.scaleByWidth(10); i < scratchRect[0] + MapRenderer.scaleByWidth(10) + scratchRect[2] - MapRenderer.scaleByWidth(20); i += 24) {
            ScreenGraphics.drawImage(314, i, scratchRect[1] + MapRenderer.scaleByHeight(1) + scratchRect[3] - MapRenderer.scaleByHeight(3) - 100);
        }
        GraphicsUtil.popClip();
        wheelGrid.getCell(scratchRect, 1, 0);
        // String 102 is centred and bottom-aligned in the title cell (1, 0).
        ScreenGraphics.drawString(2, ResourceLoader.getString(102), scratchRect[0] + (scratchRect[2] - ScreenGraphics.getStringWidth(2, ResourceLoader.getString(102))) / 2, scratchRect[1] + scratchRect[3] - ScreenGraphics.getFontHeight(2));
        wheelGrid.getCell(scratchRect, 1, 2);
        // The score, icon 317 and the record marks all follow the rounded selection nearest + 1,
        // wrapped into range.
        ScreenGraphics.drawString(5, new StringBuffer().append("").append(SudokuGame.levelScores[wrapIndex(nearest + 1)]).toString(), scratchRect[0] + scratchRect[2] - MapRenderer.scaleByWidth(24) - ScreenGraphics.getStringWidth(5, new StringBuffer().append("").append(SudokuGame.levelScores[wrapIndex(nearest + 1)]).toString()), scratchRect[1] + scratchRect[3] - MapRenderer.scaleByHeight(10) - ScreenGraphics.getFontHeight(5));
        // scoreRoom is the width of "8" times 1.1, doubled for a two-digit score, so icon 317 sits
        // 29 + scoreRoom left of the score's right edge. With "8" 20 wide, a score of 12 leaves
        // 44.
        int scoreRoom = ScreenGraphics.getStringWidth(5, "8") * 11 / 10;
        if (SudokuGame.levelScores[wrapIndex(nearest + 1)] > 9) {
            scoreRoom <<= 1;
        }
        ScreenGraphics.drawImage(317, scratchRect[0] + scratchRect[2] - MapRenderer.scaleByWidth(20) - 29 - scoreRoom, scratchRect[1] + scratchRect[3] - 30 - MapRenderer.scaleByHeight(10));
        int recordCount = SudokuGame.levelRecords[wrapIndex(nearest + 1)];
        int marksX = scratchRect[0] + 25;
        // One mark per record, 46 pixels apart. The first levelMaxInitial marks use image 246 and
        // the rest use 247.
        for (int i = 0; i < recordCount; ++i) {
            if (i < SudokuGame.levelMaxInitial[wrapIndex(nearest + 1)]) {
                ScreenGraphics.drawImage(246, marksX + i * 46 + 2, scratchRect[1] + scratchRect[3] - 10 - 44 + 7);
                continue;
            }
            ScreenGraphics.drawImage(247, marksX + i * 46 + 2, scratchRect[1] + scratchRect[3] - 10 - 44 + 7);
        }
        // Images 316 and 315 are drawn in the two side windows where the arrow widgets sit.
        wheelGrid.getCell(scratchRect, 1, 1);
        ScreenGraphics.drawImage(316, scratchRect[0] + MapRenderer.scaleByWidth(24), scratchRect[1] + scratchRect[3] - MapRenderer.scaleByHeight(24) - 42);
        wheelGrid.getCell(scratchRect, 1, 3);
        ScreenGraphics.drawImage(315, scratchRect[0] + MapRenderer.scaleByWidth(24), scratchRect[1] + MapRenderer.scaleByHeight(24));
        // In the unflipped layout the bar widget, its press glow and label 103 are drawn at the
        // bottom of the lower window.
        if (!MapRenderer.getFlipped()) {
            MainMenuScreen.paintWidgets(2);
            if (PointerState.isFocusedPointer(1)) {
                ScreenGraphics.drawImage(298, scratchRect[0] + (scratchRect[2] - 200 >> 1), scratchRect[1] + scratchRect[3] - 101 + 25);
            }
            MainMenuScreen.drawAligned(ResourceLoader.getString(103), 3, ScreenGraphics.getTargetWidth() >> 1, scratchRect[1] + scratchRect[3] - 50, 0.5f);
        }
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 5; ++j) {
                wheelGrid.getCell(scratchRect, i, j);
            }
        }
        SudokuGame.drawUnpressedButton(1, 318);
    }

    /**
     * anchor places x horizontally: 0.5 centres on x and 1.0 right-aligns at x. Vertical placement
     * is always centred, rounded to the nearest pixel.
     */
    private static void drawAligned(String text, int font, int x, int y, float anchor) {
        ScreenGraphics.drawString(font, text, x - (int)((float)ScreenGraphics.getStringWidth(font, text) * anchor + 0.5f), y - (int)((float)ScreenGraphics.getFontHeight(font) * 0.5f + 0.5f));
    }

    /**
     * Style 1 draws a top bar, 2 a mid bar, and 3 and 4 a bottom bar; other styles draw nothing.
     * Align 1 centres the bar with half its height (32, 37, 50 for 64, 75, 101), and align 2
     * bottom-aligns it. For example, style 3, align 1, height 115 gives y + 57 - 50 = y + 7.
     */
    private static void paintWidgets(int group) {
        for (int i = 0; i < 99; ++i) {
            if (widgets[i].group != group || !widgets[i].active) continue;
            Widget widget = widgets[i];
            if (widget.style == 2) {
                int barY = widget.y;
                if (widget.align == 1) {
                    barY = widget.y + widget.height / 2 - 37;
                }
                if (widget.align == 2) {
                    barY = widget.y + widget.height - 75;
                }
                SudokuGame.drawMidBar(widget.x, barY, widget.width);
                continue;
            }
            if (widget.style == 1) {
                int barY = widget.y;
                if (widget.align == 1) {
                    barY = widget.y + widget.height / 2 - 32;
                }
                if (widget.align == 2) {
                    barY = widget.y + widget.height - 64;
                }
                SudokuGame.drawTopBar(widget.x, barY, widget.width);
                continue;
            }
            if (widget.style == 3) {
                int barY = widget.y;
                if (widget.align == 1) {
                    barY = widget.y + widget.height / 2 - 50;
                }
                if (widget.align == 2) {
                    barY = widget.y + widget.height - 101;
                }
                SudokuGame.drawBottomBar(widget.x, barY, widget.width);
                continue;
            }
            if (widget.style != 4) continue;
            int barY = widget.y;
            if (widget.align == 1) {
                barY = widget.y + widget.height / 2 - 50;
            }
            if (widget.align == 2) {
                barY = widget.y + widget.height - 101;
            }
            // style 4 follows the scroll offset of the list it belongs to
            int shiftedY = barY + Widget.scrollOffset;
            SudokuGame.drawBottomBar(widget.x, shiftedY, widget.width);
        }
    }

    /**
     * Each call moves the six phase values by fixed steps, some up and some down.
     */
    public static void stepWave() {
        waveOffsets[0] = waveOffsets[0] - 0.031976745f;
        waveOffsets[1] = waveOffsets[1] - 0.093023255f;
        waveOffsets[2] = waveOffsets[2] + 0.031976745f;
        waveOffsets[3] = waveOffsets[3] - 0.093023255f;
        waveOffsets[4] = waveOffsets[4];
        waveOffsets[5] = waveOffsets[5] + 0.058139537f;
    }

    /**
     * Image 385 is rendered into a screen-sized off-screen image, which paintGameBoard then copies
     * cell by cell. The render target is reset to 0 afterwards so that later drawing goes to the
     * screen.
     */
    public static void loadBackground() {
        if (bgImage != 0) {
            ScreenGraphics.releaseImage(bgImage);
        }
        bgImage = ScreenGraphics.createImage(ScreenGraphics.getTargetWidth(), ScreenGraphics.getTargetHeight());
        ScreenGraphics.setTarget(bgImage);
        // The board is 15 cells of layoutOffsets[6] wide, centred across the screen, with its top
        // at layoutOffsets[5].
        int width = 15 * MapRenderer.layoutOffsets[6];
        int x = ScreenGraphics.getTargetWidth() - width >> 1;
        int y = MapRenderer.layoutOffsets[5];
        ScreenGraphics.clearScreen();
        if (!MapRenderer.getFlipped()) {
            ScreenGraphics.drawImage(385, 0, 0);
        } else {
            MapRenderer.drawGradientBars(MapRenderer.gradientStops);
            ScreenGraphics.drawImage(385, x, y);
        }
        ScreenGraphics.setTarget(0);
    }

    /**
     * This prepares the board screen. It resets the effect list, loads the reveal order from int
     * resource 26, rebuilds the background and clears the reveal state.
     */
    public static void enterGame() {
        GameSession.effectList.reset();
        cellOrder = ResourceLoader.getInts(26);
        MainMenuScreen.loadBackground();
        starX = new int[42];
        cellRevealed = new boolean[180];
        wobbleDeadline = MainScreen.tickCounter;
        // The first reveal step waits 50 ticks, and starX is rerolled on the first tickTimers call
        // after this tick.
        animDeadline = MainScreen.tickCounter + 50;
        revealCount = 0;
        for (int i = 0; i < 180; ++i) {
            cellRevealed[i] = false;
        }
    }

    public static void tickTimers() {
        // This is a catch-up loop. Each pass either moves animDeadline 25 ticks on or sets it past
        // the current tick, so the loop always ends. revealCount steps toward pictureCellsShown once
        // per 25 ticks, and a late call runs several steps at once. When the two are equal it
        // waits 100 ticks. After that, pictureCellsShown itself climbs by one every 50 ticks until
        // pictureCellsEarned, and then the loop only re-checks every 500 ticks.
        if (MainScreen.tickCounter - animDeadline > 0L) {
            while (MainScreen.tickCounter - animDeadline > 0L) {
                if (revealCount < SudokuGame.pictureCellsShown) {
                    ++revealCount;
                    animDeadline += 25L;
                    if (revealCount != SudokuGame.pictureCellsShown) continue;
                    animDeadline = MainScreen.tickCounter + 100;
                    continue;
                }
                if (SudokuGame.pictureCellsEarned > SudokuGame.pictureCellsShown) {
                    ++SudokuGame.pictureCellsShown;
                    ++revealCount;
                    animDeadline = MainScreen.tickCounter + 50;
                    continue;
                }
                animDeadline = MainScreen.tickCounter + 500;
            }
        }
        // The row offsets are rerolled with bound 657 minus the screen width, then again 50 ticks
        // later.
        if (MainScreen.tickCounter - wobbleDeadline > 0L) {
            for (int i = 0; i < 42; ++i) {
                starX[i] = SystemUtil.nextRandom(657 - ScreenGraphics.getTargetWidth());
            }
            wobbleDeadline = MainScreen.tickCounter + 50;
        }
        GameSession.effectList.advance();
    }

    public static void paintGameBoard() {
        // The screen is filled with 0xFF0000 before image 386 is drawn, or the gradient bars and
        // image 386 in the flipped layout.
        ScreenGraphics.setRgb(0xFF0000);
        GraphicsUtil.fillScreen();
        int width = 15 * MapRenderer.layoutOffsets[6];
        int height = 12 * MapRenderer.layoutOffsets[7];
        int x = ScreenGraphics.getTargetWidth() - width >> 1;
        int y = MapRenderer.layoutOffsets[5];
        if (!MapRenderer.getFlipped()) {
            ScreenGraphics.drawImage(386, 0, 0);
        } else {
            MapRenderer.drawGradientBars(MapRenderer.gradientStops);
            ScreenGraphics.drawImage(386, x, y);
        }
        // Below 180 the board is built cell by cell. From 180 on, the whole bgImage is drawn in
        // one call.
        if (revealCount < 180) {
            for (int i = 0; i < 42; ++i) {
                // Row i sits at i * 15.5 - 15.5 + 4 before MapRenderer.identity: row 0 at -11.5, row 1
                // at 4.
                ScreenGraphics.drawImage(363, -starX[i], (int)(MapRenderer.identity((float)i * 15.5f - 15.5f) + 4.0f));
            }
            int cellWidth = MapRenderer.layoutOffsets[6];
            int cellHeight = MapRenderer.layoutOffsets[7];
            int top = MapRenderer.layoutOffsets[5];
            // left centres the 15-cell board in the same way as loadBackground, so the cells line
            // up with the off-screen image.
            int left = ScreenGraphics.getTargetWidth() - cellWidth * 15 >> 1;
            for (int j = 0; j < 15; ++j) {
                for (int k = 0; k < 12; ++k) {
                    int cellX = left + j * cellWidth;
                    int cellY = top + k * cellHeight;
                    // cellOrder is row-major, indexed row * 15 + column, and gives each cell's
                    // reveal rank; cells ranked at or below revealCount show the picture.
                    int order = cellOrder[k * 15 + j];
                    if (order <= revealCount) {
                        ScreenGraphics.drawImageRegion(MainMenuScreen.bgImage, cellX, cellY, cellWidth, cellHeight, 0, cellX, cellY);
                    }
                    // The cell whose rank equals revealCount starts one particle: image 364 at the
                    // cell corner, starting at the system's elapsed time and lasting 80.
                    if (order != revealCount || cellRevealed[k * 15 + j]) continue;
                    SpriteManager system = GameSession.effectList;
                    Entity particle = EntityPool.create(6, system.channel);
                    particle.intData[0] = 364;
                    particle.position[0] = cellX;
                    particle.position[1] = cellY;
                    particle.age = system.elapsed;
                    particle.lifetime = 80;
                    cellRevealed[k * 15 + j] = true;
                }
            }
        } else {
            ScreenGraphics.drawImage(MainMenuScreen.bgImage, 0, 0);
        }
        GameSession.effectList.render();
        // Counter plate 383 is 349 wide and centred, 56 above the board bottom. "180" goes right
        // of centre, and the shown count is right-aligned 20 pixels left of centre.
        ScreenGraphics.drawImage(383, (ScreenGraphics.getTargetWidth() - 349) / 2, y + height - 56);
        int counterY = y + height - 56 + 42;
        ScreenGraphics.drawString(5, "180", ScreenGraphics.getTargetWidth() / 2 + 5, counterY - ScreenGraphics.getFontHeight(5) / 2);
        ScreenGraphics.drawString(5, new StringBuffer().append("").append(SudokuGame.pictureCellsShown).toString(), ScreenGraphics.getTargetWidth() / 2 - ScreenGraphics.getStringWidth(5, new StringBuffer().append("").append(SudokuGame.pictureCellsShown).toString()) - 20, counterY - ScreenGraphics.getFontHeight(5) / 2);
        MainMenuScreen.paintWidgets(3);
        // The label centre matches the widget 13 bar that starts 130 above the bottom and is 100
        // high.
        int labelY = ScreenGraphics.getTargetHeight() - 130 + 50;
        if (PointerState.isFocusedPointer(2)) {
            ScreenGraphics.drawImage(298, ScreenGraphics.getTargetWidth() - 200 >> 1, labelY - 25);
        }
        ScreenGraphics.drawString(3, ResourceLoader.getString(99), (ScreenGraphics.getTargetWidth() - ScreenGraphics.getStringWidth(3, ResourceLoader.getString(99))) / 2, labelY - ScreenGraphics.getFontHeight(3) / 2);
        // Once complete, a 30 by 30 region of image 382 marks each board corner, drawn with
        // transform values 0, 6, 3 and 5.
        if (revealCount >= 180) {
            int boardX = (ScreenGraphics.getTargetWidth() - 15 * MapRenderer.layoutOffsets[6]) / 2;
            int boardY = MapRenderer.layoutOffsets[5];
            int boardWidth = 15 * MapRenderer.layoutOffsets[6];
            int boardHeight = 12 * MapRenderer.layoutOffsets[7];
            ScreenGraphics.drawImageRegion(382, 0, 0, 30, 30, 0, boardX, boardY);
            ScreenGraphics.drawImageRegion(382, 0, 0, 30, 30, 6, boardX, boardY + boardHeight - 30);
            ScreenGraphics.drawImageRegion(382, 0, 0, 30, 30, 3, boardX + boardWidth - 30, boardY + boardHeight - 30);
            ScreenGraphics.drawImageRegion(382, 0, 0, 30, 30, 5, boardX + boardWidth - 30, boardY);
        }
    }

    /**
     * Keys 5 and 10 press the dialog's first button and key 11 its second. The masks 2, 4 and 8
     * keep the three keys apart in PointerState.
     */
    public static int getConfirmKeyAction() {
        PointerState.onPointerSimple(focusIdA, 2, KeyState.isDown(5));
        PointerState.onPointerSimple(focusIdA, 4, KeyState.isDown(10));
        PointerState.onPointerSimple(focusIdB, 8, KeyState.isDown(11));
        if (PointerState.getReleasedId() != -1) {
            return PointerState.consumeReleased();
        }
        return -1;
    }

    public static int pickKeyAction(int event, int action) {
        // selectedLanguage stays between 0 and languageIndexes.length - 1, and each move restarts
        // the 150 flash. Key 5 returns the action of the selectedLanguage-th active group-6 widget.
        if (event == 48 && action == 1 && selectedLanguage > 0) {
            flashTimer = 150;
            --selectedLanguage;
        }
        if (event == 48 && action == 2 && selectedLanguage < languageIndexes.length - 1) {
            flashTimer = 150;
            ++selectedLanguage;
        }
        if (event == 48 && action == 5) {
            int index = 0;
            for (int i = 0; i < 99; ++i) {
                if (widgets[i].group != 6 || !widgets[i].active) continue;
                if (index == selectedLanguage) {
                    return widgets[i].actionId;
                }
                ++index;
            }
        }
        return -1;
    }

    /**
     * All three keys press id 54, so any of them returns 54 on release.
     */
    public static int getPageKeyAction() {
        PointerState.onPointerSimple(54, 2, KeyState.isDown(5));
        PointerState.onPointerSimple(54, 4, KeyState.isDown(10));
        PointerState.onPointerSimple(54, 8, KeyState.isDown(11));
        if (PointerState.getReleasedId() != -1) {
            return PointerState.consumeReleased();
        }
        return -1;
    }

    /**
     * Keys 1 and 2 press the arrow actions 3 and 4, keys 5 and 10 press the bar action 1, and key
     * 11 returns 54.
     */
    public static int getWheelKeyAction() {
        PointerState.onPointerSimple(3, 16, KeyState.isDown(1));
        PointerState.onPointerSimple(4, 32, KeyState.isDown(2));
        PointerState.onPointerSimple(1, 2, KeyState.isDown(5));
        PointerState.onPointerSimple(1, 4, KeyState.isDown(10));
        PointerState.onPointerSimple(54, 8, KeyState.isDown(11));
        if (PointerState.getReleasedId() != -1) {
            return PointerState.consumeReleased();
        }
        return -1;
    }

    /**
     * Keys 5, 10 and 11 all press action 2. Action 1 returns 6 only once pictureCellsShown reaches
     * 180, the same limit handleTouchEntries uses.
     */
    public static int handlePictureKey(int event, int action) {
        int result = -1;
        PointerState.onPointerSimple(2, 2, KeyState.isDown(5) || KeyState.isDown(10) || KeyState.isDown(11));
        if (PointerState.getReleasedId() != -1) {
            return PointerState.consumeReleased();
        }
        if (event == 48 && action == 1 && SudokuGame.pictureCellsShown >= 180) {
            result = 6;
        }
        return result;
    }

    public static int handleResultKey(int event, int action) {
        boolean moved = false;
        if (event == 48 && action == 1) {
            // resultSlot runs from 0 to 2, but without GameSession.roundWon it cannot pass 1.
            // The previous value is kept in resultSlotSaved.
            if (MainMenuScreen.resultSlot > 0) {
                resultSlotSaved = MainMenuScreen.resultSlot;
                --resultSlot;
                moved = true;
            }
        } else if (event == 48 && action == 2 && (MainMenuScreen.resultSlot < 2 && GameSession.roundWon || MainMenuScreen.resultSlot <= 0 && !GameSession.roundWon)) {
            resultSlotSaved = MainMenuScreen.resultSlot;
            ++resultSlot;
            moved = true;
        }
        if (moved) {
            flashTimer = 150;
        }
        // Key 5 presses the widget behind the current slot through resultSlots, and key 10 returns
        // 53.
        PointerState.onPointerSimple(widgets[resultSlots[MainMenuScreen.resultSlot]].actionId, 2, KeyState.isDown(5));
        PointerState.onPointerSimple(53, 4, KeyState.isDown(10));
        if (PointerState.getReleasedId() != -1) {
            return PointerState.consumeReleased();
        }
        return -1;
    }

    public static int handlePauseKey(int event, int action) {
        boolean moved = false;
        // Slot 0 is the single top item and 1 and 2 are the pair below. Action 1 goes to slot 0
        // and remembers the old slot. Action 2 from slot 0 swaps back, and 4 and 3 step between 1
        // and 2.
        if (event == 48 && action == 1) {
            if (pauseSlot > 0) {
                if (MainMenuScreen.pauseSlot != 0) {
                    pauseSlotSaved = MainMenuScreen.pauseSlot;
                    moved = true;
                }
                pauseSlot = 0;
            }
        } else if (event == 48 && action == 2) {
            if (pauseSlot <= 0) {
                int previous = MainMenuScreen.pauseSlot;
                pauseSlot = MainMenuScreen.pauseSlotSaved;
                pauseSlotSaved = previous;
                moved = true;
            }
        } else if (event == 48 && action == 4) {
            if (pauseSlot > 0 && pauseSlot < 2) {
                pauseSlotSaved = MainMenuScreen.pauseSlot;
                ++pauseSlot;
                moved = true;
            }
        } else if (event == 48 && action == 3 && pauseSlot > 1) {
            pauseSlotSaved = MainMenuScreen.pauseSlot;
            --pauseSlot;
            moved = true;
        }
        if (moved) {
            flashTimer = 150;
        }
        // Keys 5 and 10 both press the selected pause widget, and key 11 returns 54.
        PointerState.onPointerSimple(widgets[pauseSlots[MainMenuScreen.pauseSlot]].actionId, 2, KeyState.isDown(5));
        PointerState.onPointerSimple(widgets[pauseSlots[MainMenuScreen.pauseSlot]].actionId, 4, KeyState.isDown(10));
        PointerState.onPointerSimple(54, 8, KeyState.isDown(11));
        if (PointerState.getReleasedId() != -1) {
            return PointerState.consumeReleased();
        }
        return -1;
    }

    public static int handleMainMenuKey(int event, int action) {
        boolean moved = false;
        // Slot 0 stands alone, then slots 1-3 and 4-6 form rows of three. Action 1 moves back a
        // row, going from 1-3 straight to 0. Action 2 moves forward a row, returning from 0 to the
        // remembered slot. 4 and 3 step by one within 1 to 6, crossing between 3 and 4.
        if (event == 48 && action == 1) {
            // For example, from slot 5, action 1 goes to 2 and then to 0 with 2 remembered, and
            // action 2 then returns to 2.
            if (menuSlot > 3) {
                menuSlotSaved = MainMenuScreen.menuSlot;
                menuSlot -= 3;
                moved = true;
            } else if (menuSlot != 0) {
                menuSlotSaved = MainMenuScreen.menuSlot;
                menuSlot = 0;
                moved = true;
            }
        } else if (event == 48 && action == 2) {
            if (menuSlot == 0) {
                menuSlot = menuSlotSaved;
                menuSlotSaved = 0;
                moved = true;
            } else if (menuSlot < 4) {
                menuSlotSaved = MainMenuScreen.menuSlot;
                menuSlot += 3;
                moved = true;
            }
        } else if (event == 48 && action == 4) {
            if (menuSlot > 0 && menuSlot < 6) {
                menuSlotSaved = MainMenuScreen.menuSlot;
                ++menuSlot;
                moved = true;
            }
        } else if (event == 48 && action == 3 && menuSlot > 1) {
            menuSlotSaved = MainMenuScreen.menuSlot;
            --menuSlot;
            moved = true;
        }
        if (moved) {
            flashTimer = 150;
        }
        // Key 5 presses the selected widget through menuSlots, key 10 returns 53 and key 11
        // returns 54.
        PointerState.onPointerSimple(widgets[menuSlots[MainMenuScreen.menuSlot]].actionId, 2, KeyState.isDown(5));
        PointerState.onPointerSimple(53, 4, KeyState.isDown(10));
        PointerState.onPointerSimple(54, 8, KeyState.isDown(11));
        if (PointerState.getReleasedId() != -1) {
            return PointerState.consumeReleased();
        }
        return -1;
    }

    /**
     * flashTimer goes 150, 130, and so on down to 10. On the eighth call it reaches -10, is
     * clamped to 0, and pulseTimer is set to 250 in that same call; the pulse then takes 13 more
     * calls to end.
     */
    public static void decayFlash() {
        if (flashTimer > 0) {
            flashTimer -= 20;
        }
        if (pulseTimer > 0) {
            pulseTimer -= 20;
        }
        if (flashTimer < 0) {
            flashTimer = 0;
            pulseTimer = 250;
        }
        if (pulseTimer < 0) {
            pulseTimer = 0;
        }
    }

    /**
     * screen picks the slot table: 6 results, 7 main menu, 13 pause. Any other value falls back to
     * widgets 0 and 1. The selection image appears only once flashTimer is 0: image 297 while
     * pulseTimer runs, icon 291 after that.
     */
    public static void drawSelection(int screen) {
        int slot = 0;
        int previousSlot = 1;
        if (screen == 6) {
            slot = resultSlots[resultSlot];
            previousSlot = resultSlots[resultSlotSaved];
        } else if (screen == 7) {
            slot = menuSlots[menuSlot];
            previousSlot = menuSlots[menuSlotSaved];
        } else if (screen == 13) {
            slot = pauseSlots[pauseSlot];
            previousSlot = pauseSlots[pauseSlotSaved];
        }
        MainMenuScreen.animRect[0] = widgets[slot].x;
        MainMenuScreen.animRect[1] = widgets[slot].y;
        MainMenuScreen.animRect[2] = widgets[slot].width;
        MainMenuScreen.animRect[3] = widgets[slot].height;
        MainMenuScreen.targetRect[0] = widgets[previousSlot].x;
        MainMenuScreen.targetRect[1] = widgets[previousSlot].y;
        MainMenuScreen.targetRect[2] = widgets[previousSlot].width;
        MainMenuScreen.targetRect[3] = widgets[previousSlot].height;
        if (flashTimer > 0) {
            MainMenuScreen.animRect[0] = MainMenuScreen.animRect[0] + (MainMenuScreen.targetRect[0] - MainMenuScreen.animRect[0]) * flashTimer / 150;
            MainMenuScreen.animRect[1] = MainMenuScreen.animRect[1] + (MainMenuScreen.targetRect[1] - MainMenuScreen.animRect[1]) * flashTimer / 150;
            MainMenuScreen.animRect[2] = MainMenuScreen.animRect[2] + (MainMenuScreen.targetRect[2] - MainMenuScreen.animRect[2]) * flashTimer / 150;
            MainMenuScreen.animRect[3] = MainMenuScreen.animRect[3] + (MainMenuScreen.targetRect[3] - MainMenuScreen.animRect[3]) * flashTimer / 150;
        }
        // The selection is drawn around the centre of the current slot's rectangle. Image 297 is
        // offset by 73 and 56, and icon 291 goes through drawRotatedIcon.
        int centerX = MainMenuScreen.animRect[0] + MainMenuScreen.animRect[2] / 2;
        int centerY = MainMenuScreen.animRect[1] + MainMenuScreen.animRect[3] / 2;
        if (flashTimer <= 0) {
            if (pulseTimer > 0) {
                ScreenGraphics.drawImage(297, centerX - 73, centerY - 56);
                return;
            }
            MapRenderer.drawRotatedIcon(291, 0, 6, centerX, centerY, false);
        }
    }
}
