/*
 * Fetches an account's historical transaction details from the bank through a front-end machine,
 * page by page, and turns each returned LIST1 record into a DetailInfo. hisDetail drives the
 * paging by calling doBiz repeatedly and raising the request's page number between calls. doBiz
 * logs in, builds the request body via pack and packDetailStr, sends it over a connection, unwraps
 * the front-end envelope and hands the inner bank message to parse. parse maps each record,
 * derives receipt numbers that are unique within the page, and compares the page number with
 * TOTAL_PAGE to flag the last page. A static builder for a P1CMSERB4 request body is also
 * provided.
 */
package kd.ebg.aqap.banks.ccb.ccip.services.detail;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.BankBusinessConfig;
import kd.ebg.aqap.banks.ccb.ccip.services.CCBHCBankResponse;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonPacker;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonParser;
import kd.ebg.aqap.banks.ccb.ccip.services.LoginUtils;
import kd.ebg.aqap.banks.ccb.ccip.utils.JDomExtUtils;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.constant.PropertiesConstants;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.framework.utils.LocalDateUtil;
import kd.ebg.aqap.common.model.DetailInfo;

import org.jdom.Element;

/**
 * 明细查询<br>
 * 可能会牵涉到多次查询，此处做一个集合处理
 */
public class HisDetailImpl extends AbstractDetailImpl implements IHisDetail {
    /**
     * 查询历史明细
     *
     * @return
     * @see HisDetailImpl#doBiz
     */
    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        // Accumulator for every page's details; the per-page responses are discarded after their
        // lists are copied in.
        EBBankDetailResponse detailResponse = new EBBankDetailResponse();
        detailResponse.setDetails(new ArrayList<>(1));

