public interface DataFactory {
    DataBlock createData(String name, String dataType);

    void registerData(DataBlock data);
}
