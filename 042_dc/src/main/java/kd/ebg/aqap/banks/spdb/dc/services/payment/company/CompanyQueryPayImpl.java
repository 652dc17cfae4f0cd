/*
 * Asks the bank (transaction 8804) for the status of one previously sent corporate payment and
 * updates that payment's state. pack builds a signed query keyed on the payment's electronic
 * cheque number and payer account, over a date window running from 15 days ago to now. parse first
 * checks the response code. It then verifies the signed body and scans its lists element, setting
 * a PaymentState from the transStatus of each record whose cheque number matches. Only the first
 * PaymentInfo of the request is used, in line with the batch size of 1.
 */
package kd.ebg.aqap.banks.spdb.dc.services.payment.company;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.spdb.dc.services.Packer;
import kd.ebg.aqap.banks.spdb.dc.services.ParserRsp;
import kd.ebg.aqap.banks.spdb.dc.services.Signature;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.DateUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.ParserUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 对公支付状态查询
 */
public class CompanyQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(CompanyQueryPayImpl.class);

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "sample dev";
    }

    @Override
    public String getBizCode() {
        // The plain code "8804" is the same one pack passes to Packer.
        return "8804";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对公同步", "CompanyQueryPayImpl_0", "ebg-aqap-banks-spdb-dc",
                new Object[0]);
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        Element body = new Element("body");
        Date endDate = new Date();
        // The query window ends now and starts 15 days earlier, as computed by pre15days.
        Date beginDate = this.pre15days(endDate);
        // This must be the same getBankBatchSeqID value that CompanyPaymentImpl sent as
        // elecChequeNo, or parse will find no matching record.
        JDomUtils.addChild(body, "elecChequeNo", paymentInfos[0].getBankBatchSeqID());//4.4.1	电子凭证号
        JDomUtils.addChild(body, "acctNo", paymentInfos[0].getAccNo());//4.4.2	付款人账号
        JDomUtils.addChild(body, "beginDate", DateUtil.formatDate(beginDate));//4.4.3	查询起始日期  格式：yyyyMMdd
        JDomUtils.addChild(body, "endDate", DateUtil.formatDate(endDate));//4.4.4	查询结束日期  格式：yyyyMMdd 默认查询间隔不超过1个月
        // acceptNo and serialNo are sent empty, so the lookup relies on the cheque number, account
        // and dates.
        JDomUtils.addChild(body, "acceptNo", "");//4.4.5	交易受理编号
        JDomUtils.addChild(body, "serialNo", "");//4.4.6	主机流水号
        // Asks for one record starting from the first.
        JDomUtils.addChild(body, "queryNumber", "1");//4.4.7	查询笔数  不能大于20
        JDomUtils.addChild(body, "beginNumber", "1");//4.4.8	起始笔数  不能大于20
        // singleOrBatchFlag is always "0".
        JDomUtils.addChild(body, "singleOrBatchFlag", "0");//4.4.9	公用私标志
        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(body, RequestContextUtils.getCharset());
        Signature sign = Signature.getInstance();
        String signedMsg = sign.sign(srcSign);
        return Packer.packToReqMsg("8804", signedMsg);
    }

    /**
     * The method subtracts 15 from the day of month. A lenient Calendar, the default, rolls
     * underflow into the previous month, so 10 March in a non-leap year becomes 23 February. The
     * time of day is kept.
     */
    private Date pre15days(Date now) {
        Calendar localCalendar = Calendar.getInstance();
        localCalendar.setTime(now);
        localCalendar.set(Calendar.DATE, localCalendar.get(Calendar.DATE) - 15);
        return localCalendar.getTime();
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        BankResponse rsp = ParserRsp.parseRsp(responseStr);
        // Any response code other than "AAAAAAA" leaves the payment UNKNOWN, and the body is not
        // read.
        if (!"AAAAAAA".equalsIgnoreCase(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.UNKNOWN, "", rsp.getResponseCode(),
                    rsp.getResponseMessage());
        } else {
            String rspData = Signature.getInstance().validateSignedData(responseStr);
            Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
            // totalCount is only logged and does not affect the state.
            String totalCount = body.getChildText("totalCount");
            log.info("请求查询流水号" + paymentInfos[0].getPackageId() + ", 银行返回交易笔数:" + totalCount);
            Element listsElement = body.getChild("lists");
            // Without a lists element the payment is set UNKNOWN, and the following block is
            // skipped.
            if (null == listsElement) {
                EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.UNKNOWN,
                        ResManager.loadKDString("银行返回报文中未包含lists节点,无法获得付款状态.",
                                "CompanyQueryPayImpl_1", "ebg-aqap-banks-spdb-dc", new Object[0]),
                        rsp.getResponseCode(), rsp.getResponseMessage());
            }
            if (listsElement != null) {
                List lists = listsElement.getChildren();
                int length = lists.size();
                // An empty lists element also gives UNKNOWN, and the loop below does not run.
                if (0 == length) {
                    EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.UNKNOWN,
                            ResManager.loadKDString("银行返回报文中未包含list节点,无法获得付款状态.",
                                    "CompanyQueryPayImpl_2", "ebg-aqap-banks-spdb-dc",
                                    new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage());
                }
                // Every record is checked. Each matching record overwrites the state, so the last
                // match decides the result.
                for (int i = 0; i < length; i++) {
                    Element element = (Element) lists.get(i);
                    String retElecChequeNo = element.getChildText("elecChequeNo");
                    //检查银行返回的电子凭证号和请求流水号是否一致
                    if (!paymentInfos[0].getBankBatchSeqID().equalsIgnoreCase(retElecChequeNo)) {
                        log.info("银行返回电子凭证号" + retElecChequeNo + "和请求流水号" + paymentInfos[0].getPackageId() + "不一致.");
                    } else {
                        // transStatus and note are read only for a matching record. The note is
                        // passed on as the bank's message for every outcome.
                        String transStatus = ParserUtils.getUnNullElementTextValue(element, "transStatus",
                                ResManager.loadKDString("交易状态", "CompanyQueryPayImpl_3", "ebg-aqap-banks-spdb-dc",
                                        new Object[0]));
                        String note = ParserUtils.getUnNullElementTextValue(element, "note",
                                ResManager.loadKDString("错误信息", "CompanyQueryPayImpl_4", "ebg-aqap-banks-spdb-dc",
                                        new Object[0]));

                        //0-交易待确认 1-交易待复核 2-交易已复核待记账 3-已记账 记交易成功
                        //8-交易待签发 9-交易已记账 等签发
                        if ("0".equalsIgnoreCase(transStatus) || "1".equalsIgnoreCase(transStatus)
                                || "2".equalsIgnoreCase(transStatus) || "3".equalsIgnoreCase(transStatus)) {

                            // Statuses 0 to 3 mean the bank is still processing, so the payment is
                            // SUBMITED.
                            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.SUBMITED,
                                    ResManager.loadKDString("银行处理中", "CompanyQueryPayImpl_5",
                                            "ebg-aqap-banks-spdb-dc", new Object[0]), transStatus, note);
                        } else if ("4".equalsIgnoreCase(transStatus)) {
                            // Status "4" marks SUCCESS.
                            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.SUCCESS, "", transStatus,
                                    note);
                        } else if ("8".equalsIgnoreCase(transStatus) || "9".equalsIgnoreCase(transStatus)) {
                            // Statuses "8" and "9" are mapped to FAIL here.
                            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.FAIL, "", transStatus, note);
                        } else {
                            // Any other status is UNKNOWN, with the code formatted into the
                            // message.
                            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.UNKNOWN, String.format(
                                    ResManager.loadKDString("返回未知'交易状态'码'%s',请向银行核对该状态。",
                                            "CompanyQueryPayImpl_8", "ebg-aqap-banks-spdb-dc",
                                            new Object[0]), transStatus), transStatus, note);
                        }

                    }
                }
            }
        }
        // The response wraps request.getPaymentInfos(), the objects updated above.
        return new EBBankPayResponse(request.getPaymentInfos());
    }


}
