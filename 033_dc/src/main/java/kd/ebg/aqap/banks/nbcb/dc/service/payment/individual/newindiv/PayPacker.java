/*
 * Builds the signed XML request for one outbound transfer from the first PaymentInfo in the list.
 * packPay hands that entry to pack4SameBank. pack4SameBank fills an NBCBEBankData root with a
 * session header, an opReq body holding serialNo, reqTime and the ReqParam transfer fields, and
 * then a signData element computed over opReq. It serialises the document with the request context
 * charset.
 */
package kd.ebg.aqap.banks.nbcb.dc.service.payment.individual.newindiv;

import java.util.Date;
import java.util.List;

import kd.ebg.aqap.banks.nbcb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.nbcb.dc.service.DomHelper;
import kd.ebg.aqap.banks.nbcb.dc.service.EBBizType;
import kd.ebg.aqap.banks.nbcb.dc.service.NBCBEBankDataHelper;
import kd.ebg.aqap.banks.nbcb.dc.service.loginout.LoginAndOut;
import kd.ebg.aqap.banks.nbcb.dc.service.sign.SignService;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.core.utils.DateUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;

import org.jdom.Document;
import org.jdom.Element;

public class PayPacker {


    /**
     * Only index 0 is read, so any further entries are ignored, and an empty list throws
     * IndexOutOfBoundsException from get(0).
     */
    public static String packPay(List<PaymentInfo> paymentInfos) {
        PaymentInfo paymentInfo = paymentInfos.get(0);
        return pack4SameBank(paymentInfo);
    }

    @SuppressWarnings("deprecation")
    private static String pack4SameBank(PaymentInfo paymentInfo) {
        // 构建xml
        Element NBCBEBankData = new Element("NBCBEBankData");
        // The header uses the pay login session, the service name that PaymentImpl.getBizCode also
        // returns, and the different-bank business type, so changing one of these service strings
        // means changing the other.
        NBCBEBankDataHelper.add(NBCBEBankData, LoginAndOut.getLoginAndOut().loginSessionId4Pay(), "srv007_singleOuterTransfer", EBBizType.PAY_DIFF_BANK);

        Element opReq = new Element("opReq");
        JDomUtils.addChild(NBCBEBankData, opReq);
        JDomUtils.addChild(opReq, "serialNo", paymentInfo.getPackageId());
        JDomUtils.addChild(opReq, "reqTime", DateUtil.formatDateTime(new Date()));
        Element ReqParam = new Element("ReqParam");
        JDomUtils.addChild(opReq, ReqParam);

        JDomUtils.addChild(ReqParam, "FKZH", paymentInfo.getAccNo());
        JDomUtils.addChild(ReqParam, "SKZH", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(ReqParam, "SKHM", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(ReqParam, "SKYH", paymentInfo.getIncomeBankName());
        JDomUtils.addChild(ReqParam, "SKSH", paymentInfo.getIncomeProvince());   // 收款省
        JDomUtils.addChild(ReqParam, "SKSI", paymentInfo.getIncomeCity());        // 收款市
        JDomUtils.addChild(ReqParam, "JYJE", BigDecimalHelper.plain2(paymentInfo.getAmount()));
        JDomUtils.addChild(ReqParam, "BIZH", paymentInfo.getCurrency());
        JDomUtils.addChild(ReqParam, "ZZLX", "02"); // 支付类型 默认为现转
        // 1表示同城跨行以及城外跨行综合业务；0表示跨行同城汇款业务/城外汇款业务
        if (paymentInfo.is2Urgent()) {
            JDomUtils.addChild(ReqParam, "ZZLB", "1");
        } else {
        	JDomUtils.addChild(ReqParam, "ZZLB", "0");
		}
        // When the KD flag setting is on, the remark gets a "|KD@" suffix with the bank detail
        // sequence id. For example, explanation "rent" with id "A1" gives "rent|KD@A1", and a null
        // or empty explanation gives "|KD@A1". When the setting is off, the explanation is sent
        // unchanged.
        String remark = paymentInfo.getExplanation();
		if(BankBusinessConfig.isAddKDFlagToPay()) {
			// This runs before getBankDetailSeqId is read, so the suffix uses the id as it stands
			// after this call.
			PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfo);
			
			if(StringUtils.isEmpty(remark)) {
				remark = "";
			}
			remark = remark + "|" + "KD@" + paymentInfo.getBankDetailSeqId();
			
			
			JDomUtils.addChild(ReqParam, "YOTU",remark);//用途
		} else {
			JDomUtils.addChild(ReqParam, "YOTU", remark);//用途
		}

        JDomUtils.addChild(ReqParam, "SKHH", paymentInfo.getIncomeCnaps());        // 收款行号
        JDomUtils.addChild(ReqParam, "JQHH", "1"); //交换号 默认取1
         
        //对报文进行签名
        String signData = SignService.sign(opReq);
        // The signature is taken from opReq only after every ReqParam child is in place, so a
        // field added after this point would not be covered by signData. signData is added as a
        // sibling of opReq, not inside it.
        JDomUtils.addChild(NBCBEBankData, "signData", signData);

        // PayParser uses the same charset lookup to read the response, which keeps both directions
        // on one encoding.
        String encoding = RequestContextUtils.getCharset();

        return DomHelper.doc2StringPlain(new Document(NBCBEBankData),encoding);
    }

}
