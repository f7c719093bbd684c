/*
 * Edits one row of the Configura table, which holds the server, SQL and licence connection
 * settings, together with the Bluetooth printer model and address kept in SaveSettings. The
 * launching intent carries a mode and a record number; LoadDados uses them to fill the form,
 * either with template values for mode "N" or from the stored row. A QR scan started from the QR
 * button returns through onActivityResult and overwrites the connection fields. The save menu item
 * runs SaveDados, which validates the form, rejects duplicates and writes the row in one
 * transaction that also makes it the active configuration.
 */
package ixrivik.elsif;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmConfig extends Activity {
	
	/**
	 * Id of the only menu item; the same value is used when the item is added and when a selection
	 * is matched.
	 */
	private static int mnuGravar = Menu.FIRST;
	private EditText txtServerAddress;
	private EditText txtSQLServer;
	private EditText txtSQLLogin;
	private EditText txtSQLPassword;
	private EditText txtSQLDatabase;
	private EditText txtVendedor;
	private EditText txtCodigoECNVendedor;
	private Esel	 eselImportaDadosECN;
	private Esel	 eselModeloImpressora;
	private Inteiro  eintNumVias;
	

	
	private EditText txtLic_SQL;
	private EditText txtLic_Login;
	private EditText txtLic_Pwd;
	private Context mctx;
	private ImageButton butQRConfig;
	private EditText txtPrinter_Addr;
	private Button   butPrintersDialog;
	/**
	 * Upper-cased mode from the intent: "N" makes SaveDados insert a new row and "A" makes it
	 * update row m_numreg; only these two values lead to a row being written.
	 */
	private String m_modo="";
	/**
	 * NumRegisto of the row being edited; stays 0 when the intent gives none, which is also the
	 * value the duplicate check excludes in mode "N".
	 */
	private int m_numreg = 0;
	/**
	 * Set once in onCreate; picks the tablet layout and the larger menu icon.
	 */
	private boolean bigscr=false;
	
	
	/**
	 * Builds the intent that opens this screen; modo is upper-cased here, so it must not be null.
	 */
	public static Intent GetBaseIntent(Context ctx,String modo, int numreg){
		Intent in = new Intent(ctx,frmConfig.class);
		Bundle extras = new Bundle();
		extras.putString("modo", modo.toUpperCase());
		extras.putInt("numreg", numreg);
        in.putExtras(extras);
        return in;
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		// The two layouts must expose the same view ids, because every findViewById below runs for
		// either one.
		bigscr = Funcoes.IsBigDisplay(this);
		mctx=this;
		if (bigscr){
	     setContentView(R.layout.frmconfig_tab);
		}
		else {
		     setContentView(R.layout.frmconfig);
		}
		
		this.butQRConfig = (ImageButton) this.findViewById(R.id.butQRConfig);
		butQRConfig.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The scanner answers asynchronously; its result comes back through
            	// onActivityResult, not here.
            	IntentIntegrator integrator = new IntentIntegrator((Activity)mctx);
	            integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
            }
        });
		
		txtServerAddress=(EditText)findViewById(R.id.conf_txtServerAddress);
	    txtSQLServer=(EditText)findViewById(R.id.conf_txtSQLServer);
	    txtSQLLogin=(EditText)findViewById(R.id.conf_txtSQLLogin);
	    txtSQLPassword=(EditText)findViewById(R.id.conf_txtSQLPassword);
	    txtSQLDatabase=(EditText)findViewById(R.id.conf_txtSQLDatabase);
	    txtVendedor=(EditText)findViewById(R.id.conf_txtVendedor);
	    txtCodigoECNVendedor=(EditText)findViewById(R.id.conf_txtCodigoECNVendedor);
	    
	    eselImportaDadosECN=(Esel)findViewById(R.id.conf_eselImportaDadosECN);
	    eselImportaDadosECN.SetLista(MainMod.Lista_SimNao);
	    
	    eselModeloImpressora=(Esel)findViewById(R.id.conf_eselModeloImpressora);
	    
	    eintNumVias=(Inteiro)findViewById(R.id.conf_eintNumVias);
	    // Number of printed copies is limited to the range 0 to 5.
	    eintNumVias.setMinimo(0);
	    eintNumVias.setMaximo(5);
	    
	    
	    // The "2:Documento PDF;" entry is cut out of the library's model list, so that model
	    // cannot be chosen on this screen.
	    eselModeloImpressora.SetLista(BluetoothPrinter.ListaModeloImpressora.replace("2:Documento PDF;", ""));
	    
	    txtLic_SQL=(EditText)findViewById(R.id.conf_txtLic_SQL);
	    txtLic_Login=(EditText)findViewById(R.id.conf_txtLic_Login);
	    txtLic_Pwd=(EditText)findViewById(R.id.conf_txtLic_Pwd);
	    txtPrinter_Addr=(EditText)findViewById(R.id.conf_txtBlueAddr);
	    butPrintersDialog=(Button)findViewById(R.id.butPrintersDialog);
	    butPrintersDialog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog receives the current address, and the field changes only when the
				// dialog reports success.
				PrintersDialog dlg = new PrintersDialog(mctx,txtPrinter_Addr.getText().toString());
				dlg.setTitle("Dispositivos disponíveis:");
				dlg.setCancelable(true);
				dlg.setOnPrintersDialogResultListener(new PrintersDialog.OnPrintersDialogResultListener() {
					
					public void OnPrintersDialog(Boolean resultado, String device) {
						if (resultado) {
							txtPrinter_Addr.setText(device);
						}
						
					}
				});
				dlg.show();
			}
		});
		
		// Extras are optional; without them the mode stays empty and the record number stays 0.
		Bundle extras = getIntent().getExtras();
		 if (extras!=null) {
			 if (extras.containsKey("modo")) {
				m_modo = extras.getString("modo");
				m_modo = m_modo.toUpperCase();
			 }
			 if (extras.containsKey("numreg")) {
				 m_numreg = extras.getInt("numreg");
			 }
			 
		 }
		
		 // Must run after m_modo and m_numreg are read, since both decide what LoadDados fills in.
		 LoadDados();
		}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            // parseActivityResult gives null for results that are not from the scanner, so other
            // activity results are ignored.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult != null) {
                // handle scan result
               String contents = scanResult.getContents();
               // fazer Parse ao resultado QRCODE
               QRCodeConfig w = new QRCodeConfig("WEuroGest");
               w.Init(contents);
               // If reading a key fails, the fields set before the failure keep their new text and
               // a message is shown.
               try {
            	  txtServerAddress.setText("http://"+w.getValue("WS_Address")+":"+w.getValue("WS_Port")+"/AndroidImportService");
            	  txtSQLServer.setText(w.getValue("WS_SQLServer"));
            	  txtSQLLogin.setText(w.getValue("WS_SQLLogin"));
            	  txtSQLPassword.setText(w.getValue("WS_SQLPassword"));
            	  txtSQLDatabase.setText(w.getValue("WS_SQLDB"));
            	  
                  txtLic_SQL.setText(w.getValue("WS_SQLServerLIC"));
                  txtLic_Login.setText(w.getValue("WS_SQLLoginLIC"));
                  txtLic_Pwd.setText(w.getValue("WS_SQLPasswordLIC"));
            	  
               } catch (Exception ex) {
               	Toast t = Toast.makeText(mctx, "Não foi possível ler o conteúdo do QRCode", Toast.LENGTH_LONG);
               	t.show();
               }
            }
        } catch (Exception e) {
            // Any other failure while handling the result is only logged.
            e.printStackTrace();
        }
    }
		
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
        MenuItem mnuGravar =menu.add(0, frmConfig.mnuGravar, 1, "Gravar");
		if (bigscr)	mnuGravar.setIcon(R.drawable.save_as_64);
		else mnuGravar.setIcon(R.drawable.save_as_48);
		
		return super.onCreateOptionsMenu(menu);
    }
	
	@Override
		public boolean onOptionsItemSelected(MenuItem mnu) {
			
			// The screen closes with RESULT_OK only when SaveDados succeeds; otherwise it stays
			// open showing the validation message.
			if (mnu.getItemId() == frmConfig.mnuGravar)  {
				if (SaveDados()){
					this.setResult(RESULT_OK);
		 		    finish();
				}
		    }
			
			return super.onOptionsItemSelected(mnu);
		}
	
    /**
     * Printer model and address come from SaveSettings in every mode, defaulting to "0" and empty;
     * any exception stops loading and leaves the fields as filled so far.
     */
    private void LoadDados() {
   	 DB_Config mDatabase = new DB_Config(mctx,MainMod.DB_ConfigName);
   	 try {
   	 mDatabase.open();
   	     // carregar o modelo escolhido
   	     eselModeloImpressora.SetChave(SaveSettings.getStringSetting(mctx,"model", "0"));
   	     //Recordar endereço usado ao escolher impressora
   	     txtPrinter_Addr.setText(SaveSettings.getStringSetting(mctx,"zprinter", ""));
   	    
   	     // A new configuration starts with example text for the address and database name instead
   	     // of a stored row.
   	     if (m_modo.equals("N")) {
   	    	txtServerAddress.setText("http://nomedoservidor:porta/androidimportservice");
   	    	txtSQLDatabase.setText("EuroGestXXXX");
   	    	 
   	     }
   	     else {
   	    	   // When no row has this NumRegisto, the fields stay empty.
   	    	   Cursor res = mDatabase.Database().rawQuery("Select * from Configura Where NumRegisto=?",new String[] {String.valueOf(m_numreg)} );
   		       if (res.moveToFirst())
   		       {
   		       	txtServerAddress.setText(res.getString(res.getColumnIndex("ServerAddress")));
   		       	txtSQLServer.setText(res.getString(res.getColumnIndex("SQLServer")));
   		       	txtSQLLogin.setText(res.getString(res.getColumnIndex("SQLLogin")));
   		       	txtSQLPassword.setText(res.getString(res.getColumnIndex("SQLPassword")));
   		       	txtSQLDatabase.setText(res.getString(res.getColumnIndex("SQLDatabase")));
   		       	txtVendedor.setText(res.getString(res.getColumnIndex("Vendedor")));
   		       	txtCodigoECNVendedor.setText(res.getString(res.getColumnIndex("CodigoECNVendedor")));
   		       	// ImportaDadosECN is stored as an integer and turned into text so it can match a
   		       	// key of the yes/no list.
   		       	eselImportaDadosECN.SetChave(String.valueOf(res.getInt(res.getColumnIndex("ImportaDadosECN"))));
   		       	eintNumVias.setValor(res.getInt(res.getColumnIndex("NumViasImp")));
   		    	txtLic_SQL.setText(res.getString(res.getColumnIndex("Lic_SQL")));
   		    	txtLic_Login.setText(res.getString(res.getColumnIndex("Lic_Login")));
   		    	txtLic_Pwd.setText(res.getString(res.getColumnIndex("Lic_Pwd")));
   		    	
   		      }
   		       res.close();
   	     }
      mDatabase.close(); }
   	 catch (Exception ex) {};
         	 
    }
    
    /**
     * Fields are checked in the order SQL server, database, login, address; the first empty one
     * gets focus, a message is shown and false is returned before the database is opened.
     */
    private boolean SaveDados() {
    	String datahora ="";
    	boolean gravou=false;
    	String SQLDB = txtSQLDatabase.getText().toString();
    	String SQLSer = txtSQLServer.getText().toString();
    	String SQLLogin = txtSQLLogin.getText().toString();
    	String ServerAddress = txtServerAddress.getText().toString();
    	
    	if (SQLSer.trim().equals("")) {
    		txtSQLServer.requestFocus();
    		Toast.makeText(mctx,"Não pode gravar sem indicar o SQL Server!",Toast.LENGTH_SHORT).show();
    		return false;
    	}
    	if (SQLDB.trim().equals("")) {
    		txtSQLDatabase.requestFocus();
    		Toast.makeText(mctx,"Não pode gravar sem indicar o Nome da Base de Dados!",Toast.LENGTH_SHORT).show();
    		return false;    		
    	}
    	if (SQLLogin.trim().equals("")) {
    		txtSQLLogin.requestFocus();
    		Toast.makeText(mctx,"Não pode gravar sem indicar o Login de Acesso ao Servidor!",Toast.LENGTH_SHORT).show();
    		return false;    		
    	}
    	if (ServerAddress.trim().equals("")) {
        ServerAddress="http://"+SQLSer+"/androidimportservice";
        txtServerAddress.setText(ServerAddress);
    		Toast.makeText(mctx,"Não pode gravar sem indicar o endereço do Servidor de Transferência de dados!",Toast.LENGTH_SHORT).show();
      	txtServerAddress.requestFocus();
    		return false;    		
    	}

    	
		DB_Config mDatabase = new DB_Config(mctx,MainMod.DB_ConfigName);
	    mDatabase.open();
	    try {
	    //Verificar se já existe base de dados para o mesmo SQLServer, SQLDatabase e Vendedor
	    Cursor res = mDatabase.Database().rawQuery("Select NumRegisto from Configura Where SQLServer=? and SQLDatabase=? and Vendedor=? and NumRegisto <>?" , new String[] {SQLSer,SQLDB,txtVendedor.getText().toString(), String.valueOf(m_numreg)});
			        if (res.getCount()==0) {
			        	 res.close();
			        }
			        else {
			        	res.close();
			        	mDatabase.close();
			        	txtSQLServer.requestFocus();
			        	new Alert(mctx).ShowInfoAlert("Atenção:", "Já existe a empresa "+SQLDB+" para o servidor "+SQLSer+" e vendedor "+txtVendedor.getText().toString()+"!", "Ok");
			        	return false;
			        }
		mDatabase.Database().beginTransaction();
		        
        // The order of these three updates matters: each LastActivo is cleared, then takes the
        // row's previous Activo, then every Activo is cleared, so the previously active row is
        // remembered before the saved row is set to Activo=1.
        mDatabase.Database().execSQL("Update Configura Set LastActivo=0") ;
        mDatabase.Database().execSQL("Update Configura Set LastActivo=Activo") ;
        mDatabase.Database().execSQL("Update Configura Set Activo=0") ;
		            
		        
		        ContentValues w = new ContentValues();
		        w.put("Activo", 1);
		        if (m_modo.equals("N")) {
		          w.put("NomeEmpresa","");
		          w.put("ServerAddress",ServerAddress);
		          w.put("SQLServer", SQLSer);
		          w.put("SQLLogin", SQLLogin);
		          w.put("SQLPassword", txtSQLPassword.getText().toString());
		          w.put("SQLDatabase", SQLDB);
		          w.put("Vendedor", txtVendedor.getText().toString());
		          w.put("CodigoECNVendedor", txtCodigoECNVendedor.getText().toString());
		          w.put("ImportaDadosECN", eselImportaDadosECN.GetChave());
		          w.put("NumViasImp", eintNumVias.getValor());
		          w.put("Lic_SQL", txtLic_SQL.getText().toString());
		          w.put("Lic_Login", txtLic_Login.getText().toString());
		          w.put("Lic_Pwd",txtLic_Pwd.getText().toString());
		          
		          w.put("LastActivo",0);
		          //nome do ficheiro da base de dados a partir da data e hora actuais
		          datahora = Funcoes.getCurrentDateAMD().replace("-", "")+Funcoes.getCurrentTime().replace(":","");
		          w.put("FileName", "WMobilVet"+datahora+".db");
		          // insertOrThrow, so a failed insert rolls back like a failed update.
		          mDatabase.Database().insertOrThrow("Configura", null, w);
		        }
		        else {
		        	if (m_modo.equals("A")) {
		        		  w.put("ServerAddress",ServerAddress);
		  		          w.put("SQLServer", SQLSer);
		  		          w.put("SQLLogin", SQLLogin);
		  		          w.put("SQLPassword", txtSQLPassword.getText().toString());
		  		          w.put("SQLDatabase", SQLDB);
		  		          w.put("Vendedor", txtVendedor.getText().toString());
		  		          w.put("CodigoECNVendedor", txtCodigoECNVendedor.getText().toString());
		  		          w.put("ImportaDadosECN", eselImportaDadosECN.GetChave());
		  		          w.put("NumViasImp", eintNumVias.getValor());
		  		          w.put("Lic_SQL", txtLic_SQL.getText().toString());
		  		          w.put("Lic_Login", txtLic_Login.getText().toString());
		  		          w.put("Lic_Pwd",txtLic_Pwd.getText().toString());
		  		          w.put("LastActivo",0);
		 		         	        		
		        		  // Mode "A" overwrites the row chosen by m_numreg; NomeEmpresa and
		        		  // FileName are not in the values and are left unchanged.
		        		  mDatabase.Database().update("Configura",w,"numregisto=?",new String[]{String.valueOf(m_numreg)});
		        		  
				    } 
		        }
		        // Reached only when no exception was thrown; endTransaction then commits,
		        // otherwise the LastActivo and Activo changes are rolled back too.
		        mDatabase.Database().setTransactionSuccessful();
		        gravou=true;
	    }
	    catch (SQLiteException ex){ex.printStackTrace();}
	    catch (Exception ex){ex.printStackTrace();}
		
		mDatabase.Database().endTransaction();
		mDatabase.close();
		try {
			// Printer settings are stored after the database step whether or not it succeeded, and
			// failures here are ignored.
			SaveSettings.setStringSetting(mctx,"zprinter", txtPrinter_Addr.getText().toString());
			SaveSettings.setStringSetting(mctx,"model", eselModeloImpressora.GetChave());
		}catch (Exception e) {
			
		}
		// True only when the transaction was marked successful.
		return gravou;
}
}
