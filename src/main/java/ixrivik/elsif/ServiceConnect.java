/*
 * Wraps calls to a SOAP 1.1 web service whose endpoint is read from MainMod.ServerAddress. Each
 * public method builds a SoapObject of named parameters, puts it in a .NET-style envelope and
 * posts it synchronously with HttpTransportSE under the matching SOAP action. It then turns the
 * text response or the exception into a return value, recording failures in the shared
 * lastErrorMsg field. Final_Pagamento_MBWAY, Pagamento_MBWAY, Devolucao and Referencia_MB prepend
 * a common block of parameters taken from MainMod; the file, password and licence calls send only
 * their own arguments. TestaServico runs the private Teste probe on an AsyncTask behind a progress
 * dialog and hands the boolean result to the listener set with setOnConnectSrvListener.
 */
package ixrivik.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.net.ConnectException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Every call blocks the calling thread until the server answers or the timeout passes, except
 * TestaServico. All methods write the single lastErrorMsg field, so concurrent calls on one
 * instance would overwrite each other's message; read it right after the call it belongs to.
 */
public class ServiceConnect {
    String m_serveraddress = "";
    Activity m_actBase;
    Context m_ctx;
    /**
     * Stays null until setOnConnectSrvListener is called; while null, the result of TestaServico
     * is dropped after the dialog closes.
     */
    private onConnectSrvListener onConnectSrv = null;
    /**
     * Points at this instance so the inner AsyncTask can reach the listener in onPostExecute.
     */
    private ServiceConnect thisInstance;
    /**
     * Holds either a server reply starting with "exp_" or an exception message, which may be null.
     * Each method has its own rule for when it sets or clears this, so check the method before
     * relying on it.
     */
    public String lastErrorMsg;

    /**
     * Only stores its arguments. The address kept in m_serveraddress is separate from the
     * endpoint, since each SOAP call here reads its URL from MainMod.ServerAddress.
     */
    public ServiceConnect(Activity base, Context ctx, String serveraddress){
        m_actBase = base;
        thisInstance = this;
        m_ctx = ctx;
        m_serveraddress = serveraddress;
    }


    /**
     * The listener must be in place before the task's onPostExecute runs, or that result is lost.
     */
    public void setOnConnectSrvListener(onConnectSrvListener listener) {
        onConnectSrv = listener;
    }

    /**
     * Receives true only when the Teste probe got a trimmed "ok" back, and false for any other
     * reply or any exception.
     */
    public interface onConnectSrvListener {
        void onConnectStatus(boolean service);
    }


