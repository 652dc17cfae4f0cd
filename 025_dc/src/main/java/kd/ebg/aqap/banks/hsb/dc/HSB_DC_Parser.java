/*
 * Reads length-framed response messages from a socket stream and interprets their result headers.
 * getXmlMsg reads a 10-byte length field, a 2-byte prefix, and then the XML body. It uses
 * read2String and read, which insist on exact byte counts decoded with the request charset.
 * parseResponeCode joins head fields into a "succ_flag_ret_code" string that isFailed checks
 * against an accepted list. findPaymentInfo matches a returned record to a submitted payment.
 */
package kd.ebg.aqap.banks.hsb.dc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class HSB_DC_Parser {
	/**
	 * These are compared, ignoring case, with the "succ_flag_ret_code" string built by
	 * parseResponeCode. Every other value, null included, counts as failure.
	 */
	private final static String[] ACCEPTCODES = {"0_0000", "1_0000", "8_0000", "9_000000"};
	private static EBGLogger logger = EBGLogger.getInstance().getLogger(HSB_DC_Parser.class);
	
	public static String getXmlMsg(InputStream inputStream) throws EBServiceException {
		String encoding = RequestContextUtils.getCharset();
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(inputStream);
			// The length counts the 2-byte prefix plus the body. For example, "0000000512" gives
			// len 512, then 2 prefix bytes are read, then 510 body bytes. read2String trims the
			// field, so space padding still parses.
			String length = read2String(dis, 10, encoding);
			logger.info("==报文头长度:" + length);
			// A non-numeric length throws NumberFormatException, which the catch below wraps as a
			// receive error.
			int len = Integer.parseInt(length);
			logger.info("==报文头长度转换为数字值:" + len);
			String prefix = read2String(dis, 2, encoding);
			logger.info("==报文体前两字节内容:" + prefix);
			// If len is below 2, the negative size makes read throw NegativeArraySizeException,
			// which is also wrapped below.
			String xmlString = read2String(dis, (len - 2), encoding);
			// An empty body is only logged, and the empty string is still returned to the caller.
			if (StringUtils.isEmpty(xmlString)) {
				logger.info("===读取到的xml报文为空.===");
			}
			return xmlString;
		} catch (Exception e) {
			throw EBExceiptionUtil.serviceException(
					String.format(ResManager.loadKDString("接收数据异常%s", "HSB_DC_Parser_4", "ebg-aqap-banks-hsb-dc", new Object[0]),
							e.getMessage()),
					e);
		}
	}
	
	public static String read2String(DataInputStream dis, int length, String encoding)
			throws EBServiceException {
		try {
			// new String never returns null, so the emptiness check matters only for zero bytes.
			// trim strips padding so that fixed-width fields compare cleanly.
			String text = new String(read(dis, length), encoding);
			if (StringUtils.isEmpty(text)) {
				text = "";
			} else {
				text = text.trim();
			}
			
			return text;
			
		} catch (EBServiceException ex) {
			throw ex;
		} catch (UnsupportedEncodingException e) {
			throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持%s字符编码",
					"HSB_DC_Parser_5", "ebg-aqap-banks-hsb-dc", new Object[0]), encoding),
					e);
		}
	}
	
	/**
	 * Reads exactly length bytes; end of stream before that is reported as a read failure.
	 */
	public static byte[] read(DataInputStream dis, int length) throws EBServiceException {
		byte[] bytes = new byte[length];
		try {
			// readFully blocks until every byte arrives. An early end of stream raises
			// EOFException, an IOException, which is wrapped below.
			dis.readFully(bytes);
			
		} catch (IOException e) {
			throw EBExceiptionUtil.serviceException(String.format(
					ResManager.loadKDString("读取流失败,IOException:%s", "HSB_DC_Parser_6",
							"ebg-aqap-banks-hsb-dc", new Object[0]),
					e.getMessage()), e);
		}
		
		return bytes;
	}
	
	public static BankResponse parseResponeCode(Element root) throws EBServiceException {
		BankResponse rsp = new BankResponse();
		// A missing head element causes a NullPointerException. A missing child gives null, which
		// becomes text such as "null_0000", and isFailed then treats that as a failure.
		Element head = root.getChild("head");
		String succ_flag = head.getChildTextTrim("succ_flag");
		String ret_code = head.getChildTextTrim("ret_code");
		String ret_info = head.getChildTextTrim("ret_info");
		String ext_info = head.getChildTextTrim("ext_info");
		// For example, succ_flag "0" and ret_code "0000" give "0_0000", which is in the accepted
		// list.
		rsp.setResponseCode(succ_flag + "_" + ret_code);
		rsp.setResponseMessage(ret_info + "_" + ext_info);
		return rsp;
	}

    public static PaymentInfo findPaymentInfo(List<PaymentInfo> paymentInfos, String batchNo, String recAcc ,
                                              String recAccName, String amount) throws EBServiceException {
        // An empty list throws IndexOutOfBoundsException here. When batchNo equals the first
        // payment's package id, the method returns null without searching.
        String packageId = paymentInfos.get(0).getPackageId();
        if(packageId.equalsIgnoreCase(batchNo))
            return null;
        for(PaymentInfo pay : paymentInfos) {
            // The first payment whose account, name and amount text all match, ignoring case, is
            // returned. The amount is compared by its toString form, so the formatting must be
            // identical.
            if(pay.getIncomeAccNo().equalsIgnoreCase(recAcc) &&
                    pay.getIncomeAccName().equalsIgnoreCase(recAccName) &&
                    pay.getAmount().toString().equalsIgnoreCase(amount))
                return pay;
        }
        return null;
    }

	public static boolean isFailed(String returnCode) {
		// The result starts as failed and turns false only on an exact, case-insensitive hit.
		boolean flag = true;
		for (String key: ACCEPTCODES) {
			if (key.equalsIgnoreCase(returnCode)) {
				flag = false;
				break;
			}
		}
		return flag;
	}
	
}
