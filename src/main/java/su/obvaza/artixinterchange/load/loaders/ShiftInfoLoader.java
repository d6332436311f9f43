/*
 * Reads one shift record from a JSON buffer and writes it with its child rows (users, KKM, failed
 * input, reports, cashier stats) into the store's workshift schema. The shift may first be
 * rejected when its shop and cash codes differ from the ones the caller registered, if the server
 * setting for that is on. Two lookups then run in order: an exact-duplicate query, whose hit means
 * nothing is written, and a near-match query over a one-day window, whose hit turns the write into
 * an update; otherwise the header is inserted and its generated id is read back. The single
 * ShiftInfo object carries storeId, cashId, type and workshiftid between these steps, and every
 * child insert depends on workshiftid having been set first.
 */
package su.obvaza.artixinterchange.load.loaders;

import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Service;

import su.obvaza.artixinterchange.load.LoadIgnoreSalesFromWrongCashException;
import su.obvaza.artixinterchange.load.LoadMode;
import su.obvaza.artixinterchange.load.LoadStoreException;
import su.obvaza.artixinterchange.load.StoreDocumentResult;
import su.obvaza.artixinterchange.load.domain.CashierStat;
import su.obvaza.artixinterchange.load.domain.FailedInput;
import su.obvaza.artixinterchange.load.domain.KKM;
import su.obvaza.artixinterchange.load.domain.Report;
import su.obvaza.artixinterchange.load.domain.ShiftInfo;
import su.obvaza.artixinterchange.load.impl.CombinedSqlParameterSource;
import su.obvaza.artixinterchange.load.impl.CommonLoader;
import su.obvaza.cashserver.core.SettingsHolder;
import su.obvaza.cashserver.operationday.service.OperationDayShiftService;

/**
 * Класс обрабатывает загрузку смен и связанных с ними данных (пользователи, ккм, ошибочный ввод). На вход
 * приходит объект представляющий единичную смену с вышеперечисленными данными. Они разбиваются и раскладываются
 * по соответствующим таблицам.
 */
@Service
public class ShiftInfoLoader extends CommonLoader<ShiftInfo> {

    private static final Logger log = LoggerFactory.getLogger(ShiftInfoLoader.class);

    /**
     * Read on every call rather than cached, so changes to the ignore-wrong-cash and operation-day
     * flags take effect on the next loaded shift.
     */
    @Autowired
    private SettingsHolder serverSettingsHolder;

    /**
     * Called only from addOperationDayShiftInfo, and only when the operation-day setting is
     * enabled.
     */
    @Autowired
    private OperationDayShiftService operationDayShiftService;

    /**
     * These names serve both as SQL column names in the insert builders and as named-parameter
     * keys in the parameter sources, so renaming one changes both sides and the two must stay in
     * step.
     */
    private static final String STORE_ID = "storeId";
    private static final String CASH_CODE = "cashcode";
    private static final String WORKSHIFT_ID = "workshiftid";
    private static final String SHIFT_NUM = "shiftnum";
    private static final String SHIFT_TYPE = "shifttype";
    private static final String USER_CODE = "usercode";
    private static final String USER_NAME = "username";
    private static final String TIME_BEG = "time_beg";
    private static final String FAILED_INPUT_ID = "failedinputid";
    private static final String REPORT_ID = "reportid";
    private static final String CASHIER_STAT_TABLE = "cashierstats";
    private static final String S_CODE = "scode";
    private static final String DATE_BEG = "date_beg";
    private static final String SHOP_CODE = "shopcode";
    private static final String SUM_SALE = "sumsale";
    private static final String SUM_GAIN = "sumgain";
    private static final String SUM_SALE_CASH = "sumsalecash";
    private static final String SUM_SALE_NON_CASH = "sumsalenoncash";
    private static final String SUM_SALE_OTHER = "sumsaleother";
    private static final String SUM_REFUND = "sumrefund";
    private static final String SUM_REFUND_CASH = "sumrefundcash";
    private static final String SUM_REFUND_NON_CASH = "sumrefundnoncash";
    private static final String COUNT_SALE = "countsale";
    private static final String COUNT_REFUND = "countrefund";
    private static final String COUNT_STORNO = "countstorno";
    private static final String COUNT_DISC = "countdisc";
    private static final String SUM_STORNO = "sumstorno";
    private static final String TIME_ADD_POSITION = "timeaddposition";
    private static final String COUNT_POSITION = "countposition";
    private static final String RAW_DATA = "rawdata";


