/*
 * Builds and reads status queries for single transfer payments. pack and parse hand the request to
 * QueryPayPack and QueryPayParser. configFactory chooses the endpoint on the same exchangeProtocol
 * test used by the payment classes.
 */
package kd.ebg.aqap.banks.psbc.srdc.service.payment.company;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.psbc.srdc.service.payment.QueryPayPack;
import kd.ebg.aqap.banks.psbc.srdc.service.payment.QueryPayParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

public class CompanyQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        // One payment per query, in line with the single-payment pack of the payment classes that
        // name this class as their query.
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return ResManager.loadKDString("1.7.6 转账支付（1007）同步",
                "CompanyQueryPayImpl_0", "ebg-aqap-banks-psbc-srdc", new Object[0]);
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("转账支付", "CompanyQueryPayImpl_1", "ebg-aqap-banks-psbc-srdc", new Object[0]);
    }

    @Override
    public String pack(BankPayRequest request) {

        return new QueryPayPack().pack(request);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {

        return new QueryPayParser().parser(request, responseStr);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        //HTTP协议使用配置的exchangeUri
        String protocol = RequestContextUtils.getBankParameterValue("exchangeProtocol");
        // Only the exact values "http" and "HTTP" select the configured exchangeUri with a GBK XML
        // header; anything else, null included, keeps the base setup and adds text/xml.
        if ("http".equals(protocol) || "HTTP".equals(protocol)) {

            String requesturl = RequestContextUtils.getBankParameterValue("exchangeUri");
            factory.setUri(requesturl);
            factory.setHttpHeader("content-type","application/xml;charset=GBK");

        } else {
            super.configFactory(factory);
            factory.setHttpHeader("Content-Type", "text/xml");
        }
    }
}
