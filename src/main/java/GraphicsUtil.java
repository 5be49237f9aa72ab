/**
 * Shared 2D graphics utility: clip management, tiling, fills, line drawing, and text wrapping.
 * Maintains a clip stack for hierarchical rendering.
 */
public final class GraphicsUtil {

	/** Saved clip rectangle: {x, y, w, h}. */
	private static int[] clipRect = new int[4];

	/** Clip state stack. */
	private static int[][] clipStack = new int[8][4];

	/** Current clip stack depth. */
	private static int clipDepth;

	/** Reset clip to full viewport. */
	public static void resetClip() {
		ScreenGraphics.setClip(0, 0, ScreenGraphics.getTargetWidth(), ScreenGraphics.getTargetHeight());
	}

	/** Apply a clip rectangle. */
	public static void setClip(int[] rect) {
		ScreenGraphics.setClip(rect[0], rect[1], rect[2], rect[3]);
	}

	/** Save current clip onto the stack. */
	public static int[] pushClip() {
		// No bounds check: more than eight nested pushes overflow the stack, and popping an empty
		// stack drives the depth negative.
		int[] frame = clipStack[clipDepth++];
		frame[0] = ScreenGraphics.getClipX();
		frame[1] = ScreenGraphics.getClipY();
		frame[2] = ScreenGraphics.getClipWidth();
		frame[3] = ScreenGraphics.getClipHeight();
		return frame;
	}

	/** Save the current clip, then narrow it to rect; always pushes, so one popClip undoes it. */
	public static void pushClip(int[] rect) {
		pushClip();
		ScreenGraphics.intersectClip(rect[0], rect[1], rect[2], rect[3]);
	}

	/** Restore the last saved clip from the stack. */
	public static void popClip() {
		setClip(clipStack[--clipDepth]);
	}

	/**
	 * Intersect a new rect with the current clip. Returns false if the result is empty.
	 */
	public static boolean intersectClip(int x, int y, int w, int h) {
		int[] frame = pushClip();
		// Uses the slot above the pushed frame as scratch, so it needs at least two free slots
		// even though only one is kept.
		int[] clip = clipStack[clipDepth];
		SystemUtil.copy(frame, 0, clip, 0, 4);

		for (int i = 0; i < 2; i++) {
			int newPos = i == 0 ? x : y;
			int newSize = i == 0 ? w : h;

			// The far edge is trimmed first; e.g. a clip of x=0, w=100 against x=80, w=50 gives
			// overflow -30 (no trim), then underflow 80, leaving x=80, w=20.
			int overflow = clip[i] + clip[i + 2] - (newPos + newSize);
			if (overflow > 0) clip[i + 2] -= overflow;

			int underflow = newPos - clip[i];
			if (underflow > 0) {
				clip[i] += underflow;
				clip[i + 2] -= underflow;
			}

			// On an empty result the pushed frame is dropped and the real clip is left unchanged,
			// so callers must pop only on true.
			if (clip[i + 2] <= 0) {
				clipDepth--;
				return false;
			}
		}

		setClip(clip);
		return true;
	}

	/** Fill the entire viewport with the current color. */
	public static void fillScreen() {
		ScreenGraphics.fillRect(0, 0, ScreenGraphics.getTargetWidth(), ScreenGraphics.getTargetHeight());
	}

	/** Tile the screen background image (content 293) across the viewport. */
	public static void tileBackground() {
		int imgW = ScreenGraphics.getImageWidth(293);
		int imgH = ScreenGraphics.getImageHeight(293);
		int cx = ScreenGraphics.getClipX();
		int cy = ScreenGraphics.getClipY();
		int clipRight = cx + ScreenGraphics.getClipWidth();
		int clipBottom = cy + ScreenGraphics.getClipHeight();

		int startX = (ScreenGraphics.getTargetWidth() - imgW) >> 1;
		int startY = (ScreenGraphics.getTargetHeight() - imgH) >> 1;

		// Moves the tile origin back to the last tile edge at or left of the clip, so tiles stay
		// aligned to the centred image while skipping those fully outside.
		startX = MathUtil.wrap(startX - cx - 1, imgW) - imgW + cx + 1;
		startY = MathUtil.wrap(startY - cy - 1, imgH) - imgH + cy + 1;

		for (int ty = startY; ty < clipBottom; ty += imgH) {
			for (int tx = startX; tx < clipRight; tx += imgW) {
				ScreenGraphics.drawImage(293, tx, ty);
			}
		}
	}

