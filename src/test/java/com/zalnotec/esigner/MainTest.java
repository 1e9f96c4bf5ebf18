/*
 * Runs the whole application through its tray menu and its HTTP API. Each test starts from a fresh
 * install folder with a filled store, a free port written into config.properties, and a version
 * file. startMain runs Main.start on the Swing thread and takes the menu of the newest tray icon.
 * Menu clicks are posted to the AWT event queue, message boxes are found and answered through
 * TestSupport, and API checks poll until the expected state is seen. AfterEach removes every tray
 * icon, so each test's newest icon is its own.
 */
package com.zalnotec.esigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnotec.esigner.cert.CertificateService;
import com.zalnotec.esigner.config.ConfigManager;
import com.zalnotec.esigner.gui.SettingsDialog;
import com.zalnotec.esigner.gui.TrayManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The program as Main starts it, with its tray. It needs a screen and a tray: .ci/run gives both,
 * Xvfb and trayer.
 */
class MainTest {
    /**
     * A fresh free port for each test, written into config.properties before Main reads it.
     */
    private int port;

    @BeforeEach
    void installFolder() throws Exception {
        TestSupport.cleanInstallFolder();
        TestSupport.fillStore();
        port = TestSupport.freePort();
        // No update server answers at port 1, so the silent check fails quietly.
        Files.write(new File("config.properties").toPath(), ("api.port=" + port + "\napp.auto_start=false\n"
                + "latest_version_link=http://localhost:1/version.txt\n").getBytes(StandardCharsets.ISO_8859_1));
        // The About box is expected to show this version.
        Files.write(new File("version.lax").toPath(), "1.2.3".getBytes(StandardCharsets.UTF_8));
    }

    @AfterEach
    void removeTrayIcons() {
        // Without this, icons from earlier tests would stay, and the tray would fill across the
        // run.
        for (TrayIcon icon : SystemTray.getSystemTray().getTrayIcons()) {
            SystemTray.getSystemTray().remove(icon);
        }
    }

    private static PopupMenu startMain() throws Exception {
        // invokeAndWait returns only after start has run, so the tray icon exists by the next
        // line.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                new Main().start();
            }
        });
        TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
        // The last icon is taken as the one this start just added.
        return icons[icons.length - 1].getPopupMenu();
    }

    private static void click(PopupMenu menu, String label) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            MenuItem item = menu.getItem(i);
            if (label.equals(item.getLabel())) {
                // The event is queued rather than handled here, so this returns before the menu
                // action runs. Callers then wait for the window that the action opens. Every item
                // with the label gets an event.
                Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                        new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
            }
        }
    }

    /**
     * Returns the first component of the given type, and for buttons with the given text.
     */
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component c : container.getComponents()) {
            // Buttons must also match the text. Other types match on type alone, so a null text
            // with JTextField gives the first text field. The search is depth-first.
            if (type.isInstance(c) && (!(c instanceof JButton) || ((JButton) c).getText().equals(text)))
                return type.cast(c);
            T inner = c instanceof Container ? find((Container) c, type, text) : null;
            if (inner != null)
                return inner;
        }
        return null;
    }

    private static String save(SettingsDialog dialog, final String port) throws Exception {
        // The first text field in the dialog is taken as the port field.
        final JTextField portField = find(dialog, JTextField.class, null);
        final JButton saveButton = find(dialog, JButton.class, "Save & Restart");
        // invokeLater is used because the message box that the click opens is answered from this
        // thread afterwards. Waiting here for the click to finish would stall the test.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                portField.setText(port);
                saveButton.doClick();
            }
        });
        // Returns the message box text, for example "Error: Invalid port".
        return TestSupport.answer(JOptionPane.OK_OPTION);
    }

    private static boolean answers(int port) {
        try {
            // A refused connection or another IOException counts as not answering.
            return TestSupport.request(port, "GET", "/certificates", null).startsWith("200 ");
        } catch (IOException e) {
            return false;
        }
    }

    private static void waitUntilAnswers(int port, boolean expected) throws InterruptedException {
        // The loop polls up to 200 times, 50 ms apart, which is about 10 seconds.
        for (int i = 0; i < 200 && answers(port) != expected; i++) {
            Thread.sleep(50);
        }
        // The last answer is checked once more so that a timeout fails with the port in the
        // message.
        assertEquals(expected, answers(port), "API answering on port " + port);
    }

    @Test
    void startsWithTrayStatusApiAndTheUpdateNoticeOnce() throws Exception {
        File backup = new File("lib/zalnotec-signer.jar.bak");
        // An empty backup jar is created before start, and it is expected to be gone once the API
        // answers.
        backup.createNewFile();
        PopupMenu menu = startMain();

        waitUntilAnswers(port, true);
        // Two certificates are counted, because the store's third entry has no private key.
        assertEquals("Status: 2 Certificates Found", menu.getItem(0).getLabel());
        assertFalse(backup.exists());
        click(menu, "About");
        String about = TestSupport.answer(JOptionPane.OK_OPTION);
        assertTrue(about.contains("Phiên bản: 1.2.3"), about);
    }

    @Test
    void settingsMovesTheApiToTheNewPort() throws Exception {
        PopupMenu menu = startMain();
        waitUntilAnswers(port, true);
        click(menu, "Settings");
        SettingsDialog dialog = TestSupport.waitForWindow(SettingsDialog.class);

        // A non-numeric port reports the parse error's message, and 70000 is out of range. Neither
        // closes the dialog or changes the saved port.
        assertEquals("Error: For input string: \"abc\"", save(dialog, "abc"));
        assertEquals("Error: Invalid port", save(dialog, "70000"));
        assertTrue(dialog.isShowing());
        assertEquals(port, new ConfigManager().getPort());

        int newPort = TestSupport.freePort();
        assertEquals("Settings saved. API restarted on port " + newPort, save(dialog, String.valueOf(newPort)));
        waitUntilAnswers(newPort, true);
        // The old port must stop answering, which shows that the API moved rather than started a
        // second listener.
        waitUntilAnswers(port, false);
        // The dialog gets up to 5 seconds to close after a good save.
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            Thread.sleep(50);
        }
        assertFalse(dialog.isShowing());
        assertEquals(newPort, new ConfigManager().getPort());
    }

    @Test
    void statusTellsWhenTheStoreCannotBeRead() throws Exception {
        // Points the store at a file that does not exist so the keystore cannot be loaded.
        System.setProperty("mscapi.store", new File("missing.p12").getAbsolutePath());
        try {
            // Only the tray is built here, without Main, with null for the last two arguments.
            new TrayManager(new CertificateService(), new ConfigManager(), null, null).init();
            TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
            assertEquals("Status: Error accessing KeyStore", icons[icons.length - 1].getPopupMenu().getItem(0).getLabel());
        } finally {
            // fillStore points the property back at the built store, which exists by now, so no
            // keytool call repeats.
            TestSupport.fillStore();
        }
    }
}
