/*
 * Declares how a deployment request becomes installer input: a Windows ISS file at a given path,
 * or a Linux property file.
 */
package com.me.opmanager.itomee.rd.fw;

public interface RemoteInstallPropertyGenerator {

    void generateWindowsProbeISS(RemoteDeploymentRequest request, String filePath) throws Exception;
    void generateLinuxPropertyFile(RemoteDeploymentRequest request) throws Exception;

}
