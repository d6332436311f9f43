/*
 * Lombok @Data bean of two strings; InventPosition holds at most one.
 */
package su.obvaza.artixinterchange.load.domain;

import lombok.Data;

/**
 * Консультант товарной позиции.
 */
@Data
public class Consultant {
    private String code;
    private String name;
}
