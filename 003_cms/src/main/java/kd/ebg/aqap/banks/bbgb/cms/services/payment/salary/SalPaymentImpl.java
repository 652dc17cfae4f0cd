/*
 * Submits a salary batch with trade code 300002. pack writes one pipe-delimited record per
 * payment, uploads them through TFileProxy as a file named after the package id, and then builds
 * the XML header that carries the batch number, payer, total amount and record count. parse reads
 * only the head code and sets the same state on every payment. Per-payee outcomes come later from
 * QrySalPaymentImpl, the class returned by defaultQueryClass, which matches rows back by package
 * id, account, name and amount.
 */
package kd.ebg.aqap.banks.bbgb.cms.services.payment.salary;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bbgb.cms.utils.TCommon;
import kd.ebg.aqap.banks.bbgb.cms.utils.TFileProxy;
import kd.ebg.aqap.banks.bbgb.cms.utils.TPacker;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class SalPaymentImpl extends AbstractPayImpl implements IPay
{
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(SalPaymentImpl.class);

    @Override
    public String recv( InputStream inputStream )
    {
        return TCommon.parseRecvMsg(super.recv(inputStream));
    }

    @Override
    public int getBatchSize()
    {
        return 0;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass()
    {
        // Follow-up status queries for this batch use QrySalPaymentImpl.
        return QrySalPaymentImpl.class;
    }

    @Override
    public String pack( BankPayRequest bankPayRequest )
    {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // The loop reassigns paymentInfo, so after it ends this variable holds the last payment.
        // That last entry supplies the header's package id, payer account, currency and purpose.
        PaymentInfo paymentInfo = paymentInfos.get(0);

        StringBuilder sb = new StringBuilder();
        // The total adds the unrounded amounts and truncates only once at the end. For example,
        // 1.005 and 1.005 give lines of 1.00 each but a total of 2.01.
        BigDecimal totalAmt = new BigDecimal("0.00");
        for (int i = 0; i < paymentInfos.size(); i++) {
            paymentInfo = paymentInfos.get(i);
            BigDecimal amt = paymentInfo.getAmount();
            totalAmt = totalAmt.add(amt);

            // Each record is ACNO|CCY|NAME|P_ID|AMT|SUMMARY| with a trailing pipe, and records are
            // appended with no separator between them. P_ID is always empty.
            sb.append(paymentInfo.getIncomeAccNo())//ACNO
                    .append("|");
            sb.append(paymentInfo.getCurrency())//CCY
                    .append("|");
            sb.append(paymentInfo.getIncomeAccName())//NAME
                    .append("|");
            sb.append("")//P_ID
                    .append("|");
            // ROUND_DOWN truncates rather than rounds, so 12.349 is written as "12.34"; the query
            // side later compares against this plain string.
            String amount = amt.setScale(2, BigDecimal.ROUND_DOWN).toPlainString();//AMT 收款人的交易金额  保留两位小数
            sb.append(amount)
                    .append("|");
            sb.append(paymentInfo.getExplanation())//SUMMARY
                    .append("|");
        }

        String tr_code = "300002";
        // The head is keyed by the package id rather than by the context request sequence that the
        // query uses.
        Element ap = TPacker.createCommonHead(tr_code, paymentInfo.getPackageId(),"1");
        Element body = ap.getChild("body");

        /*
        "字段"1	batch_no	string(14)	Y	批量号(文件名)
        字段2	pay_acno	string(30)	Y	付款账号
        字段3	pay_cur_code	string(3)	N	缺省人民币：RMB
        字段4	pay_acname	string(60)	Y	付款名称
        字段5	as_flag	string(1)	N	0-账号 1-帐套 缺省 0
        字段6	as_acno	string(30)	N	暂不使用
        字段7	supply_item	string(1)	N	暂不使用
        字段8	amt	double	Y	付款总金额  保留两位小数
        字段9	count	string(10)	Y	记录总数
        字段10	purpose	string(200)	N	可接受各种描述，具体参见CMS系统相关文档
        字段11	postscript	string(300)	N	暂不使用
        字段12	file_name	string(64)	N	该字段为提交文件名，该前置强制在文件前加上流水号作为refl_file_name，在通知文件中作为refl_file_name返回给客户
                                请按照文档编写方式与该字段进行对应。
        */
        JDomUtils.addChild(body, "batch_no", paymentInfo.getPackageId());
        JDomUtils.addChild(body, "pay_acno", paymentInfo.getAccNo());
        JDomUtils.addChild(body, "pay_cur_code", paymentInfo.getCurrency());
        JDomUtils.addChild(body, "pay_acname", paymentInfo.getAccName());
        // as_flag 0 selects payment by account, as the field notes say.
        JDomUtils.addChild(body, "as_flag", "0");
        JDomUtils.addChild(body, "as_acno", "");
        JDomUtils.addChild(body, "supply_item", "0");
        JDomUtils.addChild(body, "amt", totalAmt.setScale(2, BigDecimal.ROUND_DOWN).toPlainString());//Format: (总金额/两位小数)
        // count is the number of payments in the request, which equals the number of records in
        // the uploaded file.
        JDomUtils.addChild(body, "count", ""+paymentInfos.size());//Format: (总记录数)
        JDomUtils.addChild(body, "purpose", paymentInfo.getExplanation());
        JDomUtils.addChild(body, "postscript", paymentInfo.getExplanation());
        String fileName = paymentInfo.getPackageId()+".txt";
        JDomUtils.addChild(body, "file_name", fileName);
        // The upload runs before the message is returned, so the file is in place before the
        // header that names it is sent; if the upload throws, no message is produced.
        new TFileProxy().upload(fileName, sb.toString());
        /*
        "
        ACNO|CCY|NAME|P_ID|AMT|SUMMARY|
        字段名：ACNO
        字段类型：String(30)
        备注：收款人账号(必输)字段名：CCY
        字段类型：String(3)
        缺省值：RMB
        备注：币种(非必输)
        字段名：NAME
        字段类型：String(60)
        备注：收款人姓名(必输)
        字段名：P_ID
        字段类型：String(18)
        备注：收款人号格式：cms系统下，代发工资收款人客户本身信息，使用系统初始化分配的客户代码，必须输入该信息。回单查询时收款人号码为必输。
        字段名：AMT
        字段类型：double
        交易金额
        字段名：SUMMARY
        字段类型：string(200)备注：收款人的交易摘要"

         */
        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, encoding);
        return TCommon.createCommonMsg(xmlMsg);
    }

    @Override
    public EBBankPayResponse parse( BankPayRequest bankPayRequest, String resultMsg )
    {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        String encoding = RequestContextUtils.getCharset();
        Element ap = JDomUtils.string2Root(resultMsg, encoding);
        Element head = ap.getChild("head");
        BankResponse response = TCommon.parseBankResponse(head);
        if ("0_0000".equals(response.getResponseCode()))//交易提交成功
        {
            //上送成功，不能修改为成功
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", response.getResponseCode(), response.getResponseMessage());
        } else if ("8_0000".equals(response.getResponseCode()))//交易未确认
        {
            // 8_0000 means the bank has not confirmed the batch, so the outcome is left UNKNOWN
            // for the query to settle.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "",  response.getResponseCode(), response.getResponseMessage());//交易结果未知
        } else {
            // Any other head code fails the entire batch, because every payment receives the same
            // state.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "",  response.getResponseCode(), response.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper()
    {
        return null;
    }

    @Override
    public String getBizCode()
    {
        return "300002";
    }

    @Override
    public String getBizDesc()
    {
        return ResManager.loadKDString("代发工资 (300002交易)", "SalPaymentImpl_2", "ebg-aqap-banks-bbgb-cms", new Object[0]);
    }

    @Override
    public boolean match( PaymentInfo paymentInfo )
    {//工资代发
        return false;
    }
}
