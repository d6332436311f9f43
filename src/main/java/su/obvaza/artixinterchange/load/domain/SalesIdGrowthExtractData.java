package su.obvaza.artixinterchange.load.domain;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Рост идентификаторов товарных позиций: максимальный, максимальный за период и прирост в день.
 */
@Data
@AllArgsConstructor
public class SalesIdGrowthExtractData {
    private int maxId;
    private int maxIdOnPeriod;
    private int growthPerDay;
}
