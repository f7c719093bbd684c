/*
 * Stand-in for org.ksoap2.serialization.MarshalBase64 (ksoap2-android): once registered on an
 * envelope, byte[] parameters are written as xsd:base64Binary.
 */
package org.ksoap2.serialization;

import org.kobjects.base64.Base64;

public class MarshalBase64 {

    public void register(SoapSerializationEnvelope envelope) {
        envelope.base64 = this;
    }

    String escreve(byte[] dados) {
        return Base64.encode(dados);
    }
}
