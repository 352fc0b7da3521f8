// Stand-in for the framework's crypto utility: encrypts and decrypts stored secrets with AES-GCM
// (JDK). The 256-bit key is kept in <server.home>/conf/crypto.key and made on first use. A value is
// Base64 of a 12-byte IV followed by the ciphertext and tag.
package com.zoho.framework.utils.crypto;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil
{
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_BYTES = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	private static SecretKey key;

	private CryptoUtil()
	{
	}

	private static File keyFile()
	{
		String home = System.getProperty("server.home", System.getProperty("catalina.base", "."));
		return new File(home + File.separator + "conf" + File.separator + "crypto.key");
	}

	private static synchronized SecretKey key() throws Exception
	{
		if (key == null)
		{
			File file = keyFile();
			if (file.isFile())
			{
				key = new SecretKeySpec(Base64.getDecoder().decode(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim()), "AES");
			}
			else
			{
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(256, RANDOM);
				SecretKey created = generator.generateKey();
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), Base64.getEncoder().encode(created.getEncoded()), StandardOpenOption.CREATE_NEW);
				file.setReadable(false, false);
				file.setReadable(true, true);
				key = created;
			}
		}
		return key;
	}

	public static String encrypt(String plainText) throws Exception
	{
		if (plainText == null)
		{
			return null;
		}
		byte[] iv = new byte[IV_BYTES];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
		byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
	}

	public static String decrypt(String cipherText) throws Exception
	{
		if (cipherText == null)
		{
			return null;
		}
		byte[] data = Base64.getDecoder().decode(cipherText.trim());
		if (data.length <= IV_BYTES)
		{
			throw new GeneralSecurityException("Not an encrypted value");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
		return new String(cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES), StandardCharsets.UTF_8);
	}
}
