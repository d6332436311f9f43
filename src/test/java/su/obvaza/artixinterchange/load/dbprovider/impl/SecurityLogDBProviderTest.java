/*
 * Inserts one rights-check row into crights, then checks that getListFromDB maps its fields and
 * that clear empties the list.
 */
package su.obvaza.artixinterchange.load.dbprovider.impl;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import su.obvaza.artixinterchange.SalesDatabaseTest;

class SecurityLogDBProviderTest extends SalesDatabaseTest {
    @Autowired
    private SecurityLogDBProvider provider;

    @Test
    void rightChecksAreListedAndCleared() {
        // The row uses cash 7, user 5, right RETURN and the current time.
        update(mode(), "INSERT INTO `${clusterId}${dbname}${storeId}`.crights (cashcode, usercode, rightcode, logtime) VALUES ('7', '5', 'RETURN', :time)",
                Map.of("time", new Date()));

        assertThat(provider.getListFromDB(mode(), SHOP, "")).singleElement().satisfies(entry -> {
            // The stored cash code 7 must come back equal to CASH.
            assertThat(entry.getCashCode()).isEqualTo(CASH);
            assertThat(entry.getUserCode()).isEqualTo("5");
            assertThat(entry.getRightCode()).isEqualTo("RETURN");
            assertThat(entry.getLogTime()).isNotNull();
        });
        // After clear, the same listing must be empty.
        provider.clear(mode(), SHOP, "");
        assertThat(provider.getListFromDB(mode(), SHOP, "")).isEmpty();
    }
}
