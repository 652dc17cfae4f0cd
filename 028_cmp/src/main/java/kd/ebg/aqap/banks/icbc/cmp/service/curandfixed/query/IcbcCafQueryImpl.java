/*
 * Query base that packs and parses through IcbcCafHelper, using the transaction code a subclass
 * passes to the constructor. That code is also reported as the business code. The request is keyed
 * by the first entry's batch sequence. parse writes the results onto the request's entries and
 * returns that same list.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.query;

import kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.IcbcCafHelper;
import kd.ebg.aqap.business.currentandfixed.atomic.AbstractQueryCAFImpl;
import kd.ebg.aqap.business.currentandfixed.atomic.IQueryCurAndFixed;
import kd.ebg.aqap.business.currentandfixed.bank.BankCurAndFixedRequest;
import kd.ebg.aqap.business.currentandfixed.bank.EBBankCurAndFixedResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;

/**
 * 转存结果查询的公共部分（活期转定期、定期转活期、活期转通知、通知转活期）：按提交时的批次流水号查询，更新各笔状态；
 * 各交易只差交易码
 */
public abstract class IcbcCafQueryImpl extends AbstractQueryCAFImpl implements IQueryCurAndFixed {

    private final String transCode;

    protected IcbcCafQueryImpl(String transCode) {
        this.transCode = transCode;
    }

    @Override
    public String pack(BankCurAndFixedRequest request) {
        return IcbcCafHelper.packQuery(transCode, request.getCafInfos());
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
        // Each query is sent with a form-urlencoded content type, added after the base factory
        // settings.
        factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return transCode;
    }
}
