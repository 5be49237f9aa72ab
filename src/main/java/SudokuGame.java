/**
 * Tracks one attempt at a level, keeps per-level records, and lays out, draws and handles input
 * for the result screen. The static counters are zeroed by resetCounters, opened for a level by
 * openLevel, and fed through addPoints, recordAnswer, addCurrentScore and setInitialCount.
 * commitLevel then folds them into 81-entry per-level arrays, but only after an openLevel call has
 * set pendingRecord. allocateLevelArrays must run before any method that indexes those arrays.
 * buildLayout fills the text layouts, the table and the menu widgets that drawResultScreen and
 * handleInput later read, so it has to run before them.
 */
public final class SudokuGame implements Handler {
    /**
     * Raw tick count of the attempt, copied into elapsedTime when a level is committed.
     */
    public static int elapsedTicks = 0;
    /**
     * Non-zero while a message is shown, which is what isPopupShown reports; only setMessageTime
     * and resetCounters change it.
     */
    public static int messageTimeLeft;
    public static int messageDelay;
    public static int messageTimer;
    /**
     * Starts at 1 and is raised by commitLevel when a level at or above it is finished, never past
     * 80.
     */
    public static int highestUnlocked = 1;
    public static int currentScore = 0;
    public static int correctCount = 0;
    private static int wrongCount = 0;
    public static int stepCount = 0;
    public static long elapsedTime = 0L;
    /**
     * pictureCellsEarned minus this value is the count shown on the result screen while fewer than
     * 180 cells are shown.
     */
    public static int pictureCellsShown = 0;
    /**
     * Set by openLevel and read by commitLevel and the best-score line of drawResultScreen.
     */
    private static int levelIndex = 0;
    public static int initialCount = 0;
    /**
     * Capped at 180 each time a finished level is committed.
     */
    public static int pictureCellsEarned = 0;
    public static int[] levelScores = null;
    public static int[] levelMinCorrect = null;
    public static int[] levelMinWrong = null;
    public static int[] levelMaxPoints = null;
    public static int[] levelBestTimes = null;
    public static int[] levelMaxInitial = null;
    public static int[] levelRecords = null;

    private static TextLayout titleText = new TextLayout();
    private static TextLayout firstCaption = new TextLayout();
    private static TextLayout secondCaption = new TextLayout();
    public static boolean pendingRecord = false;
    /**
     * Column and row sizes are set in buildLayout, and drawResultScreen reads its cells back in
     * the same coordinates.
     */
    private static TableLayout layout = new TableLayout(3, 9);

    /**
     * Scratch rectangle of x, y, width and height that getCell, getCellSpan and drawButton
     * overwrite on every call, so it must be read right after the call that fills it.
     */
    private static final int[] drawRect = new int[4];
    /**
     * Holds up to three distinct values, built by fillPuzzleCells and emptied by resetLevelArrays.
     */
    public static IntList puzzleState = new IntList();
    /** Bit set of flags that have already been claimed since the last reset. */
    private static int claimedFlags = 0;

    /**
     * Must run before resetCounters or resetLevelArrays, since both index these arrays. All of them
     * are indexed by level 0..80.
     */
    public static void allocateLevelArrays() {
        levelScores = new int[81];
        levelMinCorrect = new int[81];
        levelMinWrong = new int[81];
        levelMaxPoints = new int[81];
        levelBestTimes = new int[81];
        levelMaxInitial = new int[81];
        levelRecords = new int[81];
    }

    /**
     * Clears every per-level record and the earned and shown picture cells, then resets the
     * counters of the current attempt.
     */
    public static void resetLevelArrays() {
        for (int n = 0; n < 81; n++) {
            levelScores[n] = 0;
            levelMinCorrect[n] = 0;
            levelMinWrong[n] = 0;
            levelMaxPoints[n] = 0;
            levelBestTimes[n] = 0;
            levelMaxInitial[n] = 0;
            levelRecords[n] = 0;
        }

        pictureCellsEarned = 0;
        pictureCellsShown = 0;
        resetCounters();
        puzzleState.clear();
    }

