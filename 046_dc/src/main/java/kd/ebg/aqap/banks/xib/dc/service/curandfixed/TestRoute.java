/*
 * Sends a single current-fixed transfer and maps its result. pack builds the request from the
 * first item and the type resolved by subBizType, and parse checks the response code and sets that
 * item's state. The static helpers are shared with CurAndFixedAdapter, QueryTestYo and TestCancel,
 * so a change to setState changes the transfer, query and cancel results alike.
 */
package kd.ebg.aqap.banks.xib.dc.service.curandfixed;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Json;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Packer;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Parser;
import kd.ebg.aqap.business.currentandfixed.QueryCurAndFixedBizType;
import kd.ebg.aqap.business.currentandfixed.atomic.AbstractCAFImpl;
import kd.ebg.aqap.business.currentandfixed.bank.BankCurAndFixedRequest;
import kd.ebg.aqap.business.currentandfixed.bank.EBBankCurAndFixedResponse;
import kd.ebg.aqap.business.currentandfixed.util.CAFUtil;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.CurAndFixedState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.CurAndFixedInfo;

/**
 * 活定互转(IESI109011)：活期转定期、定期转活期、活期转通知存款、通知存款转活期，交易类型 transType 取
 * QueryCurAndFixedBizType 的代码（1~4）；一次一笔（列表中的第一笔）
 * 不直接登记为活定互转入口，由 CurAndFixedAdapter 逐笔调用
 */
public class TestRoute extends AbstractCAFImpl {

    private static final String TRANS_CODE = "IESI109011";

