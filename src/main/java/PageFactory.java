/**
 * Builds a SettingsPage for element id 257 and hands every other id to DataRegistry.
 */
public final class PageFactory extends DataRegistry implements Handler {
    protected final DataFactory createElement(int id) {
        switch(id) {
            case 257:
                return new SettingsPage();
        }
        return super.createElement(id);
    }
}
