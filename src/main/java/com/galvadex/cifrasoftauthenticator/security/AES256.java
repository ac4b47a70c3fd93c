/*
 * Derives a 32-byte AES key by hashing a passphrase with SHA-256, makes random 16-byte IVs, and
 * encrypts or decrypts byte arrays with AES in CBC mode with PKCS5 padding. Callers pair
 * generateKey and generateIV with encrypt, and must pass decrypt the same key and IV to get the
 * plaintext back.
 */
package com.galvadex.cifrasoftauthenticator.security;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256 {
	// Length of Encryption Key in Bits
	public static int KEY_LENGTH = 256;

	public AES256() {
	}

	public static byte[] generateIV() {
		SecureRandom random = new SecureRandom();
		// Sixteen bytes matches the AES block size, which CBC requires as the IV length.
		byte bytes[] = new byte[16];
		random.nextBytes(bytes);
		return bytes;
	}

	public static byte[] generateKey(String passPhrase) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (Exception ex) {
			// If SHA-256 cannot be obtained, null is returned instead of an exception, so callers
			// receive no key.
			return null;
		}
		digest.update(passPhrase.getBytes());
		// The 32-byte SHA-256 digest is used directly as the AES key, which gives the 256 bits
		// named in KEY_LENGTH.
		return digest.digest();
	}

	public static byte[] encrypt(
			byte[] iv,
			byte[] key,
			byte[] content) throws UnsupportedEncodingException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException {
		IvParameterSpec ivspec = new IvParameterSpec(iv);

		SecretKeySpec keyspec = new SecretKeySpec(key, "AES");

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);

		// PKCS5 padding always adds 1 to 16 bytes, so 20 bytes of content become 32 and exactly 16
		// bytes also become 32.
		return cipher.doFinal(content);
	}

	public static byte[] decrypt(
			byte[] iv,
			byte[] key,
			byte[] encrypted) throws UnsupportedEncodingException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException {
		IvParameterSpec ivspec = new IvParameterSpec(iv);

		SecretKeySpec keyspec = new SecretKeySpec(key, "AES");

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);

		// Padding is checked and stripped here, so a mismatched key or a damaged last block
		// usually ends in BadPaddingException.
		return cipher.doFinal(encrypted);
	}
}
