/**
 * Measures and draws bitmap-font text. Each character is looked up in font under the key char plus
 * one, and the lookup fills the shared glyphMetrics array with the glyph width and two drawing
 * offsets. Widths sum glyph width plus spacing for each character found; characters missing from
 * the font add nothing. drawTextRange first walks past glyphs left of the current clip, then draws
 * until the pen passes the clip's right edge, so text outside the clip costs only lookups.
 */
public final class FontRenderer implements TextMetrics {
    public int imageId;

    public int cellHeight;

    public int originX;

    public int rightPadding;

    public int originY;

    public int bottomPadding;

    public int lineHeight;

    public int spacing;

    public int lineGap;

    public IntHashSet font;

    /**
     * Scratch array rewritten by every lookup: index 0 is the width, and indexes 1 and 2 are the x
     * and y offsets subtracted from the pen when the glyph image is drawn.
     */
    public int[] glyphMetrics = new int[3];

    public final int getLineHeight() {
        return lineHeight;
    }

    public final int getSpacing() {
        return spacing;
    }

    public final int getOriginX() {
        return originX;
    }

    public final int getRightPadding() {
        return rightPadding;
    }

    public final int charWidth(char ch) {
        return font.lookup(ch + 1, glyphMetrics) ? glyphMetrics[0] + spacing : 0;
    }

    public final int stringWidth(String text) {
        int length;
        // For "ab" with widths 5 and 6 and spacing 1, the result is 13, because the spacing after
        // the last character is counted too.
        if((length = text.length()) == 0) return 0;
        int width = 0;

        for(int i = 0; i < length; i++) {
            if(font.lookup(text.charAt(i) + 1, glyphMetrics)) width += glyphMetrics[0] + spacing;
        }
        return width;
    }

    public final int substringWidth(String text, int start, int length) {
        if(length <= 0) return 0;
        int width = 0;

        for(int i = 0; i < length; i++) {
            if(font.lookup(text.charAt(start + i) + 1, glyphMetrics)) width += glyphMetrics[0] + spacing;
        }
        return width;
    }

    public final void drawText(String text, int x, int y) {
        drawTextRange(text, 0, text.length(), x, y);
    }

    public final void drawTextRange(String text, int offset, int length, int x, int y) {
        // The pen starts at the given point minus the origin, so originX and originY shift all
        // text away from the requested position.
        int penX = x - this.originX;

        int penY = y - this.originY;

        int viewX = ScreenGraphics.getClipX();

        int endIndex = offset + length;

        // Skip the glyphs that lie left of the clip area.
        for(; offset < endIndex; offset++) {
            if(font.lookup(text.charAt(offset) + 1, glyphMetrics)) {
                int w = glyphMetrics[0];
                // The first glyph whose right edge reaches the clip's left edge begins the drawing
                // pass at the current pen position.
                if(penX + w >= viewX) {
                    break;
                }
                penX += w + spacing;
            }
        }

        int viewRight = viewX + ScreenGraphics.getClipWidth();

        for(; offset < endIndex && penX < viewRight; offset++) {
            if(font.lookup(text.charAt(offset) + 1, glyphMetrics)) {
                int w = glyphMetrics[0];
                // Each glyph is drawn inside its own clip box of glyph width by cellHeight, which
                // popClip removes after drawing.
                if(GraphicsUtil.intersectClip(penX, penY, w, cellHeight)) {
                    int offsetX = glyphMetrics[1];

                    int offsetY = glyphMetrics[2];
                    ScreenGraphics.drawImage(imageId, penX - offsetX, penY - offsetY);
                    GraphicsUtil.popClip();
                }
                penX += w + spacing;
            }
        }
    }
}
