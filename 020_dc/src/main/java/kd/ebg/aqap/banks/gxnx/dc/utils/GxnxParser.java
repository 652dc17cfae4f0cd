/*
 * Parses the bank's XML replies into platform results: an account balance, a page of transaction
 * details, and payment results for same-bank transfers, other-bank transfers and batch salary
 * payments. Each method decodes the string with the charset of the current request context, walks
 * RESP/RESPHEAD to read RspCode and RspMsg, and treats "000000" (ignoring case) as success. The
 * balance, detail and status-query parsers act on the body only after that check. The submit
 * parsers never throw on a bank code; they map it to a PaymentState on the request's PaymentInfo
 * list and wrap that list in an EBBankPayResponse. The methods share no state except the static
 * logger.
 */
package kd.ebg.aqap.banks.gxnx.dc.utils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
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
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * Only static parse methods; a call works only on its arguments, the request-context charset and
 * the shared logger.
 */
public class GxnxParser {

    static EBGLogger logger = EBGLogger.getInstance().getLogger(GxnxParser.class);

    /**
     * Builds a one-entry balance response from RESPBODY, but only after the head code is "000000"
     * and the returned AcctNo equals the requested account number, ignoring case.
     */
    public static EBBankBalanceResponse parseBalance(BankBalanceRequest request, String responseStr) {
        // The XML is decoded with the charset held by the current request context, the same way as
        // in every other parser here.
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());

