/*
 * Works out the bank's processing state for a salary-payment batch and writes it onto the batch's
 * payment records. If the first record already carries an entrust sequence number, the inherited
 * query runs straight away; pack and parse build and read its 5630 message. Otherwise queryPay
 * rebuilds the batch's account, submit date, count and total from the stored records.
 * getPayStateFrom5626 then pages through 5626 results, via pack5626 and parse5626, until one row
 * matches all four values. The matching number is stored and the inherited query runs; if none is
 * found, every record is marked UNKNOWN.
 */
package kd.ebg.aqap.banks.spdb.dc.services.payment.salary;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.spdb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.spdb.dc.services.CommonUtils;
import kd.ebg.aqap.banks.spdb.dc.services.Packer;
import kd.ebg.aqap.banks.spdb.dc.services.ParserRsp;
import kd.ebg.aqap.banks.spdb.dc.services.Signature;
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
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.services.PaymentInfoService;
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;

import org.jdom.Element;

/**
 * Every outgoing body is signed with Signature before Packer wraps it with a transaction code, and
 * every success response has its signature checked before its body is read.
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(QueryPayImpl.class);
    /**
     * Canned 5626 reply with the success return code and no body; getPayStateFrom5626 uses it
     * instead of the real reply when the context is in unit-test mode.
     */
    private String testResponse = "<?xml version='1.0' encoding='GB2312'?>" + "\n" +
            "<packet>" + "\n" +
            "    <head>" + "\n" +
            "        <transCode>5630</transCode>" + "\n" +
            "        <signFlag>0</signFlag>" + "\n" +
            "        <packetID>1234567890</packetID>" + "\n" +
            "        <timeStamp>2020-07-28 16:14:29</timeStamp>" + "\n" +
            "        <returnCode>AAAAAAA</returnCode>" + "\n" +
            ResManager.loadKDString("        <returnMsg>测试</returnMsg>", "QueryPayImpl_28", "ebg-aqap-banks-spdb-dc", new Object[0]) + "\n" +
            "    </head>" + "\n" +
            "</packet>" + "\n";
    /**
     * One constant sets both the batch size reported to the framework and the page size of each
     * 5626 query, so changing it changes both.
     */
    private static final int pageSize = 200;

    /**
     * Keys of the condition map that queryPay fills and parse5626 reads, so both sides must use
     * these same constants.
     */
    private static final String PAYERACCNO = "payerAccNo";// 付款账户账户
    private static final String SUBMINTEDDATE = "submintedDate";// 提交日期
    private static final String TOTALNUMBER = "totalNumber";// 总笔数
    private static final String TOTALAMOUNTSTR = "totalAmountStr";// 总金额

    @Override
    public int getBatchSize() {
        return pageSize;
    }

    @Override
    public String getDeveloper() {
        return "zhang san";
    }

    @Override
    public String getBizCode() {
        // Transaction code reported for this service; the query messages themselves are sent as
        // 5626 and 5630.
        return "5652";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("10.1 5652代发工资文件提交/预校验;10.2 5626 代发工资信息查询;10.3 5630代发工资文件提交/预校验结果信息查询", "QueryPayImpl_16", "ebg-aqap-banks-spdb-dc", new Object[0]);
    }

    @Override
    public EBBankPayResponse queryPay(BankPayRequest request) {

        // Only the first record is read for the entrust number and batch id, so every record in
        // the request is assumed to belong to one batch.
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();

        String entrustSeqNo = Packer.getEntrustSeqNo(paymentInfos[0]);
        String bizSeqId = request.getHeader().getBizSeqID();// 平台交易流水号
        // 已有业务委托编号时直接按5630查询
        if (!StringUtils.isEmpty(entrustSeqNo)) {
            // A stored entrust number skips the 5626 lookup entirely.
            return super.queryPay(request);
        }

        // 使用批次流水号,在数据库中找到所有该批次的支付单
        PaymentInfo[] tempPays = PaymentInfoService.getInstance().selectByBatchSeqID(paymentInfos[0].getBatchSeqID()).toArray(new PaymentInfo[0]);
        // The records are reloaded by batch id because the request may not hold the whole batch,
        // and the count and total sent to match against the bank must cover all of it.
        if (null == tempPays || 0 == tempPays.length) {
            String errorMsg = String.format(ResManager.loadKDString("银企平台数据库中无法找到批次流水=%s的支付单,无法同步状态!", "QueryPayImpl_29", "ebg-aqap-banks-spdb-dc", new Object[0]), paymentInfos[0].getBatchSeqID());
            log.info(errorMsg);
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, errorMsg, "", "");
            return new EBBankPayResponse(request.getPaymentInfos()); // 此时直接返回
        }

        // 构建交易必要要素
        int len = tempPays.length;
        // Account and submit time come from the first stored record; getSubmitSuccessTime must not
        // be null here or formatting throws.
        String payerAccNo = tempPays[0].getAccNo();// 付款账户账户
        // BASIC_ISO_DATE gives an eight-digit yyyyMMdd string, which is both sent as transDate in
        // 5626 and compared with each returned row's transDate.
        String submintedDate = tempPays[0].getSubmitSuccessTime().format(DateTimeFormatter.BASIC_ISO_DATE);// 提交日期
        String totalNumber = String.valueOf(len);// 总笔数
        // Sums the stored amounts, e.g. 100.5 and 200.25 give 300.75 with a totalNumber of "2"; a
        // null amount would throw here.
        BigDecimal totalAmt = new BigDecimal("0.00");
        for (int i = 0; i < len; i++) {// 总金额
            totalAmt = totalAmt.add(tempPays[i].getAmount());
        }
        tempPays = null;
        // Scale 2 with half-up rounding makes the total text such as "300.75" or "300.00", the
        // form parse5626 compares against.
        String totalAmountStr = totalAmt.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        Map<String, String> conditionMap = new HashMap<String, String>(16);
        conditionMap.put(PAYERACCNO, payerAccNo);
        conditionMap.put(SUBMINTEDDATE, submintedDate);
        conditionMap.put(TOTALNUMBER, totalNumber);
        conditionMap.put(TOTALAMOUNTSTR, totalAmountStr);
        // An empty or null result means no row on any page matched all four conditions, or the
        // bank returned an error or an empty list.
        entrustSeqNo = getPayStateFrom5626(bizSeqId, paymentInfos, conditionMap);
        if (!StringUtils.isEmpty(entrustSeqNo)) {
            // Saves the found number on the records so the inherited 5630 query, and later runs,
            // can use it.
            Packer.setEntrustSeqNo(paymentInfos, entrustSeqNo);
            log.info("代发工资信息查询(5626),查询到批次流水=" + paymentInfos[0].getPackageId() + "对应的'业务委托编号'=" + entrustSeqNo);
            return super.queryPay(request);
        } else {
            String msg = String.format(ResManager.loadKDString("代发工资信息查询(5626),无法查询到批次流水=%s对应的'业务委托编号',所以无法确定交易状态.", "QueryPayImpl_30", "ebg-aqap-banks-spdb-dc", new Object[0]), paymentInfos[0].getPackageId());
            log.info(msg);
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, msg, "", "");
            return new EBBankPayResponse(request.getPaymentInfos());
        }
    }

    /**
     * 从5626获取业务委托编号,考虑翻页
     */
    public String getPayStateFrom5626(String bizSeqId, PaymentInfo[] paymentInfos,
            Map<String, String> conditionMap) {
        int[] page = {1, 0}; // [0]起始笔数, [1]本次查到的笔数
        String entrustSeqNo = "";

        // Loops one page at a time; it ends only through the return below, when a number is found
        // or a page comes back short.
        while (true) {
            String reqMsg = pack5626(paymentInfos, conditionMap.get(SUBMINTEDDATE), page);//报文中设置起始笔数,每次查询一页
            String rspMsg = sendAndRcv4Query(reqMsg, bizSeqId);
            EBContext context = EBContext.getContext();
            boolean unitTest = context.isUnitTest();
            // In unit-test mode the real reply is still requested but then replaced with the
            // canned one.
            if (unitTest) {
                rspMsg = testResponse;
            }
            //查到委托编号,或本次查到的笔数不足一页时,说明后面没有数据了,直接返回结果
            page[1] = 0;
            entrustSeqNo = parse5626(paymentInfos, rspMsg, conditionMap, page);
            // Example with page size 200: a first page of 200 rows and no match moves beginNumber
            // from 1 to 201; a second page of 150 rows stops the loop and returns null.
            if (!StringUtils.isEmpty(entrustSeqNo) || page[1] < pageSize) {
                return entrustSeqNo;
            } else {
                page[0] = page[0] + pageSize;
            }
        }
    }

    /**
     * Builds the signed 5626 request for one page; only the first record decides which unit number
     * is used.
     */
    public String pack5626(PaymentInfo[] paymentInfos, String transDate, int[] page) {

        PaymentInfo paymentInfo = paymentInfos[0];
        Element body = new Element("body");

        String unitNo = "";
        // Salary and non-salary payments read different unit-number settings for the payer
        // account, and a missing setting throws instead of sending a request.
        if (UseConvertor.isSalary(paymentInfo)) {
            unitNo = BankBusinessConfig.getUnitNo(paymentInfo.getAccNo());
            if (StringUtils.isEmpty(unitNo)) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("代发工资业务的‘单位编号’不能为空.请咨询银行获取并在银企云的'银企账户'的附加属性中进行维护。", "QueryPayImpl_21", "ebg-aqap-banks-spdb-dc", new Object[0]));
            }
        } else {
            unitNo = BankBusinessConfig.getUnitNoOther(paymentInfo.getAccNo());
            if (StringUtils.isEmpty(unitNo)) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("代发其他业务的‘单位编号’不能为空.请咨询银行获取并在银企云的'银企账户'的附加属性中进行维护。", "QueryPayImpl_22", "ebg-aqap-banks-spdb-dc", new Object[0]));
            }
        }

        JDomUtils.addChild(body, "unitNo", unitNo.trim());
        JDomUtils.addChild(body, "transDate", transDate);
        // beginNumber is the 1-based starting row from page[0]; queryNumber is always the fixed
        // page size.
        JDomUtils.addChild(body, "beginNumber", String.valueOf(page[0]));// 起始笔数
        JDomUtils.addChild(body, "queryNumber", String.valueOf(pageSize));// 单次查询笔数

        // The body is serialized without an XML declaration in the request charset, and that exact
        // text is what gets signed.
        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(body, RequestContextUtils.getCharset());
        Signature sign = Signature.getInstance();
        String signedMsg = sign.sign(srcSign);

        return Packer.packToReqMsg("5626", signedMsg);
    }

    public String parse5626(PaymentInfo[] paymentInfos, String rspMsg,
            Map<String, String> conditionMap, int[] page) {

        // A non-success code marks every record UNKNOWN with the bank's code and message and
        // returns null without touching page.
        BankResponse rsp = ParserRsp.parseRsp(rspMsg);

        if (!"AAAAAAA".equalsIgnoreCase(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "",
                    rsp.getResponseCode(), rsp.getResponseMessage());
        } else {
            // Only success replies are signature-checked and parsed, so the body element is read
            // from the validated data.
            String rspData = Signature.getInstance().validateSignedData(rspMsg);
            Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());

            Element listsElement = body.getChild("lists");

            // A missing lists element or an empty list marks every record UNKNOWN and returns
            // null, leaving page[1] at 0.
            if (null == listsElement) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                        ResManager.loadKDString("银行返回报文中未包含lists节点,无法获得付款状态.", "QueryPayImpl_10", "ebg-aqap-banks-spdb-dc", new Object[0]), "", "");
                return null;
            }
            List rdList = listsElement.getChildren("list");
            if (null == rdList || 0 == rdList.size()) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                        ResManager.loadKDString("银行返回报文中未包含list节点,无法获得付款状态.", "QueryPayImpl_11", "ebg-aqap-banks-spdb-dc", new Object[0]), "", "");
                return null;
            }

            int length = rdList.size();
            // Stores the number of rows on this page so the caller can tell a full page from the
            // last one.
            page[1] = length;
            for (int i = 0; i < length; i++) {
                Element rd = (Element) rdList.get(i);
                String entrustSeqNo = rd.getChildTextTrim("entrustSeqNo");// 业务委托号
                String acctNo = rd.getChildTextTrim("acctNo");// 支付账号
                String totalNumber = rd.getChildTextTrim("totalNumber");// 总笔数
                String totalAmount = rd.getChildTextTrim("totalAmount");// 总金额
                String transDate = rd.getChildTextTrim("transDate");// 提交日期

                // The bank's amount is passed through the same helpers as in findPaymentInfo
                // before it is compared as text with the scale-2 total built in queryPay.
                BigDecimal formatedAmount = BigDecimalHelper.str2BigDecimal(totalAmount);
                String amoutStr = BigDecimalHelper.plain2(formatedAmount);

                // All four values must match, case-insensitively, and the entrust number must be
                // non-empty; the first matching row on the page wins.
                if (conditionMap.get(PAYERACCNO).equalsIgnoreCase(acctNo) &&
                        conditionMap.get(SUBMINTEDDATE).equalsIgnoreCase(transDate) &&
                        conditionMap.get(TOTALNUMBER).equalsIgnoreCase(totalNumber) &&
                        conditionMap.get(TOTALAMOUNTSTR).equalsIgnoreCase(amoutStr) &&
                        !StringUtils.isEmpty(entrustSeqNo)) {
                    return entrustSeqNo;
                }

            }
        }

        return null;
    }

    /**
     * Sends one message and reads one reply over the inherited connection helpers, outside the
     * inherited query flow.
     */
    private String sendAndRcv4Query(String sendMsg, String bizSeqId) {
        try {
            ConnectionFactory factory = getConnectionFactory();
            IConnection conn = getConnection(factory);
            openConnection(conn);
            // The input stream is opened and closed inside the output stream's block, so the
            // output stays open until the reply has been read.
            try (OutputStream os = getOutputStream(conn)) {
                send(os, sendMsg);
                try (InputStream is = getInputStream(conn)) {
                    return recv(is);
                }
            }
        } catch (Exception ex) {
            // Any failure while connecting, sending or receiving is rethrown as a service
            // exception, so a 5626 lookup that cannot reach the bank stops the query.
            throw EBExceiptionUtil.serviceException(ex);
        }
    }

    @Override
    public String pack(BankPayRequest request) {

        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();

        Element body = new Element("body");

        // The 5630 body carries only the entrust number read from the first record, which queryPay
        // guarantees is set on the paths that reach the inherited query.
        JDomUtils.addChild(body, "entrustSeqNo", Packer.getEntrustSeqNo(paymentInfos[0]));

        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(body, RequestContextUtils.getCharset());
        Signature sign = Signature.getInstance();
        String signedMsg = sign.sign(srcSign);

        return Packer.packToReqMsg("5630", signedMsg);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();

        BankResponse rsp = ParserRsp.parseRsp(responseStr);
        log.info("银行返回的状态码是：" + rsp.getResponseCode());

        // A non-success return code marks every record UNKNOWN with the bank's code and message,
        // and nothing more is parsed.
        if (!"AAAAAAA".equalsIgnoreCase(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "",
                    rsp.getResponseCode(), rsp.getResponseMessage());
        } else {
            String rspData = Signature.getInstance().validateSignedData(responseStr);
            Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
            String acctNo = body.getChildTextTrim("acctNo");// 支付账号
            String transStatus = body.getChildTextTrim("transStatus");// 交易状态码
            String msg = ParserRsp.getStatusMsg(transStatus);

            log.info("银行返回的付款状态是：" + transStatus);

            // Status 5 is the only one that leads to per-row parsing; every other status sets one
            // state for the whole batch and returns.
            if (!"5".equalsIgnoreCase(transStatus)) {// 不是成功状态,那么就不需要再去解析明细了
                log.info("非成功状态处理");
                // 不继续处理了,设置状态就退出,else后面是成功状态的处理流程
                if ("0".equalsIgnoreCase(transStatus) || "1".equalsIgnoreCase(transStatus) || "2".equalsIgnoreCase(transStatus) || "4".equalsIgnoreCase(transStatus)
                        || "J".equalsIgnoreCase(transStatus) || "K".equalsIgnoreCase(transStatus) || "A".equalsIgnoreCase(transStatus)
                ) {
                    // Statuses 0, 1, 2, 4, J, K and A are treated as still in progress.
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "QueryPayImpl_23", "ebg-aqap-banks-spdb-dc", new Object[0]),
                            transStatus, msg);
                } else if ("3".equalsIgnoreCase(transStatus) || "6".equalsIgnoreCase(transStatus) || "7".equalsIgnoreCase(transStatus) ||
                        "G".equalsIgnoreCase(transStatus) || "H".equalsIgnoreCase(transStatus) || "I".equalsIgnoreCase(transStatus)
                        || "Y".equalsIgnoreCase(transStatus)) {
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "",
                            transStatus, msg);
                } else if ("E".equalsIgnoreCase(transStatus)) {// E为未确认
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认，请向银行核对该状态", "QueryPayImpl_24", "ebg-aqap-banks-spdb-dc", new Object[0]),
                            transStatus, msg);
                } else {
                    // Any status not listed above, including an empty or missing one, becomes
                    // UNKNOWN with the status included in the text.
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, String.format(ResManager.loadKDString("返回未知状态transStatus=%s", "QueryPayImpl_31", "ebg-aqap-banks-spdb-dc", new Object[0]), transStatus),
                            transStatus, msg);
                }

                return new EBBankPayResponse(request.getPaymentInfos());
            } else {// 成功状态,需要解析明细
                log.info("准备开始解析付款明细");
            }

            // Under status 5 a missing lists element or an empty list still leaves the batch
            // UNKNOWN, since no row can be confirmed.
            Element listsElement = body.getChild("lists");
            if (null == listsElement) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                        ResManager.loadKDString("银行返回报文中未包含lists节点,无法获得付款状态.", "QueryPayImpl_10", "ebg-aqap-banks-spdb-dc", new Object[0]), "", "");
                return new EBBankPayResponse(request.getPaymentInfos());
            }
            List rdList = listsElement.getChildren("list");
            if (null == rdList || 0 == rdList.size()) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                        ResManager.loadKDString("银行返回报文中未包含list节点,无法获得付款状态.", "QueryPayImpl_11", "ebg-aqap-banks-spdb-dc", new Object[0]), "", "");
                return new EBBankPayResponse(request.getPaymentInfos());
            }
            log.info("找到list准备开始解析付款状态");
            int length = rdList.size();
            // Each row is matched to a record on its own; records with no matching row keep
            // whatever state they had.
            for (int i = 0; i < length; i++) {

                Element rd = (Element) rdList.get(i);

                String payeeAcctNo = rd.getChildTextTrim("payeeAcctNo");// 收款账号
                String payeeName = rd.getChildTextTrim("payeeName");// 户名
                String amount = rd.getChildTextTrim("amount");// 付款金额
                String note = rd.getChildTextTrim("note");// 备注
                String message = rd.getChildTextTrim("message");// 错误信息

                log.info("准备开始更新付款状态");
                // Rows are matched by payee account, amount and note, as findPaymentInfo checks
                // them.
                PaymentInfo info = findPaymentInfo(paymentInfos, acctNo, payeeAcctNo, payeeName, amount, note);

                if (null != info) {

                    log.info("要更新的付款账号是：" + info.getAccNo());
                    log.info("要更新的付款金额是：" + info.getAmount());
                    log.info("要更新的付款批次流水号是：" + info.getBankBatchSeqId());
                    log.info("要更新的付款单笔流水号是：" + info.getBankDetailSeqId());

                    // A row's outcome rests on its message: no message element gives UNKNOWN, an
                    // empty or blank one gives SUCCESS, and any text gives UNKNOWN with that text.
                    if (message == null) {
                        EBGBusinessUtils.setPaymentState(info, PaymentState.UNKNOWN, ResManager.loadKDString("报文未返回<message>节点.", "QueryPayImpl_26", "ebg-aqap-banks-spdb-dc", new Object[0]), transStatus, ResManager.loadKDString("报文未返回<message>节点.", "QueryPayImpl_26", "ebg-aqap-banks-spdb-dc", new Object[0]));
                    } else if (message.trim().length() == 0) {
                        EBGBusinessUtils.setPaymentState(info, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QueryPayImpl_6", "ebg-aqap-banks-spdb-dc", new Object[0]), transStatus, message);
                    } else {
                        EBGBusinessUtils.setPaymentState(info, PaymentState.UNKNOWN, "",
                                transStatus, message);
                    }
                }
            }
        }

        return new EBBankPayResponse(request.getPaymentInfos());
    }

    /**
     * Returns the first record, in array order, whose payee account, amount and explanation all
     * match, or null when none does or the array is null or empty.
     */
    public static PaymentInfo findPaymentInfo(PaymentInfo[] payInfos, String accNo, String incomeAccNo, String incomeName, String amount, String explanation) {
        if (null == payInfos || payInfos.length < 1) {
            return null;
        }
        BigDecimal formatedAmount = BigDecimalHelper.str2BigDecimal(amount);
        String amoutStr = BigDecimalHelper.plain2(formatedAmount);
        // The amount is turned into text and back, so the value compared below has the scale
        // produced by plain2.
        formatedAmount = BigDecimalHelper.str2BigDecimal(amoutStr);
        int len = payInfos.length;
        for (int i = 0; i < len; i++) {
            // BigDecimal.equals also compares scale, so 100.5 and 100.50 do not match; a record's
            // stored amount must have the same scale as the normalized value.
            if (payInfos[i].getIncomeAccNo().equalsIgnoreCase(incomeAccNo) &&
                    payInfos[i].getAmount().equals(formatedAmount) &&
                    CommonUtils.getExplanationForSalary(payInfos[i]).equalsIgnoreCase(explanation)) {
                return payInfos[i];
            }
        }
        return null;
    }
}
