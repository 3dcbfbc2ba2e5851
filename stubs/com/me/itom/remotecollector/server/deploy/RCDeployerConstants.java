// Stand-in for the host's remote-collector deployer paths, under the product home.
package com.me.itom.remotecollector.server.deploy;

import com.adventnet.nms.util.InstanceSettings;

import java.io.File;

public class RCDeployerConstants {
    public static final String RC_FOLDER = InstanceSettings.home() + "RemoteCollector";
    public static final String RC_CERT_FOLDER = RC_FOLDER + File.separator + "cert";
    public static final String DEPLOYER_BINARY_FOLDER = InstanceSettings.home() + "RCDeployer";
    public static final String DEPLOYER_BINARY_FILE = DEPLOYER_BINARY_FOLDER + File.separator + "RCDeployer.zip";
}
