/*
 * Stand-in for org.kobjects.base64.Base64 (kobjects, shipped with ksoap2-android).
 * Only what the code calls: decode (frmImporta, file chunks) and encode (MarshalBase64 here).
 * Base64 in the standard alphabet; decode skips line breaks and other characters outside the
 * alphabet, as the kobjects one does.
 */
package org.kobjects.base64;

public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
