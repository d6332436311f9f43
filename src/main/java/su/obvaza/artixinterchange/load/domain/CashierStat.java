/*
 * Lombok @Data bean of per-cashier totals in which sums are BigDecimal and counts are Integer, all
 * of them nullable.
 */
package su.obvaza.artixinterchange.load.domain;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * Итоги кассира за смену.
 */
@Data
public class CashierStat {
    /**
     * Lombok capitalises only the first letter, so this field's accessors are getSCode and
     * setSCode.
     */
    private String sCode;
    private String cashCode;
    private Date dateBeg;
    private String shopCode;
    private BigDecimal sumSale;
    private BigDecimal sumGain;
    private BigDecimal sumSaleCash;
    private BigDecimal sumSaleNonCash;
    private BigDecimal sumSaleOther;
    private BigDecimal sumRefund;
    private BigDecimal sumRefundCash;
    private BigDecimal sumRefundNonCash;
    private Integer countSale;
    private Integer countRefund;
    private Integer countStorno;
    private Integer countDisc;
    private BigDecimal sumStorno;
    private Integer timeAddPosition;
    private Integer countPosition;
}
