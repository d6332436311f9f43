/*
 * Lombok @Data bean held by InventPosition in its discountPositions array, optionally carrying one
 * nested AdditionalPrice.
 */
package su.obvaza.artixinterchange.load.domain;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * Скидка на товарную позицию.
 */
@Data
public class DiscountPosition {
    private Long discitemid;
    private String userCode;
    private Date posTime;
    /**
     * Because this is a wrapper Boolean, Lombok names the accessors getIsPositionDiscount and
     * setIsPositionDiscount, and the value may be null.
     */
    private Boolean isPositionDiscount;
    private Integer discNumber;
    private Integer discModeInt;
    private Integer discTypeInt;
    private BigDecimal discSize;
    private BigDecimal discSum;
    private String discName;
    private String discCode;
    private String discScheme;
    private BigDecimal checkSum;
    private BigDecimal accumulateSum;
    private String cardNumber;
    private String cardName;
    private Integer cardType;
    private Integer minpriceignored;
    private String discsystem;
    private String sessionid;
    private AdditionalPrice additionalprice;
}
