/*
 * Stand-in for org.ksoap2.transport.ServiceConnectionSE (ksoap2-android): the HTTP connection of
 * the last HttpTransportSE.call, so the caller can disconnect it.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.net.HttpURLConnection;

public class ServiceConnectionSE {

    private final HttpURLConnection ligacao;

    ServiceConnectionSE(HttpURLConnection ligacao) {
        this.ligacao = ligacao;
    }

    public void disconnect() throws IOException {
        ligacao.disconnect();
    }
}
