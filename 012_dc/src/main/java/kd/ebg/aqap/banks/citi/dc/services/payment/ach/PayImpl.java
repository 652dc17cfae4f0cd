/*
 * Builds an ISO 20022 pain.001.001.03 credit transfer XML file for a payment, writes it to disk
 * and uploads it to the bank, recording the outcome on each PaymentInfo. pay drives the flow: it
 * calls pack for the XML, then CitiUtil to name, write and send the file. Header and payment-info
 * blocks come from CITI_DC_CommonPacker, and pack adds one transaction block per payment. pay only
 * ever sets FAIL, when the file could not be built, or UNKNOWN, after any upload attempt, so the
 * final result has to come from the query class. match limits this class to payments that are not
 * overseaPay and not urgent.
 */
package kd.ebg.aqap.banks.citi.dc.services.payment.ach;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.citi.dc.services.payment.CITI_DC_CommonPacker;
import kd.ebg.aqap.banks.citi.dc.services.payment.querypay.QueryPayImpl;
import kd.ebg.aqap.banks.citi.dc.utils.CitiUtil;
import kd.ebg.aqap.banks.citi.dc.utils.Helper;
import kd.ebg.aqap.banks.hsbl.dc.service.utils.TransactionRemarksUtils;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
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

/**
 * 企业网银付款-自动清算类（ACH）
 */
public class PayImpl extends AbstractPayImpl implements IPay {
    /**
     * Used only in pay's two catch blocks, to log file-building and upload errors.
     */
    private EBGLogger logger = EBGLogger.getInstance().getLogger(PayImpl.class);

