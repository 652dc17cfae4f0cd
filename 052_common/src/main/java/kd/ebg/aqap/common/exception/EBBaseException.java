/*
 * Root unchecked exception for the module: it carries an error code that defaults to "base_error",
 * and every constructor except the no-argument one writes the message into the current request
 * context so later steps can read why the call failed.
 */
package kd.ebg.aqap.common.exception;

import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

public class EBBaseException extends RuntimeException {
    public static final String ERROR_CODE = "base_error";

    /**
     * Subclasses that override getErrorCode return their own value, and this field is then never
     * read.
     */
    private String errorCode = ERROR_CODE;

    public EBBaseException() {
    }

    public EBBaseException(String message) {
        super(message);
        RecordContext(message);
    }

    public EBBaseException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
        RecordContext(message);
    }

    public EBBaseException(Throwable cause) {
        super(cause);
        // The cause must be non-null, since its message is read here; a cause without a message is
        // recorded as "error".
        RecordContext(cause.getMessage());
    }

    protected EBBaseException(String message, Throwable cause) {
        super(message, cause);
        RecordContext(message);
    }

    protected EBBaseException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        RecordContext(message);
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Substitutes "error" for a null or empty message, then stores it under the key "Exception"
     * only while an EBContext is active; outside a request nothing is recorded.
     */
    private void RecordContext(String message) {
        if (message == null || message.length() == 0) {
            //Avoid a null or empty message in the get operation subsequently
            message = "error";
        }
        if (EBContext.getContext() != null) {
            RequestContextUtils.setRunningParam("Exception", message);
        }
    }

}
