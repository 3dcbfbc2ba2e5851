package com.me.opmanager.itomee.cc.configpush.parser;

/**
 * Gives the parser for a registry file entry: the class named by its custom-parser-class
 * attribute when one is set, else the built-in parser of its parser-type.
 */
public final class ConfigParserFactory {
    private ConfigParserFactory() {
    }

    public static ConfigFileParser getParser(String parserType, String customParserClass) throws Exception {
        // A custom class wins over parser-type, whatever parser-type says.
        if (customParserClass != null && !customParserClass.trim().isEmpty()) {
            // Needs a no-argument constructor reachable from here. Class and reflection errors go
            // to the caller.
            Object parser = Class.forName(customParserClass.trim()).getDeclaredConstructor().newInstance();
            if (!(parser instanceof ConfigFileParser)) {
                throw new IllegalArgumentException("Custom parser " + customParserClass + " is not a ConfigFileParser");
            }
            return (ConfigFileParser) parser;
        }
        // parser-type is read with getAttribute, so a missing attribute arrives as "".
        if (parserType == null || parserType.trim().isEmpty() || "properties".equalsIgnoreCase(parserType.trim())) {
            return new PropertiesConfigParser();
        }
        throw new IllegalArgumentException("Unknown parser-type in ConfigSyncRegistry : " + parserType);
    }
}
