/*
 * Starts the tray-based signer on the Swing event thread. It builds the configuration, certificate
 * service and update service, installs the tray icon, launches the API server on the configured
 * port in a background thread, and reports a finished upgrade. The settings dialog receives a
 * restart callback that stops the running server and starts a new one on the chosen port. The
 * apiService field holds the instance created most recently.
 */
package com.zalnotec.esigner;

import com.zalnotec.esigner.api.ApiService;
import com.zalnotec.esigner.cert.CertificateService;
import com.zalnotec.esigner.config.ConfigManager;
import com.zalnotec.esigner.gui.SettingsDialog;
import com.zalnotec.esigner.gui.TrayManager;
import com.zalnotec.esigner.update.UpdateService;

import java.awt.TrayIcon;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Main {
    private ConfigManager configManager;
    private CertificateService certService;
    private ApiService apiService;
    private TrayManager trayManager;
    private UpdateService updateService;

    public static void main(String[] args) {
        try {
            // If the native look and feel cannot be set, the failure is ignored and Swing keeps
            // its default one.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }

        // All setup runs on the event dispatch thread because it creates tray items and dialogs.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new Main().start();
            }
        });
    }

    public void start() {
        configManager = new ConfigManager();
        certService = new CertificateService();

        // stopApi must run before startApi replaces the apiService field. In the reverse order the
        // old instance would be overwritten and never stopped.
        final SettingsDialog.ApiServiceWrapper apiWrapper = new SettingsDialog.ApiServiceWrapper() {
            public void restart(int newPort) {
                stopApi();
                startApi(newPort);
            }
        };

        updateService = new UpdateService(configManager);
        
        // Silent check
        updateService.checkForUpdates(false);

        // The tray needs the update service and the restart callback, so both are built first.
        // init must run before displayMessage, which does nothing while no tray icon exists.
        trayManager = new TrayManager(certService, configManager, apiWrapper, updateService);
        trayManager.init();

        startApi(configManager.getPort());
        
        // Check if we just updated
        checkUpdateSuccess();

        trayManager.displayMessage("Zalnotec Signer", "Ứng dụng đã khởi động trên cổng " + configManager.getPort(),
                TrayIcon.MessageType.INFO);
    }

    /**
     * A leftover lib/zalnotec-signer.jar.bak counts as proof of a finished upgrade. The notice is
     * shown and the backup is then deleted, so later starts stay quiet. If version.lax is absent
     * the version reads Unknown. If reading it throws, the backup stays and the notice is tried
     * again on the next start.
     */
    private void checkUpdateSuccess() {
        File oldFile = new File("lib/zalnotec-signer.jar.bak");
        if (oldFile.exists()) {
            String currentVersion = "Unknown";
            try {
                File vFile = new File("version.lax");
                if (vFile.exists()) {
                    currentVersion = new String(Files.readAllBytes(vFile.toPath())).trim();
                }
                trayManager.displayMessage("Cập nhật thành công", "Zalnotec Signer đã được nâng cấp lên phiên bản " + currentVersion, TrayIcon.MessageType.INFO);
                oldFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The server starts on its own thread so a blocking start cannot hold the event thread. An
     * IOException from the start is shown in an error dialog naming the port.
     */
    private void startApi(final int port) {
        apiService = new ApiService(port, certService);
        new Thread(new Runnable() {
            public void run() {
                try {
                    apiService.start();
                } catch (IOException e) {
                    JOptionPane.showMessageDialog(null, "Failed to start API on port " + port + ": " + e.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }).start();
    }

    /**
     * apiService is null only before the first startApi, when there is nothing to stop.
     */
    private void stopApi() {
        if (apiService != null) {
            apiService.stop();
        }
    }
}
