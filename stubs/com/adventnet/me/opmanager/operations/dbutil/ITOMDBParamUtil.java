// Stand-in for the host's database-type utility: the database here is PostgreSQL (type name "postgres").
package com.adventnet.me.opmanager.operations.dbutil;

public class ITOMDBParamUtil {
    private static final ITOMDBParamUtil INSTANCE = new ITOMDBParamUtil();

    public static ITOMDBParamUtil getInstance() {
        return INSTANCE;
    }

    public String getDBType() {
        return "postgres";
    }

    public boolean isPgSQL() {
        return isPgSQL(getDBType());
    }

    public boolean isMSSQL() {
        return isMSSQL(getDBType());
    }

    public boolean isKingbase() {
        return isKingbase(getDBType());
    }

    public boolean isPgSQL(String type) {
        return "postgres".equalsIgnoreCase(type) || "pgsql".equalsIgnoreCase(type);
    }

    public boolean isMSSQL(String type) {
        return "mssql".equalsIgnoreCase(type);
    }

    public boolean isKingbase(String type) {
        return "kingbase".equalsIgnoreCase(type);
    }
}