    /**
     * Starts a fresh attempt. claimedFlags is cleared first, so the pre-claims below decide which
     * flags later claimFlag calls can still win. levelBestTimes must already be allocated, because
     * it is read at GameSession.playState.
     */
    public static void resetCounters() {
        currentScore = 0;
        correctCount = 0;
        wrongCount = 0;
        stepCount = 0;
        elapsedTime = 0L;
        elapsedTicks = 0;
        messageTimeLeft = 0;
        messageDelay = 0;
        messageTimer = 0;
        levelIndex = 0;
        initialCount = 0;
        claimedFlags = 0;
        // Pre-claiming a flag makes later claimFlag calls for it return false for the whole
        // attempt; for example, with playState 10 flags 3 and 2 are both already taken.
        if (GameSession.playState < 23) {
            claimFlag(3);
        }

        if (GameSession.playState < 33) {
            claimFlag(2);
        }

        // A level without a best time yet has flag 4 pre-claimed.
        if (levelBestTimes[GameSession.playState] == 0) {
            claimFlag(4);
        }
    }

    /**
     * Returns true only the first time bit n is claimed since the last reset; for example,
     * claimFlag(3) tests and sets bit value 8, and a second call returns false.
     */
    public static boolean claimFlag(int n) {
        int bit = 1 << n;
        if ((claimedFlags & bit) != 0) {
            return false;
        } else {
            claimedFlags |= bit;
            return true;
        }
    }

    /**
     * stepCount is later stored as the level's maximum in levelMaxPoints.
     */
    public static void addPoints(int n) {
        stepCount += n;
    }

    /**
     * commitLevel keeps the lowest non-zero of each count per finished level, and the result
     * screen shows their sum.
     */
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
     * Records at most once per openLevel call, because pendingRecord is cleared before any array is
     * touched. A zero in a "best" array means no record yet, so the first completion always
     * overwrites it. When finished is false, only the score and point maxima are updated.
     */
    public static void commitLevel(boolean finished) {
        // A negative index, or one above 81, is replaced by level 0 before any record is read or
        // written.
        if (levelIndex < 0 || levelIndex > 81) {
            levelIndex = 0;
        }

        if (!pendingRecord) {
            return;
        }

        pendingRecord = false;
        // Freezes the tick count into the time that formatTime shows on the result screen.
        elapsedTime = elapsedTicks;
        // Stored whether or not the level was finished.
        levelRecords[levelIndex] = GameSession.settings.readValue("r4");
        if (finished) {
            // The first clear of any level except level 0 earns one picture cell.
            if (levelBestTimes[levelIndex] == 0 && levelIndex > 0) {
                pictureCellsEarned++;
            }

            // Only growth over the stored maximum adds picture cells. For example, a stored 2 and an
            // initialCount of 5 add 3 and store 5.
            if (initialCount > levelMaxInitial[levelIndex]) {
                pictureCellsEarned += initialCount - levelMaxInitial[levelIndex];
                levelMaxInitial[levelIndex] = initialCount;
            }

            if (pictureCellsEarned > 180) {
                pictureCellsEarned = 180;
            }

            // A lower time wins, and zero means no time yet; for example, a stored 4200 with an
            // elapsed 5000 stays 4200, while a stored 0 takes 5000.
            if (elapsedTime < levelBestTimes[levelIndex] || levelBestTimes[levelIndex] == 0) {
                levelBestTimes[levelIndex] = (int) elapsedTime;
            }

            if (levelIndex >= highestUnlocked) {
                // Unlocks the next level but never goes past level 80.
                highestUnlocked = MathUtil.min(levelIndex + 1, 80);
            }

            // Same lower-wins rule with zero as unset, applied to the correct-answer count.
            if (correctCount < levelMinCorrect[levelIndex] || levelMinCorrect[levelIndex] == 0) {
                levelMinCorrect[levelIndex] = correctCount;
            }

            if (wrongCount < levelMinWrong[levelIndex] || levelMinWrong[levelIndex] == 0) {
                levelMinWrong[levelIndex] = wrongCount;
            }
        }

        // Score and step maxima update even for an unfinished attempt, and only when strictly
        // higher.
        if (currentScore > levelScores[levelIndex]) {
            levelScores[levelIndex] = currentScore;
        }

        if (stepCount > levelMaxPoints[levelIndex]) {
            levelMaxPoints[levelIndex] = stepCount;
        }
    }

    /**
     * resetCounters sets levelIndex to 0, so the index has to be assigned after it.
     */
    public static void openLevel(int index) {
        pendingRecord = true;
        resetCounters();
        levelIndex = index;
    }

