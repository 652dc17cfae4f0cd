/*
 * Builds an ISO 20022 pain.001.001.03 credit-transfer XML file for a cross-border payment, writes
 * it to disk and uploads it over SFTP. The bank returns no reply, so the payment state is never
 * read from the bank here. pay calls pack for the XML, then has CitiUtil write the file (named
 * from the bank batch sequence ID) and send it. The outcome is recorded directly on the
 * PaymentInfo list through EBGBusinessUtils, and the final result is left to the query class. pack
 * gets the group header and payment-info block from CITI_DC_CommonPacker, appends one CdtTrfTxInf
 * per payment, and then fills the header's CtrlSum with the summed amounts.
 */
package kd.ebg.aqap.banks.citi.dc.services.payment.cbft;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.citi.dc.services.payment.CITI_DC_CommonPacker;
import kd.ebg.aqap.banks.citi.dc.services.payment.querypay.QueryPayImpl;
import kd.ebg.aqap.banks.citi.dc.utils.CitiUtil;
import kd.ebg.aqap.banks.citi.dc.utils.Helper;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.CountryISOCode;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.ISOCountryUtils;

import org.jdom.Element;
import org.jdom.Namespace;

public class PayImpl extends AbstractPayImpl implements IPay {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(PayImpl.class);

    @Override
    public int getBatchSize() {
        // A batch size of one means each request carries a single payment, which is why pay reads
        // only the first PaymentInfo to name the file.
        return 1;
    }


    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Because pay never learns the result from the bank, the real state has to come later from
        // QueryPayImpl, which is named here as the query class for these payments.
        return QueryPayImpl.class;
    }

    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // With a batch size of one this is the only payment, and its bank batch sequence ID is
        // used to name the payment file.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // Stays empty unless the file is written; the upload step below is reached only after a
        // successful write, because the catch block returns early.
        String filePath = "";
        try {
            String requestStr = pack(request);
            String payFileName = CitiUtil.getPayFileName(paymentInfo.getBankBatchSeqID());
            filePath = CitiUtil.writePayFile(requestStr, payFileName);
        } catch (Exception e) {
            logger.error("生成付款文件异常", e);
            // A failure while building or writing the file is marked FAIL, since nothing has been
            // uploaded yet. This includes the service exceptions that pack throws for unmatched
            // countries or an unknown proxy account type.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "PayImpl_0", "ebg-aqap-banks-citi-dc", new Object[0]), "",
                    ResManager.loadKDString("生成付款文件异常", "PayImpl_1", "ebg-aqap-banks-citi-dc", new Object[0]));
            return new EBBankPayResponse(paymentInfos);
        }
        try {
            // The return value only says whether the SFTP upload worked; it says nothing about
            // whether the bank accepted the payment.
            boolean submitSuccess = CitiUtil.sendPayFileToBank(filePath);
            if (submitSuccess) {
                // Even after a successful upload the state is UNKNOWN rather than SUCCESS, because
                // only the query class can confirm the outcome with the bank.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易未确认", "PayImpl_2", "ebg-aqap-banks-citi-dc", new Object[0]), "",
                        ResManager.loadKDString("文件上传至SFTP成功", "PayImpl_3", "ebg-aqap-banks-citi-dc", new Object[0]));
            } else {
                // A false return is still UNKNOWN rather than FAIL, since the file may have
                // arrived anyway; the message asks the user to confirm the payment result.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易未确认", "PayImpl_2", "ebg-aqap-banks-citi-dc", new Object[0]), "",
                        ResManager.loadKDString("文件上传至SFTP失败,请确认付款结果", "PayImpl_4", "ebg-aqap-banks-citi-dc", new Object[0]));
            }
        } catch (Exception e) {
            logger.error("付款文件上传sftp异常", e);
            // An exception during upload is handled the same way as a false return: UNKNOWN, with
            // a prompt to confirm the result.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "PayImpl_2", "ebg-aqap-banks-citi-dc", new Object[0]), "",
                    ResManager.loadKDString("文件上传至SFTP异常，请确认付款结果", "PayImpl_5", "ebg-aqap-banks-citi-dc", new Object[0]));
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        Element root = JDomUtils.createRoot("Document");
        // Every child element below is given this default namespace explicitly through
        // setNamespace, because a JDOM element created without one belongs to no namespace.
        Namespace nsDefault = Namespace.getNamespace("", "urn:iso:std:iso:20022:tech:xsd:pain.001.001.03");
        Namespace nsXsi = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        root.setNamespace(nsDefault);
        root.addNamespaceDeclaration(nsXsi);
        Element CstmrCdtTrfInitn = JDomUtils.addChild(root, "CstmrCdtTrfInitn").setNamespace(nsDefault);

        // The header element is kept so that its CtrlSum can be filled after the loop, once every
        // amount is known. The PmtInf element returned next is the parent of each transaction.
        Element GrpHdr = CITI_DC_CommonPacker.packPayXmlhead(paymentInfos, CstmrCdtTrfInitn, nsDefault);
        Element PmtInf = CITI_DC_CommonPacker.packPayXmlPmtInfo(paymentInfos, CstmrCdtTrfInitn);

        // Starting at scale 2 keeps at least two decimals in the sum, because BigDecimal.add takes
        // the larger scale. For example, 0.00 + 100.5 gives 100.50.
        BigDecimal totalAmount = new BigDecimal("0.00");

        Helper helper = new Helper();
        for (PaymentInfo info : paymentInfos) {

            Element CdtTrfTxInf = JDomUtils.addChild(PmtInf, "CdtTrfTxInf").setNamespace(nsDefault);
            Element PmtId = JDomUtils.addChild(CdtTrfTxInf, "PmtId").setNamespace(nsDefault);
            // EndToEndId carries each payment's bank detail sequence ID, so every transaction in
            // the file can be traced back to its payment.
            JDomUtils.addChild(PmtId, "EndToEndId", info.getBankDetailSeqId()).setNamespace(nsDefault);

            Element Amt = JDomUtils.addChild(CdtTrfTxInf, "Amt").setNamespace(nsDefault);
            // 贷记金额，注意，国际/跨境支付取的 actualAmount
            BigDecimal amount = info.getAmount();
            // For overseaPay the instructed amount comes from actualAmount instead of amount. The
            // same value is added to totalAmount, so CtrlSum always equals the sum of the InstdAmt
            // values.
            if ("overseaPay".equals(info.getSubBizType())) {
                amount = info.getActualAmount();
            }
            Element InstdAmt = JDomUtils.addChild(Amt, "InstdAmt", amount.toString()).setNamespace(nsDefault);
            // 累加付款金额
            totalAmount = totalAmount.add(amount);

            String currency = info.getCurrency();
            if ("overseaPay".equals(info.getSubBizType())) {
                // The Ccy attribute switches to payCurrency for overseaPay, matching the
                // actualAmount chosen above.
                currency = info.getPayCurrency();
            }
            InstdAmt.setAttribute("Ccy", currency);

            // 国际/跨境支付按照 payerFeeType 取值填写
            if ("overseaPay".equals(info.getSubBizType())) {
                // payerFeeType maps 01 to DEBT, 02 to CRED and 03 to SHAR. Any other value,
                // including null, adds no ChrgBr element.
                if ("01".equals(info.getPayerFeeType())) {
                    JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "DEBT").setNamespace(nsDefault);
                } else if ("02".equals(info.getPayerFeeType())) {
                    JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "CRED").setNamespace(nsDefault);
                } else if ("03".equals(info.getPayerFeeType())) {
                    JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "SHAR").setNamespace(nsDefault);
                }
            } else {
                // 标准业务按照 feeType 取值填写
                // 0	收款人手续费
                // 1	付款人手续费
                // 2	共同手续费
                if ("1".equals(info.getFeeType())) {
                    // feeType maps 1 to DEBT, 0 to CRED and 2 to SHAR, using the meanings listed
                    // above. Any other value leaves ChrgBr out.
                    JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "DEBT").setNamespace(nsDefault);
                } else if ("0".equals(info.getFeeType())) {
                    JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "CRED").setNamespace(nsDefault);
                } else if ("2".equals(info.getFeeType())) {
                    JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "SHAR").setNamespace(nsDefault);
                }
            }

            // IntrmyAgt1	中间代理行 条件类 @C
            // 本节点在如有本地清算行或解付行等必需的中间经办行的情况下使用。
            //

            String type = PaymentInfoSysFiled.get(info, "proxyAccNoType");
            // The intermediary-agent block is written only when the system field proxyAccNoType is
            // non-empty. Its value then chooses the IBAN or Othr account form, and any other value
            // stops packing with a service exception.
            if (!StringUtils.isEmpty(type)) { // 有代理行的情况 必须传
                Element IntrmyAgt1 = JDomUtils.addChild(CdtTrfTxInf, "IntrmyAgt1").setNamespace(nsDefault);
                // BIC	企业标识码
                // ISO 9362 规定的企业标识代码，即 SWIFT Code。
                //
                Element FinInstnId = JDomUtils.addChild(IntrmyAgt1, "FinInstnId").setNamespace(nsDefault);
                // Unlike Nm and AdrLine, BIC is added with no emptiness check whenever an
                // intermediary agent is present.
                JDomUtils.addChild(FinInstnId, "BIC", info.getProxyBankSwiftCode()).setNamespace(nsDefault);
                // Nm	名称	可选 @C
                //
                if (!StringUtils.isEmpty(info.getProxyBankName())) {
                    JDomUtils.addChild(FinInstnId, "Nm", info.getProxyBankName()).setNamespace(nsDefault);
                }
                // Ctry	国家或地区 必需 @M
                // 按 ISO 3166 alpha-2 标准编码填写国家码
                //
                CountryISOCode code = ISOCountryUtils.getInstance().getCountryInfo(info.getProxyBankCountry());
                // An unmatched proxy-bank country stops the whole pack; pay catches the exception
                // and marks the payment FAIL.
                if (null == code) {
                    throw EBExceiptionUtil.serviceException(
                            String.format(ResManager.loadKDString("代理行国家码：%1$s格式不对，或未能从国家代码表中匹配。",
                                    "PayImpl_15", "ebg-aqap-banks-citi-dc", new Object[0]), info.getProxyBankCountry()));
                }
                // PstlAdr	国家或地区相关信息和基本地址句法
                //
                Element PstlAdr = JDomUtils.addChild(FinInstnId, "PstlAdr").setNamespace(nsDefault);
                // geteChart2 supplies the two-letter country code that Ctry needs.
                JDomUtils.addChild(PstlAdr, "Ctry", code.geteChart2()).setNamespace(nsDefault);
                if (!StringUtils.isEmpty(info.getProxyBankAddress())) {
                    // AdrLine	地址		可选
                    //
                    JDomUtils.addChild(PstlAdr, "AdrLine", info.getProxyBankAddress()).setNamespace(nsDefault);
                }
                // IntrmyAgt1Acct	中间代理行账号
                //
                Element IntrmyAgt1Acct = JDomUtils.addChild(CdtTrfTxInf, "IntrmyAgt1Acct").setNamespace(nsDefault);
                // Id	标识 必需 @M
                // 唯一和可追溯账户的识别
                //
                Element Id = JDomUtils.addChild(IntrmyAgt1Acct, "Id").setNamespace(nsDefault);
                if ("IBAN".equals(type)) {
                    // IBAN	IBAN
                    // ISO 20022 中规定的国际银行账号编号。
                    //
                    JDomUtils.addChild(Id, "IBAN", info.getProxyAccNo()).setNamespace(nsDefault);
                } else if ("OTHR".equals(type)) {
                    // Othr	其它
                    // 提供账号其它类型的标识，无IBAN账号时使用本节点。
                    //
                    Element OTHR = JDomUtils.addChild(Id, "Othr").setNamespace(nsDefault);
                    // Id	标识 必需 @M
                    // 字符串，账户标识号
                    JDomUtils.addChild(OTHR, "Id", info.getProxyAccNo()).setNamespace(nsDefault);
                } else {
                    // This exception also reaches pay's first catch block, so the payment ends up
                    // FAIL.
                    throw EBExceiptionUtil
                            .serviceException(String.format(ResManager.loadKDString("未知的代理帐号种类：%1$s",
                                    "PayImpl_16", "ebg-aqap-banks-citi-dc", new Object[0]), type));
                }
            }

            // CdtrAgt	收款人行 必需 @M
            // 提供了收款银行有效的识别信息。
            //
            Element CdtrAgt = JDomUtils.addChild(CdtTrfTxInf, "CdtrAgt").setNamespace(nsDefault);
            // FinInstnId	金融机构识别 必需 @M
            // ISO 20022 对金融机构识别信息的规定
            //
            Element CdtrAgt_FinInstnId = JDomUtils.addChild(CdtrAgt, "FinInstnId").setNamespace(nsDefault);
            // BIC	企业标识码 可选 @C
            // ISO 9362 规定的企业标识代码，即 SWIFT Code。
            //
            if (!StringUtils.isEmpty(info.getIncomeSwiftCode())) {
                // The creditor bank's BIC is optional, so it is written only when a SWIFT code is
                // present; Nm, by contrast, is always written.
                JDomUtils.addChild(CdtrAgt_FinInstnId, "BIC", info.getIncomeSwiftCode()).setNamespace(nsDefault);
            }
            // Nm	名称
            //
            JDomUtils.addChild(CdtrAgt_FinInstnId, "Nm", info.getIncomeBankName()).setNamespace(nsDefault);

            // PstlAdr	国家或地区相关信息和基本地址句法
            //
            Element CdtrAgt_FinInstnId_PstlAdr = JDomUtils.addChild(CdtrAgt_FinInstnId, "PstlAdr").setNamespace(nsDefault);
            String benefitBankAddress = info.getIncomeBankAddress();
            // addressSplit fills this PstlAdr from the bank address before Ctry is appended, so
            // Ctry comes after any address lines inside the element.
            helper.addressSplit(CdtrAgt_FinInstnId_PstlAdr, benefitBankAddress, nsDefault);

            // Ctry	国家或地区 必需 @M
            // 按 ISO 3166 alpha-2 标准编码填写国家码，先按代码匹配，再按名称匹配
            //
            CountryISOCode code = ISOCountryUtils.getInstance().getCountryInfo(info.getIncomeCountry());
            if (null == code) {
                // If the country value does not match as a code, it is tried again as a country
                // name. Packing stops only when both lookups fail.
                code = ISOCountryUtils.getInstance().getCountryInfoByName(info.getIncomeCountry());
                if (null == code) {
                    throw EBExceiptionUtil.serviceException(
                            String.format(ResManager.loadKDString("收款方国家：%1$s 格式不对，或未能从国家代码表中匹配。",
                                    "PayImpl_14", "ebg-aqap-banks-citi-dc", new Object[0]), info.getIncomeCountry()));
                }
            }
            // The same code object is reused below for the creditor's own PstlAdr, so both the
            // creditor bank and the creditor take their country from incomeCountry.
            JDomUtils.addChild(CdtrAgt_FinInstnId_PstlAdr, "Ctry", code.geteChart2()).setNamespace(nsDefault);

            // Cdtr	收款人 必需 @M
            // 使用该标签接收所有的与收款人相关的信息。
            //
            Element Cdtr = JDomUtils.addChild(CdtTrfTxInf, "Cdtr").setNamespace(nsDefault);
            // Nm	名称	必需 @M
            // 字符串，规定收款方名称，按 140 个字符截取
            JDomUtils.addChild(Cdtr, "Nm", helper.formatStringByLength(info.getIncomeAccName(), 140)).setNamespace(nsDefault);

            // PstlAdr	国家或地区相关信息和基本地址句法
            // ISO 20022 的国家或地区相关信息和基本地址句法标签
            //
            Element Cdtr_PstlAdr = JDomUtils.addChild(Cdtr, "PstlAdr").setNamespace(nsDefault);
            // AdrLine	地址
            // 字符串，规定的地址信息。
            //
            helper.addressSplit(Cdtr_PstlAdr, info.getIncomeAddress(), nsDefault);
            // Ctry	国家或地区 必需 @M
            // 按 ISO 3166 alpha-2标准编码填写
            //
            JDomUtils.addChild(Cdtr_PstlAdr, "Ctry", code.geteChart2()).setNamespace(nsDefault);

            // CdtrAcct	收款人账号 必需 @M
            // ISO 20022 对账号记录相关信息的规定
            //
            Element CdtrAcct = JDomUtils.addChild(CdtTrfTxInf, "CdtrAcct").setNamespace(nsDefault);
            // Id	标识 必需 @M
            // 唯一和可追溯账户的识别
            //
            Element CdtrAcct_Id = JDomUtils.addChild(CdtrAcct, "Id").setNamespace(nsDefault);
            // Othr	其它 必需 @M
            // 账户标识信息的其它类型
            Element CdtrAcct_Id_Othr = JDomUtils.addChild(CdtrAcct_Id, "Othr").setNamespace(nsDefault);
            // Id	标识 必需 @M
            // 字符串，账户标识号
            //
            JDomUtils.addChild(CdtrAcct_Id_Othr, "Id", info.getIncomeAccNo()).setNamespace(nsDefault);

            // 摘要按每 35 个字符拆分填写
            String exp = info.getExplanation();
            // RmtInf is added only when there is an explanation, so a payment without one has no
            // remittance block at all.
            if (!StringUtils.isEmpty(exp)) {
                // RmtInf	汇款信息 可选 @C
                // 用来提供支付事务汇款信息对应的方式。
                //
                Element RmtInf = JDomUtils.addChild(CdtTrfTxInf, "RmtInf").setNamespace(nsDefault);

                // Ustrd	不定义的		字符串/文本
                // 提供的是非结构化的汇款信息
                //
                List<String> list = Helper.getStrList(exp, 35);
                for (String string : list) {
                    // Each piece returned by getStrList becomes its own Ustrd element, in list
                    // order.
                    JDomUtils.addChild(RmtInf, "Ustrd", string).setNamespace(nsDefault);
                }
            }
        }

        // GrpHdr / CtrlSum
        Element CtrlSum = GrpHdr.getChild("CtrlSum", nsDefault);
        // CtrlSum must already exist in the header built by packPayXmlhead; the total is appended
        // as text. For example, payments of 100.00 and 50.5 give 150.50.
        CtrlSum.addContent(totalAmount.toString());
        // The XML string is encoded with the charset from the current request context, and pay
        // writes that string to the payment file.
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());

    }

    /**
     * 只上传付款文件，不组装报文发请求到银行
     * 所以此解析返回值忽略
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        // pay never calls parse, so this null never reaches the response that pay returns.
        return null;
    }


    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // CBFT is the business code for this cross-border transfer method, and getBizDesc
        // describes it.
        return "CBFT";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("CBFT(跨境汇款方式 CROSS BORDER FUND TRANSFER)", "PayImpl_12", "ebg-aqap-banks-citi-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // match ignores case, while the overseaPay checks in pack compare exactly. A differently
        // cased value is therefore routed here but takes the standard amount, currency and feeType
        // branches.
        return "overseaPay".equalsIgnoreCase(paymentInfo.getSubBizType());
    }
}
