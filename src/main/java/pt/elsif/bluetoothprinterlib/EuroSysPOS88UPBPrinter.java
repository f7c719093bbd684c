/*
 * Drives an ESC/POS-style receipt printer over a Bluetooth RFCOMM socket, building the output
 * first in an in-memory list of PrintObject entries. StartPrinter must succeed first: it opens the
 * socket and streams and creates the list, which every text, font and barcode call then appends to
 * or edits. The last list entry is the line under construction; L, R and C overlay text onto its
 * space-padded string at given columns, and NewLine, SetBold or a font change starts a new entry.
 * ShowList walks the list, writing each control string as bytes and then the text, and then resets
 * the list. Images and QR codes flush the list first and then write straight to the stream.
 */
package pt.elsif.bluetoothprinterlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class EuroSysPOS88UPBPrinter implements PrinterBase {
    private Context mctx;
    private String mPrinterAddress = "";
    private int mRequestCode = 0;
    private onBluetoothPrinterReadyListener mPrinterReady;
    private String mLastErrorMessage = "";
    /**
     * Width in characters of the blank lines that L, R and C fill; PFont_Base overwrites it with
     * 48 or 62 depending on the font.
     */
    private int mPrintCols = 48;
    /**
     * Only stored and returned through its accessors; no layout code here reads it.
     */
    private float mPaperWidth = 75.5f;
    //Bluetooth Device Objects
    private BluetoothAdapter mBlueAdapter = null;
    private BluetoothSocket mBlueSocket = null;
    private BluetoothDevice mBlueDevice = null;
    //Stream Objects
    private OutputStream mOutputStream = null;
    private InputStream mInputStream = null;

    /**
     * Pending print queue. It is null until StartPrinter succeeds, and its last element is the
     * line that L, R and C write into, so InitBuffer never leaves it empty.
     */
    private ArrayList<PrintObject> m_printobj;

    /**
     * Font state read by getFont to build the print-mode byte; PFont_Base clears all four fields
     * on each call.
     */
    private int mtempfont = 0;
    private boolean memphasize = false;
    private boolean mdblheight = false;
    private boolean mdblwidth = false;
    /**
     * Milliseconds ShowList sleeps before each control byte and each text line it writes, pacing
     * the data sent over the Bluetooth link.
     */
    private int mDelayPrintObj = 100;
    /**
     * Only stored and returned through its accessors.
     */
    private int mNumPrintObj = 5;


    @Override
    public void setOnBluetoothPrinterReadyListener(onBluetoothPrinterReadyListener l) {
        mPrinterReady = l;
    }

    @Override
    public void PrinterBase_Const(Context ctx, BluetoothAdapter blapter) {
        mctx = ctx;
        mBlueAdapter = blapter;
    }

    @Override
    public void StartPrinter(String addr, int reqc) {
        // Set to true only after connect and both streams succeed; it decides whether the buffer
        // is created or the socket closed, and it is reported to the listener.
        boolean bInit = false;

        //vamos definir qual a impressora a usar
        mPrinterAddress = addr;

        // Cleared first so a previous printer is not reused; if no bonded device has the address
        // it stays null, and the socket call below throws NullPointerException, which is caught as
        // a failed start.
        mBlueDevice = null;
        Set<BluetoothDevice> nPaired = mBlueAdapter.getBondedDevices();
        for (BluetoothDevice bt : nPaired) {
            if (bt.getAddress().equals(mPrinterAddress)) {
                //found the printer to use
                mBlueDevice = bt;
                break;
            }
        }

        try {
            // The standard Serial Port Profile UUID, so the RFCOMM socket targets the printer's
            // serial service.
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            //Create the RFCOMM channel
            mBlueSocket = mBlueDevice.createRfcommSocketToServiceRecord(uuid);
            //Connect to the printer
            mBlueSocket.connect();

            mOutputStream = mBlueSocket.getOutputStream();
            mInputStream = mBlueSocket.getInputStream();
            bInit = true;

        } catch (NullPointerException e) {
            e.printStackTrace();
            // Only the message is kept; getLastErrorMessage exposes it after the listener reports
            // failure.
            mLastErrorMessage = e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            mLastErrorMessage = e.getMessage();
        }

        if (bInit) {
            InitBuffer(true);
        } else {
            // On failure the socket and any streams already obtained are closed and m_printobj is
            // left untouched, so if no start has ever succeeded EndPrinterTask returns early.
            if (mBlueSocket != null) {
                try {
                    mBlueSocket.close();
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

        // The listener is told about both success and failure and gets the caller's request code
        // back unchanged.
        if (mPrinterReady != null) {
            mPrinterReady.onBluetoothPrinterReady(bInit, reqc, mPrinterAddress);
        }
    }

    @Override
    public void setPrintCols(int ncols) {
        mPrintCols = ncols;
    }

    @Override
    public int getPrintCols() {
        return mPrintCols;
    }

    @Override
    public void setPaperWidth(float width) {
        mPaperWidth = width;
    }

    @Override
    public float getPaperWidth() {
        return mPaperWidth;
    }

    @Override
    public void L(String nMsg) {
        //overload without Max Length
        L_base(nMsg, 0);
    }

    @Override
    public void L(String nMsg, int nStartCol) {
        //overload without Max Length
        L_base(nMsg, nStartCol);
    }

    @Override
    public void L(String nMsg, int nStartCol, int nMaxLength) {
        //overload with Max Length
        if (nMsg.length() > nMaxLength) {
            // Truncates to nMaxLength before placement so the text cannot run past that width; a
            // negative length throws StringIndexOutOfBoundsException.
            nMsg = nMsg.substring(0, nMaxLength);
        }
        L_base(nMsg, nStartCol);
    }

    /**
     * Overlays nMsg onto the current line starting at 1-based column nStartCol and keeps the
     * line's characters before and after it. Example: on a 48-space line, start column 5 with "AB"
     * gives 4 spaces, "AB", then the line from index 6, which is still 48 characters; start column
     * 0 puts the text at the very beginning.
     */
    private void L_base(String nMsg, int nStartCol) {
        String nFiller = "";
        String nString = "";

        //check all the strings to remove unwanted chars
        //in Portuguese Letters
        nMsg = BluetoothPrinter.CheckStrings(nMsg);

        // Needs the list built by StartPrinter; the last entry is the line being composed.
        PrintObject pt = m_printobj.get(m_printobj.size() - 1);

        // An entry made by NewLine or a font change has no text, so it gets a blank line of
        // getPrintCols spaces to overlay.
        if (pt.printObj == null) {
            //if field is null then lets set it as blank
            pt.printObj = BluetoothPrinter.GetFiller(getPrintCols());
        }
        // If the entry holds something other than a String, the cast fails and a new line entry is
        // started instead of overwriting it.
        try {
            nFiller = (String) pt.printObj;
        } catch (Exception e) {
            if (pt.printObj == null) {
                //if field is null then lets set it as blank
                pt.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                nFiller = (String) pt.printObj;
            } else {
                NewLine();

                pt = m_printobj.get(m_printobj.size() - 1);
                //reset it again
                pt.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                nFiller = (String) pt.printObj;
            }
        }
        try {
            if (nStartCol > 0) {
                // Pads with spaces when the line is shorter than the start column; for example,
                // the empty entry left by SetBold with start column 5 becomes 4 spaces.
                if (nFiller.length() < (nStartCol - 1)) {
                    //se a linha tem menos caracteres
                    //que de ser usados totalmente na string
                    //vamos acertar o tamanho da mesma a prencher com espacos
                    nFiller = nFiller + BluetoothPrinter.GetFiller((nStartCol - 1) -
                            nFiller.length());
                }
                nString = nFiller.substring(0, nStartCol - 1);
            }
            nString = nString + nMsg;
            // Text shorter than the line keeps the line's tail; longer text just makes the line
            // longer.
            if (nString.length() < nFiller.length()) {
                nString = nString + nFiller.substring(nString.length());
            }
        } catch (Exception e) {
            // On any exception the line is replaced by the exception message, so the message
            // appears in the printout.
            nString = e.getMessage();
        }
        pt.printObj = nString;
    }

    @Override
    public void R(String nMsg) {
        R_base(nMsg, getPrintCols());
    }

    @Override
    public void R(String nMsg, int nEndCol) {
        R_base(nMsg, nEndCol);
    }

    /**
     * Right-aligns nMsg so that its last character sits at 1-based column nEndCol. Example: on a
     * 48-space line, end column 48 with "TOTAL" keeps the first 43 characters and appends "TOTAL",
     * and nothing follows because the end equals the line length.
     */
    private void R_base(String nMsg, int nEndCol) {
        String nFiller = "";
        String nString = "";
        //check all the strings to remove unwanted chars
        //in Portuguese Letters
        nMsg = BluetoothPrinter.CheckStrings(nMsg);

        //no end column given, use the full line
        if (nEndCol == 0) {
            nEndCol = getPrintCols();
        }

        PrintObject pt = m_printobj.get(m_printobj.size() - 1);

        if (pt.printObj == null) {
            //if field is null then lets set it as blank
            pt.printObj = BluetoothPrinter.GetFiller(getPrintCols());
        }
        try {
            nFiller = (String) pt.printObj;
        } catch (Exception e) {
            if (pt.printObj == null) {
                //if field is null then lets set it as blank
                pt.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                nFiller = (String) pt.printObj;
            } else {
                NewLine();

                pt = m_printobj.get(m_printobj.size() - 1);
                //reset it again
                pt.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                nFiller = (String) pt.printObj;
            }
        }
        try {
            // Text at least as long as nEndCol cannot be right-aligned there, so it is placed from
            // the first column instead.
            if ((nEndCol - nMsg.length()) > 0) {
                if (nFiller.length() < (nEndCol - nMsg.length())) {
                    //se a linha tem menos caracteres
                    //que de ser usados totalmente na string
                    //vamos acertar o tamanho da mesma a prencher com espacos
                    nFiller = nFiller + BluetoothPrinter.GetFiller((nEndCol - nMsg.length()) -
                            nFiller.length());
                }
                //vamos tirar a parte que nao prendhemos da string
                nString = nFiller.substring(0, (nEndCol - nMsg.length()));
                nString = nString + nMsg;
                // Characters past nEndCol are kept when the line is longer than the end column.
                if (nEndCol < nFiller.length()) {
                    nString = nString + nFiller.substring(nEndCol);
                }
            } else {
                //text as long as nEndCol or longer starts at the first column
                nString = nMsg;
                if (nMsg.length() < nFiller.length()) {
                    nString = nString + nFiller.substring(nMsg.length());
                }
            }
            pt.printObj = nString;

        } catch (Exception e) {
            // As in L_base, a failure stores the exception message as the line text.
            pt.printObj = e.getMessage();
        }
    }

    @Override
    public void C(String nMsg) {
        C_base(nMsg, 0, getPrintCols());
    }

    @Override
    public void C(String nMsg, int nCenterPoint) {
        // Spans the text around nCenterPoint using integer halving; for example, "ABCDE" around 24
        // gives columns 22 to 26.
        int nStartCol = nCenterPoint - (nMsg.length() / 2);

        int nEndCol = nCenterPoint + (nMsg.length() / 2);

        C_base(nMsg, nStartCol, nEndCol);
    }

    @Override
    public void C(String nMsg, int nStartCol, int nEndCol) {
        C_base(nMsg, nStartCol, nEndCol);
    }

    /**
     * Centres nMsg between zero-based offsets nStartCol and nEndCol when it fits, and otherwise
     * places it from nStartCol. Example: "ABCD" between 0 and 48 has centre 24, start 22 and end
     * 26, giving 22 line characters, "ABCD", then the line from offset 26.
     */
    private void C_base(String nMsg, int nStartCol, int nEndCol) {
        String nFiller = "";
        String nString = "";
        //check all the strings to remove unwanted chars
        //in Portuguese Letters
        nMsg = BluetoothPrinter.CheckStrings(nMsg);

        try {
            int LinePos = 0;
            if (nMsg.length() < (nEndCol - nStartCol)) {
                //vamos calcular o centro da linha
                LinePos = ((nEndCol - nStartCol) / 2) + nStartCol;
                //coloca a msg na pos central da string
                //vamos alterar as pos de inicio e fim da string
                nStartCol = LinePos - (nMsg.length() / 2);
                //desta forma forcamos o centro da string
                nEndCol = (nMsg.length() + nStartCol);
            }

            PrintObject pt = m_printobj.get(m_printobj.size() - 1);

            if (pt.printObj == null) {
                //if field is null then lets set it as blank
                pt.printObj = BluetoothPrinter.GetFiller(getPrintCols());
            }
            try {
                nFiller = (String) pt.printObj;
            } catch (Exception e) {
                if (pt.printObj == null) {
                    //if field is null then lets set it as blank
                    pt.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                    nFiller = (String) pt.printObj;
                } else {
                    NewLine();

                    pt = m_printobj.get(m_printobj.size() - 1);
                    //reset it again
                    pt.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                    nFiller = (String) pt.printObj;
                }
            }
            if ((nStartCol - nFiller.length()) > 0) {
                //se a linha tem menos caracteres
                //que de ser usados totalmente na string
                //vamos acertar o tamanho da mesma a prencher com espacos
                nFiller = nFiller + BluetoothPrinter.GetFiller((nStartCol - nFiller.length()));
            }
            //forcamos o tamanho da primeira parte da string
            nString = nFiller.substring(0, nStartCol);
            //vamos colocar a mensagem no local
            nString = nString + nMsg;
            // The tail after nEndCol is kept only when the line is longer than that; text reaching
            // past the line end just lengthens the line.
            if (nFiller.length() > nEndCol) {
                //ok a nossa string e maior do que o espaco do limite do fim
                //...- vamos respeitar esse parametro
                nString = nString + nFiller.substring(nEndCol);
            }
            pt.printObj = nString;

        } catch (Exception e) {
            // Errors here are only printed to standard output, and the line keeps its old text
            // because the assignment above is skipped.
            System.out.print(e.getMessage());
        }

    }

    @Override
    public void PFont() {
        PFont_Base(BluetoothPrinter.ZFONT_Warwick_P4, 0);
    }

    @Override
    public void PFont(int nOpcao) {
        PFont_Base(BluetoothPrinter.ZFONT_Warwick_P4, nOpcao);
    }

    @Override
    public void PFont(int nFont, int extra) {
        PFont_Base(nFont, extra);
    }

    private void PFont_Base(int nFont, int extra) {
        int nValue0 = 0;
        // A font number above 1 is reset to 0; if it equals ZFONT_Warwick_P4, a positive extra
        // also asks for bold with double height.
        if (nFont > 1) {
            if (nFont == BluetoothPrinter.ZFONT_Warwick_P4) {
                //extra > 0 turns on bold + double height
                if (extra > 0) {
                    nValue0 = 1;
                }
                nFont = 0;
            } else {
                nFont = 0;
            }
        }
        // Each font change clears bold and double size before the new mode is chosen, so an
        // earlier SetBold does not carry over.
        mtempfont = nFont;
        memphasize = false;
        mdblheight = false;
        mdblwidth = false;

        // Font 0 gives 48 columns and font 1 gives 62; later blank lines and R's default end
        // column use this width.
        if (nFont == 0) {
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

        // Each font change adds its own entry, so text written afterwards goes into a fresh line
        // entry that ShowList sends after the mode command.
        PrintObject pt = new PrintObject();

        if (nValue0 != 0) {
            memphasize = true;
            mdblheight = true;
        }
        pt.controlString = getFont();
        m_printobj.add(pt);
    }

    /**
     * Builds an ESC ! (27 33) print-mode command as a plus-separated decimal string: bit 0 is the
     * font, 8 is emphasis, 16 is double height and 32 is double width. Example: font 0 with bold
     * and double height gives 0|8|16 = 24, so the string is "27+33+24".
     */
    private String getFont() {
        byte nValue0 = 0;
        nValue0 = (byte) (nValue0 | (byte) mtempfont);

        if (memphasize) {
            nValue0 = (byte) (nValue0 | 8);
        }

        if (mdblheight) {
            nValue0 = (byte) (nValue0 | 16);
        }

        if (mdblwidth) {
            nValue0 = (byte) (nValue0 | 32);
        }
        return "27+33+" + String.valueOf(nValue0);
    }

    @Override
    public void SetBold(int nOption) {
        if (nOption == 0) {
            memphasize = false;
        } else {
            //True - 1
            memphasize = true;
        }

        // The new entry carries an empty string, so the next L, R or C pads from scratch instead
        // of continuing the previous line's text.
        PrintObject pt = new PrintObject(getFont(), "");
        m_printobj.add(pt);
    }

    @Override
    public void NewLine() {
        // "\r\n" is not a number, so ShowList sends it through its raw-bytes fallback; the null
        // text makes the next write start a blank full-width line.
        PrintObject pt = new PrintObject("\r\n", null);
        m_printobj.add(pt);
    }

    @Override
    public void PrintImage(Bitmap img, int impressora) {
        PrintImage_base(img, impressora, 0, 0);
    }

    @Override
    public void PrintImage(Bitmap img, int impressora, int width, int height) {
        PrintImage_base(img, impressora, width, height);
    }

    private void PrintImage_base(Bitmap img, int impressora, int width, int height) {
        // Queued text is flushed first so the image prints after it; the image then goes straight
        // to the stream instead of through the list.
        ShowList(false, false);

        // Scaling happens only when a size is given, and both width and height are then used as
        // the target size.
        if (width != 0 || height != 0) {
            img = Bitmap.createScaledBitmap(img, width, height, true);
        }
        ESCPOSApi printerImg = new ESCPOSApi(mOutputStream);

        try {
            printerImg.printImage(img, 24);
        } catch (Exception e) {
            mLastErrorMessage = e.getMessage();
            e.printStackTrace();
        }
    }

    @Override
    public void ShowList() {
        ShowList(false, false);
    }

    @Override
    public void ShowList(boolean nCut, boolean nNewLine) {

        // These are appended before sending, so the extra newline and the cut are the last things
        // printed.
        if (nNewLine) {
            NewLine();
        }

        if (nCut) {
            PrintObject pt = new PrintObject("", "");
            // ESC m (27 109) is the ESC/POS partial-cut command.
            pt.controlString = "27+109";
            m_printobj.add(pt);
        }

        for (PrintObject printObject : m_printobj) {
            // An empty control string, as on a plain text entry, sends nothing here.
            if (printObject.controlString.length() > 0) {
                byte[] nCtrlBufor = null;
                // Each plus-separated token is sent as one byte, with a delay before each one;
                // "27+33+24" becomes three bytes and three waits of mDelayPrintObj ms.
                String[] buffer = printObject.controlString.split("[+]");
                try {
                    for (int i = 0; i < buffer.length; i++) {
                        nCtrlBufor = new byte[]{Integer.valueOf(buffer[i]).byteValue()};
                        Thread.sleep(mDelayPrintObj);
                        mOutputStream.write(nCtrlBufor);
                    }

                } catch (Exception e) {
                    // A token that is not a number, such as NewLine's "\r\n", lands here, and the
                    // whole control string is written as its raw bytes instead.
                    try {
                        Thread.sleep(25);
                        mOutputStream.write(printObject.controlString.getBytes());
                    } catch (Exception e2) {
                        System.out.print(e2.getMessage());
                        mLastErrorMessage = e2.getMessage();
                    }
                }

            }
            //send the text part, if any
            if (printObject.printObj != null) {
                String nLineB = printObject.printObj.toString();
                // A line that is blank after trimming is skipped, so a padded empty line prints
                // nothing.
                if (nLineB.trim().length() != 0) {

                    // getBytes uses the platform default charset.
                    byte[] nBufor = nLineB.getBytes();

                    try {
                        Thread.sleep(mDelayPrintObj);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    try {
                        mOutputStream.write(nBufor);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mLastErrorMessage = e.getMessage();
                    }
                }
            }
        }
        // The list is replaced by a new one that starts with ESC @, so every flush resets the
        // printer before the next batch.
        InitBuffer(true);

        try {
            // A fixed one-second pause follows every flush so the printer can work through the
            // data.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void ClearBuffer() {

    }

    @Override
    public void EndPrinterTask() {
        //nothing to end without a successful start
        if (m_printobj == null) {
            return;
        }
        // Sends everything still queued, plus a paper cut, before disconnecting.
        ShowList(true, false);
        //disconnect....
        try {
            mOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            mLastErrorMessage = e.getMessage();
        }

        try {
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

    @Override
    public void printQRCode(final String nQRCode, int nSize, String nMsg) {
        // Pending text is flushed so that the caption and the code follow it on paper.
        ShowList();

        try {
            int nNumDataToStore = 0;

            // Writes a line feed (10) before the optional caption; the caption gets its own line
            // feed after it.
            byte[] nTmp = new byte[]{10};
            mOutputStream.write(nTmp);

            if (nMsg.length() > 0) {
                mOutputStream.write(nMsg.getBytes());
                mOutputStream.write(nTmp);
            }
            // Each GS ( k (29 40 107) command below carries a little-endian parameter length pL pH
            // and then 49 for QR; this one selects model 2.
            mOutputStream.write(new byte[]{(byte) 29, (byte) 40, (byte) 107, (byte) 4, (byte) 0, (byte) 49, (byte) 65, (byte) 50, (byte) 0}); //model 2
            // Example: nSize 30 with a 25-module symbol gives 30*8/25 = 9 dots per module, clamped
            // to 1..16; encoding at level M matches the error-correction level set on the next
            // line.
            mOutputStream.write(new byte[]{(byte) 29, (byte) 40, (byte) 107, (byte) 3, (byte) 0, (byte) 49, (byte) 67, (byte) Math.max(1, Math.min(16, nSize * 8 / Encoder.encode(nQRCode, ErrorCorrectionLevel.M).getMatrix().getWidth()))}); //module size: the code spans nSize mm (8 dots/mm)
            mOutputStream.write(new byte[]{(byte) 29, (byte) 40, (byte) 107, (byte) 3, (byte) 0, (byte) 49, (byte) 69, (byte) 49}); //error correction M
            // The stored length counts the three bytes 49 80 48 that follow pL pH plus the code
            // text; for example, 300 characters gives 303, so pL is 47 and pH is 1.
            nNumDataToStore = nQRCode.length() + 3;
            byte pL = (byte) (nNumDataToStore % 256);
            byte pH = (byte) (nNumDataToStore / 256);
            //store the QR code data
            byte[] out = new byte[]{(byte) 29, (byte) 40, (byte) 107, pL, pH, (byte) 49, (byte) 80, (byte) 48};

            mOutputStream.write(out);
            mOutputStream.write(nQRCode.getBytes());
            mOutputStream.write(new byte[]{(byte) 29, (byte) 40, (byte) 107, (byte) 3, (byte) 0, (byte) 49, (byte) 81, (byte) 48}); //print the stored QR code
            // Feeds two lines after the symbol.
            out = new byte[]{(byte) 10};
            mOutputStream.write(out);
            mOutputStream.write(out);


        } catch (Exception e) {
            // Any write or encoding failure stops the sequence part way through and only records
            // the message.
            mLastErrorMessage = e.getMessage();
            e.printStackTrace();
        }

    }

    @Override
    public void setDelayPrintObj(int ndelay) {
        mDelayPrintObj = ndelay;
    }

    @Override
    public int getDelayPrintObj() {
        return mDelayPrintObj;
    }

    @Override
    public void setNumPrintObj(int nNum) {
        mNumPrintObj = nNum;
    }

    @Override
    public int getNumPrintObj() {
        return mNumPrintObj;
    }

    @Override
    public void LMultiLine(String Lines, boolean newLineBefore) {
        // Each part becomes its own left-aligned line entry. With newLineBefore set, NewLine comes
        // before each part instead of after it, so the last part stays open for more text.
        String[] multiString = Lines.split("\n");

        for (String part : multiString) {
            if (newLineBefore)
                NewLine();

            L(BluetoothPrinter.LimpaLineBreaks(part));

            if (!newLineBefore)
                NewLine();
        }
    }

    @Override
    public void printBarCode1D(String Code, int type, int h, float f, boolean textlow) {
        //GS = 29
        m_printobj.add(new PrintObject("27+64", null));
        // Sets left alignment (ESC a 0) and turns off the printer's human-readable text (GS H 0);
        // the text line below is added by this method instead.
        m_printobj.add(new PrintObject("27+97+0", null));
        m_printobj.add(new PrintObject("29+72+0", null));
        m_printobj.add(new PrintObject("29+104+" + h,null)); //GS h: height in dots
        m_printobj.add(new PrintObject("29+107+" + type,null)); //GS k m: barcode type
        //length followed by the character codes
        String s1 = "" + Code.length();
        for (int i = 0; i < Code.length(); i++) {
            s1 = s1 + "+" + (int)Code.substring(i,i+1).toCharArray()[0];
        }
        m_printobj.add(new PrintObject(s1, null));
        // With textlow set, the code is also printed as a text line under the bars, cut to the
        // line width.
        if (textlow)
            L(Code,0, getPrintCols());

        NewLine();
    }

    /**
     * Both callers pass true, so the buffer starts with an ESC @ entry; the empty-entry branch
     * keeps the list non-empty when nInit is false, because L, R and C read the last element.
     */
    private void InitBuffer(boolean nInit) {
        m_printobj = new ArrayList<>();

        //reset the font, bold, italic, width and height stored in object
        if (nInit) {
            m_printobj.add(new PrintObject("27+64", null));
        }
        if(m_printobj.size()==0)
            m_printobj.add(new PrintObject("", null));
    }

    private void OpenCaixa() {
        byte nTmp[] = {};
        try {
            mOutputStream.write(nTmp);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLastErrorMessage() {
        return mLastErrorMessage;
    }
}
