package su.obvaza.artixinterchange.load.dbprovider.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Repository;

import su.obvaza.artixinterchange.load.LoadMode;
import su.obvaza.artixinterchange.load.dbprovider.WorkshiftExtractor;
import su.obvaza.artixinterchange.load.domain.CashierStat;
import su.obvaza.artixinterchange.load.domain.FailedInput;
import su.obvaza.artixinterchange.load.domain.KKM;
import su.obvaza.artixinterchange.load.domain.Report;
import su.obvaza.artixinterchange.load.domain.ShiftInfo;
import su.obvaza.artixinterchange.load.util.ColumnAnnotationRowMapper;
import su.obvaza.cashserver.core.cashregistry.dao.SaleInfoRepository;
import su.obvaza.cashserver.core.cashregistry.domain.operation.day.OperationDocuments;
import su.obvaza.cashserver.core.cashregistry.domain.operation.day.OperationVats;
import su.obvaza.cashserver.core.cashregistry.domain.operation.day.Workshift;

/**
 * Reads workshift rows together with their child tables. Every SQL string here carries
 * ${clusterId}${dbname}${storeId} placeholders, which dbNameUtils.replaceDbPrefix resolves before
 * the query runs.
 */
@Repository
public class ShiftInfoDBProvider extends DBProvider<ShiftInfo, Long> implements WorkshiftExtractor {
    private static final Logger log = LoggerFactory.getLogger(ShiftInfoDBProvider.class);
    private static final String PARAM_NAME_WORKSHIFTID = "workshiftid";
    private static final String PARAM_CASHCODE = "cashCode";
    private static final String PARAM_STORE_ID = "storeId";
    /**
     * Matches shifts that overlap the half-open day [startDate, endDate): those that began in it,
     * those that ended in it, and every still-open shift (time_end null) whatever its start. The
     * inner parentheses keep the storeId filter applied to all three branches.
     */
    private static final String FIND_WORKSHIFTS_BY_DATE_AND_STORE_ID_QUERY = "SELECT * FROM `${clusterId}${dbname}${storeId}`.`workshift` WHERE (`time_beg` >= :startDate and `time_beg` < :endDate or (`time_end` >= :startDate and `time_end` < :endDate or `time_end` is null)) and `storeId` = :storeId";
    /**
     * Uses the same day-overlap window as the store query, with an added cashCode filter. The time
     * columns also get camel-case aliases.
     */
    private static final String FIND_WORKSHIFTS_BY_DATE_AND_CASHCODE_AND_STORE_ID_QUERY = "SELECT *, `time_beg` as timeBeg, `time_end` as timeEnd FROM `${clusterId}${dbname}${storeId}`.`workshift` WHERE (`time_beg` >= :startDate and `time_beg` < :endDate or (`time_end` >= :startDate and `time_end` < :endDate or `time_end` is null)) and `storeId` = :storeId and `cashCode` = :cashCode";
    private static final String UPDATE_WORKSHIFTS_BY_TIME_END = "update `${clusterId}${dbname}${storeId}`.`workshift` set `time_end`=:time_end, `changed`=1 where `workshiftid`=:workshiftid";

    @Autowired
    private SaleInfoRepository saleInfoRepository;

    public ShiftInfoDBProvider() {
        selectSQL = "select * from `${clusterId}${dbname}${storeId}`.workshift";
        clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.workshift");
        clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.`users`");
        clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.`kkm`");
        clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.`failedinput`");
        clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.`report`");
        clearSQLs.add("delete from `${clusterId}${dbname}${storeId}`.`cashierstats`");
    }

