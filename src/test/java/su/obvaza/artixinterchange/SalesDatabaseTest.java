/*
 * Shared base for Spring Boot tests that run the sales loader against the configured real
 * databases. Helpers build sales-file text from a shift JSON and document JSON fragments, load it
 * as shop 77 and cash 7, and query or update any mode's database with the placeholders filled for
 * an empty cluster id. Before and after every test, the server flags are set back to their
 * defaults and each configured mode's sales tables are emptied, so no test sees another test's
 * rows.
 */
package su.obvaza.artixinterchange;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import su.obvaza.artixinterchange.load.DBNameUtils;
import su.obvaza.artixinterchange.load.LoadMode;
import su.obvaza.artixinterchange.load.SalesLoader;
import su.obvaza.artixinterchange.load.dbprovider.impl.CashDocumentDBProvider;
import su.obvaza.artixinterchange.load.dbprovider.impl.ShiftInfoDBProvider;
import su.obvaza.artixinterchange.load.impl.SalesJdbcTemplates;
import su.obvaza.cashserver.core.ServerSettings;
import su.obvaza.cashserver.core.SettingsHolder;

/**
 * Base of the tests on the real sales databases: loads sales files as the server does and clears every configured
 * database around each test.
 */
@SpringBootTest
public abstract class SalesDatabaseTest {
    protected static final String SHOP = "77";
    protected static final String CASH = "7";
    /**
     * The path is relative to the working directory, because read resolves it with Path.of.
     */
    protected static final String ALL_POSITIONS = "src/test/resources/sales-all-positions.txt";
    /** Shift 3 of cash 7 in shop 77, as in ALL_POSITIONS. */
    protected static final String SHIFT = "{\"shift\": 3, \"cashCode\": \"7\", \"shopcode\": \"77\", \"timeBeg\": \"2026-12-02T08:00:00\", \"checkNum2\": 12}";

    @Autowired
    protected SalesLoader salesLoader;
    @Autowired
    protected SettingsHolder settingsHolder;
    @Autowired
    protected DBNameUtils dbNameUtils;
    @Autowired
    protected CashDocumentDBProvider cashDocumentDBProvider;
    @Autowired
    protected ShiftInfoDBProvider shiftInfoDBProvider;
    @Autowired
    private SalesJdbcTemplates jdbcTemplates;

    protected ServerSettings settings() {
        return settingsHolder.getCurrent();
    }

    protected List<LoadMode> loadModes() {
        return LoadMode.convert(settings().getSalesLoadModes());
    }

    /** The first configured load mode: the one the providers read when only one is configured. */
    protected LoadMode mode() {
        // Throws IndexOutOfBoundsException when the configured mode list is empty.
        return loadModes().get(0);
    }

    protected static String read(String path) {
        try {
            return Files.readString(Path.of(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A sales file of one shift (null: no shift section) and its documents. */
    protected static String salesFile(String shift, String... documents) {
        // A null shift leaves out the shift section, for tests of files that lack it.
        String shiftSection = shift == null ? "" : "### shift info begin ###\n" + shift + "\n### shift info end ###\n";
        // Documents are joined by a --- line, the separator the loaders split on; two documents
        // give the begin marker, the first document, ---, the second document and the end marker.
        return shiftSection + "### sales data begin ###\n" + String.join("\n---\n", documents) + "\n### sales data end ###\n";
    }

    /** A document of shift 3 of cash 7; positions: the rest of its JSON, starting with a comma. */
    protected static String document(int docType, int docNum, String identifier, String positions) {
        // positions is inserted just before the closing brace, so it must be empty or start with a
        // comma.
        return String.format("{\"docType\": %d, \"cashCode\": \"7\", \"shift\": 3, \"docNum\": %d, \"closed\": 1, \"identifier\": \"%s\","
                + " \"timeEnd\": \"2026-12-02T10:00:00\"%s}", docType, docNum, identifier, positions);
    }

    /** One goods position, as arrayName (inventPositions or stornoPositions), with an ALCOHOL mark or none. */
    protected static String invent(String arrayName, String inventCode, int quant, String excisemark) {
        // Returns a fragment that starts with a comma, ready for document(); the mark is quoted
        // when given and JSON null otherwise, and timeStorno is present even in plain positions.
        return String.format(", \"%s\": [{\"posNum\": 1, \"inventCode\": \"%s\", \"quant\": %d, \"excisemark\": %s, \"excisetype\": \"alcohol\","
                + " \"posTime\": \"2026-12-02T10:00:00\", \"timeStorno\": \"2026-12-02T10:00:05\", \"taxes\": []}]", arrayName, inventCode, quant,
                excisemark == null ? "null" : "\"" + excisemark + "\"");
    }

    protected List<String> load(String content) {
        // Every load runs with the same shop, cash code and third argument.
        return salesLoader.load(content, SHOP, CASH, "cash-7");
    }

    protected List<Map<String, Object>> query(LoadMode loadMode, String sql, Map<String, ?> params) {
        // The empty cluster id matches the schema setup in ConnectionConfiguration, so queries hit
        // the database the schema was created in.
        return jdbcTemplates.get(loadMode).queryForList(dbNameUtils.replaceDbPrefix(sql, "", loadMode), params);
    }

    protected void update(LoadMode loadMode, String sql, Map<String, ?> params) {
        jdbcTemplates.get(loadMode).update(dbNameUtils.replaceDbPrefix(sql, "", loadMode), params);
    }

    protected Long workshiftId(LoadMode loadMode) {
        // Reads the first workshift row returned; an empty table throws IndexOutOfBoundsException,
        // and the Number cast accepts whichever integer type the driver returns.
        return ((Number) query(loadMode, "SELECT workshiftid FROM `${clusterId}${dbname}${storeId}`.workshift", Map.of()).get(0).get("workshiftid")).longValue();
    }

    /**
     * Running both before and after each test means a failed test cannot leave rows or changed
     * flags for the next one.
     */
    @BeforeEach
    @AfterEach
    void clearSalesDatabases() {
        ServerSettings settings = settings();
        settings.setIgnoreSalesFromWrongCash(false);
        settings.setOperationDayAddDocumentsEnabled(false);
        settings.setStoreRemainTmc(false);
        settings.setReturnDocumentOnOtherShop(false);
        settings.setBackBySaleMaxCount(10);
        settings.setUseAdvancedSearchOfDocumentForReturn(false);
        // Only configured modes are cleared; databases of other modes keep their rows.
        for (LoadMode loadMode : loadModes()) {
            cashDocumentDBProvider.clear(loadMode, null, "");
            shiftInfoDBProvider.clear(loadMode, null, "");
            // These tables are emptied with direct DELETE statements in every configured mode's
            // database.
            for (String table : List.of("excisemarks", "partialmark", "remaintmc", "crights", "softcheckstatus", "cashierresponse")) {
                update(loadMode, "DELETE FROM `${clusterId}${dbname}${storeId}`." + table, Map.of());
            }
        }
    }
}
