/*
 * Stand-in for org.ksoap2.SoapFault (ksoap2-android): thrown by HttpTransportSE.call when the
 * reply Body holds a SOAP Fault. The message is the fault's faultstring.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    public String faultcode;
    public String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
