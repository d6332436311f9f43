/*
 * Loads sales files through the SalesDatabaseTest helpers and checks what lands in the database of
 * mode(). It covers a shift stored once and then updated, and a file refused for the wrong cash.
 * It also covers documents with every kind of nested position, excise mark statuses, shop remains,
 * and hand-off to the operation-day services. Results are read back through the providers'
 * getListFromDB or a raw query on the mode's tables.
 */
package su.obvaza.artixinterchange.load;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

import su.obvaza.artixinterchange.SalesDatabaseTest;
import su.obvaza.artixinterchange.domain.ExciseMark;
import su.obvaza.artixinterchange.domain.ExciseType;
import su.obvaza.artixinterchange.load.dbprovider.impl.ExcisemarksDBProvider;
import su.obvaza.artixinterchange.load.domain.CashDocument;
import su.obvaza.artixinterchange.load.domain.InventPosition;
import su.obvaza.artixinterchange.load.domain.ShiftInfo;
import su.obvaza.cashserver.operationday.service.CashDocumentService;
import su.obvaza.cashserver.operationday.service.OperationDayShiftService;

class SalesLoaderTest extends SalesDatabaseTest {

    /**
     * These are spy beans, so the real services run while Mockito records each call for verify and
     * verifyNoInteractions.
     */
    @MockitoSpyBean
    private OperationDayShiftService operationDayShiftService;
    @MockitoSpyBean
    private CashDocumentService cashDocumentService;
    /**
     * Used only to seed excise marks with preset statuses before a load.
     */
    @Autowired
    private ExcisemarksDBProvider excisemarksDBProvider;

    /**
     * Copies the provider's collection into an unmodifiable list so the tests can call get(0) and
     * singleElement on it.
     */
    private List<ShiftInfo> shifts(LoadMode loadMode) {
        return List.copyOf(shiftInfoDBProvider.getListFromDB(loadMode, SHOP, ""));
    }

    private List<CashDocument> documents(LoadMode loadMode) {
        return cashDocumentDBProvider.getListFromDB(loadMode, SHOP, "");
    }

    @Test
    void shiftIsStoredOnceAndUpdatedInPlaceWhenItGrows() {
        // The first load stores the file's one shift. Each nested list of that shift (users, kkms,
        // failed input, reports, cashier stats) must hold one row.
        assertThat(load(read(ALL_POSITIONS))).startsWith(mode() + " shifts: 1 stored, 0 already there");
        ShiftInfo shift = shifts(mode()).get(0);
        assertThat(shift.getUsers()).hasSize(1);
        assertThat(shift.getKkms()).hasSize(1);
        assertThat(shift.getFailedinput()).hasSize(1);
        assertThat(shift.getReports()).hasSize(1);
        assertThat(shift.getCashierStats()).hasSize(1);

        // Reloading the unchanged file counts the shift as already there and stores nothing.
        assertThat(load(read(ALL_POSITIONS))).startsWith(mode() + " shifts: 0 stored, 1 already there");

        // Raising checkNum2 from 12 to 14 and adding timeEnd makes the third load count the shift
        // as stored again. The table must still hold one shift row, now carrying the new values.
        String grown = read(ALL_POSITIONS).replace("\"checkNum2\": 12,", "\"checkNum2\": 14, \"timeEnd\": \"2026-12-02T20:00:00\",");
        assertThat(load(grown)).startsWith(mode() + " shifts: 1 stored, 0 already there");
        assertThat(shifts(mode())).singleElement()
                .satisfies(updated -> assertThat(updated.getCheckNum2()).isEqualTo(14))
                .satisfies(updated -> assertThat(updated.getTimeEnd()).isNotNull());
    }

    @Test
    void salesFromAnotherCashAreRefusedWhenSoSet() {
        // The call passes 78 as the shop, which does not match 77:7 named in the message, so load
        // throws. Neither shifts nor documents may be written.
        settings().setIgnoreSalesFromWrongCash(true);
        String file = read(ALL_POSITIONS);

        assertThatThrownBy(() -> salesLoader.load(file, "78", CASH, null))
                .isInstanceOf(LoadIgnoreSalesFromWrongCashException.class)
                .hasMessageContaining("Ignore sales from wrong cash 77:7");
        assertThat(shifts(mode())).isEmpty();
        assertThat(documents(mode())).isEmpty();
    }

