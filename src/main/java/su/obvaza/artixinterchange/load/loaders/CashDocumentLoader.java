package su.obvaza.artixinterchange.load.loaders;

import static java.lang.Boolean.FALSE;
import static java.math.BigDecimal.ZERO;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Service;

import su.obvaza.artixinterchange.domain.ExciseMark;
import su.obvaza.artixinterchange.domain.ExciseType;
import su.obvaza.artixinterchange.load.LoadMode;
import su.obvaza.artixinterchange.load.LoadStoreException;
import su.obvaza.artixinterchange.load.StoreDocumentResult;
import su.obvaza.artixinterchange.load.WorkshiftKey;
import su.obvaza.artixinterchange.load.domain.AdditionalPrice;
import su.obvaza.artixinterchange.load.domain.Agent;
import su.obvaza.artixinterchange.load.domain.AlcosetPosition;
import su.obvaza.artixinterchange.load.domain.AspectPosition;
import su.obvaza.artixinterchange.load.domain.BonusPosition;
import su.obvaza.artixinterchange.load.domain.ButtonPosition;
import su.obvaza.artixinterchange.load.domain.CardPosition;
import su.obvaza.artixinterchange.load.domain.CashDocument;
import su.obvaza.artixinterchange.load.domain.CertificatePosition;
import su.obvaza.artixinterchange.load.domain.ClientPosition;
import su.obvaza.artixinterchange.load.domain.Consultant;
import su.obvaza.artixinterchange.load.domain.CouponPosition;
import su.obvaza.artixinterchange.load.domain.DepartmentPosition;
import su.obvaza.artixinterchange.load.domain.DiscountPosition;
import su.obvaza.artixinterchange.load.domain.ExcisemarkBasePosition;
import su.obvaza.artixinterchange.load.domain.FailedMoneyPosition;
import su.obvaza.artixinterchange.load.domain.FiscalDocument;
import su.obvaza.artixinterchange.load.domain.Gift;
import su.obvaza.artixinterchange.load.domain.InventPosition;
import su.obvaza.artixinterchange.load.domain.Medicine;
import su.obvaza.artixinterchange.load.domain.MoneyPosition;
import su.obvaza.artixinterchange.load.domain.NotePosition;
import su.obvaza.artixinterchange.load.domain.OrganizationPosition;
import su.obvaza.artixinterchange.load.domain.PaymentPosition;
import su.obvaza.artixinterchange.load.domain.StornoPosition;
import su.obvaza.artixinterchange.load.domain.Tax;
import su.obvaza.artixinterchange.load.impl.CombinedSqlParameterSource;
import su.obvaza.artixinterchange.load.impl.CommonLoader;
import su.obvaza.cashserver.core.SettingsHolder;
import su.obvaza.cashserver.operationday.service.CashDocumentService;

@Service
public class CashDocumentLoader extends CommonLoader<CashDocument> {

    private static final String CARDNUMBER = "cardnumber";
    private static final String PAYMENTITEM_ID = "paymentitemid";

    private static final String AGENT_PHONE = "agentphone";
    private static final String PROVIDER_PHONE = "providerphone";
    private static final String SUBAGENT_ADDRESS = "subagentaddress";
    private static final String SUBAGENT_NAME = "subagentname";
    private static final String SUBAGENT_PHONE = "subagentphone";
    private static final String SUBAGENT_INN = "subagentinn";

    @Value("${su.obvaza.artixinterchange.loadSlipInSales:false}")
    private boolean loadSlipInSales;

    @Autowired
    private SettingsHolder settingsHolder;

    @Autowired
    private RemainLoader remainLoader;

    @Autowired
    private CashDocumentService cashDocumentService;

    //В таблице предусмотрено 5 налоговых полей, поэтому сохраняется максимум 5 налогов
    private static final int TAXES_COUNT = 5;

    private static final Logger log = LoggerFactory.getLogger(CashDocumentLoader.class);

    private static final String FR_NUM = "frnum";
    private static final String S_CODE = "scode";
    private static final String C_LINK = "c_link";
    private static final String DOC_NUM = "docnum";
    private static final String POS_NUM = "posnum";
    private static final String OP_CODE = "opCode";
    private static final String MOD_SUM = "modSum";
    private static final String VAT_SUM = "vatsum";
    private static final String POS_TIME = "posTime";
    private static final String BAR_CODE = "barCode";
    private static final String BAR_CODE_LOWER = "barcode";
    private static final String BASE_SUM = "baseSum";
    private static final String DISC_ABS = "disc_abs";
    private static final String CASH_CODE = "cashcode";
    private static final String DEPT_CODE = "deptCode";
    private static final String USER_CODE = "userCode";
    private static final String BUTTON_ID = "buttonid";
    private static final String DISC_PERC = "disc_perc";
    private static final String DOCUMENT_ID = "documentid";
    private static final String WORKSHIFT_ID = "workshiftid";
    private static final String GOODSITEM_ID = "goodsitemid";
    private static final String STORNOGOODSITEM_ID = "stornogoodsitemid";
    private static final String POSITION_NUM = "positionnum";
    private static final String REVERSE_OPERATION = "reverseOperation";
    private static final String STATUS = "status";
    private static final String CHECK_NUM = "checknum";
    private static final String DISC_NUMBER = "discnumber";

    private static final String EXCISEMARK_ID = "excisemarkid";
    private static final String IDENTIFIER = "identifier";
    private static final String DOCUMENT = "document";
    private static final String NAME = "name";
    private static final String TMC_CODE = "tmccode";
    private static final String STATUS_DATE = "status_date";
    private static final String STOREID = "storeid";
    private static final String PRICE = "price";
    private static final String EXCISEMARK = "excisemark";
    private static final String TARACAPACITY = "taracapacity";
    private static final String ADDITIONAL_EXCISEMARK = "additionalexcisemark";
    private static final String NUMBER = "number";
    private static final String SLIP = "slip";
    private static final String EXCISETYPE = "excisetype";

    private static final String CODE = "code";

    private static final String BCODE = "bcode";
    private static final String VAL_CODE = "valCode";
    private static final String CONSULTANT_ID = "consultantid";
    private static final String ACCOUNT_NUMBER = "accountnumber";
    private static final String PAYMENT_ID = "paymentid";
    private static final String CREATION_TIME = "creationtime";
    private static final String AMOUNT = "amount";
    private static final String COMMISSION_AGENT = "commissionagent";
    private static final String NOTE_ID = "noteid";

    private static final String ID = "id";
    private static final String QUANT = "quant";
    private static final String ADDITIONAL_DATA = "additionaldata";
    private static final String PAYMENT_METHOD = "paymentmethod";

    // @formatter:off
    private static final String DOCUMENT_ID_QUERY = "SELECT documentid FROM `${clusterId}${dbname}${storeId}`.document d WHERE d.workshiftid = :workshiftid " +
        " AND d.checknum = :checknum " +
        " AND d.closed =:closed ";
    private static final String GOODS_ITEM_ID_QUERY = "SELECT goodsitemid FROM `${clusterId}${dbname}${storeId}`.goodsitem " +
        " WHERE documentid = :documentid AND posnum = :posNum";
    private static final String STORNO_GOODS_ITEM_ID_QUERY = "SELECT stornogoodsitemid FROM `${clusterId}${dbname}${storeId}`.stornogoodsitem " +
        " WHERE documentid = :documentid AND posnum = :posNum";
    //Запрос для получения discitemid по полям 'goodsitemid, discnumber, discscheme, disccode'
    //Сам запрос используется для установки discitemid для поля additionalprice.discitemid
    private static final String DISC_ITEM_ID_QUERY = "SELECT discitemid FROM `${clusterId}${dbname}${storeId}`.discitem " +
        " WHERE goodsitemid = :goodsitemid AND discnumber = :discnumber AND discscheme = :discscheme AND disccode = :disccode";

    private static final String BUTTON_INSERT_QUERY =
        new SQLInsertCreator("button", asList("buttonid", "cashcode"), true)
            .add("documentid")
            .add("cashcode")
            .add("code")
            .add("name")
            .add("tag")
            .add("rateobject")
            .add("ratetype")
            .add("ratevalue")
            .add("maxratevalue")
            .add("minratevalue")
            .add("inputvalue")
            .build();

    private static final String DEPARTMENT_INSERT_QUERY =
        new SQLInsertCreator("department", asList("departmentid", "cashcode"), true)
            .add("documentid")
            .add("cashcode")
            .add("departmentcode")
            .add("departmentname")
            .add("clientitemid")
            .add("documentprefix")
            .add("documentnumber")
            .build();


