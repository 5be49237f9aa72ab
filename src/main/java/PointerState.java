/**
 * Global pointer input state tracking press/release lifecycle across handlers.
 * Tracks active press, focus, drag state, region hit-testing, and release dispatch.
 */
public final class PointerState implements Handler {

	/** Current frame number. */
	private static int currentFrame;

	/** Frame number of last interaction. */
	private static int lastFrame;

	/** Minimum frame before press is accepted. */
	private static int holdThreshold;

	/** User-ID of the currently pressed item. */
	private static int pressedId = -1;

	/** Active region ID of the current press. */
	private static int activeId = -1;

	/** Currently focused user-ID. */
	private static int focusedId = -1;

	/** Released item's user-ID (consumed by {@link #consumeReleased}). */
	private static int releasedId = -1;

	/** Frame when the current press occurred. */
	private static int pressFrame;

	/** Set when a release event arrives; cleared when a press begins. */
	private static boolean releaseSeen;

	/**
	 * Advance the state machine by one frame: cancels a press whose release was not handled.
	 *
	 * @param frameCount current frame number
	 */
	public static void setFrame(int frameCount) {
		// A release that no handler accepted during the previous frame cancels the press.
		if (isPressed() && releaseSeen) {
			release(false, -1);
		}
		currentFrame = frameCount;
		releasedId = -1;
	}

	/**
	 * Set the minimum frame delay before a press can begin.
	 *
	 * @param delay frames to wait
	 */
	public static void setHoldThreshold(int delay) {
		holdThreshold = currentFrame + delay;
	}

	/**
	 * Handle pointer region events with hit-testing against screen bounds.
	 *
	 * @param userId     user identifier for this pointer
	 * @param regionId   region identifier for click-zone association
	 * @param pressed    true if this is a press, false for release
	 * @param x          pointer x coordinate
	 * @param y          pointer y coordinate
	 * @param left       region left bound
	 * @param top        region top bound
	 * @param right      region right bound
	 * @param bottom     region bottom bound
	 */
	public static void onPointerRegion(int userId, int regionId, boolean pressed,
			int x, int y, int left, int top, int right, int bottom) {
		// While pressed, events for other regions are ignored entirely, including their focus.
		if (isPressed() && regionId != activeId) return;
		if (!pressed) releaseSeen = true;
		// Focus is cleared once per frame, on the first event of that frame.
		if (lastFrame != currentFrame) {
			lastFrame = currentFrame;
			focusedId = -1;
		}
		if (!isPressed()) {
			if (x >= left && x < right && y >= top && y < bottom) {
				// Only the first hit region of a frame takes hover focus.
				if (focusedId == -1) focusedId = userId;
				if (pressed) press(userId, regionId);
			}
		} else if (isPressedId(userId) && activeId == regionId) {
			// A 20-pixel slop margin lets a release just outside the bounds still count.
			if (x >= left - 20 && x < right + 20 && y >= top - 20 && y < bottom + 20) {
				focusedId = userId;
				if (!pressed) release(true, regionId);
			} else {
				focusedId = -1;
				if (!pressed) release(false, regionId);
			}
		}
	}

	/**
	 * Simplified pointer handler without hit-testing.
	 *
	 * @param userId   user identifier for this pointer
	 * @param regionId region identifier to match against active region
	 * @param pressed  true if this is a press, false for release
	 */
	public static void onPointerSimple(int userId, int regionId, boolean pressed) {
		if (isPressed() && activeId != regionId) return;
		// Marks the frame as handled without clearing focus, unlike onPointerRegion.
		lastFrame = currentFrame;
		if (!pressed) releaseSeen = true;
		if (!isPressed()) {
			if (pressed) press(userId, regionId);
		} else if (isPressedId(userId) && activeId == regionId) {
			focusedId = userId;
			if (!pressed) release(true, regionId);
		}
	}

	/**
	 * Check whether a press is currently active.
	 *
	 * @return true if a button is pressed
	 */
	private static boolean isPressed() {
		return pressedId != -1;
	}

	/**
	 * Query whether the given user ID is focused.
	 *
	 * @param userId identifier to test
	 * @return true if this id is focused
	 */
	public static boolean isFocused(int userId) {
		return userId == focusedId;
	}

	/**
	 * Check if the given user-ID is the currently pressed one.
	 *
	 * @param userId identifier to test
	 * @return true if this id is pressed
	 */
	private static boolean isPressedId(int userId) {
		return userId == pressedId;
	}

	/**
	 * Check if the given user-ID is pressed, focused, and was pressed in the current frame.
	 *
	 * @param userId identifier to test
	 * @return true if pressed in this exact frame
	 */
	public static boolean isPressedThisFrame(int userId) {
		return isPressed() && focusedId == userId && pressFrame == currentFrame;
	}

	/**
	 * Check if the pointer is pressed and focused on the given user-ID.
	 *
	 * @param userId identifier to test
	 * @return true if pressed and focused
	 */
	public static boolean isFocusedPointer(int userId) {
		return isPressed() && focusedId == userId;
	}

	/**
	 * Return the released user-ID (non-consuming read).
	 *
	 * @return released user-ID, or -1
	 */
	public static int getReleasedId() {
		return releasedId;
	}

	/**
	 * Consume the last released user-ID (reads and clears).
	 *
	 * @return released user-ID, or -1
	 */
	public static int consumeReleased() {
		int id = releasedId;
		releasedId = -1;
		return id;
	}

	/**
	 * Return the active region ID of the current press.
	 *
	 * @return region ID, or -1
	 */
	public static int getActiveId() {
		return activeId;
	}

	/**
	 * Return the current frame stamp.
	 *
	 * @return current frame number
	 */
	public static int getCurrentFrame() {
		return currentFrame;
	}

	/**
	 * Internal: begin a press at the given region.
	 *
	 * @param userId   user identifier
	 * @param regionId region identifier
	 */
	private static void press(int userId, int regionId) {
		// Presses before the hold threshold are silently dropped, so a press arriving too early
		// never registers.
		if (currentFrame < holdThreshold) return;
		pressedId = userId;
		focusedId = userId;
		activeId = regionId;
		pressFrame = currentFrame;
		releaseSeen = false;
	}

	/**
	 * Release the current press. If {@code success}, the user-ID is stored for consumption.
	 *
	 * @param success true to mark as accepted
	 * @param regionId region identifier of the release, or -1 for any
	 */
	public static void release(boolean success, int regionId) {
		// A -1 region releases regardless of the active region; activeId is never cleared, so it
		// keeps the last region.
		if (regionId != activeId && regionId != -1) return;
		// releasedId lasts only until the next setFrame unless it is consumed.
		if (success) releasedId = pressedId;
		pressedId = -1;
		focusedId = -1;
	}

	/**
	 * Return the frame at which the current/last press was made.
	 *
	 * @return press frame number
	 */
	public static int getPressFrame() {
		return pressFrame;
	}

}
