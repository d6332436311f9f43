/*
 * Lombok @Data bean for one tax of a goods position: code, rate and sum; it can be built empty or
 * with all three values.
 */
package su.obvaza.artixinterchange.load.domain;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Налог товарной позиции.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Tax {
    private Integer taxCode;
    private BigDecimal taxRate;
    private BigDecimal taxSum;
}
