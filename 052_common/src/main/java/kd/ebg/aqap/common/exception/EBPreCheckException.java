/*
 * Exception for failed pre-checks; constructors taking a message but no code set the code to
 * ERROR_CODE, "preException", while those taking an explicit errorCode use that value instead.
 */
package kd.ebg.aqap.common.exception;

public class EBPreCheckException extends EBBaseException {

    public static final String ERROR_CODE = "preException";

    public EBPreCheckException() {
        super(ERROR_CODE);
    }

    public EBPreCheckException(String message) {
        super(ERROR_CODE, message);
    }

    public EBPreCheckException(String errorCode, String message) {
        super(errorCode, message);
    }

    public EBPreCheckException(Throwable cause) {
        super(ERROR_CODE, cause);
    }

    public EBPreCheckException(String message, Throwable cause) {
        super(ERROR_CODE, message, cause);
    }

    public EBPreCheckException(String errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

}
