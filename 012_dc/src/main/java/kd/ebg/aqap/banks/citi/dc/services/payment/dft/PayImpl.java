/*
 * Builds an ISO 20022 pain.001 credit-transfer XML document for one payment, writes it to a local
 * file and uploads that file, then records the payment state from the outcome. pay calls pack,
 * which uses shared packer helpers for the group header and payment-information block, then adds
 * one CdtTrfTxInf per PaymentInfo. Amounts are summed during that loop and written into the
 * header's CtrlSum only after it ends. A failure while packing or writing the file marks the
 * payment FAIL and returns early; once the file exists, every upload outcome leaves the state
 * UNKNOWN. match selects urgent payments whose sub business type is not overseaPay, and
 * QueryPayImpl is named as the default query class.
 */
package kd.ebg.aqap.banks.citi.dc.services.payment.dft;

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

public class PayImpl extends AbstractPayImpl implements IPay {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(PayImpl.class);

    @Override
    public int getBatchSize() {
        // A batch size of one is what pay relies on when it reads only the first PaymentInfo to
        // name the payment file.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public EBBankPayResponse pay(BankPayRequest request) {

        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // The first payment's bank batch sequence id is used to build the file name.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // filePath stays empty unless packing and writing both succeed; the early return in the
        // catch block keeps the upload step from ever receiving the empty value.
        String filePath = "";
        try {
            //报文文件并生成到本地目录 返回文件地址
            String requestStr = pack(request);
            String payFileName = CitiUtil.getPayFileName(paymentInfo.getBankBatchSeqID());
            filePath = CitiUtil.writePayFile(requestStr, payFileName);
        } catch (Exception e) {
            //FAIL 交易失败
            logger.error("生成付款文件异常", e);
            // Nothing has been sent yet at this point, so every payment in the request is marked
            // FAIL, with the file-generation message as detail.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "PayImpl_0", "ebg-aqap-banks-citi-dc", new Object[0]), "", ResManager.loadKDString("生成付款文件异常", "PayImpl_1", "ebg-aqap-banks-citi-dc", new Object[0]));
            return new EBBankPayResponse(paymentInfos);
        }

        // After the file is written, success, a false result and an exception all set UNKNOWN;
        // only the detail message differs, and the failure messages ask the user to confirm the
        // payment result.
        try {
            //文件上传 返回是否成功
            boolean submitSuccess = CitiUtil.sendPayFileToBank(filePath);
            if (submitSuccess) {
                //交易未确认
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "PayImpl_2", "ebg-aqap-banks-citi-dc", new Object[0]), "", ResManager.loadKDString("文件上传至SFTP成功", "PayImpl_3", "ebg-aqap-banks-citi-dc", new Object[0]));
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "PayImpl_2", "ebg-aqap-banks-citi-dc", new Object[0]), "", ResManager.loadKDString("文件上传至SFTP失败,请确认付款结果", "PayImpl_4", "ebg-aqap-banks-citi-dc", new Object[0]));
            }
        } catch (Exception e) {
            //交易未确认
            logger.error("付款文件上传sftp异常", e);
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "PayImpl_2", "ebg-aqap-banks-citi-dc", new Object[0]), "", ResManager.loadKDString("文件上传至SFTP异常，请确认付款结果", "PayImpl_5", "ebg-aqap-banks-citi-dc", new Object[0]));
        }
        EBBankPayResponse response = new EBBankPayResponse(paymentInfos);

        return response;
    }

    //报文拼装
    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        // The root Document sits in the pain.001.001.03 default namespace, and the xsi prefix is
        // declared on it; each child below calls setNamespace(ns1) so it stays in that same
        // namespace.
        Element root = JDomUtils.createRoot("Document");
        Namespace ns1 = Namespace.getNamespace("", "urn:iso:std:iso:20022:tech:xsd:pain.001.001.03");
        Namespace ns2 = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        root.setNamespace(ns1);
        root.addNamespaceDeclaration(ns2);

        Element CstmrCdtTrfInitn = JDomUtils.addChild(root, "CstmrCdtTrfInitn").setNamespace(ns1);
        // GrpHdr is kept so that the CtrlSum element it contains can be filled once every amount
        // has been added.
        Element GrpHdr = CITI_DC_CommonPacker.packPayXmlhead(paymentInfos, CstmrCdtTrfInitn, ns1);
        // PmtInf is the parent of every CdtTrfTxInf created in the loop below.
        Element PmtInf = CITI_DC_CommonPacker.packPayXmlPmtInfo(paymentInfos, CstmrCdtTrfInitn);

        // The total starts at scale 2, and BigDecimal.add keeps the larger scale, so 0.00 plus
        // 100.5 gives 100.50.
        BigDecimal totalAmount = new BigDecimal("0.00");
        Helper helper = new Helper();
        for (PaymentInfo info : paymentInfos) {
            Element CdtTrfTxInf = JDomUtils.addChild(PmtInf, "CdtTrfTxInf").setNamespace(ns1);

            Element PmtId = JDomUtils.addChild(CdtTrfTxInf, "PmtId").setNamespace(ns1);
            // The bank detail sequence id serves as both InstrId and EndToEndId.
            JDomUtils.addChild(PmtId, "InstrId", info.getBankDetailSeqId()).setNamespace(ns1);
            JDomUtils.addChild(PmtId, "EndToEndId", info.getBankDetailSeqId()).setNamespace(ns1);

            Element Amt = JDomUtils.addChild(CdtTrfTxInf, "Amt").setNamespace(ns1);
            BigDecimal amount = info.getAmount();
            // For overseaPay the actual amount replaces the amount; InstdAmt and the running total
            // use the same chosen value, so CtrlSum equals the sum of instructed amounts.
            if ("overseaPay".equals(info.getSubBizType())) {
                amount = info.getActualAmount();
            }

            Element InstdAmt = JDomUtils.addChild(Amt, "InstdAmt", amount.toString()).setNamespace(ns1);
            totalAmount = totalAmount.add(amount);// 总金额累加，用于控制合计

            String currency = info.getCurrency();
            // The currency is picked by the same overseaPay rule, so Ccy always describes the
            // amount that was chosen above.
            if ("overseaPay".equals(info.getSubBizType())) {  //如果是境外业务，币种应当取实际付款币种
                currency = info.getPayCurrency();
            }

            InstdAmt.setAttribute("Ccy", currency);

            // 收费选择
            if ("overseaPay".equals(info.getSubBizType())) {
                if (info.getPayerFeeType().equals("01")) {
                    JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "DEBT").setNamespace(ns1);
                } else if (info.getPayerFeeType().equals("02")) {
                    JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "CRED").setNamespace(ns1);
                } else if (info.getPayerFeeType().equals("03")) {
                    JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "SHAR").setNamespace(ns1);
                }
            } else {
                if ("1".equals(info.getFeeType())) {//付款方承担
                    JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "DEBT").setNamespace(ns1);
                } else if ("0".equals(info.getFeeType())) {//收款方承担
                    JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "CRED").setNamespace(ns1);
                } else if ("2".equals(info.getFeeType())) {//共同承担
                    JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "SHAR").setNamespace(ns1);
                }
            }

            Element CdtrAgt = JDomUtils.addChild(CdtTrfTxInf, "CdtrAgt").setNamespace(ns1);
            Element CdtrAgt_FinInstnId = JDomUtils.addChild(CdtrAgt, "FinInstnId").setNamespace(ns1);
            // BIC is written only when a swift code is present, but Nm is always written.
            if (!StringUtils.isEmpty(info.getIncomeSwiftCode())) {
                JDomUtils.addChild(CdtrAgt_FinInstnId, "BIC", info.getIncomeSwiftCode()).setNamespace(ns1);
            }
            JDomUtils.addChild(CdtrAgt_FinInstnId, "Nm", info.getIncomeBankName()).setNamespace(ns1);
            Element CdtrAgt_FinInstnId_PstlAdr = JDomUtils.addChild(CdtrAgt_FinInstnId, "PstlAdr").setNamespace(ns1);
            String benefitBankAddress = info.getIncomeBankAddress();
            // The creditor bank's address is split into postal address lines by
            // helper.addressSplit before Ctry is appended.
            helper.addressSplit(CdtrAgt_FinInstnId_PstlAdr, benefitBankAddress, ns1);
            // 收款方始发行地址国家代码
            CountryISOCode code = ISOCountryUtils.getInstance().getCountryInfo(info.getIncomeCountry());
            if (null == code) {//依据 国家代码 没有转二位代码，那么使用国家名称进行转换
                code = ISOCountryUtils.getInstance().getCountryInfoByName(info.getIncomeCountry());
                if (null == code) {
                    throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("收款方国家：%1$s 格式不对，或未能从国家代码表中匹配。", "PayImpl_14", "ebg-aqap-banks-citi-dc", new Object[0]), info.getIncomeCountry()));
                }
            }
            // The two-letter code fills both postal addresses and chooses the name length limit
            // and overflow handling below.
            String ctry = code.geteChart2();
            JDomUtils.addChild(CdtrAgt_FinInstnId_PstlAdr, "Ctry", ctry).setNamespace(ns1);

            String name = info.getIncomeAccName();
            Element Cdtr = JDomUtils.addChild(CdtTrfTxInf, "Cdtr").setNamespace(ns1);
            // The name length passed to formatStringByLength is 60 for CN, 35 for SG and HK, 40
            // for ID and 60 otherwise; the overflow parts for SG, HK and ID are written elsewhere
            // below.
            if ("CN".equals(ctry)) {
                JDomUtils.addChild(Cdtr, "Nm", helper.formatStringByLength(name, 60)).setNamespace(ns1);
            } else if ("SG".equals(ctry) || "HK".equals(ctry)) {
                JDomUtils.addChild(Cdtr, "Nm", helper.formatStringByLength(name, 35)).setNamespace(ns1);
            } else if ("ID".equals(ctry)) {
                JDomUtils.addChild(Cdtr, "Nm", helper.formatStringByLength(name, 40)).setNamespace(ns1);
            } else {
                JDomUtils.addChild(Cdtr, "Nm", helper.formatStringByLength(name, 60)).setNamespace(ns1);
            }
            Element Cdtr_PstlAdr = JDomUtils.addChild(Cdtr, "PstlAdr").setNamespace(ns1);
            //当 新加坡和香港的户名大于35个字符时，要换行
            if (("SG".equals(ctry) || "HK".equals(ctry)) && name.length() > 35) {
                if (name.length() <= 70) {
                    JDomUtils.addChild(Cdtr_PstlAdr, "AdrLine", name.substring(35)).setNamespace(ns1);
                } else if (70 < name.length() && name.length() <= 105) {
                    JDomUtils.addChild(Cdtr_PstlAdr, "AdrLine", name.substring(35, 70)).setNamespace(ns1);
                    JDomUtils.addChild(Cdtr_PstlAdr, "AdrLine", name.substring(70)).setNamespace(ns1);
                }
                //收款方地址左对齐截取，第一行35个字符，第二行35个字符，第三行35个字符
                String ad = info.getIncomeAddress();
                if (!StringUtils.isEmpty(ad)) {
                    if (ad.length() <= 35) {
                        JDomUtils.addChild(Cdtr_PstlAdr, "AdrLine", ad).setNamespace(ns1);
                    } else if (35 < ad.length() && ad.length() <= 70) {
                        JDomUtils.addChild(Cdtr_PstlAdr, "AdrLine", ad.substring(0, 35)).setNamespace(ns1);
                        JDomUtils.addChild(Cdtr_PstlAdr, "AdrLine", ad.substring(35)).setNamespace(ns1);
                    } else if (70 < ad.length() && ad.length() <= 105) {
                        JDomUtils.addChild(Cdtr_PstlAdr, "AdrLine", ad.substring(0, 35)).setNamespace(ns1);
                        JDomUtils.addChild(Cdtr_PstlAdr, "AdrLine", ad.substring(35, 70)).setNamespace(ns1);
                        JDomUtils.addChild(Cdtr_PstlAdr, "AdrLine", ad.substring(70)).setNamespace(ns1);
                    }
                }
            } else {
                // Outside SG and HK, or for names of 35 characters or fewer, the creditor address
                // is split by helper.addressSplit.
                helper.addressSplit(Cdtr_PstlAdr, info.getIncomeAddress(), ns1);
            }
            // Ctry is added after every AdrLine, so it ends the creditor postal address.
            JDomUtils.addChild(Cdtr_PstlAdr, "Ctry", ctry).setNamespace(ns1);

            Element CdtrAcct = JDomUtils.addChild(CdtTrfTxInf, "CdtrAcct").setNamespace(ns1);
            Element CdtrAcct_Id = JDomUtils.addChild(CdtrAcct, "Id").setNamespace(ns1);
            Element CdtrAcct_Id_Othr = JDomUtils.addChild(CdtrAcct_Id, "Othr").setNamespace(ns1);
            JDomUtils.addChild(CdtrAcct_Id_Othr, "Id", info.getIncomeAccNo()).setNamespace(ns1);

            String exp = info.getExplanation();
            // For ID, the part of a name beyond 40 characters goes to Ustrd with a BENE FULL NAME:
            // prefix; a 70-character name gives a prefixed line with characters 40 to 59 followed
            // by a 10-character line.
            if ("ID".equals(ctry) && name.length() > 40) {
                Element RmtInf = JDomUtils.addChild(CdtTrfTxInf, "RmtInf").setNamespace(ns1);
                if (name.length() <= 60) {
                    JDomUtils.addChild(RmtInf, "Ustrd", "BENE FULL NAME:" + name.substring(40)).setNamespace(ns1);
                } else if (60 < name.length() && name.length() <= 95) {
                    JDomUtils.addChild(RmtInf, "Ustrd", "BENE FULL NAME:" + name.substring(40, 60)).setNamespace(ns1);
                    JDomUtils.addChild(RmtInf, "Ustrd", name.substring(60)).setNamespace(ns1);
                }
            }

            if (!StringUtils.isEmpty(exp)) {
                // An RmtInf already created for an ID name is reused, so the explanation lines
                // follow in the same element instead of a second one.
                Element RmtInf = JDomUtils.getChildElement(CdtTrfTxInf, "RmtInf");
                if (RmtInf == null) {
                    RmtInf = JDomUtils.addChild(CdtTrfTxInf, "RmtInf").setNamespace(ns1);
                }

                // The explanation is split using a length of 35, and each piece becomes its own
                // Ustrd.
                List<String> list = Helper.getStrList(exp, 35);
                for (String string : list) {
                    JDomUtils.addChild(RmtInf, "Ustrd", string).setNamespace(ns1);
                }
            }

            // RgltryRptg is written only when remarks exist or the country is ID; for ID without
            // remarks, Dtls holds only Tp.
            if (StringUtils.isEmpty(info.getTransactionRemarks()) && !"ID".equals(ctry)) {
                continue;
            }
            Element RgltryRptg1 = JDomUtils.addChild(CdtTrfTxInf, "RgltryRptg").setNamespace(ns1);
            Element Dtls1 = JDomUtils.addChild(RgltryRptg1, "Dtls").setNamespace(ns1);

            if (!StringUtils.isEmpty(info.getTransactionRemarks())) {
                // The remark code is converted with the payment's bank version id before being
                // written as Inf.
                String Inf = TransactionRemarksUtils.getInstance().getTransactionRemark(info.getTransactionRemarks(), info.getBankVersionID());
                JDomUtils.addChild(Dtls1, "Inf", Inf).setNamespace(ns1);
            }

            if ("ID".equals(ctry)) {
                JDomUtils.addChild(Dtls1, "Tp", "SKN/1/0").setNamespace(ns1);
            }
        }
        // The total is written once, after the loop; two payments of 100.00 and 50.5 give 150.50.
        Element CtrlSum = GrpHdr.getChild("CtrlSum", ns1);
        CtrlSum.addContent(totalAmount.toString());

        // The document is serialized with the request context charset, and pay writes this exact
        // string to the file.
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String s) {
        // pay never calls parse; the payment state comes from the upload outcome instead.
        return null;
    }

    @Override
    public String getDeveloper() {
        return null;
    }


    @Override
    public String getBizCode() {
        return "DFT";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("DFT（境内加急汇款方式）", "PayImpl_13", "ebg-aqap-banks-citi-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // The sub business type check ignores case, so any casing of overseaPay is excluded here,
        // while pack compares it exactly.
        return !"overseaPay".equalsIgnoreCase(paymentInfo.getSubBizType()) && paymentInfo.getUrgent();
    }
}