        Element resp = JDomUtils.getChildElement(root, "RESP");
        Element head = JDomUtils.getChildElement(resp, "RESPHEAD");
        // 返回码
        String returnCode = JDomUtils.getChildText(head, "RspCode");
        String returnMsg = JDomUtils.getChildText(head, "RspMsg");
        JDomUtils.getChildText(head, "TranCode");
        JDomUtils.getChildText(head, "UserID");
        JDomUtils.getChildText(head, "TranSeq");
        // Any code other than "000000" aborts, and the exception text carries both the bank code
        // and the bank message.
        if (!StringUtils.equalsIgnoreCase("000000", returnCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("广西农信查询余额出错,银行返回码:%1$s,错误信息:%2$s", "GxnxParser_20", "ebg-aqap-banks-gxnx-dc", new Object[0]), returnCode, returnMsg));
        }
        Element body = JDomUtils.getChildElement(resp, "RESPBODY");
        String bankAccNo = JDomUtils.getChildText(body, "AcctNo");
        // 校验请求报文中账号与返回报文中账号是否相同
        if ((bankAccNo != null) && (request.getAcnt().getAccNo().equalsIgnoreCase(bankAccNo))) {
            List<BalanceInfo> balanceInfos = new ArrayList(16);
            // 币种-存储编码
            JDomUtils.getChildText(body, "CCY");
            String balance = JDomUtils.getChildText(body, "Bal");
            String avabBalance = JDomUtils.getChildText(body, "AvaBal");
            BalanceInfo balanceInfo = new BalanceInfo();
            // The currency comes from the request, not from the CCY element of the reply.
            balanceInfo.setBankCurrency(request.getBankCurrency());
            // Bal and AvaBal must be plain decimal text; "1234.56" becomes a BigDecimal with scale
            // 2, while a missing element (null) or non-numeric text makes the constructor throw.
            balanceInfo.setCurrentBalance(new BigDecimal(balance));
            balanceInfo.setAvailableBalance(new BigDecimal(avabBalance));
            balanceInfo.setBankAcnt(request.getAcnt());
            balanceInfos.add(balanceInfo);
            // 解析完Xml添加到一个list集合中
            return new EBBankBalanceResponse(balanceInfos);
        }
        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询的账号不匹配,查询账号:%1$s,银行返回账号:%2$s", "GxnxParser_21", "ebg-aqap-banks-gxnx-dc", new Object[0]), new Object[]{request.getAcnt().getAccNo(), bankAccNo}));
    }

    /**
     * @param request 请求信息
     * @param rspStr  返回信息
     * @return 明细列表
     */
    public static List<DetailInfo> parseDetail(BankDetailRequest request, String rspStr) {
        // Returns one DetailInfo per RESPBODY/LIST/PARAM row. A null or empty reply is logged and
        // rejected before any parsing.
        if (StringUtils.isEmpty(rspStr)) {
            logger.info("交易明细查询银行响应内容为空");
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("交易明细查询银行响应内容为空", "GxnxParser_4", "ebg-aqap-banks-gxnx-dc", new Object[0]));
        }
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(rspStr, encoding);
        // 银行响应xml包头
        Element resp = JDomUtils.getChildElement(root, "RESP");
        Element head = JDomUtils.getChildElement(resp, "RESPHEAD");
        // 返回码 首先判断是否成功
        String rspCode = head.getChildText("RspCode");
        String rspMsg = head.getChildText("RspMsg");
        List<DetailInfo> detailInfos = new ArrayList(16);

        JDomUtils.getChildText(head, "TranCode");
        JDomUtils.getChildText(head, "UserID");
        JDomUtils.getChildText(head, "TranSeq");
        // A non-success code returns an empty list; the detail services have already marked that
        // page as the last one.
        if (!"000000".equalsIgnoreCase(rspCode)) {
            logger.info("查询交易明细返回非成功交易码。" + "银行返回:" + rspCode + ", " + rspMsg);
            return detailInfos;
        }
        Element body = JDomUtils.getChildElement(resp, "RESPBODY");
        //查询信息
        Element MAININF = JDomUtils.getChildElement(body, "MAININF");
        JDomUtils.getChildText(MAININF, "SumNo");
        JDomUtils.getChildText(MAININF, "RetNo");
        // A success reply is expected to hold a LIST element. Its PARAM children become the rows
        // in document order, and a LIST with no PARAM gives an empty result.
        Element listElement = body.getChild("LIST");
        List<Element> list = listElement.getChildren("PARAM");
        for (int i = 0; i < list.size(); i++) {
            DetailInfo detail = new DetailInfo();
            Element row = list.get(i);
            // TranDate is trimmed because it is parsed strictly as yyyyMMdd below. The transaction
            // time is built by appending "000000", so every detail is stamped at midnight of its
            // date.
            String tranDate = row.getChildTextTrim("TranDate");
            String RecAcctNo = row.getChildText("RecAcctNo");
            String RecAcctName = row.getChildText("RecAcctName");
            String currency = row.getChildText("TranCcy");
            String amount = row.getChildText("TranAmt");
            String balance = row.getChildText("Bal");
            String dcFlag = row.getChildText("CDFlag");
            String Useage = row.getChildText("Useage");
            row.getChildText("Brief");
            row.getChildText("CTFlag");
            String SerSeqNo = row.getChildText("SerSeqNo");


            //用途设置
            detail.setExplanation(Useage);
            //对方账号
            detail.setOppAccNo(RecAcctNo);
            //对方账号名称
            detail.setOppAccName(RecAcctName);
            //币种存储编码
            detail.setCurrency(currency);
            //余额
            if (!StringUtils.isEmpty(balance)) {
                // An empty or absent Bal leaves the balance unset instead of failing the whole
                // page.
                detail.setBalance(new BigDecimal(balance));
            }
            //币种
            detail.setCurrency(currency);
            //交易日期
            detail.setTransDate(LocalDate.parse(tranDate, DateTimeFormatter.ofPattern("yyyyMMdd")));
            //交易时间
            detail.setTransTime(LocalDateTime.parse(tranDate + "000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
            // CDFlag "C" puts TranAmt in credit and zero in debit, and "D" does the reverse,
            // ignoring case. Any other flag leaves both amounts unset. TranAmt must be numeric for
            // either branch.
            if ("C".equalsIgnoreCase(dcFlag)) {
                detail.setDebitAmount(new BigDecimal("0.0"));
                detail.setCreditAmount(new BigDecimal(amount));
            }

            if ("D".equalsIgnoreCase(dcFlag)) {
                detail.setCreditAmount(new BigDecimal("0.0"));
                detail.setDebitAmount(new BigDecimal(amount));
            }
            // The whole PARAM element, not only the fields read above, is turned into the JSON
            // stored on the detail.
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(row);
            detail.setJsonMap(jsonStr);
            // SerSeqNo becomes the bank detail number of the row.
            detail.setBankDetailNo(SerSeqNo);

            detailInfos.add(detail);
        }
        return detailInfos;
    }

    /**
     * 同行转账
     *
     * @param request
     * @param responseStr
     * @return
     */
    public static EBBankPayResponse parseSameBankPay(BankPayRequest request, String responseStr) {
        // Reads only the submit reply. "000000" or "AUTHREQ" marks every payment in the request
        // SUBMITED ("银行处理中"). Any other code marks them UNKNOWN. This method never sets SUCCESS or
        // FAIL; the final state comes from parseQuerySameBankPay.
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());

        Element resp = JDomUtils.getChildElement(root, "RESP");
        Element head = JDomUtils.getChildElement(resp, "RESPHEAD");
        // 返回码
        String returnCode = JDomUtils.getChildText(head, "RspCode");
        String retrunMsg = JDomUtils.getChildText(head, "RspMsg");
        JDomUtils.getChildText(head, "TranCode");
        JDomUtils.getChildText(head, "UserID");
        JDomUtils.getChildText(head, "TranSeq");
        Element body = JDomUtils.getChildElement(resp, "RESPBODY");
        // TranDes from the body, not RspCode, is the value passed with RspMsg as the bank's status
        // for each payment.
        String status = JDomUtils.getChildText(body, "TranDes");
        JDomUtils.getChildText(body, "SerSeqNo");
        // Both conditions must fail to reach UNKNOWN; for example "AUTHREQ" passes the second test
        // and lands in SUBMITED.
        if (!("000000".equalsIgnoreCase(returnCode)) && !("AUTHREQ".equalsIgnoreCase(returnCode))) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未知", "GxnxParser_6", "ebg-aqap-banks-gxnx-dc", new Object[0]), status, retrunMsg);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "GxnxParser_5", "ebg-aqap-banks-gxnx-dc", new Object[0]), status, retrunMsg);
        }

        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * 查询同行转账
     *
     * @param request
     * @param responseStr
     * @return
     */
    public static EBBankPayResponse parseQuerySameBankPay(BankPayRequest request, String responseStr) {
        // Reads the status-query reply for same-bank transfers and applies one state to every
        // payment in the request.
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());

        Element resp = JDomUtils.getChildElement(root, "RESP");
        Element head = JDomUtils.getChildElement(resp, "RESPHEAD");
        // 返回码
        String returnCode = JDomUtils.getChildText(head, "RspCode");
        String returnMsg = JDomUtils.getChildText(head, "RspMsg");
        JDomUtils.getChildText(head, "TranCode");
        JDomUtils.getChildText(head, "UserID");
        JDomUtils.getChildText(head, "TranSeq");

        // A head code other than "000000" throws, so no payment state changes for a failed query.
        if (!("000000".equalsIgnoreCase(returnCode))) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询同行转账结果银行返回错误代码:%1$s,返回信息:%2$s", "GxnxParser_22", "ebg-aqap-banks-gxnx-dc", new Object[0]), returnCode, returnMsg));
        }

        Element body = JDomUtils.getChildElement(resp, "RESPBODY");
        // TranStatus "1" gives SUCCESS and "2" gives FAIL. "3" and "4" both give UNKNOWN with the
        // text "交易状态未知". Any other value, including a missing element, gives UNKNOWN with "交易未知".
        // TranMsg travels with the state as the bank message.
        String status = JDomUtils.getChildText(body, "TranStatus");
        String msg = JDomUtils.getChildText(body, "TranMsg");
        //交易状态,'1'-成功,'2'-失败,'3'-交易处理中,'4'已被冲销
        if ("1".equalsIgnoreCase(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "GxnxParser_9", "ebg-aqap-banks-gxnx-dc", new Object[0]), status, msg);
        } else if ("2".equalsIgnoreCase(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "GxnxParser_10", "ebg-aqap-banks-gxnx-dc", new Object[0]), status, msg);
        } else if ("3".equalsIgnoreCase(status) || "4".equalsIgnoreCase(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易状态未知", "GxnxParser_11", "ebg-aqap-banks-gxnx-dc", new Object[0]), status, msg);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未知", "GxnxParser_6", "ebg-aqap-banks-gxnx-dc", new Object[0]), status, msg);
        }

        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * 异行转账
     *
     * @param request
     * @param responseStr
     * @return
     */
    public static EBBankPayResponse parseDiffBankPay(BankPayRequest request, String responseStr) {
        // Reads the submit reply for other-bank transfers with the same rule as parseSameBankPay:
        // "000000" or "AUTHREQ" gives SUBMITED and anything else gives UNKNOWN, for every payment
        // in the request.
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());

        Element resp = JDomUtils.getChildElement(root, "RESP");
        Element head = JDomUtils.getChildElement(resp, "RESPHEAD");
        // 返回码
        JDomUtils.getChildText(head, "RspMsg");
        JDomUtils.getChildText(head, "TranCode");
        JDomUtils.getChildText(head, "UserID");
        JDomUtils.getChildText(head, "TranSeq");
        String returnCode = JDomUtils.getChildText(head, "RspCode");
        String retrunMsg = JDomUtils.getChildText(head, "RspMsg");

        Element body = JDomUtils.getChildElement(resp, "RESPBODY");
        JDomUtils.getChildText(body, "TranDes");
        JDomUtils.getChildText(body, "SerSeqNo");
        JDomUtils.getChildText(body, "Bal");
        JDomUtils.getChildText(body, "AvaBal");

        // Here RspCode itself, not TranDes, is recorded with RspMsg as the bank code of each
        // payment.
        if (!("000000".equalsIgnoreCase(returnCode)) && !("AUTHREQ".equalsIgnoreCase(returnCode))) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未知", "GxnxParser_6", "ebg-aqap-banks-gxnx-dc", new Object[0]), returnCode, retrunMsg);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "GxnxParser_5", "ebg-aqap-banks-gxnx-dc", new Object[0]), returnCode, retrunMsg);
        }

        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * 查询异行转账
     *
     * @param request
     * @param responseStr
     * @return
     */
    public static EBBankPayResponse parseQueryDiffBankPay(BankPayRequest request, String responseStr) {
        // Reads the status-query reply for other-bank transfers. A head code other than "000000"
        // throws before any state is set.
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        Element resp = JDomUtils.getChildElement(root, "RESP");
        Element head = JDomUtils.getChildElement(resp, "RESPHEAD");
        // 返回码
        String rspCode = JDomUtils.getChildText(head, "RspCode");
        String rspMsg = JDomUtils.getChildText(head, "RspMsg");
        JDomUtils.getChildText(head, "TranCode");
        JDomUtils.getChildText(head, "UserID");
        JDomUtils.getChildText(head, "TranSeq");

        if (!("000000".equalsIgnoreCase(rspCode))) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询同行转账结果银行返回错误代码:%1$s,返回信息:%2$s", "GxnxParser_22", "ebg-aqap-banks-gxnx-dc", new Object[0]), rspCode, rspMsg));
        }

        Element body = JDomUtils.getChildElement(resp, "RESPBODY");
        // TranStatus "1" gives SUCCESS and "2" gives FAIL. "3" (processing) and "5" (awaiting
        // authorisation) both stay SUBMITED so the payment can be queried again. "4" gives UNKNOWN
        // with the text "已冲销". Any other value gives UNKNOWN with "交易未知".
        String status = JDomUtils.getChildText(body, "TranStatus");
        String msg = JDomUtils.getChildText(body, "TranMsg");
        //交易状态,'1'-成功,'2'-失败,'3'-交易处理中,'4'已被冲销，'5'待授权
        if ("1".equalsIgnoreCase(status)) {//交易成功
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "GxnxParser_9", "ebg-aqap-banks-gxnx-dc", new Object[0]), status, msg);
        } else if ("2".equalsIgnoreCase(status)) {//交易失败
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "GxnxParser_10", "ebg-aqap-banks-gxnx-dc", new Object[0]), status, msg);
        } else if ("3".equalsIgnoreCase(status)) {//交易处理中
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "GxnxParser_5", "ebg-aqap-banks-gxnx-dc", new Object[0]), status, msg);
        } else if ("4".equalsIgnoreCase(status)) {//已被冲销
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("已冲销", "GxnxParser_12", "ebg-aqap-banks-gxnx-dc", new Object[0]), status, msg);
        } else if ("5".equalsIgnoreCase(status)) {//待授权
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("待授权", "GxnxParser_13", "ebg-aqap-banks-gxnx-dc", new Object[0]), status, msg);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未知", "GxnxParser_6", "ebg-aqap-banks-gxnx-dc", new Object[0]), status, msg);
        }

        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * 批量代发
     *
     * @param request
     * @param responseStr
     * @return
     */
    public static EBBankPayResponse parseSalaryPay(BankPayRequest request, String responseStr) {

        // A null or empty reply throws before parsing, so no payment state is touched.
        if (StringUtils.isEmpty(responseStr)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析银行返回的xml错误,响应报文为空", "GxnxParser_14", "ebg-aqap-banks-gxnx-dc", new Object[0]));
        }


        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());

        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        Element resp = JDomUtils.getChildElement(root, "RESP");
        Element head = JDomUtils.getChildElement(resp, "RESPHEAD");
        // 返回码
        String returnCode = JDomUtils.getChildText(head, "RspCode");
        String RspMsg = JDomUtils.getChildText(head, "RspMsg");
        JDomUtils.getChildText(head, "TranCode");
        JDomUtils.getChildText(head, "UserID");
        JDomUtils.getChildText(head, "TranSeq");

        JDomUtils.getChildElement(resp, "RESPBODY");

        // The batch gets the same submit mapping as the transfers: "000000" or "AUTHREQ" gives
        // SUBMITED and anything else gives UNKNOWN, for every payment in the request. RspCode and
        // RspMsg are stored with each state.
        if (!("000000".equalsIgnoreCase(returnCode)) && !("AUTHREQ".equalsIgnoreCase(returnCode))) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未知", "GxnxParser_6", "ebg-aqap-banks-gxnx-dc", new Object[0]), returnCode, RspMsg);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "GxnxParser_5", "ebg-aqap-banks-gxnx-dc", new Object[0]), returnCode, RspMsg);

        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * 批量代发明细查询
     *
     * @param request 请求信息
     * @param rspXml  响应信息
     * @return 响应结果
     */
    public static EBBankPayResponse parseQuerySalaryPay(BankPayRequest request, String rspXml) {
        // Reads the batch salary query. After the head code check, the per-payment results come
        // from a file carried in HPCont, and each line of that file updates the matching payment.
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(rspXml, encoding);
        // A null root is reported as a parse error before any element is read.
        if (null == root) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析银行返回的xml错误,root没有返回", "GxnxParser_15", "ebg-aqap-banks-gxnx-dc", new Object[0]));
        }
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        Element resp = JDomUtils.getChildElement(root, "RESP");

        Element head = JDomUtils.getChildElement(resp, "RESPHEAD");
        //返回码
        String returnCode = JDomUtils.getChildText(head, "RspCode");
        String retrunMsg = JDomUtils.getChildText(head, "RspMsg");
        JDomUtils.getChildText(head, "UserID");
        JDomUtils.getChildText(head, "TranSeq");
        BankResponse bankResponse = new BankResponse();
        bankResponse.setResponseCode(returnCode);
        bankResponse.setResponseMessage(retrunMsg);
        // A non-success head code throws with only the code in the message, and no payment state
        // changes.
        if (!"000000".equalsIgnoreCase(returnCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询批量代发交易结果出错，银行返回错误代码:%1$s", "GxnxParser_23", "ebg-aqap-banks-gxnx-dc", new Object[0]), returnCode));
        }


        Element respBody = JDomUtils.getChildElement(resp, "RESPBODY");
        JDomUtils.getChildText(respBody, "SucCount");
        JDomUtils.getChildText(respBody, "SucAmt");
        JDomUtils.getChildText(respBody, "HPFile");
        String hPCont = JDomUtils.getChildText(respBody, "HPCont");
        // A success reply must carry HPCont. Missing or empty content throws, because the
        // per-payment results exist only in this file.
        if (StringUtils.isEmpty(hPCont)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析银行返回的HPCont错误,没有返回文件内容", "GxnxParser_17", "ebg-aqap-banks-gxnx-dc", new Object[0]));
        }
        // The HPCont text is turned into bytes by GzipUtil.ungzipAndEncoder, and those bytes are
        // then decoded with the same request charset as the XML.
        byte[] fileBytes = GzipUtil.ungzipAndEncoder(hPCont);
        String fileContent = "";
        try {
            // The String constructor that takes a charset name can throw
            // UnsupportedEncodingException; any exception here is wrapped as a service exception
            // that keeps the cause.
            fileContent = new String(fileBytes, encoding);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("字符串转换异常：", "GxnxParser_18", "ebg-aqap-banks-gxnx-dc", new Object[0]), e);
        }

        // Only the length of the decoded file is written to the log.
        logger.info("解密后的文件内容长度为:{}", fileContent.length());

        // The loop starts at index 1, so the first line of the file is never matched. Split with
        // limit -1 keeps trailing empty fields so columns keep their positions: "a|b||" gives four
        // fields, not two. Column 0 is the detail id, and columns 6 and 7 are the result code and
        // message. A line with fewer than eight fields throws ArrayIndexOutOfBoundsException.
        String[] content = fileContent.split("\\n");
        for (int i = 1; i < content.length; i++) {
            String[] result = content[i].split("\\|", -1);
            String bankDetailSeqId = result[0];
            // Payments are looked up by the detail id in column 0. An id not found in the request
            // is logged and skipped. A payment with no line in the file keeps whatever state it
            // had before.
            PaymentInfo info = EBGBusinessUtils.selectPaymentInfo(paymentInfos, bankDetailSeqId);
            if (info == null) {//没有找到明细号
                logger.info("找不到明细号：" + bankDetailSeqId);
                continue;
            }
            String code = result[6];
            String msg = result[7];
            // Per line, "000000" gives SUCCESS, "888999" stays SUBMITED ("交易处理中"), and any other
            // code, including an empty field, gives FAIL. Only that one payment's state is set
            // from the line's code and message.
            if ("000000".equalsIgnoreCase(code)) {
                EBGBusinessUtils.setPaymentState(info, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "GxnxParser_9", "ebg-aqap-banks-gxnx-dc", new Object[0]), code, msg);
            } else if ("888999".equalsIgnoreCase(code)) {
                EBGBusinessUtils.setPaymentState(info, PaymentState.SUBMITED, ResManager.loadKDString("交易处理中", "GxnxParser_19", "ebg-aqap-banks-gxnx-dc", new Object[0]), code, msg);
            } else {
                EBGBusinessUtils.setPaymentState(info, PaymentState.FAIL, ResManager.loadKDString("交易失败", "GxnxParser_10", "ebg-aqap-banks-gxnx-dc", new Object[0]), code, msg);
            }
        }
        return new EBBankPayResponse(paymentInfos);
    }
}
