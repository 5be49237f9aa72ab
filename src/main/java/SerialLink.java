/**
 * Queues command packets of four ints (command, two arguments, timestamp) in a RingBuffer and
 * reads them back. Reading unpacks position and key-action payloads into static fields that the
 * getters expose. All send methods fill one shared packet array and stamp it with
 * SystemUtil.elapsed. The send, peek, poll and receiveStatus methods are synchronized on the
 * class.
 */
public final class SerialLink {
    private static RingBuffer queue = new RingBuffer();

    private static int[] packet = new int[4];

    private static int[] status = {50, 0, 0, 0};

    private static int currentCommand;

    private static int keyAction;

    private static int positionX;

    private static int positionY;

    private static long lastTimestamp;

    public static synchronized void sendCommand(int cmd) {
        long now = SystemUtil.elapsed();

        // Only the command and the time are set here, so slots 1 and 2 still hold the previous
        // packet's arguments.
        packet[0] = cmd;

        // Stamped on the clock CommandRunner steps by, in ms since SystemUtil.init; receive widens
        // it back into lastTimestamp.
        packet[3] = (int) now;

        queue.push(packet);
    }

    public static synchronized void sendCommandArgs(int cmd, int arg1, int arg2) {
        long now = SystemUtil.elapsed();

        packet[0] = cmd;

        packet[1] = arg1;

        packet[2] = arg2;

        packet[3] = (int) now;

        queue.push(packet);
        // Command 48 also copies its two arguments into status.
        if(cmd == 48) {
            status[1] = packet[1];

            status[2] = packet[2];

            System.currentTimeMillis();
        }
    }

    public static synchronized void sendPacket(int cmd, int arg1, int arg2) {
        long now = SystemUtil.elapsed();

        packet[0] = cmd;

        packet[1] = arg1;

        packet[2] = arg2;

        packet[3] = (int) now;

        queue.push(packet);
    }

    private static int receive(int offset, boolean consume) {
        if(consume) queue.poll(packet, offset);
        else queue.peek(packet, offset);
        currentCommand = packet[0];

        lastTimestamp = packet[3];
        // Only the high nibble selects the payload, so 64 to 79 update the position and 48 to 63
        // update the key action.
        switch(currentCommand & 240) {
            case 64:
                positionX = packet[1];

                positionY = packet[2];
                break;
            case 48:
                keyAction = packet[2];
                break;
        }
        return currentCommand;
    }

    public static synchronized int peek() {
        // Returns 0 on an empty queue, so 0 doubles as the no-command result.
        return queue.size() > 0 ? receive(0, false) : 0;
    }

    public static synchronized int poll() {
        return queue.size() > 0 ? receive(0, true) : 0;
    }

    public static synchronized int receiveStatus() {
        // Scans the queue in order for the first packet whose high nibble is 80 (commands 80 to
        // 95), consumes that packet through receive, and returns 0 if none is found.
        int n = queue.size();
        for(int i = 0; i < n; i++) {
            queue.peek(packet, i);
            if((packet[0] & 240) == 80) return receive(i, true);
        }
        return 0;
    }

    public static long getLastTimestamp() {
        return lastTimestamp;
    }

    public static int getKeyAction() {
        return keyAction;
    }

    public static int getPositionX() {
        return positionX;
    }

    public static int getPositionY() {
        return positionY;
    }

}
