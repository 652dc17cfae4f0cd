/*
 * Plugs the single-payment result query into the AbstractQueryPayImpl flow. pack delegates to
 * QueryPayPacker to build the request, and parse delegates to QueryPayParser, which records the
 * state on the first payment info.
 */
package kd.ebg.aqap.banks.czccb.dc.service.payment.individual;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

public class QueryIndividualPaymentImpl extends AbstractQueryPayImpl implements IQueryPay{

    private QueryPayPacker queryPayPacker =new QueryPayPacker();

    /**
     * QueryPayParser holds no fields, so one shared instance carries no state between calls.
     */
    private QueryPayParser queryPayParser=new QueryPayParser();

    /**
     * 每次查询一笔
     */
    @Override
    public int getBatchSize() {
        // Kept at 1 because QueryPayParser reads and updates only the first payment of the array.
        return 1;
    }

    /**
     * 打包报文
     */
    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return queryPayPacker.packQueryPay(bankPayRequest.getPaymentInfoAsArray());
    }

    /**
     * 解析报文
     * @param rspStr 银行返回报文
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        // Parser failures propagate as EBServiceException; otherwise the response wraps the
        // request's payment list.
        queryPayParser.parseQueryPay(bankPayRequest.getPaymentInfoAsArray(), rspStr);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    /**
     * 获取开发者信息
     */
    @Override
    public String getDeveloper() {
        return "Kingdee";
    }

    /**
     * 获取bizCode
     */
    @Override
    public String getBizCode() {
        return "";
    }

    /**
     * 接口描述文本
     */
    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("转账交易 代发工资结果查询","QueryIndividualPaymentImpl_0", "ebg-aqap-banks-czccb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo info) {
        // Accepts any payment info without checks.
        return true;
    }
}
