/*
 * Holds two code-to-label tables for bank results, both filled by static initializers when the
 * class loads. flagMaps covers result flags such as success, failure, refund and veto. statusMaps
 * covers processing status codes. A lookup with a code that is not listed returns null from the
 * HashMap.
 */
package kd.ebg.aqap.banks.cmb.dc.constants;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class CMBReturnFlgState {

    public static final String S = "S";
    public static final String F = "F";
    public static final String B = "B";
    public static final String R = "R";
    /**
     * Keyed by the four constants plus the literal keys D, C and M. The initial capacity of 16
     * holds these seven distinct keys without resizing.
     */
    public static final Map<String, String> flagMaps = new HashMap<>(16);

    static {

        flagMaps.put(S, ResManager.loadKDString("成功", "CMBReturnFlgState_0", "ebg-aqap-banks-cmb-dc", new Object[0]));
        flagMaps.put(F, ResManager.loadKDString("失败", "CMBReturnFlgState_1", "ebg-aqap-banks-cmb-dc", new Object[0]));
        flagMaps.put(B, ResManager.loadKDString("退票", "CMBReturnFlgState_2", "ebg-aqap-banks-cmb-dc", new Object[0]));
        flagMaps.put(R, ResManager.loadKDString("否决", "CMBReturnFlgState_3", "ebg-aqap-banks-cmb-dc", new Object[0]));
        flagMaps.put("D", ResManager.loadKDString("过期", "CMBReturnFlgState_4", "ebg-aqap-banks-cmb-dc", new Object[0]));
        flagMaps.put("C", ResManager.loadKDString("撤消", "CMBReturnFlgState_5", "ebg-aqap-banks-cmb-dc", new Object[0]));
        flagMaps.put("B", ResManager.loadKDString("退票", "CMBReturnFlgState_2", "ebg-aqap-banks-cmb-dc", new Object[0]));
        flagMaps.put("M", ResManager.loadKDString("商户撤销订单（商务支付用）", "CMBReturnFlgState_6", "ebg-aqap-banks-cmb-dc", new Object[0]));

    }

    /**
     * Keys are literals, not constants. Several of them match CMBRequestState codes, but the
     * labels can differ: BNK reads 银行处理中 here and 银行受理 there, so the two maps cannot be swapped
     * for each other.
     */
    public static final Map<String, String> statusMaps = new HashMap<>();

    static {
        statusMaps.put("AUT", ResManager.loadKDString("等待终审", "CMBReturnFlgState_7", "ebg-aqap-banks-cmb-dc", new Object[0]));
        statusMaps.put("NTF", ResManager.loadKDString("终审完毕", "CMBReturnFlgState_8", "ebg-aqap-banks-cmb-dc", new Object[0]));
        statusMaps.put("WCF", ResManager.loadKDString("订单待确认（商务支付用）", "CMBReturnFlgState_9", "ebg-aqap-banks-cmb-dc", new Object[0]));
        statusMaps.put("BNK", ResManager.loadKDString("银行处理中", "CMBReturnFlgState_10", "ebg-aqap-banks-cmb-dc", new Object[0]));
        statusMaps.put("ACK", ResManager.loadKDString("等待确认（委托贷款用）", "CMBReturnFlgState_11", "ebg-aqap-banks-cmb-dc", new Object[0]));
        statusMaps.put("APD", ResManager.loadKDString("等待银行确认（国际业务用）", "CMBReturnFlgState_12", "ebg-aqap-banks-cmb-dc", new Object[0]));
        statusMaps.put("OPR", ResManager.loadKDString("数据接收中（代发）", "CMBReturnFlgState_13", "ebg-aqap-banks-cmb-dc", new Object[0]));
    }

}
