/*
 * Queries the status of a salary batch under trade code 200201. pack sends the batch id and the
 * configured cms_corp_no. On header code "0000", parse reads record_num and field_num from the
 * body. It then takes the detail text from the body's serial_record or from a downloaded file,
 * chosen by the header's file_flag. GLBParser.parseMFS splits that text into rows of fields.
 * parsepayInfo matches each row to a payment by payee account and amount and sets that payment's
 * state. Rows with no matching payment are skipped, and payments with no row keep their earlier
 * state.
 */
package kd.ebg.aqap.banks.xtb.dc.services.payment.salary.batch;

import java.math.BigDecimal;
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

/*
 * 对公代发工资查询
 * 交易编码：200201
 */
public class SalaryBatchQueryPaymentImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(SalaryBatchQueryPaymentImpl.class);
    private static final String transCode = "200201";

    public int getBatchSize() {
        return 50;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();

        //组装请求报文
        Element ebank_root = new Element("ap");
        // The header flag is "0" here, while the payment request passes "1".
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData2(transCode, paymentInfos, "0"));

        // The body is built on its own and appended after the head, so the message order is head,
        // then body.
        Element body = new Element("body");
        JDomUtils.addChild(body, "batch_no", paymentInfos[0].getBatchSeqId());
        JDomUtils.addChild(body, "serial_no", "");
        // cms_corp_no is read from the bank parameters of the current request context.
        String cms_corp_no = RequestContextUtils.getParameter().getBankParameter("cms_corp_no");
        JDomUtils.addChild(body, "cms_corp_no", cms_corp_no);

        JDomUtils.addChild(ebank_root, body);

        String requestMessage = JDomUtils.root2StringWithoutXMLDeclaration(ebank_root, RequestContextUtils.getCharset());

        return TCommon.createCommonMsg(requestMessage);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        logger.info("接受到的报文信息为：" + rspStr);
        String encoding = RequestContextUtils.getCharset();
        Element bank_root = JDomUtils.string2Root(TCommon.parseRecvMsg(rspStr), encoding);
        Element head = bank_root.getChild("head");

        Element body = bank_root.getChild("body");
        BankResponse headRsp = GLBParser.parseHeader(head);
        String bankStatus = headRsp.getResponseCode();
        // 明细来自报体 serial_record（file_flag=0）或下载的文件（file_flag=1）
        if ("0000".equals(bankStatus)) {
            logger.info("代发工资报头返回码正常" + bankStatus);
            logger.info("开始解析报体文件" + bankStatus);
            String record_num = body.getChildTextTrim("record_num");
            String field_num = body.getChildTextTrim("field_num");
            // -1 marks a missing count. A non-numeric value throws NumberFormatException from
            // parseInt.
            int recordNum = -1;
            if (!StringUtils.isEmpty(record_num)) {
                recordNum = Integer.parseInt(record_num);
            }
            int fieldNum = -1;
            if (!StringUtils.isEmpty(field_num)) {
                fieldNum = Integer.parseInt(field_num);
            }

            String content = null;

            // A missing or zero record_num returns the payments untouched, so none of their states
            // change.
            if (recordNum <= 0) {
                //文档为空，没有交易明细
                logger.error("###本次代发工资返回结果为空，无交易明细。");
                return new EBBankPayResponse(paymentInfos);
            }


            // file_flag is read from the head, not the body. If it is neither "0" nor "1", content
            // stays null and is still passed to parseMFS.
            if ("0".equals(head.getChildTextTrim("file_flag"))) {
                logger.info("返回的是报文，从serial_record里面拿到信息");
                String serial_record = body.getChildTextTrim("serial_record");
                content = serial_record;
            } else if ("1".equals(head.getChildTextTrim("file_flag"))) {
                logger.info("返回的是文件");
                String file_name = body.getChildTextTrim("file_name");
                content = IOUtils.downloadFileFromLocal(file_name);
            }

            // Rows are records and columns are fields. parsepayInfo reads columns 1, 5, 9 and 10,
            // so each row needs at least 11 fields.
            String[][] rs = GLBParser.parseMFS(content, recordNum, fieldNum);

            parsepayInfo(paymentInfos, rs);

        } else {
            // On a non-"0000" header no payment state is touched.
            logger.info("通讯失败，错误码：" + bankStatus);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    private static void parsepayInfo(List<PaymentInfo> paymentInfos, String[][] rs) {
        for (int i = 0; i < rs.length; i++) {
            // Column 1 is the payee account, 5 the amount, 9 the status code and 10 the message,
            // which is only logged.
            String accnbr = rs[i][1];
            String trsamt = rs[i][5];
            String stat = rs[i][9];
            // An empty amount throws a service exception and stops the loop. States already set by
            // earlier rows stay on their objects.
            if (StringUtils.isEmpty(trsamt)) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("邢台银行返回的报文格式错误,金额TRSAMT 为空", "SalaryBatchQueryPaymentImpl_0", "ebg-aqap-banks-xtb-dc", new Object[0]));
            }
            BigDecimal amount = new BigDecimal(trsamt.trim());
            // setScale(2) with no rounding mode turns "100" into 100.00 and "100.5" into 100.50.
            // It throws ArithmeticException for a value like "100.555".
            amount = amount.setScale(2);
            // A null result means no payment in the request has this account and amount, so the
            // row is skipped.
            PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, accnbr, amount);
            if (null != paymentInfo) {
                logger.info("###本次代发工资查询返回状态" + stat + ",错误信息为：" + rs[i][10]);
                // "9" gives SUCCESS and "6" gives FAIL. "0", "2", "3", "4", "5" and "A" (in either
                // case) give SUBMITED, still in progress. Any other code gives UNKNOWN. The bank
                // message in column 10 is never stored.
                if ("9".equalsIgnoreCase(stat)) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "SalaryBatchQueryPaymentImpl_1", "ebg-aqap-banks-xtb-dc", new Object[0]), stat, "");
                } else if ("6".equalsIgnoreCase(stat)) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败", "SalaryBatchQueryPaymentImpl_2", "ebg-aqap-banks-xtb-dc", new Object[0]), stat, "");
                } else if ("0".equalsIgnoreCase(stat) || "2".equalsIgnoreCase(stat) || "3".equalsIgnoreCase(stat) || "4".equalsIgnoreCase(stat) || "5".equalsIgnoreCase(stat) || "A".equalsIgnoreCase(stat)) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", stat, "");
                } else {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", stat, "");
                }
            }
        }
    }

    @Override
    public String getDeveloper() {
        return "cqc";
    }

    @Override
    public String getBizCode() {
        return transCode;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资状态查询", "SalaryBatchQueryPaymentImpl_3", "ebg-aqap-banks-xtb-dc", new Object[0]);
    }
}
