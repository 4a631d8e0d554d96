/*
 * Holds one AES key per instance and turns strings into versioned text and back, choosing legacy
 * or keystore mode by Android version. initialize must run first: it reads the stored key and
 * canary from the settings table and checks them, or else makes, tests and stores a new key.
 * encrypt and decrypt then share the cipher, key and digest under the instance lock and return
 * null on any failure.
 */
package org.norrilio.android;

import android.annotation.TargetApi;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts strings with a key recorded in the settings table. Version 1 uses AES-CBC with an
 * exported in-memory key, for Android below 6. Version 2 uses AES-GCM with a key held in
 * AndroidKeyStore under "ParagoKey". Output is "1:cipher" or "2:iv:cipher", all fields Base64.
 * Values stored with a trailing ":hash" (a digest of the plain text) still decrypt and verify.
 */
public class KeyCipher {
	/**
	 * Successful means the stored key loaded and its canary decrypted to the expected text.
	 * Generated means no key was stored. Regenerated means a stored key failed to load or verify
	 * and was replaced.
	 */
	enum InitResult { Successful, Generated, Regenerated };
	/**
	 * Known plain text stored encrypted beside the key; decrypting it back proves the loaded key
	 * is the one that wrote it.
	 */
	private static final String encodingCanary = "XluMdJOMA7QKYIaO4BOlS59BopveLcZw";

	private byte[] xorMask = null;
	/**
	 * 0 means no key. 1 and 2 choose the export, encrypt and decrypt branches and form the prefix
	 * of every output.
	 */
	private int cipherVersion = 0;
	private Cipher cipher = null;
	// In Android 6+, this will be a reference to a key in the keystore
	// In older version, this will be an actual in-memory secret key
	private SecretKey secretKey = null;
	AlgorithmParameterSpec paramSpec = null;
	private MessageDigest digest = null;

	/**
	 * Decoded once and cached. reset leaves it alone because it does not depend on the key.
	 */
	private byte[] getXorMask() {
		if (xorMask == null) {
			// Mask applied to exported legacy keys
			xorMask = Base64.decode("XluMdJOMA7QKYIaO4BOlS59BopveLcZw", Base64.NO_WRAP);
		}
		return xorMask;
	}

	/**
	 * All four fields are assigned together only at the end of setLegacyKey or setKeystoreKey, so
	 * a partly loaded key reports false.
	 */
	public boolean hasKey() {
		return cipherVersion != 0 &&
				cipher != null &&
				secretKey != null &&
				digest != null;
	}

	public synchronized void reset() {
		cipherVersion = 0;
		cipher = null;
		secretKey = null;
		paramSpec = null;
		digest = null;
	}

	/**
	 * reset runs first and the fields are assigned only after the test init succeeds, so a key the
	 * provider rejects leaves the object without a key rather than half set.
	 */
	private void setLegacyKey(final SecretKey secretKey) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		reset();

		final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		final AlgorithmParameterSpec paramSpec = new IvParameterSpec(Base64.decode("pTRGIbNqQNHdBhkg7vUAXQ==", Base64.DEFAULT));
		final MessageDigest digest = MessageDigest.getInstance("SHA-512");

