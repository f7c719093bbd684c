/*
 * Refreshes the device's local company data from the server by one of two paths, chosen with the
 * radio buttons. A button click first refuses while local movements remain unsent and asks for
 * confirmation. The direct path runs CheckMovimentosPorProcessar and, when the server reports
 * nothing pending, ImportaDados. ImportaDados downloads a complete database file in base64 chunks
 * over SOAP, writes it over the local file, encrypts it and updates the config database. The ECN
 * path runs TestaImportaECN, which either starts GetDadosECN to load a fixed-width text file into
 * the tables within one transaction, or offers ProcessaPedidoActualizacaoPDA to send an update
 * request. The tasks share the activity fields lastDateImporta, mECN, mECNDataFile, isLoading and
 * temporientation.
 */
package ixrivik.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.http.util.EncodingUtils;
import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class frmImporta extends Activity {
	/**
	 * Both ctx and m_activity are set to this activity in onCreate; the inner tasks use ctx for
	 * dialogs, alerts and database helpers, and ImportaDados passes m_activity to ServiceConnect.
	 */
	Context ctx;
	Activity m_activity;
	private Button butImporta;
	private RadioButton radECN;
	private RadioButton radDirect;
	/**
	 * True when Funcoes.IsBigDisplay reports a large screen; it only chooses between the tablet
	 * and phone layouts.
	 */
	private boolean bigscr=false;
	/**
	 * Value of UltimaImportacaoECN read once by ReadConfig, or "" when the column is null or
	 * unreadable; TestaImportaECN compares it with the date of the file on offer.
	 */
	private String lastDateImporta;
	/**
	 * Set only for the lifetime of an ImportaDados run, from its onPreExecute to the end of its
	 * onPostExecute, so onConfigurationChanged can keep the orientation fixed during the download.
	 */
	private boolean isLoading=false;
	private ECN mECN;
	/**
	 * Date of the ECN data file, filled in TestaImportaECN's background step; GetDadosECN later
	 * writes it to Config, which works because GetDadosECN is started only after that check has
	 * returned retOk.
	 */
	private GregorianCalendar mECNDataFile;
	/**
	 * Orientation captured by ImportaDados.onPreExecute and reapplied on configuration changes
	 * while isLoading is true.
	 */
	private int temporientation=0;
	
	/**
	 * Builds the intent that opens this screen; Auto must not be null because it is upper-cased,
	 * and a value of "s" or "S" makes onCreate press the import button as soon as the screen is
	 * built.
	 */
	public static Intent GetBaseIntent(Context ctx,String Auto){
		Intent InitIntent = new Intent(ctx, frmImporta.class);
		Bundle bundle = new Bundle();
		bundle.putString("auto", Auto.toUpperCase());        
		InitIntent.putExtras(bundle);
		return InitIntent;
	}

	/**
	 * Sets up the layout, the path choice and the button handlers, then starts an import at once
	 * when the intent asks for it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    ctx=this;
	    m_activity= this;
	    // The layout must be chosen before any findViewById call, since both layouts are expected
	    // to hold the same ids.
	    bigscr=Funcoes.IsBigDisplay(this);
	    mECN=new ECN();
	    if (bigscr) {
	    	setContentView(R.layout.frmimporta_tab);
	    } else {
	    	setContentView(R.layout.frmimporta);
	    }
	    radECN=(RadioButton)findViewById(R.id.frmimporta_ecn);
	    radDirect=(RadioButton)findViewById(R.id.frmimporta_direct);
	    // When ECN import is switched off in MainMod, the ECN option cannot be picked and the
	    // direct path is pre-selected, so the confirmation handler has a checked option to act on.
	    if (MainMod.ImportaDadosECN==0) {
	    	radECN.setEnabled(false);
	    	radDirect.setChecked(true);
	    }
	    // ReadConfig runs before the automatic click below, so lastDateImporta is ready before
	    // TestaImportaECN can compare against it.
	    ReadConfig();
	    
	    butImporta=(Button)findViewById(R.id.but_frmImporta_Importar);
	    butImporta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The local check runs before the confirmation dialog; while any local movement is
				// unsent the user sees a warning and no dialog.
				if (!CheckCondicoesParaImportar()) {
				    return;
				} 
				final Alert alert=new Alert(ctx);
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context context, int RetCode, String retTAG,String strValue,String strValue1) {
						// Only the first button of the OK/Cancel alert starts work; if neither
						// radio is checked, nothing happens.
						if (RetCode==Alert.Button1) {
							if (radDirect.isChecked()) {
								// QUER IMPORTAR E TEM SALES PARA SERVIDOR 
								new CheckMovimentosPorProcessar().execute();
							} else if (radECN.isChecked()) {
								new TestaImportaECN().execute();
							}
						}
					}

				});
				alert.ShowOkCancelAlert("Importação de Dados:","Confirma a Importação dos Dados?");
			}
		});		
	    // A long press only shows a hint; returning false reports the event as not consumed.
	    butImporta.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(ctx, "Importar os dados da Sede", Toast.LENGTH_SHORT).show();
				return false;
			}
		});
	    
		// The extra is only read here, once the button and its listener exist, because
		// performClick runs the listener right away.
		Bundle bObtido = getIntent().getExtras();
	    if (bObtido!=null) {
	    	if (bObtido.containsKey("auto")) {
	    		String vAuto=bObtido.getString("auto");
	    		// GetBaseIntent stores the value upper-cased, so comparing against "S" also
	    		// matches a caller that passed "s".
	    		if (vAuto.equals("S")) {
	    			butImporta.performClick();
	    		}
	    	}
	    }
	}
	
	/**
	 * Reads the date of the last ECN import from the company database; each row overwrites the
	 * value, so with several rows the last one wins.
	 */
	private void ReadConfig() {
		DB_Empresa db = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
    	try {
    		db.open();
    		Cursor RsC = db.Database().rawQuery("Select UltimaImportacaoECN from config", null);
    		if (RsC!=null) {
	            while (RsC.moveToNext()) {
	            	lastDateImporta=RsC.getString(RsC.getColumnIndex("UltimaImportacaoECN"));
	            }
	            RsC.close();
    		}    		
	        db.close();	    	
	    } catch (Exception e) {
	       e.printStackTrace();
	    }
    	// Normalised to "" so TestaImportaECN can call equals on it without a null check.
    	if (lastDateImporta==null) lastDateImporta="";
	}
	
	/**
	 * Returns false and shows a warning when TemMovimentos finds any pending local record;
	 * otherwise the import may go ahead.
	 */
	private boolean CheckCondicoesParaImportar() {
	    if (TemMovimentos()>0) {
	    	Alert AlertTem=new Alert(ctx);			    		
    		AlertTem.ShowInfoAlert("Atenção", "Não pode importar, porque tem movimentos ainda por enviar para o SQL Server!", "OK").show();
    		return false;
	    }
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (isLoading) {
			setRequestedOrientation(temporientation);
		}
	}

	// Conta os movimentos locais ainda por enviar para o servidor
	private int TemMovimentos() {
		// The result adds three counts: every row of Movimentos, MovCliente rows whose EnviadoSQL
		// is not 'S', and MovProdutoHist rows with a non-zero NR_MovPro; for example 2 + 1 + 0
		// gives 3, which blocks the import.
		int nMovimentos=0;
		try {
			DB_Empresa db = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
			db.open();
			try {
				Cursor RsMov=db.Database().rawQuery("Select Count(NumRegisto) as Contagem from Movimentos", null);
				if (RsMov.moveToFirst()) {
					nMovimentos=RsMov.getInt(RsMov.getColumnIndex("Contagem"));
				}
				RsMov.close();
				Cursor RsMovCli=db.Database().rawQuery("Select Count(NumRegisto) as Contagem from MovCliente Where EnviadoSQL<>'S'", null);
				if (RsMovCli.moveToFirst()) {
					nMovimentos+=RsMovCli.getInt(RsMovCli.getColumnIndex("Contagem"));
				}
				RsMovCli.close();
				Cursor RsMovHist=db.Database().rawQuery("Select Count(NumRegisto) as Contagem from MovProdutoHist Where NR_MovPro <> 0 ", null);
				if (RsMovHist.moveToFirst()) {
					nMovimentos+=RsMovHist.getInt(RsMovHist.getColumnIndex("Contagem"));
				}
				RsMovHist.close();
			} catch (Exception e) {}
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nMovimentos;
	}

	
	/**
	 * Carries a status code and message from an ECN background step to its onPostExecute; every
	 * failure code is negative, so callers test retCode < 0 before looking at the exact value.
	 */
	private class retECN {
		public static final int retOk=0;
		public static final int retNaoPodeImportar=-1;
		public static final int retPerguntaPedido=-2;
		public static final int retImportacaoFalhou=-3;
		public int retCode=retOk;
		public String Msg="";
		public retECN(int retCode,String Msg) {
			this.retCode=retCode;
			this.Msg=Msg;
		}
	}
	
	/**
	 * Sends one fixed-width update request record for the vendor and supplier pair through mECN,
	 * showing a blocking progress dialog meanwhile; the count returned by ProcessaPedido is
	 * discarded.
	 */
	private class ProcessaPedidoActualizacaoPDA extends AsyncTask<Void, Void,Void> {
		ProgressDialog pgdialDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgdialDialog = ProgressDialog.show(ctx, "Aguarde por favor", "Processando Pedido de Actualização dos Dados", true);																
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			ProcessaPedido();			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pgdialDialog.dismiss();			
		}
		
		/**
		 * Builds the request record and file name and hands both to mECN.WS_PedidoActualizacaoPDA,
		 * returning its result, or 0 if anything throws.
		 */
		private int ProcessaPedido() {
			final String tab5024="5024";
			int retFileNumbers=0;
			// The name joins the vendor code, the supplier code, the table code and a file number;
			// for vendor "12", supplier "34" and number "7" it reads "E12R34T5024N7.ecn".
			String FileName="E" + MainMod.CodEcnVendedor + "R" + MainMod.Config_Fornecedor_CodigoECN + "T" + tab5024 + "N" + Funcoes.CriaNumeroFicheiroECN()+".ecn";
    		StringBuilder sfilebuilder = new StringBuilder();
    		// Every field goes through Funcoes.ZerarD with a width and a space fill, except the
    		// raw 4-character table code; if each call yields exactly its width the record is 697
    		// characters before CRLF, and the receiver depends on the order and widths of these
    		// appends.
    		sfilebuilder.append(Funcoes.ZerarD(MainMod.CodEcnVendedor,10," "));
    		sfilebuilder.append(Funcoes.ZerarD(MainMod.Config_Fornecedor_CodigoECN,10," "));
    		sfilebuilder.append(Funcoes.ZerarD(Funcoes.getCurrentDateAMD(),10," "));
    		sfilebuilder.append(tab5024);
    		sfilebuilder.append(Funcoes.ZerarD("",10," "));
    		sfilebuilder.append(Funcoes.ZerarD("",10," "));
    		sfilebuilder.append(Funcoes.ZerarD("",50," "));
    		sfilebuilder.append(Funcoes.ZerarD("",50," "));
    		sfilebuilder.append(Funcoes.ZerarD("",50," "));
    		sfilebuilder.append(Funcoes.ZerarD("",10," "));
    		sfilebuilder.append(Funcoes.ZerarD("",20," "));
    		sfilebuilder.append(Funcoes.ZerarD("",12," "));
    		sfilebuilder.append(Funcoes.ZerarD("",3," "));
    		sfilebuilder.append(Funcoes.ZerarD("",10," "));
    		sfilebuilder.append(Funcoes.ZerarD("",10," "));
    		sfilebuilder.append(Funcoes.ZerarD("",20," "));
    		sfilebuilder.append(Funcoes.ZerarD("",20," "));
    		sfilebuilder.append(Funcoes.ZerarD("",1," "));
    		sfilebuilder.append(Funcoes.ZerarD("",30," "));
    		sfilebuilder.append(Funcoes.ZerarD("",100," "));
    		sfilebuilder.append(Funcoes.ZerarD("",20," "));
    		sfilebuilder.append(Funcoes.ZerarD("",3," "));
    		sfilebuilder.append(Funcoes.ZerarD("",60," "));
    		sfilebuilder.append(Funcoes.ZerarD("",60," "));
    		sfilebuilder.append(Funcoes.ZerarD("",30," "));
    		sfilebuilder.append(Funcoes.ZerarD("",2," "));
    		sfilebuilder.append(Funcoes.ZerarD("",3," "));
    		sfilebuilder.append(Funcoes.ZerarD("",3," "));
    		// Apart from the vendor, supplier, date and table code, these two one-character flags
    		// and the 50-wide text are the only fields with content; the rest are blank.
    		sfilebuilder.append(Funcoes.ZerarD("C",1," "));
    		sfilebuilder.append(Funcoes.ZerarD("N",1," "));
    		sfilebuilder.append(Funcoes.ZerarD("Pedido de Actualização  (PDA - WMobilVet)",50," "));
    		sfilebuilder.append(Funcoes.ZerarD("",10," "));
    		sfilebuilder.append(Funcoes.ZerarD("",14," "));
    		sfilebuilder.append("\r\n");
    		try {
    			// The record is sent as ASCII bytes; an exception here or in the web service call
    			// is logged and leaves the result at 0.
    			byte[] fileArray=EncodingUtils.getAsciiBytes(sfilebuilder.toString());
    			retFileNumbers=mECN.WS_PedidoActualizacaoPDA(FileName,fileArray,MainMod.CodEcnVendedor,MainMod.Config_Fornecedor_CodigoECN,MainMod.Vendedor);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		return retFileNumbers;
		}
	}
		
	/**
	 * Decides on a background thread whether an ECN import can run, then on the UI thread shows
	 * why not, offers an update request, or starts GetDadosECN.
	 */
	private class TestaImportaECN extends AsyncTask<Void, Void,retECN> {
		ProgressDialog pgdialDialog;
		@Override
		protected void onPreExecute() {
			pgdialDialog = ProgressDialog.show(ctx, "Importando por ECN", "Efectuando Ligações", true);																
			super.onPreExecute();
		}
		@Override
		protected retECN doInBackground(Void... arg0) {
			// A positive result from WS_VerInternet is taken as the ECN service being reachable;
			// anything else ends with the "could not reach" message at the bottom.
			if (mECN.WS_VerInternet()>0) {
				String ECNMsgRet="";
				String tab5022="5022";
				String tab5024="5024";
				String tab5025="5025";
				// Any non-blank message from the 5022 check is passed to the user as the reason
				// the import is refused.
				ECNMsgRet=mECN.WS_TestaUltimaTransaccaoMSG(MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN, tab5022);
				if (ECNMsgRet.trim().length()>0) {
					return new retECN(retECN.retNaoPodeImportar, ECNMsgRet);
				}
				// Only a false 5024 test followed by a true 5025 test reaches the date check: a
				// true 5024 test means "no updates yet", and a false 5025 test leads to
				// retPerguntaPedido, which offers to send a request.
				if (mECN.WS_TestaUltimaTransaccao(MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN, tab5024)) {
					return new retECN(retECN.retNaoPodeImportar, "Ainda não existem actualizações disponíveis.");
				} else if (!mECN.WS_TestaUltimaTransaccao(MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN, tab5025)) {
					return new retECN(retECN.retPerguntaPedido, "Não pode Importar porque não existem actualizações disponíveis.");
				}
				// Stored in the activity field rather than the result, so onPostExecute and the
				// later GetDadosECN can both read it.
				mECNDataFile=mECN.WS_TabelasPDACheck(MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN);
				return new retECN(retECN.retOk, "");
			}
			return new retECN(retECN.retNaoPodeImportar,"Não foi possível aceder ao ECN!");
		}
		
		@Override
		protected void onPostExecute(retECN result) {
			super.onPostExecute(result);
			pgdialDialog.dismiss();
			if (result.retCode<0) {
				if (result.retCode==retECN.retPerguntaPedido) {
					PerguntaProcessaPedido();
				} else {
					Alert AlertTestaUp=new Alert(ctx);
					AlertTestaUp.ShowInfoAlert("Não é possível processar o pedido!", result.Msg, "Ok");
				}
				return;
			} else {
				GregorianCalendar vDTData=mECNDataFile;
				// A calendar whose year is 1 is treated like no file being available, so the user
				// is offered a new request instead of a download.
				if (vDTData.get(Calendar.YEAR)==1) {
					PerguntaProcessaPedido();
				} else {
					// With no recorded previous import the date comparison is skipped and the
					// download starts at once.
					if (!lastDateImporta.equals("")) {
						// Funcoes.DateDiff in "s" mode between the last import date and the file
						// date; a result of zero or less is treated as this file having already
						// been imported.
						long resdias=Funcoes.DateDiff("s", Funcoes.getDateFromDateTime(lastDateImporta, ""), vDTData);
						if (resdias<=0) {
							// With the labels passed as "Não", "Sim", the first button answers
							// "no, do not continue" and leads to the request question; any other
							// answer downloads the file again.
							final Alert AlertTemDados=new Alert(ctx);
							AlertTemDados.setOnRetAlertListener(new Alert.RetAlertListener() {
								@Override
								public void RetAlert(Context context, int RetCode, String retTAG,String strValue,String strValue1) {
									if (RetCode==Alert.Button1) PerguntaProcessaPedido();
									else new GetDadosECN().execute();
								}
							});
							AlertTemDados.Show2ButtonAlert("Já Importou este ficheiro:", "Pretende Continuar?","Não", "Sim");
							// Returning here keeps the unconditional download below from also
							// starting.
							return;
						}
					}

					new GetDadosECN().execute();
				}
			}
		}

		/**
		 * Asks whether to send an update request; here the labels are "Sim", "Não", so the first
		 * button is the one that starts ProcessaPedidoActualizacaoPDA.
		 */
		private void PerguntaProcessaPedido() {
			final Alert AlertPerguntaPedido=new Alert(ctx);
			AlertPerguntaPedido.setOnRetAlertListener(new Alert.RetAlertListener() {
				@Override
				public void RetAlert(Context context, int RetCode, String retTAG,String strValue,String strValue1) {
					if (RetCode==Alert.Button1) {
						new ProcessaPedidoActualizacaoPDA().execute();
					}
				}
			});
			AlertPerguntaPedido.Show2ButtonAlert("Pergunta:", "Pretende efectuar o pedido de actualização dos dados?","Sim", "Não");
		}

	}

	/**
	 * Downloads the ECN data file named by the web service into the app cache and replaces the
	 * local tables with its records in one SQLite transaction, then reports the outcome in an
	 * alert.
	 */
	private class GetDadosECN extends AsyncTask<Void, Void,retECN> {
		ProgressDialog pgdialDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgdialDialog = ProgressDialog.show(ctx, "Aguarde Por favor", "Pedindo dados ao ECN...", true);																
		}
		@Override
		protected retECN doInBackground(Void... params) {
			retECN ret=null;
			// An empty name means the service has no file ready, which ends in the "no updates"
			// message at the bottom.
			String fileToCopy=mECN.WS_TabelasPDA_Vet(MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN);
			if (fileToCopy.length()>0) {
				String tmpUrl="http://ws.company.example/temp/" + fileToCopy;
				try {
					// Both paths are made canonical and the target must lie inside the cache
					// directory, so a returned name such as "../x" or an absolute path raises an
					// IOException before any download.
					File cacheDir=ctx.getCacheDir().getCanonicalFile();
					File tmpFileObj=new File(cacheDir, fileToCopy).getCanonicalFile();
					if (!tmpFileObj.getPath().startsWith(cacheDir.getPath() + File.separator)) {
						throw new IOException("Nome de ficheiro inválido: " + fileToCopy);
					}
					String tmpFile=tmpFileObj.getPath();
					Funcoes.DowloadFile(ctx, fileToCopy, tmpUrl, tmpFile);
					// The file is read as ISO-8859-1 text, one record per line.
					InputStream fileFtp = new FileInputStream(new File(tmpFile));
					InputStreamReader isr=new InputStreamReader(fileFtp, "ISO-8859-1");
					BufferedReader br = new BufferedReader(isr);
			    	DB_Empresa db=new DB_Empresa(ctx, MainMod.DB_EmpresaName);
			        db.open();
			        // Deletes and inserts share one transaction; endTransaction without a prior
			        // setTransactionSuccessful rolls them all back, so a failed import leaves the
			        // previous data in place.
			        db.Database().beginTransaction();
			        // A failed delete ends the transaction and closes the database before
			        // returning, leaving the old rows untouched.
			        if (!EliminaTabelasLocais(db)) {
			        	db.Database().endTransaction();
			        	db.close();
			        	return new retECN(retECN.retImportacaoFalhou,"Erro ao eliminar registos locais");
			        }
			        String temp="";
			        String fld="";
					boolean bMsg=false;
					// Each line is routed by its first letter, ignoring case, to one insert
					// method; a line whose letter matches none keeps the previous bMsg, and if
					// that happens on the first line bMsg is still false, so the import stops with
					// an empty table name.
					do {
						temp=br.readLine();
						if (temp!=null) {
							if (temp.toLowerCase().startsWith("a")) {
								fld="Configurações";
								bMsg=ECN_InsertConfig(db, temp);
							} else if (temp.toLowerCase().startsWith("b")) {
								fld="Clientes";
								bMsg=ECN_InsertClientes(db, temp);
							} else if (temp.toLowerCase().startsWith("c")) {
								fld="Produtos";
								bMsg=ECN_InsertProdutos(db,temp);
							} else if (temp.toLowerCase().startsWith("d")) {
								fld="PagaComo";
								bMsg=ECN_InsertPagaComo(db, temp);
							} else if (temp.toLowerCase().startsWith("e")) {
								fld="Animais";
								bMsg=ECN_InsertAnimais(db, temp);
							} else if (temp.toLowerCase().startsWith("f")) {
								fld="Semen";
								bMsg=ECN_InsertSemen(db, temp);
							} else if (temp.toLowerCase().startsWith("g")) {
								fld="TipoMov";
								bMsg=ECN_InsertTipoMov(db, temp);
							} else if (temp.toLowerCase().startsWith("h")) {
								fld="Vendedores";
								bMsg=ECN_InsertVendedores(db, temp);
							} else if (temp.toLowerCase().startsWith("i")) {
								fld="MovProduto";
								bMsg=ECN_InsertMovProdutoHist(db, temp);
							} else if (temp.toLowerCase().startsWith("j")) {
								fld="ArmazensExistencias";
								bMsg=ECN_InsertArmazensExistencias(db, temp);
							}
							// The first failed insert closes the stream, rolls back the
							// transaction and reports the section name kept in fld.
							if (!bMsg) {
								fileFtp.close();
								db.Database().endTransaction();
								db.close();
								return new retECN(retECN.retImportacaoFalhou, "Erro ao Importar Registos da Tabela " + fld);
							}
						}
					} while (temp!=null);
					// The local import time and the ECN file date are stored in Config;
					// setTransactionSuccessful is reached only if that update throws no
					// SQLiteException, otherwise endTransaction rolls everything back.
					if (bMsg==true) {
						try {
			        		ContentValues values = new ContentValues();	   								   				
		               		values.put("UltimaImportacao", Funcoes.getCurrentDateAMD() + " " + Funcoes.getCurrentTime());
							// This is the column ReadConfig loads into lastDateImporta, so it
							// drives the repeat-import question the next time the activity is
							// created.
							values.put("UltimaImportacaoECN",Funcoes.getCalendarDate(mECNDataFile));
			        		db.Database().update("Config", values, null, null);
			        		db.Database().setTransactionSuccessful();
			        	} catch (SQLiteException e) {
			        		e.printStackTrace();
			        	}
			    		db.Database().endTransaction();
			    		db.close();
			    		ret=new retECN(retECN.retOk,"Importação Terminada!");
					}
					fileFtp.close();
				} catch (Exception e) {
					e.printStackTrace();
					ret=new retECN(retECN.retImportacaoFalhou,e.getMessage());
				}				
			} else {
				ret=new retECN(retECN.retImportacaoFalhou,"Ainda não existem actualizações disponíveis.");
			}
			return ret;
		}
		@Override
		protected void onPostExecute(retECN result) {
			super.onPostExecute(result);
			pgdialDialog.dismiss();
			if(result.retCode==retECN.retOk) {
				new Alert(ctx).ShowInfoAlert("Mensagem:","Processo Terminado!","Ok");
			} else {
				new Alert(ctx).ShowInfoAlert("Falha na Importação:",result.Msg,"Ok");
			}
		}
		/**
		 * Empties twelve tables inside the caller's open transaction and returns false on the
		 * first SQLiteException; MovProdutoHist, which "i" lines fill, is not in this list.
		 */
		private boolean EliminaTabelasLocais(DB_Empresa db) {
			boolean bResp=true;
	        try {
	        	db.Database().execSQL("Delete from Config");
	        	db.Database().execSQL("Delete from Movimentos");
	        	db.Database().execSQL("Delete from Clientes");
	        	db.Database().execSQL("Delete from Produtos");
	        	db.Database().execSQL("Delete from PagaComo");
	        	db.Database().execSQL("Delete from TipoMov");
	        	db.Database().execSQL("Delete from Animais");
	        	db.Database().execSQL("Delete from MovCliente");
	        	db.Database().execSQL("Delete from MovProduto");
	        	db.Database().execSQL("Delete from Semen");
	        	db.Database().execSQL("Delete from Vendedores");	        		  
	        	db.Database().execSQL("Delete from ArmazensExistencias");	        		  			       
	        } catch (SQLiteException e) {
	        	bResp=false;
	        	e.printStackTrace();
	        }
	        return bResp;
		}
		
		/**
		 * Maps an "a" line to one Config row; positions look 1-based and contiguous, since Armazem
		 * takes 3 characters from 1 and the next field starts at 4, while columns 482 and 483 are
		 * not read.
		 */
		private boolean ECN_InsertConfig(DB_Empresa db,String temp){
        	ContentValues values = new ContentValues();
		    boolean bResp=true;
        	try {
	        	values.put("Armazem", Funcoes.cSubString(temp, 1,3,true));
	        	values.put("TabDescontosMandaDataVazia",Funcoes.cSubString(temp, 4,1,true));
	        	values.put("TipoPreco",Funcoes.cSubString(temp, 5,1,true));
	        	values.put("Preco",Funcoes.cSubString(temp, 6,1,true));
	        	values.put("TipoDesconto",Funcoes.cSubString(temp, 7,1,true));
	        	values.put("Desconto1",Funcoes.cSubString(temp, 8,1,true));
	        	values.put("Desconto2",Funcoes.cSubString(temp, 9,1,true));
	        	values.put("Desconto3",Funcoes.cSubString(temp, 10,1,true));
	        	// The decimal-place counts are stored as integers through Funcoes.ParseInt; the
	        	// other settings are stored as text.
	        	values.put("DecimaisPreco",Funcoes.ParseInt(Funcoes.cSubString(temp, 11,1,true)));
	        	values.put("DecimaisQuantidade",Funcoes.ParseInt(Funcoes.cSubString(temp, 12,1,true)));
	        	values.put("DecimaisGeral",Funcoes.ParseInt(Funcoes.cSubString(temp, 13,1,true)));
	        	values.put("VendedorNome",Funcoes.cSubString(temp, 14,30,true));
	        	values.put("Fornecedor_CodigoECN",Funcoes.cSubString(temp, 44,4,true));
	        	values.put("Fornecedor_Contribuinte",Funcoes.cSubString(temp, 48,9,true));
	        	values.put("NomeEmpresa",Funcoes.cSubString(temp, 57,50,true));
	        	values.put("AlteraPrecos",Funcoes.cSubString(temp, 107,1,true));
	        	values.put("AlteraDescontos",Funcoes.cSubString(temp, 108,1,true));
	        	values.put("TipoRec",Funcoes.cSubString(temp, 109,3,true));
	        	values.put("UltNumeroRec",Funcoes.cSubString(temp, 112,8,true));
	        	values.put("MovimentaClientesBloqueados",Funcoes.cSubString(temp, 120,1,true));
	        	values.put("EmpresaCab1",Funcoes.cSubString(temp, 121,50,true));
	        	values.put("EmpresaCab2",Funcoes.cSubString(temp, 171,50,true));
	        	values.put("EmpresaCab3",Funcoes.cSubString(temp, 221,50,true));
	        	values.put("EmpresaCab4",Funcoes.cSubString(temp, 271,50,true));
	        	values.put("EmpresaCab5",Funcoes.cSubString(temp, 321,50,true));
	        	values.put("EmpresaCab6",Funcoes.cSubString(temp, 371,50,true));
	        	values.put("EmpresaCab7",Funcoes.cSubString(temp, 421,50,true));
	        	values.put("TipoRec1",Funcoes.cSubString(temp, 471,3,true));
	        	values.put("UltNumeroRec1",Funcoes.cSubString(temp, 474,8,true));
	        	values.put("PodeLancarZero",Funcoes.cSubString(temp, 484,1,true));
	        	values.put("FornecedorDefault",Funcoes.cSubString(temp, 485,10,true));
	        	values.put("ProdutoDefault",Funcoes.cSubString(temp, 495,15,true));
	        	values.put("SubCentro",Funcoes.cSubString(temp, 510,50,true));
	        	// Only this last field has its own fallback: if reading it throws, an empty
	        	// description is stored and the row is still inserted, while a throw from any
	        	// earlier field makes the method return false.
	        	try {
	        		values.put("ArmazemDescricao",Funcoes.cSubString(temp, 560,50,true));
	        	} catch (Exception e) {
	        		values.put("ArmazemDescricao","");
	        	}

	        	// Both exception types lead to the same result, false, which aborts the whole
	        	// import in doInBackground.
	        	db.Insert("Config", values);
		    } catch (SQLiteException e) {
		    	e.printStackTrace();
		    	bResp=false;
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	bResp=false;
		    }
		    return bResp;
		}
		
		/**
		 * Maps a "b" line to one Clientes row; credit limit, discounts and balance pass through
		 * ParseDouble, and the decimal and rounding settings through ParseInt.
		 */
		private boolean ECN_InsertClientes(DB_Empresa db,String temp){
        	ContentValues values = new ContentValues();
		    boolean bResp=true;
        	try {
	        	values.put("Codigo", Funcoes.cSubString(temp, 1,10,true));
	        	values.put("Descricao",Funcoes.cSubString(temp, 11,50,true));
	        	values.put("Deferencia",Funcoes.cSubString(temp, 61,20,true));
	        	values.put("Morada",Funcoes.cSubString(temp, 81,50,true));
	        	values.put("Localidade",Funcoes.cSubString(temp, 131,50,true));
	        	values.put("CodigoPostal",Funcoes.cSubString(temp, 181,41,true));
	        	values.put("Contribuinte",Funcoes.cSubString(temp, 222,15,true));
	        	values.put("Situacao",Funcoes.cSubString(temp, 237,1,true));
	        	values.put("Telefone",Funcoes.cSubString(temp, 238,30,true));
	        	values.put("Telemovel",Funcoes.cSubString(temp, 268,30,true));
	        	values.put("Fax",Funcoes.cSubString(temp, 298,30,true));	        	
	        	values.put("Email",Funcoes.cSubString(temp, 328,75,true));
	        	values.put("Precario",Funcoes.cSubString(temp, 403,1,true));
	        	values.put("LimiteCredito",Funcoes.ParseDouble(Funcoes.cSubString(temp, 405,15,true)));
	        	values.put("Desconto1",Funcoes.ParseDouble(Funcoes.cSubString(temp, 419,6,true)));
	        	values.put("Desconto2",Funcoes.ParseDouble(Funcoes.cSubString(temp, 425,6,true)));
	        	values.put("Desconto3",Funcoes.ParseDouble(Funcoes.cSubString(temp, 431,6,true)));
	        	values.put("Saldo",Funcoes.ParseDouble(Funcoes.cSubString(temp, 437,15,true)));
	        	values.put("NumSercla",Funcoes.cSubString(temp, 452,10,true));
	        	values.put("DecValor",Funcoes.ParseInt(Funcoes.cSubString(temp, 462,1,true)));
	        	values.put("DecDesc",Funcoes.ParseInt(Funcoes.cSubString(temp, 463,1,true)));
	        	values.put("DecIva",Funcoes.ParseInt(Funcoes.cSubString(temp, 464,1,true)));
	        	values.put("DecMerLin",Funcoes.ParseInt(Funcoes.cSubString(temp, 465,1,true)));
	        	values.put("DecDescLin",Funcoes.ParseInt(Funcoes.cSubString(temp, 466,1,true)));
	        	values.put("DecIvaLin",Funcoes.ParseInt(Funcoes.cSubString(temp, 467,1,true)));
	        	values.put("DecMerGeral",Funcoes.ParseInt(Funcoes.cSubString(temp, 468,1,true)));
	        	values.put("DecDescGeral",Funcoes.ParseInt(Funcoes.cSubString(temp, 469,1,true)));
	        	values.put("DecIvaGeral",Funcoes.ParseInt(Funcoes.cSubString(temp, 470,1,true)));
	        	values.put("DecTotalGeral",Funcoes.ParseInt(Funcoes.cSubString(temp, 471,1,true)));
	        	values.put("ArreValor",Funcoes.ParseInt(Funcoes.cSubString(temp, 472,1,true)));
	        	values.put("ArreDesc",Funcoes.ParseInt(Funcoes.cSubString(temp, 473,1,true)));
	        	values.put("ArreIva",Funcoes.ParseInt(Funcoes.cSubString(temp, 474,1,true)));
	        	values.put("ArreMerLin",Funcoes.ParseInt(Funcoes.cSubString(temp, 475,1,true)));
	        	values.put("ArreDescLin",Funcoes.ParseInt(Funcoes.cSubString(temp, 476,1,true)));
	        	values.put("ArreIvaLin",Funcoes.ParseInt(Funcoes.cSubString(temp, 477,1,true)));
	        	values.put("ArreMerGeral",Funcoes.ParseInt(Funcoes.cSubString(temp, 478,1,true)));
	        	values.put("ArreDescGeral",Funcoes.ParseInt(Funcoes.cSubString(temp, 479,1,true)));
	        	values.put("ArreIvaGeral",Funcoes.ParseInt(Funcoes.cSubString(temp, 480,1,true)));
	        	values.put("ArreTotalGeral",Funcoes.ParseInt(Funcoes.cSubString(temp, 481,1,true)));
	        	values.put("FormulaIVA",Funcoes.ParseInt(Funcoes.cSubString(temp, 482,1,true)));
	        	values.put("Diversos",Funcoes.ParseInt(Funcoes.cSubString(temp, 483,1,true)));
	        	values.put("CodigoPostal_Codigo",Funcoes.cSubString(temp, 484,10,true));
	        	values.put("CondPag",Funcoes.ParseInt(Funcoes.cSubString(temp, 494,6,true)));
				values.put("Grupo",Funcoes.cSubString(temp, 500,35,true));
				values.put("Familia",Funcoes.cSubString(temp, 535,35,true));
				values.put("Subfamilia",Funcoes.cSubString(temp, 570,35,true));
				db.Insert("Clientes", values);
		    } catch (SQLiteException e) {
		    	e.printStackTrace();
		    	bResp=false;
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	bResp=false;
		    }
		    return bResp;							
		}
		
		/**
		 * Maps a "c" line to one Produtos row, turning the seven prices into net values when the
		 * line says VAT is included.
		 */
		private boolean ECN_InsertProdutos(DB_Empresa db,String temp){
            // These reads sit outside the try below, so anything they throw reaches
            // doInBackground's outer catch instead of being turned into false.
            String IvaIncluido=Funcoes.cSubString(temp, 70,1,true);
            double TaxaIva=Funcoes.ParseDouble(Funcoes.cSubString(temp, 71,6,true));
            double valor;
            //Preco 1
            valor=Funcoes.ParseDouble(Funcoes.cSubString(temp, 77,15,true));
            double PrecoVenda1=valor;
            //Preco 2
            valor=Funcoes.ParseDouble(Funcoes.cSubString(temp, 92,15,true));
            double PrecoVenda2=valor;
            //Preco 3
            valor=Funcoes.ParseDouble(Funcoes.cSubString(temp, 107,15,true));
            double PrecoVenda3=valor;
            //Preco 4
            valor=Funcoes.ParseDouble(Funcoes.cSubString(temp, 122,15,true));
            double PrecoVenda4=valor;
            //Preco 5
            valor=Funcoes.ParseDouble(Funcoes.cSubString(temp, 231,15,true));
            double PrecoVenda5=valor;
            //Preco 6
            valor=Funcoes.ParseDouble(Funcoes.cSubString(temp, 246,15,true));
            double PrecoVenda6=valor;
            //Preco 7
            valor=Funcoes.ParseDouble(Funcoes.cSubString(temp, 261,15,true));
            double PrecoVenda7=valor;
            // With the flag "1", each price is divided by 1 + rate/100 and rounded to
            // MainMod.Config_DecimaisPreco, for example 12.30 at rate 23 gives 12.30 / 1.23 =
            // 10.00; the decimals used are the ones already in MainMod, not those in the "a" line
            // just inserted.
            if ("1".equals(IvaIncluido)) {
            	double tIva=TaxaIva/100 + 1;
            	PrecoVenda1=Funcoes.Arredonda(PrecoVenda1/tIva, MainMod.Config_DecimaisPreco);
            	PrecoVenda2=Funcoes.Arredonda(PrecoVenda2/tIva, MainMod.Config_DecimaisPreco);
            	PrecoVenda3=Funcoes.Arredonda(PrecoVenda3/tIva, MainMod.Config_DecimaisPreco);
            	PrecoVenda4=Funcoes.Arredonda(PrecoVenda4/tIva, MainMod.Config_DecimaisPreco);
            	PrecoVenda5=Funcoes.Arredonda(PrecoVenda5/tIva, MainMod.Config_DecimaisPreco);
            	PrecoVenda6=Funcoes.Arredonda(PrecoVenda6/tIva, MainMod.Config_DecimaisPreco);
            	PrecoVenda7=Funcoes.Arredonda(PrecoVenda7/tIva, MainMod.Config_DecimaisPreco);
            }
			ContentValues values = new ContentValues();
		    boolean bResp=true;
        	try {
	        	values.put("Codigo", Funcoes.cSubString(temp, 1,15,true));
	        	values.put("Descricao",Funcoes.cSubString(temp, 16,50,true));
	        	values.put("Situacao",Funcoes.cSubString(temp, 66,1,true));
	        	values.put("Unidade",Funcoes.cSubString(temp, 67,3,true));
	        	// The original flag and rate are stored with the converted prices, so the row
	        	// records how its prices were derived.
	        	values.put("IvaIncluido",IvaIncluido);
	        	values.put("TaxaIva",TaxaIva);
	        	values.put("PrecoVenda1",PrecoVenda1);
	        	values.put("PrecoVenda2",PrecoVenda2);
				values.put("PrecoVenda3",PrecoVenda3);
				values.put("PrecoVenda4",PrecoVenda4);
	        	values.put("PrecoVenda5",PrecoVenda5);
				values.put("PrecoVenda6",PrecoVenda6);
				values.put("PrecoVenda7",PrecoVenda7);
	        	values.put("Desconto1",Funcoes.ParseDouble(Funcoes.cSubString(temp, 137,6,true)));
	        	values.put("Desconto2",Funcoes.ParseDouble(Funcoes.cSubString(temp, 143,6,true)));
	        	values.put("Desconto3",Funcoes.ParseDouble(Funcoes.cSubString(temp, 149,6,true)));
	        	values.put("Lote",Funcoes.cSubString(temp, 155,1,true));
	        	values.put("Existencia",Funcoes.ParseDouble(Funcoes.cSubString(temp, 156,15,true)));
            	values.put("QtyConverteEtiquetas", Funcoes.ParseDouble(Funcoes.cSubString(temp, 171,15,true)));
            	values.put("UltPrecoCompra",Funcoes.ParseDouble(Funcoes.cSubString(temp, 186,15,true)));
	        	values.put("UltPrecoCusto",Funcoes.ParseDouble(Funcoes.cSubString(temp, 201,15,true)));
	        	values.put("PrecoMedioCusto",Funcoes.ParseDouble(Funcoes.cSubString(temp, 216,15,true)));
	        	values.put("ValorImposto",Funcoes.ParseDouble(Funcoes.cSubString(temp, 276,15,true)));
	        	values.put("TabIva",Funcoes.cSubString(temp, 291,2,true));
	        	values.put("Grupo",Funcoes.cSubString(temp, 293,35,true));
	        	values.put("Familia",Funcoes.cSubString(temp, 328,35,true));
	        	values.put("Subfamilia",Funcoes.cSubString(temp, 363,35,true));
	        	db.Insert("Produtos", values);
	        } catch (SQLiteException e) {
	        	e.printStackTrace();
	        	bResp=false;
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	bResp=false;
	        }
	        return bResp;
		}
				
		/**
		 * Maps a "j" line to a stock quantity for one product and warehouse; columns 19 to 48 are
		 * not read.
		 */
		private boolean ECN_InsertArmazensExistencias(DB_Empresa db,String temp){
        	ContentValues values = new ContentValues();
		    boolean bResp=true;
        	try {
        		values.put("Produto",Funcoes.cSubString(temp, 1,15,true));
        		values.put("Armazem",Funcoes.cSubString(temp, 16,3,true));
        		values.put("Existencia",Funcoes.ParseDouble(Funcoes.cSubString(temp, 49,15,true)));
		        db.Insert("ArmazensExistencias", values);
		    } catch (SQLiteException e) {
		    	e.printStackTrace();
		    	bResp=false;
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	bResp=false;
		    }
		    return bResp;
		}
		
		/**
		 * Maps an "i" line to one MovProdutoHist history row: date, customer, movement type, the
		 * two sanitary numbers, product and the numeric quantity, price, discount and tax fields.
		 */
		private boolean ECN_InsertMovProdutoHist(DB_Empresa db,String temp){
        	ContentValues values = new ContentValues();
		    boolean bResp=true;
        	try {
	        	values.put("Data",Funcoes.cSubString(temp, 1,10,true));
	        	values.put("Cliente",Funcoes.cSubString(temp, 11,10,true));
	        	values.put("Movimento",Funcoes.cSubString(temp, 21,3,true));
	        	values.put("NumSanitario_ANIMAl",Funcoes.cSubString(temp, 24,11,true));
	        	values.put("NumSanitario_Semen",Funcoes.cSubString(temp, 35,11,true));
	        	values.put("Patologia",Funcoes.cSubString(temp, 46,50,true));
	        	values.put("Produto",Funcoes.cSubString(temp, 96,15,true));
	        	values.put("ProdutoDescricao",Funcoes.cSubString(temp, 111,50,true));
	        	values.put("Quantidade",Funcoes.ParseDouble(Funcoes.cSubString(temp, 161,15,true)));
	        	values.put("Preco",Funcoes.ParseDouble(Funcoes.cSubString(temp, 176,15,true)));
	        	values.put("DescontoPer1",Funcoes.ParseDouble(Funcoes.cSubString(temp, 191,6,true)));
	        	values.put("DescontoPer2",Funcoes.ParseDouble(Funcoes.cSubString(temp, 197,6,true)));
	        	values.put("DescontoPer3",Funcoes.ParseDouble(Funcoes.cSubString(temp, 203,6,true)));
	        	values.put("IvaTaxa",Funcoes.ParseDouble(Funcoes.cSubString(temp, 209,6,true)));
		        db.Insert("MovProdutoHist", values);
		    } catch (SQLiteException e) {
		    	e.printStackTrace();
		    	bResp=false;
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	bResp=false;
		    }
		    return bResp;
		}
		
		/**
		 * Maps a "d" line to a payment method with a one-character code and a 25-character
		 * description.
		 */
		private boolean ECN_InsertPagaComo(DB_Empresa db,String temp){
        	ContentValues values = new ContentValues();
		    boolean bResp=true;
        	try {
		        values.put("codigo",Funcoes.cSubString(temp, 1,1,true));
		        values.put("descricao",Funcoes.cSubString(temp, 2,25,true));
		        db.Insert("PagaComo", values);
		    } catch (SQLiteException e) {
		    	e.printStackTrace();
		    	bResp=false;
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	bResp=false;
		    }
		    return bResp;
		}
		
		/**
		 * Maps an "e" line to one Animais row; Semen rows use the same layout for their first five
		 * fields.
		 */
		private boolean ECN_InsertAnimais(DB_Empresa db,String temp){
        	ContentValues values = new ContentValues();
		    boolean bResp=true;
        	try {
        		values.put("NumSanitario",Funcoes.cSubString(temp, 1,11,true));
        		values.put("Descricao",Funcoes.cSubString(temp, 12,50,true));
        		values.put("Tipo",Funcoes.cSubString(temp, 62,50,true));
        		values.put("Raca",Funcoes.cSubString(temp, 112,50,true));
        		values.put("Activo",Funcoes.cSubString(temp, 162,3,true));
        		values.put("ProprietarioActual",Funcoes.cSubString(temp, 165,10,true));
        		values.put("DiasQuebraParto",Funcoes.ParseInt(Funcoes.cSubString(temp, 175,6,true)));
        		values.put("DiasGestacao",Funcoes.ParseInt(Funcoes.cSubString(temp, 181,6,true)));
		        db.Insert("Animais", values);
		    } catch (SQLiteException e) {
		    	e.printStackTrace();
		    	bResp=false;
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	bResp=false;
		    }
		    return bResp;
		}
		
		/**
		 * Maps an "f" line; after the five fields shared with animals it reads a supplier code and
		 * a product code.
		 */
		private boolean ECN_InsertSemen(DB_Empresa db,String temp){
        	ContentValues values = new ContentValues();
		    boolean bResp=true;
        	try {
        		values.put("NumSanitario",Funcoes.cSubString(temp, 1,11,true));
        		values.put("Descricao",Funcoes.cSubString(temp, 12,50,true));
        		values.put("Tipo",Funcoes.cSubString(temp, 62,50,true));
        		values.put("Raca",Funcoes.cSubString(temp, 112,50,true));
        		values.put("Activo",Funcoes.cSubString(temp, 162,3,true));
        		values.put("Fornecedor",Funcoes.cSubString(temp, 165,10,true));
        		values.put("Produto",Funcoes.cSubString(temp, 175,15,true));
		        db.Insert("Semen", values);
		    } catch (SQLiteException e) {
		    	e.printStackTrace();
		    	bResp=false;
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	bResp=false;
		    }
		    return bResp;
		}
		
		/**
		 * Maps a "g" line to a movement type, including its last number, last date and a
		 * 200-character UltHash field, all kept as text.
		 */
		private boolean ECN_InsertTipoMov(DB_Empresa db,String temp){
        	ContentValues values = new ContentValues();
		    boolean bResp=true;
        	try {
        		values.put("Codigo",Funcoes.cSubString(temp, 1,3,true));
        		values.put("Descricao",Funcoes.cSubString(temp, 4,30,true));
        		values.put("UltNumero",Funcoes.cSubString(temp, 34,8,true));
        		values.put("UltData",Funcoes.cSubString(temp, 42,10,true));
        		values.put("UltHash",Funcoes.cSubString(temp, 52,200,true));
        		values.put("AfectaCli",Funcoes.cSubString(temp, 252,2,true));
        		values.put("AfectaStk",Funcoes.cSubString(temp, 254,2,true));
		        db.Insert("TipoMov", values);
		    } catch (SQLiteException e) {
		    	e.printStackTrace();
		    	bResp=false;
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	bResp=false;
		    }
		    return bResp;
		}
		
		/**
		 * Maps an "h" line to a vendor with a two-character code and two three-character codes.
		 */
		private boolean ECN_InsertVendedores(DB_Empresa db,String temp) {
        	ContentValues values = new ContentValues();
		    boolean bResp=true;
        	try {
        		values.put("Codigo",Funcoes.cSubString(temp, 1,2,true));
        		values.put("Descricao",Funcoes.cSubString(temp, 3,50,true));
        		values.put("ArmazemINS",Funcoes.cSubString(temp, 53,3,true));
        		values.put("CodigoInseminador",Funcoes.cSubString(temp, 56,3,true));
		        db.Insert("Vendedores", values);
		    } catch (SQLiteException e) {
		    	e.printStackTrace();
		    	bResp=false;
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	bResp=false;
		    }
		    return bResp;
		}

	}

	
	/**
	 * Direct import: asks the server to prepare a database file, polls until it is ready,
	 * downloads it in chunks over the local company database file, encrypts it, and then syncs the
	 * config database and the NV table.
	 */
	public class ImportaDados extends AsyncTask<String, String,Boolean> {		
		/**
		 * Holds the last server "exp_" reply or exception message; it is reset at the start of
		 * doInBackground and shown in the failure alert.
		 */
		private String lastErrorMsg="";
		public Context Ctx;
		private ProgressDialog pgdial;	

		/**
		 * Polls the server for the prepared file named by the first call; returns "" on any
		 * failure (keeping an "exp_" reply in lastErrorMsg), otherwise the raw reply, which
		 * doInBackground reads as "still waiting" when it is one character long.
		 */
		private String CheckFile(String filename){
			String URL=MainMod.ServerAddress;
			String resposta="";
			String NAMESPACE = "http://tempuri.org/";
    		String METHOD_NAME = "CheckFile";
    		SoapObject requests = new SoapObject(NAMESPACE, METHOD_NAME);  
    		PropertyInfo sourceProp = new PropertyInfo();
            sourceProp.setName("i_pp");
            // The i_pp property always carries this fixed value; only fn changes between calls.
            sourceProp.setValue("CHECKFILE_PP_PLACEHOLDER");
            requests.addProperty(sourceProp);
	        PropertyInfo sourceProp1 = new PropertyInfo();
	        sourceProp1.setName("fn");
	        sourceProp1.setValue(filename);
	        requests.addProperty(sourceProp1);
	        // This sets a JVM-wide system property, so it also turns off HTTP keep-alive for other
	        // connections the process opens after it.
	        System.setProperty("http.keepAlive", "false");
	        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);            
	        envelope.dotNet = true;
	        envelope.setOutputSoapObject(requests);
	        HttpTransportSE androidHttpTransport;
	        try {
				// 120000 ms is the timeout given to the ksoap2 transport.
				androidHttpTransport = new HttpTransportSE(URL,120000);
			} catch (Exception e) {			
				e.printStackTrace();
				return "";
			}
			try {
				 androidHttpTransport.call("http://tempuri.org/IAndroidImport/CheckFile", envelope);
				 resposta = envelope.getResponse().toString();
				 // Replies starting with "exp_", in any case, are the server's error convention
				 // for every call in this class.
				 if (resposta.toLowerCase().startsWith("exp_")) {
					 lastErrorMsg=resposta;
					 return "";
				 }
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
			return resposta;
		}
		
		/**
		 * Asks for the prepared file's size in bytes; every failure, including an "exp_" reply or
		 * an unparseable number, yields 0.
		 */
		private long GetFileSize(String filename) {
			String URL=MainMod.ServerAddress;
			String resposta="";
			String NAMESPACE = "http://tempuri.org/";
    		String METHOD_NAME = "GetFileSize";
    		SoapObject requests = new SoapObject(NAMESPACE, METHOD_NAME);  
    		PropertyInfo sourceProp = new PropertyInfo();
            sourceProp.setName("db_filename");
            sourceProp.setValue(filename);
            requests.addProperty(sourceProp);
	        System.setProperty("http.keepAlive", "false");
	        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);            
	        envelope.dotNet = true;
	        envelope.setOutputSoapObject(requests);
	        HttpTransportSE androidHttpTransport;
	        try {
				androidHttpTransport = new HttpTransportSE(URL,120000);
			} catch (Exception e) {			
				e.printStackTrace();
				return 0;
			}
			try {
				 androidHttpTransport.call("http://tempuri.org/IAndroidImport/GetFileSize", envelope);
				 resposta = envelope.getResponse().toString();
				 if (resposta.toLowerCase().startsWith("exp_")) {
					 lastErrorMsg=resposta;
					 return 0;
				 }
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
			try {
				return Funcoes.long_dr(resposta);
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			pgdial.setMessage(values[0]);
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPreExecute() {
			pgdial=ProgressDialog.show(ctx,"Aguarde por Favor!","",true);
			temporientation=getRequestedOrientation();
			isLoading=true;
			if (MainMod.dbEmp_IsOpen()) {
				MainMod.dbEmp.close();
				MainMod.dbEmp=null;
			}
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pgdial.dismiss();
			if (result == false) {
				final Alert alert=new Alert(ctx);
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {					
					public void RetAlert(Context context, int RetCode,String retTAG,String strValue,String strValue1) {
						if (RetCode==Alert.Button1) {
							butImporta.performClick();
						}
					}
				});
				alert.ShowInfoAlert("Erro","A Importação terminou com erros.\n" + lastErrorMsg + "\nNecessita importar novamente os dados!", "Ok");
			} else {
				new GetDevK_CRY().execute(ctx);
			}
			isLoading=false;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean resultado=false;
			lastErrorMsg="";
			String URL=MainMod.ServerAddress;
			String NAMESPACE = "http://tempuri.org/";
    		String METHOD_NAME = "MobVetSQLToDevice_new";
    		SoapObject requests = new SoapObject(NAMESPACE, METHOD_NAME);
    		// Besides the fixed pp value, the request carries the vendor codes, the SQL Server
    		// connection settings, app and Android versions, the ls, ll and lp values from MainMod
    		// and the device id.
    		PropertyInfo sourceProp1 = new PropertyInfo();
    		sourceProp1.setName("pp");
    		sourceProp1.setValue("IMPORT_PP_PLACEHOLDER");
    		requests.addProperty(sourceProp1);
    		PropertyInfo sourceProp = new PropertyInfo();    				            
    		sourceProp.setName("Vendedor");
    		sourceProp.setValue(MainMod.Vendedor);
    		requests.addProperty(sourceProp);
    		PropertyInfo sourceProp2 = new PropertyInfo();    				            
    		sourceProp2.setName("cecnVend");
    		sourceProp2.setValue(MainMod.CodEcnVendedor);
    		requests.addProperty(sourceProp2);
    		PropertyInfo sourceProp3 = new PropertyInfo();    				            
    		sourceProp3.setName("s");
    		sourceProp3.setValue(MainMod.SQLServer);
    		requests.addProperty(sourceProp3);
    		PropertyInfo sourceProp4 = new PropertyInfo();    				            
    		sourceProp4.setName("db");
    		sourceProp4.setValue(MainMod.SQLDatabase);
    		requests.addProperty(sourceProp4);
    		PropertyInfo sourceProp5 = new PropertyInfo();    				            
    		sourceProp5.setName("u");
    		sourceProp5.setValue(MainMod.SQLLogin);
    		requests.addProperty(sourceProp5);
    		PropertyInfo sourceProp6 = new PropertyInfo();    				            
    		sourceProp6.setName("p");
    		sourceProp6.setValue(MainMod.SQLPassword);
    		requests.addProperty(sourceProp6);
    		PropertyInfo sourceProp7 = new PropertyInfo();    				            
    		sourceProp7.setName("appversion");
    		sourceProp7.setValue(Funcoes.String_getManifestVersion(ctx));
    		requests.addProperty(sourceProp7);
    		PropertyInfo sourceProp9 = new PropertyInfo();    				            
    		sourceProp9.setName("androidversion");
    		sourceProp9.setValue(Funcoes.String_getAndroidVersion());
    		requests.addProperty(sourceProp9);    			           
    		PropertyInfo sourceProp10 = new PropertyInfo();    				            
    		sourceProp10.setName("ls");
    		sourceProp10.setValue(MainMod.WS_LicSQL);
    		requests.addProperty(sourceProp10);
			PropertyInfo sourceProp11 = new PropertyInfo();    				            
			sourceProp11.setName("ll");
			sourceProp11.setValue(MainMod.WS_LicLogin);
			requests.addProperty(sourceProp11);	    			        
			PropertyInfo sourceProp12 = new PropertyInfo();
			sourceProp12.setName("lp");
			sourceProp12.setValue(MainMod.WS_LicPwd);
			requests.addProperty(sourceProp12);                   
			PropertyInfo sourceProp13 = new PropertyInfo();
    		sourceProp13.setName("did");
    		sourceProp13.setValue(MainMod.Device_ID);
    		requests.addProperty(sourceProp13);                   
			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);            
			envelope.dotNet = true;
			envelope.setOutputSoapObject(requests);
			HttpTransportSE androidHttpTransport;
			try {
				androidHttpTransport = new HttpTransportSE(URL,120000);
			} catch (Exception e) {			
				e.printStackTrace();
				return false;
			}
    		try {
    			publishProgress("Preparando dados!");
    			androidHttpTransport.call("http://tempuri.org/IAndroidImport/MobVetSQLToDevice_new", envelope);
    			String resposta = envelope.getResponse().toString();    			
    			if (resposta.toLowerCase().startsWith("exp_")) {
    				lastErrorMsg=resposta;
    				return false;
    			}
    			String fileToCopy;
    			long fileSize=0;
    			// The loop has no attempt limit; it ends when CheckFile returns "" (failure), when
    			// a longer reply arrives (one download attempt), or when an exception escapes.
    			while (true) {
    				fileToCopy=CheckFile(resposta);
    				if (fileToCopy.length()==0) {
    					return false;
    				}
    				if (fileToCopy.length()>1) {
    					int nbytes=0;
    					// The size is requested with the handle from the first call, before
    					// resposta is overwritten by the name part below.
    					fileSize=GetFileSize(resposta);
    					publishProgress("Copiando dados!");
    					// The ready reply reads "name|bytes"; for "x.db|2500", resposta becomes
    					// "x.db" and nbytes 2500.
    					int vDummy=fileToCopy.indexOf("|");
    					resposta=fileToCopy.substring(0, vDummy);
    					fileToCopy=fileToCopy.substring(vDummy+1);
    					vDummy=Funcoes.int_Parse(fileToCopy);
    					nbytes=vDummy;
    					FileOutputStream fs=null;    					
    					try {
    						// The stream opens the company database file in the app's databases
    						// folder, truncating the old content before the first chunk is
    						// written.
    						String DB_PATH = ctx.getApplicationInfo().dataDir + "/databases/";
    						String DB_NAME=MainMod.DB_EmpresaName;
    						File dbFile=new File(DB_PATH + DB_NAME);    						
    						fs=new FileOutputStream(dbFile);    				        
    				        ServiceConnect service=new ServiceConnect(m_activity,ctx, MainMod.ServerAddress);
				    		int chunkSize=MainMod.FileGet_ChunkSize;
				    		int readed=0;
				    		int procFails=0;
				    		// The final request is shortened to fit; with 2500 bytes and a
				    		// 1000-byte chunk the offsets are 0, 1000 and 2000 with sizes 1000,
				    		// 1000 and 500.
				    		while (readed<nbytes) {
				    			if ((readed+chunkSize)>nbytes) chunkSize=(nbytes)-readed;
				    			// Percent uses integer division before the cast, so 1500 written
				    			// of 6000 shows "25.0%".
				    			publishProgress("Copiando dados (" + (double)((fs.getChannel().size()*100)/fileSize)+ "%)");
				    			String base64String=service.GetFileChunk(resposta,readed,chunkSize);
				    			// A failed chunk is requested again at the same offset; failures
				    			// count across the whole download, and the fourth "exp_" reply
				    			// ends the loop.
				    			if (base64String.trim().startsWith("exp_")) {
				    				procFails++;
				    				if (procFails>3) {
				    					lastErrorMsg=base64String;
				    					break;
				    				}
				    			} else {
				    				readed+=chunkSize;
				    				fs.write(Base64.decode(base64String));
				    			}			    			
				    		}
				    		fs.close();
				    		// A download stopped early becomes an IOException with the last server
				    		// reply, caught below so resultado stays false.
				    		if (readed<nbytes) throw new IOException(lastErrorMsg);
				    		service.KillFile(resposta);
				    		// The server copy is removed, then the new file is encrypted with the
				    		// device id before anything opens it.
				    		FuncoesDB.encryptDB(ctx, MainMod.DB_EmpresaName, MainMod.Device_ID);				    		
				    		if (MainMod.dbEmp_IsOpen()) {
				    			MainMod.dbEmp.close();
				    			MainMod.dbEmp=null;
				    		}
				    		if (MainMod.dbConfig_IsOpen()) MainMod.dbConfig.close();
				    		
				    		DB_Empresa db=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
				    		db.open();
				    		// Company name and Comando come from the first Config row with
				    		// numregisto > 0; without such a row the config database and NV steps
				    		// are skipped but the import still counts as successful.
				    		Cursor RsEmpresa=db.Database().rawQuery("Select * from Config where numregisto>0 ",null);
				    		if ((RsEmpresa!=null) && (RsEmpresa.getCount()>0)) {
				    			RsEmpresa.moveToFirst();
				    			String _NomeEmpresa=RsEmpresa.getString(RsEmpresa.getColumnIndex("NomeEmpresa"));
				    			String _Comando=RsEmpresa.getString(RsEmpresa.getColumnIndex("Comando"));
				    			RsEmpresa.close();
				    			if (_Comando==null) _Comando="";
				    			
				    			// The active company's record in the config database gets the
				    			// imported company name and MainMod.Mov_AppVersion.
				    			DB_Config dbConfig=new DB_Config(ctx,MainMod.DB_ConfigName);
				    			dbConfig.open();
					    		int NrEmpresa=dbConfig.GetNumRegistoEmpresaActiva();
					    		ContentValues values1=new ContentValues();
					    		values1.put("NomeEmpresa",_NomeEmpresa);
								values1.put("LastVersion",MainMod.Mov_AppVersion);
					    		dbConfig.Update("Configura", values1, NrEmpresa);

					    		String NV_LastDate="";
								// The part of Comando before the first ";" is compared as a string
								// with the stored NV date: with no stored date the NV row is
								// inserted, a larger value updates it, and otherwise the stored
								// lista is written back into Config.Comando.
								String[] tmpVet=_Comando.split(";");
								String NV_LastLista="";
								Cursor RsLastNV=dbConfig.Database().rawQuery("Select * from nv",null);
								if (RsLastNV.moveToNext()) {
									NV_LastDate=RsLastNV.getString(RsLastNV.getColumnIndex("Date"));
									NV_LastLista=RsLastNV.getString(RsLastNV.getColumnIndex("lista"));
								}
								RsLastNV.close();
								if (!_Comando.equals("")) {
									if (NV_LastDate.trim().length()==0) {
										ContentValues values2=new ContentValues();			            	 
										values2.put("Date",tmpVet[0]);
										values2.put("lista",_Comando);
										dbConfig.Database().insert("NV",null,values2);
									} else {
										// compareTo orders strings character by character, so this
										// matches chronological order only when both values share
										// the same fixed-width format.
										if (tmpVet[0].compareTo(NV_LastDate)>0) {
											ContentValues values2=new ContentValues();			            	 
											values2.put("Date",tmpVet[0]);
											values2.put("lista",_Comando);
											dbConfig.Database().update("NV",values2, null, null);
										} else {
											ContentValues values2=new ContentValues();
											values2.put("Comando",NV_LastLista);
											db.Database().update("Config", values2, null, null);
										}
									}
								}
								//Fim do comando da NV
								String tmpNV1="";
								String tmpNV2="";
								String tmpNV3="";
								String tmpNV4="";
								String tmpNV5="";
								String tmpNV6="";
								String tmpNV7="";
								String tmpNV8="";
								boolean GravaNV=false;
								// If NV is still empty, a blank row is inserted and GravaNV is
								// set, so par1 to par8 get written below even when the fetches
								// fail.
								Cursor RsCkNV=dbConfig.Database().rawQuery("Select count(NumRegisto) as Contagem from NV",null);
								int resCkNV=0;
								if (RsCkNV.moveToNext()) {
									resCkNV=RsCkNV.getInt(RsCkNV.getColumnIndex("Contagem"));
								}
								RsCkNV.close();
								if (resCkNV==0) {						    									
									ContentValues values2=new ContentValues();
									values2.put("Date","");
									values2.put("lista","");
									dbConfig.Database().insert("NV",null,values2);    										   										
									GravaNV=true;
								}
								try {
									// Eight WsGetK calls differ only in their last index, 0 to 7,
									// with the same two encrypted arguments.
									tmpNV1=AndroidImportService.WsGetK(MainMod.ServerAddress, CryptBlowFish.encrypt(new String(MainMod.AssemblyKeyP,"UTF8"), new String(MainMod.GlobalCache,"UTF-8")), CryptBlowFish.encrypt(MainMod.AEResult,new String(MainMod.GlobalCache,"UTF8")), 0);
									tmpNV2=AndroidImportService.WsGetK(MainMod.ServerAddress, CryptBlowFish.encrypt(new String(MainMod.AssemblyKeyP,"UTF8"), new String(MainMod.GlobalCache,"UTF-8")), CryptBlowFish.encrypt(MainMod.AEResult,new String(MainMod.GlobalCache,"UTF8")), 1);
									tmpNV3=AndroidImportService.WsGetK(MainMod.ServerAddress, CryptBlowFish.encrypt(new String(MainMod.AssemblyKeyP,"UTF8"), new String(MainMod.GlobalCache,"UTF-8")), CryptBlowFish.encrypt(MainMod.AEResult,new String(MainMod.GlobalCache,"UTF8")), 2);
									tmpNV4=AndroidImportService.WsGetK(MainMod.ServerAddress, CryptBlowFish.encrypt(new String(MainMod.AssemblyKeyP,"UTF8"), new String(MainMod.GlobalCache,"UTF-8")), CryptBlowFish.encrypt(MainMod.AEResult,new String(MainMod.GlobalCache,"UTF8")), 3);
									tmpNV5=AndroidImportService.WsGetK(MainMod.ServerAddress, CryptBlowFish.encrypt(new String(MainMod.AssemblyKeyP,"UTF8"), new String(MainMod.GlobalCache,"UTF-8")), CryptBlowFish.encrypt(MainMod.AEResult,new String(MainMod.GlobalCache,"UTF8")), 4);
									tmpNV6=AndroidImportService.WsGetK(MainMod.ServerAddress, CryptBlowFish.encrypt(new String(MainMod.AssemblyKeyP,"UTF8"), new String(MainMod.GlobalCache,"UTF-8")), CryptBlowFish.encrypt(MainMod.AEResult,new String(MainMod.GlobalCache,"UTF8")), 5);
									tmpNV7=AndroidImportService.WsGetK(MainMod.ServerAddress, CryptBlowFish.encrypt(new String(MainMod.AssemblyKeyP,"UTF8"), new String(MainMod.GlobalCache,"UTF-8")), CryptBlowFish.encrypt(MainMod.AEResult,new String(MainMod.GlobalCache,"UTF8")), 6);
									tmpNV8=AndroidImportService.WsGetK(MainMod.ServerAddress, CryptBlowFish.encrypt(new String(MainMod.AssemblyKeyP,"UTF8"), new String(MainMod.GlobalCache,"UTF-8")), CryptBlowFish.encrypt(MainMod.AEResult,new String(MainMod.GlobalCache,"UTF8")), 7);
									// One "exp_" reply blanks all eight values, so the row is only
									// filled from a complete set.
									if ((tmpNV1.startsWith("exp_")) || (tmpNV2.startsWith("exp_")) || (tmpNV3.startsWith("exp_")) || (tmpNV4.startsWith("exp_")) || (tmpNV5.startsWith("exp_")) || (tmpNV6.startsWith("exp_")) || (tmpNV7.startsWith("exp_")) || (tmpNV8.startsWith("exp_"))) {
										tmpNV1="";
										tmpNV2="";
										tmpNV3="";
										tmpNV4="";
										tmpNV5="";
										tmpNV6="";
										tmpNV7="";
										tmpNV8="";
									}
									// An existing NV row is updated only when all eight values are
									// non-empty; if a call throws, the remaining ones are skipped
									// and GravaNV keeps its earlier value.
									if ((tmpNV1.length()!=0) && (tmpNV2.length()!=0) && (tmpNV3.length()!=0) && (tmpNV4.length()!=0) && (tmpNV5.length()!=0) && (tmpNV6.length()!=0) && (tmpNV7.length()!=0) && (tmpNV8.length()!=0)) {
										GravaNV=true;
									}
								} catch (Exception e) {e.printStackTrace();}								
								if (GravaNV) {
								    ContentValues values=new ContentValues();
								    values.put("par1",tmpNV1);
								    values.put("par2",tmpNV2);
								    values.put("par3",tmpNV3);
								    values.put("par4",tmpNV4);
								    values.put("par5",tmpNV5);
								    values.put("par6",tmpNV6);
								    values.put("par7",tmpNV7);
								    values.put("par8",tmpNV8);
								    try {
								    	// The update has no WHERE clause, so every NV row receives
								    	// the same eight values.
								    	dbConfig.Database().update("NV", values, null, null);
								    } catch (Exception ex) {
								    	System.out.println(ex.getMessage());
								    }
								}
								dbConfig.close();
				    		}
				    		db.close();
				    		resultado=true;
    					} catch (Exception e) {
    						lastErrorMsg=e.getMessage();
    					}
    					// Only one download attempt is made per run, whether it succeeded or not.
    					break;
    				} else {
    					// A one-character CheckFile reply means the file is not ready yet; the
    					// loop waits 2 seconds and asks again.
    					Thread.sleep(2000);
    				}    				
    			}
    		} catch (ConnectException e) {
    			lastErrorMsg="Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (SocketTimeoutException e) {
				lastErrorMsg=e.getMessage();
			} catch (SocketException e) {				
				lastErrorMsg=e.getMessage();
			}	catch (Exception e) {
				lastErrorMsg=e.getMessage();
			}
			return resultado;
		}		
	}
	
	/**
	 * Asks the server how many movements remain unprocessed there; only a count of exactly 0 lets
	 * the direct import start.
	 */
	private class CheckMovimentosPorProcessar extends AsyncTask<Void, Void, Void> {
		ProgressDialog pgdial;	
		private int retMovimentos=0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgdial=ProgressDialog.show(ctx,"Aguarde por favor","Verificando a Existência de Movimentos por Processar!");
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			retMovimentos=AndroidImportService.WSMovVetTemMovimentosPorProcessar(MainMod.ServerAddress, MainMod.Utilizador,  MainMod.SQLServer,MainMod.SQLLogin,MainMod.SQLPassword,MainMod.SQLDatabase);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pgdial.dismiss();			
			// -2 points to the server address, any other negative value to the SQL Server
			// credentials, and a positive count blocks the import.
			if (retMovimentos<0) {
				if (retMovimentos==-2) {
					new Alert(ctx).ShowInfoAlert("Não é possível importar!", "Verifique o endereço do servidor para transferência de dados e se o mesmo se encontra disponível", "Ok");
				} else {
					new Alert(ctx).ShowInfoAlert("Não é possível importar!", "Verifique as credenciais de acesso ao SQL Server (Base de Dados, Login e Password).", "Ok");
				}
			} else if (retMovimentos>0) {
		    	Alert AlertTem=new Alert(ctx);			    		
	    		AlertTem.ShowInfoAlert("Atenção", "Não pode importar, porque tem movimentos por processar na sede!!", "OK").show();
			} else {
				// The string argument is not read by ImportaDados.doInBackground.
				new ImportaDados().execute("");
			}
		}
		
	}
	
}
