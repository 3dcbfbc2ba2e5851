// Stand-in for the host's agent utility: AES text encryption with the instance's agent key (shared with the host's remote executor).
package com.manageengine.opmanager.agent.utils;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;

public class AgentUtil {
    private static final AgentUtil INSTANCE = new AgentUtil();

    public static AgentUtil getInstance() {
        return INSTANCE;
    }

    public static String getAESEncryptStr(String plain) {
        ITOMSecurityUtil su = ITOMSecurityUtil.getInstance();
        return su.encryptWithKey(su.getExternalAuthKey("Agent", "AESKey"), plain);
    }
}
