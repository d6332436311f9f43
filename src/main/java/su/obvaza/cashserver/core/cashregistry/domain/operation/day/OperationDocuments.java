package su.obvaza.cashserver.core.cashregistry.domain.operation.day;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Документ смены для операционного дня: тип, наличные и оплата сертификатом.
 */
@Data
public class OperationDocuments {
    private Integer doctype;
    private BigDecimal sumcash;
    private Integer closed;
    private Integer closeWithoutPrint;
    private BigDecimal paymentSum;
}
