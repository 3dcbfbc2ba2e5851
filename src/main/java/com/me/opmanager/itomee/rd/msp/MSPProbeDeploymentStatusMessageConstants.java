/*
 * Gives MSP deployers their own status-message type, which MSPProbeDeployer and the startup status
 * check instantiate.
 */
package com.me.opmanager.itomee.rd.msp;

import com.me.opmanager.itomee.rd.noc.ProbeDeploymentStatusMessageConstants;

public class MSPProbeDeploymentStatusMessageConstants extends ProbeDeploymentStatusMessageConstants {

    // Inherits all messages from ProbeDeploymentStatusMessageConstants.
}
