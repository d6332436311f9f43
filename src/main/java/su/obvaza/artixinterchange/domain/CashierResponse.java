/*
 * Lombok @Data bean whose accessors, equals, hashCode and toString come from these seven fields,
 * every one of which may be null.
 */
package su.obvaza.artixinterchange.domain;

import java.util.Date;

import lombok.Data;

/**
 * Ответ кассира на вопрос кассы.
 */
@Data
public class CashierResponse {
    private Long cashierResponseId;
    private String cashCode;
    private String clusterId;
    private String shopCode;
    private Integer questionId;
    private String answer;
    private Date answerDate;
}
