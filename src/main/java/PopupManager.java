/**
 * Singleton manager for in-game popup message display with multi-line text.
 * Handles text layout, timed display, and per-line slide-in/out animations.
 */
public final class PopupManager implements Handler {

	/** Global singleton instance. */
	public static PopupManager INSTANCE = new PopupManager();

	/** Group ID for popup entity pool. */
	private int listId = 4;

	/** Current time base in milliseconds. */
	private int timeBase;

	/** Private constructor to enforce singleton pattern. */
	private PopupManager() { }

	/**
	 * Return the number of active popup entities.
	 *
	 * @return count of visible popups
	 */
	public final int getCount() {
		return EntityPool.countList(listId);
	}

	/**
	 * Create a new multi-line popup with per-line timing.
	 *
	 * @param text      display text
	 * @param delayMs   delay before animation starts (ms)
	 * @param holdMs    hold duration (0 = no automatic dismissal)
	 * @param slideMode 0 = lifetime ends after the hold, non-zero = lifetime also covers the per-line slide-out
	 * @param priority  stored in the entity; getMaxPriority reports the highest
	 */
	public final void addMessage(int priority, String text, int delayMs, int holdMs, int slideMode) {
		TextLayout layout = new TextLayout();
		layout.setFont(5);
		DialogRenderer.parseMarkupWithImages(layout, text, null, null);
		// Text is wrapped to 80% of the screen width.
		layout.layout(ScreenGraphics.getTargetWidth() * 80 / 100, true);
		int lineCount = layout.getLineCount();

		Entity ent = EntityPool.create(18, listId);
		ent.age = timeBase;
		// intData[4] is the absolute slide-in start; intData[5] is the absolute slide-out start,
		// or -1 when there is none.
		ent.intData[4] = timeBase + delayMs;
		if (holdMs == 0) {
			ent.lifetime = 0;
			ent.intData[5] = -1;
		} else {
			if (slideMode == 0) {
				ent.lifetime = delayMs + 200 + holdMs;
				ent.intData[5] = timeBase + delayMs + 200 + holdMs;
			} else {
				// Each extra line starts its slide 50 ms later and a slide lasts 1000 ms; e.g. 3
				// lines with delay 0 and hold 2000 gives 0+200+2000+100+1000 = 3300.
				ent.lifetime = (int) (delayMs + 200 + holdMs + (lineCount - 1) * 50.0F + 1000.0F);
				ent.intData[5] = timeBase + delayMs + 200 + holdMs;
			}
		}
		ent.state = 0;
		ent.userData = layout;
		ent.intData[0] = delayMs;
		ent.intData[1] = 200;
		ent.intData[2] = holdMs;
		ent.intData[3] = slideMode;
		ent.intData[6] = priority;
	}

	/**
	 * Schedule the dismissal of all active popups after the given delay, unless one is
	 * already scheduled earlier. Pass -1 to immediately expire all active popups.
	 *
	 * @param delayMs dismissal delay in milliseconds, or -1
	 */
	public final void updateMessages(int delayMs) {
		Entity e = null;
		while ((e = EntityPool.nextInList(e, listId)) != null) {
			if (delayMs == -1) {
				e.lifetime = -1;
			} else {
				// Keeps an earlier scheduled dismissal; popups with no dismissal (-1) are always
				// rescheduled.
				if (e.intData[5] != -1 && timeBase + delayMs >= e.intData[5]) continue;
				e.intData[5] = timeBase + delayMs;
				// Lifetime is counted from the entity's age, so the time already elapsed is added
				// back.
				e.lifetime = timeBase - e.age + (int) (delayMs + (((TextLayout) e.userData).getLineCount() - 1) * 50.0F + 1000.0F);
			}
		}
		EntityPool.expireEntities(timeBase, listId);
	}

	/**
	 * Return the highest priority among active popups.
	 *
	 * @return max priority
	 */
	public final int getMaxPriority() {
		Entity e = null;
		int maxPriority = 0;
		while ((e = EntityPool.nextInList(e, listId)) != null) {
			maxPriority = MathUtil.max(e.intData[6], maxPriority);
		}
		return maxPriority;
	}

	/** Advance the internal time base by 20 ms and expire finished popups. */
	public final void advanceTime() {
		// One call is one 20 ms tick; all popup timing is in units of this clock.
		timeBase += 20;
		EntityPool.expireEntities(timeBase, listId);
	}

	/** Render all active popups with per-line slide-in/out animations. */
	public final void render() {
		Entity e = null;
		int i;
		while ((e = EntityPool.nextInList(e, listId)) != null) {
			i = timeBase - e.age;
			switch (e.group) {
			case 18:
				if (i > e.intData[0]) {
					TextLayout text = (TextLayout) e.userData;
					int baseX = ScreenGraphics.getTargetWidth() - text.getWidth() >> 1;
					int baseY = ScreenGraphics.getTargetHeight() - text.getHeight() >> 1;
					int lineCount = text.getLineCount();
					int yOff = 0;
					for (i = 0; i < lineCount; i++) {
						float slideOut;
						int slideOutX;
						if (e.intData[5] == -1) {
							slideOut = -1.0F;
							slideOutX = 0;
						} else {
							// Per-line progress over 1000 ms, offset 50 ms per line; below 0 means
							// not started, above 1 means finished.
							slideOut = (timeBase - e.intData[5] - i * 50.0F) / 1000.0F;
							// Maps progress to x from -0.5 to 1.5 screen widths, capped at
							// width+222 so the edge fully leaves the screen.
							slideOutX = MathUtil.min((int) (ScreenGraphics.getTargetWidth() * (slideOut * 2.0F - 0.5F)), ScreenGraphics.getTargetWidth() + 222);
						}
						float slideIn = (timeBase - e.intData[4] - i * 50.0F) / 1000.0F;
						int slideInX = MathUtil.min((int) (ScreenGraphics.getTargetWidth() * (slideIn * 2.0F - 0.5F)), ScreenGraphics.getTargetWidth() + 222);
						int lineStart = text.getLineStart(i);
						int lineEnd = text.getLineStart(i + 1) - 1;
						GraphicsUtil.pushClip();
						// The visible band lies between the slide-out and slide-in edges; a
						// negative width hides the line.
						ScreenGraphics.setClip(slideOutX, 0, slideInX - slideOutX, ScreenGraphics.getTargetHeight());
						text.drawRange(baseX, baseY, lineStart, lineEnd);
						GraphicsUtil.popClip();
						int lineH = text.getLineHeight(i);
						int barY = baseY + yOff;
						if (slideOut >= 0.0F && slideOut <= 1.0F) {
							// Image 69 is drawn centred on the moving edge, assuming it is 222
							// wide and 36 tall.
							ScreenGraphics.drawImage(69, slideOutX - 111, barY + (lineH - 36 >> 1));
						}
						if (slideIn >= 0.0F && slideIn <= 1.0F) {
							ScreenGraphics.drawImage(69, slideInX - 111, barY + (lineH - 36 >> 1));
						}
						yOff += lineH;
					}
				}
				break;
			}
		}
	}

}
