public final class SudokuGame implements Renderable {
    public static int elapsedTicks = 0;
    public static int messageLevel;
    public static int messageColor;
    public static int messageTimer;
    public static int highestCell = 1;
    public static int currentScore = 0;
    public static int correctCount = 0;
    private static int wrongCount = 0;
    public static int stepCount = 0;
    public static long elapsedTime = 0L;
    public static int elapsedSeconds = 0;
    private static int cellIndex = 0;
    public static int initialCount = 0;
    public static int timeBudget = 0;
    public static int[] cellScores = null;
    public static int[] cellMinCorrect = null;
    public static int[] cellMinWrong = null;
    public static int[] cellMaxPoints = null;
    public static int[] cellBestTimes = null;
    public static int[] cellMaxInitial = null;
    public static int[] cellRecords = null;

    static {
        new TextBox();
    }

    private static TextBox titleText = new TextBox();
    private static TextBox firstCaption = new TextBox();
    private static TextBox secondCaption = new TextBox();
    public static boolean pendingRecord = false;
    private static Layout layout = new Layout(3, 9);

    private static final int[] drawRect = new int[4];
    public static IntSet puzzleState = new IntSet();
    /** Bit set of flags that have already been claimed since the last reset. */
    private static int claimedFlags = 0;

    /**
     * Must run before resetCounters or resetCellArrays, since both index these arrays. All of them
     * are indexed by cell 0..80.
     */
    public static void allocateCellArrays() {
        cellScores = new int[81];
        cellMinCorrect = new int[81];
        cellMinWrong = new int[81];
        cellMaxPoints = new int[81];
        cellBestTimes = new int[81];
        cellMaxInitial = new int[81];
        cellRecords = new int[81];
    }

    /**
     * Clears every per-cell record, the time budget and the seconds counter, then resets the
     * counters of the current attempt.
     */
    public static void resetCellArrays() {
        for (int n = 0; n < 81; n++) {
            cellScores[n] = 0;
            cellMinCorrect[n] = 0;
            cellMinWrong[n] = 0;
            cellMaxPoints[n] = 0;
            cellBestTimes[n] = 0;
            cellMaxInitial[n] = 0;
            cellRecords[n] = 0;
        }

        timeBudget = 0;
        elapsedSeconds = 0;
        resetCounters();
        puzzleState.clear();
    }

    /**
     * Starts a fresh attempt. claimedFlags is cleared first, so the pre-claims below decide which
     * flags later claimFlag calls can still win. cellBestTimes must already be allocated, because
     * it is read at GameState.currentLevel.
     */
    public static void resetCounters() {
        currentScore = 0;
        correctCount = 0;
        wrongCount = 0;
        stepCount = 0;
        elapsedTime = 0L;
        elapsedTicks = 0;
        messageLevel = 0;
        messageColor = 0;
        messageTimer = 0;
        cellIndex = 0;
        initialCount = 0;
        claimedFlags = 0;
        if (GameState.progress < 23) {
            claimFlag(3);
        }

        if (GameState.progress < 33) {
            claimFlag(2);
        }

        if (cellBestTimes[GameState.currentLevel] == 0) {
            claimFlag(4);
        }
    }

    /**
     * Returns true only on the first claim of bit n since the last reset; every later call returns
     * false. n must be 0..31. For example, claimFlag(3) sets bit 8, and a second claimFlag(3)
     * returns false.
     */
    public static boolean claimFlag(int n) {
        int iota = 1 << n;
        if ((claimedFlags & iota) != 0) {
            return false;
        } else {
            claimedFlags |= iota;
            return true;
        }
    }

    public static void addPoints(int n) {
        stepCount += n;
    }

    public static void recordAnswer(boolean value) {
        if (value) {
            correctCount++;
        } else {
            wrongCount++;
        }
    }

    public static void addCurrentScore(int n) {
        currentScore += n;
    }

