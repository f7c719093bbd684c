/*
 * Asks a remote SOAP service whether this device is registered, without blocking the UI thread,
 * and passes the answer to a listener. Verifica starts a new AsyncTask that first shows a progress
 * dialog. In the background it sends CheckReg with licence values and the device ID from MainMod.
 * Back on the UI thread it dismisses the dialog and calls the listener. A listener must be set
 * before the task ends, or the answer is dropped.
 */
package ixrivik.elsif;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.ConnectException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class VerificaDeviceReg{
	private onVerifiedListener onVerified = null;
	private Context m_ctx;
	VerificaDeviceReg thisInstance;  //this instance
	ProgressDialog dialog;
	
	public VerificaDeviceReg(Context ctx){
		m_ctx = ctx;
		thisInstance = this;
	}
	
	public interface onVerifiedListener {
		public abstract void onVerified(boolean Verificado, String Message);
	}
	
	public void setOnVerifiedListener(onVerifiedListener l) {
	    onVerified = l;
	}
	
	/**
	 * AsyncTask instances can run only once, so each call builds a new task; several calls run
	 * several separate checks.
	 */
	public void Verifica(){
		AT_VerificaDeviceReg oVerify = new AT_VerificaDeviceReg();
		oVerify.execute();
	}
	
	private class AT_VerificaDeviceReg extends AsyncTask<Void, Void, String>{
		ProgressDialog dialog = new ProgressDialog(m_ctx);
		
		@Override
		protected String doInBackground(Void... params) {
			return VerificaDevReg();
		}
		
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(m_ctx, "Aguarde por Favor!", "Verificando Registo ", true);
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(String Resposta) {
			dialog.dismiss();
			if (thisInstance.onVerified != null){
				// Only the exact trimmed reply "1" counts as registered. Any other text, including
				// an "exp_" error, gives false, with the filtered text as the message.
				boolean Verificado = Resposta.equals("1");
        		String Message = MainMod.FiltraMsgExcep(Resposta);
        		thisInstance.onVerified.onVerified(Verificado, Message);
			}
			super.onPostExecute(Resposta);
		}
		
		/**
		 * Returns the trimmed reply text, or "exp_" followed by the exception message when the
		 * call fails, so errors reach onPostExecute as ordinary strings.
		 */
		private String VerificaDevReg() {	
			String Resposta = "";
			
	        String NAMESPACE = "http://tempuri.org/";
	        String URL = MainMod.ServerAddress;
	        String METHOD_NAME = "CheckReg";
	        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
	        
	        PropertyInfo pSQL = new PropertyInfo();
	        pSQL.name = "s";
	        pSQL.setValue(MainMod.WS_LicSQL);
	        request.addProperty(pSQL);
	        
	        PropertyInfo pUser = new PropertyInfo();
	        pUser.name = "u";
	        pUser.setValue(MainMod.WS_LicLogin);
	        request.addProperty(pUser);

	        PropertyInfo pPass = new PropertyInfo();
	        pPass.name = "p";
	        pPass.setValue(MainMod.WS_LicPwd);
	        request.addProperty(pPass);
	        
	        PropertyInfo pDevID = new PropertyInfo();
	        pDevID.name = "did";
	        pDevID.setValue(MainMod.Device_ID);
	        request.addProperty(pDevID);
	        
	        PropertyInfo pAppID = new PropertyInfo();
	        pAppID.name = "aid";
	        pAppID.setValue("WMV999");
	        request.addProperty(pAppID);

            // Turns off HTTP keep-alive for the whole process, not just for this call.
            System.setProperty("http.keepAlive", "false");
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            envelope.implicitTypes = true;
            // Allows 60000 ms, one minute, for the call.
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,60000);
            try {
                MarshalBase64 marshal = new MarshalBase64();
                marshal.register(envelope);
                androidHttpTransport.debug = true;
                // The SOAPAction header is the namespace followed by "IAndroidImport/CheckReg".
                androidHttpTransport.call(NAMESPACE + "IAndroidImport/" + METHOD_NAME, envelope);
                 
                Resposta = envelope.getResponse().toString().trim();
                try{
                    // A failed disconnect is only printed; the reply already read is still
                    // returned.
                    androidHttpTransport.getConnection().disconnect();
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }catch (ConnectException ce){
            	Resposta = "exp_" + ce.getMessage();
            }catch (Exception ex) {
            	Resposta = "exp_" + ex.getMessage();
            	ex.printStackTrace();
            }
			
			return Resposta;
		}
	}
}
