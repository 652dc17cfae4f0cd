/*
 * Maps a bank interface code (type) and the bank's return code (pid) to a platform PaymentState,
 * with a generic display text (enName) and a per-code bank message (bankMsg). The constants are
 * grouped by type as P1CMSET35, P1G015011 and P1G015005, plus a shared ERROR fallback. The three
 * static lookups scan values() in declaration order and return the first match. Where ids or texts
 * repeat, the earlier constant wins, and every lookup returns ERROR when nothing matches.
 */
package kd.ebg.aqap.banks.cdb.ccip.services.payment;

import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public enum PaymentStateEnum {
    /**
     * For P1CMSET35 the return codes 1, 2 and 3 all map to SUBMITED, whatever the constant names
     * say; only the entry with an empty pid maps to UNKNOWN.
     */
    P1CMSET35_SUCCESS(1,PaymentState.SUBMITED,new MultiLangEnumBridge("银行处理中","PaymentStateEnum_0","ebg-aqap-banks-cdb-ccip"),"P1CMSET35","1",new MultiLangEnumBridge("银行处理中","PaymentStateEnum_0","ebg-aqap-banks-cdb-ccip")),
    P1CMSET35_FAIL(2,PaymentState.SUBMITED,new MultiLangEnumBridge("银行处理中","PaymentStateEnum_0","ebg-aqap-banks-cdb-ccip"),"P1CMSET35","2",new MultiLangEnumBridge("银行处理中","PaymentStateEnum_0","ebg-aqap-banks-cdb-ccip")),
    P1CMSET35_SUBMITED(3,PaymentState.SUBMITED,new MultiLangEnumBridge("银行处理中","PaymentStateEnum_0","ebg-aqap-banks-cdb-ccip"),"P1CMSET35","3",new MultiLangEnumBridge("银行处理中","PaymentStateEnum_0","ebg-aqap-banks-cdb-ccip")),
    P1CMSET35_UNKNOWN(4,PaymentState.UNKNOWN,new MultiLangEnumBridge("交易结果未知","PaymentStateEnum_1","ebg-aqap-banks-cdb-ccip"),"P1CMSET35","",new MultiLangEnumBridge("交易结果未知","PaymentStateEnum_1","ebg-aqap-banks-cdb-ccip")),

    /**
     * P1G015011 never yields SUCCESS or FAIL: 00 and the codes 03, 04, 05, 06, B0 and B1 map to
     * SUBMITED, while 01 and 02 map to UNKNOWN; bankMsg carries the per-code text and enName stays
     * generic.
     */
    P1G015011_SUCCESS(5,PaymentState.SUBMITED,new MultiLangEnumBridge("银行处理中","PaymentStateEnum_0","ebg-aqap-banks-cdb-ccip"),"P1G015011","00",new MultiLangEnumBridge("银行处理中","PaymentStateEnum_0","ebg-aqap-banks-cdb-ccip")),
    P1G015011_FAIL(6,PaymentState.UNKNOWN,new MultiLangEnumBridge("交易结果未知","PaymentStateEnum_1","ebg-aqap-banks-cdb-ccip"),"P1G015011","01",new MultiLangEnumBridge("交易结果未知","PaymentStateEnum_1","ebg-aqap-banks-cdb-ccip")),
    P1G015011_SUBMITED_1(7,PaymentState.SUBMITED,new MultiLangEnumBridge("银行处理中","PaymentStateEnum_0","ebg-aqap-banks-cdb-ccip"),"P1G015011","03",new MultiLangEnumBridge("银行审批通过","PaymentStateEnum_2","ebg-aqap-banks-cdb-ccip")),
    P1G015011_UNKNOWN_1(8,PaymentState.SUBMITED,new MultiLangEnumBridge("银行处理中","PaymentStateEnum_0","ebg-aqap-banks-cdb-ccip"),"P1G015011","04",new MultiLangEnumBridge("银行审批拒绝","PaymentStateEnum_3","ebg-aqap-banks-cdb-ccip")),
    P1G015011_SUBMITED_3(9,PaymentState.SUBMITED,new MultiLangEnumBridge("银行处理中","PaymentStateEnum_0","ebg-aqap-banks-cdb-ccip"),"P1G015011","05",new MultiLangEnumBridge("待审批","PaymentStateEnum_4","ebg-aqap-banks-cdb-ccip")),
    P1G015011_SUBMITED_4(10,PaymentState.SUBMITED,new MultiLangEnumBridge("银行处理中","PaymentStateEnum_0","ebg-aqap-banks-cdb-ccip"),"P1G015011","06",new MultiLangEnumBridge("审批中","PaymentStateEnum_5","ebg-aqap-banks-cdb-ccip")),
    P1G015011_SUBMITED_5(11,PaymentState.SUBMITED,new MultiLangEnumBridge("银行处理中","PaymentStateEnum_0","ebg-aqap-banks-cdb-ccip"),"P1G015011","B0",new MultiLangEnumBridge("交易处理中","PaymentStateEnum_6","ebg-aqap-banks-cdb-ccip")),
    P1G015011_SUBMITED_6(12,PaymentState.SUBMITED,new MultiLangEnumBridge("银行处理中","PaymentStateEnum_0","ebg-aqap-banks-cdb-ccip"),"P1G015011","B1",new MultiLangEnumBridge("银行已受理","PaymentStateEnum_7","ebg-aqap-banks-cdb-ccip")),
    P1G015011_UNKNOWN(13,PaymentState.UNKNOWN,new MultiLangEnumBridge("交易结果未知","PaymentStateEnum_1","ebg-aqap-banks-cdb-ccip"),"P1G015011","02",new MultiLangEnumBridge("交易不确定","PaymentStateEnum_8","ebg-aqap-banks-cdb-ccip")),
    /**
     * Fallback returned by all three lookups when nothing matches; its type and pid are both
     * empty, so getEnumByTypeAndPid matches it only when both arguments are empty.
     */
    ERROR(-1, PaymentState.UNKNOWN, new MultiLangEnumBridge("交易结果未知", "PaymentStateEnum_1", "ebg-aqap-banks-cdb-ccip"), "", "",new MultiLangEnumBridge("交易结果未知", "PaymentStateEnum_1", "ebg-aqap-banks-cdb-ccip")),

    /**
     * P1G015005 "00": the status query reports the trade done, so the payment is settled as SUCCESS.
     */
    P1G015005_SUCCESS(15,PaymentState.SUCCESS,new MultiLangEnumBridge("交易成功","PaymentStateEnum_9","ebg-aqap-banks-cdb-ccip"),"P1G015005","00",new MultiLangEnumBridge("交易成功","PaymentStateEnum_9","ebg-aqap-banks-cdb-ccip")),
    /**
     * Only the P1G015005 group carries final states: 00 is SUCCESS, 01 and 04 map to FAIL, 02 and
     * 08 to UNKNOWN, and the remaining codes to SUBMITED.
     */
    P1G015005_FAIL(16,PaymentState.FAIL,new MultiLangEnumBridge("交易失败","PaymentStateEnum_10","ebg-aqap-banks-cdb-ccip"),"P1G015005","01",new MultiLangEnumBridge("交易失败","PaymentStateEnum_10","ebg-aqap-banks-cdb-ccip")),
    P1G015005_SUBMITED_1(17,PaymentState.SUBMITED,new MultiLangEnumBridge("银行处理中","PaymentStateEnum_0","ebg-aqap-banks-cdb-ccip"),"P1G015005","03",new MultiLangEnumBridge("银行审批通过","PaymentStateEnum_2","ebg-aqap-banks-cdb-ccip")),
    P1G015005_FAIL_1(18,PaymentState.FAIL,new MultiLangEnumBridge("交易失败","PaymentStateEnum_10","ebg-aqap-banks-cdb-ccip"),"P1G015005","04",new MultiLangEnumBridge("银行审批拒绝","PaymentStateEnum_3","ebg-aqap-banks-cdb-ccip")),
    P1G015005_SUBMITED_3(19,PaymentState.SUBMITED,new MultiLangEnumBridge("银行处理中","PaymentStateEnum_0","ebg-aqap-banks-cdb-ccip"),"P1G015005","05",new MultiLangEnumBridge("待审批","PaymentStateEnum_4","ebg-aqap-banks-cdb-ccip")),
    P1G015005_SUBMITED_4(20,PaymentState.SUBMITED,new MultiLangEnumBridge("银行处理中","PaymentStateEnum_0","ebg-aqap-banks-cdb-ccip"),"P1G015005","06",new MultiLangEnumBridge("审批中","PaymentStateEnum_5","ebg-aqap-banks-cdb-ccip")),
    /**
     * Shares id 20 with P1G015005_SUBMITED_4, so getEnumById(20) returns that earlier constant and
     * this one is reached only through getEnumByTypeAndPid.
     */
    P1G015005_UNKNOWN_4(20,PaymentState.UNKNOWN,new MultiLangEnumBridge("交易结果未知","PaymentStateEnum_1","ebg-aqap-banks-cdb-ccip"),"P1G015005","08",new MultiLangEnumBridge("交易记录不存","PaymentStateEnum_11","ebg-aqap-banks-cdb-ccip")),
    P1G015005_SUBMITED_5(21,PaymentState.SUBMITED,new MultiLangEnumBridge("银行处理中","PaymentStateEnum_0","ebg-aqap-banks-cdb-ccip"),"P1G015005","B0",new MultiLangEnumBridge("交易处理中","PaymentStateEnum_6","ebg-aqap-banks-cdb-ccip")),
    P1G015005_SUBMITED_6(22,PaymentState.SUBMITED,new MultiLangEnumBridge("银行处理中","PaymentStateEnum_0","ebg-aqap-banks-cdb-ccip"),"P1G015005","B1",new MultiLangEnumBridge("银行已受理","PaymentStateEnum_7","ebg-aqap-banks-cdb-ccip")),
    P1G015005_UNKNOWN(23,PaymentState.UNKNOWN,new MultiLangEnumBridge("交易结果未知","PaymentStateEnum_1","ebg-aqap-banks-cdb-ccip"),"P1G015005","02",new MultiLangEnumBridge("交易不确定","PaymentStateEnum_8","ebg-aqap-banks-cdb-ccip")),
    /**
     * Matches P1G015005 with an empty pid; its id -11 differs from ERROR's -1, so getEnumById(-1)
     * still returns ERROR.
     */
    P1G015005_ERROR(-11,PaymentState.UNKNOWN,new MultiLangEnumBridge("交易结果未知","PaymentStateEnum_1","ebg-aqap-banks-cdb-ccip"),"P1G015005","",new MultiLangEnumBridge("交易结果未知","PaymentStateEnum_1","ebg-aqap-banks-cdb-ccip"))
    ;
    /**
     * 状态id
     */
    private int id;
    /**
     * 支付状态
     */
    private PaymentState state;

    /**
     * 返回信息
     */
    private MultiLangEnumBridge enName;

    /**
     * 类型
     */
    private String type;

    /**
     * Bank return code, compared together with type in getEnumByTypeAndPid.
     */
    private String pid;
    /**
     * Per-code message; for most entries it repeats enName, but in the P1G015011 and P1G015005
     * groups it names the bank's own status, such as pending approval.
     */
    private MultiLangEnumBridge bankMsg;


    /**
     * Text fields are kept as MultiLangEnumBridge objects and turned into strings only by the
     * getters.
     */
    PaymentStateEnum(int id, PaymentState state, MultiLangEnumBridge enName,String type,String pid,MultiLangEnumBridge bankMsg) {
        this.id = id;
        this.state = state;
        this.enName = enName;
        this.type = type;
        this.pid = pid;
        this.bankMsg = bankMsg;
    }

    public int getId() {
        return id;
    }

    public String getBankMsg() {
        // Resolves the text through loadKDString on every call instead of storing a string.
        return bankMsg.loadKDString();
    }

    public PaymentState getState() {
        return state;
    }

    public String getEnName() {
        return enName.loadKDString();
    }

    public String getType(){
        return type;
    }

    public String getPid(){
        return pid;
    }

    /**
     * Linear scan by id; ids are not unique, so a repeated id returns the first declared constant,
     * and an id that no constant has gives ERROR.
     */
    public static PaymentStateEnum getEnumById(int id) {
        for (PaymentStateEnum state : PaymentStateEnum.values()) {
            if (state.getId() == id) {
                return state;
            }
        }
        return ERROR;
    }

    /**
     * Compares the given text with each constant's resolved enName; many constants share one
     * enName, so the in-progress text (key PaymentStateEnum_0) returns P1CMSET35_SUCCESS, the
     * first declared.
     */
    public static PaymentStateEnum getEnumByEnName(String enName){
        for(PaymentStateEnum state : PaymentStateEnum.values()){
            if(state.getEnName().equals(enName)){
                return state;
            }
        }
        return ERROR;
    }

    /**
     * Both type and pid must be equal; equals is called on the constant's fields, which are
     * non-null in every constant, so a null argument yields ERROR. Example: ("P1G015005", "04")
     * returns P1G015005_FAIL_1 with state FAIL.
     */
    public static  PaymentStateEnum getEnumByTypeAndPid(String type,String pid){
        for (PaymentStateEnum state : PaymentStateEnum.values()) {
            if (state.getType().equals(type) && state.getPid().equals(pid)) {
                return state;
            }
        }
        return ERROR;

    }
}
