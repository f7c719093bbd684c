/*
 * Exports the device's company database to a server, either through the frmExportaECN screen or by
 * a direct upload. Export is refused while the Movimentos table holds any rows. In direct mode, a
 * confirmation starts a worker thread that calls DeviceToWebService. That method closes the shared
 * connection, copies the database file to a "_seg" copy and decrypts the copy with the device id.
 * It uploads the copy in chunks, then asks a SOAP method to import it. On a "0" reply, local
 * movement tables are cleared and the export time is stored in Config. The worker hands its result
 * back to the UI thread through m_exportou, and every error is shown on the UI thread.
 */
package ixrivik.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class frmExporta extends Activity {
Activity baseActivity;
Context ctx;
ProgressDialog dialog = null;

/**
 * Written by the export worker thread and read in the UI-thread runnable that follows it. If
 * DeviceToWebService throws, the flag keeps its previous value.
 */
boolean m_exportou=false;
private boolean bigscr=false;

private RadioButton  radECN;
private RadioButton  radDirect;


@Override
protected void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
this.ctx=this;
this.baseActivity=this;
  

this.bigscr=Funcoes.IsBigDisplay(this);
  if (this.bigscr)
  {
	   this.setContentView(R.layout.frmexporta_tab);
  } else {
	  this.setContentView(R.layout.frmexporta);
  }
	
	
	 Button _butExportar = (Button) findViewById(R.id.but_frmExporta_Exportar);
	 
	
	
	 this.radECN = (RadioButton)  findViewById(R.id.frmexporta_ecn);
	 this.radDirect = (RadioButton)  findViewById(R.id.frmexporta_direct); 	
	 
	 // With ECN import switched off, the ECN option cannot be chosen and direct export is
	 // preselected.
	 if (MainMod.ImportaDadosECN==0) 
	 {
		 this.radECN.setEnabled(false);
		 this.radDirect.setChecked(true); 
	 }
	 
	
	 _butExportar.setOnClickListener(new View.OnClickListener() {
					
		@Override
		public void onClick(View v) {
     
			// Any count other than 0 blocks both export modes. A failed count query yields 0, so
			// it does not block.
			if (TemMovimentosEmAberto()!=0)
				{
				new Alert(ctx).ShowInfoAlert("Atenção", "Não pode Exportar porque tem documentos em aberto!", "Ok");
				return;
				}
			
	 	   
			// ECN export is handed over to frmExportaECN, and its result comes back under the
			// MainMod.FRMEXPORTAECN request code.
			if (radECN.isChecked())
			{
				Intent it = new Intent(ctx,frmExportaECN.class);
				startActivityForResult(it, MainMod.FRMEXPORTAECN);
			} else {
				Alert b=new Alert(ctx);
				b.ShowOkCancelAlert("Exportação de dados", "Confirma a exportação dos dados?").show();
				b.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					@Override
					public void RetAlert(Context ctx, int valor, String chave, String param, String obs) {
					   if (valor==Alert.Button1) 
					   	{
					    // The progress dialog stays up while the upload runs on a separate thread,
					    // so the UI thread is not blocked by network or file work.
					    dialog = ProgressDialog.show(ctx,"Exportação de Dados" , "Aguarde por Favor!!", true);
						  		
					   new Thread() {

					    	    @Override
					    	    public void run() {
					    	    	
					    	    	try {
					    	    		  m_exportou=	DeviceToWebService(MainMod.ServerAddress, MainMod.Vendedor,	MainMod.SQLServer,MainMod.SQLDatabase,	MainMod.SQLLogin, MainMod.SQLPassword);
										} catch (final Exception ex) {
					    	    		runOnUiThread(new Runnable() {
												public void run() 	{
													Toast.makeText(frmExporta.this.ctx, ex.getMessage(), Toast.LENGTH_LONG).show();
												}
											});
											      	    		
										}
					    	    	// The dialog is dismissed on both paths, whether the export
					    	    	// succeeded, failed, or threw.
					    	    	dialog.dismiss();
					    	    	
					    	    	runOnUiThread(new Runnable() {
										public void run() 	{
											
											// Only a successful export shows the completion alert
											// and sets RESULT_OK; the activity stays open
											// afterwards.
											if (m_exportou==true){
											new Alert(frmExporta.this.ctx).ShowInfoAlert("Atenção!", "Exportação Terminada !", "OK").show();
											setResult(RESULT_OK);
											
											}
							  	    	} });
					    	    	
					    	      }

							}.start();
					    	    	    
					   	    	
					  		}
						}
				});
			}

			
		}
	});
	   
	 

	 _butExportar.setOnLongClickListener(new View.OnLongClickListener() {
			
			  
		@Override
		public boolean onLongClick(View v) {
			Toast.makeText(ctx, "Exportar os dados para a Sede", Toast.LENGTH_SHORT).show();
			// Returning false leaves the long press unconsumed; the toast only describes the
			// button.
			return false;
		}
	});
	



	}

