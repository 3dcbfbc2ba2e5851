package com.me.opmanager.extranet.remote.communication.di.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Central-side listener for module 21 (LICENSE_CHECK), the peer of the probe's
 * RegionalLicenseListener. A probe asks for a count with <LicenseCount><Request requestType
 * requestId [licenseModuleName] [getAllLicenseData]/> and waits for the answer under its
 * requestId; it pushes its module usage with <LicenseData><Request requestType=9 .../>. Answers
 * and commands (sendResponseToRegional) go back to the probe on module 21.
 */
public class NocLicenseListener implements ModuleListener {
    /**
     * Singleton handle. shutDown clears it, so the next getInstance builds a new listener and
     * registers again for module 21.
     */
    private static NocLicenseListener handle = null;

    private NocLicenseListener() {
        try {
            // A failed registration is only logged. The instance is still handed out, but it gets
            // no module 21 data.
            SPPNOCHandler.getInstance().registerForNotification(DataTransferID.LICENSE_CHECK, this);
        } catch (Exception e) {
            OpManagerLogger.LICENSE_ERR.fail("Exception while registering for license requests in central server", e);
        }
    }

    /**
     * Synchronized so that only one listener is created and registered, even when several threads
     * ask at once.
     */
    public static synchronized NocLicenseListener getInstance() {
        if (handle == null) {
            handle = new NocLicenseListener();
        }
        return handle;
    }

    @Override
    public Properties setRequest(DataObject dataObject) {
        try {
            String probeName = dataObject.getRegionID();
            Map<String, Integer> request = LicenseQueryUtil.getInstance().parseLicenseQryRequestXML(dataObject);
            // A request that cannot be parsed gets an acknowledgement carrying the reason. No
            // count is sent to the probe.
            if (request == null) {
                return EEFrameworkUtil.sendACKResponse("21 :: Invalid license request from " + probeName);
            }
            Element root = dataObject.getElementData();
            // A LicenseData push only stores the probe's usage. Nothing goes back on module 21
            // apart from this acknowledgement.
            if ("LicenseData".equals(root.getTagName())) {
                LicenseQueryUtil.updataLicenseModuleCount(probeName, request);
                return EEFrameworkUtil.sendACKResponse();
            }
            // getAllLicenseData is not numeric, so the parsed map does not hold it.
            Element req = (Element) root.getElementsByTagName("Request").item(0);
            // Expects a Request child. Without one, item(0) is null and the exception below turns
            // it into an error acknowledgement.
            DataObject response = "true".equals(req.getAttribute("getAllLicenseData")) ? getAllLicenseData(request) : getResponse(request);
            // The count travels as a separate module 21 message. This acknowledgement only reports
            // whether that message could be queued.
            if (!sendResponseToRegional(probeName, response)) {
                return EEFrameworkUtil.sendACKResponse("21 :: Unable to send the license count to " + probeName);
            }
        } catch (Exception e) {
            OpManagerLogger.LICENSE_ERR.fail("Error while processing the license request.", e);
            return EEFrameworkUtil.sendACKResponse("21 :: Error while processing the license request : " + e.getMessage());
        }
        return EEFrameworkUtil.sendACKResponse();
    }

    /**
     * <LicenseCount><Response requestType requestId availableDeviceOrMonitorCnt/>, read on the
     * probe by LicenseQueryUtil.parseLicenseQryResponseXML.
     */
    private DataObject getResponse(Map<String, Integer> request) {
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("LicenseCount");
        doc.appendChild(root);
        Element response = doc.createElement("Response");
        // A missing key is written as the text "null", because String.valueOf is given a null
        // Integer.
        response.setAttribute("requestType", String.valueOf(request.get("requestType")));
        response.setAttribute("requestId", String.valueOf(request.get("requestId")));
        response.setAttribute("availableDeviceOrMonitorCnt", String.valueOf(getCount(request.get("requestType"), request.get("licenseModuleName"))));
        root.appendChild(response);
        return DataObjectUtil.getDataObject(root);
    }

    /**
     * Object data {allLicenseData, requestType, requestID, <type> -> {availableDeviceOrMonitorCnt}}
     * for the requested type and every type the probe caches.
     */
    private DataObject getAllLicenseData(Map<String, Integer> request) throws Exception {
        Integer requestType = request.get("requestType");
        HashMap<Object, Object> data = new HashMap<Object, Object>();
        data.put("allLicenseData", "true");
        data.put("requestType", requestType);
        data.put("requestID", request.get("requestId"));
        // Copied so that adding the requested type does not change the shared cache list. If the
        // type is already cached, its map entry is simply written twice with the same count.
        List<Object> types = new ArrayList<Object>(LicenseQueryUtil.getInstance().modulesForProbeCache);
        types.add(requestType);
        for (Object type : types) {
            HashMap<String, Integer> counts = new HashMap<String, Integer>();
            // Every cached type must be an Integer, or the cast throws and the whole request is
            // answered as an error.
            counts.put("availableDeviceOrMonitorCnt", getCount((Integer) type, request.get("licenseModuleName")));
            data.put(type, counts);
        }
        return DataObjectUtil.getDataObject((Object) data);
    }

    /**
     * Counts come from the host licence framework; an ALLOWED_MODULE_COUNT request with a
     * licenseModuleName asks for that module's allowed count.
     */
    private int getCount(Integer requestType, Integer module) {
        LicenseFrameWorkAPI api = LicenseFrameWorkAPI.getInstance();
        // With no type there is nothing to look up, so the answer is 0.
        if (requestType == null) {
            return 0;
        }
        if (requestType == LicenseQueryUtil.ALLOWED_MODULE_COUNT && module != null) {
            String allowed = api.getAllowedModuleCountAsString(module);
            // "unlimited" becomes Integer.MAX_VALUE, so a plain numeric comparison on the probe
            // never finds the limit reached.
            if ("unlimited".equalsIgnoreCase(allowed)) {
                return Integer.MAX_VALUE;
            }
            try {
                // A null or non-numeric value fails to parse and is answered as 0.
                return Integer.parseInt(allowed);
            } catch (Exception e) {
                return 0;
            }
        }
        return api.getAvailableModuleCount(requestType);
    }

    /**
     * The object is sent as a clone carrying the probe's name as region, so one object may go to
     * several probes.
     */
    public boolean sendResponseToRegional(String probeName, DataObject dataObj) {
        // The region is set on the given object itself, so after several sends it names the last
        // probe.
        dataObj.setRegionID(probeName);
        return ITOMEEDataTransfer.getInstance().sendData(probeName, dataObj, DataTransferID.LICENSE_CHECK, true);
    }

    @Override
    public int getModuleID() {
        return DataTransferID.LICENSE_CHECK;
    }

    @Override
    public void shutDown() {
        SPPNOCHandler.getInstance().deRegister(DataTransferID.LICENSE_CHECK);
        // Cleared after deregistering so that getInstance registers a fresh listener.
        handle = null;
    }
}
