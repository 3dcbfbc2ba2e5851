// Stand-in for the host's persistence API: a DataObject that callers build and fill themselves.
package com.adventnet.persistence;

public class WritableDataObject extends DataObject {
}