    /**
     * Near-match lookup for the update path: same cash, shift number and store, with a stored
     * start date that is null or within one day of the incoming one. For example, an incoming
     * time_beg on the 10th matches rows that started on the 9th, 10th or 11th. ORDER BY time_beg
     * DESC LIMIT 1 picks the latest such row. The ${...} placeholders are replaced by
     * dbNameUtils.replaceDbPrefix before the query runs.
     */
    private static final String TEST_QUERY_FOR_UPDATE = "SELECT workshiftid FROM `${clusterId}${dbname}${storeId}`.workshift WHERE cashcode = :cashcode AND shiftnum = :shiftnum AND `storeId` = :storeId AND (CAST(`time_beg` AS DATE) IS NULL OR CAST(`time_beg` AS DATE) BETWEEN CAST(:time_beg AS DATE) - INTERVAL '1' DAY AND CAST(:time_beg AS DATE) + INTERVAL '1' DAY) ORDER BY time_beg DESC LIMIT 1";
    /**
     * Exact-duplicate lookup. A row matches when its time_beg equals the incoming one, or when the
     * incoming time_beg is null and the row has none or was updated within a day of now. It also
     * needs sumSale, sumGain and sumDrawer each within 0.01, time_end equal or incoming null, and
     * checknum2 equal or not below the incoming value. Alternatively the stored row is closed
     * while the incoming one is not. Example: stored sumSale 100.00 against incoming 100.005 gives
     * 0.005, which is within 0.01 and matches. These sums are not added by fillHeader and must be
     * resolved through the ShiftInfo given to CombinedSqlParameterSource.
     */
    private static final String TEST_QUERY_FOR_REPLACE = "SELECT workshiftid FROM `${clusterId}${dbname}${storeId}`.workshift WHERE cashcode = :cashcode AND shiftnum = :shiftnum AND `storeId` = :storeId AND (time_beg = :time_beg OR (CAST(:time_beg AS DATE) IS NULL AND (time_beg IS NULL OR CAST(`update_time` AS DATE) BETWEEN CAST(NOW() AS DATE) - INTERVAL '1' DAY AND CAST(NOW() AS DATE) + INTERVAL '1' DAY))) AND ((ABS(COALESCE(`sumSale`, 0) - COALESCE(:sumSale, 0)) <= 0.01  AND ABS(COALESCE(`sumGain`, 0) - COALESCE(:sumGain, 0)) <= 0.01 AND ABS(COALESCE(`sumDrawer`, 0) - COALESCE(:sumDrawer, 0)) <= 0.01 AND (time_end = :time_end OR CAST(:time_end AS DATE) IS NULL) AND (checknum2 = :checknum2  OR  (:checknum2 - checknum2 <= 0))) OR (time_end IS NOT NULL AND CAST(:time_end AS DATE) IS NULL)) ORDER BY workshiftid DESC LIMIT 1";

