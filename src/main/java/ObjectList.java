// Growable list; element count and element array are kept in one Object[]
public final class ObjectList {
  private Object[] storage;

  public ObjectList() {
    storage = new Object[]{new int[1], new Object[8]};
  }

  public final int size() {
    return ((int[]) storage[0])[0];
  }

  public final Object[] getElements() {
    return (Object[]) storage[1];
  }

  public final void clear() {
    ((int[]) storage[0])[0] = 0;
  }

  public final int add(Object item) {
    if (size() == getElements().length) {
      Object[] array = new Object[size() << 1];
      SystemUtil.copy(getElements(), 0, array, 0, size());
      storage[1] = array;
    }
    int i = size();
    getElements()[i] = item;
    ((int[]) storage[0])[0]++;
    return i;
  }

  /**
   * Retrieve and return nth placed element; negative index counts from the end.
   */
  public final Object get(int i) {
    if (i < 0) i = size() + i;
    return getElements()[i];
  }
}
