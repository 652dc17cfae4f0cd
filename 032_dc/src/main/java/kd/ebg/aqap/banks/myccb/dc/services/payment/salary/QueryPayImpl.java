/*
 * Asks the bank for the outcome of a salary batch sent by PayImpl and turns the answer into
 * SUCCESS, FAIL or UNKNOWN for each payment. pack sends the package id, the serial number PayImpl
 * stored under SERIAL_NO and a date. trCode reads the configured choice on each call and picks the
 * batch-level 200100 or the per-row 200201 query. pack, parse and getBizCode therefore follow the
 * same code only while that setting is unchanged. In batch mode one status covers every payment;
 * in detail mode returned records are matched to payments by seqno.
 */
package kd.ebg.aqap.banks.myccb.dc.services.payment.salary;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.myccb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.myccb.dc.MyccbDcMetaDataImpl;
import kd.ebg.aqap.banks.myccb.dc.services.MyccbPacker;
import kd.ebg.aqap.banks.myccb.dc.services.MyccbParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 代发工资结果查询，按配置 MYCCB_DC_SALARY_CHOOSE 选用交易：
 * 200100 代发工资结果查询，返回整批的处理状态；200201 代发工资结果明细查询（默认），逐笔返回状态，按明细流水号对应付款
 * 处理状态 9 成功，6 失败，其他未确认
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    private static final String PROJECT = "ebg-aqap-banks-myccb-dc";

    /**
     * Code of the batch-level query; any other configured value selects 200201.
     */
    private static final String BATCH_RESULT = "200100";

    @Override
    public int getBatchSize() {
        // Matches PayImpl's batch size of 500.
        return 500;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // Only the first payment supplies batch_no, serial_no and date, so every payment in one
        // query request should belong to the same package.
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        // Unlike PayImpl, the request number is the framework's bank request sequence, not the
        // package id.
        String reqNo = RequestContextUtils.getRequestContext().getBankRequestSeq();
        Element ap = MyccbPacker.createCommonHead(trCode(), reqNo, "0");
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "batch_no", paymentInfo.getPackageId());// 批次号
        JDomUtils.addChild(body, "serial_no", PaymentInfoSysFiled.get(paymentInfo, PayImpl.SERIAL_NO));// 业务流水号
        // Date chosen by queryDate: test time, then submit date, then today.
        JDomUtils.addChild(body, "tr_acdt", queryDate(paymentInfo));// 提交日期
        return MyccbPacker.createCommonMsg(ap);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element ap = MyccbParser.parseRoot(rspStr);
        Element head = ap.getChild("head");
        BankResponse response = MyccbParser.parseBankResponse(head);
        // A non-success reply leaves every payment UNKNOWN and returns without reading the body.
        if (!MyccbParser.SUCCESS.equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "QueryPayImpl_0", PROJECT), response.getResponseCode(), response.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }
        Element body = ap.getChild("body");
        if (BATCH_RESULT.equals(trCode())) {
            String stat = JDomUtils.getChildTextNullAsBlank(body, "stat");
            String errMsg = JDomUtils.getChildTextNullAsBlank(body, "err_msg");
            int failNum = MyccbParser.getInt(body, "fail_num", 0);
            // Batch mode maps the single stat to all payments; e.g. stat 9 with fail_num 0 makes
            // all SUCCESS, stat 6 makes all FAIL, but stat 9 with fail_num 2 makes all UNKNOWN
            // with the failure count in the message.
            if ("9".equals(stat) && failNum > 0) {
                // 整批结果只有笔数，部分失败时分不出是哪几笔
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                        String.format(ResManager.loadKDString("批次部分失败（失败%s笔），请用200201交易查询明细结果", "QueryPayImpl_1", PROJECT), failNum), stat, errMsg);
            } else {
                for (PaymentInfo paymentInfo : paymentInfos) {
                    setState(paymentInfo, stat, errMsg);
                }
            }
            return new EBBankPayResponse(paymentInfos);
        }

        // Detail mode: a record count below 1 marks every payment UNKNOWN with blank code and
        // message.
        int recordNum = MyccbParser.getInt(body, "record_num", 0);
        if (recordNum < 1) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    String.format(ResManager.loadKDString("交易结果未知，银行返回记录条数=%s", "QueryPayImpl_2", PROJECT), recordNum), "", "");
            return new EBBankPayResponse(paymentInfos);
        }
        String content = MyccbParser.getRecordContent(head, body);
        // Records are split using field_num as the column count and matched by seqno; records with
        // no matching payment are skipped, and payments with no record keep whatever state they
        // already had.
        for (Map<String, String> record : MyccbParser.parseRecords(content, MyccbParser.getInt(body, "field_num", 0))) {
            PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, record.get("seqno"));
            if (paymentInfo != null) {
                setState(paymentInfo, record.get("stat"), record.get("err_msg"));
            }
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Maps a bank status: 9 gives SUCCESS, 6 gives FAIL with the bank's err_msg as text or a
     * default when it is empty, and anything else, including null or empty, gives UNKNOWN; stat
     * and err_msg are kept as code and message in every case.
     */
    private static void setState(PaymentInfo paymentInfo, String stat, String errMsg) {
        if ("9".equals(stat)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "QueryPayImpl_3", PROJECT), stat, errMsg);
        } else if ("6".equals(stat)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                    StringUtils.isEmpty(errMsg) ? ResManager.loadKDString("交易失败", "QueryPayImpl_4", PROJECT) : errMsg, stat, errMsg);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "QueryPayImpl_0", PROJECT), stat, errMsg);
        }
    }

    /**
     * 所选的查询交易码，未配置时默认 200201
     */
    private static String trCode() {
        // Only an exact match on 200100 selects the batch query; null, 200201 or any other value
        // yields 200201.
        String choose = BankBusinessConfig.salaryChoose();
        return BATCH_RESULT.equals(choose) ? BATCH_RESULT : "200201";
    }

    /**
     * 查询的交易日期：配置了测试时间时用测试时间，否则用提交成功的日期
     */
    private static String queryDate(PaymentInfo paymentInfo) {
        // Test time wins when set, exactly as in PayImpl.tradeDate.
        String testTime = RequestContextUtils.getBankParameterValue(MyccbDcMetaDataImpl.testTime);
        if (!StringUtils.isEmpty(testTime) && !testTime.trim().isEmpty()) {
            return testTime.trim();
        }
        // With no submit time, falls back to PayImpl.tradeDate, which here returns today because
        // testTime was already found empty.
        if (paymentInfo.getSubmitSuccessTime() == null) {
            return PayImpl.tradeDate();
        }
        // Submit success time formatted as yyyyMMdd, the same form PayImpl sent as tr_acdt.
        return paymentInfo.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        // Reflects the configured query choice at the time of the call.
        return trCode();
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资结果查询", "QueryPayImpl_5", PROJECT);
    }
}