    /**
     * Rewrites the header columns of the row found by the near-match query, keyed by workshiftid
     * and storeId. It marks the row changed=1 and stamps update_time. It leaves shiftnum and
     * cashcode alone because the lookup already matched on them.
     */
    private static final String UPDATE_QUERY = "UPDATE `${clusterId}${dbname}${storeId}`.workshift " +
            "SET `scode`=:scode,`time_beg`=:time_beg,`time_end`=:time_end,`checknum1`=:checknum1,`checknum2`=:checknum2," +
            "`vb`=:vb,`vn`=:vn,`ve`=:ve,`mode1`=:mode1,`mode2`=:mode2,`shifttype`=:shifttype,`shopcode`=:shopcode," +
            "`sumSale`=:sumSale,`sumGain`=:sumGain,`sumDrawer`=:sumDrawer,`version`=:version," +
            "`postype`=:postype,`revision`=:revision, `changed`=1, `cashId`=:cashId," +
            "`arcpath`=:arcpath, `dateincrement`=:dateincrement, `firstchecktime`=:firstchecktime, " +
            "`sumsalecash`=:sumsalecash, `sumsalenoncash`=:sumsalenoncash, `sumsaleother`=:sumsaleother, " +
            "`sumgaincash`=:sumgaincash, `sumgainnoncash`=:sumgainnoncash, `sumrefund`=:sumrefund, " +
            "`sumrefundcash`=:sumrefundcash, `sumrefundnoncash`=:sumrefundnoncash, `countsale`=:countsale, " +
            "`countrefund`=:countrefund " +
            ", `update_time`=NOW() " +
            "WHERE `workshiftid`=:workshiftid AND `storeId`=:storeId";


    /**
     * Every column passed to add() is also a named parameter, so the parameter source used with
     * INSERT_QUERY must supply each one. storeShiftInfoHeader adds the constant and header fields
     * explicitly, and the rest are left to the ShiftInfo-backed source.
     */
    private static final SQLInsertCreator INSERT_SHIFT_CREATOR = new SQLInsertCreator("workshift",
            Arrays.asList(SHIFT_NUM, CASH_CODE, STORE_ID, TIME_BEG)).add(SHIFT_NUM)
            .add(CASH_CODE).add("scode").add("time_end").add(TIME_BEG).add("checknum1")
            .add("checknum2").add("vb").add("vn").add("ve").add("mode1")
            .add("mode2").add(SHIFT_TYPE).add("shopcode").add("sumSale").add("sumGain")
            .add("sumDrawer").add("version").add("postype").add("revision")
            .add(STORE_ID).add("cashId").add("changed").add("arcpath")
            .add("dateincrement").add("firstchecktime").add("sumsalecash").add("sumsalenoncash")
            .add("sumsaleother").add("sumgaincash").add("sumgainnoncash").add("sumrefund")
            .add("sumrefundcash").add("sumrefundnoncash").add("countsale").add("countrefund");
    /**
     * Built once at class load. The SQL text is fixed, and only the schema placeholders vary per
     * call.
     */
    private static final String INSERT_QUERY = INSERT_SHIFT_CREATOR.build();


    /**
     * The second builder argument lists workshiftid, cashcode and usercode. storeUsers supplies
     * these together with username, rank and storeId.
     */
    private static final String USER_INSERT_QUERY = new SQLInsertCreator("users",
            Arrays.asList(WORKSHIFT_ID, CASH_CODE, USER_CODE))
            .add(WORKSHIFT_ID)
            .add(CASH_CODE)
            .add(USER_CODE)
            .add(USER_NAME)
            .add("rank")
            .add(STORE_ID).build();

