/**
 * Font contract for text layout: metrics, character and string widths, and drawing of whole or
 * partial strings.
 */
public interface TextMetrics {
    int getLineHeight();

    int getSpacing();

    int getOriginX();

    int getRightPadding();

    int charWidth(char c);

    int stringWidth(String text);

    int substringWidth(String text, int start, int length);

    void drawText(String text, int x, int y);

    void drawTextRange(String text, int offset, int length, int x, int y);
}
