// Stand-in for SunMSCAPI, the provider of Windows JDKs over the Windows certificate store; this machine
// has none. It offers only what CertificateService asks of it: KeyStore "Windows-MY" and Signature
// "SHA256withRSA". The store is a PKCS12 file filled with keytool: system property mscapi.store
// (default ~/windows-my.p12), password mscapi.password (default changeit). Registered through
// stubs/java.security; never packed into the program's jar.
package mscapi;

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
        put("Signature.SHA256withRSA", RsaSha256.class.getName());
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
     * Hands on to the JDK's own SHA256withRSA.
     */
    public static class RsaSha256 extends SignatureSpi {
        private final Signature jdk;

        public RsaSha256() throws Exception {
            jdk = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        }

        protected void engineInitSign(PrivateKey key) throws java.security.InvalidKeyException { jdk.initSign(key); }
        protected void engineInitVerify(PublicKey key) throws java.security.InvalidKeyException { jdk.initVerify(key); }
        protected void engineUpdate(byte b) throws SignatureException { jdk.update(b); }
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException { jdk.update(b, off, len); }
        protected byte[] engineSign() throws SignatureException { return jdk.sign(); }
        protected boolean engineVerify(byte[] sig) throws SignatureException { return jdk.verify(sig); }
        protected void engineSetParameter(String param, Object value) { throw unsupported(); }
        protected Object engineGetParameter(String param) { throw unsupported(); }
        protected AlgorithmParameters engineGetParameters() { return null; }
    }
}
