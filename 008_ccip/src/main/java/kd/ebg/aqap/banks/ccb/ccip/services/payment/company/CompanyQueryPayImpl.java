/*
 * Asks the bank for the result of one earlier company payment with P1CMSET36 and maps the returned
 * detail rows to payment states. pack logs in and sends the submit-success day as both the start
 * and end of the enquiry, plus the client journal number from PaymentUtils.getKD. parse checks the
 * pre-response and reads the record count Rvl_Rcrd_Num. getParseredPayStatus then turns each LIST1
 * row into a CCBHCBankResponse keyed by journal number, and each payment is looked up by its own
 * getKD value. Unlike the payment parser, a failed pre-response here gives UNKNOWN, not FAIL.
 */
package kd.ebg.aqap.banks.ccb.ccip.services.payment.company;

import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.services.CCBHCBankResponse;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonPacker;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonParser;
import kd.ebg.aqap.banks.ccb.ccip.services.LoginUtils;
import kd.ebg.aqap.banks.ccb.ccip.services.payment.CommonQuerypayImpl;
import kd.ebg.aqap.banks.ccb.ccip.utils.JDomExtUtils;
import kd.ebg.aqap.banks.ccb.ccip.utils.PaymentUtils;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class CompanyQueryPayImpl extends CommonQuerypayImpl {
	private static final String TRANSACTION_BODY = "Transaction_Body";
	private static final String RESPONSE = "response";
	private static final String TRANSACTION = "Transaction";
	private EBGLogger logger = EBGLogger.getInstance().getLogger(CompanyQueryPayImpl.class);
	/**
	 * Record count (Rvl_Rcrd_Num) meaning an empty result set.
	 */
	private static final String NO_RECORDS = "0";

	@Override
	public int getBatchSize() {
		return 1;
	}

	// 开发者信息，没有维护内容
	@Override
	public String getDeveloper() {
		return "";
	}

	// 前置的接口代码
	@Override
	public String getBizCode() {
		return "P1CMSET36";
	}

	// 本接口描述，没有维护内容
	@Override
	public String getBizDesc() {
		return "";
	}

	@Override
	public String pack(BankPayRequest request) {
		LoginUtils.login(logger);

		List<PaymentInfo> paymentInfos = request.getPaymentInfos();
		// Only the first payment is queried, in line with getBatchSize returning 1.
		PaymentInfo info = paymentInfos.get(0);

		Element root = new Element(TRANSACTION);
		Element body = JDomExtUtils.addChild(root, TRANSACTION_BODY);

		Element headr = CommonPacker.packCommonHeader("P1CMSET36", Sequence.genSequence());
		root.addContent(headr);
		Element req = CommonPacker.packComEntity("00000882", info.getBankBatchSeqId());
		body.addContent(req);

		// Both dates come from getSubmitSuccessTime, so the window is the submission day alone; a
		// null submit time throws a NullPointerException here.
		JDomExtUtils.addChildCDData(req, "Enqr_StDt",
				info.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd")));

		JDomExtUtils.addChildCDData(req, "Enqr_CODt",
				info.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
		// This must equal the CstPty_Py_Jrnl_No that CompanyPayImpl sent, because parse finds the
		// result row by this value.
		JDomExtUtils.addChildCDData(req, "CstPty_Py_Jrnl_No", PaymentUtils.getKD(info));

		return JDomExtUtils.root2String(root, EBContext.getContext().getCharsetName());
	}

	@Override
	public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
		EBBankPayResponse ebBankPayResponse = new EBBankPayResponse();
		// 直接将对应的交易结果的结果填入对应的 paymentState
		List<PaymentInfo> paymentInfos = request.getPaymentInfos();
		CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(responseStr);

		// A failed pre-response says nothing about the payment itself, so it stays UNKNOWN rather
		// than FAIL.
		if (!bankResp.isSuccess()) {
			EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
					ResManager.loadKDString("银行处理中，或银行返回未知结果，请联系银行确认交易结果。", "CompanyQueryPayImpl_0",
							"ebg-aqap-banks-ccb-ccip", new Object[0]),
					bankResp.getResponseCode(), bankResp.getResponseMessage());
			return ebBankPayResponse;
		}
		Element root = JDomExtUtils.string2Root(responseStr, EBContext.getContext().getCharsetName());
		Element body = JDomExtUtils.getChildElement(root, TRANSACTION_BODY);
		Element response = JDomExtUtils.getChildElement(body, RESPONSE);
		// 从tag ： Rvl_Rcrd_Num的标签中获取回执集合中的个数
		String recNum = JDomExtUtils.getChildText(response, "Rvl_Rcrd_Num");
		// Any count other than "0", including null when the tag is missing, goes to the LIST1
		// branch.
		if (!NO_RECORDS.equalsIgnoreCase(recNum)) {
			// 从子节点中获取报文集合的内容
			List<Element> resultList = response.getChildren("LIST1");
			Map<String, CCBHCBankResponse> bankResponse = getParseredPayStatus(resultList);
			// 是否能够与KD的业务单据对应上
			for (PaymentInfo info : paymentInfos) {
				// The lookup uses this payment's own journal number; rows carrying other numbers
				// are ignored.
				CCBHCBankResponse resultCode = bankResponse.get(PaymentUtils.getKD(info));
				if (null == resultCode) {
					// Each branch passes the whole paymentInfos list, which with a batch size of 1
					// is the payment being checked; continue skips the flag checks.
					EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
							ResManager.loadKDString("无法匹配结果明细", "CompanyQueryPayImpl_1",
									"ebg-aqap-banks-ccb-ccip", new Object[0]),
							"", ResManager.loadKDString("交易结果未知", "CompanyQueryPayImpl_2",
									"ebg-aqap-banks-ccb-ccip", new Object[0]));
					continue;
				}
				// Flags are tested in the order success, submitted, unknown. A row with none set,
				// which is result code "2", falls through to FAIL with the bank's error code and
				// message.
				if (resultCode.isSuccess()) {
					EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS,
							ResManager.loadKDString("交易成功", "CompanyQueryPayImpl_3", "ebg-aqap-banks-ccb-ccip",
									new Object[0]),
							resultCode.getResponseCode(), ResManager.loadKDString("交易成功",
									"CompanyQueryPayImpl_3", "ebg-aqap-banks-ccb-ccip", new Object[0]));
				} else if (resultCode.isSubmited()) {
					EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
							ResManager.loadKDString("银行处理中", "CompanyQueryPayImpl_4",
									"ebg-aqap-banks-ccb-ccip", new Object[0]),
							resultCode.getResponseCode(), ResManager.loadKDString("银行处理中",
									"CompanyQueryPayImpl_4", "ebg-aqap-banks-ccb-ccip", new Object[0]));
				} else if (resultCode.isUnkown()) {
					EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
							ResManager.loadKDString("交易未确认", "CompanyQueryPayImpl_5",
									"ebg-aqap-banks-ccb-ccip", new Object[0]),
							resultCode.getResponseCode(), ResManager.loadKDString("交易未确认",
									"CompanyQueryPayImpl_5", "ebg-aqap-banks-ccb-ccip", new Object[0]));
				} else {
					EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
							ResManager.loadKDString("交易失败", "CompanyQueryPayImpl_6", "ebg-aqap-banks-ccb-ccip",
									new Object[0]),
							resultCode.getResponseCode(), resultCode.getResponseMessage());
				}
			}
		}
		// 返回的笔数是0的情况
		else {
			// A count of "0" leaves the payment UNKNOWN, with the unknown text also used as the
			// code.
			EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
					ResManager.loadKDString("查询结果集为空交易结果未知。", "CompanyQueryPayImpl_7",
							"ebg-aqap-banks-ccb-ccip", new Object[0]),
					ResManager.loadKDString("交易结果未知", "CompanyQueryPayImpl_2",
							"ebg-aqap-banks-ccb-ccip", new Object[0]),
					ResManager.loadKDString("交易结果未知", "CompanyQueryPayImpl_2",
							"ebg-aqap-banks-ccb-ccip", new Object[0]));
		}
		ebBankPayResponse.setPaymentInfos(paymentInfos);
		return ebBankPayResponse;
	}

	/**
	 * Maps each row's CstPty_Py_Jrnl_No to a response whose flags encode CshMgt_Txn_Rslt_Cd.
	 * Err_Inf fills both message fields and CshMgt_Err_Cd fills the code. An empty list gives an
	 * empty map.
	 */
	public Map<String, CCBHCBankResponse> getParseredPayStatus(List<Element> reslutList) {
		// 以客户方流水号为键保存每笔明细的结果
		Map<String, CCBHCBankResponse> parseredMap = new HashMap<>(16);
		for (Element node : reslutList) {
			String sequence = JDomExtUtils.getChildText(node, "CstPty_Py_Jrnl_No");
			String resultCode = JDomExtUtils.getChildText(node, "CshMgt_Txn_Rslt_Cd");
			String errorMsg = JDomExtUtils.getChildText(node, "Err_Inf");
			String errorCode = JDomExtUtils.getChildText(node, "CshMgt_Err_Cd");
			CCBHCBankResponse response = new CCBHCBankResponse();
			response.setBankMsg(errorMsg);
			response.setResponseCode(errorCode);
			response.setResponseMessage(errorMsg);
			// 交易成功
			if ("1".equals(resultCode)) {
				response.setSuccess(true);
				response.setUnkown(false);
				response.setSubmited(false);
			}
			// 交易失败
			else if ("2".equals(resultCode)) {
				response.setSuccess(false);
				response.setUnkown(false);
				response.setSubmited(false);
			}
			// 交易处理中
			else if ("3".equals(resultCode)) {
				response.setSubmited(true);
				response.setUnkown(false);
				response.setSuccess(false);
			}
			// 所有其它的状态修改为未知
			else {
				response.setUnkown(true);
				response.setSuccess(false);
				response.setSubmited(false);
			}
			// If two rows share a journal number, the later one replaces the earlier in the map.
			parseredMap.put(sequence, response);
		}
		return parseredMap;
	}
}
