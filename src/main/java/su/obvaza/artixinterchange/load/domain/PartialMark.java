/*
 * Lombok @Data bean for a reserve on part of a marked item. It records which mark it is and of
 * what type, which cash, document and position it belongs to, the item and barcode, and the
 * confirmation state with its status time.
 */
package su.obvaza.artixinterchange.load.domain;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

import su.obvaza.artixinterchange.domain.ExciseType;

/**
 * Резерв части маркированного товара (частичное выбытие) по позиции документа.
 */
@Data
public class PartialMark {
    private String markId;
    private ExciseType markType;
    private String cashId;
    private String docId;
    private Integer posNum;
    private BigDecimal cquant;
    private Integer operation;
    private ConfirmType confirm;
    private String tmccode;
    private String barcode;
    private Date statusDate;
    private String reserveId;
}
