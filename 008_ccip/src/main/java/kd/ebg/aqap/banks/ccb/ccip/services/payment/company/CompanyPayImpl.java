/*
 * Sends one payment that is not to an individual as a P1CMSET35 XML transaction and turns the
 * bank's reply into payment states. pack reads only the first PaymentInfo, which matches a batch
 * size of 1. It logs in, builds a Transaction root with a common header and a body entity, then
 * adds payer, payee, amount and timing fields. parse checks the pre-response first, then reads
 * SYS_TX_STATUS from the header and CshMgt_Txn_Rslt_Cd from the body response. Later status checks
 * go through CompanyQueryPayImpl, which defaultQueryClass names.
 */
package kd.ebg.aqap.banks.ccb.ccip.services.payment.company;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.services.CCBHCBankResponse;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonPacker;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonParser;
import kd.ebg.aqap.banks.ccb.ccip.services.LoginUtils;
import kd.ebg.aqap.banks.ccb.ccip.services.payment.CommonPayImpl;
import kd.ebg.aqap.banks.ccb.ccip.utils.JDomExtUtils;
import kd.ebg.aqap.banks.ccb.ccip.utils.PaymentUtils;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class CompanyPayImpl extends CommonPayImpl { // NOSONAR
	private EBGLogger logger = EBGLogger.getInstance().getLogger(CompanyPayImpl.class);

	@Override
	public int getBatchSize() {
		// pack reads only paymentInfos.get(0), so each request carries exactly one payment.
		return 1;
	}

	@Override
	public Class<? extends IQueryPay> defaultQueryClass() {
		return CompanyQueryPayImpl.class;
	}

	// 开发者信息，没有维护内容
	@Override
	public String getDeveloper() {
		return "";
	}

	// 前置的接口代码
	@Override
	public String getBizCode() {
		return "P1CMSET35";
	}

	// 本接口描述，没有维护内容
	@Override
	public String getBizDesc() {
		return "";
	}

	/**
	 * 
	 * @param paymentInfo
	 *            付款信息，非对私付款时使用该接口
	 * @return
	 */
	@Override
	public boolean match(PaymentInfo paymentInfo) {
		// Every payment not flagged as to-individual matches, so same-bank and cross-bank company
		// transfers share this packer; RcvPrt_BkCgyCd tells them apart.
		return !paymentInfo.is2Individual();
	}

	@Override
	public String pack(BankPayRequest request) {
		List<PaymentInfo> paymentInfos = request.getPaymentInfos();
		PaymentInfo paymentInfo = paymentInfos.get(0);
		// This client journal number (CstPty_Py_Jrnl_No) is what CompanyQueryPayImpl sends again
		// and uses as the key to find the result row, so both must get it from PaymentUtils.getKD.
		String kdFlag = PaymentUtils.getKD(paymentInfo);
		LoginUtils.login(logger);
		Element root = new Element("Transaction");
		Element body = JDomExtUtils.addChild(root, "Transaction_Body");
		// The header repeats the code from getBizCode and gets a freshly generated sequence on
		// every call.
		Element headr = CommonPacker.packCommonHeader("P1CMSET35", Sequence.genSequence());
		root.addContent(headr);
		// The entity is attached under Transaction_Body, and the fields below become its children
		// in the order they are added.
		Element req = CommonPacker.packComEntity("00000882", paymentInfo.getBankBatchSeqId());

		body.addContent(req);

		// Each value goes in as CDATA, so names and remarks containing XML special characters need
		// no escaping.
		JDomExtUtils.addChildCDData(req, "CstPty_Py_Jrnl_No", kdFlag);// 依次赋值
		JDomExtUtils.addChildCDData(req, "Pyr_BkCgyCd", "01");
		JDomExtUtils.addChildCDData(req, "Pyr_Cst_AccNo", paymentInfo.getAccNo());
		JDomExtUtils.addChildCDData(req, "Pyr_AccNm", paymentInfo.getAccName());
		JDomExtUtils.addChildCDData(req, "Pyr_Acc_CgyCd", "02");
		// The receiver bank category is "01" when the payee is at the same bank and "02"
		// otherwise.
		JDomExtUtils.addChildCDData(req, "RcvPrt_BkCgyCd", paymentInfo.is2SameBank() ? "01" : "02");
		JDomExtUtils.addChildCDData(req, "RcvPrt_Cst_AccNo", paymentInfo.getIncomeAccNo());
		JDomExtUtils.addChildCDData(req, "RcvPrt_DpBkNm", paymentInfo.getIncomeBankName());
		JDomExtUtils.addChildCDData(req, "RcvPtAc_Nm", paymentInfo.getIncomeAccName());
		JDomExtUtils.addChildCDData(req, "RcvPrt_BnkCD", paymentInfo.getIncomeCnaps());
		JDomExtUtils.addChildCDData(req, "RcvPrt_Adr", paymentInfo.getIncomeBankAddress());
		JDomExtUtils.addChildCDData(req, "Rmrk", paymentInfo.getExplanation());
		// 周期转账属性：00非周期转账，01周期转账。isCycleTrans
		// 这里为00非周期
		JDomExtUtils.addChildCDData(req, "Py_Cnd_TpCd", "00");

		// 交易优先类型代码：0普通 1优先 2加急
		// 这里将该字段设置为0.
		JDomExtUtils.addChildCDData(req, "RvPy_ExMd_Cd", "0");
		// 客户交付日期：交易日期
		JDomExtUtils.addChildCDData(req, "Cst_Dlv_Dt",
				LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")));

		// The time is formatted as hours, minutes, seconds and milliseconds, nine digits with no
		// separators, beside the eight-digit yyyyMMdd date above.
		JDomExtUtils.addChildCDData(req, "Cst_Dlv_Tm",
				LocalDateTime.now().format(DateTimeFormatter.ofPattern("HHmmssSSS")));
		// 请求金额
		JDomExtUtils.addChildCDData(req, "Rqs_Amt", paymentInfo.getAmount().toString());
		// 紧急类型代码：02 加急 01 普通
		JDomExtUtils.addChildCDData(req, "Urgnt_TpCd", paymentInfo.is2Urgent() ? "02" : "01");

		// 内部资金调拨时填写用途
		if ("pay_for_capital_allocation".equalsIgnoreCase(paymentInfo.getSubBizType())) {

			// Only the internal capital allocation subtype, compared case-insensitively, adds
			// Use_Nm; other payments omit the element entirely.
			JDomExtUtils.addChildCDData(req, "Use_Nm",
					ResManager.loadKDString("内部资金调拨", "CompanyPayImpl_0", "ebg-aqap-banks-ccb-ccip", new Object[0]));

		}
		// The message is serialized with the charset of the current context.
		return JDomExtUtils.root2String(root, EBContext.getContext().getCharsetName());
	}

	@Override
	public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
		// The response starts empty; the early return below hands it back without setPaymentInfos
		// being called.
		EBBankPayResponse ebBankPayResponse = new EBBankPayResponse();
		// 直接将对应的交易结果的结果填入对应的 paymentState
		List<PaymentInfo> paymentInfos = request.getPaymentInfos();
		CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(responseStr);

		// A failed pre-response marks the payment FAIL with the pre-response code and message
		// before any XML is read.
		if (!bankResp.isSuccess()) {
			EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
					ResManager.loadKDString("交易失败", "CompanyPayImpl_1", "ebg-aqap-banks-ccb-ccip", new Object[0]),
					bankResp.getResponseCode(), bankResp.getResponseMessage());
			return ebBankPayResponse;
		}
		Element root = JDomExtUtils.string2Root(responseStr, RequestContextUtils.getCharset());
		Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
		Element response = JDomExtUtils.getChildElement(body, "response");
		Element head = JDomExtUtils.getChildElement(root, "Transaction_Header");
		// 发送到银行的交易状态
		String headCode = JDomExtUtils.getChildText(head, "SYS_TX_STATUS");
		// These start empty, so if there is no response element, resultCode matches none of "1",
		// "2" or "3".
		String resultCode = "";
		String bankMsg = "";
		String bankCode = "";
		// Without a response element, the message and code come from the pre-response, and the
		// payment ends UNKNOWN even when headCode is "00".
		if (null != response) {
			resultCode = JDomExtUtils.getChildText(response, "CshMgt_Txn_Rslt_Cd");
			bankMsg = JDomExtUtils.getChildText(response, "Err_Inf");
			bankCode = JDomExtUtils.getChildText(response, "CshMgt_Err_Cd");
		} else {
			bankMsg = bankResp.getBankMsg();
			bankCode = bankResp.getResponseCode();
		}
		// The header status decides first: if it is "00", resultCode gives "1" SUCCESS, "2" FAIL,
		// "3" SUBMITED, anything else UNKNOWN. Any other headCode gives UNKNOWN with that code in
		// the text. For example, "00" with "3" gives SUBMITED.
		if ("00".equalsIgnoreCase(headCode)) {
			if ("1".equalsIgnoreCase(resultCode)) {
				// On success, the localized success text replaces the bank message.
				EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS,
						ResManager.loadKDString("交易成功", "CompanyPayImpl_2", "ebg-aqap-banks-ccb-ccip", new Object[0]),
						bankCode,
						ResManager.loadKDString("交易成功", "CompanyPayImpl_2", "ebg-aqap-banks-ccb-ccip", new Object[0]));
			}
			// 交易失败
			else if ("2".equalsIgnoreCase(resultCode)) {

				EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
						ResManager.loadKDString("交易失败", "CompanyPayImpl_1", "ebg-aqap-banks-ccb-ccip", new Object[0]),
						bankCode, bankMsg);
			}
			// 交易处理中
			else if ("3".equalsIgnoreCase(resultCode)) {
				EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
						ResManager.loadKDString("银行处理中", "CompanyPayImpl_3", "ebg-aqap-banks-ccb-ccip", new Object[0]),
						bankCode, bankMsg);
			}
			// 所有其它的状态修改为未知
			else {
				EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
						String.format(ResManager.loadKDString("交易状态未知,resultCode=%s", "CompanyPayImpl_6",
								"ebg-aqap-banks-ccb-ccip", new Object[0]), resultCode),
						bankCode, bankMsg);
			}
		} else {
			EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
					String.format(
							ResManager.loadKDString("交易未知,headCode=%s", "CompanyPayImpl_7",
									"ebg-aqap-banks-ccb-ccip", new Object[0]),
							headCode),
					bankCode, bankMsg);
		}
		ebBankPayResponse.setPaymentInfos(paymentInfos);
		return ebBankPayResponse;

	}

}
