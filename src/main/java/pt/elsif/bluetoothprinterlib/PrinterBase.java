package pt.elsif.bluetoothprinterlib;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Contrato de cada impressora (Zebra, Zonerich, EuroSys, Bixolon, XPrinter). O BluetoothPrinter
 * cria a impressora do modelo escolhido e passa-lhe todas as chamadas.
 */
public interface PrinterBase {

    /**
     * Chamado por StartPrinter, com sucesso ou sem ele: printer_ok diz se ligou, requestCode é o
     * que StartPrinter recebeu e o texto é o endereço da impressora.
     */
    interface onBluetoothPrinterReadyListener {
        void onBluetoothPrinterReady(boolean printer_ok, int requestCode, String result_text);
    }

    void setOnBluetoothPrinterReadyListener(PrinterBase.onBluetoothPrinterReadyListener listener);

    /**"Construtor": chamado logo a seguir à criação do objecto*/
    void PrinterBase_Const(Context ctx, BluetoothAdapter blueAdapter);

    /**Liga à impressora e avisa o listener*/
    void StartPrinter(String btAddress, int requestCode);

    void setPrintCols(int nCols);

    int getPrintCols();

    void setPaperWidth(float paperWidth);

    float getPaperWidth();

    void L(String text);

    void L(String text, int col);

    void L(String text, int col, int maxLength);

    void R(String text);

    void R(String text, int endCol);

    void C(String text);

    void C(String text, int centerCol);

    void C(String text, int startCol, int endCol);

    void PFont();

    void PFont(int fontSize);

    void PFont(int font, int fontSize);

    void SetBold(int level);

    void NewLine();

    void PrintImage(Bitmap bmp, int param);

    void PrintImage(Bitmap bmp, int param, int width, int height);

    void ShowList();

    void ShowList(boolean param1, boolean param2);

    void ClearBuffer();

    /**Envia o que falta e desliga*/
    void EndPrinterTask();

    void printQRCode(String data, int size, String label);

    String getLastErrorMessage();

    void LMultiLine(String text, boolean newLineBefore);

    void printBarCode1D(String data, int barCodeType, int barCodeHeight, float width, boolean showText);

    void setDelayPrintObj(int delay);

    int getDelayPrintObj();

    void setNumPrintObj(int numPrintObj);

    int getNumPrintObj();
}
