package su.obvaza.artixinterchange.load.dbprovider.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import su.obvaza.artixinterchange.domain.ExciseMark;
import su.obvaza.artixinterchange.domain.ExciseType;
import su.obvaza.artixinterchange.load.LoadMode;
import su.obvaza.artixinterchange.load.dbprovider.RemainExcisemarkExtractor;
import su.obvaza.artixinterchange.load.loaders.SQLInsertCreator;

@Repository("excisemarksDBProvider")
public class ExcisemarksDBProvider extends DBProvider<List<ExciseMark>, Collection<ExciseMark>> implements RemainExcisemarkExtractor {
    private static final String EXCISEMARKID = "excisemarkid";
    private static final String TMCCODE = "tmccode";
    private static final String BARCODE = "barcode";
    private static final String STOREID = "storeid";
    private static final String EXCISETYPE = "excisetype";
    private static final String RESERVE_ID = "reserveid";
    private static final String STATUS = "status";
    private static final String STATUS_DATE = "status_date";
    private static final String IDENTIFIER = "identifier";

    private static final Logger log = LoggerFactory.getLogger(ExcisemarksDBProvider.class);

    /**
     * Gives at most one row for one mark id and type. It is the row with the latest status_date,
     * and on a tie the one with the highest id.
     */
    private static final String BY_IDS_SQL = "SELECT a.* FROM `${clusterId}${dbname}${storeId}`.excisemarks a "
            + "INNER JOIN ("
            + "SELECT excisemarkid, excisetype, MAX(status_date) status_date "
            + "FROM `${clusterId}${dbname}${storeId}`.excisemarks WHERE excisemarkid=:excisemarkid AND excisetype=:excisetype "
            + "GROUP BY excisemarkid, excisetype"
            + ") b ON a.excisemarkid = b.excisemarkid AND a.excisetype=b.excisetype AND a.status_date = b.status_date ORDER BY a.id DESC LIMIT 1";
    /**
     * Gives every row for the mark, newest status first and then highest id. getByIds binds one id
     * per call.
     */
    public final static String  BY_IDS_SQL_WITHOUT_TIME = "SELECT * FROM `${clusterId}${dbname}${storeId}`.excisemarks WHERE (excisemarkid) IN (:excisemarkid) AND excisetype=:excisetype ORDER BY status_date DESC, id DESC";
    /**
     * Each row adds +1 for status 2 or 4 and -1 for status 3, because MOD(status,2)*-2+1 is 1 for
     * even and -1 for odd. Example: statuses 2, 3, 4 sum to 1. With no rows, COALESCE gives 0.
     * Only rows strictly after the date count. ${barcode} must be replaced with a column name
     * before the query runs.
     */
    private static final String GET_REMAINS_SQL = "SELECT COALESCE(SUM((MOD(status, 2)*-2)+1), 0) FROM `${clusterId}${dbname}${storeId}`.excisemarks WHERE status_date>:date AND "
            + "storeid=:storeid AND ${barcode}=:barcode AND status IN (2, 3, 4)";
    /**
     * Deletes only the row that matches all five values.
     */
    private static final String DELETE_RESERVE_SQL = "DELETE FROM `${clusterId}${dbname}${storeId}`.excisemarks WHERE excisemarkid=:excisemarkid AND excisetype=:excisetype "
            + "AND identifier=:identifier AND reserveid=:reserveid AND status=:status";
    /**
     * An existing status 1 or 2 for the same mark, type and identifier blocks a new insert in
     * save.
     */
    private static final String FIND_STATUS = "SELECT * FROM `${clusterId}${dbname}${storeId}`.excisemarks WHERE excisemarkid=:excisemarkid AND excisetype=:excisetype "
            + "AND identifier=:identifier AND (status=1 OR status=2) LIMIT 1";
    
    private static final String INSERT_SQL = new SQLInsertCreator("excisemarks", Arrays.asList("id"), true)
            .add(EXCISEMARKID)
            .add(STATUS)
            .add(IDENTIFIER)
            .add(TMCCODE)
            .add(BARCODE)
            .add(STOREID)
            .add(STATUS_DATE)
            .add(EXCISETYPE)
            .add(RESERVE_ID)
            .build();

