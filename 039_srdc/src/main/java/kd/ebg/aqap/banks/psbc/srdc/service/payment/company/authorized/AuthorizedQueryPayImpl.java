/*
 * Runs the query step of a payment for this bank channel, one payment request per batch.
 * QueryPayPack builds the outgoing request text and QueryPayParser turns the bank's reply text
 * into a payment response. Fresh pack and parse objects are made on every call, so no state is
 * shared between requests. How the connection is set up depends on the "exchangeProtocol" bank
 * parameter of the current request context.
 */
package kd.ebg.aqap.banks.psbc.srdc.service.payment.company.authorized;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.psbc.srdc.service.payment.QueryPayPack;
import kd.ebg.aqap.banks.psbc.srdc.service.payment.QueryPayParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

public class AuthorizedQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {





    @Override
    public int getBatchSize() {
        // Each query batch carries exactly one payment request.
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "devuser";
    }

    @Override
    public String getBizCode() {
        return ResManager.loadKDString("生成支付指令（1007） 同步", "AuthorizedQueryPayImpl_0", "ebg-aqap-banks-psbc-srdc", new Object[0]);
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("生成支付指令（1007）同步", "AuthorizedQueryPayImpl_1", "ebg-aqap-banks-psbc-srdc", new Object[0]);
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
         String protocol = RequestContextUtils.getBankParameterValue("exchangeProtocol");

        // Only the exact values "http" or "HTTP" take the direct branch; any other casing, another
        // protocol or a missing value falls back to the framework's default connection setup.
        if(!"http".equals(protocol) && !"HTTP".equals(protocol)){
            super.configFactory(factory);
            // Set after the default configuration, so this content type is the one in force for
            // non-HTTP exchanges.
            factory.setHttpHeader("Content-Type","text/xml"); //xml

        }
        else {

            // The default configuration is skipped in this branch, so the target URI comes only
            // from the "exchangeUri" bank parameter.
            String requesturl = RequestContextUtils.getBankParameterValue("exchangeUri");
            factory.setUri(requesturl);


            //设置请求头
            factory.setHttpHeader("content-type", "application/xml;charset=GBK");


        }




    }
}
