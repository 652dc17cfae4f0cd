/*
 * Builds, signs and parses the batch payment messages for salary and individual payments under
 * transaction code PAYPERCOL, and names IndividualQueryPayImpl as the class that later queries
 * their status. pay hands the request to the superclass's doBiz. pack turns the request's
 * PaymentInfo list into one XML document with a header block under in and one rd record per
 * payment, then signs it and wraps it with a header. While packing it writes a 1-based serial
 * number into each PaymentInfo, and optionally a flag id. parse passes the response to the shared
 * pay parser and returns a response built from that same payment list.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.payment.individual;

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

/**
 * 对私支付/代发,汇总记账；《企业财务室指令提交汇总记账.xls》和《企业财务室指令查询.xls》;交易码分别是'PAYPERCOL'和'QPAYPER'
 */
public class IndividualPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        // The superclass runs the exchange; this class supplies the batch size, matching rule,
        // message packing and parsing used for it.
        return super.doBiz(request);
    }

    @Override
    public int getBatchSize() {
        // Upper bound on payments per batch; pack writes every payment of a request as one rd
        // record in a single message.
        return 200;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // IndividualQueryPayImpl's match looks for this class's name on the payment, so the two
        // classes must stay paired.
        return IndividualQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "dev user";
    }

    @Override
    public String getBizCode() {
        // The same code names the root message, the outer header and the purpose lookup in
        // UseConvertor, so changing it affects all three.
        return "PAYPERCOL";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对私支付/代发,汇总记账；《企业财务室指令提交汇总记账.xls》"
                        + "和《企业财务室指令查询.xls》;交易码分别是'PAYPERCOL'和'QPAYPER'",
                "IndividualPayImpl_0",
                "ebg-aqap-banks-icbc-cmp",
                new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        super.configFactory(connectionFactory);
        // Set after the superclass setup, so this content type is the one the request is sent
        // with.
        connectionFactory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");//http的header
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {

        // Matches when the sub-type is salary (case-insensitive) or the payment is flagged
        // individual, the zip interface is off, and either summary booking is configured or the
        // payment is merged. Example: an individual payment with merge false and summary off is
        // not taken here; PAYPERIndividualPayImpl's rule accepts it.
        return ("pay_for_salary".equalsIgnoreCase(paymentInfo.getSubBizType()) || paymentInfo.getIndividual()) && !BankBusinessConfig
                .isUseZipInterface() && (BankBusinessConfig.isSummary()
                || paymentInfo.getMerge());
    }

    @Override
    public String pack(BankPayRequest request) {
        // Running sum in yuan; it is written into the TotalAmt placeholder only after the loop.
        BigDecimal totalAmt = new BigDecimal("0.00");

        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // The first payment's batch sequence id stands for the whole batch; an empty list throws
        // IndexOutOfBoundsException here.
        Element root = ICBC_CMP_Packer
                .createICBCCMPRootForPay(getBizCode(), paymentInfos.get(0).getBankBatchSeqID());
        Element eb = root.getChild("eb");
        Element in = JDomUtils.addChild(eb, "in");
        JDomUtils.addChild(in, "OnlBatF", "1");//批量标志 1：批量 2：非批量

        /**
         * 业务类型，为必输项，用以区分业务种类，分发短信开关请参照新企业财务网上银行短信发送业务说明。<br>
         0001 代发工资<br>
         0002 向社会人员支付各种款项<br>
         0003 职工报销<br>
         0004 企业间往来款<br>
         0005 支付外部单位工程款<br>
         0006 支付企业的各类货比（不含代理第三方卖货及团购、专柜类）
         */
        JDomUtils.addChild(in, "BusType", UseConvertor.convert2ICBCBusType(paymentInfos.get(0)));
        // Every payment gets exactly one rd, so this count equals the number of records that
        // follow.
        JDomUtils.addChild(in, "TotalNum", paymentInfos.size() + "");
        // Added empty now so the element keeps its place ahead of SignTime and the records; its
        // text is filled in after the loop.
        JDomUtils.addChild(in, "TotalAmt", "");//先占位，循环后填入总金额
        EBContext ebContext = EBContext.getContext();
        IParameter parameter = ebContext.getParameter();
        // A non-empty signDate4Test bank parameter switches to test mode: SignTime becomes that
        // configured prefix plus the current HHmmssSSS (10:15:30.123 appends 101530123), and
        // scheduled StartDate is suppressed below.
        String signDate4Test = parameter.getBankParameter("signDate4Test");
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
                    signDate4Test + LocalTime.now()
                            .format(DateTimeFormatter.ofPattern(
                                    "HHmmssSSS")));
        }
        JDomUtils.addChild(in, "ReqReserved1", ""); // 该字段用于指定支持用途或销售定单等附加信息。可空
        JDomUtils.addChild(in, "ReqReserved2", "");// 该字段用于可记户抬头名称以显示分行电子对帐单上。可空
        // Records follow list order, and the loop also mutates each PaymentInfo, so the serial
        // numbers set here are what the parser later matches responses against.
        for (int i = 0; i < paymentInfos.size(); i++) {
            PaymentInfo paymentInfo = paymentInfos.get(i);
            totalAmt = totalAmt.add(paymentInfo.getAmount());
            Element rd = JDomUtils.addChild(in, "rd");
            paymentInfo.setBankSerialNo(String.valueOf(i + 1)); // 包内从1开始，应答的 iSeqno 按它对应到付款
            JDomUtils.addChild(rd, "iSeqno", paymentInfo.getBankSerialNo());//分录序号

            JDomUtils.addChild(rd, "ReimburseNo", "");//先不管
            JDomUtils.addChild(rd, "ReimburseNum", "");//先不管

            // StartDate is filled only in production and only when the booking falls on a later
            // calendar day than today; a booking later today, or any booking in test mode, sends
            // it empty. StartTime is always empty in this class.
            if (isProduct
                    && null != paymentInfo.getBookingTime() && paymentInfo
                    .getBookingTime().toLocalDate()
                    .isAfter(LocalDate.now())) {// 借助LocalDate，判断到天的时候定时
                JDomUtils.addChild(rd, "StartDate", paymentInfo
                        .getBookingTime().format(DateTimeFormatter.BASIC_ISO_DATE));// 指定日期   空或者日期格式：yyyyMMdd
            } else {
                JDomUtils.addChild(rd, "StartDate", "");// 指定日期   空或者日期格式：yyyyMMdd
            }
            JDomUtils.addChild(rd, "StartTime", "");//指定时间 空或者hhmmss格式的

            JDomUtils
                    .addChild(rd, "PayType", paymentInfo.getUrgent() ? "1" : "2");//指定付款方式:1 加急 2 普通

            JDomUtils.addChild(rd, "PayAccNo", paymentInfo.getAccNo());//付款人帐号
            JDomUtils.addChild(rd, "PayAccNameCN", paymentInfo.getAccName());//付款人名称中文  可空
            JDomUtils.addChild(rd, "PayAccNameEN", "");//付款人名称英文(不支持功能,请置空)  可空

            JDomUtils.addChild(rd, "RecAccNo", paymentInfo.getIncomeAccNo());//收款人帐号
            JDomUtils.addChild(rd, "RecAccNameCN", paymentInfo.getIncomeAccName());//收款人姓名/单位名称中文 可空
            JDomUtils.addChild(rd, "RecAccNameEN", "");//收款人姓名/单位名称英文(不支持功能,请置空)  可空

            if (!paymentInfo.getSameBank()) {//是否同行
                JDomUtils.addChild(rd, "SysIOFlg", "2");//1：同行2：他行
            } else {
                JDomUtils.addChild(rd, "SysIOFlg", "1");
            }
            // Only 1 or 2 is ever sent; PAYPERIndividualPayImpl sends this field empty instead.
            JDomUtils
                    .addChild(rd, "IsSameCity", paymentInfo.getSameCity() ? "1" : "2");// 是否同城 0.为空1.同城2.异地(他行必输)
            JDomUtils.addChild(rd, "RecICBCCode", "");// 收款人工行机构号可空
            JDomUtils.addChild(rd, "RecCityName", CommonUtils
                    .substringChinese(
                    StrUtil.trim(paymentInfo.getIncomeBankAddress()), 40));//收款人开户行城市名40 ，超了会被截掉
            JDomUtils.addChild(rd, "RecBankNo", paymentInfo.getIncomeCnaps());//收款人开户行大额行号
            JDomUtils.addChild(rd, "RecBankName", paymentInfo.getIncomeBankName());//收款人开户行名称

            JDomUtils.addChild(rd, "CurrType", paymentInfo.getCurrency());
            // Converted the same way as TotalAmt, so the record amounts and the total use the same
            // unit.
            JDomUtils.addChild(rd, "PayAmt", PackerUtils.convertYuan2CentStr(paymentInfo.getAmount()));

            JDomUtils.addChild(rd, "UseCode", "");//用途代码 见《同城和异地用途代码.xls》 可空
            // The purpose text depends on both the payment and this class's transaction code.
            String UseCN = UseConvertor.convert2ICBCUseCn(paymentInfo, getBizCode());
            JDomUtils.addChild(rd, "UseCN", UseCN); //支付用途  可空

            JDomUtils.addChild(rd, "EnSummary", "");//摘要 英文  可空
            /**
             * 附言：开启截取时，他行限制60个汉字，同行限制100个汉字
             * */
            if (BankBusinessConfig.isPostScriptIntercept()) {
                String PostScript = "";
                // The 60 or 100 limit is chosen by is2SameBank, a different flag from the
                // getSameBank that sets SysIOFlg above.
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


            String Summary = paymentInfo.getExplanation();// 汇款附言 限制20个汉字
            // Independent of PostScript: the same explanation, trimmed and cut to 20 characters.
            Summary = CommonUtils.substringChinese(StrUtil.trim(Summary), 20);

            JDomUtils.addChild(rd, "Summary", Summary);
            //星号区间3、4
            JDomUtils.addChild(rd,
                    "Ref",
                    ICBC_CMP_PayParser.getRef(paymentInfos.get(i).getBankDetailSeqId()));
            // When enabled, the payment's flag id is derived from its detail sequence id, the same
            // id used for Ref just above.
            if (BankBusinessConfig.isAddKDFlagToPay()) {
                PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfos.get(i));
            }
            JDomUtils.addChild(rd, "Oref", "");// 原交易流水可空
            JDomUtils.addChild(rd, "ERPSqn", paymentInfo.getBankDetailSeqID()); // ERP交易流水可空
            JDomUtils.addChild(rd, "BusCode", "");//行业类型代码可空
            JDomUtils.addChild(rd, "ERPcheckno", "");// ERP的票据号可空
            JDomUtils.addChild(rd, "CrvouhType", "");//ERP的凭证类型可空
            JDomUtils.addChild(rd, "CrvouhName", "");// ERP的凭证类型名称可空
            JDomUtils.addChild(rd, "CrvouhNo", "");// ERP的凭证编码：流水号可空
            JDomUtils.addChild(rd, "ReqReserved3", "");
            JDomUtils.addChild(rd, "ReqReserved4", "");
        }

        // Fills the placeholder with the summed amount. Example: payments of 100.50 and 20.00 give
        // 120.50, converted like each PayAmt.
        in.getChild("TotalAmt").setText(PackerUtils.convertYuan2CentStr(totalAmt));
        String encoding = ebContext.getCharsetName();//请求字符集编码
        // Serialized with the context charset and then signed as text, so every change to the tree
        // must happen before this line to be in the signed message.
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
