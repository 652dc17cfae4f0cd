/*
 * Builds and reads the bank's PAYPER payment submission for salary or individual payments when the
 * zip interface is switched on. pack turns a batch of PaymentInfo records into one XML request.
 * The batch-level fields go under eb/in. Each payment becomes an rd element, and these are
 * serialized as strings, concatenated, zipped and Base64-encoded into the zip element. The summed
 * amount is then written, the message signed and wrapped with a header. parse passes the bank
 * reply and the same PaymentInfo list to ICBC_CMP_PayParser.parsePayNew, and status polling is
 * handed to PAYPERIndividualNewQueryPayImpl.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.payment.individualnew;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PAYPERIndividualNewPayImpl extends AbstractPayImpl implements IPay {

    private static Logger logger = LoggerFactory.getLogger(PAYPERIndividualNewPayImpl.class);
    /**
     * Serves both as the business code reported to the framework and as the transaction code in
     * the packed message and in the use conversion.
     */
    private static final String transCode = "PAYPER";

    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        return doBiz(request);
    }

    @Override
    public int getBatchSize() {
        // Batch limit reported to the framework; iSeqno and TotalNum are derived from the list
        // size, so they stay within 1 to 1000 when batches respect it.
        return 1000;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return PAYPERIndividualNewQueryPayImpl.class;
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
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // Body is sent form-urlencoded, the same header the query class sets.
        factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("《企业财务室指令提交.xls》和《企业财务室指令查询.xls》;交易码分别为'PAYPER'和'QPAYPER'",
                "PAYPERIndividualNewPayImpl_0", "ebg-aqap-banks-icbc-cmp",
                new Object[0] );
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Accepted when the sub-type is pay_for_salary (ignoring case) or the payment is
        // individual, the zip interface switch is on, and either the finance switch is on or the
        // payment is not merged. Example: an individual merged payment with the finance switch off
        // is rejected.
        return ("pay_for_salary".equalsIgnoreCase(paymentInfo.getSubBizType()) || paymentInfo.getIndividual()) && BankBusinessConfig.isUseZipInterface() && (BankBusinessConfig.isFinance() || !paymentInfo.getMerge());
    }

    @Override
    public String pack(BankPayRequest request) {
        // Running sum in yuan, written to TotalAmt only after every payment has been added.
        BigDecimal totalAmt = new BigDecimal("0.00");
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // The request root is keyed by the first payment's batch sequence id, so that one id
        // stands for the whole list.
        Element root = ICBC_CMP_Packer.createICBCCMPRootForPay(transCode, paymentInfos.get(0).getBankBatchSeqID());
        Element eb = root.getChild("eb");
        Element in = JDomUtils.addChild(eb, "in");
        JDomUtils.addChild(in, "OnlBatF", "1");
        // The first payment's merge flag sets the settle mode for the whole batch: 2 when merged,
        // 0 otherwise.
        if (paymentInfos.get(0).getMerge()) {
            JDomUtils.addChild(in, "SettleMode", "2");
        } else {
            JDomUtils.addChild(in, "SettleMode", "0");
        }
        JDomUtils.addChild(in, "TotalNum", "" + paymentInfos.size());
        // Left empty here and filled once the loop has summed every amount.
        JDomUtils.addChild(in, "TotalAmt", "");

        // When this bank parameter is set, only the date part of SignTime comes from it; the time
        // part is still read from the clock.
        String signDate4Test = EBContext.getContext().getParameter().getBankParameter("signDate4Test");

        /*
         * 此处如果参数不为空则使用时间作为签名时间，否则使用当前时间
         */
        if (StrUtil.isEmpty(signDate4Test)) {
            JDomUtils.addChild(in,"SignTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")));
        } else {
            JDomUtils.addChild(in,"SignTime", signDate4Test +  LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmssSSS")));
        }

        JDomUtils.addChild(in, "THBaseAccFlag", "0");
        JDomUtils.addChild(in, "RegSerialNO", "");

        StringBuilder rdStr = new StringBuilder();
        for (int i = 0; i < paymentInfos.size(); i++) {

            totalAmt = totalAmt.add(paymentInfos.get(i).getAmount());
            Element rd = new Element("rd");
            paymentInfos.get(i).setBankSerialNo(String.valueOf(i + 1)); // 包内从1开始，应答的 iSeqno 按它对应到付款
            JDomUtils.addChild(rd, "iSeqno", paymentInfos.get(i).getBankSerialNo());
            JDomUtils.addChild(rd, "ReimburseNo", "");
            JDomUtils.addChild(rd, "ReimburseNum", "");
            JDomUtils.addChild(rd, "StartDate", "");
            JDomUtils.addChild(rd, "StartTime", "");
            // Urgent payments are sent with PayType 1, all others with 2.
            JDomUtils.addChild(rd, "PayType", paymentInfos.get(i).getUrgent() ? "1" : "2");
            JDomUtils.addChild(rd, "PayAccNo", paymentInfos.get(i).getAccNo());
            JDomUtils.addChild(rd, "PayAccNameCN", paymentInfos.get(i).getAccName());
            JDomUtils.addChild(rd, "PayAccNameEN", "");
            JDomUtils.addChild(rd, "RecAccNo", paymentInfos.get(i).getIncomeAccNo());
            JDomUtils.addChild(rd, "RecAccNameCN", paymentInfos.get(i).getIncomeAccName());
            JDomUtils.addChild(rd, "RecAccNameEN", "");

            // SysIOFlg is 2 for a receiving account at another bank and 1 for the same bank.
            if(!paymentInfos.get(i).getSameBank()){
                JDomUtils.addChild(rd, "SysIOFlg", "2");
            } else {
                JDomUtils.addChild(rd, "SysIOFlg", "1");
            }

            JDomUtils.addChild(rd, "IsSameCity", "");
            JDomUtils.addChild(rd, "RecICBCCode", "");
            // The receiving bank address is trimmed, then cut by substringChinese with a limit of
            // 40.
            JDomUtils.addChild(rd, "RecCityName", CommonUtils.substringChinese(StrUtil.trim(paymentInfos.get(i).getIncomeBankAddress()), 40));
            JDomUtils.addChild(rd, "RecBankNo", paymentInfos.get(i).getIncomeCnaps());
            JDomUtils.addChild(rd, "RecBankName", paymentInfos.get(i).getIncomeBankName());
            JDomUtils.addChild(rd, "CurrType", paymentInfos.get(i).getCurrency());
            JDomUtils.addChild(rd, "PayAmt", PackerUtils.convertYuan2CentStr(paymentInfos.get(i).getAmount()));
            JDomUtils.addChild(rd, "UseCode", "");
            JDomUtils.addChild(rd, "UseCN", UseConvertor.convert2ICBCUseCn(paymentInfos.get(i), transCode));
            JDomUtils.addChild(rd, "EnSummary", "");
            // PostScript takes one of three forms: with the KD flag, cut only, or the raw
            // explanation. With the flag, the flag id comes from the batch sequence id when the
            // first payment is merged, else from the detail sequence id. The explanation is read
            // after that call.
            if(BankBusinessConfig.isAddKDFlagToPay()){
                //设置kd标识
                if (paymentInfos.get(0).getMerge()) {
                    PaymentUtil.setKdFlagIDByBankBatchSeqID(paymentInfos.get(i));
                } else {
                    PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfos.get(i));
                }
                String PostScript = paymentInfos.get(i).getExplanation();
                String finalPostScript = "";
                // Cut limits depend on is2SameBank, a different getter from the getSameBank used
                // for SysIOFlg: 60 when it is false, 100 when it is true.
                if(BankBusinessConfig.isPostScriptIntercept()){
                    if(!paymentInfos.get(i).is2SameBank()){
                        finalPostScript = CommonUtils.substringChinese(StringUtils.trim(PostScript), 60);
                    }else{
                        finalPostScript = CommonUtils.substringChinese(StringUtils.trim(PostScript), 100);
                    }
                }else{
                    finalPostScript = PostScript;
                }
                JDomUtils.addChild(rd, "PostScript", finalPostScript);
            }else if(BankBusinessConfig.isPostScriptIntercept()){
                //在不添加KD且对附言进行截取的情况下
                String PostScript = "";
                // Same 60 and 100 limits as the flagged branch, applied to the explanation as it
                // stands.
                if(!paymentInfos.get(i).is2SameBank()){
                     PostScript = CommonUtils.substringChinese(StringUtils.trim(paymentInfos.get(i).getExplanation()), 60);
                }else{
                     PostScript = CommonUtils.substringChinese(StringUtils.trim(paymentInfos.get(i).getExplanation()), 100);;
                }
                JDomUtils.addChild(rd, "PostScript", PostScript);
            }else{
                //不添加KD且不截取的情况下
                JDomUtils.addChild(rd, "PostScript", paymentInfos.get(i).getExplanation());
            }
            String Summary = paymentInfos.get(i).getExplanation();
            // Summary is always the trimmed explanation cut to 20, whatever the PostScript
            // settings are.
            Summary = CommonUtils.substringChinese(StrUtil.trim(Summary), 20);
            JDomUtils.addChild(rd, "Summary", Summary);
            // Ref is built by ICBC_CMP_PayParser.getRef from the batch sequence id for merged
            // batches, or from the detail sequence id otherwise.
            if (paymentInfos.get(0).getMerge()) {
                JDomUtils.addChild(rd, "Ref", ICBC_CMP_PayParser.getRef(paymentInfos.get(i).getBankBatchSeqId()));
            } else {
                JDomUtils.addChild(rd, "Ref", ICBC_CMP_PayParser.getRef(paymentInfos.get(i).getBankDetailSeqId()));
            }
            JDomUtils.addChild(rd, "Oref", "");
            // ERPSqn carries the detail sequence id whether or not the batch is merged.
            JDomUtils.addChild(rd, "ERPSqn", paymentInfos.get(i).getBankDetailSeqID());
            JDomUtils.addChild(rd, "BusCode", "");
            JDomUtils.addChild(rd, "ERPcheckno", "");
            JDomUtils.addChild(rd, "CrvouhType", "");
            JDomUtils.addChild(rd, "CrvouhName", "");
            JDomUtils.addChild(rd, "CrvouhNo", "");

            // Each rd is serialized alone and appended with no enclosing element; this string, not
            // the XML tree, carries the payment details.
            rdStr.append(JDomUtils.element2StringPlain(rd, EBContext.getContext().getCharsetName()));
        }


        try {
            String rdMsg = rdStr.toString();
            logger.info("压缩前的付款报文为：" + rdMsg);
            // The details are encoded in the context charset, then zipped and Base64-encoded. An
            // unsupported charset or a compression IOException is rethrown as a service exception.
            String zipStr = ZipUtils.zipandBase64(rdMsg.getBytes(EBContext.getContext().getCharsetName()));
            JDomUtils.addChild(in, "zip", zipStr);
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持的字符集 : %s","PAYPERIndividualNewPayImpl_3","ebg-aqap-banks-icbc-cmp",new Object[0]),
                    EBContext.getContext().getCharsetName()), e);
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("压缩出现异常","PAYPERIndividualNewPayImpl_2","ebg-aqap-banks-icbc-cmp",new Object[0]), e);
        }
        // The yuan sum is converted to cents once for the whole batch, rather than summing the
        // per-payment cent strings.
        in.getChild("TotalAmt").setText(PackerUtils.convertYuan2CentStr(totalAmt));

        String encoding = EBContext.getContext().getCharsetName();

        // The header fields, the zip content and TotalAmt are all in place before serialization,
        // because signing covers this exact string.
        String reqstMsg = JDomUtils.root2String(root, encoding);

        String msgSigned = ICBC_CMP_Packer.sign(reqstMsg);

        // The signed message is wrapped by createMessageWithHeadForPay. The wrapper is keyed by
        // getBankBatchSeqId of the first payment, a different getter from the getBankBatchSeqID
        // used for the root.
        return ICBC_CMP_Packer.createMessageWithHeadForPay(msgSigned,transCode, "0.0.1.0", 1, paymentInfos.get(0).getBankBatchSeqId());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        // The parser's return value is not used; the response wraps the same list that was passed
        // to it.
        ICBC_CMP_PayParser.parsePayNew(request.getPaymentInfos(), responseStr);
        return new EBBankPayResponse(request.getPaymentInfos());
    }

}
