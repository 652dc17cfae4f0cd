/*
 * Carries one payment as flat mutable properties: business-side and bank-side sequence numbers,
 * packaging keys, payer, payee and proxy bank data, amounts, flags, timestamps, status codes and a
 * map of system fields. Several properties have a second getter under another spelling or an is2
 * name, each marked @JSONField(serialize = false, deserialize = false) so fastjson skips it and
 * the property appears once in JSON. Flags are Boolean wrappers where null means unset, and the
 * is2 methods collapse that null to false. Status values are int codes that start at 0.
 */
package kd.ebg.aqap.common.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 付款信息：业务系统的一笔付款，从打包、发送到查询状态都使用它
 * 部分属性有两种写法的取值方法（如 getBankBatchSeqID 与 getBankBatchSeqId），读取的是同一个属性
 */
public class PaymentInfo {
    /**
     * 银行版本
     */
    private String bankVersionID;
    /**
     * 子业务类型：pay、pay_for_salary、pay_for_capital_allocation、pay_for_linkpay、pay_for_agentpay、income、overseaPay 等
     */
    private String subBizType;
    /**
     * 批次流水号（业务系统）
     */
    private String batchSeqID;
    /**
     * 明细流水号（业务系统）
     */
    private String detailSeqID;
    /**
     * 银行批次流水号，发往银行的批次号
     */
    private String bankBatchSeqID;
    /**
     * 银行明细流水号，发往银行的明细号
     */
    private String bankDetailSeqID;
    /**
     * 包内序号
     */
    private String bankSerialNo;
    /**
     * 银行返回的参考号
     */
    private String bankRefID;
    /**
     * 付款包号
     */
    private String packageId;
    /**
     * 打包关键字，相同的付款打在一个包里
     */
    private String packageKey;
    /**
     * 付款实现类
     */
    private String implClassName;
    /**
     * 付款查询实现类
     */
    private String queryImplClassName;
    /**
     * 付款账号
     */
    private String accNo;
    /**
     * 付款户名
     */
    private String accName;
    /**
     * 付款单位内码
     */
    private String accDept;
    /**
     * 付款开户行
     */
    private String bankName;
    /**
     * 付款开户行地址
     */
    private String bankAddress;
    /**
     * 付款账号地区码
     */
    private String areaCode;
    /**
     * 收款账号
     */
    private String incomeAccNo;
    /**
     * 收款户名
     */
    private String incomeAccName;
    /**
     * 收款开户行
     */
    private String incomeBankName;
    /**
     * 收款开户行地址
     */
    private String incomeBankAddress;
    /**
     * 收款行联行号
     */
    private String incomeCnaps;
    /**
     * 收款行 SWIFT 代码
     */
    private String incomeSwiftCode;
    /**
     * 收款行本地清算代码
     */
    private String incomeBankLocalClearingCode;
    /**
     * 收款人地址
     */
    private String incomeAddress;
    /**
     * 收款人国家
     */
    private String incomeCountry;
    /**
     * 收款行省份
     */
    private String incomeProvince;
    /**
     * 收款行城市
     */
    private String incomeCity;
    /**
     * 收款行地区码
     */
    private String incomeAreaCode;
    /**
     * 代理行账号
     */
    private String proxyAccNo;
    /**
     * 代理行名称
     */
    private String proxyBankName;
    /**
     * 代理行地址
     */
    private String proxyBankAddress;
    /**
     * 代理行国家
     */
    private String proxyBankCountry;
    /**
     * 代理行 SWIFT 代码
     */
    private String proxyBankSwiftCode;
    /**
     * 币别
     */
    private String currency;
    /**
     * ISO 币别代码
     */
    private String isoCurrencyCode;
    /**
     * 付款币别（跨境）
     */
    private String payCurrency;
    /**
     * 金额
     */
    private BigDecimal amount;
    /**
     * 实际金额（跨境）
     */
    private BigDecimal actualAmount;
    /**
     * 批次总金额
     */
    private BigDecimal totalAmount;
    /**
     * 批次总笔数
     */
    private Integer totalCount;
    /**
     * 付款用途（摘要）
     */
    private String explanation;
    /**
     * 用途中文
     */
    private String useCN;
    /**
     * 用途统一编码
     */
    private String useCode;
    /**
     * 交易附言（跨境）
     */
    private String transactionRemarks;
    /**
     * 费用承担方式
     */
    private String feeType;
    /**
     * 付款方费用类型
     */
    private String payerFeeType;
    /**
     * 联动支付类型
     */
    private String linkpayType;
    /**
     * 通知邮箱
     */
    private String emails;
    /**
     * 通知手机号
     */
    private String mobiles;
    /**
     * 收款方是否对私
     */
    private Boolean individual;
    /**
     * 是否同行
     */
    private Boolean sameBank;
    /**
     * 是否同城
     */
    private Boolean sameCity;
    /**
     * 是否加急
     */
    private Boolean urgent;
    /**
     * 是否并笔（合并付款）
     */
    private Boolean merge;
    /**
     * 是否实时
     */
    private Boolean force;
    /**
     * 请求时间
     */
    private LocalDateTime requestTime;
    /**
     * 预约付款时间
     */
    private LocalDateTime bookingTime;
    /**
     * 成功提交银行的时间
     */
    private LocalDateTime submitSuccessTime;
    /**
     * 付款状态，PaymentState 的 id
     */
    private int status;
    /**
     * 上一个付款状态，PaymentState 的 id
     */
    private int backStatus;
    /**
     * 付款状态英文名，PaymentState 的枚举名
     */
    private String statusName;
    /**
     * 付款状态说明
     */
    private String statusMsg;
    /**
     * 银行返回的状态码
     */
    private String bankStatus;
    /**
     * 银行返回的信息
     */
    private String bankMsg;
    /**
     * 放入报文中的金蝶标识流水号，用于匹配交易明细
     */
    private String kdFlagID;
    /**
     * 备用字段4
     */
    private String reversed4;
    /**
     * 系统字段：银行服务在付款与查询之间传递的数据，如银行受理编号
     */
    private Map<String, String> sysFields = new HashMap<>(8);

