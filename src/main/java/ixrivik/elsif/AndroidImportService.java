package ixrivik.elsif;

import java.net.ConnectException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class AndroidImportService {

	/**
	 * Shared by all methods; it may hold null when the caught exception has no message.
	 */
	static public String lastErrorMsg = "";
	
		
	static String WsGetK(String wsEmpr,String user,String passwd,int WEGPars) {

		String result = "";
		lastErrorMsg ="";
	      
		  SoapObject request = new SoapObject("http://tempuri.org/", "WEG_getPars");
	      PropertyInfo pi1=new PropertyInfo();
	        pi1.setName("p1");
	        pi1.setValue(user);
	      request.addProperty(pi1);
	        pi1=new PropertyInfo();
	        pi1.setName("p2");
	        pi1.setValue(passwd);
	     request.addProperty(pi1);
	       pi1=new PropertyInfo();
	       pi1.setName("requestedPar");
	       // The integer goes out as decimal text, for example 3 as "3".
	       pi1.setValue(String.valueOf(WEGPars));
	     request.addProperty(pi1);

	     // This sets a process-wide system property, so keep-alive also stays off for other HTTP
	     // code.
	     System.setProperty("http.keepAlive", "false");
	     SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	     // Turns on ksoap2's .NET compatibility mode for how the request is serialized.
	     envelope.dotNet = true;
	     envelope.setOutputSoapObject(request);
	     // The timeout is in milliseconds: 600000 ms is ten minutes.
	     HttpTransportSE androidHttpTransport = new HttpTransportSE(wsEmpr, 600000);
	     try 
	      {         
	    	 // The SOAPAction joins the namespace, the IAndroidImport contract and the operation
	    	 // name, and must match the operation named in the request.
	    	 androidHttpTransport.call("http://tempuri.org/IAndroidImport/WEG_getPars", envelope);
	         result = envelope.getResponse().toString();
	    } catch (ConnectException e) {
	    	 // This catch must come before the general one, since Java rejects a catch for a
	    	 // subclass placed after one for its superclass; it returns a fixed Portuguese message
	    	 // instead of the raw one.
	    	 lastErrorMsg = e.getMessage();
	    	 result="exp_Verifique se tem ligação ao servidor e se o mesmo tem o serviço de importação disponível";
	     } catch (Exception e) {
	         lastErrorMsg = e.getMessage();
	    	 // A failure message "timeout" becomes "exp_timeout", so callers detect failure by the
	    	 // prefix.
	    	 result="exp_" + e.getMessage();
	     }  
	     return result;
	}
	
	public static int WSTemRecibosPorProcessar(String wsEmpr,String SQLServer, String SQLLogin,	String SQLPwd,String SQLDBName,String vendedor,String codecn_vend,String codecn_forn) {

		int result = 0;
		lastErrorMsg ="";
	      
		  SoapObject request = new SoapObject("http://tempuri.org/", "TemRecibosPorProcessar");
	      PropertyInfo pi1=new PropertyInfo();
	        pi1.setName("SQLServer");
	        pi1.setValue(SQLServer);
	      request.addProperty(pi1);
	        pi1=new PropertyInfo();
	        pi1.setName("SQLLogin");
	        pi1.setValue(SQLLogin);
	     request.addProperty(pi1);
	       pi1=new PropertyInfo();
	       pi1.setName("SQLPwd");
	       pi1.setValue(SQLPwd);
	     request.addProperty(pi1);
	      pi1=new PropertyInfo();
	       pi1.setName("SQLDBName");
	       pi1.setValue(SQLDBName);
	     request.addProperty(pi1);
	      pi1=new PropertyInfo();
	       pi1.setName("vendedor");
	       pi1.setValue(vendedor);
	     request.addProperty(pi1);
	      pi1=new PropertyInfo();
	      pi1.setName("codecn_vend");
	      pi1.setValue(codecn_vend);
	    request.addProperty(pi1);
	     pi1=new PropertyInfo();
	       pi1.setName("codecn_forn");
	       pi1.setValue(codecn_forn);
	     request.addProperty(pi1);

	     System.setProperty("http.keepAlive", "false");
	     SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	     envelope.dotNet = true;
	     envelope.setOutputSoapObject(request);
	     HttpTransportSE androidHttpTransport = new HttpTransportSE(wsEmpr, 600000);
	     try 
	      {         
	    	 androidHttpTransport.call("http://tempuri.org/IAndroidImport/TemRecibosPorProcessar", envelope);
	         // A non-numeric reply makes Integer.valueOf throw NumberFormatException, which the
	         // catch below turns into -2, the same value as a network failure.
	         result = Integer.valueOf(envelope.getResponse().toString());
	    } catch (Exception e) {
	         lastErrorMsg = e.getMessage();
	    	 result = -2;
	    }  
	     return result;
	}  
	
	/**
	 * Sends Utilizador, s, db, u and p, in that order, to the MobVetTemDocumentosPorProcessar
	 * operation and parses the reply as an int, as the method above does.
	 */
	public static int WSMovVetTemMovimentosPorProcessar(String wsEmpr,String Utilizador, String s,	String u,String p,String db) {

		int result = 0;
		lastErrorMsg ="";
	      
		  SoapObject request = new SoapObject("http://tempuri.org/", "MobVetTemDocumentosPorProcessar");
	      PropertyInfo pi1=new PropertyInfo();
	        pi1.setName("Utilizador");
	        pi1.setValue(Utilizador);
	      request.addProperty(pi1);
	        pi1=new PropertyInfo();
	        pi1.setName("s");
	        pi1.setValue(s);
	     request.addProperty(pi1);
	     pi1=new PropertyInfo();
	       pi1.setName("db");
	       pi1.setValue(db);
	     request.addProperty(pi1);
	       pi1=new PropertyInfo();
	       pi1.setName("u");
	       pi1.setValue(u);
	     request.addProperty(pi1);
	      pi1=new PropertyInfo();
	       pi1.setName("p");
	       pi1.setValue(p);
	     request.addProperty(pi1);
	     

	     System.setProperty("http.keepAlive", "false");
	     SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	     envelope.dotNet = true;
	     envelope.setOutputSoapObject(request);
	     HttpTransportSE androidHttpTransport = new HttpTransportSE(wsEmpr, 600000);
	     try 
	      {         
	    	 androidHttpTransport.call("http://tempuri.org/IAndroidImport/MobVetTemDocumentosPorProcessar", envelope);
	         result = Integer.valueOf(envelope.getResponse().toString());
	    } catch (Exception e) {
	         lastErrorMsg = e.getMessage();
	    	 result = -2;
	    }  
	     return result;
	}  
	     
}
