// Stand-in for the host's file-integrity scanner: the SHA-256 (hex) of a file given relative to the product home, null if it cannot be read.
package com.adventnet.me.opmanager.server.whitelist.util;

import com.adventnet.nms.util.PureUtils;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;

public class WhitelistScanUtil {
    private static final WhitelistScanUtil INSTANCE = new WhitelistScanUtil();

    public static WhitelistScanUtil getInstance() {
        return INSTANCE;
    }

    public String getFileChecksum(String relativePath) {
        try (InputStream in = Files.newInputStream(Paths.get(PureUtils.rootDir, relativePath))) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0;) {
                md.update(buf, 0, n);
            }
            return HexFormat.of().formatHex(md.digest());
        } catch (Exception e) {
            return null;
        }
    }
}
