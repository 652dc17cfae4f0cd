/*
 * Registers the ADBC_DC bank version with the framework. baseConfigInit fixes the transport,
 * timeout and charset, metaDataInit sets the localized names and identifiers, and
 * getBizImplClasses lists the services that take part in a payment.
 */
package kd.ebg.aqap.banks.adbc.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.adbc.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.adbc.dc.services.payment.QueryPayImpl;
import kd.ebg.aqap.banks.adbc.dc.services.payment.batchPay.BatchPayImpl;
import kd.ebg.aqap.banks.adbc.dc.services.payment.singlePay.SinglePayImpl;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;

/**
 * 农业发展银行直联版：HTTP 连接前置机，报文 UTF-8；单笔转账、批量转账及支付结果查询
 */
public class AdbcDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        // UTF-8 matches Packer.ENCODING, which the requests and reply parsing of this bank use.
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("中国农业发展银行", "AdbcDcMetaDataImpl_0", "ebg-aqap-banks-adbc-dc"));
        setBankVersionID("ADBC_DC");
        setBankShortName("ADBC");
        setBankVersionName(ResManager.loadKDString("农业发展银行直联版", "AdbcDcMetaDataImpl_1", "ebg-aqap-banks-adbc-dc"));
        // The description reuses the bank-name resource key, so both show the same text.
        setDescription(ResManager.loadKDString("中国农业发展银行", "AdbcDcMetaDataImpl_0", "ebg-aqap-banks-adbc-dc"));
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // PretreatmentImpl routes each payment to SinglePayImpl or BatchPayImpl, whose match rules
        // follow that routing, and QueryPayImpl confirms the results of both.
        return Lists.newArrayList(PretreatmentImpl.class,
                SinglePayImpl.class,
                BatchPayImpl.class,
                QueryPayImpl.class
        );
    }
}
