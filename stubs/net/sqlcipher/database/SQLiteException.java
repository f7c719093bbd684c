/*
 * Stand-in for net.sqlcipher.database.SQLiteException (SQLCipher for Android): the exception the
 * net.sqlcipher SQLiteDatabase throws, among others when a database is opened with the wrong key.
 */
package net.sqlcipher.database;

import android.database.SQLException;

public class SQLiteException extends SQLException {

    public SQLiteException(String error) {
        super(error);
    }

    public SQLiteException(String error, Throwable cause) {
        super(error, cause);
    }
}