    public static void setInitialCount(int value) {
        initialCount = value;
    }

    /**
     * Returns the id of a released widget or button, or -1 when nothing was released.
     */
    public static int handleInput(int type, int x, int y) {
        // Registers the rectangle of each active widget in group 4 among the first 99 with
        // PointerState, reporting a press when type is 64 or 67.
        for (int w = 0; w < 99; w++) {
            if (MainMenuScreen.widgets[w].group == 4 && MainMenuScreen.widgets[w].active) {
                PointerState.onPointerRegion(MainMenuScreen.widgets[w].actionId, 1, type == 64 || type == 67, x, y, MainMenuScreen.widgets[w].x, MainMenuScreen.widgets[w].y, MainMenuScreen.widgets[w].x + MainMenuScreen.widgets[w].width,
                        MainMenuScreen.widgets[w].y + MainMenuScreen.widgets[w].height);
            }
        }

        // A widget release takes priority over the bottom-left button.
        if (PointerState.getReleasedId() != -1) {
            return PointerState.getReleasedId();
        } else {
            // The bottom-left button reports its own id, 53.
            if (checkButtonClick(0, type, x, y)) {
                return 53;
            }

            return -1;
        }
    }

    /**
     * Formats milliseconds as mm:ss.hh with zero padding; for example, 83456 gives 1 minute, a
     * rest of 23456, 23 seconds and 45 hundredths, so "01:23.45". Minutes are not capped and can
     * grow past two digits.
     */
    private static String formatTime(long millis) {
        long minutes = millis / 60000L;
        long rest;
        long seconds = (rest = millis % 60000L) / 1000L;
        long hundredths = rest % 1000L / 10L;
        return (new StringBuffer()).append(minutes < 10L ? "0" : "").append(minutes).append(":").append(seconds < 10L ? "0" : "").append(seconds)
                .append(".").append(hundredths < 10L ? "0" : "").append(hundredths).toString();
    }

    public static void buildLayout() {
        titleText.reset();
        titleText.setFont(3);
        // A flipped map switches the title to the smaller font 2.
        if (MapRenderer.getFlipped()) {
            titleText.setFont(2);
        }

        // The title is the level index from formatIndex, then a new line, then string 109 after a
        // win or 110 otherwise.
        if (GameSession.roundWon) {
            DialogRenderer.parseMarkup(titleText,
                    (new StringBuffer()).append("{ac}").append(BitMask.formatIndex(GameSession.playState)).append("{n}").append(ResourceLoader.getString(109)).toString(),
                    null);
        } else {
            DialogRenderer.parseMarkup(titleText,
                    (new StringBuffer()).append("{ac}").append(BitMask.formatIndex(GameSession.playState)).append("{n}").append(ResourceLoader.getString(110)).toString(),
                    null);
        }
        titleText.layout(ScreenGraphics.getTargetWidth(), true);
        firstCaption.reset();
        firstCaption.setFont(2);
        DialogRenderer.parseMarkup(firstCaption, (new StringBuffer()).append("{al}").append(ResourceLoader.getString(113)).toString(), null);
        firstCaption.layout(ScreenGraphics.getTargetWidth(), true);
        secondCaption.reset();
        secondCaption.setFont(2);
        DialogRenderer.parseMarkup(secondCaption, (new StringBuffer()).append("{al}").append(ResourceLoader.getString(114)).toString(), null);
        secondCaption.layout(ScreenGraphics.getTargetWidth(), true);
        // Three columns: 128 on each side and the rest in the middle, so a 480-wide target gives a
        // middle of 224.
        layout.setSize(0, 0, 128);
        layout.setSize(0, 1, ScreenGraphics.getTargetWidth() - 128 - 128);
        layout.setSize(0, 2, 128);
        // Rows alternate between height-scaled gaps and the fixed heights of the bars drawn in
        // drawResultScreen: 161, 75, 101 and 64.
        layout.setSize(1, 0, MapRenderer.scaleByHeight(130));
        layout.setSize(1, 1, 161);
        layout.setSize(1, 2, MapRenderer.scaleByHeight(96));
        layout.setSize(1, 3, 75);
        layout.setSize(1, 4, MapRenderer.scaleByHeight(0));
        layout.setSize(1, 5, 101);
        layout.setSize(1, 6, MapRenderer.scaleByHeight(2));
        layout.setSize(1, 7, 64);
        layout.setOrigin(0, 0);
        layout.layout();
        // Widgets are rebuilt from scratch on every layout, so earlier ones do not survive.
        MainMenuScreen.resetWidgets();
        // The last argument, 4, 1 or 2, takes the same values that drawResultScreen checks with
        // isFocusedPointer for the bars in rows 3, 5 and 7.
        layout.getCell(drawRect, 0, 3);
        MainMenuScreen.addCenteredItem(drawRect[1], MapRenderer.scaleByWidth(316), drawRect[3], 4);
        layout.getCell(drawRect, 0, 5);
        if (GameSession.roundWon) {
            MainMenuScreen.addCenteredItem(drawRect[1], MapRenderer.scaleByWidth(284), drawRect[3], 1);
        } else {
            MainMenuScreen.addCenteredItem(drawRect[1], MapRenderer.scaleByWidth(284), drawRect[3], 2);
        }
        layout.getCell(drawRect, 0, 7);
        MainMenuScreen.addCenteredItem(drawRect[1], MapRenderer.scaleByWidth(202), drawRect[3], 2);
    }

