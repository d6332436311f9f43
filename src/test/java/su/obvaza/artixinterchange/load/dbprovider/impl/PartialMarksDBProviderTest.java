/*
 * Reserves three parts of partial mark PM-1 from different documents, cancels one and commits one.
 * It then checks reserve lookups, the reserved quantity and the stored confirm states.
 */
package su.obvaza.artixinterchange.load.dbprovider.impl;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import su.obvaza.artixinterchange.SalesDatabaseTest;
import su.obvaza.artixinterchange.domain.ExciseType;
import su.obvaza.artixinterchange.load.domain.ConfirmType;
import su.obvaza.artixinterchange.load.domain.PartialMark;

class PartialMarksDBProviderTest extends SalesDatabaseTest {
    @Autowired
    private PartialMarksDBProvider provider;

    /**
     * Every part shares mark PM-1 of type MILK, cash cash-7 and position 1. Only the document, the
     * quantity and the document-based reserve id differ.
     */
    private static PartialMark part(String docId, String quant) {
        PartialMark mark = new PartialMark();
        mark.setMarkId("PM-1");
        mark.setMarkType(ExciseType.MILK);
        mark.setCashId("cash-7");
        mark.setDocId(docId);
        mark.setPosNum(1);
        mark.setCquant(new BigDecimal(quant));
        mark.setOperation(1);
        mark.setReserveId("reserve-" + docId);
        return mark;
    }

    @Test
    void reservesOfPartsAreSummedCommittedAndCancelled() {
        PartialMark mine = part("doc-1", "0.3");
        provider.reserve(mine, SHOP, "");
        provider.reserve(part("doc-2", "0.2"), SHOP, "");
        provider.reserve(part("doc-3", "0.1"), SHOP, "");
        // cancel reports one row affected for doc-3.
        assertThat(provider.cancel(part("doc-3", "0.1"), SHOP, "")).isEqualTo(1);

        assertThat(provider.reserveIsExist(mine, "")).isTrue();
        // The same document with quantity 0.4 instead of 0.3 does not match the reserve.
        assertThat(provider.reserveIsExist(part("doc-1", "0.4"), "")).isFalse();
        // Of the parts 0.3, 0.2 and 0.1, the result 0.2 can only be doc-2's part. That means
        // doc-1's own reserve and the cancelled doc-3 are both left out.
        assertThat(provider.getReservedQuant(mine, "")).isEqualByComparingTo("0.2");

        assertThat(provider.commit(mine, SHOP, "")).isEqualTo(1);
        PartialMark found = provider.find(mine, "");
        assertThat(found.getConfirm()).isEqualTo(ConfirmType.COMMIT);
        assertThat(found.getMarkType()).isEqualTo(ExciseType.MILK);
        assertThat(found.getCquant()).isEqualByComparingTo("0.3");
        assertThat(provider.find(part("doc-3", "0.1"), "").getConfirm()).isEqualTo(ConfirmType.CANCEL);
        // A document that never reserved gives null.
        assertThat(provider.find(part("doc-4", "0.1"), "")).isNull();
    }
}
