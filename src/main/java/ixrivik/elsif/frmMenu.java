/*
 * Main menu screen of the app. On creation it sizes display values, picks a layout, sends the user
 * to a permission screen if any permission is missing, and wires the two main buttons.
 * CheckEmpresa then runs DBCrypt. On success, the LoadDados task reads the active company's
 * settings into static MainMod fields off the UI thread and then updates the labels and buttons on
 * it. Options-menu entries open company maintenance, import or export (the latter two behind a
 * device registration check), or a QR code test print. Returning from company maintenance or
 * import closes the shared company database and runs CheckEmpresa again.
 */
package ixrivik.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import net.sqlcipher.database.SQLiteDatabase;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmMenu extends Activity {
	/**
	 * Holds this activity; listeners and the inner async tasks use it as their Context.
	 */
	private Context mctx;
    private TextView lblInfo;
    private TextView lblUltImport;
    private TextView lblUltExport;
    private ImageButton butMovimentos;
    private ImageButton butImpMov;
    
    /**
     * Looked up only in LoadDados.onPostExecute, once company data has been imported; it stays
     * null until then.
     */
    private UpdateClient updClient;
    
    /**
     * Item ids given to menu.add and matched against getItemId in onOptionsItemSelected.
     */
    private static int mnuManutEmpresas=1;
    private static int mnuImportaDados=2;
    private static int mnuExportaDados=3;
    private static int mnuQRCode=4;
    
    /**
     * Replaced on every SetZPrinter call; ImprimeClass reads it on its background thread.
     */
    private BluetoothPrinter zprinter;
    private int m_printermodel=0;
    private String m_printeraddr="";
    

    /**
     * Set once in onCreate; it picks the tablet layout and the 64 px rather than 48 px menu icons.
     */
    private boolean bigscr=false;
    
    /**
     * Written by LoadInfo on the background thread and read on the UI thread; true means no active
     * config row. It starts false, so import and export are not blocked before LoadDados has
     * finished.
     */
    private boolean mNaoExistemEmpresas=false;
    
    /**
     * These three are filled in onCreate and later passed to InitUpdateClient; appversion stays
     * empty if reading or parsing the version fails.
     */
    private String apppackage="";
    private String appversion="";
    private String appname="";
    
    
    
    /**
     * Closes both shared MainMod database helpers if they are open. Each close has its own try, so
     * a failure on dbEmp, for example when it is null, still lets dbConfig be closed; exceptions
     * are dropped.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	try {
    		if(MainMod.dbEmp.Database().isOpen()){
    			MainMod.dbEmp.close();
    		}
    	}catch (Exception e) {
		} 
    	try {
    		if(MainMod.dbConfig.Database().isOpen()){
    			MainMod.dbConfig.close();
    		}
    	}catch (Exception e) {
		}
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mctx=this;
		
		MainMod.Densidade_Display=mctx.getResources().getDisplayMetrics().density;
		
		// The base sizes of 60 and 70 are passed through MainMod.Medidas_Densi after the display
		// density has been stored in MainMod.
		MainMod.BAZ_Height=60;
		MainMod.BAZ_Width=70;
	
		MainMod.BAZ_Height=MainMod.Medidas_Densi(MainMod.BAZ_Height);
		MainMod.BAZ_Width=MainMod.Medidas_Densi(MainMod.BAZ_Width);
		
		bigscr=Funcoes.IsBigDisplay(this);
        
        if(bigscr){
        	setContentView(R.layout.frmmenu_tab);
        }else{
        	setContentView(R.layout.frmmenu);
        }

        // A non-empty result means some permission is missing: the check screen is started and
        // this activity finishes. The return skips all wiring, so CheckEmpresa does not run.
        if(MainMod.checkPermissions(mctx).length>0){
			Intent it=new Intent(mctx,CheckPermissions.class);
			startActivity(it);
			this.finish();
			return;
		}
        
        // SQLCipher libraries are loaded once per process; the device id database is opened to initialise it
        if(!MainMod.SQLCipherLoadLibs){
        	SQLiteDatabase.loadLibs(mctx);
        	MainMod.SQLCipherLoadLibs=true;
        	// The device id database is only opened and closed here. An open failure is just
        	// printed, and the finally block closes it only if it reports open.
        	DB_DeviceID DB_DevID=new DB_DeviceID(mctx);
        	try {
				DB_DevID.open();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(DB_DevID.Database().isOpen()){DB_DevID.close();}
			}
        }
        
        // Read again in SetZPrinter, which is the code that actually uses the address.
        m_printeraddr=SaveSettings.getStringSetting(mctx, "zprinter", "");
        apppackage=mctx.getPackageName();
        
        appversion="";

        // Builds MainMod.Mov_AppVersion from versionName: for "3.12", the part before the first
        // dot ("3") and the part after it ("12") are each padded by Funcoes.Zerar to width 4 and
        // joined with "0000". With no dot, substring(0,-1) throws; the catch then blanks
        // appversion and leaves Mov_AppVersion unchanged.
        try {
			appversion=getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			String tmpversion=appversion.substring(0, appversion.indexOf("."));
			tmpversion=Funcoes.Zerar(tmpversion,4);
			tmpversion+="0000";
			tmpversion+=Funcoes.Zerar(appversion.substring(appversion.indexOf(".")+1),4);
			
			MainMod.Mov_AppVersion=tmpversion;
			
		} catch (Exception e) {
			appversion="";
		}
        
        
        appname=getResources().getString(R.string.app_name);
        
        setTitle(appname + " - v" + appversion);
        
		lblInfo = (TextView) findViewById(R.id.mnu_lblInfo);
		lblUltExport = (TextView) findViewById(R.id.mnu_text_ultExport);
		lblUltImport = (TextView)findViewById(R.id.mnu_text_ultImport);
        
    	butMovimentos = (ImageButton) findViewById(R.id.mnu_butMovimentos);
    	butImpMov = (ImageButton) findViewById(R.id.mnu_butImpMov);
    	
    	// A click only opens frmMovimentos after two checks pass: RSASign.Sign must not throw (on
    	// failure the alert shows the exception message), then MainMod.CheckLastVersion must
    	// succeed.
    	butMovimentos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RSASign rsaSign=new RSASign(mctx);

                try {
                    rsaSign.Sign("Testtes");
                } catch (Exception e) {
					Alert msgbox=new Alert(mctx);
					msgbox.ShowInfoAlert("Verifique as condições!", "Não foi possível carregar as configurações de base\r\n"+
							"Actualize o serviço de tranferência de informação e importe novamente os dados!\r\n"+e.getMessage(),"Ok");
                    return;
                }

				if(!MainMod.CheckLastVersion()){
					Alert alh=new Alert(mctx);
					alh.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
					return;
				}

				
				Intent it=new Intent(mctx,frmMovimentos.class);
				startActivity(it);
				
			}
		});
    	// A long press copies the config and company database files with Funcoes.CopiaDBToSDCard
    	// and shows the button's purpose. Returning false leaves the long press unconsumed.
    	butMovimentos.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Funcoes.CopiaDBToSDCard(mctx,MainMod.DB_ConfigName, "external_sd/elsif");
				Funcoes.CopiaDBToSDCard(mctx,MainMod.DB_EmpresaName, "external_sd/elsif");
				
				Toast.makeText(mctx, "Lançar Movimentos", Toast.LENGTH_SHORT).show();
				return false;
			}
		});
    	
    	

    	// Unlike the movements button, this one only checks the version before opening the print
    	// screen built by frmImprimeDocumentos.GetBaseIntent.
    	butImpMov.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!MainMod.CheckLastVersion()){
					Alert alh=new Alert(mctx);
					alh.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
					return;
				}
                
				Intent it=frmImprimeDocumentos.GetBaseIntent(mctx);
				startActivity(it);
				
			}
		});
    	
    	butImpMov.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Funcoes.CopiaDBToSDCard(mctx,MainMod.DB_ConfigName, "external_sd/elsif");
				Funcoes.CopiaDBToSDCard(mctx,MainMod.DB_EmpresaName, "external_sd/elsif");
				
				Toast.makeText(mctx, "Imprimir Movimentos já Efectuados", Toast.LENGTH_SHORT).show();
				return false;
			}
		});
 
       // Runs after every view and listener is set up, because its callback enables the buttons
       // and may start LoadDados, which fills the labels.
       CheckEmpresa();

	}
    /**
     * DBCrypt.Processa reports through onTerminou, and both buttons follow its Success flag. On
     * failure the user is offered a re-import: "Sim" runs VerificaDeviceReg, and only a verified
     * device opens frmImporta with "S" under request code FRMIMPORTA. On success LoadDados is
     * started. Both onCreate and onActivityResult call this method.
     */
    private void CheckEmpresa(){

        DBCrypt.onTerminouListener mlistener=new DBCrypt.onTerminouListener() {
            @Override
            public void onTerminou(boolean Success, String Msg) {
                butImpMov.setEnabled(Success);
                butMovimentos.setEnabled(Success);

                if(!Success){
                    Msg+="\n\nNão foi possível abrir a base de dados.\n" +
                            "Provavelmente está danificada!\n" +
                            "Pretende Importar Novos Dados?";
                    Alert alh=new Alert(mctx);
                    alh.Show2ButtonAlert("Atenção!",Msg,"Sim","Não");
                    alh.setOnRetAlertListener(new Alert.RetAlertListener() {
                        @Override
                        public void RetAlert(Context ctx, int ButID, String Text, String Title, String Tag) {
                            if(ButID==Alert.Button1){
                                VerificaDeviceReg verifica=new VerificaDeviceReg(mctx);
                                verifica.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {
                                    @Override
                                    public void onVerified(boolean Verified, String Msg) {
                                        if(Verified){
                                            final Intent it= frmImporta.GetBaseIntent(mctx, "S");
                                            startActivityForResult(it, MainMod.FRMIMPORTA);
                                        }else{
                                            Alert alertnok=new Alert(mctx);
                                            alertnok.ShowInfoAlert("Falha no licenciamento", Msg, "Ok");
                                        }
                                    }
                                });
                                verifica.Verifica();
                            }
                        }
                    });
                }else {
                    LoadDados load=new LoadDados();
                    load.execute();
                }
            }
        };
        DBCrypt db=new DBCrypt(mctx);
        // The listener is attached before Processa so the completion callback has a target when
        // processing starts.
        db.setOnTerminouListener(mlistener);
        db.Processa();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuItem item;
    			
    	// All four items are in group 1. The first three share the order Menu.FIRST, while the QR
    	// entry uses Menu.FIRST+6 and so sorts after them.
    	item=menu.add(1, mnuManutEmpresas, Menu.FIRST, "Manutenção de Empresas");
    	if(bigscr){
    		item.setIcon(R.drawable.data_64);
    	}else{
    		item.setIcon(R.drawable.data_48);
    	}
    	
    	item=menu.add(1, mnuImportaDados, Menu.FIRST, "Importar Dados do Servidor");
    	if(bigscr){
    		item.setIcon(R.drawable.pda_into_64);
    	}else{
    		item.setIcon(R.drawable.pda_into_48);
    	}
		
		item=menu.add(1, mnuExportaDados, Menu.FIRST, "Enviar Dados para o Servidor");
		
    	if(bigscr){
    		item.setIcon(R.drawable.pda_out_64);
    	}else{
    		item.setIcon(R.drawable.pda_out_48);
    	}
		
		item=menu.add(1, mnuQRCode, Menu.FIRST+6, "Teste Impressão QRCode");
		
    	if(bigscr){
    		item.setIcon(R.drawable.printer2_64);
    	}else{
    		item.setIcon(R.drawable.printer2_48);
    	}
		
		
    	
    	
		return true;
	}
    
    /**
     * Each branch starts its own flow, and the method returns false for every item, handled or
     * not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if(item.getItemId()==mnuManutEmpresas){
    		
    			Intent it=new Intent(mctx,frmSelEmpresa.class);
    			startActivityForResult(it, MainMod.FRMSELEMPRESAS);
    		
    	}else if(item.getItemId()==mnuImportaDados){
    		
    		// Import needs at least one company, then a positive VerificaDeviceReg result. Only
    		// then is frmImporta opened; onActivityResult handles its return.
    		if(!mNaoExistemEmpresas){
    			
    			VerificaDeviceReg.onVerifiedListener ver=new VerificaDeviceReg.onVerifiedListener() {
					
					@Override
					public void onVerified(boolean Verified, String Msg) {
						if(Verified){
							Intent it=new Intent(mctx,frmImporta.class);
				    		startActivityForResult(it, MainMod.FRMIMPORTA);
						}else{
							Alert alert=new Alert(mctx);
							alert.ShowInfoAlert("Falha no licenciamento", Msg, "Ok");
						}
					}
				};
				
				VerificaDeviceReg verifica=new VerificaDeviceReg(mctx);
				verifica.setOnVerifiedListener(ver);
				verifica.Verifica();
				
    		}else{
    			Alert msgbox=new Alert(mctx);
                msgbox.ShowInfoAlert("Atenção", "Não pode importar enquanto não Existirem Empresas!","Ok");
    		}
    		
    	}else if(item.getItemId()==mnuExportaDados){
    		
    		// Export follows the same pattern as import, opening frmExporta under FRMEXPORTA.
    		// onActivityResult does not react to that request code.
    		if(!mNaoExistemEmpresas){
    			if(!mNaoExistemEmpresas){
        			VerificaDeviceReg.onVerifiedListener ver=new VerificaDeviceReg.onVerifiedListener() {
						
						@Override
						public void onVerified(boolean Verified, String Msg) {
							if(Verified){
								Intent it=new Intent(mctx,frmExporta.class);
					    		startActivityForResult(it, MainMod.FRMEXPORTA);
							}else{
								Alert alert=new Alert(mctx);
								alert.ShowInfoAlert("Falha no licenciamento", Msg, "Ok");
							}
						}
					};
					
					VerificaDeviceReg verifica=new VerificaDeviceReg(mctx);
					verifica.setOnVerifiedListener(ver);
					verifica.Verifica();
        		}else{
        			Alert msgbox=new Alert(mctx);
                    msgbox.ShowInfoAlert("Atenção", "Não pode importar enquanto não Existirem Empresas!","Ok");
        		}
    		}else{
    			Alert msgbox=new Alert(mctx);
                msgbox.ShowInfoAlert("Atenção", "Não pode exportar enquanto não Existirem Empresas!","Ok");
    		}

    		
    	}else if(item.getItemId()==mnuQRCode){
    	
    		// Starts the printer set-up; the test print runs only after the printer reports ready.
    		SetZPrinter();
    		
    	}
    	
    	return false;
    }
    
    /**
     * After company maintenance or import returns, whatever the resultCode, the shared company
     * database is closed so CheckEmpresa and LoadInfo reopen it with current data.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode==MainMod.FRMSELEMPRESAS){
			if(MainMod.dbEmp_IsOpen()){
				MainMod.dbEmp.close();
			}
			CheckEmpresa();
		}else if (requestCode==MainMod.FRMIMPORTA){
			if(MainMod.dbEmp_IsOpen()){
				MainMod.dbEmp.close();
			}
			CheckEmpresa();
		}
		
	}
    
    /**
     * Reads the printer address and model from the saved settings on every call. A non-numeric
     * model makes Integer.valueOf throw, so the model stays 0 from the line before.
     */
    private void SetZPrinter(){
    	m_printermodel=0;
    	m_printeraddr=SaveSettings.getStringSetting(mctx, "zprinter", "");
		try {m_printermodel=Integer.valueOf(SaveSettings.getStringSetting(mctx, "model", "0"));} catch (Exception e) {}
		
		zprinter=null;
		zprinter=new BluetoothPrinter(mctx, m_printermodel, m_printeraddr);
		// The ready callback starts ImprimeClass only when isreadyprint is true; err and msg are
		// ignored. The listener is set before InitPrinter so the callback can be delivered.
		zprinter.setOnPrinterReadyListener(new BluetoothPrinter.onPrinterReadyListener() {
			
			@Override
			public void onPrinterReady(boolean isreadyprint, int err, String msg) {
				if(isreadyprint){
					ImprimeClass imprimeclass=new ImprimeClass();
					imprimeclass.execute();
				}
			}
		});
		
		zprinter.InitPrinter();
    }
    
    /**
     * onPreExecute disables the buttons and shows a dialog that cannot be cancelled.
     * doInBackground runs LoadInfo, which writes only this task's fields, mNaoExistemEmpresas and
     * MainMod statics. onPostExecute applies the results on the UI thread. AsyncTask runs these
     * steps in that order, so the fields are complete before they are read.
     */
    private class LoadDados extends AsyncTask<Void, Void, Void>{
    	private ProgressDialog pgDial;
    	private boolean mShowConfig=false;
    	private boolean mJaImportouEmpresa=false;
    	private String mlblUltImport="";
    	private String mlblUltExport="";
    	private String mlblInfo="";
    	private String mError="";
    	private StringBuilder mVendedores;
    	private StringBuilder mUtil;
    	private boolean mOpcoesenabledValue=false;
    	/**
    	 * When true, the last-version warning is shown after a full load; the no-argument
    	 * constructor keeps it true.
    	 */
    	private boolean mcontrolaver=true;
    	
    	public LoadDados(){
    		mcontrolaver=true;
    	}
    	public LoadDados(boolean controlaVer){
    		mcontrolaver=controlaVer;

    	}
    	
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			SetOpcoesEnabled(false);
	        pgDial=new ProgressDialog(mctx);
	        pgDial.setIndeterminate(true);
	        pgDial.setCancelable(false);
	        pgDial.setTitle("Aguarde por Favor");
	        pgDial.setMessage("Carregando Configurações");
	        pgDial.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			LoadInfo();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pgDial.dismiss();
			// The buttons are enabled only when MainMod.LoadConfiguraEmpresa succeeded in
			// LoadInfo.
			SetOpcoesEnabled(mOpcoesenabledValue);
			lblUltImport.setText(mlblUltImport);
			lblUltExport.setText(mlblUltExport);
			lblInfo.setText(mlblInfo);
			
			// Chooses one outcome in order: an error alert; the welcome message when no company
			// exists (any button then opens frmSelEmpresa); an OK/Cancel import prompt when no
			// data is imported yet; otherwise update client set-up.
			if(mError.trim().length()>0){
				Alert alert=new Alert(mctx);
				alert.ShowInfoAlert("ERRO", mError, "OK").show();
			}else{
				if(mNaoExistemEmpresas){
					Alert alert=new Alert(mctx);
					alert.setOnRetAlertListener(new Alert.RetAlertListener() {
						
						@Override
						public void RetAlert(Context context, int buntype, String msgret,
								String title, String tag) {
							Intent it=new Intent(mctx,frmSelEmpresa.class);
		                    startActivityForResult(it, MainMod.FRMSELEMPRESAS);
						}
					});
					alert.ShowInfoAlert("Bem Vindo ao IxriVik", 
							"Para começar a trabalhar, crie uma empresa.","Ok");
				}else{
					if(!mJaImportouEmpresa){
						Alert alert=new Alert(mctx);
						alert.setOnRetAlertListener(new Alert.RetAlertListener() {
							
							@Override
							public void RetAlert(Context context, int buntype, String msgret,
									String title, String tag) {
								// Only Button1 (OK) goes on to device verification and then to
								// import; any other button does nothing.
								if(buntype==Alert.Button1){
									VerificaDeviceReg.onVerifiedListener ver=new VerificaDeviceReg.onVerifiedListener() {
										
										@Override
										public void onVerified(boolean Verified, String Msg) {
											if(Verified){
												Intent it=new Intent(mctx,frmImporta.class);
									    		startActivityForResult(it, MainMod.FRMIMPORTA);
											}else{
												Alert alert=new Alert(mctx);
												alert.ShowInfoAlert("Falha no licenciamento", Msg, "Ok");
											}
										}
									};

                                    VerificaDeviceReg verifica=new VerificaDeviceReg(mctx);
                                    verifica.setOnVerifiedListener(ver);
                                    verifica.Verifica();
								}
							}
						});
						alert.ShowOkCancelAlert("Ainda não Importou Dados!", 
								"Pretende ir para a Importação de dados?");
					}else{
						// Pressing the update button first asks PodeFazerUpdate. If it refuses,
						// the message gains a line for open documents and one for documents not
						// yet sent, and BeginUpdate is not called.
						updClient=(UpdateClient) findViewById(R.id.updClientMenu);
						updClient.setButUpdateClickedListener(new UpdateClient.ButUpdateClickedListener() {
							
							@Override
							public void onButUpdate(Context ctx) {
								
								PodeFazerUpdate.onVerifiedListener listener=new PodeFazerUpdate.onVerifiedListener() {
									
									@Override
									public void onVerified(boolean Verified, boolean temDocsAberto,
											boolean temDocsPorEnviar, String Msg) {
										if(!Verified){
											Msg+="\r\n"+"A actualização não é possível neste momento";
											if(temDocsAberto){
												Msg+="\r\n Tem documentos em aberto.";
											}
											if(temDocsPorEnviar){
												Msg+="\r\n Tem documentos por enviar para o servidor.";
											}
											
											Alert alh=new Alert(mctx);
											alh.ShowInfoAlert("Atenção", Msg, "OK");
											
										}else{
											updClient.BeginUpdate();
										}
									}
								};
								
								PodeFazerUpdate podefazerupdate=new PodeFazerUpdate(mctx);
								podefazerupdate.setOnVerifiedListener(listener);
								podefazerupdate.Verifica();
								
								
								
							}
						});
						// Passes the server and database values that LoadInfo has just placed in
						// MainMod, together with the name, package and version read in onCreate.
						updClient.InitUpdateClient((Activity)mctx, MainMod.ServerAddress, 
								MainMod.SQLServer, 
								MainMod.SQLLogin, 
								MainMod.SQLPassword, 
								MainMod.SQLDatabase, 
								appname, 
								apppackage, appversion);
						
						if(mcontrolaver){
							if(!MainMod.CheckLastVersion()){
								Alert alh=new Alert(mctx);
								alh.ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
							}

						}

					}
				}
			}
			
			
		}
		private void SetOpcoesEnabled(boolean en){
			butMovimentos.setEnabled(en);
			butImpMov.setEnabled(en);
		}
		
		/**
		 * The four connection statics are cleared first, so values from an earlier company do not
		 * remain when no active row exists. Only the first row with activo=1 is used.
		 */
		private void LoadInfo(){
			
			MainMod.SQLServer="";
            MainMod.SQLLogin="";
            MainMod.SQLPassword="";
            MainMod.ServerAddress="";
			
			DB_Config dbConfig=new DB_Config(mctx, MainMod.DB_ConfigName);
            Cursor recs=null;
            StringBuilder strbuild=new StringBuilder();
            
            try{
            	dbConfig.open();
				recs=dbConfig.Database().rawQuery("Select configura.* from configura where activo=1",null);
			
				if(recs.getCount()>0){
					recs.moveToFirst();
				
					String Servidor=recs.getString(recs.getColumnIndex("SQLServer"));
					String NomeEmpresa=recs.getString(recs.getColumnIndex("NomeEmpresa"));
					String SQLDatabase=recs.getString(recs.getColumnIndex("SQLDatabase"));
					String Vendedor=recs.getString(recs.getColumnIndex("Vendedor"));
					MainMod.NumRegEmpSel=recs.getInt(recs.getColumnIndex("NumRegisto"));
					
					MainMod.Vendedor=Vendedor;
					MainMod.SQLDatabase=SQLDatabase;
					MainMod.VendedorNome=MainMod.SQLDatabase;
					MainMod.SQLServer=Servidor;
					MainMod.CodEcnVendedor=recs.getString(recs.getColumnIndex("CodigoECNVendedor"));
					MainMod.SQLLogin=recs.getString(recs.getColumnIndex("SQLLogin"));
					MainMod.SQLPassword=recs.getString(recs.getColumnIndex("SQLPassword"));
					MainMod.ServerAddress=recs.getString(recs.getColumnIndex("ServerAddress"));
					MainMod.DB_EmpresaName=recs.getString(recs.getColumnIndex("FileName"));
					
					MainMod.ImportaDadosECN=recs.getInt(recs.getColumnIndex("ImportaDadosECN"));
					MainMod.NumViasImp=recs.getInt(recs.getColumnIndex("NumViasImp"));
					
					MainMod.WS_LicSQL=recs.getString(recs.getColumnIndex("Lic_SQL"));
					MainMod.WS_LicLogin=recs.getString(recs.getColumnIndex("Lic_Login"));
					MainMod.WS_LicPwd=recs.getString(recs.getColumnIndex("Lic_Pwd"));
					
					MainMod.lastVersion=recs.getString(recs.getColumnIndex("LastVersion"));

					// Licence fallbacks: an empty Lic_SQL takes SQLServer, and an empty Lic_Login
					// replaces both login and password with the SQL ones, so the pair always comes
					// from the same source.
					if(MainMod.WS_LicSQL.trim().equals("")){
						MainMod.WS_LicSQL=MainMod.SQLServer;
					}
					if(MainMod.WS_LicLogin.trim().equals("")){
						MainMod.WS_LicLogin=MainMod.SQLLogin;
						MainMod.WS_LicPwd=MainMod.SQLPassword;
					}				
					
					// First info line: the company name, or "server.database" when it is blank.
					// For example, server "srv" and database "db1" give "srv.db1".
					if(NomeEmpresa==null || NomeEmpresa.trim().length()==0){
						strbuild.append(Servidor).append(".");
						strbuild.append(SQLDatabase);
					}else{
						strbuild.append(NomeEmpresa);
					}
					
					
					mNaoExistemEmpresas=false;
					
					String ArmDescricao="";
					
					// carrega data última importação/exportação
					String userdef="";
			        // The shared company handle is closed and nulled before a local DB_Empresa
			        // opens the file named in the FileName column.
			        if(MainMod.dbEmp_IsOpen()){
			        	MainMod.dbEmp.close();
			        	MainMod.dbEmp=null;
			        }
					try {
				        DB_Empresa dbEmp=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
				        try {
							dbEmp.open();
							Cursor rcs=dbEmp.Database().rawQuery("Select * from config",null);
							if(rcs!=null){
								// Every config row is read and each overwrites the labels, so the
								// last row wins. The export label is set only for a non-empty date
								// and otherwise keeps its earlier value, initially "".
								while(rcs.moveToNext()){
									// TextoPrintPDA and ArmazemDescricao are each read in their
									// own try, so a failure on either is printed and the rest of
									// the row is still read.
									try{
										MainMod.Config_TextoPrintPDA=rcs.getString(rcs.getColumnIndex("TextoPrintPDA"));
									}catch(Exception error){
										error.printStackTrace();
									}
									String ultImport=rcs.getString(rcs.getColumnIndex("UltimaImportacao"));
									String ultExport=rcs.getString(rcs.getColumnIndex("UltimaExportacao"));
									String vendedorNome=rcs.getString(rcs.getColumnIndex("VendedorNome"));
										
									try {
										ArmDescricao=rcs.getString(rcs.getColumnIndex("ArmazemDescricao"));
									}catch (Exception error) {
										error.printStackTrace();
									}
									
									mlblUltImport="Última Importação : " + ultImport;
									if ((ultExport!=null) && (!ultExport.equals(""))){
										mlblUltExport="Última Exportação : " + ultExport;
									}
									
									userdef=vendedorNome;
								}
								rcs.close();
							}
							dbEmp.close();
				        } catch (Exception e) {
							e.printStackTrace();
						}
				        dbEmp.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// Second info line: VendedorNome from the company database when it is
					// non-blank, otherwise Vendedor from the config row. A third "Arm.: " line is
					// added only for a non-blank warehouse description.
					strbuild.append("\r\n");
					if(userdef==null) userdef="";
					if(userdef.trim().length()!=0){
						strbuild.append(userdef);
					}else{
						strbuild.append(Vendedor);
					}
					
					if(ArmDescricao!=null && ArmDescricao.trim().length()!=0){
						strbuild.append("\r\n");
						strbuild.append("Arm.: " + ArmDescricao);
					}
					
					mlblInfo=strbuild.toString();
				}else{
					// With no active row, the flag set here is what makes onPostExecute show the
					// welcome message, and what the menu checks before allowing import or export.
					mlblInfo="Não Existem Empresas Criadas. \r\n "+
							 "Utilize a tecla de Menu para aceder à opção de Manutenção de Empresas.";
					mNaoExistemEmpresas=true;
				}
				recs.close();
				
				dbConfig.close();
				
				// Success marks the data as imported and allows the buttons to be enabled.
				// Otherwise a note that no server data has been imported yet is appended to the
				// info text.
				if(MainMod.LoadConfiguraEmpresa(mctx)){	
					
					mJaImportouEmpresa=true;
					mOpcoesenabledValue=true; 
				
				}else{
					
					mlblInfo=strbuild.toString() + 
							"\r\n"+
							"Aínda não foram importados os dados do servidor.\r\n"+
							"Através do menu, efectue a importação.";
				}
			}catch(Exception err){mError="LoadInfo()\r\n"+err.getMessage();}
		}
    }
    /**
     * Shows a progress dialog, prints the QR test on zprinter in the background while dropping any
     * exception, and afterwards shows an alert only when mRetQRCodeMsg is non-blank.
     */
    private class ImprimeClass extends AsyncTask<Void, Void, Void>{
    	private ProgressDialog pgPrint;
    	private String mRetQRCodeMsg="";
    	
    	@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pgPrint.dismiss();
			
			if(mRetQRCodeMsg.trim().length()!=0){
				Alert alert=new Alert(mctx);
				alert.ShowInfoAlert("Atenção:", mRetQRCodeMsg, "Ok");
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgPrint=ProgressDialog.show(mctx, "Aguarde por Favor", "Imprimindo", true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				ImprimeDocs.ImprimeTesteQRCode(zprinter);
			} catch (Exception e) {
			}
			return null;
		}
    }
	
}
