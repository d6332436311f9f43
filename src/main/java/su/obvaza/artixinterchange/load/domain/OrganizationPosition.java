/*
 * Lombok @Data bean for the buyer's organization: id, code, INN and name.
 */
package su.obvaza.artixinterchange.load.domain;

import lombok.Data;

/**
 * Организация покупателя.
 */
@Data
public class OrganizationPosition {
    private Long id;
    private String code;
    private String inn;
    private String name;
}
