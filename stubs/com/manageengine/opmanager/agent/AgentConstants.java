// Stand-in for the host's agent constants: the Windows remote executor is a host program under <home>/bin (not shipped here, so starting it fails).
package com.manageengine.opmanager.agent;

import com.adventnet.nms.util.FileConstants;

public class AgentConstants {
    public static final String ITOM_REMOTE_EXECUTOR_PATH = FileConstants.BIN_DIR + "ITOMRemoteExecutor.exe";
}
