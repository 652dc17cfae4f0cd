/*
 * Builds and reads the ABC direct-connect messages for redeeming a corporate financing product.
 * pack writes a CFLC03 request for the first financing entry, mapping account, contract, product,
 * price and expected-yield fields from the entry and the account, fixing a few constants and
 * leaving the other elements empty. parse checks the reply header and, on code 0000, marks that
 * entry as submitted rather than finished, with the bank-processing description. parse rereads the
 * first entry of the request it is given and returns that request's whole list.
 */
package kd.ebg.aqap.banks.abc.dc.service.financing.redeem;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.abc.dc.service.ABC_DC_Packer;
import kd.ebg.aqap.banks.abc.dc.service.ABC_DC_Parser;
import kd.ebg.aqap.banks.abc.dc.service.AcntNumberHelper;
import kd.ebg.aqap.business.financing.atomic.AbstractFinancingImpl;
import kd.ebg.aqap.business.financing.atomic.IRedeemFinancing;
import kd.ebg.aqap.business.financing.bank.BankFinancingRequest;
import kd.ebg.aqap.business.financing.bank.EBBankFinancingResponse;
import kd.ebg.aqap.business.financing.util.FinancingUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.entity.biz.status.FinancingState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.financing.FinancingInfo;

import org.jdom.Element;

/**
 * <pre>
 * Comment: 农行理财赎回
 * <pre>
 **/
public class RedeemFinancingimpl extends AbstractFinancingImpl implements IRedeemFinancing {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(RedeemFinancingimpl.class);

    public String pack(BankFinancingRequest bankFinancingRequest) {
        List<FinancingInfo> infos = bankFinancingRequest.getInfos();
        // Only the first entry is packed, which is why TotalNum below is fixed at 1; an empty list
        // makes get(0) throw.
        FinancingInfo info = infos.get(0);
        BankAcnt acnt = bankFinancingRequest.getAcnt();

        // The transaction code comes from getBizCode, so changing that method changes the code
        // sent to the bank.
        Element root = ABC_DC_Packer.createABCRoot4New(getBizCode(), Sequence.genSequence());
        Element cmp = JDomUtils.addChild(root, "Cmp");
        JDomUtils.addChild(cmp, "DbAccNo", info.getAccNo());
        JDomUtils.addChild(cmp, "DbProv", AcntNumberHelper.getAreaCodeByAcnt(acnt));
        JDomUtils.addChild(cmp, "DbCur", info.getCurrency());
        Element corp = JDomUtils.addChild(root, "Corp");
        JDomUtils.addChild(corp, "ActInf", info.getCshDraFlag());
        // The contract number comes from reserved1, and further down RefPrice and ExpectDes come
        // from reserved2 and reserved3, so those slots must be filled before packing.
        JDomUtils.addChild(corp, "ContractNo", info.getReserved1());
        JDomUtils.addChild(corp, "StartDate");
        JDomUtils.addChild(corp, "EndDate");
        JDomUtils.addChild(corp, "DbAccName", info.getAccName());
        JDomUtils.addChild(corp, "TotalNum", "1");
        JDomUtils.addChild(corp, "DbBankName", acnt.getBankName());
        JDomUtils.addChild(corp, "TrFlg");

        Element pds = JDomUtils.addChild(root, "Pds");
        // The entry's number is sent as the share count.
        JDomUtils.addChild(pds, "Share", info.getNumber());
        JDomUtils.addChild(pds, "PrdNam", info.getProductName());
        JDomUtils.addChild(pds, "PrdNo", info.getProductCode());
        JDomUtils.addChild(pds, "RefPrice", info.getReserved2());
        JDomUtils.addChild(pds, "PurchasePrice", info.getPrice());
        JDomUtils.addChild(pds, "TopFfrShare");// 持仓份额
        JDomUtils.addChild(pds, "BuyAmt");// 购买金额
        JDomUtils.addChild(pds, "SHRACT");// 份额
        JDomUtils.addChild(pds, "ExpectDes", info.getReserved3());// 预期收益率
        // Redeem status is always sent as the constant 3.
        JDomUtils.addChild(pds, "RedeemStatus", "3");// 赎回状态
        JDomUtils.addChild(pds, "PrdDueDes");// 产品期限描述
        JDomUtils.addChild(pds, "ProfitType");// 收益类型

        // All ten sub-contract elements are sent empty.
        JDomUtils.addChild(pds, "SubContractNo1");
        JDomUtils.addChild(pds, "SubContractNo2");
        JDomUtils.addChild(pds, "SubContractNo3");
        JDomUtils.addChild(pds, "SubContractNo4");
        JDomUtils.addChild(pds, "SubContractNo5");
        JDomUtils.addChild(pds, "SubContractNo6");
        JDomUtils.addChild(pds, "SubContractNo7");
        JDomUtils.addChild(pds, "SubContractNo8");
        JDomUtils.addChild(pds, "SubContractNo9");
        JDomUtils.addChild(pds, "SubContractNo10");

        String result = ABC_DC_Packer.covert2ABCMessage(root);

        logger.info("购买请求报文：{}", result);

        return result;
    }

    public EBBankFinancingResponse parse(BankFinancingRequest request, String rspStr) {

        EBBankFinancingResponse result = new EBBankFinancingResponse();

        Element root = ABC_DC_Parser.parseString2Root(rspStr);

        BankResponse rsp = ABC_DC_Parser.parseHeader(root);

        // A reply code other than 0000, ignoring case, throws a service exception whose single
        // placeholder holds the code and message joined by one space.
        if (!"0000".equalsIgnoreCase(rsp.getResponseCode())) {
            String errorMsg = String.format(
                    ResManager.loadKDString("农行理财赎回失败 ,银行返回 :%1$s", "RedeemFinancingimpl_3", "ebg-aqap-banks-abc-dc"),
                    rsp.getResponseCode() + " " + rsp.getResponseMessage());
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        List<FinancingInfo> infos = request.getInfos();
        FinancingInfo info = infos.get(0);

        // Acceptance by the bank is recorded as SUBMITED with the processing description, not as
        // SUCCESS.
        FinancingUtil.setState(info, FinancingState.SUBMITED,
                ResManager.loadKDString("银行处理中", "RedeemFinancingimpl_1", "ebg-aqap-banks-abc-dc"),
                rsp.getResponseMessage(), "");

        // The full list is returned, but only its first entry has had its state set.
        result.setInfos(infos);
        return result;
    }

    public String getDeveloper() {
        return "jdoe";
    }

    /**
     * Also used by pack as the transaction code of the request.
     */
    public String getBizCode() {
        return "CFLC03";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("赎回理财（对公）", "RedeemFinancingimpl_2", "ebg-aqap-banks-abc-dc");
    }

    /**
     * Accepts every request.
     */
    @Override
    public boolean match(BankFinancingRequest bankFinancingRequest) {
        return true;
    }


}
