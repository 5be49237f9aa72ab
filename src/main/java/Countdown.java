import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Countdown {
  public int type;
  public int phase;

  public int duration = -1;
  public int startTime = -1;
  public float x = 0.0F;
  public float y = 0.0F;
  public float mass = 0.0F;
  public float angle;
  public float vx;
  public float vy;
  public float forceX;
  public float forceY;
  public float scale = 1.0F;
  public int color = 0;

  /**
   * Reads record 1 of the "asema" store into the stream and flips it for reading. Returns false
   * only on a store error; a missing or empty record still returns true with an empty stream.
   */
  public static boolean loadState(DataStream stream) {
    stream.clear();

    RecordStore store = null;
    try {
      // Opening with create=true makes the store if absent, so a first run reaches getRecord
      // rather than failing on open.
      byte[] record = (store = RecordStore.openRecordStore("asema", true)).getRecord(1);
      if (record != null) {
        stream.writeBytes(record, record.length);
      }

      store.closeRecordStore();
    } catch (RecordStoreException e) {
      close(store);
      return false;
    }

    stream.flip();
    return true;
  }

  /**
   * Drains everything remaining in the stream into record 1, so the stream's read position ends at
   * its limit.
   */
  public static boolean saveState(DataStream stream) {
    byte[] data = new byte[stream.remaining()];
    stream.readBytes(data, data.length);

    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("asema", true);

      // make sure record 1 exists before overwriting it
      while(store.getNextRecordID() <= 1) {
        store.addRecord(null, 0, 0);
      }

      store.setRecord(1, data, 0, data.length);
      store.closeRecordStore();
      return true;
    } catch (RecordStoreException e) {
      close(store);
      return false;
    }
  }

  /** Closes a store left open by a failed read or write; null when it never opened. */
  private static void close(RecordStore store) {
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (RecordStoreException e) {
      }
    }
  }

  public final void start(float x, float y, int duration, int phase, int color, int type) {
    this.x = x;
    this.y = y;
    this.duration = duration;
    this.startTime = ParticleSystem.clock;
    this.color = color;
    this.type = type;
    this.phase = phase;
  }

  /**
   * True while the current frame is within duration frames of the start frame. A duration of 10
   * started at frame 100 stays alive through frame 110.
   */
  public final boolean isAlive() {
    return ParticleSystem.clock > this.startTime + this.duration ? false : true;
  }
}
