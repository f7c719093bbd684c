/*
 * Drives a Zebra mobile printer over Bluetooth by buffering output as a list of PrintObject
 * entries and writing them through one static connection shared by every instance. StartPrinter
 * opens that connection, obtains the SDK printer object and seeds the buffer. L, R and C then
 * merge text into the fixed-width string of the last entry. PFont and SetBold append CPCL commands
 * to that entry, and NewLine starts a new entry. ShowList concatenates each entry's control text
 * and line text, writes them in timed batches and then resets the buffer; images, QR codes and
 * barcodes flush pending text before sending their own commands. StartPrinter must succeed before
 * any text or flush call, because those calls read the buffer's last element.
 */
package pt.elsif.bluetoothprinterlib;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ZebraMZ320Printer implements PrinterBase {

    private String mPrinterAddress = "";
    private PrinterBase.onBluetoothPrinterReadyListener mPrinterReady;
    private Context mctx;
    private int mRequestCode = 0;
    private String mLastErrorMessage = "";
    /**
     * Line width in characters used by the merge methods; PFont_Base overwrites it for the fonts
     * it recognises.
     */
    private int mPrintCols = 48;
    private float mPaperWidth = 75.5f;

    /**
     * Pause in milliseconds that ShowList sleeps after each batched write.
     */
    private int mDelayPrintObj = 100;

    /**
     * Batch size for ShowList: a write happens at every index divisible by this value, so with 5
     * the writes happen at indexes 0, 5, 10 and so on.
     */
    private int mNumPrintObj = 5;

    //Variaveis fonte
    private int mFontSize = 7;
    /**
     * Font and size last passed to PFont_Base, stored even when unsupported, and used by the
     * barcode and QR code methods to restore the form-feed setting.
     */
    private int mFont = 0;

    /**
     * Pending output; the last element is always the line that L, R, C, PFont and SetBold edit,
     * and InitBuffer guarantees at least one element.
     */
    private ArrayList<PrintObject> m_printobj;

    //Conection to Zebra printer
    private static BluetoothConnection m_printerconn;
    /**
     * Created lazily from the connection and reset to null whenever a new connection is built, so
     * it always wraps the current connection.
     */
    private static ZebraPrinter m_printer;


    private static final int zebraResolution = 8; //MZ 320 - 8 dots/mm


    @Override
    public void setOnBluetoothPrinterReadyListener(PrinterBase.onBluetoothPrinterReadyListener listener) {
        this.mPrinterReady = listener;
    }

    @Override
    public void PrinterBase_Const(Context ctx, BluetoothAdapter mBluetoothAdapter) {
        //zebra não usa bluettothadapter como parametro
        mctx = ctx;
    }

    @Override
    public void StartPrinter(String deviceMacAddress, int RequestCode) {
        // Accepts addresses written with dots as well as colons, for example 00.11.22.33.44.55
        // becomes 00:11:22:33:44:55.
        mPrinterAddress = deviceMacAddress.replace(".", ":");
        mRequestCode = mRequestCode;
        mLastErrorMessage = "";
        boolean connected;

        //ligar à impressora

        if (m_printerconn == null) {
            m_printerconn = new BluetoothConnection(mPrinterAddress);
            m_printer = null;
        }

        connected = false;

        try {
            m_printerconn.open();
            if (!m_printerconn.isConnected())
                m_printerconn.open();

            if (m_printer == null) {
                m_printer = ZebraPrinterFactory.getInstance(m_printerconn);
            }

            // On success the buffer holds one empty entry, and the LATIN9 country command is
            // appended below as the next entry.
            InitBuffer(false);
            connected = true;

        } catch (ConnectionException e) {
            mLastErrorMessage = e.getMessage();
            // Dropping the connection on failure makes the next StartPrinter build a new one from
            // the address it is given.
            m_printerconn = null;
        } catch (ZebraPrinterLanguageUnknownException e) {
            mLastErrorMessage = e.getMessage();
            m_printerconn = null;
        }

        if (connected) {
            //câmbio EURO
            m_printobj.add(new PrintObject("! U1 COUNTRY LATIN9\r\n", null));
        } else {
            if (m_printerconn != null) {
                if (m_printerconn.isConnected()) {
                    try {
                        m_printerconn.close();
                    } catch (ConnectionException e) {
                        mLastErrorMessage = e.getMessage();
                    }
                    m_printerconn = null;
                }
            }
        }
        if (mPrinterReady != null) {
            // The listener receives the RequestCode argument of this call and the normalised
            // address, whether or not the connection succeeded.
            mPrinterReady.onBluetoothPrinterReady(connected, RequestCode, mPrinterAddress);
        }
    }

    @Override
    public void setPrintCols(int numCols) {
        this.mPrintCols = numCols;
    }

    @Override
    public int getPrintCols() {
        return mPrintCols;
    }

    @Override
    public void setPaperWidth(float pWidth) {
        this.mPaperWidth = pWidth;
    }

    @Override
    public float getPaperWidth() {
        return this.mPaperWidth;
    }

    @Override
    public void L(String buffer) {
        L_base(buffer, 0);
    }

    @Override
    public void L(String buffer, int Position) {
        L_base(buffer, Position);
    }

    /**
     * Truncates to maxlength characters before placing the text, so L("ABCDEF", 1, 3) writes only
     * "ABC".
     */
    @Override
    public void L(String buffer, int Position, int maxlength) {
        String strbuffer;
        if (buffer.length() > maxlength) {
            strbuffer = buffer.substring(0, maxlength);
        } else {
            strbuffer = buffer;
        }
        L_base(strbuffer, Position);
    }

    /**
     * Overwrites part of the current line instead of appending: Position is one-based, so text
     * starts at index nSpaces - 1, and both 0 and 1 start at index 0. For example, with a line
     * "0123456789" and L_base("xy", 3), the result is "01" + "xy" + "456789". Text that reaches
     * past the line end makes the line longer than the column count.
     */
    private void L_base(String buffer, int nSpaces) {
        buffer = BluetoothPrinter.CheckStrings(buffer);
        PrintObject obj = m_printobj.get(m_printobj.size() - 1);
        // An entry created by NewLine or InitBuffer has no line text yet, so a filler for the full
        // column count becomes the base that the new text is merged into.
        if (obj.printObj == null) {
            obj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
        }

        String strobj;
        try {
            strobj = (String) obj.printObj;
        } catch (Exception ex) {
            if (obj.printObj == null) {
                obj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                strobj = (String) obj.printObj;
            } else {
                NewLine();
                obj = m_printobj.get(m_printobj.size() - 1);
                obj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                strobj = (String) (obj.printObj);
            }
        }

        try {
            if (nSpaces > 0) {
                // If the line is shorter than the start column, it is padded first so that
                // substring(0, nSpaces - 1) cannot run out of range.
                if (strobj.length() < nSpaces - 1) {
                    strobj += BluetoothPrinter.GetFiller((nSpaces - 1) - strobj.length());
                }

                buffer = strobj.substring(0, nSpaces - 1) + buffer;
            }
            if (buffer.length() < strobj.length()) {
                buffer += strobj.substring(buffer.length());
            }

        } catch (Exception ex) {
            // Any failure during the merge replaces the line with the exception message.
            buffer = ex.getMessage();
        }
        obj.printObj = buffer;
    }

    @Override
    public void R(String buffer) {
        R_base(buffer,0);
    }

    @Override
    public void R(String buffer ,int maxcol) {
        R_base(buffer, maxcol);
    }

    /**
     * Right-aligns text so that it ends just before index maxcol, where 0 means the full column
     * count. For example, with 48 columns R("9,99") keeps the first 44 characters of the line,
     * puts the text at indexes 44 to 47, and appends whatever the line holds past index 48.
     */
    private void R_base(String buffer, int maxcol) {
        buffer = BluetoothPrinter.CheckStrings(buffer);
        if (maxcol == 0) {
            maxcol = getPrintCols();
        }

        PrintObject obj = m_printobj.get(m_printobj.size() - 1);
        if (obj.printObj == null) {
            obj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
        }

        String strobj;
        try {
            strobj = (String) obj.printObj;
        } catch (Exception ex) {
            if (obj.printObj == null) {
                obj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                strobj = (String) obj.printObj;
            } else {
                NewLine();
                obj = m_printobj.get(m_printobj.size() - 1);
                obj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                strobj = (String) (obj.printObj);
            }
        }

        try {
            if ((maxcol - buffer.length()) > 0) {
                // Padding makes the line at least as long as the prefix taken next.
                if (strobj.length() < (maxcol - buffer.length())) {
                    strobj += BluetoothPrinter.GetFiller((maxcol - buffer.length()) - strobj.length());
                }
                buffer = strobj.substring(0, (maxcol - buffer.length())) + buffer;
                if (maxcol < strobj.length()) {
                    buffer += strobj.substring(maxcol);
                }
            } else if (buffer.length() < strobj.length()) {
                // Text as long as maxcol or longer starts at the first column.
                buffer += strobj.substring(buffer.length());
            }
        } catch (Exception ex) {
            buffer = ex.getMessage();
        }
        obj.printObj = buffer;
    }


    @Override
    public void C(String texto) {
        C_base(texto, 0, getPrintCols());

    }

    @Override
    public void C(String buffer, int centro) {
        // Spans the text evenly around column centro: with centro 24 and "ABCD", the span is 22 to
        // 26, and C_base places the text there unchanged because it fills that span exactly.
        int center_index_a = (centro - (buffer.length() / 2));
        int center_index_b = (centro + (buffer.length() / 2));
        C_base(buffer, center_index_a, center_index_b);
    }

    @Override
    public void C(String buffer, int startpos, int endpos) {
        C_base(buffer, startpos, endpos);
    }

    /**
     * Centres text inside the span startpos to endpos when it is shorter than the span. For
     * example, C("ABC") on 48 columns gives len 48, startpos 0 + 24 - 1 = 23 and endpos 26, so
     * characters 23 to 25 are replaced. Text longer than the span starts at startpos and replaces
     * characters only up to endpos, so the line grows.
     */
    private void C_base(String buffer, int startpos, int endpos) {
        buffer = BluetoothPrinter.CheckStrings(buffer);
        try {
            int len = endpos - startpos;
            if (buffer.length() < len) {
                startpos = startpos + (len/2) - (buffer.length() / 2);
                endpos = startpos + buffer.length();
            }

            PrintObject obj = m_printobj.get(m_printobj.size() - 1);
            if (obj.printObj == null)
                obj.printObj = BluetoothPrinter.GetFiller(getPrintCols());

            String strobj;
            try {
                strobj = (String) obj.printObj;
            } catch (Exception ex) {
                if (obj.printObj == null) {
                    obj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                    strobj = (String) obj.printObj;
                } else {
                    NewLine();
                    obj = m_printobj.get(m_printobj.size() - 1);
                    obj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                    strobj = (String) obj.printObj;
                }
            }

            if (startpos - strobj.length() > 0) {
                strobj += BluetoothPrinter.GetFiller(startpos - strobj.length());
            }

            String cb = strobj.substring(0, startpos);
            cb += buffer;
            if (strobj.length() > endpos)
                cb += strobj.substring(endpos);

            obj.printObj = cb;
        } catch (Exception ex) {
            // Failures here are only printed to standard output, and the line keeps its previous
            // content.
            System.out.print(ex.getMessage());
        }
    }

    //default font
    @Override
    public void PFont() {
        // Font 7 size 0, which GetFontHeightFromFont maps to 12.
        PFont_Base(7, 0);
    }

    @Override
    public void PFont(int font_size) {
        // The single argument is taken as a size of font 7, so only sizes 0 and 1 are supported
        // through this overload.
        PFont_Base(7, font_size);
    }

    @Override
    public void PFont(int font, int font_size) {
        PFont_Base(font, font_size);
    }

    /**
     * Appends a CPCL SETLP command with font, size and looked-up height to the current entry's
     * control text, so it takes effect before that line's text when ShowList writes it. An
     * unsupported pair appends a plain message line instead. The column count changes only for the
     * four font constants tested below, and any other font keeps the previous width.
     */
    private void PFont_Base(int font, int font_size) {
        PrintObject obj = m_printobj.get(m_printobj.size() - 1);
        String cmd;
        int fontNum = GetFontHeightFromFont(font, font_size);
        if (fontNum < 0) {
            cmd = "Fonte não suportada!\r\n";
        } else {
            cmd = "! U1 SETLP " + String.valueOf(font) + " " +String.valueOf(font_size) + " " + String.valueOf(fontNum) + "\r\n";
        }

        if (font == BluetoothPrinter.ZFONT_Warwick_P4){
            setPrintCols(48);
        }else if (font == BluetoothPrinter.ZFONT_Standard_P1){
            if (font_size == 0){
                setPrintCols(72);
            }else if (font_size == 1){
                setPrintCols(36);
            }else if (font_size == 2){
                setPrintCols(72);
            }else if (font_size == 3){
                setPrintCols(36);
            }else if (font_size == 4){
                setPrintCols(18);
            }else if (font_size == 5){
                setPrintCols(36);
            }else if (font_size == 6){
                setPrintCols(18);
            }
        }else if (font == BluetoothPrinter.ZFONT_OCRA_P2NA){
            setPrintCols(28);
        }else if(font == BluetoothPrinter.ZFONT_MICR_P3NA){
            setPrintCols(20);
        }
        obj.controlString += cmd;
        mFont = font;
        mFontSize = font_size;
    }

    @Override
    public void SetBold(int bold) {
        PrintObject obj = m_printobj.get(m_printobj.size() - 1);
        String cmd = "! U1 SETBOLD " + String.valueOf(bold) + "\r\n";
        // The bold value is passed through as given, with no range check.
        obj.controlString += cmd;
    }

    @Override
    public void NewLine() {
        m_printobj.add(new PrintObject("\r\n", null));
    }

    @Override
    public void PrintImage(Bitmap bmp, int x) {
        PrintImage_base(bmp, x, 0, 0);
    }

    @Override
    public void PrintImage(Bitmap bmp, int x, int width, int height) {
        PrintImage_base(bmp, x, width, height);
    }

    private void PrintImage_base(Bitmap bmp, int x, int width, int height) {

        // Pending text is flushed first so that it prints above the image; that flush also resets
        // the buffer.
        ShowList(false, false);
        try {
            ZebraImageAndroid zbmp = new ZebraImageAndroid(bmp);
            m_printer.printImage(zbmp, x, 0, width, height, false);

        } catch (ConnectionException e) {
            mLastErrorMessage = e.getMessage();
            return;
        }
        // After a successful image the buffer restarts without the LATIN9 command and holds two
        // empty entries, because InitBuffer(false) already adds one.
        InitBuffer(false);
        m_printobj.add(new PrintObject("", null));
    }

    @Override
    public void ShowList() {
        ShowList(false, false);
    }

    @Override
    public void ShowList(boolean Clear, boolean FirstItem) {
        PrintObject pi;
        if (FirstItem) {
            NewLine(); //acrescentar linha para forçar buffer
        }
        String buffer = "";
        for (int i = 0; i < m_printobj.size(); i++) {
            pi = m_printobj.get(i);
            // Each entry contributes its control commands before its line text, so font and bold
            // changes precede the text they apply to.
            if (pi.controlString.compareTo("") != 0) {
                pi.controlString.getBytes();
                buffer += pi.controlString;
            }
            String strobj = "";
            if (pi.printObj != null) {
                // Line text that is not a String is skipped silently.
                try {
                    strobj = (String) pi.printObj;
                    strobj.getBytes();
                    buffer += strobj;
                } catch (Exception ex) {
                }
            }
            if (mNumPrintObj == 0) {
                // Forces a batch size of at least 1, because the modulo below would throw on zero.
                mNumPrintObj = 1;
            }
            if (i % mNumPrintObj == 0) {
                if (buffer.getBytes().length > 0) {
                    try {
                        m_printerconn.write(buffer.getBytes());
                        // Write and sleep failures are recorded in the last error message and the
                        // loop continues with the next batch, so one failed batch does not stop
                        // the rest.
                        java.lang.Thread.sleep(mDelayPrintObj);
                    } catch (ConnectionException e) {
                        e.printStackTrace();
                        mLastErrorMessage = e.getMessage();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mLastErrorMessage = e.getMessage();
                    }
                }
                buffer = "";
            }

        }
        if (buffer.length() > 0) {
            try {
                // The final partial batch is written without the pause.
                m_printerconn.write(buffer.getBytes());
            } catch (ConnectionException e) {
                e.printStackTrace();
                mLastErrorMessage = e.getMessage();
            }
        }
        // Every flush leaves a fresh buffer whose only entry carries the LATIN9 command, so the
        // country setting is sent again with the next output.
        InitBuffer(true);
    }

    /**
     * Flushes with a trailing line break, then closes and drops the connection, so the next
     * StartPrinter connects to the address it is given. After a failed start there is nothing to
     * end.
     */
    @Override
    public void EndPrinterTask() {
        if (m_printerconn == null || m_printobj == null)
            return;
        if (m_printobj.size() > 0)
            ShowList(true, true);
        //desligar impressora
        try {
            m_printerconn.close();
        } catch (ConnectionException e) {
            mLastErrorMessage = e.getMessage();
        }

        // A second close is attempted, ignoring any error, only if the connection still reports
        // itself connected after the first close.
        if (m_printerconn.isConnected()) {
            try {
                m_printerconn.close();
            } catch (Exception ex) {
            }
        }
        m_printerconn = null;
    }

    @Override
    public void printQRCode(String data, int size, String Label) {

        // Label must not be null; a blank label skips the caption, otherwise the caption is
        // printed in the default font before the code.
        if (Label.trim().length() > 0) {
            PFont();
            L(Label);
            NewLine();
        }

        ShowList(false, false);

        String cmd;

        // CPCL sequence: the form feed is set to zero so the label does not advance to the next
        // form, then a one-copy label of size millimetres (converted to dots) holds a centred
        // model 2 QR code with unit size 5, and finally the form feed is restored from the current
        // font's height.
        cmd = "! UTILITIES\r\nSETFF " + zebraConvert(0) + " 0\r\n";
        cmd = cmd + "PRINT\r\n";
        cmd = cmd + "! 0 200 200 " + zebraConvert(size) + " 1\r\n";
        cmd = cmd + "CENTER\r\n";
        cmd = cmd + "B QR 0 0 M 2 U 5\r\n";
        // The data follows the MA, prefix unchanged, so it is sent without escaping.
        cmd = cmd + "MA," + data + "\r\n";
        cmd = cmd + "ENDQR\r\n";
        cmd = cmd + "FORM\r\n";
        cmd = cmd + "PRINT\r\n";


        cmd = cmd + "! UTILITIES\r\n";
        cmd = cmd + "SETFF " + zebraConvert(GetFontHeightFromFont(mFont, mFontSize)) + " 0\r\n";
        cmd = cmd + "PRINT\r\n";

        // After the flush above, the only entry is the LATIN9 entry; its control text is replaced,
        // so this batch is sent without the country command.
        m_printobj.get(m_printobj.size() - 1).controlString = cmd;

        ShowList(false, false);
        InitBuffer(true);
    }

    @Override
    public String getLastErrorMessage() {
        return mLastErrorMessage;
    }

    /**
     * Replaces the list rather than clearing it, and always leaves at least one entry: the LATIN9
     * command when addLatin9 is set, otherwise an empty entry.
     */
    private void InitBuffer(boolean addLatin9) {
        m_printobj = new ArrayList<PrintObject>();

        //câmbio EURO
        if (addLatin9) {
            m_printobj.add(new PrintObject("! U1 COUNTRY LATIN9\r\n", null));
        }

        if (m_printobj.size() == 0) {
            m_printobj.add(new PrintObject("", null));
        }
    }

    @Override
    public void LMultiLine(String buffer, boolean newlinebegin) {
        // String.split drops trailing empty strings, so "a\nb\n" prints two lines, while "a\n\nb"
        // prints an empty line between a and b.
        String[] linhas = buffer.split("\n");
        for (String linha : linhas) {
            if (newlinebegin) {
                NewLine();
            }

            L(BluetoothPrinter.LimpaLineBreaks(linha));

            if (!newlinebegin) {
                NewLine();
            }
        }
    }

    @Override
    public void ClearBuffer() {

    }

    @Override
    public void printBarCode1D(String buffer, int Type, int module, float width, boolean HRI) {

        // Ends the current line and flushes it so the barcode prints on its own; because NewLine
        // always adds an entry, the list holds more than one entry here.
        NewLine();
        if (m_printobj.size() > 1) { //imprimir qualquer linha pendente
            ShowList(false, false);
        }

        String tipo = ConvertBarCodes(Type);
        String cmd;

        int height = module;
        // With human-readable text, 4 mm are added to the label height to leave room for the text
        // under the bars.
        if (HRI) {
            height += 4;
        }

        cmd = "! UTILITIES\r\nSETFF " + zebraConvert(0) + " 0\r\n";
        cmd += "PRINT\r\n";
        cmd += "! 0 200 200 " + zebraConvert(height) + " 1\r\n";
        cmd += "CENTER\r\n";

        if (HRI) {
            cmd = cmd + "BARCODE-TEXT 7 0 5\r\n";
        }

        // In CPCL BARCODE field order the values are narrow bar 1, ratio 1, bar height from
        // module, x position from width, and y position 0, with millimetre values converted to
        // dots.
        cmd = cmd + "BARCODE " + tipo + " 1 1 " + zebraConvert(module) + " " + zebraConvert(width) + " 0 " + buffer + "\r\n";

        if (HRI) {
            cmd = cmd + "BARCODE-TEXT OFF\r\n";
        }
        cmd = cmd + "FORM\r\n";
        cmd = cmd + "PRINT\r\n";

        cmd = cmd + "! UTILITIES\r\n";
        cmd = cmd + "SETFF " + zebraConvert(GetFontHeightFromFont(mFont, mFontSize)) + " 0\r\n";
        cmd = cmd + "PRINT\r\n";

        m_printobj.get(m_printobj.size() - 1).controlString = cmd;

        ShowList(false, false);
        InitBuffer(true);
    }

    /**
     * Converts millimetres to dots at 8 dots per millimetre and formats the result with at most
     * two decimals, so 2.5 gives "20" and 0.3 gives "2.4". DecimalFormat follows the default
     * locale, so a decimal comma is replaced with a dot for CPCL.
     */
    private static String zebraConvert(float size) {
        size = size * zebraResolution;
        DecimalFormat form = new DecimalFormat("#######.##");
        String strsize = form.format(size);
        strsize = strsize.replace(",", ".");
        return strsize;
    }

    @Override
    public void setDelayPrintObj(int time) {
        mDelayPrintObj = time;
    }

    @Override
    public int getDelayPrintObj() {
        return this.mDelayPrintObj;
    }

    @Override
    public void setNumPrintObj(int qtd) {
        mNumPrintObj = qtd;
    }

    @Override
    public int getNumPrintObj() {
        return this.mNumPrintObj;
    }

    /**
     * Maps this library's barcode type codes to CPCL barcode names; -1 and 18 both give "128", and
     * unknown codes give an empty name.
     */
    private String ConvertBarCodes(int Type) {
        String retval;

        switch (Type) {
            case -1:
                retval = "128";
                break;
            case 1:
                retval = "UPCA";
                break;
            case 2:
                retval = "UPCA2";
                break;
            case 3:
                retval = "UPCA5";
                break;
            case 4:
                retval = "UPCE";
                break;
            case 5:
                retval = "UPCE2";
                break;
            case 6:
                retval = "UPCE5";
                break;
            case 7:
                retval = "EAN13";
                break;
            case 8:
                retval = "EAN132";
                break;
            case 9:
                retval = "EAN135";
                break;
            case 10:
                retval = "EAN8";
                break;
            case 11:
                retval = "EAN82";
                break;
            case 12:
                retval = "EAN85";
                break;
            case 13:
                retval = "39";
                break;
            case 14:
                retval = "39C";
                break;
            case 15:
                retval = "F39";
                break;
            case 16:
                retval = "F39C";
                break;
            case 17:
                retval = "93";
                break;
            case 18:
                retval = "128";
                break;
            case 19:
                retval = "UCCEAN128";
                break;
            case 20:
                retval = "CODABAR";
                break;
            case 21:
                retval = "CODABAR16";
                break;
            default:
                retval = "";
                break;
        }

        return retval;
    }

    // returns -1 when the font/size combination is not supported
    private static int GetFontHeightFromFont(int font, int font_size) {
        switch (font) {
            case 0:
                if (font_size == 0){
                    return 6;
                }else if (font_size == 1){
                    return 9;
                }else if (font_size == 2){
                    return 14;
                }else if (font_size == 3 || font_size == 4){
                    return 16;
                }else if (font_size == 5){
                    return 32;
                }else if (font_size == 6){
                    return 36;
                }
                return -1;
            case 1:
                if (font_size == 0){
                    return 48;
                }
                return -1;
            case 2:
                if (font_size == 0){
                    return 8;
                }else if (font_size == 1){
                    return 20;
                }
                return -1;
            case 4:
                if (font_size == 0){
                    return 20;
                }else if (font_size == 1){
                    return 94;
                }else if (font_size == 2){
                    return 45;
                }else if (font_size == 3){
                    return 90;
                }else if (font_size == 4){
                    return 180;
                }else if (font_size == 5){
                    return 270;
                }else if (font_size == 6){
                    return 360;
                }else if (font_size == 7){
                    return 450;
                }
                return -1;
            case 5:
                if (font_size == 0){
                    return 24;
                }else if (font_size == 1){
                    return 48;
                }else if (font_size == 2){
                    return 46;
                }else if (font_size == 3){
                    return 92;
                }
                return -1;
            case 6:
                if (font_size == 0){
                    return 28;
                }
                return -1;
            case 7:
                if (font_size == 0){
                    return 12;
                }else if (font_size == 1){
                    return 36;
                }
                return -1;
            default:
                return -1;
        }
    }
}
