/*
 * Lombok @Data bean of nine nullable fields, held by CashDocument in its buttonPositions array;
 * the three rate values are BigDecimal.
 */
package su.obvaza.artixinterchange.load.domain;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Нажатая в документе кнопка.
 */
@Data
public class ButtonPosition {
    private String code;
    private String name;
    private String tag;
    private Integer rateobject;
    private Integer ratetype;
    private BigDecimal ratevalue;
    private BigDecimal maxratevalue;
    private BigDecimal minratevalue;
    private String inputvalue;
}
