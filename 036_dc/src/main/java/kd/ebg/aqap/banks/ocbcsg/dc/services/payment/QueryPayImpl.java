/*
 * Answers payment status queries from acknowledgement files instead of messages. For each payment
 * it derives the ack file name from the batch sequence id, fetches the file and parses it. It then
 * applies the record whose key is the payment's bank detail sequence id. A missing file leaves the
 * status unchanged but adds a message, and a file without the reference leaves the payment
 * untouched. pack and parse return null.
 */
package kd.ebg.aqap.banks.ocbcsg.dc.services.payment;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ocbcsg.dc.services.utils.OcbcAck;
import kd.ebg.aqap.banks.ocbcsg.dc.services.utils.OcbcUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 华侨银行付款结果查询：读付款文件的回执（付款文件名去掉 .txt 加 _ACK.txt，本地没有时从银行 SFTP 下载），
 * 按参考号（银行明细流水号）设置状态；回执还没有时付款保持原状态，之后再查
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPayImpl.class);

    @Override
    public EBBankPayResponse queryPay(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        try {
            for (PaymentInfo paymentInfo : paymentInfos) {
                // The payment file is named by the batch sequence id plus .txt, and getAckFileName
                // turns that name into the acknowledgement's name.
                String ackName = OcbcUtil.getAckFileName(paymentInfo.getBankBatchSeqID() + ".txt");
                String content = OcbcUtil.fetchBankFile(ackName, OcbcUtil.ACK);
                if (content == null) {
                    logger.info("银行尚未提供回执" + ackName);
                    // An empty code plus this message is set instead of a status, so a later query
                    // can still settle the payment.
                    EBGBusinessUtils.setPaymentWithoutStauts(paymentInfo, "",
                            ResManager.loadKDString("银行尚未提供回执文件", "QueryPayImpl_0", "ebg-aqap-banks-ocbcsg-dc"));
                    continue;
                }
                Map<String, String[]> records = OcbcAck.parse(content);
                // The key is the 16-digit bank detail sequence id written as the reference in the
                // payment file.
                String[] record = records.get(paymentInfo.getBankDetailSeqID());
                // Without a matching record the payment goes back exactly as it came in, with no
                // message added.
                if (record != null) {
                    OcbcAck.apply(paymentInfo, record);
                }
            }
        } catch (RuntimeException e) {
            EBContext context = EBContext.getContext();
            if (context != null) {
                context.setExceptionMsg(e);
            }
            throw EBExceiptionUtil.serviceException(e);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public int getBatchSize() {
        // One payment per query batch.
        return 1;
    }

    /**
     * 不发报文，回执从文件读取
     */
    @Override
    public String pack(BankPayRequest request) {
        // Returns null because the status is read from a file, not requested by a message.
        return null;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "ACK";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("付款回执查询", "QueryPayImpl_1", "ebg-aqap-banks-ocbcsg-dc");
    }
}