    /**
     * Records at most once per openCell call, because pendingRecord is cleared before any array is
     * touched. A zero in a "best" array means no record yet, so the first completion always
     * overwrites it. When flag is false, only the score and point maxima are updated.
     */
    public static void saveCellRecord(boolean flag) {
        if (cellIndex < 0 || cellIndex > 81) {
            cellIndex = 0;
        }

        if (!pendingRecord) {
            return;
        }

        pendingRecord = false;
        elapsedTime = elapsedTicks;
        cellRecords[cellIndex] = GameState.settings.getInt("r4");
        if (flag) {
            // The first clear of any cell except cell 0 earns one budget unit.
            if (cellBestTimes[cellIndex] == 0 && cellIndex > 0) {
                timeBudget++;
            }

            // Only growth over the stored maximum adds budget. For example, a stored 2 and an
            // initialCount of 5 add 3 and store 5.
            if (initialCount > cellMaxInitial[cellIndex]) {
                timeBudget += initialCount - cellMaxInitial[cellIndex];
                cellMaxInitial[cellIndex] = initialCount;
            }

            if (timeBudget > 180) {
                timeBudget = 180;
            }

            if (elapsedTime < cellBestTimes[cellIndex] || cellBestTimes[cellIndex] == 0) {
                cellBestTimes[cellIndex] = (int) elapsedTime;
            }

            if (cellIndex >= highestCell) {
                // Unlocks the next cell but never goes past cell 80.
                highestCell = MathUtil.min(cellIndex + 1, 80);
            }

            if (correctCount < cellMinCorrect[cellIndex] || cellMinCorrect[cellIndex] == 0) {
                cellMinCorrect[cellIndex] = correctCount;
            }

            if (wrongCount < cellMinWrong[cellIndex] || cellMinWrong[cellIndex] == 0) {
                cellMinWrong[cellIndex] = wrongCount;
            }
        }

        if (currentScore > cellScores[cellIndex]) {
            cellScores[cellIndex] = currentScore;
        }

        if (stepCount > cellMaxPoints[cellIndex]) {
            cellMaxPoints[cellIndex] = stepCount;
        }
    }

    /**
     * resetCounters sets cellIndex to 0, so the index has to be assigned after it.
     */
    public static void openCell(int index) {
        pendingRecord = true;
        resetCounters();
        cellIndex = index;
    }

    public static void setInitialCount(int value) {
        initialCount = value;
    }

    /**
     * Tests enabled kind-4 widgets among slots 0..98, then the left corner button. The boolean
     * passed on is true only for event types 64 and 67. Returns the pressed id, 53 for the corner
     * button, or -1.
     */
    public static int handleInput(int type, int x, int y) {
        for (int w = 0; w < 99; w++) {
            if (MainMenuScreen.widgets[w].kind == 4 && MainMenuScreen.widgets[w].enabled) {
                KeyState.testButton(MainMenuScreen.widgets[w].id, 1, type == 64 || type == 67, x, y, MainMenuScreen.widgets[w].x, MainMenuScreen.widgets[w].y, MainMenuScreen.widgets[w].x + MainMenuScreen.widgets[w].width,
                        MainMenuScreen.widgets[w].y + MainMenuScreen.widgets[w].height);
            }
        }

        if (KeyState.getPressed() != -1) {
            return KeyState.getPressed();
        } else {
            if (checkButtonClick(0, type, x, y)) {
                return 53;
            }

            return -1;
        }
    }

    /**
     * Formats milliseconds as mm:ss.cc, each part zero-padded to two digits. For example, 83456
     * gives "01:23.45".
     */
    private static String formatTime(long l) {
        long n = l / 60000L;
        long n1;
        long n2 = (n1 = l % 60000L) / 1000L;
        long n3 = n1 % 1000L / 10L;
        return (new StringBuffer()).append(n < 10L ? "0" : "").append(n).append(":").append(n2 < 10L ? "0" : "").append(n2)
                .append(".").append(n3 < 10L ? "0" : "").append(n3).toString();
    }

