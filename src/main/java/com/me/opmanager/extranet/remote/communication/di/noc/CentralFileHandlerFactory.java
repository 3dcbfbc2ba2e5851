package com.me.opmanager.extranet.remote.communication.di.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.di.probe.FileProcessor;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory class to return the FileProcessor for the given Code.
 */
public class CentralFileHandlerFactory {
    
    private static final Map<Integer, String> HANDLER_MAP = new HashMap<>();
    
    static {
        // Action Code 3 is lucene bulk reindex...
        HANDLER_MAP.put(3, "com.adventnet.me.opmanager.server.api.globalsearch.core.LuceneBulkReindexer");
    }
    
    /**
     * Returns the FileProcessor implementation for the given action Code.
     * 
     * @param code int
     * 
     * @return FileProcessor, or null if no handler is mapped or it cannot be created
     */
    public static FileProcessor getHandlerInstance(int code) {
    		// A code with no entry in HANDLER_MAP yields null here, before any class loading is
    		// tried.
    		String className = HANDLER_MAP.get(code);
    		if(className == null) {
    			return null;
    		}
    		try {
                Class<?> clazz = Class.forName(className);
                // Needs a public no-argument constructor; a missing one throws and ends up as null
                // below.
                Object instance = clazz.getDeclaredConstructor().newInstance();
                if (!(instance instanceof FileProcessor)) {
                	// This throw is caught by the catch below, so a wrong type also comes back as
                	// null rather than an exception.
                	throw new IllegalStateException("Class " + className + " does not implement FileProcessor");
                }
                return (FileProcessor) instance;
            } catch (Exception e) {
                // Every reflection failure collapses to null; it is logged here, so a broken
                // handler can be told from an unmapped code.
                OpManagerLogger.EE_ARCHIVELOG.fail("Unable to create handler " + className + " for code " + code, e);
                return null;
            }
    }
}
