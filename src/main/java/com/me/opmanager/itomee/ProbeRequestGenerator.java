/*
 * Creates one central report request, records it in the database for each reachable probe, and
 * sends report data to those probes. The constructor splits the given probe names into up and down
 * lists once. startRequestGeneration writes all request rows in a single DataAccess.add and reads
 * back the generated ids. It fills the probe-name-to-probe-request-id map and registers each pair
 * with ReportsArchiverHandler. sendObjectToProbes and the id getters depend on that call having
 * run first.
 */
package com.me.opmanager.itomee;

import com.adventnet.me.opmanager.server.report.ReportsLogger;
import com.adventnet.me.opmanager.server.reports.ReportsArchiverHandler;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.opmanager.server.advancedreports.ondemandreports.OnDemandReportBuilder;
import com.manageengine.opmanager.server.advancedreports.ondemandreports.ProbeRequestConstants;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProbeRequestGenerator {

    private ReportsLogger logger = new ReportsLogger(ProbeRequestGenerator.class.getName());
    /**
     * Stays -1 until startRequestGeneration stores the generated id, unless setRequestId supplies
     * one for fetchRequiredProbes mode.
     */
    private long requestId = -1;
    private List<String> probeNames;
    private Map<String,Long> probeNameVsProbeRequestId;
    private long requestType;
    private List<String> downProbes;
    /**
     * When true, the preset requestId is reused and only per-probe rows are added, with no new
     * request or request-type rows.
     */
    private boolean fetchRequiredProbes=false;

    /**
     * Probe state is checked only here, so a probe that changes state later stays in the list it
     * was sorted into.
     */
    public ProbeRequestGenerator(long requestType, List<String> probeNames) {
        this.requestType = requestType;
        this.probeNames = new ArrayList<>();
        this.downProbes = new ArrayList<>();
        this.probeNameVsProbeRequestId = new HashMap<>();
        for(String probeName : probeNames){
            if(DistributedNocUtil.getInstance().isProbeUp(probeName)){
                this.probeNames.add(probeName);
            }
            else{
                downProbes.add(probeName);
            }
        }
    }

    public List<String> getDownProbes() {
        return downProbes;
    }

    public void setDownProbes(List<String> downProbes) {
        this.downProbes = downProbes;
    }

    public long getRequestType() {
        return requestType;
    }

    /**
     * Takes an int that widens into the long field.
     */
    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public List<String> getProbeNames() {
        return probeNames;
    }

    public void setProbeNames(List<String> probeNames) {
        this.probeNames = probeNames;
    }

    public boolean isFetchRequiredProbes() {
        return fetchRequiredProbes;
    }

    public void setFetchRequiredProbes(boolean fetchRequiredProbes) {
        this.fetchRequiredProbes = fetchRequiredProbes;
    }

    /**
     * Returns ALL_PROBES_DOWN when no probe is up, INTERNAL_ERROR after any exception, and
     * otherwise the central request id. A null probeNames skips the early return, fails in
     * mapRequestToProbes and so yields INTERNAL_ERROR.
     */
    public Long startRequestGeneration(){
        try {
            if(probeNames != null && probeNames.isEmpty()){
                return ProbeRequestConstants.ALL_PROBES_DOWN;
            }
            DataObject dataObject= new WritableDataObject();
            // In new-request mode, the value read from the unsaved REQUESTID row is written into
            // the type and mapping rows, linking them before the single add.
            Object requestIdInUVH = null;
            if(fetchRequiredProbes){
                requestIdInUVH = this.requestId;
            }
            else {
                requestIdInUVH = createRequestId(dataObject);
                mapRequestIdToRequestType(requestIdInUVH, dataObject);
            }
            mapRequestToProbes(requestIdInUVH,dataObject);
            // One add persists every row built above; the returned object carries the stored rows
            // with their generated ids.
            DataObject requestDetails = DataAccess.add(dataObject);
            // Only a newly created request needs its id read back; in fetch mode requestId was
            // already set.
            if(!fetchRequiredProbes){
                Row requestIdRow = requestDetails.getFirstRow("REQUESTID");
                this.requestId = Long.parseLong(requestIdRow.get("REQUESTID").toString());
            }
            // Each stored probe detail row gives one probe request id; the probe name is looked up
            // from its probe id.
            Iterator probeRequestDetailsIterator = requestDetails.getRows("PROBEREQUESTDETAILS");
            while(probeRequestDetailsIterator.hasNext()){
                Row eachProbeRequestDetail = (Row) probeRequestDetailsIterator.next();
                Long probeRequestId = Long.parseLong(eachProbeRequestDetail.get("PROBEREQUESTID").toString());
                String probeId = eachProbeRequestDetail.get("PROBEID").toString();
                String probeName = OpmeeHandler.getInstance().getProbeName(probeId);
                this.probeNameVsProbeRequestId.put(probeName,probeRequestId);
                // Uses the requestId field, which the new-request branch above has just set.
                ReportsArchiverHandler.getInstance().setRequestIDVsProbeRequestID(requestId,probeId,probeRequestId);
            }
            logger.info("[ProbeRequestGenerator]: RequestId: "+this.requestId+" , for Probes: "+probeNameVsProbeRequestId+" , RequestType: "+requestType);
        }
        catch (Exception e){
            e.printStackTrace();
            return ProbeRequestConstants.INTERNAL_ERROR;
        }
        return requestId;
    }

    private Object createRequestId(DataObject dataObject) throws Exception{
        Row row = new Row("REQUESTID");
        dataObject.addRow(row);
        return row.get("REQUESTID");
    }

    private void mapRequestIdToRequestType(Object requestIdInUVH, DataObject dataObject) throws Exception{
        Row requestTypeRow = new Row("REQUESTTYPEDETAILS");
        requestTypeRow.set( "REQUESTID",requestIdInUVH);
        // The constant 28 is written regardless of the requestType field; sendObjectToProbes
        // passes the same constant to sendData.
        requestTypeRow.set( "REQUESTTYPE",28);
        dataObject.addRow(requestTypeRow);
    }

    /**
     * Adds two rows per up probe: a detail row with start time now and end time -1, and a mapping
     * row tying it to the central request. Example: two probes give four rows.
     */
    private void mapRequestToProbes(Object requestIdInUVH,DataObject dataObject) throws Exception{
        for(String probeName : probeNames){
            Row probeRequestDetailsRow = new Row( "PROBEREQUESTDETAILS");
            long probeIDForProbeName = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);
            probeRequestDetailsRow.set("PROBEID",probeIDForProbeName);
            probeRequestDetailsRow.set("REQUESTTYPE", requestType);
            probeRequestDetailsRow.set("STARTTIME", System.currentTimeMillis());
            probeRequestDetailsRow.set("ENDTIME",-1);
            dataObject.addRow(probeRequestDetailsRow);
            Object probeRequestId = probeRequestDetailsRow.get("PROBEREQUESTID");
            Row requestToProbeMappingRow = new Row("REQUESTTOPROBEMAPPING");
            requestToProbeMappingRow.set("REQUESTID",requestIdInUVH);
            requestToProbeMappingRow.set("PROBEREQUESTID",probeRequestId);
            dataObject.addRow(requestToProbeMappingRow);
        }
    }

    /**
     * Names not in the up list get false and nothing is sent. Exceptions from sendData propagate
     * to the caller.
     */
    public boolean sendObjectToProbes(String probeName,OnDemandReportBuilder probeRequestData) throws Exception{
         if(probeNames == null || !probeNames.contains(probeName)){
            logger.info("This Probe Name doesn't exist in the existing probe names, Probe may be down at the moment");
            return false;

        }
        logger.info("[ProbeRequestGenerator]: Sending request to probe : "+probeName+" , ReportId: "+probeRequestData.getReportId());
         ITOMEEDataTransfer.getInstance().sendData("add",probeRequestData,28,probeName,1);
         return true;
    }

    /**
     * Returns a copy, so callers cannot change the generator's map.
     */
    public Map<String,Long> getAllProbeRequestIds(){
        return new HashMap<>(this.probeNameVsProbeRequestId);
    }

    /**
     * Gives null before startRequestGeneration has run or for a probe that was down at
     * construction.
     */
    public Long getProbeRequestId(String probeName){
        return this.probeNameVsProbeRequestId.get(probeName);
    }

}
