/*
 * Reads nullable integer, long and boolean columns and maps SQL NULL to a Java null instead of the
 * 0 or false that the plain JDBC getters return.
 */
package su.obvaza.artixinterchange.load.dbprovider.impl;

import java.sql.ResultSet;
import java.sql.SQLException;

public final class NullableResultSetUtils {
    private NullableResultSetUtils(){
        
    }
    
    public static Integer getInteger(ResultSet rs, String name) throws SQLException {
        Integer value = rs.getInt(name);
        // wasNull reports on the last column read, so it has to come straight after the getter. A
        // stored 0 stays 0, and only NULL becomes null.
        if(rs.wasNull()) {
            value = null;
        }
        return value;
    }
    
    public static Long getLong(ResultSet rs, String name) throws SQLException {
        Long value = rs.getLong(name);
        if(rs.wasNull()) {
            value = null;
        }
        return value;
    }
    
    public static Boolean getBoolean(ResultSet rs, String name) throws SQLException {
        Boolean value = rs.getBoolean(name);
        if(rs.wasNull()) {
            value = null;
        }
        return value;
    }
}
