/*
 * Hands loaders a NamedParameterJdbcTemplate for the server a load mode writes to. GLOBAL_PSQL
 * goes to the PostgreSQL connection manager and every other mode goes to the MariaDB one; both
 * beans are built in ConnectionConfiguration.
 */
package su.obvaza.artixinterchange.load.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

import su.obvaza.artixinterchange.load.LoadMode;
import su.obvaza.cashserver.connection.InnerConnectionManager;

/**
 * Подключение к базе продаж режима загрузки: PostgreSQL для GLOBAL_PSQL, иначе MariaDB.
 */
@Component
public class SalesJdbcTemplates {
    @Autowired
    @Qualifier(value = "createConnectionManager")
    private InnerConnectionManager connectionManager;
    @Autowired
    @Qualifier(value = "createPostgreConnectionManager")
    private InnerConnectionManager postgreConnectionManager;

    /**
     * A new template wraps the manager's DataSource on each call, so nothing is cached here and
     * the connections come from that DataSource.
     */
    public NamedParameterJdbcTemplate get(LoadMode loadMode) {
        if (loadMode == LoadMode.GLOBAL_PSQL) {
            return new NamedParameterJdbcTemplate(postgreConnectionManager.getDataSource());
        }
        return new NamedParameterJdbcTemplate(connectionManager.getDataSource());
    }
}
