// Stand-in for Android's "AndroidKeyStore" JCA provider, which a plain JVM / Robolectric lacks: an
// in-memory KeyStore of type "AndroidKeyStore" and an "AES" KeyGenerator that takes an
// android.security.keystore.KeyGenParameterSpec and stores the new key under the spec's alias.
// Unlike on a device the keys are plain SecretKeySpecs (exportable), so the JDK's AES ciphers accept them.
package org.norrilio.stub.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
	public static final String NAME = "AndroidKeyStore";

	/** The keys, shared by every KeyStore instance of this class (the device has one key store). */
	private static final Map<String, SecretKey> KEYS = new LinkedHashMap<String, SecretKey>();
	private static final Map<String, Date> CREATED = new LinkedHashMap<String, Date>();

	public AndroidKeyStoreProvider() {
		super(NAME, "1.0", "In-memory stand-in for Android's AndroidKeyStore");
		put("KeyStore." + NAME, KeyStoreImpl.class.getName());
		// Only these two services are registered; the platform provider also offers HMAC key
		// generators and RSA and EC key pair generators.
		put("KeyGenerator.AES", AesKeyGenerator.class.getName());
	}

	/**
	 * Installs the provider (Security.addProvider), replacing an "AndroidKeyStore" provider of another
	 * class or class loader, e.g. one left by an earlier Robolectric sandbox.
	 */
	public static synchronized void install() {
		Provider present = Security.getProvider(NAME);
		if (present != null && present.getClass() == AndroidKeyStoreProvider.class) return;
		if (present != null) Security.removeProvider(NAME);
		Security.addProvider(new AndroidKeyStoreProvider());
	}

	/**
	 * Keys live only in these static maps while the class is loaded, whereas the platform store
	 * keeps keys across process restarts.
	 */
	static void store(String alias, SecretKey key) {
		synchronized (KEYS) {
			KEYS.put(alias, key);
			CREATED.put(alias, new Date());
		}
	}

	public static final class KeyStoreImpl extends KeyStoreSpi {
		@Override
		public void engineLoad(InputStream stream, char[] password) {
			if (stream != null) throw new IllegalArgumentException("InputStream not supported");
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			synchronized (KEYS) {
				return KEYS.get(alias);
			}
		}

		@Override
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
			SecretKey key = (SecretKey) engineGetKey(alias, null);
			return key == null ? null : new KeyStore.SecretKeyEntry(key);
		}

		@Override
		public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> entryClass) {
			return engineContainsAlias(alias) && entryClass == KeyStore.SecretKeyEntry.class;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			// Private keys are refused, while the platform store also keeps private keys with
			// their certificate chains.
			if (!(key instanceof SecretKey)) throw new KeyStoreException("Only secret keys are supported");
			store(alias, (SecretKey) key);
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("Operation not supported");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			// Always throws, while the platform store also keeps trusted certificate entries.
			throw new KeyStoreException("Certificates are not supported");
		}

		@Override
		public void engineDeleteEntry(String alias) {
			synchronized (KEYS) {
				KEYS.remove(alias);
				CREATED.remove(alias);
			}
		}

		@Override
		public Enumeration<String> engineAliases() {
			synchronized (KEYS) {
				return Collections.enumeration(new ArrayList<String>(KEYS.keySet()));
			}
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			synchronized (KEYS) {
				return KEYS.containsKey(alias);
			}
		}

		@Override
		public int engineSize() {
			synchronized (KEYS) {
				return KEYS.size();
			}
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return engineContainsAlias(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return null;
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			synchronized (KEYS) {
				return CREATED.get(alias);
			}
		}
	}

	public static final class AesKeyGenerator extends KeyGeneratorSpi {
		private String alias;
		private int keySize = 128; // AndroidKeyStore's AES default
		private SecureRandom random;

		@Override
		protected void engineInit(SecureRandom random) {
			throw new IllegalStateException("Cannot initialize without a KeyGenParameterSpec parameter");
		}

		@Override
		protected void engineInit(int keysize, SecureRandom random) {
			throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec parameter");
		}

		/**
		 * Read reflectively, so a provider installed from one Robolectric sandbox still accepts the
		 * KeyGenParameterSpec class of another.
		 */
		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			if (params == null || !params.getClass().getName().equals("android.security.keystore.KeyGenParameterSpec")) {
				throw new InvalidAlgorithmParameterException("Unsupported params class: "
						+ (params == null ? null : params.getClass().getName()) + ". Supported: KeyGenParameterSpec");
			}
			// Only the alias and key size are read; the spec's purposes, block modes, paddings and
			// user-authentication settings are ignored, so nothing limits how the key is used,
			// unlike platform keys.
			try {
				Method getAlias = params.getClass().getMethod("getKeystoreAlias");
				Method getKeySize = params.getClass().getMethod("getKeySize");
				String newAlias = (String) getAlias.invoke(params);
				int size = (Integer) getKeySize.invoke(params);
				if (newAlias == null || newAlias.isEmpty()) throw new InvalidAlgorithmParameterException("No keystore alias");
				if (size == -1) size = 128;
				if (size != 128 && size != 192 && size != 256) {
					throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + size);
				}
				this.alias = newAlias;
				this.keySize = size;
				this.random = random;
			} catch (ReflectiveOperationException e) {
				throw new InvalidAlgorithmParameterException(e);
			}
		}

		@Override
		protected SecretKey engineGenerateKey() {
			if (alias == null) throw new IllegalStateException("Not initialized");
			byte[] bytes = new byte[keySize / 8];
			(random != null ? random : new SecureRandom()).nextBytes(bytes);
			SecretKey key = new SecretKeySpec(bytes, "AES");
			store(alias, key);
			return key;
		}
	}
}
