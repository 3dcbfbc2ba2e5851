/*
 * Pushes one centralized configuration to a set of probes and reports results back to the central
 * server. A caller first fills the shared state through the setters: operation, configuration
 * type, UID, name and probe region names. sendDataToProbe then wraps a payload once per region,
 * tags it with user properties and a numeric operation code, sends it over that region's peer
 * session and audits each successful push. sendResponseToCentral sends a result map the other way,
 * and the audit helpers turn an operation name into a localized audit message. Subclasses supply
 * the payloads, the authorization check, the sync trigger and the audit module key.
 */
package com.me.opmanager.itomee.cc;

import com.adventnet.me.itom.framework.usermgmnt.scope.ScopeValidationData;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;

import java.io.NotSerializableException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public abstract class AbstractCCManager
{
	/**
	 * Shared state read by sendDataToProbe, setOperationTypeInDO and addAudit; all start null, so
	 * operationType and probes must be set before sending.
	 */
	private String operationType = null;
	private String configurationType = null;
	private String[] probes = null;
	private String configurationUID = null;
	private String configurationName = null;

	abstract Object getAddData(Map<String,Object> params) throws Exception;
	abstract Object getUpdateData(Map<String,Object> params) throws Exception;
	abstract Object getDeleteData(Map<String,Object> params);

	public void setOperationType(String operation)
	{
		this.operationType = operation;
	}

	public void setConfigurationType(String configurationType)
	{
		this.configurationType = configurationType;
	}

	public void setProbes(String[] probes)
	{
		this.probes = probes;
	}

	public void setConfigurationUID(String configurationUID)
	{
		this.configurationUID = configurationUID;
	}

	public void setConfigurationName(String configurationName)
	{
		this.configurationName = configurationName;
	}

	public String getOperationType()
	{
		return this.operationType;
	}

	public String[] getProbes()
	{
		return this.probes;
	}

	public String getConfigurationType()
	{
		return this.configurationType;
	}

	public String getConfigurationUID()
	{
		return this.configurationUID;
	}

	public String getConfigurationName()
	{
		return this.configurationName;
	}

	public abstract void processCentralRequest(Object data);

	public abstract boolean isAuthorizedRequest(ScopeValidationData validation, HttpServletRequest request);

	public abstract void initiateSync(String configurationUid);

	/**
	 * Returns true only if no exception occurred; a region whose send reports false is simply not
	 * audited and still counts as success. Regions are sent in array order, so an exception stops
	 * the loop, leaves earlier regions sent and audited, writes one failure audit for the whole
	 * configuration and returns false. A null probes array ends the same way.
	 */
	boolean sendDataToProbe(Object data)
	{
		try
		{
			for (String regionName : this.probes)
			{
				// persistence data objects are flagged differently from plain payloads
				if (data instanceof DataObject)
				{
					boolean isMicDateSend = false;
					com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = this.getDataObject(regionName, data);
					Properties userProperties = new Properties();
					// This marker property is the only difference from the other branch; both
					// branches also carry the configuration type.
					userProperties.setProperty("CCMickeyData", "true");
					userProperties.setProperty("configurationType", this.configurationType);
					dataObject.setUserProperties(userProperties);
					setOperationTypeInDO(dataObject);
					// The region name selects the peer session, and the boolean result decides
					// whether a success audit is written.
					isMicDateSend = SPPNOCHandler.getInstance().getSession(regionName).sendDataToPeer(dataObject, 30);

					if (isMicDateSend)
					{
						this.addAudit(getAuditModule(), regionName);
					}
				}else
				{

					com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = this.getDataObject(regionName, data);
					Properties userProperties = new Properties();
					userProperties.setProperty("CCData", "true");
					userProperties.setProperty("configurationType", this.configurationType);
					dataObject.setUserProperties(userProperties);
					setOperationTypeInDO(dataObject);
					boolean isDataSent = SPPNOCHandler.getInstance().getSession(regionName).sendDataToPeer(dataObject, 30);
					if (isDataSent)
					{
						this.addAudit(getAuditModule(), regionName);
					}
				}
			}
		}
		catch (Exception e)
		{
			OpManagerLogger.DISTERR.fail("Exception while sending data to probe: " + e.getMessage(), e);
			AuditUtil.getInstance().doAudit((Long) OpManagerServerUtil.auditOperations.get(getAuditModule()), MessageFormat.format(NmsUtil.GetString("opm.audit.centralized.config.configpushfailed"), this.configurationType, this.configurationName), 3, null);
			return false;
		}

		return true;
	}

	/**
	 * Uses its parameters rather than the instance fields, so it can report on any configuration.
	 * The nine values go into a string map under fixed keys, for example the operation under
	 * "action" and the message under "remarks", which is wrapped like a probe payload and
	 * addressed to regionId. Failures are logged and audited but not thrown, so the caller cannot
	 * tell whether the response went out.
	 */
	void sendResponseToCentral(String configurationType, String configurationUID, String configurationName, String operation, String status, String message, String regionId, String userName, String auditTime)
	{
		try
		{
			Map<String,String> responseMap = new HashMap<String, String>();
			responseMap.put("configurationType", configurationType);
			responseMap.put("configurationUID", configurationUID);
			responseMap.put("configurationName", configurationName);
			responseMap.put("action", operation);
			responseMap.put("status", status);
			responseMap.put("remarks", message);
			responseMap.put("regionID", regionId);
			responseMap.put("userName", userName);
			responseMap.put("auditTime", auditTime);

			com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = DataObjectUtil.getDataObject(responseMap,true);
			dataObject.setDataType(0);
			dataObject.setRegionID(regionId);
			ITOMEEDataTransfer.getInstance().sendData(dataObject,30,1);
		}
		catch (Exception e)
		{
			OpManagerLogger.DISTERR.fail("Exception while sending response to central server: " + e.getMessage(),e);
			AuditUtil.getInstance().doAudit((Long) OpManagerServerUtil.auditOperations.get(getAuditModule()), MessageFormat.format(NmsUtil.GetString("opm.audit.centralized.config.configpushfailed"), configurationType, configurationUID), 3, null);
		}
	}

	/**
	 * Maps the operation name case-insensitively to a code: "add" gives 0, "update" gives 1, and
	 * any other value, such as "Delete", gives 3. Throws NullPointerException if operationType was
	 * never set, which sendDataToProbe catches.
	 */
	private void setOperationTypeInDO(com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject)
	{
		if (this.operationType.equalsIgnoreCase("add"))
		{
			dataObject.setOperationType(0);
		}
		else if (this.operationType.equalsIgnoreCase("update"))
		{
			dataObject.setOperationType(1);
		}
		else
		{
			dataObject.setOperationType(3);
		}
	}

	/**
	 * Wraps any payload into a transfer DataObject with data type 0 addressed to one region; a
	 * NotSerializableException from the conversion reaches sendDataToProbe's catch.
	 */
	private com.me.opmanager.extranet.remote.communication.fw.DataObject getDataObject(String regionName,Object data) throws NotSerializableException 
	{
		com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = DataObjectUtil.getDataObject(data,true);

		dataObject.setDataType(0);
		dataObject.setRegionID(regionName);

		return dataObject;
	}

	/**
	 * Writes one success audit per region, filling the message with the instance's configuration
	 * type and name plus regionId.
	 */
	protected void addAudit(String moduleName, String regionId)
	{
		AuditUtil.getInstance().doAudit((Long) OpManagerServerUtil.auditOperations.get(moduleName), MessageFormat.format(NmsUtil.GetString("opm.audit.centralized.config.configpushed"), this.configurationType, this.configurationName, regionId), 3, null);
	}

	/**
	 * The operation name is matched case-insensitively and picks the message key; "failed" uses
	 * the creation-failure message, and any unmatched value falls through to the probe-update
	 * message. The audit is attributed to userName with "_noc" appended, so "admin" is recorded as
	 * "admin_noc".
	 */
	protected void doAudit(String moduleName, String configurationType, String operation, String configurationName, String userName)
	{
		if (operation.equalsIgnoreCase("add"))
		{
			AuditUtil.getInstance().doAudit((Long) OpManagerServerUtil.auditOperations.get(moduleName), MessageFormat.format(NmsUtil.GetString("opm.audit.centralized.config.configcreationsuccess"), configurationType, configurationName), 3, null, userName + "_noc");
		}
		else if (operation.equalsIgnoreCase("update"))
		{
			AuditUtil.getInstance().doAudit((Long) OpManagerServerUtil.auditOperations.get(moduleName), MessageFormat.format(NmsUtil.GetString("opm.audit.centralized.config.configupdatesuccess"), configurationType, configurationName), 3, null, userName + "_noc");
		}
		else if (operation.equalsIgnoreCase("delete"))
		{
			AuditUtil.getInstance().doAudit((Long) OpManagerServerUtil.auditOperations.get(moduleName), MessageFormat.format(NmsUtil.GetString("opm.audit.centralized.config.configdeletesuccess"), configurationType, configurationName), 3, null, userName + "_noc");
		}
		else if (operation.equalsIgnoreCase("failed"))
		{
			AuditUtil.getInstance().doAudit((Long) OpManagerServerUtil.auditOperations.get(moduleName), MessageFormat.format(NmsUtil.GetString("opm.audit.centralized.config.configcreationfailure"), configurationType, configurationName), 3, null, userName + "_noc");
		}
		else
		{
			AuditUtil.getInstance().doAudit((Long) OpManagerServerUtil.auditOperations.get(moduleName), MessageFormat.format(NmsUtil.GetString("opm.audit.centralized.config.configprobeupdatesuccess"), configurationType, configurationName), 3, null, userName + "_noc");
		}
	}

	public abstract String getAuditModule();

	/**
	 * Returns the list unchanged; subclasses in this package may override it to narrow the probes
	 * for a module and configuration.
	 */
	List<String> getFilteredProbeList(List<String > probes, String moduleName, String configurationuid){
		return probes;
	}

	/**
	 * Delegates to the mapper table lookup, passing configName as the configuration UID value;
	 * returns false when no row matches or the lookup fails.
	 */
	public static boolean checkMapperIfConfigNameExists(String moduleTable, String configName){
		return CCDBUtil.isCCMEntryExists(moduleTable,configName);
	}
}
