/*
 * Lombok @Data bean for the supplier of a goods position, tied to the position by item id or by
 * reversed item id.
 */
package su.obvaza.artixinterchange.load.domain;

import lombok.Data;

/**
 * Поставщик товарной позиции.
 */
@Data
public class Supplier {
    private Long goodsitemid;
    private Long stornogoodsitemid;
    private String code;
    private String name;
    private String phone;
    private String inn;
    private Integer agentpaymentobject;
}