    @Override
    protected ShiftInfo createObject(LoadMode loadMode, ResultSet rs, String clusterId) throws SQLException {
        ShiftInfo info = new ShiftInfo();

        info.setCashId(rs.getString("cashId"));
        info.setCashCode(rs.getString("cashCode"));
        info.setCheckNum1(rs.getInt("checkNum1"));
        info.setCheckNum2(rs.getInt("checkNum2"));
        info.setShift(rs.getInt("shiftnum"));
        info.setSumGain(rs.getBigDecimal("sumGain"));
        info.setSumSale(rs.getBigDecimal("sumSale"));
        info.setSumDrawer(rs.getBigDecimal("sumDrawer"));
        info.setTimeBeg(rs.getTimestamp("time_Beg"));
        info.setTimeEnd(rs.getTimestamp("time_End"));
        // rs.getInt returns 0 for SQL NULL. Columns read through NullableResultSetUtils are the
        // ones meant to keep NULL distinct from 0, while checkNum1, checkNum2, shiftnum and
        // dateincrement still read NULL as 0.
        info.setType(NullableResultSetUtils.getInteger(rs, "shiftType"));
        info.setUserCode(rs.getString("scode"));

        info.setShopcode(rs.getString("shopcode"));
        info.setArcpath(rs.getString("arcpath"));
        info.setVersion(rs.getString("version"));
        info.setRevision(rs.getString("revision"));
        info.setDateincrement(rs.getInt("dateincrement"));
        info.setPostype(NullableResultSetUtils.getInteger(rs, "postype"));
        info.setFirstchecktime(rs.getTimestamp("firstchecktime"));
        info.setSumsalecash(rs.getBigDecimal("sumsalecash"));
        info.setSumsalenoncash(rs.getBigDecimal("sumsalenoncash"));
        info.setSumsaleother(rs.getBigDecimal("sumsaleother"));
        info.setSumgaincash(rs.getBigDecimal("sumgaincash"));
        info.setSumgainnoncash(rs.getBigDecimal("sumgainnoncash"));
        info.setSumrefund(rs.getBigDecimal("sumrefund"));
        info.setSumrefundcash(rs.getBigDecimal("sumrefundcash"));
        info.setSumrefundnoncash(rs.getBigDecimal("sumrefundnoncash"));
        info.setCountsale(NullableResultSetUtils.getInteger(rs, "countsale"));
        info.setCountrefund(NullableResultSetUtils.getInteger(rs, "countrefund"));

        Map<String, Object> param = new HashMap<>();
        // This one parameter map is shared by all five child queries below.
        param.put(PARAM_NAME_WORKSHIFTID, rs.getInt(PARAM_NAME_WORKSHIFTID));

        // A shift with no child rows gets an empty array, not null.
        info.setKkms(getJdbcTemplate(loadMode)
                .query(dbNameUtils.replaceDbPrefix("select * from `${clusterId}${dbname}${storeId}`.`kkm` where workshiftid=:workshiftid", clusterId, loadMode),
                        param, new BeanPropertyRowMapper<>(KKM.class))
                .toArray(new KKM[0]));
        info.setUsers(getJdbcTemplate(loadMode)
                .query(dbNameUtils.replaceDbPrefix("select * from `${clusterId}${dbname}${storeId}`.`users` where workshiftid=:workshiftid", clusterId, loadMode),
                        param, new BeanPropertyRowMapper<>(ShiftInfo.User.class))
                .toArray(new ShiftInfo.User[0]));
        info.setFailedinput(getJdbcTemplate(loadMode)
                .query(dbNameUtils.replaceDbPrefix("select * from `${clusterId}${dbname}${storeId}`.`failedinput` where workshiftid=:workshiftid", clusterId, loadMode),
                        param, new BeanPropertyRowMapper<>(FailedInput.class))
                .toArray(new FailedInput[0]));
        info.setReports(getJdbcTemplate(loadMode)
                .query(dbNameUtils.replaceDbPrefix("select * from `${clusterId}${dbname}${storeId}`.`report` where workshiftid=:workshiftid", clusterId, loadMode),
                        param, new BeanPropertyRowMapper<>(Report.class))
                .toArray(new Report[0]));
        info.setCashierStats(getJdbcTemplate(loadMode)
                .query(dbNameUtils.replaceDbPrefix("select * from `${clusterId}${dbname}${storeId}`.`cashierstats` where workshiftid=:workshiftid", clusterId, loadMode),
                        param, new BeanPropertyRowMapper<>(CashierStat.class))
                .toArray(new CashierStat[0]));

        return info;
    }

    @Override
    public ShiftInfo getById(Long id, String storeId, String clusterId) {
        return null;
    }

    /*
     * Cluster save for shiftinfo currently not implemented
     * */
    @Override
    public ShiftInfo save(ShiftInfo obj, String storeId, String clusterId) {
        return null;
    }