    public String getBankVersionID() {
        return bankVersionID;
    }

    public void setBankVersionID(String bankVersionID) {
        this.bankVersionID = bankVersionID;
    }

    public String getSubBizType() {
        return subBizType;
    }

    /**
     * Stored as free text; it is not checked against the listed subtype names, so a misspelt value
     * passes through unchanged.
     */
    public void setSubBizType(String subBizType) {
        this.subBizType = subBizType;
    }

    public String getBatchSeqID() {
        return batchSeqID;
    }

    @JSONField(serialize = false, deserialize = false)
    public String getBatchSeqId() {
        return batchSeqID;
    }

    /**
     * Only the ID spelling has a setter, so values reach batchSeqID through this method whichever
     * getter later reads it.
     */
    public void setBatchSeqID(String batchSeqID) {
        this.batchSeqID = batchSeqID;
    }

    public String getDetailSeqID() {
        return detailSeqID;
    }

    public void setDetailSeqID(String detailSeqID) {
        this.detailSeqID = detailSeqID;
    }

    public String getBankBatchSeqID() {
        return bankBatchSeqID;
    }

    @JSONField(serialize = false, deserialize = false)
    public String getBankBatchSeqId() {
        return bankBatchSeqID;
    }

    /**
     * Bank-side batch and detail numbers are separate from batchSeqID and detailSeqID; nothing
     * here links or derives one from the other.
     */
    public void setBankBatchSeqID(String bankBatchSeqID) {
        this.bankBatchSeqID = bankBatchSeqID;
    }

    public String getBankDetailSeqID() {
        return bankDetailSeqID;
    }

    @JSONField(serialize = false, deserialize = false)
    public String getBankDetailSeqId() {
        return bankDetailSeqID;
    }

    public void setBankDetailSeqID(String bankDetailSeqID) {
        this.bankDetailSeqID = bankDetailSeqID;
    }

    public String getBankSerialNo() {
        return bankSerialNo;
    }

