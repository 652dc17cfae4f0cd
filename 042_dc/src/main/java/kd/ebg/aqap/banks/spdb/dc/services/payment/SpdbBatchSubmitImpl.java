/*
 * Runs the common submit flow for bank batch payments. Each subclass passes its transaction code
 * and resource key to the constructor and supplies the optional head, each detail row and the
 * reading of the acceptance number. pack writes the head first, then batch fields taken from the
 * first payment, then one list per payment, and signs the whole body under the transaction code.
 * parse maps the response code to one state for every payment in the request, and reads the body
 * only when the bank accepted the batch.
 */
package kd.ebg.aqap.banks.spdb.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.spdb.dc.services.Packer;
import kd.ebg.aqap.banks.spdb.dc.services.ParserRsp;
import kd.ebg.aqap.banks.spdb.dc.services.Signature;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.utils.PackerUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 大批量支付（8802）、代发工资文件提交（5652）的公共部分：一批多笔，报文体为电子凭证号（银行批次流水号）、付款账号户名、
 * 总笔数总金额和每笔一个 lists/list；应答 EYY8968 为失败，AAAAAAA 为已受理（银行处理中，记下受理编号），其他为交易未确认
 */
public abstract class SpdbBatchSubmitImpl extends AbstractPayImpl implements IPay {

    private static final String PROJECT = "ebg-aqap-banks-spdb-dc";

    /**
     * Selects the bank transaction in pack and is also returned as the biz code, so the two always
     * agree.
     */
    private final String transCode;

    /**
     * Resource key for the processing text on accepted payments, so each subclass keeps its own
     * translation entry.
     */
    private final String submitedResKey;

    /**
     * @param transCode      交易码
     * @param submitedResKey “银行处理中”的资源键
     */
    protected SpdbBatchSubmitImpl(String transCode, String submitedResKey) {
        this.transCode = transCode;
        this.submitedResKey = submitedResKey;
    }

    /**
     * 报文体开头、电子凭证号之前的字段，默认没有
     */
    protected void packHead(Element body, PaymentInfo first) {
    }

    /**
     * 一笔明细
     */
    protected abstract void packDetail(Element list, PaymentInfo paymentInfo);

    /**
     * 受理应答：从报文体取出受理编号并记到付款上，返回它作为银行返回信息
     */
    protected abstract String keepAcceptance(Element body, PaymentInfo[] paymentInfos);

    @Override
    public int getBatchSize() {
        // Largest number of payments this implementation reports it can take in one request.
        return 500;
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        // Precondition: the request holds at least one payment, because the first one supplies the
        // batch sequence number, account and name for the whole batch.
        PaymentInfo first = paymentInfos[0];
        Element body = new Element("body");
        packHead(body, first);
        JDomUtils.addChild(body, "elecChequeNo", first.getBankBatchSeqID());// 电子凭证号
        JDomUtils.addChild(body, "acctNo", first.getAccNo());// 付款账号
        JDomUtils.addChild(body, "acctName", first.getAccName());// 付款户名
        // totalNumber is the array length, so three payments send "3"; totalAmount covers the same
        // payments.
        JDomUtils.addChild(body, "totalNumber", String.valueOf(paymentInfos.length));// 总笔数
        JDomUtils.addChild(body, "totalAmount", PackerUtils.getTotalAmount(paymentInfos));// 总金额
        Element lists = JDomUtils.addChild(body, "lists");
        // Detail rows follow the request order, one list element per payment.
        for (PaymentInfo paymentInfo : paymentInfos) {
            packDetail(JDomUtils.addChild(lists, "list"), paymentInfo);
        }
        return Packer.signAndPack(transCode, body);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        BankResponse rsp = ParserRsp.parseRsp(responseStr);
        // EYY8968 is checked first and fails every payment. Any other code except AAAAAAA marks
        // them all UNKNOWN, which leaves the outcome to the result query.
        if ("EYY8968".equalsIgnoreCase(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", rsp.getResponseCode(), rsp.getResponseMessage());
        } else if (!"AAAAAAA".equalsIgnoreCase(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", rsp.getResponseCode(), rsp.getResponseMessage());
        } else {
            // The signature is validated only on success. keepAcceptance runs before the state is
            // set, so the acceptance number is already on the payments when SUBMITED is recorded,
            // with that number as the bank message.
            String rspData = Signature.getInstance().validateSignedData(responseStr);
            Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
            String acceptance = keepAcceptance(body, paymentInfos);
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", submitedResKey, PROJECT, new Object[0]), rsp.getResponseCode(), acceptance);
        }
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return transCode;
    }
}
