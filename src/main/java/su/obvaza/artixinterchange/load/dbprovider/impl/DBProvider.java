/*
 * Base class for database providers that choose a data source by load mode and run named-parameter
 * SQL whose schema placeholders dbNameUtils fills. Subclasses set selectSQL and clearSQLs and
 * implement createObject. getListFromDB then maps each row of selectSQL through createObject, and
 * clear runs every clear statement with the store id bound. getDynamicLoadMode reads the
 * configured sales load modes from settingsHolder, and that choice decides between the MySQL and
 * PostgreSQL connection managers.
 */
package su.obvaza.artixinterchange.load.dbprovider.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

import su.obvaza.artixinterchange.load.DBNameUtils;
import su.obvaza.artixinterchange.load.LoadMode;
import su.obvaza.artixinterchange.load.dbprovider.SalesDBProvider;
import su.obvaza.cashserver.connection.InnerConnectionManager;
import su.obvaza.cashserver.core.SettingsHolder;

public abstract class DBProvider<T, E> implements SalesDBProvider<T, E> {

    /**
     * The query that getListFromDB runs, and storeId is the only parameter bound to it.
     */
    protected String selectSQL;
    /**
     * Held in a set, so a duplicate statement runs only once and the order of the run in clear is
     * not defined.
     */
    protected Set<String> clearSQLs = new HashSet<>();

    @Autowired
    @Qualifier(value = "createConnectionManager")
    private InnerConnectionManager connectionManager;
    @Autowired
    @Qualifier(value = "createPostgreConnectionManager")
    private InnerConnectionManager postgreConnectionManager;
    
    @Autowired
    protected DBNameUtils dbNameUtils;

    @Autowired
    private SettingsHolder settingsHolder;

    public Collection<T> getListFromDB(final LoadMode loadMode, final String dataStoreId, final String clusterId) {
        MapSqlParameterSource namedParameters = new MapSqlParameterSource();
        namedParameters.addValue("storeId", dataStoreId);
        // The row number is ignored, and each row is built by the subclass's createObject with the
        // same load mode and cluster id.
        return getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(selectSQL, clusterId, loadMode), namedParameters, new RowMapper<T>() {

            @Override
            public T mapRow(ResultSet rs, int rowNum) throws SQLException {
                return createObject(loadMode, rs, clusterId);
            }
        });
    }

    /**
     * Wraps a new template around the data source on every call. Only GLOBAL_PSQL goes to the
     * PostgreSQL manager, and every other mode, null included, uses the default manager.
     */
    protected NamedParameterJdbcTemplate getJdbcTemplate(LoadMode loadMode) {
        if (loadMode == LoadMode.GLOBAL_PSQL) {
            return new NamedParameterJdbcTemplate(postgreConnectionManager.getDataSource());
        }
        return new NamedParameterJdbcTemplate(connectionManager.getDataSource());
    }

    public void clear(LoadMode loadMode, String storeId, String clusterId) {
        MapSqlParameterSource namedParameters = new MapSqlParameterSource();
        namedParameters.addValue("storeId", storeId);
        // Each statement runs as its own update, with the same storeId binding and its own
        // template.
        for (String clearSQL : clearSQLs) {
            String sql = dbNameUtils.replaceDbPrefix(clearSQL, clusterId, loadMode);
            getJdbcTemplate(loadMode).update(sql, namedParameters);
        }
    }
    
    /**
     * The string "All" selects the global rules and any other value selects the store rules.
     * Example: with the modes STORE_MYSQL and GLOBAL_PSQL, "All" gives GLOBAL_PSQL and "12" gives
     * STORE_MYSQL.
     */
    protected LoadMode getDynamicLoadMode(String storeId) {
        List<LoadMode> curLoadModes = LoadMode.convert(settingsHolder.getCurrent().getSalesLoadModes());
        LoadMode loadMode = null;
        if(!"All".equals(storeId)) {
            if(curLoadModes.contains(LoadMode.STORE_MYSQL)) {
                loadMode = LoadMode.STORE_MYSQL;
            } else if(curLoadModes.contains(LoadMode.GLOBAL_PSQL) && !curLoadModes.contains(LoadMode.GLOBAL_MYSQL)) {
                loadMode = LoadMode.GLOBAL_PSQL;
            }
        } else {
            if(curLoadModes.contains(LoadMode.GLOBAL_MYSQL)) {
                loadMode = LoadMode.GLOBAL_MYSQL;
            } else if(curLoadModes.contains(LoadMode.GLOBAL_PSQL)) {
                loadMode = LoadMode.GLOBAL_PSQL;
            }
        }
        // When no rule matches, for example with an empty mode list, GLOBAL_MYSQL is the fallback,
        // so the result is never null.
        return loadMode == null ? LoadMode.GLOBAL_MYSQL : loadMode;
    }

    /**
     * getListFromDB calls this once per row, with the cursor already on that row.
     */
    protected abstract T createObject(LoadMode loadMode, ResultSet rs, String clusterId) throws SQLException;

    public SettingsHolder getSettingsHolder() {
        return settingsHolder;
    }
    
    /**
     * The base class does not support this four-argument lookup and throws unless a subclass
     * overrides it.
     */
    public T getById(E id, String storeId, String clusterId, String sql) {
        throw new UnsupportedOperationException("This method not implemented");
    }
}
