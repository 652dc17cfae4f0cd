/*
 * Checks the outcome of one earlier 4004 or 4052 transfer through code 4005. pack sends the first
 * payment's bank batch sequence id as OrigThirdVoucher, matching the ThirdVoucher the transfer
 * used. parse first checks the response header code. It then reads the bank result field from the
 * body and maps its six-character prefix to a PaymentState on that payment. Both steps read or
 * update only the first payment.
 */
package kd.ebg.aqap.banks.pab.dc.services.payment.company;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.pab.dc.services.PackerHelper;
import kd.ebg.aqap.banks.pab.dc.services.PageUtil;
import kd.ebg.aqap.banks.pab.dc.services.ParserHelper;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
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

import org.jdom.Element;

public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "jane doe";
    }

    @Override
    public String getBizCode() {
        // Returned as a plain code string, not through a resource lookup like getBizDesc.
        return "4005";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("同步对公", "QueryPayImpl_0", "ebg-aqap-banks-pab-dc", new Object[0] );
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        /**
         * 单笔转账结果查询[4005]
         */
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        // Only OrigThirdVoucher is filled, while the log number and front index fields are sent
        // empty.
        Element request = new Element("Result");
        JDomUtils.addChild(request, "OrigThirdLogNo", "");//原交易支行渠道流水号
        JDomUtils.addChild(request, "OrigThirdVoucher", paymentInfos[0].getBankBatchSeqId());//原交易请求中ThirdVoucher的内容
        JDomUtils.addChild(request, "OrigFrontLogNo", "");//原交易索引值,平安银行返回的OrigFrontLogNo字段
        String content = JDomUtils.root2StringNoIndentLineNoSeparator(request, RequestContextUtils.getCharset());
        return PackerHelper.createReqMsgWithHead(EBContext.getContext().getBankRequestSeq(), "4005", content);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        // 返回码+返回值信息
        BankResponse bankResponse = new BankResponse();
        // parseResponse fills bankResponse with the header code and message, and returns the
        // wrapper whose body XML is read below.
        PageUtil pageUtil = ParserHelper.parseResponse(responseStr, bankResponse);
        // A header code other than 000000 means the query itself did not succeed. The payment is
        // therefore set to UNKNOWN with that header code and message, not marked failed.
        if (!"000000".equalsIgnoreCase(bankResponse.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.UNKNOWN, "", bankResponse.getResponseCode(), bankResponse.getResponseMessage());
            return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
        } else {
            Element e = JDomUtils.string2Root(pageUtil.getXmlStr(), RequestContextUtils.getCharset());

            String OrigThirdVoucher = e.getChildTextTrim("OrigThirdVoucher");  //原交易请求中ThirdVoucher的内容
            String Stt = e.getChildTextTrim("Stt");                           //原交易转账结果状态码
            String Yhcljg = e.getChildTextTrim("Yhcljg");          
            // Yhcljg must have at least six characters. The first six are the result code and the
            // rest is the message. For example, MA9112 followed by text gives code MA9112, with
            // that text as msg.
            String code = Yhcljg.substring(0,6);
            String msg = Yhcljg.substring(6);
           
            // Code 000000 maps to SUCCESS and MA9111 to SUBMITED. MA9112 and MA0103 map to FAIL,
            // and any other code gives UNKNOWN with the code in the text. All comparisons ignore
            // case.
            if ("000000".equalsIgnoreCase(code)) {
				EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QueryPayImpl_1", "ebg-aqap-banks-pab-dc", new Object[0] ), code, ResManager.loadKDString("交易成功", "QueryPayImpl_1", "ebg-aqap-banks-pab-dc", new Object[0] ));
			} else if ("MA9111".equalsIgnoreCase(code)) {
				EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.SUBMITED, "", code, msg);
			} else if ("MA9112".equalsIgnoreCase(code) || "MA0103".equalsIgnoreCase(code)) {
				EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.FAIL,
						ResManager.loadKDString("交易失败", "QueryPayImpl_2", "ebg-aqap-banks-pab-dc", new Object[0] ), code, msg);
			} else {
				EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.UNKNOWN, String.format( ResManager.loadKDString("未知状态码:%s", "QueryPayImpl_12", "ebg-aqap-banks-pab-dc", new Object[0] ), code), code, msg);
			}
			// Every branch that reaches the body ends here with the request's payment list, after
			// exactly one setPaymentState call on the first payment.
			return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
		}
    }

}
