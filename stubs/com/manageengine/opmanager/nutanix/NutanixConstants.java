// Stand-in for the host's Nutanix constants: the virtual types of a Nutanix cluster and Prism Central.
package com.manageengine.opmanager.nutanix;

public class NutanixConstants {
    public static final String nutanix_CLUSTER = "Nutanix-Cluster";
    public static final String nutanix_PRISMCENTRAL = "Nutanix-PrismCentral";
}
