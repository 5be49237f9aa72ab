// Runs a stack of states changed by queued push/pop/replace commands, with
// timed 20 ms updates and dispatch of queued input events to the top state.
public abstract class CommandRunner implements Session
{
	/**
	 * Phase read by tick and render. processCommands sets it to 0, then to 1 while resources load
	 * or to 2 when the top screen should begin. tick moves 2 to 4 after onBegin.
	 */
	private static int state;

	/**
	 * Screen ids, where stackTop indexes the top entry and -1 means empty. The array holds at most
	 * 8 screens.
	 */
	private static int[] stack = new int[8];
	private static int stackTop;
	/**
	 * Queued commands, each with an opcode in the top four bits and a value in the low 20 bits. At
	 * most 16 may queue between flushes.
	 */
	private static int[] commands = new int[16];
	private static int commandCount;
	/**
	 * Milliseconds counted in 20 ms steps since the last resetTimer.
	 */
	private static int elapsed;
	/**
	 * When the next 20 ms update is due, compared against the time passed to tick.
	 */
	private static long nextTime;
	/**
	 * Instance whose callbacks the static command processing calls. open sets it.
	 */
	private static CommandRunner current;

	/**
	 * Set by the resource calls below. processCommands consumes it on current and then re-counts
	 * pending loads.
	 */
	private boolean resourcesChanged;
	/**
	 * Starts at -1 before the revoke step, then counts grants up to loadStepCount.
	 */
	private int loadStep;
	private int loadStepCount;

	public final void open()
	{

		// Shared static state is reset here, so each open starts from an empty stack and an empty
		// queue.
		stackTop = -1;
		commandCount = 0;
		elapsed = 0;
		nextTime = SystemUtil.elapsed();
		current = this;
		state = 0;
		ResourcePool.initPools();

		// Screen 0 is pushed and processed at once, so onStep(0, -1, 0) runs before the first tick
		// and state ends at 1 or 2.
		pushScreen(0);
		processCommands();

	}

	public final void close()
	{

		// Ends screens top first until the stack is empty. Commands still queued are not
		// processed.
		while (stackTop >= 0)
			current.onEnd(stack[stackTop--]);
	}

	public final int tick(final long time)
	{
		int screen;

		// Commands queued outside tick are applied before the state dispatch, so a stack change
		// takes effect on this call.
		flushIfPending();

		if (stackTop < 0) return 0;

		screen = stack[stackTop];

		switch (state)
		{

			// Loading is spread over ticks. With loadStepCount 3, loadStep goes to 0 (revoke
			// unused), then 1, 2 and 3 (one grant each), and at 3 the screen moves to state 2.
			// Each of these calls returns 0 rather than a wait.
			case 1:
				loadStep++;
				if (loadStep == 0)
				{

					ResourcePool.revokeUnused();

				}
				else
				{

					ResourcePool.grantPending();

					if (loadStep == loadStepCount)
					{

						loadStepCount = 0;
						resetTimer();
						state = 2;

					}

				}

				ScreenGraphics.markDirty();
				return 0;

			case 2:
				resetTimer();
				// onBegin runs only for the screen left on top after the whole batch, not for
				// screens pushed and passed over.
				onBegin(screen);
				elapsed = 0;
				state = 4;
				break;

			case 3:
				if (elapsed >= 0)
				{

					state = 4;
					resetTimer();

				}
				break;

			case 4:
				int steps = 0;
				int event;
				boolean inputConsumed;
				long frameEnd;

				// If called before the next slot is due, it returns the remaining wait and does
				// nothing else.
				if (nextTime > time) return (int) (nextTime - time);

				outer:
				while (nextTime < time && loadStepCount == 0)
				{

					// Each pass is one 20 ms update, and catch-up is capped. When steps reaches
					// 10, nextTime jumps to time, so at most 11 updates run per call and the rest
					// of the backlog is dropped.
					nextTime += 20L;
					elapsed += 20;

					if (steps++ >= 10) nextTime = time;

					frameEnd = nextTime;
					inputConsumed = false;

					// Only input stamped no later than this update's end is dispatched. Later
					// events wait for a following pass.
					while ((event = SerialLink.peek()) != 0 && SerialLink.getLastTimestamp() <= frameEnd)
					{

						SerialLink.poll();

						// The upper nibble of the low byte picks the handler. Other kinds are
						// polled away without dispatch.
						final int kind = event & 240;
						final int top = stack[stackTop];
						switch (kind)
						{

							case 48:
								onKey(top, event, SerialLink.getKeyAction());
								break;

							case 16:
							case 32:
								onAppEvent(top, event);
								break;

							case 64:
								onPointer(top, event, SerialLink.getPositionX(), SerialLink.getPositionY());
								break;

						}

						// A handler that queued a command has changed the stack, so the remaining
						// events and this update are left for the new state.
						if (flushIfPending())
						{

							inputConsumed = true;
							break;

						}

					}

					if (!inputConsumed)
					{

						onUpdate(screen);
						if (flushIfPending()) break outer;

					}
					else break outer;

				}

				ScreenGraphics.markDirty();
				return 0;

			case 5:
				if (elapsed >= 0)
				{

					resetTimer();
					processCommands();

				}
				break;

		}

		ScreenGraphics.markDirty();
		return 20;

	}

