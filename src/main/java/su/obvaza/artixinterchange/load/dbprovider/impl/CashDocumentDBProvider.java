/*
 * Loads cash documents and all their child rows (sold and cancelled goods lines, discounts,
 * bonuses, payments, cards, clients, fiscal data and more) from a per-store database schema using
 * Spring JDBC named-parameter queries mapped by BeanPropertyRowMapper. Every SQL template names
 * its schema through the placeholder ${clusterId}${dbname}${storeId}, which
 * dbNameUtils.replaceDbPrefix resolves from the cluster id and the load mode before each query
 * runs. The public lookups choose a load mode with getDynamicLoadMode(storeId), and most of them
 * pass a search column and table to getCashDocuments, which builds the header query. Every header
 * row found by a lookup except getCashDocumentsForRko is then completed by fillCashDocument, which
 * issues one query per child table and per goods line and stores each result as an array on the
 * document.
 */
package su.obvaza.artixinterchange.load.dbprovider.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Repository;

import su.obvaza.artixinterchange.load.LoadMode;
import su.obvaza.artixinterchange.load.dbprovider.CashDocumentExtractor;
import su.obvaza.artixinterchange.load.domain.AdditionalPrice;
import su.obvaza.artixinterchange.load.domain.Agent;
import su.obvaza.artixinterchange.load.domain.AlcosetPosition;
import su.obvaza.artixinterchange.load.domain.AspectPosition;
import su.obvaza.artixinterchange.load.domain.BonusPosition;
import su.obvaza.artixinterchange.load.domain.ButtonPosition;
import su.obvaza.artixinterchange.load.domain.CardPosition;
import su.obvaza.artixinterchange.load.domain.CashDocument;
import su.obvaza.artixinterchange.load.domain.CertificatePosition;
import su.obvaza.artixinterchange.load.domain.ClientPosition;
import su.obvaza.artixinterchange.load.domain.Consultant;
import su.obvaza.artixinterchange.load.domain.CouponPosition;
import su.obvaza.artixinterchange.load.domain.DepartmentPosition;
import su.obvaza.artixinterchange.load.domain.DiscountPosition;
import su.obvaza.artixinterchange.load.domain.FailedMoneyPosition;
import su.obvaza.artixinterchange.load.domain.FiscalDocument;
import su.obvaza.artixinterchange.load.domain.Gift;
import su.obvaza.artixinterchange.load.domain.InventPosition;
import su.obvaza.artixinterchange.load.domain.Medicine;
import su.obvaza.artixinterchange.load.domain.MoneyPosition;
import su.obvaza.artixinterchange.load.domain.NotePosition;
import su.obvaza.artixinterchange.load.domain.OrganizationPosition;
import su.obvaza.artixinterchange.load.domain.PaymentPosition;
import su.obvaza.artixinterchange.load.domain.StornoPosition;
import su.obvaza.artixinterchange.load.domain.Supplier;
import su.obvaza.artixinterchange.load.domain.Tax;

/**
 * Registered as a Spring repository bean under the name cashDocumentDBProvider; it is a DBProvider
 * keyed by Long and serves both the bulk getListFromDB read and the search methods of
 * CashDocumentExtractor.
 */
