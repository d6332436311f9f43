/*
 * Reads and writes cashier answer rows in the cashierresponse table through the JDBC support
 * inherited from DBProvider. Each public method first picks a load mode with
 * getDynamicLoadMode("All"). That mode selects the data source, and dbNameUtils fills the schema
 * placeholders of the SQL from a cluster id and the same mode. Reads go through one shared row
 * mapper. Writes insert one row per object, so the list saves loop over the single-object save.
 */
package su.obvaza.artixinterchange.load.dbprovider.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import su.obvaza.artixinterchange.domain.CashierResponse;
import su.obvaza.artixinterchange.load.LoadMode;
import su.obvaza.artixinterchange.load.dbprovider.CashierResponseDBProviderApi;
import su.obvaza.artixinterchange.load.loaders.SQLInsertCreator;

@Repository("cashirResponsesDBProvider")
public class CashierResponseDBProvider extends DBProvider<List<CashierResponse>, Collection<CashierResponse>> implements CashierResponseDBProviderApi {
    /**
     * Column names shared by the row mapper, the insert builder and the parameter map in save, so
     * each constant has to match a real column of the table.
     */
    private static final String CASHIER_RESPONSE_ID = "cashierresponseid";
    private static final String CASH_CODE = "cashcode";
    private static final String CLUSTER_ID = "clusterid";
    private static final String SHOP_CODE = "shopcode";
    private static final String QUESTION_ID = "questionid";
    private static final String ANSWER = "answer";
    private static final String ANSWER_DATE = "answerdate";
    /**
     * The schema part is a template that replaceDbPrefix fills before the query runs, and the id
     * list binds to the :cashierresponseids IN list. Rows come back ordered by update_time, not in
     * the order the ids were given.
     */
    private static final String BY_IDS_SQL = "SELECT * FROM `${clusterId}${dbname}${storeId}`.cashierresponse WHERE " + "cashierresponseid IN (:cashierresponseids) ORDER BY update_time";
    /**
     * Built once at class load from the same column constants that save uses as parameter keys,
     * with cashierresponseid given as the key column list.
     */
    private static final String INSERT_SQL = new SQLInsertCreator("cashierresponse", Arrays.asList(CASHIER_RESPONSE_ID), true)
            .add(CASHIER_RESPONSE_ID)
            .add(CASH_CODE)
            .add(CLUSTER_ID)
            .add(SHOP_CODE)
            .add(QUESTION_ID)
            .add(ANSWER)
            .add(ANSWER_DATE)
            .build();
    private static final String GET_ALL = "SELECT * FROM `${clusterId}${dbname}${storeId}`.cashierresponse";

    @Override
    public List<CashierResponse> getById(Collection<CashierResponse> ids, String storeId, String clusterId) {
        try {
            LoadMode loadMode = getDynamicLoadMode("All");
            // Only the id of each given object is used as a key, and duplicates go into the IN
            // list unchanged.
            List<Long> keyList = new ArrayList<>(ids.size());
            for (CashierResponse key : ids) {
                keyList.add(key.getCashierResponseId());
            }
            Map<String, Object> param = new HashMap<>();
            param.put("cashierresponseids", keyList);
            return getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(BY_IDS_SQL, clusterId, loadMode), param, getRowMapper());
        } catch (EmptyResultDataAccessException ex) {
            return new ArrayList<>();
        }
    }

    /**
     * Inserts the elements one at a time, each with its own load-mode lookup and template, and
     * returns the same list instance. A failing element throws and stops the loop at that point.
     */
    public List<CashierResponse> save(List<CashierResponse> obj) {
        for (CashierResponse cashierResponse : obj) {
            save(cashierResponse);
        }
        return obj;
    }

    @Override
    protected List<CashierResponse> createObject(LoadMode loadMode, ResultSet rs, String clusterId) throws SQLException {
        return Collections.emptyList();
    }

    /**
     * Builds a new anonymous mapper on each call, and that mapper copies every column into a fresh
     * CashierResponse.
     */
    private static RowMapper<CashierResponse> getRowMapper() {
        return new RowMapper<CashierResponse>() {
            @Override
            public CashierResponse mapRow(ResultSet rs, int rowNum) throws SQLException {
                CashierResponse cashierResponse = new CashierResponse();
                cashierResponse.setCashierResponseId(rs.getLong(CASHIER_RESPONSE_ID));
                cashierResponse.setAnswer(rs.getString(ANSWER));
                cashierResponse.setAnswerDate(rs.getTimestamp(ANSWER_DATE));
                cashierResponse.setCashCode(rs.getString(CASH_CODE));
                cashierResponse.setClusterId(rs.getString(CLUSTER_ID));
                // getInt gives 0 for a SQL NULL, so a missing question id reads as 0. The id
                // behaves the same way through getLong.
                cashierResponse.setQuestionId(rs.getInt(QUESTION_ID));
                cashierResponse.setShopCode(rs.getString(SHOP_CODE));
                return cashierResponse;
            }
        };
    }

    /**
     * Loads every row of the table for the given cluster, with no filter or ordering.
     */
    public List<CashierResponse> getAll(String clusterId) {
        LoadMode loadMode = getDynamicLoadMode("All");
        return getJdbcTemplate(loadMode).query(dbNameUtils.replaceDbPrefix(GET_ALL, clusterId, loadMode), getRowMapper());
    }

    /**
     * The storeId and clusterId arguments are not used here. Each row's target schema comes from
     * that object's own clusterId in the single-object save.
     */
    @Override
    public List<CashierResponse> save(List<CashierResponse> obj, String storeId, String clusterId) {
        return save(obj);
    }

    public CashierResponse save(CashierResponse cashierResponse) {
        LoadMode loadMode = getDynamicLoadMode("All");
        Map<String, Object> param = new HashMap<>();
        param.put(CASHIER_RESPONSE_ID, cashierResponse.getCashierResponseId());
        param.put(ANSWER, cashierResponse.getAnswer());
        param.put(ANSWER_DATE, cashierResponse.getAnswerDate());
        param.put(CASH_CODE, cashierResponse.getCashCode());
        param.put(CLUSTER_ID, cashierResponse.getClusterId());
        param.put(QUESTION_ID, cashierResponse.getQuestionId());
        param.put(SHOP_CODE, cashierResponse.getShopCode());
        // The schema is resolved from the response's own cluster id, so a single list can write
        // into the schemas of different clusters.
        getJdbcTemplate(loadMode).update(dbNameUtils.replaceDbPrefix(INSERT_SQL, cashierResponse.getClusterId(), loadMode), param);
        return cashierResponse;
    }
}
