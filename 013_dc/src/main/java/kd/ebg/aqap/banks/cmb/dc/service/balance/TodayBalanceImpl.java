/*
 * Queries the real-time balance of each account in a request through the bank's GetAccInfo service
 * and merges the results into one response. balance loops over the accounts and writes each one
 * into the shared request header before calling doBiz. pack and parse read the account and the
 * expected currency from that header. pack sends only the branch code and account number. parse
 * reads one NTQACINFZ element into a BalanceInfo holding the current, available and last-day
 * amounts. A service error for one account is logged and recorded as an error entry for that
 * account, and the other accounts are still queried.
 */
package kd.ebg.aqap.banks.cmb.dc.service.balance;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.area.CMBStore;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Packer;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Parser;
import kd.ebg.aqap.banks.cmb.dc.service.payment.company.ConfigHelper;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.CurrencyUtils;
import kd.ebg.aqap.common.model.BankAcnt;

import org.jdom.Element;

/**
 * 实时余额查询
 */
public class TodayBalanceImpl extends AbstractBalanceImpl implements
		IBalance {
	private static final EBGLogger logger = EBGLogger
			.getInstance().getLogger(TodayBalanceImpl.class);

	/**
	 * Only EBServiceException is caught per account; any other exception ends the whole call.
	 * Error entries use request.getBankCurrency(), while successful entries carry the currency the
	 * bank reported.
	 */
	public EBBankBalanceResponse balance(BankBalanceRequest request) {
		List<BankAcnt> bankAcntList = request.getBankAcntList();
        EBBankBalanceResponse ebBankBalanceResponse = new EBBankBalanceResponse();
        List<BalanceInfo> balanceInfos = new ArrayList<>(1);
        EBBankBalanceResponse response = null;
        for (BankAcnt bankAcnt : bankAcntList) {
            try {
                // 替换header里的acnt
                request.getHeader().setAcnt(bankAcnt);
                response = doBiz(request);
                balanceInfos.addAll(response.getBalances());
            } catch (EBServiceException e) {
            	logger.info("今日余额查询出错：", e);
                // 如果其中一个账户查询失败，不影响另外一个账户查询
                BalanceInfo balanceInfo = new BalanceInfo();
                balanceInfo.setBankAcnt(bankAcnt);
                balanceInfo.setBankCurrency(request.getBankCurrency());
                // Uses e.getMessage(), which carries the error text of the exception.
                balanceInfo.setError(String.format(ResManager.loadKDString("查询今日余额，银行返回错误：%s","TodayBalanceImpl_6","ebg-aqap-banks-cmb-dc",new Object[0]), e.getMessage()));
                balanceInfos.add(balanceInfo);
            }
        }

        ebBankBalanceResponse.setBalances(balanceInfos);
        return ebBankBalanceResponse;
	}

	@Override
	public boolean match(BankBalanceRequest request) {
		// Takes this implementation only for accounts that ConfigHelper does not list as cash pool
		// accounts. It reads request.getAcnt(), not the header account that balance rewrites per
		// loop pass.
		return !ConfigHelper.instance().isCashPoolAcnt(request.getAcnt().getAccNo());
	}

	public String pack(BankBalanceRequest request) {
		request.getHeader().getAcnt();
		return packNormalTodayBalance(request);
	}


	private String packNormalTodayBalance(BankBalanceRequest request) {
		BankAcnt acnt = request.getHeader().getAcnt();
		String accNo = acnt.getAccNo();

		// The branch number sent as BBKNBR is CMBStore's area code for the account.
		String branchNo = CMBStore.getInstance().getAreaCode(acnt);
		
		// Unlike the history query, this message carries no dates; only the branch and the account
		// identify the query.
		Element root = CMB_DC_Packer.packRoot("GetAccInfo");

		Element sdkacinfx = JDomUtils.addChild(root, "SDKACINFX");

		JDomUtils.addChild(sdkacinfx, "BBKNBR", branchNo);// 分行号
		JDomUtils.addChild(sdkacinfx, "ACCNBR", accNo);// 账号
		 
		// 发送银行
		EBContext context = EBContext.getContext();
		String encoding = context.getCharsetName();
		
		// Serialised in the context charset, the same charset parseNormalTodayBalance uses to read
		// the reply.
		return JDomUtils.root2String(root, encoding);
	}

	public EBBankBalanceResponse parse(BankBalanceRequest request,
			String responseStr) {
		request.getHeader().getAcnt();
		return parseNormalTodayBalance(request, responseStr);
	}

	private EBBankBalanceResponse parseNormalTodayBalance(
			BankBalanceRequest rqst, String rspStr) {
		EBContext context = EBContext.getContext();
		String encoding = context.getCharsetName();

		Element root = JDomUtils.string2Root(rspStr, encoding);

		BankResponse headRsp = CMB_DC_Parser.parseINFO(root);
		// Any response code other than "0" raises a service exception with the bank's code and
		// message before any amount is read.
		if (!"0".equalsIgnoreCase(headRsp.getResponseCode())) {
			String errorMsg = String.format(
					ResManager.loadKDString("招行响应码:%1$s;出错原因为:%2$s","TodayBalanceImpl_7","ebg-aqap-banks-cmb-dc",new Object[0]), 
					headRsp.getResponseCode(), headRsp.getResponseMessage());
			throw EBExceiptionUtil.serviceException(errorMsg);
		}

		// The reply is expected to hold an NTQACINFZ element, and only the first one is read.
		Element ntqacinfz = root.getChild("NTQACINFZ");

		String accNo = ntqacinfz.getChildTextTrim("ACCNBR");
		// ONLBLV feeds the current balance, AVLBLV the available balance and ACCBLV the last-day
		// balance. Each is converted with new BigDecimal, so a missing or non-numeric amount
		// throws a runtime exception rather than a service exception.
		String balance = ntqacinfz.getChildTextTrim("ONLBLV");
		String usableBalance = ntqacinfz.getChildTextTrim("AVLBLV");
		String currType = ntqacinfz.getChildTextTrim("CCYNBR");
		String accBalance = ntqacinfz.getChildTextTrim("ACCBLV");

		List<BalanceInfo> balances = new ArrayList<BalanceInfo>(1);
		BalanceInfo info = new BalanceInfo();
		balances.add(info);

		logger.info("解析到招行返回的'当前余额'为" + balance
				+ "元");
		info.setCurrentBalance(new BigDecimal(balance));

		logger.info("解析到招行返回的'上日余额'为" + accBalance
				+ "元");
		info.setLastDayAvlBalance(new BigDecimal(accBalance));

		logger.info("解析到招行返回的'可用余额'为"
				+ usableBalance + "元");
		info.setAvailableBalance(new BigDecimal(usableBalance));

		BankAcnt bankAcnt = new BankAcnt();
		info.setBankAcnt(bankAcnt);
		info.setBankCurrency(currType);
		// No time comes back with the balance, so its timestamp is the moment of parsing.
		info.setBalanceDateTime(LocalDateTime.now());

		bankAcnt.setAccNo(accNo);
		// The check runs after the entry is built, but a mismatch throws, so no balance is
		// returned. For example, querying in one currency an account the bank reports in another
		// gives an error naming both currencies, turned into names by CurrencyUtils. If doBiz lets
		// it through, balance records it as that account's error entry.
		if (!rqst.getHeader().getBankCurrency().equalsIgnoreCase(currType)) {
            throw EBExceiptionUtil.serviceException(String.format(
                    ResManager.loadKDString("查询币别(%1$s)与账户实际币别不符，请以'%2$s'作为余额查询的条件",
                    		"TodayBalanceImpl_8","ebg-aqap-banks-cmb-dc",new Object[0]),
                    CurrencyUtils.getCurrencyName(rqst.getHeader().getBankCurrency()),
                    CurrencyUtils.getCurrencyName(currType)));
        }
		return new EBBankBalanceResponse(balances);
	}

	public String getDeveloper() {
		return "";
	}

	public String getBizCode() {
		// Matches the root element name that packNormalTodayBalance builds.
		return "GetAccInfo";
	}

	public String getBizDesc() {
		return "";
	}

	@Override
	public void configFactory(ConnectionFactory factory) {
		super.configFactory(factory);
		// Sets the XML content type after the base configuration, matching the XML body the packer
		// produces.
		factory.setHttpHeader("Content-Type", "text/xml");
	}
}
