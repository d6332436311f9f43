package su.obvaza.artixinterchange.load.domain;

import java.util.Date;

import lombok.Data;

/**
 * Запись журнала проверки прав на кассе.
 */
@Data
public class SecurityLog {
    private Long id;
    private String cashCode;
    private String userCode;
    private String rightCode;
    private Date logTime;
}
