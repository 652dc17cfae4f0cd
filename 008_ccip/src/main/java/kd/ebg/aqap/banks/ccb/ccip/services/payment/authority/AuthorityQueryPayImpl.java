/*
 * Queries the outcome of one authorised payment, transaction P1CMSETA9, and turns the bank's
 * answer into payment states. pack logs in, then asks for records on the payment's submit-success
 * date that match the KD serial AuthorityPayImpl sent as the customer journal number. parse checks
 * the pre-response and reads the record count. When records are present, getParseredPayStatus
 * builds a map from journal number to CCBHCBankResponse, and parse looks up each payment in it. A
 * failed query, an empty result or a missing record all leave the payment UNKNOWN, not failed.
 */
package kd.ebg.aqap.banks.ccb.ccip.services.payment.authority;

import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.services.CCBHCBankResponse;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonPacker;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonParser;
import kd.ebg.aqap.banks.ccb.ccip.services.LoginUtils;
import kd.ebg.aqap.banks.ccb.ccip.services.payment.CommonQuerypayImpl;
import kd.ebg.aqap.banks.ccb.ccip.utils.JDomExtUtils;
import kd.ebg.aqap.banks.ccb.ccip.utils.PaymentUtils;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 查询授权支付的单笔单据流水结果
 *
 */
public class AuthorityQueryPayImpl extends CommonQuerypayImpl {
    /**
     * Logger passed to LoginUtils.login in pack.
     */
    private EBGLogger logger = EBGLogger.getInstance().getLogger(AuthorityQueryPayImpl.class);

    public AuthorityQueryPayImpl() {
    }

    /**
     * One payment per query; pack reads only the first entry of the list.
     */
    public int getBatchSize() {
        return 1;
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return null;
    }

    /**
     * 查询请求包
     */
    public String pack(BankPayRequest payRequest) {
        // Login runs on every call to pack, before the payments are read.
        LoginUtils.login(this.logger);
        List<PaymentInfo> paymentInfos = payRequest.getPaymentInfos();
        PaymentInfo info = paymentInfos.get(0);
        Element root = new Element("Transaction");/* 拼写Transaction */
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");
        Element headr = CommonPacker.packCommonHeader("P1CMSETA9"
        		, Sequence.genSequence());// 拼写公共请求头
        root.addContent(headr);
        // The entity part gets the payment's bank batch sequence id next to the fixed code written
        // here.
        Element request = CommonPacker.packComEntity("00000882"
        		, info.getBankBatchSeqId());
        body.addContent(request);
        /*
         * 以下为对应参数
         */
        JDomExtUtils.addChildCDData(request, "Enqr_StDt",
                DateTimeFormatter.ofPattern("yyyyMMdd").format(info.getSubmitSuccessTime()));// 查询开始日期
        JDomExtUtils.addChildCDData(request, "Enqr_CODt",
                DateTimeFormatter.ofPattern("yyyyMMdd").format(info.getSubmitSuccessTime()));// 控制台查询结束日期
        JDomExtUtils.addChildCDData(request, "Enqr_Dt_TpCd", "1");// 查询日期类型代码
        // The same KD serial that was submitted; parse uses it again as the key for finding this
        // payment's record.
        JDomExtUtils.addChildCDData(request, "CstPty_Py_Jrnl_No", PaymentUtils.getKD(info));// 客户方支付流水号码
        JDomExtUtils.addChildCDData(request, "EBnk_AR_ID", RequestContextUtils.getBankParameterValue("custid"));// 服务代码
        // Requests a single record.
        JDomExtUtils.addChildCDData(request, "Rvl_Rcrd_Num", "1");// 查询记录数
        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(responseStr);
        // A failed query marks payments UNKNOWN rather than FAIL, so a query error never turns
        // into a failed payment.
        if (!bankResp.isSuccess()) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString(
                    "银行处理中，或银行返回未知结果，请联系银行确认交易结果。",
                    "AuthorityQueryPayImpl_0", "ebg-aqap-banks-ccb-ccip", new Object[0]),
                    bankResp.getResponseCode(), bankResp.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }

