/*
 * Checks the SQL that DBNameUtils.replaceDbPrefix gives for statements built by SQLInsertCreator
 * in each load mode. A null or empty prefix adds nothing before the database name. The global
 * modes expect documentsAll and the store mode expects documents. MySQL modes expect an ON
 * DUPLICATE KEY UPDATE list or INSERT IGNORE. PostgreSQL quotes only the database name and turns
 * backticks into spaces.
 */
package su.obvaza.artixinterchange.load;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import su.obvaza.artixinterchange.load.loaders.SQLInsertCreator;

class DBNameUtilsTest {
    /**
     * The key k and the flagged column b are left out of the update list. Column b is bound from
     * :p, and z is wrapped as COALESCE(:z, 0).
     */
    private static final String UPSERT = new SQLInsertCreator("t", List.of("k"), true)
            .add("k").add("a").add("b", "p", true).addDefaultZero("z").build();
    private static final String INSERT = new SQLInsertCreator("t", List.of("k")).add("k").build();

    private final DBNameUtils dbNameUtils = new DBNameUtils();

    @Test
    void mariaDbUpdatesAllButKeyAndFlaggedColumnsOrIgnoresTheRow() {
        assertEquals("INSERT INTO `documentsAll`.`t` (`k`, `a`, `b`, `z`) VALUES (:k, :a, :p, COALESCE(:z, 0))"
                + " ON DUPLICATE KEY UPDATE `a`=VALUES(`a`), `z`=VALUES(`z`)", dbNameUtils.replaceDbPrefix(UPSERT, null, LoadMode.GLOBAL_MYSQL));
        // Without the upsert flag, the store mode expects INSERT IGNORE and no update clause.
        assertEquals("INSERT IGNORE INTO `documents`.`t` (`k`) VALUES (:k)", dbNameUtils.replaceDbPrefix(INSERT, "", LoadMode.STORE_MYSQL));
    }

    @Test
    void postgresqlKeepsTheConflictClauseAndQuotesOnlyTheDatabase() {
        // The prefix c1 is joined to the name without a separator, giving "c1documentsAll".
        assertEquals("INSERT INTO \"c1documentsAll\". t  ( k ) VALUES (:k) ON CONFLICT ( k ) DO NOTHING",
                dbNameUtils.replaceDbPrefix(INSERT, "c1", LoadMode.GLOBAL_PSQL));
    }
}
