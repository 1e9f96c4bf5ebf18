/*
 * Checks ConfigManager against config.properties in the install folder. It covers the defaults
 * when no file exists, the reading back of saved values, and the fallback to every default when
 * the port is not numeric. It also checks that turning auto start on and off adds and removes a
 * Run registry line. That line is observed through a text file in the HOME folder, which is polled
 * because the write happens asynchronously.
 */
package com.zalnotec.esigner.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnotec.esigner.TestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigManagerTest {

    @BeforeEach
    void clean() {
        // Removes config.properties, so each test starts with no saved settings.
        TestSupport.cleanInstallFolder();
    }

    private static void assertDefaults(ConfigManager config) {
        assertEquals(18080, config.getPort());
        assertEquals("http://localhost/version.txt", config.getVersionLink());
        assertEquals("http://localhost/latest.zip", config.getZipLink());
        assertEquals("http://localhost/checksum.txt", config.getChecksumLink());
        assertTrue(config.isAutoStart());
    }

    @Test
    void defaultsWithoutAFile() {
        assertDefaults(new ConfigManager());
    }

    @Test
    void savedValuesAreReadBack() {
        ConfigManager config = new ConfigManager();
        config.setPort(19090);
        config.setVersionLink("http://localhost:8000/version.txt");
        config.setAutoStart(false);
        config.save();

        ConfigManager read = new ConfigManager();
        assertEquals(19090, read.getPort());
        assertEquals("http://localhost:8000/version.txt", read.getVersionLink());
        // A field never set keeps its default through save and reload.
        assertEquals("http://localhost/latest.zip", read.getZipLink());
        assertFalse(read.isAutoStart());
    }

    @Test
    void aNonNumericPortResetsEveryField() throws Exception {
        // The file sets auto start to false and a custom version link, yet the bad port is
        // expected to discard both.
        Files.write(new File("config.properties").toPath(), ("api.port=abc\napp.auto_start=false\n"
                + "latest_version_link=http://localhost:8000/version.txt\n").getBytes(StandardCharsets.ISO_8859_1));
        assertDefaults(new ConfigManager());
    }

    @Test
    void startWithWindowsWritesAndRemovesTheRunValue() throws Exception {
        // The Run value holds this file's absolute path, so the file is created first.
        File exe = new File("zalnotec-signer.exe");
        exe.createNewFile();
        // The Run registry line is expected in this file inside the HOME folder.
        File registry = new File(System.getenv("HOME"), ".registry.txt");
        String runValue = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run\\ZalnotecSigner=" + exe.getAbsolutePath();
        ConfigManager config = new ConfigManager();

        config.setAutoStart(true);
        assertTrue(waitForRegistry(registry, runValue, true));
        config.setAutoStart(false);
        assertTrue(waitForRegistry(registry, runValue, false));
    }

    /**
     * ConfigManager does not wait for reg, so the registry stand-in's file is read until it agrees.
     */
    private static boolean waitForRegistry(File registry, String line, boolean present) throws Exception {
        // The loop polls up to 100 times, 50 ms apart, which is about 5 seconds.
        for (int i = 0; i < 100; i++) {
            // A missing file counts as the line being absent.
            boolean has = registry.exists() && Files.readAllLines(registry.toPath()).contains(line);
            if (has == present)
                return true;
            Thread.sleep(50);
        }
        return false;
    }
}
