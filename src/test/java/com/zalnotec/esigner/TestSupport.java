/*
 * Provides helpers that every test uses. They reset the install folder and build a PKCS12
 * certificate store with keytool, exposing its path through the mscapi.store property. They also
 * pick a free port and send HTTP requests that come back as the status followed by the body. Swing
 * windows and message boxes are found by polling Window.getWindows every 50 ms for up to about 10
 * seconds.
 */
package com.zalnotec.esigner;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Shared test steps. Tests run in target/test-work, the install folder the code resolves against.
 */
public class TestSupport {
    /**
     * These are the files that the application or the tests create in the install folder, relative
     * to the working directory.
     */
    private static final String[] INSTALL_FILES = { "config.properties", "version.lax", "version.latest", "update.bat",
            "latest.zip", "lib/latest.jar", "lib/zalnotec-signer.jar.bak", "zalnotec-signer.exe" };

    public static void cleanInstallFolder() {
        for (String name : INSTALL_FILES) {
            // The result of delete is ignored, so files already missing are skipped.
            new File(name).delete();
        }
        // Some tests write into lib, so the folder must exist.
        new File("lib").mkdirs();
    }

    /**
     * Fills the certificate store stand-in as a user would with keytool: two certificates with keys
     * (an-nguyen, binh-tran) and one without (test-ca).
     */
    public static void fillStore() throws Exception {
        File store = new File("windows-my.p12").getAbsoluteFile();
        System.setProperty("mscapi.store", store.getPath());
        // Once built, the store is reused, and only the property is set again. That undoes any
        // test that pointed it at another file.
        if (store.exists())
            return;
        File other = new File("ca.p12");
        // A leftover ca.p12 would make keytool fail, because the alias ca would already exist.
        other.delete();
        keytool("-genkeypair", "-keyalg", "RSA", "-keystore", store.getPath(), "-alias", "an-nguyen", "-dname", "CN=An Nguyen");
        // The organisation name holds quotes, which tests use to check JSON escaping of subjects.
        keytool("-genkeypair", "-keyalg", "RSA", "-keystore", store.getPath(), "-alias", "binh-tran", "-dname", "CN=Binh Tran, O=Cong ty \\\"Sao Mai\\\"");
        keytool("-genkeypair", "-keyalg", "RSA", "-keystore", other.getPath(), "-alias", "ca", "-dname", "CN=Test CA");
        // Only the certificate is exported, so the entry imported into the store has no private
        // key.
        keytool("-exportcert", "-keystore", other.getPath(), "-alias", "ca", "-file", "ca.cer");
        keytool("-importcert", "-keystore", store.getPath(), "-alias", "test-ca", "-file", "ca.cer", "-noprompt");
    }

    private static void keytool(String... args) throws Exception {
        // The array holds the arguments plus five slots, one for the keytool path and four for the
        // store options. Three arguments give eight slots: keytool at 0, the arguments at 1 to 3,
        // and the options at 4 to 7.
        String[] cmd = new String[args.length + 5];
        cmd[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        System.arraycopy(new String[] { "-storetype", "PKCS12", "-storepass", "changeit" }, 0, cmd, args.length + 1, 4);
        // inheritIO sends keytool's output to the test log, and a non-zero exit becomes an
        // IOException.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0)
            throw new IOException("keytool failed: " + String.join(" ", args));
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, which is read before the socket closes and
        // releases it.
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    /**
     * Returns the status and the body of an answer, as "200 {...}".
     */
    public static String request(int port, String method, String path, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            try {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            } finally {
                os.close();
            }
        }
        int status = conn.getResponseCode();
        // HttpURLConnection throws from getInputStream for statuses of 400 and above, so the error
        // stream carries those bodies.
        InputStream is = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        // The delimiter \A makes the whole stream one token. An empty body has no token and gives
        // an empty string, for example "405 ".
        Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
        try {
            return status + " " + (scanner.hasNext() ? scanner.next() : "");
        } finally {
            scanner.close();
        }
    }

    /**
     * Waits for a showing window of the given type.
     */
    public static <T extends Window> T waitForWindow(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                // When the plain JDialog type is asked for, only dialogs whose first content
                // component is a JOptionPane count as message boxes.
                if (w.isShowing() && type.isInstance(w) && (type != JDialog.class || optionPane(w) != null))
                    return type.cast(w);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No " + type.getSimpleName() + " was shown");
    }

    /**
     * Waits for a message box, answers it as a user would and returns its text.
     */
    public static String answer(final int option) throws Exception {
        final JOptionPane pane = optionPane(waitForWindow(JDialog.class));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Setting the value of a JOptionPane shown in a dialog closes that dialog, as a
                // button press would.
                pane.setValue(option);
            }
        });
        return String.valueOf(pane.getMessage());
    }

    private static JOptionPane optionPane(Window w) {
        // An empty content pane, or one whose first component is something else, gives null.
        Object first = ((JDialog) w).getContentPane().getComponentCount() > 0
                ? ((JDialog) w).getContentPane().getComponent(0) : null;
        return first instanceof JOptionPane ? (JOptionPane) first : null;
    }
}
