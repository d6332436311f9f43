package su.obvaza.artixinterchange.load.dbprovider.impl;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import su.obvaza.artixinterchange.SalesDatabaseTest;
import su.obvaza.artixinterchange.domain.ExciseMark;
import su.obvaza.artixinterchange.domain.ExciseType;

class ExcisemarksDBProviderTest extends SalesDatabaseTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3_600_000L;

    @Autowired
    private ExcisemarksDBProvider provider;

    private static ExciseMark mark(String id, String identifier, int status, String reserveId) {
        ExciseMark mark = new ExciseMark();
        mark.setExciseMarkId(id);
        mark.setExciseType(ExciseType.ALCOHOL);
        mark.setIdentifier(identifier);
        mark.setStatus(status);
        mark.setReserveId(reserveId);
        mark.setTmccode("T1");
        mark.setBarcode("B1");
        return mark;
    }

    private static Date hoursAgo(int hours) {
        // Because HOUR is long the product is long, so large hour counts do not overflow int.
        return new Date(System.currentTimeMillis() - hours * HOUR);
    }

    private List<Integer> history(String id) {
        // BY_IDS_SQL_WITHOUT_TIME returns every stored status of the mark, not only the latest.
        return provider.getById(List.of(mark(id, null, 0, null)), SHOP, "", ExcisemarksDBProvider.BY_IDS_SQL_WITHOUT_TIME)
                .stream().map(ExciseMark::getStatus).toList();
    }

    @Test
    void latestStatusAndHistoryComeBackAndASoldMarkIsNotWrittenAgain() {
        provider.save(List.of(mark("M1", "d1", 3, "r1")), SHOP, "");
        // Status 1 is dated an hour ahead, so it is the latest. The batch that follows writes
        // nothing, because the mark is already sold.
        provider.save(mark("M1", "d1", 1, null), SHOP, "", new Date(System.currentTimeMillis() + HOUR));
        provider.save(List.of(mark("M1", "d1", 1, null), mark("M1", "d1", 2, null)), SHOP, "");

        assertThat(provider.getById(List.of(mark("M1", null, 0, null)), SHOP, "")).singleElement()
                .satisfies(latest -> assertThat(latest.getStatus()).isEqualTo(1))
                .satisfies(latest -> assertThat(latest.getStoreid()).isEqualTo(SHOP));
        // The history shows the later-dated status 1 before the reserve status 3.
        assertThat(history("M1")).containsExactly(1, 3);
    }

    @Test
    void aMarkWithoutATypeIsFoundAsAlcohol() {
        ExciseMark untyped = mark("A1", "d1", 1, null);
        // A mark saved with a null type is read back as ALCOHOL.
        untyped.setExciseType(null);
        provider.save(List.of(untyped), SHOP, "");

        assertThat(provider.getById(List.of(untyped), SHOP, "")).singleElement()
                .satisfies(found -> assertThat(found.getExciseType()).isEqualTo(ExciseType.ALCOHOL));
    }

    @Test
    void remainsCountReturnsAgainstReservesAfterTheDateInTheShop() {
        // R2 gets status 4 after its reserve. R6 belongs to shop 78, and R7 is older than the
        // two-hour cut-off.
        provider.save(mark("R1", "d1", 3, "r1"), SHOP, "", hoursAgo(1));
        provider.save(mark("R2", "d2", 3, "r2"), SHOP, "", hoursAgo(1));
        provider.save(mark("R2", "d2", 4, "r2"), SHOP, "", hoursAgo(1));
        provider.save(mark("R3", "d3", 2, null), SHOP, "", hoursAgo(1));
        provider.save(mark("R4", "d4", 3, "r4"), SHOP, "", hoursAgo(1));
        provider.save(mark("R5", "d5", 1, null), SHOP, "", hoursAgo(1));
        provider.save(mark("R6", "d6", 3, "r6"), "78", "", hoursAgo(1));
        provider.save(mark("R7", "d7", 3, "r7"), SHOP, "", hoursAgo(5));

        // The remaining marks of T1 and B1 add up to -1.
        assertThat(provider.getRemainsByTmccode("T1", hoursAgo(2), SHOP, "")).isEqualTo(-1);
        assertThat(provider.getRemainsByBarcode("B1", hoursAgo(2), SHOP, "")).isEqualTo(-1);
        // A barcode with no marks gives zero, not an error.
        assertThat(provider.getRemainsByBarcode("B2", hoursAgo(2), SHOP, "")).isZero();
    }

    @Test
    void releasingAReserveDeletesTheReserveBehindIt() {
        provider.save(List.of(mark("D1", "d1", 3, "r1"), mark("D2", "d2", 5, "r2")), SHOP, "");

        // Status 4 releases a status-3 reserve and status 6 a status-5 one, and each call deletes
        // that mark's history.
        assertThat(provider.deleteReserve(mark("D1", "d1", 4, "r1"), SHOP, "")).isEqualTo(1);
        assertThat(provider.deleteReserve(mark("D2", "d2", 6, "r2"), SHOP, "")).isEqualTo(1);
        assertThat(history("D1")).isEmpty();
        assertThat(history("D2")).isEmpty();
        // A second release, a non-release status or a null identifier all give -1.
        assertThat(provider.deleteReserve(mark("D1", "d1", 1, "r1"), SHOP, "")).isEqualTo(-1);
        assertThat(provider.deleteReserve(mark("D1", null, 4, "r1"), SHOP, "")).isEqualTo(-1);
    }
}
