package su.obvaza.artixinterchange.load.domain;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Неудавшаяся оплата документа.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FailedMoneyPosition extends MoneyPosition {
}
