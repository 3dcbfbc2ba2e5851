// Stand-in for the host's on-demand report builder type (named in deserialization allow lists).
package com.manageengine.opmanager.server.advancedreports.ondemandreports;

public class OnDemandReportBuilder implements java.io.Serializable {
    private final QueryMetaData queryMetaData = new QueryMetaData();

    public QueryMetaData getQueryMetaData() {
        return queryMetaData;
    }

    /** Where the report's data comes from. */
    public static class QueryMetaData implements java.io.Serializable {
        private String dataSourceType;

        public String getDataSourceType() {
            return dataSourceType;
        }
    }

    private Long reportId;

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }
}
