/*
 * Reads rows of the softcheckstatus table as SoftCheckStatus beans through Spring JDBC, either
 * every row or one matched by softcheckid. Each SQL string holds a schema placeholder that
 * dbNameUtils.replaceDbPrefix rewrites from the cluster id and load mode before running, and the
 * load mode also picks the JdbcTemplate.
 */
package su.obvaza.artixinterchange.load.dbprovider.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Repository;

import su.obvaza.artixinterchange.load.LoadMode;
import su.obvaza.artixinterchange.load.domain.SoftCheckStatus;

@Repository("softCheckStatusDBProvider")
public class SoftCheckStatusDBProvider extends DBProvider<SoftCheckStatus, String> {
    /**
     * The named parameter :softcheckid is bound from the map built in getById.
     */
    private static final String BY_ID_SQL = "select * from `${clusterId}${dbname}${storeId}`.`softcheckstatus` where softcheckid=:softcheckid";

    public SoftCheckStatusDBProvider() {
        // selectSQL and clearSQLs are inherited from DBProvider; this delete has no filter, so it
        // empties the whole table.
        selectSQL = "select * from `${clusterId}${dbname}${storeId}`.`softcheckstatus`";
        clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.`softcheckstatus`");
    }

    @Override
    public List<SoftCheckStatus> getListFromDB(LoadMode loadMode, String dataStoreId, String clusterId) {
        // BeanPropertyRowMapper fills SoftCheckStatus properties by matching column names, so this
        // path does not use createObject.
        return getJdbcTemplate(loadMode).query(
                dbNameUtils.replaceDbPrefix(selectSQL, clusterId, loadMode),
                new BeanPropertyRowMapper<>(SoftCheckStatus.class));
    }

    @Override
    protected SoftCheckStatus createObject(LoadMode loadMode, ResultSet rs, String clusterId) throws SQLException {
        return null;
    }


    @Override
    public SoftCheckStatus getById(String id, String storeId, String clusterId) {
        try {
            LoadMode loadMode = getDynamicLoadMode("All");

            Map<String, Object> param = new HashMap<>();
            param.put("softcheckid", id);


            // queryForObject throws EmptyResultDataAccessException when no row matches, and the
            // catch turns that into null.
            return getJdbcTemplate(loadMode)
                    .queryForObject(dbNameUtils.replaceDbPrefix(BY_ID_SQL, clusterId, loadMode),
                            param,
                            new BeanPropertyRowMapper<>(SoftCheckStatus.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public SoftCheckStatus save(SoftCheckStatus obj, String storeId, String clusterId) {
        return null;
    }
}
