/** One touch area of a menu screen: its rectangle, group, action and bar style. */
public final class Widget {
    /** Vertical shift applied to style-4 widgets while a scrolled group is drawn. */
    public static int scrollOffset;

    public int x;
    public int y;
    public int width;
    public int height;
    public int group;
    public int actionId;
    /** 1-4 picks the bar drawn behind the widget. */
    public int style;
    /** 0 top, 1 centre, 2 bottom. */
    public int align;
    public boolean active;

    public Widget() {
    }

    public Widget(int x, int y, int width, int height, int group, int actionId, int style, int align) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.group = group;
        this.actionId = actionId;
        this.style = style;
        this.align = align;
        this.active = true;
    }
}
