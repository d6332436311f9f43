/*
 * Inserts two soft check statuses straight into the table. It checks the shop listing and the
 * lookup by id, which must give null for an unknown id.
 */
package su.obvaza.artixinterchange.load.dbprovider.impl;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import su.obvaza.artixinterchange.SalesDatabaseTest;
import su.obvaza.artixinterchange.load.domain.SoftCheckStatus;

class SoftCheckStatusDBProviderTest extends SalesDatabaseTest {
    @Autowired
    private SoftCheckStatusDBProvider provider;

    @Test
    void statusesAreListedAndFoundById() {
        // Both rows use cash 7, user 5 and status 2, timed now.
        for (String id : new String[] {"sc-1", "sc-2"}) {
            update(mode(), "INSERT INTO `${clusterId}${dbname}${storeId}`.softcheckstatus (softcheckid, cashcode, usercode, status, statustime)"
                    + " VALUES (:id, '7', '5', 2, :time)", Map.of("id", id, "time", new Date()));
        }

        assertThat(provider.getListFromDB(mode(), SHOP, "")).extracting(SoftCheckStatus::getSoftcheckid).containsExactlyInAnyOrder("sc-1", "sc-2");
        assertThat(provider.getById("sc-2", SHOP, "")).satisfies(status -> {
            // The stored cash code 7 must come back equal to CASH.
            assertThat(status.getCashCode()).isEqualTo(CASH);
            assertThat(status.getStatus()).isEqualTo(2);
        });
        // sc-3 was never inserted, so the lookup returns null rather than throwing.
        assertThat(provider.getById("sc-3", SHOP, "")).isNull();
    }
}
