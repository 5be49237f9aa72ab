public final class FontData implements CustomFont {
    public int imageId;
    public int cellHeight;
    public int originX;
    public int rightPadding;
    public int originY;
    public int topPadding;
    public int lineHeight;
    public int letterSpacing;
    public int maxLines;
    public Font font;
    public int[] glyphMetrics = new int[3];

    /**
     * Height of one line.
     *
     * @return Height of line.
     */
    public final int getLineHeight() {
        return this.lineHeight;
    }

    /**
     * Measure length of a text.
     *
     * @param text   to render
     * @param offset of the fragment
     * @param length of the fragment
     * @return Width of measured text in pixels
     */
    public final int measureWidth(String text, int offset, int length) {
        int total, i, textChar;
        if (length <= 0)
            return 0;
        for (total = 0, i = 0; i < length; i++) {
            textChar = text.charAt(offset + i);
            if (this.font.getGlyph(textChar + 1, this.glyphMetrics))
                total += this.glyphMetrics[0] + this.letterSpacing;
        }
        return total;
    }

    /**
     * Draw a fragment of text, skipping glyphs outside the clip area.
     *
     * @param text   to render
     * @param offset
     * @param length
     * @param dx
     * @param dy
     */
    public final void drawText(String text, int offset, int length, int dx, int dy) {
        int localDX, localDY, textChar, glyphXOffset, sourceX, localMaxX, localMinX, sourceY, end;
        localDY = dy - this.originY;
        localDX = dx - this.originX;
        glyphXOffset = Gfx.getClipY();
        if (localDY >= glyphXOffset + Gfx.getClipHeight() || localDY + this.cellHeight <= glyphXOffset)
          return;  // Text falls outside of clip area
        localMinX = Gfx.getClipX();
        end = offset + length;
        // Across to clip area
        while (offset < end) {
            textChar = text.charAt(offset);
            if (this.font.getGlyph(textChar + 1, this.glyphMetrics)) {
                glyphXOffset = this.glyphMetrics[0];
                if (localDX + glyphXOffset >= localMinX)
                    break;  // Locate first visible letter
                localDX += glyphXOffset + this.letterSpacing;
            }
            ++offset;
        }
        // Print text within clip area
        localMaxX = localMinX + Gfx.getClipWidth();
        while (offset < end && localDX < localMaxX) {
            textChar = text.charAt(offset);
            if (this.font.getGlyph(textChar + 1, this.glyphMetrics)) {
                glyphXOffset = this.glyphMetrics[0];
                sourceX = this.glyphMetrics[1];
                sourceY = this.glyphMetrics[2];
                Gfx.drawImageRegion(this.imageId, sourceX, sourceY, glyphXOffset, this.cellHeight, 0, localDX, localDY);
                localDX += glyphXOffset + this.letterSpacing;
            }
            ++offset;
        }
    }
}
