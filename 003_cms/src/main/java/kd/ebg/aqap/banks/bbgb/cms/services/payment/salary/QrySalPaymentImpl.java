/*
 * Queries per-payee results of a salary batch (trade code 200201) and maps them onto the request's
 * payments. pack builds the query from the first payment's package id and submit date, and wraps
 * the XML with TCommon. recv passes the raw reply through TCommon.parseRecvMsg before parse reads
 * it. In parse, three cases leave every payment UNKNOWN: a head code other than 0_0000, no
 * records, or a file reply. Otherwise it splits serial_record into rows, matches each row to a
 * payment through findPaymentInfo and sets that payment's state from the row's status code.
 */
package kd.ebg.aqap.banks.bbgb.cms.services.payment.salary;

import java.io.InputStream;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bbgb.cms.utils.TCommon;
import kd.ebg.aqap.banks.bbgb.cms.utils.TPacker;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/*
代发工资结果明细查询
 */
public class QrySalPaymentImpl extends AbstractQueryPayImpl implements IQueryPay
{
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(QrySalPaymentImpl.class);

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
    public String pack( BankPayRequest bankPayRequest )
    {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // Only the first payment is read, and its package id stands for the whole batch; an empty
        // list makes get(0) throw IndexOutOfBoundsException.
        PaymentInfo paymentInfo = paymentInfos.get(0);

        String tr_code = "200201";
        // The request sequence from the current request context becomes req_no in the common head.
        String req_no = RequestContextUtils.getRequestContext().getBankRequestSeq();//cms服务系统流水号
        Element ap = TPacker.createCommonHead(tr_code, req_no);
        Element body = ap.getChild("body");

        /*
        31	batch_no	string(14)	相应指令提交时批量代发的付款客户号
        32	serial_no	string(26)	任何一次提交时批量代发的网银系统流水号的其中一个
        33	cms_corp_no	string(16)	注明系统客户号码

        注意：批量包序号和流水号只要有一个字段必输，如果两个字段都输入，系统将对流水号字段进行验证
        cms_corp_no在CMS系统中必须和批量包序号/流水号字段对应
        */
        JDomUtils.addChild(body, "batch_no",paymentInfo.getPackageId());
        // serial_no and cms_corp_no go out empty, so batch_no is the only identifier the bank can
        // check against.
        JDomUtils.addChild(body, "serial_no","");
        JDomUtils.addChild(body, "cms_corp_no","");

        /*
        34	tr_acdt	string(8)	 结果查询的交易是在CMS系统中入账日期，某些情况下非必输
         */
        String d = paymentInfo.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // The submit time is formatted as eight digits, year then month then day; a null submit
        // time throws NullPointerException before the message is built.
        JDomUtils.addChild(body, "tr_acdt",d);

        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, encoding);
        log.info("---代发工资结果明细查询:"+xmlMsg);
        return TCommon.createCommonMsg(xmlMsg);
    }

    @Override
    public EBBankPayResponse parse( BankPayRequest bankPayRequest, String resultMsg )
    {
        List<PaymentInfo> infos = bankPayRequest.getPaymentInfos();
        PaymentInfo paymentInfo = infos.get(0);

        String encoding = RequestContextUtils.getCharset();
        Element ap = JDomUtils.string2Root(resultMsg, encoding);
        Element head = ap.getChild("head");
        BankResponse response = TCommon.parseBankResponse(head);

        // A head code other than 0_0000 marks every payment UNKNOWN rather than FAIL, carrying the
        // bank's own code and message.
        if (!"0_0000".equals(response.getResponseCode())){
            EBGBusinessUtils.setPaymentState(infos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "QrySalPaymentImpl_0", "ebg-aqap-banks-bbgb-cms", new Object[0]), response.getResponseCode(), response.getResponseMessage());
            return new EBBankPayResponse(infos);
        }
        Element body = ap.getChild("body");
        String record_num = body.getChildTextTrim("record_num");
        String field_num = body.getChildTextTrim("field_num");
        // -1 marks a missing count; non-numeric text makes Integer.parseInt throw
        // NumberFormatException.
        int recordNum = -1;
        if (!StringUtils.isEmpty(record_num)) {
            recordNum = Integer.parseInt(record_num);//本次反馈记录条数
        }
        int fieldNum = -1;
        if (!StringUtils.isEmpty(field_num)) {
            fieldNum = Integer.parseInt(field_num);//返回文件或者报文中每条记录字段数
        }

        // A missing record_num (left at -1) and an explicit 0 both land here; the message quotes
        // the raw record_num text, which may be null.
        if (recordNum<=0){//没有返回记录

            EBGBusinessUtils.setPaymentState(infos, PaymentState.UNKNOWN, String.format(ResManager.loadKDString("交易结果未知，银行返回记录条数=%s", "QrySalPaymentImpl_5"
                    , "ebg-aqap-banks-bbgb-cms", new Object[0]),record_num), "", "");
            return new EBBankPayResponse(infos);
        }

        // file_flag is read from the head element, while the records themselves come from the
        // body.
        String file_flag = head.getChildTextTrim("file_flag");
        String content = "";
        // With file_flag "1" no serial_record is returned, so all payments are left UNKNOWN.
        if ("1".equals(file_flag)) {//返回文件
            log.info("###本次[代发工资结果明细查询]返回'文件'");
            // 本次返回文件，字段serial_record不返回数据，内容按空处理。
            EBGBusinessUtils.setPaymentState(infos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "QrySalPaymentImpl_0", "ebg-aqap-banks-bbgb-cms", new Object[0]), "", "");
            return new EBBankPayResponse(infos);
        } else {
            log.info("###本次[代发工资结果明细查询]返回'报文'");
            content = body.getChildTextTrim("serial_record");
        }

        // parseRecord skips the header row, so rs holds only data rows.
        String[][] rs = parseRecord(content,recordNum,fieldNum);
        // Each row must hold at least 12 fields, because index 11 is read; shorter rows throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0;i<rs.length;i++){
            log.info(String.valueOf(Arrays.asList(rs[i])));  //输出每次查询到的结果
            // Columns used are 1 account, 3 name, 5 amount, 9 status, 10 error message and 11
            // batch number; SUMMARY is read but not used.
            String ACNO = rs[i][1];
            String ACNAME = rs[i][3];
            String AMT = rs[i][5];
            String SUMMARY = rs[i][6];
            String STAT = rs[i][9];
            String ERR_MSG = rs[i][10];
            String BATCH_NO = rs[i][11];

            // A row that matches no payment is skipped, and a payment that no row matches keeps
            // whatever state it already had.
            PaymentInfo payInfo = findPaymentInfo(infos, BATCH_NO, ACNO, ACNAME, AMT);
            if (null!=payInfo){
                //状态码1 - 成功转收款人入账；6 - 转收款人高风险账户已收款；5 - 转收款人普通账户已收款；
                if ("1".equals(STAT)||"5".equals(STAT)||"6".equals(STAT)){
                    EBGBusinessUtils.setPaymentState(payInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QrySalPaymentImpl_2", "ebg-aqap-banks-bbgb-cms", new Object[0]), STAT, ResManager.loadKDString("交易成功", "QrySalPaymentImpl_2", "ebg-aqap-banks-bbgb-cms", new Object[0]));
                }else if ("F".equals(STAT)||"3".equals(STAT)||"4".equals(STAT)||"8".equals(STAT)){
                    //状态码F - 解票失败，找索引验证失败；3 - 柜面未审核，后续有交易；4 - 转收款人高风险账户未入账, 客户需跟收款人求证;8 - 转收款人普通账户未入账;
                    EBGBusinessUtils.setPaymentState(payInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败", "QrySalPaymentImpl_3", "ebg-aqap-banks-bbgb-cms", new Object[0]), STAT, ERR_MSG);
                }else if ("0".equals(STAT)||"2".equals(STAT)||"7".equals(STAT)||"9".equals(STAT)||"A".equals(STAT)||"R".equals(STAT)||"S".equals(STAT)||"Z".equals(STAT)){
                    //状态码 0 - 待进行转收款人审核;2 - 待柜员审核;7 - 已通知收款企业客户未确认;9 - 已通知收款企业客户已确认;A - 已下发省会处理中心;R - 省会处理中心退回;S - 待省会初审;Z - 已完成（里面的明细还可能为失败）
                    EBGBusinessUtils.setPaymentState(payInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "QrySalPaymentImpl_4", "ebg-aqap-banks-bbgb-cms", new Object[0]), STAT, ERR_MSG);
                }else {
                    // Any status code outside the listed sets, including an empty one, becomes
                    // UNKNOWN with the code and error message kept.
                    EBGBusinessUtils.setPaymentState(payInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "QrySalPaymentImpl_0", "ebg-aqap-banks-bbgb-cms", new Object[0]), STAT, ERR_MSG);
                }
            }
        }

        // The whole list is returned, holding both the matched payments and those left untouched.
        return new EBBankPayResponse(infos);
    }

    @Override
    public String getDeveloper()
    {
        return null;
    }

    @Override
    public String getBizCode()
    {
        return "200201";
    }

    @Override
    public String getBizDesc()
    {
        return null;
    }

    /**
     * BATCH_NO is compared with the first payment's package id, not with each payment's own.
     * Amounts match as exact strings, so a payment of 100.00 matches "100.00" but not "100". When
     * two payments agree on all four values, the first one in the list wins.
     */
    public PaymentInfo findPaymentInfo(List<PaymentInfo> infos,String BATCH_NO,String ACNO,String ACNAME,String AMT){
        String packageId = infos.get(0).getPackageId();
        for (PaymentInfo pay : infos){
            if (packageId.equals(BATCH_NO)&&pay.getIncomeAccNo().equals(ACNO)&&pay.getIncomeAccName().equals(ACNAME)
            &&pay.getAmount().toPlainString().equals(AMT)){
                return pay;
            }
        }
        return null;
    }

    /**
     * Token (i+1)*fieldNum+j skips the first fieldNum tokens, which form the header row. With
     * fieldNum 12 and recordNum 2, row 0 takes tokens 12–23 and row 1 takes tokens 24–35. The
     * split therefore needs at least (recordNum+1)*fieldNum tokens, and a fieldNum of -1 makes the
     * array allocation throw NegativeArraySizeException.
     */
    public String[][] parseRecord(String serial_record,int recordNum,int fieldNum){
        //解析一次查询到的多条结果 serial_record包括一个标题行和多行数据，按|拆分
        String[] allrecord = StringUtils.split(serial_record,"|");
        log.info("###[代发工资结果明细查询] fieldNum ="+fieldNum+", recordNum ="+recordNum+", allrecord.length ="+allrecord.length);
        String[][] r2 = new String[recordNum][fieldNum];
        for (int i=0;i<recordNum;i++){
            for (int j=0;j<fieldNum;j++){
                r2[i][j] = allrecord[(i+1)*fieldNum+j];
            }
        }
        return r2;
    }
}
