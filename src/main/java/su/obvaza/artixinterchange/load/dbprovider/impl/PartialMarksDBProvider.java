/*
 * Reads and writes rows of a per-cluster partialmark table. Each row records a quantity of a mark
 * held against a cash register, document and position, and moves through RESERVE, COMMIT and
 * CANCEL states. Every query is a named-parameter template whose schema placeholders are filled by
 * dbNameUtils.replaceDbPrefix from the cluster id and a dynamic load mode for "All", then run on
 * the JdbcTemplate for that mode. getParamsWithPK supplies the shared key of mark id, mark type,
 * cash id, document id and position. The private save adds the remaining columns and picks INSERT
 * for a reservation or the confirm UPDATE for commit and cancel.
 */
package su.obvaza.artixinterchange.load.dbprovider.impl;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Repository;

import su.obvaza.artixinterchange.load.LoadMode;
import su.obvaza.artixinterchange.load.dbprovider.PartialMarkExtractor;
import su.obvaza.artixinterchange.load.domain.ConfirmType;
import su.obvaza.artixinterchange.load.domain.PartialMark;
import su.obvaza.artixinterchange.load.loaders.SQLInsertCreator;

@Repository("partialMarksDBProvider")
public class PartialMarksDBProvider extends DBProvider<PartialMark, PartialMark> implements PartialMarkExtractor {
    private static final String MARK_ID = "markid";
    private static final String MARK_TYPE = "marktype";
    private static final String CASH_ID = "cashid";
    private static final String DOC_ID = "docid";
    private static final String POS_NUM = "posnum";
    private static final String CQUANT = "cquant";
    private static final String OPERATION = "operation";
    private static final String CONFIRM = "confirm";
    private static final String TMCCODE = "tmccode";
    private static final String BARCODE = "barcode";
    private static final String STORE_ID = "storeid";
    private static final String STATUS_DATE = "status_date";
    private static final String RESERVE_ID = "reserveid";

    /**
     * Sums cquant times operation over every non-cancelled row for the same mark, except the
     * caller's own cash, document and position, so the caller sees what other positions hold; for
     * two other rows with cquant 2, operation 1 and cquant 1, operation -1, the result is 2 - 1 =
     * 1.
     */
    private static final String RESERVED_QUANT_SQL = "SELECT SUM(cquant*operation) FROM `${clusterId}${dbname}${storeId}`.partialmark WHERE markid=:markid AND marktype=:marktype AND confirm != 'CANCEL' AND NOT (cashid=:cashid AND docid=:docid AND posnum=:posnum)";
    private static final String GET_SQL = "SELECT * FROM `${clusterId}${dbname}${storeId}`.partialmark WHERE markid=:markid AND marktype=:marktype AND cashid=:cashid AND docid=:docid AND posnum=:posnum";
    /**
     * Also matches cquant, so a row with the same key but a different quantity counts as absent.
     */
    private static final String CHECK_EXISTS_SQL = "SELECT COUNT(*) FROM `${clusterId}${dbname}${storeId}`.partialmark WHERE markid=:markid AND marktype=:marktype AND cashid=:cashid AND docid=:docid AND posnum=:posnum AND cquant=:cquant";
    private static final String INSERT_SQL = new SQLInsertCreator("partialmark", Arrays.asList(MARK_ID, MARK_TYPE, DOC_ID, POS_NUM), true)
            .add(MARK_ID).add(MARK_TYPE).add(CASH_ID).add(DOC_ID).add(POS_NUM).add(CQUANT).add(OPERATION).add(CONFIRM).add(TMCCODE)
            .add(BARCODE).add(STORE_ID).add(STATUS_DATE).add(RESERVE_ID).build();
    /**
     * Only confirm and status_date change, and the row must also match reserveid, so a commit or
     * cancel carrying another reserve id changes nothing.
     */
    private static final String UPDATE_CONFIRM_SQL = "UPDATE `${clusterId}${dbname}${storeId}`.partialmark SET confirm=:confirm, status_date=:status_date WHERE markid=:markid AND marktype=:marktype AND cashid=:cashid AND docid=:docid AND posnum=:posnum AND reserveid=:reserveid";


    /**
     * Builds a fresh mutable map on each call so callers can add further columns; the mark type
     * goes in as its name string.
     */
    private static Map<String, Object> getParamsWithPK(PartialMark obj) {
        Map<String, Object> paramsWith = new HashMap<>();
        paramsWith.put(MARK_ID, obj.getMarkId());
        paramsWith.put(MARK_TYPE, obj.getMarkType().name());
        paramsWith.put(CASH_ID, obj.getCashId());
        paramsWith.put(DOC_ID, obj.getDocId());
        paramsWith.put(POS_NUM, obj.getPosNum());
        return paramsWith;
    }