		// Test encryption, just in case something was busted
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec);

		cipherVersion = 1;
		this.cipher = cipher;
		this.secretKey = secretKey;
		this.paramSpec = paramSpec;
		this.digest = digest;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void setKeystoreKey(final SecretKey secretKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		reset();

		final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		final MessageDigest digest = MessageDigest.getInstance("SHA-512");

		// Test encryption, just in case something was busted
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);

		cipherVersion = 2;
		this.cipher = cipher;
		this.secretKey = secretKey;
		this.paramSpec = null;
		this.digest = digest;
	}

	/**
	 * The mask repeats across the data: a 3-byte mask over 5 bytes uses mask indexes 0, 1, 2, 0,
	 * 1. XOR undoes itself, so the same routine masks on export and unmasks on load. A missing or
	 * empty mask leaves the data unchanged.
	 */
	private void xorWithMask(byte[] data) {
		byte[] xorMask = getXorMask();
		if (xorMask == null || xorMask.length == 0) return;

		int keyIndex = 0;
		for (int i = 0; i < data.length; ++i) {
			data[i] = (byte) (data[i] ^ xorMask[keyIndex]);
			++keyIndex;
			if (keyIndex >= xorMask.length) keyIndex = 0;
		}
	}

	/**
	 * The result is "1:" plus the Base64 of the masked raw key bytes, which loadKeyV1 reverses.
	 */
	private String exportKeyV1() {
		byte[] data = secretKey.getEncoded();
		xorWithMask(data);
		return cipherVersion + ":" + Base64.encodeToString(data, Base64.NO_WRAP);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private String exportKeyV2() {
		return Integer.toString(cipherVersion);
	}

	private String exportKey() {
		// Export is only possible after a key has been generated or loaded.
		if (!hasKey()) throw new IllegalStateException("key does not exist");

		switch (cipherVersion) {
			default: throw new IllegalStateException("Uknown encipher version");
			case 1: return exportKeyV1();
			case 2: return exportKeyV2();
		}
	}

	/**
	 * The cipher is re-initialised on each call because the instance is shared with decryption.
	 * The output is "1:" plus the Base64 cipher text.
	 */
	private String encryptV1(final byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec);

		byte[] cipherText = cipher.doFinal(data);
		// No digest of the plain text is written: an unkeyed one would let the value be guessed
		// offline.
		return Integer.toString(cipherVersion) + ":" + Base64.encodeToString(cipherText, Base64.NO_WRAP);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private String encryptV2(final byte[] data) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		// Without parameters the provider picks a new IV, which getIV reads back and the output
		// stores because decryption needs it. Encrypting the same text twice therefore gives
		// different outputs.
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		byte[] iv = cipher.getIV();

		byte[] cipherText = cipher.doFinal(data);
		String str = Integer.toString(cipherVersion) + ":" + Base64.encodeToString(iv, Base64.NO_WRAP);
		// As in v1, no digest of the plain text is written.
		return str + ":" + Base64.encodeToString(cipherText, Base64.NO_WRAP);
	}

	// Intended to generate a new secret key and apply it to our cipher
	private void generateLegacyKey() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		final SecureRandom random = new SecureRandom();
		final KeyGenerator keyGen = KeyGenerator.getInstance("AES");
		keyGen.init(random);

		setLegacyKey(keyGen.generateKey());
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void generateKeystoreKey() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		final KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		keyGen.init(new KeyGenParameterSpec.Builder(
				"ParagoKey",
				KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
				.build());

		setKeystoreKey(keyGen.generateKey());
	}

	/**
	 * Below Android 6 the key is made in memory and later exported. From Android 6 it is made
	 * inside AndroidKeyStore under a fixed alias, and making it again under that alias replaces
	 * the earlier key.
	 */
	private void generateKey() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) generateLegacyKey();
		else generateKeystoreKey();
	}

	/**
	 * Accepts exactly one non-empty token after "1", and only below Android 6. A v1 key found on a
	 * later Android version is refused, which makes initialize regenerate the key. Any decode or
	 * init failure returns false.
	 */
	private boolean loadKeyV1(StringTokenizer tok) {
		if (!tok.hasMoreElements()) return false;
		String keyEncoded = tok.nextToken();
		if (keyEncoded == null || keyEncoded.isEmpty()) return false;
		// Check for any further tokens, we don't want any more
		if (tok.hasMoreElements()) return false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return false;

		try {
			byte[] keyData = Base64.decode(keyEncoded, Base64.NO_WRAP);
			xorWithMask(keyData);
			setLegacyKey(new SecretKeySpec(keyData, "AES"));
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Accepts "2" only with nothing after it and only on Android 6 or later. The keystore must be
	 * loaded before getEntry. A missing alias or any thrown error returns false.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean loadKeystoreKey(StringTokenizer tok) {
		// Check for any further tokens, we don't want any more
		if (tok.hasMoreElements()) return false;

		// Make sure we are still on a keystore compatible device
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;

		try {
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);
			KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry)ks.getEntry("ParagoKey", null);
			if (entry == null) return false;
			setKeystoreKey(entry.getSecretKey());
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * "1:abc" goes to loadKeyV1 with token "abc", "2" goes to loadKeystoreKey, and "x:…" or "3"
	 * returns false. StringTokenizer skips empty tokens, so "2:" parses the same as "2".
	 */
	private boolean loadKey(final String keyStr) {
		if (keyStr == null || keyStr.isEmpty()) return false;

		final StringTokenizer tok = new StringTokenizer(keyStr, ":");
		if (!tok.hasMoreElements()) return false;

		String verStr = tok.nextToken();
		int version;
		try {
			version = Integer.parseInt(verStr, 10);
		} catch (NumberFormatException e) {
			return false;
		}

		switch (version) {
			case 1: return loadKeyV1(tok);
			case 2: return loadKeystoreKey(tok);
			default: return false;
		}
	}

	/**
	 * getBytes uses the default charset, and the decrypt methods rebuild the string with the same
	 * default.
	 */
	private String encryptVersioned(final String plainText) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		if (!hasKey()) throw new IllegalStateException("key does not exist");

		byte[] data = plainText.getBytes();
		switch (cipherVersion) {
			default: throw new IllegalStateException("Uknown encipher version");
			case 1: return encryptV1(data);
			case 2: return encryptV2(data);
		}
	}

	/**
	 * After the version this expects the cipher text, then an optional hash token, and nothing
	 * more. With a hash present, the Base64 SHA-512 digest of the decrypted text must start with
	 * that token.
	 */
	private String decryptV1(final StringTokenizer tok) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		if (!tok.hasMoreElements()) throw new IllegalArgumentException("invalid encoding");
		String content = tok.nextToken();
		byte[] cipherText = Base64.decode(content, Base64.NO_WRAP);

		cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
		byte[] plainText = cipher.doFinal(cipherText);

		// Check for digest
		content = null;
		if (tok.hasMoreElements()) content = tok.nextToken();

		// Make sure no further content
		if (tok.hasMoreElements()) throw new IllegalArgumentException("invalid encoding");

		// If we have a digest, verify it
		if (content != null && digest != null) {
			String str64 = Base64.encodeToString(digest.digest(plainText), Base64.NO_WRAP);
			if (!str64.startsWith(content)) throw new IllegalArgumentException("digest mismatch");
		}

		return new String(plainText);
	}

	/**
	 * After the version this expects the IV, then the cipher text, then an optional hash, and
	 * nothing more. The GCM tag is 128 bits, and doFinal throws if the tag check fails, so a wrong
	 * key or changed data never returns text.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private String decryptV2(final StringTokenizer tok) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		if (!tok.hasMoreElements()) throw new IllegalArgumentException("invalid encoding");
		String content = tok.nextToken();
		byte[] iv = Base64.decode(content, Base64.NO_WRAP);

		if (!tok.hasMoreElements()) throw new IllegalArgumentException("invalid encoding");
		content = tok.nextToken();
		byte[] cipherText = Base64.decode(content, Base64.NO_WRAP);

		cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
		byte[] plainText = cipher.doFinal(cipherText);

		// Check for digest
		content = null;
		if (tok.hasMoreElements()) content = tok.nextToken();
		// Make sure no further content
		if (tok.hasMoreElements()) throw new IllegalArgumentException("invalid encoding");

		// If we have a digest, verify it
		if (content != null && digest != null) {
			String str64 = Base64.encodeToString(digest.digest(plainText), Base64.NO_WRAP);
			if (!str64.startsWith(content)) throw new IllegalArgumentException("digest mismatch");
		}

		return new String(plainText);
	}

	/**
	 * The version prefix must match the loaded key's version. For example, after a v1 key is
	 * replaced by a v2 key, old "1:…" values are rejected here.
	 */
	private String decryptVersioned(final String encoded) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		StringTokenizer tok = new StringTokenizer(encoded, ":");

		if (!tok.hasMoreElements()) throw new IllegalArgumentException("invalid encoded data");
		String content = tok.nextToken();
		int version;
		try {
			version = Integer.parseInt(content, 10);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("invalid encipher verison");
		}

		if (version != cipherVersion) throw new IllegalArgumentException("incorrect encipher verison");

		switch (cipherVersion) {
			default: throw new IllegalStateException("Uknown encipher version");
			case 1: return decryptV1(tok);
			case 2: return decryptV2(tok);
		}
	}

	/**
	 * Every failure returns null, including malformed input, a wrong version, a failed tag or
	 * padding check, or a null argument.
	 */
	public synchronized String decrypt(final String encoded) {
		try {
			return decryptVersioned(encoded);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns null on failure, including when no key is loaded.
	 */
	public synchronized String encrypt(final String plainText) {
		try {
			return encryptVersioned(plainText);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Opens the database writable and closes it on every path. Both setting names are seeded with
	 * empty strings before reading, and an empty key afterwards counts as absent.
	 */
	public synchronized KeyCipher.InitResult initialize(DatabaseHelper dbHelper) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException  {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();

			// Try to fetch the key from db
			HashMap<String, String> settings = new HashMap<String, String>();
			settings.put("encoding_key", "");
			settings.put("encoding_canary", "");
			SettingsDatabase.readSettings(db, settings);

			String keyStr = settings.get("encoding_key");
			final boolean keyExists = keyStr != null && !keyStr.isEmpty();

			if (keyExists && loadKey(keyStr)) {
				// The stored canary serves as the integrity check.
				String canary = settings.get("encoding_canary");
				// The nested call to the synchronized decrypt does not block, because Java
				// monitors are reentrant. A missing canary decrypts to null and fails the
				// comparison.
				canary = decrypt(canary);
				if (encodingCanary.equals(canary))
					return KeyCipher.InitResult.Successful;
			}

			// If we didn't get it, then create key and store it
			generateKey();
			String canary = encryptVersioned(encodingCanary);
			// Test that decrypting works
			if (!decryptVersioned(canary).equals(encodingCanary))
				throw new RuntimeException("canary did not match");

			settings.put("encoding_key", exportKey());
			settings.put("encoding_canary", canary);
			SettingsDatabase.insertSettings(db, settings);

			return (keyExists) ? KeyCipher.InitResult.Regenerated : KeyCipher.InitResult.Generated;

		} catch (Exception e) {
			// Any failure clears the key so hasKey reports false, then rethrows. Java's precise
			// rethrow keeps the declared checked exception types valid.
			reset();
			throw e;
		} finally {
			if (db != null) db.close();
		}
	}
}
