/*
 * Queries the results of earlier current-fixed transfers in one call. pack sends the type code and
 * every item's transaction serial number. parse copies each returned result onto the item with the
 * same serial number through TestRoute.setState.
 */
package kd.ebg.aqap.banks.xib.dc.service.curandfixed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Json;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Packer;
import kd.ebg.aqap.business.currentandfixed.QueryCurAndFixedBizType;
import kd.ebg.aqap.business.currentandfixed.atomic.AbstractQueryCAFImpl;
import kd.ebg.aqap.business.currentandfixed.atomic.IQueryCurAndFixed;
import kd.ebg.aqap.business.currentandfixed.bank.BankCurAndFixedRequest;
import kd.ebg.aqap.business.currentandfixed.bank.EBBankCurAndFixedResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.model.CurAndFixedInfo;

/**
 * 活定互转结果查询(IESI109013)：按各笔的交易流水号一次查询，应答 body.list 中每项为一笔的结果（transId、transStatus 等，
 * 同活定互转应答）；银行没有返回的笔保持原状态
 */
public class QueryTestYo extends AbstractQueryCAFImpl implements IQueryCurAndFixed {

    private static final String TRANS_CODE = "IESI109013";

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        XMB_Packer.configFactory(connectionFactory);
    }

    @Override
    public String pack(BankCurAndFixedRequest request) {
        JsonObject reqBody = new JsonObject();
        // One transType covers the whole batch, taken from the request's sub business type, so
        // every item in a query must be of that type.
        reqBody.addProperty("transType", QueryCurAndFixedBizType.findCodeByName(TestRoute.subBizType(request)).getCode()); // 交易类型
        JsonArray transIds = new JsonArray();
        for (CurAndFixedInfo info : request.getCafInfos()) {
            transIds.add(info.getDetailSeqId());
        }
        reqBody.add("transIds", transIds); // 交易流水号
        return XMB_Packer.sign(XMB_Packer.createHeadRoot(TRANS_CODE, reqBody));
    }

    @Override
    public EBBankCurAndFixedResponse parse(BankCurAndFixedRequest request, String respMsg) {
        List<CurAndFixedInfo> cafInfos = request.getCafInfos();
        // A code other than 00000 throws here, before any item changes; a missing body becomes an
        // empty object, whose list is null, so every item is kept.
        JsonObject body = TestRoute.checkAndGetBody(respMsg);
        JsonArray list = body.getAsJsonArray("list");
        if (list != null) {
            for (JsonElement element : list) {
                JsonObject result = element.getAsJsonObject();
                String transId = XMB_Json.text(result, "transId");
                for (CurAndFixedInfo info : cafInfos) {
                    // Matching compares transId with detailSeqId. A result with no transId matches
                    // nothing, two items with the same serial number both take the result, and a
                    // later result overwrites an earlier one. With items A and B and a list
                    // holding only A with status 0, A becomes SUCCESS and B is left as it was.
                    if (transId != null && transId.equals(info.getDetailSeqId())) {
                        TestRoute.setState(info, result);
                    }
                }
            }
        }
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
        return ResManager.loadKDString("活定互转结果查询(IESI109013)", "QueryTestYo_0", TestRoute.PROJECT, new Object[0]);
    }
}