    public void setBankSerialNo(String bankSerialNo) {
        this.bankSerialNo = bankSerialNo;
    }

    public String getBankRefID() {
        return bankRefID;
    }

    public void setBankRefID(String bankRefID) {
        this.bankRefID = bankRefID;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getPackageKey() {
        return packageKey;
    }

    /**
     * The key is stored verbatim with no trimming or case folding, so any normalisation has to
     * happen before it is set.
     */
    public void setPackageKey(String packageKey) {
        this.packageKey = packageKey;
    }

    public String getImplClassName() {
        return implClassName;
    }

    /**
     * Both implementation class names are kept as plain text; nothing in this class resolves them.
     */
    public void setImplClassName(String implClassName) {
        this.implClassName = implClassName;
    }

    public String getQueryImplClassName() {
        return queryImplClassName;
    }

    public void setQueryImplClassName(String queryImplClassName) {
        this.queryImplClassName = queryImplClassName;
    }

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

    public String getAccDept() {
        return accDept;
    }

    public void setAccDept(String accDept) {
        this.accDept = accDept;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankAddress() {
        return bankAddress;
    }

    public void setBankAddress(String bankAddress) {
        this.bankAddress = bankAddress;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getIncomeAccNo() {
        return incomeAccNo;
    }

    public void setIncomeAccNo(String incomeAccNo) {
        this.incomeAccNo = incomeAccNo;
    }

    public String getIncomeAccName() {
        return incomeAccName;
    }

    public void setIncomeAccName(String incomeAccName) {
        this.incomeAccName = incomeAccName;
    }

    public String getIncomeBankName() {
        return incomeBankName;
    }

    public void setIncomeBankName(String incomeBankName) {
        this.incomeBankName = incomeBankName;
    }

    public String getIncomeBankAddress() {
        return incomeBankAddress;
    }

    public void setIncomeBankAddress(String incomeBankAddress) {
        this.incomeBankAddress = incomeBankAddress;
    }

    public String getIncomeCnaps() {
        return incomeCnaps;
    }

    public void setIncomeCnaps(String incomeCnaps) {
        this.incomeCnaps = incomeCnaps;
    }

    public String getIncomeSwiftCode() {
        return incomeSwiftCode;
    }

    public void setIncomeSwiftCode(String incomeSwiftCode) {
        this.incomeSwiftCode = incomeSwiftCode;
    }

    public String getIncomeBankLocalClearingCode() {
        return incomeBankLocalClearingCode;
    }

    public void setIncomeBankLocalClearingCode(String incomeBankLocalClearingCode) {
        this.incomeBankLocalClearingCode = incomeBankLocalClearingCode;
    }

    public String getIncomeAddress() {
        return incomeAddress;
    }

    public void setIncomeAddress(String incomeAddress) {
        this.incomeAddress = incomeAddress;
    }

    public String getIncomeCountry() {
        return incomeCountry;
    }

    public void setIncomeCountry(String incomeCountry) {
        this.incomeCountry = incomeCountry;
    }

    public String getIncomeProvince() {
        return incomeProvince;
    }

    public void setIncomeProvince(String incomeProvince) {
        this.incomeProvince = incomeProvince;
    }

    public String getIncomeCity() {
        return incomeCity;
    }

    public void setIncomeCity(String incomeCity) {
        this.incomeCity = incomeCity;
    }

    public String getIncomeAreaCode() {
        return incomeAreaCode;
    }

    public void setIncomeAreaCode(String incomeAreaCode) {
        this.incomeAreaCode = incomeAreaCode;
    }

    public String getProxyAccNo() {
        return proxyAccNo;
    }

    /**
     * Proxy bank fields are independent of the payee bank fields; none is copied from or derived
     * from the others.
     */
    public void setProxyAccNo(String proxyAccNo) {
        this.proxyAccNo = proxyAccNo;
    }

    public String getProxyBankName() {
        return proxyBankName;
    }

    public void setProxyBankName(String proxyBankName) {
        this.proxyBankName = proxyBankName;
    }

    public String getProxyBankAddress() {
        return proxyBankAddress;
    }

    public void setProxyBankAddress(String proxyBankAddress) {
        this.proxyBankAddress = proxyBankAddress;
    }

    public String getProxyBankCountry() {
        return proxyBankCountry;
    }

    public void setProxyBankCountry(String proxyBankCountry) {
        this.proxyBankCountry = proxyBankCountry;
    }

    public String getProxyBankSwiftCode() {
        return proxyBankSwiftCode;
    }

    public void setProxyBankSwiftCode(String proxyBankSwiftCode) {
        this.proxyBankSwiftCode = proxyBankSwiftCode;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getIsoCurrencyCode() {
        return isoCurrencyCode;
    }

    /**
     * Kept apart from currency; setting one does not fill or check the other.
     */
    public void setIsoCurrencyCode(String isoCurrencyCode) {
        this.isoCurrencyCode = isoCurrencyCode;
    }

    public String getPayCurrency() {
        return payCurrency;
    }

    public void setPayCurrency(String payCurrency) {
        this.payCurrency = payCurrency;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * Stored as given with its own scale, so 100 and 100.00 remain different values under
     * BigDecimal.equals, which compares scale.
     */
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getActualAmount() {
        return actualAmount;
    }

    /**
     * actualAmount and amount are independent; no conversion or rate is applied between them here.
     */
    public void setActualAmount(BigDecimal actualAmount) {
        this.actualAmount = actualAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    /**
     * Batch totals are set separately from each payment's amount; nothing here sums amounts or
     * counts to check them.
     */
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * An Integer, so an unset count is null rather than 0, and unboxing it into an int without a
     * check throws NullPointerException.
     */
    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public String getUseCN() {
        return useCN;
    }

    @JSONField(serialize = false, deserialize = false)
    public String getUseCn() {
        return useCN;
    }

    public void setUseCN(String useCN) {
        this.useCN = useCN;
    }

    public String getUseCode() {
        return useCode;
    }

    public void setUseCode(String useCode) {
        this.useCode = useCode;
    }

    public String getTransactionRemarks() {
        return transactionRemarks;
    }

    public void setTransactionRemarks(String transactionRemarks) {
        this.transactionRemarks = transactionRemarks;
    }

    public String getFeeType() {
        return feeType;
    }

    public void setFeeType(String feeType) {
        this.feeType = feeType;
    }

    public String getPayerFeeType() {
        return payerFeeType;
    }

    /**
     * payerFeeType is a separate property from feeType; setting one leaves the other unchanged.
     */
    public void setPayerFeeType(String payerFeeType) {
        this.payerFeeType = payerFeeType;
    }

    public String getLinkpayType() {
        return linkpayType;
    }

    public void setLinkpayType(String linkpayType) {
        this.linkpayType = linkpayType;
    }

    public String getEmails() {
        return emails;
    }

    /**
     * Held as one string; how several addresses are separated is not defined in this class.
     */
    public void setEmails(String emails) {
        this.emails = emails;
    }

    public String getMobiles() {
        return mobiles;
    }

    public void setMobiles(String mobiles) {
        this.mobiles = mobiles;
    }

    /**
     * Returns the wrapper as stored, so callers see null when the flag was never set;
     * is2Individual gives a plain false in that case.
     */
    public Boolean getIndividual() {
        return individual;
    }

    public void setIndividual(Boolean individual) {
        this.individual = individual;
    }

    /**
     * 收款方是否对私，未设置时为 false
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean is2Individual() {
        // Boolean.TRUE.equals returns true only for TRUE and false for both FALSE and null, with
        // no unboxing and so no NullPointerException.
        return Boolean.TRUE.equals(individual);
    }

    /**
     * 按 "true"/"false" 设置收款方是否对私，其他值（含 null）为 false
     */
    @JSONField(serialize = false, deserialize = false)
    public void setToIndividual(String toIndividual) {
        // Boolean.valueOf ignores case, so "TRUE" and "True" give true while "yes", "1" or null
        // give false, and the flag is never left null after this call. The annotation keeps
        // fastjson from treating toIndividual as a JSON property.
        this.individual = Boolean.valueOf(toIndividual);
    }

    public Boolean getSameBank() {
        return sameBank;
    }

    public void setSameBank(Boolean sameBank) {
        this.sameBank = sameBank;
    }

    /**
     * 是否同行，未设置时为 false
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean is2SameBank() {
        // Same null-to-false collapse as is2Individual; getSameBank still tells unset apart from
        // false.
        return Boolean.TRUE.equals(sameBank);
    }

    public Boolean getSameCity() {
        return sameCity;
    }

    public void setSameCity(Boolean sameCity) {
        this.sameCity = sameCity;
    }

    /**
     * 是否同城，未设置时为 false
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean is2SameCity() {
        return Boolean.TRUE.equals(sameCity);
    }

    public Boolean getUrgent() {
        return urgent;
    }

    public void setUrgent(Boolean urgent) {
        this.urgent = urgent;
    }

    /**
     * 是否加急，未设置时为 false
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean is2Urgent() {
        // Excluded from JSON like the other is2 helpers, so only the urgent key is written for
        // this flag.
        return Boolean.TRUE.equals(urgent);
    }

    public Boolean getMerge() {
        return merge;
    }

    public void setMerge(Boolean merge) {
        this.merge = merge;
    }

    /**
     * 是否并笔（合并付款），未设置时为 false
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean is2Merge() {
        return Boolean.TRUE.equals(merge);
    }

    public Boolean getForce() {
        return force;
    }

    /**
     * force has only wrapper accessors, so readers must handle null themselves.
     */
    public void setForce(Boolean force) {
        this.force = force;
    }

    public LocalDateTime getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(LocalDateTime requestTime) {
        this.requestTime = requestTime;
    }

    public LocalDateTime getBookingTime() {
        return bookingTime;
    }

    public void setBookingTime(LocalDateTime bookingTime) {
        this.bookingTime = bookingTime;
    }

    public LocalDateTime getSubmitSuccessTime() {
        return submitSuccessTime;
    }

    /**
     * Stored as given; this class does not stamp the time itself, so it stays null until a caller
     * sets it.
     */
    public void setSubmitSuccessTime(LocalDateTime submitSuccessTime) {
        this.submitSuccessTime = submitSuccessTime;
    }

    /**
     * Primitive int, so a payment whose status was never set reports 0.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Takes the PaymentState id as a raw int with no range check; setting it leaves backStatus,
     * statusName and statusMsg unchanged, so each is set on its own when they should match.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getBackStatus() {
        return backStatus;
    }

    /**
     * Not filled from status automatically; keeping the previous value means reading status before
     * overwriting it.
     */
    public void setBackStatus(int backStatus) {
        this.backStatus = backStatus;
    }

    public String getStatusName() {
        return statusName;
    }

    /**
     * Text name kept apart from the numeric status, so the two can disagree if only one of them is
     * set.
     */
    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }

    public String getBankStatus() {
        return bankStatus;
    }

    /**
     * The bank's raw status code is kept as text next to the numeric status; neither is translated
     * into the other here.
     */
    public void setBankStatus(String bankStatus) {
        this.bankStatus = bankStatus;
    }

    public String getBankMsg() {
        return bankMsg;
    }

    public void setBankMsg(String bankMsg) {
        this.bankMsg = bankMsg;
    }

    public String getKdFlagID() {
        return kdFlagID;
    }

    public void setKdFlagID(String kdFlagID) {
        this.kdFlagID = kdFlagID;
    }

    public String getReversed4() {
        return reversed4;
    }

    public void setReversed4(String reversed4) {
        this.reversed4 = reversed4;
    }

    /**
     * 设置系统字段
     */
    public void setSys(String key, String value) {
        // Writes straight into the backing HashMap: a repeated key replaces the earlier value, and
        // HashMap accepts null keys and values, so setSys(k, null) stores a null entry.
        sysFields.put(key, value);
    }

    /**
     * 取系统字段，未设置时为 null
     */
    public String getSys(String key) {
        // A null result cannot tell a missing key from a key stored with a null value.
        return sysFields.get(key);
    }
}
