package com.me.opmanager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;

import com.adventnet.nms.startup.HostDatabase;
import com.adventnet.nms.util.InstanceSettings;
import com.adventnet.nms.util.NmsUtil;

/** One throwaway database for the test run (dropped when the JVM ends); each test class empties the tables first. */
public final class TestDatabase {
    private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";
    /**
     * A unique name per JVM, so separate runs on one server do not share a database; it is
     * lower-case letters and digits, usable unquoted in drop.
     */
    private static final String NAME = "opm_test_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    /**
     * stringtype=unspecified lets PostgreSQL infer the type of parameters bound as strings.
     */
    private static final String URL = SERVER + NAME + "?stringtype=unspecified";
    private static boolean prepared;

    static {
        try {
            // The instance home: a copy of the shipped home/ folder, so the tests write nothing into the repository.
            java.nio.file.Path home = java.nio.file.Files.createTempDirectory("opm-home");
            org.apache.commons.io.FileUtils.copyDirectory(new java.io.File("home"), home.toFile());
            System.setProperty("opm.home", home.toString());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private TestDatabase() {
    }

    /** Points the instance settings at the test database in the given role ("central" or "probe") and empties every table. */
    public static synchronized Properties use(String role) throws Exception {
        Properties settings = new Properties();
        settings.setProperty("role", role);
        settings.setProperty("db.url", URL);
        settings.setProperty("db.user", "postgres");
        // The key payloads sent with encryption use, configured as in the shipped settings files.
        settings.setProperty("authkey.ITOMEE.UEKey", "0123456789abcdef0123456789abcdef");
        InstanceSettings.use(settings);
        // Role "probe" maps to 2; any other role string counts as a central, 1.
        NmsUtil.setServerRole("probe".equals(role) ? 2 : 1);
        // The database is prepared once per JVM, and a shutdown hook drops it at exit.
        if (!prepared) {
            HostDatabase.prepare(URL, "postgres", "");
            prepared = true;
            Runtime.getRuntime().addShutdownHook(new Thread(TestDatabase::drop));
        }
        StringBuilder tables = new StringBuilder();
        try (Connection c = connect(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select tablename from pg_tables where schemaname = 'public'")) {
            while (rs.next()) {
                tables.append(tables.length() == 0 ? "" : ",").append(rs.getString(1));
            }
            if (tables.length() > 0) {
                // restart identity resets the sequences, so generated ids begin again in each test
                // class.
                st.execute("truncate " + tables + " restart identity");
            }
        }
        return settings;
    }

    /** Prepares the existing database again, as the host does at each start. */
    public static void restart() throws Exception {
        HostDatabase.prepare(URL, "postgres", "");
    }

    /** Puts back the default rows a new database gets (schema/defaults) into the emptied tables. */
    public static void defaults() throws Exception {
        File[] files = new File(TestDatabase.class.getClassLoader().getResource("schema/defaults").toURI()).listFiles((d, n) -> n.endsWith(".sql"));
        // Sorted so the scripts run in file-name order.
        Arrays.sort(files);
        for (File f : files) {
            exec(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
    }

    public static Connection connect() throws Exception {
        return DriverManager.getConnection(URL, "postgres", "");
    }

    public static void exec(String sql) throws Exception {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }

    /** The first column of the query's rows, as a list's text (e.g. "[1, 2]"). */
    public static String column(String sql) {
        java.util.List<String> values = new java.util.ArrayList<>();
        try (Connection c = connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return values.toString();
    }

    private static void drop() {
        // Connects to the postgres database because the test database cannot be dropped over its
        // own connection.
        try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", ""); Statement st = c.createStatement()) {
            // with (force) ends other open connections to the database before dropping it.
            st.execute("drop database if exists " + NAME + " with (force)");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
