/*
 * Stand-in for org.ksoap2.transport.HttpTransportSE (ksoap2-android): a SOAP 1.1 call over
 * HttpURLConnection (which follows the JVM proxy settings, http.proxyHost/http.proxyPort).
 * POSTs the envelope as text/xml with the SOAPAction header; timeout (ms) for connect and read.
 * An HTTP error throws IOException, a SOAP Fault throws SoapFault (an IOException too).
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {

    private final String url;
    private final int timeout;

    /** Kept for the callers that set it; the request and reply are not logged. */
    public boolean debug;

    private HttpURLConnection ligacao;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        byte[] pedido = envelope.criaPedido();
        ligacao = (HttpURLConnection) new URL(url).openConnection();
        ligacao.setConnectTimeout(timeout);
        ligacao.setReadTimeout(timeout);
        ligacao.setRequestMethod("POST");
        ligacao.setDoOutput(true);
        ligacao.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
        ligacao.setRequestProperty("SOAPAction", soapAction);
        ligacao.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        ligacao.setFixedLengthStreamingMode(pedido.length);
        try (OutputStream os = ligacao.getOutputStream()) {
            os.write(pedido);
        }
        int codigo = ligacao.getResponseCode();
        if (codigo >= 400) {
            // A SOAP Fault comes with an HTTP error status (500); anything else is the HTTP error.
            InputStream erro = ligacao.getErrorStream();
            if (erro != null) {
                try (InputStream in = erro) {
                    envelope.leResposta(in);
                } catch (SoapFault f) {
                    throw f;
                } catch (IOException e) {
                    // not a SOAP reply
                }
            }
            throw new IOException("HTTP request failed, HTTP status: " + codigo);
        }
        try (InputStream in = ligacao.getInputStream()) {
            envelope.leResposta(in);
        }
    }

    /** The connection of the last call (null before any call). */
    public ServiceConnectionSE getConnection() throws IOException {
        return ligacao == null ? null : new ServiceConnectionSE(ligacao);
    }
}
