/*
 * Stand-in for com.zebra.sdk.comm.ConnectionException (Zebra Link-OS SDK): a failure to open,
 * write to or close the printer connection.
 */
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }
}