    private static final String PAYMENT_INSERT_QUERY =
        new SQLInsertCreator("paymentitem", asList(PAYMENTITEM_ID, CASH_CODE), true)
            .add(PAYMENT_ID)
            .add("documentid")
            .add("creationtime")
            .add("accountnumber")
            .add("amount")
            .add("commissionagent")
            .add("commissionsubagent")
            .add("providercode")
            .add("providername")
            .add(CARDNUMBER)
            .add(CASH_CODE)
            .add("agentaddress")
            .add("agentcode")
            .add("agentinn")
            .add("agentname")
            .add(AGENT_PHONE)
            .add("categorycode")
            .add("categoryname")
            .add("provideraddress")
            .add("providerinn")
            .add(PROVIDER_PHONE)
            .add(SUBAGENT_ADDRESS)
            .add("subagentcode")
            .add("subagentinn")
            .add(SUBAGENT_NAME)
            .add(SUBAGENT_PHONE)
            .add("terminaladdress")
            .add("terminalcode")
            .build();

    private static final String ASPECT_INSERT_QUERY =
        new SQLInsertCreator("aspectitem", asList("aspectitemid", "cashcode"), true)
            .add(CASH_CODE)
            .add(GOODSITEM_ID)
            .add("aspectcode")
            .add("aspectvaluecode")
            .add("aspectorder")
            .add("aspectname")
            .add("aspectvaluename")
            .add("productsectioncode")
            .build();

    private static final String DOCUMENT_INSERT_QUERY =
        new SQLInsertCreator("document", asList(WORKSHIFT_ID, CHECK_NUM), true)
            .add(CASH_CODE, "cashCode")
            .add(WORKSHIFT_ID)
            .add(CHECK_NUM)
            .add("docType")
            .add("dept", DEPT_CODE)
            .add("scode", USER_CODE)
            .add("time_beg", "timeBeg")
            .add("time_end", "timeEnd")
            .add("sum1", BASE_SUM)
            .add("sum2", MOD_SUM)
            .add("sum2m", "sum2m")
            .add("summode")
            .add("sumtype")
            .addDefaultZero(DISC_PERC)
            .addDefaultZero(DISC_ABS)
            .add("sumb", "docSum")
            .add("docNum")
            .add(C_LINK)
            .add("closed")
            .add("dateincrement")
            .add(BUTTON_ID)
            .add("rtext")
            .add(IDENTIFIER)
            .add("vbrate")
            .add("verate")
            .add("sumn")
            .add("sume")
            .addDefaultZero(VAT_SUM)
            .add("actorCode")
            .add("moneyouttype")
            .add("url_egais", "urlEgais")
            .add("digital_signature_egais", "digitalSignatureEgais")
            .add("nopdfUrlEgais", "noPdfUrlEgais", true)
            .add("nopdfDigitalSignatureEgais", "noPdfDigitalSignatureEgais", true)
            .add("sumcash")
            .add("customerAddress")
            .add("closeWithoutPrint")
            .add("sourceidentifier")
            .add("changed")
            .add("frdocnum")
            .add("frDocCopy")
            .add("backreason", "backReason")
            .add("fiscalidentifier", "fiscalIdentifier")
            .add("correctionsourcedocnum", "correctionSourceDocNum")
            .add("correctionsourcedocdate", "correctionSourceDocDate")
            .add("correctionreason", "correctionReason")
            .add("correctiontype", "correctionType")
            .add("waybillprinted", "waybillPrinted")
            .add("waybillnumber", "waybillNumber")
            .add("sumnoncash")
            .add("sumother")
            .add("cashType")
            .build();

    private static final String INVENT_INSERT_QUERY =
        new SQLInsertCreator("goodsitem", asList(GOODSITEM_ID, CASH_CODE), true)
            .add(CASH_CODE)
            .add(DOCUMENT_ID)
            .add(DEPT_CODE)
            .add("scode", USER_CODE)
            .add("ttime", POS_TIME)
            .add(OP_CODE)
            .add("status")
            .add("bcode", BAR_CODE)
            .add("name")
            .add("articul")
            .add("measure", "measureCode")
            .add("bcode_mode", "bcodeModeInt")
            .add("bcode_main", BAR_CODE)
            .add("bquant", QUANT)
            .add("bquant_mode", "quantModeInt")
            .add("ost_modif")
            .add("cquant", "accountingQuant")
            .add("priceType")
            .add("pricevcode")
            .add("price")
            .add("packingprice")
            .add("minPrice")
            .add("pricei", "finalPrice")
            .add("price_mode", "priceMode")
            .add("tindex", "priceIndex")
            .add(DISC_PERC)
            .add(DISC_ABS)
            .add("sumi", MOD_SUM)
            .add("sumb", "posSum")
            .add("sumn", BASE_SUM)
            .add("sume", BASE_SUM)
            .add("vatcode1")
            .add("vatrate1")
            .add(VAT_SUM + "1")
            .add("vatcode2")
            .add("vatrate2")
            .add(VAT_SUM + "2")
            .add("vatcode3")
            .add("vatrate3")
            .add(VAT_SUM + "3")
            .add("vatcode4")
            .add("vatrate4")
            .add(VAT_SUM + "4")
            .add("vatcode5")
            .add("vatrate5")
            .add(VAT_SUM + "5")
            .addDefaultZero(DOC_NUM)
            .add(C_LINK)
            .add("code", "inventCode")
            .add(POS_NUM, "posNum")
            .add(FR_NUM)
            .add("extendetoptions")
            .add("opid")
            .add(BUTTON_ID)
            .add("taramode")
            .add(TARACAPACITY)
            .add("extdocid")
            .add(ADDITIONAL_DATA)
            .add(REVERSE_OPERATION)
            .add("aspectschemecode")
            .add("aspectvaluesetcode")
            .add(EXCISEMARK)
            .add("inn")
            .add("kpp")
            .add("alcoholpercent", "alcoholPercent")
            .add("tags")
            .add(CONSULTANT_ID)
            .add("alctypecode")
            .add("alcocode")
            .add(ADDITIONAL_EXCISEMARK)
            .add("additionalbarcode")
            .add("paymentobject")
            .add(PAYMENT_METHOD)
            .add("minretailprice")
            .add("manufacturercountrycode")
            .add("customsdeclarationnumber")
            .add("pricedoctype")
            .add(EXCISETYPE)
            .add("prepackaged")
            .add("ntin")
            .add("checkmarkresult")
            .add("markingcode")
            .add("inputrawdata")
            .add("ownertype")
            .add("expirationdate")
            .add("groupcode")
            .add("groupname")
            .add("pricedocid")
            .add("verifications")
            .build();

    private static final String DISCOUNT_INSERT_QUERY =
        new SQLInsertCreator("discitem", asList("discitemid", "cashcode"), true)
            .add(CASH_CODE)
            .add(GOODSITEM_ID)
            .add(POSITION_NUM)
            .add(S_CODE)
            .add("dtime")
            .add("ispositiondiscount")
            .add(DISC_NUMBER)
            .add("discmode")
            .add("disctype")
            .add("discsize")
            .add("discsum")
            .add("discname")
            .add("disccode")
            .add("discscheme")
            .add("checksum")
            .add("accumulatesum")
            .add(CARDNUMBER)
            .add("cardname")
            .add("cardtype")
            .add("minpriceignored")
            .add("discsystem")
            .add("sessionid")
            .build();

    private static final String ADDITIONAL_PRICE_INSERT_QUERY =
        new SQLInsertCreator("additionalprice", singletonList("additionalpriceid"), true)
            .add("discitemid")
            .add(NAME)
            .add(DOCUMENT_ID)
            .add("effectivedate")
            .build();

    private static final String BONUS_INSERT_QUERY =
        new SQLInsertCreator("bonusitem", asList("bonusitemid", CASH_CODE), true)
            .add(CASH_CODE)
            .add(DOCUMENT_ID)
            .add(GOODSITEM_ID)
            .add(POS_NUM, POSITION_NUM)
            .add(OP_CODE)
            .add("cardNumber")
            .add("amount")
            .add("btime", POS_TIME)
            .add(VAL_CODE)
            .add("initialSum")
            .add("ispositionbonus")
            .add("bonusnumber")
            .add("campaignid")
            .add("weight")
            .add("assettimebeg")
            .add("assettimeend")
            .add("campaignname")
            .add("transactionid")
            .add("discountcode")
            .build();

