/*
 * Replaces only the request of CompanyQueryPayImpl's 8804 query for individual payments, and the
 * parent parses the reply. It asks for one record, starting at the first, that carries the first
 * payment's voucher number within a window ending today.
 */
package kd.ebg.aqap.banks.spdb.dc.services.payment.individual;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.spdb.dc.services.Packer;
import kd.ebg.aqap.banks.spdb.dc.services.payment.company.CompanyQueryPayImpl;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 对私单笔支付的结果查询（8804，公私标志 1-对私），应答解析与对公查询相同
 */
public class QueryPayImpl extends CompanyQueryPayImpl {

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对私支付结果查询", "QueryPayImpl_32", "ebg-aqap-banks-spdb-dc", new Object[0]);
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo paymentInfo = request.getPaymentInfoAsArray()[0];
        LocalDate endDate = LocalDate.now();
        Element body = new Element("body");
        JDomUtils.addChild(body, "elecChequeNo", paymentInfo.getBankBatchSeqID());// 电子凭证号
        JDomUtils.addChild(body, "acctNo", paymentInfo.getAccNo());// 付款人账号
        // The window runs from 15 days before today through today, both ends as yyyyMMdd, which
        // covers 16 calendar days.
        JDomUtils.addChild(body, "beginDate", endDate.minusDays(15).format(DateTimeFormatter.BASIC_ISO_DATE));
        JDomUtils.addChild(body, "endDate", endDate.format(DateTimeFormatter.BASIC_ISO_DATE));
        // acceptNo and serialNo are sent empty, so in this request only elecChequeNo and acctNo
        // identify the payment.
        JDomUtils.addChild(body, "acceptNo", "");
        JDomUtils.addChild(body, "serialNo", "");
        // One record is requested, starting at the first.
        JDomUtils.addChild(body, "queryNumber", "1");
        JDomUtils.addChild(body, "beginNumber", "1");
        JDomUtils.addChild(body, "singleOrBatchFlag", "1");// 公私标志：1-对私
        return Packer.signAndPack("8804", body);
    }
}
