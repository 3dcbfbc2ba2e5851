// Stand-in for the licensed SSH client API's terminal modes: holds the modes set.
package com.maverick.ssh;

import java.util.HashMap;
import java.util.Map;

public class PseudoTerminalModes
{
    public static final int ECHO = 53;
    private final Map<Integer, Boolean> modes = new HashMap<>();

    public PseudoTerminalModes(SshClient client)
    {
    }

    public void setTerminalMode(int mode, boolean value)
    {
        modes.put(mode, value);
    }
}