    /**
     * Закрывает livedata не зависимо от storeid.
     *
     * @param workshiftId workshiftid in livedata
     * @return true - updated, false - not updated (no id given or shift already closed)
     */
    public boolean closeWorkshift(Integer workshiftId, String clusterId) {

        boolean result = false;

        if (workshiftId != null) {

            LoadMode loadMode = getDynamicLoadMode("All");
            Map<String, Object> param = new HashMap<>();
            // The close time is taken when the method is called, in the JVM's default time zone.
            param.put("time_end", LocalDateTime.now());
            param.put("workshiftid", workshiftId);

            ShiftInfo shiftInfo = getJdbcTemplate(loadMode)
                    .queryForObject(
                            dbNameUtils.replaceDbPrefix(
                                    "select * from `${clusterId}${dbname}${storeId}`.`workshift` where `workshiftid`=:workshiftid",
                                    clusterId,
                                    loadMode),
                            param,
                            new BeanPropertyRowMapper<>(ShiftInfo.class));

            // A shift that already has an end time is left as is, so its first close time is kept.
            if (shiftInfo.getTimeEnd() != null) {
                return result;
            }

            closeByWorkshift(clusterId, loadMode, param);
            result = true;
        }
        return result;
    }

    /**
     * Expects param to contain both time_end and workshiftid.
     */
    private void closeByWorkshift(String clusterId, LoadMode loadMode, Map<String, Object> param) {
        getJdbcTemplate(loadMode)
                .update(
                        dbNameUtils.replaceDbPrefix(
                                UPDATE_WORKSHIFTS_BY_TIME_END,
                                clusterId,
                                loadMode),
                        param);
    }

    /**
     * For date D, the window runs from D inclusive to D plus one day exclusive.
     */
    public List<Workshift> findWorkshiftsByStoreIdAndDate(String storeId, LocalDate date) {
        LoadMode loadMode = getDynamicLoadMode("All");
        Map<String, Object> params = new HashMap<>();
        params.put("startDate", date);
        params.put("endDate", date.plusDays(1));
        params.put(PARAM_STORE_ID, storeId);

        return getJdbcTemplate(loadMode)
                .query(dbNameUtils.replaceDbPrefix(FIND_WORKSHIFTS_BY_DATE_AND_STORE_ID_QUERY, "", loadMode),
                        params, new BeanPropertyRowMapper<>(Workshift.class));
    }

    public List<Workshift> findWorkshiftsByStoreIdAndCashCodeAndDate(String storeId, String cashCode, LocalDate date) {
        LoadMode loadMode = getDynamicLoadMode("All");
        Map<String, Object> params = new HashMap<>();
        params.put("startDate", date);
        params.put("endDate", date.plusDays(1));
        params.put(PARAM_CASHCODE, cashCode);
        params.put(PARAM_STORE_ID, storeId);

        return getJdbcTemplate(loadMode)
                .query(dbNameUtils.replaceDbPrefix(FIND_WORKSHIFTS_BY_DATE_AND_CASHCODE_AND_STORE_ID_QUERY, "", loadMode),
                        params, new BeanPropertyRowMapper<>(Workshift.class));
    }

