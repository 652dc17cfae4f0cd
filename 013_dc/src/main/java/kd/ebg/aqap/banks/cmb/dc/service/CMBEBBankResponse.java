/*
 * Carries one record's outcome from the agent-style queries: the inherited code and message plus
 * three plain strings. The class does no checking, so each getter returns exactly what its setter
 * stored, or null until set.
 */
package kd.ebg.aqap.banks.cmb.dc.service;

import kd.ebg.aqap.common.framework.bank.info.BankResponse;

/**
 * 招行代发类查询中一条记录的结果：错误码与错误信息（BankResponse）之外，记录请求状态 REQSTA、
 * 业务处理结果 RTNFLG 和流程实例号 REQNBR。
 */
public class CMBEBBankResponse extends BankResponse {

    /**
     * 请求状态，如 FIN 已完成
     */
    private String reqSta;

    /**
     * 业务处理结果，如 S 成功、F 失败
     */
    private String rtnFlg;

    /**
     * 流程实例号
     */
    private String flowNum;

    public String getReqSta() {
        return reqSta;
    }

    public void setReqSta(String reqSta) {
        this.reqSta = reqSta;
    }

    public String getRtnFlg() {
        return rtnFlg;
    }

    public void setRtnFlg(String rtnFlg) {
        this.rtnFlg = rtnFlg;
    }

    public String getFlowNum() {
        return flowNum;
    }

    public void setFlowNum(String flowNum) {
        this.flowNum = flowNum;
    }
}
