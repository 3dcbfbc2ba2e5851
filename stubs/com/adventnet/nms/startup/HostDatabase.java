// Stand-in for the host's database setup: creates the instance database when missing, applies the schema files (schema/*.sql on the class path, in name order) at every start and the default rows (schema/defaults/*.sql) only when it creates the database.
package com.adventnet.nms.startup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

public final class HostDatabase {
    private HostDatabase() {
    }

    /** Creates the database of the JDBC URL when it does not exist and applies the schema; answers whether it was created. */
    public static boolean prepare(String url, String user, String password) throws Exception {
        String base = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        String name = base.substring(base.lastIndexOf('/') + 1);
        boolean created = false;
        try (Connection c = DriverManager.getConnection(base.substring(0, base.lastIndexOf('/') + 1) + "postgres", user, password);
             Statement st = c.createStatement(); PreparedStatement ps = c.prepareStatement("select 1 from pg_database where datname = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    st.execute("create database \"" + name + "\"");
                    created = true;
                }
            }
        }
        // Tables at every start; default rows only in a new database, so a table emptied later stays empty.
        String[] folders = created ? new String[] {"schema", "schema/defaults"} : new String[] {"schema"};
        try (Connection c = DriverManager.getConnection(url, user, password); Statement st = c.createStatement()) {
            for (String folder : folders) {
                File[] files = new File(HostDatabase.class.getClassLoader().getResource(folder).toURI()).listFiles((d, n) -> n.endsWith(".sql"));
                Arrays.sort(files);
                for (File f : files) {
                    st.execute(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                }
            }
        }
        return created;
    }
}
