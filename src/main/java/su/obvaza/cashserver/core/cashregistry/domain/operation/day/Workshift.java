/*
 * Lombok @Data bean for one cash shift as the operation day uses it: ids, number, cash, store and
 * shop codes, times and check range.
 */
package su.obvaza.cashserver.core.cashregistry.domain.operation.day;

import java.util.Date;

import lombok.Data;

/**
 * Смена кассы для операционного дня.
 */
@Data
public class Workshift {
    private Long workshiftid;
    private Integer shiftnum;
    private String cashCode;
    private String storeId;
    private String shopcode;
    private String scode;
    private Date timeBeg;
    private Date timeEnd;
    private Integer checknum1;
    private Integer checknum2;
}
