/*
 * Holds one config push as mutable bean state: FILE targets, DB targets, probe scope, central
 * inclusion, restart flags, the acting user and a scope override. Each target is a name with
 * ordered key/value pairs. The target and probe lists are created once and handed out by their
 * getters. Callers such as ConfigPushRequestBuilder fill them by adding to the returned lists,
 * since no setter replaces them.
 */
package com.me.opmanager.itomee.cc.configpush;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * ConfigPushRequest (PLAIN POJO)
 *
 * Pure-Java bean carrying the user-entered config push. Built from the servlet
 * params by ConfigPushRequestBuilder.
 */
public class ConfigPushRequest {

    /**
     * Name and key/value pairs are fixed at construction, but the map is stored as passed. Later
     * changes the caller makes to that map show through getKeyValues.
     */
    public static class Target {
        private final String name;
        private final LinkedHashMap<String, String> keyValues;

        public Target(String name, LinkedHashMap<String, String> keyValues) {
            this.name = name;
            this.keyValues = keyValues;
        }

        public String getName() {
            return name;
        }

        public LinkedHashMap<String, String> getKeyValues() {
            return keyValues;
        }
    }

    /**
     * These lists are final and have no setters, so adding to the list a getter returns is the
     * only way to populate them.
     */
    private final List<Target> fileConfigs = new ArrayList<>();
    private final List<Target> dbConfigs = new ArrayList<>();

    /**
     * When true, ConfigPushRequestBuilder leaves probeNames empty, because it parses the probes
     * parameter only when this flag is false.
     */
    private boolean allProbes;
    private final List<String> probeNames = new ArrayList<>();
    private boolean applyToCentral;
    private boolean restartRequired;
    private String username;
    // Restart is requested but must be deferred by the receiving node.
    private boolean deferRestart;
    private String scopeOverride;

    public List<Target> getFileConfigs() {
        return fileConfigs;
    }

    public List<Target> getDbConfigs() {
        return dbConfigs;
    }

    public boolean isAllProbes() {
        return allProbes;
    }

    public void setAllProbes(boolean allProbes) {
        this.allProbes = allProbes;
    }

    public List<String> getProbeNames() {
        return probeNames;
    }

    public boolean isApplyToCentral() {
        return applyToCentral;
    }

    public void setApplyToCentral(boolean applyToCentral) {
        this.applyToCentral = applyToCentral;
    }

    public boolean isRestartRequired() {
        return restartRequired;
    }

    public void setRestartRequired(boolean restartRequired) {
        this.restartRequired = restartRequired;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isDeferRestart() {
        return deferRestart;
    }

    public void setDeferRestart(boolean deferRestart) {
        this.deferRestart = deferRestart;
    }

    public String getScopeOverride() {
        return scopeOverride;
    }

    public void setScopeOverride(String scopeOverride) {
        this.scopeOverride = scopeOverride;
    }
}
