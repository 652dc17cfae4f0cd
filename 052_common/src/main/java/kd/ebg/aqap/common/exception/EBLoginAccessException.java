/*
 * Login access exception adding nothing to EBBaseException; its code stays "base_error" unless an
 * errorCode constructor is used, and every constructor but the no-argument one records the
 * message.
 */
package kd.ebg.aqap.common.exception;

public class EBLoginAccessException extends EBBaseException {


    public EBLoginAccessException() {
    }

    public EBLoginAccessException(String message) {
        super(message);
    }

    public EBLoginAccessException(String errorCode, String message) {
        super(errorCode, message);
    }


    public EBLoginAccessException(Throwable cause) {
        super(cause);
    }

    public EBLoginAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public EBLoginAccessException(String errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }


}
