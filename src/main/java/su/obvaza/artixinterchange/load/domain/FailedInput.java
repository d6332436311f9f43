/*
 * Lombok @Data bean of nine nullable fields; success and datatype are Integer wrappers, so
 * unboxing them without a check can throw NullPointerException.
 */
package su.obvaza.artixinterchange.load.domain;

import java.util.Date;

import lombok.Data;

/**
 * Ошибочный ввод на кассе за смену.
 */
@Data
public class FailedInput {
    private Long failedinputid;
    private String scode;
    private String data;
    private String rawdata;
    private Integer inputsource;
    private Date dtime;
    private Integer success;
    private String message;
    private Integer datatype;
}
