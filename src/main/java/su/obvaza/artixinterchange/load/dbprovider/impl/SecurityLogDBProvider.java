/*
 * Loads rows of the crights table into SecurityLog beans for a cluster and load mode. The
 * constructor stores the select statement and two delete statements, for crights and workshift, in
 * inherited fields. The single-object methods return null.
 */
package su.obvaza.artixinterchange.load.dbprovider.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Repository;

import su.obvaza.artixinterchange.load.LoadMode;
import su.obvaza.artixinterchange.load.domain.SecurityLog;

@Repository
public class SecurityLogDBProvider extends DBProvider<SecurityLog, Long> {

    public SecurityLogDBProvider() {
        selectSQL = "select * from `${clusterId}${dbname}${storeId}`.crights";
        clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.crights");
        clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.workshift");
    }

    /**
     * Maps each row to a SecurityLog by matching column names to bean properties; dataStoreId is
     * not used.
     */
    @Override
    public List<SecurityLog> getListFromDB(LoadMode loadMode, String dataStoreId, String clusterId) {
        return getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(selectSQL, clusterId, loadMode), new BeanPropertyRowMapper<>(SecurityLog.class));
    }

    @Override
    protected SecurityLog createObject(LoadMode loadMode, ResultSet rs, String clusterId) throws SQLException {
        return null;
    }

    @Override
    public SecurityLog save(SecurityLog obj, String storeId, String clusterId) {
        return null;
    }

    @Override
    public SecurityLog getById(Long id, String storeId, String clusterId) {
        return null;
    }
}