    /**
     * Column names here are mostly camel-case KKM properties. Their values come from the KKM
     * object wrapped by CombinedSqlParameterSource in storeKKM, plus workshiftid added there.
     */
    private static final String KKM_INSERT_QUERY = new SQLInsertCreator("kkm",
            Arrays.asList("kkmnum", WORKSHIFT_ID),
            true)
            .add(WORKSHIFT_ID)
            .add("kkmNum")
            .add("modelNum")
            .add("modelName")
            .add("sumSaleByPayment1")
            .add("sumSaleByPayment2")
            .add("sumSaleByPayment3")
            .add("sumSaleByPayment4")
            .add("sumSaleByPayment5")
            .add("sumSaleByPayment6")
            .add("paymentName1")
            .add("paymentName2")
            .add("paymentName3")
            .add("paymentName4")
            .add("paymentName5")
            .add("paymentName6")
            .add("serialNum")
            .add("sumBackByPayment1")
            .add("sumBackByPayment2")
            .add("sumBackByPayment3")
            .add("sumBackByPayment4")
            .add("sumBackByPayment5")
            .add("sumBackByPayment6")
            .add("sumSale")
            .add("sumBack")
            .add("countBack")
            .add("sumMoneyOut")
            .add("sumBackEklz")
            .add("producerCode")
            .add("sumMoneyIn")
            .add("countMoneyIn")
            .add("sumProtectedBeg")
            .add("sumGain")
            .add("sumProtectedEnd")
            .add("sumCashBeg")
            .add("producerName")
            .add("countMoneyOut")
            .add("sumSaleEklz")
            .add("sumCashEnd")
            .add("countSale")
            .add("crashed")
            .add("sumsaledept1")
            .add("sumsaledept2")
            .add("sumsaledept3")
            .add("sumsaledept4")
            .add("sumsaledept5")
            .add("sumsaledept6")
            .add("sumsaledept7")
            .add("sumsaledept8")
            .add("sumsaledept9")
            .add("sumsaledept10")
            .add("sumsaledept11")
            .add("sumsaledept12")
            .add("sumsaledept13")
            .add("sumsaledept14")
            .add("sumsaledept15")
            .add("sumsaledept16")
            .add("sumbackdept1")
            .add("sumbackdept2")
            .add("sumbackdept3")
            .add("sumbackdept4")
            .add("sumbackdept5")
            .add("sumbackdept6")
            .add("sumbackdept7")
            .add("sumbackdept8")
            .add("sumbackdept9")
            .add("sumbackdept10")
            .add("sumbackdept11")
            .add("sumbackdept12")
            .add("sumbackdept13")
            .add("sumbackdept14")
            .add("sumbackdept15")
            .add("sumbackdept16")
            .add("shiftnumkkm")
            .add("unsenddoccount")
            .add("unsenddocdate")
            .add("fnnumber")
            .add("registrationnumber")
            .build();

    /**
     * failedinputid is taken from the incoming record, not generated here. storeFailedInput sets
     * it explicitly alongside workshiftid.
     */
    private static final String FAILED_INPUT_INSERT_QUERY = new SQLInsertCreator("failedinput",
            Arrays.asList(FAILED_INPUT_ID), true)
            .add(FAILED_INPUT_ID)
            .add(WORKSHIFT_ID)
            .add("scode")
            .add("data")
            .add(RAW_DATA)
            .add("inputsource")
            .add("dtime")
            .add("success")
            .add("message")
            .add("datatype")
            .build();

    /**
     * Column values come from storeReport, which sets workshiftid and the four report fields
     * explicitly.
     */
    private static final String REPORT_INSERT_QUERY = new SQLInsertCreator("report",
            Collections.singletonList(REPORT_ID), true)
            .add(WORKSHIFT_ID)
            .add("name")
            .add("reportdatetime")
            .add(RAW_DATA)
            .add("reporttext")
            .build();

    /**
     * One row per cashier and shift. Its values come only from the CashierStat and workshiftid,
     * with no shift header fields added.
     */
    private static final String CASHIER_STAT_INSERT_QUERY = new SQLInsertCreator(CASHIER_STAT_TABLE,
            Arrays.asList(WORKSHIFT_ID, S_CODE), true)
            .add(WORKSHIFT_ID)
            .add(S_CODE)
            .add(CASH_CODE)
            .add(DATE_BEG)
            .add(SHOP_CODE)
            .add(SUM_SALE)
            .add(SUM_GAIN)
            .add(SUM_SALE_CASH)
            .add(SUM_SALE_NON_CASH)
            .add(SUM_SALE_OTHER)
            .add(SUM_REFUND)
            .add(SUM_REFUND_CASH)
            .add(SUM_REFUND_NON_CASH)
            .add(COUNT_SALE)
            .add(COUNT_REFUND)
            .add(COUNT_STORNO)
            .add(COUNT_DISC)
            .add(SUM_STORNO)
            .add(TIME_ADD_POSITION)
            .add(COUNT_POSITION)
            .build();


    public ShiftInfoLoader() {
        super("### shift info begin ###", "### shift info end ###", false);
    }