    /**
     * Lays out three columns of 128, the remainder, and 128. At a width of 480 the middle column
     * is 224. There are eight rows, alternating scaled gaps with fixed heights. Rows 3, 5 and 7
     * become the centered menu items, and the item for row 5 differs between a win and a loss.
     */
    public static void drawPanels() {
        titleText.clear();
        titleText.setFont(3);
        if (HudRenderer.isMirrored()) {
            titleText.setFont(2);
        }

        if (GameState.levelWon) {
            Layout.setText(titleText,
                    (new StringBuffer()).append("{ac}").append(LevelNames.getName(GameState.currentLevel)).append("{n}").append(TableLoader.getString(121)).toString(),
                    null);
        } else {
            Layout.setText(titleText,
                    (new StringBuffer()).append("{ac}").append(LevelNames.getName(GameState.currentLevel)).append("{n}").append(TableLoader.getString(122)).toString(),
                    null);
        }
        titleText.layout(Gfx.getWidth2(), true);
        firstCaption.clear();
        firstCaption.setFont(2);
        Layout.setText(firstCaption, (new StringBuffer()).append("{al}").append(TableLoader.getString(125)).toString(), null);
        firstCaption.layout(Gfx.getWidth2(), true);
        secondCaption.clear();
        secondCaption.setFont(2);
        Layout.setText(secondCaption, (new StringBuffer()).append("{al}").append(TableLoader.getString(126)).toString(), null);
        secondCaption.layout(Gfx.getWidth2(), true);
        layout.setSize(0, 0, 128);
        layout.setSize(0, 1, Gfx.getWidth2() - 128 - 128);
        layout.setSize(0, 2, 128);
        layout.setSize(1, 0, HudRenderer.scaleY(130));
        layout.setSize(1, 1, 161);
        layout.setSize(1, 2, HudRenderer.scaleY(96));
        layout.setSize(1, 3, 75);
        layout.setSize(1, 4, HudRenderer.scaleY(0));
        layout.setSize(1, 5, 101);
        layout.setSize(1, 6, HudRenderer.scaleY(2));
        layout.setSize(1, 7, 64);
        layout.setOrigin(0, 0);
        layout.update();
        MainMenuScreen.resetWidgets();
        layout.getCell(drawRect, 0, 3);
        MainMenuScreen.addCenteredItem(drawRect[1], HudRenderer.scaleX(316), drawRect[3], 4);
        layout.getCell(drawRect, 0, 5);
        if (GameState.levelWon) {
            MainMenuScreen.addCenteredItem(drawRect[1], HudRenderer.scaleX(284), drawRect[3], 1);
        } else {
            MainMenuScreen.addCenteredItem(drawRect[1], HudRenderer.scaleX(284), drawRect[3], 2);
        }
        layout.getCell(drawRect, 0, 7);
        MainMenuScreen.addCenteredItem(drawRect[1], HudRenderer.scaleX(202), drawRect[3], 2);
    }

    /**
     * Draws fixed 78 px end caps with the middle tiled between them, so width should be at least
     * 156. drawMidBar and drawBottomBar follow the same pattern with caps of 111 and 101.
     */
    public static void drawTopBar(int x, int y, int width) {
        Gfx.drawImage(242, x, y);
        SpriteBatch.drawTiled(243, x + 78, y, width - 78 - 78, 64);
        Gfx.drawImage(244, x + width - 78, y);
    }

    public static void drawMidBar(int x, int y, int width) {
        Gfx.drawImage(239, x, y);
        SpriteBatch.drawTiled(240, x + 111, y, width - 111 - 111, 75);
        Gfx.drawImage(241, x + width - 111, y);
    }

    public static void drawBottomBar(int x, int y, int width) {
        Gfx.drawImage(280, x, y);
        SpriteBatch.drawTiled(281, x + 101, y, width - 101 - 101, 101);
        Gfx.drawImage(282, x + width - 101, y);
    }

    public static void drawBarCentered(int y, int width) {
        drawBottomBar(Gfx.getWidth2() / 2 - width / 2, y, width);
    }

