/*
 * Each test serves files from a map through a loopback HttpServer on a random port, logs every
 * requested path, and points ConfigManager's version, zip and checksum links at it. The zip holds
 * the new jar, a version.latest file and an executable. The checksum file lists only the jar's
 * SHA-256. Tests set the installed and served versions, run checkForUpdates, and then answer the
 * message box. Finally they inspect the install folder and the request log.
 */
package com.zalnotec.esigner.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalnotec.esigner.TestSupport;
import com.zalnotec.esigner.config.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the update against a small static file server on this machine. The questions it asks need a
 * screen (xvfb-run in .ci/run).
 */
class UpdateServiceTest {
    private static final byte[] NEW_JAR = "the new jar".getBytes(StandardCharsets.UTF_8);

    /**
     * Maps a request path to its body. A path that is absent, or mapped to null, answers 404.
     */
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /**
     * The handler adds to this list on the server's thread while the test thread reads it, so a
     * copy-on-write list is used.
     */
    private final List<String> requested = new CopyOnWriteArrayList<String>();
    private HttpServer server;
    private ConfigManager config;

    @BeforeEach
    void serve() throws Exception {
        TestSupport.cleanInstallFolder();
        // Port 0 lets the system pick a free port, which is read back from the server address
        // below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                requested.add(path);
                byte[] body = files.get(path);
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                OutputStream os = exchange.getResponseBody();
                try {
                    if (body != null)
                        os.write(body);
                } finally {
                    os.close();
                }
            }
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        config = new ConfigManager();
        config.setVersionLink(base + "/version.txt");
        config.setZipLink(base + "/latest.zip");
        config.setChecksumLink(base + "/checksum.txt");

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(zip);
        try {
            zos.putNextEntry(new ZipEntry("latest.jar"));
            zos.write(NEW_JAR);
            zos.putNextEntry(new ZipEntry("version.latest"));
            // This is the version file that the update is expected to put in the install folder.
            zos.write("1.10".getBytes(StandardCharsets.UTF_8));
            // Not covered by the checksum, so never taken.
            zos.putNextEntry(new ZipEntry("zalnotec-signer.exe"));
            zos.write(NEW_JAR);
        } finally {
            zos.close();
        }
        files.put("/latest.zip", zip.toByteArray());
        StringBuilder sum = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(NEW_JAR)) {
            // Each byte becomes two lower-case hex digits. The line then follows the sha256sum
            // layout of digest, two spaces and file name.
            sum.append(String.format("%02x", b));
        }
        files.put("/checksum.txt", (sum + "  latest.jar\n").getBytes(StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private void versions(String installed, String served) throws IOException {
        Files.write(new File("version.lax").toPath(), installed.getBytes(StandardCharsets.UTF_8));
        // The served version ends with a newline, so the reader must cope with a trailing line
        // end.
        files.put("/version.txt", (served + "\n").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void aNewerVersionIsPreparedAndTheRestartOffered() throws Exception {
        // Part by part as numbers: 1.10 is newer than 1.9.
        versions("1.9", "1.10");
        new UpdateService(config).checkForUpdates(false);

        // Answering No declines the restart, so the prepared files stay in place for the checks
        // below.
        String question = TestSupport.answer(JOptionPane.NO_OPTION);
        assertTrue(question.contains("khởi động lại"), question);
        assertArrayEquals(NEW_JAR, Files.readAllBytes(new File("lib/latest.jar").toPath()));
        assertTrue(new File("version.latest").exists());
        // The executable in the zip has no checksum line, so it must not be extracted.
        assertFalse(new File("zalnotec-signer.exe").exists());
        String script = new String(Files.readAllBytes(new File("update.bat").toPath()), StandardCharsets.UTF_8);
        // %~dp0 is the batch script's own folder, so the script starts the executable next to it.
        assertTrue(script.contains("%~dp0zalnotec-signer.exe"), script);
    }

    @Test
    void aWrongOrMissingChecksumLeavesNothingBehind() throws Exception {
        versions("1.9", "1.10");
        // The first case serves a checksum that does not match, and the second, by mapping null,
        // makes the checksum answer 404.
        for (byte[] checksum : new byte[][] { "0000  latest.jar\n".getBytes(StandardCharsets.UTF_8), null }) {
            files.put("/checksum.txt", checksum);
            // Clearing the log makes the wait below react only to this round's checksum request.
            requested.clear();
            new UpdateService(config).checkForUpdates(false);

            // The files are extracted before the checksum is asked for; once asked, they must go again.
            for (int i = 0; i < 200 && !requested.contains("/checksum.txt"); i++) {
                Thread.sleep(50);
            }
            assertTrue(requested.contains("/checksum.txt"));
            // Cleanup gets up to about 10 seconds once the checksum has been fetched.
            for (int i = 0; i < 200 && leftOver() != null; i++) {
                Thread.sleep(50);
            }
            assertEquals(null, leftOver());
            assertFalse(new File("update.bat").exists());
        }
    }

    private static String leftOver() {
        // Returns the first prepared file still present, so a failure names it, or null when all
        // are gone.
        for (String name : new String[] { "lib/latest.jar", "version.latest", "latest.zip" }) {
            if (new File(name).exists())
                return name;
        }
        return null;
    }

    @Test
    void theSameVersionDownloadsNothing() throws Exception {
        // A missing part counts as 0: 1.0.0 is 1.0.
        versions("1.0", "1.0.0");
        new UpdateService(config).checkForUpdates(true);

        assertEquals("Ứng dụng đang ở phiên bản mới nhất (1.0).", TestSupport.answer(JOptionPane.OK_OPTION));
        // Equal versions must stop before the zip is downloaded.
        assertFalse(requested.contains("/latest.zip"));
    }

    @Test
    void aServerThatIsDownIsReported() throws Exception {
        versions("1.0", "1.0");
        // With the server stopped, the version request cannot connect, and the error is expected
        // in a message box.
        server.stop(0);
        new UpdateService(config).checkForUpdates(true);

        String error = TestSupport.answer(JOptionPane.OK_OPTION);
        assertTrue(error.startsWith("Không thể kiểm tra cập nhật: "), error);
    }
}
