/*
 * Builds and reads the bank's 4047 batch request for same-bank private collections, handling only
 * payments that the inherited isIncome accepts. pack turns a batch of PaymentInfo into a Result
 * XML document: the header fields come from the first payment, and there is one HOResultSet4047R
 * child per payment. It then wraps the document in a header that carries the context's bank
 * request sequence. parse reads the bank reply through ParserHelper and sets every payment in the
 * batch to SUBMITED or UNKNOWN based only on the response code. Per-payment outcomes are left to
 * the query class that defaultQueryClass returns.
 */
package kd.ebg.aqap.banks.pab.dc.services.payment.income;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.pab.dc.services.PackerHelper;
import kd.ebg.aqap.banks.pab.dc.services.PageUtil;
import kd.ebg.aqap.banks.pab.dc.services.ParserHelper;
import kd.ebg.aqap.banks.pab.dc.services.payment.company.QueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;

import org.jdom.Element;

/**
 * 代发代扣申请XML接口
 */
public class PayImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        return 500;
    }

    /**
     * Status for these payments is fetched by the QueryPayImpl in the company package, not the one
     * in the salary package.
     */
    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "li hua";
    }

    @Override
    public String getBizCode() {
        return ResManager.loadKDString("代发代扣申请XML接口[4047]", "PayImpl_6", "ebg-aqap-banks-pab-dc");
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("同行对私代扣", "PayImpl_7", "ebg-aqap-banks-pab-dc");
    }

    @Override
    public boolean match(PaymentInfo info) {
        return isIncome(info);
    }

    @Override
    public String pack(BankPayRequest request) {
        // Batch id, currency and payer account are read only from index 0, so the other payments'
        // values are never checked, and an empty batch fails here with
        // ArrayIndexOutOfBoundsException.
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();

        // Children are appended in the order they must appear in the sent XML. AGREE_NO and
        // BusiType go out empty and PayType is 0 in this collection flow, unlike the salary
        // packer.
        Element Result = new Element("Result");

        //批次号
        JDomUtils.addChild(Result, "ThirdVoucher", paymentInfos[0].getBankBatchSeqId());

        //协议号
        JDomUtils.addChild(Result, "AGREE_NO", "");

        //业务类型
        JDomUtils.addChild(Result, "BusiType", "");

        //业务种类
        JDomUtils.addChild(Result, "PayType", "0");

        //币种
        JDomUtils.addChild(Result, "Currency", paymentInfos[0].getCurrency());

        //是否为他行记账
        JDomUtils.addChild(Result, "OthBankFlag", "");

        //付款账号
        JDomUtils.addChild(Result, "SrcAccNo", paymentInfos[0].getAccNo());

        //本批次总笔数
        JDomUtils.addChild(Result, "TotalNum", String.valueOf(paymentInfos.length));

        //本批次总金额，循环累加后写入
        Element totalAmountElement = JDomUtils.addChild(Result, "TotalAmount");

        //结算类型
        JDomUtils.addChild(Result, "SettleType", "1");

        // Starting at scale 2 keeps at least two decimals in the sum; for example, amounts 100.5
        // and 20 give 100.50 and then 120.50.
        BigDecimal totalAmont = new BigDecimal("0.00");

        // Each pass adds one amount to the running total and appends one detail row, so the row
        // count equals the TotalNum already written from the array length.
        for (int i = 0; i < paymentInfos.length; i++) {
            totalAmont = totalAmont.add(paymentInfos[i].getAmount());
            Element HOResultSet4047R = JDomUtils.addChild(Result, "HOResultSet4047R");

            //明细流水号
            JDomUtils.addChild(HOResultSet4047R, "SThirdVoucher", paymentInfos[i].getBankDetailSeqId());

            // CstInnerFlowNo, IdType and IdNo are sent as empty elements rather than left out.
            JDomUtils.addChild(HOResultSet4047R, "CstInnerFlowNo", "");

            //是否异地标志，同城为N，否则为Y
            JDomUtils.addChild(HOResultSet4047R, "OthAreaFlag", paymentInfos[i].is2SameCity() ? "N" : "Y");

            //证件类型
            JDomUtils.addChild(HOResultSet4047R, "IdType", "");

            //证件号
            JDomUtils.addChild(HOResultSet4047R, "IdNo", "");

            //对方开户行名称
            JDomUtils.addChild(HOResultSet4047R, "OppBankName", paymentInfos[i].getIncomeBankName());

            //对方账号
            JDomUtils.addChild(HOResultSet4047R, "OppAccNo", paymentInfos[i].getIncomeAccNo());

            //对方名称
            JDomUtils.addChild(HOResultSet4047R, "OppAccName", paymentInfos[i].getIncomeAccName());

            //对方联行号（cnaps）
            JDomUtils.addChild(HOResultSet4047R, "OppBranchId", paymentInfos[i].getIncomeCnaps());

            //省份
            JDomUtils.addChild(HOResultSet4047R, "Province", paymentInfos[i].getIncomeProvince());

            //城市
            JDomUtils.addChild(HOResultSet4047R, "City", paymentInfos[i].getIncomeCity());

            //本笔金额，保留两位小数
            JDomUtils.addChild(HOResultSet4047R, "Amount", BigDecimalHelper.plain2(paymentInfos[i].getAmount()));

            //摘要
            JDomUtils.addChild(HOResultSet4047R, "PostScript", paymentInfos[i].getExplanation());
        }

        // TotalAmount was created before SettleType so that it keeps its position in the XML, and
        // it is filled only now that the loop has summed every amount.
        totalAmountElement.setText(BigDecimalHelper.plain2(totalAmont));

        // The XML is serialised without indentation or line separators, using the request charset.
        // It is then wrapped with a header that holds transaction code 4047 and the context's
        // request sequence.
        String xmlStr = JDomUtils.root2StringNoIndentLineNoSeparator(Result, RequestContextUtils.getCharset());
        return PackerHelper.createReqMsgWithHead(EBContext.getContext().getBankRequestSeq(), "4047", xmlStr);
    }

    /**
     * 解析4047响应，受理成功时置为已提交
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        BankResponse bankRsp = new BankResponse();
        // ParserHelper sets the bank's response code and message on bankRsp and returns the
        // response body as a PageUtil.
        PageUtil pageUtil = ParserHelper.parseResponse(responseStr, bankRsp);

        // Any code other than 000000 (compared ignoring case) marks the whole batch UNKNOWN rather
        // than FAIL and records the bank's code and message, so the outcome stays open for a later
        // query.
        if (!"000000".equalsIgnoreCase(bankRsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankRsp.getResponseCode(),
                    bankRsp.getResponseMessage());

            return new EBBankPayResponse(request.getPaymentInfos());
        }

        Element root = JDomUtils.string2Root(pageUtil.getXmlStr(), RequestContextUtils.getCharset());

        // A success code only means the bank accepted the batch, so every payment becomes SUBMITED
        // and its final state comes from the query.
        EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", bankRsp.getResponseCode(),
                bankRsp.getResponseMessage());

        return new EBBankPayResponse(request.getPaymentInfos());
    }
}
