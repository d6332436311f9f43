/*
 * Lombok @Data bean of one payment line, held by CashDocument in its moneyPositions array.
 * FailedMoneyPosition extends it without adding fields and is stored in the separate
 * failedMoneyPositions array, so both share this layout.
 */
package su.obvaza.artixinterchange.load.domain;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * Оплата документа.
 */
@Data
public class MoneyPosition {
    private String acode;
    private String userCode;
    private Date posTime;
    private Integer opCode;
    private Integer valCode;
    private BigDecimal nrate;
    private BigDecimal bond;
    /**
     * Lombok keeps the underscore, which gives getBond_quant and getC_link.
     */
    private BigDecimal bond_quant;
    private BigDecimal vsum;
    private BigDecimal sumB;
    private BigDecimal sumn;
    private BigDecimal sume;
    private Integer docnum;
    private Integer c_link;
    private Integer frnum;
    private String cardnum;
    /**
     * reverseOperation and valutOperation are nullable Integer wrappers, so unboxing them without
     * a check throws NullPointerException.
     */
    private Integer reverseOperation;
    private Integer valutOperation;
    private String valName;
    private BigDecimal balance;
    private Integer discnumber;
    private String operationId;
    private String authcode;
    private String merchantid;
    private String sourceoperationid;
    private Integer paymentmethod;
    private String endcardnum;
    private String terminalid;
    private String additionaldata;
    private String slip;
}
