public final class Hints implements Renderable {
    static HintStore hintStore;

    /**
     * Tests whether the hint identified by <code>hintId</code> has already been
     * used.
     * <p>
     * Hint IDs are translated to a zero-based index
     * (<code>hintId - 217</code>) before querying the store.
     *
     * @param hintId hint identifier
     * @return {@code true} if the hint has been used before
     */
    static boolean isHintUsed(int hintId) {
        return hintStore.isUsed(hintId - 217);
    }

    /**
     * Marks the hint as used if it has not been used yet.
     *
     * @param hintId hint identifier
     * @return {@code true} if the hint was newly marked,
     *         {@code false} if it was already used
     */
    public static boolean useHint(int hintId) {
        if (!isHintUsed(hintId)) {
            hintStore.mark(hintId - 217);
            return true;
        }
        return false;
    }

    /**
     * Displays a hint popup anchored at the given point. The text is wrapped
     * to the space on the side of the anchor facing the screen centre, and the
     * popup opens towards the centre.
     * <p>
     * If the timeout has 10 or less remaining it is reset first, and after the
     * popup is created a 500 ms key delay is scheduled.
     *
     * @param x       screen x of the anchor point
     * @param y       screen y of the anchor point
     * @param hintId  constant-table string identifier for the hint text
     * @param time    display duration, clamped to zero
     * @param delay   added to the popup's start value
     */
    public static void showHint(int x, int y, int hintId, int time, int delay) {
        // In the mirrored layout, the anchor is rotated into screen space: x becomes old y, and y
        // becomes image width - old x. With width 240, the anchor (30, 100) becomes (100, 210).
        // Hints 217, 218, 219 and 242 keep their coordinates.
        boolean rotated = HudRenderer.isMirrored() && HudRenderer.mirrorAllowed;
        if (rotated) {
            // rotated layout: convert the anchor, except for these hints
            switch (hintId) {
                default: {
                    int oldY = y;
                    y = Gfx.getImageWidth(HudRenderer.cachedImageId) - x;
                    x = oldY;
                    break;
                }
                case 217:
                case 218:
                case 219:
                case 242:
                    break;
            }
        }
        // A nearly expired timeout is reset so it does not run out while the hint is showing.
        if (Timeout.instance.remaining() <= 10) {
            Timeout.instance.reset(-1);
        }
        EffectQueue effects;
        effects = GameState.effects;
        String text = TableLoader.textOf(hintId);
        int duration = time;
        if (duration < 0) {
            duration = 0;
        }
        int alignX, alignY;
        int wrapWidth, anchorOffset;
        // The popup opens towards the side with more room. The wrap width is the distance to that
        // screen edge minus the icon size.
        if (x < Gfx.getTargetWidth() / 2) {
            alignX = 0;
            wrapWidth = Gfx.getTargetWidth() - x - HudRenderer.iconSize;
        } else {
            alignX = 8192;
            wrapWidth = x - HudRenderer.iconSize;
        }
        if (y < Gfx.getTargetHeight() / 2) {
            // alignX and alignY are 0 or 8192 and act as factors through FixedMath.fixedToInt.
            // With 0, the popup edge stays at the anchor.
            alignY = 0;
            anchorOffset = Gfx.getTargetHeight() - y;
        } else {
            alignY = 8192;
            anchorOffset = y;
        }
        int padding = HudRenderer.panelLeft + 2 * HudRenderer.rowSpacing;
        int padTop = HudRenderer.panelTop + HudRenderer.marginX;
        int textW;
        String[] lines;
        textW = SpriteBatch.maxWidth(lines = SpriteBatch.wrapText(
                text,
                wrapWidth - padding));
        // Bounds layout: [0..3] box, [4] the constant 2, [5..6] opening direction as +1 or -1,
        // [7..8] text origin, [9] text width.
        Popup popup;
        int left = x - FixedMath.fixedToInt(MathUtil.min(wrapWidth, textW + padding) * alignX);
        int top = y - FixedMath.fixedToInt(anchorOffset * alignY);
        int dirX = alignX == 0 ? 1 : -1;
        int dirY = alignY == 0 ? 1 : -1;
        int totalHeight = Gfx.getFontHeight(2) * lines.length;
        int textX, textY, boxH;
        if (alignX == 0) {
            textX = left + HudRenderer.panelLeft + HudRenderer.rowSpacing;
        } else {
            textX = left + HudRenderer.rowSpacing;
        }
        if (alignY == 0) {
            textY = top + padTop;
            boxH = totalHeight + padTop;
        } else {
            textY = y - padTop - totalHeight;
            boxH = totalHeight + padTop;
            // When the popup sits above the anchor, top is recomputed so the box ends exactly at
            // the anchor.
            top = y - boxH;
        }
        (popup = PopupPool.create(8, effects.pool)).bounds[0] = left;
        popup.bounds[1] = top;
        popup.bounds[2] = textW + padding;
        popup.bounds[3] = boxH;
        popup.bounds[4] = 2;
        popup.bounds[5] = dirX;
        popup.bounds[6] = dirY;
        popup.bounds[7] = textX;
        popup.bounds[8] = textY;
        popup.bounds[9] = textW;
        popup.lines = lines;
        popup.point[0] = x;
        popup.point[1] = y;
        // The start value is the pool's base value plus delay, so a positive delay postpones the
        // popup.
        popup.value = effects.baseValue;
        popup.duration = duration;
        popup.kind = 99;
        popup.value += delay;
        KeyState.schedule(500);
    }

