/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding, using one static Cipher, key and
 * IV built from the fixed 16-byte arrays below. initCipher creates them lazily, and each encrypt
 * or decrypt call re-initializes the shared cipher for its own direction. Ciphertext travels as
 * text through ByteCodec, and the Utf variants wrap strings with writeUTF and readUTF. Failures
 * are printed and returned as an empty string or null rather than thrown.
 */
package android.taxi.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.taxi.net.ConnectionManager;


public class Crypto
{
	private static String algorithm = "AES";

	private static String transformation = "AES/CBC/PKCS5Padding";

	private static Cipher cipher;

	private static SecretKey key;

	private static IvParameterSpec iv;

	private static byte[] keyBytes = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private static byte[] ivBytes = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	public static String encrypt(byte[] data)
	{
		initCipher();
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		}
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
			return "";
		}
		catch (InvalidAlgorithmParameterException e)
		{
			e.printStackTrace();
			return "";
		}
		byte[] encrypted;
		try
		{
			encrypted = cipher.doFinal(data);
		}
		catch (IllegalBlockSizeException e)
		{
			e.printStackTrace();
			return "";
		}
		catch (BadPaddingException e)
		{
			e.printStackTrace();
			return "";
		}
		return ByteCodec.encode(encrypted);
	}

	public static void initCipher()
	{
		// If getInstance fails, cipher stays null and the next call tries again; key and iv are
		// rebuilt on each such attempt.
		if (cipher == null)
		{
			try
			{
				cipher = Cipher.getInstance(transformation);
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchPaddingException e)
			{
				e.printStackTrace();
			}
			key = new SecretKeySpec(keyBytes, algorithm);
			iv = new IvParameterSpec(ivBytes);
		}
	}

	public static byte[] decryptBytes(String input) throws IOException
	{
		initCipher();
		try
		{
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
		}
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (InvalidAlgorithmParameterException e)
		{
			e.printStackTrace();
			return null;
		}
		byte[] source = ByteCodec.decode(input);
		byte[] deciphered;
		try
		{
			deciphered = cipher.doFinal(source);
		}
		catch (IllegalBlockSizeException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (BadPaddingException e)
		{
			// Only padding failures, the usual sign of a wrong key or corrupted input, are also
			// passed to ConnectionManager.reportException.
			e.printStackTrace();
			ConnectionManager.reportException(e);
			return null;
		}
		return deciphered;
	}

	public static String encryptUtf(String string)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// writeUTF prefixes a two-byte length and throws an IOException for strings whose
			// encoded form exceeds 65535 bytes.
			new DataOutputStream(bos).writeUTF(string);
			return encrypt(bos.toByteArray());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return "";
		}
	}

	public static String decryptUtf(String encrypted)
	{
		try
		{
			byte[] decrypted = decryptBytes(encrypted);
			if (decrypted == null)
				return "";
			// readUTF expects that length prefix, so input not made by encryptUtf may fail with an
			// IOException and yield an empty string.
			return new DataInputStream(new ByteArrayInputStream(decrypted)).readUTF();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return "";
		}
	}
}
