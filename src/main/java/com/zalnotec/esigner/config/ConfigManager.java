/*
 * Keeps the port, update links and auto-start flag in config.properties in the working directory.
 * The constructor loads the file once. Setters change only memory, so save must be called to
 * persist them, except setAutoStart, which also updates the Windows Run registry entry at once. An
 * unreadable file or a bad port value resets every setting to its default instead of keeping the
 * values that parsed.
 */
package com.zalnotec.esigner.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class ConfigManager {
    private static final String CONFIG_FILE = "config.properties";
    private static final String KEY_PORT = "api.port";
    private static final String KEY_VERSION_LINK = "latest_version_link";
    private static final String KEY_ZIP_LINK = "latest_zip_link";
    private static final String KEY_CHECKSUM_LINK = "latest_checksum_link";
    private static final String KEY_AUTO_START = "app.auto_start";
    private static final int DEFAULT_PORT = 18080;

    private int port;
    private String versionLink;
    private String zipLink;
    private String checksumLink;
    private boolean autoStart;

    public ConfigManager() {
        load();
    }

    public void load() {
        Properties props = new Properties();
        File file = new File(CONFIG_FILE);
        // With no file present nothing is written here, so the defaults reach disk only on the
        // first save.
        if (!file.exists()) {
            port = DEFAULT_PORT;
            versionLink = "http://localhost/version.txt";
            zipLink = "http://localhost/latest.zip";
            checksumLink = "http://localhost/checksum.txt";
            autoStart = true;
            return;
        }
        try (InputStream is = new FileInputStream(file)) {
            props.load(is);
            // Missing keys fall back one at a time. For example, a file holding only
            // app.auto_start=false keeps that flag and takes port 18080 and the localhost links.
            port = Integer.parseInt(props.getProperty(KEY_PORT, String.valueOf(DEFAULT_PORT)));
            versionLink = props.getProperty(KEY_VERSION_LINK, "http://localhost/version.txt");
            zipLink = props.getProperty(KEY_ZIP_LINK, "http://localhost/latest.zip");
            checksumLink = props.getProperty(KEY_CHECKSUM_LINK, "http://localhost/checksum.txt");
            // Boolean.parseBoolean gives false for any text other than true (case ignored), so a
            // mistyped value turns auto-start off.
            autoStart = Boolean.parseBoolean(props.getProperty(KEY_AUTO_START, "true"));
        } catch (Exception e) {
            port = DEFAULT_PORT;
            versionLink = "http://localhost/version.txt";
            zipLink = "http://localhost/latest.zip";
            checksumLink = "http://localhost/checksum.txt";
            autoStart = true;
        }
    }

    /**
     * Rewrites the whole file from the in-memory values, so comments and unknown keys in the old
     * file are lost. A write failure is only printed.
     */
    public void save() {
        Properties props = new Properties();
        props.setProperty(KEY_PORT, String.valueOf(port));
        props.setProperty(KEY_VERSION_LINK, versionLink);
        props.setProperty(KEY_ZIP_LINK, zipLink);
        props.setProperty(KEY_CHECKSUM_LINK, checksumLink);
        props.setProperty(KEY_AUTO_START, String.valueOf(autoStart));
        try (OutputStream os = new FileOutputStream(CONFIG_FILE)) {
            props.store(os, "Zalnotec Signer Configuration");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    
    public String getVersionLink() { return versionLink; }
    public void setVersionLink(String versionLink) { this.versionLink = versionLink; }
    
    public String getZipLink() { return zipLink; }
    public void setZipLink(String zipLink) { this.zipLink = zipLink; }
    
    public String getChecksumLink() { return checksumLink; }
    public void setChecksumLink(String checksumLink) { this.checksumLink = checksumLink; }

    public boolean isAutoStart() { return autoStart; }
    /**
     * The registry changes immediately, even if save is never called.
     */
    public void setAutoStart(boolean autoStart) { 
        this.autoStart = autoStart;
        updateRegistry(autoStart);
    }

    private void updateRegistry(boolean enabled) {
        String appName = "ZalnotecSigner";
        File exeFile = new File("zalnotec-signer.exe");
        // The path is resolved against the working directory. Without the exe the flag is still
        // stored in memory, but the registry is left alone.
        if (!exeFile.exists()) return; // Only works for .exe
        
        String exePath = "\"" + exeFile.getAbsolutePath() + "\"";
        try {
            if (enabled) {
                String cmd = "reg add \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run\" /v \"" + appName + "\" /t REG_SZ /d " + exePath + " /f";
                // The reg process is started and not waited on, and its exit code is not read.
                Runtime.getRuntime().exec(cmd);
            } else {
                String cmd = "reg delete \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run\" /v \"" + appName + "\" /f";
                Runtime.getRuntime().exec(cmd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
