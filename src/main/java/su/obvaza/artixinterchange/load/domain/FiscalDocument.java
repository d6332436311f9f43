/*
 * Lombok @Data bean held by CashDocument in its fiscaldocument array, so one document can carry
 * several; fndate and ofddate are separate nullable Date values.
 */
package su.obvaza.artixinterchange.load.domain;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * Фискальный документ, напечатанный по документу кассы.
 */
@Data
public class FiscalDocument {
    private String fnnumber;
    private Integer fdnumber;
    private Integer shiftnumber;
    private String serialnum;
    private Integer taxsystem;
    private Date fndate;
    private Date ofddate;
    private String fiscalsign;
    private Integer hasofdticket;
    private BigDecimal sum;
    private String ofdfiscalsign;
    private String tlv;
}
