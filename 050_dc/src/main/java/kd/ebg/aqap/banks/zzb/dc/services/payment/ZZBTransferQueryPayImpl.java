/*
 * Query side of the single transfers: it asks for one payment by the sequence id the transfer sent
 * and the date it was sent, and maps the reply's ProcessState and ErrMsg onto every payment in the
 * list. The head check and the exception come from ZZBQueryPayImpl; this class adds only the body
 * and the failure text, leaving the transaction code and description to its subclasses.
 */
package kd.ebg.aqap.banks.zzb.dc.services.payment;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Parser;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 行内、跨行转账结果查询的公共部分
 * 按付款时的请求流水号（银行明细流水号）逐笔查询，按 Body.ProcessState 设置状态（OK 成功，FL 失败，UC、BH 处理中，其他未确认）
 * 查询失败提示的资源键为子类给出的前缀加 _0（如 OtherQueryPayImpl_0）
 */
public abstract class ZZBTransferQueryPayImpl extends ZZBQueryPayImpl {

    private static final String PROJECT = "ebg-aqap-banks-zzb-dc";

    private final String resKeyPrefix;

    /**
     * @param transCode    交易码
     * @param resKeyPrefix 提示文字资源键的前缀（子类类名）
     */
    protected ZZBTransferQueryPayImpl(String transCode, String resKeyPrefix) {
        super(transCode);
        this.resKeyPrefix = resKeyPrefix;
    }

    @Override
    protected String queryFailedText() {
        // The base class fills %s with the bank's head message.
        return ResManager.loadKDString("支付结果查询失败 :%s", resKeyPrefix + "_0", PROJECT, new Object[0]);
    }

    @Override
    public int getBatchSize() {
        // One per query, matching the transfers and the fact that packBody reads only the first
        // payment.
        return 1;
    }

    @Override
    protected void packBody(Element body, List<PaymentInfo> paymentInfos) {
        PaymentInfo info = paymentInfos.get(0);
        // The submit-success time is preferred and the request time is the fallback; with both
        // null OrigTransDate is sent empty. A time on some day at 23:59 gives that day as
        // yyyyMMdd.
        LocalDateTime submitTime = info.getSubmitSuccessTime() != null ? info.getSubmitSuccessTime() : info.getRequestTime();
        JDomUtils.addChild(body, "OrigReqSeqNo", info.getBankDetailSeqId()); // 原付款请求流水号
        JDomUtils.addChild(body, "OrigTransDate", submitTime == null ? "" : submitTime.format(DateTimeFormatter.ofPattern("yyyyMMdd"))); // 原交易日期
    }

    @Override
    protected void parseBody(Element body, List<PaymentInfo> paymentInfos, String bankStatus, String headMsg) {
        String processState = body.getChildTextTrim("ProcessState");
        String errMsg = body.getChildTextTrim("ErrMsg");
        // ErrMsg takes precedence over the head message, as in the transfer payment parse.
        String bankMsg = StringUtils.isEmpty(errMsg) ? headMsg : errMsg;
        for (PaymentInfo paymentInfo : paymentInfos) {
            ZZB_Parser.setPaymentState(paymentInfo, processState, bankStatus, bankMsg);
        }
    }
}
