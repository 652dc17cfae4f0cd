/*
 * Builds and reads the bank XML for moving funds from a current account into a notice deposit
 * through the front-end machine, handling only the first CurAndFixedInfo of a request. pack logs
 * in and builds a Transaction with header code P1CMSDP17 and a body of accounts, currency, amount,
 * a two-way term code and today's value date. recv strips and checks the front-end envelope. parse
 * checks bank success, maps Txn_St_IndCd onto the first info object and returns the request's list
 * as details.
 */
package kd.ebg.aqap.banks.ccb.ccip.services.curandfixed.cur2notice;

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

    /**
     * Only used as the logger passed to LoginUtils.login in pack.
     */
    private EBGLogger logger = EBGLogger.getInstance().getLogger(CurAndFixedImpl.class);

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public String pack(BankCurAndFixedRequest bankCurAndFixedRequest) {
        // Login runs on each pack call before the message is assembled.
        LoginUtils.login(logger);
        List<CurAndFixedInfo> cafInfos = bankCurAndFixedRequest.getCafInfos();
        // Only the first info is sent; an empty list throws from List.get.
        CurAndFixedInfo curAndFixedInfo = cafInfos.get(0);

        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");
        // Each call gets a fresh sequence for the header.
        Element headr = CommonPacker.packCommonHeader("P1CMSDP17", Sequence.genSequence());
        root.addContent(headr);
        // The batch sequence id feeds both the common entity and the journal number field below.
        Element req = CommonPacker.packComEntity("00000882",curAndFixedInfo.getBatchSeqId());
        body.addContent(req);

        JDomExtUtils.addChildCDData(req, "EBnk_SvAr_ID", "");
        JDomExtUtils.addChildCDData(req, "Entp_Py_Jrnl_No", curAndFixedInfo.getBatchSeqId());
        JDomExtUtils.addChildCDData(req, "Cash_Cst_Crn_AccNo", curAndFixedInfo.getAccNo());
        JDomExtUtils.addChildCDData(req, "Cash_Cst_Trm_AccNo", curAndFixedInfo.getFixedAccNo());
        JDomExtUtils.addChildCDData(req, "CcyCd", curAndFixedInfo.getCurrency());
        // Fixed codes sent unchanged on every request; only the account, currency, term and amount
        // come from the info object.
        JDomExtUtils.addChildCDData(req, "UnvsWd_Ind", "1");
        JDomExtUtils.addChildCDData(req, "IntRt_CgyCd", "7");
        JDomExtUtils.addChildCDData(req, "FxDmTfr_Txn_TpCd", "4");
        JDomExtUtils.addChildCDData(req, "CshMgt_Dep_TpCd", "3");
        JDomExtUtils.addChildCDData(req, "Dep_Ctlg_ECD", "5J");
        //存期为01时传0201，其余一律传0202
        String depositTermValue = curAndFixedInfo.getDepositTermValue();
        // Any value other than "01", including null or an unrecognised term, falls into "0202";
        // for example "03" is sent as "0202".
        JDomExtUtils.addChildCDData(req, "Dep_Trm_Cd", "01".equalsIgnoreCase(depositTermValue) ? "0201" : "0202");
        JDomExtUtils.addChildCDData(req, "FxDmTfr_Dep_Amt", curAndFixedInfo.getAmount());
        // Today's server date, written as eight digits: year, month, day.
        JDomExtUtils.addChildCDData(req, "ValDt", PriCafUtil.getDateWzFormat(LocalDate.now(), "yyyyMMdd"));
        JDomExtUtils.addChildCDData(req, "FxDmTfr_Drw_CgyCd", "1");

        // parse decodes the reply with the same context charset.
        return JDomExtUtils.root2String(root, EBContext.getContext().getCharsetName());
    }

    @Override
    public EBBankCurAndFixedResponse parse(BankCurAndFixedRequest bankCurAndFixedRequest, String responseStr) {

        // A bank-level failure throws, reporting code and message concatenated with no separator.
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(responseStr);
        List<CurAndFixedInfo> cafInfos = bankCurAndFixedRequest.getCafInfos();
        CurAndFixedInfo curAndFixedInfo = cafInfos.get(0);

        if (!bankResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("查询余额银行返回失败。%s", "CurAndFixedImpl_4", "ebg-aqap-banks-ccb-ccip", new Object[0]), bankResp.getResponseCode() + bankResp.getResponseMessage()));
        }

        Element root = JDomExtUtils.string2Root(responseStr, EBContext.getContext().getCharsetName());
        Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
        Element response = JDomExtUtils.getChildElement(body, "response");

        JDomExtUtils.getChildText(response, "ExDat");
        String status = JDomExtUtils.getChildText(response, "Txn_St_IndCd");
        JDomExtUtils.getChildText(response, "BkltNo");
        String depSeqNo = JDomExtUtils.getChildText(response, "Dep_DepSeqNo");
        // Status "01" sets success and saves Dep_DepSeqNo as the request number. "03" sets
        // unknown. Every other value, including a missing element read as null, sets submitted,
        // keeping the bank's code and message.
        if("01".equalsIgnoreCase(status)) {
            CAFUtil.setState(curAndFixedInfo, CurAndFixedState.SUCCESS, "", "", "");
            curAndFixedInfo.setReqNbr(depSeqNo);
        } else if("03".equalsIgnoreCase(status)) {
            CAFUtil.setState(curAndFixedInfo, CurAndFixedState.UNKNOWN, "", bankResp.getResponseCode(), bankResp.getResponseMessage());
        } else {
            CAFUtil.setState(curAndFixedInfo, CurAndFixedState.SUBMITED, "", bankResp.getResponseCode(), bankResp.getResponseMessage());
        }

        EBBankCurAndFixedResponse ebBankCurAndFixedResponse = new EBBankCurAndFixedResponse();
        // The request's own list is returned, now carrying the state on its first entry.
        ebBankCurAndFixedResponse.setDetails(cafInfos);

        return ebBankCurAndFixedResponse;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Returns null, while pack's header uses P1CMSDP17.
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public String recv(InputStream inputStream){
        // The parent class reads the stream, and the front-end result is checked here. A failure
        // throws with code and message joined. Otherwise only the inner bank message is passed on.
        CCBHCBankResponse frontResp = CommonParser.getFrontResponse(super.recv(inputStream));
        if (!frontResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("青禾前置机返回异常。%s", "CurAndFixedImpl_5", "ebg-aqap-banks-ccb-ccip", new Object[0]), frontResp.getResponseCode() + frontResp.getResponseMessage()));
        }
        return frontResp.getBankMsg();
    }
}
