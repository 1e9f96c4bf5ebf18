// Stand-in for SunMSCAPI, the provider of Windows JDKs over the Windows certificate store; this machine
// has none. It offers only what CertificateService asks of it: KeyStore "Windows-MY" and Signature
// "NONEwithRSA" (signing a SHA-256 digest). The store is a PKCS12 file filled with keytool: system
// property mscapi.store (default ~/windows-my.p12), password mscapi.password (default changeit).
// Registered through stubs/java.security; never packed into the program's jar.
package mscapi;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public class SunMSCAPI extends Provider {

    public SunMSCAPI() {
        super("SunMSCAPI", 1.0, "Stand-in for the Windows certificate store");
        put("KeyStore.Windows-MY", WindowsMy.class.getName());
        put("Signature.NONEwithRSA", RsaDigest.class.getName());
    }

    static char[] password() {
        return System.getProperty("mscapi.password", "changeit").toCharArray();
    }

    /**
     * The user's store. Each load reads the file afresh, as each load of Windows-MY reads the store.
     */
    public static class WindowsMy extends KeyStoreSpi {
        private KeyStore file;

        public void engineLoad(InputStream stream, char[] password) throws java.io.IOException,
                java.security.NoSuchAlgorithmException, java.security.cert.CertificateException {
            String path = System.getProperty("mscapi.store", System.getProperty("user.home") + "/windows-my.p12");
            InputStream in = new FileInputStream(path);
            try {
                file = KeyStore.getInstance("PKCS12");
                file.load(in, password());
            } catch (KeyStoreException e) {
                throw new java.io.IOException(e);
            } finally {
                in.close();
            }
        }

        // The file store throws KeyStoreException only before load, which CertificateService always calls.
        public Enumeration<String> engineAliases() {
            try { return file.aliases(); } catch (KeyStoreException e) { throw new IllegalStateException(e); }
        }

        public boolean engineContainsAlias(String alias) {
            try { return file.containsAlias(alias); } catch (KeyStoreException e) { throw new IllegalStateException(e); }
        }

        public boolean engineIsKeyEntry(String alias) {
            try { return file.isKeyEntry(alias); } catch (KeyStoreException e) { throw new IllegalStateException(e); }
        }

        public Certificate engineGetCertificate(String alias) {
            try { return file.getCertificate(alias); } catch (KeyStoreException e) { throw new IllegalStateException(e); }
        }

        /**
         * Windows asks no password of the user's own keys; the file's password opens them.
         */
        public Key engineGetKey(String alias, char[] password) throws java.security.NoSuchAlgorithmException,
                java.security.UnrecoverableKeyException {
            try {
                return file.getKey(alias, password());
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        public Certificate[] engineGetCertificateChain(String alias) { throw unsupported(); }
        public Date engineGetCreationDate(String alias) { throw unsupported(); }
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw unsupported(); }
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw unsupported(); }
        public void engineSetCertificateEntry(String alias, Certificate cert) { throw unsupported(); }
        public void engineDeleteEntry(String alias) { throw unsupported(); }
        public int engineSize() { throw unsupported(); }
        public boolean engineIsCertificateEntry(String alias) { throw unsupported(); }
        public String engineGetCertificateAlias(Certificate cert) { throw unsupported(); }
        public void engineStore(OutputStream stream, char[] password) { throw unsupported(); }
    }

    static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Not offered by the Windows-MY stand-in");
    }

    /**
     * NONEwithRSA as MSCAPI signs: the data is a digest, its length names the digest algorithm, and
     * the signature holds that algorithm's DigestInfo. Only SHA-256 (32 bytes) is offered; the RSA
     * step is handed on to the JDK's own NONEwithRSA.
     */
    public static class RsaDigest extends SignatureSpi {
        private static final byte[] SHA256_DIGEST_INFO = { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86,
                0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };
        private final ByteArrayOutputStream digest = new ByteArrayOutputStream();
        private final Signature jdk;

        public RsaDigest() throws Exception {
            jdk = Signature.getInstance("NONEwithRSA", "SunJCE");
        }

        protected void engineInitSign(PrivateKey key) throws java.security.InvalidKeyException {
            digest.reset();
            jdk.initSign(key);
        }

        protected void engineUpdate(byte b) { digest.write(b); }
        protected void engineUpdate(byte[] b, int off, int len) { digest.write(b, off, len); }

        protected byte[] engineSign() throws SignatureException {
            if (digest.size() != 32)
                throw new SignatureException("Message digest length is not supported");
            jdk.update(SHA256_DIGEST_INFO);
            jdk.update(digest.toByteArray());
            digest.reset();
            return jdk.sign();
        }

        protected void engineInitVerify(PublicKey key) { throw unsupported(); }
        protected boolean engineVerify(byte[] sig) { throw unsupported(); }
        protected void engineSetParameter(String param, Object value) { throw unsupported(); }
        protected Object engineGetParameter(String param) { throw unsupported(); }
        protected AlgorithmParameters engineGetParameters() { return null; }
    }
}
