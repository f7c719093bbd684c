/*
 * Stand-in for org.ksoap2.SoapEnvelope (ksoap2-android): the SOAP version constant and the
 * outgoing body. The writing and reading of the envelope is in
 * org.ksoap2.serialization.SoapSerializationEnvelope.
 */
package org.ksoap2;

public class SoapEnvelope {

    /** SOAP 1.1, the only version the code uses. */
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public int version;

    /** What goes inside the Body (a SoapObject). */
    public Object bodyOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }
}
