/*
 * Static database helpers for two engines. getDatabaseState tells an encrypted SQLCipher file from
 * a plain one by trying an empty key. encryptDB and decryptDB convert a file under the app's
 * databases folder by exporting it into a temp file through an attached database, restoring the
 * schema version, and copying the result over the source. A public flag is raised during these
 * conversions. Overloads for the SQLCipher and platform database classes create key-only tables,
 * add NOCASE columns and run statements, returning false instead of throwing. Short cursor getters
 * read a column by name.
 */
package ixrivik.elsif;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

//**********************************************************************************
//************************* CLASSE FUNÇÕES DE BASE DE DADOS
//**********************************************************************************
public class FuncoesDB
{
	/**
	 * Set while encryptDB or decryptDB copies the database file. Both clear it on every return,
	 * also when they throw.
	 */
	public static boolean isEncrypting_Decrypting=false ;

    //********** FUNCOES DE BASES DE DADOS *************
	
	 public static boolean DbEmp_Close(DB_Empresa dbemp)
    {
   	 boolean ret ;
   	 try 
   	 { 
           // A null argument counts as success. Any exception is logged and returns false.
           if (dbemp!=null)
           { 
        	   if (dbemp.Database().isOpen()) dbemp.close() ;
           }
           ret=true ;
   	 }
   	 catch (Exception e)
   	 {
      	 e.printStackTrace() ;
   		 ret=false ;
   	 }			
   return ret ;
    }

    
    
    
    //0-NÃO ENCRIPTADA (abre sem password)
    //1-ENCRIPTADA
    //-1-NÃO EXISTE 	
	public static  int getDatabaseState(Context context,String dbname) 
	{
		// The same path scheme as the conversion methods: the app data dir plus "/databases/" plus
		// the name.
		File databaseFile = new File(context.getApplicationInfo().dataDir + "/databases/"+dbname);
		if (databaseFile.exists()) 
		{
			SQLiteDatabase db=null ;
			try 
			{
				// Opens read-only with an empty key and runs getVersion so the file is actually
				// read. Any exception, whatever its cause, reports 1, and the finally still closes
				// a handle that was opened.
				db = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), "", null,
						SQLiteDatabase.OPEN_READONLY);
				db.getVersion(); // any query to test
			} catch (Exception e)
			{
				//return error cause pass is incorrect
				return 1;
			}
			finally
			{
				if (db != null)
					db.close();
			}
			//return ok cause password is "" and not changed
			return 0;
		}
		// -1 means no file exists at that path, and nothing is opened.
		return -1 ;
	}
	
	
	public static  boolean decryptDB(Context context,String dbname, String passphrase)  
	{
		isEncrypting_Decrypting=true ;
	    boolean decrypt=true ;		
		// The SQLCipher native libraries must be loaded before any SQLiteDatabase call below.
		SQLiteDatabase.loadLibs(context) ;  
		File databaseFile = new File(context.getApplicationInfo().dataDir + "/databases/"+dbname) ;
		// If the file does not exist nothing is done and true is returned.
		if (databaseFile.exists()) 
		{					
			File originalFile = new File(context.getApplicationInfo().dataDir + "/databases/"+dbname) ;
			
			decrypt = true ;
			File newFile;
			try 
			{  
				 newFile = File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());
				
			     SQLiteDatabase db = SQLiteDatabase.openDatabase(originalFile.getAbsolutePath(),passphrase, null, SQLiteDatabase.OPEN_READWRITE) ;
		         // The temp file is attached with an empty key, so sqlcipher_export writes the
		         // schema and data out as an unencrypted copy.
		         db.rawExecSQL(
     		         "ATTACH DATABASE '" + newFile.getAbsolutePath() + "' AS plaintext KEY ''");
		         db.rawExecSQL("SELECT sqlcipher_export('plaintext')");
	     	     db.rawExecSQL("DETACH DATABASE plaintext");
		         // The version is read from the source and written to the exported file, so later
		         // version checks see the same number.
		         int version = db.getVersion(); 
		         db.close();
		
		         db = SQLiteDatabase.openDatabase( newFile.getAbsolutePath(), "",null, SQLiteDatabase.OPEN_READWRITE);
		         db.setVersion(version);
		 
		         db.close() ;
		         // The handle must be closed before this point. The exported file is copied next
		         // to the source, the source deleted, the copy renamed into its path, then the temp
		         // file removed, so a failed copy leaves the source whole.
		         File copyFile = new File(originalFile.getPath()+"_tmp");
		         Funcoes.fileCopy(newFile,copyFile) ;
		         originalFile.delete();
		         copyFile.renameTo(originalFile) ;
		         newFile.delete();
			}
			catch (IOException e) 
			{  
			  decrypt  =false ;
			}
			finally
			{
			  isEncrypting_Decrypting=false ;
			}
		}
		// Also clears the flag on the path where the file does not exist.
		isEncrypting_Decrypting=false ;
		return decrypt ;
	}
	
	
	//*********************************************************************************************
	//******************>>> FUNÇÃO PARA TRANFERIR base de dados para uma REGISTA PASSWORD
	//*********************************************************************************************
