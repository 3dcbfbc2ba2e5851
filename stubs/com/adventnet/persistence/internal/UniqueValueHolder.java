// Stand-in for the host's placeholder of a value the database generates; a row value of this type is left for the database to fill on insert.
package com.adventnet.persistence.internal;

import java.io.Serializable;

public class UniqueValueHolder implements Serializable
{
}