    private static RowMapper<ExciseMark> getRowMapper() {
        return new RowMapper<ExciseMark>() {
            @Override
            public ExciseMark mapRow(ResultSet rs, int rowNum) throws SQLException {
                ExciseMark exciseMark = new ExciseMark();
                exciseMark.setExciseMarkId(rs.getString(EXCISEMARKID));
                exciseMark.setExciseType(ExciseType.fromString(rs.getString(EXCISETYPE)));
                exciseMark.setStatus(rs.getInt(STATUS));
                exciseMark.setIdentifier(rs.getString(IDENTIFIER));
                exciseMark.setTmccode(rs.getString(TMCCODE));
                exciseMark.setBarcode(rs.getString(BARCODE));
                exciseMark.setStatusDate(rs.getTimestamp(STATUS_DATE));
                exciseMark.setReserveId(rs.getString(RESERVE_ID));
                exciseMark.setId(rs.getInt("id"));
                exciseMark.setStoreid(rs.getString(STOREID));
                return exciseMark;
            }
        };
    }

    @Override
    public List<ExciseMark> getById(Collection<ExciseMark> ids, String storeId, String clusterId) {
        // The results are collected in a HashSet, so duplicates under ExciseMark.equals are
        // dropped and order is lost. The four-argument variant keeps every row in query order.
        return new ArrayList<>(getByIds(ids, clusterId, BY_IDS_SQL, new HashSet<ExciseMark>()));
    }

    @Override
    public List<ExciseMark> getById(Collection<ExciseMark> ids, String storeId, String clusterId, String sql) {
        return new ArrayList<>(getByIds(ids, clusterId, sql, new ArrayList<ExciseMark>()));
    }
    
