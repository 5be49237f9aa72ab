/**
 * Builds a Node for element ID 257 and leaves every other ID to the parent factory.
 */
public final class ExtendedElementFactory extends ElementFactory implements Renderable {
    protected final Element createElement(int elementID) {
        if (elementID == 257)
            return new Node();
        return super.createElement(elementID);
    }
}
