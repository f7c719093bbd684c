package pt.elsif.bluetoothprinterlib;

/**
 * Bixolon SPP-R310 (modelo 5): impressora ESC/POS de 80 mm por Bluetooth SPP. Os comandos, as
 * colunas (48) e a ligação são os da Zonerich AB-330M.
 */
public class BixolonSPPR310Printer extends ZonerichAB330MPrinter {

    public BixolonSPPR310Printer() {
        super();
    }
}
