/**
 * DataFactory Handler whose values array starts as a single zero.
 */
public final class SettingsPage extends DataFactory implements Handler {

    public SettingsPage() {
        this.values = new int[]{0};
    }
}
