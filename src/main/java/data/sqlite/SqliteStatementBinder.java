/*
 * Extends the program binder with execution calls on the same SQLiteStatement that its binds
 * target.
 */
package data.sqlite;

import android.database.sqlite.SQLiteStatement;

import data.db.SqlStatement;

class SqliteStatementBinder extends SqliteProgramBinder implements SqlStatement {
    private final SQLiteStatement statement;

    SqliteStatementBinder(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public long executeInsert() {
        // Returns the inserted row's ID, or -1 on failure.
        return statement.executeInsert();
    }

    @Override
    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }
}
