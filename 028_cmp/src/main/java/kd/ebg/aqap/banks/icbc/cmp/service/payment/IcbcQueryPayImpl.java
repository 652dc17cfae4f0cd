/*
 * Base for payment-status queries: each subclass fixes a transaction code, a batch size, a
 * compressed-or-plain flag and the payment classes whose submissions it follows. match picks up a
 * payment when its recorded implementation class name equals one of those classes. pack and parse
 * then choose the plain or compressed packer and parser methods by the same zip flag, so one
 * request always uses a matching pair.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.payment;

import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_QueryPayPacker;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_QueryPayParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 付款指令查询（QPAYENT、QPAYPER，普通或压缩接口）的公共部分：
 * 查询由给定付款实现提交的付款，报文和应答由 ICBC_CMP_QueryPayPacker、ICBC_CMP_QueryPayParser 处理
 */
public abstract class IcbcQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    private final String transCode;

    private final int batchSize;

    private final boolean zip;

    /**
     * Compared by fully qualified class name; an empty array means match never succeeds.
     */
    private final Class<?>[] payImplClasses;

    /**
     * @param transCode      交易码
     * @param batchSize      每次查询的笔数
     * @param zip            是否使用压缩接口（packQueryPayNew、parseQueryPayNew）
     * @param payImplClasses 提交这些付款的付款实现，按付款记下的实现类名匹配（不区分大小写）
     */
    protected IcbcQueryPayImpl(String transCode, int batchSize, boolean zip, Class<?>... payImplClasses) {
        this.transCode = transCode;
        this.batchSize = batchSize;
        this.zip = zip;
        this.payImplClasses = payImplClasses;
    }

    @Override
    public EBBankPayResponse queryPay(BankPayRequest request) {
        return doBiz(request);
    }

    @Override
    public int getBatchSize() {
        return batchSize;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        for (Class<?> payImplClass : payImplClasses) {
            // getName returns the fully qualified name, so the recorded name must include the
            // package; case differences are ignored, and a null recorded name simply fails the
            // comparison.
            if (payImplClass.getName().equalsIgnoreCase(paymentInfo.getImplClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String pack(BankPayRequest request) {
        if (zip) {
            return ICBC_CMP_QueryPayPacker.packQueryPayNew(request.getPaymentInfos(), transCode);
        }
        return ICBC_CMP_QueryPayPacker.packQueryPay(request.getPaymentInfos(), transCode);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        if (zip) {
            ICBC_CMP_QueryPayParser.parseQueryPayNew(request.getPaymentInfos(), responseStr);
        } else {
            ICBC_CMP_QueryPayParser.parseQueryPay(request.getPaymentInfos(), responseStr);
        }
        // Any value the parser might return is not used; the response wraps the same request list,
        // so callers see whatever the parser set on those PaymentInfo objects.
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // Applied after the base configuration has run, giving these queries a form-encoded
        // content type.
        factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return transCode;
    }
}
