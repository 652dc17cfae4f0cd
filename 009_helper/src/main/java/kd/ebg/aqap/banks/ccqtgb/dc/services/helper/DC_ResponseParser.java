/*
 * Parses the bank's XML responses into platform models: the common head, an account balance,
 * transaction details, payment submission results and payment status query results. Each method
 * decodes the string with the charset of the current EBContext through JDomUtils and then reads
 * the Body/List/Map elements. The balance and detail parsers return new lists. The two payment
 * parsers return nothing and instead write a state onto each passed PaymentInfo through
 * EBGBusinessUtils.setPaymentState. All methods are static and share only the logger, so calls do
 * not depend on each other.
 */
package kd.ebg.aqap.banks.ccqtgb.dc.services.helper;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.framework.utils.LocalDateUtil;
import kd.ebg.aqap.common.framework.utils.ParserUtils;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 业务操作结果解析器
 */
public class DC_ResponseParser {
    /**
     * One logger shared by every static parser method in this class.
     */
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(DC_ResponseParser.class);

    /**
     * 解析银行响应报文的公共响应头
     *
     * @param xmlDoc 报文内容
     * @return 銀企直连公共响应头信息
     */
    public static BankResponse parserCommonHead(String xmlDoc) {
        // Starts empty and is filled and returned only when the head check below passes.
        BankResponse response = new BankResponse();

        // The charset comes from the current context, so the string is decoded with the encoding
        // set for this bank channel.
        String encoding = EBContext.getContext().getCharsetName();

        Element root = JDomUtils.string2Root(xmlDoc, encoding);

        // Tries the capitalized "Head" element first, then falls back to lowercase "head".
        Element headEle = root.getChild("Head");
        if (headEle == null) {
            headEle = root.getChild("head");
        }
        List<Element> childs = headEle.getChildren();
        // Only the number of child elements is checked, not their names, so a head with two or
        // more children of any kind passes; IBSReturnCode or IBSReturnMsg may then still be null,
        // since JDOM's getChildTextTrim returns null for a missing child.
        if (childs.size() >= 2) {
            response.setResponseCode(headEle.getChildTextTrim("IBSReturnCode"));
            response.setResponseMessage(headEle.getChildTextTrim("IBSReturnMsg"));
            logger.info("===parserCommonHead：" + headEle.getChildTextTrim("IBSReturnCode"));

            return response;
        }
        // A head with fewer than two children becomes a service exception rather than an empty
        // response.
        throw EBExceiptionUtil.serviceException(ResManager.loadKDString("head信息返回异常", "DC_ResponseParser_0", "ebg-aqap-banks-ccqtgb-dc"));
    }


    /**
     * 解析余额查询返回的报文
     *
     * @param rspStr 银行响应报文
     * @return 余额信息集合
     */
    public static List<BalanceInfo> parserBalanceMessage(BankAcnt acnt, String rspStr) {
        // The list always holds exactly one entry when this method returns normally.
        List<BalanceInfo> infos = new ArrayList<>(16);
        // 获取根节点
        String encoding = EBContext.getContext().getCharsetName();
        Element root = JDomUtils.string2Root(rspStr, encoding);
        Element bodyEle = root.getChild("Body");

        List<Element> resList = bodyEle.getChildren("List");
        // Only the first Map under the first List is read; any further Map or List elements are
        // ignored.
        List<Element> maps = resList.get(0).getChildren("Map");
        Element map = maps.get(0);
        // 创建一个对象
        BalanceInfo balanceInfo = new BalanceInfo();

        // 获取当前余额
        balanceInfo.setCurrentBalance(BaseUtil.getBigDecimal(map.getChildText("Balance")));
        // 获取可用余额
        balanceInfo.setAvailableBalance(BaseUtil.getBigDecimal(map.getChildText("AvailBal")));
        // 获取账户币种
        balanceInfo.setBankCurrency(map.getChildText("Currency") == null ? "CNY" : map.getChildText("Currency"));
        // 用响应中的账号和户名更新账户，缺失时置为空串
        acnt.setAccNo(map.getChildText("AcNo") != null ? map.getChildText("AcNo") : "");
        acnt.setAccName(map.getChildText("AcName") != null ? map.getChildText("AcName") : "");

        // The balance time is the local clock at parse time, not a time taken from the response.
        balanceInfo.setBalanceDateTime(LocalDateTime.now());//设置当前时间

        // The same acnt passed in, with its number and name already overwritten above, so the
        // caller's account object sees those changes too.
        balanceInfo.setBankAcnt(acnt);//账号

        //添加到集合
        infos.add(balanceInfo);
        return infos;
    }

