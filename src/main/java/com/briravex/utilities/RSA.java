package com.briravex.utilities;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

public class RSA {
	/**
	 * Reads a PKCS#8 private key written in Base64, with or without its PEM header lines. Anything
	 * else throws.
	 */
	public static PrivateKey readPrivateKeyFromFile(InputStream input) throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
		input.close();
		String text = new String(output.toByteArray(), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----", "");
		return(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(text, Base64.DEFAULT))));
	}

	/**
	 * Decrypts a Base64 text that was encrypted with the matching public key.
	 */
	public static String rsaDecrypt(PrivateKey key, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return(new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8));
	}
}