    private static final SQLInsertCreator MONEY_INSERT_CREATOR =
        new SQLInsertCreator("moneyitem", asList("moneyitemid", CASH_CODE), true)
            .add(CASH_CODE)
            .add(DOCUMENT_ID)
            .add("acode")
            .add("scode", USER_CODE)
            .add("mtime", POS_TIME)
            .add(OP_CODE)
            .add(VAL_CODE)
            .add("nrate")
            .add("bond")
            .add("bond_quant")
            .add("vsum")
            .add("sumB")
            .add("sumn")
            .add("sume")
            .add(DOC_NUM)
            .add(C_LINK)
            .add(FR_NUM)
            .add("cardnum")
            .add("reverseoperation")
            .add("valutOperation")
            .add("valname", "valName")
            .add("balance")
            .add(DISC_NUMBER)
            .add("operationid", "operationId")
            .add("authcode")
            .add("merchantid")
            .add("sourceoperationid")
            .add(PAYMENT_METHOD)
            .add("endcardnum")
            .add("terminalid")
            .add(ADDITIONAL_DATA);
    private static final String MONEY_INSERT_QUERY = MONEY_INSERT_CREATOR.build();
    private static final String MONEY_INSERT_WITH_SLIP_QUERY = MONEY_INSERT_CREATOR.add(SLIP).build();

    private static final SQLInsertCreator FAILED_MONEY_INSERT_CREATOR =
        new SQLInsertCreator("failedmoneyitem", asList("failedmoneyitemid", CASH_CODE), true)
            .add(CASH_CODE)
            .add(DOCUMENT_ID)
            .add("scode", USER_CODE)
            .add("mtime", POS_TIME)
            .add(OP_CODE)
            .add(VAL_CODE)
            .add("sumB")
            .add(DOC_NUM)
            .add(FR_NUM)
            .add("cardnum")
            .add("valutOperation")
            .add("valName")
            .add("merchantid")
            .add("endcardnum")
            .add("terminalid")
            .add(ADDITIONAL_DATA);
    private static final String FAILED_MONEY_INSERT_QUERY = FAILED_MONEY_INSERT_CREATOR.build();
    private static final String FAILED_MONEY_INSERT_WITH_SLIP_QUERY = FAILED_MONEY_INSERT_CREATOR.add(SLIP).build();

    private static final String CARD_INSERT_QUERY =
        new SQLInsertCreator("carditem", asList("carditemid", CASH_CODE), true)
            .add(CASH_CODE)
            .add(DOCUMENT_ID)
            .add("idCard")
            .add("idCardGroup")
            .add("idClient")
            .add(NUMBER)
            .add("validityDateBeg")
            .add("validityDateEnd")
            .add("cardSum", true)
            .add("nameCardGroup")
            .add("textCardGroup")
            .add("cardMode")
            .add("prefixBeg")
            .add("prefixEnd")
            .add("lenBeg")
            .add("lenEnd")
            .add("regexPattern")
            .add("inputMask")
            .add("regexRule")
            .add("valutCode")
            .add("discountType")
            .add("discountValue")
            .add("nameClient")
            .add("textClient")
            .add("sex")
            .add("birthday")
            .add("specialDate1")
            .add("specialDate2")
            .add("specialDate3")
            .add("specialDate1Name")
            .add("specialDate2Name")
            .add("specialDate3Name")
            .add("zipcode")
            .add("address")
            .add("email")
            .add("webpage")
            .add("phoneNumber")
            .add("inn")
            .add(DOCUMENT)
            .add("okpo")
            .add("okpd")
            .add("occupation")
            .add("childrenCount")
            .add("extendedOptions")
            .add("itemtime", POS_TIME)
            .add("itemorder")
            .add("inputSource")
            .add("bonusBalance")
            .add("positionnumber")
            .add("bonusbalanceinactive")
            .add("purchases")
            .add("multiplicator")
            .add("multiplicatorbeg")
            .add("multiplicatorend")
            .add("multiplicatorcurrent")
            .add("cardstatus")
            .add("rawdata")
            .add("verificationtype", "verificationType")
            .add("operationinfo")
            .add("hash")
            .add("options")
            .build();

    private static final String CLIENT_INSERT_QUERY =
        new SQLInsertCreator("client", asList("clientitemid", CASH_CODE), true)
            .add(CASH_CODE)
            .add(DOCUMENT_ID)
            .add("idclient")
            .add(NAME)
            .add("text")
            .add("sex")
            .add("birthday")
            .add("specialdate1")
            .add("specialdate2")
            .add("specialdate3")
            .add("specialdate1name")
            .add("specialdate2name")
            .add("specialdate3name")
            .add("zipcode")
            .add("address")
            .add("email")
            .add("webpage")
            .add("phonenumber")
            .add("inn")
            .add(DOCUMENT)
            .add("okpo")
            .add("okpd")
            .add("occupation")
            .add("childrencount")
            .add("extendedoptions")
            .add("organizationcode")
            .add("checkwassenttoemail")
            .add("organizationid")
            .build();

    private static final String CERTIFICATE_INSERT_QUERY =
        new SQLInsertCreator("certificate", asList("certificateid"), true)
            .add(DOCUMENT_ID)
            .add(NUMBER)
            .add(CODE)
            .add("name")
            .add("sum")
            .add("paymentsum")
            .add("balance")
            .add("fullyspend")
            .build();

    private static final String COUPON_INSERT_QUERY =
        new SQLInsertCreator("couponitem", asList("couponid"), true)
            .add(DOCUMENT_ID)
            .add("carditemid")
            .add(NUMBER)
            .add("awardvalue")
            .add("offername")
            .add("couponcondition")
            .add("dateused")
            .add("dateexpiration")
            .add("type")
            .add(STATUS)
            .add("datebegin")
            .add("campaignid")
            .add("campaignname")
            .add("generatednumber")
            .build();

    private static final String STORNO_INSERT_QUERY =
        new SQLInsertCreator("stornogoodsitem", asList("stornogoodsitemid", CASH_CODE), true)
            .add(CASH_CODE)
            .add(DOCUMENT_ID)
            .add(DEPT_CODE)
            .add("scode", USER_CODE)
            .add("tstime", POS_TIME)
            .add("timestorno", "timeStorno")
            .add(OP_CODE)
            .add(STATUS)
            .add("bcode", BAR_CODE)
            .add(NAME)
            .add("articul")
            .add("measure", "measureCode")
            .add("bcode_mode", "bcodeModeInt")
            .add("bcode_main", BAR_CODE)
            .add("bquant", QUANT)
            .add("bquant_mode", "quantModeInt")
            .add("ost_modif")
            .add("cquant", "accountingQuant")
            .add("priceType")
            .add("pricevcode")
            .add(PRICE)
            .add("packingprice")
            .add("minPrice")
            .add("pricei", "finalPrice")
            .add("price_mode", "priceMode")
            .add("tsindex", "priceIndex")
            .add(DISC_PERC)
            .add(DISC_ABS)
            .add("sumi", MOD_SUM)
            .add("sumb", "posSum")
            .add("sumn", BASE_SUM)
            .add("sume", BASE_SUM)
            .add("vatcode1")
            .add("vatrate1")
            .add(VAT_SUM + "1")
            .add("vatcode2")
            .add("vatrate2")
            .add(VAT_SUM + "2")
            .add("vatcode3")
            .add("vatrate3")
            .add(VAT_SUM + "3")
            .add("vatcode4")
            .add("vatrate4")
            .add(VAT_SUM + "4")
            .add("vatcode5")
            .add("vatrate5")
            .add(VAT_SUM + "5")
            .addDefaultZero(DOC_NUM)
            .add(C_LINK)
            .add(CODE, "inventCode")
            .add(POS_NUM, "posNum")
            .add(FR_NUM)
            .add("extendetoptions")
            .add("opid")
            .add(BUTTON_ID)
            .add("taramode")
            .add(TARACAPACITY)
            .add("extdocid")
            .add(ADDITIONAL_DATA)
            .add(REVERSE_OPERATION)
            .add("aspectschemecode")
            .add("aspectvaluesetcode")
            .add(EXCISEMARK)
            .add("inn")
            .add("kpp")
            .add("alcoholpercent", "alcoholPercent")
            .add("tags")
            .add(CONSULTANT_ID)
            .add("alctypecode")
            .add(ADDITIONAL_EXCISEMARK)
            .add("additionalbarcode")
            .add("paymentobject")
            .add(PAYMENT_METHOD)
            .add("minretailprice")
            .add("manufacturercountrycode")
            .add("customsdeclarationnumber")
            .add("pricedoctype")
            .add(EXCISETYPE)
            .add("prepackaged")
            .add("ntin")
            .add("checkmarkresult")
            .add("markingcode")
            .add("inputrawdata")
            .add("ownertype")
            .add("expirationdate")
            .add("groupcode")
            .add("groupname")
            .add("pricedocid")
            .add("verifications")
            .build();

