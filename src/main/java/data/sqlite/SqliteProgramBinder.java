/*
 * Adapts an SQLiteProgram to the SqlBinder interface by forwarding each bind and close call
 * unchanged.
 */
package data.sqlite;

import android.database.sqlite.SQLiteProgram;

import data.db.SqlBinder;

class SqliteProgramBinder implements SqlBinder {
    private final SQLiteProgram program;

    SqliteProgramBinder(SQLiteProgram program) {
        this.program = program;
    }

    @Override
    public void bindString(int index, String value) {
        program.bindString(index, value);
    }

    @Override
    public void bindLong(int index, long value) {
        program.bindLong(index, value);
    }

    @Override
    public void bindDouble(int index, double value) {
        program.bindDouble(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        program.bindBlob(index, value);
    }

    @Override
    public void bindNull(int index) {
        program.bindNull(index);
    }

    @Override
    public void close() {
        // Releases the wrapped program; the binder is unusable afterwards.
        program.close();
    }
}
