// Stand-in for the licensed SSH client API's host public key.
package com.maverick.ssh.components;

public interface SshPublicKey {
}
