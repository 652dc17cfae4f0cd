/*
 * Builds and reads the bank's XML query for the state of a single current-to-fixed deposit
 * transfer. pack logs in, then builds a Transaction root with a header (code P1CMSDP09 and a fresh
 * sequence) and a body entity that asks for the transfer by its date and batch sequence id. recv
 * unwraps the front-end reply and returns the bank message it carries, throwing if the front end
 * reports failure. parse checks bank success, reads the record count and the first LIST1 record,
 * and writes the resulting state onto the first request entry.
 */
package kd.ebg.aqap.banks.ccb.ccip.services.curandfixed.query;

import java.io.InputStream;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.services.CCBHCBankResponse;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonPacker;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonParser;
import kd.ebg.aqap.banks.ccb.ccip.services.LoginUtils;
import kd.ebg.aqap.banks.ccb.ccip.services.curandfixed.utils.PriCafUtil;
import kd.ebg.aqap.banks.ccb.ccip.utils.JDomExtUtils;
import kd.ebg.aqap.business.currentandfixed.QueryCurAndFixedBizType;
import kd.ebg.aqap.business.currentandfixed.atomic.AbstractQueryCAFImpl;
import kd.ebg.aqap.business.currentandfixed.atomic.IQueryCurAndFixed;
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

public class QueryCurAndFixedImpl extends AbstractQueryCAFImpl implements IQueryCurAndFixed {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(QueryCurAndFixedImpl.class);

	public String pack(BankCurAndFixedRequest bankCurAndFixedRequest) {
		//登陆
		LoginUtils.login(logger);

		List<CurAndFixedInfo> cafInfos = bankCurAndFixedRequest.getCafInfos();
		// Only the first entry is queried, so cafInfos must be non-empty or get(0) throws.
		CurAndFixedInfo curAndFixedInfo = cafInfos.get(0);
		Element root = new Element("Transaction");
		Element body = JDomExtUtils.addChild(root, "Transaction_Body");
		Element headr = CommonPacker.packCommonHeader("P1CMSDP09", Sequence.genSequence());
		root.addContent(headr);
		
		//--报文体
        Element req = CommonPacker.packComEntity("00000882", curAndFixedInfo.getBatchSeqId());
        body.addContent(req);
		//--交易类型
        QueryCurAndFixedBizType.findCodeByName(bankCurAndFixedRequest.getHeader().getSubBizType()).getCode();
        JDomExtUtils.addChildCDData(req, "FxDmTfr_Txn_TpCd", "1");
		//--查询开始日期和查询终止日期
        String date = PriCafUtil.getDateWzFormat(curAndFixedInfo.getTranDate().toLocalDate(), "yyyyMMdd");
        JDomExtUtils.addChildCDData(req, "Enqr_StDt", date);
        JDomExtUtils.addChildCDData(req, "Enqr_CODt", date);
        //--查询方流水号(付款)
        JDomExtUtils.addChildCDData(req, "Entp_Py_Jrnl_No", curAndFixedInfo.getBatchSeqId());
        return JDomExtUtils.root2String(root, EBContext.getContext().getCharsetName());
	}

	public EBBankCurAndFixedResponse parse(BankCurAndFixedRequest bankCurAndFixedRequest, String bankMsg) {
		CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(bankMsg);
		List<CurAndFixedInfo> cafInfos = bankCurAndFixedRequest.getCafInfos();
		CurAndFixedInfo curAndFixedInfo = cafInfos.get(0);
		
        // A bank-level failure throws before any state is written to the entry.
        if (!bankResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询余额银行返回失败。%s", "QueryCurAndFixedImpl_3",
                    "ebg-aqap-banks-ccb-ccip", new Object[0]), bankResp.getResponseCode()+bankResp.getResponseMessage()));
        }
		
		Element root = JDomExtUtils.string2Root(bankMsg, EBContext.getContext().getCharsetName());
		Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
		Element response = JDomExtUtils.getChildElement(body, "response");
		Element head = JDomExtUtils.getChildElement(root, "Transaction_Header");
		JDomExtUtils.getChildText(head, "SYS_TX_STATUS");
		String recNum = JDomExtUtils.getChildText(response, "Rvl_Rcrd_Num"); //返回记录数
		//查询记录为空时
		if ("0".equalsIgnoreCase(recNum)) {
			CAFUtil.setState(curAndFixedInfo, CurAndFixedState.UNKNOWN, ResManager.loadKDString("<Check>未查询到该笔业务</Check>", "QueryCurAndFixedImpl_1",
					"ebg-aqap-banks-ccb-ccip", new Object[0]), bankResp.getResponseCode(), bankResp.getResponseMessage());
		} 
		else {
			List<Element> resultList = response.getChildren("LIST1");
			// Only the first LIST1 record is read. If the count is non-zero but no LIST1 exists,
			// get(0) throws.
			Element list = resultList.get(0);
			String rate = list.getChildTextTrim("IntRt");
			String status = list.getChildTextTrim("Txn_St_IndCd");
			String trm_exDat = list.getChildTextTrim("Trm_ExDat");
			String opendate = list.getChildTextTrim("ValDt");
			// Status 01 gives SUCCESS and copies the rate and the maturity date, with the value
			// date used as both open and rate date. 03 gives UNKNOWN, and any other code leaves
			// the entry SUBMITED.
			if ("01".equalsIgnoreCase(status)) {
				CAFUtil.setState(curAndFixedInfo, CurAndFixedState.SUCCESS, "", "", "");
				curAndFixedInfo.setRate(rate);
				curAndFixedInfo.setEndDate(trm_exDat);
				curAndFixedInfo.setOpenDate(opendate);
				curAndFixedInfo.setRateDate(opendate);
			} else if ("03".equalsIgnoreCase(status)) {
				CAFUtil.setState(curAndFixedInfo, CurAndFixedState.UNKNOWN, "", bankResp.getResponseCode(), bankResp.getResponseMessage());
			} else {
				CAFUtil.setState(curAndFixedInfo, CurAndFixedState.SUBMITED, "", bankResp.getResponseCode(), bankResp.getResponseMessage());
			}
		}
		EBBankCurAndFixedResponse ebBankCurAndFixedResponse = new EBBankCurAndFixedResponse();
		// The whole request list is returned, with only its first entry updated.
		ebBankCurAndFixedResponse.setDetails(cafInfos);
		return ebBankCurAndFixedResponse;
	}

	public String getDeveloper() {
		return null;
	}

	public String getBizCode() {
		return null;
	}

	public String getBizDesc() {
		return null;
	}

	@Override
	public String recv(InputStream inputStream) {
		// The base class reads the raw stream. The front-end envelope is then checked before its
		// bank message is used.
		String str = super.recv(inputStream);
		CCBHCBankResponse frontResp = CommonParser.getFrontResponse(str);
		if (!frontResp.isSuccess()) {
			throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("示例前置机返回异常。%s", "QueryCurAndFixedImpl_4",
					"ebg-aqap-banks-ccb-ccip", new Object[0]), frontResp.getResponseCode()+frontResp.getResponseMessage()));
		}
		// The caller gets the inner bank message, not the front-end wrapper.
		str = frontResp.getBankMsg();
		return str;
	}
}