    /**
     * Записываем загруженную смену в БД
     *
     * @param dataStoreId  идентификатор хранилища, в котором будет сохраняться смена
     * @param loadMode     режим загрузки, на основе этого параметра выбирается подключение к БД
     * @param clusterId    идентификатор кластера
     * @param cashId       идентификатор кассы (логический)
     * @param shopCode     идентификатор магазина
     * @param cashCode     идентификатор кассы
     * @param jsonBuffer   буфер с json-данными
     * @return результат сохранения смены
     */
    @Override
    protected StoreDocumentResult<ShiftInfo> storeDocument(String dataStoreId, LoadMode loadMode, String clusterId, String cashId, String shopCode, String cashCode, StringBuilder jsonBuffer) {
        // The whole buffer is parsed as a single ShiftInfo; one call stores exactly one shift.
        ShiftInfo shiftInfo = fromJson(jsonBuffer.toString(), ShiftInfo.class);
        // StringUtils.equals treats two nulls as equal and null against a value as different. With
        // the setting on, a file for shop 12 cash 3 loaded by a cash registered as 12/4 is
        // rejected before any database access.
        if (serverSettingsHolder.getCurrent().isIgnoreSalesFromWrongCash() && (!StringUtils.equals(shiftInfo.getShopcode(), shopCode) || !StringUtils.equals(shiftInfo.getCashCode(), cashCode))) {
            throw new LoadIgnoreSalesFromWrongCashException(
                    String.format("Ignore sales from wrong cash %s:%s because on cs it's cash named as %s:%s and %s=true", shiftInfo.getShopcode(), shiftInfo.getCashCode(), shopCode, cashCode, "IGNORE_SALES_FROM_WRONG_CASH"),
                    String.format(" Загрузка продаж магазин %s касса %s (информация с файла продаж) для смены %s проигнорирована. Причина - касса %s расположена в магазин %s касса %s и настройка игнорирования таких продаж включена (изменяется в настройках КС)", shiftInfo.getShopcode(), shiftInfo.getCashCode(), shiftInfo.getShift(), cashCode, shopCode, cashCode)
            );
        }

        // Caller-supplied store and cash ids overwrite whatever the JSON held. storeId selects the
        // schema through the ${storeId} placeholder and is a key in every lookup.
        shiftInfo.setStoreId(dataStoreId);
        shiftInfo.setCashId(cashId);
        // A missing type is defaulted so the lookups and the shifttype column get a value rather
        // than null.
        if (shiftInfo.getType() == null) {
            shiftInfo.setType(ShiftInfo.DEFAULT_SHIFT_TYPE);
        }

        return storeShiftInfo(shiftInfo, clusterId, loadMode);
    }

    // выкладываем общие поля для смены
    private static void fillHeader(ShiftInfo shiftInfo, CombinedSqlParameterSource namedParameters) {
        namedParameters.addValue("cashId", shiftInfo.getCashId());
        namedParameters.addValue(CASH_CODE, shiftInfo.getCashCode());
        namedParameters.addValue(SHIFT_NUM, shiftInfo.getShift());
        namedParameters.addValue(SHIFT_TYPE, shiftInfo.getType());
        namedParameters.addValue("time_end", shiftInfo.getTimeEnd());
        namedParameters.addValue("checknum2", shiftInfo.getCheckNum2());
        namedParameters.addValue(STORE_ID, shiftInfo.getStoreId());
        namedParameters.addValue(TIME_BEG, shiftInfo.getTimeBeg());
    }

