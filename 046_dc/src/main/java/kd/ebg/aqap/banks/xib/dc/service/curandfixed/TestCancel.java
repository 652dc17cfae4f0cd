/*
 * Cancels a registered withdrawal notice on a notice deposit. pack sends the first item's serial
 * number, current account, notice deposit account and notification id, and parse applies
 * TestRoute's status mapping to that item. CurAndFixedAdapter picks it for notice-to-current items
 * that carry a notification id but no amount.
 */
package kd.ebg.aqap.banks.xib.dc.service.curandfixed;

import com.google.gson.JsonObject;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Json;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Packer;
import kd.ebg.aqap.business.currentandfixed.atomic.AbstractCAFImpl;
import kd.ebg.aqap.business.currentandfixed.atomic.ICurAndFixed;
import kd.ebg.aqap.business.currentandfixed.bank.BankCurAndFixedRequest;
import kd.ebg.aqap.business.currentandfixed.bank.EBBankCurAndFixedResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.model.CurAndFixedInfo;

/**
 * 撤销通知存款支取通知(IESI109012)：按通知编号撤销一笔已登记的支取通知；一次一笔（列表中的第一笔）
 */
public class TestCancel extends AbstractCAFImpl implements ICurAndFixed {

    private static final String TRANS_CODE = "IESI109012";

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        XMB_Packer.configFactory(connectionFactory);
    }

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String pack(BankCurAndFixedRequest request) {
        // Only the first item is read: an empty list throws IndexOutOfBoundsException, and any
        // further items are ignored, which matches getBatchSize returning 1.
        CurAndFixedInfo info = request.getCafInfos().get(0);
        JsonObject reqBody = new JsonObject();
        reqBody.addProperty("transId", info.getDetailSeqId()); // 交易流水号
        reqBody.addProperty("curAcctNo", info.getAccNo()); // 活期账号
        // No amount is sent; the cancel is identified by the notification id together with the two
        // accounts.
        reqBody.addProperty("fixedAcctNo", XMB_Json.blank(info.getFixedAccNo())); // 通知存款账号
        reqBody.addProperty("notifyId", XMB_Json.blank(info.getNotifyId())); // 通知编号
        return XMB_Packer.sign(XMB_Packer.createHeadRoot(TRANS_CODE, reqBody));
    }

    @Override
    public EBBankCurAndFixedResponse parse(BankCurAndFixedRequest request, String respMsg) {
        List<CurAndFixedInfo> cafInfos = request.getCafInfos();
        // The response body itself is read as the one result, with transStatus at its top level; a
        // failing response code throws before the item changes.
        TestRoute.setState(cafInfos.get(0), TestRoute.checkAndGetBody(respMsg));
        EBBankCurAndFixedResponse response = new EBBankCurAndFixedResponse();
        response.setDetails(cafInfos);
        return response;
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
        return ResManager.loadKDString("撤销通知存款支取通知(IESI109012)", "TestCancel_0", TestRoute.PROJECT, new Object[0]);
    }
}
