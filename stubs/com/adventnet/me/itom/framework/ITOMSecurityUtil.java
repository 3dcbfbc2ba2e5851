// Stand-in for the host's security utility: random keys, an AES-GCM cipher keyed by SHA-256 of the given key, and per-instance auth keys kept in <home>/conf/authkeys.properties (the user-configured UE key only from the instance settings).
package com.adventnet.me.itom.framework;

import com.adventnet.nms.util.InstanceSettings;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ITOMSecurityUtil {
    private static final ITOMSecurityUtil INSTANCE = new ITOMSecurityUtil();
    private final SecureRandom random = new SecureRandom();

    public static ITOMSecurityUtil getInstance() {
        return INSTANCE;
    }

    /** 32 random hex characters (usable as an AES-128 key text). */
    public String getSecureRandomKey() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    public String getBase64RandomKey() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return Base64.getEncoder().encodeToString(b);
    }

    /** Base64 of a random 12-byte IV followed by the AES-GCM ciphertext. */
    public String encryptWithKey(String key, String plain) {
        try {
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            byte[] ct = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + ct.length).put(iv).put(ct).array());
        } catch (Exception e) {
            throw new IllegalStateException("encryption failed", e);
        }
    }

    public String decryptWithKey(String key, String encrypted) {
        try {
            byte[] all = Base64.getDecoder().decode(encrypted);
            Cipher c = cipher(Cipher.DECRYPT_MODE, key, java.util.Arrays.copyOf(all, 12));
            return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("decryption failed", e);
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, iv));
        return c;
    }

    public String getExternalAuthKey(String module, String name) {
        return getExternalAuthKey(module, name, true);
    }

    /** The instance setting authkey.<module>.<name>, else the stored key; a missing key is generated and stored when create is true, except the UE key, which the user configures (none when it is not set). */
    public synchronized String getExternalAuthKey(String module, String name, boolean create) {
        String id = "authkey." + module + "." + name;
        String v = InstanceSettings.get(id, null);
        if (v != null || "UEKey".equals(name)) {
            return v;
        }
        File f = new File(InstanceSettings.home() + "conf" + File.separator + "authkeys.properties");
        Properties p = new Properties();
        try {
            if (f.isFile()) {
                try (InputStream in = new FileInputStream(f)) {
                    p.load(in);
                }
            }
            v = p.getProperty(id);
            if (v == null && create) {
                v = getSecureRandomKey();
                p.setProperty(id, v);
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    p.store(out, null);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read or store " + f, e);
        }
        return v;
    }

    /** The key a module encrypts its stored secrets with: made once per instance and kept. */
    public String getModuleSpecificEARKey(String module) {
        return getExternalAuthKey("EAR", module, true);
    }
}