    @Test
    void documentIsStoredWithEveryPositionAndResentOnlyAddsFiscalDocuments() {
        // The file holds two documents. The sale (docType 1) carries every position kind and must
        // link to the stored shift's workshiftid.
        assertThat(load(read(ALL_POSITIONS))).contains(mode() + " documents: 2 stored, 0 already there");
        Long workshiftid = workshiftId(mode());
        CashDocument sale = documents(mode()).stream().filter(d -> d.getDocType() == 1).findFirst().orElseThrow();
        assertThat(sale.getWorkshiftid()).isEqualTo(workshiftid);
        InventPosition invent = sale.getInventPositions()[0];
        assertThat(invent.getDiscountPositions()[0].getAdditionalprice().getName()).isEqualTo("club price");
        assertThat(List.of(invent.getBonusPositions(), invent.getAlcosetPositions(), invent.getAspectPosition())).allSatisfy(a -> assertThat(a).hasSize(1));
        assertThat(List.of(invent.getSupplier(), invent.getConsultant(), invent.getGift(), invent.getMedicine(), invent.getAgents())).doesNotContainNull();
        assertThat(sale.getStornoPositions()[0]).satisfies(storno -> assertThat(List.of(storno.getSupplier(), storno.getConsultant(), storno.getMedicine())).doesNotContainNull());
        assertThat(List.of(sale.getBonusPositions(), sale.getFailedMoneyPositions(), sale.getFiscaldocument(), sale.getCardPositions(),
                sale.getOrganizationPositions(), sale.getCertificatePositions(), sale.getCouponPositions(), sale.getButtonPositions(),
                sale.getDeptPositions(), sale.getPaymentPositions(), sale.getGiftPositions(), sale.getNotePositions())).allSatisfy(a -> assertThat(a).hasSize(1));
        assertThat(sale.getMoneyPositions()).hasSize(2);
        // The client position's organizationid must equal the id of the organization position
        // stored with the same sale.
        assertThat(sale.getClientPositions()[0].getOrganizationid()).isEqualTo(sale.getOrganizationPositions()[0].getId());
        assertThat(sale.getCardPositions()[0].getRawdata()).isEqualTo("rawdata");

        // The resend changes fiscal sign 3174938272 to 1111 and adds fiscal document 43 with sign
        // 2222. Both documents count as already there. The sale then holds exactly 42:1111 and
        // 43:2222, and still has one invent position.
        String resent = read(ALL_POSITIONS).replace("\"fiscalsign\": \"3174938272\", \"sum\": 290.00}", "\"fiscalsign\": \"1111\", \"sum\": 290.00},"
                + " {\"fnnumber\": \"9999078900005678\", \"fdnumber\": 43, \"fiscalsign\": \"2222\"}");
        assertThat(load(resent)).contains(mode() + " documents: 0 stored, 2 already there");
        CashDocument again = documents(mode()).stream().filter(d -> d.getDocType() == 1).findFirst().orElseThrow();
        assertThat(again.getFiscaldocument()).extracting(f -> f.getFdnumber() + ":" + f.getFiscalsign()).containsExactlyInAnyOrder("42:1111", "43:2222");
        assertThat(again.getInventPositions()).hasSize(1);
    }

    /**
     * Builds an alcohol excise mark whose reserve id is "r-" plus the mark id. Its identifier
     * matches the identifier of a document in the load.
     */
    private ExciseMark mark(String id, String identifier, int status) {
        ExciseMark mark = new ExciseMark();
        mark.setExciseMarkId(id);
        mark.setExciseType(ExciseType.ALCOHOL);
        mark.setIdentifier(identifier);
        mark.setStatus(status);
        mark.setReserveId("r-" + id);
        return mark;
    }

