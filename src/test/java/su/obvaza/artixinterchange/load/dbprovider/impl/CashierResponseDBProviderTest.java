/*
 * Saves two cashier responses in one batch, then resaves one with a changed answer. getById and
 * getAll must return the new answer without a second row for that id.
 */
package su.obvaza.artixinterchange.load.dbprovider.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import su.obvaza.artixinterchange.SalesDatabaseTest;
import su.obvaza.artixinterchange.domain.CashierResponse;

class CashierResponseDBProviderTest extends SalesDatabaseTest {
    /**
     * getAll results are filtered to these two ids, so only this test's rows are checked.
     */
    private static final List<Long> IDS = List.of(910001L, 910002L);

    @Autowired
    private CashierResponseDBProvider provider;

    @Test
    void savedResponsesAreUpdatedInPlace() {
        CashierResponse first = response(IDS.get(0), "yes");
        provider.save(List.of(first, response(IDS.get(1), "no")), "All", null);
        first.setAnswer("maybe");
        provider.save(first);

        // The lookup objects carry null answers, so the answers read back come from the database.
        List<CashierResponse> byId = provider.getById(List.of(response(IDS.get(0), null), response(IDS.get(1), null)), "All", null);
        assertThat(byId).extracting(CashierResponse::getCashierResponseId, CashierResponse::getAnswer)
                .containsExactlyInAnyOrder(tuple(IDS.get(0), "maybe"), tuple(IDS.get(1), "no"));
        assertThat(provider.getAll(null)).filteredOn(response -> IDS.contains(response.getCashierResponseId()))
                .extracting(CashierResponse::getAnswer).containsExactlyInAnyOrder("maybe", "no");
    }

    /**
     * Builds a response for cash 1, shop 1 and question 5, dated now.
     */
    private static CashierResponse response(Long id, String answer) {
        CashierResponse response = new CashierResponse();
        response.setCashierResponseId(id);
        response.setCashCode("1");
        response.setShopCode("1");
        response.setQuestionId(5);
        response.setAnswer(answer);
        response.setAnswerDate(new Date());
        return response;
    }
}
