/*
 * Loads one sales file with both MySQL modes configured. Each mode must report its own counts,
 * global first and store second. In each database the document must point to that database's
 * shift. Across the two databases, the excise mark row must exist only once.
 */
package su.obvaza.artixinterchange.load;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

import su.obvaza.artixinterchange.SalesDatabaseTest;

@TestPropertySource(properties = "salesLoadModes=GLOBAL_MYSQL,STORE_MYSQL")
class SalesLoaderBothMySqlModesTest extends SalesDatabaseTest {
    /**
     * Counts rows of mark M-BOTH in the excisemarks table of the given mode. The table path is a
     * clusterId, dbname and storeId template.
     */
    private int marks(LoadMode loadMode) {
        return query(loadMode, "SELECT id FROM `${clusterId}${dbname}${storeId}`.excisemarks WHERE excisemarkid = 'M-BOTH'", Map.of()).size();
    }

    @Test
    void fileLandsInBothDatabasesAndMarksAreWrittenOnce() {
        assertThat(load(salesFile(SHIFT, document(1, 41, "both-1", invent("inventPositions", "2001", 1, "M-BOTH")))))
                .containsExactly("GLOBAL_MYSQL shifts: 1 stored, 0 already there", "GLOBAL_MYSQL documents: 1 stored, 0 already there",
                        "STORE_MYSQL shifts: 1 stored, 0 already there", "STORE_MYSQL documents: 1 stored, 0 already there");
        for (LoadMode loadMode : loadModes()) {
            assertThat(cashDocumentDBProvider.getListFromDB(loadMode, SHOP, "")).singleElement()
                    .satisfies(document -> assertThat(document.getWorkshiftid()).isEqualTo(workshiftId(loadMode)));
        }
        // A sum of 1 proves the mark landed in exactly one database, without fixing which one.
        assertThat(marks(LoadMode.GLOBAL_MYSQL) + marks(LoadMode.STORE_MYSQL)).isEqualTo(1);
    }
}
