/**
 * Collects a sequence of items (plain strings, or int arrays whose first element is a type code),
 * breaks them into lines within a given width, and draws them. layout measures the items one by
 * one and calls addLine whenever a piece overflows, a break item arrives, or a code 5 item ends a
 * line that has content. addLine stores a line record and, unless the line shares a row with the
 * previous one, a row entry holding the running count of drawable units. advance replays the
 * stored lines piece by piece through a 17-slot cursor, and measureItem turns each piece into
 * units, which getLineStart and drawRange use as offsets. Items must be added and layout run
 * before the draw and row queries give results.
 */
public final class TextLayout {
    /**
     * Holds Strings and int[] operations; element 0 of an operation is its type code and the rest
     * are its arguments.
     */
    private final ObjectList items = new ObjectList();
    /**
     * Each line record is {x, top, width, height, end item, end char, segment x, segment y},
     * filled by addLine.
     */
    private final ObjectList lines = new ObjectList();
    /**
     * Flat pairs, two ints per row: the index of the row's first line record and the unit offset
     * where the row starts.
     */
    private final IntList lineStarts = new IntList();
    /**
     * Total drawable units across all lines after the last addLine: characters of text plus one
     * per image or code 2 box.
     */
    private int unitCount;
    private int width;
    private int height;
    /**
     * Starting font for both layout and drawing; font switch items change it only while the items
     * are walked.
     */
    private int font;
    private int verticalAlign;
    /**
     * Cursor slots used by advance: 0-3 piece position and size, 4 item type, 5 line index, 6
     * font, 7 vertical alignment, 8-11 item and char range of the line, 12 line height, 13-14
     * pen position, 15-16 item and char where the piece starts.
     */
    private int[] cursor = new int[17];
    /**
     * Scratch arrays for the span overlap test in addLine; being static, every instance shares
     * them.
     */
    private static final int[] spanA = new int[2];
    private static final int[] spanB = new int[2];

    public TextLayout() {
        reset();
    }

