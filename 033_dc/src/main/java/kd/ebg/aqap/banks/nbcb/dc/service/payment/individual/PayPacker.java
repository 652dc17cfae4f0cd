/*
 * Builds the XML request for a wage-agency batch from a list of payments. The header, made up of
 * the session id, bizCode and business type, goes onto the NBCBEBankData root, and the batch-level
 * fields come from the first payment. One row element per payment is appended under
 * opReq/ReqParam/list. The opReq element is signed only after every row is in place, the signature
 * is added beside it, and the document is then serialized with the request context's charset.
 */
package kd.ebg.aqap.banks.nbcb.dc.service.payment.individual;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.ebg.aqap.banks.nbcb.dc.service.DomHelper;
import kd.ebg.aqap.banks.nbcb.dc.service.EBBizType;
import kd.ebg.aqap.banks.nbcb.dc.service.NBCBEBankDataHelper;
import kd.ebg.aqap.banks.nbcb.dc.service.loginout.LoginAndOut;
import kd.ebg.aqap.banks.nbcb.dc.service.sign.SignService;
import kd.ebg.aqap.common.core.utils.DateUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;

import org.jdom.Document;
import org.jdom.Element;

public class PayPacker {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(PayPacker.class);

    /**
     * 代发工资
     */
    public static String packPay(List<PaymentInfo> paymentInfos) throws EBServiceException {
        // Batch fields such as the serial number and the paying account are read from the first
        // payment only, so the list must be non-empty; an empty list throws
        // IndexOutOfBoundsException here.
        PaymentInfo paymentInfo0 = paymentInfos.get(0);
        Element NBCBEBankData = new Element("NBCBEBankData");
        NBCBEBankDataHelper.add(NBCBEBankData,
                LoginAndOut.getLoginAndOut().loginSessionId4Pay(), //sessionId
                "srv011_wageAgencyDeal", //bizCode
                EBBizType.PAY_INDIV_REFUND);


        Element opReq = new Element("opReq");
        JDomUtils.addChild(NBCBEBankData, opReq);
        //请求流水号
        JDomUtils.addChild(opReq, "serialNo", paymentInfo0.getBankBatchSeqId());
        //请求时间
        JDomUtils.addChild(opReq, "reqTime", DateUtil.formatDateTime(new Date()));

        Element ReqParam = new Element("ReqParam");
        JDomUtils.addChild(opReq, ReqParam);
        //付款账号
        JDomUtils.addChild(ReqParam, "payAccount", paymentInfo0.getAccNo());

        //所有交易金额总和
        BigDecimal sumAmount = new BigDecimal("0");
        // Each amount must be non-null, since BigDecimal.add throws NullPointerException on null.
        // Example: rows of 100.00 and 50.50 give a sum of 150.50 and a totalNumber of 2.
        for (PaymentInfo pi : paymentInfos) {
            BigDecimal amount = pi.getAmount();
            sumAmount = sumAmount.add(amount);
        }
        
        //付款账户总金额
        JDomUtils.addChild(ReqParam, "totalAmt", BigDecimalHelper.plain2(sumAmount));
        //付款账户总笔数
        JDomUtils.addChild(ReqParam, "totalNumber", paymentInfos.size() + "");

        //list列表
        Element list = new Element("list");
        JDomUtils.addChild(ReqParam, list);

        // Laid out as the paying account, a hyphen and the total, then receiving account, name and
        // amount for each row, with each group ending in a pipe, e.g.
        // acc-150.50|p1-name1-100.00|p2-name2-50.50|.
        StringBuilder signString = new StringBuilder();
        //付款账户-总金额
        signString.append(paymentInfo0.getAccNo());
        signString.append("-");
        //总金额
        signString.append(BigDecimalHelper.plain2(sumAmount));
        signString.append("|");


        for (PaymentInfo pi : paymentInfos) {
            PaymentInfo Info = pi;
            Element row = new Element("row");
            JDomUtils.addChild(list, row);
            //序号
            JDomUtils.addChild(row, "payeeNo", "1");
            //收款人名称
            JDomUtils.addChild(row, "userName", Info.getIncomeAccName());
            //收款人账号
            JDomUtils.addChild(row, "recAccount", Info.getIncomeAccNo());
            //转账金额
            JDomUtils.addChild(row, "transferSum", BigDecimalHelper.plain2(Info.getAmount()));

            //附言
            String remark = Info.getExplanation();
            // A null explanation is sent as an empty remark element rather than being left out.
            JDomUtils.addChild(row, "remark", null == remark ? "" : remark);


            //收款账号-收款人名称-交易金额
            signString.append(Info.getIncomeAccNo());
            signString.append("-");
            signString.append(Info.getIncomeAccName());
            signString.append("-");
            signString.append(BigDecimalHelper.plain2(Info.getAmount()));
            signString.append("|");
        }

        // Signing runs after the row loop so the signature covers the full opReq with every row;
        // moving it earlier would sign a payload without the rows.
        String signData = SignService.sign(opReq);
        JDomUtils.addChild(NBCBEBankData, "signData", signData);
        String encoding = RequestContextUtils.getCharset();
        return DomHelper.doc2StringPlain(new Document(NBCBEBankData), encoding);
    }
}
