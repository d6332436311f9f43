/*
 * Adjusts shop stock balances in the remaintmc table from one cash document: type 1 subtracts each
 * position's quantity, types 2 and 25 add it, and other types change nothing. For each goods
 * position it first runs an UPDATE that adds the signed quantity to the balance. If no row
 * matched, it inserts a row whose balance is the signed quantity. The global PostgreSQL database
 * is used only when it is the sole global mode configured; otherwise global MariaDB is used.
 */
package su.obvaza.artixinterchange.load.loaders;

import static java.util.Arrays.asList;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

import su.obvaza.artixinterchange.load.DBNameUtils;
import su.obvaza.artixinterchange.load.LoadMode;
import su.obvaza.artixinterchange.load.domain.CashDocument;
import su.obvaza.artixinterchange.load.domain.InventPosition;
import su.obvaza.artixinterchange.load.impl.SalesJdbcTemplates;
import su.obvaza.cashserver.core.SettingsHolder;

/**
 * Ведёт остатки товаров магазина в глобальной базе: продажа уменьшает остаток товара, возврат увеличивает.
 */
@Service
public class RemainLoader {
    private static final String SHOP_CODE = "shopcode";
    private static final String TMC_CODE = "tmccode";
    private static final String QUANT = "quant";
    /**
     * Adds :quant to the current balance; the returned row count shows whether the shop and item
     * pair already had a row.
     */
    private static final String UPDATE_REMAIN_QUERY = "UPDATE `${clusterId}${dbname}${storeId}`.`remaintmc` SET `remain`=`remain` + :quant "
            + "WHERE `shopcode`=:shopcode AND `tmccode`=:tmccode";
    /**
     * Insert keyed on shopcode and tmccode whose remain column takes the :quant parameter; it is
     * built without updateOnConflict, so a key conflict inserts nothing.
     */
    private static final String INSERT_REMAIN_QUERY = new SQLInsertCreator("remaintmc", asList(SHOP_CODE, TMC_CODE))
            .add(SHOP_CODE)
            .add(TMC_CODE)
            .add("remain", QUANT)
            .build();

    @Autowired
    private SettingsHolder settingsHolder;

    @Autowired
    private SalesJdbcTemplates jdbcTemplates;

    @Autowired
    private DBNameUtils dbNameUtils;

    public void storeRemainTmc(CashDocument cashDocument, String clusterId, String shopCode) {
        int sign;
        if (cashDocument.getDocType() == 1) {
            sign = -1;
        } else if (cashDocument.getDocType() == 2 || cashDocument.getDocType() == 25) {
            sign = 1;
        } else {
            return;
        }
        List<LoadMode> loadModes = LoadMode.convert(settingsHolder.getCurrent().getSalesLoadModes());
        // Example: GLOBAL_PSQL alone selects PostgreSQL, while GLOBAL_PSQL together with
        // GLOBAL_MYSQL, or no GLOBAL_PSQL at all, selects MariaDB.
        LoadMode loadMode = loadModes.contains(LoadMode.GLOBAL_PSQL) && !loadModes.contains(LoadMode.GLOBAL_MYSQL) ? LoadMode.GLOBAL_PSQL : LoadMode.GLOBAL_MYSQL;
        NamedParameterJdbcTemplate jdbcTemplate = jdbcTemplates.get(loadMode);
        // A document without positions changes nothing.
        for (InventPosition position : cashDocument.getInventPositions() == null ? new InventPosition[0] : cashDocument.getInventPositions()) {
            // Example: a type-1 document with quantity 3 gives quant -3 and a type-2 one gives +3;
            // a position with no quantity gives 0, which still creates a zero row if the pair is
            // missing.
            MapSqlParameterSource params = new MapSqlParameterSource()
                    .addValue(SHOP_CODE, shopCode)
                    .addValue(TMC_CODE, position.getInventCode())
                    .addValue(QUANT, position.getQuant() == null ? BigDecimal.ZERO : position.getQuant().multiply(BigDecimal.valueOf(sign)));
            // Zero updated rows means this shop has no balance row for the item yet.
            if (jdbcTemplate.update(dbNameUtils.replaceDbPrefix(UPDATE_REMAIN_QUERY, clusterId, loadMode), params) == 0) {
                // The new row starts at the signed quantity, so a first sale of 3 leaves remain at
                // -3.
                jdbcTemplate.update(dbNameUtils.replaceDbPrefix(INSERT_REMAIN_QUERY, clusterId, loadMode), params);
            }
        }
    }
}