    /**
     * Сохраняем загруженную смену и связанные с ней данные (пользователи, ккм, ошибочный ввод)
     *
     * @param shiftInfo  объект смены
     * @param clusterId  идентификатор кластера
     * @param loadMode   режим загрузки
     * @return смена и признак того, что она была вставлена или обновлена
     */
    public StoreDocumentResult<ShiftInfo> storeShiftInfo(ShiftInfo shiftInfo, String clusterId, LoadMode loadMode) {
        // Any exception from the lookups or the inserts, including from child rows, is logged and
        // rethrown as LoadStoreException. Child rows inserted before the failure are not removed
        // here.
        try {
            // Tries the exact-duplicate query first; its result, null or an id, is stored on the
            // shift either way.
            Long id = getWorkshiftId(shiftInfo, clusterId, loadMode);
            shiftInfo.setWorkshiftid(id);
            if (id == null) {

                // No identical row exists, so a row of the same shift within a day of its start is
                // sought to update instead of inserting a second one.
                id = getWorkshiftIdForUpdate(shiftInfo, clusterId, loadMode);
                if (id != null) {
                    shiftInfo.setWorkshiftid(id);
                    // The update branch relies on workshiftid being set on the line above, because
                    // UPDATE_QUERY and every child insert read it from shiftInfo.
                    final ShiftInfo info = storeShiftInfoHeader(shiftInfo, clusterId, loadMode, true);
                    return new StoreDocumentResult<>(info, true/*Return true, because the document is updated*/);
                } else {
                    // Nothing matched either query, so a new header row is inserted. The result
                    // flag is still true because data was written.
                    final ShiftInfo info = storeShiftInfoHeader(shiftInfo, clusterId, loadMode, false);
                    return new StoreDocumentResult<>(info, true/*Return true, because the document is inserted*/);
                }

            } else {

                // An identical row already exists, so no table is written. Only the operation-day
                // registration is repeated, and false tells the caller nothing new was stored.
                addOperationDayShiftInfo(shiftInfo);
                return new StoreDocumentResult<>(shiftInfo, false/*Return false, because the document has been already inserted*/);

            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new LoadStoreException(e);
        }

    }

    //проверяет, нужно ли добавлять в бизнес-дни
    private void addOperationDayShiftInfo(ShiftInfo shiftInfo){
        // Boolean.TRUE.equals makes a null setting count as disabled.
        if (Boolean.TRUE.equals(serverSettingsHolder.getCurrent().isOperationDayAddDocumentsEnabled()))
            operationDayShiftService.addOperationDayShiftFromShift(shiftInfo);
    }

    /**
     * Uses the one-day-window query, whose hit means the stored shift should be overwritten.
     */
    private Long getWorkshiftIdForUpdate(ShiftInfo shiftInfo, String clusterId, LoadMode loadMode) {
        return getWorkshiftId(shiftInfo, clusterId, loadMode, TEST_QUERY_FOR_UPDATE);
    }

    /**
     * Uses the exact-duplicate query. It is also used after an insert to read back the new row's
     * id.
     */
    private Long getWorkshiftId(ShiftInfo shiftInfo, String clusterId, LoadMode loadMode) {
        return getWorkshiftId(shiftInfo, clusterId, loadMode, TEST_QUERY_FOR_REPLACE);
    }

    /**
     * Builds header parameters over the shift, substitutes the schema prefix and expects a single
     * Long. No row raises EmptyResultDataAccessException, which becomes null. Both queries end in
     * LIMIT 1, so at most one row can come back.
     */
    private Long getWorkshiftId(ShiftInfo shiftInfo, String clusterId, LoadMode loadMode, String query) {
        final CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(shiftInfo);
        fillHeader(shiftInfo, namedParameters);
        Long result;
        try {
            result = getJdbcTemplate(loadMode).queryForObject(dbNameUtils.replaceDbPrefix(query, clusterId, loadMode), namedParameters, Long.class);
        } catch (EmptyResultDataAccessException e) {
            result = null;
        }
        return result;
    }

    private ShiftInfo storeShiftInfoHeader(ShiftInfo shiftInfo, String clusterId, LoadMode loadMode, boolean update) {
        final CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(shiftInfo);
        fillHeader(shiftInfo, namedParameters);

        // The shift's user code goes into scode, the header column for the cashier who owns the
        // shift.
        namedParameters.addValue("scode", shiftInfo.getUserCode());
        namedParameters.addValue(TIME_BEG, shiftInfo.getTimeBeg());
        namedParameters.addValue("checknum1", shiftInfo.getCheckNum1());
        namedParameters.addValue("shopcode", shiftInfo.getShopcode());
        namedParameters.addValue(STORE_ID, shiftInfo.getStoreId());
        // vb, vn, ve, mode1 and mode2 are always written as 0 and changed as 1, whatever the input
        // holds.
        namedParameters.addValue("vb", 0);
        namedParameters.addValue("vn", 0);
        namedParameters.addValue("ve", 0);
        namedParameters.addValue("mode1", 0);
        namedParameters.addValue("mode2", 0);
        namedParameters.addValue("changed", 1);

        // The caller decides the branch: update when the near-match query found a row and
        // workshiftid is already set, insert otherwise.
        if (update) {
            execUpdateQuery(UPDATE_QUERY, clusterId, loadMode, namedParameters);
        } else {
            // The insert does not return the generated key, so the id is read back by the next
            // statement.
            execUpdateQuery(INSERT_QUERY, clusterId, loadMode, namedParameters);

            // Нам нужно получить id указанный в таблице (автоинкрементный параметр) у вставленного объекта
            Long id = getWorkshiftId(shiftInfo, clusterId, loadMode);
            // The just-inserted row should satisfy the exact-duplicate query with its own values.
            // If it does not, workshiftid stays null and every child row below is written with a
            // null workshiftid.
            shiftInfo.setWorkshiftid(id);
        }


        // Child rows are inserted on both the insert and the update path. A null array is skipped.
        ShiftInfo.User[] users = shiftInfo.getUsers();
        if (users != null) {
            for (ShiftInfo.User user : users) {
                storeUsers(user, shiftInfo, clusterId, loadMode);
            }
        }

        KKM[] kkms = shiftInfo.getKkms();
        if (kkms != null) {
            for (KKM kkm : kkms) {
                storeKKM(kkm, shiftInfo, clusterId, loadMode);
            }
        }

        FailedInput[] failedInputs = shiftInfo.getFailedinput();
        if (failedInputs != null) {
            for (FailedInput failedInput : failedInputs) {
                storeFailedInput(failedInput, shiftInfo, clusterId, loadMode);
            }
        }

        Report[] reports = shiftInfo.getReports();
        // ArrayUtils.isNotEmpty skips both null and zero-length arrays.
        if (ArrayUtils.isNotEmpty(reports)){
            for (Report report : reports) {
                storeReport(report, shiftInfo, clusterId, loadMode);
            }
        }

        // Cashier stats are stored one row per element in array order.
        if (ArrayUtils.isNotEmpty(shiftInfo.getCashierStats())){
            Arrays
                    .stream(shiftInfo.getCashierStats())
                    .forEach(cashierStat -> storeCashierStat(cashierStat, shiftInfo, clusterId, loadMode));
        }

        // Runs only after the header and all child rows are written, so the operation-day service
        // sees the final workshiftid.
        addOperationDayShiftInfo(shiftInfo);

        return shiftInfo;
    }

    private void storeUsers(ShiftInfo.User user, ShiftInfo shiftInfo, String clusterId, LoadMode loadMode) {
        // Built without a backing object, so only the values added below exist as parameters. Each
        // column in USER_INSERT_QUERY must be added explicitly.
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource();
        namedParameters.addValue(CASH_CODE, shiftInfo.getCashCode());
        namedParameters.addValue(SHIFT_NUM, shiftInfo.getShift());
        namedParameters.addValue(STORE_ID, shiftInfo.getStoreId());
        namedParameters.addValue(SHIFT_TYPE, shiftInfo.getType());

        namedParameters.addValue(USER_CODE, user.getUsercode());
        namedParameters.addValue(USER_NAME, user.getUsername());
        namedParameters.addValue("rank", user.getRank());

        namedParameters.addValue("arcpath", shiftInfo.getArcpath());
        namedParameters.addValue("dateincrement", shiftInfo.getDateincrement());

        // Links the user row to the header. workshiftid must have been set by the lookup or by the
        // read-back after insert.
        namedParameters.addValue(WORKSHIFT_ID, shiftInfo.getWorkshiftid());

        execUpdateQuery(USER_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

    private void storeKKM(KKM kkm, ShiftInfo shiftInfo, String clusterId, LoadMode loadMode) {
        // KKM fields are resolved from the kkm object. fillHeader adds the shift's cash, shift
        // number, store and times.
        final CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(kkm);
        fillHeader(shiftInfo, namedParameters);
        namedParameters.addValue(WORKSHIFT_ID, shiftInfo.getWorkshiftid());
        execUpdateQuery(KKM_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

    /**
     * Before the explicit values, fillHeader adds the shift's header fields. The failed input's
     * own fields, including its id, are then set explicitly from the record.
     */
    private void storeFailedInput(FailedInput failedInput, ShiftInfo shiftInfo, String clusterId, LoadMode loadMode) {
        final CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(failedInput);
        fillHeader(shiftInfo, namedParameters);

        namedParameters.addValue(FAILED_INPUT_ID, failedInput.getFailedinputid());
        namedParameters.addValue(WORKSHIFT_ID, shiftInfo.getWorkshiftid());

        namedParameters.addValue("scode", failedInput.getScode());
        namedParameters.addValue("data", failedInput.getData());
        namedParameters.addValue(RAW_DATA, failedInput.getRawdata());
        namedParameters.addValue("inputsource", failedInput.getInputsource());
        namedParameters.addValue("dtime", failedInput.getDtime());
        namedParameters.addValue("success", failedInput.getSuccess());
        namedParameters.addValue("message", failedInput.getMessage());
        namedParameters.addValue("datatype", failedInput.getDatatype());

        execUpdateQuery(FAILED_INPUT_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

    private void storeReport(Report report, ShiftInfo shiftInfo, String clusterId, LoadMode loadMode){
        // fillHeader adds the shift's header fields, and the report's own fields are set
        // explicitly below.
        final CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(report);
        fillHeader(shiftInfo, namedParameters);

        namedParameters.addValue(WORKSHIFT_ID, shiftInfo.getWorkshiftid());

        namedParameters.addValue("name", report.getName());
        namedParameters.addValue("reportdatetime", report.getReportdatetime());
        namedParameters.addValue(RAW_DATA, report.getRawdata());
        namedParameters.addValue("reporttext", report.getReporttext());

        execUpdateQuery(REPORT_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

    private void storeCashierStat(CashierStat cashierStat, ShiftInfo shiftInfo, String clusterId, LoadMode loadMode){
        // Unlike the other child rows, no fillHeader is called here. cashcode and shopcode come
        // from the cashier stat itself, not from the shift.
        final CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(cashierStat);

        namedParameters.addValue(WORKSHIFT_ID, shiftInfo.getWorkshiftid());

        // S_CODE together with workshiftid forms the key list given to the cashier-stat insert
        // builder.
        namedParameters.addValue(S_CODE, cashierStat.getSCode());
        namedParameters.addValue(CASH_CODE, cashierStat.getCashCode());
        namedParameters.addValue(DATE_BEG, cashierStat.getDateBeg());
        namedParameters.addValue(SHOP_CODE, cashierStat.getShopCode());
        namedParameters.addValue(SUM_SALE, cashierStat.getSumSale());
        namedParameters.addValue(SUM_GAIN, cashierStat.getSumGain());
        namedParameters.addValue(SUM_SALE_CASH, cashierStat.getSumSaleCash());
        namedParameters.addValue(SUM_SALE_NON_CASH, cashierStat.getSumSaleNonCash());
        namedParameters.addValue(SUM_SALE_OTHER, cashierStat.getSumSaleOther());
        namedParameters.addValue(SUM_REFUND, cashierStat.getSumRefund());
        namedParameters.addValue(SUM_REFUND_CASH, cashierStat.getSumRefundCash());
        namedParameters.addValue(SUM_REFUND_NON_CASH, cashierStat.getSumRefundNonCash());
        namedParameters.addValue(COUNT_SALE, cashierStat.getCountSale());
        namedParameters.addValue(COUNT_REFUND, cashierStat.getCountRefund());
        namedParameters.addValue(COUNT_STORNO, cashierStat.getCountStorno());
        namedParameters.addValue(COUNT_DISC, cashierStat.getCountDisc());
        namedParameters.addValue(SUM_STORNO, cashierStat.getSumStorno());
        namedParameters.addValue(TIME_ADD_POSITION, cashierStat.getTimeAddPosition());
        namedParameters.addValue(COUNT_POSITION, cashierStat.getCountPosition());


        execUpdateQuery(CASHIER_STAT_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

}
