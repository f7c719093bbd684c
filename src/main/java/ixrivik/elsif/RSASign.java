package ixrivik.elsif;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.RSAPrivateCrtKeySpec;

/**
 * Signs documents with the RSA key kept in config table NV par1..par8 (written by frmImporta from
 * the server's answers). The parts are in CEncripta's order (modulus, exponent, P, Q, DP, DQ,
 * InverseQ, D), each the Base64 of an unsigned big-endian number, Blowfish-encrypted with
 * MainMod.AEResult.
 */
public class RSASign {

	private Context mctx;

	public RSASign(Context ctx) {
		mctx = ctx;
	}

	/**
	 * Returns the SHA1withRSA signature of the UTF-8 text as Base64 on one line. Throws when the
	 * key is missing or cannot be read.
	 */
	public String Sign(String texto) throws Exception {
		Signature assinatura = Signature.getInstance("SHA1withRSA");
		assinatura.initSign(getPrivate());
		assinatura.update(texto.getBytes("UTF-8"));
		return Base64.encodeToString(assinatura.sign(), Base64.NO_WRAP);
	}

	private PrivateKey getPrivate() throws Exception {
		String[] partes = null;

		DB_Config db = new DB_Config(mctx, MainMod.DB_ConfigName);
		db.open();
		Cursor cu = db.Query("Select par1, par2, par3, par4, par5, par6, par7, par8 from NV Order By NumRegisto");
		// The first row with all eight parts filled holds the key.
		while (partes == null && cu.moveToNext()) {
			String[] p = new String[8];
			boolean completa = true;
			for (int i = 0; i < 8; i++) {
				p[i] = cu.getString(i);
				if (p[i] == null || p[i].trim().length() == 0)
					completa = false;
			}
			if (completa)
				partes = p;
		}
		cu.close();
		db.close();

		if (partes == null)
			throw new Exception("Não existe a chave de assinatura dos documentos.");

		BigInteger[] n = new BigInteger[8];
		try {
			for (int i = 0; i < 8; i++)
				n[i] = new BigInteger(1, Base64.decode(CryptBlowFish.decrypt(partes[i], MainMod.AEResult), Base64.DEFAULT));
		} catch (Exception e) {
			throw new Exception("Não foi possível ler a chave de assinatura dos documentos.");
		}

		RSAPrivateCrtKeySpec spec = new RSAPrivateCrtKeySpec(n[0],	// modulus
				n[1],	// public exponent
				n[7],	// private exponent (D)
				n[2],	// P
				n[3],	// Q
				n[4],	// DP
				n[5],	// DQ
				n[6]);	// InverseQ
		return KeyFactory.getInstance("RSA").generatePrivate(spec);
	}
}
