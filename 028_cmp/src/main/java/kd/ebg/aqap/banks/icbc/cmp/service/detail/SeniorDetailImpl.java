/*
 * Fetches account statement lines through the bank's QHISD transaction and converts them into
 * DetailInfo records. pack builds the XML request from the account, date range, currency and the
 * next-page tag. parse decodes the reply, checks the return code and the account number, then maps
 * each rd record to amounts, counterparty, explanation, times, transfer type and receipt number.
 * hisDetail drives paging by calling doBiz repeatedly and copying each reply's page number and
 * NextTag back onto the same request. detail reuses that path, and configFactory sets the
 * form-urlencoded content type for the connection.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.detail;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Packer;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Parser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.detail.utils.DetailSysFiled;
import kd.ebg.aqap.common.constant.PropertiesConstants;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.framework.utils.ParserUtils;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.utils.StrUtil;

import org.jdom.Element;

/**
 * 工行高级明细查询（QHISD）
 */

public class SeniorDetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
	private static final EBGLogger logger = EBGLogger.getInstance().getLogger(SeniorDetailImpl.class);

	@Override
	public void configFactory(ConnectionFactory factory) {
		super.configFactory(factory);
		// The content type is set after the parent configuration has run.
		factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
	}

	@Override
	public EBBankDetailResponse hisDetail(BankDetailRequest request) {
		EBBankDetailResponse response = new EBBankDetailResponse();
		EBBankDetailResponse tempResponse = doBiz(request);
		response.setDetails(tempResponse.getDetails());
		// The size check also ends the loop when the bank returns an empty page that still carries
		// a NextTag.
		while (!tempResponse.isLastPage() && tempResponse.getDetails().size() > 0) {
			// parse returns the request's page number plus one together with the bank's NextTag.
			// Copying both onto the request makes the next doBiz call ask for the following page,
			// so the caller's request ends up holding the last page's values.
			request.setPageNum(tempResponse.getPageNum());
			request.setNextPageTag(tempResponse.getNextPageTag());
			tempResponse = doBiz(request);
			response.getDetails().addAll(tempResponse.getDetails());
		}

		return response;
	}

	@Override
	public EBBankDetailResponse detail(BankDetailRequest request) {
		return hisDetail(request);
	}

	@Override
	public boolean match(BankDetailRequest request) {
		return super.match(request);
	}

	@Override
	public String pack(BankDetailRequest request) {
		Element root = ICBC_CMP_Packer.createICBCCMPRoot("QHISD");

		Element eb = root.getChild("eb");
		Element in = JDomUtils.addChild(eb, "in");
		JDomUtils.addChild(in, "AccNo", request.getHeader().getAcnt().getAccNo());
		// Both dates go out as yyyyMMdd through BASIC_ISO_DATE.
		JDomUtils.addChild(in, "BeginDate", request.getStartDate().format(DateTimeFormatter.BASIC_ISO_DATE));
		JDomUtils.addChild(in, "EndDate", request.getEndDate().format(DateTimeFormatter.BASIC_ISO_DATE));
		// These amount bounds and the empty filter fields are sent unchanged with every query;
		// nothing in the request sets them.
		JDomUtils.addChild(in, "MinAmt", "1");
		JDomUtils.addChild(in, "MaxAmt", "999999999999999");
		JDomUtils.addChild(in, "BankType", "");
		// On later pages this holds the tag hisDetail copied from the previous reply.
		JDomUtils.addChild(in, "NextTag", request.getNextPageTag());
		JDomUtils.addChild(in, "CurrType", request.getHeader().getBankCurrency());
		JDomUtils.addChild(in, "DueBillNo", "");
		JDomUtils.addChild(in, "AcctSeq", "");
		JDomUtils.addChild(in, "ComplementFlag", "");

		String encoding = EBContext.getContext().getCharsetName();

		String msg = JDomUtils.root2String(root, encoding);
		return ICBC_CMP_Packer.createMessageWithHead(msg, "QHISD", "0.0.1.0");
	}

	@Override
	public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {

		String rspStrDecoded = ICBC_CMP_Parser.decodeRsp(responseStr, true);

		List<DetailInfo> detailList = new ArrayList<>(16);

		BankAcnt acnt = request.getHeader().getAcnt();

		String encoding = EBContext.getContext().getCharsetName();
		Element root = JDomUtils.string2Root(rspStrDecoded, encoding);
		Element eb = root.getChild("eb");
		Element out = eb.getChild("out");
		Element pub = eb.getChild("pub");
		pub.getChildText("fSeqno");
		BankResponse headRsp = ICBC_CMP_Parser.parseHeader(pub);
		// Any code other than "0" is a failure, except the two no-data codes below. The failure
		// text joins the code and the message with a space.
		if (!"0".equalsIgnoreCase(headRsp.getResponseCode())) {
			// 这两个返回码按无明细处理
			if ("B0116".equalsIgnoreCase(headRsp.getResponseCode())
					|| "310211".equalsIgnoreCase(headRsp.getResponseCode())) {
				return new EBBankDetailResponse(detailList);
			}

			String errMsg = String.format(ResManager.loadKDString("当日明细查询失败 :%s", "SeniorDetailImpl_7",
					"ebg-aqap-banks-icbc-cmp", new Object[0]),
					StrUtil.join(" ", headRsp.getResponseCode(), headRsp.getResponseMessage()));
			throw EBExceiptionUtil.serviceException(errMsg);
		}

		String accNo = out.getChildTextTrim("AccNo");
		String currency = out.getChildTextTrim("CurrType");

		logger.info("币别1{}", currency);
		// 将对方的币别转换成统一的币别
		currency = CurrencyManager.instance().convert2BankStandard(currency);
		logger.info("币别2{}", currency);
		// A reply for a different account aborts the whole page instead of returning its lines.
		if (!accNo.equalsIgnoreCase(acnt.getAccNo())) {
			String errMsg = String.format(
					ResManager.loadKDString("工行错误的响应:请求的账号是%1$s;返回的账号却是%2$s", "SeniorDetailImpl_8",
							"ebg-aqap-banks-icbc-cmp", new Object[0]),
					acnt.getAccNo(), accNo);
			throw EBExceiptionUtil.serviceException(errMsg);
		}

		List list = out.getChildren("rd");

		// Counts repeated receipt numbers within this one reply, so the suffixes restart on every
		// page.
		Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
		for (int i = 0; i < list.size(); i++) {
			DetailInfo detail = new DetailInfo();
			Element rd = (Element) list.get(i);
			detail.setCurrency(currency);

			String drcrf = rd.getChildTextTrim("Drcrf");
			// 金额以分为单位
			String debitAmountStr = JDomUtils.getChildText(rd, "DebitAmount");// 借方金额
			String creditAmountStr = JDomUtils.getChildText(rd, "CreditAmount");// 贷方金额
			String balanceStr = JDomUtils.getChildText(rd, "Balance");

			// 两个交易金额都为空时无法解析，只能抛异常
			if (StrUtil.isEmpty(debitAmountStr) && StrUtil.isEmpty(creditAmountStr)) {
				throw EBExceiptionUtil
						.serviceException(String
								.format(ResManager.loadKDString(
										"工行返回的交易金额为空,debitAmount=%1$s,creditAmount=%2$s",
										"SeniorDetailImpl_9", "ebg-aqap-banks-icbc-cmp", new Object[0]),
										debitAmountStr, creditAmountStr));
			}

			// Balance is converted the same way, and its setter is skipped when the converted
			// value is null.
			BigDecimal debitAmount = ParserUtils.convertCentStr2Yuan(debitAmountStr);
			BigDecimal creditAmount = ParserUtils.convertCentStr2Yuan(creditAmountStr);
			BigDecimal balance = ParserUtils.convertCentStr2Yuan(balanceStr);

			// For Drcrf 1 the debit amount is taken as given and a missing credit becomes zero.
			// Drcrf 2 is the mirror case. Any other flag aborts the page.
			if ("1".equalsIgnoreCase(drcrf)) { // 1 表示借方发生额 （借）
				detail.setDebitAmount(debitAmount);
				if (null != creditAmount) {
					detail.setCreditAmount(creditAmount);
				} else {
					detail.setCreditAmount(ParserUtils.ZERO);
				}
			} else if ("2".equalsIgnoreCase(drcrf)) { // 2 表示贷方发生额 （贷）
				detail.setCreditAmount(creditAmount);
				if (null != debitAmount) {
					detail.setDebitAmount(debitAmount);
				} else {
					detail.setDebitAmount(ParserUtils.ZERO);
				}
			} else {
				throw EBExceiptionUtil.serviceException(String.format(
						ResManager.loadKDString("工行返回了未知的借贷标志Drcrf=%s", "SeniorDetailImpl_10",
								"ebg-aqap-banks-icbc-cmp", new Object[0]),
						drcrf));
			}

			if (null != balance) {
				detail.setBalance(balance);
			}

			String oppAccNo = rd.getChildTextTrim("RecipAccNo");
			String oppAccName = rd.getChildTextTrim("RecipName");
			String oppBankName = rd.getChildTextTrim("RecipBkName1");
			detail.setOppAccNo(oppAccNo);
			detail.setOppAccName(oppAccName);
			// RecipBkName1 is preferred, and RecipBkName is only a fallback when it is empty.
			if (StrUtil.isEmpty(oppBankName)) {
				oppBankName = rd.getChildTextTrim("RecipBkName");
			}
			detail.setOppBankName(oppBankName);

			String summary = rd.getChildTextTrim("Summary");
			String postScript = rd.getChildTextTrim("PostScript");
			String ref = rd.getChildTextTrim("Ref");
			String busCode = rd.getChildTextTrim("BusCode");

			// Debit rows look for a batch number in three places, in order. First a Ref starting
			// with KD_ gives the rest of the Ref. Next a PostScript containing KD_ gives the text
			// before the marker and keeps only the text after it, so "AB12KD_rent" yields batch
			// "AB12" and postscript "rent". Last a BusCode containing KD_ gives everything after
			// its first three characters.
			if ("1".equalsIgnoreCase(drcrf)) { // 1 表示借方发生额 （借）
				if (ref != null && ref.startsWith("KD_")) {
					String batchNo = ref.substring("KD_".length());
					detail.setPayBankDetailSeqID(batchNo);
				} else if (postScript != null && postScript.indexOf("KD_") != -1) {
					String batchNo = postScript.substring(0, postScript.indexOf("KD_"));
					postScript = postScript.substring(batchNo.length() + "KD_".length());
					detail.setPayBankDetailSeqID(batchNo);
				} else if (busCode != null && busCode.indexOf("KD_") != -1) {
					String batchNo = busCode.substring("KD_".length());
					detail.setPayBankDetailSeqID(batchNo);
				}
				// The flag is set on every debit row, whether or not a batch number was found.
				detail.setKdFlag("KD");
			}

			// Uses the postscript after any marker has been stripped, falling back to the summary
			// only when it is empty.
			if (StrUtil.isEmpty(postScript)) {
				detail.setExplanation(summary);
			} else {
				detail.setExplanation(postScript);
			}

			// The card number is read untrimmed and appended to whichever explanation was chosen
			// above.
			String masterCardNo = rd.getChildText("MDCARDNO");
			if (!StrUtil.isEmpty(masterCardNo)) {
				StringBuilder sb = new StringBuilder();
				sb.append(detail.getExplanation())
						.append(ResManager.loadKDString("-管家卡卡号：", "SeniorDetailImpl_5",
								"ebg-aqap-banks-icbc-cmp", new Object[0]))
						.append(masterCardNo);
				detail.setExplanation(sb.toString());
			}

			String useCn = rd.getChildTextTrim("UseCN");
			detail.setUseCN(useCn);

			String timeStamp = rd.getChildTextTrim("Time");
			String dateStr = rd.getChildTextTrim("Date");
			// 8位的Time只有时分秒，前面补上日期
			if (timeStamp.length() == 8) {
				timeStamp = dateStr.substring(0, 4) + "-" + dateStr.substring(4, 6) + "-" + dateStr.substring(6, 8)
						+ "-" + timeStamp;
			} else if (timeStamp.length() > 19) {
				timeStamp = timeStamp.substring(0, 19);
			}
			LocalDate date;
			try {
				date = LocalDate.parse(dateStr, DateTimeFormatter.BASIC_ISO_DATE);
				detail.setTransDate(date);

				LocalDateTime time = LocalDateTime.parse(timeStamp,
						DateTimeFormatter.ofPattern("yyyy-MM-dd-HH.mm.ss"));
				String _timeStr = time.toLocalTime().format(DateTimeFormatter.ofPattern("HHmmss"));
				LocalDateTime transTime = null;
				// The end of the Date day, 23:59:59, is used in two cases: when the summary
				// contains the AGREE_SAVE text and the dates differ, or when Date is earlier than
				// the stamp's date. Otherwise Date is combined with the stamp's time of day. Any
				// parse failure is rethrown as a service exception.
				if (!StrUtil.isEmpty(summary)// 摘要不空
						&& summary.indexOf(PropertiesConstants.getValue("AGREE_SAVE")) != -1
						&& !date.isEqual(time.toLocalDate())// 交易日期与入账日期不相等
				) {
					transTime = LocalDateTime.parse(dateStr + "235959", DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
				} else if (date.isBefore(time.toLocalDate())) {// 交易日期小于入账日期
					transTime = LocalDateTime.parse(dateStr + "235959", DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
				} else {
					transTime = LocalDateTime.parse(dateStr + _timeStr, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
				}
				detail.setTransTime(transTime);
			} catch (Exception e) {
				throw EBExceiptionUtil.serviceException(e);
			}

			String upDtranf = rd.getChildTextTrim("UpDtranf");
			// For UpDtranf 3 on a line dated today by the system clock, the debit and credit
			// amounts are swapped. The swap uses the raw parsed values with a zero fallback,
			// overriding the Drcrf mapping above.
			if ("3".equalsIgnoreCase(upDtranf) && LocalDate.now().isEqual(date)) {
				detail.setDebitAmount(creditAmount == null ? ParserUtils.ZERO : creditAmount);
				detail.setCreditAmount(debitAmount == null ? ParserUtils.ZERO : debitAmount);
			}

			String busTypNo = rd.getChildTextTrim("BusTypNo");
			String tInfoNew = rd.getChildTextTrim("TInfoNew");
			DetailSysFiled.set(detail, "TInfoNew", tInfoNew);
			// TInfoNew以“|”分隔，取第三段
			String user = "";
			// For example "a|b|79|c" gives user "79". Fewer than three segments, or an empty
			// TInfoNew, leaves user empty.
			if (!StrUtil.isEmpty(tInfoNew)) {
				String[] tInfoParts = tInfoNew.split("\\|");
				if (tInfoParts.length > 2) {
					user = tInfoParts[2];
				}
			}
			String receiptInfo = rd.getChildTextTrim("ReceiptInfo");
			String transType = ICBC_CMP_DetailUtils.getTransType(busTypNo, user, receiptInfo);
			// Summary values for cash-up, member collection and member pay override the type
			// returned by ICBC_CMP_DetailUtils.
			if (PropertiesConstants.getValue("CASH_UP").equalsIgnoreCase(summary)
					|| PropertiesConstants.getValue("MEMBER_COLLECTION").equalsIgnoreCase(summary)) {
				detail.setTransType("autotransup");
			} else if (PropertiesConstants.getValue("MEMBER_PAY").equalsIgnoreCase(summary)) {
				detail.setTransType("autotransdown");
			} else {
				detail.setTransType(transType);
			}

			if (StrUtil.isEmpty(timeStamp)) {
				timeStamp = "";
			}
			// The business reference is the normalised timestamp string built above, or an empty
			// string.
			detail.setBizRefNo(timeStamp);

			String VouhNo = rd.getChildText("VouhNo");
			detail.setVouhNo(VouhNo);
			String detailNo = JDomUtils.getChildText(rd, "OnlySequence");
			// receipt
			String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(rd);
			detail.setJsonMap(jsonStr);
			String receiptNo = MatchRule.getInstance().getReceiptNo(accNo, dateStr, jsonStr);
			//限制相同的凭证号增加序列号
			if (countMap.containsKey(receiptNo)) {
				int count = countMap.get(receiptNo) + 1;
				countMap.put(receiptNo, count);
				receiptNo += "-" + String.format("%04d", count);
			} else {
				countMap.put(receiptNo, 0);
			}
			detail.setReceiptNo(receiptNo);

			detail.setBankDetailNo(detailNo);
			detailList.add(detail);
		}
		String nextTag = out.getChildTextTrim("NextTag");

		EBBankDetailResponse response = new EBBankDetailResponse(detailList);

		// An empty NextTag marks the last page and stops the loop in hisDetail.
		response.setLastPage(StringUtils.isEmpty(nextTag));
		response.setPageNum(request.getPageNum() + 1);
		response.setNextPageTag(nextTag);
		return response;
	}

	@Override
	public String getDeveloper() {
		return "wang wu";
	}

	@Override
	public String getBizCode() {
		// Same transaction code that pack puts into the request root and message head.
		return "QHISD";
	}

	@Override
	public String getBizDesc() {
		return ResManager.loadKDString("2015年12月4日11:01:44 启用新版的高级明细查询接口", "SeniorDetailImpl_6",
				"ebg-aqap-banks-icbc-cmp", new Object[0]);
	}

}
