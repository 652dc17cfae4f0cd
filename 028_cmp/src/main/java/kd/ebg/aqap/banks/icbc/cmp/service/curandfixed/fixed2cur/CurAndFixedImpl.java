/*
 * Builds and reads the bank messages that move money out of a fixed-deposit account into a current
 * account, one signed request at a time. pack uses only the first CurAndFixedInfo of the request.
 * It writes a header under the business code, an "in" summary block and one "rd" detail, then
 * serialises the message with the context charset, signs it and wraps it with a message head.
 * parse decodes the reply and reads the header and trade date. When the code is "0" and an "out"
 * block exists, it copies the end date and trade time onto that same first info; otherwise it
 * marks every info UNKNOWN. Both methods use getBizCode and the first info's batch id, so a reply
 * is read against the request that produced it.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.fixed2cur;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Packer;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Parser;
import kd.ebg.aqap.business.currentandfixed.atomic.AbstractCAFImpl;
import kd.ebg.aqap.business.currentandfixed.atomic.ICurAndFixed;
import kd.ebg.aqap.business.currentandfixed.bank.BankCurAndFixedRequest;
import kd.ebg.aqap.business.currentandfixed.bank.EBBankCurAndFixedResponse;
import kd.ebg.aqap.business.currentandfixed.util.CAFUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.CurAndFixedState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.CurAndFixedInfo;

import org.jdom.Element;

/**
 * 定期转活期
 */
public class CurAndFixedImpl extends AbstractCAFImpl implements ICurAndFixed {

    @Override
    public int getBatchSize() {
        return 0;
    }

    /**
     * Runs the base setup first, then sets the content type to form-urlencoded on the factory.
     */
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    public String pack(BankCurAndFixedRequest bankCurAndFixedRequest) {
        List<CurAndFixedInfo> cafInfos = bankCurAndFixedRequest.getCafInfos();
        // Only index 0 is read, so an empty list throws IndexOutOfBoundsException and any further
        // entries are left out of the message.
        CurAndFixedInfo curAndFixedInfo = cafInfos.get(0);
        Element root = ICBC_CMP_Packer.createICBCCMPRootForPay(getBizCode(), cafInfos.get(0).getBatchSeqId());

        Element eb = root.getChild("eb");

        Element inEL = JDomUtils.addChild(eb, "in");
        // TotalNum is fixed at "1" and TotalAmt equals the single PayAmt, so the summary matches
        // the one rd element built below.
        JDomUtils.addChild(inEL, "TotalNum", "1");
        JDomUtils.addChild(inEL, "TotalAmt", curAndFixedInfo.getAmount());
        String signDate4Test = RequestContextUtils.getBankParameterValue("signDate4Test");
        // SignTime joins the bank parameter with the current time of day to the millisecond; at
        // 14:05:09.123 the suffix is "140509123".
        String inTimeStr = signDate4Test + LocalDateTime.now().format(DateTimeFormatter.ofPattern("HHmmssSSS"));
        JDomUtils.addChild(inEL, "SignTime", inTimeStr);
        JDomUtils.addChild(inEL, "ReqReserved1");
        JDomUtils.addChild(inEL, "ReqReserved2");

        Element rd = JDomUtils.addChild(eb, "rd");
        JDomUtils.addChild(rd, "iSeqno", curAndFixedInfo.getDetailSeqId());
        // The fixed account pays back into the current account; the cheque, cash and end-date fields
        // stay empty.
        JDomUtils.addChild(rd, "FixAccNo", curAndFixedInfo.getFixedAccNo());
        JDomUtils.addChild(rd, "FixAccNameCN", curAndFixedInfo.getFixedAccName());
        JDomUtils.addChild(rd, "RecAccNo", curAndFixedInfo.getAccNo());
        JDomUtils.addChild(rd, "RecAccNameCN", curAndFixedInfo.getAccName());
        JDomUtils.addChild(rd, "CheckNo");
        JDomUtils.addChild(rd, "CurrType", curAndFixedInfo.getCurrency());
        JDomUtils.addChild(rd, "CashBill");
        JDomUtils.addChild(rd, "RecCashBill");
        JDomUtils.addChild(rd, "RecCurrType", curAndFixedInfo.getCurrency());
        JDomUtils.addChild(rd, "PayAmt", curAndFixedInfo.getAmount());
        JDomUtils.addChild(rd, "EndDebtDate");

        // Serialises with the request context's charset, which is the same charset parse uses to
        // read the reply.
        String encoding = EBContext.getContext().getCharsetName();
        String reqstMsg = JDomUtils.root2String(root, encoding);

        // 签名
        String msgSigned = ICBC_CMP_Packer.sign(reqstMsg);
        // 组报文
        return ICBC_CMP_Packer.createMessageWithHeadForPay(msgSigned, getBizCode(), "0.0.0.1", 0,
                cafInfos.get(0).getBatchSeqId());
    }

