/*
 * Stand-in for com.zebra.sdk.printer.ZebraPrinter (Zebra Link-OS SDK), for a CPCL printer (the
 * MZ320): printImage sends the image over the connection as a CPCL "EG" (expanded graphics)
 * command, one bit per dot, a dot black when the pixel is dark.
 */
package com.zebra.sdk.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;

import java.nio.charset.StandardCharsets;

public class ZebraPrinter {

    private final BluetoothConnection ligacao;

    ZebraPrinter(BluetoothConnection ligacao) {
        this.ligacao = ligacao;
    }

    /**
     * Prints the image with its top left corner at dot (x, y); a width or height below 1 keeps the
     * image's own. Outside a format (insideFormat false) the graphic goes in a label of its own.
     */
    public void printImage(ZebraImageAndroid image, int x, int y, int width, int height,
            boolean insideFormat) throws ConnectionException {
        Bitmap bmp = image.getBitmap();
        int w = width < 1 ? bmp.getWidth() : width;
        int h = height < 1 ? bmp.getHeight() : height;
        if (w != bmp.getWidth() || h != bmp.getHeight())
            bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
        int bytesLinha = (w + 7) / 8;
        StringBuilder cmd = new StringBuilder();
        if (!insideFormat)
            cmd.append("! 0 200 200 ").append(y + h).append(" 1\r\n");
        cmd.append("EG ").append(bytesLinha).append(' ').append(h).append(' ')
           .append(x).append(' ').append(y).append(' ');
        for (int py = 0; py < h; py++) {
            for (int b = 0; b < bytesLinha; b++) {
                int valor = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int px = b * 8 + bit;
                    if (px < w && escuro(bmp.getPixel(px, py)))
                        valor |= 0x80 >> bit;
                }
                cmd.append(String.format("%02X", valor));
            }
        }
        cmd.append("\r\n");
        if (!insideFormat)
            cmd.append("PRINT\r\n");
        ligacao.write(cmd.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static boolean escuro(int cor) {
        if (Color.alpha(cor) < 128)
            return false;
        return Color.red(cor) * 299 + Color.green(cor) * 587 + Color.blue(cor) * 114 < 128000;
    }
}
