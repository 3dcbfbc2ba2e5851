package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.InstanceSettings;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.File;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Reads the communication settings, conf/SPPCommunication.xml under the product home: the root's
 * attributes are the main properties (InitImpl names the *ProbeCommInit class), the attributes of
 * its Communication element the communication properties (MaxBufferSize, proxy details).
 */
public class SPPCommParser {
    public static final String FILE_NAME = "conf" + File.separator + "SPPCommunication.xml";

    private static SPPCommParser handle = null;

    private Properties mainProps = new Properties();
    private Properties commProps = new Properties();

    /**
     * Any read failure is only logged. The properties keep what was loaded before the failure,
     * possibly nothing, and the getters then return null.
     */
    private SPPCommParser() {
        try {
            Element root = XmlParseUtil.getXmlDocument(new File(InstanceSettings.home() + FILE_NAME));
            mainProps = XmlParseUtil.loadAttributes(root);
            // Only the first Communication element is read. Without one, the communication
            // properties stay empty.
            Element comm = (Element) root.getElementsByTagName("Communication").item(0);
            if (comm != null) {
                commProps = XmlParseUtil.loadAttributes(comm);
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to read the communication settings " + FILE_NAME, e);
        }
    }

    /**
     * Synchronized so that concurrent first calls build a single instance. The file is read once
     * per instance.
     */
    public static synchronized SPPCommParser getInstance() {
        if (handle == null) {
            handle = new SPPCommParser();
        }
        return handle;
    }

    public String getMainProperty(String key) {
        return mainProps.getProperty(key);
    }

    /** The settings object itself, so what a caller puts in (e.g. skipItomHNV) is seen by the next caller. */
    public Properties getCommunicationProps() {
        return commProps;
    }

    public String getCommunicationProperty(String key) {
        return commProps.getProperty(key);
    }
}
