/**
 * Event queue.
 */
public final class EventManager {
  private static RingQueue queue = new RingQueue();

  private static int[] eventBuffer = new int[4];

  // Last event data
  private static int lastType;
  private static long lastTime;
  private static int lastArg1;
  private static int lastArg2;
  private static int lastArg3;
  private static String lastString;
  private static int lastInt;

  // Last event data of type 48
  private static int[] lastEventData = new int[]{50, 0, 0, 0};

  public static synchronized void postEvent(int type) {
    final long millis = System.currentTimeMillis();
    eventBuffer[0] = type;
    eventBuffer[3] = (int) (millis - TimeSource.startTime);
    queue.add(eventBuffer);
  }

  public static synchronized void postEventWithArgs(int type, int arg1, int arg2) {
    final long millis = System.currentTimeMillis();
    eventBuffer[0] = type;
    eventBuffer[1] = arg1;
    eventBuffer[2] = arg2;
    eventBuffer[3] = (int) (millis - TimeSource.startTime);
    queue.add(eventBuffer);

    if (type == 48) {
      lastEventData[1] = eventBuffer[1];
      lastEventData[2] = eventBuffer[2];
      System.currentTimeMillis();
    }
  }

  /**
   * @param type is the type of event.
   */
  public static synchronized void postEventRaw(int type, int arg1, int arg2) {
    final long millis = System.currentTimeMillis();
    eventBuffer[0] = type;
    eventBuffer[1] = arg1;
    eventBuffer[2] = arg2;
    eventBuffer[3] = (int) (millis - TimeSource.startTime);
    queue.add(eventBuffer);
  }

  /**
   * Line input method.
   *
   * @param command
   * @param reference
   * @return true/false
   */
  public static boolean requestInput(int command, String reference) {
    lastInt = command;
    lastString = reference;
    return Platform.inputHandler.request();
  }

  /**
   * Get event at position from queue. May take or get event.
   * When flag "take" is not set it could be used to enumerate event queue.
   *
   * @param index to get/take.
   * @param take  event - when the flag is set.
   * @return event type or 0.
   */
  private static int dequeue(int index, boolean take) {
    if (take) {
      // Copy the event out and close the gap it leaves in the ring buffer
      int slot = (queue.head + index) % queue.capacity;
      TimeSource.copy(queue.data, slot * queue.stride, eventBuffer, 0, queue.stride);
      if (slot < queue.tail) {
        TimeSource.copy(queue.data, (slot + 1) % queue.capacity * queue.stride, queue.data, slot * queue.stride, (queue.tail - slot) * queue.stride);
        queue.tail = (queue.tail - 1) % queue.capacity;
      } else {
        TimeSource.copy(queue.data, queue.head * queue.stride, queue.data, (queue.head + 1) * queue.stride, (slot - queue.head) * queue.stride);
        queue.head = (queue.head + 1) % queue.capacity;
      }
    } else {
      queue.get(eventBuffer, index);
    }
    // Save last event data
    lastType = eventBuffer[0];
    lastTime = eventBuffer[3];
    switch (lastType & 0xF0) {
      case 48:
        lastArg2 = eventBuffer[2];
        break;
      case 64:
        lastArg1 = eventBuffer[1];
        lastArg3 = eventBuffer[2];
        break;
    }
    // Return type
    return lastType;
  }

  /**
   * Seek and return a pending event from head of queue without removal.
   *
   * @return event type or zero.
   */
  public static synchronized int pollEvent() {
    if (queue.size() > 0) {
      return dequeue(0, false);
    }
    return 0;
  }

  /**
   * Seek and return a pending key event from queue without removal.
   *
   * @return event type or zero.
   */
  public static synchronized int pollKeyEvent() {
    for (int i = 0, imax = queue.size(); i < imax; ++i) {
      queue.get(eventBuffer, i);
      if ((eventBuffer[0] & 0xF0) == 16)
        return dequeue(i, false);
    }
    return 0;
  }

  /**
   * Returns and removes a pending event from head of queue.
   *
   * @return event type or zero.
   */
  public static synchronized int takeEvent() {
    if (queue.size() > 0) {
      return dequeue(0, true);
    }
    return 0;
  }

  /**
   * Returns and removes a pending event out from queue.
   *
   * @return event type or zero.
   */
  public static synchronized int takeEventOfType(int kind) {
    for (int i = 0, imax = queue.size(); i < imax; ++i) {
      queue.get(eventBuffer, i);
      if ((eventBuffer[0] & 0xF0) == kind) {
        return dequeue(i, true);
      }
    }
    return 0;
  }

  /**
   * Time of last dequeued event in milliseconds, relative to TimeSource.startTime.
   */
  public static long getLastTime() {
    return lastTime;
  }

  public static int getLastArg2() {
    return lastArg2;
  }

  public static int getLastArg1() {
    return lastArg1;
  }

  public static int getLastArg3() {
    return lastArg3;
  }

  public static String getLastString() {
    return lastString;
  }

  public static int getLastInt() {
    return lastInt;
  }
}
