/**
 * Base for named blocks that carry a type name and fill themselves through readData.
 */
public abstract class DataBlock {
    public String name;
    public String dataType;

    public DataBlock(String name, String dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public abstract void readData(DataReader bin);
}