    /**
     * Sends the common block plus tipo, numero, ano and transactionID. Returns the reply text on
     * success. It returns "" both when the reply starts with "exp_" (the reply is copied to
     * lastErrorMsg) and when an exception occurs (its message goes to lastErrorMsg). lastErrorMsg
     * is not cleared on entry, so a caller that gets "" has to use it to learn the cause.
     */
    public String Final_Pagamento_MBWAY( String tipo, String numero, String ano, String TransactionID) {
        String SOAP_ACTION = "http://tempuri.org/IAndroidImport/Final_Pagamento_MBWAY";
        String METHOD_NAME = "Final_Pagamento_MBWAY";
        final String NAMESPACE = "http://tempuri.org/";
        // Read on every call, so a change to MainMod.ServerAddress takes effect on the next
        // request.
        final String URL = MainMod.ServerAddress;
        String sResult = "";

        // 120000 ms is two minutes; HttpTransportSE uses it as the timeout for the request.
        int TimeOut = 120000;   // in Milli Seconds

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

        PropertyInfo pi;


        // Start of the common block of nine properties: pp, s, db, u, p, ls, lu, lp and did, in
        // that order, ahead of the method-specific ones. Except pp, their values are read from
        // MainMod at call time.
        pi = new PropertyInfo();
        pi.setName("pp");
        pi.setValue("YOUR_PP_SECRET");
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("s");
        pi.setValue(MainMod.SQLServer);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("db");
        pi.setValue(MainMod.SQLDatabase);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("u");
        pi.setValue(MainMod.SQLLogin);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("p");
        pi.setValue(MainMod.SQLPassword);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("ls");                    // The licence server SQL Server name
        pi.setValue(MainMod.WS_LicSQL);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("lu");                    // The licence server SQL Server user.
        pi.setValue(MainMod.WS_LicLogin);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("lp");                    // The licence server SQL Server password.
        pi.setValue(MainMod.WS_LicPwd);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("did");                    // The device ID.
        pi.setValue(MainMod.Device_ID);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        // The method's own parameters follow the common block; their names must match what the
        // service operation expects.
        pi.setName("tipo");
        pi.setValue(tipo);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("numero");
        pi.setValue(numero);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("ano");
        pi.setValue(ano);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("transactionID");
        pi.setValue(TransactionID);
        Request.addProperty(pi);


        // This is a process-wide Java system property. It turns off persistent HTTP connections
        // for this request and for any later HTTP use in the app.
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Switches ksoap2 to the encoding .NET services expect, so the named parameters are
        // matched on the server side.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE ht = null;
        try
        {
            // If the transport cannot be built, the method returns "" at once without touching
            // lastErrorMsg.
            ht = new HttpTransportSE(URL, TimeOut);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return "";
        }
        try {
            ht.call(SOAP_ACTION, envelope);
            // The reply is taken as the string form of the first response value.
            String x = envelope.getResponse().toString();
            // The prefix test ignores case. For example, "EXP_Falha" lowercases to "exp_falha" and
            // counts as a server-reported failure.
            if (x.toLowerCase().startsWith("exp_")) {
                lastErrorMsg = x;
            } else
                sResult = x;
        } catch (Exception e) {
            e.printStackTrace();
            // getMessage may be null, in which case lastErrorMsg becomes null while the method
            // still returns "".
            lastErrorMsg = e.getMessage();
            return "";

        }
        return sResult;
    }




    /**
     * Sends the common block plus telemovel and valor. Unlike Final_Pagamento_MBWAY, a reply
     * starting with "exp_" is both stored in lastErrorMsg and returned. A transport exception
     * returns "" with its message in lastErrorMsg. So "" means the call itself failed, an "exp_"
     * prefix means the server reported a failure, and any other text is the result.
     */
    public String Pagamento_MBWAY( String telemovel, double valor) {
        String SOAP_ACTION = "http://tempuri.org/IAndroidImport/Pagamento_MBWAY";
        String METHOD_NAME = "Pagamento_MBWAY";
        final String NAMESPACE = "http://tempuri.org/";
        final String URL = MainMod.ServerAddress;
        String sResult = "";

        int TimeOut = 120000;   // in Milli Seconds

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

        PropertyInfo  pi;


        pi = new PropertyInfo();
        pi.setName("pp");
        pi.setValue("YOUR_PP_SECRET");
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("s");
        pi.setValue(MainMod.SQLServer);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("db");
        pi.setValue(MainMod.SQLDatabase);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("u");
        pi.setValue(MainMod.SQLLogin);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("p");
        pi.setValue(MainMod.SQLPassword);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("ls");                    // The licence server SQL Server name
        pi.setValue(MainMod.WS_LicSQL);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("lu");                    // The licence server SQL Server user.
        pi.setValue(MainMod.WS_LicLogin);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("lp");                    // The licence server SQL Server password.
        pi.setValue(MainMod.WS_LicPwd);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("did");                    // The device ID.
        pi.setValue(MainMod.Device_ID);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("telemovel");
        pi.setValue(telemovel);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("valor");
        // The double is sent as the text built by Funcoes.string_FDNumHash with argument 2, not as
        // a SOAP double, so the server receives a string parameter.
        String valorf = Funcoes.string_FDNumHash(valor,2);
        pi.setValue(valorf);
        Request.addProperty(pi);


        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE ht = null;
        try
        {
            ht = new HttpTransportSE(URL, TimeOut);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return "";
        }
        try {
            ht.call(SOAP_ACTION, envelope);
            String x = envelope.getResponse().toString();
            // The raw "exp_" reply goes back to the caller unchanged, so callers must test the
            // prefix themselves.
            if (x.toLowerCase().startsWith("exp_")) {
                lastErrorMsg = x;
                sResult = x;
            }
            else
                sResult = x;
        } catch (Exception e) {
            e.printStackTrace();
            lastErrorMsg = e.getMessage();
            return "";

        }
        return sResult;
    }




