package kd.ebg.aqap.banks.boc.net.global.service;

import kd.ebg.aqap.common.core.utils.Sequence;

import org.jdom.Element;

/**
 * Message helpers shared by the bocb2e services: the transaction id of each message and the root
 * with its head.
 */
public class Packer {

    /** 签到 */
    public static final String TRNCOD_SIGNON = "b2e0001";
    /** 交易明细查询 */
    public static final String TRNCOD_DETAIL = "b2e0035";
    /** 资金调拨（转账） */
    public static final String TRNCOD_ALLOCATION_PAY = "b2e0009";
    /** 转账交易状态查询 */
    public static final String TRNCOD_QUERY_PAY = "b2e0007";

    /** Status code the bank returns when a request or a record succeeded. */
    public static final String SUCCESS_CODE = "B001";

    /**
     * A 20-digit id (date, time, milliseconds and a counter) that does not repeat in this process,
     * so every message head carries its own trnid.
     */
    public static String getTrnid() {
        return Sequence.genSequence();
    }

    /**
     * The bocb2e root with its head filled for the given transaction code and session token; the
     * caller adds the trans part.
     */
    public static Element getHeader(String token, String trncod) {
        // A null token is sent as an empty one, the same value the sign-on passes, since it has no
        // session yet.
        return BocNetUtils.createRootWithHead(token == null ? "" : token, trncod);
    }
}