@Repository("cashDocumentDBProvider")
public class CashDocumentDBProvider extends DBProvider<CashDocument, Long> implements CashDocumentExtractor {
    /**
     * Serves both as the named-parameter key for the searched value and as the default search
     * column of the document table.
     */
    private static final String IDENTIFIER = "identifier";
    /**
     * When getCashDocuments receives this table name it filters document columns directly; any
     * other table name makes it join that child table instead.
     */
    private static final String DOCUMENT_TABLE = "document";
    private static final String GOODSITEM_ID = "goodsitemid";
    private static final String STORNOGOODSITEM_ID = "stornogoodsitemid";
    /**
     * The aliases rename columns to the bean property names BeanPropertyRowMapper expects on
     * StornoPosition; the time and price-index columns are tstime and tsindex here, while
     * INVENT_SQL reads ttime and tindex.
     */
    private static final String STORNO_SQL = "select *," +
        "pricei as finalPrice," +
        "code as inventCode," +
        "bcode as barCode," +
        "tstime as posTime," +
        "scode as userCode," +
        "tsindex as priceIndex," +
        "sumb as posSum," +
        "measure as measureCode," +
        "cquant as accountingQuant," +
        "sumn as baseSum," +
        "sumi as modSum," +
        "bquant as quant " +
        "from `${clusterId}${dbname}${storeId}`.stornogoodsitem where documentid=:documentid";
    /**
     * Money and failed money rows share the same shape: mtime and scode are aliased to posTime and
     * userCode.
     */
    private static final String MONEY_SQL = "select *,mtime as posTime,scode as userCode from `${clusterId}${dbname}${storeId}`.moneyitem where documentid=:documentid";
    private static final String FAILED_MONEY_SQL = "select *,mtime as posTime,scode as userCode from `${clusterId}${dbname}${storeId}`.failedmoneyitem where documentid=:documentid";
    private static final String CARD_SQL = "select *,itemtime as posTime  from `${clusterId}${dbname}${storeId}`.carditem  where documentid=:documentid";
    /**
     * The :id parameter is bound to a collection, which Spring expands into one placeholder per
     * element of the IN list.
     */
    private static final String ORGANIZATION_SQL = "select * from `${clusterId}${dbname}${storeId}`.organization  where id in (:id)";
    private static final String CLIENT_SQL = "select * from `${clusterId}${dbname}${storeId}`.client  where documentid=:documentid";
    private static final String CERTIFICATE_SQL = "select * from `${clusterId}${dbname}${storeId}`.certificate  where documentid=:documentid";
    private static final String COUPON_SQL = "select * from `${clusterId}${dbname}${storeId}`.couponitem  where documentid=:documentid";
    private static final String ALCOSET_SQL = "select * from `${clusterId}${dbname}${storeId}`.alcosetitem  where goodsitemid=:goodsitemid";
    private static final String BUTTON_SQL = "select * from `${clusterId}${dbname}${storeId}`.button  where documentid=:documentid";
    private static final String DEPT_SQL = "select * from `${clusterId}${dbname}${storeId}`.department where documentid=:documentid";
    private static final String PAYMENT_SQL = "select * from `${clusterId}${dbname}${storeId}`.paymentitem where documentid=:documentid";
    /**
     * Both alcoset and aspect rows hang off a single goods line, so they are queried per goods
     * item rather than per document.
     */
    private static final String ASPECT_SQL = "select * from `${clusterId}${dbname}${storeId}`.aspectitem where goodsitemid=:goodsitemid";
    /**
     * Supplier rows link to either a goods line or a cancelled line; this variant filters on
     * goodsitemid and renames suppliercode to the code property of Supplier.
     */
    private static final String INVENT_SUPPLIER_SQL = "select " +
            "*," +
            "`suppliercode` as `code` " +
            "from `${clusterId}${dbname}${storeId}`.`supplier` " +
            "where `goodsitemid`=:goodsitemid";

    /**
     * Same supplier lookup keyed by stornogoodsitemid, so cancelled lines get their supplier from
     * the same table.
     */
    private static final String STORNO_SUPPLIER_SQL = "select " +
            "*," +
            "`suppliercode` as `code` " +
            "from `${clusterId}${dbname}${storeId}`.`supplier` " +
            "where `stornogoodsitemid`=:stornogoodsitemid";

    private static final String INVENT_CONSULTANT_SQL = "select * from `${clusterId}${dbname}${storeId}`.`consultant` where `goodsitemid`=:goodsitemid";
    private static final String STORNO_CONSULTANT_SQL = "select * from `${clusterId}${dbname}${storeId}`.`consultant` where `stornogoodsitemid`=:stornogoodsitemid";
    /**
     * The discount type and mode columns are aliased to discTypeInt and discModeInt so the mapper
     * fills those properties on DiscountPosition.
     */
    private static final String DISCOUNT_SQL = "select *,dtime as posTime,scode as userCode,disctype as discTypeInt,discmode as discModeInt   from `${clusterId}${dbname}${storeId}`.discitem  where goodsitemid=:goodsitemid";
    private static final String INVENT_SQL = "select *," +
        "pricei as finalPrice," +
        "code as inventCode," +
        "bcode as barCode," +
        "ttime as posTime," +
        "scode as userCode," +
        "tindex as priceIndex," +
        "sumb as posSum," +
        "measure as measureCode," +
        "cquant as accountingQuant," +
        "sumn as baseSum," +
        "sumi as modSum," +
        "bquant as quant " +
        "from `${clusterId}${dbname}${storeId}`.goodsitem where documentid=:documentid";
    private static final String FISCALDOCUMENT_SQL = "select * from `${clusterId}${dbname}${storeId}`.`fiscaldocument` where `documentid`=:documentid";

    /**
     * Returns at most one document id, which lets queryForObject yield a single Long instead of
     * failing on several matches.
     */
    private static final String DOCUMENT_BY_FNNUMBER_AND_FDNUMBER_SQL = "select documentid " +
            "from `${clusterId}${dbname}${storeId}`.`fiscaldocument` where `fnnumber`=:fnnumber and `fdnumber`=:fdnumber limit 1";