        Element root = JDomExtUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
        Element response = JDomExtUtils.getChildElement(body, "response");
        String recNum = JDomExtUtils.getChildText(response, "Rvl_Rcrd_Num");
        // A count of exactly "0" goes to the empty-result branch; any other count leads into
        // record matching.
        if (!"0".equalsIgnoreCase(recNum)) {
            // Each LIST1 child is one returned record.
            List<Element> resultList = response.getChildren("LIST1");
            Map<String/* 流水号 */
                    ,
                    CCBHCBankResponse/* 交易结果 */
                    > map = this.getParseredPayStatus(resultList);
            // The state calls below take the whole list, which for a one-entry list is just the
            // payment being checked.
            for (PaymentInfo info : paymentInfos) {
                // 通过流水号找交易结果
                CCBHCBankResponse bankResponse = map.get(PaymentUtils.getKD(info));
                // If no record carries this payment's serial, the state is UNKNOWN with an empty
                // bank code and the loop moves on.
                if (null == bankResponse) {
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                            ResManager.loadKDString("无法匹配结果明细",
                                    "AuthorityQueryPayImpl_1",
                                    "ebg-aqap-banks-ccb-ccip", new Object[0]),
                            "", ResManager.loadKDString("交易结果未知",
                                    "AuthorityQueryPayImpl_2",
                                    "ebg-aqap-banks-ccb-ccip", new Object[0]));
                    continue;
                }

                // Flags are tested in the order success, submitted, unknown. A response with no
                // flag set, which getParseredPayStatus produces for code "2", falls through to
                // FAIL with the bank's code and error text.
                if (bankResponse.isSuccess()) {
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功",
                            "AuthorityQueryPayImpl_3", "ebg-aqap-banks-ccb-ccip",
                            new Object[0]),
                            bankResponse.getResponseCode(),
                            ResManager.loadKDString("交易成功",
                                    "AuthorityQueryPayImpl_3",
                                    "ebg-aqap-banks-ccb-ccip", new Object[0]));
                } else if (bankResponse.isSubmited()) {
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                            ResManager.loadKDString("银行处理中",
                                    "AuthorityQueryPayImpl_4",
                                    "ebg-aqap-banks-ccb-ccip", new Object[0]),
                            bankResponse.getResponseCode(),
                            ResManager.loadKDString("银行处理中",
                                    "AuthorityQueryPayImpl_4",
                                    "ebg-aqap-banks-ccb-ccip", new Object[0]));
                } else if (bankResponse.isUnkown()) {
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                            ResManager.loadKDString("交易未确认",
            						"AuthorityQueryPayImpl_5", "ebg-aqap-banks-ccb-ccip",
            						new Object[0]), bankResponse.getResponseCode(),
                                    ResManager.loadKDString("交易未确认",
                                    		"AuthorityQueryPayImpl_5",
                                            "ebg-aqap-banks-ccb-ccip",
                                            new Object[0]));
                } else {
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                            ResManager.loadKDString("交易失败",
                            		"AuthorityQueryPayImpl_6",
                            		"ebg-aqap-banks-ccb-ccip", new Object[0]),
                            bankResponse.getResponseCode(),
                            bankResponse.getResponseMessage());
                }
            }
        } else {// 如果查询结果集为空，视为交易未知。
            // An empty result set puts all payments in UNKNOWN, with the "result unknown" text
            // used as both the bank code and the message.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("查询结果集为空交易结果未知。", "AuthorityQueryPayImpl_7", "ebg-aqap-banks-ccb-ccip",
							new Object[0]),
                    ResManager.loadKDString("交易结果未知", "AuthorityQueryPayImpl_2", "ebg-aqap-banks-ccb-ccip",
							new Object[0]),
                    ResManager.loadKDString("交易结果未知", "AuthorityQueryPayImpl_2", "ebg-aqap-banks-ccb-ccip",
							new Object[0]));
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Builds one CCBHCBankResponse per LIST1 record, keyed by its customer journal number. The raw
     * result code becomes the response code, and Err_Inf fills both the bank message and the
     * response message. If a journal number appears twice, only the last record is kept, since put
     * overwrites.
     */
    public Map<String, CCBHCBankResponse> getParseredPayStatus(List<Element> reslutList) throws EBServiceException {
        Map<String, CCBHCBankResponse> parseredMap = new HashMap<>(16);
        for (Element node : reslutList) {
            String sequence = JDomExtUtils.getChildText(node, "CstPty_Py_Jrnl_No");// 客户方支付流水号码
            String resultCode = JDomExtUtils.getChildText(node, "CshMgt_Txn_Rslt_Cd");// 现金管理交易结果代码
            String errorMsg = JDomExtUtils.getChildText(node, "Err_Inf");// 错误信息
            CCBHCBankResponse response = new CCBHCBankResponse();
            response.setBankMsg(errorMsg);
            response.setResponseCode(resultCode);
            response.setResponseMessage(errorMsg);

            // Each code sets at most one flag: "1" is success, "d" or "D" is unknown, "2" sets
            // none and parse reads it as failure, and any other code is submitted. For example,
            // code "3" sets submitted, so parse reports SUBMITED.
            if ("1".equalsIgnoreCase(resultCode)) {// 交易成功
                response.setSuccess(true);
                response.setUnkown(false);
                response.setSubmited(false);
            } else if ("2".equalsIgnoreCase(resultCode)) {// 交易失败
                response.setSuccess(false);
                response.setUnkown(false);
                response.setSubmited(false);
            } else if ("d".equalsIgnoreCase(resultCode)) {// 交易未确认
                response.setUnkown(true);
                response.setSuccess(false);
                response.setSubmited(false);
            } else {
                response.setSubmited(true);
                response.setUnkown(false);
                response.setSuccess(false);
            }
            parseredMap.put(sequence, response);
        }
        return parseredMap;
    }
}
