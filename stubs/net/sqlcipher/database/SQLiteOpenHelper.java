/*
 * Stand-in for net.sqlcipher.database.SQLiteOpenHelper (SQLCipher for Android): opens (creating if
 * needed) the database <name> in the app's databases folder with a key, and runs onCreate /
 * onUpgrade / onDowngrade in a transaction when its schema version differs, as Android's helper
 * does. The database is net.sqlcipher.database.SQLiteDatabase (plain SQLite underneath, see there).
 */
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {

    private final Context mContext;
    private final String mName;
    private final android.database.sqlite.SQLiteDatabase.CursorFactory mFactory;
    private final int mNewVersion;

    private SQLiteDatabase mDatabase;

    public SQLiteOpenHelper(Context context, String name,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
        mContext = context;
        mName = name;
        mFactory = factory;
        mNewVersion = version;
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (mDatabase != null && mDatabase.isOpen())
            return mDatabase;
        File ficheiro = mContext.getDatabasePath(mName);
        ficheiro.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ficheiro.getPath(), password, mFactory,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
        try {
            int version = db.getVersion();
            if (version != mNewVersion) {
                db.beginTransaction();
                try {
                    if (version == 0)
                        onCreate(db);
                    else if (version > mNewVersion)
                        onDowngrade(db, version, mNewVersion);
                    else
                        onUpgrade(db, version, mNewVersion);
                    db.setVersion(mNewVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            onOpen(db);
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        mDatabase = db;
        return db;
    }

    /** As in SQLCipher, the writable database (its read-only fallback is left out). */
    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return getWritableDatabase(password);
    }

    public synchronized void close() {
        if (mDatabase != null && mDatabase.isOpen())
            mDatabase.close();
        mDatabase = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
    }

    public void onOpen(SQLiteDatabase db) {
    }
}
