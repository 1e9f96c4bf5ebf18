/*
 * Keeps the installed application current by comparing a local version token with a remote one,
 * then downloading an archive and staging a replacement jar for a Windows batch script to install.
 * checkForUpdates runs the whole flow on a new thread. When the remote version is newer,
 * downloadAndPrepareUpdate downloads latest.zip, extracts latest.jar and version.latest, and
 * checks the jar's SHA-256 against a remote checksum. It then writes update.bat and asks the user
 * whether to restart. All file paths are relative to the working directory, and the version,
 * archive and checksum URLs all come from ConfigManager.
 */
package com.zalnotec.esigner.update;

import com.zalnotec.esigner.config.ConfigManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

public class UpdateService {
    /**
     * Relative paths resolve against the process working directory; the generated script changes
     * to its own folder, so both must be the same folder for the moves to find these files.
     */
    private static final String VERSION_FILE = "version.lax";
    private static final String JAR_NAME = "lib/zalnotec-signer.jar";
    private static final String BAK_NAME = "lib/zalnotec-signer.jar.bak";
    private static final String LATEST_JAR = "lib/latest.jar";
    /**
     * Supplies the version, archive and checksum URLs read by fetchLatestVersion,
     * downloadAndPrepareUpdate and fetchExpectedChecksum.
     */
    private final ConfigManager configManager;

