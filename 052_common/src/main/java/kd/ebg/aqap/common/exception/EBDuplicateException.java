/*
 * Exception for duplicate submissions whose getErrorCode always returns "preException", the same
 * string as EBPreCheckException.ERROR_CODE; every constructor also hands that constant to the base
 * class.
 */
package kd.ebg.aqap.common.exception;

public class EBDuplicateException extends EBBaseException {

    private static final String errorCode = "preException";

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    public EBDuplicateException() {
        super(errorCode);
    }

    public EBDuplicateException(String message) {
        super(errorCode, message);
    }

    public EBDuplicateException(Throwable cause) {
        super(errorCode, cause);
    }

    public EBDuplicateException(String message, Throwable cause) {
        super(errorCode, message, cause);
    }


}
