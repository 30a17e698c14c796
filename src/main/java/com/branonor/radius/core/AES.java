/*
 * Password-based AES-GCM encryption of strings; the output is Base64 of salt, IV and cipher text.
 */
package com.branonor.radius.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The output and the decrypt input share one layout: Base64 of a 16-byte salt, a 12-byte IV and
 * the GCM cipher text with its 128-bit tag appended.
 */
public class AES
{
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;

	public static String encrypt(char[] password, String value) throws GeneralSecurityException
	{
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(salt);
		random.nextBytes(iv);
		// A new random salt and IV are drawn on each call, so encrypting the same value twice
		// gives different outputs, and each output holds everything decrypt needs except the
		// password.
		byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(salt.length + iv.length + cipherText.length)
		                                                    .put(salt).put(iv).put(cipherText).array());
	}

	public static String decrypt(char[] password, String value) throws GeneralSecurityException
	{
		ByteBuffer data = ByteBuffer.wrap(Base64.getDecoder().decode(value));
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		// Input that decodes to fewer than 28 bytes throws BufferUnderflowException; a wrong
		// password or altered bytes fail the GCM tag check in doFinal with AEADBadTagException.
		data.get(salt).get(iv);
		byte[] cipherText = new byte[data.remaining()];
		data.get(cipherText);
		return new String(cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(cipherText), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, char[] password, byte[] salt, byte[] iv) throws GeneralSecurityException
	{
		// The key is derived again on every call with 65536 PBKDF2-HMAC-SHA256 iterations into 256
		// bits, so each encrypt or decrypt pays the full derivation.
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
		                             .generateSecret(new PBEKeySpec(password, salt, 65536, 256)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
