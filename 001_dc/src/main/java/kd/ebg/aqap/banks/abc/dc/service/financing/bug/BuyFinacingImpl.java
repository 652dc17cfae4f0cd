/*
 * Builds the XML request for buying a financing product and turns the bank's reply into a
 * financing response. pack reads the first FinancingInfo and the account from the request and
 * fills a root created with business code CFLC01 and a fresh sequence number. It adds the sections
 * Corp, Pds, Amt, Fs and Cmp, where many tags carry no value, then converts the tree to the wire
 * string. parse checks the reply header and throws on any code other than 0000. Otherwise it marks
 * that same first info as SUBMITED and returns the request's own info list.
 */
package kd.ebg.aqap.banks.abc.dc.service.financing.bug;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.abc.dc.service.ABC_DC_Packer;
import kd.ebg.aqap.banks.abc.dc.service.ABC_DC_Parser;
import kd.ebg.aqap.banks.abc.dc.service.AcntNumberHelper;
import kd.ebg.aqap.business.financing.atomic.AbstractFinancingImpl;
import kd.ebg.aqap.business.financing.atomic.IBuyFinancing;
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

public class BuyFinacingImpl extends AbstractFinancingImpl implements IBuyFinancing {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(BuyFinacingImpl.class);

    public String pack(BankFinancingRequest bankFinancingRequest) {
        List<FinancingInfo> infos = bankFinancingRequest.getInfos();
        BankAcnt acnt = bankFinancingRequest.getAcnt();
        // Only the first entry is packed and any further entries are ignored; an empty list makes
        // get(0) throw IndexOutOfBoundsException.
        FinancingInfo info = infos.get(0);

        // The code passed here is the same one getBizCode returns, and a new sequence is generated
        // on each call, so repacking the same request yields a different message id.
        Element root = ABC_DC_Packer.createABCRoot4New("CFLC01", Sequence.genSequence());
        Element corp = JDomUtils.addChild(root, "Corp");//非必输

        JDomUtils.addChild(corp, "ActInf", info.getCshDraFlag());// 业务品种  定活标识
        // Tags added with only a name are placed in the message with no value, so the tag layout
        // stays complete even where this request supplies no data.
        JDomUtils.addChild(corp, "StartDate");
        JDomUtils.addChild(corp, "EndDate");
        JDomUtils.addChild(corp, "DbBankName", acnt.getBankName());//出票人开户行名称
        JDomUtils.addChild(corp, "DbAccName", acnt.getAccName());//出票人名称

        Element pds = JDomUtils.addChild(root, "Pds");
        JDomUtils.addChild(pds, "ProNo", info.getProductCode());
        JDomUtils.addChild(pds, "ProductName", info.getProductName());
        // The risk level travels in the info's reserved1 field rather than in a dedicated
        // property.
        JDomUtils.addChild(pds, "RskLvl", info.getReserved1());//预留
        JDomUtils.addChild(pds, "ComDat");
        JDomUtils.addChild(pds, "StpDat");
        JDomUtils.addChild(pds, "ComTim");
        JDomUtils.addChild(pds, "StpTim");
        JDomUtils.addChild(pds, "UntPrice");
        JDomUtils.addChild(pds, "PurchasePrice");
        JDomUtils.addChild(pds, "ProfitType");
        JDomUtils.addChild(pds, "ExpectDes");
        JDomUtils.addChild(pds, "Subfee");
        JDomUtils.addChild(pds, "PStartDate");
        JDomUtils.addChild(pds, "PEndDate");
        JDomUtils.addChild(pds, "PStartTime");
        JDomUtils.addChild(pds, "PEndTime");
        JDomUtils.addChild(pds, "PrdBuyStatus");
        JDomUtils.addChild(pds, "PrdDueDes");

        // The amount sits directly under the root, between Pds and Fs; children appear in the
        // order of these addChild calls.
        JDomUtils.addChild(root, "Amt", info.getAmount());

        Element fs = JDomUtils.addChild(root, "Fs");
        JDomUtils.addChild(fs, "MktDate");
        JDomUtils.addChild(fs, "VluUnit");
        JDomUtils.addChild(fs, "TotUnit");
        JDomUtils.addChild(fs, "UnitBonus");
        JDomUtils.addChild(fs, "MyraidPft");
        JDomUtils.addChild(fs, "SevDaysPft");
        JDomUtils.addChild(fs, "RgePft");
        JDomUtils.addChild(fs, "TotRgePft");
        JDomUtils.addChild(fs, "YearPft");
        JDomUtils.addChild(fs, "TotYearPft");

        Element cmp = JDomUtils.addChild(root, "Cmp");
        JDomUtils.addChild(cmp, "DbAccNo", info.getAccNo());//出票人账号
        // The province tag is derived from the account itself by the helper, not from the
        // FinancingInfo.
        JDomUtils.addChild(cmp, "DbProv", AcntNumberHelper.getAreaCodeByAcnt(acnt));//出票人开户行省份
        JDomUtils.addChild(cmp, "DbCur", info.getCurrency());//出票人交易币种
        JDomUtils.addChild(cmp, "BatchFileName");//批量业务可以填充；单笔交易无需填写
        // The finished string is logged and then returned unchanged for sending.
        String result = ABC_DC_Packer.covert2ABCMessage(root);
        logger.info("购买请求报文：{}", result);
        return result;
    }

    public EBBankFinancingResponse parse(BankFinancingRequest request, String rspStr) {
        logger.info("理财购买返回报文" + rspStr);
        EBBankFinancingResponse result = new EBBankFinancingResponse();
        Element root = ABC_DC_Parser.parseString2Root(rspStr);
        BankResponse rsp = ABC_DC_Parser.parseHeader(root);
        // equalsIgnoreCase returns false for a null code, so a header without a response code is
        // also treated as a failure.
        if (!"0000".equalsIgnoreCase(rsp.getResponseCode())) {
            // The localized template takes the bank's response code as %1$s and its message as
            // %2$s.
            String errorMsg = String.format(ResManager.loadKDString("农行理财委托购买失败 ,银行返回 :%1$s %2$s", "BuyFinacingImpl_2", "ebg-aqap-banks-abc-dc", new Object[0]),
                    rsp.getResponseCode(), rsp.getResponseMessage());
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        List<FinancingInfo> infos = request.getInfos();
        // Only the first info is updated, and it is changed in place, so the caller's request
        // object carries the new state too.
        FinancingInfo info = infos.get(0);
        // A successful header only moves the info to SUBMITED; this method never sets a final
        // success state.
        FinancingUtil.setState(info, FinancingState.SUBMITED, "", rsp.getResponseMessage(), "");
        result.setInfos(infos);

        return result;
    }

    public String getDeveloper() {
        return "devuser";
    }

    public String getBizCode() {
        return "CFLC01";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("购买理财产品", "BuyFinacingImpl_1", "ebg-aqap-banks-abc-dc", new Object[0]);
    }

    @Override
    public boolean match(BankFinancingRequest bankFinancingRequest) {
        // Every request is accepted by this implementation, whatever its contents.
        return true;
    }
}
