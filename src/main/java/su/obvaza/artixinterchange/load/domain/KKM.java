/*
 * Lombok @Data bean of one register's totals, laid out as flat numbered fields instead of arrays:
 * there are six slots each for sumSaleByPayment, paymentName and sumBackByPayment, and sixteen
 * each for sumsaledept and sumbackdept. Because the slots are separate fields, code has to address
 * each one by name, and adding a slot means adding a field to every matching set.
 */
package su.obvaza.artixinterchange.load.domain;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * Фискальный регистратор смены и его итоги.
 */
@Data
public class KKM {
    private Integer kkmNum;
    private String modelNum;
    private String modelName;
    /**
     * The numeric suffix is the only link between the sumSaleByPayment, sumBackByPayment and
     * paymentName fields of the same number; the class does not enforce it.
     */
    private BigDecimal sumSaleByPayment1;
    private BigDecimal sumSaleByPayment2;
    private BigDecimal sumSaleByPayment3;
    private BigDecimal sumSaleByPayment4;
    private BigDecimal sumSaleByPayment5;
    private BigDecimal sumSaleByPayment6;
    private String paymentName1;
    private String paymentName2;
    private String paymentName3;
    private String paymentName4;
    private String paymentName5;
    private String paymentName6;
    private String serialNum;
    private BigDecimal sumBackByPayment1;
    private BigDecimal sumBackByPayment2;
    private BigDecimal sumBackByPayment3;
    private BigDecimal sumBackByPayment4;
    private BigDecimal sumBackByPayment5;
    private BigDecimal sumBackByPayment6;
    private BigDecimal sumSale;
    private BigDecimal sumBack;
    private Integer countBack;
    private BigDecimal sumMoneyOut;
    private BigDecimal sumBackEklz;
    private String producerCode;
    private BigDecimal sumMoneyIn;
    private Integer countMoneyIn;
    private BigDecimal sumProtectedBeg;
    private BigDecimal sumGain;
    private BigDecimal sumProtectedEnd;
    private BigDecimal sumCashBeg;
    private String producerName;
    private Integer countMoneyOut;
    private BigDecimal sumSaleEklz;
    private BigDecimal sumCashEnd;
    private Integer countSale;
    /**
     * crashed is an Integer wrapper, so it may be null, and unboxing it without a check throws
     * NullPointerException.
     */
    private Integer crashed;
    /**
     * The department fields use lower-case names, so their accessors read getSumsaledept1, unlike
     * the camelCase getSumSaleByPayment1 above.
     */
    private BigDecimal sumsaledept1;
    private BigDecimal sumsaledept2;
    private BigDecimal sumsaledept3;
    private BigDecimal sumsaledept4;
    private BigDecimal sumsaledept5;
    private BigDecimal sumsaledept6;
    private BigDecimal sumsaledept7;
    private BigDecimal sumsaledept8;
    private BigDecimal sumsaledept9;
    private BigDecimal sumsaledept10;
    private BigDecimal sumsaledept11;
    private BigDecimal sumsaledept12;
    private BigDecimal sumsaledept13;
    private BigDecimal sumsaledept14;
    private BigDecimal sumsaledept15;
    private BigDecimal sumsaledept16;
    private BigDecimal sumbackdept1;
    private BigDecimal sumbackdept2;
    private BigDecimal sumbackdept3;
    private BigDecimal sumbackdept4;
    private BigDecimal sumbackdept5;
    private BigDecimal sumbackdept6;
    private BigDecimal sumbackdept7;
    private BigDecimal sumbackdept8;
    private BigDecimal sumbackdept9;
    private BigDecimal sumbackdept10;
    private BigDecimal sumbackdept11;
    private BigDecimal sumbackdept12;
    private BigDecimal sumbackdept13;
    private BigDecimal sumbackdept14;
    private BigDecimal sumbackdept15;
    private BigDecimal sumbackdept16;
    private Integer shiftnumkkm;
    /**
     * unsenddoccount and unsenddocdate are independent fields, and nothing here keeps them
     * consistent.
     */
    private Integer unsenddoccount;
    private Date unsenddocdate;
    private String fnnumber;
    private String registrationnumber;
}