	public final void render()
	{

		if (SerialLink.receiveStatus() == 'Q') onSizeChanged(stack[stackTop]);

		switch (state)
		{

			case 1:
				// Nothing is drawn until the first tick has done the revoke step and raised
				// loadStep from -1 to 0.
				if (loadStep >= 0) drawLoading(stack[stackTop], loadStep, loadStepCount);
				break;

			case 3:
				onRender(stack[stackTop]);
				int alpha = 255 - elapsed * 255 / 0;
				alpha = MathUtil.clamp255(alpha);
				ScreenGraphics.setRgb(0);
				ScreenGraphics.setAlpha(alpha);
				GraphicsUtil.fillScreen();
				break;

			case 4:
				onRender(stack[stackTop]);
				break;

			case 5:
				onRender(stack[stackTop]);
				alpha = elapsed * 255 / 0;
				alpha = MathUtil.clamp255(alpha);
				ScreenGraphics.setRgb(0);
				ScreenGraphics.setAlpha(alpha);
				GraphicsUtil.fillScreen();
				break;

		}

	}

	public final void clearResourceUse()
	{

		ResourcePool.tick();
		resourcesChanged = true;

	}

	public final void useResources(final int owner)
	{

		ResourcePool.acquire(owner);
		resourcesChanged = true;

	}

	public final void useFirstFont()
	{

		ResourcePool.acquireFirstFont();
		resourcesChanged = true;

	}

	public boolean onError(final int code, final String message)
	{
		return false;
	}

	public abstract int onStep(int screen, int previousScreen, int popValue);

	public abstract void onBegin(int screen);

	public abstract void onEnd(int screen);

	public abstract void onSizeChanged(int screen);

	public abstract void onUpdate(int screen);

	public abstract void onRender(int screen);

	public abstract void onAppEvent(int screen, int event);

	public abstract void onKey(int screen, int event, int action);

	public abstract void onPointer(int screen, int event, int x, int y);

	public abstract void drawLoading(int screen, int step, int stepCount);

	/**
	 * Valid only while the stack is non-empty. With stackTop at -1 the array access throws.
	 */
	public final static int currentScreen()
	{

		return stack[stackTop];

	}

	public static int getElapsed()
	{

		return elapsed;

	}

	private static void resetTimer()
	{

		elapsed = 0;
		nextTime = SystemUtil.elapsed();

	}

	/**
	 * Queues rather than applies. pushScreen(5) stores 0x10000005 and the push happens at the next
	 * flush. Only the value's low 20 bits survive decoding.
	 */
	public static void pushScreen(final int value)
	{

		commands[commandCount++] = 268435456 | value;

	}

	public static void popScreen()
	{

		// The value 1 only reaches onStep of the screen exposed by the pop. Exactly one screen is
		// removed whatever the value.
		popScreen(1);

	}

	public static void popScreen(final int value)
	{

		commands[commandCount++] = 536870912 | value;

	}

	public static void replaceScreen(final int value)
	{

		commands[commandCount++] = 805306368 | value;

	}

	private static boolean flushIfPending()
	{

		if (commandCount > 0)
		{

			processCommands();
			return true;

		}

		return false;

	}

	private static void processCommands()
	{
		int i;
		int value;
		int previousScreen;
		int popValue;
		int command;

		// With nothing queued, it returns without touching state or the timer.
		if (commandCount == 0) return;

		state = 0;
		resetTimer();

		i = 0;

		while(i < commandCount)
		{

			command = commands[i];
			value = command & 1048575;
			popValue = 0;
			switch (command & 0xF0000000)
			{

				case 268435456:
					// A push onto an empty stack reports previousScreen as -1.
					previousScreen = -1;
					if (stackTop >= 0) previousScreen = stack[stackTop];
					stack[++stackTop] = value;
					break;

				case 536870912:
					// The popped screen gets onEnd before the exposed screen gets onStep, with the
					// popped screen as previousScreen.
					previousScreen = stack[stackTop--];
					current.onEnd(previousScreen);
					popValue = value;
					break;

				case 805306368:
					previousScreen = stack[stackTop];
					// The slot is overwritten before onEnd, so onEnd receives the old id while the
					// stack already shows the new one.
					stack[stackTop] = value;
					current.onEnd(previousScreen);
					break;

				default:
					previousScreen = 0;
					popValue = 0;
					break;

			}

			// onStep fires after each command for the top screen at that moment. It is skipped
			// once the last screen has been popped.
			if (stackTop >= 0)
			{

				final int top = stack[stackTop];
				current.onStep(top, previousScreen, popValue);

			}

			i++;

		}

		commandCount = 0;

		if (stackTop >= 0)
		{

			// Resource calls made on current inside onStep are picked up here, once per batch.
			if (current.resourcesChanged)
			{

				current.resourcesChanged = false;
				// A resource change re-counts them. loadStep starts at -1, so the first step
				// revokes unused resources before granting any.
				current.loadStepCount = ResourcePool.countPending();
				current.loadStep = -1;

			}

			if (current.loadStepCount > 0)
			{

				state = 1;
				return;

			}

			state = 2;

		}
		else
		{

			// Emptying the stack requests exit instead of starting any screen.
			SystemUtil.requestExit();

		}

	}

}
