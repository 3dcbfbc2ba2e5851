// Stand-in for the host's alert: an entity's current alarm (a row of table Alert).
package com.adventnet.nms.alertdb;

import java.io.Serializable;

public class Alert implements Serializable
{
    private static final long serialVersionUID = 1L;
    private final int severity;

    public Alert(int severity)
    {
        this.severity = severity;
    }

    public int getSeverity()
    {
        return severity;
    }
}
