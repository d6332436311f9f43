/*
 * Lombok @Data bean for one cash shift. It holds the shift identifiers, start and end times, the
 * check number range, and sale, gain and refund totals split into cash and non-cash, with their
 * counts. It also holds arrays of users, KKMs, failed inputs, reports and cashier statistics.
 * Fields marked @Column carry the column name used when the bean is read back through
 * ColumnAnnotationRowMapper.
 */
package su.obvaza.artixinterchange.load.domain;

import java.math.BigDecimal;
import java.util.Date;

import jakarta.persistence.Column;
import lombok.Data;

/**
 * Смена кассы с её пользователями, ККМ, ошибочным вводом, отчётами и итогами кассиров.
 */
@Data
public class ShiftInfo {
    public static final int DEFAULT_SHIFT_TYPE = 0;

    private Long workshiftid;
    private String storeId;
    private String cashId;
    private String cashCode;
    private String shopcode;
    /**
     * The JSON key is shift, as the test shift data shows, but the column is shiftnum; the
     * annotation lets ColumnAnnotationRowMapper read it from that column.
     */
    @Column(name = "shiftnum")
    private Integer shift;
    private Integer type;
    private String userCode;
    @Column(name = "time_beg")
    private Date timeBeg;
    @Column(name = "time_end")
    private Date timeEnd;
    private Integer checkNum1;
    @Column(name = "checknum2")
    private Integer checkNum2;
    private BigDecimal sumSale;
    private BigDecimal sumGain;
    private BigDecimal sumDrawer;
    private String version;
    private Integer postype;
    private String revision;
    private String arcpath;
    private Integer dateincrement;
    private Date firstchecktime;
    private BigDecimal sumsalecash;
    private BigDecimal sumsalenoncash;
    private BigDecimal sumsaleother;
    private BigDecimal sumgaincash;
    private BigDecimal sumgainnoncash;
    private BigDecimal sumrefund;
    private BigDecimal sumrefundcash;
    private BigDecimal sumrefundnoncash;
    private Integer countsale;
    private Integer countrefund;
    private User[] users;
    private KKM[] kkms;
    private FailedInput[] failedinput;
    private Report[] reports;
    private CashierStat[] cashierStats;

    /**
     * Пользователь кассы, работавший в смене.
     */
    @Data
    public static class User {
        private String usercode;
        private String username;
        private Integer rank;
    }
}
