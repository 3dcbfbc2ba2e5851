package com.me.opmanager.itomee.fw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

import com.adventnet.me.itom.framework.hnv.HNVDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.itomee.OpmeeHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class EEWhitelistHNVUtilTest {
    /**
     * The module under which every entry in this test is stored and looked up.
     */
    private static final String MODULE = "Enterprise_Communication";

    /** An HTTPS server on 127.0.0.1 whose certificate names only that address. */
    private static int httpsServer() throws Exception {
        File store = Files.createTempDirectory("hnv").resolve("server.p12").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // keytool must exit with 0, or the keystore below does not exist.
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // The null trust managers and random source mean the defaults are used. Only the server
        // key matters here.
        context.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is returned once the server starts.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            // Any path answers 200 with no body (length -1), which is enough for a test connection
            // to succeed.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    /**
     * Central (role 1): the probe's https FailOverDetails rows become its HNV entries; an
     * address re-set to 127.0.0.1 passes the test connection, one re-set to localhost (not in the
     * certificate) is marked mismatched, and a switch to http removes the entry. Probe (role 2):
     * the central's https CentralDetails row becomes the CENTRAL_PRIMARY entry.
     */
    @Test
    void hostEntriesAreAddedTestedUpdatedAndRemoved() throws Exception {
        int port = httpsServer();
        TestDatabase.use("central");
        TestDatabase.exec("insert into ManagedObject (NAME, DISPLAYNAME, TYPE, STATUS, MOID, PROBEID, SITEID) values "
                + "('hnvprobe', 'HNV probe', 'Region', 5, 10000000007, 10000000007, 1)");
        TestDatabase.exec("insert into RegionalServerInfo (NAME, OSNAME) values ('hnvprobe', 'Linux')");
        OpmeeHandler.getInstance().reInitializeCache();
        TestDatabase.exec("insert into FailOverDetails values ('127.0.0.1', 'https', " + port + ", 'ACTIVE', 'PRIMARY', 10000000007, 0),"
                + "('probe-standby', 'https', " + port + ", 'ACTIVE', 'STANDBY', 10000000007, 0)");
        EEWhitelistHNVUtil util = EEWhitelistHNVUtil.getInstance();
        HNVDBUtil hnv = HNVDBUtil.getInstance();

        util.addHostListTOHNV();
        assertEquals("127.0.0.1", hnv.getHNVDetails(MODULE, "hnvprobe_PRIMARY").get("hostAddress"));
        assertEquals("probe-standby", hnv.getHNVDetails(MODULE, "hnvprobe_SECONDARY").get("hostAddress"));
        // New entries start out not approved.
        assertEquals(Boolean.FALSE, hnv.getHNVDetails(MODULE, "hnvprobe_PRIMARY").get("approved"));

        util.updateHVNForWhitelisting("hnvprobe", "hnvprobe_PRIMARY", "https", "127.0.0.1", String.valueOf(port));
        assertFalse(util.isCertMismatch("hnvprobe_PRIMARY"));
        util.updateHVNForWhitelisting("hnvprobe", "hnvprobe_SECONDARY", "https", "localhost", String.valueOf(port));
        assertEquals("localhost", hnv.getHNVDetails(MODULE, "hnvprobe_SECONDARY").get("hostAddress"));
        assertTrue(util.isCertMismatch("hnvprobe_SECONDARY"));
        // Switching the SECONDARY entry to http removes it, so the lookup returns null.
        util.updateHVNForWhitelisting("hnvprobe", "hnvprobe_SECONDARY", "http", "localhost", String.valueOf(port));
        assertNull(hnv.getHNVDetails(MODULE, "hnvprobe_SECONDARY"));

        NmsUtil.setServerRole(2);
        // Only an https primary is given for the central, so no CENTRAL_SECONDARY entry is
        // expected.
        TestDatabase.exec("insert into CentralDetails values ('https', '127.0.0.1', '" + port + "', 'https', '', '')");
        util.addHostListTOHNV();
        Properties central = hnv.getHNVDetails(MODULE, "CENTRAL_PRIMARY");
        assertEquals("127.0.0.1", central.get("hostAddress"));
        assertNull(hnv.getHNVDetails(MODULE, "CENTRAL_SECONDARY"));
    }
}
