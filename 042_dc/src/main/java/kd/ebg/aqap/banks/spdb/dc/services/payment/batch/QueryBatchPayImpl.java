/*
 * Queries the status of a batch of payments through bank transaction 8805, reading the bank's
 * detail list page by page until the last page. queryPay resets the page to the first start
 * sequence and loops until the last-page flag is set. pack builds the signed request for the
 * current page from the first payment's account, reference and submit time. parse moves to the
 * next page, asks QueryPayPage whether the page just read was the last, and updates the states of
 * matching payments in the request's list in place. The current-page and last-page values are
 * instance state shared by these methods, so two queries running through one instance would mix
 * their pages.
 */
package kd.ebg.aqap.banks.spdb.dc.services.payment.batch;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.spdb.dc.Constants;
import kd.ebg.aqap.banks.spdb.dc.services.Packer;
import kd.ebg.aqap.banks.spdb.dc.services.ParserRsp;
import kd.ebg.aqap.banks.spdb.dc.services.Signature;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class QueryBatchPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(QueryBatchPayImpl.class);

    @Override
    public int getBatchSize() {
        // The framework hands this class at most 400 payments per query, but the request itself
        // carries only the first payment's account and reference.
        return 400;
    }

    @Override
    public EBBankPayResponse queryPay(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        String pageTag = QueryPayPage.getFirstPageTag();      // 查询首页
        this.setCurrentPage(pageTag);

        this.setLastPage(false);
        // The loop ends only when the last-page flag is set, and in this class only parse sets it,
        // so every pass must reach parse or the loop never stops.
        while (!isLastPage()) {
            doBiz(request);
        }
        // Callers get the same list objects, with their states changed in place by parse.
        return new EBBankPayResponse(paymentInfos);
    }


    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element body = new Element("body");
        JDomUtils.addChild(body, "elecChequeNo", Sequence.gen16Sequence());
        // Reads the first payment without a check, so an empty payment list throws here.
        JDomUtils.addChild(body, "acctNo", bankPayRequest.getPaymentInfos().get(0).getAccNo());

        // The date window is built around the first payment's submit time: a submit day D gives
        // beginDate D-1 and endDate D+10, both as yyyyMMdd. If the time is null, the current time
        // is used instead.
        LocalDateTime submitSuccessTime = paymentInfos.get(0).getSubmitSuccessTime();
        if (submitSuccessTime == null) {
            submitSuccessTime = LocalDateTime.now();
        }
        JDomUtils.addChild(body, "beginDate",
                submitSuccessTime.minusDays(1).format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(body, "endDate",
                submitSuccessTime.plusDays(10).format(DateTimeFormatter.ofPattern("yyyyMMdd")));

        String acceptNo = paymentInfos.get(0).getBankRefID();
        JDomUtils.addChild(body, "acceptNo", acceptNo);
        JDomUtils.addChild(body, "serialNo", "");
        JDomUtils.addChild(body, "queryNumber", Constants.QUERY_8805_PAGE_COUNT.toString());
        // beginNumber is the 1-based start sequence of this page. parse moves it forward by
        // QUERY_8805_PAGE_COUNT after each response.
        JDomUtils.addChild(body, "beginNumber", this.getCurrentPage());
        JDomUtils.addChild(body, "singleOrBatchFlag", "1");       // 1：单笔

        // The body is written without an XML declaration in the request charset, then signed. The
        // signed text, not the raw XML, is wrapped with code 8805.
        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(body, RequestContextUtils.getCharset());
        Signature sign = Signature.getInstance();
        String signedMsg = sign.sign(srcSign);
        return Packer.packToReqMsg("8805", signedMsg);

    }

    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {

        String pageTag = this.getCurrentPage();

        String nextPageTag = QueryPayPage.getNextPageTag(pageTag);

        // The page tag is moved forward before the response is checked, but isLastPage gets the
        // old tag. With a page count of 20 and a total of 45, the queried starts are 1, 21 and 41,
        // and at 41 the sum 41+20-1=60 reaches 45.
        this.setCurrentPage(nextPageTag);

        // 是否末页按本次查询的末笔序号（起始序号+每页笔数-1）是否已达总笔数判断
        boolean lastPage = QueryPayPage.isLastPage(rspStr, pageTag);
        this.setLastPage(lastPage);

        BankResponse rsp = ParserRsp.parseRsp(rspStr);  //解析交易反馈
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        // Any code other than the success code marks every payment UNKNOWN with the bank's code
        // and message. The last-page flag is already set at this point, so the loop in queryPay
        // still moves on.
        if (!"AAAAAAA".equals(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", rsp.getResponseCode(), rsp.getResponseMessage());
        } else {
            String rspData = Signature.getInstance().validateSignedData(rspStr);

            Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
            String totalCount = body.getChildText("totalCount");        //交易总笔数
            String count = body.getChildText("count");
            logger.info("银行返回交易笔数:" + totalCount);
            // A total or page count of "0" returns at once and leaves every payment state as it
            // was.
            if (totalCount.equals("0") || count.equals("0")) {
                return new EBBankPayResponse(paymentInfos);
            }

            Element listsElement = body.getChild("lists");

            // A missing lists node and an empty one are handled the same way: every payment is set
            // to UNKNOWN with the same message.
            if (null == listsElement) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                        ResManager.loadKDString("银行返回笔数为0，无法获得付款状态。可能是提交付款失败，建议过一段时间查网银记录来确定付款状态。", "QueryBatchPayImpl_0", "ebg-aqap-banks-spdb-dc", new Object[0]),
                        rsp.getResponseCode(), rsp.getResponseMessage());
            } else {
                List lists = listsElement.getChildren("list");
                int length = lists.size();
                if (0 == length) {
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                            ResManager.loadKDString("银行返回笔数为0，无法获得付款状态。可能是提交付款失败，建议过一段时间查网银记录来确定付款状态。", "QueryBatchPayImpl_0", "ebg-aqap-banks-spdb-dc", new Object[0]),
                            rsp.getResponseCode(), rsp.getResponseMessage());
                } else {
                    logger.info("含有循环节点");
                }
                for (int i = 0; i < length; i++) {
                    Element element = (Element) lists.get(i);
                    String detailedContent = element.getChildText("detailedContent");
                    // detailedContent is a pipe-separated record. Field 0 is the detail serial
                    // number used for matching, field 8 is the payee account, field 15 is a note
                    // and field 16 is the status code.
                    String detaile[] = detailedContent.split("\\|");
                    String bankDeatilSeqId = detaile[0];   //明细流水号
                    String incomeAccno = detaile[8];     //收款方账户
                    PaymentInfo payment = EBGBusinessUtils.selectPaymentInfo(paymentInfos, bankDeatilSeqId);
                    // A record that matches no payment is skipped, so payments that are not on
                    // this page keep their current state.
                    if (payment == null) {
                        logger.info("根据流水号{}未找到付款记录", bankDeatilSeqId);
                        continue;
                    }
                    String transStatus = detaile[16];      //交易状态码
                    logger.info("循环数：" + i + "----" + transStatus + "--------" + incomeAccno);
                    String note = detaile[15];
                    // Codes 0 to 3 map to SUBMITED. When the note is empty, the message falls back
                    // to the default text.
                    if ("0".equalsIgnoreCase(transStatus) || "1".equalsIgnoreCase(transStatus)
                            || "2".equalsIgnoreCase(transStatus) || "3".equalsIgnoreCase(transStatus)) {
                        //0:待交易;1:交易中;2:已退汇;3:待发送
                        EBGBusinessUtils.setPaymentState(payment, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "QueryBatchPayImpl_1", "ebg-aqap-banks-spdb-dc", new Object[0]),
                                transStatus, StringUtils.isEmpty(note) ? ResManager.loadKDString("银行处理中", "QueryBatchPayImpl_1", "ebg-aqap-banks-spdb-dc", new Object[0]) : note);
                    } else if ("4".equalsIgnoreCase(transStatus)) {//交易成功
                        // On success the note is passed through as it is, even when it is empty.
                        EBGBusinessUtils.setPaymentState(payment, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QueryBatchPayImpl_2", "ebg-aqap-banks-spdb-dc", new Object[0]),
                                transStatus, note);
                    } else if ("8".equalsIgnoreCase(transStatus) || "9".equalsIgnoreCase(transStatus)) {//交易失败(待手工退汇)、冻结(解冻)失败
                        // Codes 8 and 9 map to FAIL, with the same empty-note fallback used for
                        // the other states.
                        EBGBusinessUtils.setPaymentState(payment, PaymentState.FAIL,
                                ResManager.loadKDString("交易失败", "QueryBatchPayImpl_3", "ebg-aqap-banks-spdb-dc", new Object[0]),
                                transStatus, StringUtils.isEmpty(note) ? ResManager.loadKDString("交易失败", "QueryBatchPayImpl_3", "ebg-aqap-banks-spdb-dc", new Object[0]) : note);
                    } else {
                        // Any other code gives UNKNOWN, with the raw code written into the
                        // message.
                        EBGBusinessUtils.setPaymentState(payment, PaymentState.UNKNOWN,
                                String.format(ResManager.loadKDString("返回未知'交易状态'码'%s',请向银行核对该状态。", "QueryBatchPayImpl_7", "ebg-aqap-banks-spdb-dc", new Object[0]), transStatus),
                                transStatus, StringUtils.isEmpty(note) ? ResManager.loadKDString("交易未知，请向银行核对该状态", "QueryBatchPayImpl_6", "ebg-aqap-banks-spdb-dc", new Object[0]) : note);
                    }
                }

            }

        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // This code matches the transaction code that pack uses to wrap the request.
        return "8805";
    }

    @Override
    public String getBizDesc() {
        return null;
    }
}
