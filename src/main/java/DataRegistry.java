/**
 * Builds the layout element for an id; unknown ids give null.
 */
public class DataRegistry {
    public static DataRegistry instance;

    protected DataFactory createElement(int id) {
        return null;
    }
}
