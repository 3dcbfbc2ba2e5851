// Stand-in for the licensed SSH client API's password credentials: nothing reads them here, so they are not kept.
package com.maverick.ssh;

public class PasswordAuthentication {
    public void setUsername(String username) {
    }

    public void setPassword(String password) {
    }
}
