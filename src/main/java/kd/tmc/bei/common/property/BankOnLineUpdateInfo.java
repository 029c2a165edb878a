/*
 * Carries one bank account's balance figures and the selected date range for balance correction.
 * It is a plain mutable bean, built either empty and filled through setters or in one step through
 * the all-fields constructor. Equality is by value across all nine fields, so two instances built
 * from the same account data and range act as the same map key or set member.
 */
package kd.tmc.bei.common.property;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

/**
 * 余额修正选中的账户信息：组织、银行、账户、币别、日初余额、日发生、日终余额及选中的起止日期
 */
public class BankOnLineUpdateInfo {
    private Long orgId;
    private Long bankId;
    private Long accountbankId;
    private Long currencyId;
    /**
     * The opening balance, day movement and closing balance are stored as given; nothing here
     * checks that they add up.
     */
    private BigDecimal lstbalance;
    private BigDecimal amount;
    private BigDecimal balance;
    private Date startdate;
    private Date enddate;

    public BankOnLineUpdateInfo() {
    }

    public BankOnLineUpdateInfo(Long orgId, Long bankId, Long accountbankId, Long currencyId, BigDecimal lstbalance,
                                BigDecimal amount, BigDecimal balance, Date startdate, Date enddate) {
        this.orgId = orgId;
        this.bankId = bankId;
        this.accountbankId = accountbankId;
        this.currencyId = currencyId;
        this.lstbalance = lstbalance;
        this.amount = amount;
        this.balance = balance;
        this.startdate = startdate;
        this.enddate = enddate;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBankId() {
        return bankId;
    }

    public void setBankId(Long bankId) {
        this.bankId = bankId;
    }

    public Long getAccountbankId() {
        return accountbankId;
    }

    public void setAccountbankId(Long accountbankId) {
        this.accountbankId = accountbankId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getLstbalance() {
        return lstbalance;
    }

    public void setLstbalance(BigDecimal lstbalance) {
        this.lstbalance = lstbalance;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    /**
     * Each field goes through Objects.equals, so a null matches only a null. BigDecimal equality
     * counts scale, so balances of 1.0 and 1.00 make two instances unequal. The instanceof test
     * also returns false for null and for other types.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BankOnLineUpdateInfo)) {
            return false;
        }
        BankOnLineUpdateInfo other = (BankOnLineUpdateInfo) o;
        return Objects.equals(orgId, other.orgId) && Objects.equals(bankId, other.bankId)
                && Objects.equals(accountbankId, other.accountbankId) && Objects.equals(currencyId, other.currencyId)
                && Objects.equals(lstbalance, other.lstbalance) && Objects.equals(amount, other.amount)
                && Objects.equals(balance, other.balance) && Objects.equals(startdate, other.startdate)
                && Objects.equals(enddate, other.enddate);
    }

    /**
     * The hash covers seven of the nine fields and leaves out the two dates. Those seven are a
     * subset of what equals checks, so equal objects still hash alike. Instances that differ only
     * in their dates share a hash value. Scale matters here too: 1.0 and 1.00 hash differently.
     */
    @Override
    public int hashCode() {
        return Objects.hash(orgId, bankId, accountbankId, currencyId, lstbalance, amount, balance);
    }
}
