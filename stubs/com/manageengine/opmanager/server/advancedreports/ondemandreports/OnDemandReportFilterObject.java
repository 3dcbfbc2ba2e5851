// Stand-in for the host's on-demand report filter type (named in deserialization allow lists).
package com.manageengine.opmanager.server.advancedreports.ondemandreports;

public class OnDemandReportFilterObject implements java.io.Serializable {
}
