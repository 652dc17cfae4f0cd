/*
 * Builds the 200201 query for a salary batch from the batch's first payment. It sends the submit
 * success date, else the request date, else today; the bank serial number stored under
 * SalaryPayImpl.SERIAL_NO_KEY; and the package id as batch number. QueryPayParser reads the
 * matching reply.
 */
package kd.ebg.aqap.banks.hsb.dc.service.payment.individual.salary;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.ebg.aqap.banks.hsb.dc.HSBUtils;
import kd.ebg.aqap.banks.hsb.dc.HSB_DC_Packer;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 代发工资结果明细查询（200201交易）请求：按批次的交易日期、银行流水号和批次号查询
 */
public class QueryPayPacker {

    public static String packQueryPay(List<PaymentInfo> paymentInfos) {
        // Only the first payment is read; its date, serial number and package id stand for the
        // whole batch.
        PaymentInfo first = paymentInfos.get(0);
        Element ap = HSB_DC_Packer.createCommonHead("200201", RequestContextUtils.getRequestContext().getBankRequestSeq(), "0");
        Element body = ap.getChild("body");
        LocalDateTime submitTime = first.getSubmitSuccessTime() != null ? first.getSubmitSuccessTime() : first.getRequestTime();
        JDomUtils.addChild(body, "tr_acdt", (submitTime == null ? LocalDateTime.now() : submitTime)
                .format(DateTimeFormatter.ofPattern("yyyyMMdd"))); // 批次交易日期
        String serialNo = PaymentInfoSysFiled.get(first, SalaryPayImpl.SERIAL_NO_KEY);
        // A missing serial number is sent as an empty element rather than omitted.
        JDomUtils.addChild(body, HSBUtils.SERIAL_NO, serialNo == null ? "" : serialNo); // 银行流水号
        JDomUtils.addChild(body, "batch_no", first.getPackageId()); // 批次号
        return HSB_DC_Packer.createMsg(ap);
    }
}
