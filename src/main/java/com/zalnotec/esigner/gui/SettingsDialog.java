/*
 * A modal dialog that edits the API port and the start-with-Windows flag. Save validates the port,
 * passes both values to ConfigManager and persists them, then calls the ApiServiceWrapper callback
 * to restart the server before closing. Any exception keeps the dialog open and shows an error
 * message.
 */
package com.zalnotec.esigner.gui;

import com.zalnotec.esigner.config.ConfigManager;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SettingsDialog extends JDialog {
    private final ConfigManager configManager;
    private final ApiServiceWrapper apiWrapper;
    private JTextField portField;
    private JCheckBox autoStartBox;

    /**
     * Lets the dialog restart the server without holding the service itself. Main supplies the
     * implementation as a stop-then-start.
     */
    public interface ApiServiceWrapper {
        void restart(int port);
    }

    public SettingsDialog(Frame owner, ConfigManager configManager, ApiServiceWrapper apiWrapper) {
        // The dialog is modal, so setVisible blocks its caller until dispose.
        super(owner, "Settings", true);
        this.configManager = configManager;
        this.apiWrapper = apiWrapper;

        setLayout(new BorderLayout());

        JPanel panel = new JPanel(new GridLayout(3, 2, 5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        panel.add(new JLabel("API Port:"));
        portField = new JTextField(String.valueOf(configManager.getPort()));
        panel.add(portField);

        panel.add(new JLabel("Start with Windows:"));
        autoStartBox = new JCheckBox("", configManager.isAutoStart());
        panel.add(autoStartBox);

        JButton saveBtn = new JButton("Save & Restart");
        saveBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Non-numeric text throws NumberFormatException, which the catch below
                    // handles, so nothing is saved.
                    int newPort = Integer.parseInt(portField.getText());
                    // Valid ports run from 1 to 65535. For example, 0 or 70000 stop here before
                    // any setting changes.
                    if (newPort < 1 || newPort > 65535)
                        throw new Exception("Invalid port");

                    configManager.setPort(newPort);
                    // setAutoStart writes the registry immediately, before save writes the file.
                    configManager.setAutoStart(autoStartBox.isSelected());
                    configManager.save();

                    // The server starts on a background thread, so the success message appears
                    // before that start completes. A start error arrives as a separate dialog.
                    apiWrapper.restart(newPort);

                    JOptionPane.showMessageDialog(SettingsDialog.this,
                            "Settings saved. API restarted on port " + newPort);
                    dispose();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(SettingsDialog.this, "Error: " + ex.getMessage(), "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        JButton cancelBtn = new JButton("Cancel");
        cancelBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        add(panel, BorderLayout.CENTER);
        JPanel btnPanel = new JPanel();
        btnPanel.add(saveBtn);
        btnPanel.add(cancelBtn);
        add(btnPanel, BorderLayout.SOUTH);

        pack();
        setLocationRelativeTo(owner);
    }
}
