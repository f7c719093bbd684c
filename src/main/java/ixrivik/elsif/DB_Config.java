/*
 * Gives callers access to the configuration database through the single shared MainMod.dbConfig
 * instance, which the first DB_Config built creates through MainMod.initDBConfig. Every instance
 * therefore uses the same connection. The data methods fetch MainMod.dbConfig.Database() on each
 * call. The no-argument close() does nothing, so only close(true) actually closes the shared
 * connection.
 */
package ixrivik.elsif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

public class DB_Config {

	private Context mctx;
	private String mDbName = "";
	
	public DB_Config(Context ctx, String aDbName)
	{
		mctx = ctx;
		mDbName = aDbName;
		
		// Only the instance that finds dbConfig null chooses the file. Later instances built with
		// another aDbName still use the existing one.
		if (MainMod.dbConfig == null)
			MainMod.initDBConfig(mctx, mDbName);
	}
	
	public DB_ConfigBase open() throws SQLException
    {
		// Opens only when MainMod reports the connection closed, so repeated open() calls reuse
		// the same connection.
		if (!MainMod.dbConfig_IsOpen())
			MainMod.dbConfig.open();
        return MainMod.dbConfig;
    }
	
	public SQLiteDatabase Database()
	{
		return MainMod.dbConfig.Database();
	}
	
	public void close(boolean aForcar) {
		if (aForcar)
			MainMod.dbConfig.close();
	}
	
	/**
	 * Leaves the shared connection open for other holders; close(true) is the overload that closes
	 * it.
	 */
	public void close()
	{
	}
	
	public void AddField(String aTableName, String aFieldName, String aFieldType)
	{
		try {
            // Errors caught as android.database.SQLException are printed and not rethrown, so the
            // caller gets no signal.
            MainMod.dbConfig.Database().execSQL("ALTER TABLE "+ aTableName +" ADD COLUMN "+ aFieldName +" "+ aFieldType + ";");
        } catch(SQLException e) {
            e.printStackTrace();
        }
	}
	
	public long Conta(String aTabela) {
    	long retorno = 0;
    	
    	// Counts by fetching numregisto from every row, so the table must have that column.
    	Cursor mCursor = MainMod.dbConfig.Database().rawQuery("Select numregisto from "+aTabela, null);
    	retorno = mCursor.getCount();
    	mCursor.close();
    	
    	return retorno;
    }
	
	public long Insert(String aTabela, ContentValues args) {
		return MainMod.dbConfig.Database().insert(aTabela, null, args);
	}
	
	public void Update(String aTabela, ContentValues args, long aId) {
		MainMod.dbConfig.Database().update(aTabela, args, "NumRegisto=?", new String [] { String.valueOf(aId)} );
	}
	
	public void ExecSQL(String aSql)
	{
		MainMod.dbConfig.Database().execSQL(aSql);
	}
	
	public Cursor Query(String aSql)
	{
		return MainMod.dbConfig.Database().rawQuery(aSql, null);
	}
	
	public Cursor GetTabela(String aTabela, String[] aCampos, String aWhere) {
		// distinct is true, so duplicate rows collapse. The cursor starts on the first row (or
		// past the end when empty) and the caller must close it.
		Cursor mCursor = MainMod.dbConfig.Database().query(true, aTabela, aCampos, aWhere, null, null, null, null, null);
        if (mCursor != null)
            mCursor.moveToFirst();
        return mCursor;
	}

	public int GetNumRegistoEmpresaActiva()
	{
		int retorno = 0;
		// Returns NumRegisto of the first active row, or 0 when no row has Activo=1.
		Cursor cCursor = MainMod.dbConfig.Database().rawQuery("Select NumRegisto from Configura Where Activo=1  ", null);
		if (cCursor!=null && cCursor.getCount() > 0) {
			cCursor.moveToFirst();
			retorno = cCursor.getInt(cCursor.getColumnIndex("NumRegisto"));
		}
		return retorno;
	}
	
}
