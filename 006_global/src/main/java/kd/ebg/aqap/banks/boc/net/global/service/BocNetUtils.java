/*
 * Builds the shared XML envelope for bank requests and adjusts payment sequence ids with a "KD/"
 * marker. createRootWithHead combines createRoot, which makes the bocb2e root, with createHead,
 * which fills a head block from bank parameters, a fresh transaction id, and the caller's code and
 * token. The sequence id helpers add the marker only when the business config asks for it.
 * getSeqIdFromInsid strips the marker again from an id.
 */
package kd.ebg.aqap.banks.boc.net.global.service;

import java.util.List;

import kd.ebg.aqap.banks.boc.net.global.BankBusinessConfig;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class BocNetUtils {
    public static final String INSID_PREFIX = "KD/";
    public static final String TRANS_UP_FLAG = "trans_up";

    public static Element createRoot() {
        Element b2e = new Element("bocb2e");
        b2e.setAttribute("version", "120");
        b2e.setAttribute("security", "true");
        b2e.setAttribute("locale", "zh_CN");
        return b2e;
    }

    public static Element createHead(Element root, String trncod, String token) {
        EBContext.getContext();
        Element head = JDomUtils.addChild(root, "head");
        JDomUtils.addChild(head, "termid", RequestContextUtils.getBankParameterValue("termid"));
        JDomUtils.addChild(head, "trnid", Packer.getTrnid());
        JDomUtils.addChild(head, "custid", RequestContextUtils.getBankParameterValue("custid"));
        JDomUtils.addChild(head, "cusopr", RequestContextUtils.getBankParameterValue("cusopr"));
        JDomUtils.addChild(head, "trncod", trncod);
        JDomUtils.addChild(head, "token", token);
        return head;
    }

    /**
     * Takes the token before trncod, the reverse of createHead's order, so swapping the arguments
     * here puts the token into the trncod tag.
     */
    public static Element createRootWithHead(String token, String trncod) {
        Element root = createRoot();
        createHead(root, trncod, token);
        return root;
    }

    /**
     * Writes the same reserved sys key and value into every payment; the List overload below does
     * the same.
     */
    public static void batchSetReservedSysField(PaymentInfo[] infos, String key, String value) {
        for (PaymentInfo info : infos) {
            info.setSys(key, value);
        }
    }

    public static void batchSetReservedSysField(List<PaymentInfo> infos, String key, String value) {
        for (PaymentInfo info : infos) {
            info.setSys(key, value);
        }
    }

    /**
     * Assumes the prefix leads the id: "KD/123" gives "123", while an id without "KD/" comes back
     * unchanged.
     */
    public static String getSeqIdFromInsid(String insid) {
        if (insid.contains(INSID_PREFIX)) {
            return insid.substring(INSID_PREFIX.length());
        }
        return insid;
    }

    /**
     * An id that already holds the prefix is returned as is, so a second call does not give
     * "KD/KD/...". With the flag on, "123" is first recorded on the payment through PaymentUtil
     * and then returned as "KD/123". A null detail id throws NullPointerException at contains.
     */
    public static String getBankDetailSeqId(PaymentInfo info) {
        if (info.getBankDetailSeqID().contains(INSID_PREFIX)) {
            return info.getBankDetailSeqID();
        } else {
            if (BankBusinessConfig.isAddKDFlagToPay()) {
                PaymentUtil.setKdFlagIDByBankDetailSeqID(info);
                return INSID_PREFIX + info.getBankDetailSeqID();
            } else {
                return info.getBankDetailSeqID();
            }
        }
    }

    public static String getBankBatchSeqId(PaymentInfo info) {
        if (info.getBankBatchSeqID().contains(INSID_PREFIX)) {
            return info.getBankBatchSeqID();
        } else {
            if (BankBusinessConfig.isAddKDFlagToPay()) {
                PaymentUtil.setKdFlagIDByBankDetailSeqID(info);
                return INSID_PREFIX + info.getBankDetailSeqID();
            } else {
                return info.getBankBatchSeqID();
            }
        }
    }
}
