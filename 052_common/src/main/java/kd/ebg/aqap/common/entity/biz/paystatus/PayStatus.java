/*
 * Mutable status record for one payment, keyed by its detail sequence ID; the same record is sent
 * in status updates and returned in status responses.
 */
package kd.ebg.aqap.common.entity.biz.paystatus;

/**
 * 一笔付款的状态：明细流水号、状态（SUCCESS/FAIL 等）、说明
 */
public class PayStatus {
    private String detailSeqID;
    /**
     * State is a free string; nothing here restricts it to PaymentState names.
     */
    private String state;
    private String message;

    public String getDetailSeqID() {
        return detailSeqID;
    }

    public void setDetailSeqID(String detailSeqID) {
        this.detailSeqID = detailSeqID;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