    /**
     * Lists the status of each excisemarks row with that identifier, lowest id first, so seeded
     * rows come before rows the load adds.
     */
    private List<Object> statuses(LoadMode loadMode, String identifier) {
        return query(loadMode, "SELECT status FROM `${clusterId}${dbname}${storeId}`.excisemarks WHERE identifier = :identifier ORDER BY id",
                Map.of("identifier", identifier)).stream().map(row -> row.get("status")).toList();
    }

    @Test
    void exciseMarksOfSalesReturnsAndStornoGetTheirStatus() {
        // Seeds marks dated a minute back: status 5 for both returns and status 3 for the sale
        // storno. M-SALE and M-NONE are not seeded.
        excisemarksDBProvider.save(mark("M-RET", "ret-1", 5), SHOP, "", new Date(System.currentTimeMillis() - 60_000));
        excisemarksDBProvider.save(mark("M-ST", "sale-st", 3), SHOP, "", new Date(System.currentTimeMillis() - 60_000));
        excisemarksDBProvider.save(mark("M-RST", "ret-st", 5), SHOP, "", new Date(System.currentTimeMillis() - 60_000));

        load(salesFile(null, document(1, 21, "sale-1", invent("inventPositions", "2001", 1, "M-SALE")),
                document(2, 22, "ret-1", invent("inventPositions", "2001", 1, "M-RET")),
                document(2, 23, "ret-none", invent("inventPositions", "2001", 1, "M-NONE")),
                document(1, 24, "sale-st", invent("stornoPositions", "2001", 1, "M-ST")),
                document(2, 25, "ret-st", invent("stornoPositions", "2001", 1, "M-RST"))));

        // A sale adds status 1. A return of seeded M-RET adds 2 after 5, while a return of unknown
        // M-NONE adds nothing. A sale storno adds 4 after 3, and a return storno adds 6 after 5.
        assertThat(statuses(mode(), "sale-1")).containsExactly(1);
        assertThat(statuses(mode(), "ret-1")).containsExactly(5, 2);
        assertThat(statuses(mode(), "ret-none")).isEmpty();
        assertThat(statuses(mode(), "sale-st")).containsExactly(3, 4);
        assertThat(statuses(mode(), "ret-st")).containsExactly(5, 6);
    }

    @Test
    void remainsOfAShopFallOnSaleAndRiseOnReturn() {
        // With remains tracking on, item 3001 falls by 5 on the sale and rises by 2 on the return,
        // giving -3. The docType 4 document of 7 must leave the remain unchanged.
        settings().setStoreRemainTmc(true);
        load(salesFile(null, document(1, 31, "r-1", invent("inventPositions", "3001", 5, null)),
                document(2, 32, "r-2", invent("inventPositions", "3001", 2, null)),
                document(4, 33, "r-3", invent("inventPositions", "3001", 7, null))));

        assertThat(query(mode(), "SELECT remain FROM `${clusterId}${dbname}${storeId}`.remaintmc WHERE shopcode = :shop AND tmccode = '3001'",
                Map.of("shop", SHOP))).singleElement().satisfies(row -> assertThat((BigDecimal) row.get("remain")).isEqualByComparingTo("-3"));
    }

    @Test
    void operationDayIsHandedShiftsAndCashInOutDocumentsWhenEnabled() {
        load(read(ALL_POSITIONS));
        // Before the setting is turned on, neither service is called.
        verifyNoInteractions(operationDayShiftService, cashDocumentService);

        settings().setOperationDayAddDocumentsEnabled(true);
        // Changing docNum to 13 makes the second load bring a new document. The shift service gets
        // shift 3 with its workshiftid set. The document service is called exactly once, for
        // document 13, although the file has two documents.
        load(read(ALL_POSITIONS).replace("\"docNum\": 12", "\"docNum\": 13"));
        verify(operationDayShiftService).addOperationDayShiftFromShift(argThat(shift -> shift.getShift() == 3 && shift.getWorkshiftid() != null));
        verify(cashDocumentService, times(1)).addCashDocumentFromLoadDocument(argThat(document -> document.getDocNum() == 13), eq(SHOP));
        verify(cashDocumentService, times(1)).addCashDocumentFromLoadDocument(any(), any());
    }
}
