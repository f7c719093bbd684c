/*
 * Stand-in for com.zebra.sdk.printer.ZebraPrinterFactory (Zebra Link-OS SDK). The SDK asks the
 * printer for its language (CPCL or ZPL); this stand-in knows only CPCL, the language of the
 * MZ320 the app drives, and does not ask: it gives a CPCL ZebraPrinter on an open connection.
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;

public class ZebraPrinterFactory {

    public static ZebraPrinter getInstance(BluetoothConnection connection)
            throws ConnectionException, ZebraPrinterLanguageUnknownException {
        if (!connection.isConnected())
            throw new ConnectionException("The connection is not open");
        return new ZebraPrinter(connection);
    }
}
