/*
 * Payment failure exception with no no-argument constructor, so a message, a cause or both must be
 * given; the code stays "base_error" unless an errorCode constructor sets it.
 */
package kd.ebg.aqap.common.exception;

public class EBPayFailException extends EBBaseException {

    public EBPayFailException(String message) {
        super(message);
    }

    public EBPayFailException(String errorCode, String message) {
        super(errorCode, message);
    }

    public EBPayFailException(Throwable cause) {
        super(cause);
    }

    public EBPayFailException(String message, Throwable cause) {
        super(message, cause);
    }

    public EBPayFailException(String errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }


}
