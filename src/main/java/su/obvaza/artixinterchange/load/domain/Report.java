package su.obvaza.artixinterchange.load.domain;

import java.util.Date;

import lombok.Data;

/**
 * Отчёт, снятый на кассе за смену.
 */
@Data
public class Report {
    private String name;
    private Date reportdatetime;
    private String rawdata;
    private String reporttext;
}