    /**
     * Ignores storeId; queryForObject needs exactly one row, and a missing row is turned into null
     * instead of an exception, while BeanPropertyRowMapper fills the bean by matching column names
     * to properties.
     */
    @Override
    public PartialMark getById(PartialMark id, String storeId, String clusterId) {
        try {
            LoadMode dynamicLoadMode = getDynamicLoadMode("All");
            return getJdbcTemplate(dynamicLoadMode).queryForObject(dbNameUtils.replaceDbPrefix(GET_SQL, clusterId, dynamicLoadMode), getParamsWithPK(id), new BeanPropertyRowMapper<>(PartialMark.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public PartialMark save(PartialMark obj, String storeId, String clusterId) {
        return null;
    }


    /**
     * Counts rows with the same key and the same quantity and reports true when at least one
     * exists.
     */
    public boolean reserveIsExist(PartialMark obj, String clusterId) {
        Map<String, Object> paramsWithPK = getParamsWithPK(obj);
        paramsWithPK.put(CQUANT, obj.getCquant());
        LoadMode dynamicLoadMode = getDynamicLoadMode("All");
        Integer count = getJdbcTemplate(dynamicLoadMode).queryForObject(dbNameUtils.replaceDbPrefix(CHECK_EXISTS_SQL, clusterId, dynamicLoadMode), paramsWithPK, Integer.class);
        return count > 0;
    }

    /**
     * Passes only the key parameters; when no other non-cancelled row exists SQL SUM returns NULL,
     * so the result can be null rather than zero.
     */
    public BigDecimal getReservedQuant(PartialMark obj, String clusterId) {
        LoadMode dynamicLoadMode = getDynamicLoadMode("All");
        return getJdbcTemplate(dynamicLoadMode).queryForObject(dbNameUtils.replaceDbPrefix(RESERVED_QUANT_SQL, clusterId, dynamicLoadMode), getParamsWithPK(obj), BigDecimal.class);
    }

    private int save(PartialMark obj, ConfirmType confirm, String shopId, String clusterId, boolean isUpdate) {
        LoadMode dynamicLoadMode = getDynamicLoadMode("All");
        final Map<String, Object> paramsWithPK = getParamsWithPK(obj);
        paramsWithPK.put(CQUANT, obj.getCquant());
        paramsWithPK.put(OPERATION, obj.getOperation());
        paramsWithPK.put(CONFIRM, confirm.name());
        paramsWithPK.put(TMCCODE, obj.getTmccode());
        paramsWithPK.put(BARCODE, obj.getBarcode());
        paramsWithPK.put(STORE_ID, shopId);
        // A missing status date defaults to the current time, so every write stamps one.
        paramsWithPK.put(STATUS_DATE, obj.getStatusDate() == null ? new Date() : obj.getStatusDate());
        paramsWithPK.put(RESERVE_ID, obj.getReserveId());
        // update returns the number of affected rows; for commit and cancel, 0 means no row
        // matched the key and reserve id, and the extra insert-only parameters are simply not
        // referenced by the UPDATE text.
        return getJdbcTemplate(dynamicLoadMode).update(dbNameUtils.replaceDbPrefix(isUpdate ? UPDATE_CONFIRM_SQL : INSERT_SQL, clusterId, dynamicLoadMode), paramsWithPK);
    }

    /**
     * Inserts a new row in RESERVE state and discards the affected-row count.
     */
    public void reserve(PartialMark obj, String shopId, String clusterId) {
        save(obj, ConfirmType.RESERVE, shopId, clusterId, false);
    }

    /**
     * Sets the matching reservation to COMMIT and returns how many rows changed.
     */
    public int commit(PartialMark obj, String shopId, String clusterId) {
        return save(obj, ConfirmType.COMMIT, shopId, clusterId, true);
    }

    /**
     * Sets the matching reservation to CANCEL, after which that row no longer counts in
     * getReservedQuant.
     */
    public int cancel(PartialMark obj, String shopId, String clusterId) {
        return save(obj, ConfirmType.CANCEL, shopId, clusterId, true);
    }

    @Override
    protected PartialMark createObject(LoadMode loadMode, ResultSet rs, String clusterId) throws SQLException {
        return null;
    }

    /**
     * Looks up the exact row for the given key through getById with no store id, returning null
     * when absent.
     */
    public PartialMark find(PartialMark obj, String clusterId) {
        return getById(obj, null, clusterId);
    }
}
