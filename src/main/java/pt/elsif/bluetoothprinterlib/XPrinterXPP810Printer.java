package pt.elsif.bluetoothprinterlib;

/**
 * XPrinter XP-P810 (modelo 6): impressora ESC/POS de 80 mm por Bluetooth SPP. Os comandos, as
 * colunas (48) e a ligação são os da Zonerich AB-330M.
 */
public class XPrinterXPP810Printer extends ZonerichAB330MPrinter {

    public XPrinterXPP810Printer() {
        super();
    }
}
