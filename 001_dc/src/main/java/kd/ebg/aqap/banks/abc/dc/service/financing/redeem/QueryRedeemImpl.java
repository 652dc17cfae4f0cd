/*
 * Builds and reads the ABC direct-connect messages for querying a financing redemption. pack
 * writes a CQLC09 request for the first financing entry, filling only the debit account, its area
 * code and currency and leaving the trade-number, date, exchange-type and range elements empty.
 * parse checks the bank's reply header and its file name and, if both pass, marks the first entry
 * successful. The two methods share no state, so parse updates the entry of the request it is
 * given, not one remembered from pack.
 */
package kd.ebg.aqap.banks.abc.dc.service.financing.redeem;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.abc.dc.service.ABC_DC_Packer;
import kd.ebg.aqap.banks.abc.dc.service.ABC_DC_Parser;
import kd.ebg.aqap.banks.abc.dc.service.AcntNumberHelper;
import kd.ebg.aqap.business.financing.atomic.AbstractFinancingImpl;
import kd.ebg.aqap.business.financing.atomic.IQueryRedeemFinancing;
import kd.ebg.aqap.business.financing.bank.BankFinancingRequest;
import kd.ebg.aqap.business.financing.bank.EBBankFinancingResponse;
import kd.ebg.aqap.business.financing.util.FinancingUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.FinancingState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.ParserUtils;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.financing.FinancingInfo;

import org.jdom.Element;

/**
 * <pre>
 * Comment: 农行理财赎回查询
 * <pre>
 **/
public class QueryRedeemImpl extends AbstractFinancingImpl implements IQueryRedeemFinancing {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(QueryRedeemImpl.class);

    public String pack(BankFinancingRequest bankFinancingRequest) {
        List<FinancingInfo> infos = bankFinancingRequest.getInfos();
        BankAcnt acnt = bankFinancingRequest.getAcnt();
        // Only the first entry is used; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        FinancingInfo info = infos.get(0);

        // The transaction code is written here as a literal rather than taken from getBizCode,
        // which returns null for this class; each call gets a fresh sequence number.
        Element root = ABC_DC_Packer.createABCRoot4New("CQLC09", Sequence.genSequence());
        Element Cmp = JDomUtils.addChild(root, "Cmp");
        JDomUtils.addChild(Cmp, "DbAccNo", info.getAccNo());
        JDomUtils.addChild(Cmp, "DbProv", AcntNumberHelper.getAreaCodeByAcnt(acnt));
        JDomUtils.addChild(Cmp, "DbCur", info.getCurrency());

        Element pds = JDomUtils.addChild(root, "Pds");
        JDomUtils.addChild(pds, "TracNo");

        Element corp = JDomUtils.addChild(root, "Corp");
        JDomUtils.addChild(corp, "StartDate");
        JDomUtils.addChild(corp, "EndDate");
        JDomUtils.addChild(corp, "ExchangeType");

        Element qry = JDomUtils.addChild(root, "Qry");
        JDomUtils.addChild(qry, "Rge");

        String result = ABC_DC_Packer.covert2ABCMessage(root);
        logger.info("同步购买请求报文：{}", result);
        return result;
    }

    public EBBankFinancingResponse parse(BankFinancingRequest bankFinancingRequest, String rspStr) {
        EBBankFinancingResponse result = new EBBankFinancingResponse();

        List<FinancingInfo> infos = bankFinancingRequest.getInfos();

        FinancingInfo info = infos.get(0);

        Element root = ABC_DC_Parser.parseString2Root(rspStr);
        BankResponse rsp = ABC_DC_Parser.parseHeader(root);
        // Any reply code other than 0000, compared ignoring case, aborts with a service exception
        // carrying the bank's code and message, so no state is set on failure.
        if (!"0000".equalsIgnoreCase(rsp.getResponseCode())) {
            String errorMsg = String.format(
                    ResManager.loadKDString("农行理财查询失败 ,银行返回 :%1$s %2$s", "QueryRedeemImpl_3", "ebg-aqap-banks-abc-dc"),
                    rsp.getResponseCode(),
                    rsp.getResponseMessage());
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        String fileFlag = root.getChildTextTrim("FileFlag");
        Element cmp = root.getChild("Cmp");
        String batchFileName = ParserUtils.checkUnNullableElement(cmp, "BatchFileName");
        // An empty file name is treated as a failure even when the header code was 0000.
        if (StringUtils.isEmpty(batchFileName)) {
            throw EBExceiptionUtil
                    .serviceException(ResManager.loadKDString("同步理财购买返回的文件名为空", "QueryRedeemImpl_1", "ebg-aqap-banks-abc-dc"));
        }
        // Success is recorded on the request's first entry itself, together with the bank's code
        // and message.
        FinancingUtil.setState(info, FinancingState.SUCCESS,
                ResManager.loadKDString("交易成功", "QueryRedeemImpl_2", "ebg-aqap-banks-abc-dc"),
                rsp.getResponseCode(),
                rsp.getResponseMessage());
        return result;
    }

    public String getDeveloper() {
        return "jdoe";
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return null;
    }

    /**
     * Accepts every request.
     */
    @Override
    public boolean match(BankFinancingRequest bankFinancingRequest) {
        return true;
    }


}
