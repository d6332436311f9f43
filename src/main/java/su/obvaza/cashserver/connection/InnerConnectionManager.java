/*
 * Holds the DataSource of one sales database server and returns that same object to every caller.
 */
package su.obvaza.cashserver.connection;

import javax.sql.DataSource;

/**
 * Подключение к серверу баз данных продаж.
 */
public class InnerConnectionManager {
    private final DataSource dataSource;

    public InnerConnectionManager(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DataSource getDataSource() {
        return dataSource;
    }
}