    /**
     * Draws a three-part bar 64 high: 78-wide end caps and a tiled middle; for example, a width of
     * 202 leaves 46 to tile.
     */
    public static void drawTopBar(int x, int y, int width) {
        ScreenGraphics.drawImage(242, x, y);
        GraphicsUtil.fillTiles(243, x + 78, y, width - 78 - 78, 64);
        ScreenGraphics.drawImage(244, x + width - 78, y);
    }

    /**
     * Same three-part scheme with 111-wide caps and a middle tiled 75 high; for example, a width
     * of 304 leaves 82.
     */
    public static void drawMidBar(int x, int y, int width) {
        ScreenGraphics.drawImage(239, x, y);
        GraphicsUtil.fillTiles(240, x + 111, y, width - 111 - 111, 75);
        ScreenGraphics.drawImage(241, x + width - 111, y);
    }

    /**
     * Same three-part scheme with 101-wide caps and a middle tiled 101 high.
     */
    public static void drawBottomBar(int x, int y, int width) {
        ScreenGraphics.drawImage(280, x, y);
        GraphicsUtil.fillTiles(281, x + 101, y, width - 101 - 101, 101);
        ScreenGraphics.drawImage(282, x + width - 101, y);
    }

    /**
     * Centers a bottom-style bar on the target width at the given y.
     */
    public static void drawBarCentered(int y, int width) {
        drawBottomBar(ScreenGraphics.getTargetWidth() / 2 - width / 2, y, width);
    }

    public static void drawUnpressedButton(int type, int icon) {
        drawButton(type, icon, false);
    }

    /**
     * Places a 63 by 76 button in the bottom-left corner for type 0 and in the bottom-right corner
     * for any other type, but only types 0 and 1 draw anything.
     */
    public static void drawButton(int type, int icon, boolean pressed) {
        if (type == 0) {
            // A value of 65536 in a slot selects the right or bottom edge in the steps below; both
            // branches pick the bottom edge.
            drawRect[0] = 0;
            drawRect[1] = 65536;
            ScreenGraphics.setRgb(65280);
        } else {
            drawRect[0] = 65536;
            drawRect[1] = 65536;
            ScreenGraphics.setRgb(16711680);
        }

        int sprite;
        if (drawRect[0] == 65536) {
            drawRect[0] = ScreenGraphics.getTargetWidth() - 63;
            sprite = 250;
        } else {
            drawRect[0] = 0;
            sprite = 249;
        }

        if (drawRect[1] == 65536) {
            drawRect[1] = ScreenGraphics.getTargetHeight() - 76;
        } else {
            drawRect[1] = 0;
        }

        int iconX;
        // The icon center sits 27 in from the left button's edge and 35 in from the right
        // button's, with 36 down for both.
        if (sprite == 249) {
            iconX = drawRect[0] + MapRenderer.roundToInt(27);
        } else {
            iconX = drawRect[0] + MapRenderer.roundToInt(35);
        }

        int iconY = drawRect[1] + MapRenderer.roundToInt(36);
        drawRect[2] = 63;
        drawRect[3] = 76;
        int pressedOffset = 0;
        // The pressed sprite is the one two indices above the normal one, for example 251 for 249.
        if (pressed) {
            pressedOffset = 2;
        }

        if (type == 0) {
            ScreenGraphics.drawImage(sprite + pressedOffset, drawRect[0], drawRect[1]);
            // The focus image 257 is drawn 57 up and left of the icon center when pointer 53 is
            // focused, and 54 for type 1.
            if (PointerState.isFocusedPointer(53)) {
                ScreenGraphics.drawImage(257, iconX - 57, iconY - 57);
            }

            // Icon 0 means no icon; any other icon is centered on the computed point.
            if (icon != 0) {
                ScreenGraphics.drawImage(icon, iconX - ScreenGraphics.getImageWidth(icon) / 2, iconY - ScreenGraphics.getImageHeight(icon) / 2);
            }
        } else if (type == 1) {
            ScreenGraphics.drawImage(sprite + pressedOffset, drawRect[0], drawRect[1]);
            if (PointerState.isFocusedPointer(54)) {
                ScreenGraphics.drawImage(257, iconX - 57, iconY - 57);
            }

            if (icon != 0) {
                ScreenGraphics.drawImage(icon, iconX - ScreenGraphics.getImageWidth(icon) / 2, iconY - ScreenGraphics.getImageHeight(icon) / 2);
            }
        }
    }

