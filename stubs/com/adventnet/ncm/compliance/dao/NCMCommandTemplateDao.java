// Stand-in for the host's NCM command template store: no command templates exist here.
package com.adventnet.ncm.compliance.dao;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;

public class NCMCommandTemplateDao {
    private static final NCMCommandTemplateDao INSTANCE = new NCMCommandTemplateDao();

    public static NCMCommandTemplateDao getInstance() {
        return INSTANCE;
    }

    public DataObject getNonDisDO() {
        return new WritableDataObject();
    }
}
