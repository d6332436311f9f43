/*
 * Lombok @Data bean for one status change of a soft check: which check, cash and user, the status
 * code and when it was set.
 */
package su.obvaza.artixinterchange.load.domain;

import java.util.Date;

import lombok.Data;

/**
 * Статус отложенного (мягкого) чека.
 */
@Data
public class SoftCheckStatus {
    private String softcheckid;
    private String cashCode;
    private String userCode;
    private Integer status;
    private Date statusTime;
}