    /**
     * Registers the region of button 0 or 1 and returns true only if that button's id was just
     * released, consuming the release so it fires once.
     */
    public static boolean checkButtonClick(int button, int type, int x, int y) {
        if (button == 0) {
            // The region spans from 570/640 of the target height to the bottom, for example from y
            // 712 on an 800-high target, and is as wide as sprite 249.
            PointerState.onPointerRegion(53, 1, type == 64 || type == 67, x, y, 0, 570 * ScreenGraphics.getTargetHeight() / 640, ScreenGraphics.getImageWidth(249), ScreenGraphics.getTargetHeight());
            if (PointerState.getReleasedId() == 53) {
                PointerState.consumeReleased();
                return true;
            }
        }

        if (button == 1) {
            // Mirrors the left region against the right edge, using sprite 250's width and id 54.
            PointerState.onPointerRegion(54, 1, type == 64 || type == 67, x, y, ScreenGraphics.getTargetWidth() - ScreenGraphics.getImageWidth(250), 570 * ScreenGraphics.getTargetHeight() / 640, ScreenGraphics.getTargetWidth(), ScreenGraphics.getTargetHeight());
            if (PointerState.getReleasedId() == 54) {
                PointerState.consumeReleased();
                return true;
            }
        }

        return false;
    }

