/*
 * Exception built by EBExceiptionUtil.rePayException; getErrorCode always returns "repay error"
 * whatever constructor built the instance.
 */
package kd.ebg.aqap.common.exception;

public class EBRePayException extends EBBaseException {

    private static final String errorCode = "repay error";

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    public EBRePayException() {
    }

    public EBRePayException(String message) {
        super(message);
    }

    public EBRePayException(Throwable cause) {
        super(cause);
    }

    protected EBRePayException(String message, Throwable cause) {
        super(message, cause);
    }

}
