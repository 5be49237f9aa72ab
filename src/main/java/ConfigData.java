public final class ConfigData extends DataBlock {
    public SinTable table;

    public ConfigData(String name) {
        super(name, "ConfigurationData");
    }

    public final void readData(DataReader bin) {
        if (this.table != null) {
            SinTable target = this.table;
            for (int row = 0; row < target.values.length; row++) {
                for (int col = 0; col < target.values[row].length; col++)
                    target.values[row][col] = null;
            }
            while (bin.readBoolean()) {
                String key = bin.readString();
                int value = bin.readInt();
                Integer newVal = new Integer(value);
                int i;
                if ((target.resources.find(target.lookup, key)) && (((i = target.lookup[2]) == 1) || ((i == 2) && ((Object) newVal instanceof Float)) || (i == 3)))
                    target.values[target.lookup[0]][target.lookup[1]] = newVal;
            }
        }
    }
}
