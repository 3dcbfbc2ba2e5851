// Stand-in for the host's placeholder of a value the database generates; a row value of this type is left for the database to fill on insert, and rows holding the same placeholder get the value generated for it.
package com.adventnet.persistence.internal;

import java.io.Serializable;

public class UniqueValueHolder implements Serializable {
    /** The value the database generated for it, once its row is inserted. */
    public Object value;
}
