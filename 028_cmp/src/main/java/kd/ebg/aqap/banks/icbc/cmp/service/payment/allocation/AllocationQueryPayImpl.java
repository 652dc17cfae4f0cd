/*
 * Queries the outcome of an allocation instruction submitted by AllocationPayImpl, using
 * transaction code GQCOLDIS and one payment per request. pack builds an unsigned request that
 * names the instruction by the payment's bank batch sequence id. parse decodes the reply and maps
 * the header code and the out Result to a payment state, following the same rules as the
 * submission parse apart from the handling of non-zero codes.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.payment.allocation;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Packer;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Parser;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.ICBC_CMP_FailErrorCodes;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class AllocationQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static final String TRANS_CODE = "GQCOLDIS";

    @Override
    public EBBankPayResponse queryPay(BankPayRequest bankPayRequest) {
        return doBiz(bankPayRequest);
    }

    @Override
    public int getBatchSize() {
        return 1;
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
        return "";
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        super.configFactory(connectionFactory);
        connectionFactory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Only payments whose recorded implementation class is AllocationPayImpl are queried here,
        // compared by fully qualified name with case ignored.
        return paymentInfo.getImplClassName().equalsIgnoreCase(AllocationPayImpl.class.getName());
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);

        // Unlike the submission, the query root carries no batch id, and the message is not signed
        // before the head is added.
        Element root = ICBC_CMP_Packer.createICBCCMPRoot(TRANS_CODE);
        Element eb = root.getChild("eb");
        Element in = JDomUtils.addChild(eb, "in");

        // The serial number and the reserved fields are sent empty, so the lookup depends on the
        // batch sequence id alone.
        JDomUtils.addChild(in, "QryfSeqno", paymentInfo.getBankBatchSeqID());
        JDomUtils.addChild(in, "QrySerialNo", "");
        JDomUtils.addChild(in, "ReqReserved1", "");
        JDomUtils.addChild(in, "ReqReserved2", "");
        String encoding = EBContext.getContext().getCharsetName();
        String requestMessage = JDomUtils.root2String(root, encoding);

        return ICBC_CMP_Packer.createMessageWithHead(requestMessage, TRANS_CODE);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String bankResponse) {
        List<PaymentInfo> infos = bankPayRequest.getPaymentInfos();

        PaymentInfo paymentInfo = infos.get(0);

        // Same decoding and header parsing as the submission: the decoded reply is parsed in the
        // context charset, and eb/pub gives the code and message.
        String retMsgDecoded = ICBC_CMP_Parser.decodeRsp(bankResponse, true);

        String simplifyRspCode4Cpic = EBContext.getContext().getParameter().getBankParameter("simplifyRspCode4Cpic");
        boolean cpic = "true".equalsIgnoreCase(simplifyRspCode4Cpic);

        // eb解析
        String encoding = EBContext.getContext().getCharsetName();
        Element root = JDomUtils.string2Root(retMsgDecoded, encoding);
        Element eb = root.getChild("eb");
        Element pub = eb.getChild("pub");
        pub.getChildText("fSeqno");

        BankResponse headRsp = ICBC_CMP_Parser.parseHeader(pub);

        String bankStatus = "";
        // The bank status is the bare code, e.g. "0", when simplifyRspCode4Cpic is true, and
        // "<RetCode>0</RetCode>" otherwise.
        if (cpic) {
            bankStatus = headRsp.getResponseCode();
        } else {
            bankStatus = "<RetCode>" + headRsp.getResponseCode() + "</RetCode>";
        }
        if ("0".equalsIgnoreCase(headRsp.getResponseCode())) {

            Element out = eb.getChild("out");
            // Header code "0" with no out element marks the payment submitted, with a hint to
            // query again; UNKNOWN applies only to an empty list.
            if (null == out) {
                if (0 != infos.size()) {
                    EBGBusinessUtils.setPaymentState(infos, PaymentState.SUBMITED, ResManager.loadKDString("工行接收了批量付款，请稍后查询状态", "AllocationQueryPayImpl_0",
                            "ebg-aqap-banks-icbc-cmp", new Object[0]), bankStatus, headRsp.getResponseMessage());
                    return new EBBankPayResponse(infos);
                }
                EBGBusinessUtils.setPaymentState(infos, PaymentState.UNKNOWN, "", bankStatus, headRsp.getResponseMessage());

                return new EBBankPayResponse(infos);
            }
            // Result drives the final state; a null from a missing element matches no code and
            // falls through to SUBMITED.
            String result = JDomUtils.getChildText(out, "Result");
            // 7 成功
            // 6、8 失败
            // 其余按已提交处理
            if ("7".equalsIgnoreCase(result)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, "", bankStatus, headRsp.getResponseMessage());
            } else if ("6".equalsIgnoreCase(result) || "8".equalsIgnoreCase(result)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, "", bankStatus, headRsp.getResponseMessage());
                if ("B0083".equalsIgnoreCase(headRsp.getResponseCode())) {
                    paymentInfo.setStatusMsg(ResManager.loadKDString("银企中间件建议您检查收款账号,付款失败的原因可能是:工行的同行支付时,收款账号填写错误", "AllocationQueryPayImpl_1",
                            "ebg-aqap-banks-icbc-cmp", new Object[0]));
                }

            } else {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", bankStatus, headRsp.getResponseMessage());
            }
        } else if (ICBC_CMP_FailErrorCodes.isFailed(headRsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(infos, PaymentState.FAIL, "", bankStatus, headRsp.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(infos, PaymentState.UNKNOWN, "", bankStatus, headRsp.getResponseMessage());

        }
        return new EBBankPayResponse(infos);

    }


}
