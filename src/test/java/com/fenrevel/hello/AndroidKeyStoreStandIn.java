// Stand-in for the Android keystore, the device's part that Robolectric lacks; host side only:
// TestHelloApplication registers it, never the app. A java.security.Provider named
// "AndroidKeyStore": its KeyStore (load(null), containsAlias, getKey, deleteEntry) holds the AES
// keys its KeyGenerator makes from a KeyGenParameterSpec (alias and size), kept in memory under
// that alias as plain keys that the default AES/GCM Cipher takes. Nothing else is kept or enforced.
package com.fenrevel.hello;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class AndroidKeyStoreStandIn extends Provider {
    /**
     * Serves as both the provider name and the KeyStore type, so asking for a KeyStore of that
     * type resolves here.
     */
    private static final String NAME = "AndroidKeyStore";

    /**
     * One map per provider object, shared by every Store and Generator it creates. It is a
     * concurrent map, so callers on different threads see the same keys.
     */
    private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Host stand-in for the Android keystore");
        // newInstance is overridden because Store and Generator are inner classes. Building them
        // from the class name could not supply the enclosing provider, and each instance must see
        // this provider's keys.
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        // Only AES is registered, so asking this provider for a KeyGenerator of any other
        // algorithm fails.
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
    }

    /**
     * Registers the stand-in unless this sandbox's one is in place already; its keys then last
     * while the sandbox does, as a device's outlast the app's process.
     */
    static void register() {
        if (!(Security.getProvider(NAME) instanceof AndroidKeyStoreStandIn)) {
            Security.removeProvider(NAME);
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    private final class Store extends KeyStoreSpi {
        /**
         * Nothing is read, so load(null) is accepted, as is any stream or password.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        /**
         * The password is ignored, and an alias with no key gives null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        /**
         * No certificates are ever held, so every certificate query answers false or null.
         */
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Keys enter only through Generator, so importing entries or writing the store out is
         * refused.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    private final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            // Only a KeyGenParameterSpec carries the alias the key is stored under, so any other
            // spec is rejected.
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
            }
            this.spec = (KeyGenParameterSpec) params;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected void engineInit(SecureRandom random) {
            // Initialising without a spec would leave no alias, so both of these forms are
            // refused.
            throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // engineInit with a spec must run first. The spec's size is in bits, so a size of 256
            // gives 32 random bytes.
            byte[] raw = new byte[spec.getKeySize() / 8];
            random.nextBytes(raw);
            SecretKey key = new SecretKeySpec(raw, "AES");
            // Generating again under the same alias replaces the earlier key, and the caller gets
            // back the very object that was stored.
            keys.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