        EBBankDetailResponse tempResponse = doBiz(request);
        // Paging stops on the last page or on any empty page, even one not flagged last. Example
        // with TOTAL_PAGE 3: pages 1 and 2 report lastPage false (1<3, 2<3) and are added in the
        // loop; page 3 reports true (3>=3), ending the loop.
        while (!tempResponse.isLastPage() && tempResponse.getDetails().size() > 0) {
            detailResponse.getDetails().addAll(tempResponse.getDetails());
            // The caller's request object is mutated; packDetailStr reads this page number into
            // the header, so the caller's request ends at the last page queried.
            request.setPageNum(request.getPageNum() + 1);
            tempResponse = doBiz(request);
        }
        // The final page is added here because the loop exits before copying it.
        detailResponse.getDetails().addAll(tempResponse.getDetails());
        return detailResponse;
    }

    /**
     * 组装请求报文
     */
    @Override
    public String pack(BankDetailRequest request) {
        return packDetailStr(request);
    }

    /**
     * 解析明细响应报文
     */
    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        EBBankDetailResponse detailResponse = new EBBankDetailResponse();

        // The bank-level result is checked before any detail parsing; a failure becomes a service
        // exception instead of an empty list.
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(responseStr);
        if (!bankResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("查询明细银行返回失败。%s", "HisDetailImpl_4", "ebg-aqap-banks-ccb-ccip", new Object[0]),
                            bankResp.getResponseCode(), bankResp.getResponseMessage()));
        }

        List<DetailInfo> result = new ArrayList<>(1);
        Element root = JDomExtUtils.string2Root(responseStr, EBContext.getContext().getCharsetName());
        Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
        Element response = JDomExtUtils.getChildElement(body, "response");

        // When the record count is "0", the LIST1 loop is skipped, but TOTAL_PAGE is still read
        // for paging.
        String rcrdNum = JDomExtUtils.getChildText(response, "Rvl_Rcrd_Num");
        List<Element> detaiList = response.getChildren("LIST1");
        // Counts repeats of a receipt number; it is local to this call, so duplicates are only
        // detected within one page.
        Map<String, Integer> countMap = new HashMap<>(16);

        if (!"0".equalsIgnoreCase(rcrdNum)) {
            for (Element node : detaiList) {
                DetailInfo info = new DetailInfo();

                String txDt = JDomExtUtils.getChildText(node, "Txn_Dt");//交易日期
                String txTm = JDomExtUtils.getChildText(node, "Txn_Tm");//交易时间
                String detailNo = JDomExtUtils.getChildText(node, "Txn_Dtl_No");
                //交易时间可能为空，取当前时间补齐
                if (StringUtils.isEmpty(txTm)) {
                    // A missing time is filled with the current clock time, so the date still
                    // comes from Txn_Dt while the time is only a placeholder.
                    txTm = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HHmmss"));
                }
                // An 8-digit date plus a 6-digit time gives the 14 characters the pattern expects;
                // any other shape makes the parse throw DateTimeParseException.
                txTm = txDt + txTm;//"yyyyMMddHHmmss"
                //交易日期及交易时间均由日期加时间解析
                info.setTransDate(LocalDate.parse(txTm, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                info.setTransTime(LocalDateTime.parse(txTm, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                String dhamount = JDomExtUtils.getChildText(node, "DHAmt");//借方发生额
                if (!StringUtils.isEmpty(dhamount)) {
                    info.setDebitAmount(new BigDecimal(dhamount));
                }
                String cramount = JDomExtUtils.getChildText(node, "Cr_HpnAm");//贷方发生额
                String ExoStm_Py_Rmrk = JDomExtUtils.getChildText(node, "ExoStm_Py_Rmrk");//对账单附言
                if (!StringUtils.isEmpty(cramount)) {
                    info.setCreditAmount(new BigDecimal(cramount));
                }
                // Account number and name come from the request header, not from the response
                // record.
                info.setAccNo(request.getHeader().getAcnt().getAccNo());//账号
                info.setAccName(request.getHeader().getAcnt().getAccName());//账户名称
                String currency = JDomExtUtils.getChildText(node, "CcyCd");//币种代码
                info.setCurrency(currency);
                String orAccNo = JDomExtUtils.getChildText(node, "CntprtAcc");//对方账号
                info.setOppAccNo(orAccNo);
                String orAccName = JDomExtUtils.getChildText(node, "Cntrprt_AccNm");//对方账户名称
                info.setOppAccName(orAccName);
                String bankSequnce = JDomExtUtils.getChildText(node, "CCBS_TxnSrlNo");//交易流水号
                String dbtCrDrcCd = JDomExtUtils.getChildText(node, "DbtCrDrcCd");//借贷方向代码

                String CstPty_Py_Jrnl_No = JDomExtUtils.getChildText(node, "CstPty_Py_Jrnl_No");//企业流水号
                // The KD_ prefix is stripped, so "KD_123" yields "123" for both the KD flag and
                // the pay sequence ID.
                if (!StringUtils.isEmpty(CstPty_Py_Jrnl_No) && CstPty_Py_Jrnl_No.startsWith("KD_")) {
                    //获取到了企业流水号
                    String bankDetailSeqId = CstPty_Py_Jrnl_No.substring("KD_".length());
                    info.setKdFlag(bankDetailSeqId);
                    info.setPayBankDetailSeqID(bankDetailSeqId);
                }
                // Checked after the enterprise serial number, so when both carry KD_ the statement
                // remark's value wins.
                if (!StringUtils.isEmpty(ExoStm_Py_Rmrk) && ExoStm_Py_Rmrk.startsWith("KD_")) {
                    //获取到了对账单附言
                    String bankDetailSeqId = ExoStm_Py_Rmrk.substring("KD_".length());
                    info.setKdFlag(bankDetailSeqId);
                    info.setPayBankDetailSeqID(bankDetailSeqId);
                }
                String Smy_Cd = JDomExtUtils.getChildText(node, "Smy_Cd");//交易代码
                String Smy = JDomExtUtils.getChildText(node, "Smy");//交易摘要
                // This clear must stay after the KD_ assignments above; code 0083 overrides any
                // flag they set.
                if ("0083".equalsIgnoreCase(Smy_Cd)) {
                    //交易代码为0083时去除KD标志
                    info.setKdFlag(null);
                    info.setPayBankDetailSeqID(null);
                }
                //对方开户行
                String cdbankNm = JDomExtUtils.getChildText(node, "CDBank_Nm");//对方开户行
                // Falls back to CADBank_Nm; if both are empty the opposite bank name is left
                // unset.
                if (StringUtils.isEmpty(cdbankNm)) {
                    cdbankNm = JDomExtUtils.getChildText(node, "CADBank_Nm");//对方开户行

                }
                if(!StringUtils.isEmpty(cdbankNm)) {
                    info.setOppBankName(cdbankNm);
                }
                //附言
                String remark = JDomExtUtils.getChildText(node, "Rmrk");//备注
                // The explanation falls back to the transaction summary when the remark is empty.
                if (StringUtils.isEmpty(remark)) {
                    info.setExplanation(Smy);
                } else {
                    info.setExplanation(remark);
                }
                // Also placed after the KD_ assignments so that a remark containing the configured
                // COMPANY_PAY value clears the flag.
                if (!StringUtils.isEmpty(remark) && remark.contains(PropertiesConstants.getValue("COMPANY_PAY"))) {
                    //备注包含代发标识时去除KD标志
                    info.setKdFlag(null);
                    info.setPayBankDetailSeqID(null);
                }
                String bal = JDomExtUtils.getChildText(node, "AcBa");//余额
                // Balance is read from AcBa first, then Bal; it stays unset when both are empty.
                if (StringUtils.isEmpty(bal)) {
                    bal = JDomExtUtils.getChildText(node, "Bal");//余额
                }
                if (!StringUtils.isEmpty(bal)) {
                    info.setBalance(new BigDecimal(bal));
                }
                // Transaction type is set only for code 0136 when both the statement remark and
                // the remark equal the marker, case-insensitively; otherwise it is not touched.
                if ("0136".equalsIgnoreCase(Smy_Cd) && "#zdshanghua#".equalsIgnoreCase(ExoStm_Py_Rmrk)
                        && "#zdshanghua#".equalsIgnoreCase(remark)) {
                    info.setTransType("autotransup");//自动上划
                } else if ("0136".equalsIgnoreCase(Smy_Cd) && "#zdxiabo#".equalsIgnoreCase(ExoStm_Py_Rmrk)
                        && "#zdxiabo#".equalsIgnoreCase(remark)) {
                    info.setTransType("autotransdown");//自动下拨
                }
                String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(node);
                // "e" is kept when debit and credit are both null or zero.
                String amount = "e";
                JSONObject jsonObject = JSONObject.parseObject(jsonStr);
                // Debit takes precedence over credit; compareTo ignores scale, so "0" counts as
                // zero. Example: debit 0.00 and credit 15.20 give Amount "15.20".
                if (!BankBusinessConfig.isPushWay()) {
                    if (info.getDebitAmount() != null
                            && info.getDebitAmount().compareTo(new BigDecimal("0.00")) != 0) {
                        amount = info.getDebitAmount().toString();
                    } else {
                        if (info.getCreditAmount() != null
                                && info.getCreditAmount().compareTo(new BigDecimal("0.00")) != 0) {
                            amount = info.getCreditAmount().toString();
                        }
                    }
                    jsonObject.put("Amount", amount);
                }
                // This block recomputes the same amount independently of the one above, so the
                // Amount value is the same when both run; it also adds the debit/credit direction
                // code as cdFlag.
                if (BankBusinessConfig.isUserNewApi()) {
                    if (info.getDebitAmount() != null
                            && info.getDebitAmount().compareTo(new BigDecimal("0.00")) != 0) {
                        amount = info.getDebitAmount().toString();
                    } else {
                        if (info.getCreditAmount() != null
                                && info.getCreditAmount().compareTo(new BigDecimal("0.00")) != 0) {
                            amount = info.getCreditAmount().toString();
                        }
                    }
                    jsonObject.put("Amount", amount);
                    jsonObject.put("cdFlag", dbtCrDrcCd);
                }
                // The serialized JSON feeds the receipt-number derivation below, so it must be set
                // before getReceiptNo is called.
                info.setJsonMap(jsonObject.toJSONString());
                String accNo = request.getHeader().getAcnt().getAccNo();
                String transDate = LocalDateUtil.formatDate(info.getTransDate());
                //构建排序字段：交易日期|明细编号
                StringBuilder sortSb = new StringBuilder();
                // Sort key is the raw Txn_Dt and Txn_Dtl_No joined by "|"; a null detail number is
                // appended as the text "null".
                sortSb.append(txDt).append("|").append(detailNo);
                info.setSortField(sortSb.toString());
                // Receipt number is derived from the account, the formatted transaction date and
                // the JSON built above.
                String receiptNo = MatchRule.getInstance().getReceiptNo(accNo, transDate, info.getJsonMap());
                // The first occurrence keeps the plain number and records 0; the second becomes
                // count 1 with suffix "-0001", the third "-0002", and so on.
                if (countMap.containsKey(receiptNo)) {
                    int count = countMap.get(receiptNo);
                    count += 1;
                    countMap.put(receiptNo, count);
                    receiptNo += "-" + String.format("%04d", count);
                } else {
                    countMap.put(receiptNo, 0);
                }
                info.setReceiptNo(receiptNo);
                //设置银行流水号
                info.setBankDetailNo(bankSequnce);
                result.add(info);
            }
        }

        String TOTAL_PAGE = response.getChildTextTrim("TOTAL_PAGE");
        // TOTAL_PAGE must be an integer string; Integer.parseInt throws NumberFormatException
        // otherwise.
        int total_page = Integer.parseInt(TOTAL_PAGE);

        // With TOTAL_PAGE 0, page 1 is already reported as last.
        if (request.getPageNum() >= total_page) {
            //当前页大于或等于总页数 则设置为最后一页
            detailResponse.setLastPage(true);
        } else {
            detailResponse.setLastPage(false);
        }
        // The response carries the next page number, while hisDetail advances the request itself.
        detailResponse.setPageNum(request.getPageNum() + 1);
        detailResponse.setDetails(result);
        return detailResponse;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    /**
     * 使用P1CMSER65和P1CMSERB4交易
     */
    @Override
    public String getBizCode() {
        // Both transaction codes are reported in one comma-separated string.
        return "P1CMSER65,P1CMSERB4";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("建行直联版历史明细查询，财资类账户历史明细查询", "HisDetailImpl_1", "ebg-aqap-banks-ccb-ccip", new Object[0]);
    }

    /**
     * 始终返回false
     */
    @Override
    public boolean match(BankDetailRequest bankDetailRequest) {
        return false;
    }

    @Override
    public EBBankDetailResponse doBiz(BankDetailRequest request) {
        EBBankDetailResponse detailResponse = null;
        EBGLogger logger = EBGLogger.getInstance().getLogger(HisDetailImpl.class);
        try {
            // Login precedes packing; each setProcessFlag marks in the shared context the stage
            // the call has reached.
            LoginUtils.login(logger);// 登录
            EBContext.getContext().setProcessFlag(PROCESS_PACK);
            String requestStr = pack(request);// 组装报文
            EBContext.getContext().setProcessFlag(PROCESS_CONNECTION);
            ConnectionFactory connectionFactory = getConnectionFactory();// 初始化通讯连接
            IConnection connection = getConnection(connectionFactory);// 获取连接
            openConnection(connection);// 连接通讯通道
            EBContext.getContext().setProcessFlag(PROCESS_CONNECTED);
            // The output stream is closed when its block ends; the input stream is opened only
            // after the request has been sent.
            try (OutputStream outputStream = getOutputStream(connection)) {
                send(outputStream, requestStr);// 发送报文
                try (InputStream inputStream = getInputStream(connection)) {
                    String responseStr = recv(inputStream);// 接收响应报文
                    EBContext.getContext().setProcessFlag(PROCESS_PARSE);
                    // Two layers are checked: the front-end envelope here, then the inner bank
                    // message from getBankMsg in parse.
                    CCBHCBankResponse rsp = CommonParser.getFrontResponse(responseStr);
                    if (!rsp.isSuccess()) {
                        throw EBExceiptionUtil.serviceException(
                                String.format(ResManager.loadKDString("金蝶前置机返回异常。%s", "HisDetailImpl_5", "ebg-aqap-banks-ccb-ccip", new Object[0]),
                                        rsp.getResponseCode() + rsp.getResponseMessage()));
                    }
                    responseStr = rsp.getBankMsg();
                    detailResponse = parse(request, responseStr);// 解析报文
                }
            }
        } catch (Exception ex) {
            // Every exception, including the service exceptions thrown above, is stored in the
            // context and rethrown as a generic detail-query exception carrying the original as
            // its cause.
            EBContext.getContext().setExceptionMsg(ex);
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("明细查询出现异常", "HisDetailImpl_3", "ebg-aqap-banks-ccb-ccip", new Object[0]),
                    ex);
        }
        return detailResponse;
    }

    /**
     * 组装p1cmser65 报文体
     *
     * @param rqst
     * @return
     */
    public String packDetailStr(BankDetailRequest rqst) {
        Element root = new Element("Transaction");//根节点
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");
        // The request's page number goes into the common header, which is how hisDetail's page
        // increment reaches the bank.
        Element headr = CommonPacker.packCommonHeader("P1CMSER65", Sequence.genSequence(), "",
                String.valueOf(rqst.getPageNum()));
        root.addContent(headr);
        Element request = CommonPacker.packComEntity("00000886", Sequence.genSequence());
        body.addContent(request);

        // The account sits inside LIST1, while the date range is added directly under the request
        // element.
        Element list1 = JDomExtUtils.addChild(request, "LIST1");
        JDomExtUtils.addChildCDData(list1, "AccNo", rqst.getHeader().getAcnt().getAccNo());
        // Start and end dates are sent as yyyyMMdd and must both be set on the request.
        JDomExtUtils.addChildCDData(request, "StDt", rqst.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomExtUtils.addChildCDData(request, "EdDt", rqst.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        return JDomExtUtils.root2String(root, EBContext.getContext().getCharsetName());
    }

    /**
     * 组装P1CMSERB4 报文体
     *
     * @param rqst
     * @return
     */
    public static String packP1CMSERB4DetailStr(BankDetailRequest rqst) {
        Element root = new Element("Transaction");//根节点
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");
        Element headr = CommonPacker.packCommonHeader("P1CMSERB4", Sequence.genSequence(), "",
                String.valueOf(rqst.getPageNum()));
        root.addContent(headr);
        Element request = CommonPacker.packComEntity("00000886", Sequence.genSequence());
        body.addContent(request);
        // Unlike packDetailStr, this body fixes the record-number field at "1", uses the Enqr_StDt
        // and Enqr_CODt date tags and adds a currency code.
        JDomExtUtils.addChildCDData(request, "Rvl_Rcrd_Num", "1");
        Element list1 = JDomExtUtils.addChild(request, "LIST1");
        JDomExtUtils.addChildCDData(list1, "AccNo", rqst.getHeader().getAcnt().getAccNo());
        JDomExtUtils.addChildCDData(request, "Enqr_StDt", rqst.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomExtUtils.addChildCDData(request, "Enqr_CODt", rqst.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        //币种代码
        JDomExtUtils.addChildCDData(request, "CcyCd", rqst.getBankCurrency());
        return JDomExtUtils.root2String(root, EBContext.getContext().getCharsetName());
    }

}