    /**
     * 解析交易明细查询返回的报文
     *
     * @param bqst   明细查询请求参数
     * @param rspStr 银行响应报文
     * @return 交易明细信息集合, 无明细时返回空集合
     */
    public static List<DetailInfo> parserDeatilsMessage(BankDetailRequest bqst, String rspStr) {

        // 获取根节点
        String encoding = EBContext.getContext().getCharsetName();
        Element root = JDomUtils.string2Root(rspStr, encoding);
        Element bodyEle = root.getChild("Body");

        List<Element> resList = bodyEle.getChildren("List");
        // Only the first Map under the first List is used; it holds the inner return code, the
        // account number and the nested detail list.
        Element map = resList.get(0).getChild("Map");
        String returnCode = map.getChildText("ReturnCode");
        String accNo = map.getChildText("AcNo");
        BankAcnt paramBankAcnt = bqst.getAcnt();
        // 内层状态码非成功
        if (!BankCode.SUCCESS_CODE.equalsIgnoreCase(returnCode)) {
            String errorMsg = String.format(ResManager.loadKDString("查询交易明细异常，银行返回非正常的内层状态码：%s", "DC_ResponseParser_12", "ebg-aqap-banks-ccqtgb-dc"), returnCode);
            logger.error(errorMsg);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        // Case-insensitive comparison with the requested account; a missing AcNo gives false and
        // is rejected as a mismatch.
        if (!paramBankAcnt.getAccNo().equalsIgnoreCase(accNo)) {
            logger.error("查询交易明细异常，返回的账号跟上送的账号不一致，上送账号{}，响应账号{}", paramBankAcnt.getAccNo(), accNo);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("查询交易明细异常，返回的账号跟上送的账号不一致", "DC_ResponseParser_2", "ebg-aqap-banks-ccqtgb-dc"));
        }

        List<DetailInfo> infos = new ArrayList<>(16);

        // Entries sit in a List nested inside the Map; without it the result is an empty list, not
        // an error.
        Element list = map.getChild("List");
        if (list == null) {
            return infos;
        }

        List<Element> detailList = list.getChildren("Map");
        // Counts how often each receipt number has appeared in this response, so repeated numbers
        // can be made distinct below.
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
        // 判断明细集合不为空
        if (!detailList.isEmpty()) {
            // 遍历明细集合
            for (Element detail : detailList) {
                // A missing element yields null from getChildText, and the value is stored as is.
                String partnerAcct = detail.getChildText("PartnerAcct");//获取对方账号
                String partnerAcName = detail.getChildText("PartnerAcName");//获取对方账户名称
                String dcFlag = detail.getChildText("DCFlag");//获取借贷标志
                String amountText = detail.getChildText("Amount");
                String transDateText = detail.getChildText("TransDate");
                String transTimeText = detail.getChildText("TransTime");
                String currencyText = detail.getChildText("Currency");
                String balanceText = detail.getChildText("Balance");
                String remark = detail.getChildText("Remark");
                String trsJnlNo = detail.getChildText("TrsJnlNo");//获取交易流水号

                // 创建一个对象
                DetailInfo info = new DetailInfo();

                // 新增主体账户信息
                info.setAccName(paramBankAcnt.getAccName());//设置账户名称
                info.setAccNo(paramBankAcnt.getAccNo());//设置账号
                info.setBankName(paramBankAcnt.getBankName());

                //设置交易对手账户信息
                info.setOppAccNo(partnerAcct);//设置对方账号
                info.setOppAccName(partnerAcName);//设置对方账户名称

                // 判断交易金额不为空
                if (!StringUtils.isEmpty(amountText)) {

                    // Whitespace is trimmed before conversion; non-numeric text makes the
                    // BigDecimal constructor throw NumberFormatException.
                    BigDecimal amout = new BigDecimal(amountText.trim());

                    //银行返回借贷标志，D-借  C-贷
                    if ("D".equalsIgnoreCase(dcFlag)) {
                        info.setDebitAmount(amout);//设置借方金额
                        info.setCreditAmount(ParserUtils.ZERO);//设置贷方金额
                    } else {
                        if ("C".equalsIgnoreCase(dcFlag)) {
                            info.setDebitAmount(ParserUtils.ZERO);//设置借方金额
                            info.setCreditAmount(amout);//设置贷方金额
                        } else {
                            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("返回了未知的借贷标志DCFlag=%s", "DC_ResponseParser_13", "ebg-aqap-banks-ccqtgb-dc"), dcFlag));
                        }
                    }
                    // TransDate must be in yyyy-MM-dd form, or LocalDate.parse throws
                    // DateTimeParseException.
                    info.setTransDate(LocalDate.parse(transDateText, DateTimeFormatter.ofPattern("yyyy-MM-dd")));//设置交易日期
                    // The date and time texts are joined with no separator, so TransTime must be
                    // exactly six digits in HHmmss form; for example, a date followed by "093015"
                    // gives 09:30:15 on that date.
                    info.setTransTime(LocalDateTime.parse(transDateText + transTimeText, DateTimeFormatter.ofPattern("yyyy-MM-ddHHmmss")));//设置交易时间
                    info.setCurrency(currencyText);//设置币种
                    info.setBalance(BaseUtil.getBigDecimal(balanceText));//设置余额
                    info.setBankDetailNo(trsJnlNo);//设置流水号
                    info.setExplanation(remark);

                    // 生成回单号，同一回单号重复出现时追加序号
                    String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(detail);
                    info.setJsonMap(jsonStr);
                    String transDate = LocalDateUtil.formatDate(info.getTransDate());
                    // The receipt number is built from the response account number, the formatted
                    // transaction date and the detail JSON.
                    String receiptNo = MatchRule.getInstance().getReceiptNo(accNo, transDate, jsonStr);
                    // The first occurrence stores 0 and keeps the base number. The second raises
                    // the count to 1 and gets base + "-0001", and the third gets base + "-0002",
                    // so every entry in one response has a distinct receipt number.
                    if (countMap.containsKey(receiptNo)) {
                        int count = countMap.get(receiptNo) + 1;
                        countMap.put(receiptNo, count);
                        receiptNo = receiptNo + "-" + String.format("%04d", count);
                    } else {
                        countMap.put(receiptNo, 0);
                    }
                    info.setReceiptNo(receiptNo);
                    infos.add(info);
                } else {
                    // An empty or missing Amount ends the whole parse with a service exception.
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("交易金额为空", "DC_ResponseParser_3", "ebg-aqap-banks-ccqtgb-dc"));
                }

            }
        }
        return infos;
    }


    /**
     * 解析付款交易请求返回的报文, 拼装状态信息列表
     *
     * @param paymentInfoArray 付款信息数组
     * @param respStr          银行响应报文
     */
    public static void parserPay(PaymentInfo[] paymentInfoArray, String respStr) {
        // 获取根节点
        String encoding = EBContext.getContext().getCharsetName();
        Element root = JDomUtils.string2Root(respStr, encoding);
        Element bodyEle = root.getChild("Body");
        //获取银行返回的所有交易记录节点
        Element list = bodyEle.getChild("List");
        // Every Map under the List is one transaction record; each payment below is compared
        // against all of them.
        List<Element> maps = list.getChildren("Map");
        // Every payment in the array gets a state: from its matching record, or UNKNOWN if no
        // record matches.
        for (PaymentInfo paymentInfo : paymentInfoArray) {
            boolean isFindResult = false;
            for (Element map : maps) {

                String payerAcNo = map.getChildText("PayerAcNo");
                String payeeAcNo = map.getChildText("PayeeAcNo");
                String payeeAcName = map.getChildText("PayeeAcName");
                String amountText = map.getChildText("Amount");
                // Parsed before the match check, so a record without Amount makes the constructor
                // throw even if it belongs to another payment.
                BigDecimal amount = new BigDecimal(amountText);
                // 判断返回交易的账号信息跟请求的账号信息是否一致
                if (!paymentInfo.getAccNo().equalsIgnoreCase(payerAcNo) ||
                        !paymentInfo.getIncomeAccNo().equalsIgnoreCase(payeeAcNo)
                        || !paymentInfo.getIncomeAccName().equalsIgnoreCase(payeeAcName)
                        || paymentInfo.getAmount().compareTo(amount) != 0) {
                    // A record matches only if payer account, payee account and payee name are
                    // equal ignoring case and the amounts are numerically equal; compareTo ignores
                    // scale, so 100.0 matches 100.00.
                    continue;
                }
                isFindResult = true;
                String returnCode = map.getChildText("ReturnCode");
                String returnMsg = map.getChildText("ReturnMsg");

                // A success code only marks the payment SUBMITED; in this class SUCCESS and FAIL
                // are set only by parserQueryMessage. A non-success or empty code gives UNKNOWN.
                if (StringUtils.isNotEmpty(returnCode)) {
                    if (BankCode.SUCCESS_CODE.equals(returnCode)) {
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                                "", returnCode, returnMsg);

                    } else {
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                                "", returnCode, returnMsg);
                    }
                } else {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                            "", returnCode, StringUtils.isEmpty(returnMsg) ? ResManager.loadKDString("银行返回状态码为空", "DC_ResponseParser_5", "ebg-aqap-banks-ccqtgb-dc") : returnMsg);

                }

                // The first matching record wins; later records with the same data are not checked
                // for this payment, but they can still match another payment in the array.
                break;
            }
            // No matching record gives UNKNOWN with an empty code and a fixed message.
            if (!isFindResult) {
                // The amount is logged with two decimals, for example 1234.5 is logged as 1234.50.
                logger.info("{}-{}未找到相关返回记录，置为交易未确认", paymentInfo.getAccNo(), String.format("%.2f", paymentInfo.getAmount()));
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                        "", "", ResManager.loadKDString("未找到相关返回记录", "DC_ResponseParser_6", "ebg-aqap-banks-ccqtgb-dc"));
            }
        }

    }

    /**
     * 解析交易请求返回的报文, 拼装状态信息列表
     *
     * @param paymentInfoArray 付款信息数组
     * @param respStr          银行响应报文
     */
    public static void parserQueryMessage(PaymentInfo[] paymentInfoArray, String respStr) {
        // 获取根节点
        String encoding = EBContext.getContext().getCharsetName();
        Element root = JDomUtils.string2Root(respStr, encoding);
        Element bodyEle = root.getChild("Body");
        Element list = bodyEle.getChild("List");
        List<Element> maps = list.getChildren("Map");
        BankResponse response = null;
        for (PaymentInfo paymentInfo : paymentInfoArray) {
            boolean isFindResult = false;
            for (Element map : maps) {
                // 获取交易信息节点
                String payerAcNo = map.getChildText("TranOutAcnt");
                String payeeAcNo = map.getChildText("TranInAcnt");
                String payeeAcName = map.getChildText("TranInAcName");
                String amountText = map.getChildText("TranAmt");
                // As in parserPay, a record without TranAmt throws here before any matching is
                // done.
                BigDecimal amount = new BigDecimal(amountText);
                // 判断返回交易的账号信息跟请求的账号信息是否一致
                if (!paymentInfo.getAccNo().equalsIgnoreCase(payerAcNo) ||
                        !paymentInfo.getIncomeAccNo().equalsIgnoreCase(payeeAcNo)
                        || !paymentInfo.getIncomeAccName().equalsIgnoreCase(payeeAcName)
                        || paymentInfo.getAmount().compareTo(amount) != 0) {
                    continue;
                }
                isFindResult = true;
                String returnCode = map.getChildText("ReturnCode");
                String returnMsg = map.getChildText("ReturnMsg");

                // The comparison is case-sensitive; TranStat is read only when ReturnCode equals
                // the success code.
                if (BankCode.SUCCESS_CODE.equals(returnCode)) {
                    String tranState = map.getChildText("TranStat");
                    // TranStat must be present here, since equals is called on it. Mapping: 0
                    // gives SUCCESS; 1, 4 and 3 give FAIL; A, 11 and 2 give SUBMITED; any other
                    // value gives UNKNOWN.
                    if (tranState.equals("0")) {
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                                "", returnCode, returnMsg);
                    } else if ("1".equals(tranState)) {
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                                "", returnCode, returnMsg);
                    } else if ("A".equals(tranState)) {
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                                "", returnCode, returnMsg);
                    } else if ("4".equals(tranState)) {//拒绝状态
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                                "", returnCode, StringUtils.isEmpty(returnMsg) ? ResManager.loadKDString("银行已拒绝", "DC_ResponseParser_7", "ebg-aqap-banks-ccqtgb-dc") : returnMsg);
                    } else if ("11".equals(tranState)) {//处理中状态
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                                "", returnCode, returnMsg);
                    } else if ("2".equals(tranState)) {//审核通过状态
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                                "", returnCode, StringUtils.isEmpty(returnMsg) ? ResManager.loadKDString("审核通过", "DC_ResponseParser_8", "ebg-aqap-banks-ccqtgb-dc") : returnMsg);
                    } else if ("3".equals(tranState)) {//审核已拒绝
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                                "", returnCode, StringUtils.isEmpty(returnMsg) ? ResManager.loadKDString("审核已拒绝", "DC_ResponseParser_9", "ebg-aqap-banks-ccqtgb-dc") : returnMsg);
                    } else {
                        // For an unlisted status, the status value is put into the fallback
                        // message when ReturnMsg is empty.
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                                "", returnCode, StringUtils.isEmpty(returnMsg) ? String.format(ResManager.loadKDString("银行返回非正常内层付款状态码%s", "DC_ResponseParser_14", "ebg-aqap-banks-ccqtgb-dc"), tranState) : returnMsg);
                    }
                } else {
                    // A non-success outer code gives UNKNOWN, not FAIL, with the code in the
                    // fallback message.
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                            "", returnCode, StringUtils.isEmpty(returnMsg) ? String.format(ResManager.loadKDString("银行返回非正常状态码%s", "DC_ResponseParser_15", "ebg-aqap-banks-ccqtgb-dc"), returnCode) : returnMsg);
                }


                // Stops at the first matching record, as in parserPay.
                break;
            }
            // No matching record in the query response also leaves the payment UNKNOWN with an
            // empty code.
            if (!isFindResult) {
                logger.info("{}-{}未找到相关返回记录，置为交易未确认", paymentInfo.getAccNo(), String.format("%.2f", paymentInfo.getAmount()));
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                        "", "", ResManager.loadKDString("未找到相关返回记录", "DC_ResponseParser_6", "ebg-aqap-banks-ccqtgb-dc"));
            }
        }

    }
}
