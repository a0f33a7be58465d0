package data.db;

/**
 * Binds values to a compiled SQL program's parameters, 1-based as in SQLite.
 */
public interface SqlBinder {
    void bindString(int index, String value);

    void bindLong(int index, long value);

    void bindDouble(int index, double value);

    void bindBlob(int index, byte[] value);

    void bindNull(int index);

    void close();
}
