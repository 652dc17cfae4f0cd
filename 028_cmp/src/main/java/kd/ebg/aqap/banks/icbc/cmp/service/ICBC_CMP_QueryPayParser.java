/*
 * Parses the bank's payment-status query reply and writes the outcome onto the given PaymentInfo
 * list. Both public entry points decode the reply, read the pub header and stop early: header code
 * A0001 sets every payment UNKNOWN, and any code other than "0" records the bank message without
 * changing status. parseQueryPay then takes rd records straight from the out node.
 * parseQueryPayNew instead unpacks them from a base64 zip in out, or marks all payments SUBMITED
 * when no zip is present. Both hand the records to parseQueryPayRd, which matches each record to a
 * payment and maps its Result to a final state.
 */
package kd.ebg.aqap.banks.icbc.cmp.service;

import java.io.IOException;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.ICBC_CMP_ResultMap;
import kd.ebg.aqap.banks.icbc.cmp.service.utils.ZipUtils;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.conf.IParameter;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class ICBC_CMP_QueryPayParser {
	private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ICBC_CMP_QueryPayParser.class);
	/**
	 * 返回的内容{@param[rspStr]}需要解密解压
	 * @param paymentInfos
	 * @param rspStr
	 */
	public static void parseQueryPay(List<PaymentInfo> paymentInfos, String rspStr){
		// The raw reply has to be decoded before it can be parsed as XML; the boolean is passed
		// through unchanged to ICBC_CMP_Parser.
		String retMsgDecoded = ICBC_CMP_Parser.decodeRsp(rspStr, true);
		EBContext context = EBContext.getContext();
		IParameter parameter = context.getParameter();
		// Read per call from the current EBContext; any value other than "true"
		// (case-insensitive), including a missing one, gives cpic false.
		String simplifyRspCode4Cpic = parameter.getBankParameter("simplifyRspCode4Cpic");
		//发送大额取消全国中心批量查询请求,如果发送全国中心批量查询,那么simplifyRspCode4Cpic为false
		boolean cpic = "true".equalsIgnoreCase(simplifyRspCode4Cpic);
		String encoding = context.getCharsetName();
		Element root = JDomUtils.string2Root(retMsgDecoded, encoding);
		Element eb = root.getChild("eb");
		Element pub = eb.getChild("pub");
		BankResponse headRsp=ICBC_CMP_Parser.parseHeader(pub);
		String bankStatus="";
		// With cpic the bare header code is kept, e.g. "0"; otherwise it is wrapped as
		// "<RetCode>0</RetCode>", and the same choice shapes each record's bankStatus later.
		if(cpic) {
			//大额(发送大额取消全国中心批量查询请求)
			bankStatus=headRsp.getResponseCode();
		}else {
			//小额 包含全国中心批量查询,他行来帐直接到账,发送小额取消全国中心批量查询请求,发送同名批量提前查询
			bankStatus="<RetCode>"+headRsp.getResponseCode()+"</RetCode>";
		}
		String bankMsg=headRsp.getResponseMessage();
		//AE0003:交易未确认   A0001:系统繁忙   T0000:  操作执行成功(记账中)
		if("A0001".equals(headRsp.getResponseCode())) {
			// System-busy header: every payment becomes UNKNOWN, and the out node is never read.
			EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
					ResManager.loadKDString("交易未确认", "ICBC_CMP_QueryPayParser_0", "ebg-aqap-banks-icbc-cmp", new Object[0]),bankStatus, bankMsg);
			return;
		}else if(!"0".equalsIgnoreCase(headRsp.getResponseCode())) {
			//此时无法确认是否支付成功,不改变付款状态
			EBGBusinessUtils.setPaymentsWithoutStauts(paymentInfos, ResManager.loadKDString("银行报文头返回错误码无法确认付款状态", "ICBC_CMP_QueryPayParser_1", "ebg-aqap-banks-icbc-cmp", new Object[0]),bankStatus, bankMsg);
			return;
		}
		// Reached only when the header code equals "0", so out is assumed to be present.
		Element out = eb.getChild("out");
		String qryfSeqno=out.getChildText("QryfSeqno");
		// An empty list leaves every payment untouched, because parseQueryPayRd only changes
		// payments it can match.
		List rds = out.getChildren("rd");
		//a.出现了多个rd节点,遍历处理
		parseQueryPayRd(paymentInfos, cpic, qryfSeqno, rds);
	}
	/**
	 * 返回的内容{@param[rspStr]}需要解密解压
	 * @param paymentInfos
	 * @param rspStr
	 */
	public static void parseQueryPayNew(List<PaymentInfo> paymentInfos, String rspStr){
		// Header handling is identical to parseQueryPay; only the source of the rd records
		// differs.
		String retMsgDecoded = ICBC_CMP_Parser.decodeRsp(rspStr, true);
		EBContext context = EBContext.getContext();
		IParameter parameter = context.getParameter();
		String simplifyRspCode4Cpic = parameter.getBankParameter("simplifyRspCode4Cpic");
		//发送大额取消全国中心批量查询请求,如果发送全国中心批量查询,那么simplifyRspCode4Cpic为false
		boolean cpic = "true".equalsIgnoreCase(simplifyRspCode4Cpic);
		String encoding = context.getCharsetName();
		Element root = JDomUtils.string2Root(retMsgDecoded, encoding);
		Element eb = root.getChild("eb");
		Element pub = eb.getChild("pub");
		BankResponse headRsp=ICBC_CMP_Parser.parseHeader(pub);
		String bankStatus="";
		if(cpic) {
			//大额(发送大额取消全国中心批量查询请求)
			bankStatus=headRsp.getResponseCode();
		}else {
			//小额 包含全国中心批量查询,他行来帐直接到账,发送小额取消全国中心批量查询请求,发送同名批量提前查询
			bankStatus="<RetCode>"+headRsp.getResponseCode()+"</RetCode>";
		}
		String bankMsg=headRsp.getResponseMessage();
		//AE0003:交易未确认   A0001:系统繁忙   T0000:  操作执行成功(记账中)
		if("A0001".equals(headRsp.getResponseCode())) {
			EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
					ResManager.loadKDString("交易未确认", "ICBC_CMP_QueryPayParser_0", "ebg-aqap-banks-icbc-cmp", new Object[0]),bankStatus, bankMsg);
			return;
		}else if(!"0".equalsIgnoreCase(headRsp.getResponseCode())) {
			//此时无法确认是否支付成功,不改变付款状态
			EBGBusinessUtils.setPaymentsWithoutStauts(paymentInfos, ResManager.loadKDString("银行报文头返回错误码无法确认付款状态", "ICBC_CMP_QueryPayParser_1", "ebg-aqap-banks-icbc-cmp", new Object[0]),bankStatus, bankMsg);
			return;
		}
		Element out = eb.getChild("out");
		//查询请求序号
		String qryfSeqno=out.getChildText("QryfSeqno");
		//查询内容序号
		out.getChildText("QrySerialNo");
		//实时渠道,rd节点
		List rds = null;
		//银企渠道，批量查询回复压缩包
		String zipStr= out.getChildText("zip");
		// A missing zip child means the bank has only accepted the batch, so the else branch keeps
		// every payment SUBMITED.
		if(zipStr!=null) {
			try {
				//解压缩
				byte[] zipByte=ZipUtils.unZipandUnbase64(zipStr);
				// The unzipped bytes are decoded with the same context charset that the XML parser
				// uses below.
				String zipContent=new String(zipByte,EBContext.getContext().getCharsetName());
				//其中,<QryrsltType>0</QryrsltType>是全部是rd节点,<QryrsltType>1</QryrsltType>是簇 <Cluster></Cluster>
				//簇以"00000002"开始
				zipContent="<zip>"+zipContent+"</zip>";
				logger.info("解压缩银行返回明文："+zipContent);
				// Wrapping the content in a single zip element gives the document one root, so
				// several top-level rd elements can be parsed and collected together.
				Element zip=JDomUtils.string2Root(zipContent, EBContext.getContext().getCharsetName());
				rds=zip.getChildren("rd");
			} catch (IOException e) {
				//解压缩内容出现异常
				EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, 
						ResManager.loadKDString("解压缩zip内容出现异常", "ICBC_CMP_QueryPayParser_2", "ebg-aqap-banks-icbc-cmp", new Object[0]),bankStatus,bankMsg);
				// All payments are first set UNKNOWN with the bank status and message, and then
				// the exception is thrown, so the caller sees both the state and the error.
				throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解压缩zip内容出现异常", "ICBC_CMP_QueryPayParser_2", "ebg-aqap-banks-icbc-cmp", new Object[0]),e);
			}
			if(rds==null) {
				//解压缩内容,得到的rd节点为空,保证内容不为空（内容非空时可以从上面异常中得到异常信息）,如果工行那边提供的内容为簇格式,需要继续编写逻辑
				throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解压缩zip内容,得到的rd节点为空,无法获知付款状态", "ICBC_CMP_QueryPayParser_4", "ebg-aqap-banks-icbc-cmp", new Object[0]));
			}
			//a.出现了多个rd节点,遍历处理
			parseQueryPayRd(paymentInfos, cpic, qryfSeqno, rds);
		}else {
			//暂认为付款状态没变
			EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
					ResManager.loadKDString("工行接收了批量付款，请稍后查询状态", "ICBC_CMP_QueryPayParser_3", "ebg-aqap-banks-icbc-cmp", new Object[0]),bankStatus,bankMsg);
		}
	}

	/**
	 * Channel choice: a present instrRetCode means the real-time channel, using
	 * instrRetCode/instrRetMsg; otherwise batch iRetCode/iRetMsg are used. Records whose sequence
	 * numbers match no payment are skipped.
	 */
	private static void parseQueryPayRd(List<PaymentInfo> paymentInfos, boolean cpic, String qryfSeqno, List rds) {
		for(int i = 0;i < rds.size();i++) {
			//查询请求的结果
			Element rd = (Element)rds.get(i);
			//查询内容序号
			String qryiSeqno = rd.getChildTextTrim("QryiSeqno");
			//实时渠道,银行返回码
			String instrRetCode = rd.getChildTextTrim("instrRetCode");
			//批量渠道返回码
			String iRetCode = rd.getChildTextTrim("iRetCode");
			//参阅返回码，如果iRetCode非零时，iRetMsg提示原因
			String iRetMsg = rd.getChildTextTrim("iRetMsg");
			//实时渠道,银行返回提示
			String instrRetMsg = rd.getChildTextTrim("instrRetMsg");
			//具体原因描述
			String result = rd.getChildText("Result");
			BankResponse recordRsp=new BankResponse();
			if(null!=instrRetCode) {
				//实时渠道
				recordRsp.setResponseCode(instrRetCode);
				recordRsp.setResponseMessage(instrRetMsg);
			}else {
				//批量渠道
				recordRsp.setResponseCode(iRetCode);
				recordRsp.setResponseMessage(iRetMsg);
			}

			// A payment is found by the query request number shared by the whole reply plus the
			// per-record item number; a null result skips this record.
			PaymentInfo paymentInfo=EBGBusinessUtils.selectPaymentInfo(paymentInfos, qryfSeqno, qryiSeqno);
			if(null!=paymentInfo) {
				// Example: without cpic, a real-time record with instrRetCode "B0083" and Result
				// "6" stores "<instrRetCode>B0083</instrRetCode> <Result>6</Result>" as
				// bankStatus.
				if(cpic) {
					//如果是大额取消全国中心批量查询应答，那么需要把工行返回码放到bankStatus字段中，作为自动重试的判断依据
					//大额取消全国中心批量查询应答报文中，RetCode是必须节点
					//另外，结果改为Result,iRetCode会出现5（同一标志查询前次交易），需要通过Result节点值描述原因
					paymentInfo.setBankStatus(recordRsp.getResponseCode());
				}else {
					//小额取消全国中心批量查询应答报文中,银行错误码使用不同标志,替代原先的RetCode节点
					if(null!=instrRetCode) {
						paymentInfo.setBankStatus("<instrRetCode>"+recordRsp.getResponseCode()+"</instrRetCode> <Result>"+result+"</Result>");
					}else {
						paymentInfo.setBankStatus("<iRetCode>"+recordRsp.getResponseCode()+"</iRetCode> <Result>"+result+"</Result>");
					}
				}
				//银行返回信息为空时，使用API文档附录返回信息补充
				if(StringUtils.isEmpty(recordRsp.getResponseMessage())) {
					paymentInfo.setStatusMsg(ICBC_CMP_ResultMap.convertResult2Advice(result));
				}else{
					//否则记录银行返回信息
					paymentInfo.setBankMsg(recordRsp.getResponseMessage());
				}
				// Result "7" gives SUCCESS; "6", "8" or "11" give FAIL; any other value, null
				// included, gives SUBMITED. Each branch first copies the current status into
				// backStatus.
				if("7".equalsIgnoreCase(result)) {
					//auditSuccess
					paymentInfo.setBackStatus(paymentInfo.getStatus());
					paymentInfo.setStatus(PaymentState.SUCCESS.getId());
					paymentInfo.setStatusName(PaymentState.SUCCESS.getEnName());
					paymentInfo.setStatusMsg(PaymentState.SUCCESS.getCnName());
				}else if("6".equalsIgnoreCase(result)||"8".equalsIgnoreCase(result)||"11".equalsIgnoreCase(result)) {
					//auditFail
					paymentInfo.setBackStatus(paymentInfo.getStatus());
					paymentInfo.setStatus(PaymentState.FAIL.getId());
					paymentInfo.setStatusName(PaymentState.FAIL.getEnName());
					paymentInfo.setStatusMsg(PaymentState.FAIL.getCnName());
					// On a failed record, code B0083 replaces the generic failure text with a hint
					// to check the payee account.
					if("B0083".equalsIgnoreCase(recordRsp.getResponseCode())) {
						//根据工行回复的接口错误码,无法细分到具体的失败原因
						paymentInfo.setStatusMsg(ResManager.loadKDString("银企中间件建议您检查收款账号,付款失败的原因可能是:工行的同行支付时,收款账号填写错误", "ICBC_CMP_QueryPayParser_5", "ebg-aqap-banks-icbc-cmp", new Object[0]));
					}
				}else {
					//其他 处理中
					paymentInfo.setBackStatus(paymentInfo.getStatus());
					paymentInfo.setStatus(PaymentState.SUBMITED.getId());
					paymentInfo.setStatusName(PaymentState.SUBMITED.getEnName());
					paymentInfo.setStatusMsg(PaymentState.SUBMITED.getCnName());
				}
			}
		}
	}
}
