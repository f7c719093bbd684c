/*
 * One queued print step: a plus-separated byte command string plus optional text.
 */
package pt.elsif.bluetoothprinterlib;

class PrintObject {
    public String controlString = "";
    public Object printObj = null;

    public PrintObject() {
    }

    public PrintObject(String nCtrlString, Object nObj) {
        controlString = nCtrlString;
        printObj = nObj;
    }
}
