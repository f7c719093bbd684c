/*
 * Stand-in for com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException (Zebra Link-OS SDK):
 * the printer's control language could not be told.
 */
package com.zebra.sdk.printer;

public class ZebraPrinterLanguageUnknownException extends Exception {

    public ZebraPrinterLanguageUnknownException(String message) {
        super(message);
    }
}
