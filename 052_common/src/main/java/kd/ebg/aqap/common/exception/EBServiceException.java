package kd.ebg.aqap.common.exception;

/**
 * Business-stage failure; its code defaults to "serviceException" and can be replaced with the
 * code the bank or the network proxy returned.
 */
public class EBServiceException extends EBBaseException {

    public static final String ERROR_CODE = "serviceException";

    /**
     * Every constructor leaves the default code. Only setErrorCode replaces it.
     */
    private String errorCode = ERROR_CODE;

    public EBServiceException(String message) {
        super(message);
    }

    public EBServiceException(Throwable cause) {
        super(cause);
    }

    public EBServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * There is no null check, so passing null makes getErrorCode return null instead of the
     * default.
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
