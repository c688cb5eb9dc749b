/*
 * Reads the "installed.version" property from two places: a classpath resource of that name, found
 * through the current thread's context class loader, and a conf/installed.version file under a
 * given application data directory. One eagerly created instance is shared. The classpath value is
 * cached on it once found, while the appdata value is read again on every call. Read failures are
 * logged and give null.
 */
package com.torrotix.commons.webext.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class InstalledVersion {
    private static InstalledVersion instance = new InstalledVersion();
    private static final Logger log = Logger.getLogger(InstalledVersion.class);

    public synchronized static InstalledVersion getInstance() {
        return instance;
    }

    private String version = null;

    private InstalledVersion() {}

    public String getVersion() {
        // A missing resource or missing key leaves version null, so later calls retry the lookup
        // instead of caching the failure.
        if (version == null) {
            Properties versionProps = new Properties();
            InputStream in = null;
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            in = cl.getResourceAsStream("installed.version");
            if (in == null) {
                log.error("Could not locate installed.version file in the classpath!!!");
            } else {
                try {
                    versionProps.load(in);
                    // Returns null when the resource exists but lacks the installed.version key.
                    version = versionProps.getProperty("installed.version");
                }
                catch (IOException e) {
                    log.error(e,e);
                }
                finally {
                    if (in != null) {
                        try { in.close(); } catch (IOException e) {}
                    }
                }
            }
        }

        return version;
    }

  public String getAppdataVersion(String appdataDir) {
    String appdataVersion = null;
    Properties appdataVersionProps = new Properties();
    try {
        // The path is joined with "/", so an appdataDir of "/data" reads
        // "/data/conf/installed.version". A missing file goes to the FileNotFoundException handler
        // and the method returns null.
        FileInputStream in = new FileInputStream(new File(appdataDir+"/conf/installed.version"));
        try {
            appdataVersionProps.load(in);
            appdataVersion = appdataVersionProps.getProperty("installed.version");
        } catch (IOException e1) {
            log.error(e1,e1);
        } finally {
            if(in != null){
                try{in.close();}catch(IOException ioe){}
            }
        }
    } catch (FileNotFoundException ex) {
        log.error("Could not locate the appdata installed.version file!!!");
    }
    return appdataVersion;
  }

}
