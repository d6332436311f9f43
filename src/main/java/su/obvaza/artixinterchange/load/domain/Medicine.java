/*
 * Lombok @Data bean of eight nullable fields; InventPosition holds at most one in its medicine
 * field.
 */
package su.obvaza.artixinterchange.load.domain;

import java.util.Date;

import lombok.Data;

/**
 * Сведения о лекарстве товарной позиции.
 */
@Data
public class Medicine {
    private String code;
    private String party;
    private String series;
    private Date shelflife;
    private String producer;
    private String inn;
    private String country;
    private String options;
}
