/*
 * Draws text in a MIDP Font, optionally with a shadow copy one pixel right and down, and measures
 * text for layout. The static methods parse markup into a TextLayout. Plain text runs go to
 * appendText, and {…} commands become font, image, break, space, gap, alignment, range and
 * vertical alignment calls. Font and image values can be mapped through lookup arrays.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DialogRenderer implements TextMetrics {
	private int color;
	private Font font;
	private int shadowColor;
	private int[] shadowOffsets;

	public DialogRenderer() {
	}

	public static void parseMarkup(TextLayout layout, String text, int[] fonts) {
		parseMarkupWithImages(layout, text, fonts, null);
	}

	public static void parseMarkupWithImages(TextLayout layout, String text, int[] fonts, int[] images) {
		int textLen = text.length();
		int segmentLen;

		// pos jumps to segmentLen on each pass, so "ab{n}c" yields the segments "ab", "{n}" and
		// "c".
		for (int pos = 0; pos < textLen; pos = segmentLen) {
			int segmentStart = pos;
			// a segment is one {...} command or plain text up to the next unescaped '{'
			if (text.charAt(segmentStart) != '{') {
				int scan = segmentStart;
				while (true) {
					if ((scan = text.indexOf(123, scan)) < 0) {
						segmentLen = text.length();
						break;
					}
					// A '{' preceded by a backslash does not end the text run, and the backslash
					// stays in the appended text.
					if (scan <= 0 || text.charAt(scan - 1) != '\\') {
						segmentLen = scan;
						break;
					}
					scan++;
				}
			} else {
				int close = text.indexOf(125, segmentStart + 1);
				segmentLen = close < 0 ? text.length() : close + 1;
			}
			if (text.charAt(pos) == '{') {
				char cmd = text.charAt(++pos);
				switch (cmd) {
				case 'a':
					int anchor = parseAnchor(text, pos + 1);
					int next;
					// {a50,r} gives addRange(32768, 65536). Without a comma inside the command,
					// {ar} gives addAlignment(65536).
					if ((next = text.indexOf(44, pos)) > pos && next < segmentLen) {
						layout.addRange(anchor, parseAnchor(text, next + 1));
					} else {
						layout.addAlignment(anchor);
					}
					break;
				case 'c':
				case 'f':
				case 'i':
					// Skips the command letter. For 'f' the number indexes fonts and for 'i' it
					// indexes images when those arrays are given; otherwise the number is used as
					// is.
					++pos;
					int value = parseNumber(text, pos);
					if (cmd == 'f') {
						layout.addFontSwitch(fonts == null ? value : fonts[value]);
					} else if (cmd == 'i') {
						layout.addImage(images == null ? value : images[value]);
					}
					break;
				case 'n': // line break, optionally followed by a number
					if (text.charAt(++pos) == '}') {
						layout.addLineBreak();
					} else {
						// {n} is a bare line break, while {n12} adds addBreak(12) after the break.
						int height = parseNumber(text, pos);
						layout.addLineBreak();
						layout.addBreak(height);
					}
					break;
				case 's':
					if (text.charAt(++pos) == '}') {
						layout.addSpace();
					} else {
						layout.addGap(parseNumber(text, pos));
					}
					break;
				case 'y':
					layout.addVerticalAlign(parseAnchor(text, pos + 1));
				}
			} else {
				layout.appendText(text, pos, segmentLen);
			}
		}

	}

	/**
	 * Returns a 16.16 fraction. Digits are read as a percentage, so "50" gives 32768. 'c' gives
	 * one half, 'r' or 'b' gives 65536, and 'l', 't' or anything else gives 0.
	 */
	private static int parseAnchor(String text, int pos) {
		char ch;
		if ((ch = text.charAt(pos)) >= '0' && ch <= '9') {
			return (parseNumber(text, pos) << 16) / 100;
		} else if (ch != 'l' && ch != 't') {
			return ch != 'r' && ch != 'b' ? (ch == 'c' ? 32768 : 0) : 65536;
		} else {
			return 0;
		}
	}

	/**
	 * Reads decimal digits until the first non-digit. A character must follow the digits, since
	 * charAt past the end throws. No digits gives 0.
	 */
	private static int parseNumber(String text, int pos) {
		int result = 0;
		char ch;
		while ((ch = text.charAt(pos++)) >= '0' && ch <= '9') {
			result = result * 10 + ch - 48;
		}

		return result;
	}

	public DialogRenderer(int attrs, int textColor, int shadowClr) {
		this.color = textColor;
		// attrs packs the MIDP font fields: face in the bits of 96, style in 7 and size in 24.
		this.font = Font.getFont(attrs & 96, attrs & 7, attrs & 24);
		// -1 means no shadow; otherwise one shadow is drawn at offset (1, 1).
		if (shadowClr != -1) {
			this.shadowColor = shadowClr;
			this.shadowOffsets = new int[2];
			this.shadowOffsets[0] = 1;
			this.shadowOffsets[1] = 1;
		}
	}

	public final int getLineHeight() {
		return this.font.getHeight();
	}

	public final int getSpacing() {
		return 0;
	}

	public final int getOriginX() {
		return 0;
	}

	public final int getRightPadding() {
		return 0;
	}

	public final int charWidth(char ch) {
		return this.font.charWidth(ch);
	}

	public final int stringWidth(String str) {
		return this.font.stringWidth(str);
	}

	public final int substringWidth(String str, int offset, int length) {
		return this.font.charsWidth(str.toCharArray(), offset, length);
	}

	public final void drawText(String str, int dx, int dy) {
		Graphics g;
		(g = ScreenGraphics.targetGraphics).setFont(this.font);
		if (this.shadowOffsets != null) {
			g.setColor(this.shadowColor);

			// Offsets are stored as x,y pairs, and each pair draws one shadow copy beneath the
			// main text.
			for (int shadowIdx = 0; shadowIdx < this.shadowOffsets.length; shadowIdx += 2) {
				g.drawString(str, dx + this.shadowOffsets[shadowIdx], dy + this.shadowOffsets[shadowIdx + 1], 0);
			}
		}

		// A colour of -1 keeps the current Graphics colour, which is the shadow colour when a
		// shadow was just drawn.
		if (this.color != -1) {
			g.setColor(this.color);
		}

		g.drawString(str, dx, dy, 0);
	}

	public final void drawTextRange(String str, int offset, int length, int x, int y) {
		Graphics g;
		(g = ScreenGraphics.targetGraphics).setFont(this.font);
		char[] chars = str.toCharArray();
		if (this.shadowOffsets != null) {
			g.setColor(this.shadowColor);

			for (int shadowIdx = 0; shadowIdx < this.shadowOffsets.length; shadowIdx += 2) {
				g.drawChars(chars, offset, length, x + this.shadowOffsets[shadowIdx], y + this.shadowOffsets[shadowIdx + 1], 0);
			}
		}

		if (this.color != -1) {
			g.setColor(this.color);
		}

		g.drawChars(chars, offset, length, x, y, 0);
	}
}
