package su.obvaza.artixinterchange.load.domain;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Подарок к документу или к товарной позиции.
 */
@Data
public class Gift {
    private Long goodsitemid;
    private String bcode;
    private String name;
    private Integer isfiscal;
    /**
     * Scale counts in equality, so quantities of 1 and 1.0 differ.
     */
    private BigDecimal quant;
}
