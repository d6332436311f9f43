/*
 * Lombok @Data bean of six string fields; InventPosition refers to a single one through its agents
 * field, which is null until set.
 */
package su.obvaza.artixinterchange.load.domain;

import lombok.Data;

/**
 * Агент по товарной позиции.
 */
@Data
public class Agent {
    private String payingagentphones;
    private String receivepaymentsoperatorphones;
    private String transferoperatorname;
    private String transferoperatorphone;
    private String transferoperatorinn;
    private String transferoperatoraddress;
}
