// Stand-in for the licensed SSH client API's terminal modes: nothing here reads the modes set, so they are not kept.
package com.maverick.ssh;

public class PseudoTerminalModes {
    public static final int ECHO = 53;

    public PseudoTerminalModes(SshClient client) {
    }

    public void setTerminalMode(int mode, boolean value) {
    }
}
