/*
 * Sends the QFACCTMEAS request for one account and lets QFACCTMEASParser write the result into the
 * caller's BalanceInfo. The request body carries only the account number and two empty reserved
 * fields. On top of the base connection settings, the HTTP connection is given a form-urlencoded
 * content type.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.balance;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Packer;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.AbstractBankXmlImpl;

import org.jdom.Element;

/**
 * 高级全球现金管理流动性产品账户额度查询（QFACCTMEAS）：现金池账户的可用余额另按此交易查询，
 * 取值字段按“资金池账户可用余额取值类型”配置，由 QFACCTMEASParser 写入余额信息
 */
public class QFACCTMEASImpl extends AbstractBankXmlImpl {

    private static final String TRANS_CODE = "QFACCTMEAS";

    /**
     * 查询账号的额度，并把可用余额写入 balance
     */
    public void queryAvailableBalance(BalanceInfo balance, String accNo) {
        // The value returned by exchange is dropped. The caller sees the outcome only through the
        // same balance object, which the parser fills in place.
        exchange(() -> pack(accNo), rspStr -> {
            new QFACCTMEASParser().parseQFACCTMEASMessage(balance, rspStr);
            return balance;
        });
    }

    private String pack(String accNo) {
        Element root = ICBC_CMP_Packer.createICBCCMPRoot(TRANS_CODE);
        Element eb = root.getChild("eb");
        Element in = JDomUtils.addChild(eb, "in");
        JDomUtils.addChild(in, "AccNo", accNo);
        JDomUtils.addChild(in, "ReqReserved1", "");
        JDomUtils.addChild(in, "ReqReserved2", "");
        String requestMessage = JDomUtils.root2String(root, EBContext.getContext().getCharsetName());
        return ICBC_CMP_Packer.createMessageWithHead(requestMessage, TRANS_CODE);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // This header is set after super.configFactory, so it is the last Content-Type applied to
        // the factory.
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
        return ResManager.loadKDString("现金池账户额度查询", "QFACCTMEASImpl_0", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }
}