    /**
     * Only gifts attached to the whole document, not to a goods line, are read here; per-line
     * gifts come from INVENT_GIFT_SQL.
     */
    private static final String GIFT_SQL = "select * from `${clusterId}${dbname}${storeId}`.`gift` where `documentid`=:documentid and `goodsitemid` is NULL";
    private static final String INVENT_GIFT_SQL = "select * from `${clusterId}${dbname}${storeId}`.`gift` where `goodsitemid`=:goodsitemid";
    private static final String INVENT_MEDICINE_SQL = "select * from `${clusterId}${dbname}${storeId}`.`medicine` where `goodsitemid`=:goodsitemid";
    private static final String STORNO_MEDICINE_SQL = "select * from `${clusterId}${dbname}${storeId}`.`medicine` where `stornogoodsitemid`=:stornogoodsitemid";
    /**
     * Has no WHERE clause and ends with a space, so callers append either an AND that extends the
     * workshift join condition or a WHERE/JOIN of their own; the join supplies shift and
     * shiftType, which documents read through selectSQL do not get.
     */
    private static final String DOCUMENT_BY_IDENTIFIER_SQL = "SELECT d.*,d.scode AS userCode,d.sumb AS docSum," +
        "d.sum1 AS baseSum,d.sum2 AS modSum,d.dept AS deptCode,d.digital_signature_egais AS digitalSignatureEgais, w.shiftnum AS shift, shifttype AS shiftType " +
        "FROM `${clusterId}${dbname}${storeId}`.document d JOIN `${clusterId}${dbname}${storeId}`.workshift w ON d.workshiftid=w.workshiftid ";


    /**
     * Agent data is read from paymentitem rows that have no documentid and whose paymentid equals
     * the goods line id; the aliases rename agent and subagent columns to the property names Agent
     * expects.
     */
    private static final String INVENT_AGENTS_SQL = "select " +
            "*, " +
            "paymentid as goodsitemid, " +
            "agentphone as payingagentphones, " +
            "providerphone as receivepaymentsoperatorphones, " +
            "`subagentname` as transferoperatorname, " +
            "`subagentphone` as transferoperatorphone, " +
            "`subagentinn` as transferoperatorinn, " +
            "`subagentaddress` as transferoperatoraddress " +
            "FROM `${clusterId}${dbname}${storeId}`.`paymentitem` " +
            "where `paymentid`=:goodsitemid and `documentid` IS NULL";

    /**
     * Looked up once per discount row, keyed by discitemid.
     */
    private static final String ADDITIONAL_PRICE_SQL = "select * from `${clusterId}${dbname}${storeId}`.`additionalprice` where `discitemid`=:discitemid";

    private static final String NOTE_SQL = "select * from `${clusterId}${dbname}${storeId}`.`noteitem` where `documentid`=:documentid";

    /**
     * Sets the bulk document query and registers a delete statement for each table this class
     * reads, plus workshift, in the inherited clearSQLs list.
     */
    public CashDocumentDBProvider() {
        // Same column aliases as DOCUMENT_BY_IDENTIFIER_SQL but without the workshift join, so
        // shift and shiftType stay unset for rows read through it.
        selectSQL = "select *,scode as userCode,sumb as docSum,sum1 as baseSum,sum2 as modSum,dept as deptCode,digital_signature_egais as digitalSignatureEgais from `${clusterId}${dbname}${storeId}`.document";
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.document");
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.bonusitem");
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.moneyitem");
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.failedmoneyitem");
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.stornogoodsitem");
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.carditem");
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.goodsitem");
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.discitem");
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.client");
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.organization");
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.certificate");
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.couponitem");
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.alcosetitem");
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.workshift");
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.button");
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.department");
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.paymentitem");
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.aspectitem");
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.supplier");
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.consultant");
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.fiscaldocument");
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.gift");
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.medicine");
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.additionalprice");
        this.clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.noteitem");
    }

