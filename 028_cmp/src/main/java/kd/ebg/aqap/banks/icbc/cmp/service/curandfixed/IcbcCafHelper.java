/*
 * Shared message building and parsing for the deposit-transfer submit and query transactions. A
 * submit implementation calls createSubmitRd on a root it made, adds its own fields to the
 * returned rd, then calls finishSubmit, which serializes and signs the whole root. parseSubmit and
 * parseQuery decode a reply, check the pub return code and the out element, and write status onto
 * the CurAndFixedInfo entries found by select. The entries passed in are changed in place.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.curandfixed;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Packer;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Parser;
import kd.ebg.aqap.business.currentandfixed.util.CAFUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.CurAndFixedState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.CurAndFixedInfo;

import org.jdom.Element;

/**
 * 工行活定互转（转存）报文的公共部分，与定期转活期、通知转活期的报文一致：
 * 提交报文 in 中为总笔数、总金额、签名时间，eb/rd 中为该笔转存，iSeqno 为明细流水号；报文签名后以 PackageID=批次流水号 发出。
 * 查询报文按 QryfSeqno（批次流水号）查询，应答各 rd 的 QryiSeqno 为明细流水号、Result 为指令状态（见 PriCafUtil）。
 */
public class IcbcCafHelper {

    /** 指令状态：处理成功 */
    public static final String RESULT_SUCCESS = "7";