    public UpdateService(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Returns at once because all network and file work runs on a new thread. When manual is
     * false, failures and the up-to-date case only print to the console; when true, each outcome
     * also shows a dialog.
     */
    public void checkForUpdates(boolean manual) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String currentVersion = getCurrentVersion();
                    String latestVersion = fetchLatestVersion();

                    // A null remote version, from an empty response, is treated the same as no
                    // update.
                    if (latestVersion != null && isNewer(latestVersion, currentVersion)) {
                        System.out.println("New version available: " + latestVersion);
                        downloadAndPrepareUpdate(manual);
                    } else if (manual) {
                        JOptionPane.showMessageDialog(null,
                                "Ứng dụng đang ở phiên bản mới nhất (" + currentVersion + ").",
                                "Cập nhật hệ thống",
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (Exception e) {
                    System.err.println("Update check failed: " + e.getMessage());
                    if (manual) {
                        JOptionPane.showMessageDialog(null,
                                "Không thể kiểm tra cập nhật: " + e.getMessage(),
                                "Lỗi",
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }).start();
    }

    /**
     * Returns the first whitespace-separated token of version.lax. A missing or empty file gives
     * "0.0", so any remote version with a positive part counts as newer.
     */
    private String getCurrentVersion() {
        try {
            Scanner scanner = new Scanner(new File(VERSION_FILE));
            try {
                if (scanner.hasNext()) {
                    return scanner.next().trim();
                }
            } finally {
                scanner.close();
            }
        } catch (FileNotFoundException e) {
        }
        return "0.0";
    }

    /**
     * Returns the first token of the response body, or null when the body is empty. Connection and
     * read failures propagate to checkForUpdates.
     */
    private String fetchLatestVersion() throws IOException {
        URL url = new URL(configManager.getVersionLink());
        InputStream is = url.openConnection().getInputStream();
        try {
            Scanner scanner = new Scanner(is);
            try {
                if (scanner.hasNext()) {
                    return scanner.next().trim();
                }
            } finally {
                scanner.close();
            }
        } finally {
            is.close();
        }
        return null;
    }

    /**
     * Compares dot-separated numeric parts left to right, padding the shorter version with zeros.
     * For example, "1.10" against "1.9" compares 1=1, then 10>9, so it is true. "1.2" against
     * "1.2.0" pads to 0=0, so it is false, as equal versions are not newer.
     */
    private boolean isNewer(String remote, String local) {
        String[] rParts = remote.split("\\.");
        String[] lParts = local.split("\\.");
        int maxParts = Math.max(rParts.length, lParts.length);

        for (int i = 0; i < maxParts; i++) {
            int rPart = i < rParts.length ? Integer.parseInt(rParts[i]) : 0;
            int lPart = i < lParts.length ? Integer.parseInt(lParts[i]) : 0;
            if (rPart > lPart) return true;
            if (rPart < lPart) return false;
        }
        return false;
    }

    /**
     * The order matters: the jar must be extracted before its checksum can be computed, and
     * update.bat is only written after verification passes. If the user answers No, lib/latest.jar
     * and update.bat stay in place, and a later call to triggerUpdate can still install them.
     */
    private void downloadAndPrepareUpdate(boolean manual) {
        File zipFile = new File("latest.zip");
        try {
            System.out.println("Downloading update...");
            downloadFile(configManager.getZipLink(), zipFile);

            System.out.println("Extracting update...");
            extractLatestJar(zipFile);

            System.out.println("Verifying checksum...");
            File newJar = new File(LATEST_JAR);
            if (!verifyChecksum(newJar)) {
                throw new IOException("Checksum verification failed! The file may be corrupted or tampered with.");
            }
            System.out.println("Checksum verified successfully.");
            
            createUpdateScript();

            int choice = JOptionPane.showConfirmDialog(null,
                    "Đã có phiên bản mới và đã sẵn sàng cài đặt. Bạn có muốn khởi động lại ứng dụng để áp dụng ngay không?",
                    "Cập nhật hệ thống",
                    JOptionPane.YES_NO_OPTION);

            if (choice == JOptionPane.YES_OPTION) {
                triggerUpdate();
            }
        } catch (Exception e) {
            System.err.println("Failed to prepare update: " + e.getMessage());
            if (zipFile.exists()) zipFile.delete();
            File latest = new File(LATEST_JAR);
            if (latest.exists()) latest.delete();
            File update = new File("update.bat");
            if (update.exists()) update.delete();
            File version = new File("version.latest");
            if (version.exists()) version.delete();
            if (manual) {
                JOptionPane.showMessageDialog(null,
                        "Không thể cập nhật: " + e.getMessage(),
                        "Lỗi",
                        JOptionPane.ERROR_MESSAGE);
            }
        } finally {
            // The archive is deleted on success as well, since only the extracted files are needed
            // afterwards.
            if (zipFile.exists()) zipFile.delete();
        }
    }

    /**
     * A missing or unreachable checksum returns false, which downloadAndPrepareUpdate turns into
     * an IOException, so the update is never staged without a match.
     */
    private boolean verifyChecksum(File file) throws Exception {
        String expectedChecksum = fetchExpectedChecksum();
        if (expectedChecksum == null) {
            return false;
        }
        String actualChecksum = calculateChecksum(file);
        // The comparison ignores case because calculateChecksum emits lowercase hex while the
        // remote value may use either case.
        return expectedChecksum.equalsIgnoreCase(actualChecksum);
    }

    /**
     * Every exception, including connection failures, is swallowed here and yields null, and an
     * empty body also yields null.
     */
    private String fetchExpectedChecksum() throws IOException {
        URL url = new URL(configManager.getChecksumLink());
        URLConnection conn = url.openConnection();
        try {
            InputStream is = conn.getInputStream();
            try {
                Scanner scanner = new Scanner(is);
                try {
                    if (scanner.hasNext()) {
                        return scanner.next().trim();
                    }
                } finally {
                    scanner.close();
                }
            } finally {
                is.close();
            }
        } catch (Exception e) {
            // Checksum not available: verification fails
            return null;
        }
        return null;
    }

    /**
     * Streams the file in 4096-byte chunks, so large jars are never loaded whole.
     */
    private String calculateChecksum(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream fis = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        } finally {
            fis.close();
        }
        byte[] hash = digest.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            // With a byte argument, %02x prints the unsigned two-digit value, so -1 becomes "ff"
            // and 10 becomes "0a". The 32-byte SHA-256 digest therefore becomes 64 hex characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Overwrites destination if it exists; a failed read leaves a partial file, which the caller
     * deletes.
     */
    private void downloadFile(String urlString, File destination) throws IOException {
        URL url = new URL(urlString);
        InputStream is = url.openStream();
        try {
            OutputStream os = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = is.read(buffer)) != -1) {
                    os.write(buffer, 0, n);
                }
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
    }

    private void extractLatestJar(File zipFile) throws IOException {
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        try {
            File baseDir = new File(".").getCanonicalFile();
            ZipEntry entry;
            // Names must match exactly at the archive root, so an entry such as "dir/latest.jar"
            // is skipped. If a name repeats, the later entry overwrites the earlier file.
            while ((entry = zis.getNextEntry()) != null) {
                // Only the files update.bat moves are taken; nothing else in the archive is checked.
                if (!entry.getName().equals("latest.jar") && !entry.getName().equals("version.latest")) {
                    continue;
                }
                File destFile = resolveInside(baseDir, entry.getName());
                // If the entry is latest.jar, we extract it as lib/latest.jar
                if (entry.getName().equals("latest.jar")) {
                    // The canonical path found by resolveInside is replaced, so the jar lands in
                    // lib relative to the working directory; if lib does not exist,
                    // FileOutputStream throws.
                    destFile = new File(LATEST_JAR);
                }
                
                OutputStream os = new FileOutputStream(destFile);
                try {
                    byte[] buffer = new byte[4096];
                    int n;
                    // Reading from zis stops at the end of the current entry, not at the end of
                    // the archive.
                    while ((n = zis.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                } finally {
                    os.close();
                }
                zis.closeEntry();
            }
        } finally {
            zis.close();
        }
    }

    /**
     * Expects baseDir to be canonical already, as extractLatestJar passes it. The separator is
     * added to the prefix so that a base of /app does not accept /app2/x. A name such as "../x"
     * canonicalises outside the base and throws.
     */
    private static File resolveInside(File baseDir, String name) throws IOException {
        File target = new File(baseDir, name).getCanonicalFile();
        String basePath = baseDir.getPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!target.getPath().startsWith(prefix)) {
            throw new IOException("Zip entry is outside the target folder: " + name);
        }
        return target;
    }

    /**
     * Paths are converted to backslashes for cmd. The script waits three seconds, keeps the old
     * jar as a .bak copy, and moves the staged jar and version file into place. It then starts the
     * launcher exe, else the bundled javaw, else javaw from PATH, and finally deletes itself.
     */
    private void createUpdateScript() throws IOException {
        File script = new File("update.bat");
        String jarPathWin = JAR_NAME.replace("/", "\\");
        String bakPathWin = BAK_NAME.replace("/", "\\");
        String latestPathWin = LATEST_JAR.replace("/", "\\");
        
        PrintWriter pw = new PrintWriter(script);
        try {
            pw.println("@echo off");
            pw.println("cd /d \"%~dp0\"");
            pw.println("timeout /t 3 /nobreak > nul");
            // The old backup is removed first, so that moving the current jar to the .bak name
            // cannot collide with it.
            pw.println("if exist \"" + bakPathWin + "\" del /f /q \"" + bakPathWin + "\"");
            pw.println("if exist \"" + jarPathWin + "\" move /y \"" + jarPathWin + "\" \"" + bakPathWin + "\"");
            pw.println("if exist \"" + latestPathWin + "\" move /y \"" + latestPathWin + "\" \"" + jarPathWin + "\"");
            pw.println("if exist \"version.latest\" move /y \"version.latest\" \"version.lax\"");
            pw.println("set \"EXE_PATH=%~dp0zalnotec-signer.exe\"");
            pw.println("set \"JRE_PATH=%~dp0java\\bin\\javaw.exe\"");
            pw.println("if exist \"%EXE_PATH%\" (");
            pw.println("    start \"\" \"%EXE_PATH%\"");
            pw.println(") else if exist \"%JRE_PATH%\" (");
            pw.println("    start \"\" \"%JRE_PATH%\" -jar \"" + jarPathWin + "\"");
            pw.println(") else (");
            pw.println("    start \"\" javaw -jar \"" + jarPathWin + "\"");
            pw.println(")");
            pw.println("(goto) 2>nul & del \"%~f0\" & exit");
        } finally {
            pw.close();
        }
    }

    /**
     * Does nothing if update.bat is absent. The script is started through cmd's start so it runs
     * apart from this JVM, and System.exit runs only when exec succeeded.
     */
    public void triggerUpdate() {
        File updateScript = new File("update.bat");
        if (updateScript.exists()) {
            try {
                Runtime.getRuntime().exec("cmd /c start update.bat");
                System.exit(0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
