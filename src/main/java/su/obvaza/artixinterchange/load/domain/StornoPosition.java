/*
 * A reversed goods position: all InventPosition fields plus its reversed item id and reversal
 * time; equals and hashCode also compare the parent fields.
 */
package su.obvaza.artixinterchange.load.domain;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Сторнированная товарная позиция документа.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class StornoPosition extends InventPosition {
    private Long stornogoodsitemid;
    private Date timeStorno;
}
