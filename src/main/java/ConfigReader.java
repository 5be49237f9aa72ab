public final class ConfigReader {
  public LevelData source;
  public Object[][] values;
  public int[] cursor;

  public ConfigReader() {
  }

  public final int readValue(String key) {
    Object value;
    // A per-reader override wins only when the located entry has kind 1 or 3 and a value has been
    // set. Otherwise the value comes from the level data.
    if (this.source.find(this.cursor, key) && (this.cursor[2] == 1 || this.cursor[2] == 3) && (value = this.values[this.cursor[0]][this.cursor[1]]) != null) {
      return (Integer)value;
    }

    // fall back to the value stored in the level data
    // Returns 0 when the key is missing, is not of kind 1, or its int array is empty.
    if (this.source.find(this.source.result, key) && this.source.result[2] == 1) {
      int group = this.source.result[0];
      int entry = this.source.result[1];
      int[] ints = this.source.byteData[group][entry] == 1 ? (int[])this.source.objectData[group][entry] : null;
      if (ints != null && 0 < ints.length) {
        return ints[0];
      }

      return 0;
    }

    return 0;
  }

  public static final float clamp(float value, float min, float max) {
    if (value < min) {
      return min;
    } else {
      return value > max ? max : value;
    }
  }

  /**
   * Allocates one override slot for each level entry, all null, so every read falls back to the
   * level data until a slot is set.
   */
  public ConfigReader(LevelData data) {
    this.cursor = new int[3];
    this.source = data;
    int groupCount = data.names.length;
    this.values = new Object[groupCount][];

    for(int group = 0; group < groupCount; ++group) {
      this.values[group] = new Object[data.keyStrings[group].length];
    }

  }
}
