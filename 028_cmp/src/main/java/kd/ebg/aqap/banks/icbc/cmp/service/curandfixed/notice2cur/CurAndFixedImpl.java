/*
 * Builds and reads the bank messages for withdrawing from a notice-deposit account into a current
 * account. pack uses only the first CurAndFixedInfo. It writes the business-code header, an "in"
 * summary and one "rd" detail naming the notice account as payer and the current account as
 * receiver, then serialises with the context charset, signs and adds the message head. parse
 * decodes the reply. When the header code is "0" and an "out" block exists, it stamps the first
 * info with the end date, the header trade date at midnight and SUBMITED; otherwise every info
 * becomes UNKNOWN. The first info's batch id goes into both the request root and the head.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.notice2cur;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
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
 * 支取通知存款
 */
public class CurAndFixedImpl extends AbstractCAFImpl implements ICurAndFixed {

    @Override
    public int getBatchSize() {
        return 0;
    }

    /**
     * Runs the base setup first, then sets the form-urlencoded content type on the factory.
     */
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    public String pack(BankCurAndFixedRequest bankCurAndFixedRequest) {
        List<CurAndFixedInfo> cafInfos = bankCurAndFixedRequest.getCafInfos();
        // Only index 0 is used, so an empty list throws IndexOutOfBoundsException and further
        // entries are not sent.
        CurAndFixedInfo curAndFixedInfo = cafInfos.get(0);
        Element root = ICBC_CMP_Packer.createICBCCMPRootForPay(getBizCode(), cafInfos.get(0).getBatchSeqId());

        Element eb = root.getChild("eb");

        Element inEL = JDomUtils.addChild(eb, "in");
        // The count is fixed at 1 and the total equals the one PayAmt below, so the header totals
        // match the single rd.
        JDomUtils.addChild(inEL, "TotalNum", "1");
        JDomUtils.addChild(inEL, "TotalAmt", curAndFixedInfo.getAmount());
        String signDate4Test = RequestContextUtils.getBankParameterValue("signDate4Test");
        // SignTime joins the bank parameter with the time of day to the millisecond; at
        // 09:30:00.045 the suffix is "093000045".
        String inTimeStr = signDate4Test + LocalDateTime.now().format(DateTimeFormatter.ofPattern("HHmmssSSS"));
        JDomUtils.addChild(inEL, "SignTime", inTimeStr);
        JDomUtils.addChild(inEL, "ReqReserved1");
        JDomUtils.addChild(inEL, "ReqReserved2");

        Element rd = JDomUtils.addChild(eb, "rd");
        JDomUtils.addChild(rd, "iSeqno", curAndFixedInfo.getDetailSeqId());
        // The info's fixed-account fields supply the notice account number and name.
        JDomUtils.addChild(rd, "NotifyAccNo", curAndFixedInfo.getFixedAccNo());
        JDomUtils.addChild(rd, "NotifyAccNameCN", curAndFixedInfo.getFixedAccName());
        JDomUtils.addChild(rd, "RecAccNo", curAndFixedInfo.getAccNo());
        JDomUtils.addChild(rd, "RecAccNameCN", curAndFixedInfo.getAccName());
        JDomUtils.addChild(rd, "CurrType", curAndFixedInfo.getCurrency());
        JDomUtils.addChild(rd, "PayAmt", curAndFixedInfo.getAmount());
        JDomUtils.addChild(rd, "CheckNo", "");
        // OldRecAcctNo repeats the receiving current account number from getAccNo.
        JDomUtils.addChild(rd, "OldRecAcctNo", curAndFixedInfo.getAccNo());

        String encoding = EBContext.getContext().getCharsetName();
        // Serialises with the context charset, which is the same charset parse uses to read the
        // reply.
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
        // Six zeros pad the trade date so the yyyyMMddHHmmss pattern reads it as midnight. An
        // absent TranDate yields "null000000", and the parse below then throws
        // DateTimeParseException.
        String TranTimeNew = TranDate + "000000";
        headRsp.getResponseCode();
        Element out = eb.getChild("out");
        // A "0" code without an out element goes to the else branch.
        if ("0".equalsIgnoreCase(headRsp.getResponseCode()) && out != null) {
            List<Element> details = out.getChildren("rd");
            // All rd elements write to the one first info, so the last rd's EndDebtDate and state
            // remain.
            for (int i = 0; i < details.size(); i++) {
                Element detail = details.get(i);
                String EndDebtDate = detail.getChildTextTrim("EndDebtDate");
                curAndFixedInfo.setEndIntDate(EndDebtDate);
                curAndFixedInfo.setTranDate(LocalDateTime.parse(TranTimeNew,
                                                                DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                curAndFixedInfo.setTranTime(LocalDateTime.parse(TranTimeNew,
                                                                DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                // SUBMITED is set inside the loop, so a reply with no rd elements leaves the
                // info's state as it was, yet the info is still returned.
                CAFUtil.setState(curAndFixedInfo, CurAndFixedState.SUBMITED, "", "", "");
            }
            ebBankCurAndFixedResponse.setDetails(cafInfos);
        } else {
            // Any other result marks every info in the request UNKNOWN and passes the bank code
            // for two message arguments.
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
        // This code is used as the root business code and in the message head.
        return "TZCUZQSUB";
    }

    @Override
    public String getBizDesc() {
        // The description is loaded through ResManager under resource id CurAndFixedImpl_0, with
        // the Chinese text as the default.
        return ResManager.loadKDString("支取通知存款", "CurAndFixedImpl_0", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }
}
