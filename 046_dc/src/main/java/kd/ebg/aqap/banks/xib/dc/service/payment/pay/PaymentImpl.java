package kd.ebg.aqap.banks.xib.dc.service.payment.pay;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Packer;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Parser;
import kd.ebg.aqap.banks.xib.dc.service.payment.QueryImpl;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 单笔转账(IESI109007)：对公、对私，行内、跨行
 * transId 为该笔付款的银行明细流水号，QueryImpl(IESI109008) 按它查询结果
 */
public class PaymentImpl extends AbstractPayImpl implements IPay {

    private static final String TRANS_CODE = "IESI109007";

    static final String PROJECT = "ebg-aqap-banks-xib-dc";

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        XMB_Packer.configFactory(connectionFactory);
    }

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryImpl.class;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return "pay".equals(paymentInfo.getSubBizType());
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo info = bankPayRequest.getPaymentInfos().get(0);
        JsonObject reqBody = new JsonObject();
        reqBody.addProperty("transId", info.getBankDetailSeqID()); // 交易流水号
        reqBody.addProperty("payAcctNo", info.getAccNo()); // 付款账号
        reqBody.addProperty("payAcctName", info.getAccName()); // 付款户名
        reqBody.addProperty("rcvAcctNo", info.getIncomeAccNo()); // 收款账号
        reqBody.addProperty("rcvAcctName", info.getIncomeAccName()); // 收款户名
        reqBody.addProperty("rcvBankNo", blank(info.getIncomeCnaps())); // 收款行行号
        reqBody.addProperty("rcvBankName", blank(info.getIncomeBankName())); // 收款行名
        reqBody.addProperty("amount", amount(info)); // 金额
        reqBody.addProperty("currency", StringUtils.isEmpty(info.getCurrency()) ? "CNY" : info.getCurrency()); // 币种
        reqBody.addProperty("sameBankFlag", info.is2SameBank() ? "1" : "0"); // 行内标志：1 行内，0 跨行
        reqBody.addProperty("privateFlag", info.is2Individual() ? "1" : "0"); // 对私标志
        reqBody.addProperty("urgentFlag", info.is2Urgent() ? "1" : "0"); // 加急标志
        reqBody.addProperty("purpose", blank(info.getUseCN())); // 用途
        reqBody.addProperty("remark", blank(info.getExplanation())); // 附言
        return XMB_Packer.sign(XMB_Packer.createHeadRoot(TRANS_CODE, reqBody));
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String respMsg) {
        return parseTransfer(bankPayRequest.getPaymentInfos(), respMsg);
    }

    /**
     * 转账应答：返回码 00000 时按 body.transStatus（0 成功，1 失败，2 处理中，其他未知）；
     * 其他返回码为银行拒绝受理，付款失败
     */
    public static EBBankPayResponse parseTransfer(List<PaymentInfo> paymentInfos, String respMsg) {
        BankResponse rsp = XMB_Parser.paseHeadRoot(respMsg);
        String responseCode = rsp.getResponseCode();
        String responseMessage = rsp.getResponseMessage();
        if (!"00000".equalsIgnoreCase(responseCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                    String.format(ResManager.loadKDString("银行拒绝受理：%s", "PaymentImpl_0", PROJECT, new Object[0]), responseMessage),
                    responseCode, responseMessage);
            return new EBBankPayResponse(paymentInfos);
        }
        JsonObject body = new JsonParser().parse(respMsg).getAsJsonObject().getAsJsonObject("body");
        String transStatus = body == null ? null : text(body, "transStatus");
        String errCode = body == null ? "" : blank(text(body, "errCode"));
        String errMsg = body == null ? "" : blank(text(body, "errMsg"));
        if ("0".equals(transStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "PaymentImpl_1", PROJECT, new Object[0]), errCode, responseMessage);
        } else if ("1".equals(transStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "PaymentImpl_2", PROJECT, new Object[0]), errCode, responseMessage + "||" + errMsg);
        } else if ("2".equals(transStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "PaymentImpl_3", PROJECT, new Object[0]), errCode, responseMessage + "||" + errMsg);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易状态未知", "PaymentImpl_4", PROJECT, new Object[0]), errCode, responseMessage + "||" + errMsg);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    public static String amount(PaymentInfo info) {
        if (info.getAmount() == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("付款金额为空", "PaymentImpl_5", PROJECT, new Object[0]));
        }
        return info.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString().trim();
    }

    static String blank(String value) {
        return value == null ? "" : value;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return TRANS_CODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔转账(IESI109007)", "PaymentImpl_6", PROJECT, new Object[0]);
    }
}
