/*
 * Lombok @Data bean of seven nullable fields, held by CashDocument in its certificatePositions
 * array; three of the fields are BigDecimal.
 */
package su.obvaza.artixinterchange.load.domain;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Подарочный сертификат документа.
 */
@Data
public class CertificatePosition {
    private String number;
    private String code;
    private String name;
    private BigDecimal sum;
    private BigDecimal paymentsum;
    private BigDecimal balance;
    private Integer fullyspend;
}