    @Override
    public EBBankCurAndFixedResponse parse(BankCurAndFixedRequest bankCurAndFixedRequest, String respMsg) {
        EBBankCurAndFixedResponse ebBankCurAndFixedResponse = new EBBankCurAndFixedResponse();
        List<CurAndFixedInfo> cafInfos = bankCurAndFixedRequest.getCafInfos();
        CurAndFixedInfo curAndFixedInfo = cafInfos.get(0);
        String retMsgDecoded = ICBC_CMP_Parser.decodeRsp(respMsg, true);
        EBContext ebContext = EBContext.getContext();
        ebContext.getParameter();
        String encoding = ebContext.getCharsetName();
        Element root = JDomUtils.string2Root(retMsgDecoded, encoding);
        Element eb = root.getChild("eb");
        Element pub = eb.getChild("pub");
        pub.getChild("fSeqno").getText();
        BankResponse headRsp = ICBC_CMP_Parser.parseHeader(pub);
        String TranDate = pub.getChildTextTrim("TranDate");
        // Six zeros pad the trade date so the yyyyMMddHHmmss pattern reads an eight-digit date as
        // midnight of that day. An absent TranDate yields "null000000", and the parse below then
        // throws DateTimeParseException.
        String TranTimeNew = TranDate + "000000";
        headRsp.getResponseCode();
        Element out = eb.getChild("out");
        // Success needs both code "0" and an out element; a "0" reply without out falls through to
        // the else branch.
        if ("0".equalsIgnoreCase(headRsp.getResponseCode()) && out != null) {
            List<Element> details = out.getChildren("rd");
            // Every rd element writes to the same first info, so with several rd elements the last
            // one's EndDebtDate remains. TranDate and TranTime both get the header date at
            // midnight.
            for (int i = 0; i < details.size(); i++) {
                Element detail = details.get(i);
                String EndDebtDate = detail.getChildTextTrim("EndDebtDate");
                curAndFixedInfo.setEndIntDate(EndDebtDate);
                curAndFixedInfo.setTranDate(LocalDateTime.parse(TranTimeNew,
                                                                DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                curAndFixedInfo.setTranTime(LocalDateTime.parse(TranTimeNew,
                                                                DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
            }
            // This path sets dates only, not a state, before returning the whole list.
            ebBankCurAndFixedResponse.setDetails(cafInfos);
        } else {
            // Any other result marks all infos in the request UNKNOWN and passes the bank response
            // code for two of the message arguments.
            CAFUtil.setState(cafInfos, CurAndFixedState.UNKNOWN, "", headRsp.getResponseCode(),
                             headRsp.getResponseCode());
            ebBankCurAndFixedResponse.setDetails(cafInfos);
        }
        return ebBankCurAndFixedResponse;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // This code names the business both in the root built by pack and in the message head.
        return "DQZQSUB";
    }

    @Override
    public String getBizDesc() {
        return null;
    }
}
