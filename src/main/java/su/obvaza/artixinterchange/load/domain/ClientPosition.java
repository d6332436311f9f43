/*
 * Lombok @Data bean of a buyer's details, held by CashDocument in its clientPositions array. Many
 * of its fields repeat CardPosition's client fields but use all-lower-case names, so the accessors
 * differ: getPhonenumber here against getPhoneNumber there.
 */
package su.obvaza.artixinterchange.load.domain;

import java.util.Date;

import lombok.Data;

/**
 * Покупатель документа.
 */
@Data
public class ClientPosition {
    private String idclient;
    private String name;
    private String text;
    private Integer sex;
    private Date birthday;
    private Date specialdate1;
    private Date specialdate2;
    private Date specialdate3;
    private String specialdate1name;
    private String specialdate2name;
    private String specialdate3name;
    private String zipcode;
    private String address;
    private String email;
    private String webpage;
    private String phonenumber;
    private String inn;
    private String document;
    private String okpo;
    private String okpd;
    private String occupation;
    private Integer childrencount;
    private String extendedoptions;
    private String organizationcode;
    private Integer checkwassenttoemail;
    /**
     * This is a Long, unlike the String organizationcode; nothing keeps the two consistent.
     */
    private Long organizationid;
}
