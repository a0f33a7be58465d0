package data.db;

/**
 * A compiled statement that is run after its parameters are bound.
 */
public interface SqlStatement extends SqlBinder {
    long executeInsert();

    int executeUpdateDelete();
}
