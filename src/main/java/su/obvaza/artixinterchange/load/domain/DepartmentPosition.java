/*
 * Lombok @Data bean of five nullable fields, held by CashDocument in its deptPositions array.
 */
package su.obvaza.artixinterchange.load.domain;

import lombok.Data;

/**
 * Отдел документа.
 */
@Data
public class DepartmentPosition {
    private String departmentcode;
    private String departmentname;
    private Long clientitemid;
    private String documentprefix;
    private String documentnumber;
}