	/** Tile-fill a rectangle with the given content id image. */
	public static void fillTiles(int asset, int tx, int ty, int tw, int th) {
		int imgW = ScreenGraphics.getImageWidth(asset);
		int imgH = ScreenGraphics.getImageHeight(asset);

		// Saves the clip into clipRect rather than the stack, so this call must not be nested with
		// itself.
		ScreenGraphics.getClip(clipRect);
		ScreenGraphics.intersectClip(tx, ty, tw, th);

		int endY = ty + th;
		int endX = tx + tw;
		for (int y = ty; y < endY; y += imgH) {
			for (int x = tx; x < endX; x += imgW) {
				ScreenGraphics.drawImage(asset, x, y);
			}
		}

		setClip(clipRect);
	}

	/**
	 * Delegates to {@link ColorBlend#blend}.
	 */
	public static int blendColor(int fromColor, int toColor, int share) {
		return ColorBlend.blend(fromColor, toColor, share);
	}

	/** Tile-fill a region, clipped to it, with the given asset. */
	public static void fillTilesInClip(int asset, int[] region) {
		int imgW = ScreenGraphics.getImageWidth(asset);
		int imgH = ScreenGraphics.getImageHeight(asset);

		if (intersectClip(region[0], region[1], region[2], region[3])) {
			int endY = region[1] + region[3];
			int endX = region[0] + region[2];
			for (int ty = region[1]; ty < endY; ty += imgH) {
				for (int tx = region[0]; tx < endX; tx += imgW) {
					ScreenGraphics.drawImage(asset, tx, ty);
				}
			}
			// Pop only after a successful intersect; a false return has already undone its push.
			popClip();
		}
	}

	/** Draw a line size pixels thick between two points. */
	public static void drawThickLine(int x1, int y1, int x2, int y2, int size) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		if (dx == 0 && dy == 0) return;

		int steps = MathUtil.max(MathUtil.abs(dx), MathUtil.abs(dy));
		// 19.13 fixed-point step; the longer axis advances exactly one pixel per square.
		int stepX = (dx << 13) / steps;
		int stepY = (dy << 13) / steps;
		// Offsets by half the size so each square is centred on the line.
		int posX = (x1 - (size >> 1)) << 13;
		int posY = (y1 - (size >> 1)) << 13;

		// steps + 1 squares, so both endpoints are drawn.
		for (int i = steps; i >= 0; i--) {
			ScreenGraphics.fillRect(posX >> 13, posY >> 13, size, size);
			posX += stepX;
			posY += stepY;
		}
	}

	/** Word-wrap text into lines using current font metrics. */
	public static String[] wrapText(String text, int maxWidth) {
		ObjectList lines = new ObjectList();
		int totalLen = text.length();
		int pos = 0;

		while (pos < totalLen) {
			int lineWidth = 0;
			int lastSpace = 0;
			int lineEnd = pos;

			while (lineEnd < totalLen) {
				char ch = text.charAt(lineEnd);
				if (ch == '\n') break;
				if (ch == ' ') lastSpace = lineEnd;
				// A character's width already holds the font's spacing after it.
				lineWidth += ScreenGraphics.getCharWidth(ch);
				if (lineWidth <= maxWidth) {
					lineEnd++;
					continue;
				}
				// Too wide: break at the last space, or before the overflowing char; a first char
				// wider than the line takes a line of its own.
				if (lastSpace > 0) lineEnd = lastSpace;
				else if (lineEnd == pos) lineEnd++;
				break;
			}

			lines.add(text.substring(pos, lineEnd));
			// Skips all following spaces and newlines, so blank lines are collapsed and never
			// produce empty entries.
			for (pos = lineEnd; pos < totalLen; pos++) {
				char ch2 = text.charAt(pos);
				if (ch2 != ' ' && ch2 != '\n') break;
			}
		}

		String[] result = new String[lines.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) lines.get(i);
		}
		return result;
	}

	/** Return the maximum pixel width across multiple string lines. */
	public static int maxStringWidth(String[] lines) {
		int max = 0;
		for (int i = lines.length; --i >= 0; ) {
			if (lines[i] != null) {
				int w = ScreenGraphics.getStringWidth(5, lines[i]);
				if (max < w) max = w;
			}
		}
		return max;
	}

}
