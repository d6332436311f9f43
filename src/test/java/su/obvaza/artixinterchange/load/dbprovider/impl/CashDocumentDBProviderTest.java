/*
 * Loads the ALL_POSITIONS file before each test, then checks the provider lookups that find a sale
 * for a return. These cover its identifier and other keys, other shops, card search with a cap,
 * and a combined fiscal identifier. They also cover cash-out documents of shifts, lookup by shift
 * and check number, and clear. Sale 11 with identifier all-sale-11 is the document most lookups
 * must return.
 */
package su.obvaza.artixinterchange.load.dbprovider.impl;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import su.obvaza.artixinterchange.SalesDatabaseTest;
import su.obvaza.artixinterchange.load.domain.CashDocument;

class CashDocumentDBProviderTest extends SalesDatabaseTest {
    /**
     * Identifier of the sale with docNum 11 in the loaded file.
     */
    private static final String SALE = "all-sale-11";

    @BeforeEach
    void loadSales() {
        load(read(ALL_POSITIONS));
    }

    private static List<Integer> docNums(List<CashDocument> documents) {
        return documents.stream().map(CashDocument::getDocNum).toList();
    }

    @Test
    void saleIsFoundForReturnByEachOfItsKeysWithAllPositions() {
        // The identifier lookup must return shift 3 and the full nested tree: tax rate 20,
        // additional price, agent operator, storno supplier SUP2 and both money positions.
        CashDocument sale = cashDocumentDBProvider.getCashDocumentsByIdentifier(SALE, SHOP, "").get(0);
        assertThat(sale.getShift()).isEqualTo(3);
        assertThat(sale.getInventPositions()[0].getTaxes()[0].getTaxRate()).isEqualByComparingTo("20");
        assertThat(sale.getInventPositions()[0].getDiscountPositions()[0].getAdditionalprice()).isNotNull();
        assertThat(sale.getInventPositions()[0].getAgents().getTransferoperatorname()).isEqualTo("Operator");
        assertThat(sale.getStornoPositions()[0].getSupplier().getCode()).isEqualTo("SUP2");
        assertThat(sale.getMoneyPositions()).hasSize(2);

        // Every other key of the same sale (fiscal and source identifiers, card, phone, card
        // ending, fiscal sign, identifier with shop) must find only document 11.
        assertThat(List.of(
                cashDocumentDBProvider.getCashDocumentsByFiscalidentifier("fi-11", SHOP, ""),
                cashDocumentDBProvider.getCashDocumentsBySourceidentifier("src-11", SHOP, ""),
                cashDocumentDBProvider.getCashDocumentsByCardNumber("CARD-1", SHOP, ""),
                cashDocumentDBProvider.getCashDocumentsByPhone("+79990000001", SHOP, ""),
                cashDocumentDBProvider.getCashDocumentsByEndcardnum("1234", SHOP, ""),
                cashDocumentDBProvider.getCashDocumentByFiscalSing("3174938272", SHOP, ""),
                cashDocumentDBProvider.getCashDocumentByIdentifierAndShopId(SALE, SHOP, "")))
                .allSatisfy(found -> assertThat(docNums(found)).containsExactly(11));
        // The same identifier under shop 78 finds nothing in this lookup.
        assertThat(cashDocumentDBProvider.getCashDocumentByIdentifierAndShopId(SALE, "78", "")).isEmpty();
    }

    @Test
    void anotherShopsSaleIsFoundOnlyWhenReturnsOnOtherShopsAreAllowed() {
        // With returnDocumentOnOtherShop off, a search from shop 78 finds nothing. With it on, the
        // same call returns sale 11.
        assertThat(cashDocumentDBProvider.getCashDocumentsByIdentifier(SALE, "78", "")).isEmpty();
        settings().setReturnDocumentOnOtherShop(true);
        assertThat(docNums(cashDocumentDBProvider.getCashDocumentsByIdentifier(SALE, "78", ""))).containsExactly(11);
    }

    @Test
    void searchByCardGivesTheNewestSalesUpToTheMaximum() {
        // Loads four documents sharing card CARD-9: sales 51, 52 and 54, plus docType 2 document
        // 53. With a maximum of 2, the search must give the newest sales, 54 then 52, and skip 53.
        String card = ", \"cardPositions\": [{\"number\": \"CARD-9\"}]";
        load(salesFile(SHIFT, document(1, 51, "c-51", card), document(1, 52, "c-52", card), document(2, 53, "c-53", card), document(1, 54, "c-54", card)));
        settings().setBackBySaleMaxCount(2);
        assertThat(docNums(cashDocumentDBProvider.getCashDocumentsByCardNumber("CARD-9", SHOP, ""))).containsExactly(54, 52);
    }

    @Test
    void advancedSearchReadsFiscalIdentifierAsFdNumberAndFnNumber() {
        // The key is fd number 42 followed by fn number 9999078900005678. Plain search finds
        // nothing for it, while advanced search finds sale 11. A non-numeric fd part, or a key
        // with no fn part, still finds nothing.
        String fdAndFn = "42" + "9999078900005678";
        assertThat(cashDocumentDBProvider.getCashDocumentsByFiscalidentifier(fdAndFn, SHOP, "")).isEmpty();
        settings().setUseAdvancedSearchOfDocumentForReturn(true);
        assertThat(docNums(cashDocumentDBProvider.getCashDocumentsByFiscalidentifier(fdAndFn, SHOP, ""))).containsExactly(11);
        assertThat(cashDocumentDBProvider.getCashDocumentsByFiscalidentifier("4x9999078900005678", SHOP, "")).isEmpty();
        assertThat(cashDocumentDBProvider.getCashDocumentsByFiscalidentifier("42", SHOP, "")).isEmpty();
    }

    @Test
    void cashOutDocumentsOfShiftsAndDocumentByShiftAndCheckNumber() {
        // Of the shift's two documents, only 12 is listed for cash-out. The lookup by workshiftid
        // as text and check 11 returns the sale with its one invent position.
        Long workshiftid = workshiftId(mode());
        assertThat(docNums(cashDocumentDBProvider.getCashDocumentsForRko(List.of(workshiftid), SHOP, ""))).containsExactly(12);
        assertThat(cashDocumentDBProvider.getCashDocumentByWorkshiftIdAndCheckNum(SHOP, workshiftid.toString(), 11)).singleElement()
                .satisfies(sale -> assertThat(sale.getInventPositions()).hasSize(1));
    }

    @Test
    void clearRemovesTheDocumentsAndTheirPositions() {
        // After clear, the shop has no documents and the goodsitem table has no rows.
        cashDocumentDBProvider.clear(mode(), SHOP, "");
        assertThat(cashDocumentDBProvider.getListFromDB(mode(), SHOP, "")).isEmpty();
        assertThat(query(mode(), "SELECT goodsitemid FROM `${clusterId}${dbname}${storeId}`.goodsitem", Map.of())).isEmpty();
    }
}
