public final class Bootstrap {
    public Bootstrap() {
        new IntList();
    }
}
