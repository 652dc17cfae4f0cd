/*
 * Every field is a String that starts as null, and each setter stores its value unchecked.
 * bankLoginId and bankVersionId are plain ids with the same names as fields in BankLoginKey and
 * BankLoginConfigKey, and nothing here checks that they point to existing records.
 */
package kd.ebg.aqap.common.model;

/**
 * 银行账户：账号、户名、开户行及其所属前置机和银行版本
 */
public class BankAcnt {
    private String accNo;
    private String accName;
    private String bankName;
    /**
     * Stored as free text; no code list or format is enforced here.
     */
    private String currency;
    private String areaCode;
    private String province;
    private String bankLoginId;
    /**
     * Set independently of bankLoginId, so nothing here keeps the pair consistent with a
     * BankLogin's own bankVersionId.
     */
    private String bankVersionId;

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

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * 账号地区码
     */
    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    /**
     * 开户行所在省份
     */
    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getBankLoginId() {
        return bankLoginId;
    }

    public void setBankLoginId(String bankLoginId) {
        this.bankLoginId = bankLoginId;
    }

    public String getBankVersionId() {
        return bankVersionId;
    }

    public void setBankVersionId(String bankVersionId) {
        this.bankVersionId = bankVersionId;
    }
}
