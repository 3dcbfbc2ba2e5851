// Stand-in for the host's alarm-notes search index: synced note changes are not indexed here (no-op).
package com.adventnet.me.opmanager.server.alert;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;

public class AlarmNotesHandler {
    private static final AlarmNotesHandler INSTANCE = new AlarmNotesHandler();

    public static AlarmNotesHandler getInstance() {
        return INSTANCE;
    }

    public void indexSyncedNotes(DataObject notes) {
    }

    public void indexSyncedNoteUpdate(UpdateQuery query) {
    }

    public void indexSyncedNoteDelete(Criteria criteria) {
    }
}