    /**
     * Same return convention as Pagamento_MBWAY: reply text, an "exp_" reply returned as is, or ""
     * after an exception. After the common block it sends valor first, then the three document
     * fields under the names tipo_ori, numero_ori and ano_ori.
     */
    public String Devolucao(double valor, String tipo, String numero, String ano) {
        String SOAP_ACTION = "http://tempuri.org/IAndroidImport/Devolucao";
        String METHOD_NAME = "Devolucao";
        final String NAMESPACE = "http://tempuri.org/";
        final String URL = MainMod.ServerAddress;
        String sResult = "";

        int TimeOut = 120000;   // in Milli Seconds

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

        PropertyInfo  pi;


        pi = new PropertyInfo();
        pi.setName("pp");
        pi.setValue("YOUR_PP_SECRET");
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("s");
        pi.setValue(MainMod.SQLServer);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("db");
        pi.setValue(MainMod.SQLDatabase);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("u");
        pi.setValue(MainMod.SQLLogin);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("p");
        pi.setValue(MainMod.SQLPassword);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("ls");                    // The licence server SQL Server name
        pi.setValue(MainMod.WS_LicSQL);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("lu");                    // The licence server SQL Server user.
        pi.setValue(MainMod.WS_LicLogin);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("lp");                    // The licence server SQL Server password.
        pi.setValue(MainMod.WS_LicPwd);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("did");                    // The device ID.
        pi.setValue(MainMod.Device_ID);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("valor");
        // valor is formatted to text the same way as in Pagamento_MBWAY before being added.
        String valorf = Funcoes.string_FDNumHash(valor,2);
        pi.setValue(valorf);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        // The argument tipo goes out under the name tipo_ori; the service binds by these names,
        // not by the Java parameter names.
        pi.setName("tipo_ori");
        pi.setValue(tipo);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("numero_ori");
        pi.setValue(numero);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("ano_ori");
        pi.setValue(ano);
        Request.addProperty(pi);


        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE ht = null;
        try
        {
            ht = new HttpTransportSE(URL, TimeOut);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return "";
        }
        try {
            ht.call(SOAP_ACTION, envelope);
            String x = envelope.getResponse().toString();
            if (x.toLowerCase().startsWith("exp_")) {
                lastErrorMsg = x;
                sResult = x;
            }
            else
                sResult = x;
        } catch (Exception e) {
            e.printStackTrace();
            lastErrorMsg = e.getMessage();
            return "";

        }
        return sResult;
    }




