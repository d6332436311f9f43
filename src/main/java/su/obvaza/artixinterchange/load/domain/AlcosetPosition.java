/*
 * Lombok @Data bean extending ExcisemarkBasePosition; because callSuper is set, equals and
 * hashCode also compare the inherited excisemark and excisetype, so two bottles that differ only
 * there are not equal.
 */
package su.obvaza.artixinterchange.load.domain;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Бутылка алкогольного набора в товарной позиции.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AlcosetPosition extends ExcisemarkBasePosition {
    private String code;
    private String barcode;
    private BigDecimal price;
    private String additionalexcisemark;
    private String alcocode;
    private BigDecimal taracapacity;
}
