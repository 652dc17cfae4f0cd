/*
 * Builds the signed PAYENT request for one package of company payments. pack writes the in header,
 * then one rd per payment through createRd. The rd goes in either as a child element or, for the
 * compressed interface, as concatenated text that is compressed and Base64-encoded into in/zip.
 * TotalAmt starts as a placeholder and is filled once the loop has summed the amounts, and then
 * the whole root is signed and wrapped with a zip-dependent header. createRd also writes back to
 * each PaymentInfo: a missing serial number and, when configured, the KD flag ID.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.payment.company;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.BankBusinessConfig;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Packer;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_PayParser;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.UseConvertor;
import kd.ebg.aqap.banks.icbc.cmp.service.utils.CommonUtils;
import kd.ebg.aqap.banks.icbc.cmp.service.utils.ZipUtils;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.utils.PackerUtils;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.StrUtil;

import org.jdom.Element;

/**
 * 企业支付指令（PAYENT）报文：《企业财务室指令提交.xls》
 * in 中为批量标志、记账方式、总笔数、总金额（分）、签名时间，每笔付款一个 rd；压缩接口把各 rd 拼接后压缩放入 in/zip。
 * 报文签名后以 PackageID=银行批次流水号 发出，应答按 fSeqno（银行批次流水号）与 iSeqno（分录序号）对应到各笔付款。
 */
public class PayentPacker {

    public static final String TRANS_CODE = "PAYENT";

