/*
 * Drives a receipt printer over a Bluetooth RFCOMM socket by building a list of PrintObject
 * entries in memory and writing them out in one pass. StartPrinter finds a bonded device by
 * address, opens the socket and, on success, creates the list through InitBuffer. L, R, C, PFont,
 * SetBold, NewLine and the barcode calls only add entries to that list or edit the text of its
 * last entry. ShowList writes every entry to mOutputStream and then replaces the list with a fresh
 * one. Every print call needs a successful StartPrinter first, because m_printobj is only created
 * there, and EndPrinterTask flushes the list and closes the connection.
 */
package pt.elsif.bluetoothprinterlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ZonerichAB330MPrinter implements PrinterBase {
    //**************************************************************************
    //******************Propriedades Para Paramtros Principais******************
    /**Define nmero de colunas de impresso para todo o documento*/
    private int mPrintCols = 48;

    /**Define tipo de fonte a utilizar*/
    private int mtempfont = 0;

    /**Definir se as impresses so destacadas ou no (negrito)*/
    private boolean memphasize = false;

    /**Definir se as impresses so impressas em tamanho mais alto*/
    private boolean mdblheight = false;

    /**Definir se as impresses so impressas em tamanho mais largo*/
    private boolean mdblwidth = false;

    /**Define numero de objectos da lista de impresses*/
    private int mNumPrintObj = 5;

    /**Define delay de tempo a aguardar apos enviar impresses*/
    private int mDelayPrintObj = 25;

    /**Define width do rolo de papel de impresso*/
    private float mPaperWidth = 75.5F;

    /**Variavel de classe para mensagens de erro*/
    private String mLastErrorMessage = "";
    //**************************************************************************

    //**************************************************************************
    //********************Params Configuraes de Bluetooth**********************
    private String mPrinterAddress = "";
    private int mRequestCode = 0;
    //**************************************************************************

    //**************************************************************************
    //*****************************Propriedades*********************************

    private Context mctx;

    /**Adaptador Bluetooth*/
    private BluetoothAdapter mBlueAdapter = null;

    /**Socket de Conexo Bluetooth*/
    private BluetoothSocket mBlueSocket = null;

    /**Objecto base de aparelho bluetooth*/
    private BluetoothDevice mBlueDevice = null;

    /**
     * Every byte sent to the printer goes through this stream. It stays null until SocketConnect
     * succeeds.
     */
    private OutputStream mOutputStream = null;

    private InputStream mInputStream = null;

    /**
     * Called at the end of each StartPrinter call, whether or not the connection succeeded.
     */
    private onBluetoothPrinterReadyListener mPrinterReady;

    /**
     * Each entry holds a control string of "+"-separated decimal byte values and an optional text
     * payload. Text methods always edit the last entry, so the list must never be empty;
     * InitBuffer guarantees that.
     */
    private ArrayList<PrintObject> m_printobj;

    //**************************************************************************
    //****************************Enventos**************************************
    @Override
    public void setOnBluetoothPrinterReadyListener(
            PrinterBase.onBluetoothPrinterReadyListener handler) {
        this.mPrinterReady = handler;
    }
    //**************************************************************************


    //**************************************************************************
    //******************Construtor da Classe do Objecto*************************
    //**************************************************************************
    @Override
    public void PrinterBase_Const(Context Ctx, BluetoothAdapter curBlueAdapter) {
        mctx = Ctx;
        mBlueAdapter = curBlueAdapter;
    }

    /**
     * Returns false and stores the exception message if any step fails. When StartPrinter found no
     * bonded match, mBlueDevice is null and the NullPointerException handler takes that case.
     */
    private boolean SocketConnect() {

        try {
            //SerialPortServiceID
            UUID uuidString = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

            //Obter o BluetoothSocket para se ligar com a BluetoothDevice
            mBlueSocket = mBlueDevice.createRfcommSocketToServiceRecord(uuidString);

            //Conectar o dispositivo atravs do socket. Isso ir continuar
            //Bloqueando at que ele ter xito ou lanar uma excepo
            mBlueSocket.connect();

            //Obtm o outputSream de escrita para o Bluetooth Socket
            mOutputStream = mBlueSocket.getOutputStream();

            //Obtm o inputStream de leitura para o Bluetooth Socket
            mInputStream = mBlueSocket.getInputStream();

        } catch (NullPointerException nex) {
            nex.printStackTrace();
            mLastErrorMessage = nex.getMessage();
            return (false);

        } catch (Exception e) {
            e.printStackTrace();
            mLastErrorMessage = e.getMessage();
            return (false);
        }

        return (true);
    }
    //**************************************************************************


    //**************************************************************************
    //*********************Inicializao da Classe do Objecto********************
    //**************************************************************************
    @Override
    public void StartPrinter(String btaddress, int requestCode) {
        // The address is kept so it can be passed back to the listener. The listener gets the
        // requestCode argument, not mRequestCode.
        mPrinterAddress = btaddress;
        boolean result = false;
        // Only bonded devices are searched. With no match, mBlueDevice is null and the connection fails.
        mBlueDevice = null;
        Set<BluetoothDevice> pairedDevices = mBlueAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            if (device.getAddress().equals(btaddress)) {
                mBlueDevice = device;
                break;
            }
        }
        // The list is created only on success. After a failure m_printobj keeps whatever it held
        // before, which is null if the printer was never started.
        result = SocketConnect();
        if (result) {
            InitBuffer(true);

        } else {
            // The socket is closed even when its connect failed.
            if (mBlueSocket != null) {
                try {
                    mBlueSocket.close();
                    // The streams are closed only when they exist, because connect can fail before
                    // either stream is obtained.
                    if (mOutputStream != null) {
                        mOutputStream.close();
                    }
                    if (mInputStream != null) {
                        mInputStream.close();
                    }

                } catch (IOException e) {
                    mLastErrorMessage = e.getMessage();
                    e.printStackTrace();
                }
            }
        }
        // result tells the listener whether the socket is open and the buffer ready.
        if (mPrinterReady != null) {
            mPrinterReady.onBluetoothPrinterReady(result, requestCode, mPrinterAddress);
        }
    }
    //**************************************************************************


    //**************************************************************************
    //******************Propriedades Para a Classe do Objecto*******************
    //**************************************************************************
    @Override
    public void setPrintCols(int printCols) {
        mPrintCols = printCols;
    }

    @Override
    public int getPrintCols() {
        return mPrintCols;
    }

    @Override
    public void setPaperWidth(float paperWidth) {
        mPaperWidth = paperWidth;
    }

    @Override
    public float getPaperWidth() {
        return mPaperWidth;
    }

    @Override
    public String getLastErrorMessage() {
        return mLastErrorMessage;
    }

    @Override
    public void setDelayPrintObj(int delay) {
        mDelayPrintObj = delay;
    }

    @Override
    public int getDelayPrintObj() {
        return mDelayPrintObj;
    }

    @Override
    public void setNumPrintObj(int numPrintObj) {
        mNumPrintObj = numPrintObj;
    }

    @Override
    public int getNumPrintObj() {
        return mNumPrintObj;
    }
    //**************************************************************************


    //**************************************************************************
    //********************Mtodos Principais de Impresso misto************************
    //**************************************************************************
    @Override
    public void L(String texto) {
        printLeftBase(texto, 0);
    }

    @Override
    public void L(String texto, int index) {
        printLeftBase(texto, index);
    }

    @Override
    public void L(String texto, int index, int length) {
        // Cuts texto to at most length characters before printing.
        if (texto.length() > length) {
            texto = texto.substring(0, length);
        }
        printLeftBase(texto, index);
    }

    /**
     * Overwrites part of the current text line, starting at 1-based column index, and keeps the
     * characters around it. For example, with a 48-character line, index 5 and s "AB", the result
     * is the first 4 characters, then "AB", then the line from position 6 on, so the length stays
     * 48. An index of 0 or less writes from the first column.
     */
    private void printLeftBase(String s, int index) {
        String s2 = null;
        String line;
        s = BluetoothPrinter.CheckStrings(s);
        // The entry being edited may be a control entry such as a font change or a NewLine. In
        // that case the text is attached to it and is written after its control bytes.
        PrintObject printOBJ = m_printobj.get(m_printobj.size() - 1);
        // An entry with no text yet gets a filler line sized from getPrintCols(), so that later
        // calls can overlay text at fixed columns.
        if (printOBJ.printObj == null) {
            printOBJ.printObj = BluetoothPrinter.GetFiller(getPrintCols());
        }
        try {
            s2 = (String) printOBJ.printObj;
        } catch (Exception ex) {
            if (printOBJ.printObj == null) {
                printOBJ.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                s2 = (String) printOBJ.printObj;
            } else {
                // A payload that is not a String is left as it is. A line break entry is added,
                // and the new last entry receives a fresh filler line.
                NewLine();
                printOBJ = m_printobj.get(m_printobj.size() - 1);
                printOBJ.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                s2 = (String) printOBJ.printObj;
            }
        }
        try {
            if (index > 0) {
                // Pads a line that is shorter than the starting column so that substring(0, index
                // - 1) cannot fail.
                if (s2.length() < (index - 1)) {
                    s2 += BluetoothPrinter.GetFiller((index - 1) -
                            s2.length());
                }
                line = s2.substring(0, index - 1);
            } else {
                line = "";
            }

            line += s;
            // If the text runs past the end of the old line, the line simply grows and nothing
            // from the old line is appended.
            if (line.length() < s2.length()) {
                line += s2.substring(line.length());
            }

        } catch (Exception ex) {
            line = ex.getMessage();
        }
        printOBJ.printObj = line;
    }

    @Override
    public void R(String texto) {
        printRightBase(texto, getPrintCols());
    }

    @Override
    public void R(String texto, int impindex) {
        printRightBase(texto, impindex);
    }

    /**
     * Writes s so that it ends at 1-based column impindex, and 0 means the right margin. For
     * example, on a 48-character line R("12.50") gives n_col = 48 - 5 = 43. The line becomes the
     * first 43 characters plus "12.50", and nothing follows because impindex is not less than 48.
     */
    private void printRightBase(String s, int impindex) {
        int n_col = 0;
        String s2 = null;
        s = BluetoothPrinter.CheckStrings(s);
        if (impindex == 0) {
            impindex = getPrintCols();
        }

        PrintObject printOBJ = m_printobj.get(m_printobj.size() - 1);
        if (printOBJ.printObj == null) {
            printOBJ.printObj = BluetoothPrinter.GetFiller(getPrintCols());
        }

        try {
            s2 = (String) printOBJ.printObj;
        } catch (Exception e) {
            if (printOBJ.printObj == null) {
                printOBJ.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                s2 = (String) printOBJ.printObj;
            } else {
                NewLine();
                printOBJ = m_printobj.get(m_printobj.size() - 1);
                printOBJ.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                s2 = (String) printOBJ.printObj;
            }
        }
        try {
            n_col = impindex - s.length();
            String line;
            if (n_col > 0) {
                // Padding to n_col keeps substring(0, n_col) valid when the current line is short,
                // for example after SetBold left an empty payload.
                if (s2.length() < n_col) {
                    s2 += BluetoothPrinter.GetFiller(n_col -
                            s2.length());
                }
                line = s2.substring(0, n_col);

                line += s;
                // Characters after the right edge of the text are kept, so text that was already
                // placed further right survives.
                if (impindex < s2.length()) {
                    line += s2.substring(impindex);
                }
            } else {
                // Text as long as impindex or longer starts at the first column.
                line = s;
                if (s.length() < s2.length()) {
                    line += s2.substring(s.length());
                }
            }
            printOBJ.printObj = line;
        } catch (Exception ex) {
            printOBJ.printObj = ex.getMessage();
        }
    }

    @Override
    public void C(String texto) {
        // With range 0 to getPrintCols() the text is centred on the whole line.
        printCenterBase(texto, 0, getPrintCols());
    }

    @Override
    public void C(String texto, int impindex) {
        // Centres texto around column impindex. For example, "OK" at 10 gives start 9 and end 11,
        // so the text takes 0-based columns 9 and 10.
        printCenterBase(texto, impindex - texto.length() / 2, impindex + texto.length() / 2);
    }

    @Override
    public void C(String s, int startindex, int endindex) {
        printCenterBase(s, startindex, endindex);
    }

    /**
     * For text shorter than the range, the start moves to the middle of the range minus half the
     * text length. For example, "TOTAL" over 0 to 48 gives n_col 24, start 22 and end 27, so the
     * line is the first 22 characters, then TOTAL, then the line from 27 on. Text that is not
     * shorter than the range is written from startindex, and the old line resumes at endindex.
     */
    private void printCenterBase(String s, int startindex, int endindex) {
        int n_col = 0;
        String s2 = null;
        s = BluetoothPrinter.CheckStrings(s);
        try {
            if (s.length() < (endindex - startindex)) {
                n_col = (endindex - startindex) / 2;
                startindex += n_col - s.length() / 2;
                endindex = startindex + s.length();
            }

            PrintObject printOBJ = m_printobj.get(m_printobj.size() - 1);
            if (printOBJ.printObj == null) {
                printOBJ.printObj = BluetoothPrinter.GetFiller(getPrintCols());
            }
            try {
                s2 = (String) printOBJ.printObj;
            } catch (Exception e) {
                if (printOBJ.printObj == null) {
                    printOBJ.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                    s2 = (String) printOBJ.printObj;
                } else {
                    NewLine();
                    printOBJ = m_printobj.get(m_printobj.size() - 1);
                    printOBJ.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                    s2 = (String) printOBJ.printObj;
                }
            }

            // Pads the line up to startindex so the following substring is in range.
            if ((startindex - s2.length()) > 0) {
                s2 += BluetoothPrinter.GetFiller(startindex -
                        s2.length());
            }

            String line = s2.substring(0, startindex);
            line += s;
            if (s2.length() > endindex) {
                line += s2.substring(endindex);
            }
            printOBJ.printObj = line;

        } catch (Exception e) {
            // On failure the line is left unchanged and the message goes to standard output only;
            // mLastErrorMessage is not set.
            System.out.print(e.getMessage());
        }
    }
    //**************************************************************************


    //**************************************************************************
    //*******************************Font's************************************
    @Override
    public void PFont() {
        // Selects font 0 at normal size, which means 48 columns.
        PFont_Base(BluetoothPrinter.ZFONT_Warwick_P4, 0);
    }

    @Override
    public void PFont(int tamanho) {
        PFont_Base(BluetoothPrinter.ZFONT_Warwick_P4, tamanho);
    }

    @Override
    public void PFont(int tipoletra, int tamanho) {
        PFont_Base(tipoletra, tamanho);
    }

    /**Definir o tipo de letra a utilizar*/
    private void PFont_Base(int tipoletra, int tamanho) {
        // Values above 1 fall back to font 0. A negative value passes through and is treated like
        // font 1 when the column count is chosen.
        if (tipoletra > 1) {
            tipoletra = 0;
        }
        mtempfont = tipoletra;

        // Each font call clears bold and both size flags. A SetBold given earlier therefore has to
        // be repeated after a font change.
        memphasize = false;
        mdblheight = false;
        mdblwidth = false;

        // mdblwidth was just cleared, so the column count here is 48 for font 0 and 62 for any
        // other font.
        if (tipoletra == 0) {
            if (!mdblwidth) {
                setPrintCols(48);
            } else {
                setPrintCols(24);
            }
        } else {
            if (!mdblwidth) {
                setPrintCols(62);
            } else {
                setPrintCols(32);
            }
        }

        // The font command becomes a new last entry. Text printed next lands in this entry and is
        // sent right after the command, without a line break.
        PrintObject printOBJ = new PrintObject();
        printOBJ.controlString = getFont();
        m_printobj.add(printOBJ);

    }

    /**Calcular de acordo com Font definidas o valor decimal a inserir a seguir ao ESC!*/
    private String getFont() {

        // Builds the value byte by OR-ing the font number with 0x8 for bold, 0x10 for double
        // height and 0x20 for double width. For example, font 1 with bold gives 1 | 8 = 9 and the
        // string "27+33+9".
        byte f = 0;
        f = (byte) (f | mtempfont);
        if (memphasize) {
            f = (byte) (f | 0x8);
        }
        if (mdblheight) {
            f = (byte) (f | 0x10);
        }
        if (mdblwidth) {
            f = (byte) (f | 0x20);
        }
        return "27+33+" + String.valueOf(f);
    }

    @Override
    public void SetBold(int bold) {
        // Any nonzero value turns bold on.
        if (bold == 0) {
            memphasize = false;
        } else {
            memphasize = true;
        }
        // The payload is an empty string, not null, so the next text call builds on "" instead of
        // a full filler line. L("X") after SetBold gives just "X", and L("X", 5) is padded to 4
        // characters first.
        PrintObject printOBJ = new PrintObject(getFont(), "");
        m_printobj.add(printOBJ);

    }
    //***************************************************************************


    //**************************************************************************
    //*********************Mtodos Principais de Impresso************************
    //**************************************************************************
    @Override
    public void NewLine() {
        // The control string is not numeric, so in ShowList the parse fails and the fallback
        // writes "\r\n" as raw bytes. The null payload lets the next text call attach a filler
        // line to this entry.
        m_printobj.add(new PrintObject("\r\n", null));
    }

    @Override
    public void PrintImage(Bitmap Bitimage, int Align) {
        PrintImage_base(Bitimage, Align, 0, 0);
    }

    @Override
    public void PrintImage(Bitmap Bitimage, int Align, int width, int height) {
        PrintImage_base(Bitimage, Align, width, height);
    }

    /**Imprime o objecto de imagem Bitimage (Align nao e utilizado)*/
    private void PrintImage_base(Bitmap Bitimage, int Align, int width, int height) {
        // Flushes the pending list first, so that earlier text comes out before the image, which
        // is written directly to the stream.
        ShowList(false, false);
        if (width != 0 || height != 0) {
            // Scaling happens only when a target size is given; with 0 and 0 the bitmap is sent at
            // its own size.
            Bitimage = Bitimage.createScaledBitmap(Bitimage, width, height, true);
        }

        ESCPOSApi mEscApi = new ESCPOSApi(mOutputStream);
        try {
            mEscApi.printImage(Bitimage, 0);
            // Waits two seconds after the image data before anything else is sent.
            Thread.sleep(2000);
        } catch (Exception ex) {
            mLastErrorMessage = ex.getMessage();
            ex.printStackTrace();
        }

    }

    @Override
    public void ShowList() {
        ShowList(false, false);
    }

    @Override
    public void ShowList(boolean cleanBT, boolean direct) {

        // With direct set, a final line break is added before sending.
        if (direct) {
            NewLine();
        }
        // For each entry, the control bytes are sent first and then the text, in list order.
        for (Iterator i = m_printobj.iterator(); i.hasNext(); ) {
            PrintObject printOBJ = (PrintObject) i.next();
            if (printOBJ.controlString.length() > 0) {
                try {
                    // The control string is sent one byte at a time, with a 50 ms pause before
                    // each byte. For example, "27+33+9" gives the bytes 27, 33 and 9, and each
                    // value is cast to byte, so only its low 8 bits are kept.
                    String cmd[] = printOBJ.controlString.split("[+]");
                    for (int index = 0; index < cmd.length; index++) {
                        int comando = Integer.valueOf(cmd[index]);
                        byte[] buffer = new byte[1];
                        buffer[0] = (byte) comando;
                        Thread.sleep(50);
                        mOutputStream.write(buffer);
                    }

                } catch (Exception e) {
                    // A control string that is not all numbers, such as "\r\n" from NewLine, ends
                    // up here and is written as the bytes of the string itself.
                    try {
                        Thread.sleep(25);
                        mOutputStream.write(printOBJ.controlString.getBytes());
                    } catch (Exception e2) {
                        System.out.print(e2.getMessage());
                        mLastErrorMessage = e2.getMessage();
                    }
                }
            }

            if (printOBJ.printObj != null) {
                String testString = printOBJ.printObj.toString();
                // Text made only of whitespace is skipped, so untouched filler lines are never
                // sent.
                if (testString.trim().length() != 0) {
                    // getBytes uses the platform default charset.
                    byte[] cmd = testString.getBytes();
                    try {
                        Thread.sleep(25);

                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                    try {
                        mOutputStream.write(cmd);

                    } catch (IOException e1) {
                        e1.printStackTrace();
                        mLastErrorMessage = e1.getMessage();
                    }

                }
            }
        }

        // Resets the list after sending, so each entry is printed only once.
        InitBuffer(true);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flushes the buffer, then closes the stream and the socket. Nothing can be printed afterwards
     * without StartPrinter. Without a successful start there is nothing to end.
     */
    @Override
    public void EndPrinterTask() {
        // With no list, StartPrinter never succeeded, so there is nothing to flush or close.
        if (m_printobj == null) {
            return;
        }
        ShowList(true, false);

        try {
            mOutputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
            mLastErrorMessage = e.getMessage();
        }

        try {
            // A failure here only updates mLastErrorMessage and is not printed.
            mBlueSocket.close();

        } catch (IOException e) {
            mLastErrorMessage = e.getMessage();
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    //**************************************************************************


    //**************************************************************************
    //*******************Mtodos Bsicos Impresso para Chamadas*****************
    //**************************************************************************
    @Override
    public void printQRCode(String item, int version, String titlecode) {
        //Imprime o titulo (se existir) e a imagem do QR code
        if (titlecode.trim().length() > 0) {
            // The title is printed in the default font. The ShowList that follows sends it before
            // the image.
            PFont();
            L(titlecode);
            NewLine();
        }
        ShowList();
        // Builds a 300 by 300 QR bitmap with no margin and version 0, which lets GeraQRCode choose
        // the version.
        PrintImage(GeraQRCode(item, 300, 300, 0, 0), 0);
        // After the image, the list holds only the entry that InitBuffer starts it with. The two
        // line breaks added next stay buffered until the next flush.
        ShowList(false, false);
        NewLine();
        NewLine();
    }

    @Override
    public void LMultiLine(String texto, boolean Alinhado) {
        // Only "\n" splits the text; any other line break characters inside a piece are passed to
        // LimpaLineBreaks.
        String[] values = texto.split("\n");
        for (String linha : values) {
            // With Alinhado the line break comes before each piece, otherwise after it, so a
            // trailing break is left in the buffer only when Alinhado is false.
            if (Alinhado) {
                NewLine();
            }
            L(BluetoothPrinter.LimpaLineBreaks(linha));
            if (!Alinhado) {
                NewLine();
            }
        }
    }

    /**Imprime codigo de barras 1D com largura de modulo 2 (GS w 2)*/
    @Override
    public void printBarCode1D(String item, int typebarcode, int zoom, float concetration, boolean showcodigo) {
        // Flushes earlier content so the barcode commands start on a freshly reset buffer.
        ShowList();

        try {
            String cmdAltura = "" + 29 + "+" + 104 + "+" + 100;

            m_printobj.add(new PrintObject(cmdAltura, null));
            String cmdLargura = "" + 29 + "+" + 119 + "+" + 2;

            m_printobj.add(new PrintObject(cmdLargura, null));
            // Each character is appended as its decimal UTF-16 code, after a length value. For
            // example, item "AB" gives "29+107+73+2+65+66+0". ShowList later keeps only the low 8
            // bits of each value.
            String codigo = "" + 29 + "+" + 107 + "+" + 73;
            codigo += "+" + item.length();
            int controlindex = 0;
            for (controlindex = 0; controlindex < item.length(); controlindex++) {
                codigo += "+" + String.valueOf((int) item.substring(controlindex, controlindex + 1).toCharArray()[0]);
            }
            codigo += "+" + 0;
            m_printobj.add(new PrintObject(codigo, null));

            if (showcodigo) {
                // The human-readable text goes on its own line below the bars, attached to the
                // NewLine entry.
                NewLine();
                L(item, 0);
            }
            NewLine();
            // Sends the barcode commands at once instead of leaving them buffered.
            ShowList();

        } catch (Exception e) {
            e.printStackTrace();
            mLastErrorMessage = e.getMessage();
        }
    }
    //**************************************************************************


    //**************************************************************************
    //**************************Mtodos Privados da Class*********************
    //**************************************************************************
    private void InitBuffer(boolean inicializar) {
        // Always replaces the list instead of clearing it, which drops anything that was not yet
        // sent.
        m_printobj = new ArrayList<PrintObject>();
        if (inicializar) {
            // A started buffer opens with the control entry 27+64, so it is sent at the start of
            // every flush.
            m_printobj.add(new PrintObject("27+64", null));
        }
        // When no initial command is requested, an empty control entry is added so the list is
        // never empty. Text methods read the element at size() - 1.
        if (m_printobj.size() == 0) {
            m_printobj.add(new PrintObject("", null));
        }
    }

    @Override
    public void ClearBuffer() {
    }

    /**
     * Returns "UTF-8" as soon as any character is above 0xFF. Otherwise it returns null, and the
     * QR writer keeps ZXing's default character set.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        // Very crude at the moment
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Returns null when ZXing rejects the content, for example content that does not fit the
     * chosen version.
     */
    private static Bitmap GeraQRCode(String contents, int width, int height, int Margin, int version) {
        BarcodeFormat format = BarcodeFormat.QR_CODE;

        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, Margin);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        // An explicit version is always used. With 0, content of up to 180 characters is forced to
        // version 9, and longer content lets the writer pick.
        if (version != 0) {
            hints.put(EncodeHintType.QR_VERSION, version);
        } else {
            if (contents.length() <= 180) {
                hints.put(EncodeHintType.QR_VERSION, 9);
            }
        }

        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;

        try {
            result = writer.encode(contents, format, width, height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        } catch (WriterException ex) {
            return null;
        }

        // The bitmap takes the size of the encoded matrix, which is not necessarily the width and
        // height requested.
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];

        // Fills the pixel array row by row, with index y * w + x, to match the stride w given to
        // setPixels.
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

        return bitmap;
    }
    //**************************************************************************

}
