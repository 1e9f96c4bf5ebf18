/*
 * Reads and uses the certificates in the Windows user store through the SunMSCAPI provider.
 * listCertificates reports each entry that has a private key as a CertInfo that can render itself
 * as JSON. signHash signs a precomputed SHA-256 digest with the key found by alias or hex serial
 * number. verify checks such a signature against an encoded X.509 certificate using the default
 * provider. Each call loads the store afresh, so certificates added or removed between calls are
 * picked up.
 */
package com.zalnotec.esigner.cert;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class CertificateService {

    private static final String KEYSTORE_TYPE = "Windows-MY";
    private static final String PROVIDER = "SunMSCAPI";
    /**
     * The format includes milliseconds and a numeric offset without a colon, such as +0700.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    /**
     * The DER start of a SHA-256 DigestInfo, which an RSA signature holds before the hash itself.
     */
    private static final byte[] SHA256_DIGEST_INFO = { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48,
            0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };

    /**
     * listCertificates fills these fields. toJson builds the object by hand, so every value passes
     * through escape.
     */
    public static class CertInfo {
        public String alias;
        public String subject;
        public String serialNumber;
        public String issuer;
        public String validFrom;
        public String validTo;

        public String toJson() {
            return "{" +
                    "\"alias\":\"" + escape(alias) + "\"," +
                    "\"subject\":\"" + escape(subject) + "\"," +
                    "\"serialNumber\":\"" + escape(serialNumber) + "\"," +
                    "\"issuer\":\"" + escape(issuer) + "\"," +
                    "\"validFrom\":\"" + escape(validFrom) + "\"," +
                    "\"validTo\":\"" + escape(validTo) + "\"" +
                    "}";
        }

        /**
         * Null becomes an empty string. Backslashes and double quotes are escaped.
         */
        private String escape(String s) {
            if (s == null)
                return "";
            // Only these two characters are escaped. Other characters, newlines included, pass
            // through unchanged.
            return s.replace("\\", "\\\\").replace("\"", "\\\"");
        }
    }

    public List<CertInfo> listCertificates() throws Exception {
        List<CertInfo> list = new ArrayList<>();
        KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE, PROVIDER);
        // MSCAPI takes a null stream and password because the entries come from Windows, not from
        // a file.
        ks.load(null, null);

        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Entries that hold only a certificate are skipped, so the list contains only
            // certificates that have a private key.
            if (ks.isKeyEntry(alias)) {
                X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                CertInfo info = new CertInfo();
                info.alias = alias;
                info.subject = cert.getSubjectDN().getName();
                // The serial is written as lowercase hex without leading zeros; for example,
                // serial 4096 gives 1000. signHash compares against the same form and ignores
                // case.
                info.serialNumber = cert.getSerialNumber().toString(16);
                info.issuer = cert.getIssuerDN().getName();
                info.validFrom = DATE_FORMAT.format(cert.getNotBefore());
                info.validTo = DATE_FORMAT.format(cert.getNotAfter());
                list.add(info);
            }
        }
        return list;
    }

    public byte[] signHash(String certIdentifier, byte[] dataHash) throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE, PROVIDER);
        ks.load(null, null);

        // Search by alias or serial number
        String targetAlias = certIdentifier;
        // An exact alias match wins. Only otherwise are the entries compared by hex serial, and
        // the first matching entry is used.
        if (!ks.containsAlias(certIdentifier)) {
            Enumeration<String> aliases = ks.aliases();
            boolean found = false;
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                if (cert.getSerialNumber().toString(16).equalsIgnoreCase(certIdentifier)) {
                    targetAlias = alias;
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new Exception("Certificate not found for identifier: " + certIdentifier);
            }
        }

        // The key is fetched with a null password because MSCAPI keys take no keystore password.
        PrivateKey privateKey = (PrivateKey) ks.getKey(targetAlias, null);

        // dataHash is a SHA-256 digest already. MSCAPI's NONEwithRSA signs a digest as it is, taking
        // the digest algorithm from its length, so the signature covers the original data.
        Signature sig = Signature.getInstance("NONEwithRSA", PROVIDER);
        sig.initSign(privateKey);
        sig.update(dataHash);
        // The result is the raw RSA signature, as long as the key modulus; for example, 256 bytes
        // for a 2048-bit key.
        return sig.sign();
    }

    public boolean verify(byte[] dataHash, byte[] signature, byte[] certBytes) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // certBytes must hold one certificate. Only its public key is used, and neither its
        // validity dates nor its chain are checked.
        X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes));

        // The default provider's NONEwithRSA adds no DigestInfo, so the SHA-256 one goes first.
        Signature sig = Signature.getInstance("NONEwithRSA");
        sig.initVerify(cert.getPublicKey());
        sig.update(SHA256_DIGEST_INFO);
        sig.update(dataHash);
        // A well-formed signature that does not match gives false, while malformed input throws
        // instead.
        return sig.verify(signature);
    }
}
