package kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.cur2fixed;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Packer;
import kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.IcbcCafHelper;
import kd.ebg.aqap.business.currentandfixed.atomic.AbstractCAFImpl;
import kd.ebg.aqap.business.currentandfixed.atomic.ICurAndFixed;
import kd.ebg.aqap.business.currentandfixed.bank.BankCurAndFixedRequest;
import kd.ebg.aqap.business.currentandfixed.bank.EBBankCurAndFixedResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.model.CurAndFixedInfo;

import org.jdom.Element;

/**
 * 活期转定期（DQCRSUB）：每次提交一笔，结果由查询确定
 */
public class CurAndFixedImpl extends AbstractCAFImpl implements ICurAndFixed {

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
        Element root = ICBC_CMP_Packer.createICBCCMPRootForPay(getBizCode(), info.getBatchSeqId());
        Element rd = IcbcCafHelper.createSubmitRd(root, info);
        // 从活期账户转出，存入定期账户（定期账号为空时由银行开立新的定期存单）
        JDomUtils.addChild(rd, "PayAccNo", info.getAccNo());
        JDomUtils.addChild(rd, "PayAccNameCN", info.getAccName());
        JDomUtils.addChild(rd, "FixAccNo", info.getFixedAccNo() == null ? "" : info.getFixedAccNo());
        JDomUtils.addChild(rd, "FixAccNameCN", info.getFixedAccName() == null ? "" : info.getFixedAccName());
        JDomUtils.addChild(rd, "CurrType", info.getCurrency());
        JDomUtils.addChild(rd, "PayAmt", info.getAmount());
        JDomUtils.addChild(rd, "Term", info.getDepositTermValue() == null ? "" : info.getDepositTermValue()); // 存期
        return IcbcCafHelper.finishSubmit(root, getBizCode(), info);
    }

    @Override
    public EBBankCurAndFixedResponse parse(BankCurAndFixedRequest request, String respMsg) {
        IcbcCafHelper.parseSubmit(request.getCafInfos(), respMsg);
        EBBankCurAndFixedResponse response = new EBBankCurAndFixedResponse();
        response.setDetails(request.getCafInfos());
        return response;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "DQCRSUB";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("活期转定期", "CurAndFixedImpl_10", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }
}
