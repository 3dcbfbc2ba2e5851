// Stand-in for the host server's instance configuration: one properties file a server instance (role, edition flags, database, web port).
package com.adventnet.nms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class InstanceSettings {
    private static volatile Properties props;

    private InstanceSettings() {
    }

    /** The file named by -Dopm.settings, else conf/instance.properties under -Dopm.home (or the working folder). */
    public static synchronized Properties get() {
        if (props == null) {
            Properties p = new Properties();
            String path = System.getProperty("opm.settings");
            if (path == null) {
                path = home() + "conf" + File.separator + "instance.properties";
            }
            File f = new File(path);
            if (f.isFile()) {
                try (InputStream in = new FileInputStream(f)) {
                    p.load(in);
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read instance settings " + f, e);
                }
            }
            props = p;
        }
        return props;
    }

    /** Replaces the settings in force (the launcher and the tests call this before the host starts). */
    public static synchronized void use(Properties p) {
        props = p;
    }

    public static String get(String key, String def) {
        String v = System.getProperty("opm." + key);
        return v != null ? v : get().getProperty(key, def);
    }

    public static boolean flag(String key) {
        return Boolean.parseBoolean(get(key, "false"));
    }

    /** The instance's home folder, ending with a separator. */
    public static String home() {
        String h = System.getProperty("opm.home");
        if (h == null && props != null) {
            h = props.getProperty("home");
        }
        if (h == null) {
            h = new File(".").getAbsoluteFile().getParent();
        }
        return h.endsWith(File.separator) ? h : h + File.separator;
    }
}
