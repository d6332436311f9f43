package su.obvaza.cashserver.core.cashregistry.domain.operation.day;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Сумма налога по ставке для типа документа смены.
 */
@Data
public class OperationVats {
    private Integer doctype;
    private BigDecimal vatrate;
    private BigDecimal vatsum;
}
