/*
 * Builds and reads the exchange for a notice withdrawal on one item. pack logs in and writes a
 * Transaction root with a common header and a request entity. In that entity only the batch
 * sequence id, the fixed and current account numbers, the currency and a constant
 * FxDmTfr_Drw_CgyCd carry values. recv returns the inner bank message once the outer reply reports
 * success. parse checks the bank-level result, maps Txn_St_IndCd onto the item's state and returns
 * the request's own list as the details.
 */
package kd.ebg.aqap.banks.ccb.ccip.services.curandfixed.notice2cur;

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

public class WithDrawNotiiImpl extends AbstractCAFImpl implements ICurAndFixed {
    /**
     * Handed to LoginUtils.login on each pack call.
     */
    private EBGLogger logger = EBGLogger.getInstance().getLogger(WithDrawNotiiImpl.class);

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public String pack(BankCurAndFixedRequest bankCurAndFixedRequest) {
        LoginUtils.login(logger);
        List<CurAndFixedInfo> cafInfos = bankCurAndFixedRequest.getCafInfos();
        // Only the first item is sent; an empty list makes get(0) throw before any element exists.
        CurAndFixedInfo curAndFixedInfo = cafInfos.get(0);

        Element root = new Element("Transaction");

        Element body = JDomExtUtils.addChild(root, "Transaction_Body");

        // The header code is specific to this operation, while the entity code and the batch-id
        // key match the other pack methods; the header sequence number is new on each call.
        Element headr = CommonPacker.packCommonHeader("P1CMSDP19", Sequence.genSequence());
        root.addContent(headr);

        Element req = CommonPacker.packComEntity("00000882", curAndFixedInfo.getBatchSeqId());
        body.addContent(req);
        JDomExtUtils.addChildCDData(req, "EBnk_SvAr_ID", "");
        JDomExtUtils.addChildCDData(req, "Entp_Py_Jrnl_No", curAndFixedInfo.getBatchSeqId());
        JDomExtUtils.addChildCDData(req, "Cash_Cst_Trm_AccNo", curAndFixedInfo.getFixedAccNo());
        JDomExtUtils.addChildCDData(req, "Cash_Cst_Crn_AccNo", curAndFixedInfo.getAccNo());
        JDomExtUtils.addChildCDData(req, "CcyCd", curAndFixedInfo.getCurrency());
        // Unlike the notice-entry request, no deposit sequence number or date is taken from the
        // item. These tags and the notice tags below are still written, empty, so each one appears
        // in the message.
        JDomExtUtils.addChildCDData(req, "Dep_DepSeqNo", "");
        JDomExtUtils.addChildCDData(req, "FxDmTfr_Drw_CgyCd", "1");
        JDomExtUtils.addChildCDData(req, "Ntc_Set_Dt", "");
        JDomExtUtils.addChildCDData(req, "Ntc_Drw_Dt", "");
        JDomExtUtils.addChildCDData(req, "AdvDep_Drw_MtdCd", "");
        JDomExtUtils.addChildCDData(req, "Ntc_IndCd", "");
        JDomExtUtils.addChildCDData(req, "Ntc_Drw_Amt", "");

        // The tree is written with the context charset, and parse reads the reply with that same
        // charset.
        return JDomExtUtils.root2String(root, EBContext.getContext().getCharsetName());
    }

    @Override
    public EBBankCurAndFixedResponse parse(BankCurAndFixedRequest bankCurAndFixedRequest, String respStr) {
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(respStr);
        List<CurAndFixedInfo> cafInfos = bankCurAndFixedRequest.getCafInfos();
        CurAndFixedInfo curAndFixedInfo = cafInfos.get(0);
        // A bank-level failure throws with code and message joined, before the body is read, so
        // the item keeps its earlier state.
        if (!bankResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询余额银行返回失败。%s", "WithDrawNotiiImpl_2", "ebg-aqap-banks-ccb-ccip", new Object[0]), bankResp.getResponseCode() + bankResp.getResponseMessage()));
        }
        Element root = JDomExtUtils.string2Root(respStr, EBContext.getContext().getCharsetName());
        Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
        Element response = JDomExtUtils.getChildElement(body, "response");
        String status = JDomExtUtils.getChildText(response, "Txn_St_IndCd");
        JDomExtUtils.getChildText(response, "FXDMTFR_TAMT");
        JDomExtUtils.getChildText(response, "ACM_INT_TAMT");
        JDomExtUtils.getChildText(response, "Part_Rtrv_Af_Amt");

        // 01 gives SUCCESS with blank code and message, and 03 gives UNKNOWN. Any other value, or
        // a null status since equalsIgnoreCase returns false for it, gives SUBMITED with the
        // bank's code and message.
        if ("01".equalsIgnoreCase(status)) {
            CAFUtil.setState(curAndFixedInfo, CurAndFixedState.SUCCESS, "", "", "");
        } else if ("03".equalsIgnoreCase(status)) {
            CAFUtil.setState(curAndFixedInfo, CurAndFixedState.UNKNOWN, "", bankResp.getResponseCode(), bankResp.getResponseMessage());
        } else {
            CAFUtil.setState(curAndFixedInfo, CurAndFixedState.SUBMITED, "", bankResp.getResponseCode(), bankResp.getResponseMessage());
        }
        EBBankCurAndFixedResponse ebBankCurAndFixedResponse = new EBBankCurAndFixedResponse();

        // The details are the request's own list, so the caller receives the first item as just
        // updated.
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
        // super.recv supplies the raw reply text. A failed outer response throws with code and
        // message joined; otherwise only the inner bank message is returned.
        CCBHCBankResponse frontResp = CommonParser.getFrontResponse(super.recv(inputStream));
        if (!frontResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("示例前置机返回异常。%s", "WithDrawNotiiImpl_3", "ebg-aqap-banks-ccb-ccip", new Object[0]), frontResp.getResponseCode() + frontResp.getResponseMessage()));
        }

        return frontResp.getBankMsg();
    }
}
