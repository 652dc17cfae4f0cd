/*
 * Classifies a bank response code against success and failure code lists supplied by the caller.
 * isSuccess and isFailed are checked independently, so a code in both lists makes both true, and a
 * code in neither makes both false.
 */
package kd.ebg.aqap.common.utils;

/**
 * 银行对一笔交易的应答结果
 * 应答码属于成功码为成功，属于失败码为失败，都不属于为结果未知
 */
public class BankResponseResult {
    private String id;
    private String responseCode;
    private String bankMessage;
    /**
     * Empty by default and reset to empty when set to null, so contains never iterates over a null
     * array.
     */
    private String[] successCodes = new String[0];
    private String[] failedCodes = new String[0];

    public BankResponseResult(String responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * 应答码等于某个成功码（区分大小写）
     */
    public boolean isSuccess() {
        return contains(successCodes, responseCode);
    }

    /**
     * 应答码等于某个失败码（区分大小写）
     */
    public boolean isFailed() {
        return contains(failedCodes, responseCode);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getBankMessage() {
        return bankMessage;
    }

    public void setBankMessage(String bankMessage) {
        this.bankMessage = bankMessage;
    }

    public void setSuccessCodes(String[] successCodes) {
        this.successCodes = successCodes == null ? new String[0] : successCodes;
    }

    public void setFailedCodes(String[] failedCodes) {
        this.failedCodes = failedCodes == null ? new String[0] : failedCodes;
    }

    private static boolean contains(String[] codes, String code) {
        // A null response code matches nothing, so the result is unknown. For example, success
        // codes {"0000"} with response "0000" give success.
        if (code == null) {
            return false;
        }
        for (String item : codes) {
            if (code.equals(item)) {
                return true;
            }
        }
        return false;
    }
}
