/*
 * Encrypts and decrypts strings with RSA, using key parts kept in static fields so that one load
 * serves every instance. The constructor reads the first NK_CRY row from the DB_Config database
 * only when any part is empty. It passes each of the eight columns through CryptBlowFish.decrypt
 * with MainMod.AEResult, and getPublic and getPrivate later read the results as Base64. Encripta
 * and Desencripta forward to Encrypt and Decrypt, which rebuild the key on each call, apply
 * RSA/ECB/PKCS1Padding and move the data through Base64. Failures give "" instead of an exception,
 * and ClearKeys empties the fields so the next construction reloads them.
 */
package ixrivik.elsif;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CEncripta {

	private static String m_mod = "";
	private static String m_exponent = "";
	private static String m_P = "";
	private static String m_Q = "";
	private static String m_DP = "";
	private static String m_DQ = "";
	private static String m_InverseQ = "";
	private static String m_D = "";
	
	public CEncripta(Context ctx) {
		// Any empty part triggers a reload, so after a full load the constructor does no database
		// work.
		if ((m_mod.equals("")) || (m_exponent.equals("")) || 										 
			(m_P.equals("")) || (m_Q.equals("")) ||
			(m_DP.equals("")) || (m_DQ.equals("")) ||
			(m_InverseQ.equals("")) || (m_D.equals(""))) {
			try {
			// Ler do SQLite as chaves
			DB_Config db = new DB_Config(ctx, MainMod.DB_ConfigName);
			db.open();
			Cursor cu = db.Query("Select par1, par2, par3, par4, par5, par6, par7, par8 from NK_CRY");
			if (cu.moveToNext()) {
				m_mod = cu.getString(cu.getColumnIndex("par1"));
				m_exponent = cu.getString(cu.getColumnIndex("par2"));
				m_P = cu.getString(cu.getColumnIndex("par3"));
				m_Q = cu.getString(cu.getColumnIndex("par4"));
				m_DP = cu.getString(cu.getColumnIndex("par5"));
				m_DQ = cu.getString(cu.getColumnIndex("par6"));
				m_InverseQ = cu.getString(cu.getColumnIndex("par7"));
				m_D = cu.getString(cu.getColumnIndex("par8"));
				
			}
			cu.close();
			db.close();
			// Desencriptar estas chaves
			if (m_mod.length()!=0 && m_exponent.length()!=0 && 										 
					m_P.length()!=0 && m_Q.length()!=0 &&
					m_DP.length()!=0 && m_DQ.length()!=0 &&
					m_InverseQ.length()!=0 && m_D.length()!=0) {
				// Runs only when all eight columns came back non-empty; otherwise the raw values
				// stay, and the empty test makes the next constructor read the table again.
				m_mod = CryptBlowFish.decrypt(m_mod,MainMod.AEResult);
				m_exponent = CryptBlowFish.decrypt(m_exponent,MainMod.AEResult);										 
				m_P = CryptBlowFish.decrypt(m_P,MainMod.AEResult);
				m_Q = CryptBlowFish.decrypt(m_Q,MainMod.AEResult);
				m_DP = CryptBlowFish.decrypt(m_DP,MainMod.AEResult);
				m_DQ = CryptBlowFish.decrypt(m_DQ,MainMod.AEResult);
				m_InverseQ = CryptBlowFish.decrypt(m_InverseQ,MainMod.AEResult);
				m_D = CryptBlowFish.decrypt(m_D,MainMod.AEResult);	
			}
			}
			catch(Exception e) {
			}
		}
		
	}
	
	private PrivateKey getPrivate() throws Exception
	{
		byte[] bModulus,bExponent,bP,bQ,bDP,bDQ,bQInv,bD;
		try {
			bModulus=Base64.decode(m_mod, Base64.DEFAULT);
			bExponent=Base64.decode(m_exponent, Base64.DEFAULT);
			bP = Base64.decode(m_P, Base64.DEFAULT);
			bQ = Base64.decode(m_Q, Base64.DEFAULT);
			bDP = Base64.decode(m_DP, Base64.DEFAULT);
			bDQ = Base64.decode(m_DQ, Base64.DEFAULT);
			bQInv = Base64.decode(m_InverseQ, Base64.DEFAULT);
			bD = Base64.decode(m_D, Base64.DEFAULT);
		}
		catch (Exception e) {
			throw e;
		}
				
		// Signum 1 reads each byte array as an unsigned big-endian magnitude, so the single byte
		// 0x80 gives 128, not -128.
		BigInteger modulus = new BigInteger(1, bModulus);
		BigInteger publicExponent = new BigInteger(1, bExponent);
		BigInteger primeP = new BigInteger(1, bP);
		BigInteger primeQ = new BigInteger(1, bQ);
		BigInteger primeExponentP = new BigInteger(1,bDP);
		BigInteger primeExponentQ = new BigInteger(1,bDQ);
		BigInteger crtCoefficient = new BigInteger(1,bQInv);
		BigInteger privateExponent = new BigInteger(1, bD);
	        		
		 
		// Arguments follow the order RSAPrivateCrtKeySpec requires: modulus, public exponent,
		// private exponent, P, Q, the two prime exponents and the CRT coefficient.
		RSAPrivateCrtKeySpec rsaPrivKey = new RSAPrivateCrtKeySpec(modulus, 										 
				publicExponent,
				privateExponent,
				primeP,
				primeQ, 
				primeExponentP, 
				primeExponentQ, 
				crtCoefficient);
	    
	    KeyFactory kf = KeyFactory.getInstance("RSA");
	    return kf.generatePrivate(rsaPrivKey);
	}
	
	/**
	 * Returns null when either field is not valid Base64, because Base64.decode then throws
	 * IllegalArgumentException.
	 */
	private PublicKey getPublic() throws NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] bModulus,bExponent;
		try {
			bModulus=Base64.decode(m_mod, Base64.DEFAULT);
			bExponent=Base64.decode(m_exponent, Base64.DEFAULT);
		}
		catch (Exception e) {
			return null;
		}
		
		BigInteger modulus = new BigInteger(1, bModulus);
		BigInteger exponent = new BigInteger(1, bExponent);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		
		return kf.generatePublic(new RSAPublicKeySpec(modulus, exponent));
	}
	
	
	/**
	 * Returns "" when decryption fails.
	 */
	public String Desencripta(String ciphertext) {
		String cleartext = "";
		try {
			cleartext = this.Decrypt(ciphertext);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return cleartext;
	}
	
	/**
	 * Returns "" when encryption fails.
	 */
	public String Encripta(String cleartext) {
		String ciphertext="";
    	try {
    		ciphertext = this.Encrypt(cleartext);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return ciphertext;
	}
	
	/**
	 * Only empties the cached parts; the next CEncripta construction reloads them from the
	 * database and decrypts them.
	 */
	public static void ClearKeys() {
		m_mod = "";
		m_exponent = "";
		m_P = "";
		m_Q = "";
		m_DP = "";
		m_DQ = "";
		m_InverseQ = "";
		m_D = "";
	}
	 
	
	private String Encrypt(String p) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		
		String sData=""; 
		// PKCS#1 v1.5 padding caps the plaintext at the modulus length minus 11 bytes, which is
		// 245 bytes for a 2048-bit key; longer input makes doFinal throw, and the method returns
		// "".
		String algorithm = "RSA/ECB/PKCS1Padding";
		
		try {
			PublicKey  kKey = getPublic();
			//Get a Cipher
	        Cipher c = Cipher.getInstance(algorithm);
	        //Load the key
	        c.init(Cipher.ENCRYPT_MODE, kKey);

	        // getBytes uses the default charset, which is UTF-8 on Android and matches the UTF-8
	        // decoding in Decrypt.
	        byte[] encrypted = c.doFinal(p.getBytes());
	        // Base64.DEFAULT wraps the output into lines, and Decrypt decodes it with the same
	        // flag.
	        sData = Base64.encodeToString(encrypted, Base64.DEFAULT);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return sData;
	}
	
	
	private String Decrypt(String encryptedData) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		
			byte[] sData; 
			String algorithm = "RSA/ECB/PKCS1Padding";
			String res="";
			try {
				// The private key is rebuilt from the static fields on every call.
				PrivateKey pKey = getPrivate();
				//Get a Cipher
		        Cipher c = Cipher.getInstance(algorithm);
		        //Load the key
		        c.init(Cipher.DECRYPT_MODE, pKey);
		        sData = Base64.decode(encryptedData, Base64.DEFAULT);
		        byte[] decrypted = c.doFinal(sData);
		        // The result stays "" if any step fails, because the catch only prints the stack
		        // trace.
		        res = new String (decrypted, "UTF-8");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}
}
