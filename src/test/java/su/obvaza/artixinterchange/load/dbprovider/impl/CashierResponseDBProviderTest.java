package su.obvaza.artixinterchange.load.dbprovider.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.TestPropertySource;

import su.obvaza.artixinterchange.domain.CashierResponse;
import su.obvaza.artixinterchange.load.DBNameUtils;
import su.obvaza.artixinterchange.load.LoadMode;

@SpringBootTest
class CashierResponseDBProviderTest {
    private static final List<Long> IDS = List.of(910001L, 910002L);

    @Autowired
    private CashierResponseDBProvider provider;
    @Autowired
    private DBNameUtils dbNameUtils;

    @Nested
    @TestPropertySource(properties = "salesLoadModes=GLOBAL_MYSQL")
    class OnMariaDB {
        @Test
        void savedResponsesAreUpdatedInPlace() {
            saveAndUpdate();
        }
    }

    @Nested
    @TestPropertySource(properties = "salesLoadModes=GLOBAL_PSQL")
    class OnPostgreSQL {
        @Test
        void savedResponsesAreUpdatedInPlace() {
            saveAndUpdate();
        }
    }

    private void saveAndUpdate() {
        CashierResponse first = response(IDS.get(0), "yes");
        provider.save(List.of(first, response(IDS.get(1), "no")), "All", null);
        first.setAnswer("maybe");
        provider.save(first);

        List<CashierResponse> byId = provider.getById(List.of(response(IDS.get(0), null), response(IDS.get(1), null)), "All", null);
        assertThat(byId).extracting(CashierResponse::getCashierResponseId, CashierResponse::getAnswer)
                .containsExactlyInAnyOrder(tuple(IDS.get(0), "maybe"), tuple(IDS.get(1), "no"));
        assertThat(provider.getAll(null)).filteredOn(response -> IDS.contains(response.getCashierResponseId()))
                .extracting(CashierResponse::getAnswer).containsExactlyInAnyOrder("maybe", "no");
    }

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

    @AfterEach
    void deleteResponses() {
        LoadMode loadMode = provider.getDynamicLoadMode("All");
        provider.getJdbcTemplate(loadMode).update(dbNameUtils.replaceDbPrefix(
                "DELETE FROM `${clusterId}${dbname}${storeId}`.cashierresponse WHERE cashierresponseid IN (:ids)", null, loadMode), Map.of("ids", IDS));
    }
}