    /**
     * The first argument selects the button type and the second the icon. The button is never
     * drawn pressed.
     */
    public static void drawDialog(int x, int y) {
        drawButton(x, y, false);
    }

    /**
     * Uses the shared drawRect buffer, so its previous contents are overwritten. An anchor value
     * of 65536 places the button at the right or bottom edge. A pressed button uses the sprite two
     * ids higher. Types other than 0 and 1 draw nothing.
     */
    public static void drawButton(int type, int icon, boolean pressed) {
        int[] drawRect = SudokuGame.drawRect;
        if (type == 0) {
            Anchors.load(drawRect, 1);
            Gfx.setColor(65280);
        } else {
            Anchors.load(drawRect, 2);
            Gfx.setColor(16711680);
        }

        int sprite;
        if (drawRect[0] == 65536) {
            drawRect[0] = Gfx.getWidth2() - 63;
            sprite = 250;
        } else {
            drawRect[0] = 0;
            sprite = 249;
        }

        if (drawRect[1] == 65536) {
            drawRect[1] = Gfx.getHeight2() - 76;
        } else {
            drawRect[1] = 0;
        }

        int iconX;
        if (sprite == 249) {
            iconX = drawRect[0] + HudRenderer.roundHalfUp(27);
        } else {
            iconX = drawRect[0] + HudRenderer.roundHalfUp(35);
        }

        int iconY = drawRect[1] + HudRenderer.roundHalfUp(36);
        drawRect[2] = 63;
        drawRect[3] = 76;
        int n3 = 0;
        if (pressed) {
            n3 = 2;
        }

        if (type == 0) {
            Gfx.drawImage(sprite + n3, drawRect[0], drawRect[1]);
            if (KeyState.isPressed(53)) {
                Gfx.drawImage(257, iconX - 57, iconY - 57);
            }

            if (icon != 0) {
                Gfx.drawImage(icon, iconX - Gfx.getImageWidth(icon) / 2, iconY - Gfx.getImageHeight(icon) / 2);
            }
        } else if (type == 1) {
            Gfx.drawImage(sprite + n3, drawRect[0], drawRect[1]);
            if (KeyState.isPressed(54)) {
                Gfx.drawImage(257, iconX - 57, iconY - 57);
            }

            if (icon != 0) {
                Gfx.drawImage(icon, iconX - Gfx.getImageWidth(icon) / 2, iconY - Gfx.getImageHeight(icon) / 2);
            }
        }
    }

    /**
     * Each hotspot starts at 570/640 of the screen height, which is 570 at a height of 640 and 712
     * at a height of 800. A hit clears the pressed state, so the same press is not reported twice.
     */
    public static boolean checkButtonClick(int n, int x, int y, int width) {
        if (n == 0) {
            KeyState.testButton(53, 1, x == 64 || x == 67, y, width, 0, 570 * Gfx.getHeight2() / 640, Gfx.getImageWidth(249), Gfx.getHeight2());
            if (KeyState.getPressed() == 53) {
                KeyState.clearPressed();
                return true;
            }
        }

        if (n == 1) {
            KeyState.testButton(54, 1, x == 64 || x == 67, y, width, Gfx.getWidth2() - Gfx.getImageWidth(250), 570 * Gfx.getHeight2() / 640, Gfx.getWidth2(), Gfx.getHeight2());
            if (KeyState.getPressed() == 54) {
                KeyState.clearPressed();
                return true;
            }
        }

        return false;
    }