    /**
     * Package-visible so the sibling classes load their messages from the same resource project.
     */
    static final String PROJECT = "ebg-aqap-banks-xib-dc";

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        XMB_Packer.configFactory(connectionFactory);
    }

    @Override
    public String pack(BankCurAndFixedRequest request) {
        // Only the first item is sent; the adapter passes one item at a time.
        CurAndFixedInfo info = request.getCafInfos().get(0);
        QueryCurAndFixedBizType type = QueryCurAndFixedBizType.findCodeByName(subBizType(request));
        JsonObject reqBody = new JsonObject();
        reqBody.addProperty("transId", info.getDetailSeqId()); // 交易流水号
        reqBody.addProperty("transType", type.getCode()); // 交易类型
        reqBody.addProperty("curAcctNo", info.getAccNo()); // 活期账号
        reqBody.addProperty("curAcctName", XMB_Json.blank(info.getAccName())); // 活期户名
        reqBody.addProperty("fixedAcctNo", XMB_Json.blank(info.getFixedAccNo())); // 定期（通知存款）账号
        // The amount goes out as held on the item, with no formatting. The fixed-account, term and
        // notice fields pass through XMB_Json.blank, while transId, account number and amount do
        // not.
        reqBody.addProperty("amount", info.getAmount()); // 金额
        // An empty currency is sent as CNY.
        reqBody.addProperty("currency", StringUtils.isEmpty(info.getCurrency()) ? "CNY" : info.getCurrency()); // 币种
        reqBody.addProperty("depositTerm", XMB_Json.blank(info.getDepositTermValue())); // 存期
        reqBody.addProperty("notifyId", XMB_Json.blank(info.getNotifyId())); // 通知编号（通知存款支取）
        return XMB_Packer.sign(XMB_Packer.createHeadRoot(TRANS_CODE, reqBody));
    }

    @Override
    public EBBankCurAndFixedResponse parse(BankCurAndFixedRequest request, String respMsg) {
        List<CurAndFixedInfo> cafInfos = request.getCafInfos();
        JsonObject body = checkAndGetBody(respMsg);
        setState(cafInfos.get(0), body);
        EBBankCurAndFixedResponse response = new EBBankCurAndFixedResponse();
        response.setDetails(cafInfos);
        return response;
    }

    /**
     * 请求的子业务类型：请求头中有时取请求头，否则取请求上下文
     */
    static String subBizType(BankCurAndFixedRequest request) {
        // A null header is tolerated. The header value wins when it is not empty; otherwise the
        // current EBContext's sub business name is used, and null comes back if neither has one.
        String subBizType = request.getHeader() == null ? null : request.getHeader().getSubBizType();
        if (StringUtils.isEmpty(subBizType) && EBContext.getContext() != null) {
            subBizType = EBContext.getContext().getSubBizName();
        }
        return subBizType;
    }

    /**
     * 返回码 00000 时取应答的 body；否则抛出异常，各笔保持原状态
     */
    static JsonObject checkAndGetBody(String respMsg) {
        BankResponse rsp = XMB_Parser.paseHeadRoot(respMsg);
        if (!"00000".equalsIgnoreCase(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回失败：%1$s %2$s",
                    "TestRoute_0", PROJECT, new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        // The message is parsed a second time as JSON for body; a missing body is replaced by an
        // empty object, so callers need no null check.
        JsonObject body = new JsonParser().parse(respMsg).getAsJsonObject().getAsJsonObject("body");
        return body == null ? new JsonObject() : body;
    }

    /**
     * 按 transStatus 设置状态：0 成功（记录银行流水号、定期账号、利率、起止日期），2 处理中；
     * 1 失败和其他值为交易未确认（活定互转没有失败状态），说明中带银行的错误信息
     */
    static void setState(CurAndFixedInfo info, JsonObject result) {
        String transStatus = XMB_Json.text(result, "transStatus");
        // errCode and errMsg are read for every status, but errCode only appears in the message
        // for status 1.
        String errCode = XMB_Json.blank(XMB_Json.text(result, "errCode"));
        String errMsg = XMB_Json.blank(XMB_Json.text(result, "errMsg"));
        if ("0".equals(transStatus)) {
            // Success carries an empty message. The bank's fields below are copied only when they
            // are not empty, so values already on the item are kept when the bank omits them.
            CAFUtil.setState(info, CurAndFixedState.SUCCESS, "", transStatus, errMsg);
            String bankSerialNo = XMB_Json.text(result, "bankSerialNo");
            if (!StringUtils.isEmpty(bankSerialNo)) {
                info.setReqNbr(bankSerialNo);
            }
            String fixedAcctNo = XMB_Json.text(result, "fixedAcctNo");
            if (!StringUtils.isEmpty(fixedAcctNo)) {
                info.setFixedAccNo(fixedAcctNo);
            }
            String rate = XMB_Json.text(result, "rate");
            if (!StringUtils.isEmpty(rate)) {
                info.setRate(rate);
            }
            String openDate = XMB_Json.text(result, "openDate");
            if (!StringUtils.isEmpty(openDate)) {
                info.setOpenDate(openDate);
                // openDate is also used as the rate date; no separate field is read for it.
                info.setRateDate(openDate);
            }
            String endDate = XMB_Json.text(result, "endDate");
            if (!StringUtils.isEmpty(endDate)) {
                info.setEndDate(endDate);
            }
        } else if ("2".equals(transStatus)) {
            CAFUtil.setState(info, CurAndFixedState.SUBMITED, "", transStatus, errMsg);
        } else if ("1".equals(transStatus)) {
            // For example, transStatus 1 with errCode E1 and errMsg msg gives the state UNKNOWN
            // and the message 交易失败：E1 msg.
            CAFUtil.setState(info, CurAndFixedState.UNKNOWN,
                    String.format(ResManager.loadKDString("交易失败：%1$s %2$s", "TestRoute_1", PROJECT, new Object[0]), errCode, errMsg),
                    transStatus, errMsg);
        } else {
            // Any transStatus other than 0, 1 and 2 ends as UNKNOWN with an empty message.
            CAFUtil.setState(info, CurAndFixedState.UNKNOWN, "", transStatus, errMsg);
        }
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
        return ResManager.loadKDString("活定互转(IESI109011)", "TestRoute_2", PROJECT, new Object[0]);
    }
}
