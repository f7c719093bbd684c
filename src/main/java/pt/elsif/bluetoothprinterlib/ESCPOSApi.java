package pt.elsif.bluetoothprinterlib;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Escreve imagens em ESC/POS directamente no OutputStream da impressora (EuroSys, Zonerich e as
 * que a seguem).
 */
public class ESCPOSApi {

    private OutputStream mOutputStream = null;

    public ESCPOSApi(OutputStream outputStream) {
        mOutputStream = outputStream;
    }

    /**
     * Imprime o bitmap como imagem raster (GS v 0, tamanho normal), um ponto por pixel: pixel
     * opaco e escuro (luminância abaixo de 128) = ponto preto. nLinhasBloco é o número de linhas de
     * pontos de cada comando GS v 0, p.ex. 24 envia a imagem em faixas de 24 pontos; 0 envia-a
     * toda num só comando.
     */
    public void printImage(Bitmap imagem, int nLinhasBloco) throws IOException {
        int largura = imagem.getWidth();
        int altura = imagem.getHeight();
        int bytesLinha = (largura + 7) / 8;
        if (nLinhasBloco <= 0) {
            nLinhasBloco = altura;
        }

        int[] pixels = new int[largura * altura];
        imagem.getPixels(pixels, 0, largura, 0, 0, largura, altura);

        for (int inicio = 0; inicio < altura; inicio += nLinhasBloco) {
            int linhas = Math.min(nLinhasBloco, altura - inicio);
            byte[] comando = new byte[8 + bytesLinha * linhas];
            //GS v 0 m xL xH yL yH
            comando[0] = (byte) 29;
            comando[1] = (byte) 118;
            comando[2] = (byte) 48;
            comando[3] = (byte) 0;
            comando[4] = (byte) (bytesLinha % 256);
            comando[5] = (byte) (bytesLinha / 256);
            comando[6] = (byte) (linhas % 256);
            comando[7] = (byte) (linhas / 256);
            for (int y = 0; y < linhas; y++) {
                for (int x = 0; x < largura; x++) {
                    if (PontoPreto(pixels[(inicio + y) * largura + x])) {
                        comando[8 + y * bytesLinha + x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
            }
            mOutputStream.write(comando);
        }
        mOutputStream.flush();
    }

    private static boolean PontoPreto(int cor) {
        if (Color.alpha(cor) < 128) {
            return false;
        }
        int luminancia = (Color.red(cor) * 299 + Color.green(cor) * 587 + Color.blue(cor) * 114) / 1000;
        return luminancia < 128;
    }
}
