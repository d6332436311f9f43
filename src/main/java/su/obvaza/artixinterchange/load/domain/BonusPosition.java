/*
 * Lombok @Data bean used at two levels, since CashDocument and InventPosition each hold an array
 * of it. Its numeric fields are wrapper types, so any may be null, and unboxing one without a
 * check throws NullPointerException.
 */
package su.obvaza.artixinterchange.load.domain;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * Бонус на позицию или на документ.
 */
@Data
public class BonusPosition {
    private Integer opCode;
    private String cardNumber;
    private BigDecimal amount;
    private Date posTime;
    private Integer valCode;
    private BigDecimal initialSum;
    private Integer ispositionbonus;
    private Integer bonusnumber;
    private String campaignid;
    private BigDecimal weight;
    private Date assettimebeg;
    private Date assettimeend;
    private String campaignname;
    private String transactionid;
    private String discountcode;
}