    private static final String EXCISEMARKS_INSERT_QUERY =
        new SQLInsertCreator("excisemarks", asList(ID), true)
            .add(EXCISEMARK_ID)
            .add(STATUS)
            .add(IDENTIFIER)
            .add(TMC_CODE)
            .add(BAR_CODE)
            .add(STOREID)
            .add(STATUS_DATE)
            .add(EXCISETYPE)
            .build();
    //Получаем последний статус для цифровой маркировки - выбираем строку с максимальной датой
    private static final String EXCISEMARK_BY_ID_QUERY = "SELECT a.* FROM `${clusterId}${dbname}${storeId}`.excisemarks a " +
        "INNER JOIN (SELECT excisemarkid, excisetype, MAX(status_date) status_date FROM `${clusterId}${dbname}${storeId}`.excisemarks " +
        "WHERE excisemarkid=:excisemarkid AND excisetype=:excisetype AND identifier=:identifier GROUP BY excisemarkid, excisetype) b " +
        "ON a.excisemarkid = b.excisemarkid AND a.excisetype=b.excisetype AND a.status_date = b.status_date " +
        "ORDER BY a.id DESC LIMIT 1";

    //Проверка наличия записи маркировки с таким статусом
    private static final String FIND_STATUS = "SELECT * FROM `${clusterId}${dbname}${storeId}`.excisemarks WHERE " +
        "excisemarkid=:excisemarkid AND excisetype=:excisetype AND identifier=:identifier AND status=:status LIMIT 1";
    //Обновляем код магазина у уже существующей записи маркировки
    private static final String EXCISEMARK_UPDATE_STOREID = "UPDATE `${clusterId}${dbname}${storeId}`.excisemarks SET storeid=:storeid WHERE "+
            "excisemarkid=:excisemarkid AND excisetype=:excisetype AND identifier=:identifier AND status=:status";

    private static final String ALCOSET_INSERT_QUERY =
        new SQLInsertCreator("alcosetitem", asList("alcosetitemid"), true)
            .add(GOODSITEM_ID)
            .add(BAR_CODE_LOWER)
            .add(CODE)
            .add(PRICE)
            .add(EXCISEMARK)
            .add(ADDITIONAL_EXCISEMARK)
            .add("alcocode")
            .add(TARACAPACITY)
            .add(EXCISETYPE)
            .build();

    private static final String SUPPLIER_INSERT_QUERY =
        new SQLInsertCreator("supplier", asList("supplierid"), true)
            .add(GOODSITEM_ID)
            .add(STORNOGOODSITEM_ID)
            .add("suppliercode", CODE)
            .add(NAME)
            .add("phone")
            .add("inn")
            .add("agentpaymentobject")
            .build();

    private static final String CONSULTANT_INSERT_QUERY =
        new SQLInsertCreator("consultant", asList("consultantid"), true)
            .add(GOODSITEM_ID)
            .add(STORNOGOODSITEM_ID)
            .add(CODE)
            .add(NAME)
            .build();

    private static final String FISCALDOCUMENT_INSERT_QUERY =
        new SQLInsertCreator("fiscaldocument", asList(DOCUMENT_ID, "fnnumber", "fdnumber"), true)
            .add(DOCUMENT_ID)
            .add("fnnumber")
            .add("fdnumber")
            .add("shiftnumber")
            .add("serialnum")
            .add("taxsystem")
            .add("fndate")
            .add("ofddate")
            .add("fiscalsign")
            .add("hasofdticket")
            .add("sum")
            .add("ofdfiscalsign")
            .add("tlv")
            .build();

    private static final String GIFT_INSERT_QUERY =
        new SQLInsertCreator("gift", asList("giftid"), true)
            .add(DOCUMENT_ID)
            .add(GOODSITEM_ID)
            .add(BCODE)
            .add(NAME)
            .add("isfiscal")
            .add("quant")
            .build();

    private static final String MEDICINE_INSERT_QUERY =
        new SQLInsertCreator("medicine", asList("medicineid"), true)
            .add(DOCUMENT_ID)
            .add(GOODSITEM_ID)
            .add(STORNOGOODSITEM_ID)
            .add(CODE)
            .add("party")
            .add("series")
            .add("shelflife")
            .add("producer")
            .add("inn")
            .add("country")
            .add("options")
            .build();

    private static final String AGENTS_INSERT_QUERY =
        new SQLInsertCreator("paymentitem", asList(PAYMENTITEM_ID, CASH_CODE), true)
            .add(CASH_CODE)
            .add(CREATION_TIME)
            .add(ACCOUNT_NUMBER)
            .add(AMOUNT)
            .add(COMMISSION_AGENT)
            .add(PAYMENT_ID)
            .add(AGENT_PHONE)
            .add(PROVIDER_PHONE)
            .add(SUBAGENT_NAME)
            .add(SUBAGENT_PHONE)
            .add(SUBAGENT_INN)
            .add(SUBAGENT_ADDRESS)
            .build();

    private static final String ORGANIZATION_INSERT_QUERY =
        new SQLInsertCreator("organization", asList("id"))
            .add(CODE)
            .add("inn")
            .add(NAME)
            .build();

    private static final String NOTE_INSERT_QUERY =
            new SQLInsertCreator("noteitem", singletonList(ID))
            .add(NOTE_ID)
            .add(DOCUMENT_ID)
            .add("triggerid")
            .add("triggertype")
            .add("data")
            .build();
    // @formatter:on

    private final ThreadLocal<Map<WorkshiftKey, Long>> allWorkshift = new ThreadLocal<>();

    public CashDocumentLoader() {
        super("### sales data begin ###", "### sales data end ###", false);
    }

    private static void fillHeader(CashDocument cashDocument, CombinedSqlParameterSource namedParameters) {
        namedParameters.addValue("shiftnum", cashDocument.getShift());
        namedParameters.addValue(CHECK_NUM, cashDocument.getDocNum());
    }

    private Long getDocumentId(CashDocument cashDocument, String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(cashDocument);
        fillHeader(cashDocument, namedParameters);
        Long result;
        try {
            result = getJdbcTemplate(loadMode).queryForObject(dbNameUtils.replaceDbPrefix(
                    DOCUMENT_ID_QUERY, clusterId, loadMode), namedParameters, Long.class);
        } catch (EmptyResultDataAccessException e) {
            result = null;
        }
        return result;
    }

    private void storeDocumentHeader(CashDocument cashDocument, String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(cashDocument);
        fillHeader(cashDocument, namedParameters);
        namedParameters.addValue("sumcash", getNotNullSumcash(cashDocument.getSumcash()));
        namedParameters.addValue("changed", 1);
        execUpdateQuery(DOCUMENT_INSERT_QUERY, clusterId, loadMode, namedParameters);
        Long id = getDocumentId(cashDocument, clusterId, loadMode);
        cashDocument.setDocumentid(id);
    }

    private static Object getNotNullSumcash(BigDecimal sumcash) {
        return sumcash == null ? ZERO : sumcash;
    }

    private void storeDiscountPosition(DiscountPosition discountPosition, CashDocument cashDocument,
                                       InventPosition inventPosition, String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource();
        namedParameters.addValue(POSITION_NUM, inventPosition.getPosNum());
        namedParameters.addValue(S_CODE, discountPosition.getUserCode());
        namedParameters.addValue("dtime", discountPosition.getPosTime());
        namedParameters.addValue("ispositiondiscount", discountPosition.getIsPositionDiscount().compareTo(FALSE));
        namedParameters.addValue(DISC_NUMBER, discountPosition.getDiscNumber());
        namedParameters.addValue("discmode", discountPosition.getDiscModeInt());
        namedParameters.addValue("disctype", discountPosition.getDiscTypeInt());
        namedParameters.addValue("discsize", discountPosition.getDiscSize());
        namedParameters.addValue("discsum", discountPosition.getDiscSum());
        namedParameters.addValue("discname", discountPosition.getDiscName());
        namedParameters.addValue("disccode", discountPosition.getDiscCode());
        namedParameters.addValue("discscheme", discountPosition.getDiscScheme());
        namedParameters.addValue("checksum", discountPosition.getCheckSum());
        namedParameters.addValue("accumulatesum", discountPosition.getAccumulateSum());
        namedParameters.addValue(CARDNUMBER, discountPosition.getCardNumber());
        namedParameters.addValue("cardname", discountPosition.getCardName());
        namedParameters.addValue("cardtype", discountPosition.getCardType());
        namedParameters.addValue("minpriceignored", discountPosition.getMinpriceignored());
        namedParameters.addValue(GOODSITEM_ID, inventPosition.getGoodsitemid());
        namedParameters.addValue(CASH_CODE, cashDocument.getCashCode());
        namedParameters.addValue("discsystem", discountPosition.getDiscsystem());
        namedParameters.addValue("sessionid", discountPosition.getSessionid());
        execUpdateQuery(DISCOUNT_INSERT_QUERY, clusterId, loadMode, namedParameters);

        AdditionalPrice additionalPrice = discountPosition.getAdditionalprice();
        if (additionalPrice != null) {
            fillDiscitemId(additionalPrice, clusterId, loadMode, namedParameters);
            storeAdditionalPrice(additionalPrice, clusterId, loadMode);
        }
    }

