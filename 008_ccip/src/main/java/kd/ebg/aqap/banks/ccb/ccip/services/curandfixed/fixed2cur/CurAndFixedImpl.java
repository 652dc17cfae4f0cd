/*
 * Builds and reads the XML exchange for a single fixed-to-current transfer item. pack logs in,
 * then writes a Transaction root holding a common header and a Transaction_Body. That body's
 * request entity carries the accounts, currency, amount and two fixed codes of the first item in
 * the request. recv unwraps the raw reply into the inner bank message, and parse checks that
 * message's bank-level result before mapping Txn_St_IndCd onto the item's state. The list of items
 * handed in is returned as the response details, so the caller sees the updated first item.
 */
package kd.ebg.aqap.banks.ccb.ccip.services.curandfixed.fixed2cur;

import java.io.InputStream;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.services.CCBHCBankResponse;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonPacker;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonParser;
import kd.ebg.aqap.banks.ccb.ccip.services.LoginUtils;
import kd.ebg.aqap.banks.ccb.ccip.utils.JDomExtUtils;
import kd.ebg.aqap.business.currentandfixed.atomic.AbstractCAFImpl;
import kd.ebg.aqap.business.currentandfixed.atomic.ICurAndFixed;
import kd.ebg.aqap.business.currentandfixed.bank.BankCurAndFixedRequest;
import kd.ebg.aqap.business.currentandfixed.bank.EBBankCurAndFixedResponse;
import kd.ebg.aqap.business.currentandfixed.util.CAFUtil;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.entity.biz.status.CurAndFixedState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.CurAndFixedInfo;

import org.jdom.Element;

public class CurAndFixedImpl extends AbstractCAFImpl implements ICurAndFixed {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(CurAndFixedImpl.class);

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public String pack(BankCurAndFixedRequest bankCurAndFixedRequest) {
        // Login runs on every pack call, before any element is built.
        LoginUtils.login(logger);
        List<CurAndFixedInfo> cafInfos = bankCurAndFixedRequest.getCafInfos();
        // Only the first item is sent, and later items in the list are not read here; an empty
        // list makes get(0) throw before anything is built.
        CurAndFixedInfo curAndFixedInfo = cafInfos.get(0);

        Element root = new Element("Transaction");

        Element body = JDomExtUtils.addChild(root, "Transaction_Body");

        // The header gets a fixed transaction code and a fresh sequence number on each call. The
        // entity below is keyed by the item's batch sequence id, which is also sent as
        // Entp_Py_Jrnl_No.
        Element headr = CommonPacker.packCommonHeader("P1CMSDP13", Sequence.genSequence());
        root.addContent(headr);

        Element req = CommonPacker.packComEntity("00000882", curAndFixedInfo.getBatchSeqId());
        body.addContent(req);
        JDomExtUtils.addChildCDData(req, "EBnk_SvAr_ID", "");
        JDomExtUtils.addChildCDData(req, "Entp_Py_Jrnl_No", curAndFixedInfo.getBatchSeqId());
        JDomExtUtils.addChildCDData(req, "Cash_Cst_Trm_AccNo", curAndFixedInfo.getFixedAccNo());
        JDomExtUtils.addChildCDData(req, "Dep_DepSeqNo", curAndFixedInfo.getReqNbr());
        JDomExtUtils.addChildCDData(req, "CcyCd", curAndFixedInfo.getCurrency());
        JDomExtUtils.addChildCDData(req, "Cash_Cst_Crn_AccNo", curAndFixedInfo.getAccNo());
        // FxDmTfr_Txn_TpCd and FxDmTfr_Drw_CgyCd are literals, so every item goes out with the
        // same two codes whatever its own data.
        JDomExtUtils.addChildCDData(req, "FxDmTfr_Txn_TpCd", "3");
        JDomExtUtils.addChildCDData(req, "Drw_Amt", curAndFixedInfo.getAmount());
        JDomExtUtils.addChildCDData(req, "FxDmTfr_Drw_CgyCd", "1");

        // The tree is written with the charset of the current context, and parse reads the reply
        // back with that same context charset.
        return JDomExtUtils.root2String(root, EBContext.getContext().getCharsetName());
    }

    @Override
    public EBBankCurAndFixedResponse parse(BankCurAndFixedRequest bankCurAndFixedRequest, String respStr) {
        // The bank-level result is checked before the body is read. A failed reply throws with its
        // code and message joined without a separator (code E01 and message X give E01X), and no
        // item state is set.
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(respStr);
        List<CurAndFixedInfo> cafInfos = bankCurAndFixedRequest.getCafInfos();
        CurAndFixedInfo curAndFixedInfo = cafInfos.get(0);
        if (!bankResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询余额银行返回失败。%s", "CurAndFixedImpl_4", "ebg-aqap-banks-ccb-ccip", new Object[0]), bankResp.getResponseCode() + bankResp.getResponseMessage()));
        }
        Element root = JDomExtUtils.string2Root(respStr, EBContext.getContext().getCharsetName());
        Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
        Element response = JDomExtUtils.getChildElement(body, "response");
        // Only Txn_St_IndCd decides the outcome; the bank's code and message are copied onto the
        // item only for the non-success branches.
        String status = JDomExtUtils.getChildText(response, "Txn_St_IndCd");
        JDomExtUtils.getChildText(response, "FXDMTFR_TAMT");
        JDomExtUtils.getChildText(response, "ACM_INT_TAMT");
        JDomExtUtils.getChildText(response, "Part_Rtrv_Af_Amt");

        // 01 gives SUCCESS with blank code and message, and 03 gives UNKNOWN. Any other value
        // gives SUBMITED, and so does a null status, because equalsIgnoreCase returns false for
        // null.
        if ("01".equalsIgnoreCase(status)) {
            CAFUtil.setState(curAndFixedInfo, CurAndFixedState.SUCCESS, "", "", "");
        } else if ("03".equalsIgnoreCase(status)) {
            CAFUtil.setState(curAndFixedInfo, CurAndFixedState.UNKNOWN, "", bankResp.getResponseCode(), bankResp.getResponseMessage());
        } else {
            CAFUtil.setState(curAndFixedInfo, CurAndFixedState.SUBMITED, "", bankResp.getResponseCode(), bankResp.getResponseMessage());
        }
        EBBankCurAndFixedResponse ebBankCurAndFixedResponse = new EBBankCurAndFixedResponse();

        // The details are the request's own list, so the first item updated above is what the
        // caller receives.
        ebBankCurAndFixedResponse.setDetails(cafInfos);
        return ebBankCurAndFixedResponse;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public String recv(InputStream inputStream) {
        // super.recv supplies the raw reply text; its outer wrapper is checked here and only the
        // inner bank message is returned.
        CCBHCBankResponse frontResp = CommonParser.getFrontResponse(super.recv(inputStream));
        if (!frontResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("示例前置机返回异常。%s", "CurAndFixedImpl_5", "ebg-aqap-banks-ccb-ccip", new Object[0]), frontResp.getResponseCode() + frontResp.getResponseMessage()));
        }

        return frontResp.getBankMsg();
    }
}
