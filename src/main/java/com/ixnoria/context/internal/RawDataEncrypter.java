/*
 * Encrypts and decrypts strings with a random AES key kept as Base64 in the default shared
 * preferences. The static encrypt and decrypt go through the static transform, which fetches the
 * lazy singleton, whose key was loaded when it was built and is regenerated and saved by ensureKey
 * whenever missing. The instance transform then converts between text and bytes, and encryptBytes
 * or decryptBytes run the cipher. An InvalidKeyException deletes the stored key, so the next call
 * makes a new one. Failures are logged and surface as null rather than as exceptions.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class RawDataEncrypter {
	static final String TAG = RawDataEncrypter.class.getSimpleName();
	
	/**
	 * Created once; its key field is null whenever no usable key is held, and ensureKey fills it
	 * in.
	 */
	private static RawDataEncrypter instance = null;
	/**
	 * The context from the first getInstance call, used only to reach the default shared
	 * preferences.
	 */
	private final Context context;
	private byte[] key;
	/**
	 * ensureKey runs on every call, not only at creation, so a key cleared by deleteKey after a
	 * cipher failure is replaced before the next use. A null context throws
	 * IllegalArgumentException, which the static transform catches and turns into null.
	 */
	private static synchronized RawDataEncrypter getInstance(Context context) throws NoSuchAlgorithmException {
		Preconditions.requireNonNull(context, "context");
		if(instance==null) {
			instance = new RawDataEncrypter(context);
		}
		instance.ensureKey();
		return instance;
	}

	/**
	 * Null input returns null before the singleton or key is touched.
	 */
	public static String encrypt(Context context,String clearTxt) {
		if(clearTxt == null)
			return null;
		Logger.writeLog(TAG, "[rawdata,encrypter] encrypt data.");
		String encrypted = transform(context,clearTxt,true);
		if(encrypted != null)
			Logger.writeLog(TAG, "[rawdata,encrypter] encrypt data, successful.");
		else
			Logger.writeLog(TAG, "[rawdata,encrypter] encrypt data, failed.");
		return encrypted;
	}
	
	/**
	 * Expects Base64 text produced by encrypt under the currently stored key. Returns null on
	 * null input or on failure.
	 */
	public static String decrypt(Context context,String cipherTxt) {
		if(cipherTxt == null)
			return null;
		Logger.writeLog(TAG, "[rawdata,encrypter] decrypt data.");
		String clearTxt = transform(context,cipherTxt,false);
		if(clearTxt != null)
			Logger.writeLog(TAG, "[rawdata,encrypter] decrypt data, successful.");
		else
			Logger.writeLog(TAG, "[rawdata,encrypter] decrypt data, failed.");
		return clearTxt;
	}
	
	private RawDataEncrypter(Context context) {
		Preconditions.assertNotNull(context, "context");
        this.context = context;
        
        // loadKey returns null for a missing, undecodable or wrongly sized key; ensureKey then
        // generates a new one.
        key  = loadKey();
        if(key != null)
        	Logger.writeLog(TAG, String.format("[rawdata,encrypter] constructor: loaded %d bit key", key.length*8));
        else
        	Logger.writeLog(TAG, "[rawdata,encrypter] no key retrieved.");
	}
		
	/**
	 * A new key cannot decrypt text written under the old one, so decrypt returns null for such
	 * text from then on.
	 */
	private void ensureKey() throws NoSuchAlgorithmException {
		if(key == null) {
			Logger.writeLog(TAG, "[rawdata,encrypter] reset key.");
			// A fixed string plus the device maker and model, passed to generateKey.
			String keybase = "ENCRYPTION_KEY_SEED_PLACEHOLDER"
					+ Build.MANUFACTURER + Build.MODEL;
			key = generateKey(keybase);
			saveKey(key);
		} else {
			Logger.writeLog(TAG, String.format("[rawdata,encrypter] has a %d bit key, no reset.", key.length*8));
		}
	}
	
	/**
	 * The key bytes come from a KeyGenerator seeded with a fresh SecureRandom, so each call gives
	 * a different 16-byte key, even on the same device.
	 */
	private byte[] generateKey(String keyStart) throws NoSuchAlgorithmException {
	    // This generates 128bit key for AES
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr = new SecureRandom();
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        byte[] key = skey.getEncoded();
        Logger.writeLog(TAG, String.format("[rawdata,encrypter] generated %d bit key", key.length*8));
        return key;
	}
	
	
	/**
	 * Stores the byte length beside the key so loadKey can spot a stored key that decodes to the
	 * wrong size. The two values are committed separately.
	 */
	private void saveKey(byte[] key) {
		String encodedKey = Base64.encodeToString(key, Base64.DEFAULT);
        int keyByteSize = key.length;
        
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPreferences.edit().putString("PREF_ENCRYPT_KEY" , encodedKey).commit();
		sharedPreferences.edit().putInt("PREF_ENCRYPT_KEY_BYTE_SIZE" , keyByteSize).commit();
		Logger.writeLog(TAG, String.format("[rawdata,encrypter] saved %d bit key", keyByteSize*8));
	}
	
	/**
	 * Clears both the field and the stored values, so getInstance's ensureKey generates and saves
	 * a fresh key on the next call.
	 */
	private void deleteKey() {
		key = null;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPreferences.edit().remove("PREF_ENCRYPT_KEY").commit();
		sharedPreferences.edit().remove("PREF_ENCRYPT_KEY_BYTE_SIZE").commit();
		Logger.writeLog(TAG, "[rawdata,encrypter] deleted the key.");
	}
	
	/**
	 * A key is accepted only if present, decodable, equal in length to the saved size and 128, 192
	 * or 256 bits long. Example: a saved size of 16 with a key decoding to 24 bytes gives null. A
	 * key stored without a size reads size 0 and always fails the match.
	 */
	private byte[] loadKey() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String encodedKey = sharedPreferences.getString("PREF_ENCRYPT_KEY", null);
		int keyByteSize = sharedPreferences.getInt("PREF_ENCRYPT_KEY_BYTE_SIZE", 0);
		if(encodedKey == null) {
			Logger.writeLog(TAG, "[rawdata,encrypter] no key was retrieved");
			return null;
		}
		byte[] key = null;
		try {
			key = Base64.decode(encodedKey, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			Logger.writeLog(TAG, "[rawdata,encrypter] WARNING, failed decoding key: " + e.getMessage());
			return null;
		} catch (Exception e) {
			Logger.writeLog(TAG, "[rawdata,encrypter] WARNING, failed decoding key: " + e.getMessage());
			return null;
		}
		if(key == null || key.length != keyByteSize) {
			int keyBitSize = 0;
			if(key != null)
				keyBitSize = key.length*8;
			Logger.writeLog(TAG, "[rawdata,encrypter] WARNING, key size does not match.");
			Logger.writeLog(TAG, String.format("[rawdata,encrypter] retrieve key: saved=%d bits loaded=%d bits", 
					keyByteSize*8, keyBitSize));
			Logger.writeLog(TAG, "[rawdata,encrypter] create new key.");
			return null;
		}
		
		int keyBitSize = key.length*8;
		if(keyBitSize != 128 && keyBitSize != 192 && keyBitSize != 256) {
			Logger.writeLog(TAG, "[rawdata,encrypter] WARNING, keysize is not 128,192,256 bit.");
			Logger.writeLog(TAG, String.format("[rawdata,encrypter] retrieve key: saved=%d bits, invalid, create new key.", 
					keyBitSize));
			return null;
		} 
		
		Logger.writeLog(TAG, "[rawdata,encrypter] successfully retrived a key.");
		return key;
	}
	
	/**
	 * Any failure while getting the instance becomes null, so callers never see the exception.
	 */
	private static String transform(Context context,String txt, boolean encrypt) {
		RawDataEncrypter encrypter;
		try {
			encrypter = RawDataEncrypter.getInstance(context);
		} catch (NoSuchAlgorithmException e) {
			Logger.writeLog(TAG, "[rawdata,encrypter] getting encrypter failed by no such algorithm exception.");
			return null;
		} catch (Exception e) {
			Logger.writeLog(TAG, "[rawdata,encrypter] getting an instance of Encrypter failed. ");
			return null;
		}
		return encrypter.transform(txt, encrypt);
	}
	
	
	/**
	 * Encrypting goes UTF-8 bytes, then AES, then Base64; decrypting reverses that. In decrypt
	 * mode a malformed Base64 string gives null.
	 */
	private synchronized String transform(String original, boolean encrypt) {
		if(encrypt) {
			try {
				// key is non-null here because getInstance has just run ensureKey.
				byte[] cipherText = encryptBytes(key, original.getBytes("UTF8"));
				if(cipherText == null)
					return null;
				return Base64.encodeToString(cipherText, Base64.DEFAULT);
			} catch(UnsupportedEncodingException e) {
				Logger.writeLog(TAG, "[rawdata,encrypter] transform(): unsupported encoding exception.");
				return null;
			} catch(Exception e) {
				Logger.writeLog(TAG, "[rawdata,encrypter] transform.encode(): exception=" + e.getMessage());
				e.printStackTrace();
				return null;
			}
		} else {
			byte[] cipherBytes;
			try {
				// Base64.decode throws IllegalArgumentException on bad input, caught here to
				// return null.
				cipherBytes = Base64.decode(original, Base64.DEFAULT);
			} catch(IllegalArgumentException e) {
				Logger.writeLog(TAG, "[rawdata,encrypter] transform.decode(): bad base64: " + e.getMessage());
				return null;
			}
			// A null result means the cipher step failed, for instance with a wrong key or damaged
			// data.
			byte[] clearBytes = decryptBytes(key, cipherBytes);
			if(clearBytes == null)
				return null;
			try {
				return new String(clearBytes, "UTF8");
			} catch(UnsupportedEncodingException e) {
				Logger.writeLog(TAG, "[rawdata,encrypter] transform(): unsupported encoding exception.");
			}
			return null;
		}
	}
	
	/**
	 * The bare "AES" transformation leaves mode and padding to the provider default and init gets
	 * no IV, so decryptBytes must use the same string for the two to match.
	 */
	private byte[] encryptBytes(byte[] skey, byte[] original) {
		SecretKeySpec skeySpec = new SecretKeySpec(skey, "AES");
		Cipher cipher;
		try {
			Logger.writeLog(TAG, String.format("[rawdata,encrypter] encrypt(): keySize=%dbits dataSize=%dbytes", skey.length*8, original.length));
			cipher = Cipher.getInstance("AES");
			try {
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
				try {
					byte[] cipherText = cipher.doFinal(original);
					return cipherText;
				} catch (IllegalBlockSizeException e) {
					Logger.writeLog(TAG, "[rawdata,encrypter] encrypt(): cipher.doFinal, block size exception: " + e.getMessage());
					return null;
				} catch (BadPaddingException e) {
					Logger.writeLog(TAG, "[rawdata,encrypter] encrypt(): cipher.doFinal, bad padding exception: " + e.getMessage());
					return null;
				}
			} catch (InvalidKeyException e) {
				Logger.writeLog(TAG, "[rawdata,encrypter] encrypt(): cipher.init, Invalid key: " + e.getMessage());
				// A rejected key is removed from memory and storage so the next call generates a
				// replacement.
				deleteKey();
				return null;
			}
		} catch (NoSuchAlgorithmException e) {
			Logger.writeLog(TAG, "[rawdata,encrypter] encrypt(): get cipher failed. No such algorithm: " + e.getMessage());
			return null;
		} catch (NoSuchPaddingException e) {
			Logger.writeLog(TAG, "[rawdata,encrypter] encrypt(): get cipher failed. No such padding: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Mirrors encryptBytes; BadPaddingException here usually means the text was encrypted under
	 * another key or was altered.
	 */
	private byte[] decryptBytes(byte[] skey, byte[] encrypted) {
		SecretKeySpec skeySpec = new SecretKeySpec(skey, "AES");
		Cipher cipher;
		try {
			Logger.writeLog(TAG, String.format("[rawdata,encrypter] decrypt(): keySize=%dbits dataSize=%dbytes", skey.length*8, encrypted.length));
			cipher = Cipher.getInstance("AES");
			try {
				cipher.init(Cipher.DECRYPT_MODE, skeySpec);
				try {
					byte[] clearText = cipher.doFinal(encrypted);
					return clearText;
				} catch (IllegalBlockSizeException e) {
					Logger.writeLog(TAG, "[rawdata,encrypter] decrypt(): cipher.doFinal, block size exception: " + e.getMessage());
					return null;
				} catch (BadPaddingException e) {
					Logger.writeLog(TAG, "[rawdata,encrypter] decrypt(): cipher.doFinal, bad padding exception: " + e.getMessage());
					return null;
				}
			} catch (InvalidKeyException e) {
				Logger.writeLog(TAG, "[rawdata,encrypter] decrypt(): cipher.init failed. Invalid key: " + e.getMessage());
				// As in encryptBytes, a rejected key is deleted and replaced on the next call.
				deleteKey();
				return null;
			}
		} catch (NoSuchAlgorithmException e) {
			Logger.writeLog(TAG, "[rawdata,encrypter] decrypt(): get cipher failed. No such algorithm: " + e.getMessage());
			return null;
		} catch (NoSuchPaddingException e) {
			Logger.writeLog(TAG, "[rawdata,encrypter] decrypt(): get cipher failed. No such padding: " + e.getMessage());
			return null;
		}
	}
	
	
}