    public static void clearHints() {
        EffectQueue effects;
        effects = GameState.effects;
        Popup next;
        Popup p;
        // The next popup is fetched before the current one may be freed, so the walk is not broken
        // by the removal. Only popups of kind 99 are removed.
        for (p = PopupPool.next(null, effects.pool); p != null; p = next) {
            next = PopupPool.next(p, effects.pool);
            if (p.kind == 99) {
                PopupPool.free(p.handle);
            }
        }
    }

    /**
     * Shows the hints that depend on the current stage and on what a drawn
     * line did. Most of them are anchored at the line's first point.
     *
     * @param points    the line's end points
     * @param resolved  units the line resolved
     * @param sidesLeft sides of the line where units stayed
     */
    public static void checkHints(int[][] points, int resolved, int sidesLeft) {
        // Stage 0 shows no hints.
        if (GameState.stage == 0) {
            return;
        }
        if (GameState.stage == 1 && useHint(234)) {
            clearHints();
            showHint(points[0][0], points[0][1], 234, 6000, 500);
        }
        // Two sides left show hint 235 on every call without marking it used. Otherwise hint 229
        // is shown once.
        if (GameState.stage <= 2 && resolved == 0 && sidesLeft == 2) {
            clearHints();
            showHint(points[0][0], points[0][1], 235, 4000, 0);
        } else if (GameState.stage <= 2 && resolved == 0 && useHint(229)) {
            clearHints();
            showHint(points[0][0], points[0][1], 229, 4000, 0);
        }
        if (GameState.stage == 2 && resolved == 2 && useHint(237)) {
            clearHints();
            showHint(Gfx.getTargetWidth() >> 1, HudRenderer.layoutOffsets[4], 237, 6000, 500);
        }
        if (GameState.stage == 3 && resolved == 3 && useHint(239)) {
            clearHints();
            showHint(points[0][0], points[0][1], 239, 7000, 0);
            SudokuGame.setMessage(7500, 0);
        }
        if (GameState.stage == 5 && resolved > 0 && useHint(243)) {
            clearHints();
            showHint(points[0][0], points[0][1], 243, 5000, 0);
        }
    }

    /**
     * Checks state-level hint conditions and shows the corresponding hint
     * popups. Each hint is shown only once.
     * <p>
     * At stage &gt;= 5 hint 217 is shown, then on later checks hint 219 when
     * there are left charges and hint 218 when there are right charges, one
     * a check, so none is cleared by the next at once.
     * <p>
     * In mode 2 hint 244 is shown at the first used slot, and hint 242 is
     * shown at the anchor area when there are extra charges.
     */
    public static void checkStateHints() {
        if (GameState.stage == 0) {
            return;
        }
        Popup p;
        if (GameState.stage == 1 && useHint(226)) {
            int[][] points = new int[2][2];
            p = null;
            // The anchors come from the first two popups of pool 2. A missing popup leaves its
            // point at (0, 0).
            for (int i = 0; i < 2; i++) {
                if ((p = PopupPool.next(p, 2)) == null) {
                    continue;
                }
                for (int j = 0; j < 2; j++) {
                    points[i][j] = (int) p.point[j];
                }
            }
            showHint(points[0][0], points[0][1], 226, 3500, 1000);
            SudokuGame.setMessage(3500, 1000);
            // The shift binds looser than +, so this is the midpoint: (10 + 30) >> 1 = 20.
            showHint(points[0][0] + points[1][0] >> 1, points[0][1] + points[1][1] >> 1, 227, 7000, 4000);
        }
        if (GameState.stage >= 5) {
            int rowY = HudRenderer.layoutOffsets[4];
            if (useHint(217)) {
                clearHints();
                showHint(HudRenderer.layoutOffsets[2], rowY, 217, 7500, 1000);
                SudokuGame.setMessage(7500, 1000);
            } else if (GameState.leftCharges > 0 && useHint(219)) {
                clearHints();
                showHint(HudRenderer.layoutOffsets[0], rowY, 219, 7500, 1000);
                SudokuGame.setMessage(7500, 1000);
            } else if (GameState.rightCharges > 0 && useHint(218)) {
                clearHints();
                showHint(HudRenderer.layoutOffsets[1], rowY, 218, 7500, 1000);
                SudokuGame.setMessage(7500, 1000);
            }
        }
        if (GameState.mode == 2 && useHint(244)) {
            clearHints();
            for (int i = 0; i < 17; i++) {
                if (!SlotTable.slots[i].used) {
                    continue;
                }
                showHint(SlotTable.slots[i].bounds[0] + (SlotTable.slots[i].bounds[2] >> 1), SlotTable.slots[i].bounds[1] + (SlotTable.slots[i].bounds[3] >> 1), 244, 8000, 0);
                break;
            }
        }
        // Hint 242 is added without clearing the hints already showing.
        if (GameState.extraCharges > 0 && useHint(242)) {
            showHint(HudRenderer.anchorPoint[0] + (HudRenderer.anchorPoint[2] >> 1), HudRenderer.anchorPoint[1] + (HudRenderer.anchorPoint[3] >> 1), 242, 7500, 0);
        }
    }
}
