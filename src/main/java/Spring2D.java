/**
 * Holds a scroll offset in fixed point with 13 fractional bits, together with a viewport rectangle
 * and a content size, and recomputes per-axis bounds whenever either of those changes. state[1] is
 * the offset, state[2] holds two bounds per axis, state[3] is the viewport and state[4] is the
 * content size.
 */
public final class Spring2D {
  public int[][] state = new int[5][];

  public Spring2D() {
    this.state[1] = new int[2];
    this.state[2] = new int[4];
    this.state[3] = new int[4];
    this.state[4] = new int[2];
  }

  public final int[] getViewport(int[] out) {
    out[0] = this.state[3][0] - FixedPoint.toInt(this.state[1][0]);
    out[1] = this.state[3][1] - FixedPoint.toInt(this.state[1][1]);
    out[2] = this.state[4][0];
    out[3] = this.state[4][1];
    return out;
  }

  public final void solve() {
    for(int axis = 0; axis < 2; ++axis) {
      int diff;
      // When the content is smaller than the viewport, say 100 tall in a 160 tall viewport, diff
      // is -60 and the first bound becomes -30, centring it. Otherwise the first bound is 0 and
      // the second is the overflow. The offset always resets to the first bound.
      if ((diff = this.state[4][axis] - this.state[3][axis + 2]) < 0) {
        this.state[2][axis] = diff >> 1;
        this.state[2][axis + 2] = 0;
      } else {
        this.state[2][axis] = 0;
        this.state[2][axis + 2] = diff;
      }

      this.state[2][axis] <<= 13;
      this.state[2][axis + 2] <<= 13;
      this.state[1][axis] = this.state[2][axis];
    }

  }

  public final void setOffset(int value) {
    this.state[1][1] = value << 13;
  }

  /** The scroll position as a draw offset: content is drawn this far below its own y. */
  public final int getOffset() {
    return -FixedPoint.toInt(this.state[1][1]);
  }

  public final void setContentSize(int width, int height) {
    this.state[4][0] = width;
    this.state[4][1] = height;
    this.solve();
  }

  public final void setViewport(int[] rect) {
    System.arraycopy(rect, 0, this.state[3], 0, 4);
    this.solve();
  }
}
