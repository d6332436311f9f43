/*
 * Lombok @Data bean that carries a presented card together with its group, client and bonus
 * details in one flat object, held by CashDocument in its cardPositions array. Accessor names
 * follow the field names exactly, including their mixed casing, so renaming a field also renames
 * its getter and setter.
 */
package su.obvaza.artixinterchange.load.domain;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * Карта, предъявленная в документе.
 */
@Data
public class CardPosition {
    private String idCard;
    private String idCardGroup;
    private String idClient;
    private String number;
    /**
     * Both validity bounds are nullable Date values, so a check against them must handle either
     * one being absent.
     */
    private Date validityDateBeg;
    private Date validityDateEnd;
    private BigDecimal cardSum;
    private String nameCardGroup;
    private String textCardGroup;
    private Integer cardMode;
    private String prefixBeg;
    private String prefixEnd;
    private Integer lenBeg;
    private Integer lenEnd;
    private String regexPattern;
    private String inputMask;
    private String regexRule;
    private Integer valutCode;
    private Integer discountType;
    private BigDecimal discountValue;
    private String nameClient;
    private String textClient;
    private Integer sex;
    private Date birthday;
    /**
     * The three special dates pair with the three name fields below only through their numeric
     * suffix; nothing in the class links them.
     */
    private Date specialDate1;
    private Date specialDate2;
    private Date specialDate3;
    private String specialDate1Name;
    private String specialDate2Name;
    private String specialDate3Name;
    private String zipcode;
    private String address;
    private String email;
    private String webpage;
    private String phoneNumber;
    private String inn;
    private String document;
    private String okpo;
    private String okpd;
    private String occupation;
    private Integer childrenCount;
    private String extendedOptions;
    private Date posTime;
    private Integer itemorder;
    private Integer inputSource;
    /**
     * bonusBalance is camelCase while bonusbalanceinactive is all lower case, so their getters are
     * getBonusBalance and getBonusbalanceinactive.
     */
    private BigDecimal bonusBalance;
    private Integer positionnumber;
    private BigDecimal bonusbalanceinactive;
    private BigDecimal purchases;
    private BigDecimal multiplicator;
    private Date multiplicatorbeg;
    private Date multiplicatorend;
    private BigDecimal multiplicatorcurrent;
    private Integer cardstatus;
    private String rawdata;
    private Integer verificationType;
    private String operationinfo;
    private String hash;
    private String options;
}
