/*
 * Answers a payment query by reading a file rather than sending a request. pack turns the first
 * payment's bank batch sequence id into the status report name, queryPay fetches that one file
 * through CitiUtil, and parse reads the XML and sets each PaymentInfo through setState. For each
 * payment the status is chosen in three steps: the TxSts of the matching transaction, else the
 * status of the first OrgnlPmtInfAndSts when it has one, else the GrpSts of the group. The reason
 * is taken from the same level as the status.
 */
package kd.ebg.aqap.banks.citi.dc.services.payment.querypay;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.citi.dc.utils.CitiUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * 花旗付款（ACH、DFT、CBFT）结果查询：不发报文，读取银行放在 SFTP 上的付款状态报告（pain.002，文件名见 CitiUtil）。
 * 按各笔的 OrgnlEndToEndId（付款时的银行明细流水号）取 TxSts，没有逐笔状态时取批次状态：
 * ACSC 成功，RJCT 失败，ACCP、ACTC、ACSP、ACWC、PDNG、RCVD 银行处理中，其他未知；银行还没有放状态报告时付款状态不变。
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPayImpl.class);

    private static final String PROJECT = "ebg-aqap-banks-citi-dc";

    @Override
    public int getBatchSize() {
        // pack reads only the first payment's batch id, so a request is assumed to hold payments
        // of one batch.
        return 1;
    }

    @Override
    public EBBankPayResponse queryPay(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        try {
            String fileName = pack(request);
            // The list has a single name; the returned map lacks that key when the file is not on
            // the SFTP server yet.
            Map<String, String> files = CitiUtil.readFilesFromBank(Collections.singletonList(fileName));
            String content = files.get(fileName);
            // A missing report is not an error: only the message is set, the states stay as they
            // were, and a normal response goes back so the payments can be queried again.
            if (content == null) {
                String message = ResManager.loadKDString("银行尚未返回付款状态报告，请稍后再查询", "QueryPayImpl_0", PROJECT, new Object[0]);
                for (PaymentInfo info : paymentInfos) {
                    info.setStatusMsg(message);
                }
                return new EBBankPayResponse(paymentInfos);
            }
            return parse(request, content);
        } catch (Exception e) {
            EBContext context = RequestContextUtils.getRequestContext();
            if (context != null) {
                context.setExceptionMsg(e);
            }
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * 要读取的状态报告文件名
     */
    @Override
    public String pack(BankPayRequest request) {
        // For example, with prefix KD_ and batch id 123, CitiUtil gives KD_123.xml and this
        // returns KD_123_STS.xml.
        return CitiUtil.getStatusFileName(request.getPaymentInfos().get(0).getBankBatchSeqID());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Every later lookup uses the root's namespace, so child elements in another namespace are
        // not found and count as absent.
        Element document = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        Namespace ns = document.getNamespace();
        Element report = document.getChild("CstmrPmtStsRpt", ns);
        if (report == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行付款状态报告格式不对，缺少CstmrPmtStsRpt",
                    "QueryPayImpl_1", PROJECT, new Object[0]));
        }
        Element grpInfAndSts = report.getChild("OrgnlGrpInfAndSts", ns);
        // getChildTextTrim returns null when GrpSts is missing, and the group reason is null too
        // when there is no OrgnlGrpInfAndSts.
        String groupStatus = grpInfAndSts == null ? null : grpInfAndSts.getChildTextTrim("GrpSts", ns);
        String groupReason = grpInfAndSts == null ? null : getReason(grpInfAndSts, ns);

        for (PaymentInfo info : paymentInfos) {
            String status = groupStatus;
            String reason = groupReason;
            // Payments are matched by their bank detail sequence id against OrgnlEndToEndId.
            Element txInfAndSts = findTransaction(report, ns, info.getBankDetailSeqID());
            if (txInfAndSts != null) {
                status = txInfAndSts.getChildTextTrim("TxSts", ns);
                reason = getReason(txInfAndSts, ns);
            } else {
                // Only the first OrgnlPmtInfAndSts is read here, whereas findTransaction searches
                // all of them.
                Element pmtInfAndSts = report.getChild("OrgnlPmtInfAndSts", ns);
                // A PmtInfSts overrides the group status and reason; when it is absent, the group
                // values from above stay in place.
                if (pmtInfAndSts != null && pmtInfAndSts.getChildTextTrim("PmtInfSts", ns) != null) {
                    status = pmtInfAndSts.getChildTextTrim("PmtInfSts", ns);
                    reason = getReason(pmtInfAndSts, ns);
                }
            }
            // status is null when none of the three levels gives one, and setState then marks the
            // payment UNKNOWN.
            setState(info, status, reason);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    private static void setState(PaymentInfo info, String status, String reason) {
        // A null reason becomes "", so the bank message is never null.
        String bankMsg = reason == null ? "" : reason;
        // All comparisons ignore case, so acsc also counts as success.
        if ("ACSC".equalsIgnoreCase(status)) {
            EBGBusinessUtils.setPaymentState(info, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "QueryPayImpl_2", PROJECT, new Object[0]), status, bankMsg);
        } else if ("RJCT".equalsIgnoreCase(status)) {
            EBGBusinessUtils.setPaymentState(info, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "QueryPayImpl_3", PROJECT, new Object[0]), status, bankMsg);
        } else if ("ACCP".equalsIgnoreCase(status) || "ACTC".equalsIgnoreCase(status) || "ACSP".equalsIgnoreCase(status)
                || "ACWC".equalsIgnoreCase(status) || "PDNG".equalsIgnoreCase(status) || "RCVD".equalsIgnoreCase(status)) {
            EBGBusinessUtils.setPaymentState(info, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "QueryPayImpl_4", PROJECT, new Object[0]), status, bankMsg);
        } else {
            // A null status is logged as the text null.
            logger.info("花旗付款状态报告中未知的状态：" + status);
            EBGBusinessUtils.setPaymentState(info, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "QueryPayImpl_5", PROJECT, new Object[0]),
                    status == null ? "" : status, bankMsg);
        }
    }

    /**
     * 按原始 EndToEndId 找逐笔状态
     */
    private static Element findTransaction(Element report, Namespace ns, String endToEndId) {
        // Searches every OrgnlPmtInfAndSts in document order and returns the first match, so a
        // later duplicate id is ignored; a null id never matches.
        List<?> pmtInfs = report.getChildren("OrgnlPmtInfAndSts", ns);
        for (Object pmtInf : pmtInfs) {
            List<?> txs = ((Element) pmtInf).getChildren("TxInfAndSts", ns);
            for (Object tx : txs) {
                Element txInfAndSts = (Element) tx;
                if (endToEndId != null && endToEndId.equals(txInfAndSts.getChildTextTrim("OrgnlEndToEndId", ns))) {
                    return txInfAndSts;
                }
            }
        }
        return null;
    }

    /**
     * 状态原因：StsRsnInf 的原因码和附加信息
     */
    private static String getReason(Element element, Namespace ns) {
        Element stsRsnInf = element.getChild("StsRsnInf", ns);
        if (stsRsnInf == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        Element rsn = stsRsnInf.getChild("Rsn", ns);
        if (rsn != null && rsn.getChildTextTrim("Cd", ns) != null) {
            sb.append(rsn.getChildTextTrim("Cd", ns));
        }
        List<?> addtlInfs = stsRsnInf.getChildren("AddtlInf", ns);
        for (Object addtlInf : addtlInfs) {
            // Parts are joined with single spaces: code AC01 with AddtlInf x and y gives AC01 x y.
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(((Element) addtlInf).getTextTrim());
        }
        // Gives "" when StsRsnInf has neither a code nor AddtlInf; setState treats that the same
        // as null.
        return sb.toString();
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "pain.002";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("付款结果查询（付款状态报告）", "QueryPayImpl_6", PROJECT, new Object[0]);
    }
}
