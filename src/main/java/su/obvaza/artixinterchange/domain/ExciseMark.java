package su.obvaza.artixinterchange.domain;

import java.util.Date;

import lombok.Data;

/**
 * Статус акцизной марки (1 - продана, 2 - возвращена, 3 - резерв на продажу, 4 - снята с резерва продажи,
 * 5 - резерв на возврат, 6 - снята с резерва возврата).
 */
@Data
public class ExciseMark {
    private Integer id;
    private String exciseMarkId;
    private ExciseType exciseType;
    /**
     * A status code from the list above; nothing in this class restricts it to 1–6.
     */
    private Integer status;
    private String identifier;
    private String tmccode;
    private String barcode;
    private String storeid;
    private Date statusDate;
    private String reserveId;
}
