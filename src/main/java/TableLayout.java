/** A grid of column widths and row heights, placed at an origin, that hands out cell rectangles. */
public final class TableLayout {
    /** sizes[0] are the column widths, sizes[1] the row heights. */
    private final int[][] sizes = new int[2][];
    /** Running sums of sizes; offsets[axis][i] is where cell i starts. */
    private final int[][] offsets = new int[2][];
    private int originX;
    private int originY;

    public TableLayout(int columns, int rows) {
        sizes[0] = new int[columns];
        sizes[1] = new int[rows];
        offsets[0] = new int[columns + 1];
        offsets[1] = new int[rows + 1];
    }

    public void setSize(int axis, int index, int size) {
        sizes[axis][index] = size;
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public void layout() {
        for (int axis = 0; axis < 2; axis++) {
            for (int i = 0; i < sizes[axis].length; i++) {
                offsets[axis][i + 1] = offsets[axis][i] + sizes[axis][i];
            }
        }
    }

    public int getColumnCount() {
        return sizes[0].length;
    }

    public int getRowCount() {
        return sizes[1].length;
    }

    public void getCell(int[] out, int column, int row) {
        getCellSpan(out, column, row, 1);
    }

    /** The rectangle covering span columns from column, in row. */
    public void getCellSpan(int[] out, int column, int row, int span) {
        out[0] = originX + offsets[0][column];
        out[1] = originY + offsets[1][row];
        out[2] = offsets[0][column + span] - offsets[0][column];
        out[3] = sizes[1][row];
    }

    /** Shares what the columns lack of total among them in proportion to weights. */
    public void fitWidth(int total, int[] weights) {
        int extra = total;
        int weightSum = 0;
        for (int i = 0; i < sizes[0].length; i++) {
            extra -= sizes[0][i];
            weightSum += weights[i];
        }
        int weightSoFar = 0;
        int given = 0;
        for (int i = 0; i < sizes[0].length; i++) {
            weightSoFar += weights[i];
            int share = extra * weightSoFar / weightSum - given;
            sizes[0][i] += share;
            given += share;
        }
    }
}
