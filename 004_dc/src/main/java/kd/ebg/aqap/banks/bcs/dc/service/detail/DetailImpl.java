/*
 * Queries account transaction details with code 200110 and turns the bank's pipe-delimited rows
 * into DetailInfo records. pack builds the request the same way as the balance query but adds a
 * start and end date, which a TESTDATE bank parameter can override. parse checks the head code,
 * reads the record and field counts, and takes the row text inline from serial_record or, when
 * file_flag is "1", from a file fetched by name. parseRecord cuts that text into a grid, and
 * parseR2 maps each row by fixed column positions. A map shared by all rows of one parse call
 * keeps receipt numbers unique.
 */
package kd.ebg.aqap.banks.bcs.dc.service.detail;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bcs.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.bcs.dc.service.proxy.FileDownLoadUtil;
import kd.ebg.aqap.banks.bcs.dc.util.Common;
import kd.ebg.aqap.banks.bcs.dc.util.Packer;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.framework.utils.LocalDateUtil;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailInfo;

import org.apache.curator.shaded.com.google.common.collect.Maps;
import org.jdom.Element;

/**
 * 交易明细
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail,IHisDetail {
	EBGLogger log = EBGLogger.getInstance().getLogger(DetailImpl.class);
	@Override
	public String pack(BankDetailRequest request) {

		//银行账号/账号属性
		BankAcnt acnt = request.getAcnt();
		String req_no = RequestContextUtils.getRequestContext().getBankRequestSeq();
		String tr_code = "200110";
		Element ap = Packer.createCommonHead(tr_code,req_no,"0");
		Element body = ap.getChild("body");
		JDomUtils.addChild(body,"acno",acnt.getAccNo());
		JDomUtils.addChild(body,"cur_code",request.getBankCurrency());

		// A non-empty TESTDATE is sent as both start and end date, so the request's own date range
		// is ignored and only that one day is queried.
		String TEST_DATE = RequestContextUtils.getParameter().getBankParameter("TESTDATE");
		if(StringUtils.isNotEmpty(TEST_DATE)){
			JDomUtils.addChild(body,"start_date",TEST_DATE);
			JDomUtils.addChild(body,"end_date",  TEST_DATE);
		}else{
			// Both dates are sent as yyyyMMdd.
			JDomUtils.addChild(body,"start_date",request.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
			JDomUtils.addChild(body,"end_date"  ,request.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
		}
		String encoding = RequestContextUtils.getCharset();
		String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap,encoding);
		return Common.createCommonMsg(xmlMsg);
	}

	@Override
	public EBBankDetailResponse parse(BankDetailRequest request, String rspStr) {
		FileDownLoadUtil fileUtil = new FileDownLoadUtil();
		List<DetailInfo> details = new ArrayList<>(16);

		String encoding = RequestContextUtils.getCharset();
		rspStr = Common.parseRecvMsg(rspStr);
		Element ap = JDomUtils.string2Root(rspStr,encoding);
		Element head = ap.getChild("head");
		Element body = ap.getChild("body");
		BankResponse response = Common.parseBankResponse(head);
		if(!"0_0000".equals(response.getResponseCode())){
			throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询账户明细失败，原因：%1$s,%2$s",
					"DetailImpl_4","ebg-aqap-banks-bcs-dc",new Object[0]),response.getResponseCode(), response.getResponseMessage()));
		}

		String record_num				= body.getChildTextTrim("record_num");// serial_record中返回的行数
		String field_num				= body.getChildTextTrim("field_num");// serial_record中返回一行的字段数

		// -1 marks a missing count; a missing or zero record count ends parsing early with an
		// empty list.
		int recordNum = -1;
		if(!StringUtils.isEmpty(record_num)) {
			recordNum = Integer.parseInt(record_num);
		}

		int fieldNum = -1;
		if(!StringUtils.isEmpty(field_num)) {
			fieldNum = Integer.parseInt(field_num);
		}

		if (recordNum <= 0) {//没有交易明细
		    log.error("本次交易明细查询返回结果为空，无交易明细。");
			return new EBBankDetailResponse(details);
		}

		// The file flag is read from the head, while the file name and inline records are read
		// from the body.
		String file_flag           		= head.getChildTextTrim("file_flag");// 返回文件标志


		String content="";
		if ("1".equals(file_flag)){
			log.info("本次交易明细查询返回'文件'");
			String file_name = body.getChildTextTrim("file_name");// 文件名称
			try {
				// Any download failure is wrapped in a service exception, so parse returns no
				// partial list.
				content = fileUtil.doBiz(file_name);
			} catch (Exception e) {
				throw EBExceiptionUtil.serviceException(ResManager.loadKDString("[查询交易明细]获取文件失败",
						"DetailImpl_1","ebg-aqap-banks-bcs-dc",new Object[0]),e);
			}
		}else{
			log.info("本次交易明细查询返回'报文'");
			content = body.getChildTextTrim("serial_record");// 记录
		}
		log.info("本次交易明细查询返回明细内容："+content);

		// The counts from the body, not the number of tokens, decide how many rows and columns are
		// read.
		String[][] r2 = parseRecord(content, recordNum, fieldNum);
		// Keys are receipt numbers already issued in this response; values count repeats of each.
		Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
		for(int k = 0; k<r2.length; k++){
			String[] r2_k = r2[k];
			DetailInfo detailInfo = parseR2(r2_k, request, countMap);
			details.add(detailInfo);
		}
		log.info("===解析<交易明细>报文结束===");
		return new EBBankDetailResponse(details);
	}

	private DetailInfo parseR2(String[] r2_k, BankDetailRequest req, Map<String, Integer> countMap) {
		// Columns are read by fixed index, so a row needs at least 42 fields (index 41 in the
		// short layout) or this throws ArrayIndexOutOfBoundsException.
		String acno = r2_k[1];// 往来账号
		String tr_currency = r2_k[2] ;// 币种
		String tr_acdt = r2_k[3];// 交易日期
		String tr_time = r2_k[4] ;// 交易时间
		String tranDate = tr_acdt + tr_time;
		String host_serial_no = r2_k[5];// 主机流水号
		String acname = r2_k[7];// 交易客户名称
		String opp_acno = r2_k[8];// 对方账号
		String opp_acname = r2_k[10];// 对方户名
		String oppBank = r2_k[11];// 对方银行行名
		String crdr_flag = r2_k[23];// 交易记录标志
		String amt = r2_k[24];// 交易金额
		String balance = r2_k[25] ;// 余额
		String summary = r2_k[34] ;// 摘要
		String summary2 = r2_k[35] ;// 摘要2
        String rcvamt;
        String payamt;
		// Row layout depends on the field count: more than 44 fields puts debit at 43 and credit
		// at 44, otherwise debit is at 40 and credit at 41.
		if (r2_k.length>44){
			rcvamt= r2_k[44] ;// 贷方金额
			payamt= r2_k[43] ;// 借方金额
		}else {
		 payamt = r2_k[40] ;// 借方金额
		 rcvamt = r2_k[41] ;// 贷方金额
		}

		DetailInfo detailInfo = new DetailInfo();//解析每条交易明细
		detailInfo.setAccNo(acno);// 银行账号
		detailInfo.setAccName(acname);// 银行账户名称
		detailInfo.setBankName(req.getAcnt().getBankName());// 开户行名称
		detailInfo.setOppAccNo(opp_acno);// 对方账户
		detailInfo.setOppAccName(opp_acname);// 对方户名
		detailInfo.setOppBankName(oppBank);// 对方银行行名
		detailInfo.setCurrency(tr_currency);// 币种
		try{
			// The date is parsed as yyyyMMdd and the time from date plus time as yyyyMMddHHmmss;
			// on failure the message shows the combined string.
			detailInfo.setTransDate(LocalDate.parse(tr_acdt,DateTimeFormatter.ofPattern("yyyyMMdd")));// 交易日期
			detailInfo.setTransTime(LocalDateTime.parse(tr_acdt+tr_time,DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));// 交易时间
		}catch (Exception e){
			throw  EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("[查询交易明细]获取交易日期或时间为空:%s",
					"DetailImpl_5","ebg-aqap-banks-bcs-dc",new Object[0]),tranDate),e);
		}

		// Debit and credit are only set when present, so a row usually carries just one side.
		if(!StringUtils.isEmpty(payamt)) {
			detailInfo.setDebitAmount(new BigDecimal(payamt));// 借方发生额
		}
		if(!StringUtils.isEmpty(rcvamt)) {
			detailInfo.setCreditAmount(new BigDecimal(rcvamt));// 贷方发生额
		}

		detailInfo.setExplanation(summary);
		// When the config flag is on, the second summary replaces the first as the explanation.
		if(BankBusinessConfig.isPostscript2Exp()){
			detailInfo.setExplanation(summary2);
		}
		// Unlike the amounts, balance is parsed without an empty check, so an empty balance field
		// throws NumberFormatException.
		detailInfo.setBalance(new BigDecimal(balance));// 余额

		detailInfo.setBankDetailNo(host_serial_no);// 银行交易明细号

		// The same JSON is stored on the record and passed to MatchRule with the account and
		// formatted date to derive the receipt number.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("TR_ACDT",tr_acdt);
		jsonObject.put("HOST_SERIAL_NO",host_serial_no);
		jsonObject.put("cdFlag",crdr_flag);
		jsonObject.put("Amount",amt);
		jsonObject.put("summary",summary);
		jsonObject.put("postscript",summary2);
		detailInfo.setJsonMap(jsonObject.toJSONString());
		String transferDate = LocalDateUtil.formatDate(detailInfo.getTransDate());
		String receiptNo = MatchRule.getInstance().getReceiptNo(acno,transferDate, jsonObject.toJSONString());
		// The first row with receipt number R stores 0 and keeps R; the second raises the count to
		// 1 and becomes R-0001; the third becomes R-0002.
		if(countMap.containsKey(receiptNo)) {
			int count = countMap.get(receiptNo) + 1;
			countMap.put(receiptNo, count);
			receiptNo += "-" + String.format("%04d", count);
		} else {
			countMap.put(receiptNo, 0);
		}
		detailInfo.setReceiptNo(receiptNo);// 唯一性标识
		return detailInfo;
	}

	/**
	 * Splits on "|" and reads field j of row i at token (i+1)*fieldNum+j, so the first fieldNum
	 * tokens are skipped. For example, with fieldNum 46 and recordNum 2, row 0 uses tokens 46 to
	 * 91 and row 1 uses tokens 92 to 137, so at least (recordNum+1)*fieldNum tokens must exist.
	 */
	private String[][] parseRecord(String serial_record, int recordNum,int fieldNum) {

		String[] allrecord = StringUtils.split(serial_record, "|");
		String[][] r2 = new String[recordNum][fieldNum];
		for(int i=0; i<recordNum; i++){//根据规定记录数循环遍历
			for(int j=0;j<fieldNum;j++){//根据规定字段数循环遍历
				r2[i][j]=allrecord[(i+1)*fieldNum+j];
			}
		}

		return r2;
	}

	@Override
	public String getDeveloper() {
		return "dev";
	}

	@Override
	public String getBizCode() {
		// Must match the tr_code that pack sends.
		return "200110";
	}

	@Override
	public String getBizDesc() {
		return ResManager.loadKDString("交易明细查询","DetailImpl_3","ebg-aqap-banks-bcs-dc",new Object[0]);
	}
}
