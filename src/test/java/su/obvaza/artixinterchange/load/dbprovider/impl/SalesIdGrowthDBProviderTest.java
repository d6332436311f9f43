/*
 * Loads three sales dated 6, 2 and 20 days ago. It then compares the goodsitem id growth the
 * provider reports for the last week with ids read straight from the table.
 */
package su.obvaza.artixinterchange.load.dbprovider.impl;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import su.obvaza.artixinterchange.SalesDatabaseTest;
import su.obvaza.artixinterchange.load.domain.SalesIdGrowthExtractData;

class SalesIdGrowthDBProviderTest extends SalesDatabaseTest {
    @Autowired
    private SalesIdGrowthDBProvider provider;

    /**
     * Builds closed-sale JSON for cash 7 and shift 3, ending at noon the given number of days
     * before today. The sale has the given count of one-unit positions of item 1001.
     */
    private static String sale(int docNum, int daysAgo, int positions) {
        String position = "{\"posNum\": %d, \"inventCode\": \"1001\", \"quant\": 1, \"taxes\": []}";
        List<String> inventPositions = new ArrayList<>();
        for (int i = 1; i <= positions; i++) {
            inventPositions.add(String.format(position, i));
        }
        return String.format("{\"docType\": 1, \"cashCode\": \"7\", \"shift\": 3, \"docNum\": %d, \"closed\": 1, \"timeEnd\": \"%sT12:00:00\","
                + " \"inventPositions\": [%s]}", docNum, LocalDate.now().minusDays(daysAgo), String.join(", ", inventPositions));
    }

    /**
     * Returns the MIN or MAX goodsitemid among positions of the document with that check number.
     */
    private long goodsitemid(String aggregate, int docNum) {
        return ((Number) query(mode(), "SELECT " + aggregate + "(g.goodsitemid) AS id FROM `${clusterId}${dbname}${storeId}`.goodsitem g "
                + "JOIN `${clusterId}${dbname}${storeId}`.document d ON d.documentid = g.documentid WHERE d.checknum = :checknum",
                Map.of("checknum", docNum)).get(0).get("id")).longValue();
    }

    @Test
    void growthOfGoodsItemIdsBetweenTheFirstAndLastSaleOfTheLastWeek() {
        // Sale 1 has 1 position and sale 2 has 9. Sale 3 is 20 days old and falls outside the
        // week.
        load(salesFile(SHIFT, sale(1, 6, 1), sale(2, 2, 9), sale(3, 20, 2)));

        SalesIdGrowthExtractData growth = provider.findGrowthPerDay();
        long first = goodsitemid("MIN", 1);
        long last = goodsitemid("MAX", 2);
        assertThat(growth.getMaxIdOnPeriod()).isEqualTo(last);
        // Growth is sale 2's highest id minus sale 1's lowest id, divided by 7 in long division.
        // The overall maximum must be sale 3's highest id, and the id column type must read
        // bigint.
        assertThat(growth.getGrowthPerDay()).isEqualTo((last - first) / 7);
        assertThat(growth.getMaxId()).isEqualTo(goodsitemid("MAX", 3));
        assertThat(provider.findDataType()).isEqualTo("bigint");
    }
}