public static  void encryptDB(Context context,String dbname, String passphrase) throws Exception 
{
	// Set before the try so the finally clears it on every exit, including the rethrow.
	isEncrypting_Decrypting=true ;
	try
	{	
	SQLiteDatabase.loadLibs(context) ;
	File databaseFile = new File(context.getApplicationInfo().dataDir + "/databases/"+dbname) ;
	if (databaseFile.exists()) 
	{		 
		 File originalFile = new File(context.getApplicationInfo().dataDir + "/databases/"+dbname) ;
		 File newFile = File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());
		 // The source is opened with an empty key, so this expects the file to be unencrypted at
		 // that point.
		 SQLiteDatabase db = SQLiteDatabase.openDatabase(originalFile.getAbsolutePath(), "",
		    null, SQLiteDatabase.OPEN_READWRITE);
		 // Aspas da password duplicadas para não partir o comando SQL
		 db.rawExecSQL("ATTACH DATABASE '" + newFile.getAbsolutePath() + "' AS encrypted KEY '"
					        + passphrase.replace("'", "''") + "'");
		 db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
		 db.rawExecSQL("DETACH DATABASE encrypted");
					  
		 int version = db.getVersion();
		 db.close();

		 // The new file is opened with the raw passphrase to write the version, while the ATTACH
		 // text above carried the quote-doubled form.
		 db = SQLiteDatabase.openDatabase( newFile.getAbsolutePath(), passphrase,
			   null, SQLiteDatabase.OPEN_READWRITE) ;
		 db.setVersion(version) ;
    
		 db.close() ;
		 // Copied next to the original first, so a failed copy leaves the original whole.
		 File copyFile = new File(originalFile.getPath()+"_tmp");
		 Funcoes.fileCopy(newFile,copyFile) ;
		 originalFile.delete() ;
		 copyFile.renameTo(originalFile) ;
		 newFile.delete();  
		}
		} catch (Exception e) 
		{ 
		// Rethrown so the caller sees the failure. When the file does not exist the method returns
		// without changing anything.
		throw e  ;          
		}
		finally
		{
		isEncrypting_Decrypting=false ;
		}
	}


//**********************************************************************************************************************************
//****************************** FUNÇÕES DE CRIAR TABELAS PARA FUNCIONAR COM SQLCIPHER *************************************
//**********************************************************************************************************************************


//*****************************************************************************************
//****************** FUNÇÃO PARA CRIAR TABELA
//*****************************************************************************************
public static boolean CreateTable(SQLiteDatabase db,String tb)
{
    // Creates a table whose only column is the autoincrement NumRegisto, and other columns are
    // added later with AlterTable. The name goes straight into the SQL. Any exception, such as an
    // existing table, is logged and gives false.
    boolean ok ;
    ok=false ;
      try
      {
        db.execSQL("create table "+tb+"(NumRegisto integer primary key autoincrement)");
        ok=true ;
      }  
      catch (SQLiteException e)
      {
        e.printStackTrace();
  	  }
  	  catch (Exception e)
  	  {
        e.printStackTrace();
  	  }
    return ok ;
}
	
//*****************************************************************************************
//******************* FUNÇÃO PARA ADICTIONAR CAMPO A TABELA
//*****************************************************************************************
public static boolean AlterTable(SQLiteDatabase db,String tabela, String campo ,String tipo)
{
    boolean ok ;
    ok=false ;
      try
      {
        // Every column added here gets COLLATE NOCASE, so comparisons and sorting on it ignore
        // ASCII case whatever type is given.
        db.execSQL("Alter Table "+tabela+" Add Column "+ campo +" "+tipo+" COLLATE NOCASE");    
        ok=true ;
      }
      catch (SQLiteException e)
      {
          e.printStackTrace();
  	  }
  	  catch (Exception e)
  	  {
        e.printStackTrace();
  	  }
    return ok ;
}

