/*
 * Lombok @Data bean for one goods line that carries nested discount, bonus, bottle and aspect
 * arrays plus single supplier, consultant, gift, medicine and agent objects; CashDocument holds
 * these in its inventPositions array. It extends ExcisemarkBasePosition, and callSuper makes
 * equals and hashCode also compare the inherited excisemark and excisetype.
 */
package su.obvaza.artixinterchange.load.domain;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Товарная позиция документа.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class InventPosition extends ExcisemarkBasePosition {
    private Long goodsitemid;
    private Integer posNum;
    private Integer deptCode;
    private String userCode;
    private Date posTime;
    private Integer opCode;
    private Integer status;
    private String barCode;
    private String name;
    private String articul;
    private Integer measureCode;
    private Integer bcodeModeInt;
    /**
     * quant and accountingQuant are separate BigDecimal fields, and nothing in the class derives
     * one from the other.
     */
    private BigDecimal quant;
    private Integer quantModeInt;
    /**
     * Lombok keeps the underscore, which gives getOst_modif here and getDisc_perc, getDisc_abs and
     * getC_link below.
     */
    private BigDecimal ost_modif;
    private BigDecimal accountingQuant;
    private Integer priceType;
    private Integer pricevcode;
    private BigDecimal price;
    private BigDecimal packingprice;
    private BigDecimal minPrice;
    private BigDecimal finalPrice;
    private Integer priceMode;
    private Integer priceIndex;
    private BigDecimal disc_perc;
    private BigDecimal disc_abs;
    private BigDecimal modSum;
    private BigDecimal posSum;
    private BigDecimal baseSum;
    /**
     * The five VAT groups of code, rate and sum are separate fields numbered 1 to 5 rather than an
     * array, so adding a group means adding three fields.
     */
    private Integer vatcode1;
    private BigDecimal vatrate1;
    private BigDecimal vatsum1;
    private Integer vatcode2;
    private BigDecimal vatrate2;
    private BigDecimal vatsum2;
    private Integer vatcode3;
    private BigDecimal vatrate3;
    private BigDecimal vatsum3;
    private Integer vatcode4;
    private BigDecimal vatrate4;
    private BigDecimal vatsum4;
    private Integer vatcode5;
    private BigDecimal vatrate5;
    private BigDecimal vatsum5;
    private Integer docnum;
    private Integer c_link;
    private String inventCode;
    private Integer frnum;
    private String extendetoptions;
    private String opid;
    private Integer buttonid;
    private Integer taramode;
    private BigDecimal taracapacity;
    private String extdocid;
    private String additionaldata;
    private Integer reverseoperation;
    private String aspectschemecode;
    private String aspectvaluesetcode;
    private String inn;
    private String kpp;
    private BigDecimal alcoholPercent;
    private String tags;
    private String consultantid;
    private Integer alctypecode;
    private String alcocode;
    private String additionalexcisemark;
    private String additionalbarcode;
    private Integer paymentobject;
    private Integer paymentmethod;
    private BigDecimal minretailprice;
    private String manufacturercountrycode;
    private String customsdeclarationnumber;
    private Integer pricedoctype;
    private Integer prepackaged;
    private String ntin;
    private Integer checkmarkresult;
    private String markingcode;
    private String inputrawdata;
    private Integer ownertype;
    private Date expirationdate;
    private String groupcode;
    private String groupname;
    private String pricedocid;
    private String verifications;
    /**
     * Array fields are null until set, and Lombok supplies no empty default, so check them before
     * iterating.
     */
    private Tax[] taxes;
    private DiscountPosition[] discountPositions;
    private BonusPosition[] bonusPositions;
    private AlcosetPosition[] alcosetPositions;
    private AspectPosition[] aspectPosition;
    /**
     * Each nested object is null until set; gift here is a single object, while CashDocument keeps
     * a Gift array.
     */
    private Supplier supplier;
    private Consultant consultant;
    private Gift gift;
    private Medicine medicine;
    private Agent agents;
}
