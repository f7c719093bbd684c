/*
 * Runs as an AsyncTask behind a progress dialog the user cannot cancel. In the background it
 * encrypts the config database and then the company database, each only when
 * FuncoesDB.getDatabaseState reports 0 for it, passing MainMod.Device_ID to FuncoesDB.encryptDB.
 * If MainMod.DB_EmpresaName is blank, it is first filled from the active Configura row, so the
 * company step uses that name. The caller registers the listener, then starts the task through
 * Processa. The listener then gets the combined result and lastError on the UI thread.
 */
package ixrivik.elsif;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import net.sqlcipher.Cursor;

public class DBCrypt extends AsyncTask<Void, Void, Boolean>  {
	
	 private ProgressDialog m_dialog;
	
	/**
	 * Starts as "" and is overwritten by each failing step, so after several failures it holds
	 * only the last message.
	 */
	String lastError = "";
	private Context mctx;
	
	/**
	 * Receives the value returned by doInBackground, or true for a skipped run, together with
	 * lastError.
	 */
	public interface onTerminouListener {
		void onTerminou(boolean retorno, String aLastError);
	}
	
	private onTerminouListener onTerminou = null;
	
	public void setOnTerminouListener(onTerminouListener aEvent) {
		onTerminou = aEvent;
	}
	 
	private boolean m_skipcrypt = false;

	public DBCrypt(Context ctx ) {
		mctx = ctx;
	}
	
	 /**
	  * Same object as this; Processa(boolean) starts the task through it.
	  */
	 DBCrypt thisInstance = this;
	 
