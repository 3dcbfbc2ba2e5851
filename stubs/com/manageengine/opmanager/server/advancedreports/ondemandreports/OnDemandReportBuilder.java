// Stand-in for the host's on-demand report builder type (named in deserialization allow lists).
package com.manageengine.opmanager.server.advancedreports.ondemandreports;

public class OnDemandReportBuilder implements java.io.Serializable
{
}
