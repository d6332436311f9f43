/*
 * Lombok @Data bean for one cash document: scalar header fields are followed by sixteen arrays of
 * positions, so a single object carries the whole document. SalesLoader receives these wrapped in
 * StoreDocumentResult and counts them for its documents report line.
 */
package su.obvaza.artixinterchange.load.domain;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * Документ кассы (чек, возврат, внесение, выплата и т.д.) со всеми его позициями.
 */
@Data
public class CashDocument {
    private Long documentid;
    /**
     * This is a Long, the same type as the values in the WorkshiftKey map that SalesLoader passes
     * to CashDocumentLoader before documents are loaded.
     */
    private Long workshiftid;
    private String storeId;
    private String cashId;
    private String cashCode;
    private Integer shift;
    private Integer shiftType;
    private Integer docNum;
    private Integer docType;
    private Integer deptCode;
    private String userCode;
    private Date timeBeg;
    private Date timeEnd;
    private BigDecimal baseSum;
    private BigDecimal modSum;
    private BigDecimal sum2m;
    private Integer summode;
    private Integer sumtype;
    /**
     * Lombok keeps the underscore in accessor names, which gives getDisc_perc, getDisc_abs and,
     * further down, getC_link.
     */
    private BigDecimal disc_perc;
    private BigDecimal disc_abs;
    private BigDecimal docSum;
    private Integer c_link;
    private Integer closed;
    private Integer dateincrement;
    private Integer buttonid;
    private String rtext;
    private String identifier;
    private BigDecimal vbrate;
    private BigDecimal verate;
    private BigDecimal sumn;
    private BigDecimal sume;
    private BigDecimal vatsum;
    private String actorCode;
    private Integer moneyouttype;
    private String urlEgais;
    private String digitalSignatureEgais;
    private String noPdfUrlEgais;
    private String noPdfDigitalSignatureEgais;
    private BigDecimal sumcash;
    private String customerAddress;
    private Integer closeWithoutPrint;
    private String sourceidentifier;
    private Integer frdocnum;
    private Integer frDocCopy;
    private String backReason;
    private String fiscalIdentifier;
    private String correctionSourceDocNum;
    private Date correctionSourceDocDate;
    private String correctionReason;
    private Integer correctionType;
    private Integer waybillPrinted;
    private String waybillNumber;
    private BigDecimal sumnoncash;
    private BigDecimal sumother;
    private Integer cashType;
    /**
     * Array fields start as null and Lombok adds no default, so code that walks a document has to
     * check each array for null before iterating.
     */
    private InventPosition[] inventPositions;
    private StornoPosition[] stornoPositions;
    private BonusPosition[] bonusPositions;
    private MoneyPosition[] moneyPositions;
    private FailedMoneyPosition[] failedMoneyPositions;
    private FiscalDocument[] fiscaldocument;
    private CardPosition[] cardPositions;
    private ClientPosition[] clientPositions;
    private OrganizationPosition[] organizationPositions;
    private CertificatePosition[] certificatePositions;
    private CouponPosition[] couponPositions;
    private ButtonPosition[] buttonPositions;
    private DepartmentPosition[] deptPositions;
    private PaymentPosition[] paymentPositions;
    private Gift[] giftPositions;
    private NotePosition[] notePositions;
}