    /**
     * Draws the result screen from the cells computed in buildLayout, so buildLayout must run
     * first.
     */
    public static void drawResultScreen() {
        MapRenderer.drawOverlay();
        ScreenGraphics.drawImage(245, ScreenGraphics.getTargetWidth() - 34, ScreenGraphics.getTargetHeight() - 34);
        int titleGap = MapRenderer.roundToInt(15);
        layout.getCellSpan(drawRect, 0, 0, 3);
        // A 360-wide banner is centered at the top: 300 after a win, 301 otherwise.
        if (GameSession.roundWon) {
            ScreenGraphics.drawImage(300, (ScreenGraphics.getTargetWidth() - 360) / 2, 0);
        } else {
            ScreenGraphics.drawImage(301, (ScreenGraphics.getTargetWidth() - 360) / 2, 0);
        }

        titleText.drawLines((ScreenGraphics.getTargetWidth() - titleText.getWidth()) / 2, MapRenderer.scaleByHeight(5) + (titleGap + 0), 0, 0);
        titleText.drawLines((ScreenGraphics.getTargetWidth() - titleText.getWidth()) / 2, MapRenderer.scaleByHeight(5) + titleGap - ScreenGraphics.getFontHeight(3) / 10, 1, 1);
        layout.getCellSpan(drawRect, 0, 2, 3);
        int iconCount;
        // With iconCount at 0 or below, no backdrop and no icons are drawn.
        if ((iconCount = GameSession.settings.readValue("r4")) > 0) {
            int y = drawRect[1] - 15;
            int width = MapRenderer.scaleByWidth(326);
            int x = ScreenGraphics.getTargetWidth() / 2 - width / 2;
            int top = y - 4;
            ScreenGraphics.drawImage(302, x, top);
            GraphicsUtil.fillTiles(303, x + 100, top, width - 100 - 100, 102);
            ScreenGraphics.drawImage(304, x + width - 100, top);
        }

        int rowX;
        int rowY;
        if (!MapRenderer.getFlipped()) {
            // Centers iconCount icons spaced 46 px apart. For example, with iconCount = 3 and a width
            // of 480 the row starts at 171.
            rowX = ScreenGraphics.getTargetWidth() / 2 - iconCount * 46 / 2;
            rowY = drawRect[1] + 25 - 22;
        } else {
            rowX = ScreenGraphics.getTargetWidth() / 2 - iconCount * 46 / 2;
            layout.getCell(drawRect, 1, 1);
            rowY = drawRect[1] + drawRect[3] - drawRect[3] * 28 / 160 - 22;
        }

        // Icons below initialCount blink between 246 and 247 every 500 of tickCounter modulo 1000,
        // icons below the stored maximum for playState show 246, and the rest show 247.
        for (int icon = 0; icon < iconCount; icon++) {
            if (icon < initialCount) {
                if (MainScreen.tickCounter % 1000 < 500) {
                    ScreenGraphics.drawImage(246, rowX + icon * 46 + 2, rowY);
                } else {
                    ScreenGraphics.drawImage(247, rowX + icon * 46 + 2, rowY);
                }
            } else if (icon < levelMaxInitial[GameSession.playState]) {
                ScreenGraphics.drawImage(246, rowX + icon * 46 + 2, rowY);
            } else {
                ScreenGraphics.drawImage(247, rowX + icon * 46 + 2, rowY);
            }
        }

        // The left panel shows the total of correct and wrong answers, dropped by 8 when the map
        // is flipped.
        layout.getCell(drawRect, 0, 1);
        int shift = 0;
        if (MapRenderer.getFlipped()) {
            shift = 8;
        }

        ScreenGraphics.drawImage(305, 0, drawRect[1]);
        ScreenGraphics.drawImage(308, drawRect[0] + drawRect[2] * 42 / 122 - 25, drawRect[1] + drawRect[3] * 85 / 150 - 25 + shift / 2);
        ScreenGraphics.drawString(2, (new StringBuffer()).append("").append(correctCount + wrongCount).toString(),
                drawRect[0] + drawRect[2] * 42 / 122 - ScreenGraphics.getStringWidth(2, (new StringBuffer()).append("").append(correctCount + wrongCount).toString()) / 2,
                drawRect[1] + drawRect[3] - ScreenGraphics.getFontHeight(2) - drawRect[3] * 15 / 150 + shift);
        // The right panel shows elapsedTime in formatTime's layout.
        layout.getCell(drawRect, 2, 1);
        if (MapRenderer.getFlipped()) {
            shift = 8;
        }

        ScreenGraphics.drawImage(306, ScreenGraphics.getTargetWidth() - 128, drawRect[1]);
        ScreenGraphics.drawImage(309, drawRect[0] + drawRect[2] - drawRect[2] * 42 / 122 - 25, drawRect[1] + drawRect[3] * 85 / 150 - 25 + shift / 2);
        ScreenGraphics.drawString(2, (new StringBuffer()).append("").append(formatTime(elapsedTime)).toString(),
                drawRect[0] + drawRect[2] - drawRect[2] * 105 / 128 / 2 - ScreenGraphics.getStringWidth(2, (new StringBuffer()).append("").append(formatTime(elapsedTime)).toString()) / 2,
                drawRect[1] + drawRect[3] - ScreenGraphics.getFontHeight(2) - drawRect[3] * 15 / 150 + shift);
        int centerX = ScreenGraphics.getTargetWidth() / 2;
        int scoreY = 138;
        // A flipped map lifts the score by roundToInt(25) minus 2.
        if (MapRenderer.getFlipped()) {
            scoreY = 138 - (MapRenderer.roundToInt(25) - 2);
        }

        int scoreWidth = ScreenGraphics.getStringWidth(6, (new StringBuffer()).append("").append(currentScore).toString());
        int nudge = 0;
        // Scores of 1 and of 10 to 19 are moved 6 px left of center.
        if (currentScore == 1 || currentScore > 9 && currentScore < 20) {
            nudge = 6;
        }

        ScreenGraphics.drawString(6, (new StringBuffer()).append("").append(currentScore).toString(), centerX - scoreWidth / 2 - nudge, scoreY - ScreenGraphics.getFontHeight(6) / 2);
        int bestY = scoreY + MapRenderer.roundToInt(90);
        // Unflipped, the best score is a bare number one font line below bestY; flipped, it is
        // prefixed with string 332 and centered on bestY.
        if (!MapRenderer.getFlipped()) {
            int lineY = bestY + ScreenGraphics.getFontHeight(2);
            ScreenGraphics.drawString(2, (new StringBuffer()).append("").append(levelScores[levelIndex]).toString(),
                    centerX - ScreenGraphics.getStringWidth(2, (new StringBuffer()).append("").append(levelScores[levelIndex]).toString()) / 2, lineY - ScreenGraphics.getFontHeight(2) / 2);
        } else {
            ScreenGraphics.drawString(2, (new StringBuffer()).append(ResourceLoader.getString(332)).append(" ").append(levelScores[levelIndex]).toString(),
                    centerX - ScreenGraphics.getStringWidth(2, (new StringBuffer()).append(ResourceLoader.getString(332)).append(" ").append(levelScores[levelIndex]).toString()) / 2,
                    bestY - ScreenGraphics.getFontHeight(2) / 2);
        }

        // Row 3 holds the mid bar, with the 298 highlight when pointer 4 is focused.
        layout.getCellSpan(drawRect, 0, 3, 3);
        int barY = drawRect[1];
        int barWidth = MapRenderer.roundToInt(304);
        drawMidBar(ScreenGraphics.getTargetWidth() / 2 - barWidth / 2, barY, barWidth);
        if (PointerState.isFocusedPointer(4)) {
            ScreenGraphics.drawImage(298, SudokuGame.drawRect[0] + (SudokuGame.drawRect[2] - 200 >> 1), SudokuGame.drawRect[1] + (SudokuGame.drawRect[3] - 50 >> 1));
        }

        // Shows the picture cells still to show while fewer than 180 are shown, and string 343
        // from then on. The digit count of the remaining value, 1 to 3, widens the row by 20 per
        // digit before centering.
        if (pictureCellsShown < 180) {
            // The remaining count sets digits to 1, 2 or 3, so 5 gives 1, 42 gives 2 and 150 gives
            // 3.
            int digits = 1;
            if (pictureCellsEarned - pictureCellsShown > 9) {
                digits = 2;
            }

            if (pictureCellsEarned - pictureCellsShown > 99) {
                digits = 3;
            }

            int rowWidth = MapRenderer.roundToInt(141 + digits * 20) + 23 + MapRenderer.roundToInt(10) + 44;
            int rowStart = ScreenGraphics.getTargetWidth() / 2 - rowWidth / 2;
            ScreenGraphics.drawImage(246, rowStart, drawRect[1] + drawRect[3] / 2 - 22);
            int textX = rowStart + (44 + MapRenderer.roundToInt(10));
            ScreenGraphics.drawImage(248, textX, drawRect[1] + drawRect[3] / 2 + ScreenGraphics.getFontHeight(6) / 2 - 23);
            textX += 23;
            drawRect[0] = textX;
            ScreenGraphics.drawString(6, (new StringBuffer()).append("").append(pictureCellsEarned - pictureCellsShown).toString(), drawRect[0], drawRect[1] + (drawRect[3] - ScreenGraphics.getFontHeight(6)) / 2);
            drawRect[0] = textX + MapRenderer.roundToInt(digits * 20 + 20);
            ScreenGraphics.drawString(2, ResourceLoader.getString(112), drawRect[0], drawRect[1] + drawRect[3] / 2 + ScreenGraphics.getFontHeight(6) / 2 - ScreenGraphics.getFontHeight(2));
        } else {
            ScreenGraphics.drawString(2, ResourceLoader.getString(331), (ScreenGraphics.getTargetWidth() - ScreenGraphics.getStringWidth(2, ResourceLoader.getString(331))) / 2,
                    drawRect[1] + (drawRect[3] - ScreenGraphics.getFontHeight(2)) / 2);
        }

        // Row 5 holds a bottom bar; after a win it shows string 97 under focus 1, and row 7 adds a
        // top bar with string 98 under focus 2.
        layout.getCellSpan(drawRect, 0, 5, 3);
        drawBarCentered(drawRect[1], MapRenderer.roundToInt(284));
        if (GameSession.roundWon) {
            if (PointerState.isFocusedPointer(1)) {
                ScreenGraphics.drawImage(298, SudokuGame.drawRect[0] + (SudokuGame.drawRect[2] - 200 >> 1), SudokuGame.drawRect[1] + (SudokuGame.drawRect[3] - 50 >> 1));
            }

            ScreenGraphics.drawString(3, ResourceLoader.getString(97), drawRect[0] + (drawRect[2] - ScreenGraphics.getStringWidth(3, ResourceLoader.getString(97))) / 2,
                    drawRect[1] + (drawRect[3] - ScreenGraphics.getFontHeight(3)) / 2);
            layout.getCellSpan(drawRect, 0, 7, 3);
            int retryY = drawRect[1];
            int retryWidth = MapRenderer.roundToInt(202);
            drawTopBar(ScreenGraphics.getTargetWidth() / 2 - retryWidth / 2, retryY - MapRenderer.roundToInt(4), retryWidth);
            if (PointerState.isFocusedPointer(2)) {
                ScreenGraphics.drawImage(298, SudokuGame.drawRect[0] + (SudokuGame.drawRect[2] - 200 >> 1), SudokuGame.drawRect[1] + (SudokuGame.drawRect[3] - 50 >> 1));
            }

            ScreenGraphics.drawString(2, ResourceLoader.getString(98), drawRect[0] + (drawRect[2] - ScreenGraphics.getStringWidth(2, ResourceLoader.getString(98))) / 2,
                    drawRect[1] + (drawRect[3] - ScreenGraphics.getFontHeight(2)) / 2 - MapRenderer.roundToInt(5));
        } else {
            if (PointerState.isFocusedPointer(2)) {
                ScreenGraphics.drawImage(298, SudokuGame.drawRect[0] + (SudokuGame.drawRect[2] - 200 >> 1), SudokuGame.drawRect[1] + (SudokuGame.drawRect[3] - 50 >> 1));
            }

            ScreenGraphics.drawString(3, ResourceLoader.getString(98), drawRect[0] + (drawRect[2] - ScreenGraphics.getStringWidth(3, ResourceLoader.getString(98))) / 2,
                    drawRect[1] + (drawRect[3] - ScreenGraphics.getFontHeight(3)) / 2);
        }

        // The result screen always shows the bottom-left button with icon 299, unpressed.
        drawButton(0, 299, false);

        for (int row = 0; row < layout.getColumnCount(); row++) {
            for (int col = 0; col < layout.getRowCount(); col++) {
                layout.getCell(drawRect, row, col);
                ScreenGraphics.setRgb(13426175);
            }
        }

        // The selection frame is drawn only when the last input came from keys.
        if (MainScreen.lastInputWasKey) {
            MainMenuScreen.drawSelection(6);
        }
    }

