/*
 * Mutable carrier for one financing purchase or redemption. The account, currency and product
 * fields describe the request, while status, statusName, statusMsg, bankStatus and bankMsg
 * describe its outcome. Amounts, shares and prices are held as text and are never parsed or
 * checked here, so whatever format a setter receives is returned unchanged. The accessors are
 * plain get and set pairs with no validation.
 */
package kd.ebg.aqap.common.model.financing;

/**
 * 理财（购买、赎回）业务的一笔
 */
public class FinancingInfo {
    /**
     * 账号
     */
    private String accNo;
    /**
     * 户名
     */
    private String accName;
    /**
     * 币种
     */
    private String currency;
    /**
     * 理财产品编号
     */
    private String productCode;
    /**
     * 理财产品名称
     */
    private String productName;
    /**
     * 金额
     */
    private String amount;
    /**
     * 份额
     */
    private String number;
    /**
     * 价格
     */
    private String price;
    /**
     * 钞汇标志
     */
    private String cshDraFlag;
    /**
     * 预留字段1，由银行定义用途
     */
    private String reserved1;
    /**
     * 预留字段2，由银行定义用途
     */
    private String reserved2;
    /**
     * 预留字段3，由银行定义用途
     */
    private String reserved3;
    /**
     * 交易状态的 id（FinancingState.getId()）
     */
    private int status;
    /**
     * 交易状态的英文名
     */
    private String statusName;
    /**
     * 状态说明
     */
    private String statusMsg;
    /**
     * 银行返回码
     */
    private String bankStatus;
    /**
     * 银行返回信息
     */
    private String bankMsg;

    /**
     * None of the setters reject null or empty values, so a field that was never set reads back as
     * null; status is the one exception.
     */
    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getAccName() {
        return accName;
    }

    public void setAccName(String accName) {
        this.accName = accName;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * Returned exactly as stored, so scale and trailing zeros survive. A caller that needs
     * arithmetic must convert it, for example with new BigDecimal, which throws
     * NumberFormatException on non-numeric text.
     */
    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCshDraFlag() {
        return cshDraFlag;
    }

    public void setCshDraFlag(String cshDraFlag) {
        this.cshDraFlag = cshDraFlag;
    }

    public String getReserved1() {
        return reserved1;
    }

    public void setReserved1(String reserved1) {
        this.reserved1 = reserved1;
    }

    public String getReserved2() {
        return reserved2;
    }

    public void setReserved2(String reserved2) {
        this.reserved2 = reserved2;
    }

    public String getReserved3() {
        return reserved3;
    }

    public void setReserved3(String reserved3) {
        this.reserved3 = reserved3;
    }

    /**
     * Primitive int, so it reads 0 until setStatus is called. statusName and statusMsg are
     * separate fields that do not change with it, so callers must keep the three consistent.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }

    /**
     * Holds the bank's own return code; nothing here maps it onto status, which is set separately.
     */
    public String getBankStatus() {
        return bankStatus;
    }

    public void setBankStatus(String bankStatus) {
        this.bankStatus = bankStatus;
    }

    public String getBankMsg() {
        return bankMsg;
    }

    public void setBankMsg(String bankMsg) {
        this.bankMsg = bankMsg;
    }
}
