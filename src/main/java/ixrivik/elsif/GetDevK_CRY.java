package ixrivik.elsif;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Runs after a successful direct import: makes the device's RSA key on the device and leaves it as
 * the single row of config table NK_CRY, in the form CEncripta reads (par1..par8 = modulus,
 * exponent, P, Q, DP, DQ, InverseQ, D; each the Base64 of the unsigned number, Blowfish-encrypted
 * with MainMod.AEResult). Then tells the user that the import ended, or what failed.
 */
public class GetDevK_CRY extends AsyncTask<Context, Void, String> {

	private Context mctx;

	@Override
	protected String doInBackground(Context... params) {
		mctx = params[0];
		String erro = "";
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(1024);
			RSAPrivateCrtKey chave = (RSAPrivateCrtKey) kpg.generateKeyPair().getPrivate();

			BigInteger[] n = new BigInteger[] { chave.getModulus(), chave.getPublicExponent(),
					chave.getPrimeP(), chave.getPrimeQ(), chave.getPrimeExponentP(),
					chave.getPrimeExponentQ(), chave.getCrtCoefficient(), chave.getPrivateExponent() };

			ContentValues values = new ContentValues();
			for (int i = 0; i < 8; i++)
				values.put("par" + (i + 1), CryptBlowFish.encrypt(Parte(n[i]), MainMod.AEResult));

			DB_Config db = new DB_Config(mctx, MainMod.DB_ConfigName);
			db.open();
			SQLiteDatabase sdb = db.Database();
			sdb.beginTransaction();
			try {
				sdb.delete("NK_CRY", null, null);
				sdb.insertOrThrow("NK_CRY", null, values);
				sdb.setTransactionSuccessful();
			} finally {
				sdb.endTransaction();
			}
			db.close();

			// CEncripta keeps the parts it read; the next construction reads the new key.
			CEncripta.ClearKeys();
		} catch (Exception e) {
			e.printStackTrace();
			erro = (e.getMessage() == null) ? e.toString() : e.getMessage();
		}
		return erro;
	}

	/**
	 * Base64 of the number's unsigned big-endian bytes (without the sign byte BigInteger adds).
	 */
	private static String Parte(BigInteger valor) {
		byte[] b = valor.toByteArray();
		if (b.length > 1 && b[0] == 0) {
			byte[] t = new byte[b.length - 1];
			System.arraycopy(b, 1, t, 0, t.length);
			b = t;
		}
		return Base64.encodeToString(b, Base64.NO_WRAP);
	}

	@Override
	protected void onPostExecute(String erro) {
		super.onPostExecute(erro);
		if (erro.length() == 0) {
			new Alert(mctx).ShowInfoAlert("Importação", "Importação terminada com sucesso!", "Ok");
		} else {
			new Alert(mctx).ShowInfoAlert("Atenção!", "Os dados foram importados, mas não foi possível gerar a chave do dispositivo.\n" + erro, "Ok");
		}
	}
}
