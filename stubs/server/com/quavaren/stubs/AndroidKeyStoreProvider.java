// Stands in for the device's Android Keystore (the "AndroidKeyStore" security provider that encrypted
// preferences keep their master key in): AES keys made by the JVM and kept in memory under their alias.
package com.quavaren.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "the device keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * This is the time of the call, not of the key's making, unlike the Android Keystore,
         * which reports when the entry was created.
         */
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    /** Takes the alias and size from the app's KeyGenParameterSpec. */
    public static final class Generator extends KeyGeneratorSpi {
        private String _alias;
        private int _size = 256;

        /**
         * This takes no spec and keeps the default size, where the Android Keystore's generator
         * throws UnsupportedOperationException without a KeyGenParameterSpec; the same holds for a
         * bare key size.
         */
        @Override protected void engineInit(SecureRandom random) { }
        @Override protected void engineInit(int keysize, SecureRandom random) { _size = keysize; }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            try {
                _alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                _size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(_size);
                // This is a plain JVM key, whose bytes getEncoded hands out, while an Android
                // Keystore key gives none.
                SecretKey key = generator.generateKey();
                KEYS.put(_alias, key);
                return key;
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