    /**
     * Sends the common block plus tipo, numero, datadoc, datavalidade and valor; both dates are
     * passed through as the caller's strings. Every failure here yields an "exp_"-prefixed string,
     * and a success yields the plain reply.
     */
    public String Referencia_MB( String tipo, String numero, String datadoc, String datavalidade, double valor) {
        String SOAP_ACTION = "http://tempuri.org/IAndroidImport/Referencia_MB";
        String METHOD_NAME = "Referencia_MB";
        final String NAMESPACE = "http://tempuri.org/";
        final String URL = MainMod.ServerAddress;
        String sResult = "";

        int TimeOut = 120000;   // in Milli Seconds

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

        PropertyInfo  pi;


        pi = new PropertyInfo();
        pi.setName("pp");
        pi.setValue("YOUR_PP_SECRET");
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("s");
        pi.setValue(MainMod.SQLServer);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("db");
        pi.setValue(MainMod.SQLDatabase);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("u");
        pi.setValue(MainMod.SQLLogin);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("p");
        pi.setValue(MainMod.SQLPassword);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("ls");                    // The licence server SQL Server name
        pi.setValue(MainMod.WS_LicSQL);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("lu");                    // The licence server SQL Server user.
        pi.setValue(MainMod.WS_LicLogin);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("lp");                    // The licence server SQL Server password.
        pi.setValue(MainMod.WS_LicPwd);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("did");                    // The device ID.
        pi.setValue(MainMod.Device_ID);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("tipo");
        pi.setValue(tipo);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("numero");
        pi.setValue(numero);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("datadoc");
        pi.setValue(datadoc);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("datavalidade");
        pi.setValue(datavalidade);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("valor");
        // The amount is converted to text the same way as in the other calls that send valor.
        String valorf = Funcoes.string_FDNumHash(valor,2);
        pi.setValue(valorf);
        Request.addProperty(pi);


        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE ht = null;
        try
        {
            ht = new HttpTransportSE(URL, TimeOut);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return "";
        }
        try {
            ht.call(SOAP_ACTION, envelope);
            String x = envelope.getResponse().toString();
            if (x.toLowerCase().startsWith("exp_")) {
                lastErrorMsg = x;
                sResult = x;
            }
            else
                sResult = x;
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the three methods above, an exception here returns "exp_" plus its message
            // and leaves lastErrorMsg untouched. An exception with a null message returns
            // "exp_null".
            return "exp_"+e.getMessage();

        }
        return sResult;
    }



    /**
     * Uploads one slice of a file. It sends db_filename, StartIndex, Length and the byte array,
     * then returns the server's reply text. Any failure returns "exp_" plus the error text, which
     * also goes to lastErrorMsg. lastErrorMsg is cleared on entry, so after a call it is empty
     * only if no failure was recorded.
     */
    public String SendFileChunk(String db_Filename, int startIndex, int length, byte[] data) {

        lastErrorMsg = "";

        String SOAP_ACTION = "http://tempuri.org/IAndroidImport/SendFileChunk";
        String METHOD_NAME = "SendFileChunk";
        final String NAMESPACE = "http://tempuri.org/";
        final String URL = MainMod.ServerAddress;
        String sResult = "";

        // 600000 ms is ten minutes, five times the two-minute limit used by the calls above.
        int TimeOut = 600000;   // in Milli Seconds

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

        PropertyInfo  pi;


        pi = new PropertyInfo();
        pi.setName("db_filename");
        pi.setValue(db_Filename);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("StartIndex");
        // startIndex and length are sent as ints beside the data; the shown code does not check
        // them against data.length.
        pi.setValue(startIndex);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("Length");
        pi.setValue(length);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("data");
        pi.setValue(data);
        Request.addProperty(pi);


        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);

