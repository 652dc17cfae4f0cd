/*
 * Builds, signs and parses batch payment messages for salary and individual payments under
 * transaction code PAYPER, with status queried by PAYPERIndividualQueryPayImpl. pack follows
 * IndividualPayImpl's record layout but adds a SettleMode switch. When the first payment is both
 * merged and same-bank, every record's Ref and optional flag id come from the batch sequence id
 * instead of the detail id. Scheduling compares the full booking timestamp, so StartDate and
 * StartTime are set together. parse passes the response to the shared pay parser and returns a
 * response built from the same payment list.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.payment.individual;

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
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.conf.IParameter;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.utils.PackerUtils;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.StrUtil;

import org.jdom.Element;

public class PAYPERIndividualPayImpl extends AbstractPayImpl implements IPay {

    /**
     * Single source for the transaction code: getBizCode returns it and pack passes it straight to
     * UseConvertor.
     */
    private static final String transCode = "PAYPER";

    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        return super.doBiz(request);
    }


    @Override
    public int getBatchSize() {
        // Smaller than IndividualPayImpl's 200; each payment still becomes one rd record.
        return 150;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Payments sent by this class are queried through PAYPERIndividualQueryPayImpl.
        return PAYPERIndividualQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return transCode;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对私支付/代发,尽量并笔入账",
                "PAYPERIndividualPayImpl_0",
                "ebg-aqap-banks-icbc-cmp",
                new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        super.configFactory(connectionFactory);
        connectionFactory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
    }

    /**
     * Matches salary or individual payments when the zip interface is off and either the finance
     * option is on or the payment is not merged. Example: a merged payment matches here only with
     * finance on; IndividualPayImpl's rule also accepts merged payments, so both can match such a
     * payment.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        //商户对私支付/代发
        return ("pay_for_salary".equalsIgnoreCase(paymentInfo
                .getSubBizType()) || paymentInfo.getIndividual())
                && !BankBusinessConfig.isUseZipInterface()
                && (BankBusinessConfig.isFinance() || !paymentInfo.getMerge());
    }

    @Override
    public String pack(BankPayRequest request) {
        BigDecimal totalAmt = new BigDecimal("0.00");

        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // The batch id of the first payment identifies the message; an empty list throws
        // IndexOutOfBoundsException.
        Element root = ICBC_CMP_Packer
                .createICBCCMPRootForPay(getBizCode(), paymentInfos.get(0).getBankBatchSeqId());
        Element eb = root.getChild("eb");
        Element in = JDomUtils.addChild(eb, "in");
        JDomUtils.addChild(in, "OnlBatF", "1");//批量标志 1：批量 2：非批量
        //结算方式：同行并笔入账为2，否则为0
        if (paymentInfos.get(0).getMerge() && paymentInfos.get(0).getSameBank()) {
            // The choice reads only the first payment, so the whole batch is treated as merged
            // same-bank on its flags alone; later payments are not checked. The same test decides
            // Ref and the flag id below.
            JDomUtils.addChild(in, "SettleMode", "2");
        } else {
            JDomUtils.addChild(in, "SettleMode", "0");
        }

        JDomUtils.addChild(in, "TotalNum", paymentInfos.size() + "");
        JDomUtils.addChild(in, "TotalAmt", "");//先占位，循环后填入总金额
        EBContext ebContext = EBContext.getContext();
        IParameter parameter = ebContext.getParameter();
        String signDate4Test = parameter.getBankParameter("signDate4Test");
        // Test mode when signDate4Test is set. The time suffix comes from LocalDateTime here and
        // from LocalTime in IndividualPayImpl; the formatted HHmmssSSS text is the same.
        boolean isProduct = StrUtil.isEmpty(signDate4Test);
        if (isProduct) {
            //正式环境,yyyyMMddHHmmssSSS
            JDomUtils.addChild(in,
                    "SignTime",
                    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")));
        } else {
            //测试环境的时候，需要配置工行给的时间
            JDomUtils.addChild(in,
                    "SignTime",
                    signDate4Test + LocalDateTime.now()
                            .format(DateTimeFormatter.ofPattern(
                                    "HHmmssSSS")));
        }
        JDomUtils.addChild(in, "ReqReserved1", ""); // 该字段用于指定支持用途或销售定单等附加信息。可空
        JDomUtils.addChild(in, "ReqReserved2", "");// 该字段用于可记户抬头名称以显示分行电子对帐单上。可空
        // One rd per payment in list order; each PaymentInfo gets its 1-based serial number
        // written back, and optionally its flag id.
        for (int i = 0; i < paymentInfos.size(); i++) {
            totalAmt = totalAmt.add(paymentInfos.get(i).getAmount());
            Element rd = JDomUtils.addChild(in, "rd");
            paymentInfos.get(i).setBankSerialNo(String.valueOf(i + 1)); // 包内从1开始，应答的 iSeqno 按它对应到付款
            JDomUtils.addChild(rd, "iSeqno", paymentInfos.get(i).getBankSerialNo());//分录序号

            JDomUtils.addChild(rd, "ReimburseNo", "");//先不管
            JDomUtils.addChild(rd, "ReimburseNum", "");//先不管

            // Compares the whole timestamp, not just the day: in production, a booking at 18:00
            // today packed at 09:00 gets today's date and 180000. IndividualPayImpl would leave
            // both fields empty for that payment. Past bookings, and all bookings in test mode,
            // send both fields empty.
            if (isProduct
                    && null != paymentInfos.get(i).getBookingTime()
                    && paymentInfos.get(i).getBookingTime().isAfter(LocalDateTime
                    .now())) {
                JDomUtils.addChild(rd, "StartDate", paymentInfos.get(i)
                        .getBookingTime().format(DateTimeFormatter.ofPattern(
                                "yyyyMMdd")));// 指定日期   空或者日期格式：yyyyMMdd
                JDomUtils.addChild(rd, "StartTime", paymentInfos.get(i)
                        .getBookingTime().format(DateTimeFormatter.ofPattern(
                                "HHmmss")));//指定时间 空或者hhmmss格式的
            } else {
                JDomUtils.addChild(rd, "StartDate", "");// 指定日期   空或者日期格式：yyyyMMdd
                JDomUtils.addChild(rd, "StartTime", "");//指定时间 空或者hhmmss格式的
            }

            JDomUtils
                    .addChild(rd,
                            "PayType",
                            paymentInfos.get(i).getUrgent() ? "1" : "2");//指定付款方式:1 加急 2 普通

            JDomUtils.addChild(rd, "PayAccNo", paymentInfos.get(i).getAccNo());//付款人帐号
            JDomUtils.addChild(rd, "PayAccNameCN", paymentInfos.get(i).getAccName());//付款人名称中文  可空
            JDomUtils.addChild(rd, "PayAccNameEN", "");//付款人名称英文(不支持功能,请置空)  可空

            JDomUtils.addChild(rd, "RecAccNo", paymentInfos.get(i).getIncomeAccNo());//收款人帐号
            JDomUtils.addChild(rd, "RecAccNameCN", paymentInfos.get(i).getIncomeAccName());//收款人姓名/单位名称中文 可空
            JDomUtils.addChild(rd, "RecAccNameEN", "");//收款人姓名/单位名称英文(不支持功能,请置空)  可空

            //系统内外标志:1）系统内；2）系统外
            if (!paymentInfos.get(i).getSameBank()) {
                JDomUtils.addChild(rd, "SysIOFlg", "2");
            } else {
                JDomUtils.addChild(rd, "SysIOFlg", "1");
            }
            // Always sent empty here, while IndividualPayImpl fills it from getSameCity.
            JDomUtils.addChild(rd, "IsSameCity", "");// 是否同城 0.为空1.同城2.异地(他行必输)
            JDomUtils.addChild(rd, "RecICBCCode", "");// 收款人工行机构号可空
            JDomUtils.addChild(rd,
                    "RecCityName",
                    CommonUtils.substringChinese(
                            StrUtil.trim(paymentInfos.get(i)
                                    .getIncomeBankAddress()), 40));//收款人开户行城市名40 ，超了会被截掉
            JDomUtils.addChild(rd, "RecBankNo", paymentInfos.get(i).getIncomeCnaps());//收款人开户行大额行号
            JDomUtils.addChild(rd, "RecBankName", paymentInfos.get(i).getIncomeBankName());//收款人开户行名称

            JDomUtils.addChild(rd, "CurrType", paymentInfos.get(i).getCurrency());
            // Same conversion as TotalAmt, so the record amounts and the total stay in one unit.
            JDomUtils
                    .addChild(rd, "PayAmt", PackerUtils.convertYuan2CentStr(paymentInfos.get(i).getAmount()));

            JDomUtils.addChild(rd, "UseCode", "");//用途代码 见《同城和异地用途代码.xls》 可空
            // transCode equals getBizCode(), so the purpose text is looked up under PAYPER.
            String UseCN = UseConvertor.convert2ICBCUseCn(paymentInfos.get(i), transCode);
            JDomUtils.addChild(rd, "UseCN", UseCN); //支付用途  可空

            JDomUtils.addChild(rd, "EnSummary", "");//摘要 英文  可空
            /**
             * 附言：开启截取时，他行限制60个汉字，同行限制100个汉字
             */

            if (BankBusinessConfig.isPostScriptIntercept()) {
                String PostScript = "";
                // The 60 or 100 limit is chosen by is2SameBank, not by the getSameBank that sets
                // SysIOFlg and SettleMode.
                if (!paymentInfos.get(i).is2SameBank()) {
                    PostScript = CommonUtils.substringChinese(
                            StringUtils.trim(paymentInfos.get(i).getExplanation()), 60);
                } else {
                    PostScript = CommonUtils.substringChinese(
                            StringUtils.trim(paymentInfos.get(i).getExplanation()), 100);
                }
                JDomUtils.addChild(rd, "PostScript", PostScript);
            } else {
                // With truncation off, the explanation is sent untrimmed and at full length.
                JDomUtils.addChild(rd, "PostScript", paymentInfos.get(i).getExplanation());
            }

            String Summary = paymentInfos.get(i).getExplanation();// 汇款附言 限制20个汉字
            // Independent of PostScript: the same explanation, trimmed and cut to 20 characters.
            Summary = CommonUtils.substringChinese(StrUtil.trim(Summary), 20);
            JDomUtils.addChild(rd, "Summary", Summary);//汇款附言的凭证摘要

            //区间3、4
            //星号区间放银行流水号
            // 若同行并笔入账，填银行批次流水编号
            // 否则填银行分录流水编号
            if (paymentInfos.get(0).getMerge() && paymentInfos.get(0).getSameBank()) {
                // For a merged same-bank batch, every record gets the same Ref, built from the
                // batch id; otherwise each record's Ref comes from its own detail id.
                JDomUtils.addChild(rd,
                        "Ref",
                        ICBC_CMP_PayParser.getRef(paymentInfos.get(i).getBankBatchSeqId()));
            } else {
                JDomUtils.addChild(rd,
                        "Ref",
                        ICBC_CMP_PayParser.getRef(paymentInfos.get(i).getBankDetailSeqId()));
            }

            if (BankBusinessConfig.isAddKDFlagToPay()) {
                // Follows the same rule as Ref: the batch id for merged same-bank batches, the
                // detail id otherwise, so the flag id and Ref always come from the same id.
                if (paymentInfos.get(0).getMerge() && paymentInfos.get(0).getSameBank()) {
                    PaymentUtil.setKdFlagIDByBankBatchSeqID(paymentInfos.get(i));
                } else {
                    PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfos.get(i));
                }
            }

            JDomUtils.addChild(rd, "Oref", "");// 原交易流水可空
            // Still carries each payment's own detail id, even in a merged batch where Ref is
            // shared.
            JDomUtils.addChild(rd, "ERPSqn", paymentInfos.get(i).getBankDetailSeqID()); // ERP交易流水可空
            JDomUtils.addChild(rd, "BusCode", "");//行业类型代码可空
            JDomUtils.addChild(rd, "ERPcheckno", "");// ERP的票据号可空
            JDomUtils.addChild(rd, "CrvouhType", "");//ERP的凭证类型可空
            JDomUtils.addChild(rd, "CrvouhName", "");// ERP的凭证类型名称可空
            JDomUtils.addChild(rd, "CrvouhNo", "");// ERP的凭证编码：流水号可空
            JDomUtils.addChild(rd, "ReqReserved3", "");
            JDomUtils.addChild(rd, "ReqReserved4", "");
        }
        // Fills the placeholder with the summed amount. Example: 100.50 and 20.00 give 120.50,
        // converted like each PayAmt.
        in.getChild("TotalAmt").setText(PackerUtils.convertYuan2CentStr(totalAmt));
        String encoding = EBContext.getContext().getCharsetName();//请求字符集编码
        // Serialized with the context charset and then signed as text, so the tree must be
        // complete before this point.
        String reqstMsg = JDomUtils.root2String(root, encoding);//签名之前请求报文

        String msgSigned = ICBC_CMP_Packer.sign(reqstMsg);//签名之后请求报文

        // The outer header carries the transaction code and the first payment's batch sequence id.
        return ICBC_CMP_Packer.createMessageWithHeadForPay(msgSigned, getBizCode(), "0.0.0.1", 0, paymentInfos.get(0).getBankBatchSeqId());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {

        // The returned response wraps the same PaymentInfo list that was handed to parsePay.
        ICBC_CMP_PayParser.parsePay(request.getPaymentInfos(), responseStr);
        return new EBBankPayResponse(request.getPaymentInfos());
    }
}
