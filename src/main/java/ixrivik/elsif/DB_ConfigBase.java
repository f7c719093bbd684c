/*
 * Owns the SQLCipher configuration database, opened with MainMod.Device_ID as its password. The
 * nested helper builds the schema of the Configura, Settings, NV and NK_CRY tables through
 * FuncoesDB, and runs the same routine on create and on every upgrade. open() must be called
 * before the other data methods, because they use the mDb handle it sets. Database() instead asks
 * the helper for its handle each time. The file name sits in a static field that the constructor
 * overwrites, so the last instance built decides which file the next open() uses.
 */
package ixrivik.elsif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DB_ConfigBase {

	/**
	 * Raising this makes the helper call onUpgrade on existing files, which reruns
	 * CreateAlterTables.
	 */
	private static final int DATABASE_VERSION = 5;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * Static and read by DatabaseHelper's constructor. A later DB_ConfigBase built with another
     * name redirects every helper created after it.
     */
    private static String DATABASE_NAME = ""; 
    
    private final Context mCtx;        
    
    private static class DatabaseHelper extends SQLiteOpenHelper {

	DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	CreateAlterTables(db);
        }

        /**
         * Serves both onCreate and onUpgrade, so this list is replayed on every version bump,
         * including on files that already hold some of these tables and columns. New columns are
         * added here as further AlterTable calls.
         */
        private void CreateAlterTables(SQLiteDatabase db) { 
        	// Configura
			FuncoesDB.CreateTable(db, "Configura");
			FuncoesDB.AlterTable(db, "Configura", "Activo", "integer null");
			FuncoesDB.AlterTable(db, "Configura", "NomeEmpresa", "text null");
			FuncoesDB.AlterTable(db, "Configura", "ServerAddress", "text null");
			FuncoesDB.AlterTable(db, "Configura", "SQLServer", "text null");
			FuncoesDB.AlterTable(db, "Configura", "SQLLogin", "text null");
			FuncoesDB.AlterTable(db, "Configura", "SQLPassword", "text null");
			FuncoesDB.AlterTable(db, "Configura", "SQLDatabase", "text null");			
			FuncoesDB.AlterTable(db, "Configura", "Vendedor", "text null");
			FuncoesDB.AlterTable(db, "Configura", "CodigoECNVendedor", "text null");
						
			FuncoesDB.AlterTable(db, "Configura", "FileName", "text null");
			FuncoesDB.AlterTable(db, "Configura", "ImportaDadosECN", "int null");
			FuncoesDB.AlterTable(db, "Configura", "NumViasImp", "int null");					

			FuncoesDB.AlterTable(db, "Configura", "LastActivo", "int null");
			// COLLATE NOCASE makes comparisons on this column ignore letter case.
			FuncoesDB.AlterTable(db, "Configura", "LastVersion", "text null COLLATE NOCASE");
			
			// Settings
			FuncoesDB.CreateTable(db, "Settings");
			FuncoesDB.AlterTable(db, "Settings", "Chave", "text not null");
			FuncoesDB.AlterTable(db, "Settings", "IntValue", "integer null");
        	
			FuncoesDB.CreateTable(db, "NV");
			FuncoesDB.AlterTable(db, "NV", "Date", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "NV", "lista", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "NV", "par1", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "NV", "par2", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "NV", "par3", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "NV", "par4", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "NV", "par5", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "NV", "par6", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "NV", "par7", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "NV", "par8", "text null COLLATE NOCASE");

			FuncoesDB.CreateTable(db, "NK_CRY");
			FuncoesDB.AlterTable(db, "NK_CRY", "par1", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "NK_CRY", "par2", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "NK_CRY", "par3", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "NK_CRY", "par4", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "NK_CRY", "par5", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "NK_CRY", "par6", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "NK_CRY", "par7", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db, "NK_CRY", "par8", "text null COLLATE NOCASE");

			// The condition is constant, so this block runs on every create and upgrade.
			if (true) {
				FuncoesDB.AlterTable(db, "Configura", "Lic_SQL", "text null");
				FuncoesDB.AlterTable(db, "Configura", "Lic_Login", "text null");
				FuncoesDB.AlterTable(db, "Configura", "Lic_Pwd", "text null");

				// These turn null Lic_* values into ''. Code that trims these columns, such as
				// DBCrypt.IniDBEmpresaName, then sees empty strings instead of null. Only rows
				// still null are touched, so a rerun keeps values already set.
				FuncoesDB.ExecStatement(db, "Update Configura Set "
						+ " Lic_SQL='' Where Lic_SQL is Null ");
				FuncoesDB.ExecStatement(db, "Update Configura Set "
						+ " Lic_Login='' Where Lic_Login is Null ");
				FuncoesDB.ExecStatement(db, "Update Configura Set "
						+ " Lic_Pwd='' Where Lic_Pwd is Null ");
			}        	
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// oldVersion and newVersion are not consulted; any version change reapplies the full
        	// schema routine.
        	CreateAlterTables(db);
        }
    }

    public DB_ConfigBase(Context ctx, String aDbName) {
        this.mCtx = ctx;
        DATABASE_NAME = aDbName;
    }

    public DB_ConfigBase open() throws SQLException {
        // Builds a fresh helper on each call. MainMod.Device_ID must already hold the value the
        // file was encrypted with, or SQLCipher cannot open an existing file.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase(MainMod.Device_ID); // APLICAR ENCRIPTACAO!
        return this;
    }
    
    public SQLiteDatabase Database() {
    	// Needs open() first, since mDbHelper is only assigned there.
    	return mDbHelper.getWritableDatabase(MainMod.Device_ID); // APLICAR ENCRIPTACAO!
    }
    
    public void close() {
        // After this, the cached mDb handle is closed too, and the data methods fail until open()
        // runs again.
        mDbHelper.close();
    }
    
    public void AddField(String aTableName, String aFieldName, String aFieldType)
    {
        // Unlike DB_Config.AddField, errors propagate to the caller.
        mDb.execSQL("ALTER TABLE "+ aTableName +" ADD COLUMN "+ aFieldName +" "+ aFieldType + ";");
    }
    
    public long Conta(String aTabela) {
    	long retorno = 0;
    	
    	// Row count via numregisto, so the table needs that column; the cursor is closed before
    	// returning.
    	Cursor mCursor = mDb.rawQuery("Select numregisto from "+aTabela, null);
    	retorno = mCursor.getCount();
    	mCursor.close();
    	
    	return retorno;
    }
    
    public long Insert(String aTabela, ContentValues args) {
    	return mDb.insert(aTabela, null, args);
    }
    
    public void Update(String aTabela, ContentValues args, long aId) {
    	mDb.update(aTabela, args, "NumRegisto=?", new String [] { String.valueOf(aId)} );
    }

    public void ExecSQL(String aSql)
    {
    	mDb.execSQL(aSql);
    }
    
    public Cursor Query(String aSql)
    {
    	return mDb.rawQuery(aSql, null);
    }
    
    public Cursor GetTabela(String aTabela, String[] aCampos, String aWhere) {

        Cursor mCursor =
        		mDb.query(true, aTabela, aCampos, aWhere, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

	public int GetNumRegistoEmpresaActiva()
	{
		int retorno = 0;
		// 0 when no Configura row has Activo=1; otherwise the first match.
		Cursor cCursor = mDb.rawQuery("Select NumRegisto from Configura Where Activo=1  ", null);
		if (cCursor!=null && cCursor.getCount() > 0) {
			cCursor.moveToFirst();
			retorno = cCursor.getInt(cCursor.getColumnIndex("NumRegisto"));
		}
		return retorno;
	}
   
}
