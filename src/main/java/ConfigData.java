public final class ConfigData extends ChunkData {
    public ConfigReader config;

    public ConfigData(String name) {
        super(name, "ConfigurationData");
    }

    public final void load(DataStream bin) {
        if (this.config != null) {
            ConfigReader target = this.config;
            for (int row = 0; row < target.values.length; row++) {
                for (int col = 0; col < target.values[row].length; col++)
                    target.values[row][col] = null;
            }
            while (bin.readBoolean()) {
                String key = bin.readString();
                int value = bin.readInt();
                Integer newVal = new Integer(value);
                int kind;
                if ((target.source.find(target.cursor, key)) && (((kind = target.cursor[2]) == 1) || ((kind == 2) && ((Object) newVal instanceof Float)) || (kind == 3)))
                    target.values[target.cursor[0]][target.cursor[1]] = newVal;
            }
        }
    }
}
