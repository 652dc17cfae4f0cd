/*
 * Builds the balance query for transaction code 200108 and reads the bank's reply into one balance
 * record. pack fills the common header with the current bank request sequence, adds the account
 * number and bank currency to the body, serializes the XML and wraps it through
 * Common.createCommonMsg. parse undoes that wrapping with Common.parseRecvMsg, rejects any head
 * response code other than 0_0000, and builds one BalanceInfo from the head timestamp and the body
 * amounts. Both directions use the charset held in the request context.
 */
package kd.ebg.aqap.banks.bcs.dc.service.balance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bcs.dc.util.Common;
import kd.ebg.aqap.banks.bcs.dc.util.Packer;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.BankAcnt;

import org.jdom.Element;

/**
 * 查询余额
 */
public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {
	@Override
	public String pack(BankBalanceRequest request) {
		//银行账号/账号属性
		BankAcnt acnt = request.getAcnt();

		// The sequence comes from the shared request context, so pack must run inside a context
		// that has already assigned a bank request sequence.
		String req_no = RequestContextUtils.getRequestContext().getBankRequestSeq();
		String tr_code = "200108";
		Element ap = Packer.createCommonHead(tr_code,req_no,"0");
		Element body = ap.getChild("body"); 
		JDomUtils.addChild(body,"acno",acnt.getAccNo());
		JDomUtils.addChild(body,"cur_code",request.getBankCurrency());
		String encoding = RequestContextUtils.getCharset();
		String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap,encoding);
		// The returned string is the wrapped message, not the bare XML, and parse expects the same
		// wrapping on the reply.
		xmlMsg=Common.createCommonMsg(xmlMsg);
		return xmlMsg;
	}

	@Override
	public EBBankBalanceResponse parse(BankBalanceRequest request, String rspStr) {
		String encoding = RequestContextUtils.getCharset();
		rspStr = Common.parseRecvMsg(rspStr);
		Element ap = JDomUtils.string2Root(rspStr,encoding);
		Element head = ap.getChild("head");
		BankResponse response = Common.parseBankResponse(head);
		// Any code other than "0_0000" throws a service exception carrying both the bank's code
		// and its message, so no partial balance is returned.
		if(!"0_0000".equals(response.getResponseCode())){
			throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("余额查询失败，原因：%1$s,%2$s",
					"TodayBalanceImpl_3","ebg-aqap-banks-bcs-dc",new Object[0]),response.getResponseCode(), response.getResponseMessage()));
		}
		// The balance timestamp is taken from the head's accounting date and time, not from any
		// body field.
		String tr_acdt = head.getChildTextTrim("tr_acdt");
		String tr_time = head.getChildTextTrim("tr_time");
		Element body = ap.getChild("body");
		String acno         = body.getChildTextTrim("acno");// 账号
		String cur_code     = body.getChildTextTrim("cur_code");// 币种
		String acname       = body.getChildTextTrim("acname");// 账号名称
		String balance      = body.getChildTextTrim("balance");// 账户余额
		String use_balance  = body.getChildTextTrim("use_balance");// 可用余额
		String freeze_bal   = body.getChildTextTrim("freeze_bal");// 冻结金额

		BalanceInfo balanceInfo =new BalanceInfo();
		// Account and currency are copied from the request rather than from the echoed body
		// values.
		balanceInfo.setBankAcnt(request.getAcnt());
		balanceInfo.setBankCurrency(request.getBankCurrency());

		try {
			// Concatenating an 8-digit date and a 6-digit time gives the 14 characters the pattern
			// expects; a missing element yields text such as "null..." that fails to parse and is
			// rethrown as a service exception.
			balanceInfo.setBalanceDateTime(LocalDateTime.parse(tr_acdt+tr_time, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
		} catch (Exception e) {
			throw EBExceiptionUtil.serviceException(ResManager.loadKDString("余额日期转换异常",
					"TodayBalanceImpl_1","ebg-aqap-banks-bcs-dc",new Object[0]),e);
		}
		// An empty amount leaves that balance unset, but a non-numeric value still throws from the
		// BigDecimal constructor.
		if(!StringUtils.isEmpty(balance)) {
			balanceInfo.setCurrentBalance(new BigDecimal(balance));// 账户余额
		}

		if(!StringUtils.isEmpty(use_balance)) {
			balanceInfo.setAvailableBalance(new BigDecimal(use_balance));// 可用余额
		}
		return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));
	}

	@Override
	public String getDeveloper() {
		return "dev";
	}

	@Override
	public String getBizCode() {
		// Must match the tr_code that pack sends.
		return "200108";
	}

	@Override
	public String getBizDesc() {
		return ResManager.loadKDString("查询账户核心余额","TodayBalanceImpl_2","ebg-aqap-banks-bcs-dc",new Object[0]);
	}
}
