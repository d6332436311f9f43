/*
 * Lombok @Data bean of seven nullable fields; InventPosition holds these in its aspectPosition
 * array, which is null until set.
 */
package su.obvaza.artixinterchange.load.domain;

import lombok.Data;

/**
 * Разрез (аспект) товарной позиции.
 */
@Data
public class AspectPosition {
    private String cashcode;
    private String aspectcode;
    private String aspectvaluecode;
    private Integer aspectorder;
    private String aspectname;
    private String aspectvaluename;
    private String productsectioncode;
}
