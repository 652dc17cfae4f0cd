/*
 * Shared send-and-parse logic for payment transactions. The constructor fixes per-transaction
 * settings: trade code, file flag, log name and two resource keys. pack calls the
 * checkPaymentInfos hook, builds a head whose request number is the first payment's bank batch
 * sequence id, and lets the subclass fill the body through packBody. parse reads only the response
 * head, and every payment in the request gets the same state from it. That state is SUBMITED when
 * the resolved code is 0000 and UNKNOWN otherwise.
 */
package kd.ebg.aqap.banks.xtb.dc.services.payment;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xtb.dc.utils.GLBPacker;
import kd.ebg.aqap.banks.xtb.dc.utils.GLBParser;
import kd.ebg.aqap.banks.xtb.dc.utils.TCommon;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 单笔、批量对外支付的公共部分：报文根节点 ap 下为公共报文头（请求流水号为银行批次流水号）和各交易的 body；
 * 返回码 0000 只表示银行已受理，置为银行处理中，其他返回码置为交易未确认，都由查询确认结果
 */
public abstract class XTBPayImpl extends AbstractPayImpl implements IPay {

    private final EBGLogger logger = EBGLogger.getInstance().getLogger(getClass());

    /**
     * Used both in the request head and as the business code that getBizCode reports.
     */
    private final String tranCode;

    /**
     * Passed unchanged to the head's file_flag, for example "1" for the batch transaction that
     * uploads a file.
     */
    private final String fileFlag;

    private final String logName;

    /**
     * Resource key for the "bank processing" text shown on payments accepted with code 0000.
     */
    private final String submitedResKey;

    /**
     * Resource key for the "unconfirmed" text shown for any other response code.
     */
    private final String unconfirmedResKey;

    /**
     * @param tranCode          交易码
     * @param fileFlag          报文头的文件标志：0 无文件，1 有上传文件
     * @param logName           日志中的交易名称
     * @param submitedResKey    “银行处理中”的资源键
     * @param unconfirmedResKey “交易未确认”的资源键
     */
    protected XTBPayImpl(String tranCode, String fileFlag, String logName, String submitedResKey, String unconfirmedResKey) {
        this.tranCode = tranCode;
        this.fileFlag = fileFlag;
        this.logName = logName;
        this.submitedResKey = submitedResKey;
        this.unconfirmedResKey = unconfirmedResKey;
    }

    /**
     * 组装报文前检查本次的付款，默认不检查
     */
    protected void checkPaymentInfos(PaymentInfo[] paymentInfos) {
    }

    /**
     * 报文 body 的内容
     */
    protected abstract void packBody(Element body, PaymentInfo[] paymentInfos);

    /**
     * The check runs before the head is built, so a subclass can reject the payment array before
     * paymentInfos[0] is read for the request number.
     */
    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        checkPaymentInfos(paymentInfos);
        Element ebank_root = new Element("ap");
        // The head's req_no is the first payment's bank batch sequence id, which lets a later
        // status query find the batch.
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData2(tranCode, paymentInfos, fileFlag));
        Element body = JDomUtils.addChild(ebank_root, "body");
        packBody(body, paymentInfos);
        String requestXml = JDomUtils.root2StringWithoutXMLDeclaration(ebank_root, RequestContextUtils.getCharset());
        String message = TCommon.createCommonMsg(requestXml);
        logger.info(logName + "请求报文，内容：" + message);
        return message;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        logger.info("接受到的报文信息为：" + rspStr);
        // Strips any leading length header up to the first '<' before parsing with the request
        // charset.
        Element bank_root = JDomUtils.string2Root(TCommon.parseRecvMsg(rspStr), RequestContextUtils.getCharset());
        BankResponse headRsp = GLBParser.parseHeader(bank_root.getChild("head"));
        String bankStatus = headRsp.getResponseCode();
        // GLBParser already turns ret_code 0000 with a nonzero succ_flag into the succ_flag value,
        // so this branch is taken only when the bank accepted the request and succ_flag is empty
        // or "0".
        if ("0000".equals(bankStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", submitedResKey, "ebg-aqap-banks-xtb-dc", new Object[0]),
                    bankStatus, headRsp.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", unconfirmedResKey, "ebg-aqap-banks-xtb-dc", new Object[0]),
                    bankStatus, headRsp.getResponseMessage());
        }
        // Returns the same list instances whose states were just set.
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Lets subclasses write optional fields as empty elements instead of passing null to JDOM.
     */
    protected static String blank(String value) {
        return value == null ? "" : value;
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        // The business code is the trade code, for example "300001" for single payments.
        return tranCode;
    }
}