	 @Override
	 protected void onPreExecute() {
		 // Built here on the UI thread before doInBackground starts, so that onPostExecute has a
		 // dialog to dismiss.
		 m_dialog = new ProgressDialog(mctx);
	     m_dialog.setTitle("Verificando base de dados ! ");
	     m_dialog.setMessage("Aguarde por Favor!");
	     m_dialog.setCancelable(false);
	     m_dialog.show();
	     super.onPreExecute();
	 }
	  
	 
	@Override
	protected Boolean doInBackground(Void... params) {
		 
		boolean result = true;
		// Any state other than 0 leaves the config database untouched. A failure here sets result
		// to false, but the company steps below still run.
		if (FuncoesDB.getDatabaseState(mctx, MainMod.DB_ConfigName)==0) {
			// encriptar a dbsql
            try {            	
            	result = true;
            	FuncoesDB.encryptDB(mctx, MainMod.DB_ConfigName, MainMod.Device_ID);
            }
            catch (Exception e1) {
            	lastError = e1.getMessage();
            	e1.printStackTrace();
            	result = false;
			} 
        }        
		
		// The call comes first in the &&, so it runs even when result is already false. For
		// example, a failed config encryption (false) and a successful load (true) give true &&
		// false = false.
		if (MainMod.DB_EmpresaName.trim().length()==0)
			result = IniDBEmpresaName() && result;
   	  	
	    // Reads DB_EmpresaName after the step above, so a name loaded from Configura is used here.
	    if (FuncoesDB.getDatabaseState(mctx, MainMod.DB_EmpresaName)==0) {
		    // encriptar a DBEMP        
		    try {
				FuncoesDB.encryptDB(mctx, MainMod.DB_EmpresaName, MainMod.Device_ID);
			}
		    catch (Exception e) {
		    	lastError = e.getMessage();
				e.printStackTrace();
				result = false;
			}
		}
        // True only when every step that ran succeeded.
        return result; 
	}
	
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Dismissed before the listener runs, on the UI thread.
		m_dialog.dismiss();
        if (onTerminou != null)
        	onTerminou.onTerminou(result, lastError);
	} 
	
	/**
	 * An AsyncTask instance executes only once; calling Processa again on the same object throws
	 * IllegalStateException.
	 */
	public void Processa() {
		m_skipcrypt = false;
		this.execute();
	}
	
	/**
	 * When skipping, nothing runs in the background. The listener is called at once on the
	 * caller's thread with true and "", and the task is never executed.
	 */
	public void Processa(boolean aSkipCrypt) {
		m_skipcrypt = aSkipCrypt;
		if (m_skipcrypt) {
			// the dialog only exists once the task has been started
			if (m_dialog != null)
				m_dialog.dismiss();
			if (onTerminou != null)
	        	onTerminou.onTerminou(true, "");
		}
		else 
			thisInstance.execute();
	}
	
	/**
	 * Copies the first Configura row with activo=1 into MainMod globals. With no such row, nothing
	 * changes. Any exception returns false with its message in lastError, and can leave the
	 * globals partly filled. db.close() leaves the shared connection open.
	 */
	private boolean IniDBEmpresaName(){
		DB_Config db = new DB_Config(mctx , MainMod.DB_ConfigName);
		try {
			db.open();
			
		    StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("Select * ");
			sqlBuilder.append(" From Configura ");
			sqlBuilder.append(" where activo=1 ");
		    
		   	// Only the first row with activo=1 is read; any other active rows are ignored.
		   	Cursor Dados = db.Database().rawQuery(sqlBuilder.toString(), null);
		   	if (Dados.moveToNext()){
		   		MainMod.DB_EmpresaName  = Dados.getString(Dados.getColumnIndex("FileName"));
		   		String SQLServer = Dados.getString(Dados.getColumnIndex("SQLServer")); 
		   		String SQLDatabase = Dados.getString(Dados.getColumnIndex("SQLDatabase")); 
		   		String Vendedor= Dados.getString(Dados.getColumnIndex("Vendedor"));
		   		MainMod.NumRegEmpSel = Dados.getInt(Dados.getColumnIndex("NumRegisto"));
		   		MainMod.Vendedor=Vendedor;
		   		MainMod.SQLDatabase=SQLDatabase;
		   		MainMod.VendedorNome=SQLDatabase;
		   		MainMod.SQLServer=SQLServer;
		   		MainMod.CodEcnVendedor= Dados.getString(Dados.getColumnIndex("CodigoECNVendedor"));
		   		MainMod.SQLLogin =  Dados.getString(Dados.getColumnIndex("SQLLogin")); 
		   		MainMod.SQLPassword = Dados.getString(Dados.getColumnIndex("SQLPassword")); 
		   		MainMod.ServerAddress =  Dados.getString(Dados.getColumnIndex("ServerAddress")); 
		   		MainMod.DB_EmpresaName = Dados.getString(Dados.getColumnIndex("FileName"));
		   		MainMod.ImportaDadosECN = Dados.getInt(Dados.getColumnIndex("ImportaDadosECN"));
		   		MainMod.NumViasImp =  Dados.getInt(Dados.getColumnIndex("NumViasImp"));
		   		

		   		MainMod.WS_LicSQL = Dados.getString(Dados.getColumnIndex("Lic_SQL"));
		   		MainMod.WS_LicLogin = Dados.getString(Dados.getColumnIndex("Lic_Login"));
		   		MainMod.WS_LicPwd  = Dados.getString(Dados.getColumnIndex("Lic_Pwd"));
		   		MainMod.lastVersion = Dados.getString(Dados.getColumnIndex("LastVersion"));
		   		
		   		// A blank licence server falls back to SQLServer. A blank licence login replaces
		   		// both login and password with the SQL ones. For example, Lic_Login "" and Lic_Pwd
		   		// "x" give WS_LicPwd = SQLPassword.
		   		if (MainMod.WS_LicSQL.trim().equals(""))
		   			MainMod.WS_LicSQL = MainMod.SQLServer;
		   		if (MainMod.WS_LicLogin.trim().equals("")) {
		   			MainMod.WS_LicLogin = MainMod.SQLLogin;
		   			MainMod.WS_LicPwd = MainMod.SQLPassword;
		   		}
		   	}
		   	Dados.close();
		}  
	    catch  (Exception ex) {
	    	lastError = ex.getMessage();
	    	return false;
		} 
	    finally { 
	    	db.close();
		}
	    return true;
	}
		
}