/**
 * Counts the rows in Movimentos. The aggregate returns one row, so the loop keeps that single
 * count. Errors inside the query are swallowed, and errors opening the database are printed; in
 * both cases the result stays 0.
 */
private int TemMovimentosEmAberto() 	
	{
	 int result = 0;
	   try {  DB_Empresa db= new DB_Empresa(ctx, MainMod.DB_EmpresaName);
			db.open();
			try {
				Cursor cursor=db.Database().rawQuery("Select Count(NumRegisto) as Contagem from Movimentos",null);
				
				if (cursor.moveToFirst()) { 
					do  
					{
						result=cursor.getInt(cursor.getColumnIndex("Contagem"));  
					}while(cursor.moveToNext()); 
				}
				cursor.close();
				
			} catch (Exception e) {
			}
				
			db.close();

	    } catch (Exception e) 
               {
				e.printStackTrace();
		       }
	   
	return result;
	}

	private String lasterrormsg="";
private boolean DeviceToWebService(String ServerAddress, String vendedor,	String SqlServer, String SqlDatabase, String SqlLogin,	String SqlPassword	)
{
	
	boolean sucess=false;
	
	// The shared company connection is closed before its file is copied below, so that connection
	// is no longer open on the file during the copy.
	if (MainMod.dbEmp_IsOpen())
		MainMod.dbEmp.close();
	
	String newTempFileName="";
		 File tecnicoPath;
		try {
		// Only the generated temp file's name is kept, to make the upload name unique; the file
		// itself is deleted at once. If creation fails, the name stays empty.
		tecnicoPath = File.createTempFile("WEM", null);
		newTempFileName=tecnicoPath.getName();
		tecnicoPath.delete();
		} catch (IOException e1) {
		e1.printStackTrace();
		}
		

	 
	 
	 // The server-side name is the database name, then the seller, then the temp name, joined by
	 // underscores. With an empty temp name it simply ends in "_".
	 StringBuilder sb = new StringBuilder();
	  sb.append(MainMod.DB_EmpresaName);
      sb.append("_");
      sb.append(MainMod.Vendedor);
      sb.append("_");
      sb.append(newTempFileName);
      
      
	ServiceConnect myService= new ServiceConnect(this.baseActivity,this.ctx ,MainMod.ServerAddress );
	 try {
				
					int position = 0;
					int filesize;
					
					filesize=0;
					int chunkdatabytes;
					String retorno;
					
                   	String dbfileName =MainMod.DB_EmpresaName; 
                   	String dbPathName=  this.getApplicationInfo().dataDir + "/databases/"+ MainMod.DB_EmpresaName;
    				String SegdbPathName=  dbPathName+ "_seg";
                       
       				// The live database file is left untouched: the copy ending in "_seg" is the
       				// one decrypted with the device id and uploaded.
       				Funcoes.CopyFile(this.ctx, dbPathName, SegdbPathName);
	                FuncoesDB.decryptDB(this.ctx, dbfileName+ "_seg", MainMod.Device_ID);
				
		
					File file = new File(SegdbPathName);

					// Get the size of the file
					filesize = (int) file.length();
					FileInputStream dis =new FileInputStream(file);
													
						
						// Sends the file in chunks of MainMod.FileGet_ChunkSize bytes, each tagged
						// with its starting offset. For example, with a 2500-byte file and a chunk
						// size of 1024, chunks go at offsets 0, 1024 and 2048, and the last one is
						// trimmed to 452 bytes.
						while ((position<filesize)) {
									    	
							chunkdatabytes=MainMod.FileGet_ChunkSize;	
						   
						   // Shrinks the final chunk so that position never goes past filesize.
						   if (position+chunkdatabytes>filesize) {
								 chunkdatabytes=filesize-position;
							   }

							byte data[]=new byte[chunkdatabytes];
							dis.read(data);
							retorno=myService.SendFileChunk(sb.toString(), position, chunkdatabytes, data);
							 
							// The service answers "0" for an accepted chunk. Any other answer is
							// shown to the user and ends the export before the server imports the
							// incomplete file.
							if (!retorno.equals("0")) {
								lasterrormsg=retorno;
								this.runOnUiThread(new Runnable() {
									   public void run() {
											new Alert(ctx).ShowInfoAlert("Atenção!","Ocorreu um erro no servidor.\n" +lasterrormsg, "OK").show();
									   }
									});   
								dis.close();
								return sucess;
							}
							position = position + chunkdatabytes;
							
						 }

					dis.close();
					
			  	} catch (Exception e) {
			  		   lasterrormsg= e.getMessage(); 
					   this.runOnUiThread(new Runnable() {
						   public void run() {
								new Alert(ctx).ShowInfoAlert("Atenção!","Ocorreu um erro no servidor.\n" +lasterrormsg, "OK").show();
						   }
						});       
					   return sucess;
			  	}	
					
					
					String methodname="MobVetDeviceToSQL_new";
					String NAMESPACE="http://tempuri.org/";
					
				// Once every chunk has been accepted, this SOAP request asks the server to import
				// the uploaded file by its db_filename. The request also carries the seller, the
				// SQL connection settings and the licence settings from MainMod.
				SoapObject request = new SoapObject(NAMESPACE, methodname);
				
				PropertyInfo pi=new PropertyInfo();
				pi.setName("pp");
				pi.setValue("PP_PLACEHOLDER");
				request.addProperty(pi);

				pi=new PropertyInfo();
				pi.setName("Vendedor");
				pi.setValue(vendedor);
				request.addProperty(pi);
				
				pi=new PropertyInfo();
				pi.setName("s");
				pi.setValue(SqlServer);
				request.addProperty(pi);
				
				pi=new PropertyInfo();
				pi.setName("db");
				pi.setValue(SqlDatabase);
				request.addProperty(pi);
				
				pi=new PropertyInfo();
				pi.setName("u");
				pi.setValue(SqlLogin);
				request.addProperty(pi);
				
				pi=new PropertyInfo();
				pi.setName("p");
				pi.setValue(SqlPassword);
				request.addProperty(pi);
				
				pi = new PropertyInfo();
				pi.setName("db_filename");
				pi.setValue(sb.toString());
				request.addProperty(pi);
				
				
				pi = new PropertyInfo();
				pi.setName("licSrv");
				pi.setValue(MainMod.WS_LicSQL);
				request.addProperty(pi); 
				
				pi = new PropertyInfo();
				pi.setName("licUid");
				pi.setValue(MainMod.WS_LicLogin);
				request.addProperty(pi); 
				
				pi = new PropertyInfo();
				pi.setName("licPwd");
				pi.setValue(MainMod.WS_LicPwd);
				request.addProperty(pi); 
				
				
				pi = new PropertyInfo();
				pi.setName("db_filename");
				pi.setValue(sb.toString());
				request.addProperty(pi);
				
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			    // The dotNet flag makes ksoap2 format the envelope the way .NET SOAP services
			    // expect.
			    envelope.dotNet = true;
			    
				envelope.setOutputSoapObject(request);
			
				// A timeout of Integer.MAX_VALUE lets the import call wait for as long as the
				// server takes.
				HttpTransportSE androidHttpTransport = new HttpTransportSE(ServerAddress, Integer.MAX_VALUE);	
				try 
					{
						 new MarshalBase64().register(envelope); 
						String soapaction="http://tempuri.org/IAndroidImport/MobVetDeviceToSQL_new";
						androidHttpTransport.call(soapaction,envelope);
						  // Get the ServiceResponse!!!
					    
					final String returnedxml = envelope.getResponse().toString();
					  
					    // A reply of "0" is treated as success. Only then are movcliente and
					    // movproduto emptied and NR_MovPro reset to 0 on every MovProdutoHist row.
					    // Any other reply is shown to the user as the server error text.
					    if (returnedxml.equals("0")) 
							{	
							  DB_Empresa db= new DB_Empresa(this.ctx, MainMod.DB_EmpresaName);
							  db.open();
							  
							     db.Database().execSQL( "Delete from movcliente ");
								 db.Database().execSQL( "Delete from movproduto ");
								
							     db.Database().execSQL( "Update MovProdutoHist Set  NR_MovPro=0"  );

								// The timestamp is the date from getCurrentDateAMD, a space, then
								// the current time. It is written to every Config row with a
								// positive NumRegisto.
								String ultexportacao=Funcoes.getCurrentDateAMD() + ' ' + Funcoes.getCurrentTime();
								ContentValues dados = new ContentValues();
								dados.put("UltimaExportacao", ultexportacao);
								db.Update("Config", dados, "NumRegisto>0", new String[] {});
									
								
							     db.close();
							     sucess=true;
							  			
							} else {
								
									this.runOnUiThread(new Runnable() {
										   public void run() {
												new Alert(ctx).ShowInfoAlert("Atenção!","Ocorreu um erro no servidor.\n" +returnedxml, "OK").show();
										   }
										});   
								}
						 } catch (final Exception e) {
								// A failure in the SOAP call or in the cleanup after it reports
								// false and shows the exception message on the UI thread.
								sucess=false;
						 		                 		
								this.runOnUiThread(new Runnable() {
								   public void run() {
										new Alert(ctx).ShowInfoAlert("Atenção!",e.getMessage(), "OK").show();
								   }
								});       
							}
			
			
	 return sucess;


}


}