    public static void drawGameScreen() {
        HudRenderer.drawOverlay();
        Gfx.drawImage(245, Gfx.getWidth2() - 34, Gfx.getHeight2() - 34);
        int[] drawRect = SudokuGame.drawRect;
        int n = HudRenderer.roundHalfUp(15);
        layout.getCells(drawRect, 0, 0, 3);
        if (GameState.levelWon) {
            Gfx.drawImage(300, (Gfx.getWidth2() - 360) / 2, 0);
        } else {
            Gfx.drawImage(301, (Gfx.getWidth2() - 360) / 2, 0);
        }

        titleText.draw((Gfx.getWidth2() - titleText.getWidth()) / 2, HudRenderer.scaleY(5) + (n + 0), 0, 0);
        titleText.draw((Gfx.getWidth2() - titleText.getWidth()) / 2, HudRenderer.scaleY(5) + n - Gfx.getFontHeight(3) / 10, 1, 1);
        layout.getCells(drawRect, 0, 2, 3);
        int s;
        // With s at 0 or below, no backdrop and no icons are drawn.
        if ((s = GameState.settings.getInt("r4")) > 0) {
            int m = drawRect[1] - 15;
            int i1 = HudRenderer.scaleX(326);
            int y = m;
            int x = Gfx.getWidth2() / 2 - i1 / 2;
            int l = i1;
            int top = y - 4;
            int xx = x;
            Gfx.drawImage(302, xx, top);
            SpriteBatch.drawTiled(303, xx + 100, top, l - 100 - 100, 102);
            Gfx.drawImage(304, xx + l - 100, top);
        }

        int i1;
        int rowY;
        if (!HudRenderer.isMirrored()) {
            // Centers s icons spaced 46 px apart. For example, with s = 3 and a width of 480 the
            // row starts at 171.
            i1 = Gfx.getWidth2() / 2 - s * 46 / 2;
            rowY = drawRect[1] + 25 - 22;
        } else {
            i1 = Gfx.getWidth2() / 2 - s * 46 / 2;
            layout.getCell(drawRect, 1, 1);
            rowY = drawRect[1] + drawRect[3] - drawRect[3] * 28 / 160 - 22;
        }

        for (int i2 = 0; i2 < s; i2++) {
            if (i2 < initialCount) {
                // The icons for the current initial count blink every 500 ticks. Icons below the
                // stored maximum stay lit steadily.
                if (GameScreen.tickCounter % 1000 < 500) {
                    Gfx.drawImage(246, i1 + i2 * 46 + 2, rowY);
                } else {
                    Gfx.drawImage(247, i1 + i2 * 46 + 2, rowY);
                }
            } else if (i2 < cellMaxInitial[GameState.currentLevel]) {
                Gfx.drawImage(246, i1 + i2 * 46 + 2, rowY);
            } else {
                Gfx.drawImage(247, i1 + i2 * 46 + 2, rowY);
            }
        }

        layout.getCell(drawRect, 0, 1);
        int i2 = 0;
        if (HudRenderer.isMirrored()) {
            i2 = 8;
        }

        Gfx.drawImage(305, 0, drawRect[1]);
        Gfx.drawImage(308, drawRect[0] + drawRect[2] * 42 / 122 - 25, drawRect[1] + drawRect[3] * 85 / 150 - 25 + i2 / 2);
        Gfx.drawString(2, (new StringBuffer()).append("").append(correctCount + wrongCount).toString(),
                drawRect[0] + drawRect[2] * 42 / 122 - Gfx.stringWidth(2, (new StringBuffer()).append("").append(correctCount + wrongCount).toString()) / 2,
                drawRect[1] + drawRect[3] - Gfx.getFontHeight(2) - drawRect[3] * 15 / 150 + i2);
        layout.getCell(drawRect, 2, 1);
        if (HudRenderer.isMirrored()) {
            i2 = 8;
        }

        Gfx.drawImage(306, Gfx.getWidth2() - 128, drawRect[1]);
        Gfx.drawImage(309, drawRect[0] + drawRect[2] - drawRect[2] * 42 / 122 - 25, drawRect[1] + drawRect[3] * 85 / 150 - 25 + i2 / 2);
        Gfx.drawString(2, (new StringBuffer()).append("").append(formatTime(elapsedTime)).toString(),
                drawRect[0] + drawRect[2] - drawRect[2] * 105 / 128 / 2 - Gfx.stringWidth(2, (new StringBuffer()).append("").append(formatTime(elapsedTime)).toString()) / 2,
                drawRect[1] + drawRect[3] - Gfx.getFontHeight(2) - drawRect[3] * 15 / 150 + i2);
        int i3 = Gfx.getWidth2() / 2;
        int i4 = 138;
        if (HudRenderer.isMirrored()) {
            i4 = 138 - (HudRenderer.roundHalfUp(25) - 2);
        }

        int i5 = Gfx.stringWidth(6, (new StringBuffer()).append("").append(currentScore).toString());
        int i6 = 0;
        // A score of 1 or of 10..19 is shifted a further 6 px left.
        if (currentScore == 1 || currentScore > 9 && currentScore < 20) {
            i6 = 6;
        }

        Gfx.drawString(6, (new StringBuffer()).append("").append(currentScore).toString(), i3 - i5 / 2 - i6, i4 - Gfx.getFontHeight(6) / 2);
        int i7 = i4 + HudRenderer.roundHalfUp(90);
        if (!HudRenderer.isMirrored()) {
            int i8 = i7 + Gfx.getFontHeight(2);
            Gfx.drawString(2, (new StringBuffer()).append("").append(cellScores[cellIndex]).toString(),
                    i3 - Gfx.stringWidth(2, (new StringBuffer()).append("").append(cellScores[cellIndex]).toString()) / 2, i8 - Gfx.getFontHeight(2) / 2);
        } else {
            Gfx.drawString(2, (new StringBuffer()).append("").append(cellScores[cellIndex]).toString(),
                    i3 - Gfx.stringWidth(2, (new StringBuffer()).append(TableLoader.getString(344)).append(" ").append(cellScores[cellIndex]).toString()) / 2,
                    i7 - Gfx.getFontHeight(2) / 2);
        }

        layout.getCells(drawRect, 0, 3, 3);
        int i8 = drawRect[1];
        int i9 = HudRenderer.roundHalfUp(304);
        drawMidBar(Gfx.getWidth2() / 2 - i9 / 2, i8, i9);
        if (KeyState.isPressed(4)) {
            Gfx.drawImage(298, SudokuGame.drawRect[0] + (SudokuGame.drawRect[2] - 200 >> 1), SudokuGame.drawRect[1] + (SudokuGame.drawRect[3] - 50 >> 1));
        }

        // Shows the remaining budget while fewer than 180 seconds have elapsed, and string 343
        // from then on. The digit count of the remaining value, 1 to 3, widens the row by 20 per
        // digit before centering.
        if (elapsedSeconds < 180) {
            int i11 = 1;
            if (timeBudget - elapsedSeconds > 9) {
                i11 = 2;
            }

            if (timeBudget - elapsedSeconds > 99) {
                i11 = 3;
            }

            int i10 = HudRenderer.roundHalfUp(141 + i11 * 20) + 23 + HudRenderer.roundHalfUp(10) + 44;
            int i13 = Gfx.getWidth2() / 2 - i10 / 2;
            Gfx.drawImage(246, i13, drawRect[1] + drawRect[3] / 2 - 22);
            int i14 = i13 + (44 + HudRenderer.roundHalfUp(10));
            Gfx.drawImage(248, i14, drawRect[1] + drawRect[3] / 2 + Gfx.getFontHeight(6) / 2 - 23);
            i14 += 23;
            drawRect[0] = i14;
            Gfx.drawString(6, (new StringBuffer()).append("").append(timeBudget - elapsedSeconds).toString(), drawRect[0], drawRect[1] + (drawRect[3] - Gfx.getFontHeight(6)) / 2);
            drawRect[0] = i14 + HudRenderer.roundHalfUp(i11 * 20 + 20);
            Gfx.drawString(2, TableLoader.getString(124), drawRect[0], drawRect[1] + drawRect[3] / 2 + Gfx.getFontHeight(6) / 2 - Gfx.getFontHeight(2));
        } else {
            Gfx.drawString(2, TableLoader.getString(343), (Gfx.getWidth2() - Gfx.stringWidth(2, TableLoader.getString(343))) / 2,
                    drawRect[1] + (drawRect[3] - Gfx.getFontHeight(2)) / 2);
        }

        layout.getCells(drawRect, 0, 5, 3);
        drawBarCentered(drawRect[1], HudRenderer.roundHalfUp(284));
        if (GameState.levelWon) {
            if (KeyState.isPressed(1)) {
                Gfx.drawImage(298, SudokuGame.drawRect[0] + (SudokuGame.drawRect[2] - 200 >> 1), SudokuGame.drawRect[1] + (SudokuGame.drawRect[3] - 50 >> 1));
            }

            Gfx.drawString(3, TableLoader.getString(109), drawRect[0] + (drawRect[2] - Gfx.stringWidth(3, TableLoader.getString(109))) / 2,
                    drawRect[1] + (drawRect[3] - Gfx.getFontHeight(3)) / 2);
            layout.getCells(drawRect, 0, 7, 3);
            int i15 = drawRect[1];
            int i16 = HudRenderer.roundHalfUp(202);
            drawTopBar(Gfx.getWidth2() / 2 - i16 / 2, i15 - HudRenderer.roundHalfUp(4), i16);
            if (KeyState.isPressed(2)) {
                Gfx.drawImage(298, SudokuGame.drawRect[0] + (SudokuGame.drawRect[2] - 200 >> 1), SudokuGame.drawRect[1] + (SudokuGame.drawRect[3] - 50 >> 1));
            }

            Gfx.drawString(2, TableLoader.getString(110), drawRect[0] + (drawRect[2] - Gfx.stringWidth(2, TableLoader.getString(110))) / 2,
                    drawRect[1] + (drawRect[3] - Gfx.getFontHeight(2)) / 2 - HudRenderer.roundHalfUp(5));
        } else {
            if (KeyState.isPressed(2)) {
                Gfx.drawImage(298, SudokuGame.drawRect[0] + (SudokuGame.drawRect[2] - 200 >> 1), SudokuGame.drawRect[1] + (SudokuGame.drawRect[3] - 50 >> 1));
            }

            Gfx.drawString(3, TableLoader.getString(110), drawRect[0] + (drawRect[2] - Gfx.stringWidth(3, TableLoader.getString(110))) / 2,
                    drawRect[1] + (drawRect[3] - Gfx.getFontHeight(3)) / 2);
        }

        drawButton(0, 299, false);

        for (int row = 0; row < layout.getColumnCount(); row++) {
            for (int col = 0; col < layout.getRowCount(); col++) {
                layout.getCell(drawRect, row, col);
                Gfx.setColor(13426175);
            }
        }

        if (GameScreen.showSelection) {
            MainMenuScreen.drawSelection(6);
        }
    }

    /**
     * A level of -1 always replaces the message; any other level replaces it only when it is
     * higher than the current one. Each accepted message restarts the timer at 500.
     */
    public static void setMessage(int level, int color) {
        int n = level;
        if (level == -1 || n > messageLevel) {
            messageLevel = n;
            messageColor = color;
            messageTimer = 500;
        }
    }

    public static boolean hasMessage() {
        if (messageLevel != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps drawing values until three distinct ones are held. A duplicate is detected by a linear
     * scan of data[1] up to the count stored in data[0][0].
     */
    public static void fillPuzzleCells() {
        if (puzzleState.size() == 3) {
            return;
        }

        // add distinct random values until the set holds three of them
        while (puzzleState.size() < 3) {
            int value = TimeSource.random(80);

            IntSet state;
            int count = (state = puzzleState).data[0][0];
            int i = 0;

            while (true) {
                int j;
                if (i < count) {
                    if (state.data[1][i] != value) {
                        i++;
                        continue;
                    }

                    j = i;
                } else {
                    j = -1;
                }

                if (j == -1) {
                    puzzleState.add(value);
                }
                break;
            }
        }
    }
}