    /**
     * 提交报文的根节点：in 已填好，返回的 rd 供各交易填写转存字段
     */
    public static Element createSubmitRd(Element root, CurAndFixedInfo info) {
        Element eb = root.getChild("eb");
        Element in = JDomUtils.addChild(eb, "in");
        // The counts are fixed to one entry, so TotalAmt equals this entry's amount.
        JDomUtils.addChild(in, "TotalNum", "1");
        JDomUtils.addChild(in, "TotalAmt", info.getAmount());
        String signDate4Test = RequestContextUtils.getBankParameterValue("signDate4Test");
        // A non-empty signDate4Test bank parameter replaces today's date. Otherwise the date is
        // today's, in yyyyMMdd form.
        String date = StringUtils.isEmpty(signDate4Test) ? LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) : signDate4Test;
        // SignTime is the 8-digit date followed by the 9-digit HHmmssSSS clock time, 17 characters
        // in all. The time part always comes from the current clock, even when the date is
        // configured.
        JDomUtils.addChild(in, "SignTime", date + LocalDateTime.now().format(DateTimeFormatter.ofPattern("HHmmssSSS")));
        JDomUtils.addChild(in, "ReqReserved1", "");
        JDomUtils.addChild(in, "ReqReserved2", "");
        Element rd = JDomUtils.addChild(eb, "rd");
        JDomUtils.addChild(rd, "iSeqno", info.getDetailSeqId());
        return rd;
    }

    /**
     * 签名并加报文头
     */
    public static String finishSubmit(Element root, String transCode, CurAndFixedInfo info) {
        String reqstMsg = JDomUtils.root2String(root, EBContext.getContext().getCharsetName());
        // The signature covers the serialized XML, so every field must be added to root before
        // this call; nothing added afterwards is sent.
        String msgSigned = ICBC_CMP_Packer.sign(reqstMsg);
        return ICBC_CMP_Packer.createMessageWithHeadForPay(msgSigned, transCode, "0.0.0.1", 0, info.getBatchSeqId());
    }

    /**
     * 提交应答：返回码为0且有 out 时已受理（rd 的 Result 为7时已成功），记下银行交易日期；否则结果未知
     */
    public static void parseSubmit(List<CurAndFixedInfo> infos, String respMsg) {
        Element eb = decode(respMsg);
        Element pub = eb.getChild("pub");
        BankResponse headRsp = ICBC_CMP_Parser.parseHeader(pub);
        Element out = eb.getChild("out");
        // A non-zero return code or a missing out element marks every entry UNKNOWN with the
        // header code and message, and no rd is read.
        if (!"0".equalsIgnoreCase(headRsp.getResponseCode()) || out == null) {
            CAFUtil.setState(infos, CurAndFixedState.UNKNOWN, "", headRsp.getResponseCode(), headRsp.getResponseMessage());
            return;
        }
        // One transaction date from pub is applied to every matched entry, as both its date and
        // its time.
        LocalDateTime tranDate = parseTranDate(pub.getChildTextTrim("TranDate"));
        for (Element rd : (List<Element>) out.getChildren("rd")) {
            // A reply row whose iSeqno matches no entry is skipped, and no entry's state changes
            // because of it.
            CurAndFixedInfo info = select(infos, rd.getChildTextTrim("iSeqno"));
            if (info == null) {
                continue;
            }
            info.setTranDate(tranDate);
            info.setTranTime(tranDate);
            String endDebtDate = rd.getChildTextTrim("EndDebtDate");
            if (!StringUtils.isEmpty(endDebtDate)) {
                info.setEndIntDate(endDebtDate);
            }
            String result = rd.getChildTextTrim("Result");
            // For example, Result 7 gives SUCCESS, and any other value, or no Result at all, gives
            // SUBMITED. With no Result, the header code is stored as the bank status instead.
            CAFUtil.setState(info, RESULT_SUCCESS.equals(result) ? CurAndFixedState.SUCCESS : CurAndFixedState.SUBMITED,
                    "", result == null ? headRsp.getResponseCode() : result, headRsp.getResponseMessage());
        }
    }

    /**
     * 查询报文：按批次流水号查询
     */
    public static String packQuery(String transCode, List<CurAndFixedInfo> infos) {
        Element root = ICBC_CMP_Packer.createICBCCMPRoot(transCode);
        Element in = JDomUtils.addChild(root.getChild("eb"), "in");
        // Only the first entry's batch sequence is sent. The entries in the reply are matched back
        // to the request by QryiSeqno in parseQuery.
        JDomUtils.addChild(in, "QryfSeqno", infos.get(0).getBatchSeqId());
        JDomUtils.addChild(in, "QrySerialNo", "");
        JDomUtils.addChild(in, "ReqReserved1", "");
        JDomUtils.addChild(in, "ReqReserved2", "");
        String requestMessage = JDomUtils.root2String(root, EBContext.getContext().getCharsetName());
        return ICBC_CMP_Packer.createMessageWithHead(requestMessage, transCode);
    }

    /**
     * 查询应答：按各 rd 的指令状态设置状态，7 成功，6、8、11 被拒绝或失败（结果未知，附银行说明），其余处理中；
     * 返回码不为0时状态不变，只记下银行返回
     */
    public static void parseQuery(List<CurAndFixedInfo> infos, String respMsg) {
        Element eb = decode(respMsg);
        BankResponse headRsp = ICBC_CMP_Parser.parseHeader(eb.getChild("pub"));
        Element out = eb.getChild("out");
        if (!"0".equalsIgnoreCase(headRsp.getResponseCode()) || out == null) {
            for (CurAndFixedInfo info : infos) {
                info.setBankStatus(headRsp.getResponseCode());
                info.setBankMsg(headRsp.getResponseMessage());
            }
            return;
        }
        for (Element rd : (List<Element>) out.getChildren("rd")) {
            CurAndFixedInfo info = select(infos, rd.getChildTextTrim("QryiSeqno"));
            if (info == null) {
                continue;
            }
            String result = rd.getChildTextTrim("Result");
            // The row's iRetMsg is preferred. When it is blank, PriCafUtil supplies a message for
            // the Result code.
            String bankMsg = StringUtils.isEmpty(rd.getChildTextTrim("iRetMsg")) ? PriCafUtil.getStaMsg(result)
                    : rd.getChildTextTrim("iRetMsg");
            CurAndFixedState state;
            // For example, Result 8 maps to UNKNOWN, and Result 5 or an empty Result maps to
            // SUBMITED.
            if (RESULT_SUCCESS.equals(result)) {
                state = CurAndFixedState.SUCCESS;
            } else if ("6".equals(result) || "8".equals(result) || "11".equals(result)) {
                state = CurAndFixedState.UNKNOWN;
            } else {
                state = CurAndFixedState.SUBMITED;
            }
            CAFUtil.setState(info, state, "", result, bankMsg);
            // Deposit fields are filled for every matched row, whatever its Result.
            fillDepositInfo(info, rd);
        }
    }

    /**
     * 应答 rd 中的存款信息（有则记下）：通知编号、利率、起息日、到期日
     */
    public static void fillDepositInfo(CurAndFixedInfo info, Element rd) {
        String notifyId = rd.getChildTextTrim("NotifyNo");
        // Each field is overwritten only when the reply carries a non-empty value, so earlier
        // values survive blank or missing tags.
        if (!StringUtils.isEmpty(notifyId)) {
            info.setNotifyId(notifyId);
        }
        String rate = rd.getChildTextTrim("Rate");
        if (!StringUtils.isEmpty(rate)) {
            info.setRate(rate);
        }
        String openDate = rd.getChildTextTrim("OpenDate");
        if (!StringUtils.isEmpty(openDate)) {
            info.setOpenDate(openDate);
        }
        String endDate = rd.getChildTextTrim("EndDate");
        if (!StringUtils.isEmpty(endDate)) {
            info.setEndDate(endDate);
        }
    }

    /**
     * 按明细流水号找转存；只有一笔时就是它
     */
    public static CurAndFixedInfo select(List<CurAndFixedInfo> infos, String detailSeqId) {
        for (CurAndFixedInfo info : infos) {
            if (detailSeqId != null && detailSeqId.equals(info.getDetailSeqId())) {
                return info;
            }
        }
        // Fallback when no entry matches: a one-entry list with a blank sequence in the reply
        // yields that entry. For example, two entries and a blank sequence yield null, as does any
        // unmatched non-blank sequence.
        return infos.size() == 1 && StringUtils.isEmpty(detailSeqId) ? infos.get(0) : null;
    }

    private static Element decode(String respMsg) {
        // Decodes the raw reply and returns its eb element, from which every parse step reads pub
        // and out.
        String retMsgDecoded = ICBC_CMP_Parser.decodeRsp(respMsg, true);
        Element root = JDomUtils.string2Root(retMsgDecoded, EBContext.getContext().getCharsetName());
        return root.getChild("eb");
    }

    private static LocalDateTime parseTranDate(String tranDate) {
        try {
            // Parses an 8-digit yyyyMMdd value into that day at 00:00. A missing or malformed
            // value throws here and yields the current time instead.
            return LocalDate.parse(tranDate, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay();
        } catch (Exception e) {
            return LocalDateTime.now();
        }
    }
}
