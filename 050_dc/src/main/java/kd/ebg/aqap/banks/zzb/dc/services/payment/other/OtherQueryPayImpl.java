package kd.ebg.aqap.banks.zzb.dc.services.payment.other;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Packer;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 跨行转账结果查询
 * 按付款时的请求流水号（银行明细流水号）逐笔查询
 */
public class OtherQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    private static final String TRANCODE = "B2EOuterTransferQry";

    private static final String PROJECT = "ebg-aqap-banks-zzb-dc";

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo info = bankPayRequest.getPaymentInfos().get(0);
        Element root = ZZB_Packer.buildMessage(TRANCODE, Sequence.gen18Sequence());
        Element body = root.getChild("Body");
        LocalDateTime submitTime = info.getSubmitSuccessTime() != null ? info.getSubmitSuccessTime() : info.getRequestTime();
        JDomUtils.addChild(body, "OrigReqSeqNo", info.getBankDetailSeqId()); // 原付款请求流水号
        JDomUtils.addChild(body, "OrigTransDate", submitTime == null ? "" : submitTime.format(DateTimeFormatter.ofPattern("yyyyMMdd"))); // 原交易日期
        return ZZB_Packer.toXml(root);
    }

    /**
     * 报文头返回码不是 000000 时查询失败，抛出异常，付款保持原状态以便再查；
     * 否则按 Body.ProcessState 设置状态（OK 成功，FL 失败，UC、BH 处理中，其他未确认）
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse headRsp = ZZB_Parser.parserCommonInfo(root);
        String bankStatus = headRsp.getResponseCode();
        if (!BankBusinessConfig.SUCCESS_CODE.equals(bankStatus)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("支付结果查询失败 :%s",
                    "OtherQueryPayImpl_0", PROJECT, new Object[0]), headRsp.getResponseMessage()));
        }
        Element body = JDomUtils.getChildElementNotNull(root, "Body");
        String processState = body.getChildTextTrim("ProcessState");
        String errMsg = body.getChildTextTrim("ErrMsg");
        String bankMsg = StringUtils.isEmpty(errMsg) ? headRsp.getResponseMessage() : errMsg;
        for (PaymentInfo paymentInfo : paymentInfos) {
            ZZB_Parser.setPaymentState(paymentInfo, processState, bankStatus, bankMsg);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        ZZB_Packer.configFactory(factory, TRANCODE, false);
    }

    @Override
    public String getDeveloper() {
        return "devuser";
    }

    @Override
    public String getBizCode() {
        return TRANCODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("跨行转账结果查询", "OtherQueryPayImpl_1", PROJECT, new Object[0]);
    }
}