        // Here the transport is built outside the try, so an exception from its constructor
        // reaches the caller instead of becoming an "exp_" string.
        HttpTransportSE ht = new HttpTransportSE(URL, TimeOut);
        try {
            // Registering MarshalBase64 on the envelope lets ksoap2 serialize the byte[] parameter
            // as base64 text. Without it the byte array could not be marshalled.
            MarshalBase64 mbse = new MarshalBase64();
            mbse.register(envelope);
            ht.call(SOAP_ACTION, envelope);
            String x = envelope.getResponse().toString();
            if (x.toLowerCase().startsWith("exp_")) {
                lastErrorMsg = x;
                sResult = x;
            } else {
                sResult = x;
            }
        } catch (ConnectException ce) {
            lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
            sResult = "exp_"+lastErrorMsg;
        } catch (Exception e) {
            lastErrorMsg = e.getMessage();
            // With a null message this yields "exp_null", so the return value still carries the
            // "exp_" prefix.
            sResult = "exp_"+lastErrorMsg;
        }
        return sResult;
    }




    /**
     * Downloads one slice of a file from the server. It sends db_filename, StartIndex and Length
     * and returns the reply's string form. It uses the same error convention as SendFileChunk:
     * "exp_" plus the text on failure, with lastErrorMsg cleared on entry and set on failure.
     */
    public String GetFileChunk(String db_Filename, int startIndex, int length) {

        lastErrorMsg = "";

        String SOAP_ACTION = "http://tempuri.org/IAndroidImport/GetFileChunk";
        String METHOD_NAME = "GetFileChunk";
        final String NAMESPACE = "http://tempuri.org/";
        final String URL = MainMod.ServerAddress;
        String sResult = "";

        int TimeOut = 600000;   // in Milli Seconds

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

        PropertyInfo  pi;


        pi = new PropertyInfo();
        pi.setName("db_filename");
        pi.setValue(db_Filename);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("StartIndex");
        pi.setValue(startIndex);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("Length");
        pi.setValue(length);
        Request.addProperty(pi);

        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);

        HttpTransportSE ht = new HttpTransportSE(URL, TimeOut);
        try {
            // No marshaller is registered here; the chunk comes back as the string form of the
            // response value, and decoding it is left to the caller.
            ht.call(SOAP_ACTION, envelope);
            String x = envelope.getResponse().toString();
            if (x.toLowerCase().startsWith("exp_")) {
                lastErrorMsg = x;
                sResult = x;
            } else {
                sResult = x;
            }
        } catch (ConnectException ce) {
            lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
            sResult = "exp_"+lastErrorMsg;
        } catch (Exception e) {
            lastErrorMsg = e.getMessage();
            sResult = "exp_"+lastErrorMsg;
        }
        return sResult;
    }


    /**
     * Sends only db_filename and returns nothing; the reply is never read. Success can only be
     * judged by lastErrorMsg still being empty, since it is cleared on entry and set only when the
     * call throws.
     */
    public void KillFile( String db_Filename) {

        lastErrorMsg = "";

        String SOAP_ACTION = "http://tempuri.org/IAndroidImport/KillFile";
        String METHOD_NAME = "KillFile";
        final String NAMESPACE = "http://tempuri.org/";
        final String URL = MainMod.ServerAddress;

        int TimeOut = 600000;   // in Milli Seconds

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

        PropertyInfo  pi;


        pi = new PropertyInfo();
        pi.setName("db_filename");
        pi.setValue(db_Filename);
        Request.addProperty(pi);

        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);

        HttpTransportSE ht = new HttpTransportSE(URL, TimeOut);
        try {
            ht.call(SOAP_ACTION, envelope);
        } catch (ConnectException ce) {
            lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
        } catch (Exception e) {
            lastErrorMsg = e.getMessage();
        }
    }



    /**
     * Checks the four credentials with the service. It returns true only when the trimmed reply
     * equals "ok" exactly. For example, " ok\n" gives true, while "OK" or any other text gives
     * false and is stored in lastErrorMsg.
     */
    public boolean CheckPassword( String sqlServer, String dbName, String uName, String pwd) {

        lastErrorMsg = "";

        String SOAP_ACTION = "http://tempuri.org/IAndroidImport/CheckPassword";
        String METHOD_NAME = "CheckPassword";
        final String NAMESPACE = "http://tempuri.org/";
        final String URL = MainMod.ServerAddress;

        int TimeOut = 600000;   // in Milli Seconds

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

        PropertyInfo  pi;


        pi = new PropertyInfo();
        pi.setName("sqlServer");
        pi.setValue(sqlServer);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("dbName");
        pi.setValue(dbName);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("uid");
        pi.setValue(uName);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("pwd");
        pi.setValue(pwd);
        Request.addProperty(pi);

        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);

        boolean ret = false;

        HttpTransportSE ht = new HttpTransportSE(URL, TimeOut);
        try {
            ht.call(SOAP_ACTION, envelope);
            String x = envelope.getResponse().toString();
            // The comparison is case-sensitive after trimming, unlike the case-insensitive "exp_"
            // test in the other methods.
            if (!x.trim().equals("ok")) {
                lastErrorMsg = x;
            } else {
                ret = true;
            }
        } catch (ConnectException ce) {
            lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
            ret = false;
        } catch (Exception e) {
            lastErrorMsg = e.getMessage();
            ret = false;
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * Sends seven parameters and returns the reply parsed by Funcoes.int_Parse. On an exception it
     * returns -98 when the message mentions "Network is unreachable" and -999 for every other
     * exception, storing the message in lastErrorMsg. lastErrorMsg is not cleared on entry, so
     * after a success it may still hold an older message.
     */
    public int InitLic(String sqlServer, String dbName, String uName, String pwd, int mvnum, String assembly, String terminalid) {


        String SOAP_ACTION = "http://tempuri.org/IAndroidImport/WELIC_Init";
        String METHOD_NAME = "WELIC_Init";
        final String NAMESPACE = "http://tempuri.org/";
        final String URL = MainMod.ServerAddress;

        // Integer.MAX_VALUE ms is about 24.8 days, so in practice the call waits until the server
        // answers or the connection itself fails.
        int TimeOut = Integer.MAX_VALUE;

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

        PropertyInfo  pi;


        pi = new PropertyInfo();
        pi.setName("sqlServer");
        pi.setValue(sqlServer);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("dbName");
        pi.setValue(dbName);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("uid");
        pi.setValue(uName);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("pwd");
        pi.setValue(pwd);
        Request.addProperty(pi);


        pi = new PropertyInfo();
        pi.setName("mvnum");
        pi.setValue(mvnum);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("assembly");
        pi.setValue(assembly);
        Request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("terminalid");
        pi.setValue(terminalid);
        Request.addProperty(pi);


        // This method does not set http.keepAlive itself; because that property is process-wide, a
        // value set by an earlier call still applies.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);

        int ret = 0;

        HttpTransportSE ht = new HttpTransportSE(URL, TimeOut);
        try {
            MarshalBase64 mbse = new MarshalBase64();
            mbse.register(envelope);
            ht.call(SOAP_ACTION, envelope);
            String x = envelope.getResponse().toString();
            ret = Funcoes.int_Parse(x);
        } catch (Exception e) {
            lastErrorMsg = e.getMessage();
            // The null check comes first because getMessage can return null, and calling contains
            // on null would throw inside the catch block.
            if (e.getMessage() != null && e.getMessage().contains("Network is unreachable"))
                ret = -98;
            else
                ret = -999;
        }

    return ret;

    }



    /**
     * Sends its argument under the name "In". It returns the reply text, or the exception message
     * on failure, which may be null. The return value alone cannot tell a reply from an error
     * text, and lastErrorMsg is not used here.
     */
    public String isAlive(String inteiro) {

        String SOAP_ACTION = "http://tempuri.org/IAndroidImport/WELIC_IsAlive";
        String METHOD_NAME = "WELIC_IsAlive";
        final String NAMESPACE = "http://tempuri.org/";
        final String URL = MainMod.ServerAddress;

        int TimeOut = Integer.MAX_VALUE;

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

        PropertyInfo  pi;

        pi = new PropertyInfo();
        pi.setName("In");
        pi.setValue(inteiro);
        Request.addProperty(pi);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);


        HttpTransportSE ht = new HttpTransportSE(URL, TimeOut);
        try {
            MarshalBase64 mbse = new MarshalBase64();
            mbse.register(envelope);
            ht.call(SOAP_ACTION, envelope);
            String x = envelope.getResponse().toString();
            return x;
        } catch (Exception e) {
            return  e.getMessage();
        }
    }


    /**
     * Always returns 0, whether the call succeeds, the reply is a fault or the transport throws.
     * The reply is read only so that ksoap2 raises a fault, which is then swallowed.
     */
    public int LicCheckIn(String terminalid) {
        String SOAP_ACTION = "http://tempuri.org/IAndroidImport/WELIC_LicCheckIn";
        String METHOD_NAME = "WELIC_LicCheckIn";
        final String NAMESPACE = "http://tempuri.org/";
        final String URL = MainMod.ServerAddress;

        int TimeOut = Integer.MAX_VALUE;

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

        PropertyInfo  pi;

        pi = new PropertyInfo();
        pi.setName("terminalid");
        pi.setValue(terminalid);
        Request.addProperty(pi);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);


        HttpTransportSE ht = new HttpTransportSE(URL, TimeOut);
        try {
            MarshalBase64 mbse = new MarshalBase64();
            mbse.register(envelope);
            ht.call(SOAP_ACTION, envelope);
            // getResponse throws when the envelope holds a SOAP fault; the catch below turns that
            // into the same 0.
            envelope.getResponse().toString();
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }



    /**
     * Same pattern as LicCheckIn for the WELIC_LicLogoff action: it always returns 0 and discards
     * both the reply and any exception.
     */
    public int LicLogoff(String terminalid) {
        String SOAP_ACTION = "http://tempuri.org/IAndroidImport/WELIC_LicLogoff";
        String METHOD_NAME = "WELIC_LicLogoff";
        final String NAMESPACE = "http://tempuri.org/";
        final String URL = MainMod.ServerAddress;

        int TimeOut = Integer.MAX_VALUE;

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

        PropertyInfo  pi;

        pi = new PropertyInfo();
        pi.setName("terminalid");
        pi.setValue(terminalid);
        Request.addProperty(pi);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);


        HttpTransportSE ht = new HttpTransportSE(URL, TimeOut);
        try {
            MarshalBase64 mbse = new MarshalBase64();
            mbse.register(envelope);
            ht.call(SOAP_ACTION, envelope);
            envelope.getResponse().toString();
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }


    /**
     * Connectivity probe: it sends aa="ok" and returns true only when the trimmed reply is "ok".
     * Its only caller is TestaServicoOnline.doInBackground, so it runs off the UI thread. Failures
     * go to this instance's lastErrorMsg, with the fixed Portuguese text for a refused connection.
     */
    private boolean Teste() {
        lastErrorMsg = "";

        String SOAP_ACTION = "http://tempuri.org/IAndroidImport/Teste";
        String METHOD_NAME = "Teste";
        final String NAMESPACE = "http://tempuri.org/";
        final String URL = MainMod.ServerAddress;

        // Ten minutes, so the progress dialog can stay up that long when the server accepts the
        // connection but never answers.
        int TimeOut = 600000;   // in Milli Seconds

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

        PropertyInfo pi;


        pi = new PropertyInfo();
        pi.setName("aa");
        pi.setValue("ok");
        Request.addProperty(pi);


        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);

        boolean ret = false;

        HttpTransportSE ht = new HttpTransportSE(URL, TimeOut);
        try {
            ht.call(SOAP_ACTION, envelope);
            String x = envelope.getResponse().toString();
            if (x.trim().equals("ok")) {
                ret = true;
            } else {
                lastErrorMsg = x;
            }
        } catch (ConnectException ce) {
            lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
            ret = false;
        } catch (Exception e) {
            lastErrorMsg = e.getMessage();
            ret = false;
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * Returns at once; the result arrives later through the listener. A new task is created each
     * time because an AsyncTask instance can be executed only once.
     */
    public void TestaServico(){
        new TestaServicoOnline().execute();
    }


    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * so the dialog and the listener are touched only from the UI thread.
     */
    public class TestaServicoOnline  extends AsyncTask<Void,Void,Boolean> {

        /**
         * This field is separate from ServiceConnect.lastErrorMsg. Teste writes the outer field,
         * so the failure text after a probe is read from the ServiceConnect instance.
         */
        private String lastErrorMsg = "";
        public Context Ctx;
        private ProgressDialog pgdial;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog uses the constructor's Context and is indeterminate (the true argument);
            // it is created before the background work starts.
            pgdial = ProgressDialog.show(m_ctx, "Aguarde por Favor!", "Procurando Serviço...", true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the listener is called, so the listener can show its
            // own UI without the dialog on top.
            pgdial.dismiss();
            // The listener is read when the task finishes, so one set while the probe was running
            // still gets the result.
            if (thisInstance.onConnectSrv != null)
            thisInstance.onConnectSrv.onConnectStatus(result);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            lastErrorMsg = "";
            // This is the only place Teste runs, here on the worker thread; it blocks there until
            // the reply or the ten-minute timeout.
            return Teste();
        }
    }



}
