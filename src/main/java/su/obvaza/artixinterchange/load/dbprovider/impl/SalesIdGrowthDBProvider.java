/*
 * Measures how fast goodsitem ids grow in the All database and reports the declared type of the id
 * column, both as read-only queries; the inherited save, list, row-mapping and lookup methods
 * return null. findGrowthPerDay fills its query's schema placeholders with an empty cluster id,
 * while findDataType runs its INFORMATION_SCHEMA query unchanged.
 */
package su.obvaza.artixinterchange.load.dbprovider.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import org.springframework.stereotype.Repository;

import su.obvaza.artixinterchange.load.LoadMode;
import su.obvaza.artixinterchange.load.domain.SalesIdGrowthExtractData;

@Repository("salesIdGrowthUpDBProvider")
public class SalesIdGrowthDBProvider extends DBProvider<SalesIdGrowthExtractData, String> {
    /**
     * Asks the server catalog for the declared type of goodsitem.goodsitemid in the documentsAll
     * schema.
     */
    private static final String FIND_DATA_TYPE = "SELECT DATA_TYPE \n" +
            "  FROM INFORMATION_SCHEMA.COLUMNS \n" +
            " WHERE TABLE_SCHEMA = 'documentsAll' \n" +
            "   AND TABLE_NAME = 'goodsitem' \n" +
            "   AND COLUMN_NAME = 'goodsitemid'";

    /**
     * Picks the earliest and the latest document of doctype 1, 2 or 25 whose time_end falls
     * between the date eight days ago and today, then takes min and max goodsitemid over the items
     * of just those two documents; with ids 1000 and 8000, growthPerDay is (8000 - 1000) / 7.0 =
     * 1000, while maxId is the largest id in the whole table.
     */
    private static final String FIND_GROWTH_PER_DAY = "WITH documents AS ( \n" +
            "( \n" +
            "    SELECT documentid \n" +
            "      FROM `${clusterId}${dbname}${storeId}`.document \n" +
            "     WHERE time_end BETWEEN CAST(NOW() - INTERVAL '8' DAY AS DATE) AND CAST(NOW() AS DATE) \n" +
            "       AND doctype IN (1, 2, 25) \n" +
            "     ORDER BY time_end ASC \n" +
            "     LIMIT 1 \n" +
            ") UNION ALL ( \n" +
            "    SELECT documentid \n" +
            "      FROM `${clusterId}${dbname}${storeId}`.document \n" +
            "     WHERE time_end BETWEEN CAST(NOW() - INTERVAL '8' DAY AS DATE) AND CAST(NOW() AS DATE) \n" +
            "       AND doctype IN (1, 2, 25) \n" +
            "     ORDER BY time_end DESC \n" +
            "     LIMIT 1 \n" +
            ")) \n" +
            "SELECT max(g.goodsitemid) AS maxIdOnPeriod, \n" +
            "       (max(g.goodsitemid) - min(g.goodsitemid)) / 7.0 AS growthPerDay, \n" +
            "       (SELECT max(g.goodsitemid) FROM `${clusterId}${dbname}${storeId}`.goodsitem g) AS maxId \n" +
            "  FROM `${clusterId}${dbname}${storeId}`.goodsitem g \n" +
            "WHERE g.documentid IN (SELECT documentid FROM documents)";

    /**
     * An aggregate query without GROUP BY yields exactly one row, so get(0) succeeds; if no
     * documents match, the NULL aggregates are read by getInt as 0, and all three values are read
     * as int.
     */
    public SalesIdGrowthExtractData findGrowthPerDay() {
        LoadMode dynamicLoadMode = getDynamicLoadMode("All");
        return getJdbcTemplate(dynamicLoadMode).query(
                dbNameUtils.replaceDbPrefix(FIND_GROWTH_PER_DAY, "", dynamicLoadMode),
                (rs, rowNum) -> new SalesIdGrowthExtractData(rs.getInt("maxId"), rs.getInt("maxIdOnPeriod"), rs.getInt("growthPerDay"))).get(0);
    }

    /**
     * get(0) throws IndexOutOfBoundsException when the catalog has no such column.
     */
    public String findDataType() {
        LoadMode dynamicLoadMode = getDynamicLoadMode("All");
        return getJdbcTemplate(dynamicLoadMode).query(FIND_DATA_TYPE,
                (rs, rowNum) -> rs.getString("DATA_TYPE")).get(0);
    }

    @Override
    public SalesIdGrowthExtractData save(SalesIdGrowthExtractData obj, String storeId, String clusterId) {
        return null;
    }

    @Override
    public Collection<SalesIdGrowthExtractData> getListFromDB(LoadMode loadMode, String dataStoreId, String clusterId) {
        return null;
    }

    @Override
    protected SalesIdGrowthExtractData createObject(LoadMode loadMode, ResultSet rs, String clusterId) throws SQLException {
        return null;
    }

    @Override
    public SalesIdGrowthExtractData getById(String id, String storeId, String clusterId) {
        return null;
    }
}
