/*
 * Queries the outcome of a batch of cross-bank transfers using trade code 300916, keyed by the
 * original bank batch id and request date. pack builds the XML query. parse checks the reply
 * header and reads the record and field counts. It then takes the detail records either inline
 * from the body or from a downloaded file, depending on the head's file_flag, and hands the parsed
 * table to parsepayInfo. parsepayInfo matches each row to a payment by account and amount and sets
 * SUCCESS, FAIL or UNKNOWN from the row's status code.
 */
package kd.ebg.aqap.banks.xtb.dc.services.payment.otherbank.batch.straight;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xtb.dc.utils.GLBPacker;
import kd.ebg.aqap.banks.xtb.dc.utils.GLBParser;
import kd.ebg.aqap.banks.xtb.dc.utils.IOUtils;
import kd.ebg.aqap.banks.xtb.dc.utils.TCommon;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class OtherBankBatchStraightQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(OtherBankBatchStraightQueryPayImpl.class);

    private static final String transCode = "300916";

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        Element ebank_root = new Element("ap");
        //1.报文头
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData(transCode, "0"));

        //2.报文体
        String cms_corp_no = RequestContextUtils.getParameter().getBankParameter("cms_corp_no");

        Element body = new Element("body");
        //原交易请求批次号
        String bankBatchSeqId = paymentInfos[0].getBankBatchSeqId();
        //原交易请求日期
        String time = paymentInfos[0].getRequestTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // batch_no and tr_acdt come from the first payment, namely its bank batch id and its
        // request time formatted as yyyyMMdd, and together they identify the original submission.
        JDomUtils.addChild(body, "batch_no", bankBatchSeqId);
        // cms_corp_no is an optional bank parameter. When it is not configured, the element is
        // still sent, empty.
        if (cms_corp_no != null){
            JDomUtils.addChild(body, "cms_corp_no", cms_corp_no);
        } else {
            JDomUtils.addChild(body, "cms_corp_no", "");
        }
        JDomUtils.addChild(body, "tr_acdt", time);// 交易日期格式：yyyyMMdd
        // The body is filled while detached and attached after the head, so the head comes first
        // in the XML.
        JDomUtils.addChild(ebank_root, body);

        String encoding = RequestContextUtils.getCharset();
        String requestMessage = JDomUtils.root2StringWithoutXMLDeclaration(ebank_root, encoding);

        return TCommon.createCommonMsg(requestMessage);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        logger.info("接受到的报文信息为："+rspStr);

        String encoding = RequestContextUtils.getCharset();
        Element bank_root = JDomUtils.string2Root(TCommon.parseRecvMsg(rspStr), encoding);
        Element head = bank_root.getChild("head");
        Element body = bank_root.getChild("body");

        // 解析报文头
        BankResponse headRsp = GLBParser.parseHeader(head);
        String bankStatus = headRsp.getResponseCode();
        // A non-0000 header code does not say the payments failed. Every payment is set UNKNOWN
        // with the bank's message, and parsing stops before the body is read.
        if (!"0000".equals(bankStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "OtherBankBatchStraightQueryPayImpl_0", "ebg-aqap-banks-xtb-dc", new Object[0]), bankStatus, headRsp.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }

        //判断明细文本笔数
        String record_num = body.getChildTextTrim("record_num");
        String field_num = body.getChildTextTrim("field_num");
        // -1 marks an absent count. A present but non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        int recordNum = -1;
        if (!StringUtils.isEmpty(record_num)) {
            recordNum = Integer.parseInt(record_num);
        }

        int fieldNum = -1;
        if (!StringUtils.isEmpty(field_num)) {
            fieldNum = Integer.parseInt(field_num);
        }

        String content = null;
        //无明细文本
        if ( recordNum <= 0){
            logger.error("###本次批量对外支付查询返回结果为空。");
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "OtherBankBatchStraightQueryPayImpl_4", "ebg-aqap-banks-xtb-dc", new Object[0]), bankStatus, ResManager.loadKDString("交易结果未知", "OtherBankBatchStraightQueryPayImpl_4", "ebg-aqap-banks-xtb-dc", new Object[0]));
            return new EBBankPayResponse(paymentInfos);
        }else{
            //明细文本
            if("0".equals(head.getChildTextTrim("file_flag"))){
                //明细内容直接在报文体中返回
                String serial_record = body.getChildTextTrim("serial_record");
                content = serial_record;
            }else if("1".equals(head.getChildTextTrim("file_flag"))){
                String file_name = body.getChildTextTrim("file_name");
                content = IOUtils.downloadFileFromLocal(file_name);
            }
            // 解析明细
            String[][] rs = GLBParser.parseMFS(content, recordNum, fieldNum);
            parsepayInfo(bankPayRequest.getPaymentInfoAsArray(), rs);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Each row needs at least ten columns: index 3 is the account, 7 the amount and 9 the status.
     * Payments that no row matches keep whatever state they had.
     */
    private static void parsepayInfo(PaymentInfo[] paymentInfos, String[][] rs) {
        for (int i = 0; i < rs.length; i++) {
            String accnbr = rs[i][3];
            String trsamt = rs[i][7];
            String TransStatus = rs[i][9];

            // An empty amount aborts the whole parse with a service exception.
            if(StringUtils.isEmpty(trsamt)){
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("邢台银行返回的报文格式错误,金额TRSAMT 为空", "OtherBankBatchStraightQueryPayImpl_2", "ebg-aqap-banks-xtb-dc", new Object[0]));
            }
            BigDecimal amount = new BigDecimal(trsamt.trim());
            // setScale(2) has no rounding mode, so "12.5" becomes 12.50 and the value is compared
            // at two decimals, but a value such as "12.345" throws ArithmeticException.
            amount = amount.setScale(2);
            // selectPaymentInfo picks the payment by account and amount, and a row with no such
            // payment is skipped by the null check below.
            PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, accnbr, amount);

            if(null != paymentInfo){
                // Status 9 maps to SUCCESS and 6 to FAIL. Every other status, including an empty
                // one, stays UNKNOWN, and the raw status is kept as the bank status.
                if("9".equals(TransStatus)) {//交易成功
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "OtherBankBatchStraightQueryPayImpl_3", "ebg-aqap-banks-xtb-dc", new Object[0]), TransStatus, ResManager.loadKDString("交易成功", "OtherBankBatchStraightQueryPayImpl_3", "ebg-aqap-banks-xtb-dc", new Object[0]));
                }else if("6".equals(TransStatus)) {//交易失败
                    EBGBusinessUtils.setPaymentState(paymentInfo,PaymentState.FAIL,ResManager.loadKDString("交易失败", "OtherBankBatchStraightQueryPayImpl_1", "ebg-aqap-banks-xtb-dc", new Object[0]),TransStatus, ResManager.loadKDString("交易失败", "OtherBankBatchStraightQueryPayImpl_1", "ebg-aqap-banks-xtb-dc", new Object[0]));
                }else{
                    EBGBusinessUtils.setPaymentState(paymentInfo,PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "OtherBankBatchStraightQueryPayImpl_4", "ebg-aqap-banks-xtb-dc", new Object[0]), TransStatus,  ResManager.loadKDString("交易结果未知", "OtherBankBatchStraightQueryPayImpl_4", "ebg-aqap-banks-xtb-dc", new Object[0]));
                }
            }
        }
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return transCode;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询超级网银跨行批量收款结果", "OtherBankBatchStraightQueryPayImpl_5", "ebg-aqap-banks-xtb-dc", new Object[0]);
    }
}
