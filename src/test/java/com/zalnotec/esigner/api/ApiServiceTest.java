/*
 * Starts one ApiService on a free port for the whole class, over a real CertificateService that
 * reads the PKCS12 store. The first key alias's certificate and private key are loaded straight
 * from the same store, so results can be checked with the JDK independently of the API. Hashes are
 * SHA-256 digests of UTF-8 text in Base64. The sign and verify helpers build the JSON bodies and
 * unwrap the answers.
 */
package com.zalnotec.esigner.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnotec.esigner.TestSupport;
import com.zalnotec.esigner.cert.CertificateService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The API over the real CertificateService, which reaches the store stand-in as it reaches SunMSCAPI.
 */
class ApiServiceTest {
    private static int port;
    private static ApiService api;
    /**
     * The certificate of the an-nguyen alias, loaded directly so the serial number and public key
     * can be compared with what the API reports.
     */
    private static X509Certificate anCert;
    /**
     * The private key of the same alias, so the JDK can make signatures that the API must accept.
     */
    private static PrivateKey anKey;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.fillStore();
        KeyStore store = KeyStore.getInstance("PKCS12");
        // fillStore has set this property to the store's absolute path.
        InputStream is = new FileInputStream(System.getProperty("mscapi.store"));
        try {
            store.load(is, "changeit".toCharArray());
        } finally {
            is.close();
        }
        anCert = (X509Certificate) store.getCertificate("an-nguyen");
        anKey = (PrivateKey) store.getKey("an-nguyen", "changeit".toCharArray());
        port = TestSupport.freePort();
        api = new ApiService(port, new CertificateService());
        // A failure to bind here fails every test in the class.
        api.start();
    }

    @AfterAll
    static void stop() {
        api.stop();
    }

    private static String hash(String text) throws Exception {
        // The digest is 32 bytes, which Base64 turns into 44 characters.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(digest);
    }

    private static String sign(String certId, String hash) throws IOException {
        String answer = TestSupport.request(port, "POST", "/sign", "{\"certId\": \"" + certId + "\", \"hash\": \"" + hash + "\"}");
        assertTrue(answer.startsWith("200 {\"signature\":\""), answer);
        // The prefix and the closing two characters, a quote and a brace, are cut off. For
        // example, 200 {"signature":"XYZ"} gives XYZ.
        return answer.substring("200 {\"signature\":\"".length(), answer.length() - 2);
    }

    private static String verify(String hash, String signature) throws Exception {
        // Verification always uses the certificate of the an-nguyen alias.
        String cert = Base64.getEncoder().encodeToString(anCert.getEncoded());
        return TestSupport.request(port, "POST", "/verify",
                "{\"hash\":\"" + hash + "\",\"signature\":\"" + signature + "\",\"certificate\":\"" + cert + "\"}");
    }

    @Test
    void listsOnlyCertificatesWithKeys() throws Exception {
        String answer = TestSupport.request(port, "GET", "/certificates", null);
        assertTrue(answer.startsWith("200 [{"), answer);
        // The serial is expected as lower-case hex, as BigInteger.toString(16) prints it.
        assertTrue(answer.contains("\"alias\":\"an-nguyen\",\"subject\":\"CN=An Nguyen\",\"serialNumber\":\""
                + anCert.getSerialNumber().toString(16) + "\""), answer);
        // The store prints this subject as CN=Binh Tran, O="Cong ty \"Sao Mai\"".
        assertTrue(answer.contains("\"alias\":\"binh-tran\",\"subject\":\"CN=Binh Tran, O=\\\"Cong ty \\\\\\\"Sao Mai\\\\\\\"\\\"\""), answer);
        // The imported CA entry has no private key, so it must not appear in the list.
        assertFalse(answer.contains("test-ca"), answer);
    }

    @Test
    void signsByAliasAndBySerialNumber() throws Exception {
        String hash = hash("Hợp đồng số 1");
        assertEquals("200 {\"valid\":true}", verify(hash, sign("an-nguyen", hash)));
        // Signing by an upper-case hex serial is expected to find the same certificate as its
        // alias.
        assertEquals("200 {\"valid\":true}", verify(hash, sign(anCert.getSerialNumber().toString(16).toUpperCase(), hash)));
    }

    @Test
    void signaturesCoverTheDataItself() throws Exception {
        byte[] data = "Hợp đồng số 1".getBytes(StandardCharsets.UTF_8);
        Signature jdk = Signature.getInstance("SHA256withRSA");
        jdk.initVerify(anCert.getPublicKey());
        jdk.update(data);
        // The API is given only the hash, but its signature must verify with SHA256withRSA over
        // the original text.
        assertTrue(jdk.verify(Base64.getDecoder().decode(sign("an-nguyen", hash("Hợp đồng số 1")))));

        jdk.initSign(anKey);
        jdk.update(data);
        // A signature the JDK made over the text must be accepted by the API when given the text's
        // hash.
        assertEquals("200 {\"valid\":true}", verify(hash("Hợp đồng số 1"), Base64.getEncoder().encodeToString(jdk.sign())));
    }

    @Test
    void verifyRejectsAChangedHash() throws Exception {
        String signature = sign("an-nguyen", hash("Hợp đồng số 1"));
        // A mismatch is a normal answer with status 200 and false, not an error.
        assertEquals("200 {\"valid\":false}", verify(hash("Hợp đồng số 2"), signature));
    }

    @Test
    void answersErrorsWithTheirStatus() throws Exception {
        assertEquals("400 {\"error\":\"Missing field: hash\"}",
                TestSupport.request(port, "POST", "/sign", "{\"certId\":\"an-nguyen\"}"));
        // The hash field is valid, so the error names signature, the first field that fails to
        // decode.
        assertEquals("400 {\"error\":\"Invalid Base64 in field: signature\"}",
                TestSupport.request(port, "POST", "/verify", "{\"hash\":\"AA==\",\"signature\":\"@@\",\"certificate\":\"AA==\"}"));
        // An unknown identifier fails inside the service, so it answers 500 with that exception's
        // message.
        assertEquals("500 {\"error\":\"Certificate not found for identifier: nobody\"}",
                TestSupport.request(port, "POST", "/sign", "{\"certId\":\"nobody\",\"hash\":\"AA==\"}"));
        // /sign accepts only POST, so a GET is refused before any body is read.
        assertTrue(TestSupport.request(port, "GET", "/sign", null).startsWith("405 "));
    }

    @Test
    void startThrowsWhenThePortIsInUse() {
        // A second service on the port already held by the shared one. It never starts, so it
        // needs no stop.
        final ApiService second = new ApiService(port, new CertificateService());
        assertThrows(IOException.class, new Executable() {
            public void execute() throws Throwable {
                second.start();
            }
        });
    }
}
