/*
 * Queries AQ53 for a submitted batch and updates each matching payment in place. pack sends only
 * the first payment's voucher number and payer account. parse marks every payment UNKNOWN on a
 * failing code; on success it validates the signed data and splits each detail string on pipes,
 * matching field 0 against the payments' detail sequence ids. Rows that are empty, too short or
 * unmatched are skipped, and their payments keep the state they had before the query.
 */
package kd.ebg.aqap.banks.spdb.dc.services.payment.another;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.spdb.dc.services.Packer;
import kd.ebg.aqap.banks.spdb.dc.services.ParserRsp;
import kd.ebg.aqap.banks.spdb.dc.services.Signature;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 代收/代付结果查询（AQ53）：按代收/代付提交时的电子凭证号查询，银行逐笔返回明细要素集
 * （与提交的要素集相同，另加 8 交易状态、9 说明），按明细流水号对应付款；
 * 交易状态 0/1/2/3 处理中，4 成功，8/9 失败，其他未确认
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    private static final String PROJECT = "ebg-aqap-banks-spdb-dc";

    @Override
    public int getBatchSize() {
        // Largest number of payments this query reports it can take in one request.
        return 500;
    }

    @Override
    public String pack(BankPayRequest request) {
        // Only the first payment is read, so its batch voucher number stands for the whole
        // request.
        PaymentInfo first = request.getPaymentInfos().get(0);
        Element body = new Element("body");
        JDomUtils.addChild(body, "elecChequeNo", first.getBankBatchSeqId());// 提交时的电子凭证号
        JDomUtils.addChild(body, "acctNo", first.getAccNo());
        return Packer.signAndPack(getBizCode(), body);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        BankResponse rsp = ParserRsp.parseRsp(responseStr);
        // A failing code returns at once, before the signature is validated or the body is read.
        if (!"AAAAAAA".equalsIgnoreCase(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", rsp.getResponseCode(), rsp.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }
        String rspData = Signature.getInstance().validateSignedData(responseStr);
        Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
        Element lists = body.getChild("lists");
        // A reply without lists returns the payments unchanged, which is not treated as an error.
        if (lists == null) {
            return new EBBankPayResponse(paymentInfos);
        }
        for (Object item : lists.getChildren("list")) {
            String content = ((Element) item).getChildText("detailedContent");
            if (StringUtils.isEmpty(content)) {
                continue;
            }
            String[] fields = StringUtils.split(content, PayContentUtils.SEPARATOR);
            // At least nine fields are needed so that field 8, the status, exists; field 9, the
            // message, is optional. For example, "D001|ACC|NAME|30.00|CNAPS|BANK|1|NOTE|4|done"
            // splits into ten fields and gives SUCCESS with the message "done".
            if (fields.length < 9) {
                continue;
            }
            // The lookup uses the trimmed field 0. A null result means no payment of this request
            // owns the row, so the row is ignored.
            PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, fields[0].trim());
            if (paymentInfo == null) {
                continue;
            }
            // The raw status goes into the code slot of each state, and the bank's explanation
            // goes into the message.
            String status = fields[8].trim();
            String message = fields.length > 9 ? fields[9].trim() : "";
            if ("0".equals(status) || "1".equals(status) || "2".equals(status) || "3".equals(status)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                        ResManager.loadKDString("银行处理中", "QueryPayImpl_34", PROJECT, new Object[0]), status, message);
            } else if ("4".equals(status)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                        ResManager.loadKDString("交易成功", "QueryPayImpl_35", PROJECT, new Object[0]), status, message);
            } else if ("8".equals(status) || "9".equals(status)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                        ResManager.loadKDString("交易失败", "QueryPayImpl_36", PROJECT, new Object[0]), status, message);
            } else {
                // A status outside the listed ones, such as "5", gives UNKNOWN with the code
                // quoted in the text.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                        String.format(ResManager.loadKDString("返回未知'交易状态'码'%s',请向银行核对该状态。", "QueryPayImpl_37", PROJECT, new Object[0]), status),
                        status, message);
            }
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "AQ53";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("AQ53代收/代付结果查询", "QueryPayImpl_38", PROJECT, new Object[0]);
    }
}
