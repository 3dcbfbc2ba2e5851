// Stand-in for the host's topology bulk-delete listener: told when an object is deleted with its sub-elements.
package com.adventnet.nms.topodb;

import com.adventnet.nms.util.NmsException;
import com.adventnet.nms.util.XMLNode;

import java.rmi.RemoteException;

public interface TopoListener {
    boolean deleteObject(XMLNode node) throws RemoteException, NmsException;
}
