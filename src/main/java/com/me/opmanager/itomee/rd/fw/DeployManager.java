/*
 * Runs each remote probe deployment on its own named thread, tracks the running deployer by probe
 * name, and interrupts threads that pass a 60-minute deadline. startDeployment records the
 * thread's deadline and starts it. The thread puts its deployer into deployers while
 * initiateProbeDeployment runs and removes it in a finally block. A single daemon scheduler calls
 * killThread every 10 minutes. killThread drops finished threads and interrupts overdue ones. Once
 * no tracked threads remain, it stops the scheduler, clears the singleton and calls
 * RemoteServerDeployer.resetDeploymentStatus, so the next getInstance builds a fresh manager with
 * a new scheduler.
 */
package com.me.opmanager.itomee.rd.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DeployManager {
    /**
     * Shared singleton; killThread sets it back to null once no tracked threads remain, and
     * isRunning reports on this field.
     */
    protected static DeployManager instance = null;
    /**
     * Each started thread maps to its start time plus TTL; killThread reads this map and removes
     * entries from it.
     */
    protected Map<Thread, Instant> deadlines = null;
    protected ScheduledExecutorService scheduler = null;
    /**
     * Keys are "DeployThread-" plus the probe name, and getDeployer and getAllDeployingProbeNames
     * depend on that exact prefix.
     */
    protected ConcurrentHashMap<String, RemoteServerDeployer> deployers = null;
    private static final Duration TTL = Duration.ofMinutes(60);

    private DeployManager() {
        deadlines = new ConcurrentHashMap<>();
        // A daemon thread, so the periodic check alone does not keep the JVM alive.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "deploy-killer");
            t.setDaemon(true);
            return t;
        });
        deployers = new ConcurrentHashMap<>();

        // The first check comes 10 minutes after construction and then every 10 minutes, so an
        // overdue thread may be interrupted up to 10 minutes after its deadline.
        scheduler.scheduleAtFixedRate(this::killThread, 10L, 10L, TimeUnit.MINUTES);
    }

    public static synchronized DeployManager getInstance() {
        if (instance == null) {
            instance = new DeployManager();
        }
        return instance;
    }

    public synchronized void startDeployment(RemoteServerDeployer deployer, RemoteDeploymentRequest req, long startTime,
                                             RemoteInstallPropertyGenerator generator,
                                             RemoteDeploymentValidation validator) {

        if(deployers == null){
            deployers = new ConcurrentHashMap<>();
        }

        String threadName = "DeployThread-" + req.getProbeName();

        Thread t = new Thread(() -> {
            try{
                // The deployer is registered from inside the new thread, so isDeploying can still
                // return false for a short time after startDeployment returns.
                deployers.put(threadName, deployer);
                deployer.initiateProbeDeployment(req, startTime, generator, validator);
            }
            finally{
                // Runs whether the deployment returns or throws, so lookups stop finding this
                // deployer once its work ends.
                deployers.remove(threadName);
                OpManagerLogger.DISTOUT.log("Deployment completed for: " + req.getProbeName(), 1);
            }
        }, threadName);

        // The deadline is recorded before start, so even a thread that ends at once is tracked
        // until the next check drops it.
        deadlines.put(t, Instant.now().plus(TTL));
        t.start();
    }

    protected synchronized void killThread() {
        
        if(instance == null){
            return;
        }

        Instant now = Instant.now();

        if(deadlines == null){
            // something gone wrong, just set the instance to null
            // this will allow the next request to create a new instance
            scheduler.shutdownNow();
            scheduler = null;
            instance = null;

            RemoteServerDeployer.resetDeploymentStatus();

            return;
        }

        // drop dead threads and interrupt those past their deadline
        Iterator<Map.Entry<Thread, Instant>> iterator = deadlines.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Thread, Instant> entry = iterator.next();
            Thread t = entry.getKey();
            Instant deadline = entry.getValue();

            // Finished threads are dropped without an interrupt; their deployers were already
            // removed by their own finally block.
            if (!t.isAlive()) {
                iterator.remove();
                continue;
            }
            if (now.isAfter(deadline)) {
                // interrupt only requests a stop, so the deployer is also removed from deployers
                // to keep it out of lookups even if the thread keeps running.
                t.interrupt();   
                deployers.remove(t.getName()); 
                iterator.remove();
            }
        }

        // Teardown happens only when no tracked thread is left, either all finished or all
        // overdue, and it resets RemoteServerDeployer's shared status.
        if(deadlines.isEmpty()){
            scheduler.shutdownNow();
            scheduler = null;
            instance = null;

            RemoteServerDeployer.resetDeploymentStatus();
        }
    }

    /**
     * Runs a single killThread pass. Live threads that are not yet overdue keep running, and the
     * manager stays up until they are gone.
     */
    public static synchronized void shutdown() {
        if (instance != null) {
            instance.killThread();
        }
    }

    public static synchronized boolean isRunning(){
        return instance != null;
    }

    public boolean isDeploying() {

        if (deployers == null || deployers.isEmpty()) {
            return false;
        }
        return true;
    }

    public ArrayList<String> getAllDeployingProbeNames() {
        ArrayList<String> probeNames = new ArrayList<>();
        if (deployers != null) {
            for (String threadName : deployers.keySet()) {
                // Strips the thread-name prefix, so "DeployThread-probe1" yields "probe1".
                probeNames.add(threadName.substring("DeployThread-".length()));
            }
            return probeNames;
        }
        // Null is returned only when the map itself is null; an empty map gives an empty list.
        return null;
    }

    public RemoteServerDeployer getDeployer(String probeName) {
        if(deployers == null || deployers.isEmpty()){
            return null;
        }
        if(probeName == null){
            return null;
        }
        // Rebuilds the thread-name key from the probe name, so null is returned for any probe that
        // has no deployment in progress.
        return deployers.get("DeployThread-" + probeName);
    }
}
