/*
 * Puts the signer in the system tray with a menu for status, update checks, settings, about and
 * exit. init builds the menu and a drawn icon, adds the icon to the tray, and sets the status line
 * from the number of certificates that have a private key. displayMessage and the menu rely on
 * init having run. When the platform has no tray, init returns early and messages are dropped
 * without notice.
 */
package com.zalnotec.esigner.gui;

import com.zalnotec.esigner.cert.CertificateService;
import com.zalnotec.esigner.config.ConfigManager;
import com.zalnotec.esigner.update.UpdateService;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JOptionPane;

public class TrayManager {
    private final CertificateService certService;
    private final ConfigManager configManager;
    private final SettingsDialog.ApiServiceWrapper apiWrapper;
    private final UpdateService updateService;
    /**
     * trayIcon is null until init creates it, and stays null when the tray is unsupported.
     */
    private TrayIcon trayIcon;
    private MenuItem statusItem;
    private MenuItem updateItem;

    public TrayManager(CertificateService certService, ConfigManager configManager, 
                       SettingsDialog.ApiServiceWrapper apiWrapper, UpdateService updateService) {
        this.certService = certService;
        this.configManager = configManager;
        this.apiWrapper = apiWrapper;
        this.updateService = updateService;
    }

    public void init() {
        if (!SystemTray.isSupported()) {
            System.err.println("SystemTray is not supported");
            return;
        }

        PopupMenu popup = new PopupMenu();

        // This placeholder label stays until updateStatus runs at the end of init.
        statusItem = new MenuItem("Status: Updating...");
        statusItem.setEnabled(false);
        popup.add(statusItem);
        popup.addSeparator();
        
        updateItem = new MenuItem("Check for Updates");
        updateItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                displayMessage("Zalnotec Signer", "Đang kiểm tra bản cập nhật...", TrayIcon.MessageType.INFO);
                // Passes true for a check the user started, unlike the false passed for the check
                // at start-up.
                updateService.checkForUpdates(true);
            }
        });
        popup.add(updateItem);
        popup.addSeparator();

        MenuItem settingsItem = new MenuItem("Settings");
        settingsItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showSettings();
            }
        });
        popup.add(settingsItem);

        MenuItem aboutItem = new MenuItem("About");
        aboutItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showAbout();
            }
        });
        popup.add(aboutItem);

        MenuItem exitItem = new MenuItem("Exit");
        exitItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Ends the JVM directly, so the API thread stops without stopApi being called.
                System.exit(0);
            }
        });
        popup.add(exitItem);

        Image iconImage = createIconImage();
        trayIcon = new TrayIcon(iconImage, "Zalnotec Signer", popup);
        // Lets the tray scale the 16x16 image to its own icon size.
        trayIcon.setImageAutoSize(true);

        try {
            SystemTray.getSystemTray().add(trayIcon);
        } catch (AWTException e) {
            e.printStackTrace();
        }

        updateStatus();
    }

    /**
     * statusItem must exist, so this works only after init has passed the tray check. The label is
     * set once from init and reflects later store changes only if this is called again.
     */
    public void updateStatus() {
        try {
            int count = certService.listCertificates().size();
            statusItem.setLabel("Status: " + count + " Certificates Found");
        } catch (Exception e) {
            statusItem.setLabel("Status: Error accessing KeyStore");
        }
    }

    public void displayMessage(String title, String message, TrayIcon.MessageType type) {
        // Covers the unsupported-tray case, where init returned before creating the icon.
        if (trayIcon != null) {
            trayIcon.displayMessage(title, message, type);
        }
    }

    private void showSettings() {
        // A null owner centres the dialog on screen. Because the dialog is modal, this listener
        // waits until it closes.
        SettingsDialog dialog = new SettingsDialog(null, configManager, apiWrapper);
        dialog.setVisible(true);
    }

    private void showAbout() {
        String version = "Unknown";
        try {
            // Reads the same version.lax that Main uses after an upgrade. A missing file shows
            // Unknown.
            File vFile = new File("version.lax");
            if (vFile.exists()) {
                // The bytes are decoded with the platform default charset, and surrounding
                // whitespace is trimmed.
                version = new String(Files.readAllBytes(vFile.toPath())).trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        String msg = "Zalnotec Signer\n" +
                     "Phiên bản: " + version + "\n\n" +
                     "Ứng dụng hỗ trợ ký số XML chuyên nghiệp.\n" +
                     "Bản quyền © 2026 Zalnotec. Bảo lưu mọi quyền.";
        JOptionPane.showMessageDialog(null, msg, "About Zalnotec Signer", JOptionPane.INFORMATION_MESSAGE);
    }

    private Image createIconImage() {
        // 16x16 icon with a blue background and white 'L'
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();
        g2d.setColor(new Color(0, 120, 215));
        g2d.fillRect(0, 0, 16, 16);
        g2d.setColor(Color.WHITE);
        g2d.setFont(new Font("Arial", Font.BOLD, 12));
        // A baseline at y=13 with a 12-point bold font keeps the letter inside the 16-pixel
        // square.
        g2d.drawString("L", 4, 13);
        g2d.dispose();
        return image;
    }
}
