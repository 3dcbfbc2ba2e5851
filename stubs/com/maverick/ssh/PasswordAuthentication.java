// Stand-in for the licensed SSH client API's password credentials: holds user and password.
package com.maverick.ssh;

public class PasswordAuthentication
{
    private String username, password;

    public void setUsername(String username)
    {
        this.username = username;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }
}
