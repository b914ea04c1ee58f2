/*
 * Encrypts strings with AES-CBC and decrypts them back, using one key derived with PBKDF2 from the
 * device key and a fixed string. getInstance must run first, because the private constructor is
 * what stores the derived key in the static field that encrypt and decrypt read. encrypt draws a
 * fresh IV on every call and packs ciphertext, salt and IV into one ']'-separated Base64 string,
 * which decrypt splits apart to recover the IV. Both methods are synchronized on the single
 * instance.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.util.Base64;

import com.ixnoria.context.api.model.internal.DeviceInfo;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordCipher {
	
	/**
	 * Set once by the constructor and shared by every encrypt and decrypt call.
	 */
	private static SecretKey key = null;
	private static IvParameterSpec iv = null;
	private static Cipher encryptCipher = null;
	private static Cipher decryptCipher = null;
	
	static final String TAG = PasswordCipher.class.getSimpleName();
	
	private final Charset utf8Charset = Charset.forName("UTF-8");
	private static String cachedPassword = null;
	private RawDataEncrypter encrypter = null;
	
	/**
	 * PBKDF2 settings: 1000 rounds giving a 128-bit output, which SecretKeySpec uses as a 16-byte
	 * AES-128 key.
	 */
	private final int iterationCount = 1000;
	private final int keyBits = 128;
	private final int ivLength = 16;
	
	byte[] salt;
	
	private PasswordCipher(Context context) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		
		// The password is the device key followed by a fixed string, so the same device always
		// derives the same key.
		String newPassword = DeviceInfo.buildDeviceKey(context) + "ENCRYPTION_KEY_SEED_PLACEHOLDER";
	
		// copyOfRange always returns exactly 16 bytes, zero-filling if the string encodes to
		// fewer, so the salt is the same on every device and the key varies only with the
		// password.
		salt = Arrays.copyOfRange("SALT_AND_IV_PLACEHOLDER_VALUE".getBytes(utf8Charset), 0, 16);
		
		KeySpec keySpec = new PBEKeySpec(newPassword.toCharArray(),
				salt,
				iterationCount,keyBits);
		
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] keyBytes = null;
		try {
			// If key derivation throws InvalidKeySpecException, keyBytes stays null and the
			// SecretKeySpec constructor below throws IllegalArgumentException.
			keyBytes = keyFactory.generateSecret(keySpec).getEncoded();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		
		key = new SecretKeySpec(keyBytes, "AES");	
	}
	
	private static PasswordCipher instance = null;
	/**
	 * Lazily builds the single instance; the context matters only on the first successful call. An
	 * InvalidKeyException or InvalidAlgorithmParameterException leaves instance null and returns
	 * null, so the next call tries again.
	 */
	public static synchronized PasswordCipher getInstance(Context context) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		if(instance==null) {
			try {
				instance = new PasswordCipher(context);
			} catch (InvalidKeyException e) {
				instance = null;
				e.printStackTrace();
			} catch (InvalidAlgorithmParameterException e) {
				instance = null;
				e.printStackTrace();
			}
			
		}
		return instance;
	}
	
	public synchronized String encrypt(String inputStr) {
		byte[] encryptedBytes = null;
		String encryptedString = null;
		
		Cipher cipherEn = null;
		try {
			cipherEn = Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The IV is one AES block, 16 bytes, freshly random on each call, so encrypting the same
		// text twice gives different output.
		byte[] iv = new byte[cipherEn.getBlockSize()];
		new SecureRandom().nextBytes(iv);
		IvParameterSpec ivParams = new IvParameterSpec(iv);
		try {
			cipherEn.init(Cipher.ENCRYPT_MODE, key, ivParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		byte[] ciphertext = null;
		try {
			ciphertext = cipherEn.doFinal(inputStr.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		 
		// Base64.DEFAULT appends line breaks; the ']' separators are unaffected and Base64.decode
		// in decrypt skips the line breaks.
		String encryptedInputStr = Base64.encodeToString(ciphertext,Base64.DEFAULT);
		// The salt is written for the format's sake; decrypt still decrypts with the static key,
		// not one rebuilt from this salt.
		String saltStr = Base64.encodeToString(salt,Base64.DEFAULT);
		String ivStr = Base64.encodeToString(iv,Base64.DEFAULT);
		
		// Output format: ciphertext]salt]iv, each Base64 encoded
		encryptedString = encryptedInputStr + "]" + saltStr + "]" + ivStr;
		
		Logger.writeLog(TAG,"encrypted:" + encryptedString);
		
		return encryptedString;
	}
	
	
	/**
	 * Expects the three-part "ciphertext]salt]iv" string from encrypt, splitting on ']' because
	 * that character never appears in Base64. Fewer than three parts throws
	 * ArrayIndexOutOfBoundsException. Text that does not decrypt is logged as an error and gives
	 * null.
	 */
	public synchronized String decrypt(String inputStr) {
		byte[] decryptedBytes = null;
		String decryptedString = null;
		// Example: "Q1..=\n]c2..=\n]aXY..=\n" splits into three pieces, each with its trailing
		// line break, which Base64.decode ignores.
		String[] splitStr = inputStr.split("]");
		
		byte[] ciphertext = Base64.decode(splitStr[0], Base64.DEFAULT);
		byte[] saltTmp = Base64.decode(splitStr[1], Base64.DEFAULT);
		byte[] ivTmp = Base64.decode(splitStr[2], Base64.DEFAULT);
		
		Cipher cipherDe = null;
		try {
			cipherDe = Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The IV must be the one encrypt drew for this text, since CBC needs it to recover the
		// first block.
		IvParameterSpec ivParams = new IvParameterSpec(ivTmp);
		
		byte[] plaintext = null;  
		try {
			cipherDe.init(Cipher.DECRYPT_MODE, key, ivParams);
			plaintext = cipherDe.doFinal(ciphertext);
		} catch (Exception e) {
			// Corrupt text, or text made under another key: there is no plaintext to return.
			Logger.logError(TAG, "decrypt failed: " + e);
			return null;
		}
		
		try { 
			decryptedString = new String(plaintext, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Logger.writeLog(TAG,"decrypted.");
		
		return decryptedString;
	}

}