    /**
     * A duration of -1 always replaces the message; any other duration replaces it only when it is
     * longer than the current one. Each accepted message restarts the timer at 500.
     */
    public static void setMessageTime(int duration, int delay) {
        if (duration == -1 || duration > messageTimeLeft) {
            messageTimeLeft = duration;
            messageDelay = delay;
            messageTimer = 500;
        }
    }

    /**
     * Also true when messageTimeLeft is -1, because any non-zero value counts.
     */
    public static boolean isPopupShown() {
        if (messageTimeLeft != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns at once when three values are already held, so repeated calls do not replace them.
     */
    public static void fillPuzzleCells() {
        if (puzzleState.size() == 3) {
            return;
        }

        // add distinct random values until the set holds three of them
        while (puzzleState.size() < 3) {
            int value = SystemUtil.nextRandom(80);

            // Reads the list's raw storage, with the count in data[0][0] and the values in
            // data[1], and scans them linearly for a duplicate.
            int count = puzzleState.data[0][0];
            int i = 0;

            while (true) {
                int j;
                if (i < count) {
                    if (puzzleState.data[1][i] != value) {
                        i++;
                        continue;
                    }

                    j = i;
                } else {
                    j = -1;
                }

                // A value that is already present is dropped and the outer loop draws again until
                // three distinct values are held.
                if (j == -1) {
                    puzzleState.add(value);
                }
                break;
            }
        }
    }
}
