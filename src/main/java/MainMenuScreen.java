public final class MainMenuScreen implements Renderable {

    // touch drag state
    private static int dragStartX;

    // scroll wheel state
    public static int selectedIndex = 0;
    private static float scrollPos = 0.0f;
    public static boolean snapped = false;

    // scrollable list state
    private static float listOffset = 0;
    private static float savedOffset = 0;

    // all active widgets
    static Widget[] widgets = new Widget[99];

    // scroll physics
    public static float scrollVelocity;

    // animation timers
    private static long animDeadline;
    private static int bgImage = 0;
    private static int[] starX;
    private static long wobbleDeadline;
    private static int revealCount;
    private static boolean[] cellRevealed;
    private static float savedScrollPos;
    private static int pressTime;
    private static int itemCount;

    // layout grids
    private static Grid mainGrid = new Grid(3, 5);
    private static Grid optionGrid = new Grid(7, 9);
    private static Grid levelGrid = new Grid(7, 9);

    // button focus IDs
    private static int focusIdA = -1;
    private static int focusIdB = -1;

    // dialog text
    private static String titleText;
    private static TextBlock titleLabel = new TextBlock();
    private static int[] panelRect = new int[4];
    private static int[] buttonARect = new int[4];
    private static int[] buttonBRect = new int[4];

    // scrollable container
    private static ScrollView mainList;
    private static ScrollView optionsList;
    private static TextBlock headerLabel = new TextBlock();
    private static TextBlock footerLabel = new TextBlock();
    private static int[] scratchRect = new int[4];
    private static int[] clipRect = new int[4];

    // game board
    private static int[] cellOrder;
    private static int[] gameRect = new int[4];

    // selection state
    private static int faceSlot = 1;
    private static int faceSlotSaved = 4;
    private static int soundSlot = 0;
    private static int soundSlotSaved = 1;
    public static int musicIndex = 1;
    private static int musicIndexSaved = 2;

    // fade timers
    private static int flashTimer = 0;
    private static int pulseTimer = 0;

    // widget slot references
    private static int[] faceSlots = new int[]{3, 4, 5, 6, 7, 9, 8};
    /**
     * Widgets 0 to 2 are the three group-2 items added first in initScreen.
     */
    private static int[] musicSlots = new int[]{0, 1, 2};
    /**
     * Widgets 10 to 12 are, in order, the settings span and the left and right buttons in row 5.
     */
    private static int[] soundSlots = new int[]{10, 11, 12};

    private static int[] animRect = new int[4];
    private static int[] targetRect = new int[4];
    private static int savedScreenId = 1;

    private static int marginX;
    private static int padding;
    private static int titleHeight;
    private static int rowGap;
    private static int gapB;
    private static int gapC;

    // Animation phase offsets
    private static float[] waveOffsets = new float[]{0.2f, 0.18f, 0.8f, 0.18f, 0.5f, 0.9f};
    private static int selectedLevel;

    /**
     * Handle touch input on the option grid widgets and the two corner buttons.
     */
    public static int handleTouchMenu(int type, int x, int y) {
        for (int i = 0; i < 99; ++i) {
            // Types 64 and 67 count as pressed for tracking.
            if (widgets[i].group != 1 || !widgets[i].active) continue;
            boolean bl = type == 64 || type == 67;
            ButtonTracker.trackTouch(widgets[i].actionId, 1, bl, x, y, widgets[i].x, widgets[i].y, widgets[i].x + widgets[i].width, widgets[i].y + widgets[i].height);
        }
        // A widget that claimed the touch wins. The corner buttons are checked only when none did.
        if (ButtonTracker.getActiveId() != -1) {
            return ButtonTracker.takeAction();
        }
        // Corner buttons 0 and 1 return 53 and 54.
        if (GameUi.checkButtonClick(0, type, x, y)) return 53;
        if (GameUi.checkButtonClick(1, type, x, y)) return 54;
        return -1;
    }

    private static void drawIconCentered(int iconId, int[] rect) {
        if (iconId == 0) return;
        Gfx.drawImage(iconId, rect[0] + rect[2] / 2 - Gfx.getImageWidth(iconId) / 2, rect[1] + rect[3] / 2 - Gfx.getImageHeight(iconId) / 2);
    }

    /**
     * Draw the level selection list with highlight.
     */
    public static void paintLevelList() {
        Gfx.resetClip();
        Screen.applyViewport(Screen.menuViewport);
        // paintWidgets reads Widget.scrollOffset only for style 4. It must go back to 0 so later
        // groups are not shifted.
        Widget.scrollOffset = optionsList.getOffset();
        MainMenuScreen.paintWidgets(6);
        Widget.scrollOffset = 0;
        // Counts group-6 widgets in array order, the same order pickKeyAction uses, so
        // selectedLevel names the same entry in both.
        int employeeIndex = 0;
        for (int i = 0; i < widgets.length; ++i) {
            if (widgets[i].group != 6) continue;
            scratchRect[0] = widgets[i].x;
            scratchRect[1] = widgets[i].y + optionsList.getOffset();
            scratchRect[2] = widgets[i].width;
            scratchRect[3] = widgets[i].height;
            // The label's text id is the widget's action id plus 388.
            String string2 = Resources.getText(widgets[i].actionId + 388);
            Gfx.drawString(2, string2, 0 + (scratchRect[0] + Layout.centerOffset(scratchRect[2], Gfx.stringWidth(2, string2))), 0 + (scratchRect[1] + Layout.centerOffset(scratchRect[3], Gfx.fontHeight(2))));
            if (App.showOverlay && employeeIndex == selectedLevel) {
                if (flashTimer > 0) {
                    Layout.drawInRect(297, scratchRect);
                }
                Layout.drawInRect(291, scratchRect);
            }
            ++employeeIndex;
        }
    }

    /**
     * Draw the options grid screen.
     */
    public static void paintOptions() {
        Screen.drawOverlay();
        if (!Screen.isWideScreen()) {
            Gfx.drawImage(288, (Gfx.getWidth2() - 360) / 2, 25);
        }
        optionGrid.getCell(scratchRect, 3, 1);
        GameUi.drawBarCentered(scratchRect[1], Gfx.getWidth2() - 70);
        if (ButtonTracker.isHighlighted(1)) {
            // - binds tighter than >>, so the offsets are (width - 200) / 2 and (height - 50) / 2,
            // centring a 200 x 50 box.
            Gfx.drawImage(298, scratchRect[0] + (scratchRect[2] - 200 >> 1), scratchRect[1] + (scratchRect[3] - 50 >> 1));
        }
        Gfx.drawString(3, Resources.getText(109), (Gfx.getWidth2() - Gfx.stringWidth(3, Resources.getText(109))) / 2, scratchRect[1] + Gfx.getImageHeight(281) / 2 - Gfx.fontHeight(3) / 2);
        // The array holds {base icon, top icon, action id} triplets for 2 rows x 3 columns, read
        // at (i * 3 + j) * 3. For example, i = 1, j = 2 reads 321, 322, 5. Only the first 18
        // entries are read.
        int[] nArray = new int[]{320, 325, 2, 320, 324, 8, 320, 326, 7, 321, 330, 3, 321, 323, 9, 321, 322, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        if (App.soundEnabled) {
            // Index 10 is the top icon of row 1, column 0. With sound on it follows animPhase,
            // giving 327 at phase 1.
            nArray[10] = 327 + (App.animPhase - 1);
        }
        for (int i = 0; i < 2; ++i) {
            optionGrid.getCell(scratchRect, 3, 3 + (i << 1));
            MainMenuScreen.drawIconCentered(331, scratchRect);
            for (int j = 0; j < 3; ++j) {
                optionGrid.getCell(scratchRect, 1 + (j << 1), 3 + (i << 1));
                MainMenuScreen.drawIconCentered(nArray[(i * 3 + j) * 3], scratchRect);
                if (ButtonTracker.isHighlighted(nArray[(i * 3 + j) * 3 + 2])) {
                    Gfx.drawImage(257, scratchRect[0] + (scratchRect[2] - 115 >> 1), scratchRect[1] + (scratchRect[3] - 115 >> 1));
                }
                MainMenuScreen.drawIconCentered(nArray[(i * 3 + j) * 3 + 1], scratchRect);
            }
        }
        if (App.showOverlay) {
            MainMenuScreen.drawSelection(7);
        }
        for (int i = 0; i < optionGrid.getColumnCount(); ++i) {
            for (int j = 0; j < optionGrid.getRowCount(); ++j) {
                optionGrid.getCell(animRect, i, j);
                Gfx.setColor(13426175);
            }
        }
        GameUi.drawDialog(0, 283);
        GameUi.drawButton(1, 248, true);
    }

    /**
     * Handle touch input on toggle buttons and close.
     */
    public static int handleTouchPanel(int type, int x, int y) {
        for (int i = 0; i < 99; ++i) {
            if (widgets[i].group != 5 || !widgets[i].active) continue;
            boolean bl = type == 64 || type == 67;
            ButtonTracker.trackTouch(widgets[i].actionId, 1, bl, x, y, widgets[i].x, widgets[i].y, widgets[i].x + widgets[i].width, widgets[i].y + widgets[i].height);
        }
        if (ButtonTracker.getActiveId() != -1) {
            return ButtonTracker.takeAction();
        }
        if (GameUi.checkButtonClick(0, type, x, y)) return 53;
        if (GameUi.checkButtonClick(1, type, x, y)) return 54;
        return -1;
    }

    /**
     * Draw the settings dialog overlay with toggles.
     */
    public static void paintSettings() {
        Screen.drawOverlay();
        Gfx.drawImage(288, (Gfx.getWidth2() - 360) / 2, 0);
        Gfx.drawImage(245, Gfx.getWidth2() / 2 - 17, Gfx.getHeight2() - 34);
        levelGrid.getCellSpan(scratchRect, 1, 2, 5);
        // The text block is two font-3 lines tall (font 3 plus font 2 on wide screens) plus the
        // wrapped footer, and is centred in the span.
        int n = Gfx.fontHeight(3) + Gfx.fontHeight(3);
        if (Screen.isWideScreen()) {
            n = Gfx.fontHeight(3) + Gfx.fontHeight(2);
        }
        int n2 = n + footerLabel.getHeight();
        Gfx.drawString(3, Resources.getText(112), (Gfx.getWidth2() - Gfx.stringWidth(3, Resources.getText(112))) / 2, scratchRect[1] + (scratchRect[3] - n2) / 2);
        footerLabel.draw(scratchRect[0], scratchRect[1] + (scratchRect[3] - n2) / 2 + n);
        levelGrid.getCellSpan(scratchRect, 1, 3, 5);
        GameUi.drawBarCentered(scratchRect[1], Gfx.getWidth2() - Screen.roundHalfUp(70));
        if (ButtonTracker.isHighlighted(1)) {
            Gfx.drawImage(298, scratchRect[0] + (scratchRect[2] - 200 >> 1), scratchRect[1] + (scratchRect[3] - 50 >> 1));
        }
        Gfx.drawString(3, Resources.getText(111), (Gfx.getWidth2() - Gfx.stringWidth(3, Resources.getText(111))) / 2, scratchRect[1] + 50 - Gfx.fontHeight(3) / 2);
        // Two {base, top, action} triplets, left then right. The third triplet is never read
        // because the loop stops at 2.
        int[] nArray = new int[]{321, 330, 3, 321, 332, 2, 0, 0, -1};
        if (App.soundEnabled) {
            // Index 1 is the left button's top icon.
            nArray[1] = 327 + (App.animPhase - 1);
        }
        levelGrid.getCell(scratchRect, 3, 5);
        MainMenuScreen.drawIconCentered(331, scratchRect);
        levelGrid.getCellSpan(animRect, 1, 5, 5);
        for (int i = 0; i < 2; ++i) {
            levelGrid.getCell(scratchRect, 1 + (i << 1), 5);
            // The icons are each a cell wide, one ending and one starting roundHalfUp(5) from the
            // row-5 centre, matching the hit rects built in initScreen.
            scratchRect[0] = animRect[0] + animRect[2] / 2;
            if (i == 0) {
                scratchRect[0] -= Screen.roundHalfUp(5) + scratchRect[2];
            } else {
                scratchRect[0] += Screen.roundHalfUp(5);
            }
            MainMenuScreen.drawIconCentered(nArray[i * 3], scratchRect);
            if (ButtonTracker.isHighlighted(nArray[i * 3 + 2])) {
                Gfx.drawImage(257, scratchRect[0] + (scratchRect[2] - 115 >> 1), scratchRect[1] + (scratchRect[3] - 115 >> 1));
            }
            MainMenuScreen.drawIconCentered(nArray[i * 3 + 1], scratchRect);
        }
        GameUi.drawButton(1, 319, true);
        if (App.showOverlay) {
            MainMenuScreen.drawSelection(13);
        }
        for (int i = 0; i < levelGrid.getColumnCount(); ++i) {
            for (int j = 0; j < levelGrid.getRowCount(); ++j) {
                levelGrid.getCell(animRect, i, j);
                Gfx.setColor(13426175);
            }
        }
    }

    /**
     * Handle drag input on the options list.
     */
    public static int handleDragList(int type, int x, int pos) {
        for (int i = 0; i < 99; ++i) {
            if (widgets[i].group != 6 || !widgets[i].active) continue;
            boolean bl = type == 64 || type == 67;
            // Widgets are drawn at y plus the list offset. The touch y is shifted back by that
            // offset so the hit test happens in unscrolled coordinates.
            ButtonTracker.trackTouch(widgets[i].actionId, 1, bl, x, pos - optionsList.getOffset(), widgets[i].x, widgets[i].y, widgets[i].x + widgets[i].width, widgets[i].y + widgets[i].height);
        }
        if (ButtonTracker.getActiveId() != -1) {
            return ButtonTracker.takeAction();
        }
        boolean bl = type == 64 || type == 67;
        ButtonTracker.trackKey(9, 1, bl);
        if (type == 64 && ButtonTracker.isHighlighted(9)) {
            // These fields are shared with handleDragMain, and all but listOffset with
            // handleScrollDrag, so a press here takes that state over. Zeroing velocity stops any
            // fling still running.
            MainMenuScreen.dragStartX = pos;
            MainMenuScreen.savedOffset = MainMenuScreen.listOffset;
            MainMenuScreen.pressTime = App.tickCounter;
            MainMenuScreen.scrollVelocity = 0.0f;
        }
        if (type == 67 && ButtonTracker.isHighlighted(9)) {
            int n = dragStartX - pos;
            MainMenuScreen.listOffset = savedOffset + (float)n;
            optionsList.setOffset((int)(MainMenuScreen.listOffset + 0.5f));
        }
        if (type == 65 && ButtonTracker.getActiveId() == 9) {
            // Flick scaling: a release within 100 ticks of the press keeps full velocity, and a
            // 200-tick drag halves it. If no tick has passed, 100 / 0f is Infinity in float
            // arithmetic. Math.min turns that into 1, so nothing throws.
            float f = Math.min(1.0f, 100.0f / (float)(App.tickCounter - MainMenuScreen.pressTime));
            int n = dragStartX - pos;
            int n2 = n;
            // Velocity is in pixels per tick. A 320-pixel flick on a 640-pixel-high screen gives
            // 50 before scaling. The sign matches the drag offset above, so the list keeps moving
            // the way it was dragged.
            MainMenuScreen.scrollVelocity = 100.0f * (float)n2 / (float)Gfx.getHeight2();
            MainMenuScreen.scrollVelocity *= f;
        }
        return -1;
    }

    /**
     * Apply scroll velocity to the options list with bounds clamp.
     */
    public static void updateOptionsScroll() {
        // Inertia runs only while key 9, the drag, is not held, so the finger keeps direct control
        // during a drag. setOffset takes the value before the pull-back below, so the shown offset
        // trails the clamp by one tick.
        if (optionsList != null && !ButtonTracker.isHighlighted(9)) {
            MainMenuScreen.listOffset += MainMenuScreen.scrollVelocity;
            optionsList.setOffset((int)(MainMenuScreen.listOffset + 0.5f));
            // Friction divides velocity by 1.1 per tick: 50, 45.5, 41.3.
            scrollVelocity /= 1.1f;
            int maxScroll = optionsList.metrics[2][3] / 8192;
            // Past either end, the overshoot shrinks by 15% per tick instead of being cut off. An
            // offset of -20 becomes -17. With a bound of 400, an offset of 440 becomes 434.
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
    public static int handleDragMain(int type, int x, int pos) {
        if (GameUi.checkButtonClick(0, type, x, pos)) return 53;
        if (GameUi.checkButtonClick(1, type, x, pos)) return 54;
        boolean bl = type == 64 || type == 67;
        ButtonTracker.trackKey(9, 1, bl);
        if (type == 64 && ButtonTracker.isHighlighted(9)) {
            MainMenuScreen.dragStartX = pos;
            MainMenuScreen.savedOffset = MainMenuScreen.listOffset;
            MainMenuScreen.pressTime = App.tickCounter;
            MainMenuScreen.scrollVelocity = 0.0f;
        }
        if (type == 67 && ButtonTracker.isHighlighted(9)) {
            int n = dragStartX - pos;
            MainMenuScreen.listOffset = savedOffset + (float)n;
            mainList.setOffset((int)(MainMenuScreen.listOffset + 0.5f));
        }
        if (type == 65 && ButtonTracker.getActiveId() == 9) {
            float f = Math.min(1.0f, 100.0f / (float)(App.tickCounter - MainMenuScreen.pressTime));
            int n = dragStartX - pos;
            int n2 = n;
            MainMenuScreen.scrollVelocity = 100.0f * (float)n2 / (float)Gfx.getHeight2();
            MainMenuScreen.scrollVelocity *= f;
        }
        return -1;
    }

    /**
     * Apply scroll velocity to the main menu list with bounds clamp.
     */
    public static void updateMainScroll() {
        // Same inertia and pull-back as updateOptionsScroll, applied to mainList with the same
        // shared listOffset.
        if (mainList != null && !ButtonTracker.isHighlighted(9)) {
            MainMenuScreen.listOffset += MainMenuScreen.scrollVelocity;
            mainList.setOffset((int)(MainMenuScreen.listOffset + 0.5f));
            scrollVelocity /= 1.1f;
            int maxScroll = mainList.metrics[2][3] / 8192;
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
        ButtonTracker.trackTouch(focusIdA, 1, type == 64 || type == 67, x, y, buttonARect[0], buttonARect[1], buttonARect[0] + buttonARect[2], buttonARect[1] + buttonARect[3]);
        ButtonTracker.trackTouch(focusIdB, 1, type == 64 || type == 67, x, y, buttonBRect[0], buttonBRect[1], buttonBRect[0] + buttonBRect[2], buttonBRect[1] + buttonBRect[3]);
        if (ButtonTracker.getActiveId() != -1) {
            return ButtonTracker.takeAction();
        }
        return -1;
    }

    /**
     * Draw the main menu scrollable list area.
     */
    public static void paintScrollView() {
        scratchRect[0] = marginX;
        scratchRect[2] = Gfx.getWidth2() - 2 * marginX;
        int[] nArray = mainList.getViewport(targetRect);
        scratchRect[3] = nArray[3] - titleHeight - gapB;
        scratchRect[1] = mainList.getOffset() + titleHeight;
        // The cached background is repainted only outside the panel. That covers a top strip
        // reaching 16 pixels into the panel and a bottom strip from 16 pixels above its lower
        // edge. It also covers side margins marginX + 4 wide between the strips. Bounds are
        // clamped to the screen, so a list scrolled past either edge still draws.
        int n = MathUtil.min(scratchRect[1] + 16, Gfx.getHeight2());
        if (n > 0) {
            Gfx.drawRegion(Screen.cachedImageId, 0, 0, Gfx.getWidth2(), n, 0, 0, 0);
        }
        int n2 = MathUtil.max(scratchRect[1] + scratchRect[3] - 16, 0);
        if (n2 < Gfx.getHeight2()) {
            Gfx.drawRegion(Screen.cachedImageId, 0, n2, Gfx.getWidth2(), Gfx.getHeight2() - n2, 0, 0, n2);
        }
        n = MathUtil.max(n, 0);
        n2 = MathUtil.min(n2, Gfx.getHeight2());
        if (n2 > n) {
            Gfx.drawRegion(Screen.cachedImageId, 0, n, marginX + 4, n2 - n, 0, 0, n);
            Gfx.drawRegion(Screen.cachedImageId, Gfx.getWidth2() - (marginX + 4), n, marginX + 4, n2 - n, 0, Gfx.getWidth2() - (marginX + 4), n);
        }
        Panel.fill(scratchRect, 230, -15138760);
        int[] nArray2 = mainList.metrics[3];
        ClipStack.push(mainList.metrics[3]);
        ClipStack.push(nArray2);
        mainList.getViewport(nArray);
        headerLabel.draw(marginX + padding, nArray[1] + rowGap + titleHeight);
        ClipStack.pop();
        GameUi.drawDialog(1, 318);
    }

    /**
     * Handle tap input on all entry widgets.
     */
    public static int handleTouchEntries(int type, int x, int y) {
        for (int i = 0; i < 99; ++i) {
            if (widgets[i].group != 3 || !widgets[i].active) continue;
            boolean bl = type == 64 || type == 67;
            ButtonTracker.trackTouch(widgets[i].actionId, 1, bl, x, y, widgets[i].x, widgets[i].y, widgets[i].x + widgets[i].width, widgets[i].y + widgets[i].height);
        }
        boolean bl = type == 64 || type == 67;
        // The board hit rect uses scaled coordinates and is tracked as id 6 after the entry
        // widgets.
        ButtonTracker.trackTouch(6, 1, bl, x, y, gameRect[0], gameRect[1], gameRect[0] + gameRect[2], gameRect[1] + gameRect[3]);
        if (ButtonTracker.getActiveId() != -1) {
            // Action 6 from the board is held back until elapsedSeconds reaches 180, the same
            // limit the key path uses. Before that, -1 is returned without taking the action.
            if (ButtonTracker.getActiveId() == 6) {
                if (GameUi.elapsedSeconds < 180) return -1;
            }
            return ButtonTracker.takeAction();
        }
        return -1;
    }

    /**
     * Lay out the dialog panel and its two buttons around the title text.
     */
    public static void layoutDialog() {
        // Sizes follow a 360-wide base, keeping 50/360 of the width on each side of the text. A
        // 360-wide screen wraps at 260 and a 720-wide one at 520.
        titleLabel.wrap(Gfx.getWidth2() - 100 * Gfx.getWidth2() / 360, false);
        // Panel height is the text plus the 101-pixel button row plus 50. The panel is centred
        // vertically.
        int height = titleLabel.getHeight() + 101 + 50;
        panelRect[0] = 25 * Gfx.getWidth2() / 360;
        panelRect[1] = Gfx.getHeight2() / 2 - height / 2;
        panelRect[2] = Gfx.getWidth2() - 50 * Gfx.getWidth2() / 360;
        panelRect[3] = height;
        // The two 151 x 101 buttons meet at the screen centre, with their bottoms 5 pixels above
        // H/2 + height/2.
        buttonARect[0] = Gfx.getWidth2() / 2 - 151;
        buttonARect[1] = Gfx.getHeight2() / 2 + height / 2 - 101 - 5;
        buttonARect[2] = 151;
        buttonARect[3] = 101;
        buttonBRect[0] = Gfx.getWidth2() / 2;
        buttonBRect[1] = Gfx.getHeight2() / 2 + height / 2 - 101 - 5;
        buttonBRect[2] = 151;
        buttonBRect[3] = 101;
    }

    /**
     * Open the modal dialog over the current screen with the given text.
     */
    public static void showDialog(String text, int confirmId) {
        // The current state is saved so paintDialog can redraw that screen under the panel.
        // focusIdB is always 1.
        int state = ScreenFlow.getCurrentState();
        savedScreenId = state;
        focusIdA = confirmId;
        focusIdB = 1;
        titleText = text;
        titleLabel.clear();
        titleLabel.setFont(2);
        Grid.setText(titleLabel, new StringBuffer().append("{ac}").append(titleText).toString(), App.levelIds);
        titleLabel.wrap(Gfx.getWidth2() - 100 * Gfx.getWidth2() / 360, false);
        MainMenuScreen.layoutDialog();
    }

    /**
     * Draw the modal dialog with title and two buttons.
     */
    public static void paintDialog() {
        // The saved screen is repainted first so the panel and buttons draw on top of it.
        App.instance.onRender(savedScreenId);
        Screen.endFrame();
        Panel.fill(panelRect, 230, -15138760);
        titleLabel.draw(panelRect[0] + 25, panelRect[1] + 25);
        // Each button draws its base icon, then highlight 257 when focused, then the top icon, so
        // the highlight sits between the two layers.
        MainMenuScreen.drawIconCentered(255, buttonARect);
        if (ButtonTracker.isHighlighted(focusIdA)) {
            Gfx.drawImage(257, buttonARect[0] + (buttonARect[2] - 115 >> 1), buttonARect[1] + (buttonARect[3] - 115 >> 1));
        }
        MainMenuScreen.drawIconCentered(253, buttonARect);
        MainMenuScreen.drawIconCentered(256, buttonBRect);
        if (ButtonTracker.isHighlighted(focusIdB)) {
            Gfx.drawImage(257, buttonBRect[0] + (buttonBRect[2] - 115 >> 1), buttonBRect[1] + (buttonBRect[3] - 115 >> 1));
        }
        MainMenuScreen.drawIconCentered(254, buttonBRect);
    }

    /**
     * Drag input on the level number wheel.
     */
    public static int handleScrollDrag(int type, int x, int pos) {
        for (int i = 0; i < 99; ++i) {
            if (widgets[i].group != 2 || !widgets[i].active) continue;
            boolean bl = type == 64 || type == 67;
            ButtonTracker.trackTouch(widgets[i].actionId, 1, bl, x, pos, widgets[i].x, widgets[i].y, widgets[i].x + widgets[i].width, widgets[i].y + widgets[i].height);
        }
        if (ButtonTracker.getActiveId() != -1) {
            return ButtonTracker.takeAction();
        }
        if (GameUi.checkButtonClick(0, type, x, pos)) return 53;
        if (GameUi.checkButtonClick(1, type, x, pos)) return 54;
        boolean bl = type == 64 || type == 67;
        ButtonTracker.trackKey(9, 1, bl);
        if (type == 64 && ButtonTracker.isHighlighted(9)) {
            MainMenuScreen.snapped = false;
            MainMenuScreen.dragStartX = pos;
            MainMenuScreen.savedScrollPos = MainMenuScreen.scrollPos;
            MainMenuScreen.pressTime = App.tickCounter;
            MainMenuScreen.scrollVelocity = 0.0f;
        }
        if (type == 67 && ButtonTracker.isHighlighted(9)) {
            MainMenuScreen.snapped = false;
            int n = pos - dragStartX;
            // Each roundHalfUp(120) pixels of drag moves the wheel by one item. Moving toward
            // larger pos lowers scrollPos.
            MainMenuScreen.scrollPos = savedScrollPos - (float)n / (float)Screen.roundHalfUp(120);
        }
        // Release clears snapped so tickScroll picks a new target. On wide screens no fling is
        // set, and since the press zeroed velocity, the wheel settles where it was let go.
        if (type == 65 && ButtonTracker.getActiveId() == 9) {
            MainMenuScreen.snapped = false;
            if (Screen.isWideScreen()) {
                return -1;
            }
            float f = Math.min(1.0f, 100.0f / (float)(App.tickCounter - MainMenuScreen.pressTime));
            int n = dragStartX - pos;
            int n2 = n;
            // Wheel velocity is in items per tick: a flick the full screen height gives 2.5 before
            // time scaling.
            MainMenuScreen.scrollVelocity = 2.5f * (float)n2 / (float)Gfx.getHeight2();
            MainMenuScreen.scrollVelocity *= f;
        }
        return -1;
    }

    /**
     * Wrap the value into the item range and format it 1-based with two digits.
     */
    private static String formatTwoDigits(int n) {
        MainMenuScreen.itemCount = GameUi.highestCell;
        if (MainMenuScreen.itemCount <= 0) {
            MainMenuScreen.itemCount = 1;
        }
        // The double modulo keeps negative values in range. With 12 items, -1 becomes 11 and is
        // shown as "12", while 0 is shown as "01".
        int n2 = (n % MainMenuScreen.itemCount + MainMenuScreen.itemCount) % MainMenuScreen.itemCount;
        if (++n2 < 10) {
            return new StringBuffer().append("0").append(n2).toString();
        }
        return new StringBuffer().append("").append(n2).toString();
    }

    /**
     * Add a centered rectangle widget of width w and height h at row y.
     */
    public static void addCenteredItem(int n, int n2, int n3, int n4) {
        // The arguments are (y, width, height, dataId), and x centres the item on the screen.
        MainMenuScreen.addItem(Gfx.getWidth2() / 2 - n2 / 2, n, n2, n3, 4, n4, 0, 0);
    }

    /**
     * Add a widget to the first empty slot in the widgets array.
     */
    private static void addItem(int x, int y, int w, int h, int type, int dataId, int anchorMode, int scrollMode) {
        // Takes the first inactive slot. When all 99 slots are active, the widget is not added.
        for (int i = 0; i < 99; ++i) {
            if (widgets[i].active) continue;
            MainMenuScreen.widgets[i] = new Widget(x, y, w, h, type, dataId, anchorMode, scrollMode);
            return;
        }
    }

    public static void startMenu() {
        MainMenuScreen.initScreen(96);
    }

    public static void initScreen(int i1) {
        int[] nArray = scratchRect;
        listOffset = 0;
        scrollVelocity = 0.0f;
        mainList = new ScrollView();
        headerLabel.clear();
        headerLabel.setFont(2);
        // Text resource i1 is formatted with the MIDlet-Name, MIDlet-Version and MIDlet-Vendor
        // application properties.
        String string = TextFormat.format(i1, new String[]{(String)Platform.getAppProperty("MIDlet-Name"), (String)Platform.getAppProperty("MIDlet-Version"), (String)Platform.getAppProperty("MIDlet-Vendor")});
        marginX = Screen.roundHalfUp(12);
        padding = Screen.roundHalfUp(20);
        titleHeight = Screen.roundHalfUp(25);
        rowGap = Screen.roundHalfUp(50);
        gapB = Screen.roundHalfUp(50);
        gapC = Screen.roundHalfUp(50);
        Grid.setFormattedText(headerLabel, string, App.levelIds, App.menuCodes);
        headerLabel.wrap(Gfx.getWidth2() - 2 * (marginX + padding) - padding, false);
        // Content height is the wrapped text plus the title height and the three gaps.
        mainList.setContentSize(Gfx.getWidth2() - 2 * marginX, headerLabel.getHeight() + titleHeight + rowGap + gapB + gapC);
        nArray[0] = marginX;
        nArray[1] = 0;
        nArray[2] = Gfx.getWidth2() - 2 * marginX;
        nArray[3] = Gfx.getHeight2();
        mainList.setViewport(nArray);
        int n5 = Screen.scaleX(24);
        mainGrid.setSize(0, 0, n5);
        mainGrid.setSize(0, 1, Gfx.getWidth2() - (n5 << 1));
        mainGrid.setSize(0, 2, n5);
        mainGrid.setSize(1, 0, Screen.scaleY(54));
        mainGrid.setSize(1, 1, Screen.scaleY(78));
        mainGrid.setSize(1, 2, Screen.scaleY(212));
        mainGrid.setSize(1, 3, Screen.scaleY(222));
        mainGrid.setSize(1, 4, Screen.scaleY(74));
        // On wide screens row 2 grows to 302, row 3 shrinks to 202 and row 4 drops to zero.
        if (Screen.isWideScreen()) {
            mainGrid.setSize(1, 0, Screen.scaleY(54));
            mainGrid.setSize(1, 1, Screen.scaleY(78));
            mainGrid.setSize(1, 2, Screen.scaleY(302));
            mainGrid.setSize(1, 3, Screen.scaleY(202));
            mainGrid.setSize(1, 4, Screen.scaleY(0));
        }
        mainGrid.setOrigin(0, 0);
        mainGrid.layout();
        int n6 = Screen.roundHalfUp(9);
        optionGrid.setSize(0, 0, 24);
        optionGrid.setSize(0, 1, 98);
        optionGrid.setSize(0, 2, n6);
        optionGrid.setSize(0, 3, 98);
        optionGrid.setSize(0, 4, n6);
        optionGrid.setSize(0, 5, 98);
        optionGrid.setSize(0, 6, 24);
        optionGrid.setSize(1, 0, 150 + Screen.roundHalfUp(45));
        optionGrid.setSize(1, 1, 101);
        optionGrid.setSize(1, 2, Screen.roundHalfUp(0));
        optionGrid.setSize(1, 3, 115);
        optionGrid.setSize(1, 4, Screen.roundHalfUp(0));
        optionGrid.setSize(1, 5, 115);
        optionGrid.setSize(1, 6, Screen.roundHalfUp(0));
        optionGrid.setSize(1, 8, Screen.roundHalfUp(20));
        optionGrid.setOrigin(0, 0);
        int[] nArray2 = new int[]{24, 0, 0, 0, 0, 0, 24};
        optionGrid.fitWidth(Gfx.getWidth2(), nArray2);
        int[] nArray3 = new int[]{170, 0, 0, 0, 0, 0, 0, 30, 83};
        optionGrid.layout();
        levelGrid.setSize(0, 0, 24);
        levelGrid.setSize(0, 1, 98);
        levelGrid.setSize(0, 2, n6);
        levelGrid.setSize(0, 3, 98);
        levelGrid.setSize(0, 4, n6);
        levelGrid.setSize(0, 5, 98);
        levelGrid.setSize(0, 6, 24);
        levelGrid.fitWidth(Gfx.getWidth2(), nArray2);
        levelGrid.setSize(1, 0, 150);
        levelGrid.setSize(1, 2, Screen.scaleY(175));
        levelGrid.setSize(1, 3, 101);
        levelGrid.setSize(1, 4, Screen.scaleY(20));
        levelGrid.setSize(1, 5, 115);
        if (Screen.isWideScreen()) {
            levelGrid.setSize(1, 0, 0);
            levelGrid.setSize(1, 1, Screen.scaleY(20));
            levelGrid.setSize(1, 2, 150 + Screen.scaleY(70));
        }
        levelGrid.setOrigin(0, 0);
        levelGrid.layout();
        footerLabel.clear();
        footerLabel.setFont(2);
        Grid.setText(footerLabel, new StringBuffer().append("{ac}").append(Resources.getText(136 + GameState.hintIndex)).toString(), App.levelIds);
        levelGrid.getCellSpan(nArray, 1, 3, 5);
        footerLabel.wrap(nArray[2], false);
        // resetWidgets must run before the addItem calls, because the slot tables above assume
        // this order starts from index 0.
        MainMenuScreen.resetWidgets();
        mainGrid.getCell(nArray, 1, 3);
        MainMenuScreen.addItem(Screen.roundHalfUp(15), nArray[1] + nArray[3] - 101, Gfx.getWidth2() - Screen.roundHalfUp(30), 101, 2, 1, 4, 1);
        mainGrid.getCell(nArray, 1, 1);
        MainMenuScreen.addItem(nArray[0] + Screen.roundHalfUp(24), nArray[1] + nArray[3] - Screen.roundHalfUp(24) - 42, 69, 42, 2, 3, 0, 0);
        mainGrid.getCell(nArray, 1, 3);
        MainMenuScreen.addItem(nArray[0] + Screen.roundHalfUp(24), nArray[1] + Screen.roundHalfUp(24), 69, 42, 2, 4, 0, 0);
        optionGrid.getCellSpan(nArray, 1, 1, 5);
        MainMenuScreen.addItem(nArray[0], nArray[1], nArray[2], nArray[3], 1, 1, 1, 1);
        optionGrid.getCell(nArray, 1, 3);
        MainMenuScreen.addItem(nArray[0], nArray[1], nArray[2], nArray[3], 1, 2, 1, 1);
        optionGrid.getCell(nArray, 3, 3);
        MainMenuScreen.addItem(nArray[0], nArray[1], nArray[2], nArray[3], 1, 8, 1, 1);
        optionGrid.getCell(nArray, 5, 3);
        MainMenuScreen.addItem(nArray[0], nArray[1], nArray[2], nArray[3], 1, 7, 1, 1);
        optionGrid.getCell(nArray, 1, 5);
        MainMenuScreen.addItem(nArray[0], nArray[1], nArray[2], nArray[3], 1, 3, 1, 1);
        optionGrid.getCell(nArray, 5, 5);
        MainMenuScreen.addItem(nArray[0], nArray[1], nArray[2], nArray[3], 1, 5, 1, 1);
        optionGrid.getCell(nArray, 3, 5);
        MainMenuScreen.addItem(nArray[0], nArray[1], nArray[2], nArray[3], 1, 9, 1, 1);
        levelGrid.getCellSpan(nArray, 1, 3, 5);
        MainMenuScreen.addItem(nArray[0], nArray[1], nArray[2], nArray[3], 5, 1, 1, 1);
        levelGrid.getCell(nArray, 3, 5);
        // Left button ends and right button starts roundHalfUp(5) from the centre of cell (3, 5).
        // paintSettings places its icons by the same gap rule.
        MainMenuScreen.addItem(nArray[0] + nArray[2] / 2 - Screen.roundHalfUp(5) - nArray[2], nArray[1], nArray[2], nArray[3], 5, 3, 1, 1);
        MainMenuScreen.addItem(nArray[0] + nArray[2] / 2 + Screen.roundHalfUp(5), nArray[1], nArray[2], nArray[3], 5, 2, 1, 1);
        // This group-3 button is 100 high and starts 130 above the screen bottom. paintGameBoard
        // centres its label at H - 130 + 50 to match.
        MainMenuScreen.addItem(15, Gfx.getHeight2() - 130, Gfx.getWidth2() - 30, 100, 3, 2, 4, 1);
        MainMenuScreen.gameRect[0] = Screen.scaleX(15);
        MainMenuScreen.gameRect[1] = Screen.scaleY(128);
        MainMenuScreen.gameRect[2] = Screen.scaleX(330);
        MainMenuScreen.gameRect[3] = Screen.scaleY(335);
        int n8 = (Gfx.getWidth2() - 260) / 2;
        // Entries are 101 high on a 126-pixel pitch and centred 260 wide. The content height below
        // adds scaleY(200) to the rows.
        for (int i2 = 0; i2 < App.languageIndexes.length; ++i2) {
            MainMenuScreen.addItem(n8, Screen.scaleY(100) + i2 * 126, 260, 101, 6, App.languageIndexes[i2], 4, 1);
        }
        optionsList = new ScrollView();
        optionsList.setContentSize(Gfx.getWidth2(), Screen.scaleY(200) + 126 * App.languageIndexes.length);
        ClipStack.getScreenRect(nArray);
        // The viewport is inset scaleY(40) at the top and the same at the bottom, removing 80 from
        // the height.
        nArray[1] = nArray[1] + Screen.scaleY(40);
        nArray[3] = nArray[3] - Screen.scaleY(80);
        optionsList.setViewport(nArray);
        // Starts the list at the selected entry's share of the viewport: level 3 of 8 with a
        // 560-high viewport gives 210. Integer math, so languageIndexes must not be empty. The
        // offset is applied before listOffset is cleared for states other than 21, so there the
        // next scroll update returns the list to 0.
        listOffset = App.selectedLevel * optionsList.getViewport(nArray)[3] / App.languageIndexes.length;
        selectedLevel = MathUtil.max(0, App.selectedLevel);
        optionsList.setOffset((int)(MainMenuScreen.listOffset + 0.5f));
        if (ScreenFlow.getCurrentState() != 21) {
            MainMenuScreen.listOffset = 0.0f;
        }
    }

    public static void resetWidgets() {
        for (int i = 0; i < 99; ++i) {
            widgets[i] = new Widget();
        }
    }

    /**
     * n is 1-based, so setScrollPosition(1) puts the wheel on index 0. snapped is left unchanged.
     */
    public static void setScrollPosition(int n) {
        MainMenuScreen.selectedIndex = n - 1;
        scrollPos = (float)n - 1.0f;
    }

    /**
     * Requires itemCount above zero. It is set by tickScroll and formatTwoDigits, and paintWheel
     * calls formatTwoDigits before its first wrapIndex.
     */
    private static int wrapIndex(int n) {
        return (n % itemCount + itemCount) % itemCount;
    }

    /**
     * floor(x + 0.5) rounds negative positions to nearest as well: -0.6 gives -1, which wraps to
     * itemCount - 1. Needs itemCount above zero, like wrapIndex.
     */
    public static int getSelectedIndex() {
        int n = (int)(float)Math.floor(scrollPos + 0.5f);
        return (n % itemCount + itemCount) % itemCount;
    }

    /**
     * itemCount is refreshed from GameUi.highestCell and forced to at least 1, because wrapIndex
     * and getSelectedIndex divide by it.
     */
    public static void tickScroll() {
        itemCount = GameUi.highestCell;
        if (itemCount <= 0) {
            itemCount = 1;
        }
        if (!ButtonTracker.isHighlighted(9)) {
            scrollPos += scrollVelocity;
            // Below 0.05 the fling counts as over. Starting from 1.0 that takes 32 ticks, since
            // 1.1^32 is about 21.
            if (Math.abs(scrollVelocity /= 1.1f) < 0.05) {
                // The target is chosen once per settle, and snapped stays true until the next
                // press, drag or release. (int)(x + 0.5) rounds to nearest only for non-negative
                // positions.
                if (!snapped) {
                    selectedIndex = (int)(scrollPos + 0.5);
                    snapped = true;
                }
                // Each tick closes 15% of the remaining gap: a gap of 1.0 becomes 0.85, then 0.72.
                scrollPos = 0.85f * scrollPos + 0.15f * (float)selectedIndex;
            }
        }
    }

    public static void paintWheel() {
        int[] nArray = scratchRect;
        // n is the truncated position and f the negated fraction. For 3.25, n = 3 and f = -0.25,
        // which lifts every label a quarter row. n2 rounds half away from zero: 2.5 gives 3 and
        // -2.5 gives -3.
        int n = (int)scrollPos;
        float f = -(scrollPos - (float)n);
        int n2 = (int)(scrollPos + 0.5f);
        if (scrollPos < 0.0f) {
            n2 = (int)(scrollPos - 0.5f);
        }
        Screen.drawOverlay();
        mainGrid.getCell(nArray, 1, 1);
        ClipStack.push(nArray);
        int n3 = Screen.roundHalfUp(54);
        int n4 = nArray[0] + (int)((float)nArray[2] * 0.92f);
        int n5 = nArray[1] + (int)((float)nArray[3] * 1.0f);
        n5 += (int)((float)n3 * f + 0.5f);
        int n6 = n + 1;
        // Upper window: starts 1.75 rows below the cell bottom and steps up one row at a time.
        // Numbers count down from n + 1 until a row is above the cell.
        for (int i = n5 + (int)((float)n3 * 1.75f); i > nArray[1] - n3; i -= n3) {
            MainMenuScreen.drawAligned(MainMenuScreen.formatTwoDigits(n6), 5, n4, i, 1.0f);
            --n6;
        }
        mainGrid.getCell(nArray, 1, 3);
        ClipStack.pop();
        ClipStack.push(nArray);
        n4 = nArray[0] + (int)((float)nArray[2] * 0.92f);
        n5 = nArray[1] + (int)((float)nArray[3] * 0.0f);
        n5 += (int)((float)n3 * f + 0.5f);
        n6 = n + 1;
        // Lower window: starts a quarter row into the cell and counts up from n + 1 until past the
        // cell bottom.
        for (int i = n5 + (int)((float)n3 * 0.25f); i < nArray[1] + nArray[3] + n3; i += n3) {
            MainMenuScreen.drawAligned(MainMenuScreen.formatTwoDigits(n6), 5, n4, i, 1.0f);
            ++n6;
        }
        ClipStack.pop();
        // The <= bound draws one extra 24-pixel tile so widths that are not a multiple of 24 are
        // still covered. A 360-wide screen draws 16 tiles, ending at 384.
        for (int i = 0; i <= Gfx.getWidth2() / 24; ++i) {
            Gfx.drawImage(310, i * 24, 0);
            if (!Screen.isWideScreen()) {
                Gfx.drawImage(311, i * 24, Gfx.getHeight2() - 369);
                continue;
            }
            Gfx.drawImage(312, i * 24, Gfx.getHeight2() - 369);
        }
        mainGrid.getCell(nArray, 1, 2);
        clipRect[0] = nArray[0] - 4;
        clipRect[2] = nArray[2] + 4 + 7;
        clipRect[1] = nArray[1] - 7;
        clipRect[3] = nArray[3] + 7 + 5;
        Panel.fill(clipRect, 230, -15138760);
        Gfx.setClip(nArray[0] + Screen.scaleX(10), nArray[1] + Screen.scaleY(1), nArray[2] - Screen.scaleX(20), nArray[3] - Screen.scaleY(3));
        n3 = Screen.roundHalfUp(120);
        n4 = (nArray[2] >> 1) + nArray[0];
        n5 = nArray[1] + (int)((float)nArray[3] * 0.45f);
        n5 += (int)((float)n3 * f + 0.5f);
        // Four labels sit 120 scaled pixels apart, with n on the line at 45% of the cell height.
        // All four move by the same fractional shift.
        MainMenuScreen.drawAligned(MainMenuScreen.formatTwoDigits(n - 1), 4, n4, n5 - n3, 0.5f);
        MainMenuScreen.drawAligned(MainMenuScreen.formatTwoDigits(n), 4, n4, n5, 0.5f);
        MainMenuScreen.drawAligned(MainMenuScreen.formatTwoDigits(n + 1), 4, n4, n5 + n3, 0.5f);
        MainMenuScreen.drawAligned(MainMenuScreen.formatTwoDigits(n + 2), 4, n4, n5 + (n3 << 1), 0.5f);
        mainGrid.getCell(nArray, 1, 2);
        for (int i = nArray[0] + Screen.scaleX(10); i < nArray[0] + Screen.scaleX(10) + nArray[2] - Screen.scaleX(20); i += 24) {
            Gfx.drawImage(313, i, nArray[1] + Screen.scaleY(1));
        }
        for (int i = nArray[0] + Screen.scaleX(10); i < nArray[0] + Screen.scaleX(10) + nArray[2] - Screen.scaleX(20); i += 24) {
            Gfx.drawImage(314, i, nArray[1] + Screen.scaleY(1) + nArray[3] - Screen.scaleY(3) - 100);
        }
        ClipStack.pop();
        mainGrid.getCell(nArray, 1, 0);
        Gfx.drawString(2, Resources.getText(114), nArray[0] + (nArray[2] - Gfx.stringWidth(2, Resources.getText(114))) / 2, nArray[1] + nArray[3] - Gfx.fontHeight(2));
        mainGrid.getCell(nArray, 1, 2);
        // The score, icon 317 and the record marks all follow the rounded selection n2 + 1,
        // wrapped into range.
        Gfx.drawString(5, new StringBuffer().append("").append(GameUi.cellScores[wrapIndex(n2 + 1)]).toString(), nArray[0] + nArray[2] - Screen.scaleX(24) - Gfx.stringWidth(5, new StringBuffer().append("").append(GameUi.cellScores[wrapIndex(n2 + 1)]).toString()), nArray[1] + nArray[3] - Screen.scaleY(10) - Gfx.fontHeight(5));
        // This reserves room for the score left of the icon: one digit width plus 10%, doubled
        // above 9. With a 20-pixel "8" that is 22, or 44 for two digits.
        int n7 = Gfx.stringWidth(5, "8") * 11 / 10;
        if (GameUi.cellScores[wrapIndex(n2 + 1)] > 9) {
            n7 <<= 1;
        }
        Gfx.drawImage(317, nArray[0] + nArray[2] - Screen.scaleX(20) - 29 - n7, nArray[1] + nArray[3] - 30 - Screen.scaleY(10));
        int n8 = GameUi.cellRecords[wrapIndex(n2 + 1)];
        int n9 = nArray[0] + 25;
        // One mark per record, 46 pixels apart. The first cellMaxInitial marks use image 246 and
        // the rest use 247.
        for (int i = 0; i < n8; ++i) {
            if (i < GameUi.cellMaxInitial[wrapIndex(n2 + 1)]) {
                Gfx.drawImage(246, n9 + i * 46 + 2, nArray[1] + nArray[3] - 10 - 44 + 7);
                continue;
            }
            Gfx.drawImage(247, n9 + i * 46 + 2, nArray[1] + nArray[3] - 10 - 44 + 7);
        }
        mainGrid.getCell(nArray, 1, 1);
        Gfx.drawImage(316, nArray[0] + Screen.scaleX(24), nArray[1] + nArray[3] - Screen.scaleY(24) - 42);
        mainGrid.getCell(nArray, 1, 3);
        Gfx.drawImage(315, nArray[0] + Screen.scaleX(24), nArray[1] + Screen.scaleY(24));
        if (!Screen.isWideScreen()) {
            MainMenuScreen.paintWidgets(2);
            if (ButtonTracker.isHighlighted(1)) {
                Gfx.drawImage(298, nArray[0] + (nArray[2] - 200 >> 1), nArray[1] + nArray[3] - 101 + 25);
            }
            MainMenuScreen.drawAligned(Resources.getText(115), 3, Gfx.getWidth2() >> 1, nArray[1] + nArray[3] - 50, 0.5f);
        }
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 5; ++j) {
                mainGrid.getCell(nArray, i, j);
            }
        }
        GameUi.drawDialog(1, 318);
    }

    /**
     * f anchors horizontally: 0.5 centres on n2 and 1.0 right-aligns at n2. Vertical placement is
     * always centred, rounded to the nearest pixel.
     */
    private static void drawAligned(String string, int n, int n2, int n3, float f) {
        Gfx.drawString(n, string, n2 - (int)((float)Gfx.stringWidth(n, string) * f + 0.5f), n3 - (int)((float)Gfx.fontHeight(n) * 0.5f + 0.5f));
    }

    private static void paintWidgets(int n) {
        for (int i = 0; i < 99; ++i) {
            if (widgets[i].group != n || !widgets[i].active) continue;
            Widget widget = widgets[i];
            if (widget.style == 2) {
                // For this style, align 1 centres and align 2 bottom-aligns a bar 75 high. The
                // other styles do the same with 32/64 and 50/101. Other align values keep
                // widget.y.
                int n3 = widget.y;
                if (widget.align == 1) {
                    n3 = widget.y + widget.height / 2 - 37;
                }
                if (widget.align == 2) {
                    n3 = widget.y + widget.height - 75;
                }
                GameUi.drawMidBar(widget.x, n3, widget.width);
                continue;
            }
            if (widget.style == 1) {
                int n4 = widget.y;
                if (widget.align == 1) {
                    n4 = widget.y + widget.height / 2 - 32;
                }
                if (widget.align == 2) {
                    n4 = widget.y + widget.height - 64;
                }
                GameUi.drawTopBar(widget.x, n4, widget.width);
                continue;
            }
            if (widget.style == 3) {
                int n5 = widget.y;
                if (widget.align == 1) {
                    n5 = widget.y + widget.height / 2 - 50;
                }
                if (widget.align == 2) {
                    n5 = widget.y + widget.height - 101;
                }
                GameUi.drawBottomBar(widget.x, n5, widget.width);
                continue;
            }
            if (widget.style != 4) continue;
            int n6 = widget.y;
            if (widget.align == 1) {
                n6 = widget.y + widget.height / 2 - 50;
            }
            if (widget.align == 2) {
                n6 = widget.y + widget.height - 101;
            }
            // style 4 follows the scroll offset of the list it belongs to
            int n7 = n6 + Widget.scrollOffset;
            GameUi.drawBottomBar(widget.x, n7, widget.width);
        }
    }

    public static void stepWave() {
        waveOffsets[0] = waveOffsets[0] - 0.031976745f;
        waveOffsets[1] = waveOffsets[1] - 0.093023255f;
        waveOffsets[2] = waveOffsets[2] + 0.031976745f;
        waveOffsets[3] = waveOffsets[3] - 0.093023255f;
        waveOffsets[4] = waveOffsets[4];
        waveOffsets[5] = waveOffsets[5] + 0.058139537f;
    }

    public static void loadBackground() {
        if ((bgImage = Screen.cachedImageId) != 0) {
            Gfx.freeImage(bgImage);
        }
        // This is a screen-sized offscreen image. paintGameBoard copies revealed cells out of it,
        // so it must be ready before the reveal starts.
        bgImage = Gfx.createImage(Gfx.getWidth2(), Gfx.getHeight2());
        Gfx.setTarget(bgImage);
        // - binds tighter than >>, so this is (W - width) / 2 and centres the 15-column board.
        // With 24-wide cells on a 480-wide screen, x = 60.
        int width = 15 * Screen.layoutOffsets[6];
        int x = Gfx.getWidth2() - width >> 1;
        int y = Screen.layoutOffsets[5];
        Gfx.clear(-1);
        if (!Screen.isWideScreen()) {
            Gfx.drawImage(361, 0, 0);
        } else {
            Screen.applyViewport(Screen.screenPoints);
            Gfx.drawImage(361, x, y);
        }
        Gfx.resetTarget();
    }

    public static void enterGame() {
        GameState.particles.reset();
        cellOrder = Resources.loadIntArray(27);
        // Revealed cells are copied from bgImage, so it is built before any reveal. The 50-tick
        // animDeadline delays the first step.
        MainMenuScreen.loadBackground();
        starX = new int[42];
        cellRevealed = new boolean[180];
        wobbleDeadline = App.tickCounter;
        animDeadline = App.tickCounter + 50;
        revealCount = 0;
        for (int i = 0; i < 180; ++i) {
            cellRevealed[i] = false;
        }
    }

    public static void tickTimers() {
        // This is a catch-up loop. Each pass either moves animDeadline 25 ticks on or sets it past
        // the current tick, so the loop always ends. revealCount steps toward elapsedSeconds once
        // per 25 ticks, and a late call runs several steps at once. When the two are equal it
        // waits 100 ticks. After that, elapsedSeconds itself climbs by one every 50 ticks until
        // timeBudget, and then the loop only re-checks every 500 ticks.
        if (App.tickCounter - animDeadline > 0L) {
            while (App.tickCounter - animDeadline > 0L) {
                if (revealCount < GameUi.elapsedSeconds) {
                    ++revealCount;
                    animDeadline += 25L;
                    if (revealCount != GameUi.elapsedSeconds) continue;
                    animDeadline = App.tickCounter + 100;
                    continue;
                }
                if (GameUi.timeBudget > GameUi.elapsedSeconds) {
                    ++GameUi.elapsedSeconds;
                    ++revealCount;
                    animDeadline = App.tickCounter + 50;
                    continue;
                }
                animDeadline = App.tickCounter + 500;
            }
        }
        if (App.tickCounter - wobbleDeadline > 0L) {
            for (int i = 0; i < 42; ++i) {
                starX[i] = Platform.nextInt(657 - Gfx.getWidth2());
            }
            // Each of the 42 rows gets a new random shift every 50 ticks. Rows are drawn at
            // -starX, so the shift moves them left.
            wobbleDeadline = App.tickCounter + 50;
        }
        GameState.particles.update();
    }

    public static void paintGameBoard() {
        Gfx.setColor(0xFF0000);
        ClipStack.fillScreen();
        int width = 15 * Screen.layoutOffsets[6];
        int height = 12 * Screen.layoutOffsets[7];
        int x = Gfx.getWidth2() - width >> 1;
        int y = Screen.layoutOffsets[5];
        if (!Screen.isWideScreen()) {
            Gfx.drawImage(362, 0, 0);
        } else {
            Screen.applyViewport(Screen.screenPoints);
            Gfx.drawImage(362, x, y);
        }
        // The board has 15 x 12 = 180 cells. Once revealCount reaches 180, the whole background is
        // drawn in one call instead of cell by cell.
        if (revealCount < 180) {
            for (int i = 0; i < 42; ++i) {
                // Row i sits at i * 15.5 - 15.5 + 4 before Screen.identity: row 0 at -11.5, row 1
                // at 4.
                Gfx.drawImage(363, -starX[i], (int)(Screen.identity((float)i * 15.5f - 15.5f) + 4.0f));
            }
            int n = Screen.layoutOffsets[6];
            int n2 = Screen.layoutOffsets[7];
            int n3 = Screen.layoutOffsets[5];
            int x2 = Gfx.getWidth2() - n * 15 >> 1;
            for (int j = 0; j < 15; ++j) {
                for (int k = 0; k < 12; ++k) {
                    int x3 = x2 + j * n;
                    int y2 = n3 + k * n2;
                    // cellOrder is row-major over the 15 x 12 board (index k * 15 + j), so
                    // resource 27 must hold at least 180 values. A cell is copied from bgImage
                    // once its order value is at or below revealCount.
                    int n6 = cellOrder[k * 15 + j];
                    if (n6 <= revealCount) {
                        Gfx.drawRegion(MainMenuScreen.bgImage, x3, y2, n, n2, 0, x3, y2);
                    }
                    // The cell whose order equals revealCount spawns one particle. cellRevealed
                    // stops later frames from spawning it again while revealCount stays the same.
                    if (n6 != revealCount || cellRevealed[k * 15 + j]) continue;
                    ParticleSystem system = GameState.particles;
                    Particle particle = ParticleFactory.spawn(6, system.pool);
                    particle.images[0] = 364;
                    particle.position[0] = x3;
                    particle.position[1] = y2;
                    particle.layer = system.layer;
                    particle.lifetime = 80;
                    cellRevealed[k * 15 + j] = true;
                }
            }
        } else {
            Gfx.drawImage(MainMenuScreen.bgImage, 0, 0);
        }
        GameState.particles.draw();
        Gfx.drawImage(383, (Gfx.getWidth2() - 349) / 2, y + height - 56);
        int n7 = y + height - 56 + 42;
        Gfx.drawString(5, "180", Gfx.getWidth2() / 2 + 5, n7 - Gfx.fontHeight(5) / 2);
        Gfx.drawString(5, new StringBuffer().append("").append(GameUi.elapsedSeconds).toString(), Gfx.getWidth2() / 2 - Gfx.stringWidth(5, new StringBuffer().append("").append(GameUi.elapsedSeconds).toString()) - 20, n7 - Gfx.fontHeight(5) / 2);
        MainMenuScreen.paintWidgets(3);
        int n8 = Gfx.getHeight2() - 130 + 50;
        if (ButtonTracker.isHighlighted(2)) {
            Gfx.drawImage(298, Gfx.getWidth2() - 200 >> 1, n8 - 25);
        }
        Gfx.drawString(3, Resources.getText(111), (Gfx.getWidth2() - Gfx.stringWidth(3, Resources.getText(111))) / 2, n8 - Gfx.fontHeight(3) / 2);
        // The four 30-pixel corner pieces are drawn only after the full board is revealed.
        if (revealCount >= 180) {
            int x4 = (Gfx.getWidth2() - 15 * Screen.layoutOffsets[6]) / 2;
            int y3 = Screen.layoutOffsets[5];
            int n10 = 15 * Screen.layoutOffsets[6];
            int n11 = 12 * Screen.layoutOffsets[7];
            Gfx.drawRegion(382, 0, 0, 30, 30, 0, x4, y3);
            Gfx.drawRegion(382, 0, 0, 30, 30, 6, x4, y3 + n11 - 30);
            Gfx.drawRegion(382, 0, 0, 30, 30, 3, x4 + n10 - 30, y3 + n11 - 30);
            Gfx.drawRegion(382, 0, 0, 30, 30, 5, x4 + n10 - 30, y3);
        }
    }

    public static int getSoftKeyAction() {
        // Keys 5 and 10 both confirm with focusIdA, and key 11 picks focusIdB.
        ButtonTracker.trackKey(focusIdA, 2, Keys.isPressed(5));
        ButtonTracker.trackKey(focusIdA, 4, Keys.isPressed(10));
        ButtonTracker.trackKey(focusIdB, 8, Keys.isPressed(11));
        if (ButtonTracker.getActiveId() != -1) {
            return ButtonTracker.takeAction();
        }
        return -1;
    }

    public static int pickKeyAction(int n, int n2) {
        // selectedLevel stays between 0 and languageIndexes.length - 1, and each move restarts the
        // 150 flash. Key 5 returns the action of the selectedLevel-th active group-6 widget.
        if (n == 48 && n2 == 1 && selectedLevel > 0) {
            flashTimer = 150;
            --selectedLevel;
        }
        if (n == 48 && n2 == 2 && selectedLevel < App.languageIndexes.length - 1) {
            flashTimer = 150;
            ++selectedLevel;
        }
        if (n == 48 && n2 == 5) {
            int index = 0;
            for (int i = 0; i < 99; ++i) {
                if (widgets[i].group != 6 || !widgets[i].active) continue;
                if (index == selectedLevel) {
                    return widgets[i].actionId;
                }
                ++index;
            }
        }
        return -1;
    }

    public static int getMenuKeyAction() {
        ButtonTracker.trackKey(54, 2, Keys.isPressed(5));
        ButtonTracker.trackKey(54, 4, Keys.isPressed(10));
        ButtonTracker.trackKey(54, 8, Keys.isPressed(11));
        if (ButtonTracker.getActiveId() != -1) {
            return ButtonTracker.takeAction();
        }
        return -1;
    }

    public static int getDialogKeyAction() {
        ButtonTracker.trackKey(3, 16, Keys.isPressed(1));
        ButtonTracker.trackKey(4, 32, Keys.isPressed(2));
        ButtonTracker.trackKey(1, 2, Keys.isPressed(5));
        ButtonTracker.trackKey(1, 4, Keys.isPressed(10));
        ButtonTracker.trackKey(54, 8, Keys.isPressed(11));
        if (ButtonTracker.getActiveId() != -1) {
            return ButtonTracker.takeAction();
        }
        return -1;
    }

    public static int handleKeyLevel(int n, int n2) {
        int n3 = -1;
        // Any of keys 5, 10 or 11 triggers action 2.
        ButtonTracker.trackKey(2, 2, Keys.isPressed(5) || Keys.isPressed(10) || Keys.isPressed(11));
        if (ButtonTracker.getActiveId() != -1) {
            return ButtonTracker.takeAction();
        }
        // Same 180 limit as the touch path before action 6 is returned.
        if (n == 48 && n2 == 1 && GameUi.elapsedSeconds >= 180) {
            n3 = 6;
        }
        return n3;
    }

    public static int handleMusicKey(int n, int n2) {
        boolean flag = false;
        if (n == 48 && n2 == 1) {
            // musicIndex runs from 0 to 2, but without GameState.extraUnlocked it cannot pass 1.
            // The previous value is kept in musicIndexSaved.
            if (MainMenuScreen.musicIndex > 0) {
                musicIndexSaved = MainMenuScreen.musicIndex;
                --musicIndex;
                flag = true;
            }
        } else if (n == 48 && n2 == 2 && (MainMenuScreen.musicIndex < 2 && GameState.extraUnlocked || MainMenuScreen.musicIndex <= 0 && !GameState.extraUnlocked)) {
            musicIndexSaved = MainMenuScreen.musicIndex;
            ++musicIndex;
            flag = true;
        }
        if (flag) {
            flashTimer = 150;
        }
        ButtonTracker.trackKey(widgets[musicSlots[MainMenuScreen.musicIndex]].actionId, 2, Keys.isPressed(5));
        ButtonTracker.trackKey(53, 4, Keys.isPressed(10));
        if (ButtonTracker.getActiveId() != -1) {
            return ButtonTracker.takeAction();
        }
        return -1;
    }

    public static int handleSoundKey(int n, int n2) {
        boolean flag = false;
        // Slot 0 is the single top item and 1 and 2 are the pair below. n2 1 goes to slot 0 and
        // remembers the old slot. n2 2 from slot 0 swaps back, and 4 and 3 step between 1 and 2.
        if (n == 48 && n2 == 1) {
            if (soundSlot > 0) {
                if (MainMenuScreen.soundSlot != 0) {
                    soundSlotSaved = MainMenuScreen.soundSlot;
                    flag = true;
                }
                soundSlot = 0;
            }
        } else if (n == 48 && n2 == 2) {
            if (soundSlot <= 0) {
                int i = MainMenuScreen.soundSlot;
                soundSlot = MainMenuScreen.soundSlotSaved;
                soundSlotSaved = i;
                flag = true;
            }
        } else if (n == 48 && n2 == 4) {
            if (soundSlot > 0 && soundSlot < 2) {
                soundSlotSaved = MainMenuScreen.soundSlot;
                ++soundSlot;
                flag = true;
            }
        } else if (n == 48 && n2 == 3 && soundSlot > 1) {
            soundSlotSaved = MainMenuScreen.soundSlot;
            --soundSlot;
            flag = true;
        }
        if (flag) {
            flashTimer = 150;
        }
        ButtonTracker.trackKey(widgets[soundSlots[MainMenuScreen.soundSlot]].actionId, 2, Keys.isPressed(5));
        ButtonTracker.trackKey(widgets[soundSlots[MainMenuScreen.soundSlot]].actionId, 4, Keys.isPressed(10));
        ButtonTracker.trackKey(54, 8, Keys.isPressed(11));
        if (ButtonTracker.getActiveId() != -1) {
            return ButtonTracker.takeAction();
        }
        return -1;
    }

    public static int handleFaceKey(int n, int n2) {
        boolean flag = false;
        // Slot 0 stands alone, then slots 1-3 and 4-6 form rows of three. n2 1 moves back a row,
        // going from 1-3 straight to 0. n2 2 moves forward a row, returning from 0 to the
        // remembered slot. 4 and 3 step by one within 1 to 6, crossing between 3 and 4.
        if (n == 48 && n2 == 1) {
            if (faceSlot > 3) {
                faceSlotSaved = MainMenuScreen.faceSlot;
                faceSlot -= 3;
                flag = true;
            } else if (faceSlot != 0) {
                faceSlotSaved = MainMenuScreen.faceSlot;
                faceSlot = 0;
                flag = true;
            }
        } else if (n == 48 && n2 == 2) {
            if (faceSlot == 0) {
                faceSlot = faceSlotSaved;
                faceSlotSaved = 0;
                flag = true;
            } else if (faceSlot < 4) {
                faceSlotSaved = MainMenuScreen.faceSlot;
                faceSlot += 3;
                flag = true;
            }
        } else if (n == 48 && n2 == 4) {
            if (faceSlot > 0 && faceSlot < 6) {
                faceSlotSaved = MainMenuScreen.faceSlot;
                ++faceSlot;
                flag = true;
            }
        } else if (n == 48 && n2 == 3 && faceSlot > 1) {
            faceSlotSaved = MainMenuScreen.faceSlot;
            --faceSlot;
            flag = true;
        }
        if (flag) {
            flashTimer = 150;
        }
        ButtonTracker.trackKey(widgets[faceSlots[MainMenuScreen.faceSlot]].actionId, 2, Keys.isPressed(5));
        ButtonTracker.trackKey(53, 4, Keys.isPressed(10));
        ButtonTracker.trackKey(54, 8, Keys.isPressed(11));
        if (ButtonTracker.getActiveId() != -1) {
            return ButtonTracker.takeAction();
        }
        return -1;
    }

    /**
     * Per call, the flash stays positive for 8 values (150 down to 10). The pulse that follows
     * stays positive for 13 values (250 down to 10).
     */
    public static void decayFlash() {
        if (flashTimer > 0) {
            flashTimer -= 20;
        }
        if (pulseTimer > 0) {
            pulseTimer -= 20;
        }
        // flashTimer starts at 150 and drops by 20 per call: 130, 110 ... 10, then -10. Only that
        // undershoot starts the 250 pulse. A start value that is a multiple of 20 would land
        // exactly on 0 and no pulse would follow.
        if (flashTimer < 0) {
            flashTimer = 0;
            pulseTimer = 250;
        }
        if (pulseTimer < 0) {
            pulseTimer = 0;
        }
    }

    /**
     * n picks the slot table: 6 is music, 7 is face and 13 is sound. Any other value falls back to
     * widgets 0 and 1. The selection image appears only once flashTimer is 0: image 297 while
     * pulseTimer runs, icon 291 after that.
     */
    public static void drawSelection(int n) {
        int n2 = 0;
        int n3 = 1;
        if (n == 6) {
            n2 = musicSlots[musicIndex];
            n3 = musicSlots[musicIndexSaved];
        } else if (n == 7) {
            n2 = faceSlots[faceSlot];
            n3 = faceSlots[faceSlotSaved];
        } else if (n == 13) {
            n2 = soundSlots[soundSlot];
            n3 = soundSlots[soundSlotSaved];
        }
        MainMenuScreen.animRect[0] = widgets[n2].x;
        MainMenuScreen.animRect[1] = widgets[n2].y;
        MainMenuScreen.animRect[2] = widgets[n2].width;
        MainMenuScreen.animRect[3] = widgets[n2].height;
        MainMenuScreen.targetRect[0] = widgets[n3].x;
        MainMenuScreen.targetRect[1] = widgets[n3].y;
        MainMenuScreen.targetRect[2] = widgets[n3].width;
        MainMenuScreen.targetRect[3] = widgets[n3].height;
        if (flashTimer > 0) {
            MainMenuScreen.animRect[0] = MainMenuScreen.animRect[0] + (MainMenuScreen.targetRect[0] - MainMenuScreen.animRect[0]) * flashTimer / 150;
            MainMenuScreen.animRect[1] = MainMenuScreen.animRect[1] + (MainMenuScreen.targetRect[1] - MainMenuScreen.animRect[1]) * flashTimer / 150;
            MainMenuScreen.animRect[2] = MainMenuScreen.animRect[2] + (MainMenuScreen.targetRect[2] - MainMenuScreen.animRect[2]) * flashTimer / 150;
            MainMenuScreen.animRect[3] = MainMenuScreen.animRect[3] + (MainMenuScreen.targetRect[3] - MainMenuScreen.animRect[3]) * flashTimer / 150;
        }
        int n4 = MainMenuScreen.animRect[0] + MainMenuScreen.animRect[2] / 2;
        int n5 = MainMenuScreen.animRect[1] + MainMenuScreen.animRect[3] / 2;
        if (flashTimer <= 0) {
            if (pulseTimer > 0) {
                Gfx.drawImage(297, n4 - 73, n5 - 56);
                return;
            }
            Screen.drawIcon(291, 0, 6, n4, n5, false);
        }
    }
}
