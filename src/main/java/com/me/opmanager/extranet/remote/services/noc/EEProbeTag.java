/*
 * Keeps an in-memory map from each probe id to the one tag it is associated with under entity type
 * "Region", mirroring the tag service. The map is filled when the lazily created shared instance
 * is built, by inverting the service's tag-to-probes map. associateProbeWithTag writes to the
 * service first and changes the map only after that call returns. getProbeTagDetails reads only
 * the map and asks the service just for the tag name. intialize can be called again to rebuild the
 * map from the service.
 */
package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.me.itom.framework.tags.TagService;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EEProbeTag
{
    private static EEProbeTag instance=null;
    private static final String ENTITYTYPE="Region";
    /**
     * Holds at most one tag per probe, because put replaces any earlier value; an absent key means
     * the probe has no tag.
     */
    private HashMap<Long,Long> probeTagMap=new HashMap();
    private EEProbeTag(){
        intialize();
    }
    public void intialize(){
        loadProbeTagMap();
    }
    public static EEProbeTag getInstance(){
        if(instance==null){
            instance=new EEProbeTag();
        }
        return instance;
    }
    /**
     * tagId is a decimal string, so a value like "abc" throws NumberFormatException, which is
     * logged and rethrown like any service failure. For example, with probe 7 mapped to 3, "3"
     * returns without calling the service, "5" sends [5] and remaps 7 to 5, and null sends a null
     * list and drops 7 from the map.
     */
    public void associateProbeWithTag(Long probeId,String tagId) throws Exception{
        try {
            Long existingTagId=probeTagMap.get(probeId);//if null then no association for probe
            Long tid=null;
            List<Long> tagToAssociate=null;
            if(tagId!=null){
                tid=Long.parseLong(tagId);
                tagToAssociate=new ArrayList();
                tagToAssociate.add(tid);
                // The name is fetched before the same-tag check and is used only in the log
                // message.
                String tagName=TagService.getInstance().getTagName(tid);
                if(tid.equals(existingTagId))//ignore if same tag(trying to add again)
                {
                    OpManagerLogger.printLog(3, "Probe ID: "+probeId+" is already associated with tag: "+tagName);
                    return;
                }
                TagService.getInstance().addEntityToTagAssociation(probeId,tagToAssociate,ENTITYTYPE);
                // The map is written after the service call, so if that call throws, the map keeps
                // the old tag.
                probeTagMap.put(probeId, tid);
            }
            else{// no tag removes the old mapping
                 TagService.getInstance().addEntityToTagAssociation(probeId,null,ENTITYTYPE);
                 probeTagMap.remove(probeId);
            }
        }
        catch (Exception e) {
            OpManagerLogger.printErr(3, "Error while associating probe with tag", e);
            throw e ;
        }
    }
    private void loadProbeTagMap(){
        try {
            // Clearing first means a failure while reading leaves the map empty or only partly
            // filled, and the exception is logged and not thrown.
            probeTagMap.clear();
            HashMap<Long,List<Long>> probeTagMapArr = (HashMap) TagService.getInstance().getTagEntityMap(ENTITYTYPE,true).get(ENTITYTYPE);
            for (Map.Entry<Long, List<Long>> entry : probeTagMapArr.entrySet()) {
                Long tagId=entry.getKey();
                // If a probe is listed under several tags, the tag iterated last wins, and HashMap
                // iteration order is not fixed.
                for (Long probeId : entry.getValue()) {
                    probeTagMap.put(probeId, tagId);
                }
            }
        }
        catch (Exception e) {
            OpManagerLogger.printErr(3, "Error while loading probe tag map", e);
        }        
    }
    public Map<String,Object> getProbeTagDetails(Long probeId){
        // Returns an empty map, not null, when the probe has no tag in the map.
        Map<String,Object> tagDetails=new HashMap();
        Long tagId=probeTagMap.get(probeId);
        if(tagId!=null){
            String tagName=TagService.getInstance().getTagName(tagId);
            tagDetails.put("tagId",tagId);
            tagDetails.put("tagName",tagName);
        }
        return tagDetails;
    }
}
