// Stand-in for the host's report parameter types (named in deserialization allow lists).
package com.adventnet.me.opmanager.server.reports;

import java.io.Serializable;

public class ReportParams implements Serializable {
    public static class TimeObject implements Serializable {
    }

    public static class RangeObject implements Serializable {
    }
}
