/*
 * Stand-in for the device's Android keystore. A phone provides the "AndroidKeyStore" provider;
 * Robolectric does not. This provider keeps the keys it generates in memory for the run only
 * (nothing is written to disk, so every new JVM starts with an empty store). The crypto itself is
 * the JDK's: keys come from SunJCE (HmacSHA256, AES) and SunEC (EC; under Robolectric, where
 * SunEC's generator fails, from the first other EC generator, i.e. Conscrypt) and are plain key
 * objects that the registered Mac, Cipher and Signature implementations accept. Tests and the
 * start runner register it with install().
 *
 * Offered, as the callers in app.ui use them (CheatUtils.quickStateMac, DeviceLicense.deviceId,
 * DeviceLicense.getCacheKey):
 *   KeyStore "AndroidKeyStore"        load(null), containsAlias, getKey(alias, null), getEntry,
 *                                     getCertificate / getCertificateChain (EC), deleteEntry,
 *                                     aliases, size
 *   KeyGenerator "HmacSHA256", "AES"  init(KeyGenParameterSpec), generateKey
 *   KeyPairGenerator "EC"             initialize(KeyGenParameterSpec), generateKeyPair
 */
package cn.goose.soulgold;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class KeyStoreStandIn extends Provider {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "AndroidKeyStore";

    /** One stored key: a secret key, or a key pair with its stand-in certificate. */
    private static final class Entry {
        final Key key;
        final Certificate certificate;
        final Date created = new Date();

        Entry(Key key, Certificate certificate) {
            this.key = key;
            this.certificate = certificate;
        }
    }

    /** Keys of this run, by alias; shared by every KeyStore and generator instance. */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    public KeyStoreStandIn() {
        super(NAME, "1.0", "In-memory stand-in for the Android keystore");
        putService(new StandInService(this, "KeyStore", NAME));
        putService(new StandInService(this, "KeyGenerator", "HmacSHA256"));
        putService(new StandInService(this, "KeyGenerator", "AES"));
        putService(new StandInService(this, "KeyPairGenerator", "EC"));
    }

    /**
     * Registers the provider first in the list. Idempotent: nothing happens when this class's
     * provider is already registered; a provider of the same name from elsewhere (for example one
     * loaded by an earlier Robolectric sandbox) is replaced.
     */
    public static synchronized void install() {
        Provider current = Security.getProvider(NAME);
        if (current != null && current.getClass() == KeyStoreStandIn.class) {
            return;
        }
        if (current != null) {
            Security.removeProvider(NAME);
        }
        Security.insertProviderAt(new KeyStoreStandIn(), 1);
    }

    /** Forgets every key of this run. */
    public static void forgetAllKeys() {
        ENTRIES.clear();
    }

    private static final class StandInService extends Service {
        StandInService(Provider provider, String type, String algorithm) {
            super(provider, type, algorithm, KeyStoreStandIn.class.getName() + "$" + type, null, null);
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            switch (getType()) {
                case "KeyStore":
                    return new StoreSpi();
                case "KeyGenerator":
                    return new SecretGeneratorSpi(getAlgorithm());
                case "KeyPairGenerator":
                    return new PairGeneratorSpi();
                default:
                    throw new NoSuchAlgorithmException(getType() + "." + getAlgorithm());
            }
        }
    }

    private static KeyGenParameterSpec requireSpec(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException(
                    "AndroidKeyStore generators take a KeyGenParameterSpec, got " + params);
        }
        return (KeyGenParameterSpec) params;
    }

    /** KeyGenerator for "HmacSHA256" and "AES"; the key is made by the JDK's KeyGenerator. */
    private static final class SecretGeneratorSpi extends KeyGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        SecretGeneratorSpi(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            spec = requireSpec(params);
            this.random = random;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized with a KeyGenParameterSpec");
            }
            try {
                KeyGenerator jdk = KeyGenerator.getInstance(algorithm, "SunJCE");
                // Without a size in the spec: AES 128 (the keystore's default), HMAC the
                // digest size (the JDK default of 256 bits for HmacSHA256).
                int size = spec.getKeySize() > 0 ? spec.getKeySize() : "AES".equals(algorithm) ? 128 : -1;
                if (size > 0) {
                    jdk.init(size, random != null ? random : new SecureRandom());
                } else if (random != null) {
                    jdk.init(random);
                }
                SecretKey key = jdk.generateKey();
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(key, null));
                return key;
            } catch (Exception e) {
                throw new IllegalStateException("Key generation failed", e);
            }
        }
    }

    /** KeyPairGenerator for "EC"; the pair is made by the JDK's SunEC. */
    private static final class PairGeneratorSpi extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            spec = requireSpec(params);
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized with a KeyGenParameterSpec");
            }
            SecureRandom rnd = random != null ? random : new SecureRandom();
            AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
            Exception failure = null;
            for (KeyPairGenerator jdk : ecGenerators()) {
                try {
                    if (curve instanceof ECGenParameterSpec) {
                        jdk.initialize(curve, rnd);
                    } else {
                        // Size from the spec, else 256 (secp256r1), the keystore's default.
                        jdk.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 256, rnd);
                    }
                    KeyPair pair = jdk.generateKeyPair();
                    ENTRIES.put(spec.getKeystoreAlias(),
                            new Entry(pair.getPrivate(), new StandInCertificate(pair.getPublic())));
                    return pair;
                } catch (Exception e) {
                    failure = e;
                }
            }
            throw new IllegalStateException("Key pair generation failed", failure);
        }

        /**
         * SunEC first, then the other registered EC generators except this one. Under
         * Robolectric, Conscrypt is registered first and owns AlgorithmParameters "EC", which
         * SunEC's generator cannot use (its constructor fails), so the pair comes from Conscrypt
         * there; on a plain JDK it comes from SunEC. Either way the keys are ordinary
         * java.security.interfaces.EC* keys that the registered Signature providers accept.
         */
        private static java.util.List<KeyPairGenerator> ecGenerators() {
            java.util.List<KeyPairGenerator> out = new java.util.ArrayList<>();
            try {
                out.add(KeyPairGenerator.getInstance("EC", "SunEC"));
            } catch (Exception ignored) {
                // Not usable here; fall through to the others.
            }
            Provider[] providers = Security.getProviders("KeyPairGenerator.EC");
            for (Provider p : providers == null ? new Provider[0] : providers) {
                if (NAME.equals(p.getName()) || "SunEC".equals(p.getName())) {
                    continue;
                }
                try {
                    out.add(KeyPairGenerator.getInstance("EC", p));
                } catch (Exception ignored) {
                    // Try the next one.
                }
            }
            return out;
        }
    }

    /**
     * The self-issued certificate of an EC key pair: it carries the public key only (the device
     * keystore makes a self-signed X.509 certificate; callers only ask it for the public key).
     */
    public static final class StandInCertificate extends Certificate {
        private static final long serialVersionUID = 1L;
        private final PublicKey publicKey;

        StandInCertificate(PublicKey publicKey) {
            super("AndroidKeyStoreStandIn");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) throws SignatureException {
            if (!publicKey.equals(key)) {
                throw new SignatureException("Not issued by this key");
            }
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws SignatureException {
            verify(key);
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public String toString() {
            return "StandInCertificate[" + publicKey.getAlgorithm() + " " + publicKey.getFormat() + "]";
        }
    }

    /** The KeyStore view of ENTRIES. Keys are read without a password, as on a device. */
    private static final class StoreSpi extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null || entry.certificate == null ? null : new Certificate[]{entry.certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.certificate;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : new Date(entry.created.getTime());
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            Entry entry = ENTRIES.get(alias);
            if (entry == null) {
                return null;
            }
            if (entry.key instanceof SecretKey) {
                return new KeyStore.SecretKeyEntry((SecretKey) entry.key);
            }
            return new KeyStore.PrivateKeyEntry((PrivateKey) entry.key, new Certificate[]{entry.certificate});
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            if (key instanceof PrivateKey && (chain == null || chain.length == 0)) {
                throw new IllegalArgumentException("A private key needs its certificate chain");
            }
            ENTRIES.put(alias, new Entry(key, key instanceof PrivateKey ? chain[0] : null));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Encoded key import is not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("Certificate-only entries are not supported");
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
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                if (cert != null && cert.equals(e.getValue().certificate)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("AndroidKeyStore is loaded with null");
            }
        }
    }
}
