/*
 * Encrypts and decrypts text with Blowfish from the Spongy Castle library, using the key string's
 * bytes as the key and ISO 10126-2 padding, and carries the ciphertext as Base64. encrypt and
 * decrypt need the same key string, and decrypt expects the Base64 text that encrypt returns. Two
 * helpers convert between byte arrays and uppercase hexadecimal text.
 */
package ixrivik.elsif;

import java.security.SecureRandom;

import org.spongycastle.crypto.CryptoException;
import org.spongycastle.crypto.engines.BlowfishEngine;
import org.spongycastle.crypto.paddings.ISO10126d2Padding;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.util.encoders.Base64;

public class CryptBlowFish {
	private  static char[] hexArray = "0123456789ABCDEF".toCharArray();
                                              
	public static String encrypt(String plainText,String mKey) throws Exception {


		PRNGFixes.apply();

		byte[] key = mKey.getBytes();

		// ISO 10126-2 fills the padding with random bytes and ends it with the pad count, which is
		// why it needs a SecureRandom.
		ISO10126d2Padding padding = new ISO10126d2Padding();
		padding.init(new SecureRandom());

		byte[] padBlock = new byte[8];
		padding.addPadding(padBlock,7);
		                                           
		BlowfishEngine cipher=new BlowfishEngine();
		PaddedBufferedBlockCipher _blockCipher = new PaddedBufferedBlockCipher(cipher, padding);
		_blockCipher.init(true, new KeyParameter(key));
		                                                             	
        	byte[] source = plainText.getBytes();
        	// For encryption the size rounds up to the next multiple of the 8-byte block, adding a
        	// full block when the length is already a multiple: 5 bytes give 8, and 8 bytes give
        	// 16.
        	byte[] output = new byte[_blockCipher.getOutputSize(source.length)];

        	int outOff = _blockCipher.processBytes(source, 0, source.length, output, 0);
        	                                           	
        	try {
        		// doFinal writes the last padded block at outOff, just after what processBytes
        		// wrote.
        		_blockCipher.doFinal(output, outOff);
		} catch (CryptoException e) {
			e.printStackTrace();
			// The crypto error is rethrown as a plain Exception that keeps only its message.
			throw new Exception(e.getMessage());
		}
					
		String ret = new String(Base64.encode(output));

		return ret;
	}

	public static String decrypt(String cipherText,String mKey) throws Exception {
						
		PRNGFixes.apply();

		ISO10126d2Padding padding = new ISO10126d2Padding();
		padding.init(new SecureRandom());
		                                                      
		byte[] key = mKey.getBytes();
		                                                     
		BlowfishEngine sc=new BlowfishEngine();                                 
		PaddedBufferedBlockCipher _blockCipher = new PaddedBufferedBlockCipher(sc, padding);
		                                                     
		StringBuffer retorno=new StringBuffer();                                                
		_blockCipher.init(false, new KeyParameter(key));                   
		                                                     
		byte[] encrypt2 =Base64.decode(cipherText);                 
		// For decryption the buffer is as long as the ciphertext, but doFinal writes only the
		// unpadded bytes, so the tail of out2 stays zero.
		byte[] out2 = new byte[_blockCipher.getOutputSize(encrypt2.length)];
		int outOff2 = _blockCipher.processBytes(encrypt2, 0, encrypt2.length, out2, 0);
		_blockCipher.doFinal(out2, outOff2);                   
		                                                     
		String decrypt2 = new String(out2);
		// Dropping every NUL removes those unwritten zero bytes; a NUL inside the plaintext is
		// dropped as well.
		for (int i=0; i < decrypt2.length(); i++)
		{
			char x = decrypt2.charAt(i);
			if (x!='\0') retorno.append(x);
		}
		                                                    
		return retorno.toString();
	} 

	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		int v;		
		for ( int j = 0; j < bytes.length; j++ ) {
			// Masking with 0xFF turns a negative byte into 0 to 255, so -1 becomes "FF"; 0x3C
			// gives '3' from the high nibble and 'C' from the low.
			v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}

		return new String(hexChars);
	}	

	public static byte[] HexToBytes(String HexAStr) {

		 int len = HexAStr.length();
		 // Each pair of characters makes one byte, with the first as the high nibble, so "3C"
		 // gives 0x3C. The length must be even; an odd length reads past the end and throws.
		 byte[] data = new byte[len / 2];
		 for (int i = 0; i < len; i += 2) {
			 data[i / 2] = (byte) ((Character.digit(HexAStr.charAt(i), 16) << 4)
					 + Character.digit(HexAStr.charAt(i+1), 16));
		 }
		 return data;
	}
}
