/*
 * Sends a notice request for one deposit item and records what the bank returns. pack logs in,
 * then builds a Transaction root with a common header and a request entity. That entity holds the
 * item's batch id, fixed account, deposit sequence number and amount, plus today's date as
 * Ntc_Set_Dt. recv strips the outer reply down to the bank message. parse checks the bank-level
 * result and maps Txn_St_IndCd onto the item's state; on success it also copies the bank's notice
 * id and journal number onto the item.
 */
package kd.ebg.aqap.banks.ccb.ccip.services.curandfixed.notice2cur;

import java.io.InputStream;
import java.time.LocalDate;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.services.CCBHCBankResponse;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonPacker;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonParser;
import kd.ebg.aqap.banks.ccb.ccip.services.LoginUtils;
import kd.ebg.aqap.banks.ccb.ccip.services.curandfixed.utils.PriCafUtil;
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
        LoginUtils.login(logger);
        List<CurAndFixedInfo> cafInfos = bankCurAndFixedRequest.getCafInfos();
        // Only the first item is packed; an empty list makes get(0) throw.
        CurAndFixedInfo curAndFixedInfo = cafInfos.get(0);

        Element root = new Element("Transaction");

        Element body = JDomExtUtils.addChild(root, "Transaction_Body");

        // The header code differs from the fixed-to-current class, while the entity code is the
        // same. The header sequence is new per call, and the entity is keyed by the batch sequence
        // id.
        Element headr = CommonPacker.packCommonHeader("P1CMSDP17", Sequence.genSequence());
        root.addContent(headr);

        Element req = CommonPacker.packComEntity("00000882", curAndFixedInfo.getBatchSeqId());
        body.addContent(req);
        JDomExtUtils.addChildCDData(req, "EBnk_SvAr_ID", "");
        JDomExtUtils.addChildCDData(req, "Entp_Py_Jrnl_No", curAndFixedInfo.getBatchSeqId());
        JDomExtUtils.addChildCDData(req, "Cash_Cst_Trm_AccNo", curAndFixedInfo.getFixedAccNo());
        // The item's reqNbr goes out as Dep_DepSeqNo. A successful parse overwrites reqNbr with
        // the bank's Bsn_Jrnl_No, so packing the same item again after success would send that
        // value instead.
        JDomExtUtils.addChildCDData(req, "Dep_DepSeqNo", curAndFixedInfo.getReqNbr());
        JDomExtUtils.addChildCDData(req, "Drw_Amt", curAndFixedInfo.getAmount());
        // The notice date is always the local system date at the moment pack runs, as eight digits
        // of year, month and day; no date is taken from the item.
        JDomExtUtils.addChildCDData(req, "Ntc_Set_Dt", PriCafUtil.getDateWzFormat(LocalDate.now(), "yyyyMMdd"));

        return JDomExtUtils.root2String(root, EBContext.getContext().getCharsetName());
    }

    @Override
    public EBBankCurAndFixedResponse parse(BankCurAndFixedRequest bankCurAndFixedRequest, String respStr) {
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(respStr);
        List<CurAndFixedInfo> cafInfos = bankCurAndFixedRequest.getCafInfos();
        CurAndFixedInfo curAndFixedInfo = cafInfos.get(0);
        if (!bankResp.isSuccess()) {
            // A bank-level failure throws before the body is read, leaving the item's state as it
            // was.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询余额银行返回失败。%s", "CurAndFixedImpl_4", "ebg-aqap-banks-ccb-ccip", new Object[0]), bankResp.getResponseCode() + bankResp.getResponseMessage()));
        }
        Element root = JDomExtUtils.string2Root(respStr, EBContext.getContext().getCharsetName());
        Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
        Element response = JDomExtUtils.getChildElement(body, "response");
        String status = JDomExtUtils.getChildText(response, "Txn_St_IndCd");
        // Both values are read for every reply but are stored on the item only when the status is
        // 01.
        String notifyId = JDomExtUtils.getChildText(response, "AdvDep_Set_ID");
        String bizReqNo = JDomExtUtils.getChildText(response, "Bsn_Jrnl_No");

        // 01 gives SUCCESS with blank code and message, and 03 gives UNKNOWN. Anything else, null
        // included since equalsIgnoreCase returns false for it, gives SUBMITED with the bank's
        // code and message.
        if ("01".equalsIgnoreCase(status)) {
            CAFUtil.setState(curAndFixedInfo, CurAndFixedState.SUCCESS, "", "", "");
            curAndFixedInfo.setNotifyId(notifyId);
            // This replaces the number that was sent as Dep_DepSeqNo with the bank's journal
            // number, so later steps on this item see the bank's value.
            curAndFixedInfo.setReqNbr(bizReqNo);
        } else if ("03".equalsIgnoreCase(status)) {
            CAFUtil.setState(curAndFixedInfo, CurAndFixedState.UNKNOWN, "", bankResp.getResponseCode(), bankResp.getResponseMessage());
        } else {
            CAFUtil.setState(curAndFixedInfo, CurAndFixedState.SUBMITED, "", bankResp.getResponseCode(), bankResp.getResponseMessage());
        }
        EBBankCurAndFixedResponse ebBankCurAndFixedResponse = new EBBankCurAndFixedResponse();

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
        // Unlike the other getters, this one returns a localized description, loaded by key
        // CurAndFixedImpl_3 from the ebg-aqap-banks-ccb-ccip resource group.
        return ResManager.loadKDString("通知存款支取通知录入", "CurAndFixedImpl_3", "ebg-aqap-banks-ccb-ccip", new Object[0]);
    }

    @Override
    public String recv(InputStream inputStream) {
        // The outer reply wraps the bank message; a failure here throws with code and message
        // joined without a separator.
        CCBHCBankResponse frontResp = CommonParser.getFrontResponse(super.recv(inputStream));
        if (!frontResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("示例前置机返回异常。%s", "CurAndFixedImpl_5", "ebg-aqap-banks-ccb-ccip", new Object[0]), frontResp.getResponseCode() + frontResp.getResponseMessage()));
        }

        return frontResp.getBankMsg();
    }
}
