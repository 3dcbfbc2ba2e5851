/*
 * Receives on-demand report messages on module 28 and processes each one on a worker pool. The
 * channel depends on NmsUtil.isCentral. On a central server it registers with SPPNOCHandler and
 * passes lists of probe messages to ProbeRequestFilesHandler. Otherwise it registers with
 * NOCServerCommAPI and runs OnDemandReportBuilder requests through OnDemandReportRequestHandler.
 * setRequest acknowledges at once, so the ACK says nothing about whether the report work succeeds.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.me.itom.framework.concurrent.ITOMThreadPoolExecutor;
import com.adventnet.me.opmanager.server.report.ReportsLogger;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.opmanager.server.advancedreports.ondemandreports.OnDemandReportBuilder;
import com.manageengine.opmanager.server.advancedreports.ondemandreports.central.ProbeRequestFilesHandler;
import com.manageengine.opmanager.server.advancedreports.ondemandreports.probe.OnDemandReportRequestHandler;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RegionalReportsListener implements ModuleListener {
    /**
     * Cleared by shutDown, so the next getInstance builds a new listener with a new pool.
     */
    private static RegionalReportsListener handler = null;
    /**
     * Created after registration in the same try, so it stays null when registration throws.
     */
    private ITOMThreadPoolExecutor threadPoolExecutor = null;
    private ReportsLogger logger = new ReportsLogger(RegionalReportsListener.class.getName());

    public static synchronized RegionalReportsListener getInstance() {
        if (handler == null) {
            handler = new RegionalReportsListener();
        }
        return handler;
    }

    private RegionalReportsListener() {
        try {
            if (NmsUtil.isCentral) { // from Probe
                SPPNOCHandler.getInstance().registerForNotification(28, this);
            } else {
                NOCServerCommAPI.getInstance().registerForNotification(28, this);
            }
            // Up to 500 tasks can wait in the queue; further submissions go to the rejection
            // handler below.
            this.threadPoolExecutor = new ITOMThreadPoolExecutor("REGIONAL_REPORTS_REQUEST", 40,
                    0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(500));
            // A rejected request is only logged and dropped, and setRequest has already returned
            // its ACK.
            this.threadPoolExecutor.setRejectedExecutionHandler((r, executor) -> {
                logger.info("Threadpool rejected the request, please check the threadpool configuration");
            });
        } catch (Exception exp) {
            this.logger.warning("Exception in registering Reports Listener, ONDemand Reports will fail");
            this.logger.throwing(exp);
            exp.printStackTrace();
        }
    }

    @Override
    public Properties setRequest(DataObject dataObject) {
        // Each request gets its own executor, so the caller returns without waiting for report
        // processing.
        ReportExecutor executor = new ReportExecutor(dataObject);
        threadPoolExecutor.execute(executor);
        return EEFrameworkUtil.sendACKResponse();
    }

    @Override
    public int getModuleID() {
        return 28;
    }

    @Override
    public void shutDown() {
        // Deregisters from the same channel the constructor chose, based on the same flag.
        if (NmsUtil.isCentral) {
            SPPNOCHandler.getInstance().deRegister(28);
        } else {
            NOCServerCommAPI.getInstance().deRegister(28);
        }
        handler = null;
    }

    public class ReportExecutor implements Runnable {
        private DataObject dataObject;

        ReportExecutor(DataObject dataObject) {
            this.dataObject = dataObject;
        }

        @Override
        public void run() {
            logger.fine("[RegionalReportsListener]: Report Executor triggered...");
            // On a central server, a null object or a payload that is not a List is ignored
            // without logging.
            if (NmsUtil.isCentral) {
                if (this.dataObject != null && this.dataObject.getObjectData() instanceof List) {
                    List messages = (List) dataObject.getObjectData();
                    ProbeRequestFilesHandler.getInstance().processMessageMapFromProbe(messages);
                }
            } else {
                logger.info("[RegionalReportsListener]: Received Request from Central...");
                if (this.dataObject != null) {
                    // Other payload types are logged as a warning, and a null data object is
                    // skipped.
                    if (this.dataObject.getObjectData() instanceof OnDemandReportBuilder) {
                        OnDemandReportBuilder odReportBuilder = (OnDemandReportBuilder) this.dataObject.getObjectData();
                        logger.info("[RegionalReportsListener]: DataSourceType For Report is :: " + odReportBuilder.getQueryMetaData().getDataSourceType());
                        OnDemandReportRequestHandler requestHandler = new OnDemandReportRequestHandler();
                        requestHandler.handleRequest(odReportBuilder);
                    } else {
                        logger.warning("[RegionalReportsListener]: Irrelevant data type received from Central, data " + this.dataObject.getObjectData());
                    }
                }
            }
        }
    }
}
