/*
 * Looks up the result of a cross-bank batch payment in two round trips to the bank. doBiz first
 * sends a 200112 query for the request date and stores the bank serial number of the matching
 * batch on the first payment as a system field. It then sends a 200202 detail query built from the
 * batch number, the date and that serial number, and maps each returned record back to a payment
 * by account and amount. Both requests are built the same way and go through sendAndRcv4Query.
 * Both replies are read as multi-field records, either inline or from a downloaded file.
 */
package kd.ebg.aqap.banks.xtb.dc.services.payment.otherbank.batch;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xtb.dc.utils.GLBPacker;
import kd.ebg.aqap.banks.xtb.dc.utils.GLBParser;
import kd.ebg.aqap.banks.xtb.dc.utils.IOUtils;
import kd.ebg.aqap.banks.xtb.dc.utils.TCommon;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class OtherBankBatchQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(OtherBankBatchQueryPayImpl.class);
    /**
     * Service code of the first query, which finds the batch serial number; both service codes are
     * also reported together by getBizCode.
     */
    private static String serviceId1 = "200112";
    /**
     * Service code of the second query, which returns per-payment detail for the batch.
     */
    private static String serviceId2 = "200202";

    /**
     * Reports 200 payments as the batch size for this query to the framework.
     */
    public int getBatchSize() {
        return 200;
    }


	/**
	 * Runs the serial-number query and then the detail query on the same PaymentInfo objects,
	 * updating their states in place. Any state set by the 200112 step can be replaced by the
	 * 200202 step.
	 */
	@Override
	public EBBankPayResponse doBiz(BankPayRequest request) {
		try {
			// A failure here, including an interrupted sleep or a bank error, is only logged, so
			// the detail query still runs with whatever serial_no the first payment holds at that
			// point.
			getSerialNo(request.getPaymentInfoAsArray());
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		getBatchPayDetail(request.getPaymentInfoAsArray());
		// Wraps the same payment list, which now carries the states set by the parsers.
		return new EBBankPayResponse(request.getPaymentInfos());
	}
	
	private void getSerialNo(PaymentInfo[] paymentInfos) throws InterruptedException {
		String reqString = pack200112(paymentInfos);
		String responseString = sendAndRcv4Query(reqString);
		parse200112(paymentInfos, responseString);
	}
	
	/**
	 * Only the first payment's request time is read; it is formatted as yyyyMMdd and used as both
	 * start_date and end_date, so the query covers that single day. An empty array fails on index
	 * 0.
	 */
	private String pack200112(PaymentInfo[] paymentInfos) {
		Element ebank_root = new Element("ap");
		JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData(serviceId1, "0"));
		Element body = new Element("body");
		String cms_corp_no=RequestContextUtils.getParameter().getBankParameter("cms_corp_no");
		String time = paymentInfos[0].getRequestTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
		JDomUtils.addChild(body, "start_date",time);
		JDomUtils.addChild(body, "end_date", time);
		// A missing cms_corp_no parameter is still sent, as an empty element, so the body always
		// has this field.
		if (cms_corp_no != null)
			JDomUtils.addChild(body, "cms_corp_no", cms_corp_no);
		else
			JDomUtils.addChild(body, "cms_corp_no", "");

		JDomUtils.addChild(ebank_root, body);

		String encoding = RequestContextUtils.getCharset();
		String requestMessage = JDomUtils.root2StringWithoutXMLDeclaration(ebank_root, encoding);
		// The XML is serialized without a declaration in the context charset, and the string
		// returned by TCommon.createCommonMsg is what gets sent.
		return TCommon.createCommonMsg(requestMessage);
	}
	
	// 200202
	public void getBatchPayDetail(PaymentInfo[] paymentInfos) {

		String reqString = pack200202(paymentInfos);
		String responseString = sendAndRcv4Query(reqString);
		parse200202(paymentInfos, responseString);
	}

	/**
	 * Reads batch number, saved serial_no and request date from the first payment only, so every
	 * payment in the array is expected to share them.
	 */
	private String pack200202(PaymentInfo[] paymentInfos) {
		Element ebank_root = new Element("ap");
		JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData(serviceId2, "0"));
		String cms_corp_no=RequestContextUtils.getParameter().getBankParameter("cms_corp_no");
		Element body = new Element("body");
		String bankBatchSeqId = paymentInfos[0].getBankBatchSeqId();
		// This is the value parsepayInfo1 stored during the 200112 step.
		String serial_no = PaymentInfoSysFiled.get(paymentInfos[0], "serial_no");
		String time = paymentInfos[0].getRequestTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
		
		JDomUtils.addChild(body, "batch_no", bankBatchSeqId);
		if (cms_corp_no != null)
			JDomUtils.addChild(body, "cms_corp_no", cms_corp_no);
		else
			JDomUtils.addChild(body, "cms_corp_no", "");
		
		JDomUtils.addChild(body, "tr_acdt", time);
		
		JDomUtils.addChild(body, "serial_no", serial_no);
		JDomUtils.addChild(ebank_root, body);
		String encoding = RequestContextUtils.getCharset();
		String requestMessage = JDomUtils.root2StringWithoutXMLDeclaration(ebank_root, encoding);
		return TCommon.createCommonMsg(requestMessage);
	}

	
	/**
	 * Waits one second before parsing; an interrupt during the wait is ignored and parsing goes
	 * on.
	 */
	public void parse200202(PaymentInfo[] paymentInfos, String rspStr) {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		logger.info("200202接受到的报文信息为：" + rspStr);

		String encoding = RequestContextUtils.getCharset();
		Element bank_root = JDomUtils.string2Root(TCommon.parseRecvMsg(rspStr), encoding);
		Element head = bank_root.getChild("head");
		Element body = bank_root.getChild("body");
		BankResponse headRsp = GLBParser.parseHeader(head);
		String bankStatus = headRsp.getResponseCode();
		// Any head code other than "0000" marks every payment UNKNOWN, carrying the bank's code
		// and message.
		if (!("0000".equals(bankStatus))) {
			EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
					ResManager.loadKDString("交易未确认", "OtherBankBatchQueryPayImpl_0",
							"ebg-aqap-banks-xtb-dc", new Object[0]),
					bankStatus, headRsp.getResponseMessage());
			return;
		}
		String record_num = body.getChildTextTrim("record_num");
		String field_num = body.getChildTextTrim("field_num");

		// A missing count stays -1; a non-numeric count throws NumberFormatException.
		int recordNum = -1;
		if (!StringUtils.isEmpty(record_num)) {
			recordNum = Integer.parseInt(record_num);
		}

		int fieldNum = -1;
		if (!StringUtils.isEmpty(field_num)) {
			fieldNum = Integer.parseInt(field_num);
		}
		
		String content = null;
		// A missing or zero record count marks all payments UNKNOWN instead of failed, unlike the
		// same case in parse200112.
		if (recordNum <= 0) {
			logger.error("###本次批量对外支付查询返回结果为空。");
			EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankStatus, ResManager
					.loadKDString("批量对外支付查询返回结果为空", "OtherBankBatchQueryPayImpl_1", "ebg-aqap-banks-xtb-dc", new Object[0]));
			return;
		}
		
		// file_flag is read from the head. "0" means the records are inline in serial_record, and
		// "1" means they are in a file named by file_name. Any other value passes null content to
		// the parser.
		if (("0").equals(head.getChildTextTrim("file_flag"))) {
			String serial_record = body.getChildTextTrim("serial_record");
			content = serial_record;
		} else if (("1").equals(head.getChildTextTrim("file_flag"))) {
			String file_name = body.getChildTextTrim("file_name");
			content = IOUtils.downloadFileFromLocal(file_name);
		}

		
		// Each row of rs is one payment record, read by field position in parsepayInfo.
		String[][] rs = GLBParser.parseMFS(content,recordNum,fieldNum);
		parsepayInfo(paymentInfos, rs);
	}

	/**
	 * Field 13 is the account, 19 the amount and 25 the status. A row whose account and amount
	 * match no payment is skipped, and a blank amount aborts the whole batch with a service
	 * exception.
	 */
	private static void parsepayInfo(PaymentInfo[] paymentInfos, String[][] rs) {

		for (int i = 0; i < rs.length; i++) {
				String accnbr = rs[i][13];
				String trsamt = rs[i][19];
				String TransStatus = rs[i][25];
					if (StringUtils.isEmpty(trsamt)) {
						throw EBExceiptionUtil.serviceException(ResManager
								.loadKDString("邢台银行返回的报文格式错误,金额TRSAMT 为空", "OtherBankBatchQueryPayImpl_2",
										"ebg-aqap-banks-xtb-dc", new Object[0]));
					}
					BigDecimal amount = new BigDecimal(trsamt.trim());
					// setScale without a rounding mode throws ArithmeticException if more than two
					// decimals are present. For example, "100.5" becomes 100.50, but "100.505"
					// throws.
					amount=amount.setScale(2);
					PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, accnbr, amount);
					if (null != paymentInfo) {
						// Status "9" maps to SUCCESS and "6" to FAIL; every other code maps to
						// UNKNOWN, with the raw code kept as the bank status.
						if ("9".equals(TransStatus)) {
							// 交易成功
							EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
									ResManager.loadKDString("交易成功", "OtherBankBatchQueryPayImpl_3",
											"ebg-aqap-banks-xtb-dc", new Object[0]),
									TransStatus, ResManager.loadKDString("交易成功", "OtherBankBatchQueryPayImpl_3",
											"ebg-aqap-banks-xtb-dc", new Object[0]));
						} else if ("6".equals(TransStatus)) {
							// 交易失败
							EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
									ResManager.loadKDString("交易失败", "OtherBankBatchQueryPayImpl_4",
											"ebg-aqap-banks-xtb-dc", new Object[0]),
									TransStatus, ResManager.loadKDString("交易失败", "OtherBankBatchQueryPayImpl_4",
											"ebg-aqap-banks-xtb-dc", new Object[0]));
						} else {
							// 交易未知
							EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
									ResManager.loadKDString("交易未确认", "OtherBankBatchQueryPayImpl_0",
											"ebg-aqap-banks-xtb-dc", new Object[0]),
									TransStatus, ResManager.loadKDString("200202交易结果未知",
											"OtherBankBatchQueryPayImpl_5", "ebg-aqap-banks-xtb-dc", new Object[0]));
						}
					}
				
			
		}
	}

	/**
	 * Opens a connection from the framework factory, writes the message and returns the reply read
	 * from the input stream; try-with-resources closes both streams. Any exception is rethrown as
	 * a service exception whose text gets the original message appended. Because the catches are
	 * nested, an inner exception is wrapped again by each outer catch.
	 */
	private String sendAndRcv4Query(String sendMsg) {
		try {
			ConnectionFactory factory = getConnectionFactory();
			IConnection connection = getConnection(factory);
			openConnection(connection);
			try( OutputStream outputStream = getOutputStream(connection);) {
				send(outputStream, sendMsg);
				try (InputStream inputStream = getInputStream(connection)) {
					return recv(inputStream);
				} catch (Exception e) {
					String errorMsg = ResManager.loadKDString("查询付款出现异常", "OtherBankBatchQueryPayImpl_6",
							"ebg-aqap-banks-xtb-dc", new Object[0]);
					if (!StringUtils.isEmpty(e.getMessage())) {
						errorMsg = String.format(ResManager.loadKDString("查询付款出现异常:%s",
								"OtherBankBatchQueryPayImpl_7", "ebg-aqap-banks-xtb-dc", new Object[0]), e.getMessage());
					}
					throw EBExceiptionUtil.serviceException(errorMsg, e);
				}
			} catch (Exception e) {
				String errorMsg = ResManager.loadKDString("查询付款出现异常", "OtherBankBatchQueryPayImpl_6",
						"ebg-aqap-banks-xtb-dc", new Object[0]);
				if (!StringUtils.isEmpty(e.getMessage())) {
					errorMsg = String.format(
							ResManager.loadKDString("查询付款出现异常:%s", "OtherBankBatchQueryPayImpl_7",
									"ebg-aqap-banks-xtb-dc", new Object[0]),
							e.getMessage());
				}
				throw EBExceiptionUtil.serviceException(errorMsg, e);
			}
		} catch (Exception e) {
			String errorMsg = ResManager.loadKDString("查询付款出现异常", "OtherBankBatchQueryPayImpl_6",
					"ebg-aqap-banks-xtb-dc", new Object[0]);
			if (!StringUtils.isEmpty(e.getMessage())) {
				errorMsg = String.format(ResManager.loadKDString("查询付款出现异常:%s",
						"OtherBankBatchQueryPayImpl_7", "ebg-aqap-banks-xtb-dc", new Object[0]), e.getMessage());
			}
			throw EBExceiptionUtil.serviceException(errorMsg, e);
		}
	}
	
	/**
	 * Unlike parse200202, an interrupted sleep is not swallowed here. It propagates to doBiz,
	 * where it is logged and the detail query still runs.
	 */
	public void parse200112(PaymentInfo[] paymentInfos, String rspStr) throws InterruptedException {
		Thread.sleep(1000);
		logger.info("200112接受到的报文信息为：" + rspStr);

		String encoding = RequestContextUtils.getCharset();
		Element bank_root = JDomUtils.string2Root(TCommon.parseRecvMsg(rspStr), encoding);

		Element head = bank_root.getChild("head");
		Element body = bank_root.getChild("body");
		BankResponse headRsp = GLBParser.parseHeader(head);
		String bankStatus = headRsp.getResponseCode();

		// A non-"0000" head code marks all payments UNKNOWN and skips the serial lookup, so no
		// serial_no is stored.
		if (!("0000".equals(bankStatus))) {
			EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
					ResManager.loadKDString("交易未确认", "OtherBankBatchQueryPayImpl_0",
							"ebg-aqap-banks-xtb-dc", new Object[0]),
					bankStatus, headRsp.getResponseMessage());
			return;
		}
		String record_num = body.getChildTextTrim("record_num");
		String field_num = body.getChildTextTrim("field_num");

		int recordNum = -1;
		if (!StringUtils.isEmpty(record_num)) {
			recordNum = Integer.parseInt(record_num);
		}

		int fieldNum = -1;
		if (!StringUtils.isEmpty(field_num)) {
			fieldNum = Integer.parseInt(field_num);
		}

		String content = null;
		// No records here marks every payment FAIL; parse200202 may later overwrite these states.
		if (recordNum <= 0) {
			logger.error("###本次批量对外支付查询返回结果为空。");
			EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
					ResManager.loadKDString("交易失败", "OtherBankBatchQueryPayImpl_4",
							"ebg-aqap-banks-xtb-dc", new Object[0]),
					bankStatus, ResManager.loadKDString("交易失败", "OtherBankBatchQueryPayImpl_4",
							"ebg-aqap-banks-xtb-dc", new Object[0]));
			return;
		}

		// Uses the same file_flag rule as parse200202: "0" is inline content and "1" is a
		// downloaded file.
		if (("0").equals(head.getChildTextTrim("file_flag"))) {
			String serial_record = body.getChildTextTrim("serial_record");
			content = serial_record;
		} else if (("1").equals(head.getChildTextTrim("file_flag"))) {
			String file_name = body.getChildTextTrim("file_name");
			content = IOUtils.downloadFileFromLocal(file_name);
		}

		String[][] rs = GLBParser.parseMFS(content, recordNum, fieldNum);
		parsepayInfo1(paymentInfos, rs);
	}

	/**
	 * Field 1 is compared with the first payment's bank batch id, field 0 holds the serial number
	 * and field 13 the status. Only status "0" saves the serial. If several rows match with status
	 * "0", the last one wins, and only the first payment receives the field.
	 */
	private static void parsepayInfo1(PaymentInfo[] paymentInfos, String[][] rs) {
		for (int i = 0; i < rs.length; i++) {
			// 用一个唯一的字段来识别
			String req_no = rs[i][1];
			if (paymentInfos[0].getBankBatchSeqId().equals(req_no)) {
				String serial_no = rs[i][0];
				logger.info("获取的银行流水号为：" + serial_no);
				String TransStatus = rs[i][13];
				if ("0".equals(TransStatus)) {
					PaymentInfoSysFiled.set(paymentInfos[0], "serial_no", serial_no);
				}
			}
		}
	}

    /**
     * Returns null because doBiz builds and parses its messages itself instead of using the
     * framework's pack/parse pair.
     */
    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return null;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        return null;
        }

    @Override
    public String getDeveloper() {
        return null;
        }

    @Override
    public String getBizCode() {
        // Joins both service codes, giving "200112,200202".
        return serviceId1+","+serviceId2;
        }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询跨行批量付款结果", "OtherBankBatchQueryPayImpl_8", "ebg-aqap-banks-xtb-dc", new Object[0]);
        }
}
