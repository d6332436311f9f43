/*
 * Lombok @Data bean for one payment accepted by a document. It holds the payment id and creation
 * time, the account, amount and the two commissions as exact BigDecimal values. It also holds the
 * codes, names, INNs, addresses and phones of the provider, agent, subagent, category and
 * terminal.
 */
package su.obvaza.artixinterchange.load.domain;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * Платёж, принятый документом.
 */
@Data
public class PaymentPosition {
    private String paymentid;
    private Date creationtime;
    private String accountnumber;
    private BigDecimal amount;
    private BigDecimal commissionagent;
    private BigDecimal commissionsubagent;
    private String providercode;
    private String providername;
    private String cardnumber;
    private String cashcode;
    private String agentaddress;
    private String agentcode;
    private String agentinn;
    private String agentname;
    private String agentphone;
    private String categorycode;
    private String categoryname;
    private String provideraddress;
    private String providerinn;
    private String providerphone;
    private String subagentaddress;
    private String subagentcode;
    private String subagentinn;
    private String subagentname;
    private String subagentphone;
    private String terminaladdress;
    private String terminalcode;
}