    /**
     * A batch size of 1 means each request carries a single payment; pay depends on this because
     * it reads only the first PaymentInfo to name the file.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    /**
     * pay never records a final success, so QueryPayImpl is the class named for finding out what
     * happened to these payments.
     */
    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // Starts empty so the upload step can see it; that step is reached only after writing
        // succeeded, because the catch returns early.
        String filePath = "";
        try {
            String requestStr = pack(request);

            // The file name comes from the bank batch sequence ID of the first and only payment.
            String payFileName = CitiUtil.getPayFileName(paymentInfo.getBankBatchSeqID());
            filePath = CitiUtil.writePayFile(requestStr, payFileName);
        } catch (Exception e) {
            logger.error("生成付款文件异常", e);
            // Any failure while packing or writing marks every payment FAIL, because nothing has
            // been sent. This includes the country and amount exceptions that pack throws.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "PayImpl_0", "ebg-aqap-banks-citi-dc", new Object[0]), "",
                    ResManager.loadKDString("生成付款文件异常", "PayImpl_1", "ebg-aqap-banks-citi-dc", new Object[0]));
            return new EBBankPayResponse(paymentInfos);
        }

        try {
            // Whether the upload returns true or false, the state stays UNKNOWN; only the message
            // differs, and on false it asks the user to confirm the result.
            boolean submitSuccess = CitiUtil.sendPayFileToBank(filePath);
            if (submitSuccess) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "PayImpl_2", "ebg-aqap-banks-citi-dc", new Object[0]), "",
                        ResManager.loadKDString("文件上传至SFTP成功", "PayImpl_3", "ebg-aqap-banks-citi-dc", new Object[0]));
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "PayImpl_2", "ebg-aqap-banks-citi-dc", new Object[0]), "",
                        ResManager.loadKDString("文件上传至SFTP失败,请确认付款结果", "PayImpl_4", "ebg-aqap-banks-citi-dc", new Object[0]));
            }
        } catch (Exception e) {
            logger.error("付款文件上传sftp异常", e);
            // An upload exception is not treated as FAIL either; the state stays UNKNOWN with a
            // message asking for the result to be confirmed.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "PayImpl_2", "ebg-aqap-banks-citi-dc", new Object[0]), "",
                    ResManager.loadKDString("文件上传至SFTP异常，请确认付款结果", "PayImpl_5", "ebg-aqap-banks-citi-dc", new Object[0]));
        }

        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element root = JDomUtils.createRoot("Document");
        Namespace ns1 = Namespace.getNamespace("", "urn:iso:std:iso:20022:tech:xsd:pain.001.001.03");
        Namespace ns2 = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        root.setNamespace(ns1);
        root.addNamespaceDeclaration(ns2);
        // With JDOM, a child created without a namespace would be written outside the root's
        // default namespace, so every element here calls setNamespace(ns1).
        Element CstmrCdtTrfInitn = JDomUtils.addChild(root, "CstmrCdtTrfInitn").setNamespace(ns1);
        Element GrpHdr = CITI_DC_CommonPacker.packPayXmlhead(paymentInfos, CstmrCdtTrfInitn, ns1);
        Element PmtInf = CITI_DC_CommonPacker.packPayXmlPmtInfo(paymentInfos, CstmrCdtTrfInitn);
        // Adds up the amount chosen for each payment; for example, payments of 100.00 and 25.50
        // give a CtrlSum of 125.50.
        BigDecimal totalAmount = new BigDecimal("0.00");
        Helper helper = new Helper();
        for (PaymentInfo info : paymentInfos) {
            Element CdtTrfTxInf = JDomUtils.addChild(PmtInf, "CdtTrfTxInf").setNamespace(ns1);
            Element PmtId = JDomUtils.addChild(CdtTrfTxInf, "PmtId").setNamespace(ns1);
            // The same bank detail sequence ID is used as both InstrId and EndToEndId.
            JDomUtils.addChild(PmtId, "InstrId", info.getBankDetailSeqId()).setNamespace(ns1);
            JDomUtils.addChild(PmtId, "EndToEndId", info.getBankDetailSeqId()).setNamespace(ns1);

            Element Amt = JDomUtils.addChild(CdtTrfTxInf, "Amt").setNamespace(ns1);
            // 海外付款使用实际扣款金额
            BigDecimal amount = info.getAmount();
            if ("overseaPay".equals(info.getSubBizType())) {
                amount = info.getActualAmount();
            }
            Element InstdAmt = JDomUtils.addChild(Amt, "InstdAmt", amount.toString()).setNamespace(ns1);
            // The total uses the same amount that was written to InstdAmt, so CtrlSum always
            // equals the sum of the InstdAmt values.
            totalAmount = totalAmount.add(amount);

            // 海外业务使用付款币种
            String currency = info.getCurrency();
            if ("overseaPay".equals(info.getSubBizType())) {
                currency = info.getPayCurrency();
            }
            InstdAmt.setAttribute("Ccy", currency);

            if ("overseaPay".equals(info.getSubBizType())) {
                // Payer fee types 01, 02 and 03 map to the ISO charge bearer codes DEBT, CRED and
                // SHAR; any other value adds no ChrgBr.
                if (info.getPayerFeeType().equals("01")) {
                    JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "DEBT").setNamespace(ns1);
                } else if (info.getPayerFeeType().equals("02")) {
                    JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "CRED").setNamespace(ns1);
                } else if (info.getPayerFeeType().equals("03")) {
                    JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "SHAR").setNamespace(ns1);
                }
            } else {
                //            0:收款方 1：付款方
                if ("1".equals(info.getFeeType())) {
                    JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "DEBT").setNamespace(ns1);
                } else if ("0".equals(info.getFeeType())) {
                    JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "CRED").setNamespace(ns1);
                } else if ("2".equals(info.getFeeType())) {
                    JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "SHAR").setNamespace(ns1);
                }
            }

            Element CdtrAgt = JDomUtils.addChild(CdtTrfTxInf, "CdtrAgt").setNamespace(ns1);
            Element CdtrAgt_FinInstnId = JDomUtils.addChild(CdtrAgt, "FinInstnId").setNamespace(ns1);
            // BIC and clearing member ID are added only when present, while the bank name Nm is
            // always added.
            if (!StringUtils.isEmpty(info.getIncomeSwiftCode())) {
                JDomUtils.addChild(CdtrAgt_FinInstnId, "BIC", info.getIncomeSwiftCode()).setNamespace(ns1);
            }
            if (!StringUtils.isEmpty(info.getIncomeBankLocalClearingCode())) {
                Element ClrSysMmbId = JDomUtils.addChild(CdtrAgt_FinInstnId, "ClrSysMmbId").setNamespace(ns1);
                JDomUtils.addChild(ClrSysMmbId, "MmbId", info.getIncomeBankLocalClearingCode()).setNamespace(ns1);
            }
            JDomUtils.addChild(CdtrAgt_FinInstnId, "Nm", info.getIncomeBankName()).setNamespace(ns1);
            Element CdtrAgt_FinInstnId_PstlAdr = JDomUtils.addChild(CdtrAgt_FinInstnId, "PstlAdr").setNamespace(ns1);
            String benefitBankAddress = info.getIncomeBankAddress();
            // The address lines go in before Ctry, so Ctry ends up as the last child of PstlAdr.
            helper.addressSplit(CdtrAgt_FinInstnId_PstlAdr, benefitBankAddress, ns1);
            // 收款方国家，必填
            CountryISOCode code = ISOCountryUtils.getInstance().getCountryInfo(info.getIncomeCountry());
            // The lookup tries the value as a code first, then as a country name. If neither
            // matches, pack throws, and pay's first catch marks the payment FAIL.
            if (null == code) {
                code = ISOCountryUtils.getInstance().getCountryInfoByName(info.getIncomeCountry());
                if (null == code) {
                    throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("收款方国家：%1$s 格式不对，或未能从国家代码表中匹配。", "PayImpl_14", "ebg-aqap-banks-citi-dc", new Object[0]), info.getIncomeCountry()));
                }
            }
            // This two-letter code decides the name length, the purpose code, the regulatory
            // details and the name overflow handling below.
            String ctry = code.geteChart2();
            JDomUtils.addChild(CdtrAgt_FinInstnId_PstlAdr, "Ctry", ctry).setNamespace(ns1);

            // 收款人名称、地址
            String name = info.getIncomeAccName();
            Element Cdtr = JDomUtils.addChild(CdtTrfTxInf, "Cdtr").setNamespace(ns1);
            // 新加坡、香港只允许20个字母
            if ("CN".equals(ctry)) {
                // The name passes through formatStringByLength with a limit of 60 for CN and
                // unlisted countries, 20 for SG and HK, and 40 for ID.
                JDomUtils.addChild(Cdtr, "Nm", helper.formatStringByLength(name, 60)).setNamespace(ns1);
            } else if ("SG".equals(ctry) || "HK".equals(ctry)) {
                JDomUtils.addChild(Cdtr, "Nm", helper.formatStringByLength(name, 20)).setNamespace(ns1);
            } else if ("ID".equals(ctry)) {
                JDomUtils.addChild(Cdtr, "Nm", helper.formatStringByLength(name, 40)).setNamespace(ns1);
            } else {
                JDomUtils.addChild(Cdtr, "Nm", helper.formatStringByLength(name, 60)).setNamespace(ns1);
            }
            Element Cdtr_PstlAdr = JDomUtils.addChild(Cdtr, "PstlAdr").setNamespace(ns1);
            helper.addressSplit(Cdtr_PstlAdr, info.getIncomeAddress(), ns1);
            // The creditor's address reuses the country resolved from the beneficiary bank above.
            JDomUtils.addChild(Cdtr_PstlAdr, "Ctry", ctry).setNamespace(ns1);

            // 收款人账号
            Element CdtrAcct = JDomUtils.addChild(CdtTrfTxInf, "CdtrAcct").setNamespace(ns1);
            Element CdtrAcct_Id = JDomUtils.addChild(CdtrAcct, "Id").setNamespace(ns1);
            Element CdtrAcct_Id_Othr = JDomUtils.addChild(CdtrAcct_Id, "Othr").setNamespace(ns1);
            // The account number is sent as a plain Othr/Id and is never placed in an IBAN
            // element.
            JDomUtils.addChild(CdtrAcct_Id_Othr, "Id", info.getIncomeAccNo()).setNamespace(ns1);

            // 新加坡、香港的付款用途代码
            if ("SG".equals(ctry)) {
                // Only SG and HK payments get a Purp element, with proprietary codes 20 and 23;
                // other countries get none.
                Element Purp = JDomUtils.addChild(CdtTrfTxInf, "Purp").setNamespace(ns1);
                JDomUtils.addChild(Purp, "Prtry", "20").setNamespace(ns1);
            } else if ("HK".equals(ctry)) {
                Element Purp = JDomUtils.addChild(CdtTrfTxInf, "Purp").setNamespace(ns1);
                JDomUtils.addChild(Purp, "Prtry", "23").setNamespace(ns1);
            }

            // 交易附言，放到摘要前
            if (!StringUtils.isEmpty(info.getTransactionRemarks()) || "ID".equals(ctry)) {
                // RgltryRptg is created when there is a transaction remark or the country is ID;
                // Inf inside it is added only when a remark exists.
                Element RgltryRptg1 = JDomUtils.addChild(CdtTrfTxInf, "RgltryRptg").setNamespace(ns1);
                Element Dtls1 = JDomUtils.addChild(RgltryRptg1, "Dtls").setNamespace(ns1);
                if (!StringUtils.isEmpty(info.getTransactionRemarks())) {
                    String Inf = TransactionRemarksUtils.getInstance().getTransactionRemark(info.getTransactionRemarks(), info.getBankVersionID());
                    JDomUtils.addChild(Dtls1, "Inf", Inf).setNamespace(ns1);
                }
                // 印尼特有，在交易附言后再追加一行
                if ("ID".equals(ctry)) {
                    // ID payments get a Tp in the first Dtls plus a second RgltryRptg with its own
                    // Tp, so they always have two RgltryRptg blocks.
                    JDomUtils.addChild(Dtls1, "Tp", "SKN/1/1").setNamespace(ns1);

                    Element RgltryRptg2 = JDomUtils.addChild(CdtTrfTxInf, "RgltryRptg").setNamespace(ns1);
                    Element Dtls2 = JDomUtils.addChild(RgltryRptg2, "Dtls").setNamespace(ns1);
                    JDomUtils.addChild(Dtls2, "Tp", "/IDBT/SKN/1/2/50/2").setNamespace(ns1);
                }
            }

            // 摘要
            String exp = info.getExplanation();

            // 印尼国家特殊处理，收款人名称长度如果超过40位，超出部分放到摘要中
            if ("ID".equals(ctry) && name.length() > 40) {
                // For a 50-character ID name, Ustrd holds "BENE FULL NAME:" plus characters 40 to
                // 49. For an 80-character name, the first Ustrd holds characters 40 to 59 and a
                // second holds 60 to 79.
                Element RmtInf = JDomUtils.addChild(CdtTrfTxInf, "RmtInf").setNamespace(ns1);
                if (name.length() <= 60) {
                    JDomUtils.addChild(RmtInf, "Ustrd", "BENE FULL NAME:" + name.substring(40)).setNamespace(ns1);
                } else if (60 < name.length() && name.length() <= 95) {
                    JDomUtils.addChild(RmtInf, "Ustrd", "BENE FULL NAME:" + name.substring(40, 60)).setNamespace(ns1);
                    JDomUtils.addChild(RmtInf, "Ustrd", name.substring(60)).setNamespace(ns1);
                }
            }

            if (!StringUtils.isEmpty(exp)) {
                // Reuses the RmtInf created for the name overflow, so the explanation lines follow
                // those lines in the same element.
                Element RmtInf = JDomUtils.getChildElement(CdtTrfTxInf, "RmtInf");
                if (RmtInf == null) {
                    RmtInf = JDomUtils.addChild(CdtTrfTxInf, "RmtInf").setNamespace(ns1);
                }
                // Each string that Helper.getStrList returns for a length of 35 becomes its own
                // Ustrd line.
                List<String> list = Helper.getStrList(exp, 35);
                for (String string : list) {
                    JDomUtils.addChild(RmtInf, "Ustrd", string).setNamespace(ns1);
                }
            } else if (amount != null && amount.compareTo(new BigDecimal("50000.00")) > 0) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("ACH金额大于50000的付款，摘要不能为空。", "PayImpl_8", "ebg-aqap-banks-citi-dc", new Object[0]));
            }

        }
        // 更新总金额
        Element CtrlSum = GrpHdr.getChild("CtrlSum", ns1);
        CtrlSum.addContent(totalAmount.toString());

        // The XML is turned into text using the charset of the current request context.
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "ACH";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("ACH（自动清算）", "PayImpl_9", "ebg-aqap-banks-citi-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Comparing with equalsIgnoreCase means any capitalisation of overseaPay is excluded;
        // urgent payments are also left to other payment classes.
        return !"overseaPay".equalsIgnoreCase(paymentInfo.getSubBizType()) && !paymentInfo.getUrgent();
    }
}
