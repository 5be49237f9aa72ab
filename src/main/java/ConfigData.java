/**
 * Fills the value slots of an attached ConfigReader from a stream: every slot is cleared first,
 * then each key and int record whose key the reader's table can find is stored.
 */
public final class ConfigData extends ChunkData {
    public ConfigReader config;

    public ConfigData(String name) {
        super(name, "ConfigurationData");
    }

    public final void load(DataStream bin) {
        if (this.config != null) {
            for (int row = 0; row < this.config.values.length; row++) {
                for (int col = 0; col < this.config.values[row].length; col++)
                    this.config.values[row][col] = null;
            }
            // Records continue while each leading boolean reads true.
            while (bin.readBoolean()) {
                String key = bin.readString();
                int value = bin.readInt();
                Integer newVal = new Integer(value);
                int kind;
                // find fills cursor with group index, entry index and the entry's kind; unknown
                // keys are skipped.
                if ((this.config.source.find(this.config.cursor, key)) && (((kind = this.config.cursor[2]) == 1) || ((kind == 2) && ((Object) newVal instanceof Float)) || (kind == 3)))
                    this.config.values[this.config.cursor[0]][this.config.cursor[1]] = newVal;
            }
        }
    }
}
