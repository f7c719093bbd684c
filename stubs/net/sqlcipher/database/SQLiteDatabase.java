/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabase (SQLCipher for Android), handing every call
 * on to Android's own SQLite (android.database.sqlite, which Robolectric runs).
 *
 * NOTHING IS ENCRYPTED AT REST: the files are plain SQLite files. What this keeps of SQLCipher is
 * what the code relies on:
 *  - the key a database is created, attached or exported with is recorded in the file (as
 *    PRAGMA application_id = a number made from the key; 0 = no key, a plain database), and
 *    opening or attaching it with another key throws SQLiteException ("file is not a database");
 *  - ATTACH DATABASE 'file' AS name KEY 'k' attaches with key k (a new or empty file takes it);
 *  - SELECT sqlcipher_export('name') copies every table (with its rows), index, view and trigger
 *    of main into the attached database (the schema version is not copied, as in SQLCipher);
 *  - the rollback journal (no WAL), so a closed database is one file that can be copied;
 *  - errors come as net.sqlcipher.database.SQLiteException.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    private static final Pattern ATTACH = Pattern.compile(
            "\\s*ATTACH\\s+(?:DATABASE\\s+)?'((?:[^']|'')*)'\\s+AS\\s+(\\w+)\\s+KEY\\s+'((?:[^']|'')*)'\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern EXPORT = Pattern.compile(
            "\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern CREATE = Pattern.compile(
            "^(CREATE\\s+(?:UNIQUE\\s+INDEX|TABLE|INDEX|VIEW|TRIGGER)\\s+)", Pattern.CASE_INSENSITIVE);

    private final android.database.sqlite.SQLiteDatabase mDb;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /** SQLCipher loads its native library here; Android's SQLite needs nothing. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openDatabase(String path, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
        File ficheiro = new File(path);
        boolean novo = !ficheiro.exists() || ficheiro.length() == 0;
        android.database.sqlite.SQLiteDatabase db;
        try {
            db = android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags);
        } catch (android.database.sqlite.SQLiteException e) {
            throw erro(e);
        }
        try {
            db.disableWriteAheadLogging();
            verificaChave(db, "main", password, novo);
        } catch (RuntimeException e) {
            db.close();
            throw e instanceof android.database.sqlite.SQLiteException
                    ? erro((android.database.sqlite.SQLiteException) e) : e;
        }
        return new SQLiteDatabase(db);
    }

    /** The number recorded for a key: 0 for no key. */
    private static int numeroChave(String chave) {
        if (chave.isEmpty())
            return 0;
        int n = chave.hashCode();
        return n == 0 ? 1 : n;
    }

    /** A new (empty) file takes the key; an existing one must have been made with it. */
    private static void verificaChave(android.database.sqlite.SQLiteDatabase db, String esquema,
            String chave, boolean novo) {
        int numero = numeroChave(chave);
        if (novo) {
            if (numero != 0)
                db.execSQL("PRAGMA " + esquema + ".application_id = " + numero);
        } else if (DatabaseUtils.longForQuery(db, "PRAGMA " + esquema + ".application_id", null) != numero) {
            throw new SQLiteException("file is not a database");
        }
    }

    private static SQLiteException erro(android.database.sqlite.SQLiteException e) {
        return new SQLiteException(e.getMessage(), e);
    }

    public void execSQL(String sql) {
        Matcher m = ATTACH.matcher(sql);
        Matcher x = EXPORT.matcher(sql);
        try {
            if (m.matches())
                attach(m.group(1).replace("''", "'"), m.group(2), m.group(3).replace("''", "'"));
            else if (x.matches())
                exporta(x.group(1));
            else
                mDb.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw erro(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            mDb.execSQL(sql, bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw erro(e);
        }
    }

    public void rawExecSQL(String sql) {
        execSQL(sql);
    }

    private void attach(String ficheiro, String nome, String chave) {
        File f = new File(ficheiro);
        boolean novo = !f.exists() || f.length() == 0;
        mDb.execSQL("ATTACH DATABASE ? AS " + nome, new Object[] { ficheiro });
        try {
            verificaChave(mDb, nome, chave, novo);
        } catch (RuntimeException e) {
            mDb.execSQL("DETACH DATABASE " + nome);
            throw e;
        }
    }

    /** sqlcipher_export(destino): main's schema and rows into the attached database destino. */
    private void exporta(String destino) {
        List<String[]> objectos = new ArrayList<String[]>();
        android.database.Cursor c = mDb.rawQuery("SELECT type, name, sql FROM main.sqlite_master"
                + " WHERE sql IS NOT NULL AND name NOT LIKE 'sqlite_%'"
                + " ORDER BY CASE type WHEN 'table' THEN 0 WHEN 'index' THEN 1 ELSE 2 END", null);
        try {
            while (c.moveToNext())
                objectos.add(new String[] { c.getString(0), c.getString(1), c.getString(2) });
        } finally {
            c.close();
        }
        boolean temSequencia = DatabaseUtils.longForQuery(mDb,
                "SELECT count(*) FROM main.sqlite_master WHERE name = 'sqlite_sequence'", null) > 0;
        mDb.beginTransaction();
        try {
            for (String[] o : objectos) {
                mDb.execSQL(CREATE.matcher(o[2]).replaceFirst("$1" + destino + "."));
                if (o[0].equals("table")) {
                    String tabela = "\"" + o[1].replace("\"", "\"\"") + "\"";
                    mDb.execSQL("INSERT INTO " + destino + "." + tabela + " SELECT * FROM main." + tabela);
                }
            }
            if (temSequencia) {
                mDb.execSQL("DELETE FROM " + destino + ".sqlite_sequence");
                mDb.execSQL("INSERT INTO " + destino + ".sqlite_sequence SELECT * FROM main.sqlite_sequence");
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return new CursorSQLCipher(mDb.rawQuery(sql, selectionArgs));
        } catch (android.database.sqlite.SQLiteException e) {
            throw erro(e);
        }
    }

    public net.sqlcipher.Cursor query(boolean distinct, String table, String[] columns,
            String selection, String[] selectionArgs, String groupBy, String having,
            String orderBy, String limit) {
        try {
            return new CursorSQLCipher(mDb.query(distinct, table, columns, selection, selectionArgs,
                    groupBy, having, orderBy, limit));
        } catch (android.database.sqlite.SQLiteException e) {
            throw erro(e);
        }
    }

    /** As in Android and SQLCipher, a failed insert gives -1 instead of throwing. */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return mDb.insertOrThrow(table, nullColumnHack, values);
        } catch (android.database.sqlite.SQLiteException e) {
            throw erro(e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return mDb.update(table, values, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw erro(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return mDb.delete(table, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw erro(e);
        }
    }

    public void beginTransaction() {
        try {
            mDb.beginTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw erro(e);
        }
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            mDb.endTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw erro(e);
        }
    }

    public int getVersion() {
        try {
            return mDb.getVersion();
        } catch (android.database.sqlite.SQLiteException e) {
            throw erro(e);
        }
    }

    public void setVersion(int version) {
        try {
            mDb.setVersion(version);
        } catch (android.database.sqlite.SQLiteException e) {
            throw erro(e);
        }
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    public void close() {
        mDb.close();
    }

    /** The Android cursor, as the net.sqlcipher.Cursor type the callers expect. */
    private static class CursorSQLCipher extends android.database.CursorWrapper implements net.sqlcipher.Cursor {
        CursorSQLCipher(android.database.Cursor c) {
            super(c);
        }
    }
}