    /**
     * Reads every row of the document table with no filter, then fills each document, so the
     * number of queries grows with the number of documents and their goods lines.
     */
    @Override
    public List<CashDocument> getListFromDB(LoadMode loadMode, String dataStoreId, String clusterId) {
        List<CashDocument> list = getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(selectSQL, clusterId, loadMode), new BeanPropertyRowMapper<>(CashDocument.class));
        for (CashDocument document : list) {
            fillCashDocument(loadMode, document, clusterId);
        }
        return list;
    }

    @Override
    protected CashDocument createObject(LoadMode loadMode, ResultSet rs, String clusterId) throws SQLException {
        return null;
    }

    @Override
    public CashDocument getById(Long id, String dataStoreId, String clusterId) {
        return null;
    }

    @Override
    public CashDocument save(CashDocument obj, String dataStoreId, String clusterId) {
        return null;
    }

    /**
     * Builds and runs the header query for one search: findColumn is matched against the
     * identifier either on the document table itself or on a joined child table, then every found
     * document is filled with its child rows.
     */
    private List<CashDocument> getCashDocuments(LoadMode loadMode, String identifier,
                                                String storeId, String clusterId,
                                                String findColumn, String table) {
        Map<String, Object> param = new HashMap<>();
        param.put(IDENTIFIER, identifier);
        String selectByIdentifier = DOCUMENT_BY_IDENTIFIER_SQL;
        // The store condition is prepared only when a store id is given; an empty store id yields
        // no condition even though the parameter is still bound below.
        String queryForShop = StringUtils.isNotEmpty(storeId) ? " AND w.`storeId`=:storeId" : StringUtils.EMPTY;
        // BooleanUtils.isFalse is true only for Boolean.FALSE, so a null setting behaves like true
        // and no store restriction is added.
        if (BooleanUtils.isFalse(this.getSettingsHolder().getCurrent().isReturnDocumentOnOtherShop())) {
            param.put("storeId", storeId);
            // Appended directly after the workshift join, so the AND extends its ON condition
            // rather than starting a WHERE clause.
            selectByIdentifier += queryForShop;
        }
        // Example: getCashDocumentsByFiscalidentifier passes fiscalidentifier and document, giving
        // WHERE d.fiscalidentifier=:identifier.
        if (DOCUMENT_TABLE.equals(table)) {
            selectByIdentifier += (" WHERE d." + findColumn + "=:"  + IDENTIFIER);
        } else {
            // For child-table searches the result size is capped by the backBySaleMaxCount
            // setting, bound as the :limit parameter.
            param.put("limit", this.getSettingsHolder().getCurrent().getBackBySaleMaxCount());
            // Only documents with doctype 1 and closed 1 qualify; each matching child row yields
            // one result row, newest update_time first, so the limit counts matching child rows.
            selectByIdentifier += (" JOIN `${clusterId}${dbname}${storeId}`." + table + " t ON d.documentid = t.documentid AND d.doctype=1 AND d.closed=1" +
                    " AND t." + findColumn + " = :identifier " +
                    " ORDER BY t.update_time desc limit :limit");
        }
        List<CashDocument> list = getJdbcTemplate(loadMode).query(
                dbNameUtils.replaceDbPrefix(selectByIdentifier, clusterId, loadMode),
                param,
                new BeanPropertyRowMapper<>(CashDocument.class));
        // The fallback runs only for fiscal-identifier searches that found nothing and only when
        // the advanced-search setting is on; the documents it returns are filled by the loop below
        // like the others.
        if (Boolean.TRUE.equals(this.getSettingsHolder().getCurrent().useAdvancedSearchOfDocumentForReturn() && CollectionUtils.isEmpty(list)) && "fiscalidentifier".equals(findColumn)) {
            list.addAll(getDocumentsByFnAndFdNumbers(identifier, clusterId, loadMode));
        }
        for (CashDocument document : list) {
            fillCashDocument(loadMode, document, clusterId);
        }
        return list;
    }

    // The identifier is the fiscal document number followed by the 16-character fiscal drive number.
    private List<CashDocument> getDocumentsByFnAndFdNumbers(String identifier, String clusterId, LoadMode loadMode) {
        Map<String, Object> fiscalDocumentParam = new HashMap<>();
        // Example: for a 20-character identifier the index is 4, so characters 4 to 19 become
        // fnnumber and characters 0 to 3 are parsed as the integer fdnumber.
        final int fnNumberBeginIndex = identifier.length() - 16;
        // An identifier shorter than 16 characters makes the index negative and substring throws;
        // exactly 16 characters leaves an empty prefix and parseInt throws; a non-numeric prefix
        // also throws; each case ends in an empty list.
        try {
            fiscalDocumentParam.put("fnnumber", identifier.substring(fnNumberBeginIndex));
            fiscalDocumentParam.put("fdnumber", Integer.parseInt(identifier.substring(0, fnNumberBeginIndex)));
        }
        catch (Exception e) {
            return new ArrayList<>();
        }
        Long documentId;
        try {
            // queryForObject throws EmptyResultDataAccessException when no fiscal document
            // matches, which is turned into an empty list.
            documentId = getJdbcTemplate(loadMode).queryForObject(
                    dbNameUtils.replaceDbPrefix(DOCUMENT_BY_FNNUMBER_AND_FDNUMBER_SQL, clusterId, loadMode),
                    fiscalDocumentParam, Long.class);
        } catch(EmptyResultDataAccessException e){
            return new ArrayList<>();
        }

        // The second query loads the document header by its id without any store condition; the
        // caller fills its child rows.
        Map<String,Object> param = new HashMap<>();
        param.put(IDENTIFIER, documentId);
        String selectDocumentsById = DOCUMENT_BY_IDENTIFIER_SQL + " WHERE d.documentid=:" + IDENTIFIER;

        return getJdbcTemplate(loadMode).query(
                dbNameUtils.replaceDbPrefix(selectDocumentsById, clusterId, loadMode),
                param,
                new BeanPropertyRowMapper<>(CashDocument.class));
    }

    /**
     * Searches the identifier column of the document table, with the store condition governed by
     * the returnDocumentOnOtherShop setting.
     */
    public List<CashDocument> getCashDocumentsByIdentifier(String identifier, String storeId, String clusterId) {
        LoadMode loadMode = this.getDynamicLoadMode(storeId);
        return this.getCashDocuments(loadMode, identifier, storeId, clusterId, IDENTIFIER, DOCUMENT_TABLE);
    }

    /**
     * Unlike getCashDocumentsByIdentifier, this always restricts the search to the given store,
     * whatever the returnDocumentOnOtherShop setting says.
     */
    public List<CashDocument> getCashDocumentByIdentifierAndShopId(String identifier, String storeId, String clusterId) {
        LoadMode loadMode = this.getDynamicLoadMode(storeId);
        Map<String, Object> param = new HashMap<>();
        param.put(IDENTIFIER, identifier);
        param.put("storeId", storeId);
        // The AND is appended to the workshift join condition before the WHERE, so the store
        // filter applies through the shift's storeId.
        String sql = DOCUMENT_BY_IDENTIFIER_SQL + " AND w.`storeId`=:storeId WHERE d.identifier=:identifier";
        List<CashDocument> list = getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(sql, clusterId, loadMode), param, new BeanPropertyRowMapper<>(CashDocument.class));
        for (CashDocument cashDocument : list) {
            fillCashDocument(loadMode, cashDocument, clusterId);
        }
        return list;
    }

    /**
     * Searches the fiscalidentifier column; an empty result may trigger the
     * fiscal-drive/document-number fallback inside getCashDocuments.
     */
    public List<CashDocument> getCashDocumentsByFiscalidentifier(String identifier, String storeId, String clusterId) {
        LoadMode loadMode = this.getDynamicLoadMode(storeId);
        return this.getCashDocuments(loadMode, identifier, storeId, clusterId, "fiscalidentifier", DOCUMENT_TABLE);
    }

    public List<CashDocument> getCashDocumentsBySourceidentifier(String identifier, String storeId, String clusterId) {
        LoadMode loadMode = this.getDynamicLoadMode(storeId);
        return this.getCashDocuments(loadMode, identifier, storeId, clusterId, "sourceidentifier", DOCUMENT_TABLE);
    }

    /**
     * The searches below match a child-table column and return only closed documents of type 1,
     * limited by backBySaleMaxCount: card number in carditem, phone in client, endcardnum in
     * moneyitem and fiscalsign in fiscaldocument.
     */
    public List<CashDocument> getCashDocumentsByCardNumber(String cardnumber, String storeId, String clusterId) {
        LoadMode loadMode = this.getDynamicLoadMode(storeId);
        return this.getCashDocuments(loadMode, cardnumber, storeId, clusterId, "number", "carditem");
    }

    public List<CashDocument> getCashDocumentsByPhone(String phone, String storeId, String clusterId) {
        LoadMode loadMode = this.getDynamicLoadMode(storeId);
        return this.getCashDocuments(loadMode, phone, storeId, clusterId, "phonenumber", "client");
    }

    public List<CashDocument> getCashDocumentsByEndcardnum(String endcardnum, String shopId, String workClusterId) {
        LoadMode loadMode = this.getDynamicLoadMode(shopId);
        return this.getCashDocuments(loadMode, endcardnum, shopId, workClusterId, "endcardnum", "moneyitem");
    }

    public List<CashDocument> getCashDocumentByFiscalSing(String fiscalsign, String shopId, String workClusterId) {
        LoadMode loadMode = this.getDynamicLoadMode(shopId);
        return this.getCashDocuments(loadMode, fiscalsign, shopId, workClusterId, "fiscalsign", "fiscaldocument");
    }

    /**
     * Loads every kind of child row for one document and stores each as an array, so a table
     * without rows leaves an empty array rather than null; cancelled lines are read before goods
     * lines and document-level rows last.
     */
    private void fillCashDocument(LoadMode loadMode, CashDocument document, String clusterId) {
        Map<String, Object> param = new HashMap<>();
        // One parameter map keyed by documentid is shared by all document-level queries in this
        // method.
        param.put("documentid", document.getDocumentid());
        List<StornoPosition>
            storno = getJdbcTemplate(loadMode).query(
                                        dbNameUtils.replaceDbPrefix(STORNO_SQL, clusterId, loadMode),
                                        param,
                                        new BeanPropertyRowMapper<>(StornoPosition.class));
        // StornoPosition is accepted where InventPosition is expected, so cancelled lines get
        // taxes, supplier, consultant and medicine through the same helpers as goods lines, but no
        // discounts, bonuses, gifts or agents.
        for (StornoPosition position : storno) {
            fillTaxes(position);
            fillStornoSupplier(position, clusterId, loadMode);
            fillStornoConsultant(position, clusterId, loadMode);
            fillStornoMedicine(position, clusterId, loadMode);
        }
        document.setStornoPositions(storno.toArray(new StornoPosition[storno.size()]));

        List<InventPosition>
            invents = getJdbcTemplate(loadMode).query(
                                        dbNameUtils.replaceDbPrefix(INVENT_SQL, clusterId, loadMode),
                                        param,
                                        new BeanPropertyRowMapper<>(InventPosition.class));
        for (InventPosition position : invents) {
            fillTaxes(position);

            // goodsItemParam is shared by the discount, bonus, alcoset and aspect queries of this
            // goods line; discItemParam is overwritten for each discount before its
            // additional-price query.
            Map<String, Object> goodsItemParam = new HashMap<>();
            Map<String, Object> discItemParam = new HashMap<>();
            goodsItemParam.put(GOODSITEM_ID, position.getGoodsitemid());
            List<DiscountPosition>
                discount = getJdbcTemplate(loadMode).query(
                                            dbNameUtils.replaceDbPrefix(DISCOUNT_SQL, clusterId, loadMode),
                                            goodsItemParam,
                                            new BeanPropertyRowMapper<>(DiscountPosition.class));
            for (DiscountPosition discountPosition : discount) {
                discItemParam.put("discitemid", discountPosition.getDiscitemid());
                List<AdditionalPrice> additionalPrices =
                        getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(ADDITIONAL_PRICE_SQL, clusterId, loadMode),
                                discItemParam, new BeanPropertyRowMapper<>(AdditionalPrice.class));
                discount.forEach(positionDiscount -> additionalPrices.stream().filter(p -> positionDiscount.getDiscitemid().equals(p.getDiscitemid()))
                        .findFirst().ifPresent(discountPosition::setAdditionalprice));
            }

            position.setDiscountPositions(discount.toArray(new DiscountPosition[discount.size()]));

            // Bonuses tied to this goods line; bonuses with no goods line are read separately at
            // document level below.
            List<BonusPosition> bonus = getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix("select *,btime as posTime from `${clusterId}${dbname}${storeId}`.bonusitem where goodsitemid =:"
                    +GOODSITEM_ID+" ", clusterId, loadMode), goodsItemParam, new BeanPropertyRowMapper<>(BonusPosition.class));
            position.setBonusPositions(bonus.toArray(new BonusPosition[bonus.size()]));

            List<AlcosetPosition> alcoset = getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(ALCOSET_SQL, clusterId, loadMode), goodsItemParam, new BeanPropertyRowMapper<>(AlcosetPosition.class));
            position.setAlcosetPositions(alcoset.toArray(new AlcosetPosition[alcoset.size()]));

            List<AspectPosition> aspect = getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(ASPECT_SQL, clusterId, loadMode), goodsItemParam, new BeanPropertyRowMapper<>(AspectPosition.class));
            position.setAspectPosition(aspect.toArray(new AspectPosition[aspect.size()]));

            // Each helper keeps only the first matching row and leaves the field unset when
            // nothing matches.
            fillInventSupplier(position, clusterId, loadMode);
            fillInventConsultant(position, clusterId, loadMode);
            fillInventGift(position, clusterId, loadMode);
            fillInventMedicine(position, clusterId, loadMode);
            fillInventAgents(position, clusterId, loadMode);
        }
        document.setInventPositions(invents.toArray(new InventPosition[invents.size()]));

        // Document-level bonuses are those whose goodsitemid is null, so none of them duplicates a
        // line bonus read above.
        List<BonusPosition>
            bonus = getJdbcTemplate(loadMode).query(
                dbNameUtils.replaceDbPrefix("select *,btime as posTime from `${clusterId}${dbname}${storeId}`.bonusitem where documentid=:documentid and goodsitemid is null", clusterId, loadMode),
                param,
                new BeanPropertyRowMapper<>(BonusPosition.class));
        document.setBonusPositions(bonus.toArray(new BonusPosition[bonus.size()]));

        List<MoneyPosition>
            money = getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(MONEY_SQL, clusterId, loadMode), param, new BeanPropertyRowMapper<>(MoneyPosition.class));
        document.setMoneyPositions(money.toArray(new MoneyPosition[money.size()]));

        List<FailedMoneyPosition> failedMoney =
                getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(FAILED_MONEY_SQL, clusterId, loadMode), param, new BeanPropertyRowMapper<>(FailedMoneyPosition.class));
        document.setFailedMoneyPositions(failedMoney.toArray(new FailedMoneyPosition[failedMoney.size()]));

        List<FiscalDocument>
                fiscalDocuments = getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(FISCALDOCUMENT_SQL, clusterId, loadMode), param, new BeanPropertyRowMapper<>(FiscalDocument.class));
        document.setFiscaldocument(fiscalDocuments.toArray(new FiscalDocument[fiscalDocuments.size()]));

        List<CardPosition>
            card = getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(CARD_SQL, clusterId, loadMode), param, new BeanPropertyRowMapper<>(CardPosition.class));
        document.setCardPositions(card.toArray(new CardPosition[card.size()]));

        List<ClientPosition> clients = getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(CLIENT_SQL, clusterId, loadMode), param, new BeanPropertyRowMapper<>(ClientPosition.class));
        document.setClientPositions(clients.toArray(new ClientPosition[clients.size()]));
        // Collecting ids in a set removes duplicates when several clients share one organization
        // and drops clients without an organization.
        Set<Long> organizationsIds = new HashSet<>();
        for (ClientPosition clientPosition : clients) {
            if (clientPosition.getOrganizationid() != null) {
                organizationsIds.add(clientPosition.getOrganizationid());
            }
        }
        // With no organization ids the query is skipped, which also avoids an empty IN list, and
        // an empty array is stored instead.
        if (!organizationsIds.isEmpty()) {
            Map<String, Object> paramOrganizationIds = new HashMap<>();
            paramOrganizationIds.put("id", organizationsIds);
            List<OrganizationPosition> organizations = getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(ORGANIZATION_SQL, clusterId, loadMode), paramOrganizationIds,
                    new BeanPropertyRowMapper<>(OrganizationPosition.class));
            document.setOrganizationPositions(organizations.toArray(new OrganizationPosition[organizations.size()]));
        } else {
            document.setOrganizationPositions(new OrganizationPosition[0]);
        }

        List<CertificatePosition>
            certificate = getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(CERTIFICATE_SQL, clusterId, loadMode), param, new BeanPropertyRowMapper<>(CertificatePosition.class));
        document.setCertificatePositions(certificate.toArray(new CertificatePosition[certificate.size()]));

        List<CouponPosition>
            coupon = getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(COUPON_SQL, clusterId, loadMode), param, new BeanPropertyRowMapper<>(CouponPosition.class));
        document.setCouponPositions(coupon.toArray(new CouponPosition[coupon.size()]));

        List<ButtonPosition>
            button = getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(BUTTON_SQL, clusterId, loadMode), param, new BeanPropertyRowMapper<>(ButtonPosition.class));
        document.setButtonPositions(button.toArray(new ButtonPosition[button.size()]));

        List<DepartmentPosition>
            department = getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(DEPT_SQL, clusterId, loadMode), param, new BeanPropertyRowMapper<>(DepartmentPosition.class));
        document.setDeptPositions(department.toArray(new DepartmentPosition[department.size()]));

        List<PaymentPosition>
            payment = getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(PAYMENT_SQL, clusterId, loadMode), param, new BeanPropertyRowMapper<>(PaymentPosition.class));
        document.setPaymentPositions(payment.toArray(new PaymentPosition[payment.size()]));

        // Only document-level gifts, per GIFT_SQL; per-line gifts were attached to the goods lines
        // above.
        List<Gift> gift = getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(GIFT_SQL, clusterId, loadMode), param, new BeanPropertyRowMapper<>(Gift.class));
        document.setGiftPositions(gift.toArray(new Gift[gift.size()]));

        List<NotePosition> notes = getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(NOTE_SQL, clusterId, loadMode), param, new BeanPropertyRowMapper<>(NotePosition.class));
        document.setNotePositions(notes.toArray(new NotePosition[notes.size()]));
    }

    /**
     * Always builds exactly five Tax entries from the five numbered vat code, rate and sum fields,
     * copying each slot as it is even when its fields are empty.
     */
    private static void fillTaxes(InventPosition position) {
        List<Tax> taxesList = new ArrayList<>();

        taxesList.add(new Tax(position.getVatcode1(), position.getVatrate1(), position.getVatsum1()));
        taxesList.add(new Tax(position.getVatcode2(), position.getVatrate2(), position.getVatsum2()));
        taxesList.add(new Tax(position.getVatcode3(), position.getVatrate3(), position.getVatsum3()));
        taxesList.add(new Tax(position.getVatcode4(), position.getVatrate4(), position.getVatsum4()));
        taxesList.add(new Tax(position.getVatcode5(), position.getVatrate5(), position.getVatsum5()));

        position.setTaxes(taxesList.toArray(new Tax[taxesList.size()]));
    }

    /**
     * Goods lines and cancelled lines share fillSupplier; only the key column and the SQL differ.
     */
    private void fillInventSupplier(InventPosition position, String clusterId, LoadMode loadMode) {
        Map<String, Object> params = new HashMap<>();
        params.put(GOODSITEM_ID, position.getGoodsitemid());
        this.fillSupplier(position, INVENT_SUPPLIER_SQL, params, clusterId, loadMode);
    }

    private void fillStornoSupplier(StornoPosition position, String clusterId, LoadMode loadMode) {
        Map<String, Object> params = new HashMap<>();
        params.put(STORNOGOODSITEM_ID, position.getStornogoodsitemid());
        this.fillSupplier(position, STORNO_SUPPLIER_SQL, params, clusterId, loadMode);
    }

    /**
     * Only the first supplier row is used; when none is found the position's supplier stays as it
     * was.
     */
    private void fillSupplier(InventPosition position, String sql,
                              Map<String, Object> params, String clusterId, LoadMode loadMode) {
        List<Supplier> suppliers = getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(sql, clusterId, loadMode),
                params, new BeanPropertyRowMapper<>(Supplier.class));
        if (suppliers != null && !suppliers.isEmpty()) {
            position.setSupplier(suppliers.get(0));
        }
    }

    /**
     * Consultant lookups follow the same pattern as suppliers: one wrapper per line type, a shared
     * helper that keeps the first row.
     */
    private void fillInventConsultant(InventPosition position, String clusterId, LoadMode loadMode) {
        Map<String, Object> params = new HashMap<>();
        params.put(GOODSITEM_ID, position.getGoodsitemid());
        this.fillConsultant(position, INVENT_CONSULTANT_SQL, params, clusterId, loadMode);
    }

    private void fillStornoConsultant(StornoPosition position, String clusterId, LoadMode loadMode) {
        Map<String, Object> params = new HashMap<>();
        params.put(STORNOGOODSITEM_ID, position.getStornogoodsitemid());
        this.fillConsultant(position, STORNO_CONSULTANT_SQL, params, clusterId, loadMode);
    }

    private void fillInventMedicine(InventPosition position, String clusterId, LoadMode loadMode) {
        Map<String, Object> params = new HashMap<>();
        params.put(GOODSITEM_ID, position.getGoodsitemid());
        this.fillMedicine(position, INVENT_MEDICINE_SQL, params, clusterId, loadMode);
    }

    /**
     * The goods line id is bound as a string and compared to paymentid; toString throws
     * NullPointerException if the line has no id.
     */
    private void fillInventAgents(InventPosition position, String clusterId, LoadMode loadMode) {
        Map<String, Object> params = new HashMap<>();
        params.put(GOODSITEM_ID, position.getGoodsitemid().toString());
        this.fillAgents(position, INVENT_AGENTS_SQL, params, clusterId, loadMode);
    }

    private void fillInventGift(InventPosition position, String clusterId, LoadMode loadMode) {
        Map<String, Object> params = new HashMap<>();
        params.put(GOODSITEM_ID, position.getGoodsitemid());
        this.fillGift(position, INVENT_GIFT_SQL, params, clusterId, loadMode);
    }

    private void fillStornoMedicine(StornoPosition position, String clusterId, LoadMode loadMode) {
        Map<String, Object> params = new HashMap<>();
        params.put(STORNOGOODSITEM_ID, position.getStornogoodsitemid());
        this.fillMedicine(position, STORNO_MEDICINE_SQL, params, clusterId, loadMode);
    }

    /**
     * Keeps the first consultant row only; no match leaves the position unchanged.
     */
    private void fillConsultant(InventPosition position, String sql, Map<String, Object> params, String clusterId, LoadMode loadMode) {
        List<Consultant> consultants = getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(sql, clusterId, loadMode),
                params, new BeanPropertyRowMapper<>(Consultant.class));
        if (consultants != null && !consultants.isEmpty()) {
            position.setConsultant(consultants.get(0));
        }
    }

    /**
     * Keeps the first gift row only; CollectionUtils.isEmpty treats null and empty alike.
     */
    private void fillGift(InventPosition position, String sql,
                                      Map<String, Object> params, String clusterId, LoadMode loadMode) {
        List<Gift> gifts = getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(sql, clusterId, loadMode),
                params, new BeanPropertyRowMapper<>(Gift.class));
        if (!CollectionUtils.isEmpty(gifts)) {
            position.setGift(gifts.get(0));
        }
    }

    /**
     * Keeps the first medicine row only, for both goods and cancelled lines.
     */
    private void fillMedicine(InventPosition position, String sql,
                              Map<String, Object> params, String clusterId, LoadMode loadMode) {
        List<Medicine> medicines = getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(sql, clusterId, loadMode),
                params, new BeanPropertyRowMapper<>(Medicine.class));
        if (medicines != null && !medicines.isEmpty()) {
            position.setMedicine(medicines.get(0));
        }
    }

    /**
     * Keeps the first agent row only; no match leaves the agents field unset.
     */
    private void fillAgents(InventPosition position, String sql,
                            Map<String, Object> params, String clusterId, LoadMode loadMode) {
        List<Agent> agents = getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(sql, clusterId, loadMode),
            params, new BeanPropertyRowMapper<>(Agent.class));
        if (CollectionUtils.isNotEmpty(agents)) {
            position.setAgents(agents.get(0));
        }
    }

    /**
     * Returns headers of closed documents of type 4 in the given shifts; unlike the other lookups
     * it does not call fillCashDocument, so child arrays stay unset.
     */
    public List<CashDocument> getCashDocumentsForRko(List<Long> workshiftIds, String storeId, String clusterId) {
        LoadMode loadMode = this.getDynamicLoadMode(storeId);
        Map<String,Object> param = new HashMap<>();
        param.put("workshiftIds", workshiftIds);
        // The workshiftIds list is expanded by Spring into the IN list.
        String query = this.selectSQL + " WHERE docType=4 AND closed=1 AND workshiftid IN (:workshiftIds)";
        return getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(query, clusterId, loadMode),
                param, new BeanPropertyRowMapper<>(CashDocument.class));
    }

    /**
     * Finds documents by shift id and check number and fills each one; the cluster id passed to
     * prefix resolution and filling is an empty string.
     */
    public List<CashDocument> getCashDocumentByWorkshiftIdAndCheckNum(String storeId, String workshiftId, Integer checkNum) {
        LoadMode loadMode = this.getDynamicLoadMode(storeId);
        Map<String,Object> param = new HashMap<>();
        // Integer.valueOf throws NumberFormatException when workshiftId is not a decimal integer,
        // before any query runs.
        param.put("workshiftId", Integer.valueOf(workshiftId));
        param.put("checkNum", checkNum);
        String query = this.selectSQL + " WHERE workshiftid = :workshiftId and checknum = :checkNum";
        List<CashDocument> documents = getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(query, "", loadMode),
                param, new BeanPropertyRowMapper<>(CashDocument.class));
        for (CashDocument document : documents) {
            fillCashDocument(loadMode, document, "");
        }

        return documents;
    }
}
