/*
 * Sets MainMod.Device_ID and AEResult from a plain SQLite file, DB_Dev. On first use it creates a
 * Blowfish-encrypted ID and a creation timestamp there. It then copies that pair into a dvts table
 * in the encrypted config database; if dvts already holds a pair whose timestamp or ID differs,
 * the ID decrypted from dvts replaces the one from DB_Dev. open() calls ReadDeviceID whenever the
 * static m_DeviceID is blank. Failures are shown as long toasts and are not thrown.
 */
package ixrivik.elsif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.widget.Toast;

import java.util.GregorianCalendar;

public class DB_DeviceID {

	private static final int DATABASE_VERSION = 1;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    
    /**
     * Opened with android.database.sqlite, so unlike the config database this file has no
     * password.
     */
    private static String DATABASE_NAME = "DB_Dev";
    private static String m_DeviceID = "";

    private final Context mCtx;
    
    private static class DatabaseHelper extends SQLiteOpenHelper {

	DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Empty; the elsif_devid table is created lazily in ReadDeviceID.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public DB_DeviceID(Context ctx) {
        this.mCtx = ctx;
    }

    public DB_DeviceID open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        if (m_DeviceID.trim().length() == 0)
        	ReadDeviceID();
        return this;
    }
    
    private void ReadDeviceID() {
    	
        try
        {
         // Checks sqlite_master case-insensitively before creating the table, so repeat runs skip
         // creation.
         Cursor r = mDb.rawQuery("Select name from sqlite_master where "+
								 " lower(type)='table' and lower(name)='elsif_devid'", null);
	   	  if(!r.moveToNext())
		   {
		    r.close();    
		   	FuncoesDB.CreateTable(mDb, "elsif_devid");
			FuncoesDB.AlterTable(mDb, "elsif_devid", "ID", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(mDb, "elsif_devid", "TS", "text null COLLATE NOCASE");
	   	   }
	   	  else
	   	   r.close();
       
        
        // The same key encrypts and decrypts both the DB_Dev pair and the dvts pair.
        String key = Base64.encodeToString(MainMod.AssemblyKeyP, Base64.DEFAULT);
        Cursor c = mDb.rawQuery("Select ID, TS from elsif_devid", null);
        String DID = "";
        String DIDENC = "";
        String TS = "";
        String DTS= "";

        // No stored row: the raw ID and the current time in milliseconds, as a decimal string, are
        // encrypted and inserted. Device_ID is set only after the insert succeeds; a failed insert
        // returns before the config database is touched.
        if(!c.moveToNext())
        {
         c.close();
         ContentValues vals = new ContentValues();
         DIDENC = "";
         DID = MainMod.getDeviceID_SoUsarNoDB_DeviceID(mCtx);
         DIDENC = CryptBlowFish.encrypt(DID, key);
         Long tsLong = new GregorianCalendar().getTimeInMillis();
         DTS = tsLong.toString();
    	 TS = CryptBlowFish.encrypt(DTS, key);
    	 
    	 vals.put("ID", DIDENC);
    	 vals.put("TS", TS);
    	 try {
        	mDb.insertOrThrow("elsif_devid", "", vals);
        	
        	MainMod.Device_ID = DID; 
        	MainMod.AEResult = MainMod.Device_ID; 
         }
         catch (Exception ex)
         {
     	  Toast.makeText(mCtx, "Falha em ReadDevID (Insert)\r\n"+ex.getMessage(), Toast.LENGTH_LONG).show();
     	  return;
         }
        }
        else
        {
         // Only the first stored row is used.
         DIDENC = c.getString(c.getColumnIndex("ID"));
         DID = CryptBlowFish.decrypt(DIDENC, key);
         TS = c.getString(c.getColumnIndex("TS"));
         DTS = CryptBlowFish.decrypt(TS, key);
         
         MainMod.Device_ID = DID; 
         MainMod.AEResult = MainMod.Device_ID;          
         c.close();
        }
        
        // Runs after Device_ID is set above, because DB_ConfigBase.open uses it as the config
        // password.
        DB_Config dbcfg = new DB_Config(mCtx, MainMod.DB_ConfigName);
        try {
			dbcfg.open();
			
			Cursor dvtsr = dbcfg.Database().rawQuery("Select name from sqlite_master where "+
					 " lower(type)='table' and lower(name)='dvts'", null);
			if(!dvtsr.moveToNext())
			{
				dvtsr.close();
				FuncoesDB.CreateTable(dbcfg.Database(), "dvts");
				FuncoesDB.AlterTable(dbcfg.Database(), "dvts", "ID", "text null COLLATE NOCASE");
				FuncoesDB.AlterTable(dbcfg.Database(), "dvts", "TS", "text null COLLATE NOCASE");
			}
			else
				dvtsr.close();
			
	        Cursor dvtsc = dbcfg.Database().rawQuery("Select ID, TS from dvts", null);
	        // An empty dvts receives the same ciphertext pair, so both stores match.
	        if(!dvtsc.moveToNext()) {
	        	ContentValues vals = new ContentValues();
	        	vals.put("ID", DIDENC);
	        	vals.put("TS", TS);
	        	
	        	dbcfg.Database().insertOrThrow("dvts", null, vals);	        	
	        }
	        else
	        {	        		               
	        	// Both checks assign the same dvts ID. For example, DB_Dev TS "1000" against dvts
	        	// TS "900" makes Device_ID the dvts ID, as does a differing ID with equal
	        	// timestamps.
	        	String fTS = CryptBlowFish.decrypt(dvtsc.getString(dvtsc.getColumnIndex("TS")), key);
	        	if(!fTS.equals(DTS)) {
	        		MainMod.Device_ID = CryptBlowFish.decrypt(dvtsc.getString(dvtsc.getColumnIndex("ID")), key);
	        		MainMod.AEResult = MainMod.Device_ID;
	        	}
	        	
	        	String fID = CryptBlowFish.decrypt(dvtsc.getString(dvtsc.getColumnIndex("ID")), key);
	        	if(!fID.equals(DID)) {
	        		MainMod.Device_ID = CryptBlowFish.decrypt(dvtsc.getString(dvtsc.getColumnIndex("ID")), key);
	        		MainMod.AEResult = MainMod.Device_ID;
	        	}
	        }
	        
        }
        catch (Exception ex)
        {
       	 Toast.makeText(mCtx, "Falha em ReadDevID (Config)\r\n"+ex.getMessage(), Toast.LENGTH_LONG).show();
       	 return;
        }
        finally {  
			// dbcfg.close() is DB_Config's empty overload, so the shared config connection stays
			// open.
			if (dbcfg.Database().isOpen())
				dbcfg.close();
		}        
    
	    }
	    catch (Exception ex)
	    {
		 // Catches failures from the DB_Dev table check, creation and query.
		 Toast.makeText(mCtx, "Falha em ReadDevID (Leitura)\r\n"+ex.getMessage(), Toast.LENGTH_LONG).show();
	    }
    }
    
    public SQLiteDatabase Database() {
    	// Returns the helper's writable handle; open() must have run first.
    	return mDbHelper.getWritableDatabase();
    }
    
    public void close() {
        mDbHelper.close();
    }

}
