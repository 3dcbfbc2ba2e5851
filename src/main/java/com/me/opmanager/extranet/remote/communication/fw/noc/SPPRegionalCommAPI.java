/*
 * Remote interface, also a common module API, for moving DataObjects between the NOC side and a
 * region by region ID, with a send-immediately variant, plus deleting a region's buffer and
 * shutting down.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.nms.util.CommonModuleAPI;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface SPPRegionalCommAPI extends Remote, CommonModuleAPI
{
    DataObject transferDataToReg( String regionId ) throws RemoteException;

    DataObject transferDataToNOC( DataObject dataObject, String regionId ) throws RemoteException;
    
    DataObject transferDataToNOC( DataObject dataObject, String regionId, final boolean sendImmediately ) throws RemoteException;

	void deleteBuffer( String regionId ) throws RemoteException;

	void shutDown() throws RemoteException;
}