    /**
     * Runs one query per key. The same parameter map is reused, and each pass overwrites both
     * entries. A null type defaults to ALCOHOL, as it does everywhere in this class.
     */
    private Collection<ExciseMark> getByIds(Collection<ExciseMark> ids, String clusterId, String sql, Collection<ExciseMark> result) {
        LoadMode loadMode = getDynamicLoadMode("All");
        Map<String, Object> param = new HashMap<>();
        for (ExciseMark key : ids) {
            param.put(EXCISEMARKID, key.getExciseMarkId());
            String exciseType = key.getExciseType() == null ? ExciseType.ALCOHOL.name() : key.getExciseType().name();
            param.put(EXCISETYPE, exciseType);
            try {
                result.addAll(getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(sql, clusterId, loadMode), param, getRowMapper()));
            } catch (EmptyResultDataAccessException e) {
                log.trace("Not found excisemarks for type = {} and ids = {}", exciseType, key.getExciseMarkId());
            }
        }
        return result;
    }

    @Override
    protected List<ExciseMark> createObject(LoadMode loadMode, ResultSet rs, String clusterId) throws SQLException {
        return Collections.emptyList();
    }

    @Override
    public List<ExciseMark> save(List<ExciseMark> obj, String storeId, String clusterId) {
        // The load mode is resolved once for the whole list. Each row gets its own new Date() as
        // its status date.
        LoadMode loadMode = getDynamicLoadMode("All");
        for (ExciseMark exciseMarkStatus : obj) {
            save(exciseMarkStatus, storeId, clusterId, loadMode, new Date());
        }
        return obj;
    }

    /**
     * The tmccode is bound under the barcode parameter name, because the SQL uses :barcode for
     * whichever column replaced ${barcode}.
     */
    public int getRemainsByTmccode(String tmccode, Date actualDate, String shopId, String clusterId) {
        return getRemains(tmccode, actualDate, shopId, clusterId,
                GET_REMAINS_SQL.replace("${barcode}", TMCCODE)
                );
    }
    
    public int getRemainsByBarcode(String barcode, Date actualDate, String shopId, String clusterId) {
        return getRemains(barcode, actualDate, shopId, clusterId,
                GET_REMAINS_SQL.replace("${barcode}", BARCODE)
                );
    }
    
    private int getRemains(String barcode, Date actualDate, String shopId, String clusterId, String sql) {
        Map<String, Object> params = new HashMap<>();
        params.put(BARCODE, barcode);
        params.put("date", actualDate);
        params.put(STOREID, shopId);
        try {
            LoadMode loadMode = getDynamicLoadMode("All");
            return getJdbcTemplate(loadMode).queryForObject(dbNameUtils.replaceDbPrefix(sql, clusterId, loadMode), params, Integer.class);
        } catch (EmptyResultDataAccessException e) {
            // SUM with COALESCE always returns one row, so this only covers an empty result.
            return 0;
        }
    }
    
    public int deleteReserve(ExciseMark em, String shopId, String clusterId) {
        // Deletes only when the identifier and reserve id are both non-empty and the status is 4
        // or 6. Otherwise it returns -1, which differs from 0 rows deleted.
        if(StringUtils.isNotEmpty(em.getIdentifier()) && StringUtils.isNotEmpty(em.getReserveId())
                && (em.getStatus() == 4 || em.getStatus() == 6) ) {
            LoadMode loadMode = getDynamicLoadMode("All");
            Map<String, Object> param = new HashMap<>();
            param.put(EXCISEMARKID, em.getExciseMarkId());
            param.put(EXCISETYPE, em.getExciseType() == null ? ExciseType.ALCOHOL.name() : em.getExciseType().name());
            param.put(IDENTIFIER, em.getIdentifier());
            param.put(RESERVE_ID, em.getReserveId());
            // Status 4 removes the matching status-3 row, and status 6 removes the matching
            // status-5 row.
            param.put(STATUS, em.getStatus() == 4 ? 3 : 5);
            
            return getJdbcTemplate(loadMode).update(dbNameUtils.replaceDbPrefix(DELETE_RESERVE_SQL, clusterId, loadMode), param);
        }
        return -1;
    }
    
    public ExciseMark save(ExciseMark exciseMark, String storeId, String clusterId, Date statusDate) {
        LoadMode loadMode = getDynamicLoadMode("All");
        return save(exciseMark, storeId, clusterId, loadMode, statusDate);
    }

    private ExciseMark save(ExciseMark exciseMark, String storeId, String clusterId, LoadMode loadMode, Date statusDate) {
        // If the mark already has status 1 or 2 for this identifier and type, nothing is inserted.
        // The stored row is returned instead of the argument.
        ExciseMark existingExciseMark = findStatus(exciseMark, clusterId, loadMode);
        if (existingExciseMark != null) {
            log.warn("The excise mark status has not been unloaded, because the excise mark has already been sold or returned in this document");
            return existingExciseMark;
        }
        Map<String, Object> param = new HashMap<String, Object>();
        param.put(EXCISEMARKID, exciseMark.getExciseMarkId());
        param.put(STATUS, exciseMark.getStatus());
        param.put(IDENTIFIER, exciseMark.getIdentifier());
        param.put(TMCCODE, exciseMark.getTmccode());
        param.put(BARCODE, exciseMark.getBarcode());
        // storeid comes from the argument, not from the mark.
        param.put(STOREID, storeId);
        param.put(STATUS_DATE, statusDate);
        param.put(EXCISETYPE, exciseMark.getExciseType() == null ? ExciseType.ALCOHOL.name() : exciseMark.getExciseType().name());
        param.put(RESERVE_ID, exciseMark.getReserveId());
        
        getJdbcTemplate(loadMode).update(dbNameUtils.replaceDbPrefix(INSERT_SQL, clusterId, loadMode), param);
        return exciseMark;
    }

    public ExciseMark findStatus(ExciseMark exciseMark, String clusterId, LoadMode loadMode) {
        try {
            Map<String, Object> param = new HashMap<String, Object>();
            param.put(EXCISEMARKID, exciseMark.getExciseMarkId());
            param.put(IDENTIFIER, exciseMark.getIdentifier());
            param.put(EXCISETYPE, exciseMark.getExciseType() == null ? ExciseType.ALCOHOL.name() : exciseMark.getExciseType().name());
            // Mapped by bean property names, not by getRowMapper. No row gives null.
            return getJdbcTemplate(loadMode).queryForObject(dbNameUtils.replaceDbPrefix(FIND_STATUS, clusterId, loadMode), param,
                    new BeanPropertyRowMapper<ExciseMark>(ExciseMark.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }
}
