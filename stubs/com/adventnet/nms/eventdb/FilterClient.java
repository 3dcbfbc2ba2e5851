// Stand-in for the host's fault filter type: the event manager passes each event, then each alert it raises or changes, through the filters its settings name.
package com.adventnet.nms.eventdb;

import com.adventnet.nms.alertdb.Alert;

public interface FilterClient {
    void init();

    Event filter(Event event);

    Alert filter(Alert alert);
}
