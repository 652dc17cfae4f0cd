/*
 * Shared base for the PAYENT submitters; a subclass fixes only the batch flag and the zip flag.
 * pack passes both to PayentPacker.pack, and parse picks the plain or compressed
 * ICBC_CMP_PayParser method by the same zip flag. The business code is always PAYENT, and a
 * form-encoded content type is added after the base connection settings.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.payment.company;

import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_PayParser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;

/**
 * 企业支付指令提交(PAYENT)的公共部分：报文由 PayentPacker 组装，应答由 ICBC_CMP_PayParser 解析；
 * 批量、单笔、压缩接口三种提交只差批量标志和是否压缩
 */
public abstract class PayentPayImpl extends AbstractPayImpl implements IPay {

    private final String onlBatF;

    private final boolean zip;

    /**
     * @param onlBatF 批量标志：1 批量，2 非批量（单笔）
     * @param zip     是否使用压缩接口（应答按 parsePayNew 解析）
     */
    protected PayentPayImpl(String onlBatF, boolean zip) {
        this.onlBatF = onlBatF;
        this.zip = zip;
    }

    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        return doBiz(request);
    }

    @Override
    public String pack(BankPayRequest request) {
        return PayentPacker.pack(request.getPaymentInfos(), onlBatF, zip);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        if (zip) {
            ICBC_CMP_PayParser.parsePayNew(request.getPaymentInfos(), responseStr);
        } else {
            ICBC_CMP_PayParser.parsePay(request.getPaymentInfos(), responseStr);
        }
        // The response wraps the same request list, so callers see whatever the parser set on
        // those PaymentInfo objects.
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return PayentPacker.TRANS_CODE;
    }
}
