/*
 * Queries the bank's history balance service for each account in a request and merges the results
 * into one response. hisBalance loops over the accounts and writes each one into the shared
 * request header before calling doBiz, because pack reads the account from that header and not
 * from the loop. pack turns the header account, its branch code and the start and end dates into
 * an SDKNTQABINF XML message. parse turns the reply into one BalanceInfo per NTQABINFZ row. A
 * service error for one account becomes an error entry for that account, and the other accounts
 * are still queried.
 */
package kd.ebg.aqap.banks.cmb.dc.service.balance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.area.CMBStore;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Packer;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Parser;
import kd.ebg.aqap.banks.cmb.dc.service.payment.company.ConfigHelper;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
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
import kd.ebg.aqap.common.model.BankAcnt;

import org.jdom.Element;

/**
 * 获取历史余额
 */
public class HisBalanceImpl extends AbstractBalanceImpl implements
		IHisBalance {
	private static final EBGLogger log = EBGLogger.getInstance()
			.getLogger(HisBalanceImpl.class);
	/**
	 * Returns one combined list for all accounts. An account whose query throws EBServiceException
	 * gets a BalanceInfo holding only the account, the request currency and the error text. Any
	 * other exception type leaves the loop and ends the whole call. After the loop, the header
	 * still holds the last account.
	 */
	public EBBankBalanceResponse hisBalance(BankBalanceRequest request) {
		List<BankAcnt> bankAcntList = request.getBankAcntList();
        EBBankBalanceResponse ebBankBalanceResponse = new EBBankBalanceResponse();
        List<BalanceInfo> balanceInfos = new ArrayList<>(1);
        EBBankBalanceResponse response = null;
        for (BankAcnt bankAcnt : bankAcntList) {
            try {
                //替换header里的acnt
                request.getHeader().setAcnt(bankAcnt);
                response = doBiz(request);
                balanceInfos.addAll(response.getBalances());
            } catch (EBServiceException e) {
                //如果其中一个账户查询失败，不影响另外一个账户查询
                BalanceInfo balanceInfo = new BalanceInfo();
                balanceInfo.setBankAcnt(bankAcnt);
                balanceInfo.setBankCurrency(request.getBankCurrency());
                // Uses e.getMessage(), which carries the error text of the exception.
                balanceInfo.setError(String.format(ResManager.loadKDString("查询历史余额，银行返回错误：%s","HisBalanceImpl_6","ebg-aqap-banks-cmb-dc",new Object[0]), e.getMessage()));
                balanceInfos.add(balanceInfo);
            }
        }

        ebBankBalanceResponse.setBalances(balanceInfos);
        return ebBankBalanceResponse;
	}

	@Override
	public boolean match(BankBalanceRequest request) {
		// Takes this implementation only for accounts that ConfigHelper does not list as cash pool
		// accounts. It reads request.getAcnt(), not the header account that the loop rewrites.
		return !ConfigHelper.instance().isCashPoolAcnt(request.getAcnt().getAccNo());
	}

	public String pack(BankBalanceRequest request) {
		BankAcnt acnt = request.getHeader().getAcnt();
		String accNo = acnt.getAccNo();
		request.getHeader().getBankCurrency();

		// The branch number sent as BBKNBR is CMBStore's area code for the account, not a value
		// from the request.
		String branchNo = CMBStore.getInstance().getAreaCode(acnt);
		
		Element root = CMB_DC_Packer.packRoot("SDKNTQABINF");

		Element ntqabinfy = JDomUtils.addChild(root, "NTQABINFY");

		JDomUtils.addChild(ntqabinfy, "BBKNBR", branchNo);// 分行号
		JDomUtils.addChild(ntqabinfy, "ACCNBR", accNo);// 账号
		
		// Both dates use the pattern yyyyMMdd: a four-digit year, then a two-digit month and a
		// two-digit day, with no separators.
		JDomUtils.addChild(ntqabinfy, "BGNDAT", request.getStartDate()
				.format(DateTimeFormatter.ofPattern("yyyyMMdd")));// 日期
		JDomUtils.addChild(ntqabinfy, "ENDDAT", request.getEndDate().format(
				DateTimeFormatter.ofPattern("yyyyMMdd")));// 日期
		
		// 发送银行
		String encoding = EBContext.getContext().getCharsetName();

		// The message is serialised in the context charset, the same charset parse uses to read
		// the reply.
		return JDomUtils.root2String(root, encoding);
	}

	public EBBankBalanceResponse parse(BankBalanceRequest request,
			String responseStr) {
		String encoding = EBContext.getContext().getCharsetName();

		Element root = JDomUtils.string2Root(responseStr, encoding);

		BankResponse headRsp = CMB_DC_Parser.parseINFO(root);
		// Any response code other than "0" stops parsing and raises a service exception carrying
		// the bank's code and message. If doBiz lets it through, hisBalance turns it into an error
		// entry.
		if (!"0".equalsIgnoreCase(headRsp.getResponseCode())) {
			String errorMsg =String.format(ResManager.loadKDString("招行响应码:%1$s;出错原因为:%2$s","HisBalanceImpl_7","ebg-aqap-banks-cmb-dc",new Object[0]),  headRsp.getResponseCode(), headRsp.getResponseMessage());
			throw EBExceiptionUtil.serviceException(errorMsg);
		}

		// Each NTQABINFZ child of the root is one dated balance row; with none, the result list is
		// empty.
		List<Element> balanceList = root.getChildren("NTQABINFZ");
		List<BalanceInfo> balances =new ArrayList<BalanceInfo>(16); ;
		if(null != balanceList){
			balances = new ArrayList<BalanceInfo>(balanceList.size());
		}else{
			balances = new ArrayList<BalanceInfo>(16);
		}
		
		int i=0;
		
		if(balanceList != null){
			for (Element node : balanceList) {
				BalanceInfo info = new BalanceInfo();
				// The entry is added before its fields are filled. Any failure below throws out of
				// parse, so a partly filled list is never returned.
				balances.add(info);
				String accNo = node.getChildTextTrim("ACCNBR");
				String balance = node.getChildTextTrim("BALAMT");
				String blanceDateStr = node.getChildTextTrim("TRSDAT");
				log.info(
						"解析到招行返回的'历史余额'为" + balance + "");
				// BALAMT is converted with new BigDecimal, so a missing or non-numeric amount
				// throws a runtime exception that is not wrapped as a service exception here.
				info.setCurrentBalance(new BigDecimal(balance));
				BankAcnt bankAcnt = new BankAcnt();
				info.setBankAcnt(bankAcnt);
				// The currency comes from the request header, not from the reply row.
				info.setBankCurrency(request.getHeader().getBankCurrency());
				
				// 把查询出来的日期转换成本地的日期格式
				try {
					LocalDate balanceDate = LocalDate.parse(blanceDateStr,
							DateTimeFormatter.ofPattern("yyyyMMdd"));
					// The bank row carries only a date, so the time of day is the local time at
					// parsing.
					info.setBalanceDateTime(LocalDateTime.of(balanceDate,
							LocalTime.now()));
				} catch (Exception e) {
					// A TRSDAT value that does not fit yyyyMMdd is rethrown as a service exception
					// naming the bad text, with the parse error as its cause.
					throw EBExceiptionUtil
							.serviceException(
									String.format(ResManager.loadKDString("解析余额日期%s发生异常。","HisBalanceImpl_8","ebg-aqap-banks-cmb-dc",new Object[0]), blanceDateStr), e);
				}
				
				bankAcnt.setAccNo(accNo);
			}
		}
		
		
		return new EBBankBalanceResponse(balances);
		
	}

	public LocalDate limitDate() {
		// Reports the start of the Unix epoch as the limit date.
		return LocalDate.of(1970, 01, 01);
	}

	public String getDeveloper() {
		return "";
	}

	public String getBizCode() {
		// Matches the root element name that pack builds.
		return "SDKNTQABINF";
	}

	public String getBizDesc() {
		return ResManager.loadKDString("历史余额查询","HisBalanceImpl_5","ebg-aqap-banks-cmb-dc",new Object[0]);
	}
	
	@Override
	public void configFactory(ConnectionFactory factory) {
		super.configFactory(factory);
		// Sets the XML content type after the base configuration, matching the XML body pack
		// produces.
		factory.setHttpHeader("Content-Type", "text/xml");
	}

}