    /**
     * 组装并签名 PAYENT 报文
     *
     * @param paymentInfos 同一包的付款
     * @param onlBatF      批量标志：1 批量，2 非批量（单笔）
     * @param zip          是否使用压缩接口
     */
    public static String pack(List<PaymentInfo> paymentInfos, String onlBatF, boolean zip) {
        // Batch sequence ID, merge and same-bank settings are all taken from the first payment, so
        // the list must share them for the header to be right; an empty list fails on get(0).
        PaymentInfo first = paymentInfos.get(0);
        String charset = EBContext.getContext().getCharsetName();
        Element root = ICBC_CMP_Packer.createICBCCMPRootForPay(TRANS_CODE, first.getBankBatchSeqId());
        Element in = JDomUtils.addChild(root.getChild("eb"), "in");
        JDomUtils.addChild(in, "OnlBatF", onlBatF);
        // 同行并笔时汇总记账
        boolean mergeSameBank = first.getMerge() && first.getSameBank();
        // Value 2 applies only when the first payment is both merged and same-bank; any other
        // combination sends 0.
        JDomUtils.addChild(in, "SettleMode", mergeSameBank ? "2" : "0");
        JDomUtils.addChild(in, "TotalNum", String.valueOf(paymentInfos.size()));
        // Placeholder, because the total is known only after every amount has been added in the
        // loop below.
        Element totalAmtElement = JDomUtils.addChild(in, "TotalAmt", "");
        String signDate4Test = EBContext.getContext().getParameter().getBankParameter("signDate4Test");
        // An empty or absent signDate4Test bank parameter means production, so SignTime is the
        // current timestamp to the millisecond and booked start dates are honoured. Otherwise
        // SignTime is the test string followed by the current HHmmssSSS, and booking times are
        // ignored.
        boolean isProduct = StrUtil.isEmpty(signDate4Test);
        if (isProduct) {
            JDomUtils.addChild(in, "SignTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")));
        } else {
            JDomUtils.addChild(in, "SignTime", signDate4Test + LocalDateTime.now().format(DateTimeFormatter.ofPattern("HHmmssSSS")));
        }
        JDomUtils.addChild(in, "ReqReserved1", "");
        JDomUtils.addChild(in, "ReqReserved2", "");

        BigDecimal totalAmt = BigDecimal.ZERO;
        StringBuilder rds = new StringBuilder();
        for (int i = 0; i < paymentInfos.size(); i++) {
            PaymentInfo paymentInfo = paymentInfos.get(i);
            // 分录序号：包内从1开始，应答的 iSeqno 按它对应到付款
            if (StringUtils.isEmpty(paymentInfo.getBankSerialNo())) {
                // Only empty serials are filled, from the list position, so the third payment gets
                // "3"; a serial that is already set is kept unchanged.
                paymentInfo.setBankSerialNo(String.valueOf(i + 1));
            }
            totalAmt = totalAmt.add(paymentInfo.getAmount());
            Element rd = createRd(paymentInfo, mergeSameBank, isProduct);
            if (zip) {
                // For zip, each rd is serialised on its own and appended as text, so in carries no
                // rd children.
                rds.append(JDomUtils.element2StringPlain(rd, charset));
            } else {
                JDomUtils.addChild(in, rd);
            }
        }
        if (zip) {
            try {
                // Bytes are taken in the same context charset used to serialise each rd; an
                // IOException becomes a service exception.
                JDomUtils.addChild(in, "zip", ZipUtils.zipandBase64(rds.toString().getBytes(charset)));
            } catch (IOException e) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("压缩出现异常", "PayentPacker_0",
                        "ebg-aqap-banks-icbc-cmp", new Object[0]), e);
            }
        }
        // Amounts are summed in yuan and converted once: 10.50 and 2.25 give 12.75, written as
        // 1275 cents.
        totalAmtElement.setText(PackerUtils.convertYuan2CentStr(totalAmt));

        // The signature covers the full root including TotalAmt, which is why the total must be
        // set before this line.
        String msgSigned = ICBC_CMP_Packer.sign(JDomUtils.root2String(root, charset));
        return ICBC_CMP_Packer.createMessageWithHeadForPay(msgSigned, TRANS_CODE, zip ? "0.0.1.0" : "0.0.0.1",
                zip ? 1 : 0, first.getBankBatchSeqId());
    }

    private static Element createRd(PaymentInfo paymentInfo, boolean mergeSameBank, boolean isProduct) {
        Element rd = new Element("rd");
        JDomUtils.addChild(rd, "iSeqno", paymentInfo.getBankSerialNo()); // 分录序号
        JDomUtils.addChild(rd, "ReimburseNo", ""); // 自动报销号
        JDomUtils.addChild(rd, "ReimburseNum", ""); // 自动报销张数
        // 预约到以后某天的付款按指定日期、时间提交
        if (isProduct && paymentInfo.getBookingTime() != null && paymentInfo.getBookingTime().isAfter(LocalDateTime.now())) {
            JDomUtils.addChild(rd, "StartDate", paymentInfo.getBookingTime().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
            JDomUtils.addChild(rd, "StartTime", paymentInfo.getBookingTime().format(DateTimeFormatter.ofPattern("HHmmss")));
        } else {
            JDomUtils.addChild(rd, "StartDate", "");
            JDomUtils.addChild(rd, "StartTime", "");
        }
        JDomUtils.addChild(rd, "PayType", paymentInfo.getUrgent() ? "1" : "2"); // 1 加急 2 普通
        JDomUtils.addChild(rd, "PayAccNo", paymentInfo.getAccNo());
        JDomUtils.addChild(rd, "PayAccNameCN", paymentInfo.getAccName());
        JDomUtils.addChild(rd, "PayAccNameEN", "");
        JDomUtils.addChild(rd, "RecAccNo", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(rd, "RecAccNameCN", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(rd, "RecAccNameEN", "");
        JDomUtils.addChild(rd, "SysIOFlg", paymentInfo.getSameBank() ? "1" : "2"); // 1 同行 2 他行
        // For other banks, 1 means same city and 2 means a different city.
        JDomUtils.addChild(rd, "IsSameCity", paymentInfo.getSameBank() ? "" : (paymentInfo.getSameCity() ? "1" : "2")); // 他行必输
        JDomUtils.addChild(rd, "Prop", paymentInfo.is2Individual() ? "1" : "0"); // 0 对公 1 对私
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
            // Both limits apply to the trimmed explanation; without interception the untrimmed
            // text is sent.
            JDomUtils.addChild(rd, "PostScript", CommonUtils.substringChinese(explanation, paymentInfo.is2SameBank() ? 100 : 60));
        } else {
            JDomUtils.addChild(rd, "PostScript", paymentInfo.getExplanation());
        }
        // Cut from the trimmed explanation whatever the interception setting.
        JDomUtils.addChild(rd, "Summary", CommonUtils.substringChinese(explanation, 20)); // 凭证摘要，限20个汉字
        // 同行并笔的付款共用批次流水号作 KD 标记
        if (mergeSameBank) {
            // When merged, every rd in the package carries the same Ref; otherwise each rd gets
            // its own Ref from its detail sequence ID.
            JDomUtils.addChild(rd, "Ref", ICBC_CMP_PayParser.getRef(paymentInfo.getBankBatchSeqId()));
        } else {
            JDomUtils.addChild(rd, "Ref", ICBC_CMP_PayParser.getRef(paymentInfo.getBankDetailSeqId()));
        }
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            if (mergeSameBank) {
                // The KD flag ID written back to the payment follows the same choice as Ref: batch
                // ID when merged, detail ID otherwise.
                PaymentUtil.setKdFlagIDByBankBatchSeqID(paymentInfo);
            } else {
                PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfo);
            }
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

    /**
     * 对公付款（含资金调拨、关联支付等走对公通道的付款）：不是代发工资且收款方不是个人
     */
    public static boolean isCompanyPayment(PaymentInfo paymentInfo) {
        // Case is ignored: a subBizType of pay_for_salary or income excludes a payment, as does a
        // payee flagged individual; a null subBizType passes both string checks.
        return !"pay_for_salary".equalsIgnoreCase(paymentInfo.getSubBizType())
                && !"income".equalsIgnoreCase(paymentInfo.getSubBizType())
                && !paymentInfo.is2Individual();
    }
}
