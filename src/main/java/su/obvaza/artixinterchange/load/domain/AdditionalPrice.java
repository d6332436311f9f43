/*
 * Lombok @Data bean of four nullable fields; DiscountPosition holds at most one of these in its
 * additionalprice field.
 */
package su.obvaza.artixinterchange.load.domain;

import java.util.Date;

import lombok.Data;

/**
 * Дополнительная цена, назначенная скидкой.
 */
@Data
public class AdditionalPrice {
    private Long discitemid;
    private String name;
    private Long documentid;
    private Date effectivedate;
}
