/*
 * Builds the request strings sent to the bank: login, current and historical balance, pages of
 * transaction detail, same-bank and cross-bank transfers, salary batch payment, and status queries
 * for payments. Every packer except getLoginMessage first calls getHeader, which logs in through
 * LoginImpl and builds a pipe-separated header from the returned sessionId and serialNo. Each
 * packer then builds an XML body, either from a field map through
 * JDOMHelper.requestMessageFYIEncrypt or from JDOM elements. It signs the body with the SvsSign
 * singleton and joins header, signature and body with JDOMHelper.requestHttpMessage. Because the
 * header comes first, a login happens even when signing later fails. An empty signature yields ""
 * for balance and detail, "-1" for payment requests, and a "-1" placeholder signature for login;
 * signing exceptions become service exceptions.
 */
package kd.ebg.aqap.banks.crcb.dc.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.crcb.dc.login.LoginImpl;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.LocalDateUtil;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Has only static methods and a static logger, so calls share no state beyond the singletons they
 * use.
 */
public class RequestPacker {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(RequestPacker.class);

    /**
     * Reads cust_no and ciph from the bank parameters of the current request context. The password
     * is sent only as the SHA1Encrypt digest of customer id followed by the password. The header
     * puts -1 where getHeader puts the session id.
     */
    public static String getLoginMessage() {
        String customerId = RequestContextUtils.getBankParameterValue("cust_no");
        String pass = RequestContextUtils.getBankParameterValue("ciph");
        String reqTime = String.valueOf(System.currentTimeMillis());
        String serialNo = Sequence.gen18Sequence();
        SHA1Encrypt encrytyp = new SHA1Encrypt();
        // String.getBytes() here uses the platform default charset, so non-ASCII credentials give
        // a digest that depends on the JVM's encoding.
        String newPwd = encrytyp.getDigestOfString((customerId + pass).getBytes());

        String header = "-1|CL0001|" + serialNo + "|" + reqTime + "|#";

        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("userID", customerId);
        requestMap.put("userPWD", newPwd);
        String loginMessage = JDOMHelper.requestMessageFYIEncrypt(requestMap, "CL0001");
        String signData = "";
        // 给登陆报文加签之后作为body参数发出去
        try {
            // Unlike the later packers, a signing exception here is thrown at once, and nothing is
            // logged first.
            signData = SvsSign.getInstance().signData(loginMessage);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("登陆签名失败",
                    "RequestPacker_0", "ebg-aqap-banks-crcb-dc", new Object[0]), e);
        }

