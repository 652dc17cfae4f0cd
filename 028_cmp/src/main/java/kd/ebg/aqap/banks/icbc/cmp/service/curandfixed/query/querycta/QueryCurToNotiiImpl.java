package kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.query.querycta;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.IcbcCafHelper;
import kd.ebg.aqap.business.currentandfixed.atomic.AbstractQueryCAFImpl;
import kd.ebg.aqap.business.currentandfixed.atomic.IQueryCurAndFixed;
import kd.ebg.aqap.business.currentandfixed.bank.BankCurAndFixedRequest;
import kd.ebg.aqap.business.currentandfixed.bank.EBBankCurAndFixedResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;

/**
 * 转存查询-活期转通知（QTZCUCRSUB）：按提交时的批次流水号查询，更新各笔状态
 */
public class QueryCurToNotiiImpl extends AbstractQueryCAFImpl implements IQueryCurAndFixed {

    private static final String TRANS_CODE = "QTZCUCRSUB";

    @Override
    public String pack(BankCurAndFixedRequest request) {
        return IcbcCafHelper.packQuery(TRANS_CODE, request.getCafInfos());
    }

    @Override
    public EBBankCurAndFixedResponse parse(BankCurAndFixedRequest request, String responseStr) {
        IcbcCafHelper.parseQuery(request.getCafInfos(), responseStr);
        EBBankCurAndFixedResponse response = new EBBankCurAndFixedResponse();
        response.setDetails(request.getCafInfos());
        return response;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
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
        return ResManager.loadKDString("转存查询-活期转通知", "QueryCurToNotiiImpl_0", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }
}