    /**
     * Returns one shift for a register and shift number. Without dateFromCash it takes the one
     * that started last. With dateFromCash it takes the one whose time_beg lies closest to that
     * moment, before or after, measured in seconds. LIMIT 1 keeps queryForObject to one row, and a
     * missing match raises EmptyResultDataAccessException.
     */
    public Workshift findWorkshiftsByShiftnumIndex(String storeId, String cashCode, Integer shiftNum, Date dateFromCash) {
        LoadMode loadMode = getDynamicLoadMode("All");
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_STORE_ID, storeId);
        params.put(PARAM_CASHCODE, cashCode);
        params.put("shiftNum", shiftNum);
        String sqlDateCondition = " ORDER BY time_beg DESC limit 1";
        if (dateFromCash != null) {
            params.put("dateFromCash", dateFromCash);
            // UNIX_TIMESTAMP is MySQL syntax. EXTRACT(EPOCH FROM ...) serves the other load modes.
            if (loadMode == LoadMode.GLOBAL_MYSQL || loadMode == LoadMode.STORE_MYSQL) {
                sqlDateCondition = " ORDER BY ABS(UNIX_TIMESTAMP(time_beg) - UNIX_TIMESTAMP(:dateFromCash)) ASC limit 1";
            } else {
                sqlDateCondition = " ORDER BY ABS(EXTRACT(EPOCH FROM (time_beg - :dateFromCash))) ASC limit 1";
            }
        }
        // The ORDER BY/LIMIT clause is appended after the WHERE filters.
        return getJdbcTemplate(loadMode).queryForObject(dbNameUtils.replaceDbPrefix(selectSQL + " WHERE shiftnum = :shiftNum and cashcode = :cashCode and `storeId` = :storeId" + sqlDateCondition, "", loadMode),
                params, new BeanPropertyRowMapper<>(Workshift.class));
    }

    public String getStoreIdByWorkshiftId(Long workshiftId) {
        LoadMode loadMode = getDynamicLoadMode("All");
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_NAME_WORKSHIFTID, workshiftId);

        // Exactly one row is expected. No row or several rows make queryForObject throw.
        return getJdbcTemplate(loadMode).queryForObject(dbNameUtils.replaceDbPrefix("SELECT `storeId` FROM `${clusterId}${dbname}${storeId}`.workshift WHERE workshiftid = :workshiftid",
                "", loadMode), params, String.class);
    }

    /**
     * The id list is expanded into the IN clause. Because of the LEFT JOIN, documents without a
     * certificate still appear with paymentSum null, and a document with several certificates
     * appears once per certificate.
     */
    public List<OperationDocuments> findOperationDocumentsByWorkshiftId(List<String> workshiftIds) {

        LoadMode loadMode = getDynamicLoadMode("All");
        Map<String, Object> params = new HashMap<>();
        params.put("workshiftids", workshiftIds);

        return getJdbcTemplate(loadMode).query(
                dbNameUtils.replaceDbPrefix(
                        "select d.doctype, d.sumcash, d.closed, d.closewithoutprint as closeWithoutPrint, " +
                                "c.paymentsum as paymentSum from `${clusterId}${dbname}${storeId}`.document d " +
                                "LEFT JOIN`${clusterId}${dbname}${storeId}`.certificate c " +
                                "ON d.documentid = c.documentid " +
                                "where d.workshiftid IN (:workshiftids)",
                        "",
                        loadMode
                ),
                params,
                new BeanPropertyRowMapper<>(OperationDocuments.class)
        );
    }

    /**
     * The INNER JOIN drops documents that have no goods items. Sums are grouped per document type
     * and rate, using only the vatrate1 and vatsum1 columns.
     */
    public List<OperationVats> findOperationVatsByWorkshiftId(List<String> workshiftIds) {
        LoadMode loadMode = getDynamicLoadMode("All");
        Map<String, Object> params = new HashMap<>();
        params.put("workshiftids", workshiftIds);

        return getJdbcTemplate(loadMode).query(
                dbNameUtils.replaceDbPrefix(
                        "select d.doctype, g.vatrate1 as vatrate, sum(g.vatsum1) as vatsum from `${clusterId}${dbname}${storeId}`.document d " +
                                "INNER JOIN `${clusterId}${dbname}${storeId}`.goodsitem g " +
                                "ON d.documentid = g.documentid " +
                                "where d.workshiftid IN (:workshiftids) " +
                                "group by d.doctype, vatrate",
                        "",
                        loadMode
                ),
                params,
                new BeanPropertyRowMapper<>(OperationVats.class)
        );
    }

    /**
     * "Last" here means the highest shiftnum, not the latest time. Only shiftnum, checknum2,
     * time_beg and time_end are selected, so the other ShiftInfo fields stay unset. Returns null
     * when the register has no shift.
     */
    public ShiftInfo findLastWorkshiftByStoreIdAndCashCode(String storeId, String cashCode) {

        LoadMode loadMode = getDynamicLoadMode("All");
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_STORE_ID, storeId);
        params.put("cashcode", cashCode);

        try {
            return getJdbcTemplate(loadMode).queryForObject(
                    dbNameUtils.replaceDbPrefix(
                            "select w.`shiftnum`, w.`checknum2`, w.`time_beg`, w.`time_end` from `${clusterId}${dbname}${storeId}`.`workshift` w " +
                                    "WHERE `storeId`=:storeId AND `cashcode`=:cashcode " +
                                    "ORDER by `shiftnum` DESC LIMIT 1",
                            "",
                            loadMode
                    ),
                    params,
                    ColumnAnnotationRowMapper.newInstance(ShiftInfo.class)
            );
        } catch (EmptyResultDataAccessException e) {
            log.info(String.format("Shift not found for cash %s", cashCode));
            return null;
        }
    }
}