//*****************************************************************************************
//******************* FUNÇÃO PARA EXECUTAR COMANDO SQL
//*****************************************************************************************
public static boolean ExecStatement(SQLiteDatabase db,String Sql)
{
    boolean ok ;
    ok=false ;
      try
      {
          // Runs one statement with no result rows. Any failure is logged and reported only as
          // false.
          db.execSQL(Sql);    
          ok=true ;
      }
      catch (SQLiteException e)
      {
        e.printStackTrace();
  	  }
  	  catch (Exception e)
  	  {
        e.printStackTrace();
  	  }
    return ok ;
}


    /*
      Estas funções permitem uma melhor gestão das tabalas e seus campos
      Oferecem maior controlo
    */

//**********************************************************************************************************************************
//****************************** FUNÇÕES DE CRIAR TABELAS PARA FUNCIONAR COM SQLITE DO ANDROID *************************************
//**********************************************************************************************************************************

//*****************************************************************************************
//****************** FUNÇÃO PARA CRIAR TABELA
//*****************************************************************************************
public static boolean CreateTable(android.database.sqlite.SQLiteDatabase db,String tb)
{
    boolean ok ;
    ok=false ;
      try
      {
        // Same as the SQLCipher overload, but for the platform SQLite class.
        db.execSQL("create table "+tb+"(NumRegisto integer primary key autoincrement)");
        ok=true ;
      }  
      catch (SQLiteException e)
  	  {
        e.printStackTrace();
  	  }
  	  catch (Exception e)
  	  {
        e.printStackTrace();
  	  }
    return ok ;
}
	
//*****************************************************************************************
//******************* FUNÇÃO PARA  ADICTIONAR CAMPO A TABELA
//*****************************************************************************************
public static boolean AlterTable(android.database.sqlite.SQLiteDatabase db,String tabela, String campo ,String tipo)
{
    boolean ok ;
    ok=false ;
      try
      {
        // Adds the same COLLATE NOCASE suffix as the SQLCipher overload.
        db.execSQL("Alter Table "+tabela+" Add Column "+ campo +" "+tipo+" COLLATE NOCASE");    
        ok=true ;
      }
      catch (SQLiteException e)
      {
        e.printStackTrace();
  	  }
  	  catch (Exception e)
  	  {
        e.printStackTrace();
  	  }
    return ok ;
}

//*****************************************************************************************
//******************* FUNÇÃO PARA EXECUTAR COMANDO SQL
//*****************************************************************************************
public static boolean ExecStatement(android.database.sqlite.SQLiteDatabase db,String Sql)
{
    boolean ok ;
    ok=false ;
      try
      {
          // Platform counterpart of the statement runner, returning false on any exception.
          db.execSQL(Sql);    
          ok=true ;
      }
      catch (SQLiteException e)
  	  {
        e.printStackTrace();
  	  }
  	  catch (Exception e)
  	  {
        e.printStackTrace();
  	  }

    return ok ;
}





//*****************************************************************************************
//****************************** QUERY GETSTRING
//*****************************************************************************************
public static String cs(Cursor crs, String Campo)
{
  // Looks the column up by name on every call, and the cursor must already be on a row.
  return crs.getString(crs.getColumnIndex(Campo));
}

//*****************************************************************************************
//****************************** QUERY GETDOUBLE
//*****************************************************************************************
public static double cd(Cursor crs, String Campo)
{
    // Same lookup by name as cs, reading a double.
    return crs.getDouble(crs.getColumnIndex(Campo));
}

//*****************************************************************************************
//****************************** QUERY GETINTEGER
//*****************************************************************************************
public static int ci(Cursor crs, String Campo) 
{
  // Same lookup by name, reading an int.
  return crs.getInt(crs.getColumnIndex(Campo));
}

//*****************************************************************************************
//****************************** QUERY GETLONG 
//*****************************************************************************************
public static long cl(Cursor crs, String Campo)  
{
  // Same lookup by name, reading a long.
  return crs.getLong(crs.getColumnIndex(Campo));
}





}
