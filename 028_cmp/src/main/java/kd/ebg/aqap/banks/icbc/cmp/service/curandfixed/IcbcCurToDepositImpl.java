/*
 * Builds and parses the submit message for a transfer from a current account into a deposit
 * account. Each subclass supplies its transaction code and the three tag names given to the
 * constructor. Only the first entry of a request is packed. The reply is parsed by
 * IcbcCafHelper.parseSubmit, which records state on the request's own entries.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.curandfixed;

import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Packer;
import kd.ebg.aqap.business.currentandfixed.atomic.AbstractCAFImpl;
import kd.ebg.aqap.business.currentandfixed.atomic.ICurAndFixed;
import kd.ebg.aqap.business.currentandfixed.bank.BankCurAndFixedRequest;
import kd.ebg.aqap.business.currentandfixed.bank.EBBankCurAndFixedResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.model.CurAndFixedInfo;

import org.jdom.Element;

/**
 * 活期转定期（DQCRSUB）、活期转通知存款（TZCUCRSUB）的公共部分：从活期账户转出存入定期或通知存款账户，
 * 两者报文只差存入账户和存期（通知品种）的字段名；每次提交一笔，结果由查询确定
 */
public abstract class IcbcCurToDepositImpl extends AbstractCAFImpl implements ICurAndFixed {

    private final String depositAccNoTag;

    private final String depositAccNameTag;

    private final String termTag;

    /**
     * @param depositAccNoTag   存入账号的字段名
     * @param depositAccNameTag 存入户名的字段名
     * @param termTag           存期（通知品种）的字段名
     */
    protected IcbcCurToDepositImpl(String depositAccNoTag, String depositAccNameTag, String termTag) {
        this.depositAccNoTag = depositAccNoTag;
        this.depositAccNameTag = depositAccNameTag;
        this.termTag = termTag;
    }

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    public String pack(BankCurAndFixedRequest request) {
        CurAndFixedInfo info = request.getCafInfos().get(0);
        // Both the root and, in finishSubmit, the message head are built from this entry's batch
        // sequence.
        Element root = ICBC_CMP_Packer.createICBCCMPRootForPay(getBizCode(), info.getBatchSeqId());
        Element rd = IcbcCafHelper.createSubmitRd(root, info);
        JDomUtils.addChild(rd, "PayAccNo", info.getAccNo());
        JDomUtils.addChild(rd, "PayAccNameCN", info.getAccName());
        // A null deposit account, name or term is sent as an empty tag rather than passed as null.
        JDomUtils.addChild(rd, depositAccNoTag, info.getFixedAccNo() == null ? "" : info.getFixedAccNo());
        JDomUtils.addChild(rd, depositAccNameTag, info.getFixedAccName() == null ? "" : info.getFixedAccName());
        JDomUtils.addChild(rd, "CurrType", info.getCurrency());
        JDomUtils.addChild(rd, "PayAmt", info.getAmount());
        JDomUtils.addChild(rd, termTag, info.getDepositTermValue() == null ? "" : info.getDepositTermValue());
        // This call must come last: it serializes and signs root, so fields added after it would
        // not be sent.
        return IcbcCafHelper.finishSubmit(root, getBizCode(), info);
    }

    @Override
    public EBBankCurAndFixedResponse parse(BankCurAndFixedRequest request, String respMsg) {
        IcbcCafHelper.parseSubmit(request.getCafInfos(), respMsg);
        EBBankCurAndFixedResponse response = new EBBankCurAndFixedResponse();
        // The details are the request's own list, already updated in place by parseSubmit.
        response.setDetails(request.getCafInfos());
        return response;
    }

    @Override
    public String getDeveloper() {
        return "";
    }
}
