/*
 * Submits a batch of cross-bank transfers to the bank under trade code 300910 and reads back
 * whether the bank accepted the batch. pack writes one detail line per payment to an uploaded
 * file, then builds an XML request that carries the batch totals and that file's name. parse maps
 * only the reply header onto every payment in the request. Final per-payment results come from the
 * query class returned by defaultQueryClass.
 */
package kd.ebg.aqap.banks.xtb.dc.services.payment.otherbank.batch.straight;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xtb.dc.utils.GLBPacker;
import kd.ebg.aqap.banks.xtb.dc.utils.GLBParser;
import kd.ebg.aqap.banks.xtb.dc.utils.IOUtils;
import kd.ebg.aqap.banks.xtb.dc.utils.TCommon;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.constant.PropertiesConstants;
import kd.ebg.aqap.common.core.utils.DateTimeUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class OtherBankBatchStraightPaymentImpl extends AbstractPayImpl implements IPay {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(OtherBankBatchStraightPaymentImpl.class);

    /**
     * Trade code written into the request head; getBizCode also reports it as this service's
     * business code.
     */
    private final String TRANCODE2 = "300910";


    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Results of a submitted batch are fetched through this query implementation rather than
        // read from parse.
        return OtherBankBatchStraightQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();

        Element ebank_root = new Element("ap");

        //1.报文头
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData2(TRANCODE2, paymentInfos,"1"));

        // The batch id, account and currency are all taken from the first payment, so an empty
        // request fails here with an index error.
        String bankBatchSeqId = paymentInfos[0].getBankBatchSeqId();
        Element body = JDomUtils.addChild(ebank_root, "body");
        JDomUtils.addChild(body, "batch_no", bankBatchSeqId);//上送批次号
        JDomUtils.addChild(body, "acno", paymentInfos[0].getIncomeAccNo());
        JDomUtils.addChild(body, "cur_code", paymentInfos[0].getCurrency());//币种

        //填写内容
        StringBuilder content = new StringBuilder("pay_acno|pay_acname|pay_bank_no|pay_bank_name|amt|postscript|contractno|\r\n");
        // Starting at scale 2 keeps the total at two or more decimals. For example, payments of
        // 100 and 25.5 give amt "125.50" and count "2".
        BigDecimal totalamt = new BigDecimal("0.00");
        for (int i = 0; i < paymentInfos.length; i++) {
            content.append(paymentInfos[i].getAccNo()).append("|")                      //付款账号
                    .append(paymentInfos[i].getAccName()).append("|")                   //付款名称
                    .append(paymentInfos[i].getIncomeAccNo()).append("|")               //收款账号
                    .append(paymentInfos[i].getIncomeBankName()).append("|")            //收款(开户)行名称
                    .append(paymentInfos[i].getAmount()).append("|")                    //金额
                    .append(paymentInfos[i].getExplanation()).append("|")               //postscript
                    .append(PropertiesConstants.getValue("XTCJWYH")).append("\r\n");  //contractno 合同编号
            totalamt = totalamt.add(paymentInfos[i].getAmount());
        }
        //总金额：该批次明细金额之和
        JDomUtils.addChild(body, "amt", String.valueOf(totalamt));
        JDomUtils.addChild(body, "count", String.valueOf(paymentInfos.length));
        JDomUtils.addChild(body, "purpose", "");
        JDomUtils.addChild(body, "postscript", PropertiesConstants.getValue("XTPOSTSCRIPT"));
        // field_num and record_num are sent as empty strings in this request.
        JDomUtils.addChild(body, "field_num", "");                  //明细文件字段个数
        JDomUtils.addChild(body, "record_num", "");                 //明细文件明细笔数
        Date now = new  Date();
        String date = DateTimeUtils.format(now,"yyyyMMddHHmmss");
        // The file name is the bank batch id, an @ and a 14-digit yyyyMMddHHmmss timestamp, so two
        // uploads of the same batch in different seconds get different names.
        String file_name = bankBatchSeqId + "@" + date ;
        IOUtils.uploadFileFromLocal(file_name, content.toString());

        // The upload must finish before the request that names the file is built, so file_name is
        // added to the body only after this wait.
        IOUtils.waitForUpload(file_name);

        JDomUtils.addChild(body, "file_name", file_name);               //上送文件名称

        String encoding = RequestContextUtils.getCharset();
        String requestXml = JDomUtils.root2StringWithoutXMLDeclaration(ebank_root, encoding);
        logger.info("行外转账请求报文，内容："+ TCommon.createCommonMsg(requestXml));
        // TCommon.createCommonMsg wraps the XML for transport, and the log line above shows the
        // same wrapped form that is returned.
        return TCommon.createCommonMsg(requestXml);
    }


    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        logger.info("接受到的报文信息为："+rspStr);

        String encoding =  RequestContextUtils.getCharset();
        Element bank_root = JDomUtils.string2Root(TCommon.parseRecvMsg(rspStr), encoding);
        Element head = bank_root.getChild("head");
        BankResponse headRsp = GLBParser.parseHeader(head);
        String bankStatus = headRsp.getResponseCode();

        // Code 0000 only means the bank accepted the batch, so the payments become SUBMITED. Any
        // other code leaves them UNKNOWN rather than failed, with an empty message, and the query
        // decides the outcome.
        if("0000".equals(headRsp.getResponseCode())){
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,"",bankStatus,headRsp.getResponseMessage());
        }else{
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,"",bankStatus,"");
        }

        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return TRANCODE2;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("超级网银跨行批量收款", "OtherBankBatchStraightPaymentImpl_2", "ebg-aqap-banks-xtb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // This implementation never reports a match for any payment.
        return false;
    }
}
