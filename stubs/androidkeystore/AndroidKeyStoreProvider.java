// Stand-in for the device's "AndroidKeyStore" JCA provider (the keystore daemon behind
// KeyStore.getInstance("AndroidKeyStore") and KeyPairGenerator.getInstance(alg, "AndroidKeyStore")),
// which the Robolectric host lacks. Keys are made by the JVM's own providers from the
// KeyGenParameterSpec and kept in memory under their alias for the life of the process.
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "AndroidKeyStore stand-in");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null));
        putService(new Service(this, "KeyPairGenerator", "EC", EcGenerator.class.getName(), null, null));
        putService(new Service(this, "KeyPairGenerator", "RSA", RsaGenerator.class.getName(), null, null));
    }

    /**
     * Registers the provider as the device does at start; a provider of another class loader
     * (another Robolectric sandbox) is replaced.
     */
    public static synchronized void install() {
        Provider current = Security.getProvider(NAME);
        if (current != null && current.getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        if (current != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /**
     * The self-signed certificate the keystore keeps with each key pair; it carries the public key.
     */
    static class KeyCertificate extends Certificate {
        private final PublicKey publicKey;

        KeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) throws SignatureException {
            verify(key, (String) null);
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws SignatureException {
            // Only compares keys, whereas a real X.509 certificate checks its signature.
            if (!publicKey.equals(key)) {
                throw new SignatureException("not signed by this key");
            }
        }

        @Override
        public String toString() {
            return "KeyCertificate " + publicKey.getAlgorithm();
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    /**
     * Generates a key pair for the alias of a KeyGenParameterSpec and stores it.
     */
    abstract static class Generator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;

        Generator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("a KeyGenParameterSpec with an alias is required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = (KeyGenParameterSpec) params;
        }

        abstract AlgorithmParameterSpec keySpec(KeyGenParameterSpec spec);

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("not initialized");
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
                generator.initialize(keySpec(spec));
                KeyPair keyPair = generator.generateKeyPair();
                // The private key is an ordinary JVM key whose encoding can be read, unlike
                // AndroidKeyStore keys, which never leave the keystore.
                ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(keyPair.getPrivate(),
                        new Certificate[]{new KeyCertificate(keyPair.getPublic())}));
                return keyPair;
            } catch (Exception e) {
                throw new IllegalStateException("key generation failed", e);
            }
        }
    }

    public static class EcGenerator extends Generator {
        public EcGenerator() {
            super("EC");
        }

        @Override
        AlgorithmParameterSpec keySpec(KeyGenParameterSpec spec) {
            if (spec.getAlgorithmParameterSpec() instanceof ECGenParameterSpec) {
                return spec.getAlgorithmParameterSpec();
            }
            int size = spec.getKeySize();
            return new ECGenParameterSpec(size == 384 ? "secp384r1" : size == 521 ? "secp521r1" : "secp256r1");
        }
    }

    public static class RsaGenerator extends Generator {
        public RsaGenerator() {
            super("RSA");
        }

        @Override
        AlgorithmParameterSpec keySpec(KeyGenParameterSpec spec) {
            if (spec.getAlgorithmParameterSpec() instanceof RSAKeyGenParameterSpec) {
                return spec.getAlgorithmParameterSpec();
            }
            int size = spec.getKeySize() > 0 ? spec.getKeySize() : 2048;
            return new RSAKeyGenParameterSpec(size, RSAKeyGenParameterSpec.F4);
        }
    }

    /**
     * The key store view of the generated keys: read entries and delete them; keys are not
     * imported.
     */
    public static class Store extends KeyStoreSpi {

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            return ENTRIES.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Always null here; AndroidKeyStore gives the time the entry was made.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            // AndroidKeyStore imports keys given with KeyProtection; this stub refuses every
            // import.
            throw new KeyStoreException("key import not supported");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("key import not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("certificate import not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            // Always false, since no certificate entries can be stored here, unlike
            // AndroidKeyStore.
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyStore.PrivateKeyEntry> e : ENTRIES.entrySet()) {
                if (e.getValue().getCertificate().equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
