// Stand-in for the host's NetFlow data spaces: no NetFlow here, so every router gets data space "0"; no-op otherwise.
package com.adventnet.netflow.dynamictable;

public class DataSpaceHandler {
    private static final DataSpaceHandler INSTANCE = new DataSpaceHandler();

    public static DataSpaceHandler getSingletonInstance() {
        return INSTANCE;
    }

    public String getRIdDataSpace(Long routerID) {
        return null;
    }

    public String ridvsdataSpace(Long routerID) {
        return "0";
    }

    public String getwlcRIdDataSpace(Long routerID) {
        return null;
    }

    public String updateWlcriddataSpace(Long routerID) {
        return "0";
    }

    public void getapmacdataSpace(Long apMacId, Long routerID) {
    }

    public void ifidvsdataSpace(Long interfaceID, Long routerID) {
    }

    public void addifIDvsrID(Long id, Long routerID) {
    }

    public void addDynamicMetaTable() {
    }
}
