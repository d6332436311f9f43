/*
 * Lombok @Data bean held by CashDocument in its couponPositions array; the four Date fields, like
 * all the others, are nullable, so date checks must handle absent values.
 */
package su.obvaza.artixinterchange.load.domain;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * Купон документа.
 */
@Data
public class CouponPosition {
    private Long carditemid;
    private String number;
    private BigDecimal awardvalue;
    private String offername;
    private String couponcondition;
    private Date dateused;
    private Date dateexpiration;
    private Integer type;
    private Integer status;
    private Date datebegin;
    private String campaignid;
    private String campaignname;
    private String generatednumber;
}