    public final void reset() {
        items.clear();
        lines.clear();
        lineStarts.clear();
        unitCount = 0;
        font = 1;
        // 65536 is 1.0 in 16.16 fixed point, the form every alignment product below is shifted back
        // from.
        verticalAlign = 65536;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final void setFont(int font) {
        this.font = font;
    }

    public final void appendText(String s, int start, int end) {
        items.add(s.substring(start, end));
    }

    public final void addSpace() {
        // Yields a one-character string holding a single space, stored as a text item and measured
        // like any other text.
        String s = new StringBuffer().append("").append(' ').toString();
        items.add(s);
    }

    public final void addImage(int imageId) {
        items.add(new int[]{1, imageId});
    }

    public final void addFontSwitch(int fontId) {
        items.add(new int[]{4, fontId});
    }

    /**
     * Because both coordinates are equal, addLine places a line at a*(maxWidth - w) >> 16: 0 puts
     * it at the left, 65536 at the right, 32768 centred.
     */
    public final void addAlignment(int align) {
        // Code 5 starts a new segment; an alignment passes the same value for both segment
        // coordinates.
        items.add(new int[]{5, align, align});
    }

    /**
     * first and second become the segment x and y that addLine uses as 16.16 fractions of maxWidth
     * and of the line width.
     */
    public final void addRange(int first, int second) {
        items.add(new int[]{5, first, second});
    }

    /**
     * The value is read in 16.16 by advance, where 0 puts a piece at the top of its line and 65536
     * at the bottom.
     */
    public final void addVerticalAlign(int align) {
        items.add(new int[]{6, align});
    }

    public final void addLineBreak() {
        addBreak(0);
    }

    /**
     * The height competes through max with the other pieces, so it is a lower bound on the closed
     * line's height.
     */
    public final void addBreak(int height) {
        items.add(new int[]{7, height});
    }

    /**
     * A gap has the given width and zero height, so it only moves the pen.
     */
    public final void addGap(int width) {
        items.add(new int[]{8, width});
    }

    // Splits the items into lines no wider than maxWidth; trimMargins removes the margin common to all lines.
    public final void layout(int maxWidth, boolean trimMargins) {
        int count = items.size();
        lines.clear();
        width = 0;
        height = 0;
        int lineWidth = 0;
        int lineHeight = 0;
        int index = 0;
        int[] state;
        (state = new int[9])[6] = 0;
        state[7] = 0;
        state[8] = verticalAlign;
        state[4] = font;
        state[5] = 0;
        boolean afterSegment = false;
        while (index < count) {
            // The segment is captured before this item is read, so a code 5 item that closes a
            // line leaves that line with the segment in force before it.
            int segA = state[6];
            int segB = state[7];
            // state[1] is the char position to resume from when the previous pass split this same
            // text item; it is read before clear4 runs.
            int start = state[1];
            int avail = maxWidth - lineWidth;
            SystemUtil.clear4(state);
            int breakKind;
            measure: {
                Object o;
                if ((o = items.get(index)) instanceof int[]) {
                    int[] op;
                    int code = (op = (int[]) o)[0];
                    int arg = op[1];
                    state[0] = code;
                    state[1] = 0;
                    if (code == 0) {
                        // A code 0 item is replaced by a loaded string and then measured as text
                        // below.
                        o = ResourceLoader.getString(arg);
                    } else if (code == 1) {
                        state[2] = ScreenGraphics.getImageWidth(arg);
                        state[3] = ScreenGraphics.getImageHeight(arg);
                    } else if (code == 4) {
                        state[4] = arg;
                    } else if (code == 2) {
                        state[2] = op[2];
                        state[3] = op[3];
                    } else if (code == 8) {
                        state[2] = arg;
                    } else {
                        if (code == 7) {
                            state[3] = arg;
                            breakKind = 1;
                            break measure;
                        }
                        if (code == 5) {
                            state[6] = arg;
                            state[7] = op[2];
                            breakKind = 2;
                            break measure;
                        }
                        if (code == 6) {
                            state[8] = arg;
                        }
                    }
                }
                if (o instanceof String) {
                    String text = (String) o;
                    state[3] = ScreenGraphics.getFontHeight(state[4]);
                    int textLength = text.length();
                    state[2] = ScreenGraphics.getSubstringWidth(state[4], text, start, textLength - start);
                    // Worked case with 10-pixel characters, avail 50 and the text "ab cd ef": the
                    // scan stops at 6 where the width is 60, so the break is the space at 5, the
                    // piece is 50 wide and the next pass resumes at char 6.
                    if (state[2] > avail) {
                        // Find the last word boundary that still fits into the remaining width.
                        int p = start;
                        for (; p < textLength && text.charAt(p) == ' '; p++) {}
                        int wordEnd;
                        for (wordEnd = p; wordEnd < textLength && text.charAt(wordEnd) != ' '; wordEnd++) {}
                        int scan = wordEnd;
                        int breakAt;
                        while (true) {
                            if (scan >= textLength) {
                                breakAt = text.length();
                                break;
                            }
                            if (text.charAt(scan) == ' ') {
                                wordEnd = scan;
                            }
                            // The first word is always kept even if it alone overflows, since
                            // wordEnd starts at its end before any width check.
                            if (ScreenGraphics.getSubstringWidth(state[4], text, p, scan - p) > avail) {
                                breakAt = wordEnd;
                                break;
                            }
                            scan++;
                        }
                        int breakIdx = breakAt;
                        if (breakAt <= textLength) {
                            state[2] = ScreenGraphics.getSubstringWidth(state[4], text, start, breakIdx - start);
                            for (; breakIdx < textLength && text.charAt(breakIdx) == ' '; breakIdx++) {}
                            state[1] = breakIdx;
                            breakKind = 1;
                        } else {
                            // Reached only if breakAt were past the text length; the scan loop
                            // never sets it that high.
                            breakKind = state[2] > avail ? 1 : 0;
                        }
                    } else {
                        breakKind = state[2] > avail ? 1 : 0;
                    }
                } else {
                    breakKind = state[2] > avail ? 1 : 0;
                }
            }
            lineWidth += state[2];
            lineHeight = MathUtil.max(lineHeight, state[3]);
            // A code 5 item closes the line only when it has width, so consecutive segment changes
            // do not add empty lines.
            if (breakKind == 1 || breakKind == 2 && lineWidth > 0) {
                addLine(maxWidth, segA, segB, lineWidth, lineHeight, index, state[1], afterSegment);
                lineHeight = 0;
                lineWidth = 0;
                afterSegment = breakKind == 2;
            }
            // A nonzero state[1] keeps the index on the same text item, so the next pass measures
            // its rest on a new line.
            if (state[1] == 0) {
                index++;
            }
        }
        // Any unfinished content becomes a last line, ending after every item and using the last
        // segment seen.
        if (lineWidth > 0) {
            addLine(maxWidth, state[6], state[7], lineWidth, lineHeight, count, 0, afterSegment);
        }
        if (lines.size() > 0) {
            width = maxWidth;
            if (trimMargins) {
                // Example with maxWidth 100: a line at x 10 with width 60 and one at x 20 with
                // width 70 give left 10 and right 10, so every line moves left by 10 and width
                // becomes 80.
                int left = 0;
                int right = 0;
                for (int pass = 0; pass < 2; pass++) {
                    for (int li = 0; li < lines.size(); li++) {
                        int[] line = (int[]) lines.get(li);
                        if (pass == 0) {
                            int lineLeft;
                            // A line without width counts as half the maxWidth on each side, so it
                            // does not pull the common margins to zero.
                            int lineRight = lineLeft = maxWidth >> 1;
                            if (line[2] > 0) {
                                lineLeft = line[0];
                                lineRight = maxWidth - line[0] - line[2];
                            }
                            if (li == 0) {
                                left = lineLeft;
                                right = lineRight;
                            } else {
                                left = MathUtil.min(left, lineLeft);
                                right = MathUtil.min(right, lineRight);
                            }
                        } else {
                            line[0] -= left;
                        }
                    }
                }
                width = maxWidth - left - right;
            }
            int[] last = (int[]) lines.get(lines.size() - 1);
            // The layout height is the bottom of the last line, which after a row merge is the
            // bottom of that shared row.
            height = last[1] + last[3];
        }
    }

    // After a segment change the new line shares the previous row when their horizontal spans do not overlap.
    private void addLine(int maxWidth, int x, int y, int w, int h, int startIdx, int endIdx, boolean afterSegment) {
        // Stays 1 unless the new line is merged into the previous row.
        int shouldAdd = 1;
        // x0 is in 16.16 fixed point: for x=2, maxWidth=100, y=0 it gives 200*65536... then shifted
        // by 16, so the result is x*maxWidth when y is 0.
        int x0 = x * maxWidth - y * w >> 16;
        int top = 0;
        if (lines.size() > 0) {
            int[] last;
            top = (last = (int[]) lines.get(lines.size() - 1))[1] + last[3];
            // Only a line that follows a segment change may join the previous row, and only when
            // its span and the last line's span do not overlap horizontally.
            if (afterSegment) {
                computeSpan(spanA, w, maxWidth, x, y);
                computeSpan(spanB, last[2], maxWidth, last[6], last[7]);
                if ((spanA[0] < spanB[1] && spanA[1] > spanB[0] ? 1 : 0) == 0) {
                    top = last[1];
                    // Both lines of the merged row get the taller height, so row queries that read
                    // the first record see the row's full height.
                    h = last[3] = MathUtil.max(h, last[3]);
                    shouldAdd = 0;
                }
            }
        }
        if (shouldAdd != 0) {
            // unitCount still holds the units of all earlier lines at this point, because it is
            // recomputed only after the new record is added.
            lineStarts.add(lines.size());
            lineStarts.add(unitCount);
        }
        int[] record = {x0, top, w, h, startIdx, endIdx, x, y};
        lines.add(record);
        int measured = 0;
        resetCursor(cursor);
        // Walks every laid-out piece from the start, so unitCount becomes the running total of
        // drawable units, used as the row's starting offset.
        while (advance(cursor)) {
            measured += measureItem(cursor);
        }
        unitCount = measured;
    }

    private static void computeSpan(int[] span, int length, int maxWidth, int x, int y) {
        // Uses the same 16.16 placement as x0 in addLine; span[1] is the exclusive right edge.
        span[0] = x * maxWidth - y * length >> 16;
        span[1] = span[0] + length;
    }

    private void resetCursor(int[] cur) {
        ArrayUtil.fillInt(cur, 0);
        cur[5] = -1;
        cur[6] = font;
        cur[7] = verticalAlign;
    }

    // Moves the cursor to the next laid-out piece; fills position, size and type of that piece.
    private boolean advance(int[] cur) {
        while (true) {
            int count = lines.size();
            int idx;
            // cur[5] never goes past the last line, so this only stops a cursor when no lines
            // exist at all.
            if ((idx = cur[5]) >= count) {
                return false;
            }
            int itemIdx = cur[8];
            int endItem = cur[9];
            int charPos = cur[10];
            int endChar = cur[11];
            // Item and char positions carry over between lines, so each line continues from where
            // the previous one stopped; text on the end item is emitted only up to the stored char
            // split.
            if (itemIdx < endItem || endChar > 0 && charPos < endChar) {
                Object o = items.get(itemIdx);
                cur[15] = itemIdx;
                cur[16] = charPos;
                int w = 0;
                int h = 0;
                if (o instanceof int[]) {
                    int[] op;
                    int type = (op = (int[]) items.get(itemIdx))[0];
                    int value = op[1];
                    cur[4] = type;
                    if (type == 0) {
                        o = ResourceLoader.getString(value);
                    } else if (type == 1) {
                        w = ScreenGraphics.getImageWidth(value);
                        h = ScreenGraphics.getImageHeight(value);
                    } else if (type != 3) {
                        if (type == 4) {
                            cur[6] = value;
                        } else if (type == 2) {
                            w = op[2];
                            h = op[3];
                        } else if (type == 8) {
                            w = value;
                        } else if (type == 7) {
                            h = value;
                        } else if (type == 6) {
                            cur[7] = value;
                        }
                    }
                }
                if (o instanceof String) {
                    cur[4] = 0;
                    String text;
                    int textLen = (text = (String) o).length();
                    // Before the end item, text runs to its end from the current char, which is
                    // nonzero when the item was split at the end of the previous line.
                    int end = itemIdx == endItem ? endChar : textLen;
                    w = ScreenGraphics.getSubstringWidth(cur[6], text, charPos, end - charPos);
                    h = ScreenGraphics.getFontHeight(cur[6]);
                }
                int x = cur[13];
                // Pieces are aligned to the bottom of the line: the gap to the line height is
                // scaled by the current 16.16 vertical alignment and added to the line top.
                int y = cur[14] + (cur[7] * (cur[12] - h) >> 16);
                cur[0] = x;
                cur[1] = y;
                cur[2] = w;
                cur[3] = h;
                cur[13] += w;
                int nextPos;
                // Items before the end item are emitted whole; on the end item the char position
                // jumps to the split, so the next line resumes inside it.
                if (itemIdx < endItem) {
                    itemIdx++;
                    nextPos = 0;
                } else {
                    nextPos = endChar;
                }
                cur[8] = itemIdx;
                cur[10] = nextPos;
                return true;
            }
            // At the last line the cursor stops without advancing cur[5], so later calls also
            // return false.
            if (idx + 1 >= count) {
                break;
            }
            idx++;
            cur[5] = idx;
            int[] line = (int[]) lines.get(idx);
            cur[13] = line[0];
            cur[14] = line[1];
            cur[12] = line[3];
            cur[9] = line[4];
            cur[11] = line[5];
        }
        return false;
    }

    /**
     * Units per piece: characters for text (type 0, also set for plain strings), one for types 1
     * and 2, none for control items.
     */
    private int measureItem(int[] cur) {
        int type = cur[4];
        int itemIdx = cur[15];
        Object o = items.get(itemIdx);
        switch (type) {
            case 0:
                {
                    int length = ((String) o).length();
                    int charPos = cur[16];
                    int endItem = cur[9];
                    int endChar = cur[11];
                    // For a piece "hello" on the end item with its split at 3 and starting at char
                    // 0, this returns 3.
                    return (itemIdx == endItem ? endChar : length) - charPos;
                }
            case 1:
            case 2:
                return 1;
            default:
                return 0;
        }
    }

    public final int getLineCount() {
        // Counts rows rather than line records, since merged lines share one row entry.
        return lineStarts.size() / 2;
    }

    public final int getLineStart(int line) {
        int idx;
        if ((idx = line << 1) < lineStarts.size()) {
            return lineStarts.get(idx + 1);
        }
        // Past the last row the total unit count is returned, so drawLines can pass lastLine + 1
        // for the final row.
        return unitCount;
    }

    public final void drawLines(int x, int y, int firstLine, int lastLine) {
        // Draws from the first row's unit offset through the unit just before the row after
        // lastLine.
        drawRange(x, y, getLineStart(firstLine), getLineStart(lastLine + 1) - 1);
    }

    public final int getLineHeight(int line) {
        int idx;
        if ((idx = line << 1) < lineStarts.size()) {
            // Reads the first line record of the row, which holds the row height after any merge.
            return ((int[]) lines.get(lineStarts.get(idx)))[3];
        }
        return 0;
    }

    public final void drawAll(int x, int y) {
        drawRange(x, y, -1, -1);
    }

    /**
     * first and last are unit offsets inclusive; drawAll passes -1 to draw every piece without
     * limit.
     */
    public final void drawRange(int x, int y, int first, int last) {
        int color = 0;
        int curFont = font;
        resetCursor(cursor);
        int remaining = -1;
        // Only drawAll passes a first of -1; any range from a row, even an empty one, is counted.
        if (first >= 0) {
            remaining = last - first + 1;
        }
        if (first > 0) {
            // Whole pieces are skipped until at least first units are consumed; row offsets always
            // fall on piece boundaries.
            for (; first > 0; first -= measureItem(cursor)) {
                advance(cursor);
            }
        }
        int clipTop;
        int clipBottom = (clipTop = ScreenGraphics.getClipY()) + ScreenGraphics.getClipHeight();
        // Drawing ends when the lines run out or, for a bounded range, the unit budget reaches
        // zero.
        while (advance(cursor) && remaining != 0) {
            int visible = 0;
            int itemIdx = cursor[15];
            int type = cursor[4];
            int px = x + cursor[0];
            int py = y + cursor[1];
            // The piece is drawn only if its vertical extent touches the clip rectangle; no
            // horizontal test is made.
            if (py + cursor[3] >= clipTop && py < clipBottom) {
                visible = 1;
            }
            Object o;
            if ((o = items.get(itemIdx)) instanceof int[]) {
                int value = ((int[]) items.get(itemIdx))[1];
                if (type == 0) {
                    o = ResourceLoader.getString(value);
                } else if (type == 1) {
                    if (visible != 0) {
                        ScreenGraphics.drawImage(value, px, py);
                    }
                    if (remaining > 0) {
                        remaining--;
                    }
                } else if (type == 3) {
                    // The colour is remembered because each text piece sets it again before
                    // drawing.
                    color = value;
                    ScreenGraphics.setRgb(value);
                } else if (type == 4) {
                    curFont = value;
                } else if (type == 2 && remaining > 0) {
                    remaining--;
                }
            }
            if (o instanceof String) {
                String text;
                int textLen = (text = (String) o).length();
                int start = cursor[16];
                int endItem = cursor[9];
                int endChar = cursor[11];
                int end = itemIdx == endItem ? endChar : textLen;
                ScreenGraphics.setRgb(color);
                int count = end - start;
                // A text piece longer than the units left is cut short, so a range can end inside
                // a line's text.
                if ((remaining > 0 && remaining < count ? 1 : 0) != 0) {
                    count = remaining;
                }
                // Text outside the vertical clip is not drawn but still counts against the range.
                if (visible != 0) {
                    ScreenGraphics.drawSubstring(curFont, text, start, count, px, py);
                }
                if (remaining > 0) {
                    remaining -= count;
                }
            }
        }
    }

    public final String toString() {
        return super.toString();
    }
}
