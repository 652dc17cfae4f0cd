package kd.ebg.aqap.banks.icbc.cmp.service.payment.individualnew;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.BankBusinessConfig;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Packer;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_PayParser;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.UseConvertor;
import kd.ebg.aqap.banks.icbc.cmp.service.utils.CommonUtils;
import kd.ebg.aqap.banks.icbc.cmp.service.utils.ZipUtils;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.utils.PackerUtils;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.StrUtil;

import org.jdom.Element;

/**
 * 对私支付/代发，汇总记账，压缩接口：《企业财务室指令提交汇总记账.xls》的 PAYPERCOL 交易，
 * 各 rd 拼接后压缩放入 in/zip；结果由 IndividualNewQueryPayImpl（QPAYPER）查询
 */
public class IndividualNewPayImpl extends AbstractPayImpl implements IPay {

    private static final String TRANS_CODE = "PAYPERCOL";

    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        return doBiz(request);
    }

    @Override
    public int getBatchSize() {
        return 1000;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return IndividualNewQueryPayImpl.class;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // 与 IndividualPayImpl 相同的付款，启用压缩接口时走这里
        return ("pay_for_salary".equalsIgnoreCase(paymentInfo.getSubBizType()) || paymentInfo.getIndividual())
                && BankBusinessConfig.isUseZipInterface()
                && (BankBusinessConfig.isSummary() || paymentInfo.getMerge());
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // The batch sequence ID comes from the first payment only, so the package must share it;
        // an empty list fails on get(0).
        PaymentInfo first = paymentInfos.get(0);
        String charset = EBContext.getContext().getCharsetName();
        Element root = ICBC_CMP_Packer.createICBCCMPRootForPay(TRANS_CODE, first.getBankBatchSeqId());
        Element in = JDomUtils.addChild(root.getChild("eb"), "in");
        JDomUtils.addChild(in, "OnlBatF", "1"); // 批量
        // The business type derived from the first payment applies to the whole package.
        JDomUtils.addChild(in, "BusType", UseConvertor.convert2ICBCBusType(first)); // 业务种类
        JDomUtils.addChild(in, "TotalNum", String.valueOf(paymentInfos.size()));
        // Placeholder until the loop has summed every amount.
        Element totalAmtElement = JDomUtils.addChild(in, "TotalAmt", "");
        String signDate4Test = EBContext.getContext().getParameter().getBankParameter("signDate4Test");
        // Production when signDate4Test is empty or absent; a test value replaces the date part of
        // SignTime and also turns off booked start dates in createRd.
        boolean isProduct = StrUtil.isEmpty(signDate4Test);
        if (isProduct) {
            JDomUtils.addChild(in, "SignTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")));
        } else {
            JDomUtils.addChild(in, "SignTime", signDate4Test + LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmssSSS")));
        }
        JDomUtils.addChild(in, "ReqReserved1", "");
        JDomUtils.addChild(in, "ReqReserved2", "");

        BigDecimal totalAmt = BigDecimal.ZERO;
        StringBuilder rds = new StringBuilder();
        for (int i = 0; i < paymentInfos.size(); i++) {
            PaymentInfo paymentInfo = paymentInfos.get(i);
            if (StringUtils.isEmpty(paymentInfo.getBankSerialNo())) {
                // Missing serials are numbered by list position from 1, so the first payment gets
                // "1"; an existing serial is kept.
                paymentInfo.setBankSerialNo(String.valueOf(i + 1));
            }
            totalAmt = totalAmt.add(paymentInfo.getAmount());
            // Each rd is serialised on its own in the context charset and appended as text; no rd
            // becomes a child of in.
            rds.append(JDomUtils.element2StringPlain(createRd(paymentInfo, isProduct), charset));
        }
        try {
            // The concatenated text is encoded in the same charset before compression; an
            // IOException becomes a service exception with a localized message.
            JDomUtils.addChild(in, "zip", ZipUtils.zipandBase64(rds.toString().getBytes(charset)));
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("压缩出现异常", "IndividualNewPayImpl_0",
                    "ebg-aqap-banks-icbc-cmp", new Object[0]), e);
        }
        // Sum in yuan, converted once: 100.00 plus 0.01 gives 100.01, written as 10001 cents.
        totalAmtElement.setText(PackerUtils.convertYuan2CentStr(totalAmt));

        // Signing comes after TotalAmt is set, so the signed text includes the total.
        String msgSigned = ICBC_CMP_Packer.sign(JDomUtils.root2String(root, charset));
        return ICBC_CMP_Packer.createMessageWithHeadForPay(msgSigned, TRANS_CODE, "0.0.1.0", 1, first.getBankBatchSeqId());
    }

    private Element createRd(PaymentInfo paymentInfo, boolean isProduct) {
        Element rd = new Element("rd");
        JDomUtils.addChild(rd, "iSeqno", paymentInfo.getBankSerialNo()); // 分录序号
        JDomUtils.addChild(rd, "ReimburseNo", "");
        JDomUtils.addChild(rd, "ReimburseNum", "");
        // 只有预约到以后某天的付款按指定日期提交
        if (isProduct && paymentInfo.getBookingTime() != null
                && paymentInfo.getBookingTime().toLocalDate().isAfter(LocalDate.now())) {
            JDomUtils.addChild(rd, "StartDate", paymentInfo.getBookingTime().format(DateTimeFormatter.BASIC_ISO_DATE));
        } else {
            JDomUtils.addChild(rd, "StartDate", "");
        }
        // StartTime is always empty here, even for booked payments.
        JDomUtils.addChild(rd, "StartTime", "");
        JDomUtils.addChild(rd, "PayType", paymentInfo.getUrgent() ? "1" : "2"); // 1 加急 2 普通
        JDomUtils.addChild(rd, "PayAccNo", paymentInfo.getAccNo());
        JDomUtils.addChild(rd, "PayAccNameCN", paymentInfo.getAccName());
        JDomUtils.addChild(rd, "PayAccNameEN", "");
        JDomUtils.addChild(rd, "RecAccNo", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(rd, "RecAccNameCN", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(rd, "RecAccNameEN", "");
        JDomUtils.addChild(rd, "SysIOFlg", paymentInfo.getSameBank() ? "1" : "2"); // 1 同行 2 他行
        // Unlike PAYENT, the same-city flag is sent for same-bank payments too: 1 for same city, 2
        // otherwise.
        JDomUtils.addChild(rd, "IsSameCity", paymentInfo.getSameCity() ? "1" : "2");
        JDomUtils.addChild(rd, "RecICBCCode", "");
        // The address is trimmed and cut to the 40 limit by substringChinese.
        JDomUtils.addChild(rd, "RecCityName", CommonUtils.substringChinese(StrUtil.trim(paymentInfo.getIncomeBankAddress()), 40));
        JDomUtils.addChild(rd, "RecBankNo", paymentInfo.getIncomeCnaps());
        JDomUtils.addChild(rd, "RecBankName", paymentInfo.getIncomeBankName());
        JDomUtils.addChild(rd, "CurrType", paymentInfo.getCurrency());
        JDomUtils.addChild(rd, "PayAmt", PackerUtils.convertYuan2CentStr(paymentInfo.getAmount())); // 金额（分）
        JDomUtils.addChild(rd, "UseCode", "");
        JDomUtils.addChild(rd, "UseCN", UseConvertor.convert2ICBCUseCn(paymentInfo, TRANS_CODE));
        JDomUtils.addChild(rd, "EnSummary", "");
        // 附言：开启截取时，他行限制60个汉字，同行限制100个汉字
        String explanation = StringUtils.trim(paymentInfo.getExplanation());
        if (BankBusinessConfig.isPostScriptIntercept()) {
            // The limited forms use the trimmed explanation; without interception the untrimmed
            // text is sent.
            JDomUtils.addChild(rd, "PostScript", CommonUtils.substringChinese(explanation, paymentInfo.is2SameBank() ? 100 : 60));
        } else {
            JDomUtils.addChild(rd, "PostScript", paymentInfo.getExplanation());
        }
        // Cut to 20 from the trimmed explanation whatever the interception setting.
        JDomUtils.addChild(rd, "Summary", CommonUtils.substringChinese(explanation, 20));
        // Ref is always per payment, from the detail sequence ID; there is no shared-Ref case
        // here.
        JDomUtils.addChild(rd, "Ref", ICBC_CMP_PayParser.getRef(paymentInfo.getBankDetailSeqId()));
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            // When configured, writes the KD flag ID back to the payment, derived from its detail
            // sequence ID.
            PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfo);
        }
        JDomUtils.addChild(rd, "Oref", "");
        JDomUtils.addChild(rd, "ERPSqn", paymentInfo.getBankDetailSeqID());
        JDomUtils.addChild(rd, "BusCode", "");
        JDomUtils.addChild(rd, "ERPcheckno", "");
        JDomUtils.addChild(rd, "CrvouhType", "");
        JDomUtils.addChild(rd, "CrvouhName", "");
        JDomUtils.addChild(rd, "CrvouhNo", "");
        JDomUtils.addChild(rd, "ReqReserved3", "");
        JDomUtils.addChild(rd, "ReqReserved4", "");
        return rd;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        // Always the compressed parser, matching the zip body built by pack; the response wraps
        // the same request list.
        ICBC_CMP_PayParser.parsePayNew(request.getPaymentInfos(), responseStr);
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return TRANS_CODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对私支付/代发，汇总记账，压缩接口(PAYPERCOL)", "IndividualNewPayImpl_1",
                "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }
}