    private void storeBonusPosition(BonusPosition bonusPosition, CashDocument cashDocument,
                                    InventPosition inventPosition, String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(bonusPosition);
        if (inventPosition != null) {
            namedParameters.addValue(POSITION_NUM, inventPosition.getPosNum());
            namedParameters.addValue(GOODSITEM_ID, inventPosition.getGoodsitemid());
        } else {
            namedParameters.addValue(POSITION_NUM, 0);
            namedParameters.addValue(GOODSITEM_ID, null);
        }

        namedParameters.addValue(DOCUMENT_ID, cashDocument.getDocumentid());
        namedParameters.addValue(CASH_CODE, cashDocument.getCashCode());
        execUpdateQuery(BONUS_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

    private void storeAspectPosition(AspectPosition aspectPosition, InventPosition inventPosition,
                                     String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(aspectPosition);
        if (inventPosition != null) {
            namedParameters.addValue(GOODSITEM_ID, inventPosition.getGoodsitemid());
        } else {
            namedParameters.addValue(GOODSITEM_ID, null);
        }

        execUpdateQuery(ASPECT_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

    private void storeAdditionalPrice(AdditionalPrice additionalPrice, String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(additionalPrice);
        execUpdateQuery(ADDITIONAL_PRICE_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

    private void storePosBonusPosition(BonusPosition bonusPosition, CashDocument cashDocument,
                                       InventPosition inventPosition, String clusterId, LoadMode loadMode) {
        storeBonusPosition(bonusPosition, cashDocument, inventPosition, clusterId, loadMode);
    }

    private void storeDocBonusPosition(BonusPosition bonusPosition, CashDocument cashDocument, String clusterId,
                                       LoadMode loadMode) {
        storeBonusPosition(bonusPosition, cashDocument, null, clusterId, loadMode);
    }

    private void storeMoneyPosition(MoneyPosition moneyPosition, CashDocument cashDocument, String clusterId,
                                    LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(moneyPosition);
        namedParameters.addValue("reverseoperation", getNotNullReverseOperation(moneyPosition.getReverseOperation()));
        namedParameters.addValue(DOCUMENT_ID, cashDocument.getDocumentid());
        namedParameters.addValue(CASH_CODE, cashDocument.getCashCode());
        execUpdateQuery(loadSlipInSales ? MONEY_INSERT_WITH_SLIP_QUERY : MONEY_INSERT_QUERY, clusterId,
                loadMode, namedParameters);
    }

    private void storeFailedMoneyPosition(FailedMoneyPosition failedMoneyPosition, CashDocument cashDocument,
                                          String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(failedMoneyPosition);
        namedParameters.addValue(DOCUMENT_ID, cashDocument.getDocumentid());
        namedParameters.addValue(CASH_CODE, cashDocument.getCashCode());
        execUpdateQuery(loadSlipInSales ? FAILED_MONEY_INSERT_WITH_SLIP_QUERY : FAILED_MONEY_INSERT_QUERY, clusterId,
                loadMode, namedParameters);
    }

    private static int getNotNullReverseOperation(Integer reverseOperation) {
        return reverseOperation == null ? 0 : reverseOperation;
    }

    private void storeCardPosition(CardPosition cardPosition, CashDocument cashDocument, String clusterId,
                                   LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(cardPosition);
        namedParameters.addValue(DOCUMENT_ID, cashDocument.getDocumentid());
        namedParameters.addValue(CASH_CODE, cashDocument.getCashCode());
        execUpdateQuery(CARD_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

    private void storeClientPosition(ClientPosition clientPosition, CashDocument cashDocument, String clusterId,
                                     LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(clientPosition);
        namedParameters.addValue(DOCUMENT_ID, cashDocument.getDocumentid());
        namedParameters.addValue(CASH_CODE, cashDocument.getCashCode());
        execUpdateQuery(CLIENT_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

    private static CombinedSqlParameterSource getExcisemarkHeader(ExcisemarkBasePosition excisemarkPos, CashDocument cashDocument,
                                                                  String inventCode, String barCode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource();
        namedParameters.addValue(EXCISEMARK_ID, excisemarkPos.getExcisemark());
        namedParameters.addValue(EXCISETYPE, ExciseType.fromString(excisemarkPos.getExcisetype()).name());
        namedParameters.addValue(IDENTIFIER, cashDocument.getIdentifier());
        namedParameters.addValue(TMC_CODE, inventCode);
        namedParameters.addValue(BAR_CODE, barCode);
        namedParameters.addValue(STOREID, cashDocument.getStoreId());
        return namedParameters;
    }

    private void saveExciseMark(CombinedSqlParameterSource namedParameters, String clusterId, LoadMode loadMode) {
        ExciseMark existingStatus = findStatus(namedParameters, clusterId, loadMode);
        if (existingStatus == null) {
            execUpdateQuery(EXCISEMARKS_INSERT_QUERY, clusterId, loadMode, namedParameters);
        } else if (StringUtils.isEmpty(existingStatus.getStoreid())) {
            execUpdateQuery(EXCISEMARK_UPDATE_STOREID, clusterId, loadMode, namedParameters);
        }
    }

    private void storeExcisemark(InventPosition inventPos, CashDocument cashDocument, String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = getExcisemarkHeader(inventPos, cashDocument, inventPos.getInventCode(),
                inventPos.getBarCode());

        ExciseMark status = getExciseMarkStatusById(inventPos, cashDocument.getIdentifier(), clusterId, loadMode);
        namedParameters.addValue(STATUS_DATE, getExciseStatusDate(status, inventPos.getPosTime()));
        if (cashDocument.getDocType() == 1) {
            namedParameters.addValue(STATUS, 1);
            saveExciseMark(namedParameters, clusterId, loadMode);
        } else if (cashDocument.getDocType() == 2 || cashDocument.getDocType() == 25) {
            if (status != null && status.getStatus() == 5) {
                namedParameters.addValue(STATUS, 2);
                saveExciseMark(namedParameters, clusterId, loadMode);
            } else {
                log.warn("Can't set RETURNED status for excisemark. Not found excisemark RESERVE_FOR_RETURN status for " +
                        "excisemarkid={} and document_identifier={}", inventPos.getExcisemark(), cashDocument.getIdentifier());
            }
        }
    }

    private void storeButtonPosition(ButtonPosition buttonPosition, CashDocument cashDocument, String clusterId,
                                     LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(buttonPosition);
        namedParameters.addValue(DOCUMENT_ID, cashDocument.getDocumentid());
        namedParameters.addValue(CASH_CODE, cashDocument.getCashCode());
        execUpdateQuery(BUTTON_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

    private void storeDepartmentPosition(DepartmentPosition departmentPosition, CashDocument cashDocument,
                                         String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(departmentPosition);
        namedParameters.addValue(DOCUMENT_ID, cashDocument.getDocumentid());
        namedParameters.addValue(CASH_CODE, cashDocument.getCashCode());
        execUpdateQuery(DEPARTMENT_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

    private void storePaymentPosition(PaymentPosition paymentPosition, CashDocument cashDocument, String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(paymentPosition);
        namedParameters.addValue(DOCUMENT_ID, cashDocument.getDocumentid());
        execUpdateQuery(PAYMENT_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

    private void storeStornoExcisemark(StornoPosition stornoPos, CashDocument cashDocument, String clusterId, LoadMode loadMode) {
        ExciseMark status = getExciseMarkStatusById(stornoPos, cashDocument.getIdentifier(), clusterId, loadMode);
        if (status != null) {
            CombinedSqlParameterSource namedParameters = getExcisemarkHeader(stornoPos, cashDocument, stornoPos.getInventCode(),
                    stornoPos.getBarCode());

            namedParameters.addValue(STATUS_DATE, getExciseStatusDate(status, stornoPos.getTimeStorno()));
            if (status.getStatus() == 3 && cashDocument.getDocType() == 1) {
                namedParameters.addValue(STATUS, 4);
                execUpdateQuery(EXCISEMARKS_INSERT_QUERY, clusterId, loadMode, namedParameters);
            } else if (status.getStatus() == 5
                    && (cashDocument.getDocType() == 2 || cashDocument.getDocType() == 25)) {
                namedParameters.addValue(STATUS, 6);
                execUpdateQuery(EXCISEMARKS_INSERT_QUERY, clusterId, loadMode, namedParameters);
            }
        } else {
            log.warn("Can't remove excisemark from reserve. Not found excisemark status for " +
                    "excisemarkid={} and document_identifier={}", stornoPos.getExcisemark(), cashDocument.getIdentifier());
        }
    }

    private void excisemarksFromAlcoset(InventPosition inventPos, CashDocument cashDocument,
                                        AlcosetPosition alcosetPosition, String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = getExcisemarkHeader(alcosetPosition, cashDocument, alcosetPosition.getCode(),
                alcosetPosition.getBarcode());

        ExciseMark status = getExciseMarkStatusById(alcosetPosition, cashDocument.getIdentifier(), clusterId, loadMode);
        namedParameters.addValue(STATUS_DATE, getExciseStatusDate(status, inventPos.getPosTime()));
        if (cashDocument.getDocType() == 1) {
            namedParameters.addValue(STATUS, 1);
            saveExciseMark(namedParameters, clusterId, loadMode);
        } else if (cashDocument.getDocType() == 2 || cashDocument.getDocType() == 25) {
            if (status != null && status.getStatus() == 5) {
                namedParameters.addValue(STATUS, 2);
                saveExciseMark(namedParameters, clusterId, loadMode);
            } else {
                log.warn("Can't set RETURNED status for excisemark. Not found excisemark RESERVE_FOR_RETURN status for " +
                        "excisemarkid={} and document_identifier={}", alcosetPosition.getExcisemark(), cashDocument.getIdentifier());
            }
        }
    }

    private static Date getExciseStatusDate(ExciseMark status, Date dateFromCash) {
        if (status != null && status.getStatusDate() != null) {
            return new Date(status.getStatusDate().getTime() + 1000);
        }
        return dateFromCash;
    }

    private boolean isFirstProcessRow(LoadMode loadMode) {
        List<LoadMode> loadModes = LoadMode.convert(settingsHolder.getCurrent().getSalesLoadModes());
        return !(loadModes.contains(LoadMode.GLOBAL_MYSQL) && loadModes.contains(LoadMode.STORE_MYSQL)
                && loadMode == LoadMode.GLOBAL_MYSQL);
    }

    private void storeInventSupplier(InventPosition inventPosition, String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(inventPosition.getSupplier());
        namedParameters.addValue(GOODSITEM_ID, inventPosition.getGoodsitemid());
        execUpdateQuery(SUPPLIER_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

    private void storeStornoSupplier(StornoPosition stornoPosition, String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(stornoPosition.getSupplier());
        namedParameters.addValue(STORNOGOODSITEM_ID, stornoPosition.getStornogoodsitemid());
        execUpdateQuery(SUPPLIER_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

    private void storeConsultant(Consultant consultant, Long inventPositionId, Long stornoPositionId,
                                 String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(consultant);
        namedParameters.addValue(GOODSITEM_ID, inventPositionId);
        namedParameters.addValue(STORNOGOODSITEM_ID, stornoPositionId);
        execUpdateQuery(CONSULTANT_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

    private void storeInventGift(InventPosition inventPosition, CashDocument cashDocument, String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(inventPosition.getGift());
        namedParameters.addValue(GOODSITEM_ID, inventPosition.getGoodsitemid());
        namedParameters.addValue(DOCUMENT_ID, cashDocument.getDocumentid());
        execUpdateQuery(GIFT_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

    private void storeDocGift(Gift[] gifts, CashDocument cashDocument, String clusterId, LoadMode loadMode) {
        if (gifts != null) {
            for (Gift gift : gifts) {
                storeGift(gift, cashDocument, clusterId, loadMode);
            }
        }
    }

    private void storeGift(Gift gift, CashDocument cashDocument, String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(gift);
        namedParameters.addValue(DOCUMENT_ID, cashDocument.getDocumentid());
        execUpdateQuery(GIFT_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

    private void storeMedicine(Medicine medicine, CashDocument cashDocument, Long inventPositionId,
                               Long stornoPositionId, String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(medicine);
        namedParameters.addValue(DOCUMENT_ID, cashDocument.getDocumentid());
        namedParameters.addValue(GOODSITEM_ID, inventPositionId);
        namedParameters.addValue(STORNOGOODSITEM_ID, stornoPositionId);
        execUpdateQuery(MEDICINE_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

    private void storeAgents(Agent agent, CashDocument cashDocument, Long inventPositionId,
                             String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(agent);
        namedParameters.addValue(CASH_CODE, cashDocument.getCashCode());
        namedParameters.addValue(CREATION_TIME, new Date());
        namedParameters.addValue(ACCOUNT_NUMBER, "");
        namedParameters.addValue(AMOUNT, 0);
        namedParameters.addValue(COMMISSION_AGENT, 0);
        namedParameters.addValue(PAYMENT_ID, inventPositionId);
        namedParameters.addValue(AGENT_PHONE, agent.getPayingagentphones());
        namedParameters.addValue(PROVIDER_PHONE, agent.getReceivepaymentsoperatorphones());
        namedParameters.addValue(SUBAGENT_NAME, agent.getTransferoperatorname());
        namedParameters.addValue(SUBAGENT_PHONE, agent.getTransferoperatorphone());
        namedParameters.addValue(SUBAGENT_INN, agent.getTransferoperatorinn());
        namedParameters.addValue(SUBAGENT_ADDRESS, agent.getTransferoperatoraddress());
        execUpdateQuery(AGENTS_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

    private void storeInventPositions(InventPosition[] inventPositions, CashDocument cashDocument,
                                      String clusterId, LoadMode loadMode) {
        if (inventPositions != null) {
            for (InventPosition inventPosition : inventPositions) {
                CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(inventPosition);
                Tax[] taxes = inventPosition.getTaxes();

                fillTaxes(namedParameters, taxes);

                namedParameters.addValue(REVERSE_OPERATION,
                        getNotNullReverseOperation(inventPosition.getReverseoperation()));
                namedParameters.addValue(DOCUMENT_ID, cashDocument.getDocumentid());
                namedParameters.addValue(CASH_CODE, cashDocument.getCashCode());
                execUpdateQuery(INVENT_INSERT_QUERY, clusterId, loadMode, namedParameters);
                DiscountPosition[] discountPositions = inventPosition.getDiscountPositions();
                BonusPosition[] bonusPositions = inventPosition.getBonusPositions();
                AlcosetPosition[] alcosetPositions = inventPosition.getAlcosetPositions();
                AspectPosition[] aspectPositions = inventPosition.getAspectPosition();

                if (ArrayUtils.isNotEmpty(discountPositions)) {
                    fillIfEmptyGoodsitemId(inventPosition, clusterId, loadMode, namedParameters);
                    for (DiscountPosition discountPosition : discountPositions) {
                        storeDiscountPosition(discountPosition, cashDocument, inventPosition, clusterId, loadMode);
                    }
                }
                if (ArrayUtils.isNotEmpty(bonusPositions)) {
                    fillIfEmptyGoodsitemId(inventPosition, clusterId, loadMode, namedParameters);
                    for (BonusPosition bonusPosition : bonusPositions) {
                        storePosBonusPosition(bonusPosition, cashDocument, inventPosition, clusterId, loadMode);
                    }
                }
                if (ArrayUtils.isNotEmpty(alcosetPositions)) {
                    fillIfEmptyGoodsitemId(inventPosition, clusterId, loadMode, namedParameters);
                    for (AlcosetPosition alcosetPosition : alcosetPositions) {
                        storeAlcosetPosition(alcosetPosition, inventPosition, clusterId, loadMode);
                        if (StringUtils.isNotEmpty(alcosetPosition.getExcisemark()) && isFirstProcessRow(loadMode)) {
                            excisemarksFromAlcoset(inventPosition, cashDocument, alcosetPosition, clusterId, loadMode);
                        }
                    }
                }
                if (ArrayUtils.isNotEmpty(aspectPositions)) {
                    fillIfEmptyGoodsitemId(inventPosition, clusterId, loadMode, namedParameters);
                    for (AspectPosition aspectPosition : aspectPositions) {
                        storeAspectPosition(aspectPosition, inventPosition, clusterId, loadMode);
                    }
                }

                if (StringUtils.isNotEmpty(inventPosition.getExcisemark()) && isFirstProcessRow(loadMode)) {
                    storeExcisemark(inventPosition, cashDocument, clusterId, loadMode);
                }

                if (inventPosition.getSupplier() != null) {
                    fillIfEmptyGoodsitemId(inventPosition, clusterId, loadMode, namedParameters);
                    storeInventSupplier(inventPosition, clusterId, loadMode);
                }
                if (inventPosition.getConsultant() != null) {
                    fillIfEmptyGoodsitemId(inventPosition, clusterId, loadMode, namedParameters);
                    storeConsultant(inventPosition.getConsultant(), inventPosition.getGoodsitemid(), null, clusterId, loadMode);
                }
                if (inventPosition.getGift() != null) {
                    fillIfEmptyGoodsitemId(inventPosition, clusterId, loadMode, namedParameters);
                    storeInventGift(inventPosition, cashDocument, clusterId, loadMode);
                }
                if (inventPosition.getMedicine() != null) {
                    fillIfEmptyGoodsitemId(inventPosition, clusterId, loadMode, namedParameters);
                    storeMedicine(inventPosition.getMedicine(), cashDocument, inventPosition.getGoodsitemid(), null, clusterId, loadMode);
                }
                if (inventPosition.getAgents() != null) {
                    fillIfEmptyGoodsitemId(inventPosition, clusterId, loadMode, namedParameters);
                    storeAgents(inventPosition.getAgents(), cashDocument, inventPosition.getGoodsitemid(), clusterId, loadMode);
                }
            }
        }
    }

    private void fillIfEmptyGoodsitemId(InventPosition inventPosition, String clusterId, LoadMode loadMode,
                                        CombinedSqlParameterSource namedParameters) {
        if (inventPosition.getGoodsitemid() == null) {
            Long lastID = getId(namedParameters, GOODS_ITEM_ID_QUERY, clusterId, loadMode);
            inventPosition.setGoodsitemid(lastID);
        }
    }

    private void fillIfEmptyStornoGoodsitemId(StornoPosition position, String clusterId, LoadMode loadMode,
                                              CombinedSqlParameterSource namedParameters) {
        if (position.getStornogoodsitemid() == null) {
            Long lastID = getId(namedParameters, STORNO_GOODS_ITEM_ID_QUERY, clusterId, loadMode);
            position.setStornogoodsitemid(lastID);
        }
    }

    private void fillDiscitemId(AdditionalPrice position, String clusterId, LoadMode loadMode,
                                CombinedSqlParameterSource namedParameters) {
        Long lastID = getId(namedParameters, DISC_ITEM_ID_QUERY, clusterId, loadMode);
        position.setDiscitemid(lastID);
    }

    private static void fillTaxes(CombinedSqlParameterSource namedParameters, Tax[] taxes) {
        for (int i = 0; i < TAXES_COUNT; i++) {
            if (i < taxes.length) {
                namedParameters.addValue("vatcode" + (i + 1), taxes[i].getTaxCode());
                namedParameters.addValue("vatrate" + (i + 1), taxes[i].getTaxRate());
                namedParameters.addValue(VAT_SUM + (i + 1), taxes[i].getTaxSum());
            } else {
                namedParameters.addValue("vatcode" + (i + 1), 0);
                namedParameters.addValue("vatrate" + (i + 1), ZERO);
                namedParameters.addValue(VAT_SUM + (i + 1), ZERO);
            }
        }
    }

    private void storeStornoPosition(StornoPosition stornoPosition, CashDocument cashDocument,
                                     String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(stornoPosition);
        Tax[] taxes = stornoPosition.getTaxes();

        fillTaxes(namedParameters, taxes);

        namedParameters.addValue(REVERSE_OPERATION, getNotNullReverseOperation(stornoPosition.getReverseoperation()));
        namedParameters.addValue(DOCUMENT_ID, cashDocument.getDocumentid());
        namedParameters.addValue(CASH_CODE, cashDocument.getCashCode());
        execUpdateQuery(STORNO_INSERT_QUERY, clusterId, loadMode, namedParameters);

        if (StringUtils.isNotEmpty(stornoPosition.getExcisemark()) && isFirstProcessRow(loadMode)) {
            storeStornoExcisemark(stornoPosition, cashDocument, clusterId, loadMode);
        }

        if (stornoPosition.getSupplier() != null) {
            fillIfEmptyStornoGoodsitemId(stornoPosition, clusterId, loadMode, namedParameters);
            storeStornoSupplier(stornoPosition, clusterId, loadMode);
        }
        if (stornoPosition.getConsultant() != null) {
            fillIfEmptyStornoGoodsitemId(stornoPosition, clusterId, loadMode, namedParameters);
            storeConsultant(stornoPosition.getConsultant(), null, stornoPosition.getStornogoodsitemid(), clusterId, loadMode);
        }
        if (stornoPosition.getMedicine() != null) {
            fillIfEmptyStornoGoodsitemId(stornoPosition, clusterId, loadMode, namedParameters);
            storeMedicine(stornoPosition.getMedicine(), cashDocument, null, stornoPosition.getStornogoodsitemid(), clusterId, loadMode);
        }
    }

    private void storeAlcosetPosition(AlcosetPosition alcosetPosition, InventPosition inventPosition,
                                      String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(alcosetPosition);
        namedParameters.addValue(GOODSITEM_ID, inventPosition.getGoodsitemid());
        execUpdateQuery(ALCOSET_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

    private void storeBonusPositions(BonusPosition[] bonusPositions, CashDocument cashDocument,
                                     String clusterId, LoadMode loadMode) {
        if (bonusPositions != null) {
            for (BonusPosition bonusPosition : bonusPositions) {
                storeDocBonusPosition(bonusPosition, cashDocument, clusterId, loadMode);
            }
        }
    }

    private void storeMoneyPositions(MoneyPosition[] moneyPositions, CashDocument cashDocument,
                                     String clusterId, LoadMode loadMode) {
        if (moneyPositions != null) {
            for (MoneyPosition moneyPosition : moneyPositions) {
                storeMoneyPosition(moneyPosition, cashDocument, clusterId, loadMode);
            }
        }
    }

    private void storeFailedMoneyPositions(FailedMoneyPosition[] failedMoneyPositions,
                                           CashDocument cashDocument, String clusterId, LoadMode loadMode) {
        if (failedMoneyPositions != null) {
            for (FailedMoneyPosition failedMoneyPosition : failedMoneyPositions) {
                storeFailedMoneyPosition(failedMoneyPosition, cashDocument, clusterId, loadMode);
            }
        }
    }

    private void storeStornoPositions(StornoPosition[] stornoPositions, CashDocument cashDocument,
                                      String clusterId, LoadMode loadMode) {
        if (stornoPositions != null) {
            for (StornoPosition stornoPosition : stornoPositions) {
                storeStornoPosition(stornoPosition, cashDocument, clusterId, loadMode);
            }
        }
    }

    private void storeCardPositions(CardPosition[] cardPositions, CashDocument cashDocument, String clusterId,
                                    LoadMode loadMode) {
        if (cardPositions != null) {
            for (CardPosition cardPosition : cardPositions) {
                storeCardPosition(cardPosition, cashDocument, clusterId, loadMode);
            }
        }
    }

    private void storeClientPositions(ClientPosition[] clientPositions, CashDocument cashDocument,
                                      String clusterId, LoadMode loadMode) {
        if (clientPositions != null) {
            for (ClientPosition clientPosition : clientPositions) {
                storeClientPosition(clientPosition, cashDocument, clusterId, loadMode);
            }
        }
    }

    private void storeCertificatePositions(CertificatePosition[] certificatePositions, CashDocument cashDocument,
                                           String clusterId, LoadMode loadMode) {
        if (certificatePositions != null) {
            for (CertificatePosition certificatePosition : certificatePositions) {
                storeCertificatePosition(certificatePosition, cashDocument, clusterId, loadMode);
            }
        }
    }

    private void storeCertificatePosition(CertificatePosition certificatePosition, CashDocument cashDocument,
                                          String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(certificatePosition);
        namedParameters.addValue(DOCUMENT_ID, cashDocument.getDocumentid());
        execUpdateQuery(CERTIFICATE_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

    private void storeCouponPositions(CouponPosition[] couponPositions, CashDocument cashDocument,
                                      String clusterId, LoadMode loadMode) {
        if (couponPositions != null) {
            for (CouponPosition couponPosition : couponPositions) {
                storeCouponPosition(couponPosition, cashDocument, clusterId, loadMode);
            }
        }
    }

    private void storeButtonPositions(ButtonPosition[] buttonPositions, CashDocument cashDocument,
                                      String clusterId, LoadMode loadMode) {
        if (buttonPositions != null) {
            for (ButtonPosition buttonPosition : buttonPositions) {
                storeButtonPosition(buttonPosition, cashDocument, clusterId, loadMode);
            }
        }
    }

    private void storeDepartmentPositions(DepartmentPosition[] departmentPositions, CashDocument cashDocument,
                                          String clusterId, LoadMode loadMode) {
        if (departmentPositions != null) {
            for (DepartmentPosition departmentPosition : departmentPositions) {
                storeDepartmentPosition(departmentPosition, cashDocument, clusterId, loadMode);
            }
        }
    }

    private void storePaymentPositions(PaymentPosition[] paymentPositions, CashDocument cashDocument,
                                       String clusterId, LoadMode loadMode) {
        if (paymentPositions != null) {
            for (PaymentPosition paymentPosition : paymentPositions) {
                storePaymentPosition(paymentPosition, cashDocument, clusterId, loadMode);
            }
        }
    }

    private void storeCouponPosition(CouponPosition couponPosition, CashDocument cashDocument, String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(couponPosition);
        namedParameters.addValue(DOCUMENT_ID, cashDocument.getDocumentid());
        execUpdateQuery(COUPON_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

    private void storeFiscalDocuments(FiscalDocument[] fiscalDocuments, Long documentId,
                                      String clusterId, LoadMode loadMode) {
        if (fiscalDocuments != null) {
            for (FiscalDocument fiscalDocumentPosition : fiscalDocuments) {
                storeFiscalDocument(fiscalDocumentPosition, documentId, clusterId, loadMode);
            }
        }
    }

    private void storeFiscalDocument(FiscalDocument fiscalDocument, Long documentId,
                                     String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(fiscalDocument);
        namedParameters.addValue(DOCUMENT_ID, documentId);
        execUpdateQuery(FISCALDOCUMENT_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

    private void storeOrganizationPosition(OrganizationPosition organization, List<ClientPosition> clients,
                                           String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(organization);
        Long id = execUpdateQueryWithId(ORGANIZATION_INSERT_QUERY, clusterId, loadMode, namedParameters, new String[]{ID});
        organization.setId(id);
        for (ClientPosition client : clients) {
            client.setOrganizationid(id);
        }
    }

    private void storeOrganizationPositions(OrganizationPosition[] organizations, ClientPosition[] clients,
                                            String clusterId, LoadMode loadMode) {
        if (organizations != null) {
            for (OrganizationPosition organizationPosition : organizations) {
                List<ClientPosition> clientsWithSameId = new ArrayList<>();
                for (ClientPosition clientPosition : clients) {
                    if (clientPosition.getOrganizationid() != null && clientPosition.getOrganizationid().equals(organizationPosition.getId())) {
                        clientsWithSameId.add(clientPosition);
                    }
                }
                storeOrganizationPosition(organizationPosition, clientsWithSameId, clusterId, loadMode);
            }
        }
    }

    private void storeNotePositions(NotePosition[] notePositions, Long documentId,
                                     String clusterId, LoadMode loadMode) {
        if (notePositions != null) {
            for (NotePosition notePosition : notePositions) {
                storeNotePosition(notePosition, documentId, clusterId, loadMode);
            }
        }
    }

    private void storeNotePosition(NotePosition note, Long documentId,
                                    String clusterId, LoadMode loadMode) {
        CombinedSqlParameterSource namedParameters = new CombinedSqlParameterSource(note);
        namedParameters.addValue(DOCUMENT_ID, documentId);
        execUpdateQuery(NOTE_INSERT_QUERY, clusterId, loadMode, namedParameters);
    }

    private StoreDocumentResult<CashDocument> storeCashDocument(CashDocument cashDocument, String clusterId,
                                                                LoadMode loadMode, String shopCode) {
        StoreDocumentResult<CashDocument> result = new StoreDocumentResult<>(cashDocument, false);
        result.setClusterId(clusterId);
        Long lastId = getDocumentId(cashDocument, clusterId, loadMode);
        Integer docType = cashDocument.getDocType();
        if (lastId == null) {
            storeDocumentHeader(cashDocument, clusterId, loadMode);
            storeInventPositions(cashDocument.getInventPositions(), cashDocument, clusterId, loadMode);
            storeBonusPositions(cashDocument.getBonusPositions(), cashDocument, clusterId, loadMode);
            storeMoneyPositions(cashDocument.getMoneyPositions(), cashDocument, clusterId, loadMode);
            storeFailedMoneyPositions(cashDocument.getFailedMoneyPositions(), cashDocument, clusterId, loadMode);
            storeFiscalDocuments(cashDocument.getFiscaldocument(), cashDocument.getDocumentid(), clusterId, loadMode);
            storeStornoPositions(cashDocument.getStornoPositions(), cashDocument, clusterId, loadMode);
            storeCardPositions(cashDocument.getCardPositions(), cashDocument, clusterId, loadMode);
            storeOrganizationPositions(cashDocument.getOrganizationPositions(), cashDocument.getClientPositions(), clusterId, loadMode);
            storeClientPositions(cashDocument.getClientPositions(), cashDocument, clusterId, loadMode);
            storeCertificatePositions(cashDocument.getCertificatePositions(), cashDocument, clusterId, loadMode);
            storeCouponPositions(cashDocument.getCouponPositions(), cashDocument, clusterId, loadMode);
            storeButtonPositions(cashDocument.getButtonPositions(), cashDocument, clusterId, loadMode);
            storeDepartmentPositions(cashDocument.getDeptPositions(), cashDocument, clusterId, loadMode);
            storePaymentPositions(cashDocument.getPaymentPositions(), cashDocument, clusterId, loadMode);
            storeDocGift(cashDocument.getGiftPositions(), cashDocument, clusterId, loadMode);
            storeNotePositions(cashDocument.getNotePositions(), cashDocument.getDocumentid(), clusterId, loadMode);
            result.setLoaded(true);
            if (settingsHolder.getCurrent().isStoreRemainTmc() && isFirstProcessRow(loadMode)) {
                remainLoader.storeRemainTmc(cashDocument, clusterId, shopCode);
            }
            if (Boolean.TRUE.equals(settingsHolder.getCurrent().isOperationDayAddDocumentsEnabled()) && (docType == 3 || docType == 4)) {
                cashDocumentService.addCashDocumentFromLoadDocument(cashDocument, shopCode);
            }
        } else {
            //если документ уже загружен, то доливаем только фискальные данные
            storeFiscalDocuments(cashDocument.getFiscaldocument(), lastId, clusterId, loadMode);
        }
        return result;
    }

    @Override
    protected StoreDocumentResult<CashDocument> storeDocument(String dataStoreId, LoadMode loadMode,
            String clusterId, String cashId, String shopCode, String cashCode, StringBuilder jsonBuffer) {
        CashDocument cashDocument = fromJson(jsonBuffer.toString(), CashDocument.class);
        replaceControlSymbols(cashDocument);
        cashDocument.setStoreId(dataStoreId);
        cashDocument.setCashId(cashId);
        Long workshiftid = allWorkshift.get().get(
                new WorkshiftKey(cashDocument.getCashCode(), cashDocument.getShift(), cashDocument.getStoreId()));
        cashDocument.setWorkshiftid(workshiftid);
        try {
            return storeCashDocument(cashDocument, clusterId, loadMode, shopCode);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new LoadStoreException(e);
        }
    }

    private static void replaceControlSymbols(CashDocument cashDocument) {
        if (cashDocument.getCardPositions() != null) {
            for (CardPosition card : cashDocument.getCardPositions()) {
                if (card != null && card.getRawdata() != null) {
                    card.setRawdata(card.getRawdata().replaceAll("[\u0000-\u001F]", ""));
                }
            }
        }
    }

    private ExciseMark getExciseMarkStatusById(ExcisemarkBasePosition excisemarkPos, String identifier, String clusterId,
                                               LoadMode loadMode) {
        try {
            Map<String, Object> param = new HashMap<>();
            param.put(EXCISEMARK_ID, excisemarkPos.getExcisemark());
            param.put(EXCISETYPE, ExciseType.fromString(excisemarkPos.getExcisetype()).name());
            param.put(IDENTIFIER, identifier);
            return getJdbcTemplate(loadMode).queryForObject(dbNameUtils.replaceDbPrefix(EXCISEMARK_BY_ID_QUERY, clusterId, loadMode),
                    param, new BeanPropertyRowMapper<>(ExciseMark.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    public void setAllWorkshift(Map<WorkshiftKey, Long> allWorkshift) {
        this.allWorkshift.set(allWorkshift);
    }

    public ExciseMark findStatus(CombinedSqlParameterSource param, String clusterId, LoadMode loadMode) {
        try {
            return getJdbcTemplate(loadMode).queryForObject(dbNameUtils.replaceDbPrefix(FIND_STATUS, clusterId, loadMode),
                    param, new BeanPropertyRowMapper<ExciseMark>(ExciseMark.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }
}
