// Stand-in for the host's flow-analysis router credentials: no router uses a credential here.
package com.adventnet.netflow.utils;

public class CredentialUtil {
    public boolean isCredentialMapExist(String credentialName) {
        return false;
    }
}
