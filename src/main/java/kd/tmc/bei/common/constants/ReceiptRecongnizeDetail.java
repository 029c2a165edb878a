/*
 * Plain string holder for a receipt's recognized elements, filled for example by
 * OfdFileParseHelper's line parsing. Every value, amount and date included, stays raw text for the
 * caller to convert.
 */
package kd.tmc.bei.common.constants;

/**
 * 回单要素：金额、币种、收付款账号户名开户行、交易日期、交易流水号、交易类型（LendingDirectionEnum的direct）、业务参考号、摘要
 */
public class ReceiptRecongnizeDetail {
    /**
     * Amount as recognized text, not parsed or validated.
     */
    private String famount;
    private String fcurrency;
    /**
     * The payee fields describe the receiving side; OFD parsing fills them from the Payee Account,
     * Payee Name and Payee Bank labels.
     */
    private String fpayeeAccount;
    private String fpayeeName;
    private String fpayeeBank;
    /**
     * The payment fields describe the paying side; OFD parsing fills them from the Payer labels.
     */
    private String fpaymentAccount;
    private String fpaymentName;
    private String fpaymentBank;
    /**
     * Filled from the Trade Date label as raw text, with no date format enforced.
     */
    private String ftradeDate;
    /**
     * Filled from the Serial No label during OFD parsing.
     */
    private String ftradeId;
    /**
     * Expected to match a LendingDirectionEnum direct, OUT or IN. OFD parsing copies the text as
     * it appears.
     */
    private String ftradeType;
    /**
     * Filled from the Reference label during OFD parsing.
     */
    private String ftradeNumber;
    /**
     * Filled from the Summary label during OFD parsing.
     */
    private String fabstract;

    public String getFamount() {
        return famount;
    }

    public void setFamount(String famount) {
        this.famount = famount;
    }

    public String getFcurrency() {
        return fcurrency;
    }

    public void setFcurrency(String fcurrency) {
        this.fcurrency = fcurrency;
    }

    public String getFpayeeAccount() {
        return fpayeeAccount;
    }

    public void setFpayeeAccount(String fpayeeAccount) {
        this.fpayeeAccount = fpayeeAccount;
    }

    public String getFpayeeName() {
        return fpayeeName;
    }

    public void setFpayeeName(String fpayeeName) {
        this.fpayeeName = fpayeeName;
    }

    public String getFpayeeBank() {
        return fpayeeBank;
    }

    public void setFpayeeBank(String fpayeeBank) {
        this.fpayeeBank = fpayeeBank;
    }

    public String getFpaymentAccount() {
        return fpaymentAccount;
    }

    public void setFpaymentAccount(String fpaymentAccount) {
        this.fpaymentAccount = fpaymentAccount;
    }

    public String getFpaymentName() {
        return fpaymentName;
    }

    public void setFpaymentName(String fpaymentName) {
        this.fpaymentName = fpaymentName;
    }

    public String getFpaymentBank() {
        return fpaymentBank;
    }

    public void setFpaymentBank(String fpaymentBank) {
        this.fpaymentBank = fpaymentBank;
    }

    public String getFtradeDate() {
        return ftradeDate;
    }

    public void setFtradeDate(String ftradeDate) {
        this.ftradeDate = ftradeDate;
    }

    public String getFtradeId() {
        return ftradeId;
    }

    public void setFtradeId(String ftradeId) {
        this.ftradeId = ftradeId;
    }

    public String getFtradeType() {
        return ftradeType;
    }

    public void setFtradeType(String ftradeType) {
        this.ftradeType = ftradeType;
    }

    public String getFtradeNumber() {
        return ftradeNumber;
    }

    public void setFtradeNumber(String ftradeNumber) {
        this.ftradeNumber = ftradeNumber;
    }

    public String getFabstract() {
        return fabstract;
    }

    public void setFabstract(String fabstract) {
        this.fabstract = fabstract;
    }
}
