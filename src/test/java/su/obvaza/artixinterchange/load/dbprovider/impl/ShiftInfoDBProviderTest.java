package su.obvaza.artixinterchange.load.dbprovider.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import su.obvaza.artixinterchange.SalesDatabaseTest;
import su.obvaza.artixinterchange.load.domain.ShiftInfo;
import su.obvaza.cashserver.core.cashregistry.domain.operation.day.OperationDocuments;
import su.obvaza.cashserver.core.cashregistry.domain.operation.day.Workshift;

class ShiftInfoDBProviderTest extends SalesDatabaseTest {
    private static final LocalDate DAY = LocalDate.of(2026, 12, 2);

    /**
     * Builds a closed shift of shop 77 and cash 7, from 08:00 to 20:00 on the given day, with
     * checkNum2 5.
     */
    private static String closedShift(int shift, String day) {
        return String.format("{\"shift\": %d, \"cashCode\": \"7\", \"shopcode\": \"77\", \"timeBeg\": \"%sT08:00:00\", \"timeEnd\": \"%sT20:00:00\","
                + " \"checkNum2\": 5}", shift, day, day);
    }

    @Test
    void shiftsOfAStoreAndOfACashOnADate() {
        load(salesFile(closedShift(3, "2026-12-02")));

        assertThat(shiftInfoDBProvider.findWorkshiftsByStoreIdAndDate(SHOP, DAY)).singleElement()
                .satisfies(shift -> assertThat(shift.getShiftnum()).isEqualTo(3));
        // The next day, another shop or another cash each find nothing.
        assertThat(shiftInfoDBProvider.findWorkshiftsByStoreIdAndDate(SHOP, DAY.plusDays(1))).isEmpty();
        assertThat(shiftInfoDBProvider.findWorkshiftsByStoreIdAndDate("78", DAY)).isEmpty();
        assertThat(shiftInfoDBProvider.findWorkshiftsByStoreIdAndCashCodeAndDate(SHOP, CASH, DAY)).extracting(Workshift::getTimeBeg).doesNotContainNull().hasSize(1);
        assertThat(shiftInfoDBProvider.findWorkshiftsByStoreIdAndCashCodeAndDate(SHOP, "8", DAY)).isEmpty();
    }

    @Test
    void shiftWithTheNumberNearestToTheCashsDateAndItsStore() {
        // Both loads carry shift number 3, one month apart.
        load(salesFile(closedShift(3, "2026-11-01")));
        load(salesFile(closedShift(3, "2026-12-02")));

        Date nearNovember = Date.from(LocalDateTime.of(2026, 11, 3, 12, 0).atZone(ZoneId.systemDefault()).toInstant());
        // The date given picks the shift whose date is nearest to it, here the earlier one.
        Workshift november = shiftInfoDBProvider.findWorkshiftsByShiftnumIndex(SHOP, CASH, 3, nearNovember);
        assertThat(november.getTimeBeg()).hasMonth(11);
        assertThat(shiftInfoDBProvider.getStoreIdByWorkshiftId(november.getWorkshiftid())).isEqualTo(SHOP);
    }

    @Test
    void operationDocumentsAndVatSumsOfShifts() {
        load(read(ALL_POSITIONS));
        List<String> workshiftIds = List.of(workshiftId(mode()).toString());

        // The sale has a payment sum of 50; the docType 4 document has none.
        assertThat(shiftInfoDBProvider.findOperationDocumentsByWorkshiftId(workshiftIds))
                .extracting(OperationDocuments::getDoctype, document -> document.getPaymentSum() == null ? null : document.getPaymentSum().intValue())
                .containsExactlyInAnyOrder(tuple(1, 50), tuple(4, null));
        assertThat(shiftInfoDBProvider.findOperationVatsByWorkshiftId(workshiftIds)).singleElement().satisfies(vats -> {
            assertThat(vats.getVatrate()).isEqualByComparingTo("20");
            assertThat(vats.getVatsum()).isEqualByComparingTo("31.67");
        });
    }

    @Test
    void vatSumsOfAShiftAddUpPerRateOverDocumentsWithOtherVatSums() {
        String tax = ", \"inventPositions\": [{\"posNum\": 1, \"inventCode\": \"1\", \"quant\": 1, \"taxes\": [{\"taxRate\": 20, \"taxSum\": %s}]}]";
        // Two documents, with VAT sums 10 and 20 at the same 20 rate.
        load(salesFile(SHIFT, document(1, 1, "vat-1", ", \"vatsum\": 10" + String.format(tax, 10)),
                document(1, 2, "vat-2", ", \"vatsum\": 20" + String.format(tax, 20))));

        // They add up to a single row for that rate: 10 + 20 = 30.
        assertThat(shiftInfoDBProvider.findOperationVatsByWorkshiftId(List.of(workshiftId(mode()).toString()))).singleElement()
                .satisfies(vats -> assertThat(vats.getVatsum()).isEqualByComparingTo("30"));
    }

    @Test
    void lastShiftOfACash() {
        // With no shift stored, null comes back rather than an exception.
        assertThat(shiftInfoDBProvider.findLastWorkshiftByStoreIdAndCashCode(SHOP, CASH)).isNull();
        load(salesFile(closedShift(2, "2026-12-01")));
        load(salesFile(closedShift(3, "2026-12-02")));

        // The shift loaded last is found, with its checkNum2 and its end time.
        ShiftInfo last = shiftInfoDBProvider.findLastWorkshiftByStoreIdAndCashCode(SHOP, CASH);
        assertThat(last.getShift()).isEqualTo(3);
        assertThat(last.getCheckNum2()).isEqualTo(5);
        assertThat(last.getTimeEnd()).isNotNull();
    }

    @Test
    void openShiftIsClosedOnce() {
        load(salesFile(SHIFT));
        // closeWorkshift takes an Integer, so the id is narrowed from long.
        Integer workshiftid = workshiftId(mode()).intValue();

        assertThat(shiftInfoDBProvider.closeWorkshift(workshiftid, "")).isTrue();
        assertThat(shiftInfoDBProvider.findLastWorkshiftByStoreIdAndCashCode(SHOP, CASH).getTimeEnd()).isNotNull();
        // A shift that is already closed, or a null id, gives false.
        assertThat(shiftInfoDBProvider.closeWorkshift(workshiftid, "")).isFalse();
        assertThat(shiftInfoDBProvider.closeWorkshift(null, "")).isFalse();
    }

    @Test
    void clearRemovesTheShiftsAndWhatHangsOnThem() {
        load(read(ALL_POSITIONS));
        shiftInfoDBProvider.clear(mode(), SHOP, "");
        assertThat(shiftInfoDBProvider.getListFromDB(mode(), SHOP, "")).isEmpty();
        // Clearing the shifts must also empty each table that hangs on them.
        for (String table : List.of("users", "kkm", "failedinput", "report", "cashierstats")) {
            assertThat(query(mode(), "SELECT * FROM `${clusterId}${dbname}${storeId}`." + table, Map.of())).isEmpty();
        }
    }
}
