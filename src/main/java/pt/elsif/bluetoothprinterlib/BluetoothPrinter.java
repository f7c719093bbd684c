/*
 * Puts a model-specific printer driver behind one set of calls. The constructor switches on the
 * default Bluetooth adapter if it is off, picks a PrinterBase subclass from the model number, sets
 * it up with the context and adapter, and relays its readiness callback to a listener the caller
 * may register later. After that, InitPrinter starts the device at the stored address, and the
 * instance methods pass layout, text, image, code and timing calls straight to that one driver.
 * Static helpers strip accents and line breaks, build space padding and send a fixed byte command
 * over a separate Bluetooth connection.
 */
package pt.elsif.bluetoothprinterlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class BluetoothPrinter {

    ///Constantes do Zebra picado
    public static int ZFONT_Standard_P1 = 0;
    public static int ZFONT_Script = 1;
    public static int ZFONT_OCRA_P2NA = 2;
    public static int ZFONT_Unison = 4;
    public static int ZFONT_Manhattan = 5;
    public static int ZFONT_MICR_P3NA = 6;
    public static int ZFONT_Warwick_P4 = 7;

    /**
     * Entries are "index:name;" pairs separated by semicolons, and each index equals the matching
     * mod constant below (0, 1, 2, 4, 5, 6).
     */
    public static String ListaModeloImpressora =  "0:Zebra MZ320;1:Zonerich AB-330M;2:Documento PDF;" +
                                                  "4:EuroSys-POSIMP88UBT;5:Bixolon SPP-R310;6:XPrinter XP-P810;" ;

    /**
     * Receives the same three values the driver reports through
     * PrinterBase.onBluetoothPrinterReadyListener, forwarded unchanged by the constructor's relay.
     */
    public interface onPrinterReadyListener {
        void onPrinterReady(boolean printer_ok,int id_result,String result_text);
    };

    public static int modZebraMZ320 = 0;
    public static int modZonerichAB330 = 1;
    public static int modPDFDocument = 2;

    public static int modEuroSysPOSIMP88UBT = 4;           //04
    public static int modBixolonSPP_R310 = 5;           //05
    public static int modXPrinter_XPP810 = 6;      
    //06

    public static boolean Zonerich_Done = false;
    public static int Zonerich_Done_Timeout_ms = 40000;

    private int mPrinterModel = 0;           //Modelo da Impressora
    private String mPrinterAddress = "";     //Endereço a utilizar
    /**
     * Never reassigned here, so InitPrinter always passes 0 to StartPrinter.
     */
    private int mRequestCode = 0;

    private PrinterBase mPrinterDevice = null;
    private BluetoothAdapter mBlueAdapter = null;

    private onPrinterReadyListener onPrinterReady = null;

    /**
     * printerModel should be one of the mod constants; printerAddr is only stored here and is
     * first used when InitPrinter runs.
     */
    public BluetoothPrinter(Context aContext,int printerModel,String printerAddr) {

        this.mPrinterModel = printerModel;
        mBlueAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBlueAdapter.isEnabled()) mBlueAdapter.enable();     //Caso o Blue não esteja ligado ligar.

        // Models 0, 1, 4, 5 and 6 each map to their own PrinterBase subclass; modPDFDocument has
        // no branch.
        if (printerModel == modZebraMZ320)
            mPrinterDevice = new ZebraMZ320Printer();
        else if (printerModel == modBixolonSPP_R310 )
            mPrinterDevice = new BixolonSPPR310Printer();
        else if (printerModel == modXPrinter_XPP810 )
            mPrinterDevice = new XPrinterXPP810Printer();
        else if (printerModel == modZonerichAB330 )
            mPrinterDevice = new ZonerichAB330MPrinter();
        else if (printerModel == modEuroSysPOSIMP88UBT )
            mPrinterDevice = new EuroSysPOS88UPBPrinter();

        // The driver gets the context and adapter before its listener is attached, so setup
        // happens before any readiness callback is wired.
        mPrinterDevice.PrinterBase_Const(aContext,mBlueAdapter);
        mPrinterDevice.setOnBluetoothPrinterReadyListener(new PrinterBase.onBluetoothPrinterReadyListener() {
            @Override
            public void onBluetoothPrinterReady(boolean b, int i, String s) {
                // The field is read at callback time, not at construction, so a listener set
                // through setOnPrinterReadyListener after the constructor still receives events;
                // with none set, events are dropped.
                if (onPrinterReady != null)
                    onPrinterReady.onPrinterReady(b,i,s);
            }
        });

        mPrinterAddress = printerAddr;  //Guarda o endereço bluetooth
    }

    public int getPrinterModel() {
        return mPrinterModel;
    }

    public void setOnPrinterReadyListener(onPrinterReadyListener listener) {
        onPrinterReady = listener;
    }

    //Mandar ligar algumas coisas
    public void InitPrinter() {
        // Uses the address given to the constructor, so this must run after construction and
        // before printing through the driver.
        mPrinterDevice.StartPrinter(mPrinterAddress,mRequestCode);
    }

    /**
     * Each replace swaps one accented Portuguese letter, or ordinal sign, for a plain ASCII letter
     * across the whole string. Every target maps straight to ASCII, so the order of the calls does
     * not matter: "Ação nº" becomes "Acao no". Letters not listed, such as ü or ñ, pass through
     * unchanged, and Original must not be null.
     */
    public static String CheckStrings(String Original) {
        String Result = Original;
        Result = Result.replace("ç","c");
        Result = Result.replace("Ç","C");
        Result = Result.replace("à","a");
        Result = Result.replace("á","a");
        Result = Result.replace("ã","a");
        Result = Result.replace("â","a");
        Result = Result.replace("À","A");
        Result = Result.replace("Á","A");
        Result = Result.replace("Ã","A");
        Result = Result.replace("Â","A");
        Result = Result.replace("è","e");
        Result = Result.replace("é","e");
        Result = Result.replace("ê","e");
        Result = Result.replace("È","E");
        Result = Result.replace("É","E");
        Result = Result.replace("Ê","E");
        Result = Result.replace("í","i");
        Result = Result.replace("ì","i");
        Result = Result.replace("î","i");
        Result = Result.replace("Ì","I");
        Result = Result.replace("Í","I");
        Result = Result.replace("Î","I");
        Result = Result.replace("ó","o");
        Result = Result.replace("ò","o");
        Result = Result.replace("õ","o");
        Result = Result.replace("ô","o");
        Result = Result.replace("Ò","O");
        Result = Result.replace("Ó","O");
        Result = Result.replace("Õ","O");
        Result = Result.replace("Ô","O");
        Result = Result.replace("ú","u");
        Result = Result.replace("ù","u");
        Result = Result.replace("Ú","U");
        Result = Result.replace("Ù","U");
        Result = Result.replace("º","o");
        Result = Result.replace("ª","a");

        return Result;
    }

    /**
     * A new char array holds only '\0' characters, and each one is replaced by a space: 3 gives "
     * " and 0 gives "". A negative count throws NegativeArraySizeException.
     */
    public static String GetFiller(int nSpaces) {
        char[] Chars = new char[nSpaces];
        return new String(Chars).replace("\0", " ");
    }

    public void setPrintCols(int nCols) {
        mPrinterDevice.setPrintCols(nCols);
    }

    public int getPrintCols() {
        return mPrinterDevice.getPrintCols();
    }

    public void setPaperWidth(float pPaper) {
        mPrinterDevice.setPaperWidth(pPaper);
    }

    public float getPaperWidth() {
        return mPrinterDevice.getPaperWidth();
    }

    public void L(String Text) {
        mPrinterDevice.L(Text);
    }

    public void L(String Text, int nCols) {
        mPrinterDevice.L(Text,nCols);
    }

    public void L(String Text, int Left, int MaxLength) {
        mPrinterDevice.L(Text,Left,MaxLength);
    }

    public void R(String Text) {
        mPrinterDevice.R(Text);
    }

    public void R(String Text, int nCols) {
        mPrinterDevice.R(Text,nCols);
    }

    public void C(String Text) {
        mPrinterDevice.C(Text);
    }

    public void C(String Text, int nCols) {
        mPrinterDevice.C(Text,nCols);
    }

    public void C(String Text, int Left, int Right) {
        mPrinterDevice.C(Text,Left,Right);
    }

    public void PFont() {
        mPrinterDevice.PFont();
    }

    public void PFont(int Font) {
        mPrinterDevice.PFont(Font);
    }

    public void PFont(int Font,int nFontSize) {
        mPrinterDevice.PFont(Font,nFontSize);
    }

    public void SetBold(int nLevel) {
        mPrinterDevice.SetBold(nLevel);
    }

    public void NewLine() {
        mPrinterDevice.NewLine();
    }

    public void PrintImage(Bitmap bmpImage, int JustType) {
        mPrinterDevice.PrintImage(bmpImage,JustType);
    }

    public void PrintImage(Bitmap bmpImage, int nDots, int Width, int Height) {
        mPrinterDevice.PrintImage(bmpImage,nDots,Width,Height);
    }

    public void ShowList() {
        mPrinterDevice.ShowList();
    }

    public void ShowList(boolean ShowPrices, boolean ShowNumber) {
        mPrinterDevice.ShowList(ShowPrices,ShowNumber);
    }

    /**
     * Both ClearBuffer overloads have empty bodies and do not call the driver.
     */
    @Deprecated
    public void ClearBuffer() {
    }

    @Deprecated
    public void ClearBuffer(boolean CallFinalizer) {
    }

    public void EndPrinterTask() {
        mPrinterDevice.EndPrinterTask();
    }

    public void printQRCode(String Data,int Size,String Label){
        mPrinterDevice.printQRCode(Data,Size,Label);
    }

    public String getLastErrorMessage() {
        return mPrinterDevice.getLastErrorMessage();
    }

    public void LMultiLine(String AdrLine, boolean NewLineBefore){
        mPrinterDevice.LMultiLine(AdrLine,NewLineBefore);
    }

    /**
     * Adds spaces so that a word that would run past the end of the current row starts at the
     * beginning of the next row, assuming every row is getPrintCols characters wide. With 10
     * columns, "aaaa bbbbbb cc" gives "aaaa " plus 5 filler spaces, then "bbbbbb " (length 17, row
     * 2), then "cc " fits because 19 < 20. The result is "aaaa      bbbbbb cc " and always ends
     * with a space.
     */
    public String JustNaoCorta(String Linha) {
        int ComprimentoLinha = mPrinterDevice.getPrintCols();                    //Esta formula assume letra default
        String ResultLinha = "";
        // Consecutive spaces yield empty parts, and each of these still adds one space to the
        // result.
        String[] PartesLinha = Linha.split(" ");
        int LinhaCorrentePreencher = 1;
        for (int ii=0;ii<PartesLinha.length;ii++) {
            int CompLinhaResultante = ResultLinha.length() + PartesLinha[ii].length();
            int CompLinhaPreenchida = ComprimentoLinha * LinhaCorrentePreencher;
            // Only the word's length is tested, not its trailing space, so a word that would end
            // exactly at the row boundary is moved to the next row.
            if (CompLinhaResultante < CompLinhaPreenchida)
                ResultLinha = ResultLinha + PartesLinha[ii] + " ";
            else {
                // The row count follows the text's length, so a word that fills its row (its space
                // going into the next) keeps the filler count from going negative.
                String Row_Filler = getString(" ",(CompLinhaPreenchida-ResultLinha.length()));
                ResultLinha = ResultLinha + Row_Filler + PartesLinha[ii] + " ";
                // Recomputes the row from the actual length, because a word longer than a row can
                // push the text across several rows at once.
                LinhaCorrentePreencher = ResultLinha.length() / ComprimentoLinha + 1;
            }
        }
        return ResultLinha;
    };

    /**
     * Works like GetFiller, but CharToRepeat may be any string, so each array slot becomes one
     * copy of it; nTimes 0 gives "".
     */
    private static String getString(String CharToRepeat,int nTimes) {
        char[] Chars = new char[nTimes];
        return new String(Chars).replace("\0",CharToRepeat);
    }

    public void printBarCode1D(String Data, int BarCodeType, int BarCodeHeight, float Width, boolean bCodeText){
        mPrinterDevice.printBarCode1D(Data,BarCodeType,BarCodeHeight,Width,bCodeText);
    }

    /**
     * Removes the break characters without putting anything in their place, so "a\r\nb" becomes
     * "ab".
     */
    public static String LimpaLineBreaks(String InputString){
        return InputString.replace("\n","").replace("\r","");
    }

    public void setDelayPrintObj(int millisToDelayPrintEachObject){
        mPrinterDevice.setDelayPrintObj(millisToDelayPrintEachObject);
    }
    public int getDelayPrintObj(){
        return mPrinterDevice.getDelayPrintObj();
    }

    public void setNumPrintObj(int NumberOfObjectsToSend){
        mPrinterDevice.setNumPrintObj(NumberOfObjectsToSend);
    }
    public int getNumPrintObj(){
        return mPrinterDevice.getNumPrintObj();
    }

    /**
     * Opens its own RFCOMM connection instead of using a driver instance, so it can be called
     * without constructing a BluetoothPrinter. aContext is not used in the body.
     */
    public static void OpenCaixa(Context aContext, String pBTDevice, int PrinterModel){

        BluetoothSocket socket = null;
        OutputStream printerOutputStream = null;
        BluetoothDevice pBTDeviceConnected = null;

        // Every model other than EuroSys makes this call do nothing.
        if (PrinterModel == modEuroSysPOSIMP88UBT) {
            BluetoothAdapter devBlueAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!devBlueAdapter.isEnabled()) devBlueAdapter.enable();

            // Only bonded devices are searched, and addresses are compared with case-sensitive
            // equals.
            Set<BluetoothDevice> pairedDevices = devBlueAdapter.getBondedDevices();
            for (BluetoothDevice pBtDev : pairedDevices) {
                if (pBtDev.getAddress().equals(pBTDevice)) {
                    pBTDeviceConnected = pBtDev;
                    break;
                }
            }
            try {
                //Abrir a gaveta de dinheiro
                UUID printerSPPCode = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
                // If no bonded device matched, pBTDeviceConnected is still null, so this throws
                // NullPointerException; the first catch prints it and nothing is sent.
                socket = pBTDeviceConnected.createRfcommSocketToServiceRecord(printerSPPCode);
                // connect blocks the calling thread until the link is made or fails, and a failure
                // goes to the general Exception catch.
                socket.connect();
                printerOutputStream = socket.getOutputStream();
                byte[] bytes = new byte[5];
                bytes[0] = 0x1B;
                bytes[1] = 0x70;
                bytes[2] = 0x00;
                bytes[3] = 0x64;
                bytes[4] = 0x64;

                // All five bytes are written in one call, and the stream and socket are closed
                // only after the write succeeds.
                printerOutputStream.write(bytes);
                printerOutputStream.close();
                socket.close();

            } catch (NullPointerException npe) {
                npe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
