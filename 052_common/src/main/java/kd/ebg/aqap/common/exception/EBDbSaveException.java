/*
 * Exception for failed database saves; getErrorCode is overridden to return the fixed code
 * "database save error", so every instance reports it whatever constructor built it.
 */
package kd.ebg.aqap.common.exception;

public class EBDbSaveException extends EBBaseException {

    private static final String errorCode = "database save error";

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    public EBDbSaveException() {
    }

    public EBDbSaveException(String message) {
        super(message);
    }

    public EBDbSaveException(Throwable cause) {
        super(cause);
    }

    protected EBDbSaveException(String message, Throwable cause) {
        super(message, cause);
    }

 }
