/*
 * Reads the version shipped on the classpath and the version in an appdata folder, which is null
 * until conf/installed.version exists and then reads as its installed.version property.
 */
package com.torrotix.commons.webext.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * J5: the shipped version from the classpath, and an appdata folder's version.
 */
public class InstalledVersionTest {

    @Test
    public void readsShippedAndAppdataVersions() throws Exception {
        assertEquals("1.0.0", InstalledVersion.getInstance().getVersion());

        File appdata = Files.createTempDirectory("appdata").toFile();
        assertNull(InstalledVersion.getInstance().getAppdataVersion(appdata.getPath()));
        new File(appdata, "conf").mkdir();
        // The file is written in properties form, key installed.version, under the conf subfolder
        // of the folder whose path is passed in.
        Files.write(new File(appdata, "conf/installed.version").toPath(), "installed.version=7.1.2\n".getBytes());
        assertEquals("7.1.2", InstalledVersion.getInstance().getAppdataVersion(appdata.getPath()));
    }
}