        // An empty signature is replaced by "-1" so the login request is still built; the other
        // packers instead return "" or "-1" without a request.
        if (StringUtils.isEmpty(signData)) {
            signData = "-1";
        }
        String requestData = JDOMHelper.requestHttpMessage(header, signData, loginMessage);
        logger.info("requestData:" + requestData);
        return requestData;
    }

    /***
     * 打包当日余额请求报文(CL0003)
     * @param acnts
     * @return 签名后的报文体(包含：header,boby和sign)
     */
    public static String packBalanceMessage(final BankAcnt acnts) {

        // Logs in through getHeader before the body is built, so each balance request costs one
        // login call.
        String header = getHeader("CL0003");

        return packBalance(acnts, header);
    }

    /**
     * Public so a caller holding a header can build the body without another login; only the
     * account number goes into the body.
     */
    public static String packBalance(BankAcnt acnts, String header) {
        Map<String, Object> requestMap = new HashMap<String, Object>();
        requestMap.put("I1ACNO", acnts.getAccNo());
        String reqMessage = JDOMHelper.requestMessageFYIEncrypt(requestMap, "CL0003");
        logger.info("reqMessage: " + reqMessage);
        try {
            //获得签名之后的报文体
            String signData = SvsSign.getInstance().signData(reqMessage);
            // An empty signature returns "" instead of throwing, so callers must check for an
            // empty result before sending.
            if (StringUtils.isEmpty(signData)) {
                return "";
            }
            String requestData = JDOMHelper.requestHttpMessage(header, signData, reqMessage);
            logger.info("签名值:" + requestData);
            return requestData;
        } catch (Exception e) {
            logger.info("打包当日余额报文失败 ", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("打包当日余额报文失败!",
                    "RequestPacker_1", "ebg-aqap-banks-crcb-dc", new Object[0]), e);
        }
    }


    /**
     * 登陆获取header(包含登陆返回的sessionId)
     *
     * @return
     */
    public static String getHeader(String transCode) {
        // Logs in again on every call; the header is built only for a non-null map whose retCode
        // is "00000000", and a missing retCode is compared as "" and so counts as failure.
        final Map<String, Object> resLoginMap = LoginImpl.getInstance().login();
        if (resLoginMap != null && StringUtils.equals("00000000", resLoginMap.get("retCode") == null ?
                "" : resLoginMap.get("retCode").toString())) {
            String reqTime = String.valueOf(System.currentTimeMillis());
            // sessionId and serialNo must be in a successful login map; a missing one throws
            // NullPointerException from toString.
            String sessionId = resLoginMap.get("sessionId").toString();
            String serialNo = resLoginMap.get("serialNo").toString();
            // For sessionId S, transCode CL0013, serialNo N and time T the header is
            // "S|CL0013|N|T|#", the same layout as the login header.
            return sessionId + "|" + transCode + "|" + serialNo + "|" + reqTime + "|#";
        } else {
            logger.info("登陆失败！");
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("登陆失败!",
                    "RequestPacker_2", "ebg-aqap-banks-crcb-dc", new Object[0]));
        }
    }

    /***
     * 打包历史余额请求报文(CL0013)
     * @param request
     * @return 签名后的报文体(包含：header,boby和sign)
     */
    public static String getHistoryBalanceMessage(BankBalanceRequest request) {


        String header = getHeader("CL0013");

        //以下开始拼接请求报文(先拼成map,再转成String)
        Map<String, Object> requestMap = new HashMap<String, Object>();
        // Currency comes from the request's bank currency; both dates are formatted as yyyyMMdd.
        requestMap.put("I1ACNO", request.getAcnt().getAccNo());
        requestMap.put("I1CYTP", request.getBankCurrency());
        requestMap.put("I1STDT", LocalDateUtil.formatDate(request.getStartDate(), "yyyyMMdd"));
        requestMap.put("I1EDDT", LocalDateUtil.formatDate(request.getEndDate(), "yyyyMMdd"));

        String reqMessage = JDOMHelper.requestMessageFYIEncrypt(requestMap, "CL0013");
        try {
            String signData = SvsSign.getInstance().signData(reqMessage);
            if (StringUtils.isEmpty(signData)) {
                // Same empty-signature rule as packBalance: "" is returned and no exception is
                // raised.
                return "";
            }
            String requestData = JDOMHelper.requestHttpMessage(header, signData, reqMessage);
            logger.info("历史余额签名值:" + requestData);
            return requestData;
        } catch (Exception e) {
            logger.info("打包历史余额报文失败 ", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("打包历史余额报文失败!",
                    "RequestPacker_3", "ebg-aqap-banks-crcb-dc", new Object[0]), e);
        }
    }

    /***
     * 打包交易明细请求报文(CL0004)
     * @param rqst
     * @return 签名后的报文体(包含：header,boby和sign)
     */
    public static String getDetailsMessage(BankDetailRequest rqst, int page, int size) {
        String transCode = "CL0004";
        String header = getHeader(transCode);

        //以下开始拼接请求报文(先拼成map,再转成String)
        Map<String, Object> requestMap = new HashMap<String, Object>();
        requestMap.put("I1ACNO", rqst.getAcnt().getAccNo());
        // The currency and the fields after the dates are sent as empty strings, so only account
        // and date range narrow the query.
        requestMap.put("I1CYTP", "");
        requestMap.put("I1STDT", LocalDateUtil.formatDate(rqst.getStartDate(), "yyyyMMdd"));
        requestMap.put("I1EDDT", LocalDateUtil.formatDate(rqst.getEndDate(), "yyyyMMdd"));
        requestMap.put("I1BGAT", "");
        requestMap.put("I1EDAT", "");
        requestMap.put("I1QYFG", "");
        // 分页起始记录号，从1开始
        int startTag = page * size + 1;

        // page counts from zero in this formula: page 0 with size 50 gives Num 1, page 2 with size
        // 50 gives Num 101; QryNum is the page size itself.
        requestMap.put("Num", startTag + "");

        requestMap.put("QryNum", size + "");

        String reqMessage = JDOMHelper.requestMessageFYIEncrypt(requestMap, transCode);
        try {
            String signData = SvsSign.getInstance().signData(reqMessage);
            if (StringUtils.isEmpty(signData)) {
                return "";
            }
            String requestData = JDOMHelper.requestHttpMessage(header, signData, reqMessage);
            logger.info("交易明细签名值:" + requestData);
            return requestData;
        } catch (Exception e) {
            logger.info("打包交易明细报文失败 ", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("打包交易明细报文失败!",
                    "RequestPacker_4", "ebg-aqap-banks-crcb-dc", new Object[0]), e);
        }
    }

    /**
     * Returns true only when all six values are non-empty; the order of the arguments does not
     * affect the result.
     */
    private static boolean validConfig(String configValue1, String configValue2, String configValue5, String configValue3, String configValue4, String configValue6) {
        return !StringUtils.isEmpty(configValue1)
                && !StringUtils.isEmpty(configValue2)
                && !StringUtils.isEmpty(configValue3)
                && !StringUtils.isEmpty(configValue4)
                && !StringUtils.isEmpty(configValue5)
                && !StringUtils.isEmpty(configValue6);
    }

    /***
     * 打包付款请求报文(同行CL0005或跨行CL0006)
     * @param paymentInfoArray (支付信息列表,PaymentInfo类型数组)
     * @return 签名后的报文体(包含：header,boby和sign)
     */
    public static String getPayMessage(PaymentInfo[] paymentInfoArray) {
        String reqMessage;
        String header;
        // Only element 0 is read, so a batch is packed from its first payment alone; an empty
        // array throws ArrayIndexOutOfBoundsException.
        PaymentInfo paymentInfo = paymentInfoArray[0];
        Map<String, Object> requestMap = new HashMap<String, Object>(16);
        // The same-bank flag picks both the transaction code for the header and a different set of
        // field names for the body.
        if (paymentInfo.is2SameBank()) {
            //走单笔/批量转账同行接口
            header = getHeader("CL0005");
            requestMap.put("I1QYLS", paymentInfo.getBankDetailSeqId());
            requestMap.put("I1SMID", "");
            requestMap.put("I1ATID", "");
            requestMap.put("I1FKAC", paymentInfo.getAccNo());
            requestMap.put("I1FKNM", paymentInfo.getAccName());

            requestMap.put("I1CUNM", paymentInfo.getIncomeAccName());
            requestMap.put("I1SKAC", paymentInfo.getIncomeAccNo());

            // Formatting a BigDecimal with %.2f rounds half-up to two places, e.g. 12.345 becomes
            // "12.35" and 7 becomes "7.00".
            requestMap.put("I1TRAM", String.format("%.2f", paymentInfo.getAmount()));
            requestMap.put("I1TRCY", paymentInfo.getCurrency());
            // The purpose text is the use text, then "KD@", then the detail sequence id: use
            // "rent" and id "X1" give "rentKD@X1".
            requestMap.put("I1PUPS", paymentInfo.getUseCn() + "KD@" + paymentInfo.getBankDetailSeqId());

            requestMap.put("I1REM", paymentInfo.getExplanation());
            requestMap.put("IJYLX", "1");
            //企业交易编号
            requestMap.put("I1NBBH", paymentInfo.getBankDetailSeqId());
            requestMap.put("I1JYBZ", "");
            requestMap.put("I1MXXH", "");
            requestMap.put("I1AC1", "");
            requestMap.put("I1NM1", "");
            requestMap.put("I1YWZL", "");
            requestMap.put("I1JLXX", "");
        } else {
            //走单笔/批量转账跨行接口
            header = getHeader("CL0006");
            requestMap.put("I1QYLS", paymentInfo.getBankDetailSeqId());
            requestMap.put("I1SMID", "");
            requestMap.put("I1ATID", "");
            requestMap.put("CYNO", "01");
            // Amount uses the same two-decimal %.2f format as the same-bank branch.
            requestMap.put("HBJE", String.format("%.2f", paymentInfo.getAmount()));
            requestMap.put("FKKH", "020501");
            requestMap.put("FKZH", paymentInfo.getAccNo());
            requestMap.put("FKRM", paymentInfo.getAccName());
            //收款开户行cnaps为空时，传固定值
            if (paymentInfo.getIncomeCnaps() == null || paymentInfo.getIncomeCnaps().isEmpty()) {
                // This writes into the caller's PaymentInfo, so after this method the payment
                // object itself holds the fixed value.
                paymentInfo.setIncomeCnaps("020501");
            }
            requestMap.put("SKKH", paymentInfo.getIncomeCnaps());
            requestMap.put("SKHM", paymentInfo.getIncomeBankName());
            requestMap.put("SKZH", paymentInfo.getIncomeAccNo());
            requestMap.put("SKRM", paymentInfo.getIncomeAccName());
            requestMap.put("FYAN", paymentInfo.getUseCn() + "KD@" + paymentInfo.getBankDetailSeqId());
            requestMap.put("FKBZ", paymentInfo.getExplanation());
            // Urgent payments send "1" and all others "0".
            requestMap.put("JJBZ", paymentInfo.is2Urgent() ? "1" : "0");
            requestMap.put("IJYLX", "1");
            requestMap.put("I1SFDX", "");
            requestMap.put("I1TLSQ", "");
            requestMap.put("I1TRDT", "");
            requestMap.put("I1ZFXH", "");
            requestMap.put("I1NBBH", paymentInfo.getBankDetailSeqId());
            requestMap.put("I1JYBZ", "");
            requestMap.put("I1MXXH", "");
            requestMap.put("I1SXZF", "");
            requestMap.put("I1AC1", "");
            requestMap.put("I1NM1", "");
            requestMap.put("I1YWZL", "");
            requestMap.put("I1JLXX", "");
        }

        // The transaction code here only names the body in the log; the header built above carries
        // CL0005 or CL0006.
        reqMessage = JDOMHelper.requestMessageFYIEncrypt(requestMap, paymentInfo.is2SameBank() ? "CL0005" : "CL0006");
        try {
            String signData = SvsSign.getInstance().signData(reqMessage);
            if (StringUtils.isEmpty(signData)) {
                // Payment packers return "-1" on an empty signature rather than the "" used by the
                // balance and detail packers.
                return "-1";
            }
            String requestData = JDOMHelper.requestHttpMessage(header, signData, reqMessage);
            logger.info("付款签名值:" + requestData);
            return requestData;
        } catch (Exception e) {
            logger.info("打包付款报文失败 ", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("打包付款报文失败!",
                    "RequestPacker_5", "ebg-aqap-banks-crcb-dc", new Object[0]), e);
        }
    }


    /***
     * 打包代发工资请求报文
     * @param paymentInfoArray (支付信息列表,PaymentInfo类型数组)
     * @return 签名后的报文体(包含：header,boby和sign)
     */
    public static String getPaySalaryMessage(PaymentInfo[] paymentInfoArray) {
        String reqMessage;
        PaymentInfo paymentInfo = paymentInfoArray[0];
        // Builds the body with JDOM directly so it can hold one RECORD per payment under LIST,
        // while the header fields come from the first payment.
        String header = getHeader(BankCode.PAY_FOR_SALARY_CODE);

        Element root = new Element("CQRCBBankData");//创建一个root节点
        Element orReq = JDomUtils.addChild(root, "opReq");//加一级属性

        Element ReqParam = JDomUtils.addChild(orReq, "ReqParam");//加二级属性
        // Starts at scale 2, so the sum keeps at least two decimal places.
        BigDecimal totalAmt = new BigDecimal("0.00");
        JDomUtils.addChild(ReqParam, "I1QYLS", paymentInfo.getBankDetailSeqId());
        JDomUtils.addChild(ReqParam, "I1SMID", "");
        JDomUtils.addChild(ReqParam, "I1ATID", "");
        JDomUtils.addChild(ReqParam, "O1YWLX", "101");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        // The month field is taken from the system clock at packing time, not from any payment.
        String dfyf = sdf.format(new Date());
        JDomUtils.addChild(ReqParam, "O1DFYF", dfyf);
        JDomUtils.addChild(ReqParam, "O1FKAC", paymentInfo.getAccNo());
        // Record count is the array length, so it matches the number of RECORD elements added
        // below.
        JDomUtils.addChild(ReqParam, "O1TRCT", paymentInfoArray.length + "");
        // The first payment's explanation is used as batch remark; if it is empty a localized
        // default text is used.
        if (StringUtils.isEmpty(paymentInfo.getExplanation())) {
            JDomUtils.addChild(ReqParam, "O1PCBZ", ResManager.loadKDString("代发工资",
                    "RequestPacker_6", "ebg-aqap-banks-crcb-dc", new Object[0]));
        } else {
            JDomUtils.addChild(ReqParam, "O1PCBZ", paymentInfo.getExplanation());
        }
        JDomUtils.addChild(ReqParam, "I1NBBH", "");
        JDomUtils.addChild(ReqParam, "O1FLAG", "0");
        JDomUtils.addChild(ReqParam, "O1SHOW", "0");
        // 总金额先占位，循环汇总后再回填
        JDomUtils.addChild(ReqParam, "O1TRAM", totalAmt + "");
        JDomUtils.addChild(ReqParam, "IJYLX", "1");

        Element listSet = JDomUtils.addChild(ReqParam, "LIST");//加三级属性
        for (PaymentInfo payment : paymentInfoArray
        ) {
            Element reqParam = JDomUtils.addChild(listSet, "RECORD");//加四级属性
            JDomUtils.addChild(reqParam, "O2SKZH", payment.getIncomeAccNo());
            JDomUtils.addChild(reqParam, "O2SKXM", payment.getIncomeAccName());
            // Amounts here are written with BigDecimal.toString, not the two-decimal format used
            // for transfers, so 20.5 stays "20.5".
            JDomUtils.addChild(reqParam, "O2JYJE", payment.getAmount() + "");
            JDomUtils.addChild(reqParam, "O2JYBZ", payment.getExplanation());
            // Summing keeps the larger scale: 0.00 + 100.00 + 20.5 gives 120.50.
            totalAmt = totalAmt.add(payment.getAmount());
        }
        // Replaces the 0.00 placeholder with the sum, so O1TRAM stays in its place among the
        // fields before LIST.
        ReqParam.getChild("O1TRAM").setText(totalAmt + "");

        XMLOutputter out = new XMLOutputter();
        // Only the ReqParam element is serialized, so the root and opReq elements never reach the
        // output.
        String xmlStr = out.outputString(ReqParam);
        // Keeps the text from the opening tag through the end of the closing tag, which makes the
        // body exactly the ReqParam element.
        xmlStr = xmlStr.substring(xmlStr.indexOf("<ReqParam>"), xmlStr.indexOf("</ReqParam>") + "</ReqParam>".length());
        reqMessage = xmlStr;

        logger.info("原始报文" + reqMessage);
        String signData = "";
        try {
            // Signing happens only when the configured request mode starts with "http"; in any
            // other mode signData stays "" and the method returns "-1".
            if (BankCode.CRCB_REQUEST_MODE.startsWith("http")) {
                signData = SvsSign.getInstance().signData(reqMessage);
            }

            if (StringUtils.isEmpty(signData)) {
                return "-1";
            }
            String requestData = JDOMHelper.requestHttpMessage(header, signData, reqMessage);
            logger.info("签名后报文" + reqMessage);
            return requestData;
        } catch (Exception e) {
            logger.info("代发工资签名失败", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("代发工资签名失败",
                    "RequestPacker_7", "ebg-aqap-banks-crcb-dc", new Object[0]), e);
        }

    }


    /***
     * 打包查询代发工资结果请求报文
     * @param paymentInfoArray (支付信息列表,PaymentInfo类型数组)
     * @return 封装好的报文体(包含：header,boby和sign)
     */
    public static String getQueryPaySalaryMessage(PaymentInfo[] paymentInfoArray) {
        // Only the first payment's sequence id is sent, so one query covers the whole salary batch
        // packed from that same first payment.
        String reqMessage = "";
        PaymentInfo paymentInfo = paymentInfoArray[0];
        String header = getHeader(BankCode.QUERY_PAY_FOR_SALARY_CODE);

        Element root = new Element("CQRCBBankData");//创建一个root节点
        Element orReq = JDomUtils.addChild(root, "opReq");//加一级属性

        Element ReqParam = JDomUtils.addChild(orReq, "ReqParam");//加二级属性
        JDomUtils.addChild(ReqParam, "I1QYLS", paymentInfo.getBankDetailSeqId());
        JDomUtils.addChild(ReqParam, "O1FLAG", "0");

        XMLOutputter out = new XMLOutputter();
        String xmlStr = out.outputString(ReqParam);
        // Same trimming as the salary request: the body is the ReqParam element alone.
        xmlStr = xmlStr.substring(xmlStr.indexOf("<ReqParam>"), xmlStr.indexOf("</ReqParam>") + "</ReqParam>".length());
        reqMessage = xmlStr;

        //获得签名后的报文体
        String signData = "";
        try {

            signData = SvsSign.getInstance().signData(reqMessage);
            if (StringUtils.isEmpty(signData)) {
                // Returns "-1" on an empty signature, matching the payment packers.
                return "-1";
            }
            String requestData = JDOMHelper.requestHttpMessage(header, signData, reqMessage);
            logger.info("查询代发付款结果签名值:" + requestData);
            return requestData;
        } catch (Exception e) {
            logger.info("查询代发付款结果报文组装失败", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("查询代发付款结果报文组装失败",
                    "RequestPacker_8", "ebg-aqap-banks-crcb-dc", new Object[0]), e);
        }
    }


    /***
     * 打包查询付款结果请求报文，本行转账和跨行转账都走转账状态查询接口
     * @param paymentArray (支付信息列表,PaymentInfo类型数组)
     * @return 封装好的报文体(包含：header,boby和sign)
     */
    public static String getQueryPayMessage(PaymentInfo[] paymentArray) {
        // One transfer-status code serves both same-bank and cross-bank payments; the header is
        // fetched, and a login made, before the array is read.
        String header = getHeader(BankCode.TRANSFER_STATUS_CODE);
        PaymentInfo paymentInfo = paymentArray[0];
        Map<String, Object> requestMap = new HashMap<String, Object>(16);
        // Only the first payment's sequence id identifies the transfer; I1TLSQ is sent empty.
        requestMap.put("I1QYLS", paymentInfo.getBankDetailSeqId());
        requestMap.put("I1TLSQ", "");

        String reqMessage = JDOMHelper.requestMessageFYIEncrypt(requestMap, BankCode.TRANSFER_STATUS_CODE);
        try {
            //获得签名后的报文体
            String signData = SvsSign.getInstance().signData(reqMessage);
            if (StringUtils.isEmpty(signData)) {
                // As with the other payment queries, an empty signature gives "-1" and no request.
                return "-1";
            }
            String requestData = JDOMHelper.requestHttpMessage(header, signData, reqMessage);
            logger.info("查询付款结果签名值:" + requestData);
            return requestData;
        } catch (Exception e) {
            logger.info("查询付款报文组装失败", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("查询付款报文组装失败",
                    "RequestPacker_9", "ebg-aqap-banks-crcb-dc", new Object[0]), e);
        }
    }
}
